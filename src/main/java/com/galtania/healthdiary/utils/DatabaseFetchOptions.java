package com.galtania.healthdiary.utils;

public enum DatabaseFetchOptions {
    /**
     * Lists which categories a database query returns.
     */
    FETCH_ALL,  //displays all categories
    FETCH_ACTIVE,  //displays only active categories
    FETCH_ACTIVE_INACTIVE,
    FETCH_FOR_MAIN_ACTIVITY //displays for the main list: 1 special categories;2 only active
}
