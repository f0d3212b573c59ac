/*
 * Converts cholesterol concentrations with mole per cubic metre as the SI unit. The current unit
 * comes either as a constant or as its name, which valueOf resolves and rejects with
 * IllegalArgumentException if unknown.
 */
package com.galtania.healthdiary.dataobject.units;

import com.galtania.healthdiary.dataobject.EnumUnits;

public class AmountOfSubstanceConcentrationCholesterol extends Units {

    public enum AmountOfSubstanceConcentrationCholesterolUnits implements EnumUnits {
        MOLE_PER_CUBIC_METER(1),
        /**
         * This unit has the same ratio as the SI unit, so converting between the two leaves the
         * number unchanged.
         */
        MILLIMOLE_PER_LITRE(1),
        /**
         * Traced through Units.convert, 100 MILLIGRAM_PER_DECILITER goes to SI as 100 × 0.025863…
         * ≈ 2.586.
         */
        MILLIGRAM_PER_DECILITER(0.025863183757920603);

        private final double ratio;

        private AmountOfSubstanceConcentrationCholesterolUnits(double ratio) {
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

    private static final double MOLAR_MASS_OF_CHOLESTEROL = 386.65;

    public AmountOfSubstanceConcentrationCholesterol(AmountOfSubstanceConcentrationCholesterolUnits currentUnit) {
        super(AmountOfSubstanceConcentrationCholesterolUnits.MOLE_PER_CUBIC_METER, currentUnit);
    }

    public AmountOfSubstanceConcentrationCholesterol(String currentUnits) {
        super(AmountOfSubstanceConcentrationCholesterolUnits.MOLE_PER_CUBIC_METER,
                AmountOfSubstanceConcentrationCholesterolUnits.valueOf(currentUnits));
    }

}
