/*
 * Installs the crash handler on every broadcast, and reloads geofences through GeofenceManager
 * once the device has finished booting.
 */
package com.dravoza.patronus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CrashReportHandler.install(context);

        // Any other action only installs the crash handler.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			new GeofenceManager().loadGeofences(context);
        }
    }
}
