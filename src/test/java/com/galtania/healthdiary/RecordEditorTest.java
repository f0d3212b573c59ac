/*
 * Exercises the record editor as the category details screen opens it, either for a new record or
 * to edit the newest one, and checks through Diary what reaches the database. open builds
 * CategoryDetails for a category found by stored name, triggers add or the edit context action,
 * and builds the editor from the intent that screen started; it idles the main looper after each
 * screen is built. Tests cover saving, the previous record shown above the fields, refusal of a
 * malformed number, the date and time pickers, in-place edits with the leaving warning, and voice
 * input driven through Robolectric's speech recognizer shadow.
 */
package com.galtania.healthdiary;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galtania.healthdiary.dataobject.ParameterRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class RecordEditorTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the editor from the category's details: add, or edit of its newest record. */
    private static RecordEditor open(String categoryName, boolean editNewest) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryDetails.class)
                .putExtra("com.galtania.healthdiary.categoryid", Diary.category(categoryName).getId());
        CategoryDetails details = Robolectric.buildActivity(CategoryDetails.class, intent).setup().get();
        // Idling lets the details list bind its records, so child 0, the newest record, can be
        // clicked.
        idle();
        if (editNewest) {
            ((ViewGroup) details.findViewById(R.id.recycler_view)).getChildAt(0)
                    .findViewById(R.id.card_view_options_button).performClick();
            // The options button opens a context menu; the edit item is passed straight to
            // onContextItemSelected rather than clicked.
            details.onContextItemSelected(new RoboMenuItem(R.id.action_edit));
        } else {
            // On the details screen this handler starts the editor for a new record.
            details.addParameterDescriptor(null);
        }
        RecordEditor editor = Robolectric.buildActivity(RecordEditor.class, shadowOf(details).getNextStartedActivity())
                .setup().get();
        idle();
        return editor;
    }

    private static EditText field(RecordEditor editor, int index) {
        ViewGroup fields = editor.findViewById(R.id.linear_layout_input_fields);
        // Each input row is a child of the fields container, with its EditText inside, in
        // descriptor order.
        return fields.getChildAt(index).findViewById(R.id.text_dialog_input);
    }

    private static void save(RecordEditor editor) {
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
    }

    @Test
    public void aNewRecordIsSavedAndShownInTheCategory() throws Exception {
        RecordEditor editor = open("category_name_pressure", false);
        // The no-old-data notice is visible because the category has no records yet.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.no_old_data).getVisibility());
        ViewGroup fields = editor.findViewById(R.id.linear_layout_input_fields);
        // Each field's hint joins the parameter name and its units with a comma.
        assertEquals("Systolic, mmHg", ((TextInputLayout) fields.getChildAt(0)).getHint().toString());

        field(editor, 0).setText("125");
        field(editor, 1).setText("82");
        field(editor, 2).setText("71");
        save(editor);
        // A second save after the first adds no record: only one is found below.
        save(editor);

        ParameterRecord[] records = Diary.category("category_name_pressure").getParametersRecords();
        assertEquals(1, records.length);
        assertEquals(Arrays.asList(125.0, 82.0, 71.0), Diary.values(records[0]));
        Intent up = shadowOf(editor).getNextStartedActivity();
        assertEquals(CategoryDetails.class.getName(), up.getComponent().getClassName());
        CategoryDetails details = Robolectric.buildActivity(CategoryDetails.class, up).setup().get();
        assertEquals(1, ((ViewGroup) details.findViewById(R.id.recycler_view)).getChildCount());
    }

    @Test
    public void thePreviousRecordIsShownAndABadNumberIsRefused() throws Exception {
        Diary.addRecord("category_name_weight", Diary.daysAgo(1), 70.0);
        RecordEditor editor = open("category_name_weight", false);
        ViewGroup old = editor.findViewById(R.id.container_for_old_values);
        // The previous record's value and units sit in the first two children of the old-values
        // container.
        assertEquals("70.0 kg", ((TextView) old.getChildAt(0)).getText() + " " + ((TextView) old.getChildAt(1)).getText());

        // "7O" ends in a letter O, so it is refused: the field is highlighted, the bad-input
        // dialog is shown, and the record added earlier stays the only one.
        field(editor, 0).setText("7O");
        save(editor);
        assertTrue(field(editor, 0).getBackground() instanceof ColorDrawable);
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("badInputDialog"));
        assertEquals(1, Diary.category("category_name_weight").getParametersRecords().length);
    }

    @Test
    public void thePickedDateAndTimeMakeTheRecordsTime() throws Exception {
        RecordEditor editor = open("category_name_weight", false);
        field(editor, 0).setText("70");
        editor.findViewById(R.id.service_date_edit_text).performClick();
        idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picker months are zero-based, as in the GregorianCalendar below, so both name the same
        // day.
        datePicker.updateDate(2026, 0, 5);
        datePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.service_time_edit_text).performClick();
        idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 30);
        timePicker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1/5/26", ((TextView) editor.findViewById(R.id.service_date_edit_text)).getText().toString());
        save(editor);

        Date saved = Diary.category("category_name_weight").getParametersRecords()[0].getCreateDate();
        // The saved time is exactly the picked date at the picked hour and minute, with zero
        // seconds.
        assertEquals(new GregorianCalendar(2026, 0, 5, 7, 30).getTime(), saved);
    }

    @Test
    public void editingChangesTheRecordInPlaceAndLeavingWarnsOnlyAfterChanges() throws Exception {
        Date when = new GregorianCalendar(2026, 5, 1, 9, 15).getTime();
        Diary.addRecord("category_name_weight", when, 70.25);
        long id = Diary.category("category_name_weight").getParametersRecords()[0].getId();

        RecordEditor unchanged = open("category_name_weight", true);
        // 70.25 is shown with one decimal as 70.3.
        assertEquals("70.3", field(unchanged, 0).getText().toString());
        unchanged.onBackPressed();
        assertEquals(CategoryDetails.class.getName(), shadowOf(unchanged).getNextStartedActivity().getComponent().getClassName());

        RecordEditor editor = open("category_name_weight", true);
        field(editor, 0).setText("69.5");
        editor.onBackPressed();
        idle();
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("unsavedDataWarningDialog"));
        save(editor);

        ParameterRecord[] records = Diary.category("category_name_weight").getParametersRecords();
        assertEquals(1, records.length);
        // Saving an edit updates the same row: its id and creation time are kept, and only the
        // value changes.
        assertEquals(id, (long) records[0].getId());
        assertEquals(when, records[0].getCreateDate());
        assertEquals(69.5, (Double) records[0].getParametersValues()[0].getValue(), 1e-9);
    }

    private static void speak(String... phrases) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        // The results go to the recognizer the editor created last, and idling lets the editor act
        // on them.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        idle();
    }

    @Test
    public void voiceFillsTheFocusedFieldsAndAStopWordSaves() throws Exception {
        RecordEditor editor = open("category_name_pressure", false);
        // The mic button is the second child of the date field's great-grandparent; clicking it
        // creates a recognizer that stays alive until the next click.
        View mic = ((ViewGroup) editor.findViewById(R.id.service_date_edit_text).getParent().getParent().getParent()).getChildAt(1);
        mic.performClick();
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        field(editor, 0).requestFocus();

        // Each spoken number fills the focused field and moves focus to the next one.
        speak("121");
        speak("79");
        assertEquals("121", field(editor, 0).getText().toString());
        assertEquals("79", field(editor, 1).getText().toString());
        assertTrue(field(editor, 2).hasFocus());
        // "Next" moves focus without typing, here from the last field round to the first.
        speak("Next");
        assertTrue(field(editor, 0).hasFocus());
        // Saving with the third field still empty raises the bad-input dialog, and "OK" closes it.
        speak("Save");
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("badInputDialog"));
        speak("OK");
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("badInputDialog"));

        field(editor, 2).requestFocus();
        speak("66");
        // The lowercase "save" works too, and stores the three values in field order.
        speak("save");
        assertEquals(Arrays.asList(121.0, 79.0, 66.0),
                Diary.values(Diary.category("category_name_pressure").getParametersRecords()[0]));

        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A second mic click destroys the recognizer that the first click made.
        mic.performClick();
        assertTrue(shadowOf(recognizer).isDestroyed());
    }
}
