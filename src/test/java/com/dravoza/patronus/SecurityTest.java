/*
 * Robolectric tests for the phone's security screens. Each test prepares sign-in, preferences or
 * stored values through inherited helpers, then opens an activity and drives it with clicks, typed
 * text or menu items. It then checks what the screen left behind: shared preferences, values read
 * back through user(...), the status sent to the watch, toasts, and the activities and services it
 * started. Started activities and services are taken from the shadow application's queue in order,
 * so each "next started" assertion depends on what the earlier steps started.
 * PingService.isRunning and NodeClient.connectedNodes are static and shared, so tests set them
 * before opening screens.
 */
package com.dravoza.patronus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SecurityTest extends PatronusTest {

    @Test
    public void homeScreenTurnsSecurityOnEverywhere() {
        loggedIn();
        // An anonymous Node with no members is enough to sit in the connected list; the
        // WATCH_CONNECTED check below expects it to count as a connected watch.
        NodeClient.connectedNodes.add(new Node() {
        });
        MainActivity home = open(MainActivity.class);
        click(home, "Turn security on");

        assertTrue(prefs.getBoolean("SECURITY_ACTIVE", false));
        assertTrue(prefs.getBoolean("WATCH_CONNECTED", false));
        assertEquals(true, user("security_active"));
        assertTrue(watchSays("SECURITY_ACTIVE"));
        // getNextStartedService removes and returns the earliest queued start, so PingService must
        // be the first service still queued after the click.
        assertEquals(PingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertOpened(SecurityActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void securityScreenSendsThePanicAndOffersItsMenu() {
        loggedIn();
        // The fixed position set here is what the panic is expected to carry: latitude 12.9 is
        // read back from location_status after PANIC is pressed.
        locate(12.9, 77.6);
        SecurityActivity screen = open(SecurityActivity.class);
        // Only opening the screen, with no click, is expected to record the version code, which
        // reads back as 1.
        assertEquals(1L, user("app_versionCode"));
        for (String label : new String[]{"PANIC", "Turn security off", "Add geofence"})
            assertShown(find(screen.getWindow().getDecorView(), label));
        click(screen, "PANIC");
        assertEquals("Panic message sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(true, user("panic"));
        assertEquals(12.9, user("location_status/latitude"));

        // Contact us and Invite each start a chooser whose EXTRA_INTENT holds the real mailto or
        // ACTION_SEND intent, while Rate starts a market URI directly.
        shadowOf(screen).clickMenuItem(R.id.contactUs_securityMenuItem);
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getDataString().startsWith("mailto:"));
        shadowOf(screen).clickMenuItem(R.id.invite_securityMenuItem);
        Intent invite = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        shadowOf(screen).clickMenuItem(R.id.rate_securityMenuItem);
        assertEquals("market", shadowOf(app).getNextStartedActivity().getData().getScheme());
        shadowOf(screen).clickMenuItem(R.id.helpAndSupport_securityMenuItem);
        assertOpened(HelpAndSupportActivity.class);
        shadowOf(screen).clickMenuItem(R.id.about_securityMenuItem);
        assertOpened(AboutActivity.class);
    }

    @Test
    public void securityScreenClosesOnTheAnnouncementOrWithoutSignIn() {
        loggedIn();
        // With the announcement flag set, SecurityActivity must finish as soon as it opens.
        announce(true);
        assertTrue(open(SecurityActivity.class).isFinishing());
        FirebaseRefs.getAnnouncementsRef().removeValue(); // no value: security stays on
        // Clearing the users tree lets the null check on app_versionCode below prove that the
        // signed-out screen wrote nothing.
        FirebaseRefs.getUsersRef().removeValue();

        // Signed out, the screen must still finish, show the sign-in error toast and skip the
        // version write.
        FirebaseAuth.getInstance().signOut();
        assertTrue(open(SecurityActivity.class).isFinishing());
        assertEquals("Sign in error!", ShadowToast.getTextOfLatestToast());
        assertNull(user("app_versionCode"));
    }

    @Test
    public void aboutScreenShowsTheVersion() {
        // No sign-in is needed here; the version name shown is expected to be 1.0.
        assertEquals("Version: 1.0", text(open(AboutActivity.class), R.id.versionNumber_textView));
    }

    @Test
    public void securityTurnsOffWithTheTruePinAndTellsTheWatch() throws Exception {
        loggedIn();
        // Security is set on in the local preference, in the status sent to the watch and in
        // PingService's static flag, so that each can be seen reset after the pin is accepted.
        prefs.edit().putBoolean("SECURITY_ACTIVE", true).commit();
        status("SECURITY_ACTIVE", true);
        PingService.isRunning = true;
        SecurityActivity screen = open(SecurityActivity.class);
        click(screen, "Turn security off");
        // The pin screen is not necessarily queued by the time click returns, so the test polls
        // for it; peek leaves it queued for the get on the next line.
        until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent pinCheck = shadowOf(screen).getNextStartedActivityForResult().intent;
        // internetAvailable true keeps the no-internet warning GONE; the offline case at the end
        // of the pin test shows the reverse.
        assertTrue(pinCheck.getBooleanExtra("internetAvailable", false));

        DisableSecurityPasswordCheck pin = open(pinCheck, DisableSecurityPasswordCheck.class);
        assertEquals(View.GONE, pin.findViewById(R.id.disableSecurityNoInternetWarning_textView).getVisibility());
        type(pin, R.id.disableSecurityPassword_editText, "1234");
        click(pin, "Submit");
        // The true pin 1234 turns security off both locally and in the user values without raising
        // a panic.
        assertFalse(prefs.getBoolean("SECURITY_ACTIVE", true));
        assertEquals(false, user("security_active"));
        assertNull(user("panic"));

        // Robolectric does not hand the pin screen's result back by itself, so it is delivered
        // here; the watch, PingService and MainActivity checks that follow expect SecurityActivity
        // to act on that result.
        shadowOf(screen).receiveResult(pinCheck, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        assertFalse(watchSays("SECURITY_ACTIVE"));
        assertFalse(PingService.isRunning);
        assertEquals(PingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertOpened(MainActivity.class);
        assertTrue(screen.isFinishing());
    }

    /**
     * Opens a fresh pin screen, types the pin into the given field id and presses Submit,
     * returning the screen so callers can check whether it finished or which result it set.
     */
    private <T extends Activity> T enterPin(Class<T> screen, int field, String pin) {
        T opened = open(screen);
        type(opened, field, pin);
        click(opened, "Submit");
        return opened;
    }

    @Test
    public void pinScreensTellTheTrueTheFakeAndAWrongPin() {
        loggedIn();
        // Each row pairs a pin screen class with the id of its pin field; the unchecked casts
        // below rely on that order.
        Object[][] screens = {{DisableSecurityPasswordCheck.class, R.id.disableSecurityPassword_editText},
                {AddGeofenceListPasswordCheck.class, R.id.addGeofencePassword_editText},
                {SettingsPasswordCheck.class, R.id.settingsPassword_editText}};
        for (Object[] screen : screens)
            for (String wrong : new String[]{"", "9999"}) {
                assertFalse(enterPin((Class<Activity>) screen[0], (Integer) screen[1], wrong).isFinishing());
                assertEquals("The pin you have entered is incorrect.\nPlease try again!", ShadowToast.getTextOfLatestToast());
            }
        // None of the six refused attempts may have started any activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The settings pin screen accepts 5678 as well as 1234, the true pin used in the settings
        // test below.
        enterPin(SettingsPasswordCheck.class, R.id.settingsPassword_editText, "5678");
        assertOpened(SettingsActivity.class);
        enterPin(AddGeofenceListPasswordCheck.class, R.id.addGeofencePassword_editText, "1234");
        assertOpened(EnterGeofenceDetailsActivity.class);
        // idle() lets pending main-looper work run before the panic value is read.
        idle();
        assertNull(user("panic"));
        // The fake pin opens the same geofence screen as the true one, yet afterwards panic reads
        // true.
        enterPin(AddGeofenceListPasswordCheck.class, R.id.addGeofencePassword_editText, "5678");
        assertOpened(EnterGeofenceDetailsActivity.class);
        idle();
        assertEquals(true, user("panic"));

        // With the users tree cleared and security on, the fake pin on the disable screen returns
        // RESULT_OK and clears SECURITY_ACTIVE just like the true pin, but leaves panic true where
        // the true pin left it null.
        FirebaseRefs.getUsersRef().removeValue();
        prefs.edit().putBoolean("SECURITY_ACTIVE", true).commit();
        DisableSecurityPasswordCheck fake = enterPin(DisableSecurityPasswordCheck.class, R.id.disableSecurityPassword_editText, "5678");
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(fake).getResultCode());
        assertFalse(prefs.getBoolean("SECURITY_ACTIVE", true));
        assertEquals(true, user("panic"));

        // Launched with internetAvailable false, the disable screen must show its no-internet
        // warning.
        DisableSecurityPasswordCheck offline = open(new Intent(app, DisableSecurityPasswordCheck.class)
                .putExtra("internetAvailable", false), DisableSecurityPasswordCheck.class);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.disableSecurityNoInternetWarning_textView).getVisibility());
    }

    @Test
    public void settingsOpenBehindThePinAndKeepTheirChoices() {
        loggedIn();
        click(open(MainActivity.class), "Settings");
        // Settings are reached only through SettingsPasswordCheck, which the home screen's
        // Settings click starts as the next activity.
        SettingsPasswordCheck pin = openNext(SettingsPasswordCheck.class);
        type(pin, R.id.settingsPassword_editText, "1234");
        click(pin, "Submit");
        assertOpened(SettingsActivity.class);

        // A controller is built instead of using open() so the test can later pause and stop the
        // screen and see what it saves then.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        CheckBox panicOnLoss = settings.findViewById(R.id.internetLossPanic_checkBox);
        // The panic-on-internet-loss box is expected to be checked on first display.
        assertTrue(panicOnLoss.isChecked());
        click(settings, "Security pin");
        assertOpened(ChangePinActivity.class);
        click(settings, "Emergency contacts");
        assertOpened(EditContactsActivity.class);
        click(settings, "Geofencing locations");
        assertOpened(GeofenceListActivity.class);
        // While the box is checked, the delay row opens the time picker under the tag timepicker.
        click(settings, "Delay before the panic");
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("timepicker"));

        // Once the box is unchecked, the same row shows a toast instead of the picker.
        panicOnLoss.setChecked(false);
        click(settings, "Delay before the panic");
        assertEquals("Enable the checkbox first.", ShadowToast.getTextOfLatestToast());
        // PANIC_ON_INTERNET_LOSS is read only after pause and stop, so the unchecked box is
        // expected to be saved when the screen is left.
        controller.pause().stop();
        assertFalse(prefs.getBoolean("PANIC_ON_INTERNET_LOSS", true));
    }

    @Test
    public void panicDelayIsFifteenMinutesAtLeast() {
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, "Delay before the panic");
        TimePickerFragment picker = (TimePickerFragment) settings.getSupportFragmentManager().findFragmentByTag("timepicker");
        // onTimeSet is called directly: 0 hours 5 minutes is below the 15-minute floor, so the
        // minute is stored as 15 with a toast. Then 1 hour 5 minutes passes unchanged. User values
        // come back as Long, hence 15L, 5L and 1L.
        picker.onTimeSet(null, 0, 5);
        assertEquals(15, prefs.getInt("COUNTDOWN_MINUTE", 0));
        assertEquals(15L, user("countdown_time/minute"));
        assertEquals("Minimum time is 15 minutes.", ShadowToast.getTextOfLatestToast());
        picker.onTimeSet(null, 1, 5);
        assertEquals(5L, user("countdown_time/minute"));
        assertEquals(1L, user("countdown_time/hour"));
    }

    @Test
    public void pinChangeNeedsTwoDifferentPins() {
        ChangePinActivity change = open(ChangePinActivity.class);
        // Three pairs are refused: an empty true pin, a three-digit fake pin, and equal true and
        // fake pins. Each must show the same toast and keep the screen open.
        for (String[] refused : new String[][]{{"", "5678"}, {"0123", "123"}, {"4321", "4321"}}) {
            type(change, R.id.editTruePassCode_editText, refused[0]);
            type(change, R.id.editFakePassCode_editText, refused[1]);
            click(change, "Change pin");
            assertEquals("Invalid input! Please try again.", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(change.isFinishing());
        // The true field still holds 4321 from the last refused pair, so replacing only the fake
        // pin gives a valid pair of two different pins.
        type(change, R.id.editFakePassCode_editText, "8765");
        click(change, "Change pin");
        assertEquals("4321", prefs.getString("TRUE_PASS_CODE", null));
        assertEquals("8765", prefs.getString("FAKE_PASS_CODE", null));
        assertTrue(change.isFinishing());
    }

    @Test
    public void removingAMiddleContactMovesTheNextOnesUp() {
        // Contacts use 1-based numbered keys. Removing the second of three must move Cat from slot
        // 3 to slot 2, blank slot 3, hide its remove button and lower the count to 2.
        prefs.edit().putInt("NUMBER_OF_CONTACTS", 3).putString("CONTACT_NAME1", "Ann").putString("CONTACT_NUMBER1", "+911")
                .putString("CONTACT_NAME2", "Ben").putString("CONTACT_NUMBER2", "+912")
                .putString("CONTACT_NAME3", "Cat").putString("CONTACT_NUMBER3", "+913").commit();
        ActivityController<EditContactsActivity> controller = Robolectric.buildActivity(EditContactsActivity.class).setup();
        EditContactsActivity edit = controller.get();
        edit.findViewById(R.id.removeContactsButton2).performClick();

        assertEquals("Cat", text(edit, R.id.editContact_name_Text2));
        assertEquals("", text(edit, R.id.editContact_name_Text3));
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.removeContactsButton3).getVisibility());
        assertEquals(2, prefs.getInt("NUMBER_OF_CONTACTS", 0));
        assertEquals("+913", prefs.getString("CONTACT_NUMBER2", null));
        // The emergency contacts are read back only after pause and stop. Slot 2 must then hold
        // Cat's number, and slot 3 must be gone rather than left with the old entry.
        controller.pause().stop();
        assertEquals("+913", user("emergency_contacts/emergency_contact2"));
        assertNull(user("emergency_contacts/emergency_contact3"));
    }

    @Test
    public void aCrashIsSavedAndTheNextSecurityScreenOffersToMailIt() {
        // The one-slot array lets the lambda record the exception it was handed.
        Throwable[] handedOn = new Throwable[1];
        // A recording handler is made the default first, so the handler that install puts in place
        // has it as the one to hand on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> handedOn[0] = exception);
        CrashReportHandler.install(app);
        // The crash is raised by calling the installed handler directly on the test thread, so no
        // thread actually dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(prefs.getBoolean("CRASHED", false));
        assertEquals("boom", handedOn[0].getMessage()); // the previous handler ends the process
        // The default handler is cleared so that later tests do not run through the recording one.
        Thread.setDefaultUncaughtExceptionHandler(null);

        loggedIn();
        open(SecurityActivity.class);
        // The saved crash makes the next SecurityActivity show a dialog. Its positive button
        // starts a chooser whose mail URI carries the URI-encoded exception text, and it clears
        // CRASHED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(Uri.decode(mail.getDataString()).contains("IllegalStateException: boom"));
        assertFalse(prefs.getBoolean("CRASHED", true));
    }

    @Test
    public void announcementShowsItsMessage() {
        // AnnouncementActivity needs no sign-in; it takes its text from the MESSAGE extra and must
        // show it.
        AnnouncementActivity announcement = open(new Intent(app, AnnouncementActivity.class)
                .putExtra("MESSAGE", "Stay safe"), AnnouncementActivity.class);
        assertEquals("Stay safe", text(announcement, R.id.announcement_textView));
        assertShown(announcement.findViewById(R.id.announcement_textView));
    }
}
