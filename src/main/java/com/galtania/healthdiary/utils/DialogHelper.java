package com.galtania.healthdiary.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.galtania.healthdiary.R;

public class DialogHelper {

    /**
     * Shows a message with a single OK button; it cannot be dismissed with back or an outside tap.
     */
    public static void buildAlertMessage(String message, Context context) {
        // 1. Instantiate an AlertDialog.Builder with its constructor
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), (dialog, id) -> dialog.cancel());

        // 3. Get the AlertDialog from create()
        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
