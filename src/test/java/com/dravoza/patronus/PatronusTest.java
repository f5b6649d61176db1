/*
 * Base class that every Robolectric test here extends. Before each test it resets the host: it
 * points the internet check at loopback port 53, ensures a Firebase user, clears that user's
 * record, sets the announcement to false, empties the watch's connected nodes and status item,
 * clears the recorded proximity alerts, grants fine location and opens the port listener. After
 * each test it clears the running flags of both services, interrupts and joins every thread
 * started by loop, and closes the listener. The helpers open activities, type and click by label,
 * simulate GPS fixes, store geofence rows, and read values back from Firebase and the Wear status
 * item.
 */
package com.dravoza.patronus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests share: the host's part (internet, watch, locations, proximity alerts) and short reads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PatronusTest.ProximityAlerts.class)
public abstract class PatronusTest {

    /** Robolectric fires no proximity alert and keeps none: this one keeps them, {latitude, radius, intent}. */
    @Implements(LocationManager.class)
    public static class ProximityAlerts extends ShadowLocationManager {
        /**
         * Static, so it is shared by every shadowed LocationManager. resetHost clears it, so
         * counts start at zero in each test.
         */
        static final List<Object[]> alerts = new ArrayList<>();

        @Implementation
        protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
            // Longitude and expiration are dropped. The radius stays a boxed Float, so tests
            // compare it with 150f.
            alerts.add(new Object[]{latitude, radius, intent});
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            // Removes every alert registered with an equal PendingIntent, so duplicates go
            // together.
            alerts.removeIf(alert -> alert[2].equals(intent));
        }
    }

    protected Application app;
    protected SharedPreferences prefs;
    private ServerSocket internet;
    private Thread accepting;
    private final List<Thread> loops = new ArrayList<>();
    /**
     * Never reset, so each fix is later than every earlier one, even across tests.
     */
    private static long minutes;

    @Before
    public void resetHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The internet check is aimed at the loopback listener that internet() opens and closes.
        prefs.edit().putString("INTERNET_CHECK_ADDRESS", "127.0.0.1")
                .putString("INTERNET_CHECK_URL", "http://127.0.0.1:53/").commit();
        // Signs in only when there is no user, so the same user record carries over between tests.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) FirebaseAuth.getInstance().signInAnonymously();
        // Leaves no user data, the announcement off, no connected watch, and a status item with no
        // keys.
        FirebaseRefs.getUsersRef().removeValue();
        announce(false);
        NodeClient.connectedNodes.clear();
        status();
        ProximityAlerts.alerts.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        internet(true);
    }

    @After
    public void stopHost() throws Exception {
        // The flags are cleared first so the service loops leave. The interrupt wakes any sleep,
        // and join waits for each thread to end.
        PingService.isRunning = false;
        WatchWornMonitorService.monitoring = false;
        for (Thread loop : loops) {
            loop.interrupt();
            loop.join();
        }
        // Closing the listener frees port 53 for the next test's bind.
        internet(false);
    }

    /** A listener on the address that the internet check asks, port 53, or none. */
    protected void internet(boolean up) throws IOException, InterruptedException {
        if (internet != null) {
            // Closing the socket makes the pending accept throw, which ends the accepting thread.
            internet.close();
            accepting.join(); // the port still takes connections until the accept in progress returns
        }
        internet = null;
        if (!up) return;
        // Backlog of 50, bound to loopback only.
        final ServerSocket server = new ServerSocket(53, 50, InetAddress.getByName("127.0.0.1"));
        internet = server;
        accepting = new Thread(() -> {
            // Each connection is accepted and closed at once, since the check only needs the
            // connect to succeed.
            try {
                while (true) server.accept().close();
            } catch (IOException closed) {
                // the listener was closed
            }
        });
        accepting.start();
    }

    protected void announce(boolean value) {
        FirebaseRefs.getAnnouncementsRef().child("value").setValue(value);
    }

    protected void loggedIn() {
        // These are the codes the pin screens expect: 1234 is the true code and 5678 the fake one.
        prefs.edit().putBoolean("USER_LOGGED_IN", true).putString("TRUE_PASS_CODE", "1234")
                .putString("FAKE_PASS_CODE", "5678").commit();
    }

    /** The value under the signed-in user's record. */
    protected Object user(String path) {
        // Returns value[0] as it stands when addListenerForSingleValueEvent returns. If
        // onDataChange has not run by then, or the path is empty, the result is null.
        final Object[] value = new Object[1];
        FirebaseRefs.getUsersRef().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return value[0];
    }

    /** Puts /patronus/status with these keys and values, as the other device would, and returns it. */
    protected DataItem status(Object... keysAndValues) {
        PutDataMapRequest request = PutDataMapRequest.create("/patronus/status");
        // Arguments are key, value pairs. An odd count throws an index error, and a non-Boolean
        // value throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2)
            request.getDataMap().putBoolean((String) keysAndValues[i], (Boolean) keysAndValues[i + 1]);
        // Waits on nothing: getResult is read straight away.
        return Wearable.getDataClient(app).putDataItem(request.asPutDataRequest()).getResult();
    }

    protected DataItem statusItem() {
        // Reads the item put by this device, at the local node.
        return Wearable.getDataClient(app).getDataItem(Uri.parse("wear://local/patronus/status")).getResult();
    }

    protected boolean watchSays(String key) {
        // getBoolean gives false for a missing key, so an absent flag reads as false.
        return DataMapItem.fromDataItem(statusItem()).getDataMap().getBoolean(key);
    }

    /** A GPS location, a minute after the one before, so that an interval of a minute lets it through. */
    protected void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The first call stamps 1 minute (60,000,000,000 ns), the next 2 minutes, and so on.
        location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(++minutes));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the fix to listeners on the main looper before returning.
        idle();
    }

    protected void storeGeofence(String name, double latitude, double radius) {
        ContentValues row = new ContentValues();
        row.put("geofenceName", name);
        row.put("geofenceLatitude", latitude);
        // Every stored row gets longitude 77.6.
        row.put("geofenceLongitude", 77.6);
        row.put("geofenceRadius", radius);
        new GeofenceDatabaseHelper(app).getWritableDatabase().insert("geofenceList", null, row);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // Checks every 20 ms, idling the main looper each time, and fails with "timed out" after
        // 30 seconds.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(20);
        }
    }

    /** Runs a service's loop on a thread of its own with a looper, as its worker thread; stopped after the test. */
    protected void loop(Runnable body) {
        Thread thread = new Thread(() -> {
            // The looper is prepared first so that the body can use a Looper on this thread.
            Looper.prepare();
            body.run();
        });
        // Kept so stopHost can interrupt and join it.
        loops.add(thread);
        thread.start();
    }

    protected <T extends Activity> T open(Class<T> activity) {
        return open(new Intent(app, activity), activity);
    }

    protected <T extends Activity> T open(Intent intent, Class<T> activity) {
        // setup drives the activity through create, start and resume to visible. The idle then
        // runs whatever it posted.
        T opened = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return opened;
    }

    /** Opens the screen that was started last, checking that it is this one. */
    protected <T extends Activity> T openNext(Class<T> activity) {
        // Pops the most recently started intent. With nothing started, getComponent throws a
        // NullPointerException.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        return open(started, activity);
    }

    protected void assertOpened(Class<? extends Activity> activity) {
        // Also pops, so successive calls check starts from the newest back.
        assertEquals(activity.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the view that shows this text. */
    protected static void click(Activity activity, String label) {
        // Searches the whole window from the decor view. Buttons match too, since they are
        // TextViews. The label is the failure message when nothing shows it.
        View view = find(activity.getWindow().getDecorView(), label);
        assertTrue(label, view != null);
        view.performClick();
        idle();
    }

    /** Checks that the whole view lies inside the window, where a user can see and press it. */
    protected static void assertShown(View view) {
        Rect shown = new Rect();
        // False when the view is fully hidden, and the size checks fail when any part of it is
        // clipped.
        assertTrue(view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth()
                && shown.height() == view.getHeight());
    }

    static View find(View view, String label) {
        // Depth-first search in child order, returning the first match, or null when none shows
        // the label.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }
}
