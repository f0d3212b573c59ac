/*
 * Static helpers that check and request the fine location and external storage write permissions.
 * Below API 23, the SDK-gated checks and the request methods report success without asking.
 * Otherwise a request method returns true when nothing is missing, and if something is missing it
 * starts a system request and returns false. The answer then arrives later in the caller's
 * onRequestPermissionsResult under one of three request codes. requestForNeededPermissions with a
 * fragment may show PermissionDialog first, and it dismisses that dialog once storage is held.
 * handleNeverAskAgain is meant for the result callback and offers the settings screen for denials.
 */
package com.galtania.healthdiary.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.galtania.healthdiary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * utils to request runtime permission
 * if android > 6. Since Marshmallow we need to request permission to use next features:
 * location and storage
 */
@TargetApi(23)
public class RuntimePermissionUtils {

    /**
     * Maps each permission this app asks for to its manifest permission string.
     */
    public enum Permission {
        ACCESS_FINE_LOCATION(android.Manifest.permission.ACCESS_FINE_LOCATION),
        STORAGE(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        private final String name;

        Permission(String s) {
            name = s;
        }

        public String getName() {
            return name;
        }
    }


    /**
     * Key of a boolean in default shared preferences read by werePermissionsShown; nothing in this
     * class writes it.
     */
    public static final String PERMISSIONS_SHOWN = "permissions_shown";
    /**
     * Request codes to match in onRequestPermissionsResult: single-permission requests use the
     * first two, and combined or dialog-started requests use the third.
     */
    public static final int REQUEST_CODE_ASK_GPS_PERMISSION = 12012;
    public static final int REQUEST_CODE_ASK_STORAGE_PERMISSION = 12013;
    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 12045;

    private static boolean isRequestActive = false;

    /**
     * builds permission request dialog
     *
     * @param fragmentManager for dialog
     * @param message         message
     * @param permissions     all permission needed
     */
    private static void buildRequestPermissionDialog(FragmentManager fragmentManager, String message, String[] permissions) {
        // A null message shows nothing, and an existing dialog under the same tag is kept, so at
        // most one is added. commitAllowingStateLoss lets this run after the host has saved its
        // state, but then the dialog can be lost if that state is restored.
        if (message != null) {
            Fragment permissionDialog = fragmentManager.findFragmentByTag(PermissionDialog.TAG);
            if (permissionDialog == null) {
                fragmentManager.beginTransaction()
                        .add(PermissionDialog.newInstance(message, permissions), PermissionDialog.TAG)
                        .commitAllowingStateLoss();
            }
        }
    }

    public static boolean werePermissionsShown(Context context) {
        // False until other code stores true under PERMISSIONS_SHOWN.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PERMISSIONS_SHOWN, false);
    }

    public static boolean hasLocationPermission(Context context) {
        // The short-circuit keeps checkSelfPermission, which API 23 added, from running on older
        // devices.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(Permission.ACCESS_FINE_LOCATION.getName()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(Permission.STORAGE.getName()) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasAllPermissions(Context context) {
        // && binds tighter than ||, so this is true below API 23 or when both permissions are
        // granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(Permission.STORAGE.getName()) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Permission.ACCESS_FINE_LOCATION.getName()) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // A null context, a null array or an empty array counts as granted; the first missing
        // permission ends the loop with false.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when the permission is held or the device is below API 23. Otherwise it adds
     * the permission to permissionsList and returns shouldShowRequestPermissionRationale. That
     * call is false both before the first request and after the user chose not to be asked again,
     * and true after a plain denial.
     */
    static boolean addPermission(Activity activity, List<String> permissionsList, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                return activity.shouldShowRequestPermissionRationale(permission);
            }
        }
        return true;
    }

    // ================ Request permission methods ====================

