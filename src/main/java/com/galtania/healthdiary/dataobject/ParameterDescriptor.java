/*
 * Describes one parameter of a category: its name, units (by name and as a converter class),
 * type, rounding, allowed and preferable ranges, and an optional function name that computes the
 * preferable range instead ("sysweight"). Travels in Intents through Parcelable, units included.
 */
package com.galtania.healthdiary.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtania.healthdiary.dataobject.units.Units;
import com.galtania.healthdiary.utils.GeneralUtils;

/**
 * Equality and hashing cover the same twelve fields, so two descriptors are equal only when every
 * field matches, and each field is boxed so any of them may be null.
 */
public class ParameterDescriptor implements Parcelable {

    /**
     * Boxed so a descriptor can carry a null id; writeValue and readValue keep that null across a
     * parcel.
     */
    private Long id;
    private Long categoryId;
    private String name;
    /**
     * Paired with unitsClass: the parcel carries only the converter's class name, and
     * unitsClassFromDb rebuilds the converter by passing this name to that class's String
     * constructor, so the two must agree.
     */
    private String unitsName;
    private Units unitsClass;
    /**
     * May be null; writeToParcel and the parcel constructor both check for null before the by-name
     * conversion.
     */
    private ParameterType parameterType;
    /**
     * The formatters take this as an int, so it must be set before a NUMBER value is formatted; a
     * null would fail when it is unboxed.
     */
    private Integer roundDecimalPlaces;
    private Double rangeFrom;
    private Double rangeTo;
    private Double preferableRangeFrom;
    private Double preferableRangeTo;
    /**
     * Has no setter, so it is set only through the constructors or a parcel.
     */
    private String function;

    /**
     * Leaves every field null for the setters to fill.
     */
    public ParameterDescriptor() {
    }

    /**
     * Stores each argument as given, with no checks on ranges or on units matching unitsName.
     */
    public ParameterDescriptor(Long id, Long categoryId, String name, String unitsName, Units unitsClass,
                               ParameterType parameterType, Integer roundDecimalPlaces,
                               Double rangeFrom, Double rangeTo,
                               Double preferableRangeFrom, Double preferableRangeTo, String function) {
        this.id = id;
        this.categoryId = categoryId;
        this.name = name;
        this.unitsName = unitsName;
        this.unitsClass = unitsClass;
        this.parameterType = parameterType;
        this.roundDecimalPlaces = roundDecimalPlaces;
        this.rangeFrom = rangeFrom;
        this.rangeTo = rangeTo;
        this.preferableRangeFrom = preferableRangeFrom;
        this.preferableRangeTo = preferableRangeTo;
        this.function = function;
    }

    /**
     * The units converter is shared with the source: converters hold no state of their own.
     */
    public ParameterDescriptor(ParameterDescriptor descriptor) {
        // Copies through the getters, field for field, so the copy equals the source.
        this(descriptor.getId(), descriptor.getCategoryId(), descriptor.getName(), descriptor.getUnitsName(),
                descriptor.getUnitsClass(), descriptor.getParameterType(), descriptor.getRoundDecimalPlaces(),
                descriptor.getRangeFrom(), descriptor.getRangeTo(),
                descriptor.getPreferableRangeFrom(), descriptor.getPreferableRangeTo(), descriptor.getFunction());
    }

    /**
     * Reads in the order writeToParcel writes; the units class travels as its database form.
     */
    protected ParameterDescriptor(Parcel in) {
        // readValue with a class loader is needed for boxed values and gives back the null that
        // writeValue wrote.
        id = (Long) in.readValue(Long.class.getClassLoader());
        categoryId = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        unitsName = in.readString();
        // A null class name gives a null converter; an unknown class name throws
        // IllegalArgumentException from unitsClassFromDb.
        unitsClass = GeneralUtils.unitsClassFromDb(in.readString(), unitsName);
        String type = in.readString();
        // The null check is needed because parameterTypeFromDb calls valueOf, which fails on null.
        parameterType = type == null ? null : GeneralUtils.parameterTypeFromDb(type);
        roundDecimalPlaces = (Integer) in.readValue(Integer.class.getClassLoader());
        rangeFrom = (Double) in.readValue(Double.class.getClassLoader());
        rangeTo = (Double) in.readValue(Double.class.getClassLoader());
        preferableRangeFrom = (Double) in.readValue(Double.class.getClassLoader());
        preferableRangeTo = (Double) in.readValue(Double.class.getClassLoader());
        // Read last because writeToParcel writes it last; moving any read here breaks every read
        // after it.
        function = in.readString();
    }

