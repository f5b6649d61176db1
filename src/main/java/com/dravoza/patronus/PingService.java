/*
 * Runs a foreground watchdog loop while security is active. onCreate registers location updates, a
 * screen-state receiver, a Firebase disconnect marker and an announcements listener.
 * onHandleIntent then polls every five seconds until the shared isRunning flag turns false. Each
 * pass reads preferences to pause tracking inside a geofence, raises a wear-loss alert up to three
 * times before sending the current location, and raises an internet-loss alert once per outage.
 * onDestroy clears the flag, releases the receiver, location updates and listener, and marks
 * connection_status false.
 */
package com.dravoza.patronus;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class PingService extends IntentService {

    /**
     * Volatile because it is written from the main thread (the announcements listener,
     * SecurityActivity, onDestroy) and read by the worker thread running the loop; clearing it
     * ends the loop at its next check.
     */
    public static volatile boolean isRunning; // whether we are checking for signals or not

    private SharedPreferences prefs;
    /**
     * Static, so they survive across service instances; onCreate resets them. vibrateCount caps
     * wear-loss alerts at three, and internetLossCount keeps the internet alert to one per outage.
     */
    private static int vibrateCount, internetLossCount;

    private final int internetNotificationId = 15;
    private NotificationManager notificationManager;
    private Notification.Builder internetLossBuilder;

    private final int activityRequestCode = 20;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Last uploaded fix; both zero means nothing has been uploaded yet, which forces the first fix
     * through the movement filter.
     */
    private double lastLatitude, lastLongitude;

    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    private final int wearNotificationId = 16;
    private Notification.Builder wearLossBuilder;

    private ValueEventListener securityListener;
    private BroadcastReceiver screenReceiver;

    public PingService() {
        super("PingService");
        screenReceiver = null;
        locationCallback = null;
        locationRequest = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReportHandler.install(this);
        // With redelivery, the system restarts the service with its intent if the process is
        // killed, so the loop resumes.
        setIntentRedelivery(true);

        // Foreground status with the security notification keeps the service at foreground
        // priority while the loop runs.
        startForeground(19, SecurityNotification.create(this).notification);
        DataClient dataClient = Wearable.getDataClient(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // High-accuracy fixes are requested about once a minute; the callback below drops small
        // movements.
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(60000L);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                Location location = locationResult.getLastLocation();
                Double nowLatitude = location.getLatitude();
                Double nowLongitude = location.getLongitude();

                // Uploads only on the first fix or when either coordinate moves more than 0.00005
                // degrees. For example, a last latitude of 12.34560 and a new one of 12.34566
                // differ by 0.00006, so both coordinates are written, while a change of 0.00003 is
                // ignored.
                if (((lastLatitude == 0) && (lastLongitude == 0))
                        || ((lastLatitude - nowLatitude) > 0.00005) || ((nowLatitude - lastLatitude) > 0.00005)
                        || ((lastLongitude - nowLongitude) > 0.00005) || ((nowLongitude - lastLongitude) > 0.00005)) {
                    lastLatitude = nowLatitude;
                    lastLongitude = nowLongitude;
                    FirebaseRefs.getUsersRef().child("location_status").child("latitude").setValue(nowLatitude);
                    FirebaseRefs.getUsersRef().child("location_status").child("longitude").setValue(nowLongitude);
                }

            }
        };
        try {
            // A null looper delivers callbacks on the calling thread's looper, here the main
            // thread. Without location permission the SecurityException is turned into a panic
            // message instead.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } catch (SecurityException e) {
            GeofenceManager manager = new GeofenceManager();
            manager.sendPanic(this);
        }

        // Arms a server-side write so connection_status becomes false if the client drops, then
        // removes the node so that its absence means connected.
        if (prefs.getBoolean("PANIC_ON_INTERNET_LOSS", true)) {
            FirebaseRefs.getUsersRef().child("connection_status").onDisconnect().setValue(false);
        }
        FirebaseRefs.getUsersRef().child("connection_status").removeValue();

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenStateReceiver();
        // Screen on/off broadcasts reach only receivers registered at runtime, so it is registered
        // here and released through unregisterScreenReceiver.
        registerReceiver(screenReceiver, screenStateFilter);

        // Safe to reset after the request above, since location callbacks are queued on the main
        // thread, which is still inside onCreate.
        lastLatitude = 0;
        lastLongitude = 0;
        isRunning = true;
        vibrateCount = 0;
        internetLossCount = 0;

        Resources resources = getResources();
        String channelId = resources.getString(R.string.notification_channelid);
        // Tapping either alert opens LoginActivity; request code 20 distinguishes this
        // PendingIntent from one with the same intent but another code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, activityRequestCode,
                new Intent(this, LoginActivity.class), 0);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O, sound, lights, vibration and importance belong to the channel, which is
        // created only if missing so existing channel settings stay; older versions set sound and
        // priority on each builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            if (mChannel == null) {
                mChannel = new NotificationChannel(channelId, "Patronus Security", NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.enableVibration(true);
                mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                notificationManager.createNotificationChannel(mChannel);
            }
            wearLossBuilder = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle("Patronus Security")
                    .setContentText("We have lost connection with the wear.");
            internetLossBuilder = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle("Patronus Security")
                    .setContentText("We have lost internet connection.");
        } else {
            wearLossBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle("Patronus Security")
                    .setContentText("We have lost connection with the wear.")
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setPriority(Notification.PRIORITY_HIGH);
            internetLossBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle("Patronus Security")
                    .setContentText("We have lost internet connection.")
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        wearLossBuilder.setContentIntent(pendingIntent);
        internetLossBuilder.setContentIntent(pendingIntent);

        // Listener to check if security has been disabled.
        securityListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Reacts only when the announcements value child is exactly Boolean true; a
                // missing or non-boolean value leaves security on.
                boolean valueChanged = Boolean.TRUE.equals(snapshot.child("value").getValue());
                // Turns security off in preferences, on the wear device through an urgent data
                // item at /patronus/status, and in Firebase, then clears isRunning so the loop
                // ends at its next check.
                if (valueChanged) {
                    // Disable it everywhere.
                    prefs = PreferenceManager.getDefaultSharedPreferences(PingService.this);
                    prefs.edit().putBoolean("SECURITY_ACTIVE", false)
                            .putBoolean("WATCH_CONNECTED", false).apply();
                    PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/patronus/status");
                    putDataMapReq.getDataMap().putBoolean("SECURITY_ACTIVE", false);
                    PutDataRequest putDataReq = putDataMapReq.asPutDataRequest().setUrgent();
                    dataClient.putDataItem(putDataReq);
                    FirebaseRefs.getUsersRef().child("security_active").setValue(false);

                    PingService.isRunning = false;
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };
        // Stays attached for the service's lifetime and is removed in onDestroy.
        FirebaseRefs.getAnnouncementsRef().addValueEventListener(securityListener);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Each pass takes about five seconds plus the work below; once isRunning is false the loop
        // returns and the IntentService stops itself.
        while (isRunning) {

            // Re-read every pass so changes to the geofence and watch flags take effect within one
            // cycle.
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean inGeofenceRegion = prefs.getBoolean("IN_GEOFENCE_REGION", false);
            // Inside a geofence, tracking stops: the screen receiver is released and location
            // updates are removed. Outside it, updates are requested again on each pass with the
            // same callback, which replaces the earlier request rather than adding another.
            if (inGeofenceRegion) {
                unregisterScreenReceiver();
                fusedLocationClient.removeLocationUpdates(locationCallback);
            } else {
                try {
                    // Reported on the main thread: this worker thread is busy with the loop.
                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // Without location permission a panic is sent and the loop is stopped, so this
                    // branch runs at most once.
                    GeofenceManager manager = new GeofenceManager();
                    manager.sendPanic(this);
                    isRunning = false;
                }
            }

            // Wear checks run only when a watch was marked connected, tracking is active and the
            // loop has not just been stopped.
            if (prefs.getBoolean("WATCH_CONNECTED", false)
                    && !inGeofenceRegion && isRunning) {
                // With no wear device, the first three passes notify and vibrate for one second
                // (vibrateCount 0, 1, 2); after that, every pass without a wear device sends the
                // current location. When a wear device is seen again, the alert is cancelled and
                // the count reset.
                if (!GeofenceManager.hasWearDevice(this) && vibrateCount < 3) {
                    notificationManager.notify(wearNotificationId, wearLossBuilder.build());

                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        vibrator.vibrate(1000);
                    else
                        vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));

                    vibrateCount++;
                } else if (GeofenceManager.hasWearDevice(this)) {
                    if (vibrateCount > 0) {
                        notificationManager.cancel(wearNotificationId);
                        vibrateCount = 0;
                    }
                } else { // more than 3 times and no wear device so panic.
                    new GeofenceManager().sendCurrentLocation(this);
                }
            }

            // Posted once per outage, since internetLossCount stays at 1 until the connection
            // returns.
            if (!GeofenceManager.hasInternetConnection(this) && (internetLossCount < 1) && isRunning) {
                notificationManager.notify(internetNotificationId, internetLossBuilder.build());
                internetLossCount++;
            } else if (GeofenceManager.hasInternetConnection(this)) {
                if (prefs.getBoolean("PANIC_ON_INTERNET_LOSS", true)) {
                    FirebaseRefs.getUsersRef().child("connection_status").onDisconnect().setValue(Boolean.FALSE);
                }
                FirebaseRefs.getUsersRef().child("connection_status").removeValue();
                if (internetLossCount > 0) {
                    notificationManager.cancel(internetNotificationId);
                    internetLossCount = 0;
                }
            }

            try {
                // An interruption only logs the trace; the loop keeps going while isRunning is
                // true.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    // Locked, so that only one of the loop and onDestroy unregisters it.
    private synchronized void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            // Nulled so it is not unregistered a second time.
            screenReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so the worker loop exits at its next check.
        isRunning = false;
        unregisterScreenReceiver();
        fusedLocationClient.removeLocationUpdates(locationCallback);
        FirebaseRefs.getAnnouncementsRef().removeEventListener(securityListener);
        // Marks the node false directly on a normal stop rather than relying on the onDisconnect
        // write, which runs only when the client loses its connection.
        FirebaseRefs.getUsersRef().child("connection_status").setValue(Boolean.FALSE);
        super.onDestroy();
    }
}
