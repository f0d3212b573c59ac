/*
 * Kind of value a parameter holds: a number, converted through the descriptor's units, or free
 * text. Stored in the database under its constant name.
 */
package com.galtania.healthdiary.dataobject;

public enum ParameterType {
    NUMBER, TEXT;
}
