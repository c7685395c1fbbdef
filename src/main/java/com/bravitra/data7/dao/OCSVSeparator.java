/*
 * Describes one CSV separator choice for a picker: type holds SEPARATOR_COMMA or
 * SEPARATOR_SEMICOLON, name and info hold display text, and position and image are list state kept
 * only in memory. getThemeDrawable picks an icon from a separator type and the current theme
 * preference. The Parcelable members carry type, name and info between Android components and
 * nothing else.
 */
package com.bravitra.data7.dao;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.res.ResourcesCompat;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;

public class OCSVSeparator implements Parcelable {

    public static final String SEPARATOR_COMMA = "comma";
    public static final String SEPARATOR_SEMICOLON = "semicolon";

    private static final String TAG = OCSVSeparator.class.getSimpleName();
    public int position;
    public Drawable image;
    public String type; //SEPARATOR_COMMA / SEPARATOR_SEMICOLON
    public String name;
    public String info;

    public OCSVSeparator() {
        super();
    }

    /**
     * The result is null for any type other than the two SEPARATOR_* constants or any theme other
     * than theme1 and theme2; a missing prefs_theme value is treated as theme1. Passing a null
     * type throws NullPointerException from the String switch.
     */
    public static Drawable getThemeDrawable(Context context, String type) {
        Drawable drawable = null;
        final String _theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        switch (type) {
            case SEPARATOR_COMMA:
                switch (_theme) {
                    case "theme1":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sep_comma01_light, null);
                        break;
                    case "theme2":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sep_comma01_dark, null);
                        break;
                }
                break;
            case SEPARATOR_SEMICOLON:
                switch (_theme) {
                    case "theme1":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sep_semicolon01_light, null);
                        break;
                    case "theme2":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sep_semicolon01_dark, null);
                        break;
                }
                break;
        }
        return drawable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Reads type, name and info in the same order writeToParcel writes them; position and image
     * stay at their defaults.
     */
    public OCSVSeparator(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator CREATOR = new Creator() {
        public OCSVSeparator createFromParcel(Parcel source) {
            return new OCSVSeparator(source);
        }

        public OCSVSeparator[] newArray(int size) {
            return new OCSVSeparator[size];
        }
    };

    private void readFromParcel(Parcel in) {
        type = in.readString();
        name = in.readString();
        info = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes type, name and info in that order; a new field must be appended here and read at the
     * matching point in readFromParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(info);
    }

}
