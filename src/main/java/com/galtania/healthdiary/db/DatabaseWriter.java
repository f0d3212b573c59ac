/*
 * Writes the diary's object model into SQLite through one shared SQLiteDatabase: the user row,
 * categories, their parameter descriptors, records and values. persistCategory and persistRecord
 * choose insert or update by whether the object's id is null, and every insert stores the new
 * rowid back on the object so later steps can use it as a foreign key. Categories must be written
 * before their descriptors, and descriptors before records, because each step copies the id
 * produced by the one before. Values and descriptors are matched by array position, and numeric
 * values pass through the descriptor's units conversion before they are stored.
 */
package com.galtania.healthdiary.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.dataobject.UserInfo;
import com.galtania.healthdiary.dataobject.units.Units;
import com.galtania.healthdiary.utils.GeneralUtils;

import java.util.Date;
import java.util.List;

public class DatabaseWriter {

    /**
     * Shared by every method; nothing here opens or closes it, so that is left to the caller.
     */
    SQLiteDatabase db;

    public DatabaseWriter(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Inserts a user row with empty name and surname and gender MALE; updateUserInfo edits the
     * table without a WHERE clause, so a second call here would add a row that those updates also
     * overwrite.
     */
    public void createUserInfo() {
        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.T_USER_P_NAME, "");
        values.put(DatabaseConstants.T_USER_P_SURNAME, "");
        values.put(DatabaseConstants.T_USER_P_GENDER, "MALE");
        // The name column is passed as nullColumnHack, but values is never empty here, so it has
        // no effect on the insert.
        db.insert(DatabaseConstants.T_USER, DatabaseConstants.T_USER_P_NAME, values);
    }

    /**
     * Only non-null fields are written, so a null field keeps the stored value. Without a height
     * descriptor the stored height is kept too. Weight is optional.
     */
    public void updateUserInfo(UserInfo userInfo) {
        ContentValues values = new ContentValues();
        if (userInfo.getAvatarURI() != null) {
            values.put(DatabaseConstants.T_USER_P_AVATAR, userInfo.getAvatarURI());
        }
        if (userInfo.getName() != null) {
            values.put(DatabaseConstants.T_USER_P_NAME, userInfo.getName());
        }
        if (userInfo.getSurname() != null) {
            values.put(DatabaseConstants.T_USER_P_SURNAME, userInfo.getSurname());
        }
        if (userInfo.getGender() != null) {
            values.put(DatabaseConstants.T_USER_P_GENDER, GeneralUtils.genderToDb(userInfo.getGender()));
        }
        if (userInfo.getBirthdate() != null) {
            values.put(DatabaseConstants.T_USER_P_BIRTHDAY, GeneralUtils.dateToDb(userInfo.getBirthdate()));
        }
        // SQLiteDatabase.update throws on empty ContentValues, so when every field is null the
        // user row is left as it is. A null WHERE clause updates every row in user. This relies on
        // the table holding a single row.
        if (values.size() != 0) {
            db.update(DatabaseConstants.T_USER, values, null, null);
        }

        // Each call returns early on a null descriptor, so absent descriptors are skipped; none of
        // these calls writes category_id.
        updateParameterDescriptor(userInfo.getHeightDescriptor());
        updateParameterDescriptor(userInfo.getWeightDescriptor());
        updateParameterDescriptor(userInfo.getBloodSugarDescriptor());
        updateParameterDescriptor(userInfo.getCholesterolDescriptor());

        // The height value is only updated in place by its id and never inserted, so its row must
        // already exist; a null height value is ignored inside updateParameterValue.
        if (userInfo.getHeightDescriptor() != null) {
            updateParameterValue(userInfo.getHeightValue(), userInfo.getHeightDescriptor().getUnitsClass());
        }
        if (userInfo.getWeightValue() != null) {
            // A weight value without an id becomes a new record in the weight descriptor's
            // category, dated now and holding just this value. The descriptor must be non-null
            // here, and its id is copied first because createParameterRecord does not set
            // parameter ids.
            if (userInfo.getWeightValue().getId() == null) {
                userInfo.getWeightValue().setParameterId(userInfo.getWeightDescriptor().getId());
                // The one-element arrays keep the value and its descriptor at index 0, which
                // createParameterRecord uses to pick the units for conversion.
                createParameterRecord(new ParameterRecord(null, userInfo.getWeightDescriptor().getCategoryId(), new Date(), new ParameterValue[] {userInfo.getWeightValue()}),
                        new ParameterDescriptor[] {userInfo.getWeightDescriptor()});
            } else {
                updateParameterValue(userInfo.getWeightValue(), userInfo.getWeightDescriptor().getUnitsClass());
            }
        }
    }

