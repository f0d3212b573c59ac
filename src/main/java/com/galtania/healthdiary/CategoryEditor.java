/*
 * Edits an existing category or creates a new one: its name, a parameter template and a variable
 * list of parameter descriptors shown as cards. A working copy, category, is edited while
 * sourceCategory keeps the state at load time; leaving compares the two and warns about unsaved
 * changes. fetchDataFromFields copies the fields into category. When saving it also validates
 * them, highlights bad input and throws, and the caller turns that into a dialog. Adding and
 * deleting descriptor cards also rewrites the template, whose placeholders %1$, %2$ and so on are
 * numbered by descriptor position.
 */
package com.galtania.healthdiary;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.DataForAdapterCategoryEditor;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterType;
import com.galtania.healthdiary.db.DatabaseHelper;
import com.galtania.healthdiary.db.DatabaseReader;
import com.galtania.healthdiary.db.DatabaseWriter;
import com.galtania.healthdiary.utils.AdapterCategoryEditor;
import com.galtania.healthdiary.utils.GeneralDialogFragment;
import com.galtania.healthdiary.utils.GeneralUtils;
import com.galtania.healthdiary.utils.TextListenerGeneral;

public class CategoryEditor extends AppCompatActivity
        implements GeneralDialogFragment.GeneralDialogListener {
    /**
     * The template for a new category refers to its single starting descriptor, in the same %n$
     * form that addParameterDescriptor appends.
     */
    private static final String DEFAULT_VALUE_FOR_PARAM_TEMPLATE = "%1$";

    private static final String BAD_INPUT_DIALOG = "badInputDialog";
    private static final String UNSAVED_DATA_WARNING_DIALOG = "unsavedDataWarningDialog";

    private EditText parametersTemplate;
    private EditText categoryName;
    private Category category;
    /**
     * Snapshot of the category as first loaded, or of the blank new category; backButtonPressed
     * compares category with it to detect changes.
     */
    private Category sourceCategory;
    private ParameterDescriptor[] parameterDescriptors;
    private ParameterDescriptor[] sourceParameterDescriptors;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private DataForAdapterCategoryEditor dataForAdapter;

    //AdMob dependencies
    private com.google.android.gms.ads.AdView mAdView;
    private com.google.android.gms.ads.AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category_editor);

        //AdMob init
        mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
        adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

        // Order matters: fillData writes into the EditTexts found here, initRecycleView needs the
        // descriptors fillData prepares, and the snapshot below calls fetchDataFromFields, which
        // uses dataForAdapter and mAdapter.
        initVariablesAndListeners();
        initToolbar();
        fillData();
        initRecycleView();

        // for a new category, snapshot the initial field state so that unsaved changes
        // can be detected later
        if (sourceCategory == null) {
            // Fills a fresh copy from the untouched fields and copies that again into
            // sourceCategory, so the two are distinct objects that start out equal.
            category = new Category(category);
            fetchDataFromFields(false);
            sourceCategory = new Category(category);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //AdMob
        mAdView.loadAd(adRequest);
    }

    private void initVariablesAndListeners() {
        categoryName = (EditText) findViewById(R.id.text_dialog_category_name);
        parametersTemplate = (EditText) findViewById(R.id.text_dialog_template);

        categoryName.addTextChangedListener(
                new TextListenerGeneral(categoryName));

        parametersTemplate.addTextChangedListener(
                new TextListenerGeneral(parametersTemplate));
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
    }

    private void fillData() {
        // With no category in the intent, a blank one is prepared; otherwise the intent's category
        // is copied and its descriptors are read from the database.
        sourceCategory = getIntent().getParcelableExtra(CategoriesManagement.CATEGORIES_MESSAGE);

        // empty category creation
        if (sourceCategory == null) {
            category = new Category();
            category.setSystemCategory(false);
            category.setActiveCategory(true);
            parametersTemplate.setText(DEFAULT_VALUE_FOR_PARAM_TEMPLATE);
            // A new category starts with one blank descriptor to match the default "%1$" template.
            parameterDescriptors = createBlankParameterDesc();
        } else {
            category = new Category(sourceCategory);
            categoryName.setText(category.getName());
            parametersTemplate.setText(category.getParametersTemplate());

            DatabaseHelper dbHelper = new DatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            DatabaseReader reader = new DatabaseReader(db);
            try {
                sourceParameterDescriptors =
                        reader.readParametersDescriptorsByCategoryId(category.getId());
                // Attaching the descriptors to sourceCategory as well lets the later equals check
                // also cover descriptor changes.
                sourceCategory.setParametersDescriptor(sourceParameterDescriptors);
                // copying source parameter descriptors
                parameterDescriptors =
                        GeneralUtils.copyArrayUsingConstructor(sourceParameterDescriptors
                                , ParameterDescriptor.class);
            } catch (Exception ex) {
                // fall back to a single blank descriptor
                parameterDescriptors = createBlankParameterDesc();
            }
            db.close();
        }
    }

    /**
     * A blank descriptor has an empty name and NUMBER type; fetchDataFromFields relies on the
     * empty name, not null, when it checks the length of a single descriptor's name.
     */
    private ParameterDescriptor[] createBlankParameterDesc() {
        return new ParameterDescriptor[] {
                new ParameterDescriptor(null, null, "", null,
                        null, ParameterType.NUMBER, 0,
                        null, null, null, null, null)};
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_personal_data, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation goes ahead through super only when nothing changed; otherwise a dialog is
        // already showing and the event is consumed.
        if (id == android.R.id.home) {
            if (backButtonPressed()) {
                return super.onOptionsItemSelected(item);
            }
            return true;
        } else if (id == R.id.action_save) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validates with saving rules and writes nothing if any check fails; on success it persists
     * category and navigates up.
     */
    private void save() {
        try {
            fetchDataFromFields(true);
        } catch (Exception ex) {
            showDialogBadInput();
            return;
        }

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        DatabaseWriter writer = new DatabaseWriter(db);
        writer.persistCategory(category);
        db.close();
        NavUtils.navigateUpFromSameTask(this);
    }

    // copies the field values into the category; when saving, invalid input is
    // highlighted and an exception is thrown
    private void fetchDataFromFields(boolean isSaving) {
        String categoryNameStr = categoryName.getText().toString();
        String parametersTemplateStr = parametersTemplate.getText().toString();
        // The highlight color is looked up by resource name; it marks whichever field caused the
        // exception.
        String errorColor = GeneralUtils.getColorResourceByName("category_editor_bad_input", this);

        // skip all errors checking if allow to exit without saving
        if (isSaving) {
            // if view of param desc doesn't show any opened descriptors
            if (dataForAdapter.getParameterDescriptors().size() == 0) {
                throw new IllegalArgumentException();
            }

            if (parametersTemplateStr.length() == 0) {
                parametersTemplate.setBackgroundColor(Color.parseColor(errorColor));
                throw new IllegalArgumentException();
            }
        }

        // if only one opened descriptor is exist
        if (dataForAdapter != null
                && dataForAdapter.getParameterDescriptors() != null
                && dataForAdapter.getParameterDescriptors().size() == 1) {

            String singleDescName = dataForAdapter.getParameterDescriptors().get(0).getName();
            // if category name and first param desc name is empty
            if (categoryNameStr.length() == 0 && singleDescName.length() == 0) {
                if (isSaving) {
                    categoryName.setBackgroundColor(Color.parseColor(errorColor));
                    dataForAdapter.getParameterNameEmptyFlag().set(0, true);
                    mAdapter.notifyItemChanged(0);
                    throw new IllegalArgumentException();
                }

                // if category name is empty, take the descriptor name
            } else if (categoryNameStr.length() == 0) {
                // For example, a single descriptor named "Weight" with an empty category name
                // gives a category named "Weight".
                categoryNameStr = singleDescName;
                // if descriptor name is empty, take the category name
            } else if (singleDescName.length() == 0) {
                // This changes the adapter's descriptor even when not saving, so just checking for
                // unsaved changes can copy the category name into the descriptor.
                dataForAdapter
                        .getParameterDescriptors()
                        .get(0).setName(categoryNameStr);
            }

        // several descriptors: category name is required only when saving
        } else {
            if (isSaving && categoryNameStr.length() == 0) {
                categoryName.setBackgroundColor(Color.parseColor(errorColor));
                throw new IllegalArgumentException();
            }

            // check on empty every opened and visible param desc
            if (dataForAdapter != null && dataForAdapter.getParameterDescriptors() != null) {
                // Only the first unnamed descriptor is flagged and redrawn, because the throw ends
                // the loop; later empty ones are flagged on the next save attempt.
                for (int i = 0; i < dataForAdapter.getParameterDescriptors().size(); i++) {
                    ParameterDescriptor paramDesc = dataForAdapter
                            .getParameterDescriptors().get(i);

                    // if saving and param desc name doesn't filled
                    if (isSaving && (paramDesc.getName() == null
                            || paramDesc.getName().length() == 0)) {
                        dataForAdapter.getParameterNameEmptyFlag().set(i, true);
                        mAdapter.notifyItemChanged(i);
                        throw new IllegalArgumentException();
                    }
                }
            }
        }

        // updating category in case of passing all previous tests
        category.setName(categoryNameStr);
        category.setParametersTemplate(parametersTemplateStr);
        if (dataForAdapter != null) {
            category.setParametersDescriptor(dataForAdapter.getArrayParameterDescriptors());
        }
    }

    /**
     * Shows an OK-only dialog; GeneralDialogFragment takes the message and button string IDs from
     * these argument keys, and its tag routes clicks back to the listener methods below.
     */
    private void showDialogBadInput() {
        Bundle args = new Bundle();
        args.putInt("messageId", R.string.category_editor_bad_input_message);
        args.putInt("neutralButtonId", R.string.category_editor_bad_input_ok_btn);

        DialogFragment dialog = new GeneralDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), BAD_INPUT_DIALOG);
    }

    /**
     * Shows a dialog with positive and negative buttons, tagged so onDialogPositiveClick can tell
     * it apart from the bad-input dialog.
     */
    private void showDialogUnsavedDataWarning() {
        Bundle args = new Bundle();
        args.putInt("messageId", R.string.category_editor_unsaved_data_warning_message);
        args.putInt("positiveButtonId", R.string.category_editor_unsaved_data_warning_positive_btn);
        args.putInt("negativeButtonId", R.string.category_editor_unsaved_data_warning_negative_btn);

        DialogFragment dialog = new GeneralDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), UNSAVED_DATA_WARNING_DIALOG);
    }

    // also used on click on back listener
    private boolean backButtonPressed() {
        try {
            fetchDataFromFields(false);
        } catch (Exception ex) {
            showDialogBadInput();
            return false;
        }

        if (category.equals(sourceCategory)) {
            return true;
        } else {
            showDialogUnsavedDataWarning();
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        if (backButtonPressed()) {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    public void addParameterDescriptor(View v) {
        // At most nine descriptors, which keeps every placeholder a single digit and exactly three
        // characters long; deleteCardParameter's +3 offsets depend on that.
        if (dataForAdapter.getParameterDescriptors().size() == 9) return;
        // adding new descriptor instance into array
        dataForAdapter.addParameterDescriptor(createBlankParameterDesc()[0]);

        String oldTemplate = parametersTemplate.getText().toString();
        String newTemplate;
        // With n descriptors after the add, the first gets "%1$" with no separator and later ones
        // ",%n$"; for example "%1$" becomes "%1$,%2$".
        if (dataForAdapter.getParameterDescriptors().size() == 1) {
            newTemplate = oldTemplate + "%" + dataForAdapter.getParameterDescriptors().size() + "$";
        } else {
            newTemplate = oldTemplate + ",%" + dataForAdapter.getParameterDescriptors().size() + "$";
        }
        parametersTemplate.setText(newTemplate);

        // The new descriptor was appended, so the inserted card is the last position.
        mAdapter.notifyItemInserted(dataForAdapter.getParameterDescriptors().size() - 1);
    }

    public void deleteCardParameter(View v){
        // Climbs two levels from the delete button to the card's root view, the direct child that
        // getChildAdapterPosition needs.
        int deletedPosition =
                mRecyclerView
                        .getChildAdapterPosition((View) v.getParent().getParent());
        dataForAdapter
                .getParameterDescriptors().remove(deletedPosition);
        // Descriptors and empty-name flags are parallel lists, so the same index is removed from
        // both.
        dataForAdapter.getParameterNameEmptyFlag().remove(deletedPosition);
        int newArraySize = dataForAdapter.getParameterDescriptors().size();
        // prepare editing of parameters template. Also checking positions of sub-strings in
        // template string
        String paramsTemplate = parametersTemplate.getText().toString();
        StringBuilder templateBuilder = new StringBuilder(paramsTemplate);
        // With no descriptors left, the template is cleared completely.
        if (newArraySize == 0) {
            templateBuilder = new StringBuilder();
        } else if (deletedPosition == 0) {
            // Deleting the first card cuts from the start of "%1$" to the start of "%2$", removing
            // the trailing comma too; if the helper returns start indexes, "%1$,%2$,%3$" gives
            // start 0, end 4 and "%2$,%3$".
            int startIndex =
                    GeneralUtils.getIndexInParameterTemplate(
                            templateBuilder, "%" + (deletedPosition + 1) + "$", 0);
            int endIndex =
                    GeneralUtils.getIndexInParameterTemplate(
                            templateBuilder, "%" + (deletedPosition + 2) + "$", 0);
            templateBuilder.replace(startIndex, endIndex, "");
            // The helper gets the number of the first placeholder after the deleted one and the
            // cut position, and its result replaces the builder.
            templateBuilder =
                    GeneralUtils.incrementIndexParameterTemplate(
                            templateBuilder, deletedPosition + 2, startIndex);
        } else {
            // For a later card at position k, this finds "%(k+1)$", the deleted card's own
            // placeholder, and the end index is just past it. Deleting position 1 of "%1$,%2$,%3$"
            // gives end 7.
            int indexOfDeleted =
                    GeneralUtils.getIndexInParameterTemplate(
                            templateBuilder, "%" + (deletedPosition + 1) + "$", 0);
            int endIndex = indexOfDeleted + 3;
            int startIndex =
                    GeneralUtils.getIndexInParameterTemplate(
                            templateBuilder, "%" + deletedPosition + "$", 0);
            // Moves to just past the previous placeholder, so the cut removes the separator before
            // the deleted placeholder. In the example start is 3, removing ",%2$" and leaving
            // "%1$,%3$".
            startIndex += 3;
            templateBuilder.replace(startIndex, endIndex, "");
            templateBuilder =
                    GeneralUtils.incrementIndexParameterTemplate(
                            templateBuilder, deletedPosition + 2, startIndex);
        }
        parametersTemplate.setText(templateBuilder);

        // animated removal of parameter
        mAdapter.notifyItemRemoved(deletedPosition);
        // Rebinds every remaining card so position-dependent bindings follow the shifted indexes.
        mAdapter.notifyItemRangeChanged(0, newArraySize);
    }

    private void initRecycleView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter wraps the descriptors prepared in fillData; fetchDataFromFields later reads
        // descriptors back from it, not from parameterDescriptors.
        dataForAdapter = new DataForAdapterCategoryEditor(parameterDescriptors);
        mAdapter = new AdapterCategoryEditor(dataForAdapter, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);
    }

    // GeneralDialogFragment.GeneralDialogListener realization
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Object... params) {
        // Clicks are routed by the tag given when the dialog was shown.
        switch (dialog.getTag()) {
            case UNSAVED_DATA_WARNING_DIALOG :
                // Confirming the unsaved-data warning closes the editor without saving category.
                finish();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, Object... params) {
        // Declining the warning takes no action, so the user stays on the editor with their edits
        // intact.
        switch (dialog.getTag()) {
            case UNSAVED_DATA_WARNING_DIALOG :
        }
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog, Object... params) {
        // Acknowledging the bad-input dialog takes no action; the highlighted fields stay as they
        // are for correction.
        switch (dialog.getTag()) {
            case BAD_INPUT_DIALOG :
        }
    }
}
