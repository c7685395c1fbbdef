/*
 * Models one user-defined field of a dataset template together with the value it holds for one
 * item, and converts that value between its typed form, display text and filter checks. The type
 * string decides which of the many value members is in use: setFieldValue and
 * setFieldValueFromString write them, getFieldStringValue and hasEmptyValue read them, and
 * filterFieldValue compares a field against a condition field of the same type. Per-field options
 * live in the params JSON under the PARAMS key; the BuildDefault* helpers create those option
 * objects, and updateOFieldPropertiesFromParams copies the boolean flags into members. Static
 * helpers map types to localized names, themed icons and type lists, and sortByProperty orders
 * field lists by id or by a named String member read through reflection. Only uid, name and type
 * survive parceling.
 */
package com.bravitra.data7.dao;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.utils.DBHelper;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance plays two roles at once: the definition members (uid, dbColumnName, name, type,
 * params, dataset) describe a template column, and the field* value members hold that column's
 * value for the item in item. The conversion methods read and write only the value member that
 * matches type, so the members for other types are left as they were.
 */
public class OField implements Parcelable {

    //Logcat TAG
    private static final String TAG = "OField";

    //Table Name
    public static final String TABLE_NAME = "fields";

    //Table Fields
    public static final String COLUMN_ID = "id";
    //Column Name Prefix
    public static final String COLUMN_NAME_PREFIX = "f";
    /**
     * Key of the field's long unique id; createNewOField fills it from Utils.createUUID and
     * derives dbColumnName from it.
     */
    public static final String COLUMN_UID = "uid";
    /**
     * Key of the column that stores this field's values; new fields get COLUMN_NAME_PREFIX
     * followed by the uid, so uid 42 gives "f42".
     */
    public static final String COLUMN_DB_COLUMN_NAME = "db_column_name";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TYPE = "type";
    /**
     * Key of the JSON options column, whose content is the params object with PARAMS as its root
     * key.
     */
    public static final String COLUMN_PARAMS = "params";
    public static final String COLUMN_TEMPLATE = "template";

    //Types of Fields
    public static final String FIELD_TYPE_TEXT = "text";
    /**
     * The only member of FIELD_TYPES_DBFILES and FIELD_TYPES_ICONIZABLE; its Uri travels in
     * fieldImageUri_Uri through get/setFieldDBFilesValue, while setFieldValue prefixes the stored
     * path string with a base path.
     */
    public static final String FIELD_TYPE_IMAGE_URI = "image_uri";
    public static final String FIELD_TYPE_DATE = "date";
    public static final String FIELD_TYPE_CHECKBOX = "checkbox";
    public static final String FIELD_TYPE_LIST = "list";
    public static final String FIELD_TYPE_LIST_MULTI = "list_multi";
    public static final String FIELD_TYPE_YEAR = "year";
    public static final String FIELD_TYPE_TEXTAREA = "textarea";
    public static final String FIELD_TYPE_LINK = "link";
    /**
     * Calculated type: getFieldStringValue shows fieldAutoLinkDisplay as is, setFieldValue and
     * setFieldValueFromString have no case for it, and hasEmptyValue reports it as not empty.
     */
    public static final String FIELD_TYPE_AUTOLINK = "autolink";
    public static final String FIELD_TYPE_RATING = "rating";
    public static final String FIELD_TYPE_NUMERIC = "numeric";
    /**
     * Calculated type: when fieldNumOpsValue is null, getFieldStringValue computes the value from
     * the formula stored under PARAMS_NUMOPS_VALUES, using the sibling fields of item.
     */
    public static final String FIELD_TYPE_NUMOPS = "numops";
    /**
     * The email, phone and url types have no case in the name mappings, getFieldStringValue,
     * setFieldValueFromString, hasEmptyValue or filterFieldValue. They map to null or "", display
     * as "" without touching fieldValueType, stay unchanged when parsed, never count as empty and
     * never match a filter.
     */
    public static final String FIELD_TYPE_EMAIL = "email";
    public static final String FIELD_TYPE_TEL = "phone";
    public static final String FIELD_TYPE_URL = "url";

    //Data structure with the Types of Fields, of String type
    public static final ArrayList<String> FIELD_TYPES_STRING = new ArrayList<>(Arrays.asList(
            FIELD_TYPE_TEXT,
            FIELD_TYPE_TEXTAREA,
            FIELD_TYPE_IMAGE_URI,
            FIELD_TYPE_DATE,
            FIELD_TYPE_YEAR,
            FIELD_TYPE_CHECKBOX,
            FIELD_TYPE_RATING,
            FIELD_TYPE_LIST,
            FIELD_TYPE_LIST_MULTI,
            FIELD_TYPE_LINK,
            FIELD_TYPE_AUTOLINK,
            FIELD_TYPE_NUMERIC,
            FIELD_TYPE_NUMOPS,
            FIELD_TYPE_EMAIL,
            FIELD_TYPE_TEL,
            FIELD_TYPE_URL
    ));

    //Data structure with the Types of Fields, of DB Files type
    public static final ArrayList<String> FIELD_TYPES_DBFILES = new ArrayList<>(Arrays.asList(
            FIELD_TYPE_IMAGE_URI
    ));

    //Constants with PARAMETERS Template Field names
    public static final String PARAMS = "params";

    /**
     * Boolean flag inside the PARAMS object; BuildDefaultParamsOptionsValues writes true, and
     * updateOFieldPropertiesFromParams falls back to true when the key is missing.
     */
    public static final String PARAMS_TITLE_DISPLAYED /*boolean*/ = "title_displayed";
        /**
         * Eleven of the sixteen types: every type except textarea, image_uri, link, autolink and
         * url.
         */
        public static final ArrayList<String> FIELD_TYPES_TITLEABLE = new ArrayList<>(Arrays.asList(
                FIELD_TYPE_TEXT,
                FIELD_TYPE_DATE,
                FIELD_TYPE_YEAR,
                FIELD_TYPE_CHECKBOX,
                FIELD_TYPE_RATING,
                FIELD_TYPE_LIST,
                FIELD_TYPE_LIST_MULTI,
                FIELD_TYPE_NUMERIC,
                FIELD_TYPE_NUMOPS,
                FIELD_TYPE_EMAIL,
                FIELD_TYPE_TEL
        ));

    /**
     * Thirteen of the sixteen types: every type except textarea, image_uri and url. Unlike
     * FIELD_TYPES_TITLEABLE, it includes link and autolink.
     */
    public static final ArrayList<String> FIELD_TYPES_INFOABLE = new ArrayList<>(Arrays.asList(
            FIELD_TYPE_TEXT,
            FIELD_TYPE_DATE,
            FIELD_TYPE_YEAR,
            FIELD_TYPE_CHECKBOX,
            FIELD_TYPE_RATING,
            FIELD_TYPE_LIST,
            FIELD_TYPE_LIST_MULTI,
            FIELD_TYPE_LINK,
            FIELD_TYPE_AUTOLINK,
            FIELD_TYPE_NUMERIC,
            FIELD_TYPE_NUMOPS,
            FIELD_TYPE_EMAIL,
            FIELD_TYPE_TEL
    ));

    /**
     * Only image_uri, the one type whose value also has a Uri form.
     */
    public static final ArrayList<String> FIELD_TYPES_ICONIZABLE = new ArrayList<>(Arrays.asList(
            FIELD_TYPE_IMAGE_URI
    ));

    /**
     * Boolean flags kept inside the PARAMS object. BuildDefaultParamsOptionsValues sets mandatory
     * to false and each of the other three to whether the type is in FIELD_TYPES_SORTABLE,
     * FIELD_TYPES_FILTERABLE or FIELD_TYPES_SEARCHABLE. updateOFieldPropertiesFromParams copies
     * them into isMandatory, isSortable, isFilterable and isSearchable.
     */
    public static final String PARAMS_MANDATORY = "mandatory",/*boolean*/
                               PARAMS_SORTABLE = "sortable",/*boolean*/
                               PARAMS_FILTERABLE = "filterable",/*boolean*/
                               PARAMS_SEARCHABLE = "searchable"/*boolean*/;

    //Field Types related with calculated/automatic values
    public static final ArrayList<String> FIELD_TYPES_CALCULATED = new ArrayList<>(Arrays.asList(
            FIELD_TYPE_AUTOLINK,
            FIELD_TYPE_NUMOPS
    ));

    //Field Types related with linked Items
    public static final ArrayList<String> FIELD_TYPES_LINKABLE = new ArrayList<>(Arrays.asList(
            FIELD_TYPE_LINK,
            FIELD_TYPE_AUTOLINK
    ));

    //Field Types related with mandatory value
    public static final ArrayList<String> FIELD_TYPES_MANDATORABLE = new ArrayList<>(Arrays.asList(
            FIELD_TYPE_TEXT,
            FIELD_TYPE_TEXTAREA,
            FIELD_TYPE_IMAGE_URI,
            FIELD_TYPE_DATE,
            FIELD_TYPE_YEAR,
            FIELD_TYPE_CHECKBOX,
            FIELD_TYPE_RATING,
            FIELD_TYPE_LIST,
            FIELD_TYPE_LIST_MULTI,
            FIELD_TYPE_LINK,
            FIELD_TYPE_NUMERIC,
            FIELD_TYPE_EMAIL,
            FIELD_TYPE_TEL,
            FIELD_TYPE_URL
    ));

    //Field Types related with sortable value
    public static final ArrayList<String> FIELD_TYPES_SORTABLE = new ArrayList<>(Arrays.asList(
            FIELD_TYPE_TEXT,
            FIELD_TYPE_TEXTAREA,
            FIELD_TYPE_DATE,
            FIELD_TYPE_YEAR,
            FIELD_TYPE_CHECKBOX,
            FIELD_TYPE_RATING,
            FIELD_TYPE_LIST,
            FIELD_TYPE_LIST_MULTI,
            FIELD_TYPE_LINK,
            FIELD_TYPE_AUTOLINK,
            FIELD_TYPE_NUMERIC,
            FIELD_TYPE_NUMOPS,
            FIELD_TYPE_EMAIL,
            FIELD_TYPE_TEL,
            FIELD_TYPE_URL
    ));

    //Field Types related with searchable value
    public static final ArrayList<String> FIELD_TYPES_SEARCHABLE = new ArrayList<>(Arrays.asList(
            FIELD_TYPE_TEXT,
            FIELD_TYPE_TEXTAREA,
            FIELD_TYPE_DATE,
            FIELD_TYPE_YEAR,
            FIELD_TYPE_CHECKBOX,
            FIELD_TYPE_RATING,
            FIELD_TYPE_LIST,
            FIELD_TYPE_LIST_MULTI,
            FIELD_TYPE_LINK,
            FIELD_TYPE_AUTOLINK,
            FIELD_TYPE_NUMERIC,
            FIELD_TYPE_NUMOPS,
            FIELD_TYPE_EMAIL,
            FIELD_TYPE_TEL,
            FIELD_TYPE_URL
    ));

    //Field Types related with filterable value
    public static final ArrayList<String> FIELD_TYPES_FILTERABLE = new ArrayList<>(Arrays.asList(
            FIELD_TYPE_TEXT,
            FIELD_TYPE_TEXTAREA,
            FIELD_TYPE_LIST_MULTI,
            FIELD_TYPE_LINK,
            FIELD_TYPE_AUTOLINK,
            FIELD_TYPE_DATE,
            FIELD_TYPE_YEAR,
            FIELD_TYPE_RATING,
            FIELD_TYPE_NUMERIC,
            FIELD_TYPE_NUMOPS,
            FIELD_TYPE_LIST,
            FIELD_TYPE_CHECKBOX,
            FIELD_TYPE_IMAGE_URI,
            FIELD_TYPE_EMAIL,
            FIELD_TYPE_TEL,
            FIELD_TYPE_URL
    ));

