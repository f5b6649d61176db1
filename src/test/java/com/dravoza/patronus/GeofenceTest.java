/*
 * Robolectric tests of the geofence feature: adding one from the security screen behind the pin,
 * the refusals on bad input, no internet, no location or a revoked permission, the internet check,
 * the list with swipe removal, the transition service, and re-registration at boot. They rely on
 * PatronusTest's host: a loopback listener stands in for the internet, ProximityAlerts records
 * every registered alert, and rows are written and read straight through GeofenceDatabaseHelper.
 */
package com.dravoza.patronus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class GeofenceTest extends PatronusTest {

    @Test
    public void geofenceIsAddedFromTheSecurityScreenBehindThePin() {
        loggedIn();
        click(open(SecurityActivity.class), "Add geofence");
        // openNext pops the start that the Add geofence click queued and fails unless it is the
        // pin screen.
        AddGeofenceListPasswordCheck pin = openNext(AddGeofenceListPasswordCheck.class);
        // 1234 is the true pass code that loggedIn stores.
        type(pin, R.id.addGeofencePassword_editText, "1234");
        click(pin, "Submit");
        // Permission is denied before the details screen opens, so the screen has to ask for it.
        // The grant result is then delivered by hand.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EnterGeofenceDetailsActivity details = openNext(EnterGeofenceDetailsActivity.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        details.onRequestPermissionsResult(7, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A fix must exist before the add, or the screen refuses with the no-location toast.
        locate(12.9, 77.6);
        type(details, R.id.locationName_editText, "Home");
        type(details, R.id.geofenceRadius_editText, "150");
        click(details, "Add geofence");

        assertEquals("Geofence added!", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        Cursor stored = new GeofenceDatabaseHelper(app).getReadableDatabase().rawQuery(
                "SELECT geofenceName, geofenceLatitude, geofenceRadius FROM geofenceList", null);
        assertTrue(stored.moveToFirst());
        assertEquals("Home", stored.getString(0));
        assertEquals(12.9, stored.getDouble(1), 0);
        // The radius is stored as a double. The recorded alert keeps it as a float at index 1,
        // hence 150f.
        assertEquals(150, stored.getDouble(2), 0);
        assertEquals(1, ProximityAlerts.alerts.size());
        assertEquals(150f, ProximityAlerts.alerts.get(0)[1]);
    }

    @Test
    public void geofenceNeedsANewNameARadiusTheInternetAndALocation() throws Exception {
        // A stored "Home" makes the lower-case "home" below a duplicate, so the uniqueness check
        // ignores case.
        storeGeofence("Home", 12.9, 100);
        EnterGeofenceDetailsActivity details = open(EnterGeofenceDetailsActivity.class);
        // Each row holds name, radius and expected toast: an empty name, a case-insensitive
        // duplicate, and a zero radius are each refused.
        String[][] cases = {{"", "100", "Invalid input. Please try again."}, {"home", "100", "Geofence name must be unique."},
                {"Work", "0", "Invalid input. Please try again."}};
        for (String[] refused : cases) {
            type(details, R.id.locationName_editText, refused[0]);
            type(details, R.id.geofenceRadius_editText, refused[1]);
            click(details, "Add geofence");
            assertEquals(refused[2], ShadowToast.getTextOfLatestToast());
        }
        // Only the radius is reset to a valid value. The name field still holds "Work" from the
        // last case.
        type(details, R.id.geofenceRadius_editText, "100");
        internet(false);
        click(details, "Add geofence");
        assertEquals("You must be connected to the internet to continue.", ShadowToast.getTextOfLatestToast());
        // A missing connection is refused without closing the screen, so the user can retry.
        assertFalse(details.isFinishing());
        internet(true);
        click(details, "Add geofence");
        // No location has been simulated in this test, so the add fails here. This failure closes
        // the screen and registers no alert.
        assertEquals("Could not obtain current location.", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
        assertTrue(ProximityAlerts.alerts.isEmpty());

        EnterGeofenceDetailsActivity revoked = open(EnterGeofenceDetailsActivity.class);
        locate(12.9, 77.6);
        // The permission is revoked after a fix is known, so the failure comes from registering
        // the alert itself.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        type(revoked, R.id.locationName_editText, "Work");
        type(revoked, R.id.geofenceRadius_editText, "100");
        click(revoked, "Add geofence");
        assertEquals("Error adding geofence.", ShadowToast.getTextOfLatestToast());
        // Only the Home row from the start of the test remains: the failed add stored nothing.
        assertEquals(1, DatabaseUtils.queryNumEntries(new GeofenceDatabaseHelper(app).getReadableDatabase(), "geofenceList"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        loggedIn();
        // Inside a region, the security screen refuses at once and starts nothing, not even the
        // pin screen.
        prefs.edit().putBoolean("IN_GEOFENCE_REGION", true).commit();
        click(open(SecurityActivity.class), "Add geofence");
        assertEquals("You are already in a geofence.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void internetCheckAsksTheConfiguredAddress() throws Exception {
        assertTrue(GeofenceManager.hasInternetConnection(app));
        internet(false);
        assertFalse(GeofenceManager.hasInternetConnection(app));
    }

    @Test
    public void geofenceListShowsThemAndASwipeLeftRemovesOne() throws Exception {
        GeofenceListActivity empty = open(GeofenceListActivity.class);
        // With no rows, the placeholder frame is shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.geofenceList_noGeofences_frameLayout).getVisibility());

        storeGeofence("Home", 12.9, 100);
        storeGeofence("Work", 13.0, 200);
        // Registering the stored rows first makes the swipe's alert removal visible in
        // ProximityAlerts.
        new GeofenceManager().loadGeofences(app);
        GeofenceListActivity list = open(GeofenceListActivity.class);
        assertEquals(View.GONE, list.findViewById(R.id.geofenceList_noGeofences_frameLayout).getVisibility());
        RecyclerView geofences = list.findViewById(R.id.allGeofences_listView);
        assertEquals(2, geofences.getAdapter().getItemCount());
        // The first row shows Home, the first row inserted.
        assertEquals("Home", text(list, R.id.geofenceList_name_textView));

        // The swipe handler is found among the list's item decorations. Its private callback is
        // read by reflection so that onSwiped can be run for row 0 without a touch gesture.
        ItemTouchHelper swiper = null;
        for (int i = 0; i < geofences.getItemDecorationCount(); i++)
            if (geofences.getItemDecorationAt(i) instanceof ItemTouchHelper) swiper = (ItemTouchHelper) geofences.getItemDecorationAt(i);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(swiper)).onSwiped(geofences.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);

        assertEquals("Geofence removed successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, geofences.getAdapter().getItemCount());
        // The remaining alert has Work's radius of 200, so the swipe removed Home's alert along
        // with its row.
        assertEquals(1, ProximityAlerts.alerts.size());
        assertEquals(200f, ProximityAlerts.alerts.get(0)[1]);
    }

    @Test
    public void geofenceTransitionsAreStoredAndSentToTheWatch() {
        GeofenceTransitionsIntentService service = Robolectric.buildIntentService(GeofenceTransitionsIntentService.class).create().get();
        service.onHandleIntent(new Intent());
        // An intent without KEY_PROXIMITY_ENTERING writes nothing at all.
        assertFalse(prefs.contains("IN_GEOFENCE_REGION"));
        // Entering sets the preference and the watch item to true. Leaving sets both back to
        // false.
        service.onHandleIntent(new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        assertTrue(prefs.getBoolean("IN_GEOFENCE_REGION", false));
        assertTrue(watchSays("IN_GEOFENCE_REGION"));
        service.onHandleIntent(new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        assertFalse(prefs.getBoolean("IN_GEOFENCE_REGION", true));
        assertFalse(watchSays("IN_GEOFENCE_REGION"));
    }

    @Test
    public void bootRegistersTheStoredGeofencesAgain() {
        storeGeofence("Home", 12.9, 100);
        storeGeofence("Work", 13.0, 200);
        // Both stored rows become alerts again on the boot broadcast, giving 2.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, ProximityAlerts.alerts.size());
    }
}
