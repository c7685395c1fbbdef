/*
 * Maps one row of the fields_datasets table, which links a field id to a dataset id through its
 * key columns; toString shows both ids.
 */
package com.bravitra.data7.dao;

public class OFieldDataset {

    // Database stuff
    public static final String TABLE_NAME = "fields_datasets";
    public static final String COLUMN_KEY_FIELD_ID = "key_field_id";
    public static final String COLUMN_KEY_DATASET_ID = "key_dataset_id";

    private static final String TAG = OFieldDataset.class.getSimpleName();
    public long id; //database primary key
    public long keyFieldID;
    public long keyDatasetID;

    public OFieldDataset() {
        super();
    }

    @Override
    public String toString() {
        // Prints like OFieldDataset (4): "9", with the field id in brackets and the dataset id in
        // quotes.
        return getClass().getSimpleName() + " (" + keyFieldID + "): " + "\"" + keyDatasetID + "\"";
    }
    
}
