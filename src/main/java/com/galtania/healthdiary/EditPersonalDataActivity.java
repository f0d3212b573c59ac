/*
 * Lets the user edit a copy of their profile (name, surname, gender, birthdate, height, weight,
 * avatar, and the units for each measurement) along with chart display settings, then saves the
 * profile to the database and the settings to SharedPreferences. The profile passed in the
 * launching Intent stays as an unchanged baseline, and every edit goes into a separate copy.
 * fetchDataFromFields moves the text fields into that copy before a save, a unit conversion or a
 * leave check. Leaving is allowed only when the copy equals the baseline, or when the user
 * confirms the unsaved-data dialog. Dialog results come back through the GeneralDialogListener
 * callbacks and are told apart by fragment tag.
 */
package com.galtania.healthdiary;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galtania.healthdiary.dataobject.Gender;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.dataobject.UserInfo;
import com.galtania.healthdiary.dataobject.units.AmountOfSubstanceConcentrationCholesterol;
import com.galtania.healthdiary.dataobject.units.AmountOfSubstanceConcentrationGlucose;
import com.galtania.healthdiary.dataobject.units.Length;
import com.galtania.healthdiary.dataobject.units.Mass;
import com.galtania.healthdiary.dataobject.units.Units;
import com.galtania.healthdiary.db.DatabaseHelper;
import com.galtania.healthdiary.db.DatabaseWriter;
import com.galtania.healthdiary.utils.DatePickerFragment;
import com.galtania.healthdiary.utils.GeneralDialogFragment;
import com.galtania.healthdiary.utils.GeneralUtils;
import com.galtania.healthdiary.utils.RealPathUtil;
import com.galtania.healthdiary.utils.TextListenerGeneral;

import java.util.Calendar;
import java.util.Date;

