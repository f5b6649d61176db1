package com.dravoza.patronus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.preference.PreferenceManager;

public class ScreenStateReceiver extends BroadcastReceiver {

    private static int screenEventCount;

    public ScreenStateReceiver() {
        screenEventCount = 0;
    }

    public void onReceive(Context context, Intent intent) {

        if ((intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction()
                .equals(Intent.ACTION_SCREEN_OFF))) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (preferences.getBoolean("SECURITY_ACTIVE", false)) {
                screenEventCount++;
                new SecurityCheckTask().execute(context);
            }
        }
    }

    // Each screen event counts for two seconds; four or more within that time send a panic alert.
    private final class SecurityCheckTask extends AsyncTask<Context, Void, Void> {

        protected Void doInBackground(Context... context) {

            try {
                Thread.sleep(2000);

                if (screenEventCount >= 4)
                    new GeofenceManager().sendCurrentLocation(context[0]);
                screenEventCount--;

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
