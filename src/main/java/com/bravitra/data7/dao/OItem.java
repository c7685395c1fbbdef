/*
 * Models one record of a dataset: its ids, its dataset, a JSON params object, its list of OField
 * values, and several display and selection flags. Static helpers create a new unsaved item and
 * sort item lists in place. One sort uses the dataset's configured sort field, looked up through
 * MainStatic.dbHelper; another uses a named String property read by reflection. Both sorts store a
 * comparable text on each item before calling Collections.sort. isFilteredByFilterConditions
 * evaluates a chain of filter conditions against the item's own field values. Parceling keeps only
 * uid and dataset.
 */
package com.bravitra.data7.dao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.utils.DBHelper;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class OItem implements IDao, Parcelable {

    /* constants
     --------------------------------------------------------------------------------------------*/
    private static final String TAG = "OItem";
    public static final String TABLE_NAME_PREFIX = "items_";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_LAST_UPDATE = "last_update";
    public static final String COLUMN_PARAMS = "params";
    public static final String COLUMN_LOCK = "lock";
    /**
     * Key of the nested JSON object that createNewOItem puts inside params.
     */
    public static final String PARAMS = "params";
    public static final String PARAMS_ITEM_LOCK = "item_lock";

    /* data
     --------------------------------------------------------------------------------------------*/
    public long id;
    public long uid;
    public ODataset dataset;
    public String lastUpdate;
    public String lastUpdateDisplay;
    public JSONObject params;
    public boolean isMassEdit;

    public ArrayList<OField> oFields;

    /**
     * Scratch value written by sortItemsByField and read by its comparator. Null means the item
     * lacks the sort field, and such an item sorts after all others before any reversal.
     */
    public String sortByFieldValue;
    /**
     * Scratch value for sortByProperty; within this class only its comparator reads it.
     */
    private String sortByValue;
    public String rendererTitleValue;
    public String rendererInfoValue;
    public int infoRating_ratingmax;
    public int itemLock;

    public boolean isNew;
    public boolean isSelected;
    public boolean isSelectionMode;
    public int dbStatus;

    public int position;

    /* methods
     --------------------------------------------------------------------------------------------*/
    public String toString() {
        return this.getClass().getSimpleName()+" ("+id+"): \""+rendererTitleValue+"\" ";
    }

    /* getters (& setters) & methods
     --------------------------------------------------------------------------------------------*/
    @Override
    public long getUID() {
        return this.uid;
    }
    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }
    public ODataset getDataset() {
        return dataset;
    }

    public void setDataset(ODataset dataset) {
        this.dataset = dataset;
    }

    /**
     * Builds an in-memory item that is not yet stored: isNew is true, dbStatus is -1 and the uid
     * comes from Utils.createUUID. params starts as {"params":{}}. Each given field has its item
     * back-reference pointed at the new item. The passed list itself, not a copy, becomes oFields,
     * so later changes to that list show on the item.
     */
    public static OItem createNewOItem(DBHelper db, ODataset dataset, String itemName, ArrayList<OField> ofields){
        OItem item = new OItem();
        item.dataset = dataset;
        item.isNew = true;
        item.dbStatus = -1;

        // create uid
        item.uid = Utils.createUUID();

        // create params
        item.params = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            item.params.put(OItem.PARAMS, params);
        } catch (JSONException e) {
        }
        for (OField field : ofields) {
            field.item = item;
        }
        item.oFields = ofields;
        return item;
    }

    /**
     * Sorts in place using the sort field uid and reverse flag of the first item's dataset; no
     * other item's dataset is consulted. If reading them fails, for example on a null dataset, the
     * error is logged and the uid stays 0. A uid of 0 means no sort field, so the list falls back
     * to ascending id order.
     */
    public static void sortItemsByDatasetParams(ArrayList<OItem> items){
        if (items!=null&&items.size()!=0) {

            long sortFieldUID = 0;
            int sortReverseOrder = 0;
            try{
                sortFieldUID = items.get(0).dataset.sortFieldUID;
                sortReverseOrder = items.get(0).dataset.sortReverseOrder;
            }catch (Exception e){
                Log.e(TAG, "[ERROR] "+e.getMessage());
            }
            OField sortField = null;
            if (sortFieldUID!=0){
                sortField = MainStatic.dbHelper.getOFieldByUID(sortFieldUID);
            }
            sortItemsByField(sortField, sortReverseOrder, items);
        }
    }
    /**
     * Same as the overload above, but passes the given open database to getOFieldByUID.
     */
    public static void sortItemsByDatasetParams(SQLiteDatabase db, ArrayList<OItem> items){
        if (items!=null&&items.size()!=0) {

            long sortFieldUID = 0;
            int sortReverseOrder = 0;
            try{
                sortFieldUID = items.get(0).dataset.sortFieldUID;
                sortReverseOrder = items.get(0).dataset.sortReverseOrder;
            }catch (Exception e){
                Log.e(TAG, "[ERROR] "+e.getMessage());
            }
            OField sortField = null;
            if (sortFieldUID!=0){
                sortField = MainStatic.dbHelper.getOFieldByUID(db, sortFieldUID);
            }
            sortItemsByField(sortField, sortReverseOrder, items);
        }
    }

    /**
     * Sorts by a String field of OItem whose name is property, read through reflection; a null
     * property sorts by ascending id. Values that parse as doubles are replaced by
     * Utils.decimalFormatLocaleUSSort text before the case-insensitive string comparison. If the
     * field does not exist or is not a String, the exception is caught and the list stays
     * unsorted, although some sortByValue entries may already be overwritten. Nulls go last, then
     * reverseOrder 1 flips the whole list: "b", null, "A" sorts to "A", "b", null and reverses to
     * null, "b", "A".
     */
    public static void sortByProperty(String property, int reverseOrder, ArrayList<OItem> items){
        if (property==null){
            Collections.sort(items, new Comparator<OItem>()
            {
                public int compare(OItem o1, OItem o2)
                {
                    if (o1.id > o2.id){
                        return 1;
                    }else if (o1.id < o2.id){
                        return -1;
                    }else{
                        return 0;
                    }
                }
            });
        }else{
            try {
                for (OItem item : items) {
                    Field field;
                    try {
                        field = item.getClass().getDeclaredField(property);
                        field.setAccessible(true);
                        String property_value = (String) field.get(item);
                        item.sortByValue = property_value;
                        try {
                            item.sortByValue = Utils.decimalFormatLocaleUSSort(Double.parseDouble(property_value));
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                }
                Collections.sort(items, new Comparator<OItem>() {
                    public int compare(OItem o1, OItem o2) {
                        if (o1.sortByValue == null) {
                            return o2.sortByValue == null ? 0 : 1;
                        }
                        if (o2.sortByValue == null) {
                            return -1;
                        }
                        return o1.sortByValue.compareToIgnoreCase(o2.sortByValue);
                    }
                });
                if (reverseOrder == 1) {
                    Collections.reverse(items);
                }
            }catch (Exception e){
                // NOP
            }
        }
    }
    /**
     * Sorts in place by the value each item holds for field, matched by uid in item.oFields. A
     * null field gives ascending id order, ignores reverseOrder and clears sortByFieldValue on
     * every item. Otherwise each value is rendered by getFieldStringValue with the multi-value
     * display separator, and numbers are rewritten by decimalFormatLocaleUSSort. Items missing the
     * field sort last, and then reverseOrder 1 flips the whole list.
     */
    public static void sortItemsByField(OField field, int reverseOrder, ArrayList<OItem> items){
        if (field==null){

            Collections.sort(items, new Comparator<OItem>()
            {
                public int compare(OItem o1, OItem o2)
                {
                    if (o1.id > o2.id){
                        return 1;
                    }else if (o1.id < o2.id){
                        return -1;
                    }else{
                        return 0;
                    }
                }
            });

            for (OItem item : items) {
                item.sortByFieldValue = null;
            }
        }else{
            for (OItem item : items) {
                // Reset first, so an item without the field compares as null instead of keeping a
                // value from an earlier sort.
                item.sortByFieldValue = null;
                // There is no break, so if two fields share the uid the last one sets the value.
                for (OField fieldTemp : item.oFields) {
                    if (fieldTemp.uid == field.uid) {
                        String fieldValue = fieldTemp.getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, 0, false);
                        item.sortByFieldValue = fieldValue;
                        try{
                            item.sortByFieldValue = Utils.decimalFormatLocaleUSSort(Double.parseDouble(fieldValue));
                        }catch (Exception e){
                            // NOP
                        }
                    }
                }
            }
            Collections.sort(items, new Comparator<OItem>()
            {
                public int compare(OItem o1, OItem o2)
                {
                    if (o1.sortByFieldValue == null){
                        return o2.sortByFieldValue == null ? 0 : 1;
                    }
                    if (o2.sortByFieldValue == null){
                        return -1;
                    }
                    return o1.sortByFieldValue.compareToIgnoreCase(o2.sortByFieldValue);
                }
            });
            if (reverseOrder==1){
                Collections.reverse(items);
            }
        }
    }

    /**
     * Returns OField.filterFieldValue results folded left to right, starting from true. "and"
     * combines with &&, "or" combines with ||, and any other coordinator leaves the running result
     * unchanged. With two "and" conditions the result is true only when both tests are true. An
     * empty list returns true. A condition whose field uid is absent from oFields makes the method
     * return false at once, whatever the earlier conditions gave.
     */
    public boolean isFilteredByFilterConditions(Context context, ArrayList<OFilterCondition> filterConditions) {

        boolean filteredOut = true;
        for (OFilterCondition filterCondition : filterConditions) {
            // find corresponding item.fields
            OField correspondingItemField = null;
            for (OField oField : oFields) {
                if (filterCondition.field.uid == oField.uid){
                    correspondingItemField = oField;
                }
            }

            if (correspondingItemField==null){
                return false;
            }

            // combine with the previous result; the test is skipped when it cannot change it
            switch (filterCondition.coordinator){
                case "and":
                    filteredOut = filteredOut && OField.filterFieldValue(filterCondition, correspondingItemField);
                    break;
                case "or":
                    filteredOut = filteredOut || OField.filterFieldValue(filterCondition, correspondingItemField);
                    break;
            }
        }
        return filteredOut;
    }

    /* constructor
     --------------------------------------------------------------------------------------------*/
    public OItem() {
        super();
    }

    @Override
    public int getType() {
        // The same fixed value is reported through IDao for every item.
        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public OItem(Parcel in){
        this.readFromParcel(in);
    }

    /**
     * Reads only uid and dataset, in the order writeToParcel writes them. Every other field keeps
     * its default, so oFields is null after unparceling.
     */
    private void readFromParcel(Parcel in) {
        this.uid = in.readLong();
        this.dataset = in.readParcelable(ODataset.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.uid);
        dest.writeParcelable(this.dataset, flags);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public OItem createFromParcel(Parcel in) {
            return new OItem(in);
        }

        @Override
        public OItem[] newArray(int size) {
            return new OItem[size];
        }
    };

}
