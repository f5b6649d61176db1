/*
 * Home screen shown while security is off. Enabling security records the flag in three places
 * (local preferences, the user's Firebase record and the watch's status data item), then starts
 * PingService and swaps this screen for SecurityActivity.
 */
package com.dravoza.patronus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * The home screen while security is off.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    public void onEnableSecurityPressed(View view) {
        // WATCH_CONNECTED is taken once, at the moment security is switched on, from whether a
        // Wear device is found then.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("SECURITY_ACTIVE", true)
                .putBoolean("WATCH_CONNECTED", GeofenceManager.hasWearDevice(this))
                .apply();
        FirebaseRefs.getUsersRef().child("security_active").setValue(true);

        // Tell the watch that security is on.
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/patronus/status");
        putDataMapReq.getDataMap().putBoolean("SECURITY_ACTIVE", true);
        // Marked urgent so the data layer delivers the change to the watch promptly rather than
        // batching it.
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest().setUrgent();
        Wearable.getDataClient(this).putDataItem(putDataReq);

        // The service is started before the screen switch. Finishing keeps Back on the security
        // screen from returning here.
        startService(new Intent(this, PingService.class));
        startActivity(new Intent(this, SecurityActivity.class));
        finish();
    }

    public void onSettingsPressed(View view) {
        // Settings open only through the password check screen, never directly.
        startActivity(new Intent(this, SettingsPasswordCheck.class));
    }
}