    //Parameters Options Values
    public static final String PARAMS_TEXTAREA_VALUES = "textarea_values",
            PARAMS_YEAR_VALUES = "year_values",
            PARAMS_RATING_VALUES = "rating_values",
            PARAMS_NUMERIC_VALUES = "numeric_values",
            PARAMS_NUMOPS_VALUES = "numops_values",
            PARAMS_LIST_VALUES = "list_values",
            PARAMS_CHECKBOX_VALUES = "checkbox_values",
            PARAMS_LINK_VALUES = "link_values",
            PARAMS_AUTOLINK_VALUES = "autolink_values";

    //Parameters options names
    public static final String
            PARAMS_TEXTAREA_VALUES_LINES = "displayed_lines",
            PARAMS_YEAR_VALUES_MIN = "min",
            PARAMS_YEAR_VALUES_MAX = "max",
            PARAMS_NUMERIC_VALUES_UNIT = "unit",
            PARAMS_NUMOPS_VALUES_UNIT = "unit",
            PARAMS_NUMOPS_VALUES_FORMULA = "formula",
            //Checkbox value keys
            PARAMS_CHECKBOX_VALUES_OFF = "0",
            PARAMS_CHECKBOX_VALUES_ON = "1",
            PARAMS_LINK_VALUES_DATASETUID = "dataset_uid",
            PARAMS_LINK_VALUES_LINES = "displayed_lines",
            PARAMS_AUTOLINK_VALUES_DATASETUID = "dataset_uid",
            PARAMS_AUTOLINK_VALUES_LINES = "displayed_lines",
            PARAMS_LIST_VALUES_ITEMS = "items";

    //Key for the rating maximum stars.
    public static final String PARAMS_RATING_VALUES_MAXSTARS = "max_stars";

    //Keys of the PARAMS_LIST_VALUES item elements
    public static final String PARAMS_LIST_VALUES_ITEM_UID = "uid";

    /**
     * Key of a list item's display name. setFieldValueFromString matches incoming text against it
     * exactly, so renaming an item changes which text parses to it, while stored values keep
     * pointing at the uid.
     */
    public static final String PARAMS_LIST_VALUES_ITEM_NAME = "name";

    //Float constant for default value or for a reseted rating
    public static final float FIELD_RATING_BATCH_VALUE = 0f;
    //Default displayed lines for autolink fields.
    public static final int AUTOLINK_DEFAULT_DISPLAYED_LINES = 2;
    //Default displayed lines for link fields.
    public static final int LINK_DEFAULT_DISPLAYED_LINES = 2;
    /**
     * Stored in params as the string "5" by BuildDefaultParamsRatingValues. Both rating readers
     * parse it back with Integer.parseInt, so the stored text must stay an integer.
     */
    public static final int RATING_DEFAULT_MAXSTARS = 5;
    //Numeric default value.
    public static final double NUMERIC_DEFAULT_DEFAULT = 0;

    //OField attributes.
    public long id;
    /**
     * Unique id of the field definition. copyOFieldDefinition shares it with copies, and it is one
     * of the three members that survive parceling.
     */
    public long uid;
    /**
     * createNewOField sets it to -1; copyOFieldDefinition does not copy it.
     */
    public int dbStatus;
    /**
     * Column that holds this field's values; see COLUMN_DB_COLUMN_NAME for how new fields derive
     * it.
     */
    public String dbColumnName;
    public String name;
    /**
     * One of the FIELD_TYPE_* strings. Every per-type switch in the class keys on it, and a switch
     * on a null String throws NullPointerException.
     */
    public String type;
    /**
     * Uri form of an image value, read and written only through get/setFieldDBFilesValue and kept
     * apart from the path string in fieldImageUriValue.
     */
    public Uri fieldImageUri_Uri;

    //Field source identifiers.
    public static final String //String variables (init with values).
            SOURCE_LOCAL = "source_dataset_field",
            SOURCE_GLOBAL = "source_global_field";

    //Value types set by getFieldStringValue
    public static final int
            FIELD_VALUE_TYPE_VALUE = 0,
            FIELD_VALUE_TYPE_NEW_ITEM = 1,
            FIELD_VALUE_TYPE_EMPTY = 2,
            FIELD_VALUE_TYPE_ERROR = 3;

    //getFieldStringValue Constants.
    public static final int
            VALUE_RAW = 0,
            VALUE_UNIT_ONLY = 1,
            VALUE_FORMATED_WITH_UNIT = 2;

    //Dataset-Template FIELDS Objects attributes.
    public ODataset dataset;

    /**
     * Options tree: a JSONObject whose PARAMS entry holds the boolean flags and the per-type
     * option objects. For example, the rating maximum sits at params → PARAMS →
     * PARAMS_RATING_VALUES → max_stars, and every reader here walks that same path.
     */
    public JSONObject params;

    public int template;

    //Item FIELDS Objects attributes.
    public OItem item;

    /**
     * True only for fields built by createNewOField; the default constructor and parceling leave
     * it false.
     */
    public boolean isNew=false;

    /**
     * Gives a debug label such as OField (7): "Year" [year] for id 7, name Year and type year; a
     * subclass shows its own simple name.
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " (" + id + "): \"" + name + "\" ["+type+"]";
    }

    /**
     * Value of text fields. null means no value, and hasEmptyValue also treats "" as empty.
     */
    public String fieldTextValue;

    /**
     * Path of an image_uri value; setFieldValue builds it from filesBasePath plus the source
     * field's stored path.
     */
    public String fieldImageUriValue;

    /**
     * Value of date fields. It is shown through Globals.DATE_FORMAT, and hasEmptyValue also treats
     * a Date at epoch time 0 as empty.
     */
    public Date fieldDateValue;

    /**
     * Scratch key that sortByProperty writes and its comparator reads; it keeps the last sort's
     * value until the next sort.
     */
    private String sortByValue;//for sorting criteria

    /**
     * 0 is unchecked and 1 is checked, matching the "0" and "1" keys of PARAMS_CHECKBOX_VALUES;
     * filterFieldValue rewrites -1 to 0 before comparing.
     */
    public int fieldCheckboxValue;

    /**
     * Year kept as text; setFieldValueFromString stores it only when it parses as an int within
     * the configured bounds. setFieldValue also copies it for image_uri fields.
     */
    public String fieldYearValue;

    /**
     * uid of the chosen item from the PARAMS_LIST_VALUES items, with 0 meaning no choice.
     */
    public long fieldListValue; //list, single value;

    //String format is as follows.
    //<list_values_uid>,<list_values_uid>
    // (list_item_uid= uid value of list item)
    public String fieldListValues; //

    /**
     * Value of textarea fields, handled like fieldTextValue throughout.
     */
    public String fieldTextAreaValue;

    /**
     * setFieldValueFromString rebuilds this string together with fieldLinkItems, so both describe
     * the same items in the same order.
     */
    public String fieldLinkValues; //linked item uids, joined by the multi values separator

    /**
     * OItem objects behind the uids in fieldLinkValues. getFieldStringValue shows their
     * rendererTitleValue, so display needs this list filled, not only the uid string.
     */
    public ArrayList<OItem> fieldLinkItems; //for linked items

    /**
     * Autolink uids, split on Globals.FIELD_MULTI_VALUES_SEPARATOR by filterFieldValue. Only
     * filtering and hasSameValues read it; display uses fieldAutoLinkDisplay.
     */
    public String fieldAutoLinkValues;

    public ArrayList<OItem> fieldAutoLinkItems; //for linked items

    /**
     * Ready-made display text for autolink fields, returned unchanged by getFieldStringValue.
     */
    public String fieldAutoLinkDisplay;

    /**
     * Star count, which may be fractional. FIELD_RATING_BATCH_VALUE (0) counts as empty, and
     * display cuts the value down to whole stars.
     */
    public float fieldRatingValue;

    /**
     * Numeric value as text. setFieldValueFromString stores it through
     * Utils.decimalFormatLocaleUS, the form that filterFieldValue later parses with
     * Double.parseDouble.
     */
    public String fieldNumericValue;

    /**
     * Stored result for numops fields; while it is null, getFieldStringValue computes the value
     * from the formula on every call.
     */
    public String fieldNumOpsValue;

    /* UI CONTROLS ATTRIBUTES */

    //For USER Interface Adapters
    public String rendererTitleValue;

    /**
     * Secondary line for list renderers; updateOFieldRendererLayoutValues sets it to the localized
     * type description.
     */
    public String rendererInfoValue;

    /**
     * Icon picked by type and theme in updateOFieldRendererLayoutValues; it keeps its previous
     * value for types without an icon.
     */
    public Drawable rendererImageValue;

    //For Single Item UI
    public int fieldValueType; //0=Value, 1=NewItem, 2=ValueEmpty, 3=Error

    public boolean isPresentInTemplate;

    public boolean isValueEmpty;

    public boolean isMassEdit,
            isMassEditValueChanged,
            isMassEditMultiValue;

    //Field properties read from params
    public boolean isMandatory;

    /**
     * Filled from the PARAMS flags by updateOFieldPropertiesFromParams. A missing key leaves the
     * previous value, except that isTitleDisplayed is first reset to true.
     */
    public boolean isTitleDisplayed,
            isSortable,
            isFilterable,
            isSearchable;

    /**
     * Reverse of getTypeNameFromType: compares the localized name against each name resource in
     * turn and returns the matching FIELD_TYPE_* constant, or null for anything else. Email, phone
     * and url have no name resource, so they also give null. Matching is exact and case-sensitive
     * against the current resources, so a name produced under another locale will not match.
     */
    public static String getTypeFromTypeName(Context context, String typeName){
        Resources resources = context.getResources();

        // Each branch loads its resource again and the first equal string wins, so if two types
        // shared a localized name, the one tested earlier would be returned.
        if (typeName.equals(resources.getString(R.string.field_type_text_name))){
            return FIELD_TYPE_TEXT;
        } else if (typeName.equals(resources.getString(R.string.field_type_image_uri_name))){
            return FIELD_TYPE_IMAGE_URI;
        }else if(typeName.equals(resources.getString(R.string.field_type_date_name))){
            return FIELD_TYPE_DATE;
        }else if(typeName.equals(resources.getString(R.string.field_type_checkbox_name))){
            return FIELD_TYPE_CHECKBOX;
        }else if(typeName.equals(resources.getString(R.string.field_type_list_name))){
            return FIELD_TYPE_LIST;
        }else if(typeName.equals(resources.getString(R.string.field_type_list_multi_name))){
            return FIELD_TYPE_LIST_MULTI;
        }else if(typeName.equals(resources.getString(R.string.field_type_year_name))){
            return FIELD_TYPE_YEAR;
        }else if(typeName.equals(resources.getString(R.string.field_type_textarea_name))){
            return FIELD_TYPE_TEXTAREA;
        }else if(typeName.equals(resources.getString(R.string.field_type_link_name))){
            return FIELD_TYPE_LINK;
        }else if(typeName.equals(resources.getString(R.string.field_type_autolink_name))){
            return FIELD_TYPE_AUTOLINK;
        }else if(typeName.equals(resources.getString(R.string.field_type_rating_name))){
            return FIELD_TYPE_RATING;
        }else if(typeName.equals(resources.getString(R.string.field_type_numeric_name))){
            return FIELD_TYPE_NUMERIC;
        }else if(typeName.equals(resources.getString(R.string.field_type_numops_name))){
            return FIELD_TYPE_NUMOPS;
        }else{
            return null;
        }
    }

