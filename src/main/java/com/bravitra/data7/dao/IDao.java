package com.bravitra.data7.dao;

public interface IDao {

    // Type for usage in recyclerviews: DAO_TYPE_DATASET for ODataset, DAO_TYPE_ITEM for OItem
    int DAO_TYPE_DATASET = 0;
    int DAO_TYPE_ITEM = 1;

    /**
     * Each implementation returns one fixed DAO_TYPE_* value; ODataset always returns
     * DAO_TYPE_DATASET.
     */
    int getType();

    long getUID();

}
