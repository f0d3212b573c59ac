/*
 * Lists all categories, active and inactive, and lets the user toggle, edit, add or delete them.
 * System categories use checkboxes already in the layout, found by the id name "checkbox_" plus
 * the category name; each user category gets an inflated row. A map from each view's id to the
 * category's index in the categories array lets the shared click handlers find the matching
 * Category. Deletion is split across a button click, which saves the target in fields, and the
 * dialog callback, which deletes it from the database and removes its row. Categories are read and
 * drawn only in onCreate.
 */
package com.galtania.healthdiary;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.db.DatabaseCleaner;
import com.galtania.healthdiary.db.DatabaseHelper;
import com.galtania.healthdiary.db.DatabaseReader;
import com.galtania.healthdiary.db.DatabaseWriter;
import com.galtania.healthdiary.utils.DatabaseFetchOptions;
import com.galtania.healthdiary.utils.GeneralDialogFragment;
import com.galtania.healthdiary.utils.GeneralUtils;

import java.util.Hashtable;

public class CategoriesManagement extends AppCompatActivity implements GeneralDialogFragment.GeneralDialogListener {

    private AdView mAdView;
    private AdRequest adRequest;
    public static final String CATEGORIES_MESSAGE = "com.galtania.healthdiary.category";
    /**
     * Loaded once by readDB; indexes stored in viewIdToCategoryIndex point into this array.
     */
    private Category[] categories;
    /**
     * Key is a view id, value is the category's index in categories; several view ids can map to
     * the same index.
     */
    private Hashtable<Integer, Integer> viewIdToCategoryIndex = new Hashtable<>();
    /**
     * Set by onDeleteCategoryClicked and read by deleteCategory once the user confirms, since the
     * dialog callback gets no category.
     */
    private Long categoryIdAboutToDelete;
    private View linearLayoutAboutToDelete;

    /**
     * Fragment tag used to route dialog answers to the delete confirmation.
     */
    private static final String CONFIRM_DELETE_DIALOG = "confirmDeleteCategoryDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_categories_management);

        mAdView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();

        initToolbar();

        readDB();
        // Must follow readDB, since it walks the categories array that readDB fills.
        fillData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAdView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {

        NavUtils.navigateUpFromSameTask(this);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
    }

    private void readDB() {

        DatabaseHelper helper = new DatabaseHelper(this);
        SQLiteDatabase database = helper.getWritableDatabase();

        DatabaseReader dReader = new DatabaseReader(database);
        try {
            // If reading fails the array is set empty, so fillData draws no rows instead of
            // failing on null.
            categories = dReader.readCategories(DatabaseFetchOptions.FETCH_ACTIVE_INACTIVE);
        } catch (Exception e) {
            categories = new Category[0];
            e.printStackTrace();
        }

        database.close();
    }