    /**
     * Maps a type to its localized short name resource; unknown types, including email, phone and
     * url, give "".
     */
    public static String getTypeNameFromType(Context context, String type){
        Resources resources = context.getResources();
        // A switch on a String compares with equals, so the type must match a constant exactly,
        // and a null type throws NullPointerException.
        switch(type){
            case OField.FIELD_TYPE_TEXT:
                return resources.getString(R.string.field_type_text_name);
            case OField.FIELD_TYPE_IMAGE_URI:
                return resources.getString(R.string.field_type_image_uri_name);
            case OField.FIELD_TYPE_DATE:
                return resources.getString(R.string.field_type_date_name);
            case OField.FIELD_TYPE_CHECKBOX:
                return resources.getString(R.string.field_type_checkbox_name);
            case OField.FIELD_TYPE_LIST:
                return resources.getString(R.string.field_type_list_name);
            case OField.FIELD_TYPE_LIST_MULTI:
                return resources.getString(R.string.field_type_list_multi_name);
            case OField.FIELD_TYPE_YEAR:
                return resources.getString(R.string.field_type_year_name);
            case OField.FIELD_TYPE_TEXTAREA:
                return resources.getString(R.string.field_type_textarea_name);
            case OField.FIELD_TYPE_LINK:
                return resources.getString(R.string.field_type_link_name);
            case OField.FIELD_TYPE_AUTOLINK:
                return resources.getString(R.string.field_type_autolink_name);
            case OField.FIELD_TYPE_RATING:
                return resources.getString(R.string.field_type_rating_name);
            case OField.FIELD_TYPE_NUMERIC:
                return resources.getString(R.string.field_type_numeric_name);
            case OField.FIELD_TYPE_NUMOPS:
                return resources.getString(R.string.field_type_numops_name);
            default:
                return "";
        }
    }

    /**
     * Same mapping as getTypeNameFromType, but to the longer description resources that become
     * rendererInfoValue; unknown types give "".
     */
    public static String getTypeDisplayFromType(Context context, String type){
        Resources resources = context.getResources();
        switch(type){
            case OField.FIELD_TYPE_TEXT:
                return resources.getString(R.string.field_type_text);
            case OField.FIELD_TYPE_IMAGE_URI:
                return resources.getString(R.string.field_type_image_uri);
            case OField.FIELD_TYPE_DATE:
                return resources.getString(R.string.field_type_date);
            case OField.FIELD_TYPE_CHECKBOX:
                return resources.getString(R.string.field_type_checkbox);
            case OField.FIELD_TYPE_LIST:
                return resources.getString(R.string.field_type_list);
            case OField.FIELD_TYPE_LIST_MULTI:
                return resources.getString(R.string.field_type_list_multi);
            case OField.FIELD_TYPE_YEAR:
                return resources.getString(R.string.field_type_year);
            case OField.FIELD_TYPE_TEXTAREA:
                return resources.getString(R.string.field_type_textarea);
            case OField.FIELD_TYPE_LINK:
                return resources.getString(R.string.field_type_link);
            case OField.FIELD_TYPE_AUTOLINK:
                return resources.getString(R.string.field_type_autolink);
            case OField.FIELD_TYPE_RATING:
                return resources.getString(R.string.field_type_rating);
            case OField.FIELD_TYPE_NUMERIC:
                return resources.getString(R.string.field_type_numeric);
            case OField.FIELD_TYPE_NUMOPS:
                return resources.getString(R.string.field_type_numops);
            default:
                return "";
        }
    }

    //Returns the fields whose type is not in the given types list.
    public static ArrayList<OField> getFieldsExcludingTypes(ArrayList<OField> oFields, ArrayList<String> fieldTypesNotPermited){
        // Builds a new list in input order and leaves the input list unchanged. ArrayList.indexOf
        // handles null, so a field with a null type is kept unless the excluded list itself holds
        // null.
        ArrayList<OField> response = new ArrayList<>();
        int pos;
        for(OField field : oFields){
            pos = fieldTypesNotPermited.indexOf(field.type);
            if (pos < 0){
                response.add(field);
            }
        }
        return response;
    }

    //Returns the fields whose type is in the given types list.
    public static ArrayList<OField> getFieldsIncludingTypes(ArrayList<OField> oFields, ArrayList<String> fieldTypesPermited){
        // Keeps the input order: fields typed [text, date, link] with permitted types [date, link]
        // give the date and link fields in that order.
        ArrayList<OField> response = new ArrayList<>();
        int pos;
        for(OField field : oFields){
            pos = fieldTypesPermited.indexOf(field.type);
            if (pos >= 0){
                response.add(field);
            }
        }
        return response;
    }

    //Copies the value of the given field, or resets it when the given field is null
    public void setFieldValue(OField fieldValue, String filesBasePath){

        //Check if the value is empty,
        //in other case fill the value depending on the type
        switch (type){
            // Every case first resets its member to the empty value and then copies from
            // fieldValue when one is given, so passing null clears the field. Types without a case
            // (autolink, numops, email, phone, url) are left untouched. Object members such as
            // fieldDateValue and fieldLinkItems are assigned by reference, so the two fields share
            // the same Date and list.
            case OField.FIELD_TYPE_TEXT:
                this.fieldTextValue = null;
                if (fieldValue != null) this.fieldTextValue = fieldValue.fieldTextValue;
                return;
            case OField.FIELD_TYPE_IMAGE_URI:
                this.fieldImageUriValue = null;
                if (fieldValue != null && fieldValue.fieldImageUriValue != null){
                    // The source holds a path relative to filesBasePath, which is prepended here:
                    // base "/files/" and value "a.jpg" give "/files/a.jpg". The source must
                    // therefore hold the unprefixed path.
                    this.fieldImageUriValue = filesBasePath + fieldValue.fieldImageUriValue;
                }
                //The year value is also reset and copied for this type
                this.fieldYearValue = null;
                if (fieldValue != null) this.fieldYearValue = fieldValue.fieldYearValue;
                return;
            case OField.FIELD_TYPE_DATE:
                this.fieldDateValue = null;
                if (fieldValue != null) this.fieldDateValue = fieldValue.fieldDateValue;
                return;
            case OField.FIELD_TYPE_CHECKBOX:
                this.fieldCheckboxValue = 0;
                if (fieldValue != null) this.fieldCheckboxValue = fieldValue.fieldCheckboxValue;
                return;
            case OField.FIELD_TYPE_LIST:
                this.fieldListValue = 0;
                if (fieldValue != null) this.fieldListValue = fieldValue.fieldListValue;
                return;
            case OField.FIELD_TYPE_LIST_MULTI:
                this.fieldListValues = null;
                if (fieldValue != null) this.fieldListValues = fieldValue.fieldListValues;
                return;
            case OField.FIELD_TYPE_YEAR:
                this.fieldYearValue = null;
                if (fieldValue != null) this.fieldYearValue = fieldValue.fieldYearValue;
                return;
            case OField.FIELD_TYPE_TEXTAREA:
                this.fieldTextAreaValue = null;
                if (fieldValue != null) this.fieldTextAreaValue = fieldValue.fieldTextAreaValue;
                return;
            case OField.FIELD_TYPE_LINK:
                this.fieldLinkValues = null;
                this.fieldLinkItems = null;
                if (fieldValue != null){
                    this.fieldLinkValues = fieldValue.fieldLinkValues;
                    this.fieldLinkItems = fieldValue.fieldLinkItems;
                }
                return;
            case OField.FIELD_TYPE_NUMERIC:
                this.fieldNumericValue = null;
                if (fieldValue != null){
                    this.fieldNumericValue = fieldValue.fieldNumericValue;
                }
                return;
            case OField.FIELD_TYPE_RATING:
                // A rating resets to FIELD_RATING_BATCH_VALUE, the same 0 that hasEmptyValue reads
                // as empty.
                this.fieldRatingValue = OField.FIELD_RATING_BATCH_VALUE;
                if (fieldValue != null){
                    this.fieldRatingValue = fieldValue.fieldRatingValue;
                }
                return;
        }
    }

