/*
 * A message dialog built from its arguments: "messageId", a string resource id or a ready String,
 * and the optional "positiveButtonId", "negativeButtonId" and "neutralButtonId" string resource
 * ids, one button each. A press is reported to the hosting activity, which implements
 * GeneralDialogListener and tells its dialogs apart by their tags.
 */
package com.galtania.healthdiary.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class GeneralDialogFragment extends DialogFragment {

    public interface GeneralDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, Object... args);

        void onDialogNegativeClick(DialogFragment dialog, Object... args);

        void onDialogNeutralClick(DialogFragment dialog, Object... args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final GeneralDialogListener listener = (GeneralDialogListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Object message = args.get("messageId");
        if (message instanceof String) {
            builder.setMessage((String) message);
        } else {
            builder.setMessage((Integer) message);
        }
        if (args.containsKey("positiveButtonId")) {
            builder.setPositiveButton(args.getInt("positiveButtonId"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onDialogPositiveClick(GeneralDialogFragment.this);
                }
            });
        }
        if (args.containsKey("negativeButtonId")) {
            builder.setNegativeButton(args.getInt("negativeButtonId"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onDialogNegativeClick(GeneralDialogFragment.this);
                }
            });
        }
        if (args.containsKey("neutralButtonId")) {
            builder.setNeutralButton(args.getInt("neutralButtonId"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onDialogNeutralClick(GeneralDialogFragment.this);
                }
            });
        }
        return builder.create();
    }
}
