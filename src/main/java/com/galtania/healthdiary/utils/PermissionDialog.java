/*
 * Shows a non-cancelable message dialog whose positive button asks for a set of runtime
 * permissions, or opens this app's system settings page when shouldRequestPermission says no
 * request should be made. newInstance stores the message and permission names in the fragment
 * arguments, which onCreateDialog reads back. RuntimePermissionUtils adds the dialog under TAG,
 * inside a fragment's child manager when one is given. Requests are made with the
 * multiple-permissions request code, so the result handler must check that code.
 */
package com.galtania.healthdiary.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.galtania.healthdiary.R;

/**
 * dialog for requesting permission
 * Permissions are requested from the parent fragment if there is one,
 * otherwise from the activity.
 */
@TargetApi(23)
public class PermissionDialog extends DialogFragment {


    /**
     * RuntimePermissionUtils looks up this tag so it never adds a second copy and can dismiss the
     * dialog once the permission is held.
     */
    public static final String TAG = "permission_dialog";

    public static final String ARG_PERMISSIONS = "arg_permissions";
    public static final String ARG_MESSAGE = "arg_message";


    /**
     * Uses to attach permission dialog
     *
     * @param message     message
     * @param permissions permissions (optional)
     * @return fragment {@link PermissionDialog}.
     */
    public static PermissionDialog newInstance(String message, String[] permissions) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_MESSAGE, message);
        bundle.putStringArray(ARG_PERMISSIONS, permissions);
        PermissionDialog permissionDialog = new PermissionDialog();
        permissionDialog.setArguments(bundle);
        return permissionDialog;
    }

    public static void openSettings(Activity from) {
        // Uri contains application's package name
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.galtania.healthdiary"));
        // When no activity can handle the settings intent, a short error toast is shown instead.
        if (intent.resolveActivity(from.getPackageManager()) != null) {
            from.startActivity(intent);
        } else {
            Toast.makeText(from, R.string.err_uncaught, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return Built {@link Dialog}.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and taps outside do not close the dialog; only its two buttons do.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Arguments are read at click time; unlike plain fields, they survive
                    // re-creation of the fragment.
                    String[] permissions = getArguments().getStringArray(ARG_PERMISSIONS);
                    // When shouldRequestPermission is false, the app details settings page opens
                    // instead of a system request.
                    if (RuntimePermissionUtils.shouldRequestPermission(getActivity(), permissions)) {
                        Fragment parentFragment = getParentFragment();
                        if (parentFragment != null) {
                            parentFragment.requestPermissions(permissions, RuntimePermissionUtils.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                        } else {
                            getActivity().requestPermissions(permissions, RuntimePermissionUtils.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                        }
                    } else {
                        PermissionDialog.openSettings(getActivity());
                    }

                })
                .setNegativeButton(R.string.postpone, (dialog, which) -> {
                    dialog.dismiss();
                })
                .create();
    }

    /**
     * @return listener
     */
    @Nullable
    private PermissionDialogListener getListener() {
        // The parent fragment is preferred over the activity; the result is null when neither
        // implements PermissionDialogListener.
        Fragment parentFragment = getParentFragment();
        FragmentActivity parentActivity = getActivity();
        if (parentFragment != null && parentFragment instanceof PermissionDialogListener) {
            return (PermissionDialogListener) parentFragment;
        } else if (parentActivity instanceof PermissionDialogListener) {
            return (PermissionDialogListener) parentActivity;
        }
        return null;
    }

    /**
     * marker interface for parents of the dialog
     */
    public interface PermissionDialogListener {
    }
}
