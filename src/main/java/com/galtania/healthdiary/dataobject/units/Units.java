/*
 * Base for the unit converters. Each subclass fixes an SI unit and receives a chosen current unit,
 * and every enum constant carries its ratio to that SI unit. convertToSI and convertFromSI both go
 * through convert, so one ratio table per subclass serves both directions.
 */
package com.galtania.healthdiary.dataobject.units;

import com.galtania.healthdiary.dataobject.EnumUnits;

public abstract class Units {

    /**
     * siUnits is fixed by each subclass constructor, while currentUnit is the caller's choice.
     */
    protected EnumUnits siUnits;
    protected EnumUnits currentUnit;

    public Units(EnumUnits siUnit, EnumUnits currentUnit) {
        this.siUnits = siUnit;
        this.currentUnit = currentUnit;
    }

    public String getName() {
        return currentUnit.getName();
    }

    public double convertToSI(double value) {
        return convert(value, currentUnit, siUnits);
    }

    public double convertFromSI(double value) {
        return convert(value, siUnits, currentUnit);
    }

    /**
     * Scales by the source ratio, then divides by the target ratio. For example, 180 CENTIMETRE to
     * METRE is 180 × 0.01 / 1 = 1.8, and back is 1.8 × 1 / 0.01 = 180. Every shown ratio is
     * non-zero, so the division never divides by zero.
     */
    public double convert(double value, EnumUnits fromUnits, EnumUnits intoUnits) {
        return (value * fromUnits.getRatio()) / intoUnits.getRatio();
    }

    @Override
    public String toString() {
        return "Units{" +
                "siUnits=" + siUnits.getName() +
                ", currentUnit=" + currentUnit.getName() +
                '}';
    }

    /**
     * Requires the same subclass as well as equal units, so two Length(CENTIMETRE) objects are
     * equal but a Length never equals a Mass.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Units units = (Units) o;

        if (siUnits != null ? !siUnits.equals(units.siUnits) : units.siUnits != null) {
            return false;
        }
        return currentUnit != null ? currentUnit.equals(units.currentUnit) :
                units.currentUnit == null;

    }

    @Override
    public int hashCode() {
        int result = siUnits != null ? siUnits.hashCode() : 0;
        result = 31 * result + (currentUnit != null ? currentUnit.hashCode() : 0);
        return result;
    }

    public EnumUnits getCurrentUnit() {
        return currentUnit;
    }
}
