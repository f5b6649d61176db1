/*
 * Robolectric tests for the watch side. MainWearService is fed status data items, built by the
 * inherited status helper and wrapped in a DataEventBuffer, as if the phone had written them.
 * WatchWornMonitorService is run against sensors added to the shadow SensorManager. monitor()
 * replaces the AsyncTask executor with plain threads recorded in alertTimers, so a test can end
 * the alert wait by interrupting the first one. Results are read back from preferences, started
 * services, notifications, the vibrator and watchSays.
 */
package com.dravoza.patronus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.google.android.gms.wearable.DataEventBuffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WatchTest extends PatronusTest {

    /**
     * The list is read on the test thread while the replaced executor may add to it from another
     * thread, hence a copy-on-write list.
     */
    private final List<Thread> alertTimers = new CopyOnWriteArrayList<>();

    /**
     * Builds a fresh MainWearService on each call and hands it one status item made from
     * alternating keys and values.
     */
    private void statusFromThePhone(Object... keysAndValues) {
        Robolectric.buildService(MainWearService.class).create().get().onDataChanged(new DataEventBuffer(status(keysAndValues)));
    }

    /**
     * Removes the next queued started service and returns its class name, or null when none is
     * queued.
     */
    private String nextService() {
        android.content.Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void watchFollowsTheStatusThatThePhoneWrites() {
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        loggedIn();
        click(open(MainActivity.class), "Turn security on");
        shadowOf(app).clearStartedServices();
        // Started services were cleared just before, so the only start seen is the one caused by
        // handing the watch service the item that statusItem() returns.
        Robolectric.buildService(MainWearService.class).create().get().onDataChanged(new DataEventBuffer(statusItem()));
        assertTrue(prefs.getBoolean("SECURITY_ACTIVE_WEAR", false));
        assertEquals(WatchWornMonitorService.class.getName(), nextService());
    }

    @Test
    public void watchStartsAndStopsItsMonitorByTheStatus() {
        // Without BODY_SENSORS, an active status opens WearAboutActivity and sets the watch flag
        // but starts no monitor.
        statusFromThePhone("SECURITY_ACTIVE", true);
        assertOpened(WearAboutActivity.class);
        assertTrue(prefs.getBoolean("SECURITY_ACTIVE_WEAR", false));
        assertNull(nextService());

        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        // With the permission granted and the monitor flagged as running, being inside a geofence
        // clears monitoring and the watch flag and starts nothing.
        WatchWornMonitorService.monitoring = true;
        statusFromThePhone("SECURITY_ACTIVE", true, "IN_GEOFENCE_REGION", true);
        assertFalse(WatchWornMonitorService.monitoring);
        assertFalse(prefs.getBoolean("SECURITY_ACTIVE_WEAR", true));
        assertNull(nextService());

        statusFromThePhone("SECURITY_ACTIVE", true, "IN_GEOFENCE_REGION", true);
        assertEquals(WatchWornMonitorService.class.getName(), nextService());
        // A status with security on and no geofence key starts the monitor and sets
        // SECURITY_ACTIVE_WEAR.
        statusFromThePhone("SECURITY_ACTIVE", true);
        assertEquals(WatchWornMonitorService.class.getName(), nextService());
        assertTrue(prefs.getBoolean("SECURITY_ACTIVE_WEAR", false));

        WatchWornMonitorService.monitoring = true;
        // Security off must clear both the running monitor's flag and the watch flag.
        statusFromThePhone("SECURITY_ACTIVE", false);
        assertFalse(WatchWornMonitorService.monitoring);
        assertFalse(prefs.getBoolean("SECURITY_ACTIVE_WEAR", true));
    }

    @Test
    public void watchAboutScreenShowsTheVersionAndAsksForTheSensor() {
        prefs.edit().putBoolean("SECURITY_ACTIVE_WEAR", true).commit();
        WearAboutActivity about = open(WearAboutActivity.class);
        assertEquals("Version: 1.0", text(about, R.id.versionNumber_textView));
        // With the watch flag set, the about screen requests BODY_SENSORS; feeding back a grant
        // through onRequestPermissionsResult must start the monitor.
        assertEquals(Manifest.permission.BODY_SENSORS, shadowOf(about).getLastRequestedPermission().requestedPermissions[0]);
        about.onRequestPermissionsResult(13, new String[]{Manifest.permission.BODY_SENSORS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(WatchWornMonitorService.class.getName(), nextService());
    }

    /** Starts the monitor with this sensor; its alerts run on threads that the test ends, as three minutes would. */
    private SensorManager monitor(int sensorType) {
        // Each AsyncTask the monitor runs gets its own started thread, kept in alertTimers so
        // threeMinutesPass can interrupt it.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread timer = new Thread(task);
            alertTimers.add(timer);
            timer.start();
        });
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(sensorType));
        WatchWornMonitorService service = Robolectric.buildService(WatchWornMonitorService.class).create().get();
        // onHandleIntent is run with a null intent through the inherited loop helper; the returned
        // SensorManager lets read feed events to the listener it registers.
        loop(() -> service.onHandleIntent(null));
        return sensors;
    }

    private void read(SensorManager sensors, int sensorType, float value) throws InterruptedException {
        // The listener may be registered after monitor returns, so the test waits until one exists
        // before sending an event.
        until(() -> !shadowOf(sensors).getListeners().isEmpty());
        // Each event carries a single value; in the two off-body tests, 0 is the reading that
        // starts the alert and 1 the one that cancels it.
        SensorEvent event = SensorEventBuilder.newBuilder().setValues(new float[]{value})
                .setSensor(ShadowSensor.newInstance(sensorType)).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    private void threeMinutesPass() throws InterruptedException {
        until(() -> !alertTimers.isEmpty());
        // Interrupting the first timer plays the part of the three minutes running out; join waits
        // for its task to end, and idle then runs pending main-looper work.
        alertTimers.get(0).interrupt();
        alertTimers.get(0).join();
        idle();
    }

    @Test
    public void unwornWatchAlertsThenPanicsAfterThreeMinutes() throws Exception {
        SensorManager sensors = monitor(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT);
        read(sensors, Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT, 0);
        read(sensors, Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT, 0);
        // Two off-body readings in a row must start only one alert timer.
        assertEquals(1, alertTimers.size());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification and the one-second vibration are polled rather than read once, since
        // the alert task runs on its own timer thread.
        until(() -> shadowOf(notifications).getNotification(17) != null);
        until(() -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 1000);
        assertFalse(watchSays("WEAR_PANIC"));
        threeMinutesPass();
        assertTrue(watchSays("WEAR_PANIC"));
    }

    @Test
    public void watchPutBackInTimeCancelsTheAlert() throws Exception {
        SensorManager sensors = monitor(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT);
        read(sensors, Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT, 0);
        // A reading of 1 before the timer ends cancels the alert, so after the interrupt there is
        // neither notification 17 nor WEAR_PANIC.
        read(sensors, Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT, 1);
        threeMinutesPass();
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17));
        assertFalse(watchSays("WEAR_PANIC"));
    }

    @Test
    public void heartSensorStopsListeningAfterFifteenPulses() throws Exception {
        SensorManager sensors = monitor(Sensor.TYPE_HEART_RATE);
        // After sixteen heart-rate readings of 70, the listener must be unregistered and no alert
        // timer started.
        for (int pulse = 0; pulse < 16; pulse++) read(sensors, Sensor.TYPE_HEART_RATE, 70);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(alertTimers.isEmpty());
    }
}
