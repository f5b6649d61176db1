/*
 * Keeps up to five emergency contacts in default shared preferences, under CONTACT_NAME1 to
 * CONTACT_NAME5, CONTACT_NUMBER1 to CONTACT_NUMBER5 and the count NUMBER_OF_CONTACTS, and shows
 * them in five fixed rows with remove buttons. Filled slots are kept packed into 1 up to the
 * count, so a new contact always goes into the next slot and a removal moves the last contact into
 * the freed slot. The floating button asks for READ_CONTACTS and opens the system contact picker.
 * onActivityResult reads the chosen name and phone number, rejects duplicates and appends the
 * contact. When the screen stops, each slot's number and the country code are written to the
 * remote user record.
 */
package com.dravoza.patronus;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class EditContactsActivity extends AppCompatActivity {

    /**
     * Default shared preferences; every read and write of the contact list goes through this
     * instance.
     */
    private SharedPreferences preferences;
    /**
     * In-memory copy of NUMBER_OF_CONTACTS, written back whenever it changes; it picks the slot
     * for a new contact and the branch each remove handler takes.
     */
    private int contactCount;
    private TextView noContactTextView;
    /**
     * Scratch references reused by every method for whichever row it is touching; they are not
     * bound to one row.
     */
    private TextView nameTextView;
    private TextView numberTextView;
    private Button removeButton;
    /**
     * Scratch references to the last filled row while its values are copied down into a freed
     * slot.
     */
    private TextView otherNameTextView;
    private TextView otherNumberTextView;
    /**
     * These codes identify the picker result and the permission result in their callbacks.
     */
    private final int pickContactRequestCode = 2;
    private final int contactsPermissionRequestCode = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contacts);

        noContactTextView = (TextView) findViewById(R.id.editContact_noContact_textView);
        // Hidden until the switch below finds no contacts.
        noContactTextView.setVisibility(View.GONE);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        contactCount = preferences.getInt("NUMBER_OF_CONTACTS", 0);

        //Displays the name and number of each contact.
        switch (contactCount) {
            // The cases have no break until row 1, so a count of 3 enters at case 3 and fills rows
            // 3, 2 and 1. In this way only the first count rows get text and a visible remove
            // button. A count outside 0 to 5 matches no case and shows nothing.
            case 5: nameTextView = (TextView) findViewById(R.id.editContact_name_Text5);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text5);
                    nameTextView.setText(preferences.getString("CONTACT_NAME5", ""));
                    numberTextView.setText(preferences.getString("CONTACT_NUMBER5", ""));
                    removeButton = (Button) findViewById(R.id.removeContactsButton5);
                    removeButton.setVisibility(View.VISIBLE);
            case 4: nameTextView = (TextView) findViewById(R.id.editContact_name_Text4);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text4);
                    nameTextView.setText(preferences.getString("CONTACT_NAME4", ""));
                    numberTextView.setText(preferences.getString("CONTACT_NUMBER4", ""));
                    removeButton = (Button) findViewById(R.id.removeContactsButton4);
                    removeButton.setVisibility(View.VISIBLE);
            case 3: nameTextView = (TextView) findViewById(R.id.editContact_name_Text3);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text3);
                    nameTextView.setText(preferences.getString("CONTACT_NAME3", ""));
                    numberTextView.setText(preferences.getString("CONTACT_NUMBER3", ""));
                    removeButton = (Button) findViewById(R.id.removeContactsButton3);
                    removeButton.setVisibility(View.VISIBLE);
            case 2: nameTextView = (TextView) findViewById(R.id.editContact_name_Text2);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text2);
                    nameTextView.setText(preferences.getString("CONTACT_NAME2", ""));
                    numberTextView.setText(preferences.getString("CONTACT_NUMBER2", ""));
                    removeButton = (Button) findViewById(R.id.removeContactsButton2);
                    removeButton.setVisibility(View.VISIBLE);
            case 1: nameTextView = (TextView) findViewById(R.id.editContact_name_Text1);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text1);
                    nameTextView.setText(preferences.getString("CONTACT_NAME1", ""));
                    numberTextView.setText(preferences.getString("CONTACT_NUMBER1", ""));
                    removeButton = (Button) findViewById(R.id.removeContactsButton1);
                    removeButton.setVisibility(View.VISIBLE);
                    break;
            // A count of zero shows the empty-list message instead.
            case 0: noContactTextView.setVisibility(View.VISIBLE);
        }
        FloatingActionButton addContactFloatingActionButton = (FloatingActionButton) findViewById(R.id.edit_contacts_floating_action_button);
        addContactFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Five is both the number of rows and the number of preference slots, so a sixth
                // pick is refused before any permission is asked.
                if (contactCount < 5) {
                    // On Android M and above this only starts the permission dialog; it does not
                    // wait for the answer.
                    requestContactsPermission();
                    // Without the permission yet, the picker opens once it is granted.
                    if (ActivityCompat.checkSelfPermission(EditContactsActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                        pickContact();
                } else
                    Toast.makeText(EditContactsActivity.this, "You have already entered the maximum number of contacts.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clears slot 5 and lowers the count without checking it. It runs from its own button and as
     * the last step of the other remove handlers when the count is 5.
     */
    public void onRemoveButtonClick5(View view) {
        // Name, number and count go through one editor, so they are applied together; the
        // pre-decrement stores the new count, e.g. 5 becomes 4.
        preferences.edit().putString("CONTACT_NAME5", "").putString("CONTACT_NUMBER5", "").putInt("NUMBER_OF_CONTACTS", --contactCount).apply();
        nameTextView = (TextView) findViewById(R.id.editContact_name_Text5);
        numberTextView = (TextView) findViewById(R.id.editContact_number_Text5);
        nameTextView.setText("");
        numberTextView.setText("");
        removeButton = (Button) findViewById(R.id.removeContactsButton5);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        removeButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Removes contact 4 and keeps the slots packed. With four contacts, slot 4 is simply cleared.
     * With five, contact 5 is copied into slot 4 and onRemoveButtonClick5 then clears slot 5 and
     * lowers the count. Any other count matches no case and changes nothing.
     */
    public void onRemoveButtonClick4(View view) {
        switch(contactCount) {
            case 4: preferences.edit().putString("CONTACT_NAME4", "").putString("CONTACT_NUMBER4", "").putInt("NUMBER_OF_CONTACTS", --contactCount).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text4);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text4);
                    nameTextView.setText("");
                    numberTextView.setText("");
                    removeButton = (Button) findViewById(R.id.removeContactsButton4);
                    removeButton.setVisibility(View.INVISIBLE);
                    break;
            case 5: otherNameTextView = (TextView) findViewById(R.id.editContact_name_Text5);
                    otherNumberTextView = (TextView) findViewById(R.id.editContact_number_Text5);
                    // The moved values are read from the on-screen row, not from preferences, so
                    // the row texts must match the stored slots for the copy to be correct.
                    preferences.edit().putString("CONTACT_NAME4", otherNameTextView.getText().toString()).putString("CONTACT_NUMBER4", otherNumberTextView.getText().toString()).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text4);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text4);
                    nameTextView.setText(otherNameTextView.getText());
                    numberTextView.setText(otherNumberTextView.getText());
                    // The count is lowered only by the clearing branch at the end of the chain, so
                    // one removal lowers it exactly once.
                    onRemoveButtonClick5(view);
        }
    }

    /**
     * Follows the slot-4 pattern: the contact in the last filled slot (4 or 5) fills slot 3, and
     * the handler for that last slot clears it. With five contacts, row 5 is copied into row 3,
     * then onRemoveButtonClick5 empties slot 5 and the count goes from 5 to 4.
     */
    public void onRemoveButtonClick3(View view) {
        switch(contactCount) {
            case 3: preferences.edit().putString("CONTACT_NAME3", "").putString("CONTACT_NUMBER3", "").putInt("NUMBER_OF_CONTACTS", --contactCount).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text3);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text3);
                    nameTextView.setText("");
                    numberTextView.setText("");
                    removeButton = (Button) findViewById(R.id.removeContactsButton3);
                    removeButton.setVisibility(View.INVISIBLE);
                    break;
            // With four contacts, onRemoveButtonClick4 below sees a count of 4 and takes its
            // clearing branch, not its copy branch.
            case 4: otherNameTextView = (TextView) findViewById(R.id.editContact_name_Text4);
                    otherNumberTextView = (TextView) findViewById(R.id.editContact_number_Text4);
                    preferences.edit().putString("CONTACT_NAME3", otherNameTextView.getText().toString()).putString("CONTACT_NUMBER3", otherNumberTextView.getText().toString()).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text3);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text3);
                    nameTextView.setText(otherNameTextView.getText());
                    numberTextView.setText(otherNumberTextView.getText());
                    onRemoveButtonClick4(view);
                    break;
            case 5: otherNameTextView = (TextView) findViewById(R.id.editContact_name_Text5);
                    otherNumberTextView = (TextView) findViewById(R.id.editContact_number_Text5);
                    preferences.edit().putString("CONTACT_NAME3", otherNameTextView.getText().toString()).putString("CONTACT_NUMBER3", otherNumberTextView.getText().toString()).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text3);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text3);
                    nameTextView.setText(otherNameTextView.getText());
                    numberTextView.setText(otherNumberTextView.getText());
                    onRemoveButtonClick5(view);
                    break;
        }
    }

    /**
     * Slot 2 is refilled from whichever of slots 3 to 5 is last, and that slot's handler then runs
     * its clearing branch; with two contacts, slot 2 is itself last and is just cleared.
     */
    public void onRemoveButtonClick2(View view) {
        switch(contactCount) {
            case 2: preferences.edit().putString("CONTACT_NAME2", "").putString("CONTACT_NUMBER2", "").putInt("NUMBER_OF_CONTACTS", --contactCount).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text2);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text2);
                    nameTextView.setText("");
                    numberTextView.setText("");
                    removeButton = (Button) findViewById(R.id.removeContactsButton2);
                    removeButton.setVisibility(View.INVISIBLE);
                    break;
            case 3: otherNameTextView = (TextView) findViewById(R.id.editContact_name_Text3);
                    otherNumberTextView = (TextView) findViewById(R.id.editContact_number_Text3);
                    preferences.edit().putString("CONTACT_NAME2", otherNameTextView.getText().toString()).putString("CONTACT_NUMBER2", otherNumberTextView.getText().toString()).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text2);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text2);
                    nameTextView.setText(otherNameTextView.getText());
                    numberTextView.setText(otherNumberTextView.getText());
                    onRemoveButtonClick3(view);
                    break;
            case 4: otherNameTextView = (TextView) findViewById(R.id.editContact_name_Text4);
                    otherNumberTextView = (TextView) findViewById(R.id.editContact_number_Text4);
                    preferences.edit().putString("CONTACT_NAME2", otherNameTextView.getText().toString()).putString("CONTACT_NUMBER2", otherNumberTextView.getText().toString()).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text2);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text2);
                    nameTextView.setText(otherNameTextView.getText());
                    numberTextView.setText(otherNumberTextView.getText());
                    onRemoveButtonClick4(view);
                    break;
            case 5: otherNameTextView = (TextView) findViewById(R.id.editContact_name_Text5);
                    otherNumberTextView = (TextView) findViewById(R.id.editContact_number_Text5);
                    preferences.edit().putString("CONTACT_NAME2", otherNameTextView.getText().toString()).putString("CONTACT_NUMBER2", otherNumberTextView.getText().toString()).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text2);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text2);
                    nameTextView.setText(otherNameTextView.getText());
                    numberTextView.setText(otherNumberTextView.getText());
                    onRemoveButtonClick5(view);
                    break;
        }
    }

    /**
     * Removing contact 1 of n moves contact n into slot 1, then clears slot n. With contacts A, B
     * and C, C is written to slot 1 and onRemoveButtonClick3 sees a count of 3 and clears slot 3.
     * That leaves C and B with a count of 2.
     */
    public void onRemoveButtonClick1(View view) {
        switch(contactCount) {
            case 1: preferences.edit().putString("CONTACT_NAME1", "").putString("CONTACT_NUMBER1", "").putInt("NUMBER_OF_CONTACTS", --contactCount).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text1);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text1);
                    nameTextView.setText("");
                    numberTextView.setText("");
                    removeButton = (Button) findViewById(R.id.removeContactsButton1);
                    removeButton.setVisibility(View.INVISIBLE);
                    // Removing the only contact empties the list, so the empty-list message shows
                    // again.
                    noContactTextView.setVisibility(View.VISIBLE);
                    break;
            case 2: otherNameTextView = (TextView) findViewById(R.id.editContact_name_Text2);
                    otherNumberTextView = (TextView) findViewById(R.id.editContact_number_Text2);
                    preferences.edit().putString("CONTACT_NAME1", otherNameTextView.getText().toString()).putString("CONTACT_NUMBER1", otherNumberTextView.getText().toString()).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text1);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text1);
                    nameTextView.setText(otherNameTextView.getText());
                    numberTextView.setText(otherNumberTextView.getText());
                    onRemoveButtonClick2(view);
                    break;
            case 3: otherNameTextView = (TextView) findViewById(R.id.editContact_name_Text3);
                    otherNumberTextView = (TextView) findViewById(R.id.editContact_number_Text3);
                    preferences.edit().putString("CONTACT_NAME1", otherNameTextView.getText().toString()).putString("CONTACT_NUMBER1", otherNumberTextView.getText().toString()).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text1);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text1);
                    nameTextView.setText(otherNameTextView.getText());
                    numberTextView.setText(otherNumberTextView.getText());
                    onRemoveButtonClick3(view);
                    break;
            case 4: otherNameTextView = (TextView) findViewById(R.id.editContact_name_Text4);
                    otherNumberTextView = (TextView) findViewById(R.id.editContact_number_Text4);
                    preferences.edit().putString("CONTACT_NAME1", otherNameTextView.getText().toString()).putString("CONTACT_NUMBER1", otherNumberTextView.getText().toString()).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text1);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text1);
                    nameTextView.setText(otherNameTextView.getText());
                    numberTextView.setText(otherNumberTextView.getText());
                    onRemoveButtonClick4(view);
                    break;
            case 5: otherNameTextView = (TextView) findViewById(R.id.editContact_name_Text5);
                    otherNumberTextView = (TextView) findViewById(R.id.editContact_number_Text5);
                    preferences.edit().putString("CONTACT_NAME1", otherNameTextView.getText().toString()).putString("CONTACT_NUMBER1", otherNumberTextView.getText().toString()).apply();
                    nameTextView = (TextView) findViewById(R.id.editContact_name_Text1);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text1);
                    nameTextView.setText(otherNameTextView.getText());
                    numberTextView.setText(otherNumberTextView.getText());
                    onRemoveButtonClick5(view);
                    break;
        }
    }

    //Starts a pick intent to allow user to choose the contact he/she wants to add.
    private void pickContact() {
        // ACTION_PICK on the contacts URI opens a contact chooser whose result returns to
        // onActivityResult with pickContactRequestCode.
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // If no app can handle the pick, nothing opens and no message is shown.
        if (pickContactIntent.resolveActivity(getPackageManager()) != null)
            startActivityForResult(pickContactIntent, pickContactRequestCode);
    }

    //Main method which is used to query the contacts that the user picked in the pick intent.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code is ignored.
        if  (requestCode == pickContactRequestCode && resultCode == RESULT_OK) {
            Uri contactURI = data.getData();
            // The picked URI names one contact, so the first row of this cursor supplies the
            // HAS_PHONE_NUMBER, _ID and DISPLAY_NAME columns read below.
            Cursor cursor = getContentResolver().query(contactURI, null, null, null, null);
            String phoneNumber = null;
            String contactName = null;
            // Starts true only for a non-null cursor. A contact without a number, or one already
            // in the list, sets it false, and only a true value is saved.
            boolean isValid = (cursor != null);
            // Slot index for the duplicate scan, running from 1 to 5.
            int index = 1;
            // Declared outside the try so the catch block can close it if a failure happens after
            // it was opened.
            Cursor phoneCursor = null;
            try {
                cursor.moveToFirst();
                String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
                // Only a contact with a phone number goes on to the phone lookup; others get a
                // message and are not saved.
                if (hasNumber.equalsIgnoreCase("1")) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                    // Fetches every phone row of the picked contact, matched by its _ID.
                    phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI , null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null);
                    phoneCursor.moveToFirst();
                    // The first phone row is the fallback number.
                    phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String preferredPhoneNumber = null;
                    // Searches the remaining rows for the number marked as the contact's default
                    // (IS_SUPER_PRIMARY = 1). With rows A and B where B is primary, B is chosen.
                    // With rows A (primary) and B, nothing is found and A is kept.
                    while(phoneCursor.moveToNext()) {
                        String isPrimary = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY));
                        if(isPrimary.equalsIgnoreCase("1")){
                            preferredPhoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            break;
                        }
                    }
                    phoneCursor.close();
                    if(preferredPhoneNumber != null)
                        phoneNumber = preferredPhoneNumber;
                }
                else {
                    Toast.makeText(this, "This contact does not have a phone number!", Toast.LENGTH_SHORT).show();
                    isValid = false;
                }
                // The name is read even when the contact has no number; the scan below still runs,
                // but nothing is saved because isValid is false.
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                cursor.close();
            }
            catch (Exception e) {
                // A SecurityException means READ_CONTACTS was not granted. Any other failure, such
                // as a null cursor or a missing column, gets a general message. Either way nothing
                // is saved, and any open cursors are closed.
                if(e instanceof SecurityException) {
                    Toast.makeText(this, "Cannot read contacts without appropriate permissions.", Toast.LENGTH_SHORT).show();
                }
                else {
                    e.printStackTrace();
                    Toast.makeText(this, "Cannot read this contact.", Toast.LENGTH_SHORT).show();
                }
                if (cursor != null) cursor.close();
                if (phoneCursor != null) phoneCursor.close();
                return;
            }

            //Checks if the contact already exists in the user's list.
            while (index <= 5) {
                // A missing or empty name marks an unused or cleared slot, so it is skipped.
                String name = preferences.getString("CONTACT_NAME" + index, null);
                if (name == null || name.length() == 0) {
                    index++;
                    continue;
                }
                // Duplicates are found only by exact display-name match; the same number under a
                // different name is accepted.
                if (name.equals(contactName)) {
                    Toast.makeText(this, "This contact has already been added to your list!", Toast.LENGTH_SHORT).show();
                    isValid = false;
                    break;
                }
                index++;
            }
            //If this contact does not already exist in the user's list, it is now saved to the preferences.
            if (isValid) {
                // The count is raised first so the new contact lands in the next free slot; with
                // two contacts it is written to slot 3. The count and the slot data are written in
                // two separate apply calls.
                preferences.edit().putInt("NUMBER_OF_CONTACTS", ++contactCount).apply();
                preferences.edit().putString("CONTACT_NAME" + Integer.toString(contactCount), contactName).putString("CONTACT_NUMBER" + Integer.toString(contactCount), phoneNumber).apply();
                // Only the row for the new count is updated; earlier rows already show their
                // contacts.
                refreshContactViews();
            }
        }
    }

    //Requests permission from the user to read contacts.
    private void requestContactsPermission() {
        // Below Android M the permission is granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, contactsPermissionRequestCode);
        }
    }

    //Callback receiving the permission-requesting result.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull  String[] permissions, @NonNull  int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == contactsPermissionRequestCode) {
            // A grant opens the picker directly, completing the click that asked for the
            // permission. An empty result array, as when the request is interrupted, counts as a
            // denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                pickContact();
            else
                Toast.makeText(this, "Cannot execute without necessary permissions.", Toast.LENGTH_SHORT).show();
        }
    }

    //Refreshes the contact views.
    private void refreshContactViews() {
        // Hides the empty-list message, since this runs only right after a contact was added.
        noContactTextView.setVisibility(View.GONE);
        // Unlike onCreate, each case breaks, so only the row for the current count is filled; the
        // row number and the slot key both equal contactCount.
        switch (contactCount) {
            case 1: nameTextView = (TextView) findViewById(R.id.editContact_name_Text1);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text1);
                    nameTextView.setText(preferences.getString("CONTACT_NAME" + Integer.toString(contactCount), ""));
                    numberTextView.setText(preferences.getString("CONTACT_NUMBER" + Integer.toString(contactCount), ""));
                    removeButton = (Button) findViewById(R.id.removeContactsButton1);
                    removeButton.setVisibility(View.VISIBLE);
                    break;
            case 2: nameTextView = (TextView) findViewById(R.id.editContact_name_Text2);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text2);
                    nameTextView.setText(preferences.getString("CONTACT_NAME" + Integer.toString(contactCount), ""));
                    numberTextView.setText(preferences.getString("CONTACT_NUMBER" + Integer.toString(contactCount), ""));
                    removeButton = (Button) findViewById(R.id.removeContactsButton2);
                    removeButton.setVisibility(View.VISIBLE);
                    break;
            case 3: nameTextView = (TextView) findViewById(R.id.editContact_name_Text3);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text3);
                    nameTextView.setText(preferences.getString("CONTACT_NAME" + Integer.toString(contactCount), ""));
                    numberTextView.setText(preferences.getString("CONTACT_NUMBER" + Integer.toString(contactCount), ""));
                    removeButton = (Button) findViewById(R.id.removeContactsButton3);
                    removeButton.setVisibility(View.VISIBLE);
                    break;
            case 4: nameTextView = (TextView) findViewById(R.id.editContact_name_Text4);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text4);
                    nameTextView.setText(preferences.getString("CONTACT_NAME" + Integer.toString(contactCount), ""));
                    numberTextView.setText(preferences.getString("CONTACT_NUMBER" + Integer.toString(contactCount), ""));
                    removeButton = (Button) findViewById(R.id.removeContactsButton4);
                    removeButton.setVisibility(View.VISIBLE);
                    break;
            case 5: nameTextView = (TextView) findViewById(R.id.editContact_name_Text5);
                    numberTextView = (TextView) findViewById(R.id.editContact_number_Text5);
                    nameTextView.setText(preferences.getString("CONTACT_NAME" + Integer.toString(contactCount), ""));
                    numberTextView.setText(preferences.getString("CONTACT_NUMBER" + Integer.toString(contactCount), ""));
                    removeButton = (Button) findViewById(R.id.removeContactsButton5);
                    removeButton.setVisibility(View.VISIBLE);
                    break;
        }
    }

    //Overriding the back button so that a user is only allowed to leave this screen if he/she has added atleast one contact.
    @Override
    public void onBackPressed() {
        // The back press is ignored while the list is empty, so the back button cannot leave this
        // screen with no contacts.
        if(contactCount < 1)
            Toast.makeText(this, "Please have atleast one emergency contact.", Toast.LENGTH_SHORT).show();
        else
            super.onBackPressed();
    }

    //Syncs the stored contact numbers and country code to the remote database when this activity is stopped.
    @Override
    protected void onStop() {
        // Mirrors each of the five slots: an empty number removes emergency_contactN from the
        // remote record, and a filled one overwrites it. This also clears the remote copy of a
        // slot emptied by compaction, e.g. slot 5 after one of five contacts is removed.
        for(int counter = 1; counter <= 5; counter++) {
            String number = preferences.getString("CONTACT_NUMBER" + counter, "");
            if(number.length() == 0)
                FirebaseRefs.getUsersRef().child("emergency_contacts").child("emergency_contact" + counter).removeValue();
            else
                FirebaseRefs.getUsersRef().child("emergency_contacts").child("emergency_contact" + counter).setValue(number);
        }
        // An empty string is sent when no country code is stored.
        FirebaseRefs.getUsersRef().child("country_code").setValue(preferences.getString("COUNTRY_CODE", ""));
        super.onStop();
    }
}
