/*
 * Shows the text passed in the intent's "MESSAGE" extra below a banner ad. The lifecycle overrides
 * forward resume, pause and destroy to the AdView so the ad follows the activity's state.
 */
package com.dravoza.patronus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AnnouncementActivity extends AppCompatActivity {

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_announcement);

        adView = (AdView)findViewById(R.id.announcement_adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        String messageToDisplay = getIntent().getStringExtra("MESSAGE");

        TextView announcementTextView = (TextView)findViewById(R.id.announcement_textView);
        // If the extra is missing, getStringExtra returns null and the text view shows nothing.
        announcementTextView.setText(messageToDisplay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause, and destroyed before super.onDestroy, so it is
        // handled while the activity is still set up.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
}
