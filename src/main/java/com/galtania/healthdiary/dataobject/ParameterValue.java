/*
 * One recorded value: the record it belongs to, the parameter it measures and the value itself,
 * a Double for NUMBER parameters or a String for TEXT ones. Travels inside records through
 * Parcelable.
 */
package com.galtania.healthdiary.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Equality compares all four fields, and the value by its own equals, so a Double and a String
 * never match.
 */
public class ParameterValue implements Parcelable {

    private Long id;
    private Long parameterRecordId;
    /**
     * Refers to the parameter descriptor that this value measures.
     */
    private Long parameterId;
    /**
     * Held as Object so one field can carry either a Double or a String; nothing here checks
     * which.
     */
    private Object value;

    public ParameterValue() {
    }

    public ParameterValue(Long id, Long parameterRecordId, Long parameterId, Object value) {
        this.id = id;
        this.parameterRecordId = parameterRecordId;
        this.parameterId = parameterId;
        this.value = value;
    }

    public ParameterValue(ParameterValue parameterValue) {
        // The value object is shared, not copied; for a Double or a String this means neither copy
        // can change under the other.
        this(parameterValue.getId(), parameterValue.getParameterRecordId(),
                parameterValue.getParameterId(), parameterValue.getValue());
    }

    protected ParameterValue(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        parameterRecordId = (Long) in.readValue(Long.class.getClassLoader());
        parameterId = (Long) in.readValue(Long.class.getClassLoader());
        // writeValue records the value's type, so a Double comes back as a Double and a String as
        // a String, and a null comes back as null.
        value = in.readValue(ParameterValue.class.getClassLoader());
    }

    public static final Creator<ParameterValue> CREATOR = new Creator<ParameterValue>() {
        @Override
        public ParameterValue createFromParcel(Parcel in) {
            return new ParameterValue(in);
        }

        @Override
        public ParameterValue[] newArray(int size) {
            return new ParameterValue[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParameterRecordId() {
        return parameterRecordId;
    }

    public void setParameterRecordId(Long parameterRecordId) {
        this.parameterRecordId = parameterRecordId;
    }

    public Long getParameterId() {
        return parameterId;
    }

    public void setParameterId(Long parameterId) {
        this.parameterId = parameterId;
    }

    /**
     * Typed by the caller: a Double for NUMBER parameters, a String for TEXT ones.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue() {
        // The cast is unchecked, so a wrong type fails with ClassCastException where the caller
        // uses the result, not here.
        return (T) value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(parameterRecordId);
        dest.writeValue(parameterId);
        // Works only for types that Parcel.writeValue supports, which includes Double and String.
        dest.writeValue(value);
    }

    @Override
    public String toString() {
        return "ParameterValue{" +
                "id=" + id +
                ", parameterRecordId=" + parameterRecordId +
                ", parameterId=" + parameterId +
                ", value=" + value +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParameterValue that = (ParameterValue) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (parameterRecordId != null ? !parameterRecordId.equals(that.parameterRecordId) : that.parameterRecordId != null)
            return false;
        if (parameterId != null ? !parameterId.equals(that.parameterId) : that.parameterId != null)
            return false;
        // Double.equals compares bit patterns, so 0.0 differs from -0.0, while NaN equals NaN.
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (parameterRecordId != null ? parameterRecordId.hashCode() : 0);
        result = 31 * result + (parameterId != null ? parameterId.hashCode() : 0);
        // Uses the value's own hashCode, which agrees with the equals check above.
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
