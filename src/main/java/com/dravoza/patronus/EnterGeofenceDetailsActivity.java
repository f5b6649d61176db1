/*
 * Lets the user name a geofence and give its radius, then registers a circular geofence centred on
 * the device's current position and stores it in the geofenceList table. onCreate asks for fine
 * location and requests one high-accuracy fix, which the location callback stores in latitude and
 * longitude. onAddGeofenceClicked validates the input and calls saveGeofence only once that fix
 * exists. saveGeofence registers the geofence with the geofencing client, with transitions sent
 * through a PendingIntent to GeofenceTransitionsIntentService, and inserts the row.
 */
package com.dravoza.patronus;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class EnterGeofenceDetailsActivity extends AppCompatActivity {

    private EditText locationNameEditText;
    private EditText radiusEditText;
    /**
     * Opened for writing in onCreate, and closed in onAddGeofenceClicked before finish and again
     * in onDestroy.
     */
    private SQLiteDatabase database;
    private String geofenceName;
    private Double geofenceRadius;
    /**
     * These stay null until the first location result arrives; onAddGeofenceClicked will not save
     * while either one is null.
     */
    private Double latitude = null;
    private Double longitude = null;
    private GeofencingClient geofencingClient;
    private LocationCallback locationCallback;
    private final int permissionRequestCode = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_geofence_details);
        locationNameEditText = (EditText) findViewById(R.id.locationName_editText);
        radiusEditText = (EditText) findViewById(R.id.geofenceRadius_editText);
        GeofenceDatabaseHelper databaseHelper = new GeofenceDatabaseHelper(this);
        database = databaseHelper.getWritableDatabase();

        // Runtime permissions apply from Android M; a denial closes the screen in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
        }

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if(locationResult == null)
                    return;

                // Only one update is requested, so the last location is that single fix.
                Location location = locationResult.getLastLocation();
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
        };
        // Without the permission yet, the location is asked for once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            requestLocation();

        geofencingClient = LocationServices.getGeofencingClient(this);
    }

    public void onAddGeofenceClicked(View view) {
        // Checks run in this order: empty fields, duplicate name, radius, internet connection,
        // location. Each failure shows a message and keeps the screen open.
        if(locationNameEditText.getText().toString().length() == 0 || radiusEditText.getText().toString().length() == 0) {
            Toast.makeText(this, "Invalid input. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }

        if(!isGeofenceNameUnique()) {
            Toast.makeText(this, "Geofence name must be unique.", Toast.LENGTH_SHORT).show();
            return;
        }

        geofenceName = locationNameEditText.getText().toString();
        // A radius that does not parse, such as "abc", leaves this at 0, so the check below
        // rejects it just like "-5" or "0".
        geofenceRadius = 0d;

        try {
            geofenceRadius = Double.parseDouble(radiusEditText.getText().toString());
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if(geofenceRadius <= 0) {
            Toast.makeText(this, "Invalid input. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }

        if(!GeofenceManager.hasInternetConnection(this)) {
            Toast.makeText(this, "You must be connected to the internet to continue.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Once the checks pass, the screen closes whether or not a location was available, and the
        // database is closed first.
        if(latitude != null && longitude != null)
            saveGeofence();
        else
            Toast.makeText(this, "Could not obtain current location.", Toast.LENGTH_SHORT).show();
        database.close();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == permissionRequestCode) {
            // An empty result, as when the dialog is interrupted, counts as a denial; without fine
            // location no geofence can be made, so the screen closes.
            if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, "Cannot make geofence without appropriate permissions.", Toast.LENGTH_LONG).show();
                finish();
            }
            else
                requestLocation();
        }
    }

    private void requestLocation() {
        // Asks for a single high-accuracy fix; the callback writes it to latitude and longitude.
        LocationServices.getFusedLocationProviderClient(this).requestLocationUpdates(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setNumUpdates(1), locationCallback, null);
    }

    private Long saveGeofence() {
        ContentValues geofence = new ContentValues();
        geofence.put("geofenceName", geofenceName);
        geofence.put("geofenceLatitude", latitude);
        geofence.put("geofenceLongitude", longitude);
        geofence.put("geofenceRadius", geofenceRadius);

        try {
            // Registration is asynchronous, so the row is inserted below before either listener
            // runs.
            geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Toast.makeText(EnterGeofenceDetailsActivity.this, "Geofence added!", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(EnterGeofenceDetailsActivity.this, "Error adding geofence.", Toast.LENGTH_SHORT).show();
                            // Not registered, so not kept: the row saved below goes again.
                            SQLiteDatabase saved = new GeofenceDatabaseHelper(EnterGeofenceDetailsActivity.this).getWritableDatabase();
                            // A separate helper is opened because the activity's database is
                            // closed as soon as saveGeofence returns. The row is matched by name,
                            // which isGeofenceNameUnique keeps distinct.
                            saved.delete("geofenceList", "geofenceName = ?", new String[]{geofenceName});
                            saved.close();
                        }
                    });
        }
        catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error adding geofence.", Toast.LENGTH_SHORT).show();
            // A SecurityException means location permission is missing; -1 is returned and no row
            // is inserted.
            return -1L;
        }

        // Returns the new row id, or -1 if the insert fails.
        return database.insert("geofenceList", null, geofence);
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER fires an enter event if the device is already inside the fence
        // when it is registered, which is expected here because the fence is centred on the
        // current fix.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofence(buildGeofence());
        return builder.build();
    }

    private Geofence buildGeofence() {
        // The radius goes from Double to float through its string form, e.g. 150.0 becomes "150.0"
        // and then 150.0f. The name is the request id, which is why names must be unique. The
        // fence never expires and reports both entering and leaving.
        return new Geofence.Builder()
                .setCircularRegion(latitude, longitude, Float.parseFloat(Double.toString(geofenceRadius)))
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setRequestId(geofenceName)
                .build();
    }

    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        // The same target, request code and FLAG_UPDATE_CURRENT give back the same PendingIntent
        // each time, so every geofence added here reports to one service.
        return PendingIntent.getService(this, 23, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onDestroy() {
        // Cancels the single-fix request if it is still pending.
        LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        database.close();
        super.onDestroy();
    }

    /**
     * Compares the typed name, ignoring case, with each distinct stored name; a stored "Home"
     * makes "home" not unique.
     */
    private boolean isGeofenceNameUnique() {
        String geofenceName = locationNameEditText.getText().toString();
        String [] columns = {"geofenceName"};
        Cursor cursor = database.query(true, "geofenceList", columns, null, null, null, null, null, null);
        int nameColumnIndex = cursor.getColumnIndex("geofenceName");
        while (cursor.moveToNext()) {
            String match = cursor.getString(nameColumnIndex);
            if (geofenceName.equalsIgnoreCase(match)) {
                cursor.close();
                return false;
            }
        }
        cursor.close();
        return true;
    }
}
