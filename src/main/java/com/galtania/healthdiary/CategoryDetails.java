/*
 * Shows one category's recorded entries as a card list together with a chart that can be rescaled
 * to a week, month or year, and lets the user add, edit, delete or export records. onCreate loads
 * the category from the database first, then builds the toolbar and the list from it. The list
 * adapter, the chart builder and the CSV export all read one shared DataForAdapterCategoryDetails
 * instance, so edits made to it are seen by all three. A record's context menu stores the tapped
 * row's position in selectedRecord, which the edit and delete handlers then read.
 */
package com.galtania.healthdiary;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.DataForAdapterCategoryDetails;
import com.galtania.healthdiary.db.DatabaseCleaner;
import com.galtania.healthdiary.db.DatabaseHelper;
import com.galtania.healthdiary.db.DatabaseReader;
import com.galtania.healthdiary.utils.AdapterCategoryDetails;
import com.galtania.healthdiary.utils.AdapterHomeScreen;
import com.galtania.healthdiary.utils.GeneralUtils;
import com.galtania.healthdiary.utils.GraphBuilder;

import org.achartengine.GraphicalView;

public class CategoryDetails extends AppCompatActivity {
    public static final String RECORD_ID_MESSAGE = "com.galtania.healthdiary.recordId";
    public static final String CATEGORY_ID_MESSAGE = "com.galtania.healthdiary.categoryId";

    /**
     * Shared by every instance in the process and -1 until an intent supplies an ID; initDB falls
     * back to it, so an instance started without the extra reopens the last category shown.
     */
    private static long categoryId = -1L;

    private Category category;
    private DataForAdapterCategoryDetails dataForAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * Adapter position of the card whose context menu was opened last; set in onCreateContextMenu
     * and read by editRecord and deleteRecord, so those must only run after a menu has been
     * opened.
     */
    private int selectedRecord;

    /**
     * Stays null when GraphBuilder produces no chart; rescaleChart checks for that before using
     * it.
     */
    private GraphicalView chartView = null;
    private GraphBuilder gb = null;

