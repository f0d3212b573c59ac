/*
 * Checks the profile editor that the home screen opens by a long press on its backdrop. Saving
 * writes the profile, a weight record and the chart-style preference, and both the home screen and
 * a reopened editor show them. Other tests cover live unit conversion of typed values, refusal of
 * a malformed number, the unsaved-changes warning and its two buttons, the birth date picker,
 * choosing an avatar through a chooser result, and a UserInfo round trip through a Parcel.
 * storedUser builds a new DatabaseReader on each call, so checks read the database rather than the
 * editor's copy.
 */
package com.galtania.healthdiary;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.design.widget.CollapsingToolbarLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galtania.healthdiary.dataobject.UserInfo;
import com.galtania.healthdiary.dataobject.units.AmountOfSubstanceConcentrationCholesterol;
import com.galtania.healthdiary.db.DatabaseReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditPersonalDataTest {

    /** Opens the editor the way the home screen does, with the stored profile. */
    private static EditPersonalDataActivity openEditor() {
        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        home.findViewById(R.id.backdrop).performLongClick();
        // The long press starts the editor with an intent that carries the stored profile, and the
        // editor is built from that same intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(EditPersonalDataActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.support.v7.app.AlertDialog dialog(EditPersonalDataActivity editor, String tag) {
        // The tagged fragment's dialog is a support AlertDialog, which gives the test its positive
        // and negative buttons to click.
        return (android.support.v7.app.AlertDialog)
                ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static UserInfo storedUser() throws Exception {
        return new DatabaseReader(Diary.open()).readUserInfo();
    }

    @Test
    public void savedProfileIsStoredAndShownOnTheHomeScreen() throws Exception {
        EditPersonalDataActivity editor = openEditor();
        type(editor, R.id.text_dialog_name, "Ann");
        type(editor, R.id.text_dialog_surname, "Lee");
        type(editor, R.id.text_dialog_height, "172");
        type(editor, R.id.text_dialog_weight, "64.5");
        // Cholesterol in mg/dL and the smooth chart style are chosen by clicking their radio
        // buttons, as a user would.
        editor.findViewById(R.id.radio_cholesterol_mg_per_dl).performClick();
        editor.findViewById(R.id.personal_data_chart_smooth).performClick();
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Save is clicked twice, and the next line checks that only one weight record results.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(1, Diary.category("category_name_weight").getParametersRecords().length);

        UserInfo user = storedUser();
        assertEquals("Ann", user.getName());
        assertEquals(172.0, (Double) user.getHeightValue().getValue(), 1e-9);
        assertEquals(64.5, (Double) user.getWeightValue().getValue(), 1e-9);
        assertEquals(new AmountOfSubstanceConcentrationCholesterol("MILLIGRAM_PER_DECILITER"),
                user.getCholesterolDescriptor().getUnitsClass());
        // The smooth chart choice is stored as 1 under "chart_style" in the "Settings"
        // preferences.
        assertEquals(1, editor.getSharedPreferences("Settings", 0).getInt("chart_style", 0));
        assertEquals(healthdiary.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        assertEquals("64.5 kg", text(home, R.id.weight_text));
        // The home screen shows height with two decimals and weight as typed.
        assertEquals("172.00 cm", text(home, R.id.height_text));
        assertEquals("Ann Lee", ((CollapsingToolbarLayout) home.findViewById(R.id.collapsing_toolbar)).getTitle().toString());

        EditPersonalDataActivity reopened = openEditor();
        assertEquals("Lee", text(reopened, R.id.text_dialog_surname));
        assertEquals("64.5", text(reopened, R.id.text_dialog_weight));
        assertTrue(((RadioButton) reopened.findViewById(R.id.radio_cholesterol_mg_per_dl)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.personal_data_chart_smooth)).isChecked());
    }

    @Test
    public void switchingUnitsConvertsTheTypedValueAndItsRounding() {
        EditPersonalDataActivity editor = openEditor();
        type(editor, R.id.text_dialog_height, "180");
        type(editor, R.id.text_dialog_weight, "75");

        editor.findViewById(R.id.radio_foot).performClick();
        // 180 cm shows as whole feet and inches; switching back converts that rounded value, 71
        // inches × 2.54 = 180.34 cm, not the 180 first typed.
        assertEquals("5' 11\"", text(editor, R.id.text_dialog_height));
        editor.findViewById(R.id.radio_centimetre).performClick();
        assertEquals("180.34", text(editor, R.id.text_dialog_height));

        editor.findViewById(R.id.radio_pound).performClick();
        // 75 kg ÷ 0.45359237 is 165.35 lb, shown with one decimal as 165.3.
        assertEquals("165.3", text(editor, R.id.text_dialog_weight));
    }

    @Test
    public void aBadNumberIsHighlightedAndNothingIsSaved() throws Exception {
        EditPersonalDataActivity editor = openEditor();
        type(editor, R.id.text_dialog_name, "Bob");
        // "7o" ends in a letter, so it is not a number.
        type(editor, R.id.text_dialog_weight, "7o");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();

        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("badInputDialog"));
        assertTrue(editor.findViewById(R.id.text_dialog_weight).getBackground() instanceof ColorDrawable);
        // The valid name was not stored either: one bad field stops the whole save.
        assertEquals("", storedUser().getName());
        assertNull(storedUser().getWeightValue());
    }

    @Test
    public void leavingWarnsOnlyAboutUnsavedChanges() {
        EditPersonalDataActivity unchanged = openEditor();
        // With nothing changed, back goes straight to the home screen with no dialog.
        unchanged.onBackPressed();
        assertEquals(healthdiary.class.getName(), shadowOf(unchanged).getNextStartedActivity().getComponent().getClassName());

        EditPersonalDataActivity changed = openEditor();
        type(changed, R.id.text_dialog_surname, "Smith");
        changed.onBackPressed();
        idle();
        // The negative button closes the warning and keeps the editor open.
        dialog(changed, "unsavedDataWarningDialog").getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(changed.isFinishing());
        changed.onBackPressed();
        idle();
        // The positive button leaves without saving: the editor finishes and starts no other
        // screen.
        dialog(changed, "unsavedDataWarningDialog").getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(changed.isFinishing());
        assertNull(shadowOf(changed).getNextStartedActivity());
    }

    @Test
    public void birthdateComesFromThePicker() {
        EditPersonalDataActivity editor = openEditor();
        editor.findViewById(R.id.text_dialog_birthdate).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so index 4 is the fifth month; the field shows
        // the picked date in long form.
        picker.updateDate(1990, 4, 15);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("May 15, 1990", text(editor, R.id.text_dialog_birthdate));
    }

    @Test
    public void aPickedPictureBecomesTheAvatar() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 4×4 PNG is written so that the editor has a decodable image file to load.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EditPersonalDataActivity editor = openEditor();
        editor.findViewById(R.id.backdrop).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // The chooser result hands back a file Uri; the stored avatar is that file's path, not the
        // Uri string.
        shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertNotNull(((ImageView) editor.findViewById(R.id.backdrop)).getDrawable());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(picture.getPath(), storedUser().getAvatarURI());
    }

    @Test
    public void theProfileTravelsWholeInAParcel() throws Exception {
        UserInfo user = storedUser();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(user, 0);
        // The read must start from position 0, because writing leaves the position at the end of
        // the data.
        parcel.setDataPosition(0);
        UserInfo copy = parcel.readParcelable(UserInfo.class.getClassLoader());
        assertEquals(user, copy);
        // The units class is compared as well as equals.
        assertEquals(user.getHeightDescriptor().getUnitsClass(), copy.getHeightDescriptor().getUnitsClass());
    }
}
