/*
 * Lets a signed-in user pick up to five emergency contacts from the device's contacts. It stores
 * them in numbered preference slots CONTACT_NAME1..5 and CONTACT_NUMBER1..5, with the count in
 * NUMBER_OF_CONTACTS. The floating button requests READ_CONTACTS and launches the picker.
 * onActivityResult reads the chosen contact's name and preferred number, rejects contacts with no
 * number or with a name already stored, fills the next slot and shows it. onNextClicked uploads
 * the profile, contacts and a country code derived from the stored phone number to Firebase, marks
 * the user logged in and opens MainActivity. onDestroy wipes the picked contacts if the activity
 * ends for good before that.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class GetContactsActivity extends AppCompatActivity
{
    private SharedPreferences prefs;
    /**
     * Loaded from preferences in onCreate and pre-incremented for each accepted contact, so it is
     * also the slot number of the newest contact and slots fill in order 1 to 5.
     */
    private int contactCount;
    /**
     * Matched in onActivityResult to tell the picker's result apart from other results.
     */
    private final int pickContactRequestCode=1;
    private final int permissionRequestCode=3;
    private TextView noContactTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_contacts);
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        // finish only schedules closing, so the rest of onCreate still runs for a missing user.
        if (user==null)
        {
            Toast.makeText(this, "Sign in error!", Toast.LENGTH_SHORT).show();
            finish();
        }
        noContactTextView=findViewById(R.id.addContact_noContact_textView);
        // Starts visible; showContactViews hides it once a contact is accepted.
        noContactTextView.setVisibility(View.VISIBLE);
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        contactCount=prefs.getInt("NUMBER_OF_CONTACTS",0);

        FloatingActionButton floatingActionButton=findViewById(R.id.add_contacts_floating_action_button);
        floatingActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The permission dialog is asynchronous, so the picker starts in the same click
                // without waiting for the answer; a refusal shows up later as a SecurityException
                // caught in onActivityResult.
                requestContactsPermission();
                // Counts 0 to 4 leave a free slot; at 5 the picker is not opened.
                if(contactCount<5)
                    startContactPicker();
                else
                {
                    Toast.makeText(GetContactsActivity.this,"You have already entered the maximum number of contacts.",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void startContactPicker()
    {
        final Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // If no installed app handles ACTION_PICK on contacts, the click does nothing.
        if(contactPickerIntent.resolveActivity(getPackageManager())!=null)
        {
            startActivityForResult(contactPickerIntent, pickContactRequestCode);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == pickContactRequestCode && resultCode == RESULT_OK)
        {
            Uri contactUri = intent.getData();
            String number=null;
            String name = null;
            boolean isValid=true;
            // A null projection returns every column of the picked contact row.
            Cursor cursor=getContentResolver().query(contactUri, null, null, null, null);
            Cursor cursorForPhones=null;
            String hasNumber;
            try
            {
                if (null != cursor)
                {
                    cursor.moveToFirst();
                    hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // HAS_PHONE_NUMBER is "1" when the contact has at least one number.
                    if (hasNumber.equalsIgnoreCase("1"))
                    {
                        String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        // Selects every phone row belonging to this contact id.
                        cursorForPhones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        cursorForPhones.moveToFirst();
                        // The first row's number is the default; the loop then scans the rows
                        // after it for one flagged super primary. Rows A (not primary) and B
                        // (super primary) yield B, and a single row yields that row.
                        number=cursorForPhones.getString(cursorForPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        while (cursorForPhones.moveToNext())
                        {
                            String superPrimary=cursorForPhones.getString(cursorForPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY));
                            if(superPrimary.equalsIgnoreCase("1"))
                            {
                                number=cursorForPhones.getString(cursorForPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                break;
                            }
                        }
                        cursorForPhones.close();

                    }
                    else
                    {
                        // The contact is rejected, but the name is still read below and the
                        // duplicate check still runs.
                        isValid=false;
                        Toast.makeText(this, "This contact does not have a phone number!", Toast.LENGTH_SHORT).show();
                    }
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    cursor.close();
                }
                else
                {
                    return;
                }

            }
            catch(Exception ex)
            {
                // A missing permission gets its own message; any other failure is printed and
                // reported generically.
                if(ex instanceof SecurityException)
                    Toast.makeText(this,"Cannot read contacts without appropriate permissions.",Toast.LENGTH_SHORT).show();
                else
                {
                    ex.printStackTrace();
                    Toast.makeText(this,"Cannot read this contact.",Toast.LENGTH_SHORT).show();
                }
                // Both cursors are closed here because an exception skips the close calls in the
                // try block.
                if(cursor!=null) cursor.close();
                if(cursorForPhones!=null) cursorForPhones.close();
                return;
            }
            // Duplicates are matched by display name only, so two different contacts with the same
            // name count as one and the second is refused.
            for(int i=1;i<=5;i++)
            {
                String savedName=prefs.getString("CONTACT_NAME"+i,null);
                if(savedName!=null && savedName.length()!=0)
                {
                    if(savedName.equals(name))
                    {
                        Toast.makeText(this, "This contact has already been added to your list!", Toast.LENGTH_SHORT).show();
                        isValid=false;
                        break;
                    }
                }
            }
            if(isValid)
            {
                // With a count of 2, the count becomes 3 and the new name and number go to slot 3;
                // the count and the slot are written in two separate apply calls.
                prefs.edit().putInt("NUMBER_OF_CONTACTS",++contactCount).apply();
                prefs.edit().putString("CONTACT_NAME" + Integer.toString(contactCount), name).putString("CONTACT_NUMBER" + Integer.toString(contactCount), number).apply();
                // Reads the just-written slot back from preferences, which apply has already
                // updated in memory.
                showContactViews();
            }
        }
    }
    public void onNextClicked(View view)
    {
        // At least one contact is required before continuing.
        if(contactCount<1)
        {
            Toast.makeText(this, "Please enter some contacts!", Toast.LENGTH_SHORT).show();
        }
        else
        {
            //Now will determine the country code from the phone number we have.
            String phNo=prefs.getString("PHONE_NUMBER",null);
            // Stays 0 only until parsing succeeds; on failure the method returns before anything
            // is uploaded.
            int countryCode=0;
            try
            {
                PhoneNumberUtil phoneUtil=PhoneNumberUtil.getInstance();
                // An empty region means the number must be in international form, which
                // GetDetailsActivity enforces with its leading "+" check; "+44…" gives 44.
                Phonenumber.PhoneNumber phoneNumber=phoneUtil.parse(phNo,"");
                countryCode=phoneNumber.getCountryCode();
            }
            catch (NumberParseException e1)
            {
                e1.printStackTrace();
                Toast.makeText(GetContactsActivity.this, "Unknown error!", Toast.LENGTH_SHORT).show();
                return;
            }
            // None of these Firebase writes are awaited; the code moves on to MainActivity without
            // waiting for confirmation.
            FirebaseRefs.getUsersRef().child("name").setValue(prefs.getString("FULL_NAME",null));

            FirebaseRefs.getUsersRef().child("email_id").setValue(prefs.getString("EMAIL_ID",null));

            FirebaseRefs.getUsersRef().child("phone_number").setValue(prefs.getString("PHONE_NUMBER",null));

            // New users start with a countdown of one hour and zero minutes.
            FirebaseRefs.getUsersRef().child("countdown_time").child("hour").setValue(1);
            FirebaseRefs.getUsersRef().child("countdown_time").child("minute").setValue(0);

            // Slots without a number are removed on the server, so the server ends up holding
            // exactly the filled local slots.
            for (int i=1;i<=5;i++)
            {
                String emergencyContact=prefs.getString("CONTACT_NUMBER"+i,"");
                int length=emergencyContact.length();
                if(length==0)
                {
                    FirebaseRefs.getUsersRef().child("emergency_contacts").child("emergency_contact"+i).removeValue();
                }
                else
                {
                    FirebaseRefs.getUsersRef().child("emergency_contacts").child("emergency_contact"+i).setValue(emergencyContact);

                }
            }
            // commit writes synchronously, so COUNTRY_CODE can be read back on the next line;
            // setting USER_LOGGED_IN also stops onDestroy from wiping the contacts.
            prefs.edit().putString("COUNTRY_CODE","+"+Integer.toString(countryCode)).putBoolean("USER_LOGGED_IN",true).commit();
            FirebaseRefs.getUsersRef().child("country_code").setValue(prefs.getString("COUNTRY_CODE",""));
            goToMain();
        }
    }

    private void goToMain()
    {
        Intent intent=new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void requestContactsPermission()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            if(checkSelfPermission(Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, permissionRequestCode);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Kept while the screen is only recreated, as on a rotation.
        if(!isChangingConfigurations() && !prefs.getBoolean("USER_LOGGED_IN",false) && prefs.getInt("NUMBER_OF_CONTACTS",0)>0)
        {
            // Removes both keys of every filled slot, so a later visit starts from an empty list.
            for(int i=1;i<=5;i++)
            {
                String contactNumber=prefs.getString("CONTACT_NUMBER"+i,"");
                if(contactNumber.length()!=0)
                {
                    prefs.edit().remove("CONTACT_NUMBER"+i).remove("CONTACT_NAME"+i).apply();
                }
            }
            // Resetting the count keeps it consistent with the cleared slots, so picking restarts
            // at slot 1.
            prefs.edit().putInt("NUMBER_OF_CONTACTS",0).apply();
        }
        super.onDestroy();
    }
    /**
     * Shows only the newest contact, in the row whose number equals contactCount; rows filled
     * earlier keep their text. A count of 0 or above 5 matches no case and only hides the
     * placeholder.
     */
    private void showContactViews()
    {
        noContactTextView.setVisibility(View.GONE);
        TextView name;
        TextView number;
        switch (contactCount)
        {
            case 1:
                name=findViewById(R.id.addContact_name_Text1);
                number=findViewById(R.id.addContact_number_Text1);
                name.setText(prefs.getString("CONTACT_NAME"+Integer.toString(contactCount),""));
                number.setText(prefs.getString("CONTACT_NUMBER"+Integer.toString(contactCount),""));
                break;
            case 2:
                name=findViewById(R.id.addContact_name_Text2);
                number=findViewById(R.id.addContact_number_Text2);
                name.setText(prefs.getString("CONTACT_NAME"+Integer.toString(contactCount),""));
                number.setText(prefs.getString("CONTACT_NUMBER"+Integer.toString(contactCount),""));
                break;
            case 3:
                name=findViewById(R.id.addContact_name_Text3);
                number=findViewById(R.id.addContact_number_Text3);
                name.setText(prefs.getString("CONTACT_NAME"+Integer.toString(contactCount),""));
                number.setText(prefs.getString("CONTACT_NUMBER"+Integer.toString(contactCount),""));
                break;
            case 4:
                name=findViewById(R.id.addContact_name_Text4);
                number=findViewById(R.id.addContact_number_Text4);
                name.setText(prefs.getString("CONTACT_NAME"+Integer.toString(contactCount),""));
                number.setText(prefs.getString("CONTACT_NUMBER"+Integer.toString(contactCount),""));
                break;
            case 5:
                name=findViewById(R.id.addContact_name_Text5);
                number=findViewById(R.id.addContact_number_Text5);
                name.setText(prefs.getString("CONTACT_NAME"+Integer.toString(contactCount),""));
                number.setText(prefs.getString("CONTACT_NUMBER"+Integer.toString(contactCount),""));
                break;
        }
    }

}
