/*
 * Describes one list-layout choice as a Parcelable, holding a name, an icon and an info text plus
 * position, type and type_prefs values, and maps a layout type string to a themed icon.
 * getThemeDrawable is static and needs no instance: it reads the current theme from the
 * preferences held by MainStatic, then picks the light or dark drawable for that type. Instances
 * are rebuilt from a Parcel through CREATOR, which calls the Parcel constructor and so
 * readFromParcel.
 */
package com.bravitra.data7.dao;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.res.ResourcesCompat;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.utils.Globals;

public class OListLayout implements Parcelable {

    /**
     * These four type keys are the only values getThemeDrawable recognises; any other string
     * yields a null icon.
     */
    public static final String LISTLAYOUT_TYPE_LIST = "list";
    public static final String LISTLAYOUT_TYPE_GRID = "grid";
    public static final String LISTLAYOUT_TYPE_CARD = "card";
    public static final String LISTLAYOUT_TYPE_BANNER = "banner";

    public String name;
    public Drawable image;
    public String info;

    public int position;
    public String type;
    public int type_prefs;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(final Drawable image) {
        this.image = image;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(final String info) {
        this.info = info;
    }

    public OListLayout() {
    }

    /**
     * Used by CREATOR.createFromParcel; fields are restored only by what readFromParcel reads,
     * which must follow the same order that writeToParcel writes.
     */
    public OListLayout(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns the icon for a layout type in the current theme, or null when the type or the stored
     * theme matches no case. For example, type "grid" with theme THEME_2 gives ic_viewgrid01_dark.
     * A null type throws NullPointerException, because a switch on a String dereferences it.
     */
    public static Drawable getThemeDrawable(final Context context, final String type) {

        // Read on every call, so a theme change takes effect on the next lookup; THEME_1 is used
        // when no theme has been saved. MainStatic.sharedPreferences must be non-null here.
        final String theme = MainStatic.sharedPreferences.getString(Globals.PREFS_KEY_THEME, Globals.THEME_1);

        Drawable result = null;
        switch (type) {
            case LISTLAYOUT_TYPE_LIST:
                switch (theme) {
                    case Globals.THEME_1:
                        // Passing a null Theme loads the drawable without resolving theme
                        // attributes, so light and dark are chosen here by resource id instead.
                        result = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_viewlist01_light, null);
                        break;
                    case Globals.THEME_2:
                        result = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_viewlist01_dark, null);
                        break;
                    default:
                        break;
                }
                break;

            case LISTLAYOUT_TYPE_GRID:
                switch (theme) {
                    case Globals.THEME_1:
                        result = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_viewgrid01_light, null);
                        break;
                    case Globals.THEME_2:
                        result = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_viewgrid01_dark, null);
                        break;
                    default:
                        break;
                }
                break;

            case LISTLAYOUT_TYPE_CARD:
                switch (theme) {
                    case Globals.THEME_1:
                        result = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_viewcard01_light, null);
                        break;
                    case Globals.THEME_2:
                        result = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_viewcard01_dark, null);
                        break;
                    default:
                        break;
                }
                break;

            case LISTLAYOUT_TYPE_BANNER:
                switch (theme) {
                    case Globals.THEME_1:
                        result = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_viewbanner01_light, null);
                        break;
                    case Globals.THEME_2:
                        result = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_viewbanner01_dark, null);
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
        return result;

    }

    public static final Creator CREATOR = new Creator() {
        public OListLayout createFromParcel(Parcel in) {
            return new OListLayout(in);
        }

        public OListLayout[] newArray(int size) {
            return new OListLayout[size];
        }
    };

    private void readFromParcel(Parcel in) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

}
