/*
 * Deletes rows by id through a caller-supplied SQLiteDatabase, passing each id as a bound ?
 * argument rather than splicing it into the SQL.
 */
package com.galtania.healthdiary.db;

import android.database.sqlite.SQLiteDatabase;

public class DatabaseCleaner {
    SQLiteDatabase db;

    public DatabaseCleaner(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * A null id becomes the string "null" through String.valueOf and matches no integer _id, so
     * nothing is deleted.
     */
    public void deleteParameterRecord(Long parameterRecordId) {
        db.delete(DatabaseConstants.T_PARAMS_REC,
                DatabaseConstants.T_PARAMS_REC_P_ID + " = ?",
                new String[] { String.valueOf(parameterRecordId) });
    }

    /**
     * Removes every parameters_values row of the given record, whatever parameter each belongs to.
     */
    public void deleteParameterValueByRecordId(Long paramRecId) {
        db.delete(DatabaseConstants.T_PARAMS_VALS,
                DatabaseConstants.T_PARAMS_VALS_P_PARAM_REC_ID + " = ?",
                new String[] { String.valueOf(paramRecId) });
    }

    /**
     * Deletes the categories row whose _id matches, through a single delete on that table.
     */
    public void deleteCategoryRecursively(Long categoryId) {
        db.delete(DatabaseConstants.T_CATEGORIES,
                DatabaseConstants.T_CATEGORIES_P_ID + " = ?",
                new String[] { String.valueOf(categoryId) });
    }
}
