package com.bravitra.data7.dao;

import android.graphics.drawable.Drawable;

/**
 * One choice of the field type picker (FieldDefinitionFragment builds one per field type). Plain
 * data holder, not parcelled.
 */
public class OFieldType {

    public int position;
    public Drawable image;
    public String type; //OField.FIELD_TYPE_*
    public String name;
    public String info;
    /**
     * true when the type has a settings dialog (textarea, year, checkbox, list, ...).
     */
    public boolean isSettings;

    public OFieldType() {
        super();
    }

}
