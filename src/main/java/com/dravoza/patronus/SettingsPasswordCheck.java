/*
 * Gate in front of SettingsActivity: the entered pin is compared as a number with the stored true
 * and fake pass codes, and either one opens settings and closes this screen.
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

public class SettingsPasswordCheck extends AppCompatActivity {

    private EditText passwordField;
    private String trueCode, fakeCode;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_password_check);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        passwordField = findViewById(R.id.settingsPassword_editText);

        // Either code is null if it was never stored; parseInt then throws, and the attempt counts
        // as a wrong pin.
        trueCode = prefs.getString("TRUE_PASS_CODE", null);
        fakeCode = prefs.getString("FAKE_PASS_CODE", null);

    }

    public void onSettingsPasswordClick(View view) {
        int password, trueCodeInt, fakeCodeInt;
        try {
            // Comparing numbers ignores leading zeros, so an entry of 0123 matches a stored 123.
            password = Integer.parseInt(passwordField.getText().toString());
            trueCodeInt = Integer.parseInt(trueCode);
            fakeCodeInt = Integer.parseInt(fakeCode);
        } catch (NumberFormatException e) {
            // Empty or invalid input counts as a wrong pin.
            Toast.makeText(this, "The pin you have entered is incorrect.\nPlease try again!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Here the fake code grants the same access as the true one.
        if (password == trueCodeInt || password == fakeCodeInt) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            this.finish();
        } else {
            Toast.makeText(this, "The pin you have entered is incorrect.\nPlease try again!", Toast.LENGTH_SHORT).show();
        }
    }
}
