/*
 * An EditText that holds a time of day in milliseconds and opens TimePickerDialogFragment2 when
 * clicked. A click passes the stored time and this view's id to the picker in its arguments.
 * setTime keeps only hour and minute, places them on a fixed day and shows them as short localized
 * text, and getTime returns that stored value. SavedState carries the value through view state
 * saving and restoring.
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerCombo extends EditText {
	/**
	 * Hour and minute only, on a fixed day; 0 until setTime or a restore sets it.
	 */
	private long datetime;
	
	public TimePickerCombo(Context context) {
		super(context);
		initializeViews(context);
	}
	public TimePickerCombo(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeViews(context);
	}
	public TimePickerCombo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeViews(context);
	}
	private void initializeViews(Context context) {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClick(v);
                }
            });
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	public void itemClick(View v) {
		Bundle b = new Bundle();
		b.putLong("set_date", datetime);
		b.putInt("parentid", getId());
		TimePickerDialogFragment2 timePicker = new TimePickerDialogFragment2();
		timePicker.setArguments(b);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(timePicker, "time_picker");
		// commit throws IllegalStateException if the host activity has already saved its state.
		ft.commit();
	}
	private FragmentManager getSupportFragmentManager() {
		Context context = getContext();
		if (!(context instanceof FragmentActivity)) {
			// Only a FragmentActivity context works; a context that merely wraps one fails this
			// check.
			throw new RuntimeException("Activity context expected instead");
		}
		return ((FragmentActivity) context).getSupportFragmentManager();
	}
	public void setTime(long time){
		datetime = time;
		GregorianCalendar gcal= new GregorianCalendar();
		gcal.setTimeInMillis(datetime);
		// Date, seconds and milliseconds are dropped: 14:35:20 on any day becomes 14:35 on the
		// fixed day in the default time zone, so two stored values are equal exactly when their
		// clock times match.
		datetime = (new GregorianCalendar(1970, 0, 1, gcal.get(Calendar.HOUR_OF_DAY), gcal.get(Calendar.MINUTE))).getTimeInMillis();

		// The text uses the locale's short time format, for example 2:35 PM in a US English
		// locale.
		setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(datetime)));
	}
	public long getTime(){
		return datetime;
	}
	static class SavedState extends BaseSavedState {
		/**
		 * The time in milliseconds that is saved and restored with the view state.
		 */
		long datetime;
 
		SavedState(Parcelable superState) {
			super(superState);
		}
 
		/**
		 * Fields are read in the order writeToParcel wrote them, so both sides must change
		 * together.
		 */
		private SavedState(Parcel in) {
			super(in);
			datetime = in.readLong();
		}
 
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeLong(datetime);
		}
 
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}
 
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.datetime = datetime;
		return ss;
	}
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State not written by this class goes to EditText unchanged, and datetime keeps its
		// current value.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState ss = (SavedState) state;
		// The parent part restores EditText's own state, such as its text, while datetime comes
		// from this class's part.
		super.onRestoreInstanceState(ss.getSuperState());
		 
		datetime = ss.datetime;
	}
}