    //Get a formatted string to display the field value.
    //lowUnit is one of VALUE_RAW, VALUE_UNIT_ONLY or VALUE_FORMATED_WITH_UNIT;
    //multiple values are joined with the separator. Also sets fieldValueType.
    public String getFieldStringValue(String separator,
                                      int lowUnit,
                                      boolean rollbackSpaces){

        // Every case starts fieldValueType at FIELD_VALUE_TYPE_EMPTY and raises it to VALUE,
        // NEW_ITEM or ERROR as it goes, so callers read the status from that member right after
        // the call. Missing values give "". Email, phone and url match no case and return "" with
        // fieldValueType left unchanged.
        String response = "";

        switch (type){
            case OField.FIELD_TYPE_TEXT:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                response = fieldTextValue; //No units in this type
                if (response != null)
                    fieldValueType = FIELD_VALUE_TYPE_VALUE;
                else
                    response = "";
                break;
            case OField.FIELD_TYPE_IMAGE_URI:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                response = fieldImageUriValue; //No units in this type
                if (response != null)
                    fieldValueType = FIELD_VALUE_TYPE_VALUE;
                else
                    response = "";
                break;
            case OField.FIELD_TYPE_CHECKBOX:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                try{
                    // Looks up the label stored under the key "0" or "1" for the current value;
                    // value 1 with labels {"1":"Yes","0":"No"} gives "Yes". A missing label,
                    // options object or params marks ERROR and returns "".
                    response = params.getJSONObject(OField.PARAMS)
                            .getJSONObject(OField.PARAMS_CHECKBOX_VALUES)
                            .getString(Integer.toString(fieldCheckboxValue));
                    fieldValueType = FIELD_VALUE_TYPE_VALUE;
                }catch (JSONException e){
                    fieldValueType = FIELD_VALUE_TYPE_ERROR;
                } catch (Exception e){
                    fieldValueType = FIELD_VALUE_TYPE_ERROR;
                }
                break;

            case OField.FIELD_TYPE_NUMERIC:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                response = fieldNumericValue;
                if (response != null){
                    fieldValueType = FIELD_VALUE_TYPE_VALUE;
                    // Only the full display form reformats the number through
                    // Utils.formatNumericString; VALUE_UNIT_ONLY appends the unit to the raw
                    // stored text.
                    if (lowUnit == OField.VALUE_FORMATED_WITH_UNIT){
                        response = Utils.formatNumericString(response, null, null);
                    }
                    if (lowUnit == OField.VALUE_FORMATED_WITH_UNIT || lowUnit == OField.VALUE_UNIT_ONLY){
                        try{
                            // Appends a space plus the unit and trims the result, so the default
                            // empty unit leaves no trailing space: with VALUE_UNIT_ONLY, "12.5"
                            // and unit "kg" give "12.5 kg", and unit "" gives "12.5". If the unit
                            // key is missing, the exception skips the whole assignment and the
                            // number is returned alone.
                            response += " " + params.getJSONObject(OField.PARAMS)
                                .getJSONObject(OField.PARAMS_NUMERIC_VALUES)
                                .getString(OField.PARAMS_NUMERIC_VALUES_UNIT);
                            response = response.trim();
                        }catch (Exception e){

                        }
                    }
                } else {
                    response = "";
                }

                break;

            case OField.FIELD_TYPE_NUMOPS:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                // A stored fieldNumOpsValue is returned as is, without unit or formatting;
                // calculation happens only when it is null.
                response = this.fieldNumOpsValue;
                if (response == null){
                    //No stored value, calculate it from the formula
                    if (item != null){
                        // An item that is not yet created has no values to compute from. The raw
                        // form gets "", the display forms get the numops_not_created message with
                        // status NEW_ITEM, and the break leaves the whole switch.
                        if (item.isNew){
                            if (lowUnit == OField.VALUE_RAW){
                                response = "";
                            } else {
                                response = MainStatic.context.getString(R.string.numops_not_created);
                                fieldValueType = FIELD_VALUE_TYPE_NEW_ITEM;
                            }
                            break;
                        }
                    }

                    // Presets the result used when no formula exists: "" with EMPTY for raw
                    // output, and the numeric_na message with status VALUE for display output.
                    if (lowUnit == OField.VALUE_RAW){
                        fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                        response = "";
                    } else {
                        response = MainStatic.context.getString(R.string.numeric_na);
                        fieldValueType = FIELD_VALUE_TYPE_VALUE;
                    }

                    //Check there is formula, to extract it
                    String formula = null;
                    try{
                        formula = params.getJSONObject(OField.PARAMS)
                                .getJSONObject(OField.PARAMS_NUMOPS_VALUES)
                                .getString(OField.PARAMS_NUMOPS_VALUES_FORMULA);
                    }catch (JSONException e){

                    }
                    // Without a formula, the preset fallback above is the answer.
                    if (formula == null){
                        break;
                    }

                    //Calculate the result
                    try{
                        // Evaluates the formula against the sibling fields of the owning item. Any
                        // failure lands in the catch below, including a null item (item.oFields
                        // throws here) and a formula that cannot be evaluated.
                        double result = OFormulaMember.getCalculatedValue(formula, item.oFields, false);

                        // Display output goes through the locale-aware formatter. Raw and
                        // unit-only output use Utils.decimalFormatLocaleUS, the form that
                        // filterFieldValue parses back with Double.parseDouble.
                        if (lowUnit == OField.VALUE_FORMATED_WITH_UNIT){
                            response = Utils.formatNumericString(String.valueOf(result), null, null);
                        } else {
                            response = Utils.decimalFormatLocaleUS(result);
                        }
                        fieldValueType = FIELD_VALUE_TYPE_VALUE;
                    } catch (Exception e){
                        // Raw callers get "" with EMPTY, which makes the parse in filterFieldValue
                        // fail and the condition not match; display callers get the numops_error
                        // message with status ERROR.
                        if (lowUnit == OField.VALUE_RAW){
                            //raw not need to indicate error
                            fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                            response = "";
                        } else {
                            response = MainStatic.context.getString(R.string.numops_error);
                            fieldValueType = FIELD_VALUE_TYPE_ERROR;
                        }
                        break;
                    }

                    //We got a value, add unit if required
                    if (lowUnit == OField.VALUE_FORMATED_WITH_UNIT || lowUnit == OField.VALUE_UNIT_ONLY){
                        try{
                            // Unit handling matches the numeric case: a space plus the configured
                            // unit, trimmed, and skipped entirely when the key is missing.
                            response += " " + params.getJSONObject(OField.PARAMS)
                                    .getJSONObject(OField.PARAMS_NUMOPS_VALUES)
                                    .getString(OField.PARAMS_NUMOPS_VALUES_UNIT);
                            response = response.trim();
                        }catch (Exception e){

                        }
                    }
                } else {
                    fieldValueType = FIELD_VALUE_TYPE_VALUE;
                }

                break;

            case OField.FIELD_TYPE_DATE:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                //No units in this type
                if (this.fieldDateValue != null){
                    // A null date keeps the response at "" and the status at EMPTY.
                    response = Utils.getStringFromDate(this.fieldDateValue, Globals.DATE_FORMAT);
                    fieldValueType = FIELD_VALUE_TYPE_VALUE;
                }
                break;
            case OField.FIELD_TYPE_YEAR:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                response = this.fieldYearValue; //No units in this type
                if (response != null)
                    fieldValueType = FIELD_VALUE_TYPE_VALUE;
                else
                    response = "";
                break;
            case OField.FIELD_TYPE_LIST: //single OItem
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                try{

                    // Scans every configured item without stopping, so if two items share a uid
                    // the later name wins. No match leaves "" with status EMPTY, as for the value
                    // 0 of an unset list.
                    JSONArray paramsInfo = params.getJSONObject(OField.PARAMS)
                            .getJSONObject(OField.PARAMS_LIST_VALUES)
                            .getJSONArray(OField.PARAMS_LIST_VALUES_ITEMS);

                    JSONObject itemUid;

                    for (int i = 0; i<paramsInfo.length(); i++){
                        itemUid = (JSONObject) paramsInfo.get(i);
                        if (this.fieldListValue == itemUid.getLong(OField.PARAMS_LIST_VALUES_ITEM_UID)){
                            response = itemUid.getString(OField.PARAMS_LIST_VALUES_ITEM_NAME);
                            fieldValueType = FIELD_VALUE_TYPE_VALUE;
                        }
                    }
                }catch (JSONException e){
                    fieldValueType = FIELD_VALUE_TYPE_ERROR;
                } catch (Exception e){
                    fieldValueType = FIELD_VALUE_TYPE_ERROR;
                }
                break;
            case OField.FIELD_TYPE_LIST_MULTI:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                String fieldValues = this.fieldListValues;
                if (fieldValues != null){
                    try{
                        JSONArray paramsInfo = params.getJSONObject(OField.PARAMS)
                                .getJSONObject(OField.PARAMS_LIST_VALUES)
                                .getJSONArray(OField.PARAMS_LIST_VALUES_ITEMS);
                        // Splits the stored uids on Globals.FIELD_MULTI_VALUES_SEPARATOR and
                        // compares them as strings with each item's uid, in stored order, so the
                        // output follows the order of fieldListValues rather than the item list.
                        String fieldValuesUid = fieldValues;
                        String[] fieldValuesIndex = fieldValuesUid.split(Globals.FIELD_MULTI_VALUES_SEPARATOR);
                        response = "";
                        for (int i = 0; i < fieldValuesIndex.length; i++){
                            for (int j = 0; j < paramsInfo.length(); j++){
                                JSONObject itemUid = (JSONObject) paramsInfo.get(j);
                                if (fieldValuesIndex[i].equals(itemUid.getString(OField.PARAMS_LIST_VALUES_ITEM_UID))){
                                    // Each name, prepared by Utils.stringForMultivalue with
                                    // rollbackSpaces passed through, is prefixed with the caller's
                                    // separator, and the first separator is cut off afterwards.
                                    // With separator ", " and names Red and Blue that
                                    // stringForMultivalue leaves unchanged, the text grows to ",
                                    // Red, Blue" and ends as "Red, Blue".
                                    response += separator +
                                            Utils.stringForMultivalue(itemUid.getString(OField.PARAMS_LIST_VALUES_ITEM_NAME), separator, rollbackSpaces);
                                    fieldValueType = FIELD_VALUE_TYPE_VALUE;
                                }
                            }
                        }
                        if (response.length() > 0) response = response.substring(separator.length());

                    } catch (JSONException e){
                        fieldValueType = FIELD_VALUE_TYPE_ERROR;
                    } catch (Exception e){
                        fieldValueType = FIELD_VALUE_TYPE_ERROR;
                    }

                }
                break;
            case OField.FIELD_TYPE_TEXTAREA:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                response = fieldTextAreaValue; //No units in this type
                if (response != null)
                    fieldValueType = FIELD_VALUE_TYPE_VALUE;
                else
                    response = "";
                break;
            case OField.FIELD_TYPE_LINK:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                // Only fieldLinkItems is shown, not the uid string, so a field whose items were
                // not loaded displays "" with status EMPTY even when fieldLinkValues is set.
                if (fieldLinkItems != null){
                    if (fieldLinkItems.size() > 0) {
                        response = "";
                        for (OItem item : fieldLinkItems){
                            // Builds the text the same way as the list_multi case, from each
                            // linked item's rendererTitleValue.
                            response += separator + Utils.stringForMultivalue(item.rendererTitleValue, separator, rollbackSpaces);
                            fieldValueType = FIELD_VALUE_TYPE_VALUE;
                        }
                        if (response.length() > 0) response = response.substring(separator.length());
                    }
                }
                break;
            case OField.FIELD_TYPE_AUTOLINK:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                response = fieldAutoLinkDisplay; //No units in this type
                if (response != null)
                    fieldValueType = FIELD_VALUE_TYPE_VALUE;
                else
                    response = "";
                break;
            case OField.FIELD_TYPE_RATING:
                fieldValueType = FIELD_VALUE_TYPE_EMPTY;
                //No units in this type
                try{
                    // max_stars is stored as text and parsed as an int. The rating is capped at it
                    // and both numbers are cut to whole stars: rating 3.7 with max 5 gives "3",
                    // the rating separator and "5", and rating 7 gives "5", the separator and "5".
                    String maxStarsString = params.getJSONObject(OField.PARAMS)
                            .getJSONObject(OField.PARAMS_RATING_VALUES)
                            .getString(OField.PARAMS_RATING_VALUES_MAXSTARS);
                    float nStarsMax = Integer.parseInt(maxStarsString);
                    float nStarsRated = this.fieldRatingValue;

                    nStarsRated = (nStarsRated > nStarsMax ? nStarsMax : nStarsRated);

                    response = Integer.toString((int)nStarsRated)
                            + Globals.FIELD_RATING_DISPLAY_SEPARATOR
                            + Integer.toString((int)nStarsMax);

                    fieldValueType = FIELD_VALUE_TYPE_VALUE;
                }catch (JSONException e){
                    fieldValueType = FIELD_VALUE_TYPE_ERROR;
                } catch (Exception e){
                    fieldValueType = FIELD_VALUE_TYPE_ERROR;
                }
                break;
        }
        return response;
    }


