package com.dravoza.patronus;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

public class MainWearService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

        CrashReportHandler.install(this);

        //Check if we have body sensor permissions.
        if (checkSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {

            Intent aboutIntent = new Intent(MainWearService.this, WearAboutActivity.class);
            aboutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(aboutIntent);
        }

        for (DataEvent event: dataEvents) {

            if (event.getType() == DataEvent.TYPE_CHANGED) {

                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                if (event.getDataItem().getUri().getPath().equals("/patronus/status")) {

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean security_active = dataMap.getBoolean("SECURITY_ACTIVE");
                    boolean in_geofence = dataMap.getBoolean("IN_GEOFENCE_REGION");

                    //Make sure we have appropriate permissions.
                    if (checkSelfPermission(Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_GRANTED) {

                        //Security was already active on both the mobile app and the watch.
                        if (security_active == preferences.getBoolean("SECURITY_ACTIVE_WEAR", false) && security_active) {

                            if (in_geofence) {

                                //Shut the monitor down
                                preferences.edit().putBoolean("SECURITY_ACTIVE_WEAR", false).commit();
                                WatchWornMonitorService.monitoring = false;
                            }

                            //We are no longer in the geofence, BEGIN MONITOR
                            else {

                                startService(new Intent(MainWearService.this, WatchWornMonitorService.class));
                                //Make sure the user interface reflects the fact security is active.
                                preferences.edit().putBoolean("SECURITY_ACTIVE_WEAR", true).apply();
                            }
                        }

                        //Security was just turned on in the mobile app. (start monitor)
                        else if (security_active) {

                            startService(new Intent(MainWearService.this, WatchWornMonitorService.class));

                            //Make sure the user interface reflects the fact security is active.
                            preferences.edit().putBoolean("SECURITY_ACTIVE_WEAR", true).apply();
                        }

                        //Security deactivated in mobile app.
                        else {

                            preferences.edit().putBoolean("SECURITY_ACTIVE_WEAR", false).commit();

                            WatchWornMonitorService.monitoring = false;
                        }
                    }

                    //Without permissions only the stored state is updated.
                    else {

                        if (security_active) {

                            //Make sure the user interface reflects the fact security is active.
                            preferences.edit().putBoolean("SECURITY_ACTIVE_WEAR", true).commit();
                        }

                        else {

                            preferences.edit().putBoolean("SECURITY_ACTIVE_WEAR", false).apply();
                        }
                    }
                }
            }
        }
    }
}