    /**
     * Writes each category in list order through persistCategory; an empty list writes nothing.
     */
    public void persistCategories(List<Category> categories) {

        for (Category category: categories) {
            persistCategory(category);
        }
    }

    public void persistCategories(Category[] categories) {
        for (Category category: categories) {
            persistCategory(category);
        }
    }

    /**
     * The category is written first so a new one gets its id. That id is copied onto every
     * descriptor and record, descriptors are then written so each has an id, and persistRecord
     * copies those ids onto values by position. Both arrays must be non-null; an empty array just
     * skips its loop.
     */
    public void persistCategory(Category category) {
        if (category.getId() == null) {
            createCategory(category);
        } else {
            updateCategory(category);
        }
        ParameterDescriptor[] descriptors = category.getParametersDescriptor();
        for (ParameterDescriptor descr: descriptors) {
            descr.setCategoryId(category.getId());
            if (descr.getId() == null) {
                createParameterDescriptor(descr);
            } else {
                updateParameterDescriptor(descr);
            }
        }
        ParameterRecord[] records = category.getParametersRecords();
        for (ParameterRecord rec: records) {
            rec.setCategoryId(category.getId());
            // Every record gets the category's full descriptor array, so each record's values must
            // follow the same order as the category's descriptors.
            persistRecord(rec, descriptors);
        }
    }

