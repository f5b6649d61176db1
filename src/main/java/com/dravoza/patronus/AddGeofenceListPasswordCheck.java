/*
 * Guards the screen for entering geofence details behind a numeric pin. onCreate loads the true
 * and fake pins that ChangePinActivity stored in default shared preferences. The click handler
 * compares the typed number against both. Either match opens EnterGeofenceDetailsActivity and
 * closes this screen, but the fake pin first sends the current location through GeofenceManager.
 */
package com.dravoza.patronus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class AddGeofenceListPasswordCheck extends AppCompatActivity {

    private EditText geofencePasswordField;
    private String truePassCode;
    private String fakePassCode;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_geofence_list_password_check);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        geofencePasswordField = (EditText)findViewById(R.id.addGeofencePassword_editText);

        // Both values are null until pins have been saved. Integer.parseInt(null) then throws
        // NumberFormatException, so every attempt shows the wrong-pin toast.
        truePassCode = preferences.getString("TRUE_PASS_CODE", null);
        fakePassCode = preferences.getString("FAKE_PASS_CODE", null);
    }

    public void onAddGeofencingPasswordClick(View v) {
        int geofencePass;
        int truePass;
        int fakePass;
        try {
            // Pins are compared as ints, so typing 42 matches a stored "0042". A number above
            // 2147483647 fails to parse and counts as wrong.
            geofencePass = Integer.parseInt(geofencePasswordField.getText().toString());
            truePass = Integer.parseInt(truePassCode);
            fakePass = Integer.parseInt(fakePassCode);
        } catch (NumberFormatException e) {
            // Empty or non-numeric input is treated as a wrong pin
            Toast.makeText(this, "The pin you have entered is incorrect.\nPlease try again!", Toast.LENGTH_SHORT).show();
            return;
        }

        // If both stored pins were equal, this branch would win. ChangePinActivity refuses to save
        // equal pins.
        if (geofencePass == truePass) {
            startActivity(new Intent(AddGeofenceListPasswordCheck.this, EnterGeofenceDetailsActivity.class));
            // finish removes this check from the back stack, so Back from the details screen does
            // not land here again.
            finish();
        } else if (geofencePass == fakePass) {
            // The location is sent before the same details screen opens, so the visible outcome
            // matches the true-pin path.
            new GeofenceManager().sendCurrentLocation(AddGeofenceListPasswordCheck.this);

            startActivity(new Intent(AddGeofenceListPasswordCheck.this, EnterGeofenceDetailsActivity.class));
            finish();
        } else {
            Toast.makeText(this, "The pin you have entered is incorrect.\nPlease try again!", Toast.LENGTH_SHORT).show();
        }

    }
}
