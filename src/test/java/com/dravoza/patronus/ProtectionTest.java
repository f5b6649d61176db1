/*
 * Robolectric tests of the protection paths: PingService's location reporting, geofence pause,
 * announcement shutdown and lost-watch or lost-internet alerts, the four-press screen panic, and
 * the panic from the watch. Services are built with Robolectric, and their onHandleIntent loops
 * run on threads from loop(). Checks poll the main looper through until and countPosts and read
 * results from the user's Firebase record, the preferences and the Wear status item.
 */
package com.dravoza.patronus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.wearable.DataEventBuffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;


public class ProtectionTest extends PatronusTest {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean screenReceiverRegistered() {
        // True when any registered receiver is a ScreenStateReceiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            if (wrapper.broadcastReceiver instanceof ScreenStateReceiver) return true;
        return false;
    }

    /** Counts the posts of one notification for this long, taking it away after each. */
    private int countPosts(int id, long millis) throws InterruptedException {
        int posts = 0;
        // Idles and looks every 50 ms. Cancelling after each count lets a repost be counted again,
        // so three separate posts in the window give 3.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            if (shadowOf(notifications()).getNotification(id) != null) {
                posts++;
                notifications().cancel(id);
            }
        }
        return posts;
    }

    /** Waits until every screen-press check has run, two seconds after its press, then hands on what they posted. */
    private static void screenChecksDone() throws InterruptedException {
        // Three seconds covers the two-second delay with a second to spare.
        Thread.sleep(3000);
        idle();
    }

    @Test
    public void pingServiceProtectsUntilTheAnnouncementTurnsSecurityOff() throws Exception {
        // Security is on in both preferences and the watch item before the service is created.
        prefs.edit().putBoolean("SECURITY_ACTIVE", true).commit();
        status("SECURITY_ACTIVE", true);
        ServiceController<PingService> controller = Robolectric.buildService(PingService.class).create();
        PingService ping = controller.get();
        // Creating the service alone posts the foreground notification, creates the channel and
        // registers the screen receiver.
        assertNotNull(shadowOf(ping).getLastForegroundNotification());
        assertNotNull(notifications().getNotificationChannel(app.getString(R.string.notification_channelid)));
        assertTrue(screenReceiverRegistered());
        locate(12.9, 77.6);
        // The first fix is sent as is.
        assertEquals(12.9, user("location_status/latitude"));

        loop(() -> ping.onHandleIntent(null));
        // Inside a region, the loop unregisters the screen receiver and drops every GPS request. A
        // fix sent then leaves the stored latitude at 12.9.
        prefs.edit().putBoolean("IN_GEOFENCE_REGION", true).commit();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        until(() -> !screenReceiverRegistered() && shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        locate(13.9, 77.6);
        assertEquals(12.9, user("location_status/latitude"));
        prefs.edit().putBoolean("IN_GEOFENCE_REGION", false).commit();
        // After leaving, fixes are re-sent until the loop has asked for GPS again and 14.9 reaches
        // the record.
        until(() -> {
            locate(14.9, 77.6);
            return Double.valueOf(14.9).equals(user("location_status/latitude"));
        });

        // The announcement alone turns security off everywhere: the running flag, the preference,
        // the watch item and the user's record.
        announce(true);
        assertFalse(PingService.isRunning);
        assertFalse(prefs.getBoolean("SECURITY_ACTIVE", true));
        assertFalse(watchSays("SECURITY_ACTIVE"));
        assertEquals(false, user("security_active"));
        controller.destroy();
        // Destroying the service marks the connection as false.
        assertEquals(false, user("connection_status"));
    }

    @Test
    public void pingServiceSendsOnlyMovesAboveItsThreshold() {
        FirebaseRefs.getAnnouncementsRef().removeValue();
        ServiceController<PingService> controller = Robolectric.buildService(PingService.class).create();
        locate(12.9, 77.6);
        // A move of 0.00001 in latitude is not sent, while 0.0001 in longitude is.
        locate(12.90001, 77.6);
        assertEquals(12.9, user("location_status/latitude"));
        locate(12.9, 77.6001);
        assertEquals(77.6001, user("location_status/longitude"));
        controller.destroy();
    }

    @Test
    public void lostWatchAlertsThreeTimesThenPanics() throws Exception {
        // WATCH_CONNECTED is set while resetHost left no connected nodes, so the watch counts as
        // lost.
        prefs.edit().putBoolean("WATCH_CONNECTED", true).commit();
        ServiceController<PingService> controller = Robolectric.buildService(PingService.class).create();
        loop(() -> controller.get().onHandleIntent(null));
        int alerts = 0;
        // Counts posts of notification 16 in 100 ms windows until a panic appears in the record,
        // within 40 seconds.
        for (long end = System.currentTimeMillis() + 40000; user("panic") == null; alerts += countPosts(16, 100))
            assertTrue("timed out", System.currentTimeMillis() < end);
        assertEquals(3, alerts);
        controller.destroy();
    }

    @Test
    public void lostInternetAlertsOncePerOutage() throws Exception {
        internet(false);
        ServiceController<PingService> controller = Robolectric.buildService(PingService.class).create();
        loop(() -> controller.get().onHandleIntent(null));
        // Over 11 seconds of continuous outage, notification 15 is posted once, not once per
        // check.
        assertEquals(1, countPosts(15, 11000));
        controller.destroy();
    }

    @Test
    public void fourScreenPressesWithinTwoSecondsSendTheLocation() throws Exception {
        prefs.edit().putBoolean("SECURITY_ACTIVE", true).commit();
        locate(12.9, 77.6);
        ServiceController<PingService> controller = Robolectric.buildService(PingService.class).create();
        // Four SCREEN_OFF broadcasts in a row all fall inside the two-second window.
        for (int press = 0; press < 4; press++) app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        screenChecksDone();
        assertEquals(true, user("panic"));
        // The panic carries the last fix, 12.9.
        assertEquals(12.9, user("location_status/latitude"));
        controller.destroy();
    }

    @Test
    public void fewerPressesOrSecurityOffSendNothing() throws Exception {
        prefs.edit().putBoolean("SECURITY_ACTIVE", true).commit();
        ScreenStateReceiver receiver = new ScreenStateReceiver();
        // Presses go straight to onReceive. Three, then a full wait, then two never make four
        // within two seconds.
        for (int press = 0; press < 3; press++) receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        screenChecksDone();
        for (int press = 0; press < 2; press++) receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        screenChecksDone();
        assertNull(user("panic"));

        // Four quick presses with security off send nothing.
        prefs.edit().putBoolean("SECURITY_ACTIVE", false).commit();
        for (int press = 0; press < 4; press++) receiver.onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        screenChecksDone();
        assertNull(user("panic"));
    }

    @Test
    public void panicFromTheWatchSendsTheLocationWhileSecurityIsOn() {
        prefs.edit().putBoolean("SECURITY_ACTIVE", true).commit();
        Robolectric.buildService(WatchWornMonitorService.class).create().destroy();
        WearableService phone = Robolectric.buildService(WearableService.class).create().get();
        // Delivers the current status item as a data change, as the watch's update would arrive.
        phone.onDataChanged(new DataEventBuffer(statusItem()));
        idle();
        assertEquals(true, user("panic"));

        // The record is cleared so that a new panic would show. With security off, the same event
        // writes none.
        FirebaseRefs.getUsersRef().removeValue();
        prefs.edit().putBoolean("SECURITY_ACTIVE", false).commit();
        phone.onDataChanged(new DataEventBuffer(statusItem()));
        idle();
        assertNull(user("panic"));
    }
}
