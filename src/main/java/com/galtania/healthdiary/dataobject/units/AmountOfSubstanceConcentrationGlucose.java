/*
 * Converts glucose concentrations with mole per cubic metre as the SI unit. The current unit comes
 * either as a constant or as its name, which valueOf resolves and rejects with
 * IllegalArgumentException if unknown.
 */
package com.galtania.healthdiary.dataobject.units;

import com.galtania.healthdiary.dataobject.EnumUnits;

public class AmountOfSubstanceConcentrationGlucose extends Units {

    public enum AmountOfSubstanceConcentrationGlucoseUnits implements EnumUnits {
        MOLE_PER_CUBIC_METER(1),
        /**
         * This unit shares ratio 1 with the SI unit, so converting between the two returns the
         * input.
         */
        MILLIMOLE_PER_LITRE(1),
        /**
         * Traced through Units.convert, 100 MILLIGRAM_PER_DECILITER goes to SI as 100 × 0.055507…
         * ≈ 5.551.
         */
        MILLIGRAM_PER_DECILITER(0.055507479910455335);

        private final double ratio;

        private AmountOfSubstanceConcentrationGlucoseUnits(double ratio) {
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

    private static final double MOLAR_MASS_OF_GLUCOSE = 180.1559;

    public AmountOfSubstanceConcentrationGlucose(AmountOfSubstanceConcentrationGlucoseUnits currentUnit) {
        super(AmountOfSubstanceConcentrationGlucoseUnits.MOLE_PER_CUBIC_METER, currentUnit);
    }

    public AmountOfSubstanceConcentrationGlucose(String currentUnits) {
        super(AmountOfSubstanceConcentrationGlucoseUnits.MOLE_PER_CUBIC_METER,
                AmountOfSubstanceConcentrationGlucoseUnits.valueOf(currentUnits));
    }

}
