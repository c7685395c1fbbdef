/*
 * Holds process-wide static state and helpers shared across screens. MainActivity fills
 * sharedPreferences, context and dbHelper at startup; the preference, locale and theme helpers
 * return early while sharedPreferences is null. The update…DBStatus methods set a save status on a
 * dataset, field or item by comparing it with its stored copy: -1 when the database is unavailable
 * or no stored copy is found, 99 when a required value is empty, 0 for new objects, 1 when
 * unchanged and 2 when modified. The class also keeps a kilobyte-sized bitmap LruCache, shows the
 * about dialog and resolves the language (US or France) and the theme from preferences.
 */
package com.bravitra.data7;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LruCache;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OFilterCondition;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class MainStatic {
    private static final String TAG = "MainStatic";

    public static long timeStamp;

    /**
     * Assigned in MainActivity.onCreate; readers in this class treat null as nothing to read or
     * write.
     */
    public static SharedPreferences sharedPreferences;
    /**
     * Last locale resolved by either locale update method.
     */
    public static Locale locale;
    public static Context context;
    public static DBHelper dbHelper;

    /**
     * This and the next three writers return silently while preferences are unset; commit writes
     * synchronously, so the value is persisted when the call returns.
     */
    public static void saveStringSharedPreferences(String field, String value) {
        if (sharedPreferences == null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(field, value);
        editor.commit();
    }

    public static void saveIntSharedPreferences(String field, int value) {
        if (sharedPreferences == null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(field, value);
        editor.commit();
    }

    public static void saveLongSharedPreferences(String field, long value) {
        if (sharedPreferences == null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(field, value);
        editor.commit();
    }

    public static void saveBooleanSharedPreferences(String field, boolean value) {
        if (sharedPreferences == null)
            return;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(field, value);
        editor.commit();
    }

    /**
     * Checks run in order and the first match wins: database offline gives -1, empty name gives 99
     * even for a new dataset, isNew gives 0, and otherwise the stored copy decides. Example: an
     * existing dataset whose name changed from "A" to "B" ends at 2.
     */
    public static void updateODatasetDBStatus(ODataset oDataset) {
        if (dbHelper == null || !dbHelper.isDBOnline()) {
            oDataset.dbStatus = -1;
            return;
        }

        // Stays -1 when no stored dataset matches the uid.
        int dbStatus = -1;

        // check for required fields not filled
        if (oDataset.name == null || oDataset.name.equals(""))
            dbStatus = 99;

        if (dbStatus == 99) {
            oDataset.dbStatus = dbStatus;
            return;
        }
        // new dataset
        if (oDataset.isNew) {
            oDataset.dbStatus = 0;
            return;
        }

        // get the current dataset
        ODataset oDatasetDBStatus = dbHelper.getODatasetByUID(oDataset.uid);
        if (oDatasetDBStatus != null) {
            dbStatus = 1;
            
            // Each comparison can only raise the status to 2, never lower it, so any single
            // difference marks the dataset as modified.
            if (isFieldStringChanged(oDatasetDBStatus.name, oDataset.name)) {
                dbStatus = 2;
            }
            if (isFieldStringChanged(oDatasetDBStatus.imageUri, oDataset.imageUri)) {
                dbStatus = 2;
            }
            if (isFieldJsonChanged(oDatasetDBStatus.params, oDataset.params)) {
                dbStatus = 2;
            }
        }

        oDataset.dbStatus = dbStatus;
    }

    /**
     * Same ladder as for datasets; a stored field is compared on name, type, params and template.
     */
    public static void updateOFieldDBStatus(OField oField) {
        if (dbHelper == null || !dbHelper.isDBOnline()) {
            oField.dbStatus = -1;
            return;
        }

        int dbStatus = -1;

        // check for empty required fields
        if (oField.name == null || oField.name.equals(""))
            dbStatus = 99;

        if (dbStatus == 99) {
            oField.dbStatus = dbStatus;
            return;
        }
        // new field
        if (oField.isNew) {
            oField.dbStatus = 0;
            return;
        }

        // get the current field
        OField oFieldDBStatus = dbHelper.getOFieldByUID(oField.uid);
        if (oFieldDBStatus != null) {
            dbStatus = 1;
            
            if (isFieldStringChanged(oFieldDBStatus.name, oField.name)) {
                dbStatus = 2;
            }
            if (isFieldStringChanged(oFieldDBStatus.type, oField.type)) {
                dbStatus = 2;
            }
            if (isFieldJsonChanged(oFieldDBStatus.params, oField.params)) {
                dbStatus = 2;
            }
            if (isFieldIntChanged(oFieldDBStatus.template, oField.template)) {
                dbStatus = 2;
            }
        }

        oField.dbStatus = dbStatus;
    }

    public static void updateOItemDBStatus(OItem oItem) {
        if (dbHelper == null || !dbHelper.isDBOnline()) {
            oItem.dbStatus = -1;
            return;
        }

        int dbStatus = -1;

        // check for empty required fields
        for (OField oField: oItem.oFields)
            if (oField.isMandatory && oField.hasEmptyValue())
                dbStatus = 99;

        if (dbStatus == 99) {
            oItem.dbStatus = dbStatus;
            return;
        }
        // new item
        if (oItem.isNew) {
            oItem.dbStatus = 0;
            return;
        }

        // Mass edit skips the database lookup; the status comes only from each field's
        // isMassEditValueChanged flag.
        if (oItem.isMassEdit) {
            // It is only of interest to know if at least one of the fields has been modified
            dbStatus = 1;
            for (OField oField: oItem.oFields) {
                if (oField.isMassEditValueChanged)
                    dbStatus = 2;
            }
        } else {
            // Check if the item currently exist in DB with fields
            OItem oItemDBStatus = dbHelper.getOItemWithFieldsValuesByUID(oItem.dataset, oItem.uid, 0);
            if (oItemDBStatus != null) {
                dbStatus = 1;
                
                if (isFieldIntChanged(oItemDBStatus.itemLock, oItem.itemLock)) {
                    dbStatus = 2;
                }
                if (isFieldJsonChanged(oItemDBStatus.params, oItem.params)) {
                    dbStatus = 2;
                }

                // Check if oItem fields are modified
                for (int i = 0; i < oItem.oFields.size(); i++) {
                    OField oField = oItem.oFields.get(i);
                    OField oFieldDBStatus = oItemDBStatus.oFields.get(i);

                    boolean isDiffer = false;
                    // Only the value member that matches the field's type is compared; a type not
                    // listed leaves isDiffer false.
                    switch (oField.type) {
                        case "numeric":
                            isDiffer = isFieldStringChanged(oField.fieldNumericValue, oFieldDBStatus.fieldNumericValue);
                            break;
                        case "text":
                            isDiffer = isFieldStringChanged(oField.fieldTextValue, oFieldDBStatus.fieldTextValue);
                            break;
                        case "textarea":
                            isDiffer = isFieldStringChanged(oField.fieldTextAreaValue, oFieldDBStatus.fieldTextAreaValue);
                            break;
                        case "date":
                            isDiffer = isFieldDateChanged(oField.fieldDateValue, oFieldDBStatus.fieldDateValue);
                            break;
                        case "year":
                            isDiffer = isFieldStringChanged(oField.fieldYearValue, oFieldDBStatus.fieldYearValue);
                            break;
                        case "link":
                            isDiffer = isFieldStringChanged(oField.fieldLinkValues, oFieldDBStatus.fieldLinkValues);
                            break;
                        case "image_uri":
                            isDiffer = isFieldStringChanged(oField.fieldImageUriValue, oFieldDBStatus.fieldImageUriValue);
                            break;
                        case "list":
                            isDiffer = isFieldLongChanged(oField.fieldListValue, oFieldDBStatus.fieldListValue);
                            break;
                        case "list_multi":
                            isDiffer = isFieldStringChanged(oField.fieldListValues, oFieldDBStatus.fieldListValues);
                            break;
                        case "checkbox":
                            isDiffer = isFieldIntChanged(oField.fieldCheckboxValue, oFieldDBStatus.fieldCheckboxValue);
                            break;
                        case "rating":
                            isDiffer = isFieldFloatChanged(oField.fieldRatingValue, oFieldDBStatus.fieldRatingValue);
                            break;
                    }

                    if (isDiffer)
                        dbStatus = 2;
                }
            }
        }

        oItem.dbStatus = dbStatus;
    }

    /**
     * Null-aware inequality: (null, null) gives false, ("a", null) and (null, "a") give true,
     * ("a", "a") gives false.
     */
    private static boolean isFieldStringChanged(String v1, String v2) {
        if (v1 != null && !(v1.equals(v2)))
            return true;

        if (v1 == null && v2 != null)
            return true;

        return false;
    }

    /**
     * Exact comparison: a rating of 3.5 against 3.5 is unchanged, while any difference at all
     * counts as a change.
     */
    private static boolean isFieldFloatChanged(float v1, float v2) {
        return (v1 != v2);
    }

    private static boolean isFieldIntChanged(int v1, int v2) {
        return (v1 != v2);
    }

    private static boolean isFieldLongChanged(long v1, long v2) {
        return (v1 != v2);
    }

    private static boolean isFieldDateChanged(Date v1, Date v2) {
        if (v1 != null && !(v1.equals(v2)))
            return true;

        if (v1 == null && v2 != null)
            return true;

        return false;
    }

    /**
     * A null second object is compared as {}. Both sides are serialized and reparsed with Gson,
     * whose object equality ignores member order, so {"a":1,"b":2} equals {"b":2,"a":1}. The first
     * object is dereferenced directly and must be non-null.
     */
    private static boolean isFieldJsonChanged(JSONObject v1, JSONObject v2) {
        JsonParser parser = new JsonParser();

        if (v2 == null)
            v2 = new JSONObject();

        JsonObject v1Obj = parser.parse(v1.toString()).getAsJsonObject();
        JsonObject v2Obj = parser.parse(v2.toString()).getAsJsonObject();
        return !v1Obj.equals(v2Obj);
    }


    /**
     * Null until initMemoryCache runs; getBitmapFromMemCache treats that as an empty cache.
     */
    private static LruCache<String, Bitmap> mMemoryCache;

    public static void initMemoryCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as Java uses bytes for its
        // LruCache is Bytes as well
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache
        final int cacheSize = maxMemory / 8;

        // Calling this again discards the previous cache and every bitmap it held.
        mMemoryCache = null;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * A null bitmap removes the key instead. An existing entry is never replaced, so the first
     * bitmap stored under a key stays until it is evicted. The cache must already be initialized.
     */
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (bitmap == null) {
            mMemoryCache.remove(key);
            return;
        }

        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Returns null before initialization, as it does for a cache miss.
     */
    public static Bitmap getBitmapFromMemCache(String key) {
        if (mMemoryCache == null)
            return null;

        return mMemoryCache.get(key);
    }

    /**
     * Shows the app name as title and its version plus " \"lite\" edition" as message. Theme id 0
     * lets the builder pick the context's default dialog theme, and OK simply closes the dialog.
     */
    public static void displayAbout(Context context) {
        String aboutTitle = context.getString(R.string.app_name);
        String versionString = context.getResources().getString(R.string.app_version)
                + " \"lite\" edition";

        new AlertDialog.Builder(context, 0)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(aboutTitle)
                .setMessage(versionString)
                .setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        }
                )
                .show();
    }

    /**
     * Resolution: "language_us" gives US, "language_fr" gives FRANCE, and anything else falls back
     * to the system's first locale if it is exactly US or FRANCE, otherwise US. Example: a system
     * locale of fr_CA is not equal to fr_FR, so it resolves to US.
     */
    public static void updateLocaleFromPreference(Context context) {
        if (MainStatic.sharedPreferences == null)
            return;

        String myLang = MainStatic.sharedPreferences.getString("prefs_language", "");

        Locale defaultLocale = Locale.US;
        switch (myLang) {
            case "language_us":
                defaultLocale = Locale.US;
                break;

            case "language_fr":
                defaultLocale = Locale.FRANCE;
                break;

            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    defaultLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
                else
                    defaultLocale = Resources.getSystem().getConfiguration().locale;

                if (!Arrays.asList(
                                Locale.US,
                                Locale.FRANCE)
                        .contains(defaultLocale))
                    defaultLocale = Locale.US;

                break;
        }

        MainStatic.locale = defaultLocale;

        // The context's configuration object is changed in place and then pushed with
        // updateConfiguration, which both branches end in.
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(defaultLocale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.createConfigurationContext(config);
            context.getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());

        } else {
            context.getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Same resolution as updateLocaleFromPreference, applied to both the activity and the
     * application Resources so strings loaded from either match.
     */
    public static void updateLocaleFromPreference2(Resources appResources, Resources activityResources) {
        if (MainStatic.sharedPreferences == null)
            return;

        String myLang = MainStatic.sharedPreferences.getString("prefs_language", "");
        Locale defaultLocale = Locale.US;
        switch (myLang) {
            case "language_us":
                defaultLocale = Locale.US;
                break;

            case "language_fr":
                defaultLocale = Locale.FRANCE;
                break;

            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    defaultLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
                else
                    defaultLocale = Resources.getSystem().getConfiguration().locale;
                if (!Arrays.asList(
                                Locale.US,
                                Locale.FRANCE)
                        .contains(defaultLocale))
                    defaultLocale = Locale.US;
                break;
        }

        MainStatic.locale = defaultLocale;

        // The activity resources are updated first, then the application resources, each with its
        // own display metrics.
        Configuration config = activityResources.getConfiguration();
        config.setLocale(defaultLocale);
        activityResources.updateConfiguration(config, activityResources.getDisplayMetrics());

        config = appResources.getConfiguration();
        config.setLocale(defaultLocale);
        appResources.updateConfiguration(config, appResources.getDisplayMetrics());
    }

    /**
     * Must run before the activity inflates views; a missing preference means "theme1", and
     * unknown values leave the theme unchanged.
     */
    public static void updateActivityTheme(AppCompatActivity activity) {
        if (MainStatic.sharedPreferences == null)
            return;

        String myTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        switch (myTheme) {
            case "theme1":
                activity.setTheme(R.style.AppTheme1);
                break;

            case "theme2":
                activity.setTheme(R.style.AppTheme2);
                break;
        }
    }

    /**
     * applyStyle with force true overrides attributes already set in the given theme; the same
     * theme object is returned, unchanged if preferences are unset or the value is unknown.
     */
    public static Resources.Theme getActivityAndFragmentTheme(Resources.Theme theme) {
        if (MainStatic.sharedPreferences == null)
            return theme;

        String myTheme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        switch (myTheme) {
            case "theme1":
                theme.applyStyle(R.style.AppTheme1, true);
                break;

            case "theme2":
                theme.applyStyle(R.style.AppTheme2, true);
                break;
        }

        return theme;
    }

    public static ArrayList<OFilterCondition> alFilterConditions;

    /**
     * Blocks the calling thread for waitTime milliseconds; an interrupt ends the wait early and
     * the method returns normally.
     */
    public static void temporizationUI(long waitTime) {
        try {
            Thread.sleep(waitTime);
        } catch (InterruptedException e) {
        }
    }
}
