/*
 * Runs a screen that creates or edits one record of measured values for a category. Startup loads
 * the category and record from the database, shows the earlier values, and builds one input field
 * per parameter descriptor. It also keeps an untouched copy of the record, so Back can tell
 * whether anything changed. Save or Back reads the fields back into the record, and Save writes it
 * to the database. While voice mode is on, a speech recognizer keeps listening: spoken words fill
 * the focused field, move focus, save, cancel, or press a dialog button.
 */
package com.galtania.healthdiary;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.ParameterType;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.db.DatabaseHelper;
import com.galtania.healthdiary.db.DatabaseReader;
import com.galtania.healthdiary.db.DatabaseWriter;
import com.galtania.healthdiary.utils.DatePickerCombo;
import com.galtania.healthdiary.utils.GeneralDialogFragment;
import com.galtania.healthdiary.utils.GeneralUtils;
import com.galtania.healthdiary.utils.TextListenerGeneral;
import com.galtania.healthdiary.utils.TimePickerCombo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Acts as the listener for its own GeneralDialogFragment dialogs, which call back through the
 * onDialog*Click methods with the tag they were shown under.
 */
public class RecordEditor extends AppCompatActivity implements GeneralDialogFragment.GeneralDialogListener {
    private static final String TAG = "RecordEditor";
    /**
     * Fragment tags that the dialog callbacks switch on to tell the two dialogs apart.
     */
    private static final String BAD_INPUT_DIALOG = "badInputDialog";
    private static final String UNSAVED_DATA_WARNING_DIALOG = "unsavedDataWarningDialog";
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1001;

    private DatePickerCombo datePicker;
    private TimePickerCombo timePicker;

    private Category category;

    /**
     * sourceRecord is the snapshot that edits are compared against; record is the working copy
     * that the fields are read into and that gets persisted.
     */
    private ParameterRecord sourceRecord;
    private ParameterRecord record;

    private long categoryId;
    private long recordId;
    /**
     * One entry per parameter descriptor, in descriptor order, so index i here matches descriptor
     * i and value i.
     */
    private List<EditText> valuesEditTextFields = new ArrayList<EditText>();
    /**
     * Holds either the focused EditText or the GeneralDialogFragment on screen, because voice
     * results are sent to whichever of the two is current.
     */
    private Object focusEdit = null;
    /**
     * Index of the focused field in valuesEditTextFields, or -1 when no input field has focus.
     */
    private int focusEditNum = -1;
    /**
     * Numeric values are coloured from colour resources named from this base plus 1 to 3, or the
     * base alone.
     */
    private static final String COLOR_NAME_BASE = "record_editor_num_value";
    private SpeechRecognizer sr;

    Intent intent;

    /**
     * Voice mode flag; the recognizer start and stop helpers do nothing unless it is true.
     */
    boolean isVoice;

