/*
 * Checks the home screen list built by the healthdiary activity. Its first child is skipped, and
 * the rest are category cards, each showing the newest record laid out by the category's template,
 * with change marks and a row of rulers for numbers. Records and categories are written straight
 * into the database through Diary, DatabaseWriter and DatabaseReader before the activity is built,
 * so the screen reads them on setup. Other tests follow navigation from the avatar, the menu and
 * the categories button, and two tests under native graphics draw a ruler into a bitmap and load a
 * stored avatar.
 */
package com.galtania.healthdiary;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterType;
import com.galtania.healthdiary.dataobject.UserInfo;
import com.galtania.healthdiary.db.DatabaseReader;
import com.galtania.healthdiary.db.DatabaseWriter;
import com.galtania.healthdiary.viewes.ruler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen lets every card be laid out, so getChildAt reaches all of them, including a
 * fifth added card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class HomeScreenTest {

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsTheFourActiveSystemCategories() {
        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recycler_view);

        List<String> names = new ArrayList<>();
        // Index 0 is skipped because the first child is not a category card; the four names are
        // the shown forms of the stored keys.
        for (int i = 1; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.category_name));
        }
        assertEquals(List.of("Weight", "Blood pressure", "Blood sugar", "Cholesterol"), names);
    }

    @Test
    public void cardsShowTheNewestRecordByTemplateWithChangeIndicators() throws Exception {
        // Weight rises from 70.0 to 72.5 between the older and newer record, so the newest value
        // carries an up mark.
        Diary.addRecord("category_name_weight", Diary.daysAgo(3), 70.0);
        Diary.addRecord("category_name_weight", Diary.daysAgo(1), 72.5);
        Diary.addRecord("category_name_pressure", Diary.daysAgo(2), 120.0, 80.0, 70.0);
        Diary.addRecord("category_name_pressure", Diary.daysAgo(0), 130.0, 80.0, 65.0);

        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        View weight = list.getChildAt(1);
        View pressure = list.getChildAt(2);

        assertEquals("72.5", text(weight, R.id.value1));
        assertEquals("\u25B2", text(weight, R.id.value1_indicator));
        // The newest pressure record, 130, 80, 65, is laid out by its template as value, "/",
        // value, ",", value, with no decimals.
        assertEquals("130 / 80 , 65", text(pressure, R.id.value1) + " " + text(pressure, R.id.value_delimiter2)
                + " " + text(pressure, R.id.value2) + " " + text(pressure, R.id.value_delimiter3)
                + " " + text(pressure, R.id.value3));
        // Against the older 120, 80, 70, the first value went up, the second stayed equal and the
        // third went down.
        assertEquals("\u25B2=\u25BC", text(pressure, R.id.value1_indicator) + text(pressure, R.id.value2_indicator)
                + text(pressure, R.id.value3_indicator));
        assertEquals(2, ((ViewGroup) pressure.findViewById(R.id.card_ruler_layout)).getChildCount());

        // Clicking the card opens CategoryDetails with the category's id under the adapter's id
        // key.
        pressure.findViewById(R.id.card_view_layout).performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(CategoryDetails.class.getName(), details.getComponent().getClassName());
        assertEquals((long) Diary.category("category_name_pressure").getId(),
                details.getLongExtra(com.galtania.healthdiary.utils.AdapterHomeScreen.CATEGORY_ID_MESSAGE, -1));
    }

    @Test
    public void avatarLongPressAndMenuOpenTheProfileAndTheButtonOpensCategories() {
        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();

        home.findViewById(R.id.backdrop).performLongClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(EditPersonalDataActivity.class.getName(), profile.getComponent().getClassName());
        // The profile sent on a long press names its height descriptor by the stored key, not by a
        // display text.
        UserInfo user = profile.getParcelableExtra(healthdiary.USER_INFO_MESSAGE);
        assertEquals("parameter_name_height", user.getHeightDescriptor().getName());

        shadowOf(home).clickMenuItem(R.id.action_edit_personal_data);
        assertEquals(EditPersonalDataActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ViewGroup screen = (ViewGroup) home.findViewById(R.id.recycler_view).getParent();
        // Each Button among the list's siblings is clicked; the check below expects the categories
        // screen to have been started.
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof Button) {
                screen.getChildAt(i).performClick();
            }
        }
        assertEquals(CategoriesManagement.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void textValuesTakeNoRulerAndTheNumbersKeepTheirs() throws Exception {
        SQLiteDatabase db = Diary.open();
        // Meal has two TEXT and two NUMBER parameters, and its template places only the first
        // three.
        new DatabaseWriter(db).persistCategory(new Category(null, "Meal", "%1$ %2$ %3$", new ParameterDescriptor[]{
                new ParameterDescriptor(null, null, "Dish", "", null, ParameterType.TEXT, 0, null, null, null, null, null),
                new ParameterDescriptor(null, null, "Energy", "kcal", null, ParameterType.NUMBER, 0, null, null, null, null, null),
                new ParameterDescriptor(null, null, "Note", "", null, ParameterType.TEXT, 0, null, null, null, null, null),
                new ParameterDescriptor(null, null, "Water", "l", null, ParameterType.NUMBER, 1, null, null, null, null, null)},
                null, false, true));
        db.close();
        Diary.addRecord("Meal", new Date(), "soup", 450.0, "hot", 0.3);

        RecyclerView list = Robolectric.buildActivity(healthdiary.class).setup().get().findViewById(R.id.recycler_view);
        // Child 5 is the Meal card, after the leading child and the four system cards.
        ViewGroup rulers = list.getChildAt(5).findViewById(R.id.card_ruler_layout);
        // There are two rulers, one per NUMBER parameter, each with its first scope set; the text
        // values add none.
        assertEquals(2, rulers.getChildCount());
        assertNotNull(((ruler) rulers.getChildAt(0)).theScope[0]);
        assertNotNull(((ruler) rulers.getChildAt(1)).theScope[0]);
    }

    /**
     * An exact 400×200 measure and layout give the view a size, so draw fills a bitmap that can be
     * compared pixel by pixel.
     */
    private static Bitmap drawn(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 200);
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Native graphics mode makes Canvas draw real pixels, which the sameAs comparison below
     * depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRulerShowsEachNewScopeAndTakesTheSecondAlone() {
        ruler bar = new ruler(RuntimeEnvironment.getApplication());
        bar.setScope(1, 5f);
        Bitmap first = drawn(bar);
        bar.setScope(0, 50f, 40f, 60f);
        // The bitmap drawn after the second setScope call differs from the first one.
        assertFalse(first.sameAs(drawn(bar)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aStoredAvatarIsTheBackdropUnderNativeGraphics() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UserInfo user = new DatabaseReader(Diary.open()).readUserInfo();
        // The avatar path is stored in the profile before the activity starts, so the home screen
        // loads that file on setup.
        user.setAvatarURI(picture.getPath());
        new DatabaseWriter(Diary.open()).updateUserInfo(user);

        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        assertNotNull(((ImageView) home.findViewById(R.id.backdrop)).getDrawable());
    }
}
