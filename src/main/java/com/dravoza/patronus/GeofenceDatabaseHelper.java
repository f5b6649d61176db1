/*
 * Creates and versions the local SQLite file that stores saved geofences, one row each with a
 * name, optional coordinates and a required radius.
 */
package com.dravoza.patronus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GeofenceDatabaseHelper extends SQLiteOpenHelper {

    public GeofenceDatabaseHelper(Context context) {
        super(context, "geofenceList.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String sqlCreate = "CREATE TABLE geofenceList (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "geofenceName TEXT NOT NULL, geofenceLatitude REAL, geofenceLongitude REAL, "
                + "geofenceRadius REAL NOT NULL);";

        db.execSQL(sqlCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change drops the table, so every stored geofence is lost before the table is
        // recreated empty.
        db.execSQL("DROP TABLE IF EXISTS geofenceList");
        onCreate(db);
    }
}
