/*
 * Sets the background of the view passed in to transparent on every text change, including changes
 * made through setText; the before and after hooks do nothing.
 */
package com.galtania.healthdiary.utils;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class TextListenerGeneral implements TextWatcher {
	private View view;
	public  TextListenerGeneral(View view)
	{
		this.view = view;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		view.setBackgroundColor(Color.TRANSPARENT);
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}
	@Override
	public void afterTextChanged(Editable s) {
	}
};
