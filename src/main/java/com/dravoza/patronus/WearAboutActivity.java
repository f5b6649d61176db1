/*
 * Shows the app's version and asks for the body sensor permission whenever it is missing. If the
 * user grants it while the stored SECURITY_ACTIVE_WEAR flag is true, it starts
 * WatchWornMonitorService. The request code 13 links the request made in onStart to the result
 * handler.
 */
package com.dravoza.patronus;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.widget.TextView;
import android.widget.Toast;

public class WearAboutActivity extends android.support.wearable.activity.WearableActivity {

    private TextView versionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_about);

        CrashReportHandler.install(this);

        //Find the views by id
        versionTextView = (TextView) findViewById(R.id.versionNumber_textView);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Get the version number for the app and set in the text.
        try {

            // If the package info cannot be found, the catch below shows a toast and the version
            // text is left unset.
            String version = "Version: "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            versionTextView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {

            Toast.makeText(this, "Error loading version!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        //If we don't have permissions to access body sense sensor then request it.
        if (checkSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {

            // This runs in onStart, so the request is made again each time the activity becomes
            // visible until the permission is granted.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.BODY_SENSORS}, 13);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // This code must match the one passed in onStart, and results for any other code are
        // ignored.
        if (requestCode == 13) {

            //The user granted the permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                //Patronus was active so restart.
                if (preferences.getBoolean("SECURITY_ACTIVE_WEAR", false)) {

                    startService(new Intent(WearAboutActivity.this, WatchWornMonitorService.class));
                }
            }
            else {

                Toast.makeText(this, "All functions cannot run without appropriate permissions.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
