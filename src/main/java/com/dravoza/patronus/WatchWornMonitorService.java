package com.dravoza.patronus;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

//Foreground service that watches the body or heart sensor and raises an alert when the watch is taken off.
public class WatchWornMonitorService extends IntentService{

    private DataClient wearableClient;
    private SensorManager sensorManager;

    private final int pendingIntentRequestCode = 22;

    private Notification.Builder alertBuilder;
    private final int alertNotificationId = 17;
    private final int foregroundNotificationId = 21;
    private static int pulseCount;

    //We require this field to halt the updating of data so when the app re-enters the geofence the service can be stopped.
    public volatile static boolean monitoring;
    private static boolean unwornDetected;
    //One alert at a time: readings while it runs start no other.
    private boolean alerting;

    //Monitors raw heart sensor data updates
    private SensorEventListener heartSensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            Log.d("HeartSensor", Float.toString(sensorEvent.values[0]));

            //If the heart sensor is producing data count the reading (up to 15 per check).
            if (sensorEvent.values[0] > 0 && pulseCount < 15) {

                pulseCount += 1;

                unwornDetected = false;
            }

            //If the heart sensor reads nothing then start alert because the watch isn't being worn.
            else if (sensorEvent.values[0] <= 0) {

                unwornDetected = true;

                startAlert();
            }
            //Enough readings were collected, stop listening until the next check.
            else {

                sensorManager.unregisterListener(this);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    //Monitors raw body sense sensor data updates
    private SensorEventListener bodySensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            Log.d("BodySensor", Float.toString(sensorEvent.values[0]));

            //If the watch is not being worn then trigger alert
            if (sensorEvent.values[0] == 0) {

                unwornDetected = true;

                startAlert();
            }
            else {

                unwornDetected = false;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };



    public WatchWornMonitorService() {
        super("WatchWornMonitorService");
    }

    private void startAlert() {
        if (!alerting) {
            alerting = true;
            new AlertTask().execute();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        CrashReportHandler.install(this);

        //Redeliver the intent if the system kills the service.
        setIntentRedelivery(true);

        startForeground(foregroundNotificationId, buildForegroundNotification());

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        wearableClient = Wearable.getDataClient(this);

        //Set the monitor to true so in onHandleIntent the monitoring below runs.
        monitoring = true;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //Android Oreo's way of building a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String id = "patronus_security_wear";
            NotificationChannel channel = manager.getNotificationChannel(id);

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            if (channel == null) {

                channel = new NotificationChannel(id, "Patronus Security", NotificationManager.IMPORTANCE_HIGH);

                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);

                manager.createNotificationChannel(channel);
            }

            alertBuilder = new Notification.Builder(this, id)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Patronus Security")
                    .setContentText("You have to disable security before removing the watch.");
        }
        //We are prior to Android Oreo
        else {

            alertBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Patronus Security")
                    .setContentText("You have to disable security before removing the watch.");

            alertBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            alertBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Sensor bodySensor = sensorManager.getDefaultSensor(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT);
        boolean useBodySensor = true;
        Sensor sensor;

        //Raw body sense sensor is inaccessible so get the heart sensor.
        if (bodySensor == null) {

            Log.d("SensorsWatch", "Sensor is null.");

            useBodySensor = false;
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
        }
        else {

            //Use the body sense sensor for monitoring.
            sensor = bodySensor;
        }

       while(monitoring) {

           //If we have a sensor with low-level data we should use it.
           if (useBodySensor) {

               sensorManager.registerListener(bodySensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
           }

           //It is a heart sensor and we will need to monitor the data.
           else {

               //Reset the reading count and register the listener again.
               try {

                   pulseCount = 0;
                   sensorManager.registerListener(heartSensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

                   //Check it every 1 whole minute.
                   Thread.sleep(60000);
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
           }
       }

        //Remove the listener
        if (useBodySensor) {
            sensorManager.unregisterListener(bodySensorListener);
        }
        else {
            sensorManager.unregisterListener(heartSensorListener);
        }
    }

    @Override
    public void onDestroy() {

        //Check if security is currently running.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //If its still running then we want to send a wear panic message.
        if (preferences.getBoolean("SECURITY_ACTIVE_WEAR", true)) {

            sendPanicMessage();
        }
        super.onDestroy();
    }

    private void sendPanicMessage() {

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/patronus/status");

        //Get the data map for future changes to DataItem
        DataMap dataMap = putDataMapReq.getDataMap();

        //Send panic value
        dataMap.putBoolean("WEAR_PANIC", true);

        //Mark the request urgent so it is synced right away.
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest().setUrgent();

        //Send the data item.
        wearableClient.putDataItem(putDataReq);
    }

    private Notification buildForegroundNotification() {

        Intent intent = new Intent(this, WearAboutActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentRequestCode, intent, 0);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String id = "patronus_security_notification_wear";
        String description = "Patronus Security";

        //Check the android version of the wear device (Oreo)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = manager.getNotificationChannel(id);

            if (channel == null) {

                channel = new NotificationChannel(id, description, NotificationManager.IMPORTANCE_DEFAULT);

                channel.enableLights(false);
                channel.enableVibration(false);

                manager.createNotificationChannel(channel);
            }

            Notification.Builder builder = new Notification.Builder(this, id)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Patronus Security")
                    .setContentText("Patronus security is active.");

            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setOngoing(true);
            builder.setContentIntent(pendingIntent);

            return builder.build();
        }

        //The android version is prior to Oreo
        else {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(description)
                    .setContentText("Patronus security is active.");

            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setOngoing(true);
            builder.setContentIntent(pendingIntent);

            return builder.build();
        }
    }

    private class AlertTask extends AsyncTask<Void, Notification.Builder, Void> {

        private NotificationManager notificationManager;

        @Override
        protected Void doInBackground(Void... voids) {

            //Start the notification and delay the onPostExecute function (wait 3 minutes)
            onProgressUpdate(alertBuilder);
            try {

                Thread.sleep(180000);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Notification.Builder... builder) {

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            //SHOW THE NOTIFICATION ALERT
            notificationManager.notify(alertNotificationId, builder[0].build());

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                vibrator.vibrate(1000);
            }
            else {

                vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            //ALERT TIME EXPIRED
            alerting = false;
            //IF UNWORN DETECTED WAS SET TO TRUE THEN SEND A PANIC MESSAGE
            if (unwornDetected) {

                sendPanicMessage();
            }
            //IF UNWORN DETECTED IS FALSE THEN REMOVE THE NOTIFICATION
            else {
                notificationManager.cancel(alertNotificationId);
            }
        }
    }
}
