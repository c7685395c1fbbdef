/*
 * Models a dataset row of the datasets table, with its column names, the JSON keys of its params
 * object, and runtime fields used for display and list rendering. createNewODataset builds an
 * unsaved dataset with a fresh uid and an empty params tree, and sortByProperty orders lists of
 * datasets. getType and getUID let datasets share recyclerview lists with items through IDao. Only
 * uid, name and totalItemsForDisplay survive parcelling.
 */
package com.bravitra.data7.dao;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bravitra.data7.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ODataset implements IDao, Parcelable {

    public static final String TABLE_NAME = "datasets";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PARAMS = "params";
    public static final String COLUMN_IMAGE_URI = "image_uri";
    public static final String COLUMN_LAST_UPDATE = "last_update";

    /**
     * Keys of the params JSON; createNewODataset builds the top PARAMS object holding the
     * list_fields, list_layout, list_sort and item_layout entries.
     */
    public static final String PARAMS = "params";
    public static final String PARAMS_LIST_FIELDS = "list_fields";
    public static final String PARAMS_LIST_LAYOUT = "list_layout";
    public static final String PARAMS_LIST_SORT = "list_sort";
    public static final String PARAMS_LIST_FIELDS_TITLE = "field_title";
    public static final String PARAMS_LIST_FIELDS_ICON = "field_icon";
    public static final String PARAMS_LIST_FIELDS_INFO = "field_info";
    public static final String PARAMS_LIST_LAYOUT_TYPE = "layout_type";
    public static final String PARAMS_LIST_LAYOUT_ALPHABET = "layout_alphabet";
    public static final String PARAMS_ITEM_LAYOUT = "item_layout";
    public static final String PARAMS_LIST_SORT_FIELD_UID = "sort_field_uid";
    public static final String PARAMS_LIST_SORT_REVERSE_ORDER = "sort_reverse_order";
    private static final String TAG = ODataset.class.getSimpleName();

    public long totalItems;
    public String totalItemsForDisplay;

    public int dbStatus; // -1 new entry
    public int position;
    
    public HashMap<Long, ArrayList<OItem>> hmFieldLinkSourceItems;
    public boolean isNew;
    /**
     * The initializer also runs for the Parcel constructor, so an unparcelled dataset is editable
     * as well.
     */
    public boolean isEditable = true;
    public byte[] image;
    public Uri imageUri_Uri;
    public int layoutType;
    public boolean layoutAlphabet;
    public long rendererTitleFieldUID;
    public long rendererInfoFieldUID;
    public long rendererImageFieldUID;
    
    public String lastUpdate;
    public String itemLastUpdateDisplay;
    public JSONObject params;
    public String name;
    public long uid;
    public String imageUri;
    public String lastUpdateDisplay;
    public String itemLastUpdate;
    public long id; //database primary key
    public long sortFieldUID;
    public int sortReverseOrder;
    /**
     * Private scratch key written by sortByProperty, which can reach it because it sorts only
     * ODataset lists.
     */
    private String sortByValue; //for semisorted

    public ODataset() {
        super();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + id + ", \"" + name + "\"";
    }

    @Override
    public long getUID() {
        return uid;
    }

    /**
     * Marks the object as new and not yet stored (dbStatus -1) and gives it a fresh uid from
     * Utils.createUUID, while id stays 0. The resulting params look like
     * {"params":{"list_fields":{},"list_layout":{},"list_sort":{},"item_layout":[]}}.
     */
    public static ODataset createNewODataset(String name) {
        ODataset oDataset = new ODataset();
        oDataset.isNew = true;
        oDataset.dbStatus = -1;
        oDataset.name = name;
        oDataset.uid = Utils.createUUID();

        //create default params
        oDataset.params = new JSONObject();
        try {
            JSONObject paramsInner = new JSONObject();
            paramsInner.put(ODataset.PARAMS_LIST_FIELDS, new JSONObject());
            paramsInner.put(ODataset.PARAMS_LIST_LAYOUT, new JSONObject());
            paramsInner.put(ODataset.PARAMS_LIST_SORT, new JSONObject());
            paramsInner.put(ODataset.PARAMS_ITEM_LAYOUT, new JSONArray());
            oDataset.params.put(ODataset.PARAMS, paramsInner);
        } catch (JSONException ignore) {
        }
        return oDataset;
    }

    /**
     * Sort a list alphabetically by a property specification.
     * Numeric values are reformatted before comparing.
     *
     * @param fieldName  name of the property to sort, set field null for sorting by id
     * @param order      1 for descending order
     * @param resultList list
     */
    public static void sortByProperty(String fieldName, final int order, ArrayList<ODataset> resultList) {
        // A null field name sorts by ascending id and ignores order.
        if (fieldName == null) {
            Collections.sort(resultList, new Comparator<ODataset>() {
                @Override
                public int compare(ODataset s1, ODataset s2) {
                    long v1 = s1.id;
                    long v2 = s2.id;
                    if (v1 > v2) {
                        return 1;
                    } else if (v1 < v2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        } else {
            try {
                for (ODataset listItem : resultList) {
                    try {
                        // Only String fields declared on ODataset itself qualify, such as name,
                        // imageUri or lastUpdate. A long field like id or uid fails the String
                        // cast, and the outer catch then returns with the list unsorted.
                        Field f = listItem.getClass().getDeclaredField(fieldName); //NoSuchFieldException
                        f.setAccessible(true);
                        listItem.sortByValue = (String) f.get(listItem);
                        try {
                            // A name "12" parses to 12.0 and is replaced by
                            // Utils.decimalFormatLocaleUSSort(12.0); "Alpha" throws
                            // NumberFormatException and stays as it is.
                            double decimal = Double.parseDouble(listItem.sortByValue);
                            listItem.sortByValue = Utils.decimalFormatLocaleUSSort(decimal);
                        } catch (Exception e) {
                            //do nothing
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                }
                Collections.sort(resultList, new Comparator<ODataset>() {
                    @Override
                    public int compare(ODataset s1, ODataset s2) {
                        // Null keys go last and compareToIgnoreCase orders the rest; order 1 then
                        // reverses the whole list, so nulls come first.
                        if (s1.sortByValue == null) {
                            return s2.sortByValue == null ? 0 : 1; //s2 smaller
                        }
                        if (s2.sortByValue == null) {
                            return -1; //s1 smaller
                        }
                        return s1.sortByValue.compareToIgnoreCase(s2.sortByValue);
                    }
                });
                if (order == 1) {
                    Collections.reverse(resultList);
                }
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getTotalItemsForDisplay() {
        return totalItemsForDisplay;
    }

    public void setTotalItemsForDisplay(String totalItemsForDisplay) {
        this.totalItemsForDisplay = totalItemsForDisplay;
    }

    public ODataset(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator CREATOR = new Creator() {
        public ODataset createFromParcel(Parcel source) {
            return new ODataset(source);
        }

        public ODataset[] newArray(int size) {
            return new ODataset[size];
        }
    };

    /**
     * Must read in the order writeToParcel writes: uid, name, totalItemsForDisplay. Every other
     * field keeps its default, so params is null and id is 0 after unparcelling.
     */
    private void readFromParcel(Parcel in) {
        uid = in.readLong();
        name = in.readString();
        totalItemsForDisplay = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeString(name);
        dest.writeString(totalItemsForDisplay);
    }

    /**
     * Tells a recyclerview adapter that this entry is a dataset and not an item.
     */
    @Override
    public int getType() {
        return DAO_TYPE_DATASET;
    }
    
}
