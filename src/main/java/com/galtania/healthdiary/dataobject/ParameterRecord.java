/*
 * One dated entry of a category: its values, one per parameter descriptor and in descriptor order.
 * The values getter never returns null, like Category's array getters. Travels in Intents and
 * Bundles through Parcelable; the copy constructor copies the values too.
 */
package com.galtania.healthdiary.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtania.healthdiary.utils.GeneralUtils;

import java.util.Arrays;
import java.util.Date;

/**
 * Equality and hashing treat a null values array and an empty one alike, because both go through
 * the getter.
 */
public class ParameterRecord implements Parcelable {

    private Long id;
    private Long categoryId;
    /**
     * Crosses a parcel as epoch milliseconds through dateToDb and dateFromDb; a null date stays
     * null.
     */
    private Date createDate;
    /**
     * May be null internally; getParametersValues hides this from callers.
     */
    private ParameterValue[] parametersValues;

    public ParameterRecord() {
    }

    public ParameterRecord(Long id, Long categoryId, Date createDate, ParameterValue[] parametersValues) {
        this.id = id;
        this.categoryId = categoryId;
        this.createDate = createDate;
        this.parametersValues = parametersValues;
    }

    public ParameterRecord(ParameterRecord parameterRecord) {
        // The values are copied one by one through ParameterValue's copy constructor, but the Date
        // object is shared with the source, so changing it in place changes both records.
        this(parameterRecord.getId(), parameterRecord.getCategoryId(), parameterRecord.getCreateDate(),
                GeneralUtils.copyArrayUsingConstructor(parameterRecord.getParametersValues(), ParameterValue.class));
    }

    protected ParameterRecord(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        categoryId = (Long) in.readValue(Long.class.getClassLoader());
        // The millis are read as a boxed Long so that a missing date comes back as null.
        createDate = GeneralUtils.dateFromDb((Long) in.readValue(Long.class.getClassLoader()));
        // Rebuilds the array that writeTypedArray wrote, element by element through
        // ParameterValue.CREATOR.
        parametersValues = in.createTypedArray(ParameterValue.CREATOR);
    }

    public static final Creator<ParameterRecord> CREATOR = new Creator<ParameterRecord>() {
        @Override
        public ParameterRecord createFromParcel(Parcel in) {
            return new ParameterRecord(in);
        }

        @Override
        public ParameterRecord[] newArray(int size) {
            return new ParameterRecord[size];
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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public ParameterValue[] getParametersValues() {
        // Returns a fresh empty array on each call when the field is null, so writing into it
        // never changes the record.
        return parametersValues == null ? new ParameterValue[0] : parametersValues;
    }

    public void setParametersValues(ParameterValue[] parametersValues) {
        this.parametersValues = parametersValues;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(categoryId);
        dest.writeValue(GeneralUtils.dateToDb(createDate));
        // Writes the field itself, not the getter, so a null array is written as null and not as
        // an empty one.
        dest.writeTypedArray(parametersValues, flags);
    }

    @Override
    public String toString() {
        return "ParameterRecord{" +
                "id=" + id +
                ", categoryId=" + categoryId +
                ", createDate=" + createDate +
                ", parametersValues=" + Arrays.toString(parametersValues) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParameterRecord that = (ParameterRecord) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (categoryId != null ? !categoryId.equals(that.categoryId) : that.categoryId != null)
            return false;
        if (createDate != null ? !createDate.equals(that.createDate) : that.createDate != null)
            return false;
        // Arrays.equals compares element by element through ParameterValue.equals; for example, a
        // record with a null values array equals one with an empty array.
        return Arrays.equals(getParametersValues(), that.getParametersValues());
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (categoryId != null ? categoryId.hashCode() : 0);
        result = 31 * result + (createDate != null ? createDate.hashCode() : 0);
        // Uses the getter as equals does, so records that are equal also have equal hashes.
        result = 31 * result + Arrays.hashCode(getParametersValues());
        return result;
    }
}
