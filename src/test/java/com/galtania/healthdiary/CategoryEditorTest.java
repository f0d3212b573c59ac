/*
 * Drives the category editor through Robolectric the way a user reaches it from the categories
 * screen. It then checks the stored result through Diary and through the screens that read it.
 * Each test opens the editor with openEditor, types into cards found by card and saves with save;
 * card and save both idle the main looper, so posted RecyclerView layout and dialog work has run
 * before the views are checked. The tests cover the placeholder template kept in step with the
 * cards, highlighting of bad input, names shared between a lone parameter and its category, and
 * the warning on leaving with unsaved edits.
 */
package com.galtania.healthdiary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The very tall screen lets every card these tests create be laid out at once, so
 * findViewByPosition and getChildAt find them instead of returning null for off-screen items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class CategoryEditorTest {

    /** Opens the editor from the categories screen: add, or edit of its first user category. */
    private static CategoryEditor openEditor(boolean edit) {
        CategoriesManagement management = Robolectric.buildActivity(CategoriesManagement.class).setup().get();
        // Edit clicks the third child of the first row in the user categories list, so a user
        // category must already exist; add goes through the screen's own add handler with a null
        // view.
        if (edit) {
            ((ViewGroup) ((ViewGroup) management.findViewById(R.id.linLayoutUserCategories)).getChildAt(0))
                    .getChildAt(2).performClick();
        } else {
            management.addCategory(null);
        }
        // The editor is built from the intent the categories screen started, so it gets the extras
        // that screen put in.
        Intent intent = shadowOf(management).getNextStartedActivity();
        return Robolectric.buildActivity(CategoryEditor.class, intent).setup().get();
    }

    private static View card(CategoryEditor editor, int position) {
        // Idling first runs the pending RecyclerView layout, so a card just added through
        // addParameterDescriptor is attached when looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = editor.findViewById(R.id.recycler_view);
        return cards.getLayoutManager().findViewByPosition(position);
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private static String template(CategoryEditor editor) {
        return ((TextView) editor.findViewById(R.id.text_dialog_template)).getText().toString();
    }

    private static void deleteCard(CategoryEditor editor, int position) {
        // The first child of the card's inner layout is the control this test clicks to remove the
        // card; the template is renumbered after it.
        ViewGroup inner = (ViewGroup) ((ViewGroup) card(editor, position)).getChildAt(0);
        inner.getChildAt(0).performClick();
    }

    private static void save(CategoryEditor editor) {
        // Idling after the menu click lets the editor commit any dialog fragment and start the
        // next screen before the test looks.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewCategoryIsSavedWithItsParametersAndShownEverywhere() throws Exception {
        CategoryEditor editor = openEditor(false);
        // A new editor starts with one card, so the template holds one placeholder; each added
        // card appends a comma and the next number.
        assertEquals("%1$", template(editor));
        type(editor.getWindow().getDecorView(), R.id.text_dialog_category_name, "Sleep");
        type(card(editor, 0), R.id.text_dialog_parameter_name, "Hours");
        type(card(editor, 0), R.id.text_dialog_units, "h");
        editor.addParameterDescriptor(null);
        assertEquals("%1$,%2$", template(editor));
        type(card(editor, 1), R.id.text_dialog_parameter_name, "Dreams");
        ((Spinner) card(editor, 1).findViewById(R.id.spinner_parameter_type)).setSelection(1);
        // Idling delivers the spinner's selection of its second entry, which hides the number-only
        // fields; saving then stores that parameter as TEXT.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, card(editor, 1).findViewById(R.id.container_number_fields).getVisibility());
        save(editor);

        Category sleep = Diary.category("Sleep");
        assertEquals("%1$,%2$", sleep.getParametersTemplate());
        ParameterDescriptor[] parameters = sleep.getParametersDescriptor();
        assertEquals("Hours", parameters[0].getName());
        assertEquals("h", parameters[0].getUnitsName());
        assertEquals(ParameterType.TEXT, parameters[1].getParameterType());

        // A successful save starts the categories screen; building it from that same intent checks
        // that the new category is the first user row.
        Intent up = shadowOf(editor).getNextStartedActivity();
        assertEquals(CategoriesManagement.class.getName(), up.getComponent().getClassName());
        Activity management = Robolectric.buildActivity(CategoriesManagement.class, up).setup().get();
        View row = ((ViewGroup) management.findViewById(R.id.linLayoutUserCategories)).getChildAt(0);
        assertEquals("Sleep", ((TextView) row.findViewById(R.id.label_category_name)).getText().toString());
        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        // The home list has one leading child before its cards, so one plus the four system cards
        // plus the new one gives six.
        assertEquals(1 + 5, ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void cardsRenumberTheTemplateAndStopAtNine() {
        CategoryEditor editor = openEditor(false);
        editor.addParameterDescriptor(null);
        editor.addParameterDescriptor(null);
        assertEquals("%1$,%2$,%3$", template(editor));
        // Removing the first of three cards renumbers the rest: the template becomes "%1$,%2$",
        // not "%2$,%3$".
        deleteCard(editor, 0);
        assertEquals("%1$,%2$", template(editor));
        editor.addParameterDescriptor(null);
        // Removing a middle card likewise leaves a two-placeholder template with no gap.
        deleteCard(editor, 1);
        assertEquals("%1$,%2$", template(editor));

        // Starting from two cards, ten more adds would give twelve, yet the template stops at nine
        // placeholders.
        for (int i = 0; i < 10; i++) {
            editor.addParameterDescriptor(null);
        }
        assertEquals("%1$,%2$,%3$,%4$,%5$,%6$,%7$,%8$,%9$", template(editor));
    }

    @Test
    public void badInputIsHighlightedAndNothingIsSaved() throws Exception {
        CategoryEditor editor = openEditor(false);
        View screen = editor.getWindow().getDecorView();
        // An empty template fails the check first; the field's background becomes a ColorDrawable
        // as the highlight, and the bad-input dialog is shown.
        type(screen, R.id.text_dialog_template, "");
        type(card(editor, 0), R.id.text_dialog_parameter_name, "Steps");
        save(editor);
        assertTrue(editor.findViewById(R.id.text_dialog_template).getBackground() instanceof ColorDrawable);
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("badInputDialog"));

        // With the template set to two placeholders and a second card added, this save fails on
        // the empty category name, and the next one, with a name, fails on the second card's empty
        // parameter name.
        type(screen, R.id.text_dialog_template, "%1$,%2$");
        editor.addParameterDescriptor(null);
        save(editor);
        assertTrue(editor.findViewById(R.id.text_dialog_category_name).getBackground() instanceof ColorDrawable);

        type(screen, R.id.text_dialog_category_name, "Walks");
        save(editor);
        assertTrue(card(editor, 1).findViewById(R.id.text_dialog_parameter_name).getBackground() instanceof ColorDrawable);
        // Five rows is what the categories table holds before any save, so no failed attempt wrote
        // a category, and no screen was started.
        assertEquals(5, Diary.count("categories"));
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void aSingleParameterAndTheCategoryLendEachOtherTheirName() throws Exception {
        CategoryEditor editor = openEditor(false);
        // With one card named and no category name, the category takes the parameter's name; the
        // second case runs the other way.
        type(card(editor, 0), R.id.text_dialog_parameter_name, "Steps");
        save(editor);
        assertEquals("Steps", Diary.category("Steps").getParametersDescriptor()[0].getName());

        editor = openEditor(false);
        type(editor.getWindow().getDecorView(), R.id.text_dialog_category_name, "Water");
        save(editor);
        assertEquals("Water", Diary.category("Water").getParametersDescriptor()[0].getName());
    }

    @Test
    public void editingUpdatesTheCategoryAndLeavingWithChangesWarns() throws Exception {
        CategoryEditor add = openEditor(false);
        type(card(add, 0), R.id.text_dialog_parameter_name, "Steps");
        save(add);

        // Edit mode reloads the saved category, so its parameter name is back in the first card.
        CategoryEditor editor = openEditor(true);
        assertEquals("Steps", ((TextView) card(editor, 0).findViewById(R.id.text_dialog_parameter_name)).getText().toString());
        // With nothing changed, back goes straight to the categories screen.
        editor.onBackPressed();
        assertEquals(CategoriesManagement.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        editor = openEditor(true);
        type(card(editor, 0), R.id.text_dialog_units, "steps");
        // With the units changed, back shows the unsaved-data dialog instead; saving from there
        // still writes the new units.
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("unsavedDataWarningDialog"));
        save(editor);
        assertEquals("steps", Diary.category("Steps").getParametersDescriptor()[0].getUnitsName());

        // The leaving check compares categories; a missing array counts as an empty one.
        Category blank = new Category();
        assertEquals(blank, new Category());
        assertEquals(blank.hashCode(), new Category(blank).hashCode());
    }
}
