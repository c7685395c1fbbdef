/*
 * Describes one comparison operator offered when building a filter condition: string keys for each
 * operator, a type, name and info text, and a theme-dependent icon lookup. Instances travel
 * between components as Parcelables. writeToParcel and the Parcel constructor carry only type,
 * name and info, in that order, so image and position must be set again after unparceling.
 * getThemeDrawable is static and needs no instance; it reads the current theme from the shared
 * preferences held in MainStatic.
 */
package com.bravitra.data7.dao;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.res.ResourcesCompat;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;

public class OFilterConditionOperator implements Parcelable{

    /* constants
     --------------------------------------------------------------------------------------------*/
    private static final String TAG = "OFilterConditionOperator";
    /**
     * These keys are stored as operator values. getThemeDrawable has icons for the first six only,
     * so like and not_like always get a null drawable from it.
     */
    public static final String OPERATOR_EMPTY = "empty";
    public static final String OPERATOR_NOT_EMPTY = "not_empty";
    public static final String OPERATOR_EQUAL = "=";
    public static final String OPERATOR_DIFFERENT = "!=";
    public static final String OPERATOR_GREATER = ">";
    public static final String OPERATOR_LOWER = "<";
    public static final String OPERATOR_LIKE = "like";
    public static final String OPERATOR_NOT_LIKE = "not_like";

    /* data
     --------------------------------------------------------------------------------------------*/
    public String type;
    public String name;
    public String info;
    /**
     * Not written to the parcel, so a recreated operator has a null image.
     */
    public Drawable image;

    /**
     * Not parceled either, so it is 0 on the receiving side.
     */
    public int position;

    /* getters (& setters) & methods
     --------------------------------------------------------------------------------------------*/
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
     * Picks the icon with a two-level switch: first on the operator key, then on the theme stored
     * under prefs_theme, which is theme1 when unset. For example, key "=" with theme2 loads
     * ic_op_eq01_dark. Any other theme name or key leaves the result null. A null key throws
     * NullPointerException from the String switch, so callers must pass one of the OPERATOR_
     * constants and must handle a null drawable.
     */
    public static Drawable getThemeDrawable(Context context, String operatorKey){
        // Read on every call, so a theme change shows up on the next lookup.
        String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");

        Drawable drawable = null;
        switch (operatorKey) {
            case OFilterConditionOperator.OPERATOR_EMPTY:
                switch (theme) {
                    case "theme1":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_empty01_light, null);
                        break;
                    case "theme2":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_empty01_dark, null);
                        break;
                }
                break;
            case OFilterConditionOperator.OPERATOR_NOT_EMPTY:
                switch (theme) {
                    case "theme1":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_notempty01_light, null);
                        break;
                    case "theme2":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_notempty01_dark, null);
                        break;
                }
                break;
            case OFilterConditionOperator.OPERATOR_EQUAL:
                switch (theme) {
                    case "theme1":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_eq01_light, null);
                        break;
                    case "theme2":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_eq01_dark, null);
                        break;
                }
                break;
            case OFilterConditionOperator.OPERATOR_DIFFERENT:
                switch (theme) {
                    case "theme1":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_diff01_light, null);
                        break;
                    case "theme2":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_diff01_dark, null);
                        break;
                }
                break;
            case OFilterConditionOperator.OPERATOR_GREATER:
                switch (theme) {
                    case "theme1":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_sup01_light, null);
                        break;
                    case "theme2":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_sup01_dark, null);
                        break;
                }
                break;
            case OFilterConditionOperator.OPERATOR_LOWER:
                switch (theme) {
                    case "theme1":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_inf01_light, null);
                        break;
                    case "theme2":
                        drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_op_inf01_dark, null);
                        break;
                }
                break;
        }
        return drawable;
    }

    /* constructor
     --------------------------------------------------------------------------------------------*/
    public OFilterConditionOperator(){
        super();
    }

    /* implementation of interface Parcelable
     --------------------------------------------------------------------------------------------*/
    @Override
    public int describeContents() {
        return 0;
    }

    public OFilterConditionOperator(Parcel in){
        // Fills the fields in the same order in which writeToParcel wrote them.
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        type = in.readString();
        name = in.readString();
        info = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must mirror readFromParcel: type, then name, then info. Reordering either
        // side swaps the strings on the receiving end.
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(info);
    }

    /**
     * This is a raw Creator. createFromParcel delegates to the Parcel constructor, and newArray
     * returns an array whose slots are all null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public OFilterConditionOperator createFromParcel(Parcel in) {
            return new OFilterConditionOperator(in);
        }

        @Override
        public OFilterConditionOperator[] newArray(int size) {
            return new OFilterConditionOperator[size];
        }
    };

}
