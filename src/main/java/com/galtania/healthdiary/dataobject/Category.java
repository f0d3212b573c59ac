/*
 * Holds a category: an id, a name, a template string, its parameter descriptors, its recorded
 * values and two flags. It can travel in Intents and Bundles through Parcelable. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. The copy
 * constructor builds a new Category from another one's getters. The array getters never return
 * null, which lets callers and equals treat a missing array as empty.
 */
package com.galtania.healthdiary.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtania.healthdiary.utils.GeneralUtils;

import java.util.Arrays;

public class Category implements Parcelable {

    private Long id;
    private String name;
    private String parametersTemplate;
    private ParameterDescriptor[] parametersDescriptor;
    private ParameterRecord[] parametersRecords;
    private boolean systemCategory;
    private boolean activeCategory;

    public Category() {
    }

    public Category(Long id, String name, String parametersTemplate, ParameterDescriptor[] parametersDescriptor, ParameterRecord[] parametersRecords, boolean systemCategory, boolean activeCategory) {
        this.id = id;
        this.name = name;
        this.parametersTemplate = parametersTemplate;
        this.parametersDescriptor = parametersDescriptor;
        this.parametersRecords = parametersRecords;
        this.systemCategory = systemCategory;
        this.activeCategory = activeCategory;
    }

    /**
     * Reads in the same order that writeToParcel writes; changing one without the other corrupts
     * every later field. A byte is true whenever it is nonzero.
     */
    public Category(Parcel in) {
        id = in.readLong();
        name = in.readString();
        parametersTemplate = in.readString();
        // createTypedArray returns null when a null array was written, so a null descriptor or
        // record array round-trips as null.
        parametersDescriptor = in.createTypedArray(ParameterDescriptor.CREATOR);
        parametersRecords = in.createTypedArray(ParameterRecord.CREATOR);
        systemCategory = in.readByte() != 0;
        activeCategory = in.readByte() != 0;

    }

    /**
     * Parcelable requires this CREATOR; the framework calls it to rebuild Category objects and
     * arrays from a Parcel.
     */
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Copies scalars directly. Each array, never null thanks to the getters, is passed with its
     * element class to GeneralUtils.copyArrayUsingConstructor.
     */
    public Category(Category category) {
        this.id = category.getId();
        this.name = category.getName();
        this.parametersTemplate = category.getParametersTemplate();
        this.parametersDescriptor = GeneralUtils.copyArrayUsingConstructor(category.getParametersDescriptor(), ParameterDescriptor.class);
        this.parametersRecords = GeneralUtils.copyArrayUsingConstructor(category.getParametersRecords(), ParameterRecord.class);
        this.systemCategory = category.isSystemCategory();
        this.activeCategory = category.isActiveCategory();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParametersTemplate() {
        return parametersTemplate;
    }

    public void setParametersTemplate(String parametersTemplate) {
        this.parametersTemplate = parametersTemplate;
    }

    public ParameterDescriptor[] getParametersDescriptor() {
        // The field itself stays null; callers just get a fresh empty array, so they can loop over
        // it without a null check.
        return parametersDescriptor == null ? new ParameterDescriptor[0] : parametersDescriptor;
    }

    public void setParametersDescriptor(ParameterDescriptor[] parametersDescriptor) {
        this.parametersDescriptor = parametersDescriptor;
    }

    public ParameterRecord[] getParametersRecords() {
        // Same rule as the descriptor getter: null becomes a new zero-length array.
        return parametersRecords == null ? new ParameterRecord[0] : parametersRecords;
    }

    public void setParametersRecords(ParameterRecord[] parametersRecords) {
        this.parametersRecords = parametersRecords;
    }

    public boolean isSystemCategory() {
        return systemCategory;
    }

    public void setSystemCategory(boolean systemCategory) {
        this.systemCategory = systemCategory;
    }

    public boolean isActiveCategory() {
        return activeCategory;
    }

    public void setActiveCategory(boolean activeCategory) {
        this.activeCategory = activeCategory;
    }

    @Override
    public String toString() {
        return "Category{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", parametersTemplate='" + parametersTemplate + '\'' +
                ", parametersDescriptor=" + Arrays.toString(parametersDescriptor) +
                ", parametersRecords=" + Arrays.toString(parametersRecords) +
                ", systemCategory=" + systemCategory +
                ", activeCategory=" + activeCategory +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fields are written in the order the Parcel constructor reads them; the flags argument is
        // passed on to both typed arrays.
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(parametersTemplate);
        parcel.writeTypedArray(parametersDescriptor, i);
        parcel.writeTypedArray(parametersRecords, i);
        parcel.writeByte((byte) (systemCategory ? 1 : 0));
        parcel.writeByte((byte) (activeCategory ? 1 : 0));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Category category = (Category) o;

        if (systemCategory != category.systemCategory) return false;
        if (activeCategory != category.activeCategory) return false;
        if (id != null ? !id.equals(category.id) : category.id != null) return false;
        if (name != null ? !name.equals(category.name) : category.name != null) return false;
        if (parametersTemplate != null ? !parametersTemplate.equals(category.parametersTemplate) : category.parametersTemplate != null)
            return false;
        if (!Arrays.equals(getParametersDescriptor(), category.getParametersDescriptor())) return false;
        return Arrays.equals(getParametersRecords(), category.getParametersRecords());
    }

    @Override
    public int hashCode() {
        // Folds each field in with a multiplier of 31; a null field contributes 0, a null array
        // counts as an empty one, as in equals, and each flag contributes 1 or 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (parametersTemplate != null ? parametersTemplate.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(getParametersDescriptor());
        result = 31 * result + Arrays.hashCode(getParametersRecords());
        result = 31 * result + (systemCategory ? 1 : 0);
        result = 31 * result + (activeCategory ? 1 : 0);
        return result;
    }
}