    //AdMob dependencies
    private com.google.android.gms.ads.AdView mAdView;
    private com.google.android.gms.ads.AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category_details);

        //AdMob init
        mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

        // Order matters: initToolbar and initRecycleView both read category, which only initDB
        // assigns.
        initDB();
        initToolbar();
        initRecycleView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //AdMob
        mAdView.loadAd(adRequest);
    }

    /**
     * Resolves the category ID from the intent or from the static fallback, then loads the
     * category with its records and descriptors. For example, an extra of 5 stores 5 in
     * categoryId, and a later launch without the extra also loads category 5.
     */
    private void initDB() {
        // if the intent carries no category ID, fall back to the last remembered one
        Long tempCategoryId = getIntent().getLongExtra(AdapterHomeScreen.CATEGORY_ID_MESSAGE, -1);
        if (tempCategoryId == -1) {
            tempCategoryId = categoryId;
        } else {
            categoryId = tempCategoryId;
        }

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        DatabaseReader reader = new DatabaseReader(db);
        try {
            category = reader.readCategoriesRecursivelyById(tempCategoryId, false);
        } catch (Exception ex) {
            // Any read failure leaves an empty Category rather than null, so the toolbar and list
            // setup still have an object to call getters on.
            category = new Category();
        }
        // The connection is closed right after reading; everything the screen shows afterwards
        // comes from the in-memory category.
        db.close();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        String categoryName = GeneralUtils.getStringResourceByName(category.getName(), this);
        ab.setTitle(categoryName);
        toolbar.setNavigationIcon(R.mipmap.ic_back);

        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(GeneralUtils.getStringResourceByName(category.getName(), this));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.week));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.month));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.year));

        // Tab positions 0, 1 and 2 match the order the week, month and year tabs were added above,
        // so reordering the addTab calls also requires changing these cases.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()){
                    case 0:
                        rescaleChart(chartView, GraphBuilder.Scale.WEEK);
                        break;
                    case 1:
                        rescaleChart(chartView, GraphBuilder.Scale.MONTH);
                        break;
                    case 2:
                        rescaleChart(chartView, GraphBuilder.Scale.YEAR);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Opens RecordEditor with only the category ID and no record ID; editRecord sends both.
     */
    public void addParameterDescriptor(View v) {
        Intent intent = new Intent(this, RecordEditor.class);
        intent.putExtra(CATEGORY_ID_MESSAGE, category.getId());
        startActivity(intent);
    }

    private void initRecycleView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        dataForAdapter = new DataForAdapterCategoryDetails(category.getParametersRecords()
                , category.getParametersDescriptor(), this);
        mAdapter = new AdapterCategoryDetails(dataForAdapter, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        // init graph
        gb = new GraphBuilder(this, dataForAdapter);
        LinearLayout backdrop = (LinearLayout) findViewById(R.id.backdrop);
        chartView = gb.createTempGraph(this);
        // A null result means no chart is added to the backdrop, and later tab selections do
        // nothing.
        if (chartView != null) {
            backdrop.addView(chartView);
        }
    }

    /**
     * Checks for a null chart or builder because the tab listener can fire even when no chart was
     * created.
     */
    private void rescaleChart(GraphicalView chartView, GraphBuilder.Scale scale) {
        if (chartView != null && gb != null) {
            gb.rescaleChart(chartView, scale);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_category_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_category_details_export) {
            exportCategoryData();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void exportCategoryData() {
        if (dataForAdapter != null) {
            // The category name is passed to the export, so the output depends on the name loaded
            // in initDB.
            dataForAdapter.exportcsv(category.getName());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Climbs two levels from the tapped menu button to the card's root view, because
        // getChildAdapterPosition only accepts a direct child of the RecyclerView.
        View categoryView = (View) v.getParent();
        View categoryRecyclerView = (View) categoryView.getParent();
        selectedRecord = mRecyclerView.getChildAdapterPosition(categoryRecyclerView);

        getMenuInflater().inflate(R.menu.menu_category_details_cat_options, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            editRecord();
            return true;
        } else if (id == R.id.action_delete) {
            deleteRecord();
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void editRecord() {
        // Looks up the record by the position saved when the context menu opened; the lookup fails
        // if that index is beyond the current list.
        long recordId = dataForAdapter.getParameterRecords().get(selectedRecord).getId();
        Intent intent = new Intent(this, RecordEditor.class);
        intent.putExtra(CATEGORY_ID_MESSAGE, category.getId());
        intent.putExtra(RECORD_ID_MESSAGE, recordId);
        startActivity(intent);
    }

    /**
     * Deletes the record at selectedRecord from the database and then from the displayed list.
     */
    private void deleteRecord() {
        long recordId = dataForAdapter.getParameterRecords().get(selectedRecord).getId();

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        DatabaseCleaner cleaner = new DatabaseCleaner(db);
        // The record row and its parameter values are both deleted by the same record ID, so no
        // values are left pointing at a missing record.
        cleaner.deleteParameterRecord(recordId);
        cleaner.deleteParameterValueByRecordId(recordId);
        db.close();

        // update selected displayed records
        dataForAdapter.getParameterRecords().remove(selectedRecord);
        dataForAdapter.getSmartDate().remove(selectedRecord);
        // animated removal of record
        mAdapter.notifyItemRemoved(selectedRecord);
        // Rebinds every remaining card so each one's position-dependent data matches its new index
        // after the removal shifts the items below it up.
        mAdapter.notifyItemRangeChanged(0, dataForAdapter.getParameterRecords().size());
    }

    // listener for options menu in card
    public void showOptionsForRecord(View v) {
        // Opening the menu on the card's button runs onCreateContextMenu with this view, which
        // records the card's position.
        openContextMenu(v);
    }

    @Override
    public void onBackPressed() {
        // Back always navigates up to the parent activity through NavUtils instead of returning to
        // whatever screen came before.
        NavUtils.navigateUpFromSameTask(this);
    }
}
