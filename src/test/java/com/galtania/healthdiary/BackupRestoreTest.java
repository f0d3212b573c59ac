/*
 * Drives the backup and restore screen with Robolectric, always opened from the home screen's
 * menu. One test shows that restoring brings back the diary as it was when backed up. Another
 * shows that a new backup removes an older file and that the panel reads its name, version, date
 * and size from the newest file and shares it through a content Uri. The last shows that the menu
 * asks for storage permission first, explains a refusal, and opens the screen only once the
 * permission is granted.
 */
package com.galtania.healthdiary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.galtania.healthdiary.utils.GeneralUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Before
    public void forgetSharedFolders() throws Exception {
        Diary.forgetSharedFolders();
    }

    private static void idle() {
        // Runs the work posted to the main looper, such as the transaction that shows a dialog
        // fragment, so later lookups and checks see its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen from the home screen's menu, with the storage permission granted. */
    private static BackupRestore open() {
        // The permission is granted before the home screen is built, so the menu item starts
        // BackupRestore straight away instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_backup_restore);
        // The intent the menu item started is not launched by Robolectric, so it is used here to
        // build the BackupRestore activity.
        return Robolectric.buildActivity(BackupRestore.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Presses a button, then the positive button of the confirmation it opens. */
    private static void confirm(BackupRestore screen, int button, String dialogTag) {
        screen.findViewById(button).performClick();
        // The confirmation fragment and its dialog exist only after this idle. The second idle
        // lets the confirmed backup or restore finish before the caller checks anything.
        idle();
        ((android.support.v7.app.AlertDialog) ((DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(dialogTag)).getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static File[] backups() {
        // listFiles returns null if the backup folder is missing, and an array of its files
        // otherwise.
        return new File(GeneralUtils.getDirFullName(RuntimeEnvironment.getApplication())).listFiles();
    }

    private static String text(BackupRestore screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void restoringTheBackupBringsBackTheDiaryAsItWas() throws Exception {
        // The 70.0 record exists before the backup and the 71.0 record is added only after it. A
        // correct restore therefore goes from two records back to one, holding 70.0.
        Diary.addRecord("category_name_weight", Diary.daysAgo(2), 70.0);
        BackupRestore screen = open();
        // With no backup in the folder, the name field shows this placeholder text.
        assertEquals("No backup yet", text(screen, R.id.backup_name));
        confirm(screen, R.id.btNewBackup, "backupWarningDialog");

        Diary.addRecord("category_name_weight", Diary.daysAgo(1), 71.0);
        assertEquals(2, Diary.category("category_name_weight").getParametersRecords().length);
        confirm(screen, R.id.btRestoreBackup, "restoreWarningDialog");

        assertEquals(1, Diary.category("category_name_weight").getParametersRecords().length);
        assertEquals(70.0, (Double) Diary.category("category_name_weight").getParametersRecords()[0]
                .getParametersValues()[0].getValue(), 1e-9);
    }

    @Test
    public void thePanelShowsTheNewestBackupAloneAndSharesIt() throws Exception {
        BackupRestore screen = open();
        // An older file with a v17 tag is put in the folder before the new backup. It must be gone
        // afterwards, leaving a single file.
        File old = new File(GeneralUtils.getDirFullName(screen), "HealthDiary_v17_1000.db");
        assertTrue(old.createNewFile());
        confirm(screen, R.id.btNewBackup, "backupWarningDialog");

        File[] backups = backups();
        assertEquals(1, backups.length);
        assertFalse(old.exists());
        // Backup names split on underscores into prefix, version tag and millisecond stamp with
        // ".db". For example, HealthDiary_v18_1234.db gives HealthDiary, v18 and 1234.db.
        String[] name = backups[0].getName().split("_");
        assertEquals("v18", name[1]);
        assertEquals("HealthDiary", text(screen, R.id.backup_name));
        assertEquals("v18", text(screen, R.id.backup_version));
        long stamp = Long.parseLong(name[2].replace(".db", ""));
        assertEquals(DateFormat.getDateInstance().format(new Date(stamp)), text(screen, R.id.backup_date));
        // The size is shown in whole thousands of bytes, with the remainder dropped. For example,
        // a 20480-byte file reads "20Kb".
        assertEquals(backups[0].length() / 1000 + "Kb", text(screen, R.id.backup_size));

        screen.findViewById(R.id.backup_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The descriptor opened through the content Uri has the same length as the backup file.
        assertEquals(backups[0].length(), screen.getContentResolver().openFileDescriptor(stream, "r").getStatSize());
    }

    @Test
    public void backupAsksForStorageFirst() {
        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(home).clickMenuItem(R.id.action_backup_restore);
        // 12013 is the request code the menu uses for storage. The next started intent has no
        // component, so BackupRestore has not been opened yet.
        assertEquals(12013, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(null, shadowOf(home).getNextStartedActivity().getComponent());

        // A denied result brings up a dialog explaining why storage is needed.
        home.onRequestPermissionsResult(12013, storage, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please allow access to the storage to back up and restore the diary.",
                shadowOf(denied).getMessage().toString());
        denied.dismiss();
        // An empty grant array, which Android delivers when the request is cancelled, is also
        // treated as a refusal, and the dialog shows again.
        home.onRequestPermissionsResult(12013, storage, new int[0]);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The grant is made in the application as well, so that it matches the granted result
        // passed in next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        home.onRequestPermissionsResult(12013, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(BackupRestore.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
