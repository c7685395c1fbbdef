/*
 * Models one option of a list-type field: uid is the key, name and info are display values, and
 * isEditOk is a flag kept only in memory. sortByProperty orders option lists by uid or by a String
 * field read through reflection, and the Parcelable members carry uid, name and info.
 */
package com.bravitra.data7.dao;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravitra.data7.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OEditFieldOptionsListItem implements Parcelable {

    private static final String TAG = "OListItem";
    public long uid; //key
    public String name; //value field
    public String info; //value info field
    /**
     * Not parcelled; the initializer still runs in the Parcel constructor, so an unparcelled
     * option has isEditOk true.
     */
    public boolean isEditOk = true;
    
    /**
     * Set only by sortByProperty, just before it sorts.
     */
    private String sortByValue; //for semisorted lists (formatted values)

    public OEditFieldOptionsListItem() {
        super();
    }

    public OEditFieldOptionsListItem(Parcel in) {
        readFromParcel(in);
    }

    public static void sortByProperty(String fieldName, final int order, ArrayList<OEditFieldOptionsListItem> resultList) {
        // A null field name sorts by ascending uid and ignores order: uids 7, 3, 5 become 3, 5, 7.
        if (fieldName == null) {
            Collections.sort(resultList, new Comparator<OEditFieldOptionsListItem>() {
                @Override
                public int compare(OEditFieldOptionsListItem s1, OEditFieldOptionsListItem s2) {
                    long v1 = s1.uid;
                    long v2 = s2.uid;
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
                for (OEditFieldOptionsListItem listItem : resultList) {
                    try {
                        // Usable names are name and info. uid or isEditOk fail the String cast and
                        // an unknown name throws NoSuchFieldException; in both cases the outer
                        // catch returns with the list unchanged.
                        Field f = listItem.getClass().getDeclaredField(fieldName); //NoSuchFieldException
                        f.setAccessible(true);
                        listItem.sortByValue = (String) f.get(listItem);
                        try {
                            // Numeric strings are swapped for Utils.decimalFormatLocaleUSSort
                            // output before comparing; text that fails to parse is kept.
                            double decimal = Double.parseDouble(listItem.sortByValue);
                            listItem.sortByValue = Utils.decimalFormatLocaleUSSort(decimal);
                        } catch (Exception e) {
                            //do nothing
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                }
                Collections.sort(resultList, new Comparator<OEditFieldOptionsListItem>() {
                    @Override
                    public int compare(OEditFieldOptionsListItem s1, OEditFieldOptionsListItem s2) {
                        // Ascending puts null keys last and ignores case, so "beta", null, "Alpha"
                        // sorts to "Alpha", "beta", null; order 1 then reverses it to null,
                        // "beta", "Alpha".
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

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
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

    public static final Creator CREATOR = new Creator() {
        public OEditFieldOptionsListItem createFromParcel(Parcel source) {
            return new OEditFieldOptionsListItem(source);
        }

        public OEditFieldOptionsListItem[] newArray(int size) {
            return new OEditFieldOptionsListItem[size];
        }
    };

    /**
     * Order must mirror writeToParcel: uid, name, info.
     */
    private void readFromParcel(Parcel in) {
        uid = in.readLong();
        name = in.readString();
        info = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeString(name);
        dest.writeString(info);
    }

}
