/*
 * Reads the health diary's SQLite tables (user, categories, parameters, parameters_records,
 * parameters_values) into data objects, opening one cursor per query and closing it once its rows
 * are copied out. The flat readers fill arrays sized by the cursor's row count. The recursive
 * readers call those readers in turn and then link the results in memory: descriptors and records
 * go under their category, and values go under their record. Numeric values are stored in SI units
 * and converted with a descriptor's Units on the way out. The descriptor is picked by the value's
 * position within its record, so values must arrive in descriptor order. Every method works on the
 * single database handle passed to the constructor.
 */
package com.galtania.healthdiary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.ParameterType;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.dataobject.UserInfo;
import com.galtania.healthdiary.dataobject.units.Units;
import com.galtania.healthdiary.utils.DatabaseFetchOptions;

import java.util.Arrays;

import static com.galtania.healthdiary.utils.GeneralUtils.dateFromDb;
import static com.galtania.healthdiary.utils.GeneralUtils.genderFromDb;
import static com.galtania.healthdiary.utils.GeneralUtils.parameterTypeFromDb;
import static com.galtania.healthdiary.utils.GeneralUtils.unitsClassFromDb;

/**
 * Holds no cache, so each call queries the database again and reflects the rows present at that
 * moment.
 */
public class DatabaseReader {
    /**
     * Tag for the Log.d line that most readers write after mapping their rows.
     */
    private static final String TAG = "DatabaseReader";
    /**
     * Shared by every method and never closed in this class, so whoever builds the reader owns the
     * database's lifecycle.
     */
    SQLiteDatabase db;

