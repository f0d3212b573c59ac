/*
 * Tests the GeneralUtils formatters on hand-built categories: template values and delimiters,
 * change indicators, relative times, ages, feet-and-inches heights and strict number parsing.
 * Robolectric supplies the application context whose string resources give texts like "today" and
 * "years".
 */
package com.galtania.healthdiary.utils;

import android.content.Context;

import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterRecord;
import com.galtania.healthdiary.dataobject.ParameterType;
import com.galtania.healthdiary.dataobject.ParameterValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeneralUtilsTest {

    /**
     * Only the units and decimal places vary; every descriptor is a NUMBER.
     */
    private static ParameterDescriptor descriptor(String units, int decimalPlaces) {
        return new ParameterDescriptor(null, null, "p", units, null, ParameterType.NUMBER, decimalPlaces,
                null, null, null, null, null);
    }

    /**
     * Every record is stamped now; only its values matter here.
     */
    private static ParameterRecord record(Object... values) {
        ParameterValue[] parameterValues = new ParameterValue[values.length];
        for (int i = 0; i < values.length; i++) {
            parameterValues[i] = new ParameterValue(null, null, null, values[i]);
        }
        return new ParameterRecord(null, null, new Date(), parameterValues);
    }

    @Test
    public void templatePlaceholdersPickValuesInTheirOrderAndTheTextBetweenThemBecomesDelimiters() {
        // Placeholders in text order are 2, 1, 3, so value1 is "2", value2 is 36.55 at one decimal
        // ("36.6") and value3 "calm"; the text around them gives "(", "-", ") " and an empty
        // trailing delimiter4.
        Category category = new Category(null, "c", "(%2$-%1$) %3$",
                new ParameterDescriptor[]{descriptor(null, 1), descriptor(null, 0), descriptor(null, 0)},
                new ParameterRecord[]{record(36.55, 2.0, "calm"), record(36.6, 2.0, "tired")}, false, true);

        HashMap<String, String> values = GeneralUtils.getFormattedValues(category);

        assertEquals("(", values.get("delimiter1"));
        assertEquals("2", values.get("value1"));
        assertEquals("-", values.get("delimiter2"));
        assertEquals("36.6", values.get("value2"));
        assertEquals(") ", values.get("delimiter3"));
        assertEquals("calm", values.get("value3"));
        assertEquals("", values.get("delimiter4"));
        // Indicators compare the first record with the second, per value: 2.0 against 2.0 gives
        // "=", 36.55 against 36.6 gives a down arrow, and the text value gets none.
        assertEquals("=", values.get("indicator1"));
        assertEquals("home_cardview_indicator_same", values.get("indicator1Color"));
        assertEquals("\u25BC", values.get("indicator2"));
        assertEquals("home_cardview_indicator_down", values.get("indicator2Color"));
        assertFalse(values.containsKey("indicator3"));
    }

    @Test
    public void aSingleRecordHasNoIndicatorsAndNoRecordsNoValues() {
        Category category = new Category(null, "c", "%1$", new ParameterDescriptor[]{descriptor(null, 0)},
                new ParameterRecord[]{record(5.0)}, false, true);
        assertFalse(GeneralUtils.getFormattedValues(category).containsKey("indicator1"));

        // With no records there is nothing to format, so the map is empty.
        category.setParametersRecords(null);
        assertTrue(GeneralUtils.getFormattedValues(category).isEmpty());
    }

    @Test
    public void smartTimeTellsTodayYesterdayOrDaysAgo() {
        Context context = RuntimeEnvironment.getApplication();
        // Noon today, so going back whole days never crosses a day boundary.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);

        assertTrue(GeneralUtils.getSmartTime(noon.getTime(), context).startsWith("today, 12:00"));
        noon.add(Calendar.DAY_OF_YEAR, -1);
        assertTrue(GeneralUtils.getSmartTime(noon.getTime(), context).startsWith("yesterday, 12:00"));
        // Now five days back: days ago is shown without a time.
        noon.add(Calendar.DAY_OF_YEAR, -4);
        assertEquals("5 days ago", GeneralUtils.getSmartTime(noon.getTime(), context));
    }

    @Test
    public void ageCountsOnlyBirthdaysAlreadyReached() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar birth = Calendar.getInstance();
        // Thirty years and a day ago the birthday has passed, giving 30; two days later it is
        // tomorrow, giving 29, and a null birthdate gives 0.
        birth.add(Calendar.YEAR, -30);
        birth.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("30 <small>years</small>", GeneralUtils.getAgeFromBirthdate(birth.getTime(), context));
        birth.add(Calendar.DAY_OF_YEAR, 2);
        assertEquals("29 <small>years</small>", GeneralUtils.getAgeFromBirthdate(birth.getTime(), context));
        assertEquals("0 <small>years</small>", GeneralUtils.getAgeFromBirthdate(null, context));
    }

    @Test
    public void heightInFeetIsShownAndReadAsFeetAndInches() throws ParseException {
        ParameterDescriptor feet = descriptor("FOOT", 3);
        assertEquals("5' 11\"", GeneralUtils.formatHeight(5 + 11 / 12.0, feet));
        // 5.99 ft is 5 ft 11.88 in, which rounds to 12 in and is carried to 6' 0".
        assertEquals("6' 0\"", GeneralUtils.formatHeight(5.99, feet));
        assertEquals(5 + 11 / 12.0, GeneralUtils.parseHeight("5' 11\"", feet), 1e-9);
        // A bare number is read as whole feet.
        assertEquals(6.0, GeneralUtils.parseHeight("6", feet), 1e-9);
        // Centimetres are shown as a decimal with the descriptor's 2 places: 180.349 becomes
        // "180.35".
        assertEquals("180.35", GeneralUtils.formatHeight(180.349, descriptor("CENTIMETRE", 2)));
    }

    @Test(expected = ParseException.class)
    public void aNumberWithTrailingTextIsRefused() throws ParseException {
        // Trailing text makes the whole number invalid instead of being cut off after "12".
        GeneralUtils.parseDoubleWithLocale("12abc");
    }
}
