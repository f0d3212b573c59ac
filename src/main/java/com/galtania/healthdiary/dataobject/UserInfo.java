/*
 * Holds one user's profile: name, gender, birthdate, a height and a weight value each paired with
 * a descriptor, and descriptors for blood sugar and cholesterol. It crosses Android component
 * boundaries as a Parcelable: writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor reads them back in that same order. Gender and birthdate are converted through the
 * GeneralUtils db helpers on the way out and on the way back. The copy constructor gives the copy
 * its own parameter objects. equals compares every field exactly and agrees with hashCode, while
 * equalsCustom first rounds this object's Double height and weight before comparing them.
 */
package com.galtania.healthdiary.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

import com.galtania.healthdiary.utils.GeneralUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * Each field description:
 * avatarURI - path to user's avatar.
 */
public class UserInfo implements Parcelable, Cloneable {

    private String avatarURI;
    private String name;
    private String surname;
    private Gender gender;
    private Date birthdate;
    /**
     * Each descriptor pairs with the value declared after it. equalsCustom reads
     * getRoundDecimalPlaces from the height and weight descriptors, and getUnitsName from the
     * height one. Those descriptors must therefore be non-null whenever the matching value holds a
     * Double.
     */
    private ParameterDescriptor heightDescriptor;
    private ParameterValue heightValue;
    private ParameterDescriptor weightDescriptor;
    private ParameterValue weightValue;
    /**
     * Blood sugar and cholesterol have only a descriptor here and no value. They take part in
     * parcelling, copying and both equality checks.
     */
    private ParameterDescriptor bloodSugarDescriptor;
    private ParameterDescriptor cholesterolDescriptor;

    /**
     * Every field stays null until a setter runs.
     */
    public UserInfo() {

    }

    public UserInfo(String avatarURI, String name, String surname, Gender gender, Date birthdate,
            ParameterDescriptor heightDescriptor, ParameterValue heightValue,
            ParameterDescriptor weightDescriptor, ParameterValue weightValue,
            ParameterDescriptor bloodSugarDescriptor,
            ParameterDescriptor cholesterolDescriptor) {
        this.avatarURI = avatarURI;
        this.name = name;
        this.surname = surname;
        this.gender = gender;
        this.birthdate = birthdate;
        this.heightDescriptor = heightDescriptor;
        this.heightValue = heightValue;
        this.weightDescriptor = weightDescriptor;
        this.weightValue = weightValue;
        this.bloodSugarDescriptor = bloodSugarDescriptor;
        this.cholesterolDescriptor = cholesterolDescriptor;
    }

