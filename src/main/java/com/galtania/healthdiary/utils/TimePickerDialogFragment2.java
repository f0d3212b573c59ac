/*
 * Shows the system time picker, starting from the time in the "set_date" argument, and passes the
 * chosen time to the TimePickerCombo whose view id is in the "parentid" argument. The parent is
 * looked up again in onActivityCreated, so both arguments must be set before the fragment is
 * shown.
 */
package com.galtania.healthdiary.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import java.util.GregorianCalendar;

/**
 * Time picker that writes the chosen hour and minute back into the TimePickerCombo that opened it.
 */
public class TimePickerDialogFragment2 extends DialogFragment {

    /**
     * Null until establishParent runs. The time-set listener reads it only after the user
     * confirms, and by then onActivityCreated has filled it.
     */
    private TimePickerCombo parent;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GregorianCalendar c = new GregorianCalendar();
        // "set_date" is read as epoch milliseconds, and only its hour and minute are used to start
        // the picker.
        c.setTimeInMillis(getArguments().getLong("set_date"));

        TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute are kept. For example, picking 14:30 sends the millis
                // of 14:30 local time on 1 January 1970.
                parent.setTime(new GregorianCalendar(1970, 0, 1, hourOfDay, minute).getTimeInMillis());
            }
        };

        return new TimePickerDialog(getActivity(), onTimeSet, c.get(GregorianCalendar.HOUR_OF_DAY),
                c.get(GregorianCalendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        establishParent();
    }

    /**
     * Found again by view id, so the dialog can reattach after the activity is recreated.
     */
    private void establishParent() {
        // A parent that is already set is kept, so a second call does nothing.
        if (parent != null)
            return;

        View v = getActivity().findViewById(getArguments().getInt("parentid"));
        if (v == null)
            throw new RuntimeException("Sorry not able to establish parent on restart");

        parent = (TimePickerCombo) v;
    }
}
