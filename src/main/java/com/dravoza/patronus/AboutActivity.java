/*
 * Shows the app's about screen. onCreate inflates the layout and makes the licence and
 * privacy-policy texts clickable, and onStart fills in the version label from the installed
 * package's version name.
 */
package com.dravoza.patronus;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    private TextView versionNumberTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        versionNumberTextView = (TextView)findViewById(R.id.versionNumber_textView);
        TextView eulaTextView = (TextView) findViewById(R.id.eula_textView);
        TextView privacyPolicyTextView = (TextView) findViewById(R.id.privacyPolicy_textView);

        // LinkMovementMethod lets links inside these texts respond to taps. Without it, they would
        // render but do nothing.
        eulaTextView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // If the package lookup throws NameNotFoundException, the label keeps whatever text
            // the layout gave it.
            String versionNumberString = "Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionNumberTextView.setText(versionNumberString);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
