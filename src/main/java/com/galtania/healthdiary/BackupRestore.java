/*
 * Shows, creates, restores and shares one copy of the app's SQLite database, kept in the directory
 * returned by GeneralUtils.getDirFullName. The buttons open a confirmation dialog, and its tag
 * sends a positive answer to backupDB or restoreDB. Both copy the whole file with FileChannel
 * transfers between the live database path and that directory. Backup files are named
 * HealthDiary_v<schema version>_<millis>.db, and the info panel parses the version and date back
 * out of that name instead of opening the file. A successful backup deletes every other matching
 * file, so readers take the first file listed.
 */
package com.galtania.healthdiary;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galtania.healthdiary.db.DatabaseHelper;
import com.galtania.healthdiary.utils.GeneralDialogFragment;
import com.galtania.healthdiary.utils.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BackupRestore extends AppCompatActivity implements GeneralDialogFragment.GeneralDialogListener {

    /**
     * Built once in onCreate and loaded again on every onResume with the same request.
     */
    private AdView mAdView;
    private AdRequest adRequest;

    /**
     * Info panel fields, filled by fillData only when a backup file exists; otherwise they keep
     * their layout text.
     */
    TextView tvBackupName = null;
    TextView tvBackupDate = null;
    TextView tvBackupSize = null;
    TextView tvBackupVersion = null;

    ImageView ivShare = null;

    /**
     * btRestoreBackupFrom is looked up but gets no click listener here.
     */
    Button btNewBackup = null;
    Button btRestoreBackup = null;
    Button btRestoreBackupFrom = null;

    /**
     * Fragment tags that double as keys in the dialog callbacks, so each must match a case label
     * in onDialogPositiveClick.
     */
    private static final String BACKUP_WARNING_DIALOG = "backupWarningDialog";
    private static final String RESTORE_WARNING_DIALOG = "restoreWarningDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_restore);

        mAdView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();

        initVariablesAndListeners();
        initToolbar();

        // Runs after initVariablesAndListeners because it writes into the TextViews that method
        // looks up.
        fillData(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAdView.loadAd(adRequest);

    }


    private void initVariablesAndListeners() {
        tvBackupName = (TextView) findViewById(R.id.backup_name);
        tvBackupDate = (TextView) findViewById(R.id.backup_date);
        tvBackupSize = (TextView) findViewById(R.id.backup_size);
        tvBackupVersion = (TextView) findViewById(R.id.backup_version);
        btNewBackup = (Button) findViewById(R.id.btNewBackup);
        btNewBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backupWarning();
            }
        });

        btRestoreBackup = (Button) findViewById(R.id.btRestoreBackup);
        btRestoreBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restoreWarning();
            }
        });

        btRestoreBackupFrom = (Button) findViewById(R.id.btRestoreBackupFrom);

        ivShare = (ImageView) findViewById(R.id.backup_share);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(BackupRestore.this);
            }
        });
    }


    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar has just been
        // called with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
    }


    /**
     * Opens the database through DatabaseHelper, reads SQLite's user_version (the schema version),
     * then closes the connection before returning.
     */
    private static int getDBVersion(Context context) {

        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();

        int version = database.getVersion();
        database.close();
        return version;
    }

    /**
     * Parses the version out of a backup file name split on "_". For "HealthDiary_v5_123456.db"
     * the tokens are HealthDiary, v5 and 123456.db, so it returns 5. Any other shape, such as
     * fewer than three tokens, a missing "v" or a non-numeric suffix, yields 0.
     */
    private static int getDBVersion(String dbName) {
        String[] tokens = dbName.split("_");
        if (tokens != null && tokens.length > 2 && tokens[0].compareToIgnoreCase("HealthDiary") == 0 &&
                tokens[1].startsWith("v") && tokens[1].length() > 1) {
            // The parse error is swallowed so a malformed name falls through to the 0 result.
            try {
                return Integer.parseInt(tokens[1].substring(1));
            } catch (Exception e) {
            }
        }
        return 0;
    }


    /**
     * Takes the live database file's last-modified time in milliseconds, or 0 if the file is
     * absent; this becomes the date stamp in a new backup's name.
     */
    private static long getDBDate(Context context) {
        File dbFile = context.getDatabasePath(DatabaseHelper.DATABASE_NAME + DatabaseHelper.DATABASE_EXTENSION);
        if (dbFile.exists()) {
            return new Date(dbFile.lastModified()).getTime();
        }
        return 0;
    }

    /**
     * Reads the third "_" token as epoch milliseconds after cutting the ".db" extension:
     * "HealthDiary_v5_123456.db" gives 123456. A bad name gives 0, which fillData then shows as
     * the epoch date.
     */
    private static long getDBDate(String dbName) {
        String[] tokens = dbName.split("_");
        if (tokens != null && tokens.length > 2 && tokens[0].compareToIgnoreCase("HealthDiary") == 0 &&
                tokens[2].length() > 0) {
            try {
                String timeString = tokens[2];
                if (timeString.indexOf(".") > 0) {
                    timeString = timeString.substring(0, timeString.indexOf("."));
                }
                return Long.parseLong(timeString);
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Lists files in the backup directory that start with "HealthDiary" and end in ".db". Returns
     * null, not an empty list, when the directory is missing, so every caller checks for null
     * first.
     */
    private static List<File> getDBBackup(Context context) {
        String dbDir = GeneralUtils.getDirFullName(context);
        File sourceLocation = new File(dbDir);

        if (sourceLocation.exists() && sourceLocation.isDirectory()) {
            return Arrays.asList(sourceLocation.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("HealthDiary") && filename.endsWith(".db");
                }
            }));
        }
        return null;
    }

    /**
     * Fills the panel from the first listed backup; with no backups nothing is changed.
     */
    private void fillData(Context context) {
        List<File> dbFiles = getDBBackup(context);

        if (dbFiles != null && dbFiles.size() > 0) {
            String backupName = dbFiles.get(0).getName();
            // getName already holds no path; the backslash strip only changes a name that contains
            // one, and with lastIndexOf at -1 the name is kept.
            int lastSlash = backupName.lastIndexOf("\\");
            if (0 <= lastSlash && lastSlash < backupName.length()) {
                backupName = backupName.substring(lastSlash + 1);
            }
            tvBackupName.setText("HealthDiary");
            tvBackupVersion.setText("v" + getDBVersion(backupName));
            Date dbDate = new Date(getDBDate(backupName));
            tvBackupDate.setText(java.text.DateFormat.getDateInstance().format(dbDate));
            // Integer division by 1000: a 2500-byte file shows as "2Kb".
            tvBackupSize.setText(dbFiles.get(0).length() / 1000 + "Kb");
        }
    }

    /**
     * Copies the live database into a new file named from the current schema version and
     * modification time, then deletes the older backups. On an IOException the stack trace is
     * printed, the unfinished file is deleted, the user is told, and neither cleanup nor refresh
     * runs, so earlier backups stay.
     */
    public static void backupDB(Context context) {

        String dbDir = GeneralUtils.getDirFullName(context);

        // Example: version 5 and mtime 123456 give "HealthDiary_v5_123456.db", the format both
        // name parsers expect.
        String backupName = "HealthDiary_v" + getDBVersion(context) + "_" + getDBDate(context) + ".db";
        File currentDBFile = context.getDatabasePath(DatabaseHelper.DATABASE_NAME + DatabaseHelper.DATABASE_EXTENSION);
        File backupDBFile = new File(dbDir, backupName);
        FileChannel src, dst;
        try {
            src = new FileInputStream(currentDBFile).getChannel();
            dst = new FileOutputStream(backupDBFile).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            // Runs only after both channels are closed, so the old copies are removed only once
            // the new file is written.
            clearOldDB(backupName, context);

            // The panel is refreshed only when the caller is this activity; other contexts just
            // get the file.
            if (context != null && context instanceof BackupRestore) {
                ((BackupRestore) context).fillData(context);
            }

        } catch (IOException e) {
            e.printStackTrace();
            backupDBFile.delete();
            Toast.makeText(context, R.string.err_uncaught, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes every backup whose name differs from dbName, leaving only the file just written.
     */
    private static void clearOldDB(String dbName, Context context) {
        List<File> dbs = getDBBackup(context);
        if (dbs != null) {
            for (File f : dbs) {
                if (!f.getName().equals(dbName)) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Overwrites the live database file with the first listed backup; with no backup it does
     * nothing. The backup is copied beside the live file first and takes its place only when
     * whole, so a failed copy leaves the live database as it was and the user is told.
     */
    public static void restoreDB(Context context) {

        List<File> dbFiles = getDBBackup(context);

        if (dbFiles != null && dbFiles.size() > 0) {
            File currentDBFile = context.getDatabasePath(DatabaseHelper.DATABASE_NAME + DatabaseHelper.DATABASE_EXTENSION);
            File backupDBFile = dbFiles.get(0);

            File copyDBFile = new File(currentDBFile.getPath() + ".restore");
            FileChannel src, dst;
            try {
                src = new FileInputStream(backupDBFile).getChannel();
                dst = new FileOutputStream(copyDBFile).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                if (!copyDBFile.renameTo(currentDBFile)) {
                    throw new IOException("Cannot replace " + currentDBFile);
                }
            } catch (IOException e) {
                e.printStackTrace();
                copyDBFile.delete();
                Toast.makeText(context, R.string.err_uncaught, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Sends the first listed backup through a share chooser, skipping silently when none exists.
     */
    public static void share(Context context) {


        File file = null;
        List<File> dbFiles = getDBBackup(context);
        if (dbFiles != null && dbFiles.size() > 0) {
            file = dbFiles.get(0);
            if (file.exists()) {
                shareBinaryIntent(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file),
                        context, "HealthDiary backup DB", "HealthDiary backup DB");
            }
        }
    }


    public static void shareBinaryIntent(Uri uri, Context context, String subject, String text) {
        if (uri == null) {
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_TITLE, subject);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("*/*");
        context.startActivity(Intent.createChooser(shareIntent, text));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Goes to the parent activity rather than just finishing, so back always lands on the
        // parent screen.
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Shows the confirmation dialog; the backup itself runs only from onDialogPositiveClick after
     * the user accepts.
     */
    private void backupWarning() {
        Bundle args = new Bundle();
        args.putInt("messageId", R.string.backup_warning_message);
        args.putInt("positiveButtonId", R.string.backup_warning_positive_btn);
        args.putInt("negativeButtonId", R.string.backup_warning_negative_btn);
        GeneralDialogFragment dialog = new GeneralDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), BACKUP_WARNING_DIALOG);
    }

    private void restoreWarning() {
        Bundle args = new Bundle();
        args.putInt("messageId", R.string.restore_warning_message);
        args.putInt("positiveButtonId", R.string.restore_warning_positive_btn);
        args.putInt("negativeButtonId", R.string.restore_warning_negative_btn);
        GeneralDialogFragment dialog = new GeneralDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), RESTORE_WARNING_DIALOG);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Object... args) {
        // The tag passed to show() picks which operation the positive answer triggers.
        String tag = dialog.getTag();
        switch (tag) {
            case BACKUP_WARNING_DIALOG:
                backupDB(this);
                break;
            case RESTORE_WARNING_DIALOG:
                restoreDB(this);
                break;
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, Object... args) {
        String tag = dialog.getTag();
        switch (tag) {
            case BACKUP_WARNING_DIALOG:
                break;
            case RESTORE_WARNING_DIALOG:
                break;
        }
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog, Object... args) {
        String tag = dialog.getTag();
        switch (tag) {
            case BACKUP_WARNING_DIALOG:
                break;
            case RESTORE_WARNING_DIALOG:
                break;
        }
    }
}