    /**
     * Android rebuilds descriptors, and arrays of them, through this field when it unparcels them.
     */
    public static final Creator<ParameterDescriptor> CREATOR = new Creator<ParameterDescriptor>() {
        @Override
        public ParameterDescriptor createFromParcel(Parcel in) {
            return new ParameterDescriptor(in);
        }

        @Override
        public ParameterDescriptor[] newArray(int size) {
            return new ParameterDescriptor[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnitsName() {
        return unitsName;
    }

    public void setUnitsName(String unitsName) {
        this.unitsName = unitsName;
    }

    public Units getUnitsClass() {
        return unitsClass;
    }

    public void setUnitsClass(Units unitsClass) {
        this.unitsClass = unitsClass;
    }

    public ParameterType getParameterType() {
        return parameterType;
    }

    public void setParameterType(ParameterType parameterType) {
        this.parameterType = parameterType;
    }

    public Integer getRoundDecimalPlaces() {
        return roundDecimalPlaces;
    }

    public void setRoundDecimalPlaces(Integer roundDecimalPlaces) {
        this.roundDecimalPlaces = roundDecimalPlaces;
    }

    public Double getRangeFrom() {
        return rangeFrom;
    }

    public void setRangeFrom(Double rangeFrom) {
        this.rangeFrom = rangeFrom;
    }

    public Double getRangeTo() {
        return rangeTo;
    }

    public void setRangeTo(Double rangeTo) {
        this.rangeTo = rangeTo;
    }

    public Double getPreferableRangeFrom() {
        return preferableRangeFrom;
    }

    public void setPreferableRangeFrom(Double preferableRangeFrom) {
        this.preferableRangeFrom = preferableRangeFrom;
    }

    public Double getPreferableRangeTo() {
        return preferableRangeTo;
    }

    public void setPreferableRangeTo(Double preferableRangeTo) {
        this.preferableRangeTo = preferableRangeTo;
    }

    public String getFunction() {
        return function;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of the writes here must match the reads in the parcel constructor, step for
        // step.
        dest.writeValue(id);
        dest.writeValue(categoryId);
        dest.writeString(name);
        dest.writeString(unitsName);
        // Only the converter's class name is written, and a null converter is written as null.
        dest.writeString(unitsClass == null ? null : GeneralUtils.unitsClassToDb(unitsClass));
        dest.writeString(parameterType == null ? null : GeneralUtils.parameterTypeToDb(parameterType));
        dest.writeValue(roundDecimalPlaces);
        dest.writeValue(rangeFrom);
        dest.writeValue(rangeTo);
        dest.writeValue(preferableRangeFrom);
        dest.writeValue(preferableRangeTo);
        dest.writeString(function);
    }

    @Override
    public String toString() {
        return "ParameterDescriptor{" +
                "id=" + id +
                ", categoryId=" + categoryId +
                ", name='" + name + '\'' +
                ", unitsName='" + unitsName + '\'' +
                ", unitsClass=" + unitsClass +
                ", parameterType=" + parameterType +
                ", roundDecimalPlaces=" + roundDecimalPlaces +
                ", rangeFrom=" + rangeFrom +
                ", rangeTo=" + rangeTo +
                ", preferableRangeFrom=" + preferableRangeFrom +
                ", preferableRangeTo=" + preferableRangeTo +
                ", function='" + function + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass, not instanceof, means a subclass instance is never equal to a
        // ParameterDescriptor.
        if (o == null || getClass() != o.getClass()) return false;

        ParameterDescriptor that = (ParameterDescriptor) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (categoryId != null ? !categoryId.equals(that.categoryId) : that.categoryId != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (unitsName != null ? !unitsName.equals(that.unitsName) : that.unitsName != null)
            return false;
        // Relies on the units class's own equals; if it does not override equals, only the same
        // converter instance matches.
        if (unitsClass != null ? !unitsClass.equals(that.unitsClass) : that.unitsClass != null)
            return false;
        // Enum constants are compared by identity, which also covers either side being null.
        if (parameterType != that.parameterType) return false;
        if (roundDecimalPlaces != null ? !roundDecimalPlaces.equals(that.roundDecimalPlaces) : that.roundDecimalPlaces != null)
            return false;
        if (rangeFrom != null ? !rangeFrom.equals(that.rangeFrom) : that.rangeFrom != null)
            return false;
        if (rangeTo != null ? !rangeTo.equals(that.rangeTo) : that.rangeTo != null) return false;
        if (preferableRangeFrom != null ? !preferableRangeFrom.equals(that.preferableRangeFrom) : that.preferableRangeFrom != null)
            return false;
        if (preferableRangeTo != null ? !preferableRangeTo.equals(that.preferableRangeTo) : that.preferableRangeTo != null)
            return false;
        return function != null ? function.equals(that.function) : that.function == null;
    }

    @Override
    public int hashCode() {
        // A null field adds 0; multiplying by 31 at each step mixes the fields in order, so
        // swapped values usually hash differently.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (categoryId != null ? categoryId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (unitsName != null ? unitsName.hashCode() : 0);
        result = 31 * result + (unitsClass != null ? unitsClass.hashCode() : 0);
        // An enum's hashCode is its identity hash, so this value can differ between runs but stays
        // stable within one process.
        result = 31 * result + (parameterType != null ? parameterType.hashCode() : 0);
        result = 31 * result + (roundDecimalPlaces != null ? roundDecimalPlaces.hashCode() : 0);
        result = 31 * result + (rangeFrom != null ? rangeFrom.hashCode() : 0);
        result = 31 * result + (rangeTo != null ? rangeTo.hashCode() : 0);
        result = 31 * result + (preferableRangeFrom != null ? preferableRangeFrom.hashCode() : 0);
        result = 31 * result + (preferableRangeTo != null ? preferableRangeTo.hashCode() : 0);
        result = 31 * result + (function != null ? function.hashCode() : 0);
        return result;
    }
}
