/*
 * Converts pressures with pascals as the SI unit, taking the current unit as a constant or by name
 * through valueOf.
 */
package com.galtania.healthdiary.dataobject.units;

import com.galtania.healthdiary.dataobject.EnumUnits;

public class Pressure extends Units {

    public enum PressureUnits implements EnumUnits {
        PASCAL(1),
        /**
         * 120 MILLIMETER_OF_MERCURY goes to SI as 120 × 133.3224 = 15998.688 pascals.
         */
        MILLIMETER_OF_MERCURY(133.3224);

        private final double ratio;

        private PressureUnits(double ratio) {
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

    public Pressure(PressureUnits currentUnit) {
        super(PressureUnits.PASCAL, currentUnit);
    }

    public Pressure(String currentUnits) {
        super(PressureUnits.PASCAL, PressureUnits.valueOf(currentUnits));
    }

}
