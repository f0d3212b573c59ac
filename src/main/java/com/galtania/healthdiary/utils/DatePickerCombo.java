/*
 * An EditText that holds a date as epoch milliseconds and opens a DatePickerDialogFragment2 when
 * tapped. itemClick passes the current value and this view's id in the fragment's arguments. The
 * fragment finds this view again by that id and calls setDate with the picked day, which strips
 * the time of day and shows the date in the short locale format. The stored millis survive state
 * saving through SavedState.
 */
package com.galtania.healthdiary.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerCombo extends EditText {

    /**
     * After setDate, midnight local time of the chosen day; 0 until set.
     */
    private long datetime;

    public DatePickerCombo(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    public DatePickerCombo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public DatePickerCombo(Context context) {
        super(context);
        initializeViews(context);
    }

    private void initializeViews(Context ctx) {
        this.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick(v);
            }
        } );
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * The dialog finds this view again by getId(), so the view needs its own id in the activity;
     * the fragment is added without a container, as a dialog.
     */
    public void itemClick(View v) {

        Bundle args = new Bundle();
        args.putLong("set_date", datetime);
        args.putInt("parentid", getId());

        //establish dialog
        DatePickerDialogFragment2 df = new DatePickerDialogFragment2();
        df.setArguments(args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(df, "date_picker");
        ft.commit();

    }

    /**
     * Works only when the view was inflated in a FragmentActivity; any other context throws.
     */
    private FragmentManager getSupportFragmentManager() {
        Context ctx = getContext();
        if( ctx instanceof  FragmentActivity) {
            FragmentActivity act = (FragmentActivity)ctx;
            return act.getSupportFragmentManager();
        } else {
            throw new RuntimeException("Activity context expected instead");
        }
    }

    /**
     * Rebuilding the calendar from year, month and day in the default time zone zeroes the hour
     * through millisecond fields, so 15:42 on a day becomes 00:00 of that day.
     */
    public void setDate(long dt) {
        datetime = dt;

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(datetime);

        // time removed
        cal = new GregorianCalendar(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH), cal.get(GregorianCalendar.DATE));
        datetime = cal.getTimeInMillis();

        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        String c = df.format( new Date(datetime) );

        this.setText( c);
    }

    public long getDate() {
        return datetime;
    }


    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.datetime = datetime;
        return ss;
    }

    /**
     * States not made by this view go to the superclass unchanged.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        datetime = ss.datetime;
    }

    /**
     * Appends the date to the parent's saved state; the Parcel constructor must read fields in the
     * order writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState {
        long datetime;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            datetime = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(datetime);
        }

        @SuppressWarnings("UnusedDeclaration")
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
