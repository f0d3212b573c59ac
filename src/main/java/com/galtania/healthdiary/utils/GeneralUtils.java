/*
 * Helpers shared by the screens and the database code: database converters, number, date and
 * height formatting in the default locale, resource lookups by name, parameter template helpers,
 * the home card's formatted values, the app's folder and the avatar loader.
 */
package com.galtania.healthdiary.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtania.healthdiary.R;
import com.galtania.healthdiary.dataobject.Category;
import com.galtania.healthdiary.dataobject.EnumUnits;
import com.galtania.healthdiary.dataobject.Gender;
import com.galtania.healthdiary.dataobject.ParameterDescriptor;
import com.galtania.healthdiary.dataobject.ParameterType;
import com.galtania.healthdiary.dataobject.ParameterValue;
import com.galtania.healthdiary.dataobject.units.Length;
import com.galtania.healthdiary.dataobject.units.Units;
import com.galtania.healthdiary.healthdiary;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneralUtils {

    /**
     * A template placeholder: %1$ stands for the category's first descriptor.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d)\\$");
    private static final Pattern FEET_AND_INCHES = Pattern.compile("\\s*(\\d+)\\s*'\\s*(?:([^\"]+?)\\s*\"?)?\\s*");
    private static final int HOME_CARD_VALUES = 3;
    private static final long DAY = 1000L * 60 * 60 * 24;

    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    // ==================== database converters ====================

    public static Long dateToDb(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date dateFromDb(Long millis) {
        return millis == null ? null : new Date(millis);
    }

    public static String genderToDb(Gender gender) {
        return gender == null ? null : gender.name();
    }

    public static Gender genderFromDb(String gender) {
        return gender == null ? null : Gender.valueOf(gender);
    }

    public static String parameterTypeToDb(ParameterType parameterType) {
        return parameterType.name();
    }

    public static ParameterType parameterTypeFromDb(String parameterType) {
        return ParameterType.valueOf(parameterType);
    }

    public static String unitsClassToDb(Units units) {
        return units.getClass().getName();
    }

    /**
     * Builds the converter class stored by unitsClassToDb for the given units name, such as
     * Length for CENTIMETRE; a null class name gives no converter.
     */
    public static Units unitsClassFromDb(String unitsClass, String unitsName) {
        if (unitsClass == null) {
            return null;
        }
        try {
            return (Units) Class.forName(unitsClass).getConstructor(String.class).newInstance(unitsName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown units " + unitsClass + " " + unitsName, e);
        }
    }

    /**
     * Copies each element through the type's copy constructor; null elements stay null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] copyArrayUsingConstructor(T[] source, Class<T> type) {
        T[] copy = (T[]) Array.newInstance(type, source.length);
        try {
            Constructor<T> constructor = type.getConstructor(type);
            for (int i = 0; i < source.length; i++) {
                copy[i] = source[i] == null ? null : constructor.newInstance(source[i]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return copy;
    }

    // ==================== numbers ====================

    /**
     * Formats with exactly that many decimal places in the default locale, without grouping,
     * rounding half up the decimal that the number reads as (36.55 gives 36.6).
     */
    public static String roundNumberByDecimalPlaces(Double value, int decimalPlaces) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setGroupingUsed(false);
        format.setRoundingMode(RoundingMode.HALF_UP);
        format.setMinimumFractionDigits(decimalPlaces);
        format.setMaximumFractionDigits(decimalPlaces);
        return format.format(BigDecimal.valueOf(value));
    }

    /**
     * Parses a number written in the default locale; text with anything else in it is refused.
     */
    public static Double parseDoubleWithLocale(String text) throws ParseException {
        String trimmed = text.trim();
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setGroupingUsed(false);
        ParsePosition position = new ParsePosition(0);
        Number number = format.parse(trimmed, position);
        if (number == null || position.getIndex() != trimmed.length()) {
            throw new ParseException(text, position.getIndex());
        }
        return number.doubleValue();
    }

    /**
     * The decimal places that keep the same precision after a change of units: centimetres with
     * 2 places become feet with 3, and back.
     */
    public static int calculateNewRoundDecimalPlaces(Integer roundDecimalPlaces, EnumUnits unitsOld, EnumUnits unitsNew) {
        int shift = (int) Math.round(Math.log10(unitsNew.getRatio() / unitsOld.getRatio()));
        return Math.max(0, roundDecimalPlaces + shift);
    }

    /**
     * Feet are shown as feet and whole inches, such as 5' 11"; other units as a rounded number.
     */
    public static String formatHeight(Double height, ParameterDescriptor heightDescriptor) {
        if (!Length.LengthUnits.FOOT.name().equals(heightDescriptor.getUnitsName())) {
            return roundNumberByDecimalPlaces(height, heightDescriptor.getRoundDecimalPlaces());
        }
        int feet = (int) Math.floor(height);
        long inches = Math.round((height - feet) * 12);
        if (inches == 12) {
            feet++;
            inches = 0;
        }
        return feet + "' " + inches + "\"";
    }

    /**
     * Reads what formatHeight writes; in feet a plain number is taken as feet too.
     */
    public static Double parseHeight(String text, ParameterDescriptor heightDescriptor) throws ParseException {
        if (Length.LengthUnits.FOOT.name().equals(heightDescriptor.getUnitsName())) {
            Matcher matcher = FEET_AND_INCHES.matcher(text);
            if (matcher.matches()) {
                double inches = matcher.group(2) == null ? 0 : parseDoubleWithLocale(matcher.group(2));
                return Integer.parseInt(matcher.group(1)) + inches / 12;
            }
        }
        return parseDoubleWithLocale(text);
    }

    // ==================== dates ====================

    public static String getLocalDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    public static String formatDateForPersonalDataActivity(Date date) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    /**
     * The time of day with today or yesterday, or how many days ago for older dates.
     */
    public static String getSmartTime(Date date, Context context) {
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        long days = localDay(new Date()) - localDay(date);
        if (days == 0) {
            return context.getString(R.string.smart_time_today, time);
        } else if (days == 1) {
            return context.getString(R.string.smart_time_yesterday, time);
        } else if (days > 1) {
            return context.getString(R.string.smart_time_days_ago, days);
        }
        return time;
    }

    /**
     * The number of the local calendar day that holds this moment.
     */
    private static long localDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return (calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / DAY;
    }

    /**
     * Whole years since the birthdate, as HTML for the home header; 0 when it is not set.
     */
    public static String getAgeFromBirthdate(Date birthdate, Context context) {
        int age = 0;
        if (birthdate != null) {
            Calendar birth = Calendar.getInstance();
            birth.setTime(birthdate);
            Calendar now = Calendar.getInstance();
            age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
                age--;
            }
        }
        return context.getString(R.string.age_years, age);
    }

    // ==================== resources and views ====================

    /**
     * The string resource of that name, or the name itself when there is none.
     */
    public static String getStringResourceByName(String name, Context context) {
        if (name == null) {
            return "";
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }

    /**
     * The colour resource of that name as #AARRGGBB, or the name itself when there is none.
     */
    public static String getColorResourceByName(String name, Context context) {
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        return id == 0 ? name : String.format("#%08X", ContextCompat.getColor(context, id));
    }

    public static void setTextExt(TextView view, Object value) {
        view.setText(value == null ? "" : value.toString());
    }

    public static void setTextColorExt(TextView view, String colorName, Context context) {
        if (colorName != null) {
            view.setTextColor(Color.parseColor(getColorResourceByName(colorName, context)));
        }
    }

    public static int generateViewId() {
        return nextGeneratedId.getAndIncrement();
    }

    // ==================== parameter templates ====================

    public static int getIndexInParameterTemplate(StringBuilder template, String placeholder, int fromIndex) {
        return template.indexOf(placeholder, fromIndex);
    }

    /**
     * After a placeholder was cut out, renumbers the later ones down by one from startPosition
     * on: with fromIndex 3, %3$ becomes %2$, then %4$ becomes %3$, and so on while they exist.
     */
    public static StringBuilder incrementIndexParameterTemplate(StringBuilder template, int fromIndex, int startPosition) {
        for (int index = fromIndex; ; index++) {
            String placeholder = "%" + index + "$";
            int position = template.indexOf(placeholder, startPosition);
            if (position < 0) {
                return template;
            }
            template.replace(position, position + placeholder.length(), "%" + (index - 1) + "$");
        }
    }

    /**
     * Lays the newest record out by the category's template for a home card: value1..3 in
     * placeholder order, delimiter1..4 the template's text around them, and for numbers compared
     * with the previous record indicator1..3 with the colour names indicator1Color..3.
     */
    public static HashMap<String, String> getFormattedValues(Category category) {
        HashMap<String, String> values = new HashMap<>();
        if (category.getParametersRecords().length == 0) {
            return values;
        }
        ParameterDescriptor[] descriptors = category.getParametersDescriptor();
        ParameterValue[] last = category.getParametersRecords()[0].getParametersValues();
        ParameterValue[] previous = category.getParametersRecords().length > 1
                ? category.getParametersRecords()[1].getParametersValues() : new ParameterValue[0];
        String template = category.getParametersTemplate();

        String[] delimiters = PLACEHOLDER.split(template, -1);
        for (int i = 0; i < delimiters.length && i <= HOME_CARD_VALUES; i++) {
            values.put("delimiter" + (i + 1), delimiters[i]);
        }

        Matcher matcher = PLACEHOLDER.matcher(template);
        for (int slot = 1; slot <= HOME_CARD_VALUES && matcher.find(); slot++) {
            int index = Integer.parseInt(matcher.group(1)) - 1;
            if (index < 0 || index >= last.length || index >= descriptors.length) {
                continue;
            }
            Object value = last[index].getValue();
            if (value instanceof Double) {
                values.put("value" + slot, roundNumberByDecimalPlaces((Double) value, descriptors[index].getRoundDecimalPlaces()));
                if (index < previous.length && previous[index].getValue() instanceof Double) {
                    int change = Double.compare((Double) value, (Double) previous[index].getValue());
                    String[] indicator = change > 0 ? new String[]{"\u25B2", "home_cardview_indicator_up"}
                            : change < 0 ? new String[]{"\u25BC", "home_cardview_indicator_down"}
                            : new String[]{"=", "home_cardview_indicator_same"};
                    values.put("indicator" + slot, indicator[0]);
                    values.put("indicator" + slot + "Color", indicator[1]);
                }
            } else if (value != null) {
                values.put("value" + slot, value.toString());
            }
        }
        return values;
    }

    // ==================== files ====================

    /**
     * The app's own folder on external storage, made when missing; backups and exports go here.
     */
    public static String getDirFullName(Context context) {
        File dir = context.getExternalFilesDir(null);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Shows the picture at path in the activity's ImageView of that id, through the home
     * screen's bitmap cache when there is one. False when there is no path or no picture there.
     */
    public static boolean loadAvatar(String path, int imageViewId, Activity activity) {
        if (path == null) {
            return false;
        }
        Bitmap bitmap = healthdiary.bitmapLruCache != null ? healthdiary.bitmapLruCache.get(path) : null;
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                return false;
            }
            if (healthdiary.bitmapLruCache != null) {
                healthdiary.bitmapLruCache.put(path, bitmap);
            }
        }
        ((ImageView) activity.findViewById(imageViewId)).setImageBitmap(bitmap);
        return true;
    }
}