    private AdView mAdView;
    private AdRequest adRequest;

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_editor);

        // banner
        mAdView = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();

        // The order matters. The ids from the intent are needed by readDb, and the pickers from
        // initVariables must exist before fillData sets their date and time.
        readIntent();
        initToolbar();
        readDb();
        initVariables();
        fillData();

        // A new record gets its snapshot from the freshly built empty fields, so an untouched form
        // compares equal on Back. Empty numeric fields give null values, and the date comes from
        // the pickers.
        if (this.recordId == -1L) {
            // if we edit new record - create empty record and save it into sourceRecord to track user edits
            fetchDataFromFields(false);
            this.sourceRecord = new ParameterRecord(this.record);
        }

        // Listeners are attached only after the fields were prefilled, so the setText calls made
        // while filling run before any listener exists.
        initListeners();

        isVoice = false;
    }

    @Override protected void onResume() {
        super.onResume();
        // A new banner ad is requested each time the screen resumes, using the request built once
        // in onCreate.
        mAdView.loadAd(adRequest);
    }

    /**
     * Toggles voice mode from the microphone button. The flag is set before starting and cleared
     * after stopping, because both helpers check it.
     */
    public void trigerVoice(View v) {

        if (!isVoice) {
            isVoice = true;
            FloatingActionButton fv = (FloatingActionButton) v;
            fv.setImageDrawable(getResources().getDrawable(R.mipmap.ic_mic_off_white_48dp));
            initSpeachRecognition();
        } else {
            finishSpeachRecognition();
            FloatingActionButton fv = (FloatingActionButton) v;
            fv.setImageDrawable(getResources().getDrawable(R.mipmap.ic_mic_white_48dp));
            isVoice = false;
        }

    }

    private void initSpeachRecognition() {

        // Speech recognizer code runs only when voice mode is on and the platform version is above
        // 7.
        if (isVoice && Build.VERSION.SDK_INT > 7) {
            // Drops any recognizer left from earlier, for example when a dialog restarts
            // recognition while one is already listening.
            if (sr != null) {
                sr.destroy();
                sr = null;

            }
            sr = SpeechRecognizer.createSpeechRecognizer(this);

            sr.setRecognitionListener(new listener());
            // The intent is kept in a field because speak() and the listener's restarts reuse it
            // for every listening session.
            intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                    this.getClass().getPackage().getName());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            speak();
        }

    }

    private void finishSpeachRecognition() {
        // Releases the recognizer when voice mode is on; it runs when the mic is switched off and
        // from onDestroy.
        if (isVoice && Build.VERSION.SDK_INT > 7) {
            sr.destroy();
            sr = null;
        }
    }


    // ==================== update screen =============================
    /** Get context parameters passed with Intent */
    private void readIntent() {
        Intent intent = getIntent();
        // A missing record id defaults to -1, which the rest of the class treats as "create a new
        // record".
        this.categoryId = intent.getLongExtra(CategoryDetails.CATEGORY_ID_MESSAGE, -1);
        this.recordId = intent.getLongExtra(CategoryDetails.RECORD_ID_MESSAGE, -1);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
    }

    /** Read category and record info from DB */
    private void readDb() {
        // read from DB
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        DatabaseReader dbHandler = new DatabaseReader(db);
        try {
            // If reading the category fails, an empty Category is used instead.
            this.category = dbHandler.readCategoriesRecursivelyById(this.categoryId, true);
        } catch (Exception e) {
            this.category = new Category();
        }
        try {
            // For an existing record the database copy becomes the snapshot and a copy of it
            // becomes the editable record. A new record starts with only the category id set.
            if (recordId != -1) {
                this.sourceRecord = dbHandler.readParametersRecordRecursivelyById(this.recordId, this.category.getParametersDescriptor());
                this.record = new ParameterRecord(this.sourceRecord);
            } else {
                // create new empty record
                this.record = new ParameterRecord(null, this.category.getId(), null, null);
            }
        } catch (Exception e) {
            this.sourceRecord = new ParameterRecord();
        }
        // close DB
        db.close();
    }

    private void initVariables() {
        // These pickers supply the date and time parts that fetchDataFromFields combines into the
        // record's creation date.
        datePicker = (DatePickerCombo) findViewById(R.id.service_date_edit_text);
        timePicker = (TimePickerCombo) findViewById(R.id.service_time_edit_text);
    }

    /** Show previous values, build fields for input, insert current date and time */
    private void fillData() {
        // Three cases are handled. A new record in a category with exactly one stored record shows
        // that record as the previous values. A category with no records shows the "no old data"
        // label. An existing record shows its own values and prefills the fields with them.
        if(this.recordId == -1 && this.category.getParametersRecords().length == 1) {
            ParameterRecord oldRecord = this.category.getParametersRecords()[0];
            fillOldRecord(oldRecord);
            buildEditableFields(null);
        } else if(this.recordId == -1 && this.category.getParametersRecords().length == 0) {
            // new category without records
            TextView noRecs = (TextView) findViewById(R.id.no_old_data);
            noRecs.setVisibility(View.VISIBLE);
            buildEditableFields(null);
        } else if(this.recordId != -1 && this.category.getParametersRecords().length != 0){
            // existing record is edited
            fillOldRecord(this.record);
            buildEditableFields(this.record);
        }
    }

    private void fillOldRecord(ParameterRecord targetRecord) {
        // The header shows the record's local date, then the relative "smart" time, separated by
        // four spaces.
        String time = GeneralUtils.getLocalDate(targetRecord.getCreateDate());
        String smartTime = GeneralUtils.getSmartTime(targetRecord.getCreateDate(), this);
        TextView dateTextView = (TextView) findViewById(R.id.smart_time);
        dateTextView.setText(time + "    " + smartTime);

        ParameterValue[] parVals = targetRecord.getParametersValues();
        LinearLayout layout = (LinearLayout) findViewById(R.id.container_for_old_values);

        // Numeric values take colours 1, 2 and 3 in turn, and any later ones use the base colour.
        int numColorsForValues = 3;
        int currColorForNumValue = 0;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int valuesPaddingLeftPx = (int)getResources().getDimension(R.dimen.record_editor_num_val_values_padding_left);
        int unitsPaddingLeftPx = (int)getResources().getDimension(R.dimen.record_editor_units_padding_left);

        // Value i is drawn with descriptor i's rounding and units, so values and descriptors must
        // be in the same order.
        for(int i = 0; i < parVals.length; ++i) {
            // Text values get a single plain view. Any other value is cast to Double and shown
            // with a separate units label.
            if(parVals[i].getValue() instanceof String) {
                TextView textTV = new TextView(this);
                String val = (String) parVals[i].getValue();
                textTV.setText(val);
                textTV.setLayoutParams(params);
                textTV.setTextAppearance(this, R.style.recordEditorTextValue);
                textTV.setPadding(valuesPaddingLeftPx, 0 , 0 , 0);
                layout.addView(textTV);
            } else {
                TextView valueTV = new TextView(this);
                valueTV.setLayoutParams(params);
                valueTV.setText(GeneralUtils.roundNumberByDecimalPlaces((Double) parVals[i].getValue(),
                        category.getParametersDescriptor()[i].getRoundDecimalPlaces()));
                valueTV.setTextAppearance(this, R.style.recordEditorNumValue);
                valueTV.setPadding(valuesPaddingLeftPx, 0 , 0 , 0);

                // The counter advances only for numeric values. With values number, text, number,
                // number, number, the colours are base1, base2, base3 and then the plain base,
                // because the fourth count exceeds 3.
                currColorForNumValue++;
                String mColorName;
                if(currColorForNumValue > numColorsForValues) {
                    mColorName = COLOR_NAME_BASE;
                } else {
                    mColorName = COLOR_NAME_BASE + Integer.toString(currColorForNumValue);
                }
                valueTV.setTextColor(Color.parseColor(GeneralUtils.getColorResourceByName(mColorName, this)));
                layout.addView(valueTV);

                TextView unitsTV = new TextView(this);
                unitsTV.setLayoutParams(params);
                // Units names are resource names, turned into display strings by GeneralUtils.
                unitsTV.setText(GeneralUtils.getStringResourceByName(category.getParametersDescriptor()[i].getUnitsName(), this));
                unitsTV.setTextAppearance(this, R.style.recordEditorUnits);
                unitsTV.setPadding(unitsPaddingLeftPx, 0 , 0 , 0);

                layout.addView(unitsTV);
            }
        }
    }

    /**
     * Builds one labelled input per descriptor. When targetRecord is given, each input is
     * prefilled from it and the date and time pickers take its creation date. Otherwise the
     * pickers show the current moment.
     */
    private void buildEditableFields(ParameterRecord targetRecord) {
        // create fields for editing
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // program defined layout, for enter edit values
        LinearLayout valuesLayout = (LinearLayout) findViewById(R.id.linear_layout_input_fields);
        for( int i = 0; i < this.category.getParametersDescriptor().length; ++i) {
            ParameterDescriptor currDesc = this.category.getParametersDescriptor()[i];
            String units = GeneralUtils.getStringResourceByName(currDesc.getUnitsName(), this);
            String parameterName = GeneralUtils.getStringResourceByName(currDesc.getName(), this);

            TextInputLayout valueEditLayout = (TextInputLayout) layoutInflater.inflate(R.layout.inflatable_rec_editor_input,
                    null, false);

            // The floating hint combines the parameter's display name and units, separated by a
            // comma.
            String hint = parameterName +  ", "  + units;
            valueEditLayout.setHint(hint);


            EditText valueEdit = (EditText) valueEditLayout.findViewById(R.id.text_dialog_input);

            // Prefilling reads value i of targetRecord, so that record needs at least as many
            // values as there are descriptors.
            if(targetRecord != null) {
                Object value = targetRecord.getParametersValues()[i].getValue();
                if (value instanceof Double) {
                    String roundedValue = GeneralUtils.roundNumberByDecimalPlaces((Double) value, currDesc.getRoundDecimalPlaces());

                    // The snapshot gets the rounded value that is shown, so saving untouched text
                    // does not count as a change. For example, 72.456 with 1 decimal place shows
                    // "72.5", and the snapshot stores 72.5. If that string fails to parse, the
                    // field stays empty and the snapshot keeps its value.
                    try {
                        ParameterValue parameterValue = this.sourceRecord.getParametersValues()[i];
                        parameterValue.setValue( GeneralUtils.parseDoubleWithLocale( roundedValue));
                        valueEdit.setText(roundedValue);
                    } catch (ParseException ignored) {
                    }
                } else {
                    valueEdit.setText((String) value);
                }
            }
            valueEdit.setFocusable(true);
            valueEdit.setFocusableInTouchMode(true);

            // On focus, the field's index is found by a linear search of valuesEditTextFields, for
            // use by the voice "next" command and by voice input.
            valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        focusEdit = (EditText)v;
                        int tmp = 0;
                        for (EditText item : valuesEditTextFields) {
                            if(item.equals(focusEdit)) {
                                focusEditNum = tmp;
                                break;
                            }
                            tmp++;
                        }
                    } else {
                        focusEdit = null;
                        focusEditNum = -1;
                    }
                }
            });

            // Adding in loop order keeps list position equal to descriptor index.
            valuesEditTextFields.add(valueEdit);
            valuesLayout.addView(valueEditLayout);
        }

        // The creation date in milliseconds drives both pickers, so each shows its own part of the
        // same moment.
        long createDate;
        if(targetRecord != null) {
            createDate = targetRecord.getCreateDate().getTime();
        } else {
            createDate = (new Date()).getTime();
        }
        datePicker.setDate(createDate);
        timePicker.setTime(createDate);
    }


    private void speak() {
        // Starts a listening session with the shared intent; the result or error callback decides
        // whether to listen again.
        sr.startListening(intent);
    }


    // ========== infrastructure =====================================
    @Override protected void onDestroy() {
         // Releases the recognizer before the activity goes away, but only if voice mode is still
         // on.
         finishSpeachRecognition();
        super.onDestroy();
    }

    private void initListeners() {
        // Gives every input field its own text listener, which is passed that field.
        for ( EditText editField : this.valuesEditTextFields) {
            editField.addTextChangedListener(new TextListenerGeneral(editField));
        }
    }

    // ++++++++++++++++++++ UI actions ++++++++++++++++++++++++++++++++
    /** Инициализация меню */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // inflate menu screen
        getMenuInflater().inflate(R.menu.menu_record_editor, menu);
        return true;
    }

    /** Обработка действия с нажатием кнопок в меню */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Save persists and leaves. The toolbar Up arrow goes through the same unsaved-changes
        // check as the Back key.
        switch (item.getItemId()) {
            case R.id.action_save:
                save();
                return true;
            case android.R.id.home:
                // Default Up handling is allowed only when there are no unsaved changes. Otherwise
                // a dialog is already showing and the event is consumed.
                if( backButtonPressed() ) { // request action for back key
                    return super.onOptionsItemSelected(item); // let system process keystroke
                } else {
                    return true;    // suppress default processing
                }
        }
        return super.onOptionsItemSelected(item);
    }

    // ======================= Actions description ================================
    private void save(){
        // Strict reading rejects any numeric field that is empty or cannot be parsed, and the
        // screen stays open with a bad-input dialog.
        try {
            // update record, set time and parameter values from editFields
            fetchDataFromFields(true);
        } catch (Exception e) {
            // can not get record data from edit fields
            showDialogBadInput();
            return;
        }

        // save data to DB
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        DatabaseWriter dbHandler = new DatabaseWriter(db);
        // The descriptors are passed along with the record, presumably so the writer can match
        // each value to its parameter.
        dbHandler.persistRecord(this.record, this.category.getParametersDescriptor());
        db.close();

        // return to caller
        NavUtils.navigateUpFromSameTask(this);
    }

    private boolean backButtonPressed() {
        // Non-strict reading turns bad numbers into null instead of failing, so the comparison can
        // still run. The catch covers any other exception from reading the fields.
        try {
            // update record with data from edit fields
            fetchDataFromFields(false);
        } catch (Exception e) {
            // can not get record data from edit fields
            showDialogBadInput();
            // suppress processing of back button
            return false;
        }
        // A snapshot with no date takes the working record's date, so the date alone is not
        // reported as a change.
        if(this.sourceRecord != null && this.sourceRecord.getCreateDate() == null) {
            // if record created then set dateTime field same as in this.record
            this.sourceRecord.setCreateDate(this.record.getCreateDate());
        }
        // Returns true only when the record equals the snapshot. Any difference, or a missing
        // snapshot, shows the unsaved-data dialog and returns false.
        if(this.sourceRecord != null && this.record.equals(this.sourceRecord)) {
            // record was not changed, return to caller
            return true;
        } else {
            // warn user about not saved changes
            showDialogUnsavedDataWarning();
            // suppress default processing for Back button
            return false;
        }
    }

    private void fetchDataFromFields(boolean strict) {
        // Copies every field and both pickers into this.record. It relies on valuesEditTextFields
        // holding one field per descriptor.
        int parametersAmount = this.category.getParametersDescriptor().length;
        ParameterValue[] values = this.record.getParametersValues();
        // A record with no values yet gets a fresh array sized to the descriptor count; existing
        // values are updated in place.
        if(values.length == 0) {
            // create new array
            values = new ParameterValue[parametersAmount];
            for(int i = 0; i < values.length; ++i) {
                values[i] = new ParameterValue();
            }
        }

        for (int i = 0; i < parametersAmount; ++i) {
            EditText valueEdit = this.valuesEditTextFields.get(i);
            String text = valueEdit.getText().toString();
            // An empty numeric field is treated as a parse failure, so strict mode rejects it and
            // lenient mode stores null.
            if (this.category.getParametersDescriptor()[i].getParameterType() == ParameterType.NUMBER) {
                try {
                    if (text.equals(""))
                        throw new IllegalArgumentException();
                    Double value = GeneralUtils.parseDoubleWithLocale(text);
                    values[i].setValue(value);
                } catch (Exception e) {
                    // In strict mode the first bad field is painted with the bad-input colour and
                    // the loop stops there with an exception. Fields after it are not read, and
                    // the date is not updated.
                    if (strict) {
                        valueEdit.setBackgroundColor(Color.parseColor(GeneralUtils.getColorResourceByName("record_editor_bad_input", this)));
                        throw new IllegalArgumentException();
                    } else {
                        values[i].setValue(null);
                    }
                }
            } else if (this.category.getParametersDescriptor()[i].getParameterType() == ParameterType.TEXT) {
                // Text parameters take the raw text, and an empty string is kept as it is.
                values[i].setValue(text);
            }
        }
        this.record.setParametersValues(values);

        // get date and time
        long dateInMillis = this.datePicker.getDate();
        long timeInMillis = this.timePicker.getTime();
        GregorianCalendar dateCal = new GregorianCalendar();
        dateCal.setTimeInMillis(dateInMillis);
        GregorianCalendar timeCal = new GregorianCalendar();
        timeCal.setTimeInMillis(timeInMillis);
        dateCal.add(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY) );        // add hours
        dateCal.add(Calendar.MINUTE, timeCal.get(Calendar.MINUTE) );    // add minutes
        Date combinedDate = dateCal.getTime();
        this.record.setCreateDate(combinedDate);
    }

    /**
     * The activity closes only after a clean comparison. Otherwise the warning or bad-input dialog
     * stays up.
     */
    @Override public void onBackPressed() {
        if( backButtonPressed() ) { // request action for back key
           NavUtils.navigateUpFromSameTask(this); // exit this activity
        }
    }

    // =============== dialogs =========================================

    private void showDialogBadInput() {
        // GeneralDialogFragment reads resource ids from these argument keys. This dialog sets only
        // a neutral button.
        Bundle data = new Bundle();
        data.putInt("messageId", R.string.record_editor_bad_input_message);
        data.putInt("neutralButtonId", R.string.record_editor_bad_input_ok_btn);
        DialogFragment dialog = new GeneralDialogFragment();
        dialog.setArguments(data);
        dialog.show(getSupportFragmentManager(), BAD_INPUT_DIALOG);

        // Voice results are sent to the dialog while it is shown. Recognition is restarted, if
        // voice mode is on, with a new recognizer so listening continues.
        focusEdit = dialog;
        initSpeachRecognition();
    }

    private void showDialogUnsavedDataWarning() {
        Bundle data = new Bundle();
        data.putInt("messageId", R.string.record_editor_unsaved_data_warning_message);
        // This dialog has positive and negative buttons, meaning discard and stay.
        data.putInt("positiveButtonId", R.string.record_editor_unsaved_data_warning_positive_btn);
        data.putInt("negativeButtonId", R.string.record_editor_unsaved_data_warning_negative_btn);
        DialogFragment dialog = new GeneralDialogFragment();
        dialog.setArguments(data);
        dialog.show(getSupportFragmentManager(), UNSAVED_DATA_WARNING_DIALOG);

        focusEdit = dialog;
        initSpeachRecognition();
    }

    // ============== perform dialog button's actions ===================


    @Override public void onDialogPositiveClick(DialogFragment dialog,
                                                Object... params) {
        // Positive on the unsaved-data warning closes the screen without saving.
        switch (dialog.getTag()) {
            case UNSAVED_DATA_WARNING_DIALOG:
                // user agree to loose last changes and return to caller
                finish();
                break;
            default:
                break;
        }
        // Every dialog callback clears the voice target, so later voice results go nowhere until a
        // field is focused again.
        focusEdit = null;
        focusEditNum = -1;
    }

    @Override public void onDialogNegativeClick(DialogFragment dialog,
                                                Object... params) {
        switch (dialog.getTag()) {
            case UNSAVED_DATA_WARNING_DIALOG:
                // user does not agree to loose last changes and do nothing
                break;

            default:
                break;
        }
        focusEdit = null;
        focusEditNum = -1;
    }

    @Override public void onDialogNeutralClick(DialogFragment dialog,
                                               Object... params) {
        switch (dialog.getTag()) {
            case BAD_INPUT_DIALOG:
                //user acknowledged that needs to correct input
                break;

            default:
                break;
        }
        focusEdit = null;
        focusEditNum = -1;
    }


    /**
     * Recognition callbacks keep listening going in a loop: each error or result either handles a
     * command or passes on text, then starts listening again.
     */
    class listener implements RecognitionListener
    {
        public void onReadyForSpeech(Bundle params)
        {
        }
        public void onBeginningOfSpeech()
        {
        }
        public void onRmsChanged(float rmsdB)
        {
        }
        public void onBufferReceived(byte[] buffer)
        {
        }
        public void onEndOfSpeech()
        {
        }
        public void onError(int error)
        {
            Log.i(TAG,  "onError: err="  + error);
            // A no-match or timeout just restarts listening, so voice mode stays active during
            // silence.
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                sr.stopListening();
                speak();
            }

            // A client error replaces the recognizer with a new one carrying a new listener, then
            // listens again.
            if (error == SpeechRecognizer.ERROR_CLIENT) {
                sr.destroy();
                sr = null;
                sr = SpeechRecognizer.createSpeechRecognizer(RecordEditor.this);
                sr.setRecognitionListener(new listener());
                speak();
            }
        }
        /**
         * Each candidate phrase is first checked against the save, cancel and next stop-word
         * arrays, and the first match acts at once. Only if none matches is the top candidate used
         * as input.
         */
        public void onResults(Bundle results)
        {

            Log.i(TAG, "onResults");
            String str = new String();

            ArrayList data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            for (int i = 0; i < data.size(); i++)
            {
                // Saving from voice reads the fields strictly, the same as the menu action.
                if (isStopWord((String) data.get(i), R.array.record_editor_voice_stopwords_save)) {
                    save();
                    return;
                }

                if (isStopWord((String) data.get(i), R.array.record_editor_voice_stopwords_cancel)) {
                    // Cancel runs the same check as the Back key, so unsaved edits raise the
                    // warning dialog.
                    onBackPressed();
                    return;
                }

                // "Next" moves focus cyclically. From field 2 of 3, the index becomes (2+1)%3 = 0.
                // With no focus (-1), it becomes 0, the first field.
                if (isStopWord((String) data.get(i), R.array.record_editor_voice_stopwords_next)) {
                    int count = valuesEditTextFields.size();
                    focusEditNum = (focusEditNum + 1) % count;
                    focusEdit = valuesEditTextFields.get(focusEditNum);
                    ((EditText) focusEdit).requestFocus();
                    sr.stopListening();
                    speak();
                    return;
                }
                str += (String) data.get(i) + "; ";
            }

            Log.i(TAG,  "Results: " + str);

            // Only the first candidate, the recognizer's top result, is used as field text or
            // matched against button labels.
            if (!data.isEmpty() && focusEdit != null) {
                // send data to focus edit
                if (focusEdit instanceof EditText && focusEditNum > -1) {
                    if (category.getParametersDescriptor()[focusEditNum].getParameterType() == ParameterType.NUMBER) {

                        // Spaces are removed and a spoken '.' becomes the locale's decimal
                        // separator, so "12.5" becomes "12,5" where the comma is the separator.
                        String val = data.get(0).toString().replace(" ", "");

                        DecimalFormatSymbols sym = new DecimalFormatSymbols();
                        char dSeparator = sym.getDecimalSeparator();
                        if ('.' != dSeparator) {
                            val = val.replace('.', dSeparator);
                        }

                        try {
                            DecimalFormat format = new DecimalFormat();
                            Number number = format.parse(val);
                            String val1 = format.format(number);

                            // Text is accepted only if formatting the parsed number gives back the
                            // same string. In an English locale "12.5" passes, but "12.50" formats
                            // as "12.5" and is ignored, leaving the field and focus unchanged.
                            if (val1.equals(val)) {
                                ((EditText) focusEdit).setText(val);
                                int count = valuesEditTextFields.size();
                                // After a value is filled in, focus moves to the next field,
                                // wrapping around. With a single field, focus stays where it is.
                                if (count > 1) {
                                    focusEditNum = (focusEditNum + 1) % count;
                                    focusEdit = valuesEditTextFields.get(focusEditNum);
                                    ((EditText) focusEdit).requestFocus();
                                }

                            }

                        } catch (ParseException e1) {
                            Log.e(TAG, "parsing err: " + val + " " +  e1.getMessage());
                        }
                    } else {
                        ((EditText)focusEdit).setText((CharSequence) data.get(0));

                        int count = valuesEditTextFields.size();
                        if (count > 1) {
                            focusEditNum = (focusEditNum + 1) % count;
                            focusEdit = valuesEditTextFields.get(focusEditNum);
                            ((EditText) focusEdit).requestFocus();
                        }
                    }
                }

                // Spoken text is compared, ignoring case, with each button's label, and a matching
                // button is clicked.
                if (focusEdit instanceof GeneralDialogFragment) {
                    GeneralDialogFragment dialog = (GeneralDialogFragment) focusEdit;

                    String positiveButtonText = (String) ((AlertDialog)dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText();
                    String negativeButtonText = (String) ((AlertDialog)dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText();
                    String neutralButtonText = (String) ((AlertDialog)dialog.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).getText();

                    String val = data.get(0).toString();
                    if (val.compareToIgnoreCase(positiveButtonText) == 0) {
                        ((AlertDialog)dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }

                    if (val.compareToIgnoreCase(negativeButtonText) == 0) {
                        ((AlertDialog)dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                    }


                    if (val.compareToIgnoreCase(neutralButtonText) == 0) {
                        ((AlertDialog)dialog.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
                    }

                }
            }

            // Listening restarts after every result that was not a stop word.
            sr.stopListening();
            speak();

        }

        /**
         * Returns true when the text equals, ignoring case, any entry of the given string-array
         * resource.
         */
        private boolean isStopWord(String text, int stop_id) {
            String[] stopwordsValues = getResources().getStringArray(stop_id);

            for (String stopwordsValue : stopwordsValues) {
                if (stopwordsValue.compareToIgnoreCase(text) == 0) {
                    return true;
                }
            }

            return false;
        }

        public void onPartialResults(Bundle partialResults)
        {
            // Partial results are only logged and do not change any field.
            Log.i(TAG, "onPartialResults");
        }

        public void onEvent(int eventType, Bundle params)
        {
            Log.i(TAG, "onEvent");
        }
    }
}
