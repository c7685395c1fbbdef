/*
 * Holds a database id and a sort key, and sorts lists of such objects in place, either by id or by
 * a String field read through reflection.
 */
package com.bravitra.data7.dao;

import com.bravitra.data7.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OCommon {

    private static final String TAG = OCommon.class.getSimpleName();

    public long id;
    /**
     * Scratch key filled by sortByProperty for each item just before sorting; every call
     * overwrites it.
     */
    public String sortByValue; //for semisorted lists (formatted values)

    /**
     * Sort a list alphabetically by a property specification.
     * Numeric values are reformatted before comparing.
     *
     * @param fieldName  name of the property to sort, set field null for sorting by id
     * @param order      1 for descending order
     * @param resultList list
     */
    public static void sortByProperty(String fieldName, final int order, ArrayList<OCommon> resultList) {
        // With no field name the list is sorted by ascending id and order is ignored.
        if (fieldName == null) {
            Collections.sort(resultList, new Comparator<OCommon>() {
                @Override
                public int compare(OCommon s1, OCommon s2) {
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
                for (OCommon listItem : resultList) {
                    try {
                        // getDeclaredField looks only at fields declared on the item's own runtime
                        // class, so an inherited field, an unknown name or a non-String field
                        // (ClassCastException at the cast) ends in the outer catch and leaves the
                        // list unsorted.
                        Field f = listItem.getClass().getDeclaredField(fieldName); //NoSuchFieldException
                        f.setAccessible(true);
                        listItem.sortByValue = (String) f.get(listItem);
                        try {
                            // Strings that parse as a double are replaced by
                            // Utils.decimalFormatLocaleUSSort output; other strings keep their raw
                            // text.
                            double decimal = Double.parseDouble(listItem.sortByValue);
                            listItem.sortByValue = Utils.decimalFormatLocaleUSSort(decimal);
                        } catch (Exception e) {
                            //do nothing
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                }
                Collections.sort(resultList, new Comparator<OCommon>() {
                    @Override
                    public int compare(OCommon s1, OCommon s2) {
                        // Nulls sort after every non-null key and case is ignored: "b", null, "A"
                        // becomes "A", "b", null, and with order 1 the reverse gives null, "b",
                        // "A".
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
}
