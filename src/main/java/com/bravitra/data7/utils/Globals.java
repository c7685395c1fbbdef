/*
 * Holds app-wide constants: demo limits and debug switches, preference keys and their allowed
 * values, list-layout codes, directory and export naming, CSV and multi-value separators, date
 * patterns, animation timings and curves, and numeric error codes. Everything is static, so values
 * are read as Globals.X with no instance. The string keys and values must stay stable, since
 * renaming one leaves values already saved under the old name unreachable.
 */
package com.bravitra.data7.utils;

import android.graphics.Color;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

import java.io.File;

public class Globals {

    // APP
    public static final boolean DEMO = true;
    public static final int DEMO_DATASET_LIMIT = 3;
    public static final int DEMO_ITEM_LIMIT = 5;
    public static final boolean DBX = false;
    public static final boolean DBX_SQLITE = false;
    public static final boolean DBX_TIME = false;

    // APP PREFERENCES
    public static final String PREFS_KEY_DATASETS_LIST_LAYOUT = "prefs_datasets_list_layout";
    public static final String PREFS_KEY_DATASETS_LIST_ALPHABET = "prefs_datasets_list_alphabet";
    public static final String PREFS_KEY_LANGUAGE = "prefs_language";
    public static final String PREFS_KEY_THEME = "prefs_theme";
    public static final String PREFS_KEY_CSV_ENCODING = "prefs_csv_encoding";
    public static final String PREFS_KEY_CSV_SEPARATOR = "prefs_csv_separator";

    // DATASETS LIST LAYOUT
    public static final int DATASETS_LISTLAYOUT_LIST = 0;
    /**
     * Codes 0 to 3 follow the same order as OListLayout's list, grid, card and banner type
     * strings, and the item-layout codes below use identical values.
     */
    public static final int DATASETS_LISTLAYOUT_GRID = 1;
    public static final int DATASETS_LISTLAYOUT_CARD = 2;
    public static final int DATASETS_LISTLAYOUT_BANNER = 3;

    // ITEMS LIST LAYOUT
    public static final int ITEMS_LISTLAYOUT_LIST = 0;
    public static final int ITEMS_LISTLAYOUT_GRID = 1;
    public static final int ITEMS_LISTLAYOUT_CARD = 2;
    public static final int ITEMS_LISTLAYOUT_BANNER = 3;

    // THEMES
    public static final String THEME_1 = "theme1";
    public static final String THEME_2 = "theme2";
    /**
     * Equals the number of theme constants above, so it must change whenever a theme is added or
     * removed.
     */
    public static final int THEME_TOTAL = 2;

    // LANGUAGES
    public static final String LANGUAGE_SYSTEM = "language_system";
    public static final String LANGUAGE_FR = "language_fr";
    public static final String LANGUAGE_US = "language_us";
    /**
     * Counts all three language values, LANGUAGE_SYSTEM included.
     */
    public static final int LANGUAGE_TOTAL = 3;

    // DIRECTORIES
    public static final String DIR_EXTERNAL_APP = "NextGen31" + File.separator + "Data7";
    
    /**
     * These are relative folder names; DIR_EXTERNAL_APP is joined with File.separator, giving a
     * two-level relative path.
     */
    public static final String DIR_INTERNAL_APP_DBFILES = "dbfiles";
    public static final String DIR_EXTERNAL_APP_EXPORT = "Export";
    /**
     * The leading dot hides this folder from default listings on Unix-like file systems.
     */
    public static final String DIR_EXTERNAL_APP_CACHE = ".cache";

    public static final String EXPORT_CSV_EXTENSION = ".csv";
    public static final String EXPORT_ZIP_EXTENSION = ".zip";
    public static final String EXPORT_TEMPLATE_EXTENSION = ".tpl";

    public static final String EXPORT_CSV_SEPARATOR = ";";
    public static final String EXPORT_CSV_SEPARATOR_COMMA = ",";
    public static final String EXPORT_CSV_FIELDTYPE_SEPARATOR_START = "(";
    public static final String EXPORT_CSV_FIELDTYPE_SEPARATOR_END = ")";
    public static final String EXPORT_CSV_FIELDPARAMS_SEPARATOR = "@";

