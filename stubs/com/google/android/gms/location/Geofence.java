// Stand-in for Play services location: a circular region, added as a LocationManager proximity alert.
package com.google.android.gms.location;

import android.app.PendingIntent;

public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    String requestId;
    double latitude;
    double longitude;
    float radius;
    long expiration;
    PendingIntent intent; // set when it is added

    private Geofence() {
    }

    public static final class Builder {

        private final Geofence geofence = new Geofence();

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            geofence.expiration = durationMillis;
            return this;
        }

        // A proximity alert reports both entering and exiting.
        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Geofence build() {
            return geofence;
        }
    }
}
