/*
 * Describes one CSV character encoding choice for a picker: type holds one of the ENCODING_*
 * strings, name and info hold display text, and position and image hold list state that stays
 * local to the object. getThemeDrawable picks an icon from a type and the current theme
 * preference. The Parcel constructor, CREATOR and writeToParcel let the object pass between
 * Android components, carrying only type, name and info.
 */
package com.bravitra.data7.dao;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.res.ResourcesCompat;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;

public class OCSVEncoding implements Parcelable {

    public static final String ENCODING_UTF_8 = "UTF-8";
    public static final String ENCODING_LATIN_1 = "ISO-8859-1";
    /**
     * Equals the number of ENCODING_* constants declared above, two.
     */
    public static final int ENCODING_TOTAL = 2;

    private static final String TAG = OCSVEncoding.class.getSimpleName();
    public int position;
    public Drawable image;
    public String type; // ENCODING_*
    public String name;
    public String info;

    public OCSVEncoding() {
        super();
    }

    /**
     * Returns null when the type matches no ENCODING_* constant or the stored theme is neither
     * theme1 nor theme2; a missing prefs_theme key counts as theme1. A null type throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public static Drawable getThemeDrawable(Context context, String type) {
        Drawable drawable = null;
        final String _theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        switch (type) {
            case ENCODING_UTF_8:
                switch (_theme) {
                    case "theme1":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sep_semicolon01_light, null);
                        break;
                    case "theme2":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sep_semicolon01_dark, null);
                        break;
                }
                break;
            case ENCODING_LATIN_1:
                switch (_theme) {
                    case "theme1":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sep_comma01_light, null);
                        break;
                    case "theme2":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_sep_comma01_dark, null);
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
     * Fields come back in the order writeToParcel wrote them (type, name, info); position and
     * image keep their defaults.
     */
    public OCSVEncoding(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator CREATOR = new Creator() {
        public OCSVEncoding createFromParcel(Parcel source) {
            return new OCSVEncoding(source);
        }

        public OCSVEncoding[] newArray(int size) {
            return new OCSVEncoding[size];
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
     * Any field added here must be written after info and read at the same spot in readFromParcel,
     * or the values shift.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(info);
    }
    
}
