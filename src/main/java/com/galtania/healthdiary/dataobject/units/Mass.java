/*
 * Converts masses with kilograms as the SI unit, taking the current unit as a constant or by name.
 */
package com.galtania.healthdiary.dataobject.units;

import com.galtania.healthdiary.dataobject.EnumUnits;

public class Mass extends Units {

    public enum MassUnits implements EnumUnits {
        KILOGRAM(1),
        /**
         * 10 POUND goes to SI as 10 × 0.4536 = 4.536 kilograms, and convertFromSI turns 4.536 back
         * into 10.
         */
        POUND(0.4536);

        private final double ratio;

        private MassUnits(double ratio) {
            this.ratio = ratio;
        }

        @Override
        public double getRatio() {
            return ratio;
        }

        @Override
        public String getName() {
            return this.name();
        }
    }

    public Mass(MassUnits currentUnit) {
        super(MassUnits.KILOGRAM, currentUnit);
    }

    public Mass(String currentUnits) {
        super(MassUnits.KILOGRAM, MassUnits.valueOf(currentUnits));
    }

}
