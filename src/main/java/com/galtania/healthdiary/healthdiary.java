/*
 * Serves as the home screen activity. onCreate sets up ads and a shared bitmap cache, reads the
 * user profile and categories from the database once, then builds the toolbar and list from that
 * snapshot. The order matters: initDB must run first, because initToolbar and initRecycleView read
 * userInfo and categories. Menu items and a long press on the avatar lead to the about dialog, the
 * personal-data editor and backup/restore. Backup/restore is gated by a storage permission, and
 * the result of that request comes back through onRequestPermissionsResult.
 */
package com.galtania.healthdiary;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.DataForAdapterHomeScreen;
import com.galtania.healthdiary.dataobject.UserInfo;
import com.galtania.healthdiary.db.DatabaseHelper;
import com.galtania.healthdiary.db.DatabaseReader;
import com.galtania.healthdiary.utils.AdapterHomeScreen;
import com.galtania.healthdiary.utils.DatabaseFetchOptions;
import com.galtania.healthdiary.utils.DialogHelper;
import com.galtania.healthdiary.utils.GeneralUtils;
import com.galtania.healthdiary.utils.RuntimePermissionUtils;

public class healthdiary extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;

    private UserInfo userInfo;
    private Category[] categories;

    public static final String USER_INFO_MESSAGE = "com.galtania.healthdiary.userInfo";
    /**
     * Static, so other classes can reach it; it is recreated on each onCreate and left null when
     * the SDK is below HONEYCOMB_MR2.
     */
    public static LruCache<String, Bitmap> bitmapLruCache;

    private AdView mAdView;
    private AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_healthdiary);

        MobileAds.initialize(this, getResources().getString(R.string.ads_app_id));

        mAdView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();

        // maxMemory is in bytes, so this is in kilobytes, and the cache gets one eighth of it. For
        // a 256 MB heap, 262144 KB / 8 gives a capacity of 32768 KB; sizeOf also counts in KB, so
        // the units match.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            bitmapLruCache = new LruCache<String, Bitmap>(cacheSize / 8) {
                @TargetApi(12)
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        // Must come before the two calls below, which dereference userInfo and use categories.
        initDB();
        initToolbar();
        initRecycleView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requests an ad on every resume, reusing the request built in onCreate.
        mAdView.loadAd(adRequest);
    }

    /**
     * Reads both values over one writable connection and then closes it. Any exception falls back
     * to an empty UserInfo or a zero-length array, so later UI code always gets non-null data.
     */
    private void initDB() {
        DatabaseHelper connHelper = new DatabaseHelper(this);
        SQLiteDatabase connection = connHelper.getWritableDatabase();

        DatabaseReader reader = new DatabaseReader(connection);
        try {
            userInfo = reader.readUserInfo();
        } catch (Exception e) {
            userInfo = new UserInfo();
            e.printStackTrace();
        }

        try {
            categories = reader.readCategoriesRecursively(DatabaseFetchOptions.FETCH_FOR_MAIN_ACTIVITY);
        } catch (Exception e) {
            categories = new Category[0];
            e.printStackTrace();
        }

        connection.close();
    }

    private void initToolbar() {
        //Toolbar of the screen
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        //title on toolbar
        if (userInfo.getName()!=null || userInfo.getSurname()!=null){
            CollapsingToolbarLayout collapsingToolbarLayout
                    = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            collapsingToolbarLayout.setTitle((userInfo.getName() != null ? userInfo.getName() : "") + " "
                    + (userInfo.getSurname() != null ? userInfo.getSurname() : ""));
        }

        GeneralUtils.loadAvatar(userInfo.getAvatarURI(), R.id.backdrop, this);

        ImageView imageViewAvatar = (ImageView) findViewById(R.id.backdrop);
        // A long press on the backdrop opens the personal-data editor; returning false leaves the
        // long click unconsumed.
        imageViewAvatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                editPersonalData(null);
                return false;
            }
        });
    }

    private void initRecycleView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The list shows the data read in onCreate; onResume does not reload it.
        DataForAdapterHomeScreen homeScreenDATA = new DataForAdapterHomeScreen(userInfo, categories);
        // specify an adapter
        mAdapter = new AdapterHomeScreen(homeScreenDATA, this);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * The View parameter fits the click-handler signature; code callers pass null.
     */
    public void editPersonalData(View view) {
        Intent intent = new Intent(this, EditPersonalDataActivity.class);
        intent.putExtra(USER_INFO_MESSAGE, userInfo);
        startActivity(intent);
    }

    public void editCategories(View view) {
        Intent intent = new Intent(this, CategoriesManagement.class);
        startActivity(intent);
    }

    /**
     * Starts BackupRestore only when requestStoragePermissions returns true. After a grant, the
     * storage permission case below calls this method again, and it checks again before starting.
     */
    public void backupRestore() {
        if (RuntimePermissionUtils.requestStoragePermissions(this)) {
            Intent intent = new Intent(this, BackupRestore.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // storage permission request for backup/restore
            case RuntimePermissionUtils.REQUEST_CODE_ASK_STORAGE_PERMISSION:
                // A denial, or a cancelled request with no results, shows the allow-permission
                // alert; a grant goes back through backupRestore.
                if (grantResults.length == 0 || !(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    DialogHelper.buildAlertMessage(this.getResources().getString(R.string.allow_permission), this);
                } else backupRestore();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_healthdiary, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; all others fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_about:
                showAbout();
                return true;
            case R.id.action_edit_personal_data:
                editPersonalData(null);
                return true;
            case R.id.action_backup_restore:
                backupRestore();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showAbout() {
        // With an empty header, the dialog shows only a newline before the about asset.
        aboutdialog aboutdlg = new aboutdialog(this, "");
        aboutdlg.show();
    }
}
