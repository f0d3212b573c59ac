/*
 * Exercises the category management screen on a 411 by 2000 dp screen configuration. Unchecking a
 * system category marks it inactive and shortens the home list. Deleting a user category asks for
 * confirmation and then removes its descriptor and data rows. The add and edit controls start
 * CategoryEditor, and only edit sends the category along.
 */
package com.galtania.healthdiary;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.ParameterType;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.db.DatabaseWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class CategoriesManagementTest {

    @Test
    public void uncheckingASystemCategoryHidesItsCardAtHome() throws Exception {
        CategoriesManagement management = Robolectric.buildActivity(CategoriesManagement.class).setup().get();
        CheckBox sugar = management.findViewById(R.id.checkbox_category_name_blood_sugar);
        // System categories start checked, so a single click turns blood sugar off and stores it
        // as inactive.
        assertEquals(true, sugar.isChecked());
        sugar.performClick();

        assertFalse(Diary.category("category_name_blood_sugar").isActiveCategory());
        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        // The count is read from a freshly built home screen, so it reflects the stored flag: four
        // items are expected once blood sugar is hidden.
        assertEquals(1 + 3, ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void deletingAUserCategoryAsksFirstThenRemovesItWithAllItsData() throws Exception {
        SQLiteDatabase db = Diary.open();
        ParameterDescriptor hours = new ParameterDescriptor(null, null, "Hours", "h", null, ParameterType.NUMBER, 1,
                null, null, null, null, null);
        // Sleep is saved with one descriptor and one record holding the single value 7.5, so a
        // full delete removes one row from each of these tables.
        new DatabaseWriter(db).persistCategory(new Category(null, "Sleep", "%1$", new ParameterDescriptor[]{hours},
                new ParameterRecord[]{new ParameterRecord(null, null, new Date(),
                        new ParameterValue[]{new ParameterValue(null, null, null, 7.5)})}, false, true));
        db.close();
        // The descriptor count is taken after the insert, so "descriptors - 1" later measures only
        // the removal of Sleep's descriptor.
        int descriptors = Diary.count("parameters");

        CategoriesManagement management = Robolectric.buildActivity(CategoriesManagement.class).setup().get();
        ViewGroup rows = management.findViewById(R.id.linLayoutUserCategories);
        View row = rows.getChildAt(0);
        assertEquals("Sleep", ((TextView) row.findViewById(R.id.label_category_name)).getText().toString());

        ((ViewGroup) row).getChildAt(3).performClick();
        // The click on the row's fourth child posts the confirmation fragment, and idling lets it
        // show so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) management.getSupportFragmentManager()
                .findFragmentByTag("confirmDeleteCategoryDialog")).getDialog();
        assertEquals("Delete the category Sleep with all its records?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Cancelling must leave both the row and all six stored categories in place.
        confirm.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getChildCount());
        assertEquals(6, Diary.count("categories"));

        ((ViewGroup) row).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ((DialogFragment) management.getSupportFragmentManager()
                .findFragmentByTag("confirmDeleteCategoryDialog")).getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Once confirmed, the row disappears and the category count drops from 6 to 5. One row
        // each remains in the record and value tables.
        assertEquals(0, rows.getChildCount());
        assertEquals(5, Diary.count("categories"));
        assertEquals(descriptors - 1, Diary.count("parameters"));
        assertEquals(1, Diary.count("parameters_records"));
        assertEquals(1, Diary.count("parameters_values"));
    }

    @Test
    public void addAndEditOpenTheCategoryEditor() throws Exception {
        SQLiteDatabase db = Diary.open();
        new DatabaseWriter(db).persistCategory(new Category(null, "Mood", "%1$", new ParameterDescriptor[0], null, false, true));
        db.close();
        CategoriesManagement management = Robolectric.buildActivity(CategoriesManagement.class).setup().get();

        // Called directly with a null View, as the add button's click would do. A new category
        // carries no CATEGORIES_MESSAGE extra.
        management.addCategory(null);
        Intent add = shadowOf(management).getNextStartedActivity();
        assertEquals(CategoryEditor.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra(CategoriesManagement.CATEGORIES_MESSAGE));

        // The row's buttons get fresh ids when the row is made: edit is its third view.
        ((ViewGroup) ((ViewGroup) management.findViewById(R.id.linLayoutUserCategories)).getChildAt(0))
                .getChildAt(2).performClick();
        // Editing sends the stored Mood category as a Parcelable under CATEGORIES_MESSAGE.
        Category edited = shadowOf(management).getNextStartedActivity().getParcelableExtra(CategoriesManagement.CATEGORIES_MESSAGE);
        assertEquals("Mood", edited.getName());
    }
}