    /**
     * Booleans are stored as 1 or 0; for example, an active non-system category gets system 0 and
     * active 1.
     */
    private void createCategory(Category category) {
        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.T_CATEGORIES_P_NAME, category.getName());
        values.put(DatabaseConstants.T_CATEGORIES_P_PARAM_TEMPL, category.getParametersTemplate());
        values.put(DatabaseConstants.T_CATEGORIES_P_SYS, category.isSystemCategory() ? 1 : 0);
        values.put(DatabaseConstants.T_CATEGORIES_P_ACTIVE, category.isActiveCategory() ? 1 : 0);
        // insert returns the new rowid, or -1 if the row could not be inserted, and that number
        // becomes the category's id.
        category.setId(db.insert(DatabaseConstants.T_CATEGORIES, null, values));
    }

    /**
     * Rewrites all four columns of the row with this category's id; the id itself stays as it is.
     */
    public void updateCategory(Category category) {
        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.T_CATEGORIES_P_NAME, category.getName());
        values.put(DatabaseConstants.T_CATEGORIES_P_PARAM_TEMPL, category.getParametersTemplate());
        values.put(DatabaseConstants.T_CATEGORIES_P_SYS, category.isSystemCategory() ? 1 : 0);
        values.put(DatabaseConstants.T_CATEGORIES_P_ACTIVE, category.isActiveCategory() ? 1 : 0);
        db.update(DatabaseConstants.T_CATEGORIES, values,
                DatabaseConstants.T_CATEGORIES_P_ID + " = ?",
                new String[] { String.valueOf(category.getId()) });
    }

    /**
     * Name, parameter type and category id are always written, while each optional field is put
     * only when non-null, so an absent field is left out of the insert.
     */
    private void createParameterDescriptor(ParameterDescriptor descriptor) {
        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.T_PARAMS_P_NAME, descriptor.getName());
        if (descriptor.getUnitsName() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_UNITS_NAME, descriptor.getUnitsName());
        }
        if (descriptor.getUnitsClass() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_UNITS_CLASS, GeneralUtils.unitsClassToDb(descriptor.getUnitsClass()));
        }
        values.put(DatabaseConstants.T_PARAMS_P_PARAMETER_TYPE, GeneralUtils.parameterTypeToDb(descriptor.getParameterType()));
        if (descriptor.getRoundDecimalPlaces() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_DEC_PLACES, descriptor.getRoundDecimalPlaces());
        }
        if (descriptor.getRangeFrom() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_RANGE_FROM, descriptor.getRangeFrom());
        }
        if (descriptor.getRangeTo() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_RANGE_TO, descriptor.getRangeTo());
        }
        if (descriptor.getPreferableRangeFrom() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_PREF_RANGE_FROM, descriptor.getPreferableRangeFrom());
        }
        if (descriptor.getPreferableRangeTo() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_PREF_RANGE_TO, descriptor.getPreferableRangeTo());
        }
        values.put(DatabaseConstants.T_PARAMS_P_CATEGORY_ID, descriptor.getCategoryId());
        // The new rowid is kept on the descriptor so persistRecord can copy it onto values.
        descriptor.setId(db.insert(DatabaseConstants.T_PARAMS, null, values));
    }

    /**
     * Unlike the insert, category_id is not written, and null optional fields are left out rather
     * than cleared, so setting a range to null keeps the stored range. A null descriptor is a
     * no-op, which updateUserInfo relies on.
     */
    private void updateParameterDescriptor(ParameterDescriptor descriptor) {
        if (descriptor == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.T_PARAMS_P_NAME, descriptor.getName());
        if (descriptor.getUnitsName() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_UNITS_NAME, descriptor.getUnitsName());
        }
        if (descriptor.getUnitsClass() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_UNITS_CLASS, GeneralUtils.unitsClassToDb(descriptor.getUnitsClass()));
        }
        values.put(DatabaseConstants.T_PARAMS_P_PARAMETER_TYPE, GeneralUtils.parameterTypeToDb(descriptor.getParameterType()));
        if (descriptor.getRoundDecimalPlaces() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_DEC_PLACES, descriptor.getRoundDecimalPlaces());
        }
        if (descriptor.getRangeFrom() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_RANGE_FROM, descriptor.getRangeFrom());
        }
        if (descriptor.getRangeTo() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_RANGE_TO, descriptor.getRangeTo());
        }
        if (descriptor.getPreferableRangeFrom() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_PREF_RANGE_FROM, descriptor.getPreferableRangeFrom());
        }
        if (descriptor.getPreferableRangeTo() != null) {
            values.put(DatabaseConstants.T_PARAMS_P_PREF_RANGE_TO, descriptor.getPreferableRangeTo());
        }

        db.update(DatabaseConstants.T_PARAMS, values, DatabaseConstants.T_PARAMS_P_ID + " = ?",
                new String[] { String.valueOf(descriptor.getId()) });
    }

    /**
     * Inserts the record row and then one value row per value carrying this record's id.
     * descriptors[i] supplies the units for value i, so descriptors needs at least as many entries
     * as there are values, and parameter ids must already be set on the values.
     */
    private void createParameterRecord(ParameterRecord parameterRecord, ParameterDescriptor[] descriptors) {
        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.T_PARAMS_REC_P_CATEGORY_ID, parameterRecord.getCategoryId());
        values.put(DatabaseConstants.T_PARAMS_REC_P_CREATE_DATE, GeneralUtils.dateToDb(parameterRecord.getCreateDate()));
        // The primitive rowid from insert is boxed here and shared by every value below.
        Long paramRecId = db.insert(DatabaseConstants.T_PARAMS_REC, null, values);
        parameterRecord.setId(paramRecId);
        ParameterValue[] paramVals = parameterRecord.getParametersValues();
        for (int i=0; i < paramVals.length; i++) {
            paramVals[i].setParameterRecordId(paramRecId);
            createParameterValue(paramVals[i], descriptors[i].getUnitsClass());
        }
    }

    /**
     * A String is stored as given, and a Double is converted to SI by the given units or kept as
     * is when units is null. Any other value, null included, leaves the value column out of the
     * insert.
     */
    private void createParameterValue(ParameterValue parameterValue, Units units) {
        ContentValues values = new ContentValues();
        if (parameterValue.getValue() instanceof String) {
            values.put(DatabaseConstants.T_PARAMS_VALS_P_VALUE, (String)parameterValue.getValue());
        } else if (parameterValue.getValue() instanceof Double) {
            Double val = (Double)parameterValue.getValue();
            if (units != null) {
                val = units.convertToSI(val);
            }
            values.put(DatabaseConstants.T_PARAMS_VALS_P_VALUE, val);
        }
        values.put(DatabaseConstants.T_PARAMS_VALS_P_PARAM_REC_ID, parameterValue.getParameterRecordId());
        values.put(DatabaseConstants.T_PARAMS_VALS_P_PARAM_ID, parameterValue.getParameterId());
        parameterValue.setId(db.insert(DatabaseConstants.T_PARAMS_VALS, null, values));
    }

    /**
     * Only create_date is rewritten; category_id and the record's set of values stay as stored.
     * Each value is updated by its own id, so a value added without an id matches no row.
     */
    private void updateParameterRecord(ParameterRecord parameterRecord, ParameterDescriptor[] descriptors) {
        ContentValues values = new ContentValues();
        values.put(DatabaseConstants.T_PARAMS_REC_P_CREATE_DATE, GeneralUtils.dateToDb(parameterRecord.getCreateDate()));
        db.update(DatabaseConstants.T_PARAMS_REC, values, DatabaseConstants.T_PARAMS_REC_P_ID + " = ?",
                new String[] { String.valueOf(parameterRecord.getId()) });

        ParameterValue[] paramVals = parameterRecord.getParametersValues();
        for (int i=0; i < paramVals.length; i++) {
            updateParameterValue(paramVals[i], descriptors[i].getUnitsClass());
        }
    }

    /**
     * Works like createParameterValue, except that a value which is neither String nor Double is
     * written as an explicit NULL, clearing the stored value. Parameter and record ids are never
     * changed here.
     */
    private void updateParameterValue(ParameterValue parameterValue, Units units) {
        if (parameterValue == null) {
            return;
        }

        ContentValues values = new ContentValues();
        if (parameterValue.getValue() instanceof String) {
            values.put(DatabaseConstants.T_PARAMS_VALS_P_VALUE, (String)parameterValue.getValue());
        } else if (parameterValue.getValue() instanceof Double) {
            Double val = (Double)parameterValue.getValue();
            if (units != null) {
                val = units.convertToSI(val);
            }
            values.put(DatabaseConstants.T_PARAMS_VALS_P_VALUE, val);
        } else {
            values.putNull(DatabaseConstants.T_PARAMS_VALS_P_VALUE);
        }
        db.update(DatabaseConstants.T_PARAMS_VALS, values, DatabaseConstants.T_PARAMS_VALS_P_ID + " = ?",
                new String[] { String.valueOf(parameterValue.getId()) });
    }

    /**
     * Parameter ids are copied from descrs by position before the write. For example, values [a,
     * b] with descrs [d0, d1] set a to d0's id and b to d1's id, so descrs must already be
     * persisted and at least as long as values.
     */
    public void persistRecord(ParameterRecord record, ParameterDescriptor[] descrs) {
        ParameterValue[] values = record.getParametersValues();
        for (int i = 0; i < values.length; i++) {
            Long prId = descrs[i].getId();
            values[i].setParameterId(prId);
        }
        // A record without an id is inserted together with all its values; otherwise the record
        // and its values are updated in place.
        if (record.getId() == null) {
            createParameterRecord(record, descrs);
        } else {
            updateParameterRecord(record, descrs);
        }
    }
}