    public DatabaseReader(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Builds a UserInfo from the first user row plus the height, weight, blood sugar and
     * cholesterol descriptors, and the newest height and weight values. With no user row it
     * returns a UserInfo on which no setter was called. The throws clause lets failures from the
     * conversion helpers reach the caller.
     */
    public UserInfo readUserInfo() throws Exception {
        UserInfo userInfo = new UserInfo();

        // There is no selection or order, and only the first row the cursor yields is used, so any
        // further user rows are ignored.
        Cursor c = db.query(
                "user",
                new String[]{"_id", "avatar_uri", "name", "surname", "gender", "birthday"},
                null,
                null,
                null,
                null,
                null
        );

        // Column 0 (_id) is fetched but never read. Each other column sets its field only when not
        // NULL, so missing data keeps UserInfo's defaults.
        if (c.moveToNext()) {
            if (!c.isNull(1)) userInfo.setAvatarURI(c.getString(1));
            if (!c.isNull(2)) userInfo.setName(c.getString(2));
            if (!c.isNull(3)) userInfo.setSurname(c.getString(3));
            if (!c.isNull(4)) userInfo.setGender(genderFromDb(c.getString(4)));
            if (!c.isNull(5)) userInfo.setBirthdate(dateFromDb(c.getLong(5)));

            // The user cursor must be closed here because c is reassigned below. The close after
            // the if block then closes the parameter cursor, or the user cursor when no user row
            // existed.
            c.close();

            // Each of these stays null when the query returns no row for that parameter name, and
            // is stored on UserInfo as null.
            ParameterDescriptor heightDescriptor = null;
            ParameterDescriptor weightDescriptor = null;
            ParameterDescriptor bloodSugarDescriptor = null;
            ParameterDescriptor cholesterolDescriptor = null;
            ParameterValue heightValue = null;
            ParameterValue weightValue = null;

            // For each of the four named parameters, joins the newest record of the parameter's
            // category, and that record's value of this parameter. A category with no records
            // still yields a parameter row, with pv columns NULL.
            c = db.rawQuery("SELECT p._id\n" +
                    "        , p.name\n" +
                    "        , p.units_name\n" +
                    "        , p.units_class\n" +
                    "        , p.parameter_type\n" +
                    "        , p.round_decimal_places\n" +
                    "        , p.range_from\n" +
                    "        , p.range_to\n" +
                    "        , p.preferable_range_from\n" +
                    "        , p.preferable_range_to\n" +
                    "        , p.category_id\n" +
                    "        , pv._id\n" +
                    "        , pv.value\n" +
                    "FROM parameters p\n" +
                    "LEFT OUTER JOIN (SELECT pr1._id, pr1.create_date, pr1.category_id \n" +
                    "                        FROM parameters_records pr1 \n" +
                    "                        WHERE pr1._id = (SELECT _id\n" +
                    "                                                FROM parameters_records pr2\n" +
                    "                                                WHERE pr2.category_id=pr1.category_id\n" +
                    "                                                ORDER BY create_date DESC\n" +
                    "                                                LIMIT 1)) pr \n" +
                    "    on pr.category_id = p.category_id\n" +
                    "LEFT OUTER JOIN parameters_values pv \n" +
                    "    on pv.param_rec_id = pr._id AND pv.parameter_id = p._id\n" +
                    "WHERE p.name IN ('parameter_name_height', 'parameter_name_weight', " +
                    "'parameter_name_blood_sugar', 'parameter_name_cholesterol');", null);

            // Rows are dispatched on p.name. If a name appeared in more than one row, the later
            // row would replace the descriptor and value built from the earlier one.
            while (c.moveToNext()) {
                switch (c.getString(1)) {
                    // Height reads no range columns (6 to 9), unlike the other three cases.
                    case "parameter_name_height": {
                        heightDescriptor = new ParameterDescriptor();
                        heightDescriptor.setId(c.getLong(0));
                        heightDescriptor.setName(c.getString(1));
                        heightDescriptor.setUnitsName(c.getString(2));
                        heightDescriptor.setUnitsClass(unitsClassFromDb(c.getString(3), c.getString(2)));
                        heightDescriptor.setParameterType(parameterTypeFromDb(c.getString(4)));
                        heightDescriptor.setRoundDecimalPlaces(c.getInt(5));
                        heightDescriptor.setCategoryId(c.getLong(10));

                        // Column 11 is pv._id. It is NULL when the category has no record or its
                        // newest record holds no height value, and heightValue then stays null.
                        if (!c.isNull(11)) {
                            heightValue = new ParameterValue();
                            heightValue.setId(c.getLong(11));
                            // The stored number is in SI units. Replacing it with convertFromSI's
                            // result gives it in the descriptor's own units; without a Units class
                            // the stored number is kept.
                            heightValue.setValue(c.getDouble(12));

                            Units units = heightDescriptor.getUnitsClass();
                            if (units != null) {
                                heightValue.setValue(units.convertFromSI((Double) heightValue.getValue()));
                            }
                        }
                        break;
                    }
                    case "parameter_name_weight": {
                        weightDescriptor = new ParameterDescriptor();
                        weightDescriptor.setId(c.getLong(0));
                        weightDescriptor.setName(c.getString(1));
                        weightDescriptor.setUnitsName(c.getString(2));
                        weightDescriptor.setUnitsClass(unitsClassFromDb(c.getString(3), c.getString(2)));
                        weightDescriptor.setParameterType(parameterTypeFromDb(c.getString(4)));
                        weightDescriptor.setRoundDecimalPlaces(c.getInt(5));
                        if (!c.isNull(6)) weightDescriptor.setRangeFrom(c.getDouble(6));
                        if (!c.isNull(7)) weightDescriptor.setRangeTo(c.getDouble(7));
                        if (!c.isNull(8))
                            weightDescriptor.setPreferableRangeFrom(c.getDouble(8));
                        if (!c.isNull(9))
                            weightDescriptor.setPreferableRangeTo(c.getDouble(9));
                        weightDescriptor.setCategoryId(c.getLong(10));

                        // Same rule as for height: a NULL pv._id leaves weightValue null, and a
                        // present value is converted from SI when the descriptor has Units.
                        if (!c.isNull(11)) {
                            weightValue = new ParameterValue();
                            weightValue.setId(c.getLong(11));
                            weightValue.setValue(c.getDouble(12));

                            Units units = weightDescriptor.getUnitsClass();
                            if (units != null) {
                                weightValue.setValue(units.convertFromSI((Double) weightValue.getValue()));
                            }
                        }
                        break;
                    }
                    // Blood sugar and cholesterol only get descriptors; their value columns 11 and
                    // 12 are not read.
                    case "parameter_name_blood_sugar": {
                        bloodSugarDescriptor = new ParameterDescriptor();
                        bloodSugarDescriptor.setId(c.getLong(0));
                        bloodSugarDescriptor.setName(c.getString(1));
                        bloodSugarDescriptor.setUnitsName(c.getString(2));
                        bloodSugarDescriptor.setUnitsClass(unitsClassFromDb(c.getString(3), c.getString(2)));
                        bloodSugarDescriptor.setParameterType(parameterTypeFromDb(c.getString(4)));
                        bloodSugarDescriptor.setRoundDecimalPlaces(c.getInt(5));
                        if (!c.isNull(6)) bloodSugarDescriptor.setRangeFrom(c.getDouble(6));
                        if (!c.isNull(7)) bloodSugarDescriptor.setRangeTo(c.getDouble(7));
                        if (!c.isNull(8))
                            bloodSugarDescriptor.setPreferableRangeFrom(c.getDouble(8));
                        if (!c.isNull(9))
                            bloodSugarDescriptor.setPreferableRangeTo(c.getDouble(9));
                        bloodSugarDescriptor.setCategoryId(c.getLong(10));
                        break;
                    }
                    case "parameter_name_cholesterol": {
                        cholesterolDescriptor = new ParameterDescriptor();
                        cholesterolDescriptor.setId(c.getLong(0));
                        cholesterolDescriptor.setName(c.getString(1));
                        cholesterolDescriptor.setUnitsName(c.getString(2));
                        cholesterolDescriptor.setUnitsClass(unitsClassFromDb(c.getString(3), c.getString(2)));
                        cholesterolDescriptor.setParameterType(parameterTypeFromDb(c.getString(4)));
                        cholesterolDescriptor.setRoundDecimalPlaces(c.getInt(5));
                        if (!c.isNull(6)) cholesterolDescriptor.setRangeFrom(c.getDouble(6));
                        if (!c.isNull(7)) cholesterolDescriptor.setRangeTo(c.getDouble(7));
                        if (!c.isNull(8))
                            cholesterolDescriptor.setPreferableRangeFrom(c.getDouble(8));
                        if (!c.isNull(9))
                            cholesterolDescriptor.setPreferableRangeTo(c.getDouble(9));
                        cholesterolDescriptor.setCategoryId(c.getLong(10));
                        break;
                    }
                }
            }

            // All six are set even when null, so callers of UserInfo must handle each one being
            // absent.
            userInfo.setHeightDescriptor(heightDescriptor);
            userInfo.setWeightDescriptor(weightDescriptor);
            userInfo.setBloodSugarDescriptor(bloodSugarDescriptor);
            userInfo.setCholesterolDescriptor(cholesterolDescriptor);
            userInfo.setHeightValue(heightValue);
            userInfo.setWeightValue(weightValue);
        }
        c.close();

        Log.d(TAG, "[READ FROM DB] UserInfo: " + userInfo);

        return userInfo;
    }

    /**
     * Returns categories ordered by _id, with the option choosing the filter. FETCH_ALL takes
     * every row. FETCH_FOR_MAIN_ACTIVITY takes only active rows other than the height category.
     * FETCH_ACTIVE_INACTIVE takes every row except the height category.
     */
    public Category[] readCategories(DatabaseFetchOptions databaseFetchOptions) {
        Cursor c = null;

        switch (databaseFetchOptions) {
            case FETCH_ALL:
                c = db.query(
                        "categories",
                        new String[]{"_id", "name", "parameters_template", "system", "active"},
                        null,
                        null,
                        null,
                        null,
                        "_id ASC"
                );
                break;
            case FETCH_FOR_MAIN_ACTIVITY:
                c = db.query(
                        "categories",
                        new String[]{"_id", "name", "parameters_template", "system", "active"},
                        "active = 1 AND name != 'category_name_height'",
                        null,
                        null,
                        null,
                        "_id ASC"
                );
                break;
            case FETCH_ACTIVE_INACTIVE:
                c = db.query(
                        "categories",
                        new String[]{"_id", "name", "parameters_template", "system", "active"},
                        "name != 'category_name_height'",
                        null,
                        null,
                        null,
                        "_id ASC"
                );
                break;
        }

        // The array is sized from the row count before iterating, so i ends equal to its length
        // and no slot is left null.
        Category[] categories = new Category[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            Category category = new Category();
            category.setId(c.getLong(0));
            category.setName(c.getString(1));
            category.setParametersTemplate(c.getString(2));
            // Flags are stored as integers and only 1 reads as true; 0 or any other number reads
            // as false.
            category.setSystemCategory(c.getInt(3) == 1);
            category.setActiveCategory(c.getInt(4) == 1);
            categories[i++] = category;
        }
        c.close();

        Log.d(TAG, "[READ FROM DB] Category: " + Arrays.toString(categories));

        return categories;
    }

    /**
     * Looks up one category and, unlike readParametersRecordsById, never returns null: with no
     * matching row the new Category comes back with no fields set. The id is concatenated into the
     * selection, so a null id yields "_id = null", which matches no row in SQL.
     */
    public Category readCategoryById(Long categoryId) {
        Category category = new Category();
        Cursor c = db.query(
                "categories",
                new String[]{"_id", "name", "parameters_template", "system", "active"},
                "_id = " + categoryId,
                null,
                null,
                null,
                "_id ASC"
        );
        if (c.moveToNext()) {
            category.setId(c.getLong(0));
            category.setName(c.getString(1));
            category.setParametersTemplate(c.getString(2));
            category.setSystemCategory(c.getInt(3) == 1);
            category.setActiveCategory(c.getInt(4) == 1);
        }
        c.close();

        Log.d(TAG, "[READ FROM DB] Category by id: " + category);

        return category;
    }

    /**
     * Private helper for readCategoriesRecursively that handles FETCH_ALL and
     * FETCH_FOR_MAIN_ACTIVITY. The second option restricts category_id to active categories
     * through a subquery. Rows come in _id order, which later becomes each category's descriptor
     * order.
     */
    private ParameterDescriptor[] readParametersDescriptors(DatabaseFetchOptions databaseFetchOptions) throws Exception {
        Cursor c = null;

        switch (databaseFetchOptions) {
            case FETCH_ALL:
                c = db.query(
                        "parameters",
                        new String[]{"_id", "name", "units_name", "units_class", "parameter_type", "round_decimal_places", "range_from", "range_to", "preferable_range_from", "preferable_range_to", "category_id"},
                        null,
                        null,
                        null,
                        null,
                        "_id ASC"
                );
                break;
            case FETCH_FOR_MAIN_ACTIVITY:
                c = db.rawQuery("SELECT _id\n" +
                        "    , name\n" +
                        "    , units_name\n" +
                        "    , units_class\n" +
                        "    , parameter_type\n" +
                        "    , round_decimal_places\n" +
                        "    , range_from\n" +
                        "    , range_to\n" +
                        "    , preferable_range_from\n" +
                        "    , preferable_range_to\n" +
                        "    , category_id\n" +
                        "FROM parameters\n" +
                        "WHERE category_id IN \n" +
                        "        (SELECT _id \n" +
                        "        FROM categories \n" +
                        "        WHERE active == 1 AND name != 'parameter_name_height')\n" +
                        "ORDER BY _id ASC", null);
                break;
        }

        // Name, type and category_id are read unconditionally. The nullable columns call their
        // setter only when present, so ParameterDescriptor's defaults remain otherwise.
        ParameterDescriptor[] parameters = new ParameterDescriptor[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            ParameterDescriptor parameter = new ParameterDescriptor();
            parameter.setId(c.getLong(0));
            parameter.setName(c.getString(1));
            if (!c.isNull(2)) parameter.setUnitsName(c.getString(2));
            // unitsClassFromDb receives both the class column and the units name, and runs only
            // when the class column is not NULL.
            if (!c.isNull(3)) parameter.setUnitsClass(unitsClassFromDb(c.getString(3), c.getString(2)));
            parameter.setParameterType(parameterTypeFromDb(c.getString(4)));
            if (!c.isNull(5)) parameter.setRoundDecimalPlaces(c.getInt(5));
            if (!c.isNull(6)) parameter.setRangeFrom(c.getDouble(6));
            if (!c.isNull(7)) parameter.setRangeTo(c.getDouble(7));
            if (!c.isNull(8)) parameter.setPreferableRangeFrom(c.getDouble(8));
            if (!c.isNull(9)) parameter.setPreferableRangeTo(c.getDouble(9));
            parameter.setCategoryId(c.getLong(10));
            parameters[i++] = parameter;
        }
        c.close();

        Log.d(TAG, "[READ FROM DB] ParameterDescriptor: " + Arrays.toString(parameters));

        return parameters;
    }

    /**
     * Maps rows the same way as readParametersDescriptors, for one category in _id order. That
     * order is the one readCategoriesRecursivelyById relies on when it picks a descriptor by a
     * value's position.
     */
    public ParameterDescriptor[] readParametersDescriptorsByCategoryId(Long categoryId) {
        Cursor c = db.query(
                "parameters",
                new String[]{"_id", "name", "units_name", "units_class", "parameter_type", "round_decimal_places", "range_from", "range_to", "preferable_range_from", "preferable_range_to", "category_id"},
                "category_id = " + categoryId,
                null,
                null,
                null,
                "_id ASC"
        );

        ParameterDescriptor[] parameters = new ParameterDescriptor[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            ParameterDescriptor parameter = new ParameterDescriptor();
            parameter.setId(c.getLong(0));
            parameter.setName(c.getString(1));
            if (!c.isNull(2)) parameter.setUnitsName(c.getString(2));
            if (!c.isNull(3)) parameter.setUnitsClass(unitsClassFromDb(c.getString(3), c.getString(2)));
            parameter.setParameterType(parameterTypeFromDb(c.getString(4)));
            if (!c.isNull(5)) parameter.setRoundDecimalPlaces(c.getInt(5));
            if (!c.isNull(6)) parameter.setRangeFrom(c.getDouble(6));
            if (!c.isNull(7)) parameter.setRangeTo(c.getDouble(7));
            if (!c.isNull(8)) parameter.setPreferableRangeFrom(c.getDouble(8));
            if (!c.isNull(9)) parameter.setPreferableRangeTo(c.getDouble(9));
            parameter.setCategoryId(c.getLong(10));
            parameters[i++] = parameter;
        }
        c.close();

        Log.d(TAG, "[READ FROM DB] ParameterDescriptor By CategoryId: " + Arrays.toString(parameters));

        return parameters;
    }

    /**
     * Private helper returning records newest first. FETCH_FOR_MAIN_ACTIVITY keeps at most the two
     * newest records of each category, and only categories that are active and not the height
     * category. For example, a category with records dated day 1, day 2 and day 3 yields day 3
     * then day 2.
     */
    private ParameterRecord[] readParametersRecords(DatabaseFetchOptions databaseFetchOptions) {
        Cursor c = null;
        switch (databaseFetchOptions) {
            case FETCH_ALL:
                c = db.query(
                        "parameters_records",
                        new String[]{"_id", "create_date", "category_id"},
                        null,
                        null,
                        null,
                        null,
                        "create_date DESC"
                );
                break;
            case FETCH_FOR_MAIN_ACTIVITY:
                // The correlated subquery runs for each pr1 row and ranks the rows of that row's
                // category by create_date. pr1 passes only when its id is among the top two. When
                // several rows share a create_date, SQLite's row order decides which of them pass.
                c = db.rawQuery("SELECT pr1._id\n" +
                        "    , create_date\n" +
                        "    , category_id\n" +
                        "FROM parameters_records pr1\n" +
                        "WHERE pr1._id IN (SELECT pr2._id\n" +
                        "                    FROM parameters_records pr2\n" +
                        "                    WHERE pr1.category_id = pr2.category_id\n" +
                        "                    ORDER BY pr2.create_date DESC\n" +
                        "                    LIMIT 2) \n" +
                        "    AND pr1.category_id IN  \n" +
                        "                     (SELECT _id FROM categories \n" +
                        "                       WHERE active = 1 \n" +
                        "                       AND name != 'category_name_height') \n" +
                        "ORDER BY pr1.create_date DESC", null);
                break;
        }

        ParameterRecord[] parameterRecords = new ParameterRecord[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            ParameterRecord parameterRecord = new ParameterRecord();
            parameterRecord.setId(c.getLong(0));
            parameterRecord.setCreateDate(dateFromDb(c.getLong(1)));
            parameterRecord.setCategoryId(c.getLong(2));
            parameterRecords[i++] = parameterRecord;
        }
        c.close();

        Log.d(TAG, "[READ FROM DB] ParameterRecord: " + Arrays.toString(parameterRecords));

        return parameterRecords;
    }

    /**
     * readOnlyLast adds LIMIT 1, so only the newest record is returned. Otherwise every record of
     * the category comes back, newest first. A category with no records gives an empty array.
     */
    private ParameterRecord[] readParametersRecordsByCategoryId(Long categoryId, boolean readOnlyLast) {
        Cursor c;

        if (readOnlyLast) {
            c = db.query(
                    "parameters_records",
                    new String[]{"_id", "create_date", "category_id"},
                    "category_id = " + categoryId,
                    null,
                    null,
                    null,
                    "create_date DESC",
                    "1"
            );
        } else {
            c = db.query(
                    "parameters_records",
                    new String[]{"_id", "create_date", "category_id"},
                    "category_id = " + categoryId,
                    null,
                    null,
                    null,
                    "create_date DESC"
            );
        }

        ParameterRecord[] parameterRecords = new ParameterRecord[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            ParameterRecord parameterRecord = new ParameterRecord();
            parameterRecord.setId(c.getLong(0));
            parameterRecord.setCreateDate(dateFromDb(c.getLong(1)));
            parameterRecord.setCategoryId(c.getLong(2));
            parameterRecords[i++] = parameterRecord;
        }
        c.close();

        Log.d(TAG, "[READ FROM DB] ParameterRecord: " + Arrays.toString(parameterRecords));

        return parameterRecords;
    }

    /**
     * Returns null when no record has this id, so callers must check before using the result.
     */
    public ParameterRecord readParametersRecordsById(Long id) {
        ParameterRecord parameterRecord = null;

        Cursor c = db.query(
                "parameters_records",
                new String[]{"_id", "create_date", "category_id"},
                "_id = " + id,
                null,
                null,
                null,
                null
        );

        if (c.moveToNext()) {
            parameterRecord = new ParameterRecord();
            parameterRecord.setId(c.getLong(0));
            parameterRecord.setCreateDate(dateFromDb(c.getLong(1)));
            parameterRecord.setCategoryId(c.getLong(2));
        }
        c.close();

        Log.d(TAG, "[READ FROM DB] ParameterRecord: " + parameterRecord);

        return parameterRecord;
    }

    /**
     * Reads every value in the table in pv._id order, joined to its parameter to learn the stored
     * type. ParameterType.valueOf needs the parameter_type text to equal an enum constant name
     * exactly; otherwise it throws IllegalArgumentException. A type other than TEXT or NUMBER
     * leaves the value unset.
     */
    private ParameterValue[] readParametersValues() {
        Cursor c = db.rawQuery("SELECT pv._id, pv.value, pv.param_rec_id, pv.parameter_id, p.parameter_type FROM parameters_values AS pv INNER JOIN parameters AS p ON pv.parameter_id = p._id ORDER BY pv._id ASC", null);

        ParameterValue[] parametersValues = new ParameterValue[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            ParameterValue parameterValue = new ParameterValue();
            parameterValue.setId(c.getLong(0));

            ParameterType columnType = ParameterType.valueOf(c.getString(4));
            switch (columnType) {
                case TEXT: {
                    parameterValue.setValue(c.getString(1));
                    break;
                }
                case NUMBER: {
                    parameterValue.setValue(c.getDouble(1));
                    break;
                }
            }

            // Record and parameter ids are what the recursive readers match on to attach each
            // value to its record.
            parameterValue.setParameterRecordId(c.getLong(2));
            parameterValue.setParameterId(c.getLong(3));
            parametersValues[i++] = parameterValue;
        }
        c.close();

        return parametersValues;
    }

    /**
     * Works in two modes. Given a comma-separated id list, it returns those records' values in
     * pv._id order and ignores categoryId, which is why callers pass -1. Given null, it returns
     * every value of categoryId's records. The list text is inserted into the SQL as is: "12, 15"
     * becomes IN (12, 15).
     */
    private ParameterValue[] readParametersValuesByParamRecIds(String parameterRecordsIds, long categoryId) {
        Cursor c;
        if (parameterRecordsIds != null) {
            c = db.rawQuery("SELECT pv._id, pv.value, pv.param_rec_id, pv.parameter_id, p.parameter_type FROM parameters_values AS pv INNER JOIN parameters AS p ON pv.parameter_id = p._id WHERE pv.param_rec_id IN ("
                    + parameterRecordsIds + ") " + " ORDER BY pv._id ASC", null);
        } else {
            // Rows are ordered by create_date DESC so that values come grouped in the same order
            // as the records returned by readParametersRecordsByCategoryId. Within one date, they
            // keep the order in which they were stored, which is the descriptors' order.
            c = db.rawQuery("SELECT pv._id, pv.value, pv.param_rec_id, pv.parameter_id, p.parameter_type, pr.create_date FROM parameters_values AS pv INNER JOIN parameters AS p ON pv.parameter_id = p._id INNER JOIN parameters_records AS pr ON pv.param_rec_id = pr._id WHERE pr.category_id" +
                    " == " + categoryId + " ORDER BY pr.create_date DESC, pv._id ASC", null);
        }
        ParameterValue[] parametersValues = new ParameterValue[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            ParameterValue parameterValue = new ParameterValue();
            parameterValue.setId(c.getLong(0));

            // Same type dispatch as readParametersValues: TEXT values are read as strings and
            // NUMBER values as doubles.
            ParameterType columnType = ParameterType.valueOf(c.getString(4));
            switch (columnType) {
                case TEXT: {
                    parameterValue.setValue(c.getString(1));
                    break;
                }
                case NUMBER: {
                    parameterValue.setValue(c.getDouble(1));
                    break;
                }
            }

            parameterValue.setParameterRecordId(c.getLong(2));
            parameterValue.setParameterId(c.getLong(3));
            parametersValues[i++] = parameterValue;
        }
        c.close();

        return parametersValues;
    }

    /**
     * Loads the four tables and links them with nested scans. Each descriptor and each record is
     * appended to the first category whose id equals its category_id. Each value is appended to
     * the first loaded record with its param_rec_id. Values are read unfiltered, so values whose
     * record was not loaded find no match and are dropped, as are descriptors and records whose
     * category was filtered out.
     */
    public Category[] readCategoriesRecursively(DatabaseFetchOptions databaseFetchOptions) throws Exception {
        Category[] categories = readCategories(databaseFetchOptions);
        ParameterDescriptor[] parameters = readParametersDescriptors(databaseFetchOptions);
        ParameterRecord[] parametersRecords = readParametersRecords(databaseFetchOptions);
        ParameterValue[] parameterValues = readParametersValues();

        // Descriptors arrive in _id order and are appended in that order, which gives the index
        // order used by the unit lookup below. Each append copies the array into one longer by
        // one, so the cost grows quadratically with the number of items per category.
        for (ParameterDescriptor parameter : parameters) {
            for (Category category : categories) {
                if (parameter.getCategoryId().equals(category.getId())) {
                    ParameterDescriptor[] parametersDescriptor = category.getParametersDescriptor();
                    ParameterDescriptor[] tmp = new ParameterDescriptor[parametersDescriptor.length + 1];
                    System.arraycopy(parametersDescriptor, 0, tmp, 0, parametersDescriptor.length);
                    tmp[tmp.length - 1] = parameter;
                    category.setParametersDescriptor(tmp);
                    break;
                }
            }
        }

        // Records are appended in query order, so each category keeps them newest first.
        for (ParameterRecord parameterRecord : parametersRecords) {
            for (Category category : categories) {
                if (parameterRecord.getCategoryId().equals(category.getId())) {
                    ParameterRecord[] parametersRecordsTmp = category.getParametersRecords();
                    ParameterRecord[] tmp = new ParameterRecord[parametersRecordsTmp.length + 1];
                    System.arraycopy(parametersRecordsTmp, 0, tmp, 0, parametersRecordsTmp.length);
                    tmp[tmp.length - 1] = parameterRecord;
                    category.setParametersRecords(tmp);
                    break;
                }
            }
        }

        // isBreak carries a match out of the category loop, so each value is attached to one
        // record only.
        for (ParameterValue parameterValue : parameterValues) {
            boolean isBreak = false;
            for (Category category : categories) {
                for (ParameterRecord parameterRecord : category.getParametersRecords()) {
                    if (parameterValue.getParameterRecordId().equals(parameterRecord.getId())) {
                        // The descriptor is chosen by how many values the record already holds:
                        // the first value uses descriptor 0, the second uses descriptor 1, and so
                        // on. This relies on each record's values, read in pv._id order, having
                        // been stored in descriptor order. For example, with descriptors [weight,
                        // comment], a record's values 40 and 41 convert with weight's and
                        // comment's Units respectively, and 41 stays as stored if comment has no
                        // Units class.
                        Units units = category.getParametersDescriptor()[parameterRecord.getParametersValues().length].getUnitsClass();
                        if (units != null) {
                            parameterValue.setValue(units.convertFromSI((Double) parameterValue.getValue()));
                        }
                        ParameterValue[] parametersValuesTmp = parameterRecord.getParametersValues();
                        ParameterValue[] tmp = new ParameterValue[parametersValuesTmp.length + 1];
                        System.arraycopy(parametersValuesTmp, 0, tmp, 0, parametersValuesTmp.length);
                        tmp[tmp.length - 1] = parameterValue;
                        parameterRecord.setParametersValues(tmp);
                        isBreak = true;
                        break;
                    }
                }
                if (isBreak) {
                    break;
                }
            }
        }

        Log.d(TAG, "[READ FROM DB] Complete Categories: " + Arrays.toString(categories));

        return categories;
    }

    /**
     * Builds one category with its descriptors, records and their values. isActualOnly limits the
     * result to the newest record, whose values are fetched by id. Otherwise values are fetched by
     * category, grouped newest first like the records.
     */
    public Category readCategoriesRecursivelyById(Long categoryId, boolean isActualOnly) {
        Category category = readCategoryById(categoryId);
        ParameterDescriptor[] parameters = readParametersDescriptorsByCategoryId(categoryId);
        ParameterRecord[] parametersRecords = readParametersRecordsByCategoryId(categoryId, isActualOnly);

        String parametersRecordsStr;
        StringBuilder stringBuilder = new StringBuilder();

        // Builds the id list for the IN clause: ids 9 and 4 give "9, 4, ", which is trimmed to "9,
        // 4" below. With no records the string stays empty.
        for (ParameterRecord parameterRecord : parametersRecords) {
            stringBuilder.append(parameterRecord.getId()).append(", ");
        }

        parametersRecordsStr = stringBuilder.toString();
        if (!(parametersRecordsStr.length() == 0)) {
            parametersRecordsStr = parametersRecordsStr.substring(0, (parametersRecordsStr.length() - 2));
        }

        ParameterValue[] parameterValues;
        if (isActualOnly) {
            // -1 is only a filler, because the id-list mode ignores categoryId.
            parameterValues = readParametersValuesByParamRecIds(parametersRecordsStr, -1L);
        } else {
            parameterValues = readParametersValuesByParamRecIds(null, categoryId);
        }

        category.setParametersDescriptor(parameters);
        category.setParametersRecords(parametersRecords);

        // i is kept across values, so the record scan resumes where the last match was. This
        // relies on values arriving grouped by record in the records' order. For example, with
        // records [r9, r4] and values belonging to r9, r9, r4, i stays 0 for the first two and
        // moves to 1 for the third. With isActualOnly there is at most one record, so the pv._id
        // order of that mode does not matter.
        int i = 0;
        for (ParameterValue parameterValue : parameterValues) {
            Long parameterValueKey = parameterValue.getParameterRecordId();
            Long currentRecordVal = null;
            for (; i < parametersRecords.length; i++) {
                currentRecordVal = parametersRecords[i].getId();
                if (parameterValueKey.equals(currentRecordVal))
                    break;
            }
            // This check is needed because the loop also ends without a match, leaving
            // currentRecordVal at the last id scanned. A value that matches no record is skipped.
            // With no records at all, currentRecordVal stays null and equals returns false.
            if (parameterValueKey.equals(currentRecordVal)) {
                // Uses the same positional rule as readCategoriesRecursively: the count of values
                // already attached to the record picks the descriptor from parameters, which is in
                // _id order.
                Units units = parameters[parametersRecords[i].getParametersValues().length].getUnitsClass();
                if (units != null) {
                    parameterValue.setValue(units.convertFromSI((Double) parameterValue.getValue()));
                }
                ParameterValue[] parametersValuesTmp = parametersRecords[i].getParametersValues();
                ParameterValue[] tmp = new ParameterValue[parametersValuesTmp.length + 1];
                System.arraycopy(parametersValuesTmp, 0, tmp, 0, parametersValuesTmp.length);
                tmp[tmp.length - 1] = parameterValue;
                parametersRecords[i].setParametersValues(tmp);
            }
        }

        Log.d(TAG, "[READ FROM DB] Complete Category by ID: " + category);

        return category;
    }

    /**
     * Loads one record and its values, converting each numeric value with the caller's descriptors
     * chosen by position. parametersDescriptors must therefore follow the order in which the
     * record's values were stored. Values come from the id-list mode with this single id, so each
     * row passes the key check.
     */
    public ParameterRecord readParametersRecordRecursivelyById(Long id, ParameterDescriptor[] parametersDescriptors) {
        ParameterRecord parameterRecord = readParametersRecordsById(id);

        ParameterValue[] parameterValues;
        parameterValues = readParametersValuesByParamRecIds(String.valueOf(parameterRecord.getId()), -1L);

        for (ParameterValue parameterValue : parameterValues) {
            Long parameterValueKey = parameterValue.getParameterRecordId();
            if (parameterValueKey.equals(parameterRecord.getId())) {
                // The first value attached uses descriptor 0, the second uses descriptor 1, and so
                // on. There must be at least as many descriptors as the record has values.
                Units units = parametersDescriptors[parameterRecord.getParametersValues().length].getUnitsClass();
                if (units != null) {
                    parameterValue.setValue(units.convertFromSI((Double) parameterValue.getValue()));
                }
                ParameterValue[] parametersValuesTmp = parameterRecord.getParametersValues();
                ParameterValue[] tmp = new ParameterValue[parametersValuesTmp.length + 1];
                System.arraycopy(parametersValuesTmp, 0, tmp, 0, parametersValuesTmp.length);
                tmp[tmp.length - 1] = parameterValue;
                parameterRecord.setParametersValues(tmp);
            }
        }

        Log.d(TAG, "[READ FROM DB] Complete parameterRecord by ID: " + parameterRecord);

        return parameterRecord;
    }
}
