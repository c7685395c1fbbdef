package com.bravitra.data7;

import android.content.Context;

import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.DBHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** What MainActivity sets up before any screen runs, and small data for the tests. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** As MainActivity.onCreate does (the shared preferences, the context, a fresh database helper),
     *  and the image cache the dataset list builds before any other screen opens. */
    public static DBHelper startApp() {
        Context context = RuntimeEnvironment.getApplication();
        MainStatic.sharedPreferences = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        MainStatic.context = context;
        MainStatic.updateLocaleFromPreference2(context.getResources(), context.getResources());
        MainStatic.dbHelper = DBHelper.forceInstance(context);
        MainStatic.initMemoryCache();
        return MainStatic.dbHelper;
    }

    /** A saved dataset with its default "Name" field and one more field per "name:type" given. */
    public static ODataset dataset(String name, String... fields) {
        ODataset dataset = ODataset.createNewODataset(name);
        MainStatic.dbHelper.insertODataset(dataset);
        dataset = MainStatic.dbHelper.getODatasetByUID(dataset.uid);
        for (String spec : fields) {
            String[] p = spec.split(":");
            MainStatic.dbHelper.createNewDatasetField(OField.createNewOField(dataset, p[0], p[1]));
        }
        return MainStatic.dbHelper.getODatasetByUID(dataset.uid);
    }

    /** Saves an item whose text and numeric fields take the given values, by field name. */
    public static OItem item(ODataset dataset, String... nameValuePairs) {
        ArrayList<OField> fields = MainStatic.dbHelper.getOFieldsByDataset(dataset);
        OItem item = OItem.createNewOItem(MainStatic.dbHelper, dataset, "", fields);
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            for (OField f : fields) {
                if (!f.name.equals(nameValuePairs[i])) continue;
                if (f.type.equals("numeric")) f.fieldNumericValue = nameValuePairs[i + 1];
                else f.fieldTextValue = nameValuePairs[i + 1];
            }
        }
        item.uid = MainStatic.dbHelper.insertOItem(item) > 0 ? item.uid : 0;
        return item;
    }

    /** Runs what the main looper has due, then what falls due in the next ms milliseconds. */
    public static void settle(long ms) {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
