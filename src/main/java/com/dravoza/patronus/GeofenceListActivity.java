/*
 * Lists the geofences stored in the SQLite table "geofenceList" and lets the user swipe a row left
 * to remove it from both the location service and the table. onCreate opens one writable database
 * and keeps it in a field for the activity's lifetime. queryGeofences, the swipe handler and
 * deleteGeofence all share that handle, and onDestroy closes it. The swipe handler reads the row
 * id from the item view's tag, so the adapter must tag each row with its Long _id. After each
 * delete the adapter gets a fresh cursor.
 */
package com.dravoza.patronus;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import java.util.Vector;

public class GeofenceListActivity extends AppCompatActivity
{
    /**
     * Opened in onCreate and closed in onDestroy, so queries and deletes are only valid between
     * those two calls.
     */
    private SQLiteDatabase database;
    private GeofenceListAdapter adapter;
    /**
     * Rebuilt on every swipe to hold the names sent to removeGeofences.
     */
    private Vector<String> geofenceNames=null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence_list);

        FrameLayout frameLayout=findViewById(R.id.geofenceList_noGeofences_frameLayout);

        //Divider between rows and a vertical layout manager for the list
        RecyclerView recyclerView=findViewById(R.id.allGeofences_listView);
        RecyclerView.ItemDecoration itemDecoration= new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //For getting the list of Geofences from db
        GeofenceDatabaseHelper databaseHelper=new GeofenceDatabaseHelper(this);
        database=databaseHelper.getWritableDatabase();

        //For deleting the geofence
        final GeofencingClient geofencingClient=LocationServices.getGeofencingClient(this);
        Cursor cursor = queryGeofences();
        // An empty table shows the placeholder frame instead of an empty list.
        if(cursor.getCount()==0)
        {
            frameLayout.setVisibility(View.VISIBLE);
        }
        adapter=new GeofenceListAdapter(this, cursor);
        recyclerView.setAdapter(adapter);


        // A drag direction of 0 turns off reordering, and only left swipes reach onSwiped.
        ItemTouchHelper helper=new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT)
        {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir)
            {
                geofenceNames=new Vector<>();
                // The row id must be tagged as a Long; any other tag type throws
                // ClassCastException here.
                Long idOfGeofence=(Long)viewHolder.itemView.getTag();
                String[] columns={"geofenceName","_id"};
                String where="_id =?";
                String[] whereArgs={Long.toString(idOfGeofence)};
                // Looks up the name for this id because removeGeofences takes a list of string
                // request ids, not table row ids.
                Cursor nameCursor=database.query("geofenceList",columns,where ,whereArgs,null,null,null);
                int columnIndex=nameCursor.getColumnIndex("geofenceName");
                while(nameCursor.moveToNext())
                {
                    String name=nameCursor.getString(columnIndex);

                    geofenceNames.add(name);
                }
                nameCursor.close();
                // The returned task is not awaited, so the row is deleted and the toast shown
                // whatever the removal result.
                geofencingClient.removeGeofences(geofenceNames);
                deleteGeofence(idOfGeofence);
                Toast.makeText(GeofenceListActivity.this,"Geofence removed successfully.",Toast.LENGTH_SHORT).show();
                // Re-querying after the delete makes the swiped row vanish from the list.
                adapter.swapCursor(queryGeofences());
            }

        });
        helper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // This cursor is only used to count rows, so the hint shows each time the screen becomes
        // visible while any geofence exists.
        Cursor cursor = queryGeofences();
        if(cursor.getCount()!=0)
        {
            Toast.makeText(this,"Swipe left to remove geofence.",Toast.LENGTH_LONG).show();
        }
        cursor.close();
    }
    private Cursor queryGeofences()
    {
        String[] projection = {"geofenceName","_id","geofenceRadius"};
        // No selection or ordering, so every row comes back in the table's own order.
        return database.query("geofenceList", projection, null, null, null, null, null);
    }

    private boolean deleteGeofence(Long idOfGeofence) {
        // Returns true when at least one row matched the id; the swipe handler ignores the result.
        return database.delete("geofenceList", "_id=" + idOfGeofence, null) > 0;
    }

    @Override
    protected void onDestroy()
    {
        // Closed before super.onDestroy, after which neither the adapter's cursor nor the swipe
        // handler can query.
        database.close();
        super.onDestroy();
    }

}
