// Stand-in for Play services location: geofences as LocationManager proximity alerts.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    // Every geofence added, by request id, with the intent that its transitions fire.
    private static final Map<String, Geofence> added = new LinkedHashMap<>();

    private final Context context;
    private final LocationManager locationManager;

    GeofencingClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        LocationServices.checkPermission(context);
        synchronized (added) {
            for (Geofence geofence : request.geofences) {
                geofence.intent = intent;
                added.put(geofence.requestId, geofence);
                addProximityAlert(geofence);
            }
        }
        return Tasks.forResult(null);
    }

    // LocationManager removes every alert of an intent at once: the others that share it are added again.
    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (added) {
            for (String requestId : requestIds) {
                Geofence removed = added.remove(requestId);
                if (removed == null) continue;
                locationManager.removeProximityAlert(removed.intent);
                for (Geofence other : added.values())
                    if (other.intent.equals(removed.intent)) addProximityAlert(other);
            }
        }
        return Tasks.forResult(null);
    }

    private void addProximityAlert(Geofence geofence) {
        locationManager.addProximityAlert(geofence.latitude, geofence.longitude, geofence.radius, geofence.expiration, geofence.intent);
    }
}