    //Set the field value from a display string
    public void setFieldValueFromString(DBHelper dbHelper, String separator, String value, boolean restoreTextSpaces){
        // Inverse of getFieldStringValue: parses display text back into this type's member, using
        // params to map labels and names to stored keys. Most text is first passed through
        // Utils.formatStringForValue. The year and numeric cases keep the previous value when the
        // text cannot be used, and so do list and link fields whose options are missing. dbHelper
        // is used only by link fields, to load the target dataset's items.
        JSONObject paramsAux;
        //Fill the value depending on the type
        switch (type){
            case OField.FIELD_TYPE_TEXT:
                this.fieldTextValue = Utils.formatStringForValue(value,true); //Control symbol initial and finals
                break;
            case OField.FIELD_TYPE_IMAGE_URI:
                this.fieldImageUriValue = Utils.formatStringForValue(value,false); //Control symbol initial and finals
                break;
            case OField.FIELD_TYPE_DATE:
                this.fieldDateValue = Utils.getDateFromString(value, Globals.DATE_FORMAT);
                break;
            case OField.FIELD_TYPE_CHECKBOX:
                value = Utils.formatStringForValue(value,true); //Control symbol initial and finals
                this.fieldCheckboxValue = 0;
                if (value != null){
                    // If params hold no ON label, the text "yes" counts as checked; any other
                    // text, or null, leaves the value at 0.
                    String checkbox_on = "yes"; //default checked string
                    try {
                        checkbox_on = params.getJSONObject(OField.PARAMS)
                                .getJSONObject(OField.PARAMS_CHECKBOX_VALUES)
                                .getString(OField.PARAMS_CHECKBOX_VALUES_ON);
                    } catch (JSONException e){
                    }

                    if (value.equals(checkbox_on)){
                        this.fieldCheckboxValue = 1;
                    }
                }
                break;
            case OField.FIELD_TYPE_LIST: //single OItem
                value = Utils.formatStringForValue(value,true); //Control symbol initial and finals
                try{
                    JSONArray paramsInfo = params.getJSONObject(OField.PARAMS)
                            .getJSONObject(OField.PARAMS_LIST_VALUES)
                            .getJSONArray(OField.PARAMS_LIST_VALUES_ITEMS);

                    // Copies uids and names into parallel arrays before matching. The match loop
                    // keeps the last item whose name equals the text, and an unknown name sets 0,
                    // the empty value.
                    long[] itemUid = new long[paramsInfo.length()];
                    String[] itemName = new String[paramsInfo.length()];
                    int j = 0;
                    for (int i = 0; i<paramsInfo.length(); i++){

                        JSONObject itemUid_aux = (JSONObject) paramsInfo.get(i);
                        itemUid[j] = itemUid_aux.getLong(OField.PARAMS_LIST_VALUES_ITEM_UID);
                        itemName[j] = itemUid_aux.getString(OField.PARAMS_LIST_VALUES_ITEM_NAME);
                        j++;
                    }

                    j = -1;
                    for(int i=0; i<itemUid.length; i++){
                        if (itemName[i].equals(value)){
                            j = i;
                        }
                    }
                    if (j>-1) {
                        this.fieldListValue = itemUid[j];
                    } else { //Empty because not found
                        fieldListValue = 0;
                    }
                }catch (JSONException e){
                }
                break;
            case OField.FIELD_TYPE_LIST_MULTI:
                value = Utils.formatStringForValue(value,false); //Control symbol initial and finals
                if (value == null){ //Find if the field has assigned a value ;
                    this.fieldListValues =null;
                } else {
                    try{
                        JSONArray paramsInfo = params.getJSONObject(OField.PARAMS)
                                .getJSONObject(OField.PARAMS_LIST_VALUES)
                                .getJSONArray(OField.PARAMS_LIST_VALUES_ITEMS);

                        long[] itemUid = new long[paramsInfo.length()];
                        String[] itemName = new String[paramsInfo.length()];
                        int j = 0;
                        for (int i = 0; i<paramsInfo.length(); i++){
                            JSONObject itemUid_aux = (JSONObject) paramsInfo.get(i);
                            itemUid[j] = itemUid_aux.getLong(OField.PARAMS_LIST_VALUES_ITEM_UID);
                            itemName[j] = itemUid_aux.getString(OField.PARAMS_LIST_VALUES_ITEM_NAME);
                            j++;
                        }

                        // Clears the stored value before rebuilding it from the names. Names that
                        // match no item are dropped, and an empty result becomes null, so input
                        // made only of unknown names clears the value.
                        this.fieldListValues = "";
                        // Splits with the caller's separator, then trims each piece and restores
                        // it with Utils.stringFromMultivalue, mirroring how getFieldStringValue
                        // encodes names.
                        String[] fieldValuesName = Utils.getArrayStringsFromMultivalue(value, separator);
                        for (j = 0; j < fieldValuesName.length; j++){
                            fieldValuesName[j] = fieldValuesName[j].trim();
                            fieldValuesName[j] = Utils.stringFromMultivalue(fieldValuesName[j], separator, restoreTextSpaces);
                        }


                        String currentItemUid;
                        for (int i = 0; i < fieldValuesName.length; i++){
                            currentItemUid = null;
                            // Scans items from last to first and overwrites on each match, so with
                            // duplicate names the first item in the list wins, the opposite of the
                            // single-list case above.
                            for (int k = itemUid.length-1; k >=0; k--){
                                if (fieldValuesName[i].equals(itemName[k])){
                                    currentItemUid = ((long)itemUid[k])+"";
                                }
                            }
                            //Names not found in the list items are skipped
                            if (currentItemUid != null){
                                // Joins the found uids with Globals.FIELD_MULTI_VALUES_SEPARATOR,
                                // the format getFieldStringValue splits on; the one leading
                                // separator is removed just below.
                                this.fieldListValues += Globals.FIELD_MULTI_VALUES_SEPARATOR + currentItemUid;
                            }
                        }

                        if (this.fieldListValues.length() > 0) this.fieldListValues = this.fieldListValues.substring(Globals.FIELD_MULTI_VALUES_SEPARATOR.length());
                        if (this.fieldListValues.equals("")) this.fieldListValues = null;

                    } catch (JSONException e){
                    }
                }
                break;
            case OField.FIELD_TYPE_YEAR:
                value = Utils.formatStringForValue(value,true); //Control symbol initial and finals
                if (value == null){ //Find if the field has assigned a value
                    this.fieldYearValue = null;
                } else {
                    try {
                        paramsAux = params.getJSONObject(OField.PARAMS)
                                .getJSONObject(OField.PARAMS_YEAR_VALUES);

                        int numericValueInf = Integer.parseInt(paramsAux.getString(OField.PARAMS_YEAR_VALUES_MIN));
                        int numericValueSup = Integer.parseInt(paramsAux.getString(OField.PARAMS_YEAR_VALUES_MAX));
                        // Swaps reversed bounds without a temporary variable: min 2100 and max
                        // 1900 give inf 4000, then sup 4000−1900=2100, then inf 4000−2100=1900.
                        if (numericValueInf > numericValueSup){ //swap vars in case it exists an error
                            numericValueInf += numericValueSup;
                            numericValueSup = numericValueInf - numericValueSup;
                            numericValueInf -= numericValueSup;
                        }

                        try{
                            int fieldValue = Integer.parseInt(value);
                            // A year outside the bounds, or text that is not a number, leaves the
                            // previous value in place; with bounds 1900 and 2100, "1850" is
                            // ignored.
                            if (fieldValue >= numericValueInf && fieldValue <= numericValueSup){
                                this.fieldYearValue = value;
                            }
                        }catch (NumberFormatException e){
                        }
                    }catch (JSONException e){
                    }
                }
                break;
            case OField.FIELD_TYPE_TEXTAREA:
                this.fieldTextAreaValue = Utils.formatStringForValue(value,true); //Control symbol initial and finals
                break;
            case OField.FIELD_TYPE_LINK:

                // Unlike the other types, link text is not passed through
                // Utils.formatStringForValue.
                if (value == null){ //Find if the field has assigned a value
                    this.fieldLinkValues = null;
                    this.fieldLinkItems = null;
                } else {
                    try{
                        // Resolves the linked dataset from the uid under PARAMS_LINK_VALUES and
                        // loads all of its items with their field values, then matches each
                        // requested title against their rendererTitleValue.
                        ODataset dataset = dbHelper.getODatasetByUID(
                                params.getJSONObject(OField.PARAMS)
                                        .getJSONObject(OField.PARAMS_LINK_VALUES)
                                        .getLong(OField.PARAMS_LINK_VALUES_DATASETUID));

                        ArrayList<OItem> oItems = dbHelper.getOItemsWithFieldsValuesByDataset(dataset);

                        this.fieldLinkValues = "";
                        this.fieldLinkItems = new ArrayList<>();

                        String[] fieldValuesName = Utils.getArrayStringsFromMultivalue(value, separator);

                        for (int j = 0; j < fieldValuesName.length; j++){
                            fieldValuesName[j] = fieldValuesName[j].trim();
                            fieldValuesName[j] = Utils.stringFromMultivalue(fieldValuesName[j], separator, restoreTextSpaces);
                        }

                        OItem currentItem;
                        for (int i = 0; i < fieldValuesName.length; i++){
                            currentItem = null;
                            // Scanning from the end and overwriting means the first item with a
                            // matching title wins; items whose title is null never match.
                            for (int k = oItems.size()-1; k >=0; k--){
                                OItem oItem = oItems.get(k);
                                if (oItem.rendererTitleValue != null){
                                    if (oItem.rendererTitleValue.equals(fieldValuesName[i])){
                                        currentItem = oItem;
                                    }
                                }
                            }
                            //Titles not found in the linked dataset are skipped
                            if (currentItem != null){
                                // The uid string and the item list grow together so they stay in
                                // step. Unmatched titles add to neither, and when nothing matches
                                // the uid string stays "" rather than null.
                                this.fieldLinkValues += Globals.FIELD_MULTI_VALUES_SEPARATOR + currentItem.uid;

                                this.fieldLinkItems.add(currentItem);
                            }
                        }

                        if (this.fieldLinkValues.length() > 0) this.fieldLinkValues = this.fieldLinkValues.substring(Globals.FIELD_MULTI_VALUES_SEPARATOR.length());

                    } catch (JSONException e){
                    }
                }
                break;
            case OField.FIELD_TYPE_RATING:
                if (value == null){ //Find if the field has assigned a value
                    this.fieldRatingValue = 0;
                } else {
                    float ratingValue = 0;
                    try{
                        // Takes the number before the first rating separator, so display text made
                        // of "3", the separator and "5" reads back as 3; plain text such as "4"
                        // works too. Text that cannot be parsed gives 0.
                        String[] fieldRatingArray = value.split(Globals.FIELD_RATING_DISPLAY_SEPARATOR, -1);
                        ratingValue = Float.parseFloat(fieldRatingArray[0].trim());
                    } catch (NumberFormatException e) {
                    }
                    //Clamp to maxima
                    try{
                        String fieldRatingOptionsString = params.getJSONObject(OField.PARAMS)
                                .getJSONObject(OField.PARAMS_RATING_VALUES)
                                .getString(OField.PARAMS_RATING_VALUES_MAXSTARS);
                        // Caps the value at max_stars from params, so "9" with max 5 stores 5;
                        // values below the cap pass through unchanged.
                        int fieldRatingOptions = Integer.parseInt(fieldRatingOptionsString);
                        ratingValue = (ratingValue > fieldRatingOptions ? fieldRatingOptions : ratingValue);
                    } catch (JSONException e){
                    }
                    this.fieldRatingValue = ratingValue;
                }

                break;
            case OField.FIELD_TYPE_NUMERIC:
                if (value == null){ //Find if the field has assigned a value
                    this.fieldNumericValue = null;
                } else {
                    //Strip unit, get the pure raw value (double with . decimal point)
                    value = Utils.formatStringForValue(value,false); //Control symbol initial and finals
                    if (value != null){
                        // Cuts everything from the first space, which removes a unit added by
                        // getFieldStringValue: "12.5 kg" becomes "12.5". If the rest does not
                        // parse, the value keeps its previous content.
                        if (value.indexOf(" ") != -1){
                            value = value.substring(0, value.indexOf(" "));
                        }
                    }
                    try{
                        // Stores the parsed number as reformatted by Utils.decimalFormatLocaleUS.
                        // A null value from formatStringForValue throws at trim and is swallowed
                        // by the catch, so the field stays unchanged.
                        this.fieldNumericValue = Utils.decimalFormatLocaleUS(Double.parseDouble(value.trim()));
                    } catch (NumberFormatException e){

                    } catch (Exception e){

                    }
                }
                break;
        }
    }

    /**
     * Returns the Uri only for image_uri, the single type in FIELD_TYPES_DBFILES; every other type
     * gives null.
     */
    public Uri getFieldDBFilesValue(){
        switch (type){
            case OField.FIELD_TYPE_IMAGE_URI:
                return fieldImageUri_Uri;
            default: //Not a db file type
                return null;
        }
    }

    /**
     * Stores the Uri only for image_uri. That case falls through into default, which just returns,
     * and other types ignore the value.
     */
    public void setFieldDBFilesValue(Uri value){
        switch (type){
            case OField.FIELD_TYPE_IMAGE_URI:
                fieldImageUri_Uri = value;
            default: //Not a db file type
                return;
        }
    }

