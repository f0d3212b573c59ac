/*
 * Converts lengths with metres as the SI unit, taking the current unit as a constant or by name.
 */
package com.galtania.healthdiary.dataobject.units;

import com.galtania.healthdiary.dataobject.EnumUnits;

public class Length extends Units {

    public enum LengthUnits implements EnumUnits {
        METRE(1),
        CENTIMETRE(0.01),
        /**
         * 6 FOOT goes to SI as 6 × 0.3048 = 1.8288 metres. getName returns "FOOT", the same
         * literal UserInfo.equalsCustom tests for.
         */
        FOOT(0.3048);

        private final double ratio;

        private LengthUnits(double ratio) {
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

    public Length(LengthUnits currentUnit) {
        super(LengthUnits.METRE, currentUnit);
    }

    public Length(String currentUnits) {
        super(LengthUnits.METRE, LengthUnits.valueOf(currentUnits));
    }

}