    private void fillData() {
        LinearLayout linLayoutUserCategories = (LinearLayout) findViewById(R.id.linLayoutUserCategories);
        LayoutInflater inflater = getLayoutInflater();

        // Split on isSystemCategory: system categories bind to existing layout checkboxes, others
        // get a new row.
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].isSystemCategory()) {
                String idName = "checkbox_" + categories[i].getName();
                // Finds the checkbox by resource name, so a category named "sleep" needs a layout
                // view with id checkbox_sleep.
                int id = getResources().getIdentifier(idName, "id", getPackageName());
                CheckBox checkBox = (CheckBox) findViewById(id);
                checkBox.setChecked(categories[i].isActiveCategory());

                setListenerToCheckBox(checkBox);
                viewIdToCategoryIndex.put(id, i);
            } else {
                inflateUserCategory(categories[i], i, linLayoutUserCategories, inflater);
            }
        }
    }

    private void setListenerToCheckBox(CheckBox checkBox) {
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckboxClicked(v);
            }
        });
    }

    /**
     * Inflates one row into linLayout, gives its checkbox, edit and delete buttons fresh ids and
     * maps all three to categoryIndex so any of them finds the same Category.
     */
    private void inflateUserCategory(Category category, int categoryIndex, LinearLayout linLayout, LayoutInflater inflater) {
        View inflatableLinearLayout = inflater.inflate(R.layout.inflatable_user_category_cat_manage, linLayout, false);
        TextView categoryName = (TextView) inflatableLinearLayout.findViewById(R.id.label_category_name);
        CheckBox checkBox = (CheckBox) inflatableLinearLayout.findViewById(R.id.checkbox_category_name_);
        ImageButton editCategory = (ImageButton) inflatableLinearLayout.findViewById(R.id.imageButtonEditCategory);
        ImageButton deleteCategory = (ImageButton) inflatableLinearLayout.findViewById(R.id.imageButtonDeleteCategory);

        // View.generateViewId exists only from API 17, so older devices fall back to
        // GeneralUtils.generateViewId.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int id = GeneralUtils.generateViewId();
            viewIdToCategoryIndex.put(id, categoryIndex);
            checkBox.setId(id);
            id = GeneralUtils.generateViewId();
            viewIdToCategoryIndex.put(id, categoryIndex);
            editCategory.setId(id);
            id = GeneralUtils.generateViewId();
            viewIdToCategoryIndex.put(id, categoryIndex);
            deleteCategory.setId(id);
        } else {
            int id = View.generateViewId();
            viewIdToCategoryIndex.put(id, categoryIndex);
            checkBox.setId(id);
            id = View.generateViewId();
            viewIdToCategoryIndex.put(id, categoryIndex);
            editCategory.setId(id);
            id = View.generateViewId();
            viewIdToCategoryIndex.put(id, categoryIndex);
            deleteCategory.setId(id);
        }

        categoryName.setText(category.getName());
        // Only the checkbox gets a listener here; the edit and delete buttons reach
        // onEditCategoryClicked and onDeleteCategoryClicked by their registered ids.
        checkBox.setChecked(category.isActiveCategory());

        setListenerToCheckBox(checkBox);

        linLayout.addView(inflatableLinearLayout);
    }

    public void onCheckboxClicked(View view) {

        boolean checked = ((CheckBox) view).isChecked();
        // The clicked view's id must be in the map; fillData and inflateUserCategory register
        // every checkbox they show.
        int categoryIndex = viewIdToCategoryIndex.get(view.getId());

        changeActiveStatusForCategory(categories[categoryIndex], checked);
    }

    /**
     * The boolean is the new active state: it is set on the in-memory Category, then the whole
     * category is written with updateCategory.
     */
    private void changeActiveStatusForCategory(Category category, boolean active) {
        category.setActiveCategory(active);

        DatabaseHelper dbHelper = new DatabaseHelper(CategoriesManagement.this);
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // update database
        DatabaseWriter writer = new DatabaseWriter(database);
        writer.updateCategory(category);

        database.close();
    }

    /**
     * Opens CategoryEditor with no category extra.
     */
    public void addCategory(View view) {
        Intent intent = new Intent(this, CategoryEditor.class);
        startActivity(intent);
    }

    public void onEditCategoryClicked(View view) {

        int viewId = view.getId();
        int categoryIndex = viewIdToCategoryIndex.get(viewId);
        Category categoryAboutToEdit = categories[categoryIndex];

        Intent intent = new Intent(this, CategoryEditor.class);
        // The chosen Category travels as an extra under CATEGORIES_MESSAGE; this screen shows the
        // editor's changes only when recreated, since categories are read in onCreate.
        intent.putExtra(CATEGORIES_MESSAGE, categoryAboutToEdit);
        startActivity(intent);
    }

    public void onDeleteCategoryClicked(View view) {

        int viewId = view.getId();
        int categoryIndex = viewIdToCategoryIndex.get(viewId);
        Category categoryAboutToDelete = categories[categoryIndex];
        categoryIdAboutToDelete = categoryAboutToDelete.getId();
        // The button's parent is the inflated row, kept so deleteCategory can remove it from the
        // list later.
        linearLayoutAboutToDelete = (View) view.getParent();

        showDialogConfirmDelete(categoryAboutToDelete.getName());
    }

    private void showDialogConfirmDelete(String categoryName) {
        Bundle args = new Bundle();
        // Formats the message with the category's display name from
        // GeneralUtils.getStringResourceByName; unlike the other dialogs, messageId holds a ready
        // string here.
        args.putString("messageId", String.format(getResources().getString(R.string.categories_management_confirm_delete_message),
                GeneralUtils.getStringResourceByName(categoryName, this)));
        // The button labels reuse the personal-data unsaved-changes strings.
        args.putInt("positiveButtonId", R.string.personal_data_unsaved_data_warning_positive_btn);
        args.putInt("negativeButtonId", R.string.personal_data_unsaved_data_warning_negative_btn);
        GeneralDialogFragment dialog = new GeneralDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), CONFIRM_DELETE_DIALOG);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Object... args) {
        String tag = dialog.getTag();
        switch (tag) {
            case CONFIRM_DELETE_DIALOG:
                deleteCategory();
                break;
        }
    }

    private void deleteCategory() {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        DatabaseCleaner cleaner = new DatabaseCleaner(database);
        // Deletes the category and its dependent data in the database before removing the row, so
        // the view disappears only after the delete call returns.
        cleaner.deleteCategoryRecursively(categoryIdAboutToDelete);
        database.close();
        // Removes the saved row from its parent layout; the categories array and id map keep their
        // entries.
        ViewGroup parentLayout = (ViewGroup)linearLayoutAboutToDelete.getParent();
        parentLayout.removeView(linearLayoutAboutToDelete);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, Object... args) {
        String tag = dialog.getTag();
        switch (tag) {
            case CONFIRM_DELETE_DIALOG:
                break;
        }
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog, Object... args) {

    }
}