    /**
     * A field counts as empty when a string type is null or "", a date is null or at epoch 0, a
     * checkbox, single list or rating is 0, or a link has no uids. list_multi is judged by its raw
     * display text, so uids that match no configured item also count as empty. Autolink, numops,
     * email, phone and url report false.
     */
    public boolean hasEmptyValue(){
        switch (this.type){
            case OField.FIELD_TYPE_TEXT:
                return this.fieldTextValue == null || this.fieldTextValue.equals("")?true:false;
            case OField.FIELD_TYPE_TEXTAREA:
                return this.fieldTextAreaValue == null || this.fieldTextAreaValue.equals("")?true:false;
            case OField.FIELD_TYPE_IMAGE_URI:
                return this.fieldImageUriValue == null || this.fieldImageUriValue.equals("")?true:false;
            case OField.FIELD_TYPE_YEAR:
                return this.fieldYearValue == null || this.fieldYearValue.equals("")?true:false;
            case OField.FIELD_TYPE_DATE:
                return this.fieldDateValue == null || this.fieldDateValue.getTime() == 0 ?true:false;
            case OField.FIELD_TYPE_LIST_MULTI:
                // Each of the two getFieldStringValue calls also overwrites fieldValueType.
                return this.getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, OField.VALUE_RAW, false) == null || this.getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, OField.VALUE_RAW, false).equals("")?true:false;
            case OField.FIELD_TYPE_RATING:
                return this.fieldRatingValue == OField.FIELD_RATING_BATCH_VALUE?true:false;
            case OField.FIELD_TYPE_NUMERIC:
                return this.fieldNumericValue == null || this.fieldNumericValue.equals("")?true:false;
            case OField.FIELD_TYPE_CHECKBOX:
                return this.fieldCheckboxValue == 0?true:false;
            case OField.FIELD_TYPE_LIST: //single OItem
                return this.fieldListValue == 0?true:false;
            case OField.FIELD_TYPE_LINK: //multiple OItem
                return this.fieldLinkValues == null || this.fieldLinkValues.length() == 0?true:false;
        }
        return false;
    }

    /**
     * Builds a new definition with isNew true, dbStatus -1, a fresh uid from Utils.createUUID, a
     * column name of COLUMN_NAME_PREFIX plus that uid, and default params that hold only the
     * PARAMS flags. Per-type option objects are not added, so until a caller adds them, checkbox,
     * list and rating values display with status ERROR.
     */
    public static OField createNewOField(ODataset dataset, String oFieldName, String oFieldType){
        OField newOField = new OField();
        newOField.dataset = dataset;
        newOField.isNew = true;
        newOField.dbStatus = -1;
        newOField.uid = Utils.createUUID();
        newOField.dbColumnName = OField.COLUMN_NAME_PREFIX + newOField.uid;
        newOField.name = oFieldName;
        newOField.type = oFieldType;
        newOField.params = OField.BuildDefaultParamsOptionsValues(oFieldType);
        return newOField;
    }

    /**
     * Copies identity and definition from oField into oFieldCopy; values, flags, isNew and
     * dbStatus keep their previous values. params is assigned by reference, so later edits to that
     * JSONObject show in both fields.
     */
    public static void copyOFieldDefinition(OField oField, OField oFieldCopy){

        //Copy the key
        oFieldCopy.id = oField.id;
        oFieldCopy.uid = oField.uid;
        oFieldCopy.dbColumnName = oField.dbColumnName;

        //Copy the definition from the edited field
        oFieldCopy.name = oField.name;
        oFieldCopy.type = oField.type;
        oFieldCopy.params = oField.params;
        oFieldCopy.dataset = oField.dataset;
    }

    //From the specified params, fill the field properties for the template
    public static void updateOFieldPropertiesFromParams(Context context, OField oField){
        // Each flag is read in its own try, so one missing key does not stop the others; a missing
        // key keeps the member's current value.
        if (oField == null) return;

        try {
            oField.isMandatory = oField.params.getJSONObject(OField.PARAMS)
                    .getBoolean(OField.PARAMS_MANDATORY);
        }catch (JSONException e){
        }

        try {
            oField.isSortable = oField.params.getJSONObject(OField.PARAMS)
                    .getBoolean(OField.PARAMS_SORTABLE);
        }catch (JSONException e){
        }

        try {
            oField.isFilterable = oField.params.getJSONObject(OField.PARAMS)
                    .getBoolean(OField.PARAMS_FILTERABLE);
        }catch (JSONException e){
        }

        try {
            oField.isSearchable = oField.params.getJSONObject(OField.PARAMS)
                    .getBoolean(OField.PARAMS_SEARCHABLE);
        }catch (JSONException e){
        }

        //Title is displayed unless params say otherwise
        oField.isTitleDisplayed = true;
        try {
            oField.isTitleDisplayed = oField.params.getJSONObject(OField.PARAMS)
                    .getBoolean(OField.PARAMS_TITLE_DISPLAYED);
        }catch (JSONException e){
        }
    }

    //From the specified params, fill the field renderer values for the layout
    public static void updateOFieldRendererLayoutValues(Context context, OField oField){
        // Fills the three renderer members: title from name, info from getTypeDisplayFromType and
        // the icon from getFieldThemeDrawable. For email, phone and url the info becomes "" and
        // the icon keeps its previous value.
        if (oField == null) return;

        //Title
        oField.rendererTitleValue = oField.name;

        //Info
        oField.rendererInfoValue = getTypeDisplayFromType(context, oField.type);

        //Image
        switch(oField.type){
            // Each case passes its own type on to getFieldThemeDrawable; the default case is what
            // leaves the previous icon in place.
            case FIELD_TYPE_IMAGE_URI:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_IMAGE_URI);
                break;
            }
            case FIELD_TYPE_LINK:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_LINK);
                break;
            }
            case FIELD_TYPE_AUTOLINK:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_AUTOLINK);
                break;
            }
            case FIELD_TYPE_NUMERIC:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_NUMERIC);
                break;
            }
            case FIELD_TYPE_NUMOPS:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_NUMOPS);
                break;
            }
            case FIELD_TYPE_DATE:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_DATE);
                break;
            }
            case FIELD_TYPE_YEAR:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_YEAR);
                break;
            }
            case FIELD_TYPE_TEXTAREA:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_TEXTAREA);
                break;
            }
            case FIELD_TYPE_TEXT:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_TEXT);
                break;
            }
            case FIELD_TYPE_LIST:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_LIST);
                break;
            }
            case FIELD_TYPE_LIST_MULTI:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_LIST_MULTI);
                break;
            }
            case FIELD_TYPE_CHECKBOX:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_CHECKBOX);
                break;
            }
            case FIELD_TYPE_RATING:{
                oField.rendererImageValue = getFieldThemeDrawable(context, OField.FIELD_TYPE_RATING);
                break;
            }
            default:{
                break;
            }
        }
    }

    /**
     * Picks the light or dark icon for a type from the prefs_theme preference, defaulting to
     * theme1 when it is unset. Any other theme value, and any type without a case, returns null.
     * It reads MainStatic.sharedPreferences, which throws NullPointerException if that is still
     * null.
     */
    public static Drawable getFieldThemeDrawable(Context context, String fieldType){
        String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        Drawable themeDrawable = null;

        switch(fieldType){
            case OField.FIELD_TYPE_IMAGE_URI:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_image01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_image01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_LINK:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_link01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_link01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_AUTOLINK:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_autolink01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_autolink01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_NUMERIC:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_number01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_number01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_NUMOPS:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_numops01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_numops01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_DATE:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_date01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_date01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_YEAR:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_year01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_year01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_TEXTAREA:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_textarea01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_textarea01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_TEXT:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_text01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_text01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_LIST:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_list01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_list01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_LIST_MULTI:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_listmulti01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_listmulti01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_CHECKBOX:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_checkbox01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_checkbox01_dark, null);
                        break;
                    }
                }
                break;
            }
            case FIELD_TYPE_RATING:{
                switch(theme){
                    case "theme1":{ //LIGHT THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_rating01_light, null);
                        break;
                    }
                    case "theme2":{ //DARK THEME
                        themeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_rating01_dark, null);
                        break;
                    }
                }
                break;
            }
        }
        return themeDrawable;
    }

    /**
     * Compares only the value members, each with Objects.equals, so two nulls count as equal;
     * primitives are boxed first, so ratings compare with Float.equals. Identity, type, params,
     * fieldNumOpsValue, fieldAutoLinkDisplay and the linked item lists are not compared, so two
     * fields with the same link uid strings but different fieldLinkItems are equal.
     */
    public static boolean hasSameValues(OField oField1, OField oField2){
        boolean isEqual = true;
        isEqual = java.util.Objects.equals(oField1.fieldTextValue, oField2.fieldTextValue)?isEqual:false;
        isEqual = java.util.Objects.equals(oField1.fieldImageUriValue, oField2.fieldImageUriValue)?isEqual:false;
        isEqual = java.util.Objects.equals(oField1.fieldTextAreaValue, oField2.fieldTextAreaValue)?isEqual:false;
        isEqual = java.util.Objects.equals(oField1.fieldCheckboxValue, oField2.fieldCheckboxValue)?isEqual:false;
        isEqual = java.util.Objects.equals(oField1.fieldDateValue, oField2.fieldDateValue)?isEqual:false;
        isEqual = java.util.Objects.equals(oField1.fieldYearValue, oField2.fieldYearValue)?isEqual:false;
        isEqual = java.util.Objects.equals(oField1.fieldListValue, oField2.fieldListValue)?isEqual:false;
        isEqual = java.util.Objects.equals(oField1.fieldListValues, oField2.fieldListValues)?isEqual:false;
        isEqual = java.util.Objects.equals(oField1.fieldLinkValues, oField2.fieldLinkValues)?isEqual:false;
        isEqual = java.util.Objects.equals(oField1.fieldAutoLinkValues, oField2.fieldAutoLinkValues)?isEqual:false;
        isEqual = java.util.Objects.equals(oField1.fieldRatingValue, oField2.fieldRatingValue)?isEqual:false;
        isEqual = java.util.Objects.equals(oField1.fieldNumericValue, oField2.fieldNumericValue)?isEqual:false;

        return isEqual;
    }

    /**
     * Returns {PARAMS: {title_displayed: true, mandatory: false, sortable, filterable,
     * searchable}}, taking the last three from the matching type lists. For image_uri that gives
     * sortable false, filterable true and searchable false; for text all three are true. If a
     * JSONException occurs, an empty object is returned.
     */
    public static JSONObject BuildDefaultParamsOptionsValues(String fieldType){
        JSONObject paramsAux,
                params = new JSONObject();

        try {
            paramsAux = new JSONObject();

            paramsAux.put(OField.PARAMS_TITLE_DISPLAYED, true);

            paramsAux.put(OField.PARAMS_MANDATORY, false);

            if (OField.FIELD_TYPES_SORTABLE.contains(fieldType)){
                paramsAux.put(OField.PARAMS_SORTABLE, true);
            } else {
                paramsAux.put(OField.PARAMS_SORTABLE, false);
            }

            if (OField.FIELD_TYPES_FILTERABLE.contains(fieldType)){
                paramsAux.put(OField.PARAMS_FILTERABLE, true);
            } else {
                paramsAux.put(OField.PARAMS_FILTERABLE, false);
            }

            if (OField.FIELD_TYPES_SEARCHABLE.contains(fieldType)){
                paramsAux.put(OField.PARAMS_SEARCHABLE, true);
            } else {
                paramsAux.put(OField.PARAMS_SEARCHABLE, false);
            }

            // Puts the flags under the PARAMS key, the path every reader in this class uses.
            params.put(OField.PARAMS, paramsAux);
        } catch (JSONException e){
        }
        return params;
    }

    /**
     * Returns the inner option object, keyed "1" and "0", with the localized checked and unchecked
     * labels. getFieldStringValue looks it up at params → PARAMS → PARAMS_CHECKBOX_VALUES, so it
     * must be placed there to be found.
     */
    public static JSONObject BuildDefaultParamsCheckBoxValues(Context context){
        JSONObject params = new JSONObject();

        try {
            Resources resources = context.getResources();

            params.put(OField.PARAMS_CHECKBOX_VALUES_ON,
                    resources.getString(R.string.checkbox_default_checked));
            params.put(OField.PARAMS_CHECKBOX_VALUES_OFF,
                    resources.getString(R.string.checkbox_default_unchecked));
        } catch (JSONException e){
        }

        return params;
    }

    /**
     * Default bounds as the strings "1900" and "2100"; setFieldValueFromString reads them from
     * PARAMS_YEAR_VALUES and parses each with Integer.parseInt.
     */
    public static JSONObject BuildDefaultParamsYearValues(){
        JSONObject params = new JSONObject();

        try {
            params.put(OField.PARAMS_YEAR_VALUES_MIN,
                    "1900");
            params.put(OField.PARAMS_YEAR_VALUES_MAX,
                    "2100");
        } catch (JSONException e){
        }

        return params;
    }

    /**
     * Default of five displayed lines, stored as the string "5".
     */
    public static JSONObject BuildDefaultParamsTextAreaValues(){
        JSONObject params = new JSONObject();

        try {
            params.put(OField.PARAMS_TEXTAREA_VALUES_LINES,
                    "5");
        } catch (JSONException e){
        }

        return params;
    }

    /**
     * By default a link field points at its own dataset through that dataset's uid. Without a
     * dataset the object stays empty, so setFieldValueFromString cannot read the uid and keeps the
     * old link value.
     */
    public static JSONObject BuildDefaultParamsLinkValues(OField oField){

        JSONObject params = new JSONObject();

        if (oField.dataset == null) return params;

        try {
            params.put(OField.PARAMS_LINK_VALUES_DATASETUID,
                    oField.dataset.uid);
        } catch (JSONException e){
        }

        return params;
    }

    /**
     * Same default as for link fields, stored under the autolink uid key; a field without a
     * dataset gets an empty object.
     */
    public static JSONObject BuildDefaultParamsAutoLinkValues(OField oField){

        JSONObject params = new JSONObject();

        if (oField.dataset == null) return params;

        try {
            params.put(OField.PARAMS_AUTOLINK_VALUES_DATASETUID,
                    oField.dataset.uid);
        } catch (JSONException e){
        }

        return params;
    }

    /**
     * Returns a JSONArray with two starter items, each with a fresh uid from Utils.createUUID and
     * the localized m_value text followed by " 1" or " 2". The list readers expect the array at
     * params → PARAMS → PARAMS_LIST_VALUES → PARAMS_LIST_VALUES_ITEMS.
     */
    public static JSONArray BuildDefaultParamsListValues(Context context){
        JSONObject paramsItem;
        JSONArray params = new JSONArray();

        try {
            paramsItem = new JSONObject();
            paramsItem.put(OField.PARAMS_LIST_VALUES_ITEM_UID,
                    Utils.createUUID());
            paramsItem.put(OField.PARAMS_LIST_VALUES_ITEM_NAME,
                    context.getResources().getString(R.string.m_value)+" 1");
            params.put(paramsItem);

            paramsItem = new JSONObject();
            paramsItem.put(OField.PARAMS_LIST_VALUES_ITEM_UID,
                    Utils.createUUID());
            paramsItem.put(OField.PARAMS_LIST_VALUES_ITEM_NAME,
                    context.getResources().getString(R.string.m_value)+" 2");
            params.put(paramsItem);
        } catch (JSONException e){
        }

        return params;
    }

    /**
     * Stores RATING_DEFAULT_MAXSTARS as the text "5", because both rating readers call getString
     * and then Integer.parseInt on it.
     */
    public static JSONObject BuildDefaultParamsRatingValues(){
        JSONObject params = new JSONObject();

        try {
            params.put(OField.PARAMS_RATING_VALUES_MAXSTARS,
                    OField.RATING_DEFAULT_MAXSTARS+"");
        } catch (JSONException e){
        }

        return params;
    }

    /**
     * The default unit is ""; getFieldStringValue trims away the trailing space it would otherwise
     * leave.
     */
    public static JSONObject BuildDefaultParamsNumericValues(){
        JSONObject params = new JSONObject();

        try {
            params.put(OField.PARAMS_NUMERIC_VALUES_UNIT,
                    "");
        } catch (JSONException e){
        }

        return params;
    }


    /**
     * The default formula is "" rather than absent, so getFieldStringValue does not take its
     * no-formula path and passes it to OFormulaMember.getCalculatedValue instead.
     */
    public static JSONObject BuildDefaultParamsNumOpsValues(){
        JSONObject params = new JSONObject();

        try {
            params.put(OField.PARAMS_NUMOPS_VALUES_FORMULA,
                    "");
        } catch (JSONException e){
        }

        return params;
    }

    /**
     * Tests whether oField's value satisfies the condition: the condition's field holds the
     * comparison value and operator.type names the test. The two types must be equal. An unknown
     * operator, an unhandled type (email, phone, url) or any exception, such as an unparsable
     * number or a null date, gives false. For multi-value types both uid strings are sorted in
     * place, so the objects passed in are modified.
     */
    public static boolean filterFieldValue(OFilterCondition oFilterCondition, OField oField){
        boolean isValid = false;

        try
        {
            //Check the field value against the filter condition field and operator

            if (oFilterCondition.field == null) return false;
            if (oFilterCondition.operator == null) return false;

            if ( !oFilterCondition.field.type.equals(oField.type) ) return false;

            switch(oFilterCondition.field.type){
                case OField.FIELD_TYPE_TEXT:{
                    switch(oFilterCondition.operator.type){
                        case "like":{

                            // An empty condition matches only empty values; otherwise the test is
                            // a case-insensitive substring check, so "ana" matches "Banana".
                            if (oFilterCondition.field.fieldTextValue == null
                            || oFilterCondition.field.fieldTextValue.equals("")) {
                                if (oField.fieldTextValue == null
                                || oField.fieldTextValue.equals("")) {
                                    isValid = true;
                                }
                                break; //No search field set

                            } else {
                                if (oField.fieldTextValue == null) break; //Value Empty
                                if (oField.fieldTextValue.toLowerCase()
                                        .contains(oFilterCondition.field.fieldTextValue.toLowerCase())){
                                    isValid = true;
                                    break;
                                }
                            }
                            break;
                        }
                        case "not_like":{
                            // Mirror of like: an empty condition matches only non-empty values,
                            // and a set condition matches non-null values that do not contain it.
                            // A null value matches neither way.
                            if (oFilterCondition.field.fieldTextValue == null
                                    || oFilterCondition.field.fieldTextValue.equals("")) {
                                if (oField.fieldTextValue != null
                                && !oField.fieldTextValue.equals("")) {
                                    isValid = true;
                                }
                                break; //No search field set

                            } else {
                                if (oField.fieldTextValue == null) {
                                    break; //Value Empty
                                }
                                if (!oField.fieldTextValue.toLowerCase()
                                        .contains(oFilterCondition.field.fieldTextValue.toLowerCase())){
                                    isValid = true;
                                    break;
                                }
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_TEXTAREA:{
                    switch(oFilterCondition.operator.type){
                        case "like":{

                            // Same rules as the text case, applied to fieldTextAreaValue.
                            if (oFilterCondition.field.fieldTextAreaValue == null
                                    || oFilterCondition.field.fieldTextAreaValue.equals("")) {
                                if (oField.fieldTextAreaValue == null
                                    || oField.fieldTextAreaValue.equals("")) {
                                    isValid = true;
                                }
                                break; //No search field set

                            } else {
                                if (oField.fieldTextAreaValue == null) break; //Value Empty
                                if (oField.fieldTextAreaValue.toLowerCase()
                                        .contains(oFilterCondition.field.fieldTextAreaValue.toLowerCase())){
                                    isValid = true;
                                    break;
                                }
                            }
                            break;
                        }
                        case "not_like":{
                            if (oFilterCondition.field.fieldTextAreaValue == null
                                    || oFilterCondition.field.fieldTextAreaValue.equals("")) {
                                if (oField.fieldTextAreaValue != null
                                && !oField.fieldTextAreaValue.equals("")) {
                                    isValid = true;
                                }
                                break; //No search field set

                            } else {
                                if (oField.fieldTextAreaValue == null) {
                                    break; //Value Empty
                                }
                                if (!oField.fieldTextAreaValue.toLowerCase()
                                        .contains(oFilterCondition.field.fieldTextAreaValue.toLowerCase())){
                                    isValid = true;
                                    break;
                                }
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_IMAGE_URI:{
                    switch(oFilterCondition.operator.type){
                        // Image fields support only presence tests: empty matches null or "",
                        // not_empty matches the rest, and the condition's own value is not read.
                        case "empty":
                            if (oField.fieldImageUriValue == null
                                    || oField.fieldImageUriValue.equals("")) {
                                isValid = true;//Value Empty
                                break;
                            }
                            break;
                        case "not_empty":{
                            if (oField.fieldImageUriValue != null
                                    && !oField.fieldImageUriValue.equals("")) {
                                isValid = true;//Value not empty
                                break;
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_DATE:{
                    switch(oFilterCondition.operator.type){
                        // Objects.equals makes two null dates equal and otherwise compares Dates
                        // to the millisecond.
                        case "=":{
                            if (Objects.equals(oFilterCondition.field.fieldDateValue,
                            oField.fieldDateValue)) {
                                isValid = true;
                            }
                            break;
                        }
                        case "!=":{
                            if (!Objects.equals(oFilterCondition.field.fieldDateValue,
                            oField.fieldDateValue)) {
                                isValid = true;
                            }
                            break;
                        }
                        // ">" means the value is later than the condition date. A null condition
                        // never matches, and a null value makes before() throw, which the outer
                        // catch turns into false.
                        case ">":{
                            if (oFilterCondition.field.fieldDateValue != null){
                                if (oFilterCondition.field.fieldDateValue.before(oField.fieldDateValue)) {
                                    isValid = true;
                                }
                            }
                            break;
                        }
                        case "<":{
                            if (oFilterCondition.field.fieldDateValue != null){
                                if (oFilterCondition.field.fieldDateValue.after(oField.fieldDateValue)) {
                                    isValid = true;
                                }
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_YEAR:{
                    // Both years are parsed as doubles first, so a null or non-numeric year on
                    // either side throws and gives false. The operators read as value versus
                    // condition: ">" is true when the value is greater, as with condition 2000 and
                    // value 2010.
                    double conditionValue_num = Double.parseDouble(oFilterCondition.field.fieldYearValue);
                    double valueToMatch_num = Double.parseDouble(oField.fieldYearValue);
                    switch(oFilterCondition.operator.type){
                        case "=":{
                            if (conditionValue_num == valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        case "!=":{
                            if (conditionValue_num != valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        case ">":{
                            if (conditionValue_num < valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        case "<":{
                            if (conditionValue_num > valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_CHECKBOX:{
                    // A value of -1 on either side is rewritten to 0 in the objects themselves
                    // before comparing; only = and != are supported.
                    if (oField.fieldCheckboxValue == -1) oField.fieldCheckboxValue = Integer.parseInt(OField.PARAMS_CHECKBOX_VALUES_OFF);
                    if (oFilterCondition.field.fieldCheckboxValue == -1) oFilterCondition.field.fieldCheckboxValue = Integer.parseInt(OField.PARAMS_CHECKBOX_VALUES_OFF);
                    switch(oFilterCondition.operator.type){
                        case "=":{
                            if (java.util.Objects.equals(oFilterCondition.field.fieldCheckboxValue, oField.fieldCheckboxValue))
                            {
                                isValid = true;
                            }
                            break;
                        }
                        case "!=":{
                            if (!java.util.Objects.equals(oFilterCondition.field.fieldCheckboxValue, oField.fieldCheckboxValue))
                            {
                                isValid = true;
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_LIST:{
                    switch(oFilterCondition.operator.type){
                        case "=":{
                            // Compares the chosen item uids; 0 means no choice, so "= 0" finds
                            // lists that are unset.
                            if (java.util.Objects.equals(oFilterCondition.field.fieldListValue, oField.fieldListValue))
                            {
                                isValid = true;
                            }
                            break;
                        }
                        case "!=":{
                            if (!java.util.Objects.equals(oFilterCondition.field.fieldListValue, oField.fieldListValue))
                            {
                                isValid = true;
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_LIST_MULTI:{
                    //Guarantee an order to a String value, by splitting it and joining to order and avoid any mismatch between saved String values
                    //OField field
                    if (oField.fieldListValues != null){
                        // Sorting both sides' uids gives one text form per set, so stored uids u3
                        // and u1 become u1 then u3, joined by the separator, and the result is
                        // written back into both fields. Sorting is by text, so a uid "10" sorts
                        // before "9".
                        String[] fieldSplit = oField.fieldListValues.split(Globals.FIELD_MULTI_VALUES_SEPARATOR);
                        Arrays.sort(fieldSplit);
                        oField.fieldListValues = TextUtils.join(Globals.FIELD_MULTI_VALUES_SEPARATOR, fieldSplit);
                    }
                    //OFilterCondition oFilterCondition.field
                    if (oFilterCondition.field.fieldListValues != null){
                        String[] fieldSplit = oFilterCondition.field.fieldListValues.split(Globals.FIELD_MULTI_VALUES_SEPARATOR);
                        Arrays.sort(fieldSplit);
                        oFilterCondition.field.fieldListValues = TextUtils.join(Globals.FIELD_MULTI_VALUES_SEPARATOR, fieldSplit);
                    }

                    switch(oFilterCondition.operator.type){
                        case "like":{

                            // like is a substring test on the sorted joined strings, so the
                            // condition's uids must appear as one contiguous run. Value {1,2,3}
                            // matches condition {1,2}, while condition {1,3} fails because its
                            // joined text is not part of the value's text.
                            if (oFilterCondition.field.fieldListValues == null
                                    || oFilterCondition.field.fieldListValues.equals("")) {
                                if (oField.fieldListValues == null
                                || oField.fieldListValues.equals("")) {
                                    isValid = true;
                                }
                                break; //No search oFilterCondition.field set

                            } else {
                                if (oField.fieldListValues == null) break; //Value Empty
                                if (oField.fieldListValues
                                        .contains(oFilterCondition.field.fieldListValues)){
                                    isValid = true;
                                    break;
                                }
                            }
                            break;
                        }
                        case "not_like":{
                            if (oFilterCondition.field.fieldListValues == null
                                    || oFilterCondition.field.fieldListValues.equals("")) {
                                if (oField.fieldListValues != null
                                && !oField.fieldListValues.equals("")) {
                                    isValid = true;
                                }
                                break; //No search oFilterCondition.field set

                            } else {
                                if (oField.fieldListValues == null) {
                                    break; //Value Empty
                                }
                                if (!oField.fieldListValues
                                        .contains(oFilterCondition.field.fieldListValues)){
                                    isValid = true;
                                    break;
                                }
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_LINK:{
                    //Guarantee an order to a String value, by splitting it and joining to order and avoid any mismatch between saved String values
                    //OField field
                    if (oField.fieldLinkValues != null){
                        // Same normalising and matching as list_multi, applied to the linked item
                        // uid strings.
                        String[] fieldSplit = oField.fieldLinkValues.split(Globals.FIELD_MULTI_VALUES_SEPARATOR);
                        Arrays.sort(fieldSplit);
                        oField.fieldLinkValues = TextUtils.join(Globals.FIELD_MULTI_VALUES_SEPARATOR, fieldSplit);
                    }
                    //OFilterCondition oFilterCondition.field
                    if (oFilterCondition.field.fieldLinkValues != null){
                        String[] fieldSplit = oFilterCondition.field.fieldLinkValues.split(Globals.FIELD_MULTI_VALUES_SEPARATOR);
                        Arrays.sort(fieldSplit);
                        oFilterCondition.field.fieldLinkValues = TextUtils.join(Globals.FIELD_MULTI_VALUES_SEPARATOR, fieldSplit);
                    }

                    switch(oFilterCondition.operator.type){
                        case "like":{

                            if (oFilterCondition.field.fieldLinkValues == null
                                    || oFilterCondition.field.fieldLinkValues.equals("")) {
                                if (oField.fieldLinkValues == null
                                    || oField.fieldLinkValues.equals("")) {
                                    isValid = true;
                                }
                                break; //No search oFilterCondition.field set

                            } else {
                                if (oField.fieldLinkValues == null) break; //Value Empty
                                if (oField.fieldLinkValues
                                        .contains(oFilterCondition.field.fieldLinkValues)){
                                    isValid = true;
                                    break;
                                }
                            }
                            break;
                        }
                        case "not_like":{
                            if (oFilterCondition.field.fieldLinkValues == null
                                    || oFilterCondition.field.fieldLinkValues.equals("")) {
                                if (oField.fieldLinkValues != null
                                && !oField.fieldLinkValues.equals("")) {
                                    isValid = true;
                                }
                                break; //No search oFilterCondition.field set

                            } else {
                                if (oField.fieldLinkValues == null) {
                                    break; //Value Empty
                                }
                                if (!oField.fieldLinkValues
                                        .contains(oFilterCondition.field.fieldLinkValues)){
                                    isValid = true;
                                    break;
                                }
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_AUTOLINK:{
                    //Guarantee an order to a String value, by splitting it and joining to order and avoid any mismatch between saved String values
                    //OField field
                    if (oField.fieldAutoLinkValues != null){
                        // Same normalising and matching as list_multi, applied to
                        // fieldAutoLinkValues.
                        String[] fieldSplit = oField.fieldAutoLinkValues.split(Globals.FIELD_MULTI_VALUES_SEPARATOR);
                        Arrays.sort(fieldSplit);
                        oField.fieldAutoLinkValues = TextUtils.join(Globals.FIELD_MULTI_VALUES_SEPARATOR, fieldSplit);
                    }
                    //OFilterCondition oFilterCondition.field
                    if (oFilterCondition.field.fieldAutoLinkValues != null){
                        String[] fieldSplit = oFilterCondition.field.fieldAutoLinkValues.split(Globals.FIELD_MULTI_VALUES_SEPARATOR);
                        Arrays.sort(fieldSplit);
                        oFilterCondition.field.fieldAutoLinkValues = TextUtils.join(Globals.FIELD_MULTI_VALUES_SEPARATOR, fieldSplit);
                    }

                    switch(oFilterCondition.operator.type){
                        case "like":{

                            if (oFilterCondition.field.fieldAutoLinkValues == null
                                    || oFilterCondition.field.fieldAutoLinkValues.equals("")) {
                                if (oField.fieldAutoLinkValues == null
                                    || oField.fieldAutoLinkValues.equals("")) {
                                    isValid = true;
                                }
                                break; //No search oFilterCondition.field set

                            } else {
                                if (oField.fieldAutoLinkValues == null) break; //Value Empty
                                if (oField.fieldAutoLinkValues
                                        .contains(oFilterCondition.field.fieldAutoLinkValues)){
                                    isValid = true;
                                    break;
                                }
                            }
                            break;
                        }
                        case "not_like":{
                            if (oFilterCondition.field.fieldAutoLinkValues == null
                                    || oFilterCondition.field.fieldAutoLinkValues.equals("")) {
                                if (oField.fieldAutoLinkValues != null
                                && !oField.fieldAutoLinkValues.equals("")) {
                                    isValid = true;
                                }
                                break; //No search oFilterCondition.field set

                            } else {
                                if (oField.fieldAutoLinkValues == null) {
                                    break; //Value Empty
                                }
                                if (!oField.fieldAutoLinkValues
                                        .contains(oFilterCondition.field.fieldAutoLinkValues)){
                                    isValid = true;
                                    break;
                                }
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_RATING:{
                    switch(oFilterCondition.operator.type){
                        case "=":{
                            // Ratings compare as floats. = and != go through the boxed
                            // Float.equals, while > and < read as value versus condition, so "> 3"
                            // matches 3.5 and 4.
                            if (java.util.Objects.equals(oFilterCondition.field.fieldRatingValue, oField.fieldRatingValue))
                            {
                                isValid = true;
                            }
                            break;
                        }
                        case "!=":{
                            if (!java.util.Objects.equals(oFilterCondition.field.fieldRatingValue, oField.fieldRatingValue))
                            {
                                isValid = true;
                            }
                            break;
                        }
                        case ">":{
                            if (oFilterCondition.field.fieldRatingValue < oField.fieldRatingValue) {
                                isValid = true;
                            }
                            break;
                        }
                        case "<":{
                            if (oFilterCondition.field.fieldRatingValue > oField.fieldRatingValue) {
                                isValid = true;
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_NUMERIC:{
                    if (oField.fieldNumericValue == null) oField.setFieldValue(null, null);
                    // Both sides are parsed as doubles; a null or unparsable value throws and
                    // gives false. As with years, ">" means the value is greater than the
                    // condition.
                    double conditionValue_num = Double.parseDouble(oFilterCondition.field.fieldNumericValue);
                    double valueToMatch_num = Double.parseDouble(oField.fieldNumericValue);
                    switch(oFilterCondition.operator.type){
                        case "=":{
                            if (conditionValue_num == valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        case "!=":{
                            if (conditionValue_num != valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        case ">":{
                            if (conditionValue_num < valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        case "<":{
                            if (conditionValue_num > valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
                case OField.FIELD_TYPE_NUMOPS:{
                    //Find out the value,
                    double conditionValue_num = Double.parseDouble(oFilterCondition.field.fieldNumOpsValue);
                    // The value side is computed by getFieldStringValue in raw form, which also
                    // updates fieldValueType and gives "" when there is no value or the
                    // calculation fails, so such fields throw here and do not match. The condition
                    // side must hold a number in fieldNumOpsValue.
                    double valueToMatch_num = Double.parseDouble(oField.getFieldStringValue(null, OField.VALUE_RAW, false));
                    switch(oFilterCondition.operator.type){
                        case "=":{
                            if (conditionValue_num == valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        case "!=":{
                            if (conditionValue_num != valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        case ">":{
                            if (conditionValue_num < valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        case "<":{
                            if (conditionValue_num > valueToMatch_num) {
                                isValid = true;
                            }
                            break;
                        }
                        default:{
                            return false; //Invalid operator: no available matching
                        }
                    }
                    break;
                }
            }
        } catch (Exception e){
        }
        return isValid;
    }

    /**
     * Sorts oFields in place. With no property it orders by id ascending and ignores sortType.
     * Otherwise it reads the named member of each field by reflection, compares the text
     * case-insensitively with nulls last, and reverses the whole list when sortType is 1. A
     * failure while reading the members leaves the list unsorted.
     */
    public static void sortByProperty(String property, final int sortType, ArrayList<OField> oFields){

        if (property == null) {
            // Plain numeric comparison of ids; Collections.sort is stable, so equal ids keep their
            // relative order.
            Collections.sort(oFields, new Comparator<OField>() {
                @Override
                public int compare(final OField oField1, final OField oField2) {
                    if (oField1.id > oField2.id)
                        return 1;
                    if (oField1.id < oField2.id)
                        return -1;
                    return 0;
                }
            });
        } else {
            try {
                //Read the property value of each field by reflection; numeric values get a sortable format
                for(OField oField:oFields){
                    Field f = null;
                    try {
                        // The property must name a String member declared on the runtime class,
                        // such as "name" or "fieldTextValue". A missing or non-String member
                        // throws, is rethrown here, and ends the sort in the outer catch.
                        f = oField.getClass().getDeclaredField(property);
                        f.setAccessible(true);
                        String sortValue = (String) f.get(oField);
                        oField.sortByValue = sortValue;
                        try {
                            // Text that parses as a double is replaced by the form from
                            // Utils.decimalFormatLocaleUSSort before comparing, while other text
                            // is kept, so in a mixed list the formatted numbers compare with the
                            // words as text.
                            sortValue = Utils.decimalFormatLocaleUSSort(Double.parseDouble(sortValue));
                            oField.sortByValue = sortValue;
                        } catch (Exception e){

                        }
                    } catch (Exception e){
                        throw(e);
                    }
                }

                // Collections.sort is stable, so fields with equal text keep their earlier order,
                // which the descending reverse then flips.
                Collections.sort(oFields, new Comparator<OField>() {
                    @Override
                    public int compare(final OField o1, final OField o2) {
                        // Nulls sort after every non-null value and two nulls tie; after the
                        // reverse for descending order they come first.
                        if (o1.sortByValue == null) return o2.sortByValue == null ? 0 : 1;
                        if (o2.sortByValue == null) return -1;

                        return o1.sortByValue.compareToIgnoreCase(o2.sortByValue);
                    }
                });

                //1 = descending order
                if (sortType == 1){
                    Collections.reverse(oFields);
                }
            }catch (Exception ignored) {}
        }
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public long getUid(){
        return uid;
    }

    public void setUid(long uid){
        this.uid = uid;
    }

    public String getType(){
        return type;
    }

    public void setType(String type){
        this.type = type;
    }

    /**
     * Rebuilds an OField from the three parceled members; everything else, including id, params
     * and every value, comes back at its default.
     */
    public static final Creator CREATOR = new Creator()
    {
        @Override
        public OField createFromParcel(Parcel source){
            return new OField(source);
        }

        @Override
        public OField[] newArray(int size){
            return new OField[size];
        }
    };

    /**
     * Leaves every member at its default; createNewOField is the path that also sets uid, column
     * name and default params.
     */
    public OField() {
    }

    public OField(Parcel parcel) {
        readFromParcel(parcel);
    }

    private void readFromParcel(Parcel parcel) {
        // Reads in the order writeToParcel writes, uid then name then type; a change on one side
        // needs the same change on the other.
        uid = parcel.readLong();
        name = parcel.readString();
        type = parcel.readString();
        //Only uid, name and type are parceled
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // The write order must match readFromParcel exactly, since a Parcel is read back in
        // sequence.
        dest.writeLong(uid);
        dest.writeString(name);
        dest.writeString(type);
    }
}
