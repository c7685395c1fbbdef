/*
 * Persists user-defined datasets, their fields and their items in one SQLCipher-encrypted SQLite
 * file, and keeps their image files under the app's database-files directory. The shared tables
 * datasets, fields and fields_datasets describe the schema. Each dataset also owns a table
 * items_<uid>, whose columns are added and removed as fields are linked and unlinked. A
 * process-wide instance opens the database once in its constructor and keeps the handle in
 * sqlliteDatabase; nearly every public method passes that handle to a private overload, and
 * multi-step changes run in transactions so a thrown SQLiteException rolls them back together.
 * Reading items rebuilds fresh OField objects per item, fills their values from columns named
 * f<field uid>, and resolves link and autolink fields from linked datasets up to two levels deep.
 */
package com.bravitra.data7.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of SQLCipher's SQLiteOpenHelper, so onCreate and onUpgrade run when the file is first
 * opened through getWritableDatabase with the key; callers normally obtain it through getInstance
 * rather than the constructors.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    // Database Version
    public static final int DATABASE_VERSION = 1;
    // Database Name
    public static final String DATABASE_NAME = "data7.bin";

    // Database encryption password
    public static final String PASSWD1 = "lcelr(djdlf)";
    /**
     * PASSWD1 and PASSWD2 are joined with an underscore in openDB to form the key of the database
     * file; an existing file stays keyed with the joined value, so changing either constant means
     * it can no longer be opened by this helper.
     */
    public static final String PASSWD2 = "mcsuaptdsbuf,mrploaltappcl:";

    // Context and singleton instance
    public Context mContext = null;
    /**
     * Shared instance handed out by getInstance and replaced by forceInstance; it stays null when
     * both open attempts in getInstanceWithHook fail, so the next getInstance call tries again.
     */
    private static DBHelper sInstance;

    // Database instance
    private SQLiteDatabase sqlliteDatabase = null;

    /**
     * Status codes for objects read from the database; the readers here set DB_STATUS_PRESENT on
     * each OField they build from a row and on items read with field values.
     */
    public static final int DB_STATUS_INCONSISTENT     = -1;
    public static final int DB_STATUS_NOT_PRESENT      = 0;
    public static final int DB_STATUS_PRESENT          = 1;
    public static final int DB_STATUS_NOT_UP_TO_DATE   = 2;
    public static final int DB_STATUS_MISSING_FIELDS   = 99;

    /**
     * The superclass constructor only records name and version; initializeSQLCipher then loads the
     * native libraries and opens the file at once, so a wrong key or unreadable file surfaces as
     * an exception from this constructor, which getInstanceWithHook catches.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        initializeSQLCipher();
    }

    public DBHelper(Context context, SQLiteDatabaseHook sqLiteDatabaseHook) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, sqLiteDatabaseHook);
        mContext = context;
        initializeSQLCipher();
    }

    /**
     * Lazily builds the shared helper; synchronized so two threads cannot create two helpers. If
     * getInstanceWithHook returned null, sInstance stays null, null is returned, and the next call
     * repeats both open attempts.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (sInstance == null)
            sInstance = getInstanceWithHook(context);
        return sInstance;
    }

    /**
     * Builds a new helper and replaces the shared one whether or not one exists; the previous
     * helper is dropped without closeDB, and a null result from a failed open also replaces it.
     */
    public static synchronized DBHelper forceInstance(Context context) {
        sInstance = getInstanceWithHook(context);
        return sInstance;
    }

    private static DBHelper getInstanceWithHook(Context context) {
        DBHelper theReturn;
        try {
            theReturn = new DBHelper(context.getApplicationContext());
        } catch (Exception e) {
            try {
                // retry opening with a cipher migration hook
                SQLiteDatabaseHook sqLiteDatabaseHook = new SQLiteDatabaseHook() {
                    // Nothing has to run before the key is set.
                    public void preKey(SQLiteDatabase database) {}

                    public void postKey(SQLiteDatabase database) {
                        Cursor cursor = database.rawQuery("PRAGMA cipher_migrate", null);
                        if(cursor.getCount() == 1) {
                            cursor.moveToFirst();
                            // migration result is not checked
                            cursor.getString(0).equals("0");
                        }
                        cursor.close();
                    }
                };
                theReturn = new DBHelper(context.getApplicationContext(), sqLiteDatabaseHook);
            } catch (Exception ignored1) {
                theReturn = null;
            }
        }
        return theReturn;
    }

    /**
     * loadLibs has to run before any other SQLCipher call, so it comes before openDB; both
     * constructors go through here.
     */
    private void initializeSQLCipher() {
        SQLiteDatabase.loadLibs(mContext);
        openDB();
    }

    /**
     * Called by the helper only when the encrypted file has no schema yet; it creates just the
     * three shared tables, while each items_<uid> table is created later by insertODataset.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // id is the local row number, used by deleteODataset; uid is the key the rest of the
        // schema refers to, in fields_datasets.key_dataset_id, in the items_<uid> table name and
        // in the files directory <db files>/<uid>. last_update is filled with SQLite's UTC
        // CURRENT_TIMESTAMP on insert only, since no trigger is created for this table.
        db.execSQL("CREATE TABLE datasets (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "uid INTEGER, " +
                "last_update DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                "name TEXT, " +
                "image_uri TEXT, " +
                "params TEXT" +
                ")");
        
        // db_column_name names the column this field occupies in each items table it is linked to;
        // template 1 marks a field listed by getOFieldsTemplate, while template 0 rows are deleted
        // together with a dataset that is being removed.
        db.execSQL("CREATE TABLE fields (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "uid INTEGER, " +
                "db_column_name TEXT, " +
                "name TEXT, " +
                "template INTEGER, " +
                "type TEXT, " +
                "params TEXT" +
                ")");
        // Speeds up the lookups and joins on fields.uid done by getOFieldByUID,
        // getOFieldsByDataset and getOFieldByDatasetByName.
        db.execSQL("CREATE INDEX index_fields ON fields(uid)");

        // Many-to-many link between field uid and dataset uid, not the id columns; with no primary
        // key or unique constraint, the table itself does not keep pairs unique.
        db.execSQL("CREATE TABLE fields_datasets (" +
                "key_field_id INTEGER, " +
                "key_dataset_id INTEGER" +
                ")");
        
    }

    /**
     * Only logs: DATABASE_VERSION is 1, so no older schema exists to migrate, and raising the
     * version without adding steps here would leave the tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d(TAG, "DATABASE_VERSION=" + Integer.toString(DATABASE_VERSION));
        
    }

    /*
     * OPEN DB
     */
    private void openDB() {
        // Opens at most once per helper; the handle is shared by all methods, and this method is
        // reached only from the constructors, so it does not reopen after closeDB.
        if (sqlliteDatabase == null) {
            // getWritableDatabase with a password is SQLCipher's overload; the key is PASSWD1, an
            // underscore and PASSWD2, and opening a new file triggers onCreate.
            sqlliteDatabase = this.getWritableDatabase(PASSWD1 + "_" + PASSWD2);
        }
    }

    /*
     * CLOSE DB
     */
    public void closeDB() {
        // Closes and clears the shared handle; because openDB runs only from the constructors,
        // this helper cannot open the file again, and resetDB relies on this close before deleting
        // the file.
        sqlliteDatabase.close();
        sqlliteDatabase = null;
    }


    /*
     *
     * =============== DATASETS ===============
     *
     */
    public boolean insertODataset(ODataset dataset) {
        // Creates a dataset in four steps under one transaction: the datasets row, the items_<uid>
        // table, the default name field (which also adds its column and saves params), and the
        // last_update trigger. The table has to exist before the name field is linked, since
        // linking runs ALTER TABLE on it. A thrown SQLiteException rolls all four back and returns
        // false. dataset.uid must already be set, as nothing here assigns it.
        boolean bReturn = true;

        SQLiteDatabase db = sqlliteDatabase;

        db.beginTransaction();
        try {
            
            ContentValues values1 = new ContentValues();
            values1.put("uid", dataset.uid);
            values1.put("name", dataset.name);
            values1.put("image_uri", dataset.imageUri);
            // params is written only when present, so a dataset without params stores NULL and is
            // read back with an empty JSON object.
            if (dataset.params != null) {
                values1.put("params", dataset.params.toString());
            }
            db.insert("datasets", null, values1);

            // Items tables are named from the dataset uid, e.g. uid 42 gives items_42; every
            // method that touches items rebuilds the name the same way.
            String tableName = "items_" + dataset.uid;

            createItemsTable(db, tableName);

            createDatasetBasicFields(db, dataset);

            createItemsTriggers(db, tableName);

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            bReturn = false;
        } finally {
            db.endTransaction();
        }

        return bReturn;
    }

    /**
     * Holds the five base columns each items table starts with; field columns are appended later
     * by ALTER TABLE. unlinkFieldFromDataset also uses this for its _COPY table, and its
     * positional INSERT ... SELECT depends on these five coming first in this order.
     */
    private void createItemsTable(SQLiteDatabase db, String tableName) throws SQLiteException {
        db.execSQL("CREATE TABLE " + tableName + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "uid INTEGER, " +
                "last_update DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
                "lock INTEGER, " +
                "params TEXT" +
                ")");
    }
    
    /**
     * Gives a new dataset its first field: a text field named from a string resource, made
     * optional, stored, linked (adding its column and its uid to params.params.item_layout) and
     * then chosen as list title. The title is set after linking, so the dataset has to be saved a
     * second time at the end; linkFieldToDataset already saved it once with the layout change.
     */
    private void createDatasetBasicFields(SQLiteDatabase db, ODataset dataset) throws SQLiteException {
        
        //   1. Create basic "name" field definition
        //   [a] create the field
        final OField fieldName = OField.createNewOField(dataset, mContext.getResources().getString(R.string.m_name), "text");
        // These are the same two OField calls the readers make on loaded fields, applied here to
        // the new field before it is stored.
        OField.updateOFieldPropertiesFromParams(null, fieldName);
        OField.updateOFieldRendererLayoutValues(mContext, fieldName);

        //   [b] set field not mandatory
        try {
            // If the field params have no nested params object the JSONException is swallowed and
            // the flag is left as createNewOField set it.
            fieldName.params.getJSONObject("params").put("mandatory", false);
        } catch (JSONException e) {
        }

        //   [c] add field in fields table
        insertFieldDefinition(db, fieldName);

        //   2. Link field to dataset
        //      (fields_datasets record, items table column, item_layout entry)
        linkFieldToDataset(db, fieldName);
        
        //   3. Use the field as list title
        try {
            // Stores the field uid, not its id, under params.params.list_fields.field_title;
            // updateODatasetLocalData reads it back into rendererTitleFieldUID. A missing
            // list_fields object only skips this step.
            dataset.params.getJSONObject("params").getJSONObject("list_fields").put("field_title", fieldName.uid);
        } catch (JSONException e) {
        }

        //   4. Update dataset
        updateODataset(db, dataset);
    }

    /**
     * Keeps last_update current on edits: after each row update where lock is unchanged, that
     * row's last_update is set to CURRENT_TIMESTAMP. An update that flips lock, as
     * itemsLockByDataset does, leaves the timestamp alone. The trigger's own UPDATE keeps lock
     * equal, but SQLite does not fire triggers recursively unless recursive_triggers is switched
     * on, so it does not loop.
     */
    private void createItemsTriggers(SQLiteDatabase db, String tableName) throws SQLiteException {
        db.execSQL("CREATE TRIGGER " + tableName + "_trigger_last_update " +
                " AFTER UPDATE ON " + tableName +
                " FOR EACH ROW " +
                " WHEN old.lock = new.lock " +
                " BEGIN " +
                "  UPDATE " + tableName +
                "  SET last_update = CURRENT_TIMESTAMP" +
                "  WHERE id = new.id; " +
                " END");
    }
     
    /**
     * Saves name, image_uri and params of the datasets row matched by uid, not id, and returns
     * whether any row matched. A null params leaves the stored params unchanged, because the key
     * is then absent from the ContentValues. The dataset object itself is changed when a pending
     * image is stored.
     */
    private boolean updateODataset(SQLiteDatabase db, ODataset dataset) throws SQLiteException {
        boolean bReturn = true;

        ContentValues values = new ContentValues();
        values.put("name", dataset.name);
        // A value starting with new_ marks a pending image: the text after the first underscore
        // names the previous image file, and imageUri_Uri points at the new content. Example:
        // new_dX.jpg removes <db files>/<uid>/dX.jpg, copies the content to <db
        // files>/<uid>/d<uuid>.jpg and stores d<uuid>.jpg in image_uri.
        if ((dataset.imageUri != null) && (dataset.imageUri.startsWith("new_"))) {
            String datasetDirPath = Utils.getDirInternalAppDBFiles(mContext) + File.separator + Long.toString(dataset.uid);
            int indexOf_ = dataset.imageUri.indexOf("_");
            String oldImageUri = dataset.imageUri.substring(indexOf_ + 1);
            String newImageUri = "d" + Utils.createUUID() + ".jpg";
            String oldFilePath = datasetDirPath + File.separator + oldImageUri;
            // (delete old file)
            File oldFile = new File(oldFilePath);
            // The old file is removed before the copy is tried, so a failed copy leaves the
            // dataset with no image file.
            if (oldFile.exists()) {
                oldFile.delete();
            }
            String newFilePath = datasetDirPath + File.separator + newImageUri;
            if (Utils.createFileFromUri(mContext, dataset.imageUri_Uri, newFilePath)) {
                dataset.imageUri = newImageUri;
            } else {
                // On a failed copy both image fields are cleared, so image_uri is stored as NULL
                // instead of the new_ marker.
                dataset.imageUri = null;
                dataset.imageUri_Uri = null;
            }
        }
        values.put("image_uri", dataset.imageUri);
        if (dataset.params != null) {
            values.put("params", dataset.params.toString());
        }

        // db.update returns the number of rows changed; 0 means no datasets row has this uid.
        if (db.update("datasets", values, "uid = ? ",
                new String[]{Long.toString(dataset.uid)}) > 0) {
            bReturn = true;
        } else {
            bReturn = false;
        }

        return bReturn;
    }
     
    /**
     * Runs without a transaction or catch, so an SQLiteException from the update reaches the
     * caller.
     */
    public boolean updateODataset(ODataset dataset) {
        return updateODataset(sqlliteDatabase, dataset);
    }

    public boolean cleanODataset(ODataset dataset) {
        // Deletes each unlocked item of the dataset with its image files, in one transaction.
        // Items are read with full field values (depth 0, so linked datasets are read too) because
        // deleteOItem takes the file names from each item's fields. Rows come back on rollback,
        // but deleted files do not.
        boolean bReturn = true;

        SQLiteDatabase db = sqlliteDatabase;
        db.beginTransaction();
        try {
            ArrayList<OItem> items = getOItemsWithFieldsValuesByDataset(db, dataset, 0);
            for (OItem item:items) {
                // Only items whose lock is 0 are removed; any other value keeps the item.
                if (item.itemLock == 0) {
                    deleteOItem(db, item);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            bReturn = false;
        } finally {
            db.endTransaction();
        }

        return bReturn;
    }

    public boolean deleteODataset(ODataset dataset) {
        // Removes a dataset with its own fields, its links, its items table and trigger, its files
        // directory and finally its datasets row matched by id. All database steps share one
        // transaction; the directory is deleted from disk before the commit, so a later failure
        // restores rows but not files.
        boolean bReturn = true;

        SQLiteDatabase db = sqlliteDatabase;
        db.beginTransaction();
        try {
          
            // A global field (template 1) stays for the other datasets that link it.
            ArrayList<OField> fields = getOFieldsByDataset(db, dataset);
            // Field rows are deleted by id; template 1 fields keep their row, and only this
            // dataset's links to them go away below.
            for (OField field:fields) {
                if (field.template == 0) {
                    db.delete("fields", "id = ? ",
                            new String[]{Long.toString(field.id)});
                }
            }
            // Links are keyed by dataset uid, so this drops each field link of the dataset,
            // including links to template fields.
            db.delete("fields_datasets", "key_dataset_id = ? ",
                    new String[]{Long.toString(dataset.uid)});

            String tableName = "items_" + dataset.uid;
            // Drops the trigger and the table; this throws if the trigger is missing, which rolls
            // back the whole deletion.
            deleteItemsTable(db, tableName);

            // (delete also all files)
            String datasetDirPath = Utils.getDirInternalAppDBFiles(mContext) + File.separator + Long.toString(dataset.uid);
            // Files live in <db files>/<dataset uid>, with a subdirectory per file field, so one
            // recursive delete removes both the dataset image and item images.
            File oldFile = new File(datasetDirPath);
            if (oldFile.exists() && oldFile.isDirectory()) {
                Utils.fileDeleteRecursive(oldFile);
            }

            db.delete("datasets", "id = ? ", new String[]{Long.toString(dataset.id)});
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            bReturn = false;
        } finally {
            db.endTransaction();
        }

        return bReturn;
    }

    private void deleteItemsTable(SQLiteDatabase db, String tableName) throws SQLiteException {
        // The trigger is dropped by name before the table; DROP TRIGGER without IF EXISTS throws
        // SQLiteException when it is absent, which lets a calling transaction roll back.
        db.execSQL("DROP TRIGGER " + tableName + "_trigger_last_update");
        db.execSQL("DROP TABLE " + tableName);
    }

    public long getDatasetTotalItems(ODataset dataset) {
        return getDatasetTotalItems(sqlliteDatabase, dataset);
    }
    
    /**
     * COUNT(*) returns exactly one row, so the single-value read in longForQuery has a value to
     * return; a missing items table makes compileStatement throw instead.
     */
    private long getDatasetTotalItems(SQLiteDatabase db, ODataset dataset) throws SQLiteException {
        String tableName = "items_" + dataset.uid;

        long lReturn = 0;

        String sQuery = "SELECT COUNT(*) FROM " + tableName;
        lReturn = longForQuery(db, sQuery, null);

        return lReturn;
    }

    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        // Binds from the last argument to the first; positions are 1-based, so position i takes
        // selectionArgs[i - 1]. Example: {"%a%"} binds position 1. The statement is closed in
        // finally even when the query throws.
        SQLiteStatement prog = db.compileStatement(query);
        try {
            if (selectionArgs != null) {
                for (int i = selectionArgs.length; i != 0; i--) {
                    prog.bindString(i, selectionArgs[i - 1]);
                }
            }
            // Reads the first column of the first result row, which suits aggregate queries such
            // as COUNT that produce one row.
            long value = prog.simpleQueryForLong();
            return value;
        } finally {
            prog.close();
        }
    }

    public String getDatasetItemLastUpdate(ODataset dataset) {
        return getDatasetItemLastUpdate(sqlliteDatabase, dataset);
    }
    
    /**
     * last_update values are SQLite CURRENT_TIMESTAMP strings in UTC, formatted YYYY-MM-DD
     * HH:MM:SS, so MAX over the text picks the latest edit; on an empty table MAX yields a single
     * NULL row.
     */
    private String getDatasetItemLastUpdate(SQLiteDatabase db, ODataset dataset) throws SQLiteException {
        String tableName = "items_" + dataset.uid;

        String sValue = null;

        String sQuery = "SELECT MAX(last_update) FROM " + tableName;
        sValue = stringForQuery(db, sQuery, null);

        return sValue;
    }

    /**
     * Same binding and closing as longForQuery, reading the single value as text.
     */
    public static String stringForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        SQLiteStatement prog = db.compileStatement(query);
        try {
            if (selectionArgs != null) {
                for (int i = selectionArgs.length; i != 0; i--) {
                    prog.bindString(i, selectionArgs[i - 1]);
                }
            }
            String value = prog.simpleQueryForString();
            return value;
        } finally {
            prog.close();
        }
    }
    
    /**
     * Returns the first dataset row with this uid, or null when none matches; building it also
     * runs the count and latest-edit queries on its items table through getODatasetFromDBRes.
     */
    private ODataset getODatasetByUID(SQLiteDatabase db, long uid) throws SQLiteException {
        ODataset dataset = null;

        String selectQuery = "SELECT * FROM datasets WHERE uid = ?";

        Cursor c = db.rawQuery(selectQuery, new String[] {Long.toString(uid)});

        c.moveToFirst();
        if (!(c == null || c.isAfterLast())) {
            dataset = getODatasetFromDBRes(db, c);
        }

        c.close();

        return dataset;
    }

    public ODataset getODatasetByUID(long uid) {
        return getODatasetByUID(sqlliteDatabase, uid);
    }
    
    /**
     * Matches the exact stored name; SQLite compares TEXT with = case-sensitively by default, and
     * with several datasets of the same name the first row the query returns is used.
     */
    private ODataset getODatasetByName(SQLiteDatabase db, String name) throws SQLiteException {
        ODataset dataset = null;

        String selectQuery = "SELECT * FROM datasets WHERE name = ?";

        Cursor c = db.rawQuery(selectQuery,new String[]{name});

        c.moveToFirst();
        if (!(c == null || c.isAfterLast())) {
            dataset = getODatasetFromDBRes(db, c);
        }

        c.close();

        return dataset;
    }

    public ODataset getODatasetByName(String name) {
        return getODatasetByName(sqlliteDatabase, name);
    }
    
    /**
     * Returns all datasets, or an empty list on an empty table; each one costs two extra queries
     * on its items table, so a dataset whose items table is missing makes this throw.
     */
    public ArrayList<ODataset> getODatasets(){
        ArrayList<ODataset> datasets = new ArrayList<>();
        
        SQLiteDatabase db = sqlliteDatabase;
        
        String selectQuery = "SELECT * FROM datasets";
        
        Cursor c = db.rawQuery(selectQuery, null);
        
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ODataset dataset = getODatasetFromDBRes(db, c);
            datasets.add(dataset);
            c.moveToNext();
        }

        c.close();
        
        return datasets;
    }
    
    /**
     * Maps the row at the cursor's current position without moving it; callers advance the cursor.
     * params that are NULL or not valid JSON become an empty object, so later lookups in it raise
     * JSONException, which the callers catch, rather than NullPointerException.
     */
    private ODataset getODatasetFromDBRes(SQLiteDatabase db, Cursor c) throws SQLiteException {
        ODataset dataset = null;
        
        if (c != null && !c.isAfterLast()) {
            dataset = new ODataset();
            dataset.id = c.getInt(c.getColumnIndex("id"));
            dataset.uid = c.getLong(c.getColumnIndex("uid"));
            dataset.lastUpdate = c.getString(c.getColumnIndex("last_update"));
            dataset.name = c.getString(c.getColumnIndex("name"));
            dataset.imageUri = c.getString(c.getColumnIndex("image_uri"));
            
            String params_str = c.getString(c.getColumnIndex("params"));
            JSONObject params = new JSONObject();
            if (params_str != null) {
                JSONObject jso = null;
                try {
                    jso = new JSONObject(params_str);
                } catch (JSONException e) {
                }
                if (jso != null) {
                    params = jso;
                }
            }
            dataset.params = params;

            updateODatasetLocalData(db, dataset);
        }
         
        return dataset;
    }

    /**
     * Fills the values derived from the row: display dates, item count and its label, the newest
     * item edit, and the list settings read from params.params.
     */
    private void updateODatasetLocalData(SQLiteDatabase db, ODataset dataset) throws SQLiteException {
        dataset.lastUpdateDisplay = Utils.getStringLocalDateTimeFromUTCTimestamp(dataset.lastUpdate, Globals.DATE_FORMAT_FULL);
            
        dataset.totalItems = getDatasetTotalItems(db, dataset);
        // Label by count: 0 gives the m_empty string, 1 gives "1 " plus m_item, 5 gives "5 " plus
        // m_items.
        if (dataset.totalItems > 1) {
            dataset.totalItemsForDisplay = Long.toString(dataset.totalItems) + " " + mContext.getString(R.string.m_items);
        } else if (dataset.totalItems == 1) {
            dataset.totalItemsForDisplay = Long.toString(dataset.totalItems) + " " + mContext.getString(R.string.m_item);
        } else {
            dataset.totalItemsForDisplay = mContext.getString(R.string.m_empty);
        }

        // Null when the items table is empty; the display conversion then receives a null
        // timestamp.
        dataset.itemLastUpdate = getDatasetItemLastUpdate(db, dataset);
        dataset.itemLastUpdateDisplay = Utils.getStringLocalDateTimeFromUTCTimestamp(dataset.itemLastUpdate, Globals.DATE_FORMAT_FULL);

        // Each setting has its own try, so a missing key, e.g. list_fields without field_info,
        // leaves only that property at its prior value while the others are still read.
        try {
            dataset.rendererTitleFieldUID = dataset.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_title");
        } catch (JSONException e) {
        }

        try {
            dataset.rendererInfoFieldUID = dataset.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_info");
        } catch (JSONException e) {
        }

        try {
            dataset.rendererImageFieldUID = dataset.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_icon");
        } catch (JSONException e) {
        }

        try {
            dataset.sortFieldUID = dataset.params.getJSONObject("params").getJSONObject("list_sort").getLong("sort_field_uid");
        } catch (JSONException e) {
        }
        try {
            dataset.sortReverseOrder = dataset.params.getJSONObject("params").getJSONObject("list_sort").getInt("sort_reverse_order");
        } catch (JSONException e) {
        }
        try {
            dataset.layoutType = dataset.params.getJSONObject("params").getJSONObject("list_layout").getInt("layout_type");
        } catch (JSONException e) {
        }
        try {
            dataset.layoutAlphabet = dataset.params.getJSONObject("params").getJSONObject("list_layout").getBoolean("layout_alphabet");
        } catch (JSONException e) {
        }
    }
    
    /**
     * Sets lock on all items of a dataset. Example: isLocked true runs UPDATE items_7 SET lock = 1
     * WHERE lock != 1. Rows already at the target are skipped, and rows with NULL lock match
     * nothing, since NULL != 1 is not true. Because lock changes on each updated row, the
     * last_update trigger leaves their timestamps alone.
     */
    private void itemsLockByDataset(SQLiteDatabase db, ODataset dataset, boolean isLocked) throws SQLiteException {
        String tableName = "items_" + dataset.uid;

        String sSql = "UPDATE " + tableName +
                        " SET lock = " + ((isLocked)? "1" : "0") +
                        " WHERE lock != " + ((isLocked)? "1" : "0");
        
        db.execSQL(sSql);
    }

    /**
     * No transaction or catch; errors reach the caller.
     */
    public void itemsLockByDataset(ODataset dataset, boolean isLocked) {
        itemsLockByDataset(sqlliteDatabase, dataset, isLocked);
    }


    /*
     *     =============== FIELDS ===============
     */

    private ArrayList<OField> getOFieldsByDataset(SQLiteDatabase db, ODataset dataset) throws SQLiteException {
        // Loads the fields linked to the dataset by joining on field uid, attaches the dataset to
        // each, and then orders them by params.params.item_layout. SQLite errors during the query
        // are swallowed and yield the fields read so far.
        ArrayList<OField> fields = new ArrayList<>();

        try {
            String selectQuery = "SELECT * FROM fields" +
                    " INNER JOIN fields_datasets ON fields.uid=fields_datasets.key_field_id" +
                    " WHERE fields_datasets.key_dataset_id=" + Long.toString(dataset.uid);

            Cursor c = db.rawQuery(selectQuery, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                OField oField = getOFieldFromDBRes(db, c);
                oField.dataset = dataset;
                OField.updateOFieldPropertiesFromParams(null, oField);
                OField.updateOFieldRendererLayoutValues(mContext, oField);
                fields.add(oField);

                c.moveToNext();
            }

            c.close();
        } catch (SQLiteException e) {
        }

        // order fields as defined by the dataset item layout
        try {
            // Reordering keeps only fields whose uid is in item_layout, in layout order. Example:
            // linked fields 10, 20, 30 with layout [30, 10] give [30, 10], and field 20 is left
            // out. If the layout is empty or none of its uids match, join order is kept. A uid
            // listed twice yields the same OField twice.
            JSONArray fields_json = dataset.params.getJSONObject("params").getJSONArray("item_layout");
            if (fields_json.length() != 0) {
                ArrayList<OField> fields_ordered = new ArrayList<>();
                HashMap<Long, OField> hmFields = new HashMap<>();
                for (OField field: fields) {
                    hmFields.put(field.uid, field);
                }
                for (int i = 0; i < fields_json.length(); i++) {
                    OField field = hmFields.get(fields_json.getLong(i));
                    if (field != null) {
                        fields_ordered.add(field);
                    }
                }
                if (fields_ordered.size() > 0) {
                    fields = fields_ordered;
                }
            }
        } catch (JSONException e) {
        }

        return fields;
    }

    public ArrayList<OField> getOFieldsByDataset(ODataset dataset) {
        ArrayList<OField> fields = new ArrayList<>();

        SQLiteDatabase db1 = sqlliteDatabase;

        fields = getOFieldsByDataset(db1, dataset);

        return fields;
    }

    /**
     * Lists each template field in id order, which is creation order for the AUTOINCREMENT key;
     * the dataset of these fields is left unset.
     */
    private ArrayList<OField> getOFieldsTemplate(SQLiteDatabase db) {
        ArrayList<OField> fields = new ArrayList<>();

        try {
            String selectQuery = "SELECT * FROM fields" +
                    " WHERE template=1 ORDER BY id";

            Cursor c = db.rawQuery(selectQuery, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                OField oField = getOFieldFromDBRes(db, c);
                OField.updateOFieldPropertiesFromParams(null, oField);
                OField.updateOFieldRendererLayoutValues(mContext, oField);
                fields.add(oField);

                c.moveToNext();
            }

            c.close();
        } catch (SQLiteException e) {
        }
        
        return fields;
    }
    
    public ArrayList<OField> getOFieldsTemplate() {
        ArrayList<OField> fields = new ArrayList<>();

        SQLiteDatabase db1 = sqlliteDatabase;

        fields = getOFieldsTemplate(db1);

        return fields;
    }
    
    /**
     * Returns one OField per link row of the template, each read again from fields and given the
     * dataset of that link, so removeFieldTemplate can unlink the template from each dataset in
     * turn. SQLite errors end the scan and return what was built so far.
     */
    private ArrayList<OField> getOFieldsTemplateByUID(SQLiteDatabase db, OField fieldTemplate) throws SQLiteException {
        ArrayList<OField> fields = new ArrayList<>();

        try {
            String selectQuery = "SELECT * FROM fields_datasets" +
                    " WHERE key_field_id=" + Long.toString(fieldTemplate.uid);

            Cursor c = db.rawQuery(selectQuery, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                OField oField = getOFieldByUID(db, c.getLong(c.getColumnIndex("key_field_id")));
                oField.dataset = getODatasetByUID(db, c.getLong(c.getColumnIndex("key_dataset_id")));
                OField.updateOFieldPropertiesFromParams(null, oField);
                OField.updateOFieldRendererLayoutValues(mContext, oField);
                fields.add(oField);

                c.moveToNext();
            }

            c.close();
        } catch (SQLiteException e) {
        }

        return fields;
    }

    /**
     * Reads the first fields row with this uid; the returned field has no dataset set, unlike
     * those from getOFieldsByDataset.
     */
    public OField getOFieldByUID(SQLiteDatabase db, long uid) throws SQLiteException {
        OField oField = null;
        
        String selectQuery = "SELECT * FROM fields WHERE uid = ?";

        Cursor c = db.rawQuery(selectQuery, new String[] {Long.toString(uid)});

        c.moveToFirst();
        oField = getOFieldFromDBRes(db, c);

        c.close();

        OField.updateOFieldPropertiesFromParams(null, oField);
        OField.updateOFieldRendererLayoutValues(mContext, oField);

        return oField;
    }
    
    public OField getOFieldByUID(long uid) {
        return getOFieldByUID(sqlliteDatabase, uid);
    }

    /**
     * Finds a field by exact name among the fields linked to one dataset, binding both values; the
     * first matching row wins and the result has no dataset attached.
     */
    private OField getOFieldByDatasetByName(SQLiteDatabase db, ODataset dataset, String name) throws SQLiteException {
        OField oField = null;

        String selectQuery = "SELECT * FROM fields" +
                " INNER JOIN fields_datasets ON fields.uid=fields_datasets.key_field_id" +
                " WHERE fields_datasets.key_dataset_id=?" +
                " AND fields.name = ?";

        Cursor c = db.rawQuery(selectQuery, new String[] {Long.toString(dataset.uid), name});

        c.moveToFirst();
        oField = getOFieldFromDBRes(db, c);

        c.close();

        OField.updateOFieldPropertiesFromParams(null, oField);
        OField.updateOFieldRendererLayoutValues(mContext, oField);

        return oField;
    }

    public OField getOFieldByDatasetByName(ODataset dataset, String name) {
        return getOFieldByDatasetByName(sqlliteDatabase, dataset, name);
    }

    /**
     * Counts, over all datasets linked to the given field, the items whose column for that field
     * contains value as a substring, and sums them. Each dataset is loaded with its fields to
     * check the link, so each dataset costs several queries.
     */
    public long getTotalFieldValueOcuurencesByValueUID(OField fieldTemplate, String value) {
        long lReturn = 0;

        ArrayList<ODataset> datasets = getODatasets();
        for (ODataset dataset: datasets) {
            ArrayList<OField> fields = getOFieldsByDataset(dataset);
            for (OField field: fields) {
                if (field.uid == fieldTemplate.uid) {
                    SQLiteDatabase db1 = sqlliteDatabase;
                    // Each matching field in the list adds one count, so a uid appearing twice in
                    // a dataset's item_layout is counted twice.
                    lReturn += getTotalFieldValueOcuurencesByValueUID(db1, dataset, fieldTemplate, value);
                }
            }
        }

        return lReturn;
    }

    private long getTotalFieldValueOcuurencesByValueUID(SQLiteDatabase db, ODataset dataset, OField fieldTemplate, String value) throws SQLiteException {
        String tableName = "items_" + dataset.uid;

        long lReturn = 0;

        // The column comes from fieldTemplate.dbColumnName, which works because linkFieldToDataset
        // adds the column under that same name in each dataset. LIKE with %value% matches
        // substrings and, for ASCII, ignores case by default; % or _ inside value act as
        // wildcards. Example: value 12 matches 12, 112 and a multi-value string holding 12.
        String sQuery = "SELECT COUNT(*) FROM " + tableName +
                " WHERE " + fieldTemplate.dbColumnName +
                " LIKE ?";
        lReturn = longForQuery(db, sQuery, new String[]{"%" + value + "%"});

        return lReturn;
    }

    /**
     * Each listed type maps to TEXT, so numbers, dates and flags are stored as text; any other
     * type yields an empty string, giving ADD COLUMN a column with no declared type. A null
     * fieldType throws NullPointerException from the switch.
     */
    public static String getSqlType(String fieldType) {
        String dbColumnType = "";
        switch (fieldType) {
            case "text":
            case "year":
            case "textarea":
            case "numeric":
            case "numops":
            case "date":
            case "checkbox":
            case "rating":
            case "link":
            case "autolink":
            case "image_uri":
            case "list":
            case "list_multi":
                dbColumnType = "TEXT";
                break;
        }
        return dbColumnType;
    }

    /**
     * Inserts the field row; db.insert reports failure by returning -1, which becomes false here
     * rather than an exception. params is stored only when non-null.
     */
    private boolean insertFieldDefinition(SQLiteDatabase db, OField fieldDefinition) throws SQLiteException {
        boolean bReturn = true;

        ContentValues values = new ContentValues();
        values.put("uid", fieldDefinition.uid);
        values.put("db_column_name", fieldDefinition.dbColumnName);
        values.put("name", fieldDefinition.name);
        values.put("template", fieldDefinition.template);
        values.put("type", fieldDefinition.type);
        if (fieldDefinition.params !=  null) {
            values.put("params", fieldDefinition.params.toString());
        }

        if (db.insert("fields", null, values) != -1) {
            bReturn = true;
        } else {
            bReturn = false;
        }

        return bReturn;
    }

    /**
     * Links a field to its dataset with three changes in one transaction: the fields_datasets row,
     * a new column in items_<dataset uid>, and the field uid appended to
     * params.params.item_layout, saved through updateODataset. oField.dataset must be set. Linking
     * the same field twice fails at ADD COLUMN because the column already exists, which rolls back
     * the link row as well.
     */
    private boolean linkFieldToDataset(SQLiteDatabase db, OField oField) throws SQLiteException {
        boolean bReturn = true;

        // When called inside an enclosing transaction, this begin and end pair nests into it, and
        // ending without success makes the enclosing transaction roll back when it ends.
        db.beginTransaction();
        try {
            ContentValues values1 = new ContentValues();
            values1.put("key_field_id", oField.uid);
            values1.put("key_dataset_id", oField.dataset.uid);
            db.insert("fields_datasets", null, values1);

            String tableName = "items_" + oField.dataset.uid;

            // The column takes dbColumnName, while item readers and the unlink copy address it as
            // f plus the field uid (uid 123 gives f123), so dbColumnName must follow that form for
            // values to be read back.
            db.execSQL("ALTER TABLE " + tableName +
                     " ADD COLUMN " + oField.dbColumnName + " " + getSqlType(oField.type));

            try {
                oField.dataset.params.getJSONObject("params").getJSONArray("item_layout").put(oField.uid);
            } catch (JSONException e) {
            }
            
            // Also stores any pending new_ image of the dataset, as updateODataset does on each
            // save.
            updateODataset(db, oField.dataset);

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            bReturn = false;
        } finally {
            db.endTransaction();
        }

        return bReturn;
    }
    
    public boolean linkFieldToDataset(OField oField) {
        return linkFieldToDataset(sqlliteDatabase, oField);
    }
    
    /**
     * Stores only the field row, with no link, column or layout entry; the field becomes usable in
     * a dataset through linkFieldToDataset.
     */
    public boolean createNewTemplateField(OField oField) {
        return insertFieldDefinition(sqlliteDatabase, oField);
    }

    /**
     * Turns the rethrown SQLiteException into false.
     */
    public boolean createNewDatasetField(OField oField) {
        boolean bReturn = false;

        try {
            bReturn = createNewDatasetField(sqlliteDatabase, oField);
        } catch (SQLiteException e) {
        }

        return bReturn;
    }
    
    /**
     * Inserts and links in one transaction; either step failing throws, so a stored field without
     * a column, or a column without a field row, is rolled back. The exception is rethrown after
     * endTransaction runs.
     */
    private boolean createNewDatasetField(SQLiteDatabase db, OField oField) throws SQLiteException {
        boolean bReturn = false;

        db.beginTransaction();
        try {
            if (insertFieldDefinition(db, oField)) {
                if (linkFieldToDataset(db, oField)) {
                } else {
                    throw new SQLiteException("Could not link Field " + oField.name + " to Dataset " + oField.dataset.name);
                }
            } else {
                throw new SQLiteException("Could not insert Field " + oField.name);
            }

            db.setTransactionSuccessful();
            bReturn = true;
        } catch (SQLiteException e) {
            throw e;
        } finally {
            db.endTransaction();
        }

        return bReturn;
    }
    
    /**
     * Creates each field in its own transaction, so a failure leaves the fields before it in
     * place; returns false if any one failed but keeps going.
     */
    public boolean insertFields(ArrayList<OField> oFields) {
        boolean bReturn = true;
    
        SQLiteDatabase db = sqlliteDatabase;
        
        boolean bReturned;
        
        for (OField oField:oFields) {
            bReturned = createNewDatasetField(oField);
            if (!bReturned) {
                bReturn = false;
            }
        }
        
        return bReturn;
    }

    /**
     * Removes a field's column by rebuilding the items table: build items_<uid>_COPY with the
     * remaining columns, copy the rows, delete the field's files, drop the original, rename the
     * copy and recreate the trigger. Then it clears list settings that pointed at the field,
     * removes it from item_layout, saves the dataset and deletes the link row. Failures are thrown
     * as SQLiteException, so callers run it inside a transaction to undo the rebuild.
     */
    private boolean unlinkFieldFromDataset(SQLiteDatabase db, OField oField) throws SQLiteException {
        boolean bReturn = false;

        // (1) create temp items_uid_COPY table
        String tableName_COPY = "items_" + oField.dataset.uid + "_COPY";
        
        createItemsTable(db, tableName_COPY);

        // (2) build created fields
        ArrayList<OField> fields_oFields_all = getOFieldsByDataset(db, oField.dataset);
        ArrayList<OField> fields_oFields = new ArrayList<>();
        // Each linked field except the one being removed, in the order getOFieldsByDataset gives.
        for (OField oField_Duplicate:fields_oFields_all) {
            if (oField_Duplicate.uid == oField.uid) {
            } else {
                fields_oFields.add(oField_Duplicate);
            }
        }
        // Columns are appended in the same order the copy's SELECT list uses below.
        for (OField oField_Duplicate:fields_oFields) {
            db.execSQL("ALTER TABLE " + tableName_COPY +
                    " ADD COLUMN " + oField_Duplicate.dbColumnName + " " + getSqlType(oField_Duplicate.type));
        }

        // (3) copy indexed data
        String copy_sSQL = "INSERT INTO " + tableName_COPY + " SELECT ";

        // INSERT INTO ... SELECT without a column list fills the copy by position, so this list
        // must match the copy's layout: the five base columns, then the remaining fields in the
        // loop order above. Example: fields f10, f20, f30 with 20 removed gives "id", "uid",
        // "last_update", "lock", "params", "f10", "f30".
        String inserted_fields_dbColumnNames = "\"id\"" + ", \"uid\"" + ", \"last_update\"" + ", \"lock\"" + ", \"params\"";
        for (OField oField_Duplicate:fields_oFields) {
            inserted_fields_dbColumnNames += ", \"f" + oField_Duplicate.uid + "\"";
        }
        String tableName = "items_" + oField.dataset.uid;

        copy_sSQL = copy_sSQL + inserted_fields_dbColumnNames +
                " FROM " + tableName;

        // Copies id values too, so item ids survive; the copy has no trigger yet, and an INSERT
        // does not fire an update trigger, so last_update values carry over unchanged.
        db.execSQL(copy_sSQL);

        // (3.1) delete files if field data type files
        if (OField.FIELD_TYPES_DBFILES.contains(oField.type)) {
            // (delete also all files)
            String fieldDirPath = Utils.getDirInternalAppDBFiles(mContext)
                    + File.separator + Long.toString(oField.dataset.uid)
                    + File.separator + Long.toString(oField.uid);
            // Files of this field live in <db files>/<dataset uid>/<field uid>; they are removed
            // from disk at once and are not restored if the transaction later rolls back.
            File oldFile = new File(fieldDirPath);
            if (oldFile.exists() && oldFile.isDirectory()) {
                Utils.fileDeleteRecursive(oldFile);
            }
        }

        // (4) delete original items_uid table
        deleteItemsTable(db, tableName);

        // (5) rename temp table items_uid_COPY to items_uid
        db.execSQL("ALTER TABLE " + tableName_COPY + " RENAME TO " + tableName);

        // (6) recreate triggers
        createItemsTriggers(db, tableName);

        // ***  update params
        try {
            // org.json removes a key when it is put with a null value, so afterwards
            // getLong("field_title") throws and updateODatasetLocalData leaves
            // rendererTitleFieldUID unset for freshly read datasets.
            if (oField.dataset.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_title") == oField.uid) {
                oField.dataset.params.getJSONObject("params").getJSONObject("list_fields").put("field_title", null);
            }
        } catch (JSONException e) {
        }
        try {
            if (oField.dataset.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_info") == oField.uid) {
                oField.dataset.params.getJSONObject("params").getJSONObject("list_fields").put("field_info", null);
            }
        } catch (JSONException e) {
        }
        try {
            if (oField.dataset.params.getJSONObject("params").getJSONObject("list_fields").getLong("field_icon") == oField.uid) {
                oField.dataset.params.getJSONObject("params").getJSONObject("list_fields").put("field_icon", null);
            }
        } catch (JSONException e) {
        }
        try {
            // Clearing the sort field also drops sort_reverse_order, so the pair goes away
            // together.
            if (oField.dataset.params.getJSONObject("params").getJSONObject("list_sort").getLong("sort_field_uid") == oField.uid) {
                oField.dataset.params.getJSONObject("params").getJSONObject("list_sort").put("sort_field_uid", null);
                oField.dataset.params.getJSONObject("params").getJSONObject("list_sort").put("sort_reverse_order", null);
            }
        } catch (JSONException e) {
        }
        try {
            // Rebuilds item_layout without any occurrence of the field uid, e.g. [10, 20, 30]
            // minus 20 gives [10, 30].
            JSONArray fields_old = oField.dataset.params.getJSONObject("params").getJSONArray("item_layout");
            JSONArray fields_new = new JSONArray();
            for (int i = 0; i < fields_old.length(); i++) {
                long fieldUID = fields_old.getLong(i);
                if (fieldUID == oField.uid) {
                } else {
                    fields_new.put(fieldUID);
                }
            }
            oField.dataset.params.getJSONObject("params").put("item_layout", fields_new);
        } catch (JSONException e) {
        }
        
        // A failed save throws so the caller's transaction undoes the table rebuild too.
        boolean updateOK = updateODataset(db, oField.dataset);
        // ***  end update params

        if (updateOK) {
        } else {
            throw new SQLiteException("Could not update params of Dataset " + oField.dataset.name);
        }

        // Deleting zero link rows means the field was not linked to this dataset; that also
        // throws, rolling back all database steps above.
        if (db.delete("fields_datasets", "key_field_id = ? AND key_dataset_id = ?",
                new String[]{Long.toString(oField.uid), Long.toString(oField.dataset.uid)}) > 0) {
            bReturn = true;
        }

        if (bReturn) {
        } else {
            throw new SQLiteException("Could not unlink Field " + oField.name);
        }

        return bReturn;
    }
    
    /**
     * Wraps the unlink in its own transaction and turns any SQLiteException into false, after the
     * rollback.
     */
    public boolean unlinkFieldFromDataset(OField oField) {
        boolean bReturn = false;

        sqlliteDatabase.beginTransaction();
        try {
            bReturn = unlinkFieldFromDataset(sqlliteDatabase, oField);
            sqlliteDatabase.setTransactionSuccessful();
        } catch (SQLiteException e) {
        } finally {
            sqlliteDatabase.endTransaction();
        }
        
        return bReturn;
    }
    
    /**
     * Unlinks the field and deletes its row by id in one transaction; unlinkFieldFromDataset
     * signals failure by throwing, and all failures end up as false with the database steps rolled
     * back.
     */
    private boolean removeFieldFromDataset(SQLiteDatabase db, OField oField) throws SQLiteException {
        boolean bReturn = false;

        db.beginTransaction();
        try {
            if (unlinkFieldFromDataset(db, oField)) {
                if (deleteFieldDefinition(db, oField)) {
                    bReturn = true;
                    db.setTransactionSuccessful();
                } else {
                    throw new SQLiteException("Could not delete Field " + oField.name);
                }
            } else {
                throw new SQLiteException("Could not unlink Field " + oField.name + " to Dataset " + oField.dataset.name);
            }
        } catch (SQLiteException e) {
        } finally {
            db.endTransaction();
        }

        return bReturn;
    }
    
    public boolean removeFieldFromDataset(OField oField) {
        return removeFieldFromDataset(sqlliteDatabase, oField);
    }

    /**
     * Matches by id, so oField.id must come from a loaded row; returns false when no row is
     * deleted.
     */
    private boolean deleteFieldDefinition(SQLiteDatabase db, OField oField) throws SQLiteException {
        boolean bReturn = false;

        if (db.delete("fields", "id = ? ",
                        new String[]{Long.toString(oField.id)}) > 0) {
            bReturn = true;
        }

        return bReturn;
    }
    
    /**
     * Removes a template field from each dataset that links it, then deletes its definition, all
     * in one transaction; one failed unlink rolls back the unlinks already done and returns false.
     * Links are found by uid and the row is deleted by id, so both must be set.
     */
    public boolean removeFieldTemplate(OField oField) {
        boolean bReturn = false;

        SQLiteDatabase db = sqlliteDatabase;
        db.beginTransaction();
        try {

            ArrayList<OField> oFields = getOFieldsTemplateByUID(db, oField);
            for (OField oFieldTemp:oFields) {
                if (unlinkFieldFromDataset(db, oFieldTemp)) {
                } else {
                    throw new SQLiteException("Could not unlink Field " + oFieldTemp.name + " from Dataset " + oFieldTemp.dataset.name);
                }
            }
            if (deleteFieldDefinition(db, oField)) {
                bReturn = true;
                db.setTransactionSuccessful();
            } else {
                throw new SQLiteException("Could not delete Field " + oField.name);
            }
        } catch (SQLiteException e) {
        } finally {
            db.endTransaction();
        }
        
        return bReturn;
    }
    
    /**
     * Updates each field independently with no transaction or catch; a thrown SQLiteException
     * stops the loop, leaving earlier updates saved.
     */
    public boolean updateFields(ArrayList<OField> oFields) {
        boolean bReturn = true;
    
        SQLiteDatabase db = sqlliteDatabase;
        
        boolean bReturned;
        for (OField oField:oFields) {
            bReturned = updateOField(db, oField);
            if (!bReturned) {
                bReturn = false;
            }
        }
    
        return bReturn;
    }

    public boolean updateOField(OField oField) {
        return updateOField(sqlliteDatabase, oField);
    }

    /**
     * Saves name, template, type and params of the row with this id. uid and db_column_name are
     * not written, so the items-table column keeps its name, and a type change does not alter that
     * column's declared type.
     */
    private boolean updateOField(SQLiteDatabase db, OField oField) throws SQLiteException {
        boolean bReturned; 
        bReturned = false;
        
        ContentValues values = new ContentValues();
        values.put("name", oField.name);
        values.put("template", oField.template);
        values.put("type", oField.type);
        if (oField.params != null) {
            values.put("params", oField.params.toString());
        }

        if (db.update("fields", values, "id = ? ",
                new String[]{Long.toString(oField.id)}) > 0) {
            bReturned = true;
        }

        return bReturned;
    }
    
    
    /**
     * Maps the current row; returns null when the cursor is null or past the last row, as happens
     * when a lookup matched nothing. Unreadable or NULL params become an empty object.
     */
    private OField getOFieldFromDBRes(SQLiteDatabase db, Cursor c) throws SQLiteException {
        OField oField = null;
        
        if (c != null && !c.isAfterLast()) {
            oField = new OField();
            oField.dbStatus = DB_STATUS_PRESENT;
            oField.id = c.getInt(c.getColumnIndex("id"));
            oField.uid = c.getLong(c.getColumnIndex("uid"));
            oField.dbColumnName = c.getString(c.getColumnIndex("db_column_name"));
            oField.name = c.getString(c.getColumnIndex("name"));
            oField.template = c.getInt(c.getColumnIndex("template"));
            oField.type = c.getString(c.getColumnIndex("type"));
            
            JSONObject params = new JSONObject();
            String params_str = c.getString(c.getColumnIndex("params"));
            if (params_str != null) {
                JSONObject jso = null;
                try {
                    jso = new JSONObject(params_str);
                } catch (JSONException e) {
                }
                if (jso != null) {
                    params = jso;
                }
            }
            oField.params = params;

        }
        
        return oField;
    }

    /*
     *     =============== ITEMS ===============
     */

    public long insertOItem(OItem item) {
        // Returns the new row id, or -1 when the insert fails; runs without a transaction.
        long lInsert = -1;

        SQLiteDatabase db = sqlliteDatabase;

        lInsert = insertOItem(db, item);

        return lInsert;
    }

    /**
     * Builds one items row: uid, lock and params, then one value per field under its dbColumnName,
     * converted to text for typed values. Example: a date of 1000 ms is stored as "1000", a rating
     * of 3.5 as "3.5". autolink fields store nothing, because their values are computed from other
     * items on read, and unlisted types are skipped. All fields must belong to item.dataset, whose
     * table receives the row.
     */
    private long insertOItem (SQLiteDatabase db, OItem item) throws SQLiteException {
        long lReturn = -1;

        ContentValues values = new ContentValues();
        values.put("uid", item.uid);
        values.put("lock", item.itemLock);
        if (item.params != null) {
            values.put("params", item.params.toString());
        }

        int indexOf_;
        for (OField oField:item.oFields) {

            switch (oField.type) {

                case "text":
                    values.put(oField.dbColumnName, oField.fieldTextValue);
                    break;
                case "textarea":
                    values.put(oField.dbColumnName, oField.fieldTextAreaValue);
                    break;
                case "numeric":
                    values.put(oField.dbColumnName, oField.fieldNumericValue);
                    break;
                case "year":
                    values.put(oField.dbColumnName, oField.fieldYearValue);
                    break;
                case "date":
                    // A null date leaves the column out, so it is stored as NULL; updateOItem
                    // writes an empty string instead, which the reader fails to parse and so also
                    // leaves unset.
                    if (oField.fieldDateValue != null) {
                        values.put(oField.dbColumnName, String.valueOf(oField.fieldDateValue.getTime()));
                    }
                    break;
                case "checkbox":
                    values.put(oField.dbColumnName, String.valueOf(oField.fieldCheckboxValue));
                    break;
                case "rating":
                    values.put(oField.dbColumnName, String.valueOf(oField.fieldRatingValue));
                    break;
                case "image_uri":
                    // Same pending-image scheme as for datasets, but the file goes to the field's
                    // own directory <db files>/<dataset uid>/<field uid> with an i prefix, e.g.
                    // new_iX.jpg removes iX.jpg there and stores i<uuid>.jpg.
                    if ((oField.fieldImageUriValue != null) && (oField.fieldImageUriValue.startsWith("new_"))) {
                        String itemDirPath = Utils.getDirInternalAppDBFiles(mContext)
                                + File.separator + Long.toString(oField.dataset.uid)
                                + File.separator + Long.toString(oField.uid);
                        indexOf_ = oField.fieldImageUriValue.indexOf("_");
                        String oldImageUri = oField.fieldImageUriValue.substring(indexOf_ + 1);
                        String newImageUri = "i" + Utils.createUUID() + ".jpg";
                        String oldFilePath = itemDirPath + File.separator + oldImageUri;
                        // (delete old file)
                        File oldFile = new File(oldFilePath);
                        if (oldFile.exists()) {
                            oldFile.delete();
                        }
                        String newFilePath = itemDirPath + File.separator + newImageUri;
                        if (Utils.createFileFromUri(mContext, oField.fieldImageUri_Uri, newFilePath)) {
                            oField.fieldImageUriValue = newImageUri;
                        } else {
                            oField.fieldImageUriValue = null;
                            oField.fieldImageUri_Uri = null;
                        }
                    }
                    values.put(oField.dbColumnName, oField.fieldImageUriValue);
                    break;
                case "list":
                    values.put(oField.dbColumnName, oField.fieldListValue);
                    break;
                case "list_multi":
                    values.put(oField.dbColumnName, oField.fieldListValues);
                    break;
                case "link":
                    values.put(oField.dbColumnName, oField.fieldLinkValues);
                    break;
                case "autolink":
                    break;
            }
        }

        String tableName = "items_" + item.dataset.uid;
        
        lReturn = db.insert(tableName, null, values);

        return lReturn;
    }
    
    /**
     * Inserts each item separately without a transaction; one failure does not stop the rest and
     * turns the result false.
     */
    public boolean insertItems(ArrayList<OItem> oItems) {
        boolean bReturn = true;
    
        SQLiteDatabase db = sqlliteDatabase;
        
        long bReturned;
        
        for (OItem oItem:oItems) {
            bReturned = insertOItem(db, oItem);
            if (bReturned == -1) {
                bReturn = false;
            }
        }
    
        return bReturn;
    }
    
    public boolean updateOItem(OItem item) {
        return updateOItem(sqlliteDatabase, item);
    }
    
    /**
     * Rewrites lock, params and each field column of the row with this id; uid is not written.
     * lock is always included, so the trigger bumps last_update when lock keeps its value (0 to 0)
     * and skips it when lock flips (0 to 1). Returns whether a row matched.
     */
    private boolean updateOItem(SQLiteDatabase db, OItem oItem) throws SQLiteException {
        boolean bReturned; 
        bReturned = false;
        
        ContentValues values = new ContentValues();
        values.put("lock", oItem.itemLock);
        if (oItem.params != null) {
            values.put("params", oItem.params.toString());
        }
        
        int indexOf_;
        for (OField oField:oItem.oFields) {

            switch (oField.type) {
                
                case "text":
                    values.put(oField.dbColumnName, oField.fieldTextValue);
                    break;
                    case "textarea":
                    values.put(oField.dbColumnName, oField.fieldTextAreaValue);
                    break;
                case "numeric":
                    values.put(oField.dbColumnName, oField.fieldNumericValue);
                    break;
                case "year":
                    values.put(oField.dbColumnName, oField.fieldYearValue);
                    break;
                case "date":
                    if (oField.fieldDateValue != null) {
                        values.put(oField.dbColumnName, String.valueOf(oField.fieldDateValue.getTime()));
                    } else {
                        // Writing an empty string clears a previously stored date, which leaving
                        // the key out would not do in an update.
                        values.put(oField.dbColumnName, "");
                    }
                    break;
                case "checkbox":
                    values.put(oField.dbColumnName, String.valueOf(oField.fieldCheckboxValue));
                    break;
                case "rating":
                    values.put(oField.dbColumnName, String.valueOf(oField.fieldRatingValue));
                    break;
                case "image_uri":
                    if ((oField.fieldImageUriValue != null) && (oField.fieldImageUriValue.startsWith("new_"))) {
                        String itemDirPath = Utils.getDirInternalAppDBFiles(mContext)
                                + File.separator + Long.toString(oField.dataset.uid)
                                + File.separator + Long.toString(oField.uid);
                        indexOf_ = oField.fieldImageUriValue.indexOf("_");
                        String oldImageUri = oField.fieldImageUriValue.substring(indexOf_ + 1);
                        String newImageUri = "i" + Utils.createUUID() + ".jpg";
                        String oldFilePath = itemDirPath + File.separator + oldImageUri;
                        // (delete old file)
                        File oldFile = new File(oldFilePath);
                        if (oldFile.exists()) {
                            oldFile.delete();
                        }
                        String newFilePath = itemDirPath + File.separator + newImageUri;
                        if (Utils.createFileFromUri(mContext, oField.fieldImageUri_Uri, newFilePath)) {
                            oField.fieldImageUriValue = newImageUri;
                        } else {
                            oField.fieldImageUriValue = null;
                            oField.fieldImageUri_Uri = null;
                        }
                    }
                    values.put(oField.dbColumnName, oField.fieldImageUriValue);
                    break;
                case "list":
                    values.put(oField.dbColumnName, oField.fieldListValue);
                    break;
                case "list_multi":
                    values.put(oField.dbColumnName, oField.fieldListValues);
                    break;
                case "link":
                    values.put(oField.dbColumnName, oField.fieldLinkValues);
                    break;
                case "autolink":
                    break;
            }
        }

        String tableName = "items_" + oItem.dataset.uid;


        if (db.update(tableName, values, "id = ? ",
                new String[]{Long.toString(oItem.id)}) > 0) {
            bReturned = true;
        }

        return bReturned;
    }
    
    /**
     * Derives only the display form of last_update from its UTC timestamp string.
     */
    private void updateOItemLocalData(SQLiteDatabase db, OItem oItem) throws SQLiteException {
        oItem.lastUpdateDisplay = Utils.getStringLocalDateTimeFromUTCTimestamp(oItem.lastUpdate, Globals.DATE_FORMAT_FULL);
    }
    
    /**
     * Updates each item separately with no transaction or catch, so a thrown exception stops the
     * loop with earlier updates kept.
     */
    public boolean updateItems(ArrayList<OItem> oItems) {
        boolean bReturn = true;
        
        SQLiteDatabase db = sqlliteDatabase;
        
        boolean bReturned;
        for (OItem oItem:oItems) {
            bReturned = updateOItem(db, oItem);
            if (!bReturned) {
                bReturn = false;
            }
        }
        
        return bReturn;
    }
    
    public boolean deleteOItem(OItem item) {
        return deleteOItem(sqlliteDatabase, item);
    }
    
    /**
     * Deletes the image files named by the item's file-type fields, then the row by id. File names
     * come from the in-memory fields, so the item needs loaded field values for its files to be
     * found. Errors on one file are ignored and do not stop the row delete; files are removed even
     * when no row matches.
     */
    private boolean deleteOItem(SQLiteDatabase db, OItem oItem) throws SQLiteException {
        boolean bReturned = false;


        // (delete also all files)
        for (OField oField:oItem.oFields) {
            if (OField.FIELD_TYPES_DBFILES.contains(oField.type)) {
                if ((oField.fieldImageUriValue != null) && (!oField.fieldImageUriValue.equals(""))) {
                    try {
                        String datasetDirPath = Utils.getDirInternalAppDBFiles(mContext) + File.separator + Long.toString(oField.dataset.uid);
                        String fieldDirPath = datasetDirPath + File.separator + Long.toString(oField.uid);
                        String filePath = fieldDirPath + File.separator + oField.fieldImageUriValue;
                        File oldFile = new File(filePath);
                        if (oldFile.exists() && oldFile.isFile()) {
                            oldFile.delete();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        String tableName = "items_" + oItem.dataset.uid;
        
        if (db.delete(tableName, "id = ? ", 
                new String[]{Long.toString(oItem.id)}) > 0) {
            bReturned = true;
        }
        
        return bReturned;
    }
    
    /**
     * Deletes items one by one outside any transaction; returns false if any row was not found.
     */
    public boolean deleteItems(ArrayList<OItem> oItems) {
        boolean bReturn = true;
    
        SQLiteDatabase db = sqlliteDatabase;
        
        boolean bReturned;
        
        for (OItem oItem:oItems) {
            bReturned = deleteOItem(db, oItem);
            if (!bReturned) {
                bReturn = false;
            }
        }
    
        return bReturn;
    }

    /**
     * Reads one item by uid with its field values; unlike the list readers, the select list keeps
     * only field columns whose type is in OField.FIELD_TYPES_STRING. Returns null when no row has
     * this uid.
     */
    public OItem getOItemWithFieldsValuesByUID(ODataset dataset, long itemUID, int currentDepth) {
        OItem oItem = null;
    
        ArrayList<OField> oFields;
        
        oFields = getOFieldsByDataset(sqlliteDatabase, dataset);

        String sSelectFields = "SELECT " +
                "id, uid, last_update, lock, params";
        for (OField oField:oFields) {
            if (OField.FIELD_TYPES_STRING.contains(oField.type)) {
                sSelectFields += ", " + "f" + oField.uid;
            }
        }

        String sSimpleSQL = "";
        String tableName = "items_" + dataset.uid;
        sSimpleSQL = sSelectFields +
                " FROM " + tableName;

        String[] params = new String[1];
        String sSQL = sSimpleSQL + " WHERE uid = ?";
        params[0] = Long.toString(itemUID);

        Cursor c = sqlliteDatabase.rawQuery(sSQL, params);

        c.moveToFirst();

        // The link map is reset and filled before rows are read, since link and autolink values
        // are resolved from it; below depth 2 it loads the linked datasets' items one level
        // deeper.
        dataset.hmFieldLinkSourceItems = new HashMap<>();
        if (currentDepth < 2) {
            updateODatasetWithLinkableData(sqlliteDatabase, dataset, oFields, currentDepth + 1);
        }

        oItem = getOItemWithFieldsValuesFromDBRes(sqlliteDatabase, c, dataset);

        c.close();
        
        return oItem;
    }
    
    public ArrayList<OItem> getOItemsWithNoFieldsValuesByDataset(ODataset dataset) {
        ArrayList<OItem> oItems = new ArrayList<>();

        SQLiteDatabase db = sqlliteDatabase;
        
        oItems = getOItemsWithNoFieldsValuesByDataset(db, dataset);

        return oItems;
    }
    
    /**
     * Reads only the five base columns, so items come back without oFields; params stays null when
     * missing or not valid JSON, unlike datasets and fields, which get an empty object.
     */
    private ArrayList<OItem> getOItemsWithNoFieldsValuesByDataset(SQLiteDatabase db, ODataset dataset) throws SQLiteException {
        ArrayList<OItem> oItems = new ArrayList<>();
        
        String selectQuery = "";
        String tableName = "items_" + dataset.uid;
        
        selectQuery = "SELECT " +
                "id, uid, last_update, lock, params";
        selectQuery += " FROM " + tableName;
        
        Cursor c = db.rawQuery(selectQuery, null);
        
        c.moveToFirst();
        while (!c.isAfterLast()) {
            OItem item = getOItemWithNoFieldsValuesFromDBRes(db, c, dataset);
            oItems.add(item);
            c.moveToNext();
        }

        c.close();
        
        return oItems;
    }

    public ArrayList<OItem> getOItemsWithFieldsValuesByDataset(ODataset dataset) {
        ArrayList<OItem> oItems = new ArrayList<>();
        SQLiteDatabase db = sqlliteDatabase;
        oItems = getOItemsWithFieldsValuesByDataset(db, dataset, 0);
        return oItems;
    }
    
    /**
     * Reads all items of a dataset with field values. Returns an empty list for a null dataset or
     * a failed query, such as a missing items table. Depth caps link loading: called with 0,
     * linked datasets load at depth 1, their links at depth 2, and depth 2 resolves nothing
     * further, so even a dataset that links to itself stops there.
     */
    private ArrayList<OItem> getOItemsWithFieldsValuesByDataset(SQLiteDatabase db, ODataset dataset, int currentDepth) {
        ArrayList<OItem> oItems = new ArrayList<>();

        if (dataset == null) {
            return oItems;
        }
        
        String tableName = "items_" + dataset.uid;
        
        ArrayList<OField> oFields;
        
        oFields = getOFieldsByDataset(db, dataset);

        String sSelectFields = "SELECT " +
                "id, uid, last_update, lock, params";
        for (OField oField:oFields) {
            // Each linked field column is selected by its f<uid> name.
            sSelectFields += ", " + "f" + oField.uid;
        }

        String sSimpleSQL = "";
        sSimpleSQL = sSelectFields +
                     " FROM " + tableName;


        Cursor c = null;
        try {
            // A failed query returns before the link map of the dataset is reset.
            c = db.rawQuery(sSimpleSQL, null);
        } catch (SQLiteException e) {
            return oItems;
        }

        dataset.hmFieldLinkSourceItems = new HashMap<>();
        if (currentDepth < 2) {
            updateODatasetWithLinkableData(db, dataset, oFields, currentDepth + 1);
        }

        c.moveToFirst();
        while (!c.isAfterLast()) {
            OItem item = getOItemWithFieldsValuesFromDBRes(db, c, dataset);
            oItems.add(item);
            c.moveToNext();
        }

        c.close();
        
        return oItems;
    }
    
    /**
     * Same as the full list reader but restricted to the given uids; a null array returns an empty
     * list before any query. Result order follows the table, not uids_array.
     */
    private ArrayList<OItem> getOItemsWithFieldsValuesByDatasetByUIDs(SQLiteDatabase db,
                                                ODataset dataset, String[] uids_array, int currentDepth) throws SQLiteException {
        ArrayList<OItem> oItems = new ArrayList<>();

        if (uids_array == null) {
            return oItems;
        }

        String tableName = "items_" + dataset.uid;

        ArrayList<OField> oFields;

        oFields = getOFieldsByDataset(db, dataset);

        String sSelectFields = "SELECT " +
                "id, uid, last_update, lock, params";
        for (OField oField:oFields) {
            sSelectFields += ", " + "f" + oField.uid;
        }

        String sSimpleSQL;
        sSimpleSQL = sSelectFields +
                " FROM " + tableName;

        String questionMarks = "";
        // One placeholder per uid, then the leading comma is cut: 3 uids give ?,?,?. The uids are
        // bound as strings.
        for (int i = 0; i < uids_array.length; i++) {
            questionMarks += ",?";
        }
        questionMarks = (questionMarks.length() > 0)? questionMarks.substring(1) : questionMarks;
        sSimpleSQL += " WHERE uid IN (" + questionMarks + ")";

        Cursor c = db.rawQuery(sSimpleSQL, uids_array);

        dataset.hmFieldLinkSourceItems = new HashMap<>();
        if (currentDepth < 2) {
            updateODatasetWithLinkableData(db, dataset, oFields, currentDepth + 1);
        }

        c.moveToFirst();
        while (!c.isAfterLast()) {
            OItem item = getOItemWithFieldsValuesFromDBRes(db, c, dataset);
            oItems.add(item);
            c.moveToNext();
        }

        c.close();

        return oItems;
    }

    public ArrayList<OItem> getOItemsWithFieldsValuesByDatasetByUIDs(ODataset dataset, String[] uids_array) {
        ArrayList<OItem> oItems = new ArrayList<>();

        SQLiteDatabase db = sqlliteDatabase;

        oItems = getOItemsWithFieldsValuesByDatasetByUIDs(db, dataset, uids_array, 0);

        return oItems;
    }

    /**
     * Builds a bare item from the current row without advancing the cursor; dbStatus is not set
     * here, unlike in the reader with field values.
     */
    private OItem getOItemWithNoFieldsValuesFromDBRes(SQLiteDatabase db, 
                                                      Cursor c, 
                                                      ODataset dataset) 
                                                                throws SQLiteException {
        OItem oItem = null;
        
        if (c != null && !c.isAfterLast()) {
            oItem = new OItem();
            oItem.dataset = dataset;
            oItem.id = c.getInt(c.getColumnIndex("id"));
            oItem.uid = c.getLong(c.getColumnIndex("uid"));
            oItem.lastUpdate = c.getString(c.getColumnIndex("last_update"));
            oItem.itemLock = c.getInt(c.getColumnIndex("lock"));
            
            JSONObject params = null;
            String params_str = c.getString(c.getColumnIndex("params"));
            if (params_str != null) {
                JSONObject jso = null;
                try {
                    jso = new JSONObject(params_str);
                } catch (JSONException e) {
                }
                if (jso != null) {
                    params = jso;
                }
            }
            oItem.params = params;

            updateOItemLocalData(db, oItem);
        }
        
        return oItem;
    }
    
    /**
     * Builds a full item from the current row. Each item gets a fresh OField list from
     * getOFieldsByDataset, one query per row, because values are stored on the field objects and
     * sharing them would mix items. Values are read from columns f<field uid> and turned back into
     * typed values; text that fails to parse leaves that value as the new field had it.
     */
    private OItem getOItemWithFieldsValuesFromDBRes(SQLiteDatabase db, Cursor c, ODataset dataset) 
                                                                throws SQLiteException {
        OItem oItem = null;
        
        if (c != null && !c.isAfterLast()) {
            oItem = new OItem();
            oItem.dataset = dataset;
            oItem.dbStatus = DB_STATUS_PRESENT;
            oItem.id = c.getInt(c.getColumnIndex("id"));
            oItem.uid = c.getLong(c.getColumnIndex("uid"));
            oItem.lastUpdate = c.getString(c.getColumnIndex("last_update"));
            oItem.itemLock = c.getInt(c.getColumnIndex("lock"));
            
            JSONObject params = null;
            String params_str = c.getString(c.getColumnIndex("params"));
            if (params_str != null) {
                JSONObject jso = null;
                try {
                    jso = new JSONObject(params_str);
                } catch (JSONException e) {
                }
                if (jso != null) {
                    params = jso;
                }
            }
            oItem.params = params;

            updateOItemLocalData(db, oItem);

            oItem.oFields = getOFieldsByDataset(db, dataset);

            for (OField oField:oItem.oFields) {
                oField.item = oItem;

                int iColumnIndex = c.getColumnIndex("f" + oField.uid);

                switch (oField.type) {

                    case "text":
                        oField.fieldTextValue = c.getString(iColumnIndex);
                        break;
                    case "textarea":
                        oField.fieldTextAreaValue = c.getString(iColumnIndex);
                        break;
                    case "numeric":
                        oField.fieldNumericValue = c.getString(iColumnIndex);
                        break;
                    case "year":
                        oField.fieldYearValue = c.getString(iColumnIndex);
                        break;
                    case "date":
                        String string = c.getString(iColumnIndex);
                        if (string != null) {
                            try {
                                // Dates are stored as epoch milliseconds in text, e.g. "1000"
                                // becomes new Date(1000).
                                Date date = new Date(Long.parseLong(string));
                                oField.fieldDateValue = date;
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                    case "checkbox":
                        string = c.getString(iColumnIndex);
                        if (string != null) {
                            try {
                                int i = Integer.parseInt(string);
                                oField.fieldCheckboxValue = i;
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case "rating":
                        string = c.getString(iColumnIndex);
                        if (string != null) {
                            try {
                                float f = Float.parseFloat(string);
                                oField.fieldRatingValue = f;
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case "image_uri":
                        oField.fieldImageUriValue = c.getString(iColumnIndex);
                        break;
                    case "list":
                        oField.fieldListValue = c.getLong(iColumnIndex);
                        break;
                    case "list_multi":
                        oField.fieldListValues = c.getString(iColumnIndex);
                        break;
                    case "link":
                        // Resolves a link value against the items loaded for this field in
                        // hmFieldLinkSourceItems. Parts of the stored list are matched to items by
                        // uid in stored order, e.g. parts 9 then 5 give the items with uid 9 and 5
                        // in that order; unparseable parts are skipped. The raw text is kept even
                        // when no source items are loaded, as at depth 2.
                        string = c.getString(iColumnIndex);
                        if (string != null) {
                            oField.fieldLinkValues = string;
                            if (oItem.dataset.hmFieldLinkSourceItems != null) {
                                ArrayList<OItem> items_to_link_from = oItem.dataset.hmFieldLinkSourceItems.get(oField.uid);
                                if ((items_to_link_from != null) && (items_to_link_from.size() > 0)) {
                                    ArrayList<OItem> linkItems = new ArrayList<>();
                                    String[] link_uids = oField.fieldLinkValues.split(Globals.FIELD_MULTI_VALUES_SEPARATOR);
                                    for (int i1 = 0; i1 < link_uids.length; i1++) {
                                        for (OItem i_item_to_link:items_to_link_from) {
                                            try {
                                                if (Long.parseLong(link_uids[i1]) == i_item_to_link.uid) {
                                                    linkItems.add(i_item_to_link);
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                    oField.fieldLinkItems = linkItems;
                                }
                            }
                        }
                        break;
                    case "autolink":
                        // Collects the items of the source dataset whose link fields include this
                        // item's uid, each once, building a uid list and a list of their titles
                        // joined by the separators. Example: items 5 and 9 linking here give 5,
                        // separator, 9; the leading separator is cut afterwards. Titles come from
                        // those items' own earlier read.
                        if (oItem.dataset.hmFieldLinkSourceItems != null) {
                            ArrayList<OItem> items_linked_to = oItem.dataset.hmFieldLinkSourceItems.get(oField.uid);
                            if ((items_linked_to != null) && (items_linked_to.size() > 0)) {
                                oField.fieldAutoLinkValues = "";
                                oField.fieldAutoLinkItems = new ArrayList<>();
                                oField.fieldAutoLinkDisplay = "";
                                for (OItem i_item_linked_to : items_linked_to) {
                                    for (OField oField_linked_to : i_item_linked_to.oFields) {
                                        if (oField_linked_to.type.equals("link") 
                                                && (oField_linked_to.fieldLinkValues != null) 
                                                && linkValuesContainUID(oField_linked_to.fieldLinkValues, oItem.uid)) {
                                            if (!oField.fieldAutoLinkItems.contains(i_item_linked_to)) {
                                                oField.fieldAutoLinkValues += Globals.FIELD_MULTI_VALUES_SEPARATOR + i_item_linked_to.uid;
                                                oField.fieldAutoLinkItems.add(i_item_linked_to);
                                                oField.fieldAutoLinkDisplay += Globals.FIELD_MULTI_DISPLAY_SEPARATOR + i_item_linked_to.rendererTitleValue;
                                            }
                                        }
                                    }
                                }
                                if (oField.fieldAutoLinkItems.size() > 0) {
                                    oField.fieldAutoLinkValues = oField.fieldAutoLinkValues.substring(Globals.FIELD_MULTI_VALUES_SEPARATOR.length());
                                    oField.fieldAutoLinkDisplay = oField.fieldAutoLinkDisplay.substring(Globals.FIELD_MULTI_DISPLAY_SEPARATOR.length());
                                }
                            }
                        }
                        break;
                }

                // Title and info text are taken per field right after its value is set, so they
                // reflect the converted value.
                if (dataset.rendererTitleFieldUID == oField.uid) {
                    oItem.rendererTitleValue = oField.getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, 2, false);
                }
                if (dataset.rendererInfoFieldUID == oField.uid) {
                    oItem.rendererInfoValue = oField.getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, 2, false);
                    if (oField.type.equals("rating")) {
                        try {
                            // For a rating shown as info, the star maximum comes from
                            // params.params.rating_values.max_stars, read as text and parsed to
                            // int.
                            oItem.infoRating_ratingmax = Integer.parseInt(oField.params.getJSONObject("params").getJSONObject("rating_values").getString("max_stars"));
                        } catch (JSONException e) {
                        }
                    }
                }

            }
        }
        
        return oItem;
    }

    /**
     * Checks whole parts, so uid 12 matches a list holding 12 but not one holding only 112, unlike
     * the LIKE count. split treats the separator as a regular expression. Non-numeric parts are
     * ignored, and an empty string returns false.
     */
    private static boolean linkValuesContainUID(String linkValues, long uid) {
        for (String part : linkValues.split(Globals.FIELD_MULTI_VALUES_SEPARATOR)) {
            try {
                if (Long.parseLong(part) == uid) {
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * For each linkable field, finds its source dataset from params.params.link_values.dataset_uid
     * or autolink_values.dataset_uid, loads that dataset's items with field values at the given
     * depth, sorts them with OItem.sortItemsByDatasetParams, and stores the list under the field
     * uid. A missing key or unknown dataset stores null, and the readers then skip that field.
     */
    private void updateODatasetWithLinkableData(SQLiteDatabase db, ODataset dataset, ArrayList<OField> oFields, 
                                                int currentDepth) throws SQLiteException {
        for (OField oField:oFields) {
            if (OField.FIELD_TYPES_LINKABLE.contains(oField.type)) {
                ODataset dataset_linked_from = null;
                switch (oField.type) {
                    case "link":
                        try {
                            dataset_linked_from = getODatasetByUID(db, oField.params.getJSONObject("params").getJSONObject("link_values").getLong("dataset_uid"));
                        } catch (JSONException e) {
                        }
                        break;
                    case "autolink":
                        try {
                            dataset_linked_from = getODatasetByUID(db, oField.params.getJSONObject("params").getJSONObject("autolink_values").getLong("dataset_uid"));
                        } catch (JSONException e) {
                        }
                        break;
                }
                ArrayList<OItem> items_linked_from = null;
                if (dataset_linked_from != null) {
                    items_linked_from = getOItemsWithFieldsValuesByDataset(db, dataset_linked_from, currentDepth);
                    OItem.sortItemsByDatasetParams(db, items_linked_from);
                }
               dataset.hmFieldLinkSourceItems.put(oField.uid, items_linked_from);
            }
        }
    }

    /*
     *     =============== DATABASE FUNCTIONS ===============
     */
    
    public boolean isDBOnline() {
        boolean bReturn;

        // Reports whether the handle held by this helper is open.
        bReturn = sqlliteDatabase.isOpen();
        
        return bReturn;
    }
    
    public long getDBSize() {
        long lReturn = 0;

        // Byte size of the database file at the handle's path; File.length gives 0 for a missing
        // file.
        File dbFile = new File(sqlliteDatabase.getPath());
        lReturn = dbFile.length();

        return lReturn;
    }

    /**
     * Deletes the database-files directory first and, only if that succeeded or it did not exist,
     * closes the handle and deletes the database through the context. If the directory delete
     * fails, false is returned with the database still open.
     */
    public boolean resetDB() {
        boolean bReturn = true;

        File appCache = new File(Utils.getDirInternalAppDBFiles(mContext));
        if (appCache.exists() && appCache.isDirectory())
            bReturn = Utils.fileDeleteRecursive(appCache);

        if (bReturn) {
            closeDB();
            bReturn = bReturn && mContext.deleteDatabase(DATABASE_NAME);
        }

        return bReturn;
    }

    /**
     * Deletes the cache and export directories; because of the && short-circuit, the export
     * directory is not deleted when the cache delete failed.
     */
    public boolean resetExportDataFiles() {
        boolean bReturn = true;

        File oldFile = new File(Utils.getDirExternalAppCache(mContext));
        if (oldFile.exists() && oldFile.isDirectory()) {
            bReturn = Utils.fileDeleteRecursive(oldFile);
        }

        oldFile = new File(Utils.getDirExternalAppExport(mContext));
        if (oldFile.exists() && oldFile.isDirectory()) {
            bReturn = bReturn && Utils.fileDeleteRecursive(oldFile);
        }

        return bReturn;
    }

    /**
     * Deletes the external app directory recursively; returns true when it was absent.
     */
    public boolean resetAppDataFiles() {
        boolean bReturn = true;

        File oldFile = new File(Utils.getDirExternalApp(mContext));
        if (oldFile.exists() && oldFile.isDirectory()) {
            bReturn = Utils.fileDeleteRecursive(oldFile);
        }

        return bReturn;
    }

    /**
     * Passes the cache directory to Utils.directoryContentCleanRecursive rather than the recursive
     * delete used elsewhere; returns true when it was absent.
     */
    public boolean resetCacheFiles() {
        boolean bReturn = true;

        File oldFile = new File(Utils.getDirExternalAppCache(mContext));
        if (oldFile.exists() && oldFile.isDirectory()) {
            bReturn = Utils.directoryContentCleanRecursive(oldFile);
        }

        return bReturn;
    }
}
