/*
 * Raises a panic flag in the signed-in user's Firebase node, with the last known location when
 * possible, and registers every saved geofence with the platform geofencing client. Panic sending
 * and geofence loading store the given context in a shared field that later callbacks and the
 * PendingIntent builder read. loadGeofences reads the SQLite table, builds one request per row and
 * points all of them at GeofenceTransitionsIntentService. The two static checks run their blocking
 * work on a fresh thread and join it, passing the answer back through a static field.
 */
package com.dravoza.patronus;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.concurrent.ExecutionException;

public class GeofenceManager {

    private Context context;
    private GeofencingClient geofencingClient;
    private SQLiteDatabase database;
    /**
     * Written by the check thread and read after join; it keeps the last result across calls.
     */
    private static boolean hasInternet;
    private static boolean hasWearable;

    protected void sendCurrentLocation(Context context) {

        // With no connection nothing is sent, not even the panic flag.
        if (hasInternetConnection(context)) {

            this.context = context;
            FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this.context);

            // Without the permission the location can't be read: the panic goes alone.
            if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                sendPanic(this.context);
                return;
            }

            locationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                public void onSuccess(Location location) {
                    // getLastLocation can succeed with null when no location is cached; then only
                    // the panic flag is set.
                    if (location != null) {
                        FirebaseRefs.getUsersRef().child("location_status").child("latitude").setValue(location.getLatitude());
                        FirebaseRefs.getUsersRef().child("location_status").child("longitude").setValue(location.getLongitude());
                    }
                    FirebaseRefs.getUsersRef().child("panic").setValue(true);
                }
            }).addOnFailureListener(new OnFailureListener() {
                public void onFailure(Exception e) {
                    // A failed lookup still raises the alarm; sendPanic checks the connection
                    // again before writing.
                    sendPanic(GeofenceManager.this.context);
                }
            });
        }
    }

    protected void sendPanic(Context context) {

        if (hasInternetConnection(context)) {

            this.context = context;
            FirebaseRefs.getUsersRef().child("panic").setValue(true);
        }
    }

    protected void loadGeofences(Context context) {

        this.context = context;
        geofencingClient = LocationServices.getGeofencingClient(this.context);

        // Opening the helper creates the table on first use, so a fresh install yields zero rows
        // and no geofences.
        database = new GeofenceDatabaseHelper(this.context).getReadableDatabase();
        Cursor cursor = queryGeofences();

        while (cursor.moveToNext()) {

            String name = cursor.getString(cursor.getColumnIndex("geofenceName"));
            Double latitude = cursor.getDouble(cursor.getColumnIndex("geofenceLatitude"));
            Double longitude = cursor.getDouble(cursor.getColumnIndex("geofenceLongitude"));
            Double radius = cursor.getDouble(cursor.getColumnIndex("geofenceRadius"));

            // One request per row; a SecurityException from a missing location permission is
            // caught in addGeofence, so the loop goes on.
            addGeofence(name, latitude, longitude, radius);
        }

        database.close();
        cursor.close();
    }

    private Cursor queryGeofences() {

        String[] columns = new String[]{"geofenceName", "geofenceLatitude", "geofenceLongitude", "_id", "geofenceRadius"};

        // With no selection or ordering, every row comes back in whatever order SQLite returns.
        return database.query("geofenceList", columns, null, null, null, null, null);
    }

    private void addGeofence(String name, Double latitude, Double longitude, Double radius) {

        try {
            geofencingClient.addGeofences(buildGeofencingRequest(name, latitude, longitude, radius),
                    getGeofencePendingIntent());
        } catch (SecurityException exception) {
            exception.printStackTrace();
        }
    }

    private GeofencingRequest buildGeofencingRequest(String name, Double latitude, Double longitude,
                                                     Double radius) {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // INITIAL_TRIGGER_ENTER fires an enter event at once when the device is already inside the
        // fence as it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofence(buildGeofence(name, latitude, longitude, radius));

        return builder.build();
    }

    private Geofence buildGeofence(String name, Double latitude, Double longitude, Double radius) {

        // The radius goes through its decimal string to become a float, e.g. 150.0 becomes "150.0"
        // and then 150.0f. The geofence name is the request ID, so rows sharing a name share one
        // ID.
        return new Geofence.Builder()
                .setCircularRegion(latitude, longitude,
                        Float.parseFloat(Double.toString(radius)))
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setRequestId(name)
                .build();
    }

    private PendingIntent getGeofencePendingIntent() {

        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        // A fixed request code and FLAG_UPDATE_CURRENT make every call return the same
        // PendingIntent, so all fences report to one service intent.
        return PendingIntent.getService(context, 23, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected static boolean hasInternetConnection(Context context) {

        // Runs the connection test on a separate thread and blocks the caller in join until it
        // finishes, so the caller can wait through the socket and HTTP timeouts.
        Thread connectionThread = new Thread(new Runnable() {

            public void run() {

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Runs and tests point these at this machine.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                // Without an active connected network, no probe is made and the result is false.
                if (networkInfo != null && networkInfo.isConnected()) {

                    try (Socket socket = new Socket()) {

                        // Port 53 is DNS; a TCP connect that succeeds within 1000 ms counts as
                        // internet, and the address can be overridden through preferences.
                        SocketAddress socketAddress = new InetSocketAddress(preferences.getString("INTERNET_CHECK_ADDRESS", "8.8.8.8"), 53);

                        socket.connect(socketAddress, 1000);

                        hasInternet = true;

                    } catch (IOException e1) {
                        e1.printStackTrace();

                        // The DNS socket check failed; fall back to an HTTP request.
                        HttpURLConnection httpConnection = null;

                        try {

                            URL url = new URL(preferences.getString("INTERNET_CHECK_URL", "http://www.google.com"));

                            // The connection is wrapped for Firebase Performance Monitoring; only
                            // the connect timeout is set.
                            httpConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                            httpConnection.setConnectTimeout(1000);

                            // Only a 200 response counts; any other response code gives false.
                            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                                httpConnection.disconnect();
                                hasInternet = true;

                            } else {

                                httpConnection.disconnect();
                                hasInternet = false;
                            }

                        } catch (IOException e2) {
                            e2.printStackTrace();
                            if (httpConnection != null) httpConnection.disconnect();
                            hasInternet = false;
                        }
                    }

                } else hasInternet = false;
            }

        }, "checkInternetAvailability");

        try {
            connectionThread.start();
            // If the join is interrupted, the method returns whatever the static field last held,
            // possibly from an earlier call.
            connectionThread.join();

        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }

        return hasInternet;
    }

    protected static boolean hasWearDevice(Context context) {

        Thread wearDeviceThread = new Thread(new Runnable() {

            public void run() {

                // Waits for the answer, so that it is known when this thread is joined.
                try {
                    // Any connected node makes this true. Tasks.await is not allowed on the main
                    // thread, hence the worker.
                    hasWearable = Tasks.await(Wearable.getNodeClient(context).getConnectedNodes()).size() > 0;
                } catch (ExecutionException | InterruptedException exception) {
                    hasWearable = false;
                }
            }

        }, "checkWearAvailability");

        try {
            wearDeviceThread.start();
            wearDeviceThread.join();

        } catch (InterruptedException exception) {
            // As above, an interrupted join returns the previous static value.
            exception.printStackTrace();
        }

        return hasWearable;
    }
}
