/*
 * Opens the app's SQLite database, builds its five-table schema on first run, seeds the built-in
 * measurement categories and migrates older databases step by step. SQLiteOpenHelper drives the
 * lifecycle: a new file goes through onCreate, an older file through onUpgrade, and every open
 * goes through onOpen, which turns foreign keys on. onUpgrade chains version steps in ascending
 * order, and each step relies on the columns and tables the step before it left behind. The
 * largest step reads the old user, category, subcategory, observation and observation-data tables
 * into Category object graphs in memory, drops the old tables, recreates the current schema
 * through onCreate and writes the merged data back with DatabaseWriter. Reads use raw Cursor
 * column positions, so each read depends on the order of the column array passed to query.
 */
package com.galtania.healthdiary.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.Gender;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.ParameterType;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.dataobject.UserInfo;
import com.galtania.healthdiary.dataobject.units.AmountOfSubstanceConcentrationCholesterol;
import com.galtania.healthdiary.dataobject.units.AmountOfSubstanceConcentrationGlucose;
import com.galtania.healthdiary.dataobject.units.Length;
import com.galtania.healthdiary.dataobject.units.Mass;
import com.galtania.healthdiary.dataobject.units.Pressure;
import com.galtania.healthdiary.dataobject.units.Units;
import com.galtania.healthdiary.utils.DatabaseFetchOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Owns the schema and its migrations for the single diary database; it keeps no state of its own,
 * and every migration step works on the database handle that onUpgrade receives.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    /**
     * Joined with DATABASE_EXTENSION to form the file name given to SQLiteOpenHelper, so changing
     * either one points the app at a different file and leaves existing data behind.
     */
    public static final String DATABASE_NAME = "HealthDiary";
    public static final String DATABASE_EXTENSION = ".db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file, and a lower stored value
     * triggers onUpgrade; raising it needs a matching step in onUpgrade.
     */
    private static final int DATABASE_VERSION = 18;

    /**
     * Single-row profile table; onCreate inserts the row through DatabaseWriter.createUserInfo and
     * upgrade16 later writes the migrated profile into it.
     */
    private static final String DATABASE_CREATE_USER =
            "create table user "
                    + "(_id integer primary key autoincrement, "
                    + "avatar_uri text, "
                    + "name text, "
                    + "surname text, "
                    + "gender text, "
                    + "birthday integer"
                    + ");";

    /**
     * Category names are unique, which lets upgrade16 match the seeded system categories by name.
     * parameters_template holds positional placeholders such as %1$/%2$,%3$, one per parameter in
     * the order the parameters are kept.
     */
    private static final String DATABASE_CREATE_CATEGORIES =
            "create table categories "
                    + "(_id integer primary key autoincrement, "
                    + "name text not null unique, "
                    + "parameters_template text not null, "
                    + "system integer not null, "
                    + "active integer not null"
                    + ");";

    /**
     * Each row describes one measured quantity of a category: its units by name and class, numeric
     * type, rounding, an allowed range and a preferred range. Deleting a category removes its
     * parameters through the cascade, and a category id may not be changed while parameters still
     * refer to it.
     */
    private static final String DATABASE_CREATE_PARAMETERS =
            "create table parameters "
                    + "(_id integer primary key autoincrement, "
                    + "name text not null unique, "
                    + "units_name text, "
                    + "units_class text, "
                    + "parameter_type text not null, "
                    + "round_decimal_places integer, "
                    + "range_from real, "
                    + "range_to real, "
                    + "preferable_range_from real, "
                    + "preferable_range_to real, "
                    + "function_norm_value text, "
                    + "category_id integer not null "
                    + "constraint param_to_cat_fk "
                    + "references categories(_id) "
                    + "on update restrict on delete cascade"
                    + ");";

    /**
     * A record is one dated entry in a category; upgrade17 adds an index on create_date, and
     * records cascade away with their category.
     */
    private static final String DATABASE_CREATE_PARAMETERS_RECORDS =
            "create table parameters_records "
                    + "(_id integer primary key autoincrement, "
                    + "create_date integer not null, "
                    + "category_id integer not null "
                    + "constraint param_rec_to_cat_fk "
                    + "references categories(_id) "
                    + "on update restrict on delete cascade"
                    + ");";

    /**
     * Each row is the value of one parameter inside one record, so a record in a three-parameter
     * category owns three rows. The value column has no declared type, so SQLite keeps each value
     * in the storage class it was bound with; deleting either the record or the parameter removes
     * the value.
     */
    private static final String DATABASE_CREATE_PARAMETERS_VALUES =
            "create table parameters_values "
                    + "(_id integer primary key autoincrement, "
                    + "value not null, "
                    + "param_rec_id integer not null "
                    + "constraint param_val_to_param_rec_fk "
                    + "references parameters_records(_id) "
                    + "on update restrict on delete cascade, "
                    + "parameter_id integer not null "
                    + "constraint param_val_to_param_fk "
                    + "references parameters(_id) "
                    + "on update restrict on delete cascade"
                    + ");";

    /**
     * Only describes the file; SQLiteOpenHelper does not open it until a database is first
     * requested, and that first request is when onCreate or onUpgrade runs.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME + DATABASE_EXTENSION, null, DATABASE_VERSION);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Runs once for a new file, and upgrade16 also calls it directly after dropping the old
     * tables, so it must work on an empty database inside the transaction SQLiteOpenHelper has
     * already opened. It creates the tables, inserts the profile row and persists five system
     * categories.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "Creating tables");

        // Enable foreign key constraints
        database.execSQL("PRAGMA foreign_keys=ON;");

        // Tables are created parents first: categories before parameters and parameters_records,
        // and both of those before parameters_values, which references them.
        database.execSQL(DATABASE_CREATE_USER);
        database.execSQL(DATABASE_CREATE_CATEGORIES);
        database.execSQL(DATABASE_CREATE_PARAMETERS);
        database.execSQL(DATABASE_CREATE_PARAMETERS_RECORDS);
        database.execSQL(DATABASE_CREATE_PARAMETERS_VALUES);

        // The writer uses the same handle, so its inserts join the transaction around onCreate;
        // upgrade16 reads these seeded rows back to learn their new ids.
        DatabaseWriter writer = new DatabaseWriter(database);

        writer.createUserInfo();

        // Create system categories
        {
            // Height is the only category seeded with a record: one record dated now holding a
            // single value. upgrade16 deletes the first height record it reads back and replaces
            // it with the migrated height.
            ParameterValue parameterValue = new ParameterValue(null, null, null, "0.0d");
            ParameterRecord parameterRecord = new ParameterRecord(null, null, new Date(), new ParameterValue[] { parameterValue });
            Units heightUnits = new Length(Length.LengthUnits.CENTIMETRE);
            ParameterDescriptor descriptor = new ParameterDescriptor(null, null, "parameter_name_height", heightUnits.getName(), heightUnits, ParameterType.NUMBER, 2, null, null, null, null, null);
            Category category = new Category(null, "category_name_height", "%1$", new ParameterDescriptor[] { descriptor }, new ParameterRecord[] { parameterRecord }, true, true);
            writer.persistCategory(category);
        }

        {
            // As with height, the stored units name and units class both come from one units
            // object, here kilograms, so they cannot disagree.
            Units weightUnits = new Mass(Mass.MassUnits.KILOGRAM);
            ParameterDescriptor descriptor = new ParameterDescriptor(null, null, "parameter_name_weight", weightUnits.getName(), weightUnits, ParameterType.NUMBER, 1, null, null, null, null, "sysweight");
            Category category = new Category(null, "category_name_weight", "%1$", new ParameterDescriptor[] { descriptor }, null, true, true);
            writer.persistCategory(category);
        }

        {
            // Systolic and diastolic share one pressure units object, while pulse is given only a
            // units name and no units class.
            Units pressureUnits = new Pressure(Pressure.PressureUnits.MILLIMETER_OF_MERCURY);
            ParameterDescriptor systolicPressureDescriptor = new ParameterDescriptor(null, null, "parameter_name_systolic", pressureUnits.getName(), pressureUnits, ParameterType.NUMBER, 0, 0d, 300d, 110d, 130d, null);
            ParameterDescriptor diastolicPressureDescriptor = new ParameterDescriptor(null, null, "parameter_name_diastolic", pressureUnits.getName(), pressureUnits, ParameterType.NUMBER, 0, 0d, 300d, 70d, 90d, null);
            ParameterDescriptor pulseDescriptor = new ParameterDescriptor(null, null, "parameter_name_pulse", "BEATS_PER_MINUTE", null, ParameterType.NUMBER, 0, 0d, 300d, 60d, 80d, null);

            // The three placeholders follow the descriptor array: systolic before the slash,
            // diastolic after it and pulse after the comma. upgrade16 relies on pulse being the
            // third descriptor when it fills in pulse values.
            Category category = new Category(null, "category_name_pressure", "%1$/%2$,%3$", new ParameterDescriptor[] { systolicPressureDescriptor, diastolicPressureDescriptor, pulseDescriptor }, null, true, true);
            writer.persistCategory(category);
        }

        {
            // Blood sugar and cholesterol start in millimoles per litre here; upgrade16 can
            // replace these with milligrams per decilitre taken from the old profile.
            Units bloodGlucoseConcentrationUnits = new AmountOfSubstanceConcentrationGlucose(AmountOfSubstanceConcentrationGlucose.AmountOfSubstanceConcentrationGlucoseUnits.MILLIMOLE_PER_LITRE);
            ParameterDescriptor bloodSugarDescriptor = new ParameterDescriptor(null, null, "parameter_name_blood_sugar", bloodGlucoseConcentrationUnits.getName(), bloodGlucoseConcentrationUnits, ParameterType.NUMBER, 2, 2d, 14d, 4.4d, 6.1d, null);
            Category category = new Category(null, "category_name_blood_sugar", "%1$", new ParameterDescriptor[] { bloodSugarDescriptor }, null, true, true);
            writer.persistCategory(category);
        }

        {
            Units cholesterolConcentrationUnits = new AmountOfSubstanceConcentrationCholesterol(AmountOfSubstanceConcentrationCholesterol.AmountOfSubstanceConcentrationCholesterolUnits.MILLIMOLE_PER_LITRE);
            ParameterDescriptor cholesterolDescriptor = new ParameterDescriptor(null, null, "parameter_name_cholesterol", cholesterolConcentrationUnits.getName(), cholesterolConcentrationUnits, ParameterType.NUMBER, 2, 2d, 14d, 3d, 5d, null);
            Category category = new Category(null, "category_name_cholesterol", "%1$", new ParameterDescriptor[] { cholesterolDescriptor }, null, true, true);
            writer.persistCategory(category);
        }

        Log.d(TAG, "Tables have been created");

        // Enable foreign key constraints
        database.execSQL("PRAGMA foreign_keys=ON;");
    }

    /**
     * Steps are chained with separate checks rather than else branches, so a file at version 15
     * runs upgrade15, upgrade16 and upgrade17 in that order, while a file at 17 runs only
     * upgrade17.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        try {
            Log.d(TAG, "Upgrading from the old version #" + oldVersion + " to new #" + newVersion);

            // upgrade15 has to come before upgrade16 because upgrade16 queries the unit columns it
            // adds to the user table.
            if (oldVersion <= 15) {
                upgrade15(database);
            }

            if (oldVersion <= 16) {
                upgrade16(database);
            }

            if (oldVersion <= 17) {
                upgrade17(database);
            }

            Log.d(TAG, "Upgrading done");
        } catch (Exception e) {
            Log.e(TAG, "Error while upgrading database", e);
            // Rethrown so that the upgrade's transaction is rolled back and the old version and
            // data stay for the next try.
            throw new SQLiteException("Error while upgrading database", e);
        }
    }

    /**
     * Adds four unit columns to the old user table; NOT NULL with a default gives every existing
     * row a value. SQLite's ALTER TABLE ADD COLUMN fails when the column already exists, so this
     * step must run only for files at version 15 or older.
     */
    private void upgrade15(SQLiteDatabase database) throws Exception {
        Log.d(TAG, "Upgrade #15");

        database.execSQL("ALTER TABLE user ADD COLUMN height_units TEXT NOT NULL DEFAULT '_cm'");
        database.execSQL("ALTER TABLE user ADD COLUMN weight_units TEXT NOT NULL DEFAULT '_kg'");
        database.execSQL("ALTER TABLE user ADD COLUMN sugar_units TEXT NOT NULL DEFAULT '_mmoll'");
        database.execSQL("ALTER TABLE user ADD COLUMN cholesterol_units TEXT NOT NULL DEFAULT '_mmoll'");
    }

    /**
     * Rebuilds an old-format database in the current schema. It reads the old user row,
     * categories, subcategories, observations and observation values into Category graphs, renames
     * system categories and parameters, sets units, drops the old tables and calls onCreate. It
     * then merges the migrated graphs into the freshly seeded system categories and persists
     * everything, custom categories included, with DatabaseWriter.
     */
    private void upgrade16(SQLiteDatabase database) throws Exception {
        Log.d(TAG, "Upgrade #16");

        UserInfo oldUserInfo;

        Double height = null;
        Units heightUnits = null;
        Double weight = null;
        Units weightUnits = null;

        Units bloodSugarUnits = null;
        Units cholesterolUnits = null;

        // Maps old category names to the new ones; a name missing from this map, as with custom
        // categories, is kept unchanged.
        final HashMap<String, String> OLD_CATEGORY_TO_NEW = new HashMap<String, String>() {{
            put("_weight", "category_name_weight");
            put("_blood_pressure", "category_name_pressure");
            put("_blood_sugar", "category_name_blood_sugar");
            put("_cholesterol", "category_name_cholesterol");
        }};

        // Keys mix old subcategory names with new category names because an empty subcategory name
        // is first replaced by its category's already renamed name. Example: an unnamed
        // subcategory of old category _weight becomes category_name_weight, then
        // parameter_name_weight.
        final HashMap<String, String> OLD_SUBCATEGORY_TO_NEW = new HashMap<String, String>() {{
            put("category_name_weight", "parameter_name_weight");
            put("_systolic", "parameter_name_systolic");
            put("_diastolic", "parameter_name_diastolic");
            put("category_name_blood_sugar", "parameter_name_blood_sugar");
            put("category_name_cholesterol", "parameter_name_cholesterol");
        }};

        Cursor c;
        String whereClause;
        String orderByClause;

        // Read old UserInfo table
        {
            Log.d(TAG, "Reading user");

            // Positions in this array drive every idx read below: name 2, familyname 3, photouri
            // 4, birthday 5, gender 6, height 7, weight 8, height_units 9, weight_units 10,
            // sugar_units 11 and cholesterol_units 12.
            String[] columns = {"_id", "contact_id", "name", "familyname", "photouri", "birthday", "gender", "height", "weight",
                    "height_units", "weight_units", "sugar_units", "cholesterol_units"};

            c = database.query("user", columns, whereClause = null, null, null, null, orderByClause = null);

            oldUserInfo = new UserInfo();

            if (c.moveToFirst()) {
                // Columns _id and contact_id are not used
                int idx = 1;
                // idx starts at 1 so that the first pre-increment reads position 2, name.
                oldUserInfo.setName(c.getString(++idx));
                oldUserInfo.setSurname(c.getString(++idx));
                oldUserInfo.setAvatarURI(c.getString(++idx));

                // An empty or null birthday leaves the birthdate unset; any other value must match
                // yyyy-MM-dd or parse throws and onUpgrade rolls the whole upgrade back.
                if (!c.isNull(++idx) && !c.getString(idx).equals("")) {
                    oldUserInfo.setBirthdate(new SimpleDateFormat("yyyy-MM-dd").parse(c.getString(idx)));
                }

                Gender oldGender = null;
                String genderStr = c.getString(++idx);
                // A null gender string, like any value other than "m" or "f", maps to SECRET.
                switch (genderStr == null ? "" : genderStr) {
                    case "m":
                        oldGender = Gender.MALE;
                        break;
                    case "f":
                        oldGender = Gender.FEMALE;
                        break;
                    default:
                        oldGender = Gender.SECRET;
                        break;
                }

                oldUserInfo.setGender(oldGender);

                // The old height column is read as an integer in centimetres; converting to SI and
                // back into the unit chosen by height_units gives feet when that column is _ft and
                // keeps centimetres otherwise. height_units sits two positions past height, which
                // is why idx + 2 is read without advancing idx.
                height = (double) c.getInt(++idx);
                height = (new Length(Length.LengthUnits.CENTIMETRE)).convertToSI(height);
                // height_units comes after the weight column
                heightUnits = new Length("_ft".equals(c.getString(idx + 2)) ? Length.LengthUnits.FOOT : Length.LengthUnits.CENTIMETRE);
                height = heightUnits.convertFromSI(height);

                // Weight is not converted to SI first, so the old column is taken as already in SI
                // and only converted into pounds for _pd, or kilograms for any other value.
                weight = c.getDouble(++idx);
                // Skip height_units, it has already been read
                idx++;
                weightUnits = new Mass("_pd".equals(c.getString(++idx)) ? Mass.MassUnits.POUND : Mass.MassUnits.KILOGRAM);
                weight = weightUnits.convertFromSI(weight);

                // Any value other than _mgl, including null, selects millimoles per litre;
                // cholesterol on the next line follows the same rule.
                bloodSugarUnits = new AmountOfSubstanceConcentrationGlucose("_mgl".equals(c.getString(++idx)) ? AmountOfSubstanceConcentrationGlucose.AmountOfSubstanceConcentrationGlucoseUnits.MILLIGRAM_PER_DECILITER : AmountOfSubstanceConcentrationGlucose.AmountOfSubstanceConcentrationGlucoseUnits.MILLIMOLE_PER_LITRE);
                cholesterolUnits = new AmountOfSubstanceConcentrationCholesterol("_mgl".equals(c.getString(++idx)) ? AmountOfSubstanceConcentrationCholesterol.AmountOfSubstanceConcentrationCholesterolUnits.MILLIGRAM_PER_DECILITER : AmountOfSubstanceConcentrationCholesterol.AmountOfSubstanceConcentrationCholesterolUnits.MILLIMOLE_PER_LITRE);

            } else {
                Log.w(TAG, "No data in old user table");
            }

            c.close();
        }

        Log.d(TAG, "Old UserInfo has been read from db: " + oldUserInfo);
        Log.d(TAG, "Along with this old data:");
        Log.d(TAG, "height: " + height);
        Log.d(TAG, "heightUnits: " + heightUnits);
        Log.d(TAG, "weight: " + weight);
        Log.d(TAG, "weightUnits: " + weightUnits);
        Log.d(TAG, "bloodSugarUnits: " + bloodSugarUnits);
        Log.d(TAG, "cholesterolUnits: " + cholesterolUnits);

        // Every old category, system or custom, lands in oldCategories in _id order; the reads
        // below attach descriptors and records to these objects by matching their old ids.
        ArrayList<Category> oldCategories = new ArrayList<>();
        ArrayList<String> oldUnitsOfCategories = new ArrayList<>();

        // Read old categories
        {
            // isSystem and isActive are integer flags in the old table, and only the value 1
            // counts as true.
            String[] columns = {"_id", "name", "units", "isSystem", "isActive"};
            c = database.query("categories", columns, whereClause = null, null, null, null, orderByClause = "_id ASC");
            while (c.moveToNext()) {
                Category category = new Category();
                int idx = 0;
                category.setId(c.getLong(idx));
                // The renamed name is what gets stored, so the units switch and the merge further
                // down only ever see new names for system categories.
                String categoryName = c.getString(++idx);
                // To new name
                String newCategoryName = OLD_CATEGORY_TO_NEW.get(categoryName);
                if (newCategoryName != null) {
                    categoryName = newCategoryName;
                }
                category.setName(categoryName);
                oldUnitsOfCategories.add(c.getString(++idx));
                category.setSystemCategory(c.getInt(++idx) == 1);
                category.setActiveCategory(c.getInt(++idx) == 1);

                oldCategories.add(category);
            }

            c.close();
        }

        Log.d(TAG, "Old Category has been read from db: " + TextUtils.join(", ", oldCategories));
        Log.d(TAG, "Along with old unitsInCategory: " + TextUtils.join(", ", oldUnitsOfCategories));

        // Read old subcategories (ParameterDescriptor)
        {
            // min_norm_value and max_norm_value become each descriptor's preferred range. Rows
            // come in _id order, so each category's descriptors keep their creation order, and
            // later steps match values and new parameter ids to descriptors by that position.
            String[] columns = {"_id", "name", "units", "min_norm_value", "max_norm_value", "category_id"};
            c = database.query("subcategories", columns, whereClause = null, null, null, null, orderByClause = "_id ASC");
            while (c.moveToNext()) {

                ParameterDescriptor parameterDescriptor = new ParameterDescriptor();
                int idx = 0;

                parameterDescriptor.setId(c.getLong(idx));

                String subcategoryName = c.getString(++idx);
                parameterDescriptor.setName(subcategoryName);

                parameterDescriptor.setUnitsName(c.getString(++idx));

                parameterDescriptor.setPreferableRangeFrom(c.getDouble(++idx));
                parameterDescriptor.setPreferableRangeTo(c.getDouble(++idx));
                // The old category id is kept both for matching below and on the descriptor
                // itself; custom categories have it cleared later.
                Long categoryId = c.getLong(++idx);
                parameterDescriptor.setCategoryId(c.getLong(idx));
                parameterDescriptor.setParameterType(ParameterType.NUMBER);

                // A descriptor whose category_id matches no old category is attached nowhere and
                // is not migrated.
                for (Category category : oldCategories) {
                    if (categoryId.equals(category.getId())) {

                        // New subcat name
                        if (subcategoryName == null || subcategoryName.equals("")) {
                            subcategoryName = category.getName();
                        }

                        String newSubcategoryName = OLD_SUBCATEGORY_TO_NEW.get(subcategoryName);
                        if (newSubcategoryName != null) {
                            subcategoryName = newSubcategoryName;
                        }

                        parameterDescriptor.setName(subcategoryName);

                        // New size of the ParameterDescriptor[]
                        ParameterDescriptor[] previousParameterDescriptor = category.getParametersDescriptor();
                        // The array grows by one for each subcategory, appending at the end so the
                        // _id order is kept.
                        ParameterDescriptor[] newParametersDescriptor = new ParameterDescriptor[previousParameterDescriptor.length + 1];
                        System.arraycopy(previousParameterDescriptor, 0, newParametersDescriptor, 0, previousParameterDescriptor.length);
                        newParametersDescriptor[newParametersDescriptor.length - 1] = parameterDescriptor;
                        category.setParametersDescriptor(newParametersDescriptor);

                        break;
                    }
                }
            }

            c.close();
        }

        Log.d(TAG, "Old ParameterDescriptor has been read from db: " + TextUtils.join(", ", oldCategories));
        // Replace units of categories
        {
            // Weight, sugar and cholesterol take units from the old profile and fall back to
            // kilograms and millimoles per litre when no profile row existed; pressure always
            // becomes millimetres of mercury. Custom categories match no case and keep the units
            // name read from their subcategory.
            Units units;
            for (Category category : oldCategories) {

                // Each of this units should be replaced with new units
                // We don't need to replace units at values because values was saved in SI
                switch (category.getName()) {
                    case "category_name_weight": {
                        ParameterDescriptor parameterDescriptor = category.getParametersDescriptor()[0];
                        if (weightUnits == null) {      // No units were read from the old user table
                            weightUnits = new Mass(Mass.MassUnits.KILOGRAM);
                        }
                        units = weightUnits;
                        parameterDescriptor.setUnitsClass(units);
                        parameterDescriptor.setUnitsName(units.getName());
                    }
                    break;

                    // Needs at least two descriptors, systolic first and diastolic second by
                    // subcategory _id; with fewer, indexing throws ArrayIndexOutOfBoundsException
                    // and the upgrade fails.
                    case "category_name_pressure": {
                        ParameterDescriptor parameterDescriptor = category.getParametersDescriptor()[0];
                        units = new Pressure(Pressure.PressureUnits.MILLIMETER_OF_MERCURY);
                        parameterDescriptor.setUnitsClass(units);
                        parameterDescriptor.setUnitsName(units.getName());
                        parameterDescriptor = category.getParametersDescriptor()[1];
                        units = new Pressure(Pressure.PressureUnits.MILLIMETER_OF_MERCURY);
                        parameterDescriptor.setUnitsClass(units);
                        parameterDescriptor.setUnitsName(units.getName());
                    }
                    break;

                    case "category_name_blood_sugar": {
                        ParameterDescriptor parameterDescriptor = category.getParametersDescriptor()[0];
                        if (bloodSugarUnits == null) {  // No units were read from the old user table
                            bloodSugarUnits = new AmountOfSubstanceConcentrationGlucose(AmountOfSubstanceConcentrationGlucose.AmountOfSubstanceConcentrationGlucoseUnits.MILLIMOLE_PER_LITRE);
                        }
                        units = bloodSugarUnits;
                        parameterDescriptor.setUnitsClass(units);
                        parameterDescriptor.setUnitsName(units.getName());
                    }
                    break;

                    case "category_name_cholesterol": {
                        ParameterDescriptor parameterDescriptor = category.getParametersDescriptor()[0];
                        if (cholesterolUnits == null) {     // No units were read from the old user table
                            cholesterolUnits = new AmountOfSubstanceConcentrationCholesterol(AmountOfSubstanceConcentrationCholesterol.AmountOfSubstanceConcentrationCholesterolUnits.MILLIMOLE_PER_LITRE);
                        }
                        units = cholesterolUnits;
                        parameterDescriptor.setUnitsClass(units);
                        parameterDescriptor.setUnitsName(units.getName());
                    }
                    break;
                }
            }
        }
        Log.d(TAG, "Changed units from old usr info. Categories: " + TextUtils.join(", ", oldCategories));

        // Read old ParameterRecord's
        {
            int idx;
            String[] columns = {"_id", "category_id", "timestamp"};
            // Ordering by timestamp keeps each category's records array chronological. The old
            // timestamp is text in yyyy-MM-dd HH:mm:ss form, and any other text makes parse throw
            // and stops the upgrade.
            c = database.query("observations", columns, whereClause = null, null, null, null, orderByClause = "timestamp ASC");
            while (c.moveToNext()) {

                ParameterRecord parameterRecord = new ParameterRecord();
                idx = 0;

                parameterRecord.setId(c.getLong(idx));

                // Set category id value to know which Category has parameters records
                Long categoryId = c.getLong(++idx);

                parameterRecord.setCreateDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.getString(++idx)));

                // A record whose category_id matches no old category is dropped, and so are its
                // values, since values are only found through records held by categories.
                for (Category category : oldCategories) {
                    if (categoryId.equals(category.getId())) {
                        ParameterRecord[] oldParametersRecords = category.getParametersRecords();

                        // Full size
                        ParameterRecord[] parametersRecords = new ParameterRecord[oldParametersRecords.length + 1];
                        System.arraycopy(oldParametersRecords, 0, parametersRecords, 0, oldParametersRecords.length);

                        parametersRecords[parametersRecords.length - 1] = parameterRecord;
                        category.setParametersRecords(parametersRecords);
                        break;
                    }
                }
            }

            c.close();
        }

        Log.d(TAG, "Old ParameterRecord has been read from db: " + TextUtils.join(", ", oldCategories));

        // Read old ParameterValue'ss
        {
            int idx;
            String[] columns = {"_id", "observation_id", "subcategory_id", "value"};
            // Values are read in _id order and subcategory_id is never used: each value's
            // descriptor is chosen by how many values its record already holds.
            c = database.query("observationsdata", columns, whereClause = null, null, null, null, orderByClause = "_id ASC");
            while (c.moveToNext()) {

                ParameterValue parameterValue = new ParameterValue();
                idx = 0;

                // Observation id tells to which ParameterRecord this value belongs
                Long parameterRecordIdForParameterValue = c.getLong(++idx);

                // subcategory_id is skipped
                idx++;
                // The old value is read as a double; for every category but pressure it is treated
                // as SI and converted into the descriptor's units below.
                parameterValue.setValue(c.getDouble(++idx));

                boolean isParameterRecordDone = false;

                // The flag ends the outer search once the value is placed; a value whose
                // observation_id matches no record is not kept.
                for (Category category : oldCategories) {
                    if (isParameterRecordDone) {
                        break;
                    }

                    ParameterRecord[] parametersRecords = category.getParametersRecords();

                    for (ParameterRecord parameterRecord : parametersRecords) {
                        if (parameterRecordIdForParameterValue.equals(parameterRecord.getId())) {
                            // Position picks the descriptor. Example: a pressure record getting
                            // its first value holds 0 values, so descriptor 0, systolic; its
                            // second value gets descriptor 1, diastolic. A record with more values
                            // than its category has descriptors throws
                            // ArrayIndexOutOfBoundsException.
                            int parameterDescriptorId = parameterRecord.getParametersValues().length;
                            Units units = category.getParametersDescriptor()[parameterDescriptorId].getUnitsClass();

                            // All units except pressure was initially stored in SI, lets just convert to them
                            if (units != null && !category.getName().equals("category_name_pressure")) {
                                parameterValue.setValue(units.convertFromSI((Double) parameterValue.getValue()));
                            }

                            // We don't need to put unit in field value, we already have scale in ParameterDescriptor

                            // Full size
                            ParameterValue[] oldParameterValues = parameterRecord.getParametersValues();
                            ParameterValue[] parameterValues = new ParameterValue[oldParameterValues.length + 1];
                            System.arraycopy(oldParameterValues, 0, parameterValues, 0, oldParameterValues.length);

                            parameterValues[parameterValues.length - 1] = parameterValue;
                            parameterRecord.setParametersValues(parameterValues);

                            isParameterRecordDone = true;
                            break;
                        }
                    }
                }
            }

            c.close();
        }

        Log.d(TAG, "Old ParameterValue has been read from db: " + TextUtils.join(", ", oldCategories));

        // Add the 'Height' category, because before it wasn't present
        // Height may be null when the old user table had no data
        {
            // Height and its units come from the old profile; without a profile row the new height
            // record holds 0 in centimetres.
            if (heightUnits == null) {
                heightUnits = new Length(Length.LengthUnits.CENTIMETRE);
            }
            if (height == null) {
                // Store zero as the initial height
                height = 0d;
            }

            // Uses the same category name, template and parameter name as the height category
            // seeded in onCreate, so the merge below finds it by name; its single record is dated
            // now, holds the converted height and has a null id.
            Category category =
                    new Category(null,
                            "category_name_height",
                            "%1$",
                            new ParameterDescriptor[]{
                                    new ParameterDescriptor(null,
                                            null,
                                            "parameter_name_height",
                                            heightUnits.getName(),
                                            heightUnits,
                                            ParameterType.NUMBER,
                                            2,
                                            null,
                                            null,
                                            null,
                                            null, null)
                            },
                            new ParameterRecord[]{
                                    new ParameterRecord(null,
                                            null,
                                            new Date(),
                                            new ParameterValue[]{
                                                    new ParameterValue(null, null, null, height)
                                            }
                                    )
                            },
                            true,
                            false);
            oldCategories.add(category);
        }

        Log.d(TAG, "Added new heightCategory: " + TextUtils.join(", ", oldCategories));

        // Save everything by using new APIs

        // Create new database v17
        {
            // Child tables are dropped before their parents, values before records and
            // subcategories before categories, with the user table last, so onCreate can reuse the
            // names user and categories.
            database.execSQL("DROP TABLE IF EXISTS observationsdata");
            database.execSQL("DROP TABLE IF EXISTS observations");

            database.execSQL("DROP TABLE IF EXISTS subcategories");
            database.execSQL("DROP TABLE IF EXISTS categories");

            database.execSQL("DROP TABLE IF EXISTS user");

            // Recreates the current tables and seeds the profile row and system categories, which
            // are read back next to learn their new ids.
            onCreate(database);
        }

        // Read categories from ver 17
        Category[] categories17 = new DatabaseReader(database)
                .readCategoriesRecursively(DatabaseFetchOptions.FETCH_ALL);

        // We want to delete the last height data record, ParameterRecord (PR)
        {
            // onCreate seeded exactly one height record, so index 0 is that record; deleting it
            // and its values leaves room for the migrated height record built earlier.
            DatabaseCleaner dbc = new DatabaseCleaner(database);
            for (Category category17 : categories17) {
                if (category17.getName().equals("category_name_height")) {

                    // We will later store ParameterRecord created from category created above
                    long idPR = category17.getParametersRecords()[0].getId();
                    dbc.deleteParameterRecord(idPR);

                    // It will also delete relative ParameterValues
                    dbc.deleteParameterValueByRecordId(idPR);

                    break;
                }
            }
        }

        Log.d(TAG, "Newly created categories from bd: " + TextUtils.join(", ", oldCategories));

        // Merge information about current categories in ver 16 and new categories from ver 17
        // Custom categories are collected and saved later together with the system ones
        ArrayList<Category> customCategories = new ArrayList<>();
        // System categories are merged into their seeded counterparts by name, while custom
        // categories are prepared to be saved as new rows. An old system category whose name
        // matches no seeded category is not carried over.
        for (Category oldCategory : oldCategories) {
            if (oldCategory.isSystemCategory()) {

                String oldCategoryName = oldCategory.getName();

                for (Category newCategory : categories17) {
                    if (oldCategoryName.equals(newCategory.getName())) {

                        // Copy active status
                        newCategory.setActiveCategory(oldCategory.isActiveCategory());

                        // Copy units from old categories and subcategories
                        for (ParameterDescriptor oldParameterDescriptor : oldCategory.getParametersDescriptor()) {
                            // Units are copied by descriptor name, so an old descriptor that finds
                            // no matching name leaves the seeded units in place.
                            String oldParameterDescriptorName = oldParameterDescriptor.getName();
                            for (ParameterDescriptor newParameterDescriptor : newCategory.getParametersDescriptor()) {
                                if (oldParameterDescriptorName.equals(newParameterDescriptor.getName())) {
                                    newParameterDescriptor.setUnitsName(oldParameterDescriptor.getUnitsName());
                                    newParameterDescriptor.setUnitsClass(oldParameterDescriptor.getUnitsClass());
                                    break;
                                }
                            }
                        }

                        // Copy data from old ParameterRecord's
                        {
                            // We are clearing old id's to prevent conflicts with old ones

                            ParameterRecord[] oldParameterRecords = oldCategory.getParametersRecords();
                            // The new category takes over this records array in place of the
                            // records it was read back with.
                            for (ParameterRecord oldParameterRecord : oldParameterRecords) {

                                // The height record built above was created with a null id, so
                                // only records read from the old tables need their ids cleared.
                                if (!oldCategoryName.equals("category_name_height")) {
                                    oldParameterRecord.setId(null);
                                }
                                oldParameterRecord.setCategoryId(newCategory.getId());

                                // Value i gets the id of the new category's descriptor i. Example:
                                // an old pressure record with systolic and diastolic values takes
                                // the ids of new descriptors 0 and 1, and descriptor 2, pulse,
                                // gets its value further down.
                                for (int i = 0; i < oldParameterRecord.getParametersValues().length; i++) {
                                    // Copy IDs from newly
                                    oldParameterRecord.getParametersValues()[i].setParameterId(newCategory.getParametersDescriptor()[i].getId());
                                }
                            }
                            newCategory.setParametersRecords(oldParameterRecords);
                        }

                        break;
                    }
                }

            } else {

                // Create new ParametersTemplate
                oldCategory.setId(null);
                {
                    // Builds one placeholder per descriptor joined by commas. Example: three
                    // descriptors give %1$,%2$,%3$, after the trailing comma is cut off; with no
                    // descriptors the template stays empty.
                    int idx = 0;
                    String parametersTemplate = "";
                    for (int i = 0; i < oldCategory.getParametersDescriptor().length; i++) {
                        parametersTemplate += "%" + ++idx + "$,";
                    }
                    if (parametersTemplate.length() != 0) {
                        parametersTemplate = parametersTemplate.substring(0, parametersTemplate.length() - 1);
                    }
                    oldCategory.setParametersTemplate(parametersTemplate);
                }

                // Reset descriptors to default values
                for (ParameterDescriptor parameterDescriptor : oldCategory.getParametersDescriptor()) {
                    // Old ids are cleared from descriptors, records and values alike, since the
                    // rows they pointed to were dropped with the old tables; descriptors also get
                    // two decimal places and lose the preferred range taken from the old norm
                    // values.
                    parameterDescriptor.setId(null);
                    parameterDescriptor.setCategoryId(null);

                    // Set default values
                    parameterDescriptor.setRoundDecimalPlaces(2);
                    parameterDescriptor.setPreferableRangeFrom(null);
                    parameterDescriptor.setPreferableRangeTo(null);
                }

                // Detach records and values from their old ids
                for (ParameterRecord parameterRecord : oldCategory.getParametersRecords()) {
                    // Values also lose their parameter id, so within this method nothing links a
                    // custom value to its descriptor except its position in the record.
                    parameterRecord.setId(null);
                    parameterRecord.setCategoryId(null);
                    for (ParameterValue parameterValue : parameterRecord.getParametersValues()) {
                        parameterValue.setId(null);
                        parameterValue.setParameterRecordId(null);
                        parameterValue.setParameterId(null);
                    }
                }

                customCategories.add(oldCategory);
            }
        }

        // Processing stops after the pressure category
        categoriesLoop:
        for (Category category : categories17) {
            // For pressure, every migrated record gets a third value of 0 tied to the pulse
            // descriptor, matching the template's third placeholder.
            switch (category.getName()) {
                case "category_name_pressure":
                    // Default value of 0, because before it there wasn't pulse parameter

                    Long id = category.getParametersDescriptor()[2].getId();

                    for (ParameterRecord parameterRecord : category.getParametersRecords()) {
                        // Lets fill the array with respect to the kind of data fields

                        ParameterValue[] oldParametersValues = parameterRecord.getParametersValues();

                        ParameterValue[] newParametersValues = new ParameterValue[oldParametersValues.length + 1];
                        System.arraycopy(oldParametersValues, 0, newParametersValues, 0, oldParametersValues.length);

                        // Record and value ids stay null; the id from descriptor 2 is what links
                        // the new value to pulse.
                        ParameterValue pulseParamValue = new ParameterValue(null, null, id, 0d);

                        newParametersValues[newParametersValues.length - 1] = pulseParamValue;
                        parameterRecord.setParametersValues(newParametersValues);
                    }
                    break categoriesLoop;

                case "category_name_weight":
                    // Only when no old weight records were migrated and the old profile held a
                    // weight does that weight become a record dated now, already in the profile's
                    // weight units.
                    if (category.getParametersRecords().length == 0 && weight != null) {
                        ParameterValue weightParamValue = new ParameterValue(null, null, null, weight);
                        ParameterRecord parameterRecord = new ParameterRecord(null, null, new Date(), new ParameterValue[]{weightParamValue});
                        category.setParametersRecords(new ParameterRecord[]{parameterRecord});
                    }
                    break;
            }
        }

        DatabaseWriter writer = new DatabaseWriter(database);

        // System categories come first and custom ones follow in one array, so everything is saved
        // in a single persistCategories call.
        int customSize = customCategories.size();
        if (customSize != 0) {

            // Full size of the Category[]
            Category[] newCategories = new Category[categories17.length + customSize];
            System.arraycopy(categories17, 0, newCategories, 0, categories17.length);
            for (int i = 0; i < customSize; i++) {
                newCategories[categories17.length + i] = customCategories.get(i);
            }

            writer.persistCategories(newCategories);

        } else {
            writer.persistCategories(categories17);
        }

        // The profile read from the old table is written last, onto the user table that onCreate
        // recreated.
        writer.updateUserInfo(oldUserInfo);
    }

    /**
     * Adds one index on the record date and one on the record each value belongs to, so queries
     * that filter or order records by date, or fetch a record's values, need not scan the whole
     * table. CREATE INDEX without IF NOT EXISTS throws when an index of that name already exists,
     * so this step must run only for files at version 17 or older.
     */
    private void upgrade17(SQLiteDatabase database) throws Exception {
        Log.d(TAG, "Upgrade #17");

        // Create a new index
        database.execSQL("CREATE INDEX create_date ON parameters_records (create_date)");

        // Create a new index
        database.execSQL("CREATE INDEX param_rec_id ON parameters_values(param_rec_id)");
    }
}
