/*
 * Dialog for the panic countdown: it opens a 24-hour time picker preset from the stored
 * COUNTDOWN_HOUR and COUNTDOWN_MINUTE, or 1:00 if they are unset. The chosen hours and minutes are
 * saved to Firebase under countdown_time and to preferences.
 */
package com.dravoza.patronus;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;
import android.widget.Toast;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private SharedPreferences prefs;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Use the stored countdown as the default values for the picker
        int hour = prefs.getInt("COUNTDOWN_HOUR", 1);
        int minute = prefs.getInt("COUNTDOWN_MINUTE", 0);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // A zero hour with under 15 minutes is raised to 0:15, so 0:05 becomes 0:15; 1:05 is kept,
        // since only the hour-zero case is checked.
        if (minute < 15 && hourOfDay == 0) { // time value can't be less than 15 minutes.
            Toast.makeText(getActivity(), "Minimum time is 15 minutes.", Toast.LENGTH_SHORT).show();
            minute = 15;
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        FirebaseRefs.getUsersRef().child("countdown_time").child("hour").setValue(hourOfDay);
        FirebaseRefs.getUsersRef().child("countdown_time").child("minute").setValue(minute);

        // Also stored locally, so the picker reopens with this value.
        prefs.edit().putInt("COUNTDOWN_HOUR", hourOfDay)
                .putInt("COUNTDOWN_MINUTE", minute).apply();
    }
}
