/*
 * Tests that DatabaseHelper carries a database file written as an older version left it up to
 * schema 18. writeOldDiary builds the tables with raw SQL and stamps the old version number. Each
 * test then opens the file through DatabaseHelper or Diary.open, which triggers the upgrade, and
 * checks the user, the categories, the records and the home screen. The last test checks that a
 * failing upgrade leaves the old file and its version untouched.
 */
package com.galtania.healthdiary;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.Gender;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.UserInfo;
import com.galtania.healthdiary.db.DatabaseHelper;
import com.galtania.healthdiary.db.DatabaseReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class UpgradeTest {

    /**
     * Writes the app's database file as an old version left it: a user, the four old system
     * categories, a custom one with two subcategories, and an observation in each of two.
     */
    private static void writeOldDiary(int version, String unitsColumns, String units, String... changes) {
        // This is the same file DatabaseHelper opens (name plus extension in the app's database
        // folder); mkdirs is needed because that folder may not exist yet in a fresh data dir.
        File file = RuntimeEnvironment.getApplication().getDatabasePath(DatabaseHelper.DATABASE_NAME + DatabaseHelper.DATABASE_EXTENSION);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // unitsColumns and units are spliced into the column list and the VALUES row, so they must
        // agree: four comma-led columns need four comma-led values, and version 15 passes two
        // empty strings because it had no unit columns.
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY, contact_id INTEGER, name TEXT, familyname TEXT, "
                + "photouri TEXT, birthday TEXT, gender TEXT, height INTEGER, weight REAL" + unitsColumns + ")");
        db.execSQL("INSERT INTO user VALUES (1, 0, 'Ann', 'Lee', '/sdcard/ann.png', '1985-03-20', 'f', 180, 80.0" + units + ")");
        db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY, name TEXT, units TEXT, isSystem INTEGER, isActive INTEGER)");
        // Cholesterol is written inactive (isActive 0), and Temperature is the one non-system
        // category; the first test checks both survive the upgrade.
        db.execSQL("INSERT INTO categories VALUES (1, '_weight', '', 1, 1), (2, '_blood_pressure', '', 1, 1), "
                + "(3, '_blood_sugar', '', 1, 1), (4, '_cholesterol', '', 1, 0), (5, 'Temperature', 'C', 0, 1)");
        db.execSQL("CREATE TABLE subcategories (_id INTEGER PRIMARY KEY, name TEXT, units TEXT, "
                + "min_norm_value REAL, max_norm_value REAL, category_id INTEGER)");
        // Single-value categories have a subcategory with an empty name; pressure and Temperature
        // have two named ones each, which later become two parameters.
        db.execSQL("INSERT INTO subcategories VALUES (1, '', 'kg', 50, 90, 1), (2, '_systolic', 'mmHg', 110, 130, 2), "
                + "(3, '_diastolic', 'mmHg', 70, 90, 2), (4, '', 'mmol', 4, 6, 3), (5, '', 'mmol', 3, 5, 4), "
                + "(6, 'Morning', 'C', 36, 37, 5), (7, 'Evening', 'C', 36, 37, 5)");
        db.execSQL("CREATE TABLE observations (_id INTEGER PRIMARY KEY, category_id INTEGER, timestamp TEXT)");
        // Observation 1 is a blood-pressure reading (category 2) and observation 2 a Temperature
        // reading (category 5).
        db.execSQL("INSERT INTO observations VALUES (1, 2, '2016-05-01 08:30:00'), (2, 5, '2016-05-02 07:00:00')");
        db.execSQL("CREATE TABLE observationsdata (_id INTEGER PRIMARY KEY, observation_id INTEGER, "
                + "subcategory_id INTEGER, value REAL)");
        // Values are keyed by observation and subcategory: 120/80 for the pressure reading,
        // 36.6/36.9 for the temperature one.
        db.execSQL("INSERT INTO observationsdata VALUES (1, 1, 2, 120), (2, 1, 3, 80), (3, 2, 6, 36.6), (4, 2, 7, 36.9)");
        // Extra statements bend the base diary, such as a NULL gender or an unreadable birthday,
        // before the version is stamped.
        for (String change : changes) {
            db.execSQL(change);
        }
        // SQLiteOpenHelper compares this user_version with its own to decide on onUpgrade; closing
        // lets the helper open the file afresh.
        db.setVersion(version);
        db.close();
    }

    private static final String UNITS_COLUMNS = ", height_units TEXT, weight_units TEXT, sugar_units TEXT, cholesterol_units TEXT";

    @Test
    public void anOldDiaryBecomesSchema18WithItsUserUnitsAndRecords() throws Exception {
        // Version 16 with foot, pound, milligram and mmol unit codes, which the upgrade must map
        // to unit names.
        writeOldDiary(16, UNITS_COLUMNS, ", '_ft', '_pd', '_mgl', '_mmoll'");

        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(18, db.getVersion());
        UserInfo user = new DatabaseReader(db).readUserInfo();
        Cursor indexes = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND name IN ('create_date', 'param_rec_id')", null);
        assertEquals(2, indexes.getCount());
        indexes.close();
        db.close();

        assertEquals("Ann", user.getName());
        assertEquals("Lee", user.getSurname());
        assertEquals("/sdcard/ann.png", user.getAvatarURI());
        assertEquals(Gender.FEMALE, user.getGender());
        // Calendar months start at 0, so 2 is March, matching '1985-03-20'.
        assertEquals(new GregorianCalendar(1985, 2, 20).getTime(), user.getBirthdate());
        assertEquals("FOOT", user.getHeightDescriptor().getUnitsName());
        // The stored 180 cm comes back in feet: 1.8 m / 0.3048 ≈ 5.906 ft; likewise 80 kg / 0.4536
        // ≈ 176.4 lb.
        assertEquals(1.8 / 0.3048, (Double) user.getHeightValue().getValue(), 1e-6);
        assertEquals("POUND", user.getWeightDescriptor().getUnitsName());
        assertEquals(80 / 0.4536, (Double) user.getWeightValue().getValue(), 1e-6);
        assertEquals("MILLIGRAM_PER_DECILITER", user.getBloodSugarDescriptor().getUnitsName());

        assertFalse(Diary.category("category_name_cholesterol").isActiveCategory());
        ParameterRecord pressure = Diary.category("category_name_pressure").getParametersRecords()[0];
        // The pressure record carries a third value, 0.0, beside the two old readings.
        assertEquals(Arrays.asList(120.0, 80.0, 0.0), Diary.values(pressure));
        Category temperature = Diary.category("Temperature");
        // Temperature's two subcategories become a two-placeholder template joined by a comma.
        assertEquals("%1$,%2$", temperature.getParametersTemplate());
        assertEquals("Evening", temperature.getParametersDescriptor()[1].getName());
        assertEquals(Arrays.asList(36.6, 36.9), Diary.values(temperature.getParametersRecords()[0]));

        healthdiary home = Robolectric.buildActivity(healthdiary.class).setup().get();
        // 5.906 ft is 5 ft plus 0.906 × 12 ≈ 10.9 in, shown rounded as 5' 11".
        assertEquals("5' 11\"", ((TextView) home.findViewById(R.id.height_text)).getText().toString());
        // Four categories are active (weight, pressure, sugar, Temperature; cholesterol is off),
        // and the list holds one item more.
        assertEquals(1 + 4, ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void version15GetsTheDefaultUnits() throws Exception {
        writeOldDiary(15, "", "");

        UserInfo user = new DatabaseReader(Diary.open()).readUserInfo();
        assertEquals("Ann", user.getName());
        assertEquals("CENTIMETRE", user.getHeightDescriptor().getUnitsName());
        assertEquals(180.0, (Double) user.getHeightValue().getValue(), 1e-6);
        assertEquals("KILOGRAM", user.getWeightDescriptor().getUnitsName());
        assertTrue(Diary.category("Temperature").getParametersRecords().length == 1);
    }

    @Test
    public void unsetOldUserFieldsKeepTheirDefaults() throws Exception {
        // NULL units and gender must leave the reader's defaults (SECRET, CENTIMETRE) rather than
        // fail.
        writeOldDiary(16, UNITS_COLUMNS, ", NULL, NULL, NULL, NULL", "UPDATE user SET gender = NULL");
        SQLiteDatabase db = Diary.open();
        UserInfo user = new DatabaseReader(db).readUserInfo();
        db.close();
        assertEquals("Ann", user.getName());
        assertEquals(Gender.SECRET, user.getGender());
        assertEquals("CENTIMETRE", user.getHeightDescriptor().getUnitsName());

        // The file must go first: writeOldDiary opens or creates it, and its CREATE TABLE
        // statements would fail on existing tables.
        RuntimeEnvironment.getApplication().deleteDatabase(DatabaseHelper.DATABASE_NAME + DatabaseHelper.DATABASE_EXTENSION);
        writeOldDiary(15, "", "", "DELETE FROM user");
        assertEquals("", new DatabaseReader(Diary.open()).readUserInfo().getName());
    }

    @Test
    public void aFailedUpgradeLeavesTheOldDiaryForTheNextTry() {
        // An upgrade that cannot read this birthday form throws SQLiteException out of Diary.open.
        writeOldDiary(16, UNITS_COLUMNS, ", '_cm', '_kg', '_mmoll', '_mmoll'", "UPDATE user SET birthday = '20.03.1985'");
        try {
            Diary.open();
            fail();
        } catch (SQLiteException expected) {
        }
        // Opened raw with flags 0 (read-write), so no upgrade runs; version 16 and both
        // observations remain because the helper runs onUpgrade in a transaction that is rolled
        // back.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath(DatabaseHelper.DATABASE_NAME + DatabaseHelper.DATABASE_EXTENSION).getPath(), null, 0);
        assertEquals(16, old.getVersion());
        assertEquals(2, DatabaseUtils.queryNumEntries(old, "observations"));
        old.close();
    }
}