    /**
     * Must read in exactly the order writeToParcel writes, or every later field is read from the
     * wrong slot. readValue lets the three strings come back as null.
     */
    public UserInfo(Parcel in) {
        avatarURI = (String) in.readValue(String.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
        surname = (String) in.readValue(String.class.getClassLoader());
        // Gender travels as the same String form used for storage, and birthdate as a Long.
        // Whatever genderToDb and dateToDb produce must be accepted by genderFromDb and
        // dateFromDb.
        gender = GeneralUtils.genderFromDb((String) in.readValue(String.class.getClassLoader()));
        birthdate = GeneralUtils.dateFromDb((Long) in.readValue(Long.class.getClassLoader()));
        heightDescriptor = in.readParcelable(ParameterDescriptor.class.getClassLoader());
        heightValue = in.readParcelable(ParameterValue.class.getClassLoader());
        weightDescriptor = in.readParcelable(ParameterDescriptor.class.getClassLoader());
        weightValue = in.readParcelable(ParameterValue.class.getClassLoader());
        bloodSugarDescriptor = in.readParcelable(ParameterDescriptor.class.getClassLoader());
        cholesterolDescriptor = in.readParcelable(ParameterDescriptor.class.getClassLoader());
    }

    /**
     * Android unmarshals a UserInfo through this CREATOR. It hands each parcel to the Parcel
     * constructor, and newArray only allocates an array of nulls.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * Strings and gender are shared with the source, and the birthdate refers to the same Date
     * object, so mutating that Date affects both. The parameter objects are rebuilt through their
     * own copy constructors. Only weightValue is checked for null; the other five are always
     * passed on, so how those constructors treat a null source decides whether a partly filled
     * UserInfo can be copied.
     */
    public UserInfo(UserInfo userInfo) {
        avatarURI = userInfo.getAvatarURI();
        name = userInfo.getName();
        surname = userInfo.getSurname();
        gender = userInfo.getGender();
        birthdate = userInfo.getBirthdate();
        heightDescriptor = new ParameterDescriptor(userInfo.getHeightDescriptor());
        heightValue = new ParameterValue(userInfo.getHeightValue());
        weightDescriptor = new ParameterDescriptor(userInfo.getWeightDescriptor());
        // When the source has no weight value, the copy's weightValue stays null.
        if (userInfo.getWeightValue() != null) {
            weightValue = new ParameterValue(userInfo.getWeightValue());
        }
        bloodSugarDescriptor = new ParameterDescriptor(userInfo.getBloodSugarDescriptor());
        cholesterolDescriptor = new ParameterDescriptor(userInfo.getCholesterolDescriptor());
    }

    public String getAvatarURI() {
        return avatarURI;
    }

    public void setAvatarURI(String avatarURI) {
        this.avatarURI = avatarURI;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public ParameterDescriptor getHeightDescriptor() {
        return heightDescriptor;
    }

    public void setHeightDescriptor(ParameterDescriptor heightDescriptor) {
        this.heightDescriptor = heightDescriptor;
    }

    public ParameterValue getHeightValue() {
        return heightValue;
    }

    public void setHeightValue(ParameterValue heightValue) {
        this.heightValue = heightValue;
    }

    public ParameterDescriptor getWeightDescriptor() {
        return weightDescriptor;
    }

    public void setWeightDescriptor(ParameterDescriptor weightDescriptor) {
        this.weightDescriptor = weightDescriptor;
    }

    public ParameterValue getWeightValue() {
        return weightValue;
    }

    public void setWeightValue(ParameterValue weightValue) {
        this.weightValue = weightValue;
    }

    public ParameterDescriptor getBloodSugarDescriptor() {
        return bloodSugarDescriptor;
    }

    public void setBloodSugarDescriptor(ParameterDescriptor bloodSugarDescriptor) {
        this.bloodSugarDescriptor = bloodSugarDescriptor;
    }

    public ParameterDescriptor getCholesterolDescriptor() {
        return cholesterolDescriptor;
    }

    public void setCholesterolDescriptor(ParameterDescriptor cholesterolDescriptor) {
        this.cholesterolDescriptor = cholesterolDescriptor;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "avatarURI='" + avatarURI + '\'' +
                ", name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                ", gender=" + gender +
                ", birthdate=" + birthdate +
                ", heightDescriptor=" + heightDescriptor +
                ", heightValue=" + heightValue +
                ", weightDescriptor=" + weightDescriptor +
                ", weightValue=" + weightValue +
                ", bloodSugarDescriptor=" + bloodSugarDescriptor +
                ", cholesterolDescriptor=" + cholesterolDescriptor +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        dest.writeValue(this.avatarURI);
        dest.writeValue(this.name);
        dest.writeValue(this.surname);
        // Written as the converted String and Long so that the Parcel constructor can read them
        // back with readValue and the matching fromDb helper.
        dest.writeValue(GeneralUtils.genderToDb(this.gender));
        dest.writeValue(GeneralUtils.dateToDb(this.birthdate));
        // writeParcelable records each nested object's class along with its contents, and the same
        // flags are passed down to it.
        dest.writeParcelable(this.heightDescriptor, parcelableFlags);
        dest.writeParcelable(this.heightValue, parcelableFlags);
        dest.writeParcelable(this.weightDescriptor, parcelableFlags);
        dest.writeParcelable(this.weightValue, parcelableFlags);
        dest.writeParcelable(this.bloodSugarDescriptor, parcelableFlags);
        dest.writeParcelable(this.cholesterolDescriptor, parcelableFlags);
    }

    /**
     * Checks the same fields in the same order as equals, but handles height and weight
     * differently. A Double value on this object is copied, rounded to its descriptor's decimal
     * places and then compared with the other object's value as stored. Because only the receiver
     * is rounded, swapping receiver and argument can change the result.
     */
    public boolean equalsCustom(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserInfo userInfo = (UserInfo) o;

        if (avatarURI != null ? !avatarURI.equals(userInfo.avatarURI) : userInfo.avatarURI != null) {
            return false;
        }
        if (name != null ? !name.equals(userInfo.name) : userInfo.name != null) {
            return false;
        }
        if (surname != null ? !surname.equals(userInfo.surname) : userInfo.surname != null) {
            return false;
        }
        if (gender != userInfo.gender) {
            return false;
        }
        if (birthdate != null ?
                !birthdate.equals(userInfo.birthdate) :
                userInfo.birthdate != null) {
            return false;
        }
        if (heightDescriptor != null ? !heightDescriptor.equals(
                userInfo.heightDescriptor) :
                userInfo.heightDescriptor != null) {
            return false;
        }

        // Both null passes. If this value is non-null and the other is null, the result is left to
        // ParameterValue.equals.
        if (heightValue == null && userInfo.heightValue != null) {
            return false;
        }

        if (heightValue != null) {
            // A non-Double payload skips rounding and is compared directly in the else branch.
            if (heightValue.getValue() instanceof Double) {
                // Rounding a copy leaves this object's own heightValue untouched.
                ParameterValue heightValueParam = new ParameterValue(heightValue);
                String unitsNameHeight = heightDescriptor.getUnitsName();
                // Heights in FOOT are never rounded and are compared at full precision. All other
                // units are turned into a rounded locale string and parsed back, so a value with
                // more digits than getRoundDecimalPlaces allows can still match a stored rounded
                // one.
                if (!unitsNameHeight.equals("FOOT")) {
                    try {
                        heightValueParam.setValue(
                                GeneralUtils.parseDoubleWithLocale(GeneralUtils.roundNumberByDecimalPlaces(
                                        (Double) heightValueParam.getValue(),
                                        heightDescriptor.getRoundDecimalPlaces())));
                    } catch (ParseException e) {
                        //error pars
                    }
                }
                // If parsing failed, the copy still holds the unrounded value, so this falls back
                // to an exact comparison.
                if (!heightValueParam.equals(userInfo.heightValue)) {
                    return false;
                }
            } else {
                if (!heightValue.equals(userInfo.heightValue)) {
                    return false;
                }
            }
        }

        if (weightDescriptor != null ?
                !weightDescriptor.equals(userInfo.weightDescriptor) :
                userInfo.weightDescriptor != null) {
            return false;
        }

        if (weightValue == null && userInfo.weightValue != null) {
            return false;
        }

        // Unlike height, weight is rounded whatever its units.
        if (weightValue != null) {
            if (weightValue.getValue() instanceof Double) {
                ParameterValue weightValueParam = new ParameterValue(weightValue);
                try {
                    weightValueParam.setValue(GeneralUtils.parseDoubleWithLocale(
                            GeneralUtils.roundNumberByDecimalPlaces(
                                    (Double) weightValueParam.getValue(),
                                    weightDescriptor.getRoundDecimalPlaces())));
                } catch (ParseException e) {
                    //error pars
                }

                if (!weightValueParam.equals(userInfo.weightValue)) {
                    return false;
                }
            } else {
                if (!weightValue.equals(userInfo.weightValue)) {
                    return false;
                }
            }
        }
        if (bloodSugarDescriptor != null ?
                !bloodSugarDescriptor.equals(userInfo.bloodSugarDescriptor) :
                userInfo.bloodSugarDescriptor != null) {
            return false;
        }
        return cholesterolDescriptor != null ?
                cholesterolDescriptor.equals(userInfo.cholesterolDescriptor) :
                userInfo.cholesterolDescriptor == null;

    }

    /**
     * A strict field-by-field comparison with no rounding. It agrees with hashCode, which combines
     * the same eleven fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserInfo userInfo = (UserInfo) o;

        if (avatarURI != null ? !avatarURI.equals(userInfo.avatarURI) : userInfo.avatarURI != null) {
            return false;
        }
        if (name != null ? !name.equals(userInfo.name) : userInfo.name != null) {
            return false;
        }
        if (surname != null ? !surname.equals(userInfo.surname) : userInfo.surname != null) {
            return false;
        }
        if (gender != userInfo.gender) {
            return false;
        }
        if (birthdate != null ?
                !birthdate.equals(userInfo.birthdate) :
                userInfo.birthdate != null) {
            return false;
        }
        if (heightDescriptor != null ? !heightDescriptor.equals(
                userInfo.heightDescriptor) :
                userInfo.heightDescriptor != null) {
            return false;
        }
        if (heightValue != null ?
                !heightValue.equals(userInfo.heightValue) :
                userInfo.heightValue != null) {
            return false;
        }
        if (weightDescriptor != null ?
                !weightDescriptor.equals(userInfo.weightDescriptor) :
                userInfo.weightDescriptor != null) {
            return false;
        }
        if (weightValue != null ?
                !weightValue.equals(userInfo.weightValue) :
                userInfo.weightValue != null) {
            return false;
        }
        if (bloodSugarDescriptor != null ?
                !bloodSugarDescriptor.equals(userInfo.bloodSugarDescriptor) :
                userInfo.bloodSugarDescriptor != null) {
            return false;
        }
        return cholesterolDescriptor != null ?
                cholesterolDescriptor.equals(userInfo.cholesterolDescriptor) :
                userInfo.cholesterolDescriptor == null;

    }

    @Override
    public int hashCode() {
        // Each field folds in as result = 31 * result + hash, and a null field adds 0. For
        // example, if only name is set, with hash h, the result is h × 31^9 with int overflow
        // wrapping.
        int result = avatarURI != null ? avatarURI.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (surname != null ? surname.hashCode() : 0);
        result = 31 * result + (gender != null ? gender.hashCode() : 0);
        result = 31 * result + (birthdate != null ? birthdate.hashCode() : 0);
        result = 31 * result + (heightDescriptor != null ? heightDescriptor.hashCode() : 0);
        result = 31 * result + (heightValue != null ? heightValue.hashCode() : 0);
        result = 31 * result + (weightDescriptor != null ? weightDescriptor.hashCode() : 0);
        result = 31 * result + (weightValue != null ? weightValue.hashCode() : 0);
        result = 31 * result + (bloodSugarDescriptor != null ? bloodSugarDescriptor.hashCode() : 0);
        result = 31 * result + (cholesterolDescriptor != null ?
                cholesterolDescriptor.hashCode() :
                0);
        return result;
    }
}