public class EditPersonalDataActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
        GeneralDialogFragment.GeneralDialogListener {

    /**
     * Compared with userInfo through equalsCustom to decide whether leaving needs a warning; save
     * replaces it with a fresh copy of userInfo.
     */
    private UserInfo sourceUserInfo;  //информация о пользователе до внесения изменений
    /**
     * Built with the copy constructor in onCreate, so edits made here leave sourceUserInfo as it
     * was until save.
     */
    private UserInfo userInfo;  //создается для внесения изменений

    private EditText editTextName;
    private EditText editTextSurname;
    private AppCompatSpinner spinnerGender;
    private EditText editTextBirthdate;
    private EditText editTextHeight;
    private RadioGroup radioGroupHeight;
    private EditText editTextWeight;
    private RadioGroup radioGroupWeight;
    private ArrayAdapter<CharSequence> adapter;
    /**
     * Request code passed with the image chooser and matched again in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;
    private AdView mAdView;
    private AdRequest adRequest;
    /**
     * Fragment tags; the dialog callbacks switch on dialog.getTag() to tell which dialog a button
     * press came from.
     */
    private static final String BAD_INPUT_DIALOG = "badInputDialog";
    private static final String UNSAVED_DATA_WARNING_DIALOG = "unsavedDataWarningDialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ad request is built once here, and onResume loads it each time the screen returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_personal_data);

        //load banner
        mAdView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();

        // The profile is read from the Intent extra under this key, then copied for editing.
        sourceUserInfo = getIntent().getParcelableExtra(healthdiary.USER_INFO_MESSAGE);
        userInfo = new UserInfo(sourceUserInfo);

        // Order matters: initSpinner must attach the adapter before fillData selects a position,
        // and fillData finds the EditTexts that initListeners attaches listeners to, so swapping
        // these calls would hit null fields.
        initToolbar();
        initSpinner();
        fillData();
        initListeners();
        initSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on every resume refreshes the banner after the activity returns from the image
        // chooser or another screen.
        mAdView.loadAd(adRequest);
    }
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);

        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(getResources().getString(R.string.title_activity_edit_personal_data));

        // The toolbar backdrop shows the avatar currently held in the edited copy;
        // onActivityResult reloads it when a new picture is picked.
        GeneralUtils.loadAvatar(userInfo.getAvatarURI(), R.id.backdrop, this);
    }



    private void initListeners() {
        // The birthdate field opens a date picker on click instead of accepting typed text.
        editTextBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDateEditTextClick();
            }
        });

        // Both numeric fields get a TextListenerGeneral bound to their own EditText.
        editTextHeight.addTextChangedListener(new TextListenerGeneral(editTextHeight));
        editTextWeight.addTextChangedListener(new TextListenerGeneral(editTextWeight));
    }

    /**
     * Public method that seeds the picker with the stored birthdate, or with today when none is
     * set yet.
     */
    public void onDateEditTextClick() {
        Date birthDate = userInfo.getBirthdate() == null ? new Date() : userInfo.getBirthdate();
        Calendar cal = Calendar.getInstance();
        cal.setTime(birthDate);

        Bundle b = new Bundle();
        b.putInt("year", cal.get(Calendar.YEAR));
        // This value is Calendar's zero-based month (January is 0), the same base that onDateSet
        // receives back.
        b.putInt("month", cal.get(Calendar.MONTH));
        b.putInt("day", cal.get(Calendar.DAY_OF_MONTH));

        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setArguments(b);
        // The chosen date is delivered to onDateSet, which this activity implements as
        // DatePickerDialog.OnDateSetListener.
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * The adapter's string array must list the genders in the same order as the Gender enum,
     * because fillData selects by ordinal and fetchDataFromFields maps the spinner position back
     * through Gender.values().
     */
    private void initSpinner() {
// Find the spinner
        spinnerGender = (AppCompatSpinner) findViewById(R.id.gender_spinner);

// Create an ArrayAdapter using the string array and a default spinner layout
        adapter = ArrayAdapter.createFromResource(this,
                R.array.gender_options, android.R.layout.simple_spinner_item);


// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        spinnerGender.setAdapter(adapter);
    }


    /**
     * Finds the form views and fills them from the edited copy. Null name, surname, birthdate,
     * gender, height or weight leaves the field empty or at its default.
     */
    private void fillData() {
        editTextName = (EditText) findViewById(R.id.text_dialog_name);
        editTextSurname = (EditText) findViewById(R.id.text_dialog_surname);
        editTextBirthdate = (EditText) findViewById(R.id.text_dialog_birthdate);
        editTextHeight = (EditText) findViewById(R.id.text_dialog_height);
        radioGroupHeight = (RadioGroup) findViewById(R.id.radio_group_height);
        editTextWeight = (EditText) findViewById(R.id.text_dialog_weight);
        radioGroupWeight = (RadioGroup) findViewById(R.id.radio_group_weight);
        RadioGroup radioGroupSugar = (RadioGroup) findViewById(R.id.radio_group_blood_sugar);
        RadioGroup radioGroupCholesterol = (RadioGroup) findViewById(R.id.radio_group_cholesterol);

        if(userInfo.getName() != null) {
            editTextName.setText(userInfo.getName());
        }

        if(userInfo.getSurname() != null) {
            editTextSurname.setText(userInfo.getSurname());
        }

        if(userInfo.getBirthdate() != null) {
            String birthdateString =  GeneralUtils.formatDateForPersonalDataActivity(userInfo.getBirthdate());
            editTextBirthdate.setText(birthdateString);
        }

        if(userInfo.getGender() != null) {
            // Example: a gender whose ordinal is 1 selects the second entry of gender_options.
            spinnerGender.setSelection(userInfo.getGender().ordinal());
        }

        if (userInfo.getHeightValue() != null) {
            // Height is formatted through its descriptor, so the text follows the current units
            // and rounding.
            String height = GeneralUtils.formatHeight(userInfo.getHeightValue().getValue(),
                    userInfo.getHeightDescriptor());
            editTextHeight.setText(height);
        }
        setHeightRadioButton();

        if (userInfo.getWeightValue() != null) {
            // Weight is rounded to the number of decimal places its descriptor holds.
            String weight = GeneralUtils.roundNumberByDecimalPlaces(userInfo.getWeightValue().getValue(),
                    userInfo.getWeightDescriptor().getRoundDecimalPlaces());
            editTextWeight.setText(weight);
        }
        setWeightRadioButton();

        // Only the millimole-per-litre and milligram-per-decilitre names are recognised; any other
        // units name leaves the sugar group unchecked.
        if (userInfo.getBloodSugarDescriptor().getUnitsName().
                equals(AmountOfSubstanceConcentrationGlucose.AmountOfSubstanceConcentrationGlucoseUnits.MILLIMOLE_PER_LITRE.name())) {
            radioGroupSugar.check(R.id.radio_sugar_mmol_per_l);
        } else if (userInfo.getBloodSugarDescriptor().getUnitsName().
                equals(AmountOfSubstanceConcentrationGlucose.AmountOfSubstanceConcentrationGlucoseUnits.MILLIGRAM_PER_DECILITER.name())) {
            radioGroupSugar.check(R.id.radio_sugar_mg_per_dl);
        }

        // Cholesterol units are matched against the names from the glucose concentration enum,
        // which the cholesterol enum shares.
        if (userInfo.getCholesterolDescriptor().getUnitsName().
                equals(AmountOfSubstanceConcentrationGlucose.AmountOfSubstanceConcentrationGlucoseUnits.MILLIMOLE_PER_LITRE.name())) {
            radioGroupCholesterol.check(R.id.radio_cholesterol_mmol_per_l);
        } else if (userInfo.getCholesterolDescriptor().getUnitsName().
                equals(AmountOfSubstanceConcentrationGlucose.AmountOfSubstanceConcentrationGlucoseUnits.MILLIGRAM_PER_DECILITER.name())) {
            radioGroupCholesterol.check(R.id.radio_cholesterol_mg_per_dl);
        }
    }

    /**
     * Also used by convertWeightValue to put the radio back on the stored units when a conversion
     * is refused.
     */
    private void setWeightRadioButton() {
        if (userInfo.getWeightDescriptor().getUnitsName().
                equals(Mass.MassUnits.KILOGRAM.name())) {
            radioGroupWeight.check(R.id.radio_kilogram);
        } else if (userInfo.getWeightDescriptor().getUnitsName().
                equals(Mass.MassUnits.POUND.name())) {
            radioGroupWeight.check(R.id.radio_pound);
        }
    }


    /**
     * Also used by convertHeightValue to restore the previous selection when the fields cannot be
     * parsed.
     */
    private void setHeightRadioButton() {
        if (userInfo.getHeightDescriptor().getUnitsName().
                equals(Length.LengthUnits.CENTIMETRE.name())) {
            radioGroupHeight.check(R.id.radio_centimetre);
        } else if (userInfo.getHeightDescriptor().getUnitsName().
                equals(Length.LengthUnits.FOOT.name())) {
            radioGroupHeight.check(R.id.radio_foot);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_personal_data, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Save consumes the click. Home is passed on to the superclass only when leaving is
        // allowed; otherwise it is consumed so a dialog can be shown instead.
        switch(id) {
            case R.id.action_save:
                save();
                return true;
            case android.R.id.home: {
                if(backButtonPressed()) {
                    return super.onOptionsItemSelected(item);
                } else {
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when every field parses and the edited copy still equals the baseline.
     * Parsing writes the field values into userInfo as a side effect, so a later equalsCustom sees
     * the current text.
     */
    private boolean backButtonPressed() {
        try {
            fetchDataFromFields();
        } catch (Exception e) {
            // A parse failure blocks leaving and explains why, with the bad field already
            // highlighted by fetchDataFromFields.
            showDialogBadInput();
            return false;
        }

        if(userInfo.equalsCustom(sourceUserInfo)) {
            return true;
        } else {
            showDialogUnsavedDataWarning();
            return false;
        }
    }

    /**
     * An information dialog with only a neutral button; the user stays on the screen to correct
     * the input.
     */
    private void showDialogBadInput() {
        Bundle b = new Bundle();
        b.putInt("messageId", R.string.personal_data_bad_input_message);
        b.putInt("neutralButtonId", R.string.personal_data_bad_input_ok_btn);
        GeneralDialogFragment newFragment = new GeneralDialogFragment();
        newFragment.setArguments(b);
        newFragment.show(getSupportFragmentManager(), BAD_INPUT_DIALOG);
    }

    /**
     * Offers two choices: the positive button discards the edits and closes the screen, and the
     * negative button keeps the user here.
     */
    private void showDialogUnsavedDataWarning() {
        Bundle b = new Bundle();
        b.putInt("messageId", R.string.personal_data_unsaved_data_warning_message);
        b.putInt("positiveButtonId", R.string.personal_data_unsaved_data_warning_positive_btn);
        b.putInt("negativeButtonId", R.string.personal_data_unsaved_data_warning_negative_btn);
        GeneralDialogFragment newFragment = new GeneralDialogFragment();
        newFragment.setArguments(b);
        newFragment.show(getSupportFragmentManager(), UNSAVED_DATA_WARNING_DIALOG);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Object... data) {
        switch (dialog.getTag()) {
            case UNSAVED_DATA_WARNING_DIALOG :
                // finish() closes the screen without writing to the database, so the unsaved edits
                // are dropped.
                finish();
                break;
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, Object... data) {
        switch (dialog.getTag()) {
        }
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog, Object... data) {
        switch(dialog.getTag()) {
            // Dismissing the bad-input dialog needs no further action.
            case BAD_INPUT_DIALOG:
                break;
        }
    }


    /**
     * Copies the form into userInfo in order: name, surname, gender, height, then weight. Earlier
     * fields are already written when a later one fails, and any failure is rethrown as
     * IllegalArgumentException. Callers catch it and show the bad-input dialog.
     */
    private void fetchDataFromFields() {
        userInfo.setName(editTextName.getText().toString());
        userInfo.setSurname(editTextSurname.getText().toString());
        int idx = spinnerGender.getSelectedItemPosition();
        // The spinner position indexes Gender.values() directly; for example, position 0 gives the
        // first enum constant.
        userInfo.setGender(Gender.values()[idx]);

        try {
            //noinspection ConstantConditions
            Double heightValue = GeneralUtils.parseHeight(editTextHeight.getText().toString(), userInfo.getHeightDescriptor());
            // A parse error and a missing height value object both land in this catch, which
            // colours the field and signals bad input.
            userInfo.getHeightValue().setValue(heightValue);}  catch (Exception e1) {
            String colorBadImput = GeneralUtils.getColorResourceByName("personal_data_bad_input", EditPersonalDataActivity.this);
            editTextHeight.setBackgroundColor(Color.parseColor(colorBadImput));
            throw new IllegalArgumentException();
        }

        try {
            String weightString = editTextWeight.getText().toString();
            // An empty weight field keeps whatever weight value was already stored, so clearing
            // the field does not remove it.
            if(!weightString.equals("")) {
                // The text is parsed with the locale in mind, which allows a decimal comma as well
                // as a point.
                Double weightValue = GeneralUtils.parseDoubleWithLocale(weightString);
                // When no weight existed yet, a new ParameterValue is created to hold it.
                if(userInfo.getWeightValue() == null) {
                    ParameterValue pv = new ParameterValue();
                    pv.setValue(weightValue);
                    userInfo.setWeightValue(pv);
                } else {
                    userInfo.getWeightValue().setValue(weightValue);
                }
            }
        }  catch (Exception e1) {
            String colorBadImput = GeneralUtils.getColorResourceByName("personal_data_bad_input", this);
            editTextWeight.setBackgroundColor(Color.parseColor(colorBadImput));
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same check as the toolbar home button; when leaving is allowed it
        // navigates up to the parent activity instead of simply popping this screen.
        if(backButtonPressed()) {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    /**
     * Reads the chart settings from the private "Settings" preferences and checks the matching
     * radio buttons. Line and markers default to 2 (thick), and style defaults to 0 (linear). A
     * stored value outside the handled cases leaves that group unchecked.
     */
    private void initSettings() {
        SharedPreferences mSettings = getSharedPreferences("Settings", MODE_PRIVATE);

        RadioGroup radioGroupLine = (RadioGroup)findViewById(R.id.radio_group_chart_line);
        switch (mSettings.getInt("chart_line", 2)) {
            case 0:
                radioGroupLine.check(R.id.radio_chart_line_thin);
                break;
            case 1:
                radioGroupLine.check(R.id.radio_chart_line_medium);
                break;
            case 2:
                radioGroupLine.check(R.id.radio_chart_line_thick);
                break;
        }

        RadioGroup radioGroupMarkers = (RadioGroup)findViewById(R.id.radio_group_chart_markers);
        switch (mSettings.getInt("chart_markers", 2)) {
            case 0:
                radioGroupMarkers.check(R.id.radio_chart_marker_none);
                break;
            case 1:
                radioGroupMarkers.check(R.id.radio_chart_marker_medium);
                break;
            case 2:
                radioGroupMarkers.check(R.id.radio_chart_marker_thick);
                break;
        }

        RadioGroup radioGroupChartStyle = (RadioGroup)findViewById(R.id.radio_group_chart_style);
        switch (mSettings.getInt("chart_style", 0)) {
            case 0:
                radioGroupChartStyle.check(R.id.personal_data_chart_linear);
                break;
            case 1:
                radioGroupChartStyle.check(R.id.personal_data_chart_smooth);
                break;
        }
    }

    /**
     * The inverse of initSettings: each checked radio id is mapped back to its integer code. For
     * example, radio_chart_line_medium stores chart_line = 1. A group with nothing checked stores
     * 0, the initial value of its local.
     */
    private void saveSettings() {
        int line = 0;
        int marker = 0;
        int style = 0;

        SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();

        RadioGroup radioGroupLine = (RadioGroup)findViewById(R.id.radio_group_chart_line);
        switch (radioGroupLine.getCheckedRadioButtonId()) {
            case R.id.radio_chart_line_thin:
                line = 0;
                break;
            case R.id.radio_chart_line_medium:
                line = 1;
                break;
            case R.id.radio_chart_line_thick:
                line = 2;
                break;
        }


        RadioGroup radioGroupMarker = (RadioGroup)findViewById(R.id.radio_group_chart_markers);
        switch (radioGroupMarker.getCheckedRadioButtonId()) {
            case R.id.radio_chart_marker_none:
                marker = 0;
                break;
            case R.id.radio_chart_marker_medium:
                marker = 1;
                break;
            case R.id.radio_chart_marker_thick:
                marker = 2;
                break;
        }

        RadioGroup radioGroupStyle = (RadioGroup)findViewById(R.id.radio_group_chart_style);
        // The style group is looked up with a null check and left at style 0 when it is not in the
        // layout.
        if(radioGroupStyle != null) {
            switch (radioGroupStyle.getCheckedRadioButtonId()) {
                case R.id.personal_data_chart_linear:
                    style = 0;
                    break;
                case R.id.personal_data_chart_smooth:
                    style = 1;
                    break;
            }
        }

        editor.putInt("chart_line", line);
        editor.putInt("chart_markers", marker);
        editor.putInt("chart_style", style);

        // commit() writes synchronously before save() navigates away.
        editor.commit();
    }


    /**
     * A parse failure stops the save before anything is written. On success, the profile goes to
     * the database, the baseline is reset to a copy of it, the chart settings are stored, and the
     * user is taken up to the parent screen.
     */
    private void save() {
        try {
            fetchDataFromFields();
        } catch (Exception e) {
            showDialogBadInput();
            return;
        }

        DatabaseHelper mDbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        DatabaseWriter dbWriter = new DatabaseWriter(db);
        dbWriter.updateUserInfo(userInfo);
        db.close();
        // Resetting the baseline means the saved state is treated as unchanged, so no unsaved-data
        // warning appears.
        sourceUserInfo = new UserInfo(userInfo);
        saveSettings();
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Public with a View parameter, so it can be bound as a click handler from the layout. It
     * opens a chooser for any image type, and the result returns to onActivityResult under
     * SELECT_PICTURE.
     */
    public void setAvatar(View view) {

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, and the current avatar stays.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_PICTURE:
                    Uri selectedImageUri = data.getData();
                    // The content Uri is turned into a file path before use; a null path leaves
                    // the avatar unchanged.
                    String path = RealPathUtil.getPath(this, selectedImageUri);
                    if(path != null) {
                        // The new path is stored only when loadAvatar reports success. It changes
                        // only the edited copy, so it is persisted on save or lost on discard.
                        if(GeneralUtils.loadAvatar(path, R.id.backdrop, this)) {
                            userInfo.setAvatarURI(path);
                        }
                    }
                    break;
            }
        }
    }

    public void setWeight(View view) {

    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar mDate = Calendar.getInstance();
        // The time of day is zeroed so the birthdate holds only a date. For example, year 1990,
        // monthOfYear 4 and dayOfMonth 15 give 15 May 1990 at 00:00:00.000 in the device's time
        // zone.
        mDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        mDate.set(Calendar.MILLISECOND, 0);
        userInfo.setBirthdate(new Date(mDate.getTimeInMillis()));
        // The field shows the same formatting that fillData uses.
        editTextBirthdate.setText(GeneralUtils.formatDateForPersonalDataActivity(userInfo.getBirthdate()));
    }

    /**
     * A radio button's click handler also runs for a button that ends up unchecked; only a checked
     * button produces new units, and no conversion happens otherwise.
     */
    public void onRadioButtonHeightClicked(View view) {
        Units unitsNew = null;
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.radio_centimetre:
                if (checked) {
                    unitsNew = new Length(Length.LengthUnits.CENTIMETRE);
                }
                break;
            case R.id.radio_foot:
                if (checked) {
                    unitsNew = new Length(Length.LengthUnits.FOOT);
                }
                break;
        }

        if(unitsNew != null) {
            convertHeightValue(unitsNew);
        }
    }

    /**
     * Runs only when the chosen units differ from the descriptor's current units class. The fields
     * are re-read first, so the value converted is the one currently typed. If they fail to parse,
     * the radio selection is reverted and nothing is converted.
     */
    private void convertHeightValue(Units unitsNew) {
        if(!unitsNew.equals(userInfo.getHeightDescriptor().getUnitsClass())) {
            try {
                fetchDataFromFields();
            } catch (Exception e) {
                showDialogBadInput();
                setHeightRadioButton();
                return;
            }

            Units unitsOld = userInfo.getHeightDescriptor().getUnitsClass();

            Double heightOld = userInfo.getHeightValue().getValue();
            // The converted number is only shown in the field. The stored height value is replaced
            // the next time fetchDataFromFields parses the text against the new descriptor, which
            // save and the leave checks both do first.
            Double heightNew = unitsOld.convert(heightOld, unitsOld.getCurrentUnit(), unitsNew.getCurrentUnit());

            // The rounding precision is recalculated for the new units before the descriptor is
            // switched.
            int roundDecimalPlacesNew = GeneralUtils.calculateNewRoundDecimalPlaces(
                    userInfo.getHeightDescriptor().getRoundDecimalPlaces(),
                    unitsOld.getCurrentUnit(), unitsNew.getCurrentUnit());

            userInfo.getHeightDescriptor().setRoundDecimalPlaces(roundDecimalPlacesNew);
            // The descriptor is updated before formatHeight runs, so the text is formatted in the
            // new units.
            userInfo.getHeightDescriptor().setUnitsName(unitsNew.getName());
            userInfo.getHeightDescriptor().setUnitsClass(unitsNew);

            String height = GeneralUtils.formatHeight(heightNew, userInfo.getHeightDescriptor());

            editTextHeight.setText(height);
        }
    }

    /**
     * Mirrors the height handler: only a checked kilogram or pound button triggers a conversion.
     */
    public void onRadioButtonWeightClicked(View view) {
        Units unitsNew = null;
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.radio_kilogram:
                if (checked) {
                    unitsNew = new Mass(Mass.MassUnits.KILOGRAM);
                }
                break;
            case R.id.radio_pound:
                if (checked) {
                    unitsNew = new Mass(Mass.MassUnits.POUND);
                }
                break;
        }

        if(unitsNew != null) {
            convertWeightValue(unitsNew);
        }
    }


    /**
     * Unlike the height path, the descriptor is switched to the new units before the value is
     * converted.
     */
    private void convertWeightValue(Units unitsNew) {
        if(!unitsNew.equals(userInfo.getWeightDescriptor().getUnitsClass())) {
            try {
                fetchDataFromFields();
            } catch (Exception e) {
                showDialogBadInput();
                setWeightRadioButton();
                return;
            }

            Units unitsOld = userInfo.getWeightDescriptor().getUnitsClass();

            int roundDecimalPlacesNew = GeneralUtils.calculateNewRoundDecimalPlaces(
                    userInfo.getWeightDescriptor().getRoundDecimalPlaces(),
                    unitsOld.getCurrentUnit(), unitsNew.getCurrentUnit());

            userInfo.getWeightDescriptor().setRoundDecimalPlaces(roundDecimalPlacesNew);
            userInfo.getWeightDescriptor().setUnitsName(unitsNew.getName());
            userInfo.getWeightDescriptor().setUnitsClass(unitsNew);

            try {
                // When no weight has ever been entered, getWeightValue() is null, so this block
                // throws. The empty catch then leaves the field unchanged while the descriptor
                // keeps the new units.
                Double weightOld = userInfo.getWeightValue().getValue();
                Double weightNew = unitsOld.convert(weightOld, unitsOld.getCurrentUnit(), unitsNew.getCurrentUnit());

                String weight = GeneralUtils.roundNumberByDecimalPlaces(weightNew,userInfo.getWeightDescriptor().getRoundDecimalPlaces());
                editTextWeight.setText(weight);

            } catch (Exception e) {}
        }
    }


    /**
     * Only the units recorded for blood sugar change; no stored reading is converted on this
     * screen.
     */
    public void onRadioButtonSugarClicked(View view) {
        Units units = null;
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.radio_sugar_mg_per_dl:
                if (checked) {
                    units = new AmountOfSubstanceConcentrationGlucose(
                            AmountOfSubstanceConcentrationGlucose.
                                    AmountOfSubstanceConcentrationGlucoseUnits.MILLIGRAM_PER_DECILITER);
                }
                break;
            case R.id.radio_sugar_mmol_per_l:
                if (checked) {
                    units = new AmountOfSubstanceConcentrationGlucose(
                            AmountOfSubstanceConcentrationGlucose.
                                    AmountOfSubstanceConcentrationGlucoseUnits.MILLIMOLE_PER_LITRE);
                }
                break;
        }

        if(units != null) {
            userInfo.getBloodSugarDescriptor().setUnitsName(units.getName());
            userInfo.getBloodSugarDescriptor().setUnitsClass(units);
        }
    }


    /**
     * Changes only the descriptor's units, not any stored value.
     */
    public void onRadioButtonCholesterolClicked(View view) {
        Units units = null;
        boolean checked = ((RadioButton) view).isChecked();
        switch(view.getId()) {
            case R.id.radio_cholesterol_mg_per_dl:
                if (checked) {
                    units = new AmountOfSubstanceConcentrationCholesterol(
                            AmountOfSubstanceConcentrationCholesterol.
                                    AmountOfSubstanceConcentrationCholesterolUnits.MILLIGRAM_PER_DECILITER);
                }
                break;
            case R.id.radio_cholesterol_mmol_per_l:
                if (checked) {
                    units = new AmountOfSubstanceConcentrationCholesterol(
                            AmountOfSubstanceConcentrationCholesterol.
                                    AmountOfSubstanceConcentrationCholesterolUnits.MILLIMOLE_PER_LITRE);
                }
                break;
        }

        if(units != null) {
            userInfo.getCholesterolDescriptor().setUnitsName(units.getName());
            userInfo.getCholesterolDescriptor().setUnitsClass(units);
        }
    }
}
