/*
 * Shared contract for unit enums: each exposes a name and a numeric ratio.
 */
package com.galtania.healthdiary.dataobject;

/**
 * General interface for Unit enums
 */
public interface EnumUnits {
    public String getName();

    public double getRatio();
}
