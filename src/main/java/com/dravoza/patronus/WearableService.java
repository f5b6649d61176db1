/*
 * Receives data changes from the wear device. Only while SECURITY_ACTIVE is set, it sends a panic
 * location for each changed /patronus/status item whose WEAR_PANIC flag is true.
 */
package com.dravoza.patronus;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

public class WearableService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        CrashReportHandler.install(this);
        // With security off, every incoming event is ignored, so a wear panic then has no effect.
        if (prefs.getBoolean("SECURITY_ACTIVE", false)) {
            for (DataEvent dataEvent : dataEvents) {
                if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                    DataMap dataMap = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap();
                    String path = dataEvent.getDataItem().getUri().getPath();
                    if (path.equals("/patronus/status")) {
                        // getBoolean returns false when the key is absent, so status updates
                        // without WEAR_PANIC trigger no panic.
                        if (dataMap.getBoolean("WEAR_PANIC")) {
                            GeofenceManager manager = new GeofenceManager();
                            manager.sendCurrentLocation(this);
                            dataMap.putBoolean("WEAR_PANIC", false);
                        }
                    }
                }
            }
        }
    }
}
