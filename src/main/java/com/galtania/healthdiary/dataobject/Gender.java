/*
 * Fixed set of four gender values, with no extra data per constant.
 */
package com.galtania.healthdiary.dataobject;

public enum Gender {
    MALE, FEMALE, OTHER, SECRET;
}
