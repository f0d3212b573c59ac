/*
 * Opens the category details screen with a category id, the way a home card does. It checks the
 * record cards, the time chart and its range tabs, deleting a record from its context menu,
 * tab-separated export shared through a content Uri, and the intents that open RecordEditor.
 * Records are added through the Diary helpers before each screen is built, so the screen finds
 * them when it loads. The helpers reach views by position: the value row is the first child of the
 * values container, and the chart is the backdrop's first child.
 */
package com.galtania.healthdiary;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterType;
import com.galtania.healthdiary.db.DatabaseWriter;
import com.galtania.healthdiary.utils.AdapterHomeScreen;
import com.galtania.healthdiary.utils.GeneralUtils;
import com.galtania.healthdiary.viewes.TimeChart2;

import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class CategoryDetailsTest {

    @Before
    public void forgetSharedFolders() throws Exception {
        Diary.forgetSharedFolders();
    }

    /**
     * The long literal keeps multiples in long arithmetic. For example, 365 * DAY is
     * 31,536,000,000, which is larger than an int can hold.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Opens the category's details the way its home card does. */
    private static CategoryDetails open(String categoryName) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryDetails.class)
                .putExtra(AdapterHomeScreen.CATEGORY_ID_MESSAGE, Diary.category(categoryName).getId());
        CategoryDetails details = Robolectric.buildActivity(CategoryDetails.class, intent).setup().get();
        // Runs posted main-thread work so that the cards and chart are in place before the test
        // looks at them.
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /** The row of values the record's view holds inside its card. */
    private static ViewGroup values(View card) {
        return (ViewGroup) ((ViewGroup) card.findViewById(R.id.card_view_main_container_for_values)).getChildAt(0);
    }

    private static String cardText(View card) {
        ViewGroup values = values(card);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.getChildCount(); i++) {
            text.append(((TextView) values.getChildAt(i)).getText()).append(' ');
        }
        // Joins the texts with single spaces and trims the trailing one, which gives strings such
        // as "130 mmHg 85 mmHg 65 bpm".
        return text.toString().trim();
    }

    private static GraphicalView chart(CategoryDetails details) {
        LinearLayout backdrop = details.findViewById(R.id.backdrop);
        // Null when the backdrop has no child. That is what a category without records shows.
        return backdrop.getChildCount() == 0 ? null : (GraphicalView) backdrop.getChildAt(0);
    }

    private static List<String> csv(Context context, String name) throws Exception {
        File file = new File(GeneralUtils.getDirFullName(context), name + ".csv");
        // The export is read as UTF-16, and each line comes back without its line ending.
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_16);
    }

    @Test
    public void recordsChartDeleteAndExport() throws Exception {
        // Cut to whole seconds, so this date matches the seconds-precision timestamp in the
        // exported line.
        Date newest = new Date(System.currentTimeMillis() / 1000 * 1000);
        Diary.addRecord("category_name_pressure", new Date(newest.getTime() - 20 * DAY), 118.0, 76.0, 60.0);
        Diary.addRecord("category_name_pressure", new Date(newest.getTime() - 2 * DAY), 120.4, 80.0, 70.0);
        // The three records are 20, 2 and 0 days old. Cards and export lines list them newest
        // first.
        Diary.addRecord("category_name_pressure", newest, 130.0, 85.0, 65.0);
        CategoryDetails details = open("category_name_pressure");

        RecyclerView cards = details.findViewById(R.id.recycler_view);
        assertEquals(3, cards.getChildCount());
        assertEquals("130 mmHg 85 mmHg 65 bpm", cardText(cards.getChildAt(0)));
        // 120.4 is shown as 120, because these pressure values are displayed without decimals.
        assertEquals("120 mmHg 80 mmHg 70 bpm", cardText(cards.getChildAt(1)));
        TextView systolic = (TextView) values(cards.getChildAt(0)).getChildAt(0);
        assertEquals(Color.parseColor("#689F38"), systolic.getCurrentTextColor());

        TimeChart chart = (TimeChart) chart(details).getChart();
        // The first tab's X axis starts 7 days before the newest record, and the second tab's
        // starts 31 days before it. Both are checked to within one minute.
        assertEquals(newest.getTime() - 7 * DAY, chart.getRenderer().getXAxisMin(), 60_000);
        ((TabLayout) details.findViewById(R.id.tabs)).getTabAt(1).select();
        assertEquals(newest.getTime() - 31 * DAY, chart.getRenderer().getXAxisMin(), 60_000);

        // Clicking the second card's options button selects the 2-day-old record as the one the
        // delete item acts on.
        cards.getChildAt(1).findViewById(R.id.card_view_options_button).performClick();
        details.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cards.getAdapter().getItemCount());
        assertEquals(2, Diary.category("category_name_pressure").getParametersRecords().length);
        // Two remaining records with three values each, plus one further row that the table holds.
        assertEquals(1 + 2 * 3, Diary.count("parameters_values"));

        shadowOf(details).clickMenuItem(R.id.action_category_details_export);
        List<String> lines = csv(details, "Blood pressure");
        // The header has an empty first cell for the date, then each descriptor name. Every cell
        // is quoted and followed by a tab.
        assertEquals("\"\"\t\"Systolic\"\t\"Diastolic\"\t\"Pulse\"\t", lines.get(0));
        assertEquals("\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(newest) + "\"\t\"130\"\t\"85\"\t\"65\"\t", lines.get(1));
        // Three lines are expected: the header and the two remaining records.
        assertEquals(3, lines.size());
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The shared stream has the same length as the CSV file written to the backup folder.
        assertEquals(new File(GeneralUtils.getDirFullName(details), "Blood pressure.csv").length(),
                details.getContentResolver().openFileDescriptor(stream, "r").getStatSize());
    }

    @Test
    public void editAndAddOpenTheRecordEditor() throws Exception {
        Diary.addRecord("category_name_weight", new Date(), 70.0);
        CategoryDetails details = open("category_name_weight");
        long weightId = Diary.category("category_name_weight").getId();

        ((RecyclerView) details.findViewById(R.id.recycler_view)).getChildAt(0)
                .findViewById(R.id.card_view_options_button).performClick();
        details.onContextItemSelected(new RoboMenuItem(R.id.action_edit));
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(RecordEditor.class.getName(), edit.getComponent().getClassName());
        // Edit passes both the category id and the record id. Add passes only the category id, so
        // the record id falls back to the -1 default.
        assertEquals(weightId, edit.getLongExtra(CategoryDetails.CATEGORY_ID_MESSAGE, -1));
        assertEquals((long) Diary.category("category_name_weight").getParametersRecords()[0].getId(),
                edit.getLongExtra(CategoryDetails.RECORD_ID_MESSAGE, -1));

        details.addParameterDescriptor(null);
        Intent add = shadowOf(details).getNextStartedActivity();
        assertEquals(weightId, add.getLongExtra(CategoryDetails.CATEGORY_ID_MESSAGE, -1));
        assertEquals(-1, add.getLongExtra(CategoryDetails.RECORD_ID_MESSAGE, -1));
    }

    @Test
    public void smoothStyleDrawsTheProjectChartAndNoRecordsNoChart() throws Exception {
        Diary.addRecord("category_name_weight", new Date(), 70.0);
        // With chart_style 1 in the Settings preferences, the backdrop holds a TimeChart2, as the
        // cast below requires.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putInt("chart_style", 1).commit();
        CategoryDetails details = open("category_name_weight");
        TimeChart2 chart = (TimeChart2) chart(details).getChart();
        ((TabLayout) details.findViewById(R.id.tabs)).getTabAt(2).select();
        // The third tab spans the year before now.
        assertEquals(System.currentTimeMillis() - 365 * DAY, chart.getRenderer().getXAxisMin(), 60_000);

        CategoryDetails empty = open("category_name_cholesterol");
        // Cholesterol has no records, so no chart is made, and selecting a tab must still run
        // without an exception.
        assertEquals(null, chart(empty));
        ((TabLayout) empty.findViewById(R.id.tabs)).getTabAt(2).select();
    }

    @Test
    public void textValuesAreExportedAsTheyAre() throws Exception {
        SQLiteDatabase db = Diary.open();
        new DatabaseWriter(db).persistCategory(new Category(null, "Run", "%1$ %2$", new ParameterDescriptor[]{
                new ParameterDescriptor(null, null, "Km", "km", null, ParameterType.NUMBER, 2, null, null, null, null, null),
                new ParameterDescriptor(null, null, "Route", null, null, ParameterType.TEXT, 0, null, null, null, null, null)},
                null, false, true));
        db.close();
        // The Km value has two decimals, so 5.125 becomes 5.13 both on the card and in the export.
        // The text value "park" is written as given.
        Diary.addRecord("Run", new Date(), 5.125, "park");

        CategoryDetails details = open("Run");
        assertEquals("5.13 km park", cardText(((RecyclerView) details.findViewById(R.id.recycler_view)).getChildAt(0)));
        shadowOf(details).clickMenuItem(R.id.action_category_details_export);
        assertTrue(csv(details, "Run").get(1).endsWith("\t\"5.13\"\t\"park\"\t"));
    }
}
