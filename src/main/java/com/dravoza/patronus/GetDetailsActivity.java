/*
 * Collects the user's name, email, phone number with country code, and a true and a fake pass
 * code. Any of the first three already saved in default preferences is filled in and locked.
 * onButtonClick checks, in order, that the fields are non-empty, that the phone starts with "+",
 * and that libphonenumber parses it and finds it valid. It then checks that the two pass codes
 * differ in numeric value and asks for confirmation. Confirming saves all five values, uploads the
 * stored FCM token and moves on to GetContactsActivity, closing this screen.
 */
package com.dravoza.patronus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.math.BigInteger;

public class GetDetailsActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private EditText name,email,truePassCode,fakePassCode,phoneNumber;
    /**
     * Hold the saved values from onCreate until each click overwrites them with the field text;
     * the confirm listener saves whatever they hold then.
     */
    private String eventualName,eventualEmail,eventualPhNo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_details);
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        name=findViewById(R.id.full_name_editText);
        email=findViewById(R.id.emailId_editText);
        truePassCode=findViewById(R.id.truePassCode_editText);
        fakePassCode=findViewById(R.id.fakePassCode_editText);
        phoneNumber=findViewById(R.id.phoneNumber_editText);
        eventualName=prefs.getString("FULL_NAME","");
        eventualEmail=prefs.getString("EMAIL_ID","");
        eventualPhNo=prefs.getString("PHONE_NUMBER","");
        // Only a non-empty saved value locks its field; disabling it and setting TYPE_NULL
        // together stop both focus and keyboard input.
        if(eventualName.length()!=0)
        {
            name.setText(eventualName);
            name.setEnabled(false);
            name.setInputType(InputType.TYPE_NULL);
        }
        if(eventualEmail.length()!=0)
        {
            email.setText(eventualEmail);
            email.setEnabled(false);
            email.setInputType(InputType.TYPE_NULL);
        }
        if(eventualPhNo.length()!=0)
        {
            phoneNumber.setText(eventualPhNo);
            phoneNumber.setEnabled(false);
            phoneNumber.setInputType(InputType.TYPE_NULL);
        }

    }

    public void onButtonClick(View view)
    {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        eventualName=name.getText().toString();
        eventualEmail=email.getText().toString();
        eventualPhNo=phoneNumber.getText().toString();
        // The pass codes are never pre-filled, so they must be typed each time even when the other
        // fields are locked.
        if(eventualName.length()==0||eventualEmail.length()==0||truePassCode.getText().toString().length()==0||fakePassCode.getText().toString().length()==0||eventualPhNo.length()==0)
        {
            Toast.makeText(this,"All fields are compulsory.",Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Parsing below uses an empty region, which only works for numbers in international
            // form, so a missing "+" gets its own message first.
            if(!eventualPhNo.startsWith("+"))
            {
                Toast.makeText(this,"Please enter country code.",Toast.LENGTH_SHORT).show();
                return;
            }
            Phonenumber.PhoneNumber numberProto;
            try
            {
                numberProto = phoneUtil.parse(eventualPhNo, "");
            }
            catch (NumberParseException e)
            {
                e.printStackTrace();
                Toast.makeText(this,"Error while processing phone number.",Toast.LENGTH_SHORT).show();
                return;
            }
            // isValidNumber checks the parsed number against the metadata for its country code,
            // beyond mere parseability.
            if(!phoneUtil.isValidNumber(numberProto))
            {
                Toast.makeText(this,"Please enter a valid phone number.",Toast.LENGTH_SHORT).show();
            }
            else if(new BigInteger(fakePassCode.getText().toString()).equals(new BigInteger(truePassCode.getText().toString())))
            {
                Toast.makeText(this,"True and fake pass codes cannot be the same.",Toast.LENGTH_SHORT).show();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.DialogTheme);


                builder.setTitle(Html.fromHtml("<font color='#33B5E5'>Confirm Submission</font>"));


                builder.setMessage(Html.fromHtml("<font color='#33B5E5'>Are you sure? You will not be able to change these details later on.</font>"));


                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String truePass=truePassCode.getText().toString();
                        String fakePass=fakePassCode.getText().toString();
                        // All five values go in one edit, so they are saved together.
                        prefs.edit().putString("FULL_NAME",eventualName).putString("EMAIL_ID",eventualEmail).putString("TRUE_PASS_CODE",truePass).putString("FAKE_PASS_CODE",fakePass).putString("PHONE_NUMBER",eventualPhNo).apply();
                        // Navigates without waiting for the apply to finish writing to disk.
                        navigateToContacts();
                    }

                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog alertDialog = builder.create();

                alertDialog.show();
            }

        }



    }

    private void navigateToContacts()
    {
        Intent intent=new Intent(this,GetContactsActivity.class);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // FCM_TOKEN is read from preferences; if it was never stored, null is written to the
        // server.
        String fcmToken = prefs.getString("FCM_TOKEN", null);
        FirebaseRefs.getUsersRef().child("fcm_token").setValue(fcmToken);
        startActivity(intent);
        // Finishing keeps the back button from returning to this form.
        finish();
    }
}
