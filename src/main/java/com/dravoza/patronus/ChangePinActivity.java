/*
 * Lets the user set a true pin and a fake pin. Both are stored as strings under "TRUE_PASS_CODE"
 * and "FAKE_PASS_CODE" in default shared preferences, where the pin check screens read them.
 */
package com.dravoza.patronus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.math.BigInteger;

public class ChangePinActivity extends AppCompatActivity {

    private EditText truePassCodeField;
    private EditText fakePassCodeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_pin);

        truePassCodeField = (EditText)findViewById(R.id.editTruePassCode_editText);
        fakePassCodeField = (EditText)findViewById(R.id.editFakePassCode_editText);
    }

    public void onPasswordChangeClick(View v) {

        // Rejects an empty field, or two pins equal by numeric value. For example, "007" and "7"
        // are equal as BigIntegers. BigInteger compares any digit count, while the check screens
        // parse pins as int.
        if (truePassCodeField.getText().toString().length() == 0 || fakePassCodeField.getText().toString().length() == 0 || new BigInteger(truePassCodeField.getText().toString()).equals(new BigInteger(fakePassCodeField.getText().toString()))) {
            Toast.makeText(this, "Invalid input! Please try again.", Toast.LENGTH_SHORT).show();
        } else {
            // commit writes synchronously, so the new pins are stored before finish closes the
            // screen.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("TRUE_PASS_CODE", truePassCodeField.getText().toString())
                    .putString("FAKE_PASS_CODE", fakePassCodeField.getText().toString())
                    .commit();

            finish();
        }
    }
}
