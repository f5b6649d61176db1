/*
 * Receives geofence transition intents on IntentService's worker thread and turns enter and exit
 * events into one boolean state. Each state is published to the wearable data layer at
 * "/patronus/status" and mirrored in default shared preferences under IN_GEOFENCE_REGION. onCreate
 * installs the crash handler and gets the DataClient before any intent is handled. Intents whose
 * event reports an error, and transitions other than enter or exit, change nothing.
 */
package com.dravoza.patronus;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class GeofenceTransitionsIntentService extends IntentService
{
    //Class that receives notifications when user enters or exits a geofenced area:

    public GeofenceTransitionsIntentService()
    {
        super("GeofenceTransitionsService");
    }

    /**
     * Set in onCreate, which runs before onHandleIntent, so it is ready for every intent.
     */
    private DataClient dataClient;

    @Override
    public void onCreate()
    {
        super.onCreate();
        CrashReportHandler.install(this);
        dataClient = Wearable.getDataClient(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event carries no usable transition, so neither the wearable nor the preference
        // is updated.
        if (geofencingEvent.hasError())
            return;
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        final SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        // Only enter and exit are handled; any other transition value falls through the switch
        // with no effect.
        switch (geofenceTransition)
        {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                //Tell the wearable that the user is inside the region.
                PutDataMapRequest putDataMapReq=PutDataMapRequest.create("/patronus/status");
                putDataMapReq.getDataMap().putBoolean("IN_GEOFENCE_REGION", true);
                // setUrgent asks the data layer to sync this item right away instead of batching
                // it.
                PutDataRequest putDataReq=putDataMapReq.asPutDataRequest().setUrgent();
                // The put task is not awaited; the local preference below is written whether or
                // not delivery succeeds.
                dataClient.putDataItem(putDataReq);

                // apply writes in the background, while the exit branch uses commit, which blocks
                // this worker thread until written.
                prefs.edit().putBoolean("IN_GEOFENCE_REGION",true).apply();

                break;

            case Geofence.GEOFENCE_TRANSITION_EXIT:

                //Tell the wearable that the user has left the region.
                PutDataMapRequest putDataMapRequest=
                        PutDataMapRequest.create("/patronus/status");
                // Same path and key as the enter case, so the wearable's item is overwritten with
                // false rather than a second item being added.
                putDataMapRequest.getDataMap().putBoolean("IN_GEOFENCE_REGION",false);
                PutDataRequest putDataRequest=putDataMapRequest.asPutDataRequest().setUrgent();
                dataClient.putDataItem(putDataRequest);

                prefs.edit().putBoolean("IN_GEOFENCE_REGION",false).commit();

                break;
        }
    }
}
