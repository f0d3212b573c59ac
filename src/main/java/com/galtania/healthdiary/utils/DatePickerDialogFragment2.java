/*
 * Shows a DatePickerDialog opened at the "set_date" millis from its arguments and writes the
 * picked day back to the DatePickerCombo whose view id came in "parentid". The combo is looked up
 * in onActivityCreated, also after the fragment is recreated, so it must be in the activity's
 * views by then.
 */
package com.galtania.healthdiary.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;

import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerDialogFragment2 extends DialogFragment {

    private DatePickerCombo parent;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // A missing "set_date" reads as 0, opening the picker at the date of epoch millisecond 0.
        long datetime = args.getLong("set_date");

        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(datetime);

        int Year = c.get(GregorianCalendar.YEAR);
        int Month = c.get(GregorianCalendar.MONTH);
        int Day = c.get(GregorianCalendar.DATE);

        DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // month is zero-based, as GregorianCalendar expects; the time is midnight, which
                // setDate keeps.
                Date d = new GregorianCalendar(year, month, day).getTime();
                parent.setDate(d.getTime());


            }
        };

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), onDateSet, Year, Month, Day);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        establishParent();
    }

    /**
     * parent is not saved with the fragment, so after a restart it is null and must be found again
     * among the activity's views.
     */
    private void establishParent() {
        if(parent != null)
            return;

        // establish parent
        Bundle args = getArguments();
        int parentid = args.getInt("parentid");

        View v = getActivity().findViewById(parentid);
        if( v == null)
            throw new RuntimeException("Sorry not able to establish parent on restart");

        parent = (DatePickerCombo)v;
    }

}
