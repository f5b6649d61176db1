/*
 * Settings screen that mirrors the PANIC_ON_INTERNET_LOSS preference in a checkbox and links to
 * the pin, contacts, geofence and panic-delay screens. The checkbox is loaded in onStart and saved
 * in onStop, so changes persist once the screen is left. PingService reads the flag to decide
 * whether a dropped connection marks connection_status false.
 */
package com.dravoza.patronus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private CheckBox panicCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        panicCheckBox = findViewById(R.id.internetLossPanic_checkBox);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Defaults to checked when the key was never written, the same default PingService uses.
        panicCheckBox.setChecked(prefs.getBoolean("PANIC_ON_INTERNET_LOSS", true));
    }

    @Override
    protected void onStop() {
        // Saved on every stop, even if unchanged, so the stored value matches the box.
        prefs.edit().putBoolean("PANIC_ON_INTERNET_LOSS", panicCheckBox.isChecked()).apply();
        super.onStop();
    }

    public void onSecurityPinClicked(View view) {
        Intent intent = new Intent(this, ChangePinActivity.class);
        startActivity(intent);
    }

    public void onEmergencyContactsClicked(View view) {
        Intent intent = new Intent(this, EditContactsActivity.class);
        startActivity(intent);
    }

    public void onGeofencingLocationsClicked(View view) {
        Intent intent = new Intent(this, GeofenceListActivity.class);
        startActivity(intent);
    }

    public void onSetDelayForPanicClicked(View view) {
        // The panic delay can be edited only while internet-loss panic is enabled.
        if (panicCheckBox.isChecked()) {
            TimePickerFragment timePickerFragment = new TimePickerFragment();
            timePickerFragment.show(getSupportFragmentManager(), "timepicker");
        } else {
            Toast.makeText(this, "Enable the checkbox first.", Toast.LENGTH_SHORT).show();
        }
    }

}