    private static boolean requestPermissions(@Nullable FragmentActivity activity, @Nullable Fragment fragment,
                                              String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The activity is used when given, else the fragment's context; callers pass exactly
            // one of the two.
            Context context = activity != null ? activity : fragment.getContext();
            if (hasPermissions(context, permissions)) {
                return true;
            } else {
                // Asking through the fragment delivers the result to that fragment's
                // onRequestPermissionsResult.
                if (fragment != null) {
                    fragment.requestPermissions(permissions, requestCode);
                } else {
                    activity.requestPermissions(permissions, requestCode);
                }
            }

        } else {
            return true;
        }
        // This is reached only after a request was started, so false means the caller must wait
        // for the result.
        return false;
    }

    /**
     * request storage permissions from an activity.
     *
     * @param activity host activity
     * @return true if permission is granted
     */
    public static boolean requestStoragePermissions(FragmentActivity activity) {
        return requestPermissions(activity, null, new String[]{Permission.STORAGE.getName()}, REQUEST_CODE_ASK_STORAGE_PERMISSION);
    }

    public static boolean requestStoragePermissions(Fragment fragment) {
        return requestPermissions(null, fragment, new String[]{Permission.STORAGE.getName()}, REQUEST_CODE_ASK_STORAGE_PERMISSION);
    }

    // ================ Request location ====================

    /**
     * request location permission
     *
     * @param activity activity
     * @return true if permission is granted
     */
    public static boolean requestLocationPermissions(Activity activity) {
        // hasLocationPermission is true below API 23, so the API 23 requestPermissions call is
        // reached only on newer devices.
        if (hasLocationPermission(activity)) {
            return true;
        } else {
            activity.requestPermissions((new String[]{Permission.ACCESS_FINE_LOCATION.getName()}), REQUEST_CODE_ASK_GPS_PERMISSION);
        }
        return false;
    }

    
    /**
     * request location permission
     *
     * @param activity          activity-delegate
     * @return true if permission is granted
     */
    public static boolean requestLocationPermissions(FragmentActivity activity) {
        return requestPermissions(activity, null, new String[]{Permission.ACCESS_FINE_LOCATION.getName()}, REQUEST_CODE_ASK_GPS_PERMISSION);
    }

    public static boolean requestLocationPermissions(Fragment fragment) {
        return requestPermissions(null, fragment, new String[]{Permission.ACCESS_FINE_LOCATION.getName()}, REQUEST_CODE_ASK_GPS_PERMISSION);
    }
    
    // ================ After request handler ====================

    /**
     * what to do when shouldShowRequestPermissionRationale() false and permission was denied
     *
     * @param context                           context
     * @param shouldShowRequestPermissionRationale shouldShowRequestPermissionRationale()
     * @param permissions                       permissions
     * @param grantResults                      grantResults
     */
    public static void handleNeverAskAgain(final Context context, boolean shouldShowRequestPermissionRationale, final String[] permissions, int[] grantResults) {
        // grantResults must be at least as long as permissions, as it is in the system callback.
        // One rationale flag covers every permission, so each denied entry opens its own dialog:
        // two denials with the flag false stack two dialogs.
        for (int i = 0, permissionsLength = permissions.length; i < permissionsLength; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setMessage(R.string.general_permission2_1)
                        .setPositiveButton(R.string.ok, (dialog1, which) -> openPermissionSettingsScreen(context))
                        .setNegativeButton(R.string.postpone, ((dialog12, which) -> dialog12.dismiss()))
                        .create();
                dialog.show();
            }
        }
    }

    // ================ Multiple permission methods (after android M) ====================

    /**
     * request gps and storage permissions
     *
     * @param fragmentActivity act
     * @return true if all done and ready to work
     */
    public static boolean requestForNeededPermissions(FragmentActivity fragmentActivity) {
        // Both permissions go in one system request, and the result is true only when both are
        // already granted or the device is below API 23.
        return requestPermissions(fragmentActivity, null,
                new String[]{Permission.ACCESS_FINE_LOCATION.getName(), Permission.STORAGE.getName()},
                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
    }

    /**
     * request storage permission, showing an explaining dialog in the fragment
     * (or in the activity if no fragment is given) when needed
     *
     * @param fragmentActivity only host activity
     * @param fragment         optional argument
     * @return true if all done and ready to work
     */
    public static boolean requestForNeededPermissions(FragmentActivity fragmentActivity, @Nullable Fragment fragment) {
        // A given fragment hosts the dialog in its child manager, so the dialog's
        // getParentFragment is that fragment and the permission result reaches it.
        FragmentManager fm = fragment != null ? fragment.getChildFragmentManager() : fragmentActivity.getSupportFragmentManager();
        List<String> permissionsNeeded = new ArrayList<>();

        List<String> permissionsList = new ArrayList<>();
        // Only storage is checked here, and if it is held permissionsList stays empty. If it is
        // missing and no rationale is due (first ask, or asking blocked), its label goes into
        // permissionsNeeded and the dialog below explains it. If a rationale is due after a plain
        // denial, the system request starts directly.
        if (!addPermission(fragmentActivity, permissionsList, Permission.STORAGE.getName())) {
            permissionsNeeded.add(fragmentActivity.getString(R.string.storage));
        }
        if (permissionsList.size() > 0) {
            String message;
            if (permissionsNeeded.size() > 0) {
                // The message is the base text, a space, then the labels joined with ", "; with
                // storage alone it is the base text plus that one label.
                message = fragmentActivity.getString(R.string.message_for_request_permission) + " " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++) {
                    message = message + ", " + permissionsNeeded.get(i);
                }
                String[] permissions = new String[permissionsList.size()];
                permissionsList.toArray(permissions);
                buildRequestPermissionDialog(fm,
                        message,
                        permissions);
                // False means the grant is still pending until the dialog button or the permission
                // result runs.
                return false;
            } else {
                // user disabled permission before
                if (fragment == null) {
                    fragmentActivity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                } else {
                    fragment.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
                return false;
            }
        } else {
            // Nothing is missing, so any leftover permission dialog is dismissed before the method
            // reports ready.
            removePermissionDialog(fm);
        }
        return true;
    }

    /**
     * checks should show permission request
     *
     * @param activity act
     * @param checks   permission checks
     * @return true if no box 'do not ask again'
     */
    public static boolean shouldRequestPermission(Activity activity, String[] checks) {
        // True as soon as any permission has a rationale due; otherwise true only while the shown
        // flag is unset, and an empty array falls through to that flag.
        for (String s : checks) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, s)) {
                return true;
            }
        }

        return !werePermissionsShown(activity);
    }

    /**
     * removes displayed dialog
     *
     * @param fm fm
     */
    private static void removePermissionDialog(FragmentManager fm) {
        // Whatever fragment holds the tag is cast to PermissionDialog; null means none is showing.
        PermissionDialog permissionDialog = (PermissionDialog) fm.findFragmentByTag(PermissionDialog.TAG);
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
    }

    /**
     * redirects user to the settings screen
     *
     * @param context context
     */
    public static void openPermissionSettingsScreen(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package name comes from the running context, so the intent opens this app's own
        // details page.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
