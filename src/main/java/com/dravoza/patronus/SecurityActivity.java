/*
 * Main screen while security is active: an ad banner, a panic button, entries for disabling
 * security and adding geofences, and an options menu for contact, help, invite, rating and about.
 * On start it closes itself if an announcement has switched security off or the user is not signed
 * in; otherwise it records the app version code in Firebase. Disabling security checks
 * connectivity off the UI thread, then opens the password check. Only an OK result from that check
 * tells the wear device, stops PingService and returns to MainActivity.
 */
package com.dravoza.patronus;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class SecurityActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Matched in onActivityResult to recognise the result of the disable-password screen.
     */
    private final int disableRequestCode = 9;
    private ProgressBar progressBar;
    private ConstraintLayout contentLayout;
    private DataClient dataClient;

    // AdBanner
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        contentLayout = findViewById(R.id.securityActivity_constraintLayout);
        progressBar = findViewById(R.id.securityActivity_progressBar);

        // AdBanner
        adView = findViewById(R.id.security_adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        dataClient = Wearable.getDataClient(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.security_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.contactUs_securityMenuItem:
                // Builds a mail body from device, app version and stored profile details. If the
                // package lookup fails, the body stays empty, because that lookup runs before any
                // append.
                StringBuilder deviceDetails = new StringBuilder();
                PackageManager manager = getPackageManager();
                PackageInfo packageInfo = null;
                try {
                    packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
                    deviceDetails.append("Brand: ").append(Build.BRAND).append('\n');
                    deviceDetails.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
                    deviceDetails.append("Model: ").append(Build.MODEL).append('\n');
                    deviceDetails.append("Version: ").append(packageInfo.versionName).append('\n');
                    deviceDetails.append("Android SDK: ").append(Build.VERSION.SDK_INT).append('\n');
                    deviceDetails.append("Name: ").append(prefs.getString("FULL_NAME", "")).append('\n');
                    deviceDetails.append("Email Id: ").append(prefs.getString("EMAIL_ID", "")).append('\n');
                    deviceDetails.append("Phone Number: ").append(prefs.getString("PHONE_NUMBER", "")).append("\n\n");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Unknown error!", Toast.LENGTH_SHORT).show();
                }
                intent = new Intent(Intent.ACTION_SENDTO);
                // Each part of the mailto URI is encoded separately, so newlines in the body
                // travel as %0A instead of breaking the query.
                intent.setData(Uri.parse("mailto:" + Uri.encode("support@mail.example")
                        + "?subject=" + Uri.encode("Feedback") + "&body=" + Uri.encode(deviceDetails.toString())));
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
                startActivity(Intent.createChooser(intent, "Send mail using"));
                return true;
            case R.id.helpAndSupport_securityMenuItem:
                intent = new Intent(this, HelpAndSupportActivity.class);
                startActivity(intent);
                return true;
            case R.id.invite_securityMenuItem:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Patronus");
                intent.putExtra(Intent.EXTRA_TEXT, "Join me on Patronus and keep yourself safe!\nhttps://play.google.com/store/apps/details?id=" + this.getPackageName());
                startActivity(Intent.createChooser(intent, "Perform action with"));
                return true;
            case R.id.rate_securityMenuItem:
                final String appPackageName = this.getPackageName();
                try {
                    // Tries the store app first through the market scheme and falls back to the
                    // web page when no activity handles it.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(intent);
                }
                return true;
            case R.id.about_securityMenuItem:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        CrashReportHandler.showCrashReport(this);
        // One-shot read: if the announcements value is true, security has been switched off
        // elsewhere, so the screen closes. It is registered before the sign-in check, so it runs
        // whether or not that check passes.
        FirebaseRefs.getAnnouncementsRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                boolean valueChanged = Boolean.TRUE.equals(snapshot.child("value").getValue());
                if (valueChanged) {
                    SecurityActivity.this.finish();
                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        // Both the stored login flag and a current Firebase user are needed to stay on this
        // screen.
        if (!prefs.getBoolean("USER_LOGGED_IN", false)
                || FirebaseAuth.getInstance().getCurrentUser() == null) {
            Toast.makeText(this, "Sign in error!", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        try {
            PackageManager packageManager = getPackageManager();
            // Records the installed versionCode under the user node on each start; a failed lookup
            // is only logged.
            FirebaseRefs.getUsersRef().child("app_versionCode").setValue(packageManager.getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AdBanner
        adView.resume();
    }

    /**
     * Sends the current location as a panic message at once, with no pin check.
     */
    public void onPanicPressed(View view) {
        GeofenceManager manager = new GeofenceManager();
        manager.sendCurrentLocation(this);
        Toast.makeText(this, "Panic message sent.", Toast.LENGTH_SHORT).show();
    }

    public void onDisableSecurityPressed(View view) {
        // The connectivity check runs in an AsyncTask so it does not block the UI thread.
        new InternetCheckTask().execute(this);
    }

    // AsyncTask to check for internet availability.
    private class InternetCheckTask extends AsyncTask<Context, Integer, Boolean> {

        /**
         * Shows the progress bar and hides the content on the UI thread while the check runs;
         * startPasswordCheck restores both.
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Boolean doInBackground(Context... contexts) {
            return checkInternet(contexts);
        }

        @Override
        protected void onPostExecute(Boolean internetAvailable) {
            // Runs on the UI thread with the result, which reaches the password screen as the
            // internetAvailable extra whether it is true or false.
            startPasswordCheck(internetAvailable);
        }

        protected Boolean checkInternet(Context... contexts) {
            // Only the first context is used; execute passes the activity itself.
            return GeofenceManager.hasInternetConnection(contexts[0]);
        }

        protected void startPasswordCheck(Boolean internetAvailable) {
            Intent intent = new Intent(SecurityActivity.this, DisableSecurityPasswordCheck.class);
            intent.putExtra("internetAvailable", internetAvailable);
            // Started for a result so onActivityResult can finish the disable flow; the views are
            // restored right after the launch.
            startActivityForResult(intent, disableRequestCode);
            progressBar.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }
    }


    public void onAddGeofencingListPressed(View view) {
        // Re-read so the current geofence flag is used; inside a geofence, no new list can be
        // added.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("IN_GEOFENCE_REGION", false)) {
            Toast.makeText(this, "You are already in a geofence.", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, AddGeofenceListPasswordCheck.class);
            startActivity(intent);
        }
    }

    // Gets the result from DisableSecurityPasswordCheck.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a wrong pin or a back press, leaves security
        // running.
        if (requestCode == disableRequestCode) {
            if (resultCode == RESULT_OK) {
                // Tells the wear device that security is off with an urgent data item, using the
                // same path and key as PingService.
                PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/patronus/status");
                putDataMapReq.getDataMap().putBoolean("SECURITY_ACTIVE", false);
                PutDataRequest putDataReq = putDataMapReq.asPutDataRequest().setUrgent();
                dataClient.putDataItem(putDataReq);
                Intent intent = new Intent(this, PingService.class);
                // The flag is cleared before stopService so the polling loop ends at its next
                // check; onDestroy clears it as well.
                PingService.isRunning = false;
                this.stopService(intent);

                intent = new Intent(this, MainActivity.class);
                startActivity(intent);

                this.finish();
            }
        }
    }

    /**
     * The banner is paused here and destroyed in onDestroy, each before the superclass call,
     * matching resume in onResume.
     */
    @Override
    protected void onPause() {
        // AdBanner
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // AdBanner
        adView.destroy();
        super.onDestroy();
    }
}
