/*
 * Shows geofence rows from a database cursor in a RecyclerView, one item per row with name and
 * radius. The adapter owns the cursor: swapCursor closes the old one before taking the new one,
 * and binding moves the shared cursor to each requested position.
 */
package com.dravoza.patronus;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class GeofenceListAdapter extends RecyclerView.Adapter<GeofenceListAdapter.GeofenceViewHolder> {

    private Cursor cursor;
    private Context context;

    public GeofenceListAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public GeofenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.geofence_list_item, parent, false);

        return new GeofenceViewHolder(view);
    }

    public void onBindViewHolder(GeofenceViewHolder holder, int position) {

        // A position past the cursor's rows leaves the holder showing whatever it last held.
        if (!cursor.moveToPosition(position)) return;

        String name = cursor.getString(cursor.getColumnIndex("geofenceName"));
        Double radius = cursor.getDouble(cursor.getColumnIndex("geofenceRadius"));
        // Stored as the item view's tag so the row id can be read back from the view later.
        Long id = cursor.getLong(cursor.getColumnIndex("_id"));

        holder.nameView.setText(name);
        // Shown as Double's string form, so a radius of 150 appears as "150.0".
        holder.radiusView.setText(String.valueOf(radius));

        holder.itemView.setTag(id);
    }

    public int getItemCount() {
        return cursor.getCount();
    }

    public void swapCursor(Cursor cursor) {

        if (this.cursor != null) this.cursor.close();
        this.cursor = cursor;

        // A null cursor still closes the old one but skips the refresh.
        if (cursor != null) this.notifyDataSetChanged();
    }

    class GeofenceViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView radiusView;

        public GeofenceViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.geofenceList_name_textView);
            radiusView = (TextView) itemView.findViewById(R.id.geofenceList_radius_textView);
        }
    }
}
