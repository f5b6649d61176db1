/*
 * Tests the registration path: launcher routing, the details form's checks and saving, contact
 * picking into the user's Firebase profile, the contact limits, the edit screen's permission flow,
 * and the help pages. A ContentProvider registered under the contacts authority answers from
 * PEOPLE, and a resolve entry makes the contact-pick intent resolvable. The preferences carry the
 * name, email and phone that the profile is built from.
 */
package com.dravoza.patronus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends PatronusTest {

    /** The phone's contacts: {name, number}; the first has no number. */
    static final String[][] PEOPLE = {{"Nobody", null}, {"Ann", "+911111111111"}, {"Ben", "+912222222222"},
            {"Cat", "+913333333333"}, {"Dan", "+914444444444"}, {"Eve", "+915555555555"}, {"Fay", "+916666666666"}};

    /**
     * Answers both the phone-number query and the contact lookup from PEOPLE.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            if (uri.equals(Phone.CONTENT_URI)) {
                // The id is the first selection argument or, without arguments, the selection
                // stripped of every non-digit. For example, "contact_id=2" gives "2".
                String id = arguments != null ? arguments[0] : selection.replaceAll("\\D", "");
                MatrixCursor phones = new MatrixCursor(new String[]{Phone.NUMBER, Phone.IS_SUPER_PRIMARY});
                // One row marked super primary, whose number is null for Nobody.
                phones.addRow(new Object[]{PEOPLE[Integer.parseInt(id)][1], "1"});
                return phones;
            }
            // Any other URI is a contact lookup by its last segment. For example, .../contacts/0
            // gives {0, "0", "Nobody"}, and an id past the array's end throws.
            String[] person = PEOPLE[Integer.parseInt(uri.getLastPathSegment())];
            MatrixCursor contact = new MatrixCursor(new String[]{Phone._ID, Phone.HAS_PHONE_NUMBER, Phone.DISPLAY_NAME});
            contact.addRow(new Object[]{uri.getLastPathSegment(), person[1] != null ? "1" : "0", person[0]});
            return contact;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    @Before
    public void contactsApp() {
        // The provider answers contact queries, the resolve entry lets the pick intent resolve,
        // and the stored name, email and phone feed the profile that tests read back.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.contacts";
        picker.activityInfo.name = "ContactPicker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), picker);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        prefs.edit().putString("FULL_NAME", "Zoe").putString("EMAIL_ID", "zoe@mail.example")
                .putString("PHONE_NUMBER", "+919876543210").commit();
    }

    /** Presses the add button and picks the person in the contacts app. */
    static void pick(Activity activity, int addButton, int person) {
        activity.findViewById(addButton).performClick();
        // Takes the pick intent started for a result and answers it with the contact URI. For
        // example, person 2 ends in /2, which is Ben.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person)));
    }

    @Test
    public void launcherSignsInAndOpensTheScreenThatTheStateCallsFor() {
        // Signing out forces the anonymous sign-in path. Both starts are then popped newest first:
        // help, then details.
        FirebaseAuth.getInstance().signOut();
        open(LoginActivity.class);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertOpened(HelpAndSupportActivity.class);
        assertOpened(GetDetailsActivity.class);

        loggedIn();
        open(LoginActivity.class);
        assertOpened(MainActivity.class);

        // Registered with security on, the launcher opens the security screen.
        prefs.edit().putBoolean("SECURITY_ACTIVE", true).commit();
        open(LoginActivity.class);
        assertOpened(SecurityActivity.class);
    }

    private static void details(GetDetailsActivity details, String name, String phone, String truePin, String fakePin) {
        type(details, R.id.full_name_editText, name);
        type(details, R.id.emailId_editText, "zoe@mail.example");
        type(details, R.id.phoneNumber_editText, phone);
        type(details, R.id.truePassCode_editText, truePin);
        type(details, R.id.fakePassCode_editText, fakePin);
        click(details, "Submit");
    }

    @Test
    public void detailsAreConfirmedThenSaved() {
        // Cleared so that every saved value comes from this form.
        prefs.edit().clear().commit();
        GetDetailsActivity screen = open(GetDetailsActivity.class);
        details(screen, "Zoe", "+919876543210", "1234", "5678");
        // Nothing is saved until the confirmation dialog is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Zoe", prefs.getString("FULL_NAME", null));
        assertEquals("+919876543210", prefs.getString("PHONE_NUMBER", null));
        assertEquals("1234", prefs.getString("TRUE_PASS_CODE", null));
        assertEquals("5678", prefs.getString("FAKE_PASS_CODE", null));
        assertOpened(GetContactsActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void detailsAreRefusedUntilComplete() {
        prefs.edit().clear().commit();
        GetDetailsActivity screen = open(GetDetailsActivity.class);
        // Each case is refused with its own toast: an empty name, no "+", a short number, equal
        // codes, and 0123 against 123, which count as the same code.
        String[][] cases = {{"", "+919876543210", "1234", "5678", "All fields are compulsory."},
                {"Zoe", "919876543210", "1234", "5678", "Please enter country code."},
                {"Zoe", "+91987", "1234", "5678", "Please enter a valid phone number."},
                {"Zoe", "+919876543210", "1234", "1234", "True and fake pass codes cannot be the same."},
                {"Zoe", "+919876543210", "0123", "123", "True and fake pass codes cannot be the same."}};
        for (String[] refused : cases) {
            details(screen, refused[0], refused[1], refused[2], refused[3]);
            assertEquals(refused[4], ShadowToast.getTextOfLatestToast());
        }
        // No case reached the confirmation dialog, and nothing was saved.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(prefs.contains("TRUE_PASS_CODE"));
    }

    @Test
    public void contactsArePickedThenTheProfileIsWritten() {
        // A controller is kept so the activity can be recreated.
        ActivityController<GetContactsActivity> controller = Robolectric.buildActivity(GetContactsActivity.class).setup();
        pick(controller.get(), R.id.add_contacts_floating_action_button, 2);
        assertEquals("Ben", text(controller.get(), R.id.addContact_name_Text1));
        controller.recreate(); // a rotation keeps the picks
        // Next writes the profile and marks the user logged in.
        click(controller.get(), "Next");

        assertEquals("Zoe", user("name"));
        assertEquals("+919876543210", user("phone_number"));
        assertEquals("+912222222222", user("emergency_contacts/emergency_contact1"));
        // The country code comes out as "+91" for the stored +919876543210.
        assertEquals("+91", user("country_code"));
        // The countdown hour reads back as a Long, as Firebase returns whole numbers.
        assertEquals(1L, user("countdown_time/hour"));
        assertTrue(prefs.getBoolean("USER_LOGGED_IN", false));
        assertOpened(MainActivity.class);
    }

    @Test
    public void contactsAreFiveAtMostWithoutRepeatsOrMissingNumbers() {
        GetContactsActivity screen = open(GetContactsActivity.class);
        click(screen, "Next");
        // Next with no contacts is refused.
        assertEquals("Please enter some contacts!", ShadowToast.getTextOfLatestToast());
        // A contact without a number is refused and not counted.
        pick(screen, R.id.add_contacts_floating_action_button, 0);
        assertEquals("This contact does not have a phone number!", ShadowToast.getTextOfLatestToast());
        pick(screen, R.id.add_contacts_floating_action_button, 1);
        // Picking Ann a second time is refused, so the count stays 1.
        pick(screen, R.id.add_contacts_floating_action_button, 1);
        assertEquals("This contact has already been added to your list!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("NUMBER_OF_CONTACTS", 0));
        // Ben to Eve bring the list to five, with Eve in the fifth row.
        for (int person = 2; person <= 5; person++) pick(screen, R.id.add_contacts_floating_action_button, person);
        assertEquals("Eve", text(screen, R.id.addContact_name_Text5));

        // A sixth press is refused before any picker starts, and the count stays 5.
        screen.findViewById(R.id.add_contacts_floating_action_button).performClick();
        assertEquals("You have already entered the maximum number of contacts.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertEquals(5, prefs.getInt("NUMBER_OF_CONTACTS", 0));
    }

    @Test
    public void editedContactsArePickedOnceThePermissionIsGranted() {
        // With the permission denied, the add press asks for it instead of starting the picker.
        // The grant is then delivered by hand.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        EditContactsActivity edit = open(EditContactsActivity.class);
        edit.findViewById(R.id.edit_contacts_floating_action_button).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        edit.onRequestPermissionsResult(4, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        int pickers = 0;
        // Drains every start-for-result and counts only pick intents, which must be exactly one.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(edit).getNextStartedActivityForResult()) != null; )
            if (Intent.ACTION_PICK.equals(started.intent.getAction())) pickers++;
        assertEquals(1, pickers);
    }

    @Test
    public void helpPagesStepToGotItAndSkipAsksFirst() {
        HelpAndSupportActivity help = open(HelpAndSupportActivity.class);
        LinearLayout dots = help.findViewById(R.id.helpAndSupport_layoutDots);
        Button next = help.findViewById(R.id.helpAndSupport_next_button);
        assertEquals(5, dots.getChildCount());
        // Four Next presses reach the fifth page, where the label becomes GOT IT and Skip is
        // hidden.
        for (int page = 1; page < 5; page++) next.performClick();
        assertEquals("GOT IT", next.getText().toString());
        assertEquals(View.GONE, help.findViewById(R.id.helpAndSupport_skip_button).getVisibility());
        // The current page's dot has the primary colour, and the others have dot_light.
        assertEquals(help.getResources().getColor(R.color.colorPrimary), ((TextView) dots.getChildAt(4)).getCurrentTextColor());
        assertEquals(help.getResources().getColor(R.color.dot_light), ((TextView) dots.getChildAt(0)).getCurrentTextColor());
        next.performClick();
        assertTrue(help.isFinishing());

        HelpAndSupportActivity skipped = open(HelpAndSupportActivity.class);
        // Skip asks first and finishes only when the dialog is confirmed.
        skipped.findViewById(R.id.helpAndSupport_skip_button).performClick();
        assertFalse(skipped.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void helpPagesCloseAtOnceForTheAnnouncementOrAfterRegistration() {
        // With no announcement and no registration, the pages stay open.
        FirebaseRefs.getAnnouncementsRef().removeValue();
        assertFalse(open(HelpAndSupportActivity.class).isFinishing());
        loggedIn();
        HelpAndSupportActivity help = open(HelpAndSupportActivity.class);
        // Once registered, Skip closes at once with no dialog.
        help.findViewById(R.id.helpAndSupport_skip_button).performClick();
        assertTrue(help.isFinishing());

        // With the announcement true, the pages close as soon as they open.
        announce(true);
        assertTrue(open(HelpAndSupportActivity.class).isFinishing());
    }
}
