/*
 * Holds the table and column names that DatabaseWriter and DatabaseCleaner use to build their SQL.
 * Each T_ constant names a table and each T_..._P_ constant names a column of that table, and
 * every table keys its rows by an _id column. Rows link by id: parameters and parameters_records
 * point to categories through category_id, and parameters_values points to both a parameter and a
 * record.
 */
package com.galtania.healthdiary.db;

public class DatabaseConstants {

    public static final String T_CATEGORIES = "categories";
    public static final String T_CATEGORIES_P_ID = "_id";
    public static final String T_CATEGORIES_P_NAME = "name";
    public static final String T_CATEGORIES_P_PARAM_TEMPL = "parameters_template";
    /**
     * DatabaseWriter stores this flag as 1 or 0, and active the same way.
     */
    public static final String T_CATEGORIES_P_SYS = "system";
    public static final String T_CATEGORIES_P_ACTIVE = "active";

    public static final String T_PARAMS = "parameters";
    public static final String T_PARAMS_P_ID = "_id";
    public static final String T_PARAMS_P_NAME = "name";
    public static final String T_PARAMS_P_UNITS_NAME = "units_name";
    /**
     * Holds whatever GeneralUtils.unitsClassToDb returns for the descriptor's units.
     */
    public static final String T_PARAMS_P_UNITS_CLASS = "units_class";
    public static final String T_PARAMS_P_PARAMETER_TYPE = "parameter_type";
    public static final String T_PARAMS_P_DEC_PLACES = "round_decimal_places";
    public static final String T_PARAMS_P_RANGE_FROM = "range_from";
    public static final String T_PARAMS_P_RANGE_TO = "range_to";
    public static final String T_PARAMS_P_PREF_RANGE_FROM = "preferable_range_from";
    public static final String T_PARAMS_P_PREF_RANGE_TO = "preferable_range_to";
    public static final String T_PARAMS_P_FUNCTION_NORM_VALUE = "function_norm_value";
    public static final String T_PARAMS_P_CATEGORY_ID = "category_id";

    public static final String T_PARAMS_REC = "parameters_records";
    public static final String T_PARAMS_REC_P_ID = "_id";
    public static final String T_PARAMS_REC_P_CATEGORY_ID = "category_id";
    /**
     * Written through GeneralUtils.dateToDb.
     */
    public static final String T_PARAMS_REC_P_CREATE_DATE = "create_date";

    public static final String T_PARAMS_VALS = "parameters_values";
    public static final String T_PARAMS_VALS_P_ID = "_id";
    public static final String T_PARAMS_VALS_P_PARAM_ID = "parameter_id";
    public static final String T_PARAMS_VALS_P_PARAM_REC_ID = "param_rec_id";
    /**
     * Holds either a String as given or a Double already converted to SI by the descriptor's
     * units; an update may set it to NULL.
     */
    public static final String T_PARAMS_VALS_P_VALUE  = "value";

    public static final String T_USER = "user";
    public static final String T_USER_P_ID = "_id";
    public static final String T_USER_P_NAME = "name";
    public static final String T_USER_P_SURNAME = "surname";
    /**
     * createUserInfo seeds this with MALE; later writes go through GeneralUtils.genderToDb.
     */
    public static final String T_USER_P_GENDER = "gender";
    public static final String T_USER_P_BIRTHDAY = "birthday";
    public static final String T_USER_P_AVATAR = "avatar_uri";
}
