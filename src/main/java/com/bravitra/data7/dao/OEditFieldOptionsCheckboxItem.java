/*
 * Carries one checkbox option as an int key and a display name, and passes between Android
 * components as a Parcelable.
 */
package com.bravitra.data7.dao;

import android.os.Parcel;
import android.os.Parcelable;

public class OEditFieldOptionsCheckboxItem implements Parcelable {

    public int key;
    public String name;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OEditFieldOptionsCheckboxItem() {
        super();
    }

    public OEditFieldOptionsCheckboxItem(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public OEditFieldOptionsCheckboxItem createFromParcel(Parcel source) {
            return new OEditFieldOptionsCheckboxItem(source);
        }

        public OEditFieldOptionsCheckboxItem[] newArray(int size) {
            return new OEditFieldOptionsCheckboxItem[size];
        }
    };

    /**
     * Reads key and then name, the order writeToParcel uses; changing one side without the other
     * mixes up the values.
     */
    private void readFromParcel(Parcel in) {
        key = in.readInt();
        name = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * flags goes unused because both fields are written as plain values.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(key);
        dest.writeString(name);
    }
}
