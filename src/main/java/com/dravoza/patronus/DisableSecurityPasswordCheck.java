/*
 * Asks for a pin before security is switched off. onCreate shows a no-internet warning when the
 * caller passes internetAvailable=false, then loads the stored true and fake pins. A matching pin
 * sets security_active to false under the Firebase users reference and clears SECURITY_ACTIVE and
 * WATCH_CONNECTED locally. It then returns RESULT_OK to the caller. The fake pin additionally
 * sends the current location first.
 */
package com.dravoza.patronus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class DisableSecurityPasswordCheck extends AppCompatActivity {

    private EditText passwordField;
    private String truePassCode;
    private String fakePassCode;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disable_security_password_check);

        TextView noInternetWarning = (TextView)findViewById(R.id.disableSecurityNoInternetWarning_textView);

        // Defaults to true, so a caller that omits the extra gets no warning.
        boolean internetAvailable =  getIntent().getBooleanExtra("internetAvailable", true);

        if (!internetAvailable) {
            noInternetWarning.setVisibility(View.VISIBLE);
        } else {
            noInternetWarning.setVisibility(View.GONE);
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        passwordField = (EditText)findViewById(R.id.disableSecurityPassword_editText);

        truePassCode = preferences.getString("TRUE_PASS_CODE", null);
        fakePassCode = preferences.getString("FAKE_PASS_CODE", null);
    }

    public void onSubmitSecurityClick(View v) {
        int pinInputByUser;
        int truePassInt;
        int fakePassInt;
        try {
            // Parsing works as on the geofence check: null stored pins, empty input, or numbers
            // outside int range all end in the wrong-pin toast.
            pinInputByUser = Integer.parseInt(passwordField.getText().toString());
            truePassInt = Integer.parseInt(truePassCode);
            fakePassInt = Integer.parseInt(fakePassCode);
        } catch (NumberFormatException e) {
            // Empty or non-numeric input is treated as a wrong pin
            Toast.makeText(this, "The pin you have entered is incorrect.\nPlease try again!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (pinInputByUser == truePassInt) {
            // The Firebase write is only started here. The local flags are cleared whether or not
            // it has reached the server.
            FirebaseRefs.getUsersRef().child("security_active").setValue(false);

            preferences.edit()
                    .putBoolean("SECURITY_ACTIVE", false)
                    .putBoolean("WATCH_CONNECTED", false)
                    .apply();

            // The empty intent carries no extras; only the RESULT_OK code tells the caller that
            // security was turned off.
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (pinInputByUser == fakePassInt) {
			// After the location is sent, the same shutdown as the true pin runs, so the caller
			// receives an identical RESULT_OK.
			new GeofenceManager().sendCurrentLocation(DisableSecurityPasswordCheck.this);

            FirebaseRefs.getUsersRef().child("security_active").setValue(false);
            preferences.edit()
                    .putBoolean("SECURITY_ACTIVE", false)
                    .putBoolean("WATCH_CONNECTED", false)
                    .apply();

            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            Toast.makeText(this, "The pin you have entered is incorrect.\nPlease try again!", Toast.LENGTH_SHORT).show();
        }
    }
}
