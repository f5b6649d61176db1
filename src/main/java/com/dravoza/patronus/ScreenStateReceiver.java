package com.dravoza.patronus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicInteger;

public class ScreenStateReceiver extends BroadcastReceiver {

    private static final AtomicInteger screenEventCount = new AtomicInteger();

    public ScreenStateReceiver() {
        screenEventCount.set(0);
    }

    public void onReceive(Context context, Intent intent) {

        if ((intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction()
                .equals(Intent.ACTION_SCREEN_OFF))) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (preferences.getBoolean("SECURITY_ACTIVE", false)) {
                screenEventCount.incrementAndGet();
                // Each check waits on a thread of its own, so that every event counts for two seconds.
                new SecurityCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
            }
        }
    }

    // Each screen event counts for two seconds; four or more within that time send a panic alert.
    private final class SecurityCheckTask extends AsyncTask<Context, Void, Void> {

        protected Void doInBackground(Context... context) {

            try {
                Thread.sleep(2000);

                if (screenEventCount.getAndDecrement() >= 4)
                    new GeofenceManager().sendCurrentLocation(context[0]);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