    // STATUS COLORS : Database tables status
    public static int COLOR_DB_STATUS_NOT_PRESENT = Color.GREEN;
    /**
     * Plain packed ARGB ints from android.graphics.Color, usable wherever a colour int is taken.
     */
    public static int COLOR_DB_STATUS_PRESENT = Color.WHITE;
    public static int COLOR_DB_STATUS_NOT_UP_TO_DATE = Color.YELLOW;
    public static int COLOR_DB_STATUS_MISSING_FIELDS = Color.RED;

    /**
     * Joins several values stored in one field, so any value that itself contains this character
     * would split into extra parts.
     */
    public static String FIELD_MULTI_VALUES_SEPARATOR = "§";
    public static String FIELD_MULTI_DISPLAY_SEPARATOR = " / ";
    public static String FIELD_MULTI_DISPLAY_ENCAPSULATING_START = "\"";
    public static String FIELD_MULTI_DISPLAY_ENCAPSULATING_END = "\"";
    public static String FIELD_RATING_DISPLAY_SEPARATOR = "/";

    /**
     * SimpleDateFormat pattern matching the text form of SQLite's CURRENT_TIMESTAMP; HH is the
     * 24-hour clock.
     */
    public static String SQLITE_TIMESTAMP_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String DATE_FORMAT_FULL = "yyyy/MM/dd HH:mm:ss";
    public static String DATE_FORMAT = "yyyy/MM/dd";
    
    /**
     * Contains no slash, colon or space, so the formatted time can sit inside a file name.
     */
    public static String DATE_FORMAT_FILE_NAME = "yyyy-MM-dd_HH-mm-ss";

    // ANIMATIONS
    public static long ANIMATION_DELAY_SHORT = 100;
    public static long ANIMATION_DELAY = 250;
    public static long ANIMATION_DELAY_LONG = 500;
    public static long ANIMATION_DELAY_VERY_LONG = 1500;

    /**
     * Each curve is a cubic Bezier from (0,0) to (1,1) with control points (x1,y1) and (x2,y2).
     * EASEOUT_BACK has y2 of 1.275, so it overshoots past the end before settling; EASEIN_BACK has
     * y1 of -0.28, so it first dips below the start.
     */
    public static Interpolator INTERPOLATOR_EASEOUTQUAD = PathInterpolatorCompat.create(0.25f, 0.46f, 0.45f, 0.94f);
    public static Interpolator INTERPOLATOR_EASEOUT_BACK = PathInterpolatorCompat.create(0.175f, 0.885f, 0.32f, 1.275f);
    public static Interpolator INTERPOLATOR_EASEIN_BACK = PathInterpolatorCompat.create(0.6f, -0.28f, 0.735f, 0.045f);

    public static int SCROLL_MINIMUM_DISTANCE = 20;

    // ERRORS CODE
    public static int ERRORCODE_FIELDACTIVITY_onFragmentInteractionInputText = 11001;
    /**
     * Codes are grouped in thousands by the prefix in their names: 11xxx field activity, 12xxx
     * item activity, 13xxx dataset activity, 14xxx camera; each code must stay unique.
     */
    public static int ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldCheckbox = 11002;
    public static int ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldLink = 11003;
    public static int ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldAutoLink = 11004;
    public static int ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldList = 11005;
    public static int ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldTextArea = 11006;
    public static int ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldYear = 11007;
    public static int ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldRating = 11008;
    public static int ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldNumeric = 11009;
    public static int ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFieldNumOps = 11010;
    public static int ERRORCODE_FIELDACTIVITY_onFragmentInteractionEditFormula = 11011;
    public static int ERRORCODE_ITEMACTIVITY_onFragmentInteractionInputText = 12001;
    public static int ERRORCODE_ITEMACTIVITY_onFragmentInteractionFieldSettings = 12002;
    public static int ERRORCODE_ITEMACTIVITY_actionDBupdateFieldSettings = 12003;
    public static int ERRORCODE_ITEMACTIVITY_actionLoadData = 12004;
    public static int ERRORCODE_DATASETACTIVITY_csvImportFile = 13001;
    public static int ERRORCODE_DATASETACTIVITY_csvImportZIPFile = 13002;
    public static int ERRORCODE_DATASETACTIVITY_csvImportCSVFile = 13003;
    public static int ERRORCODE_CAMERA_cannotProcessImage = 14001;

}
