/*
 * Gives tests direct access to the app's SQLite database through its own DatabaseHelper, so they
 * use the same file and schema as the screens. Each helper opens a database, does its work and
 * closes it. category looks a category up by stored name and reloads it whole by id. addRecord
 * builds on it to store one record of raw values for that category's descriptors, and values reads
 * a record's values back as a plain list.
 */
package com.galtania.healthdiary;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.FileProvider;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.db.DatabaseHelper;
import com.galtania.healthdiary.db.DatabaseReader;
import com.galtania.healthdiary.db.DatabaseWriter;
import com.galtania.healthdiary.utils.DatabaseFetchOptions;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Test helper: the app's own database, opened the way the screens open it.
 */
final class Diary {

    private Diary() {
    }

    static SQLiteDatabase open() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * The category of that stored name with its descriptors, records (newest first) and values.
     */
    static Category category(String name) throws Exception {
        SQLiteDatabase db = open();
        try {
            // Stored names are matched exactly, so system categories are found by their stored
            // keys such as "category_name_weight", not by the names the screens show.
            for (Category category : new DatabaseReader(db).readCategories(DatabaseFetchOptions.FETCH_ALL)) {
                if (category.getName().equals(name)) {
                    return new DatabaseReader(db).readCategoriesRecursivelyById(category.getId(), false);
                }
            }
            // Thrown inside try, so finally still closes the database, as it does after a match is
            // returned.
            throw new AssertionError("no category " + name);
        } finally {
            db.close();
        }
    }

    static void addRecord(String categoryName, Date date, Object... values) throws Exception {
        Category category = category(categoryName);
        ParameterValue[] parameterValues = new ParameterValue[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the value is set; the values must be passed in the order of the category's
            // descriptors, one per descriptor.
            parameterValues[i] = new ParameterValue(null, null, null, values[i]);
        }
        SQLiteDatabase db = open();
        new DatabaseWriter(db).persistRecord(new ParameterRecord(null, category.getId(), date, parameterValues),
                category.getParametersDescriptor());
        db.close();
    }

    static int count(String table) {
        SQLiteDatabase db = open();
        try {
            return (int) DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    /** The record's values, in descriptor order. */
    static List<Object> values(ParameterRecord record) {
        List<Object> values = new ArrayList<>();
        for (ParameterValue value : record.getParametersValues()) {
            values.add(value.getValue());
        }
        return values;
    }

    /** FileProvider keeps the folders it shares for good, while every test has new ones. */
    static void forgetSharedFolders() throws Exception {
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    static Date daysAgo(int days) {
        // 24L makes the product long before it can overflow int; three days gives 259,200,000 ms.
        return new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
    }
}
