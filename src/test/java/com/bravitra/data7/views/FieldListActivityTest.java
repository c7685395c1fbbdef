/*
 * Exercises the field list in the two modes set by the field_source extra. In global mode only
 * template fields are listed, and new ones become templates; in dataset mode a dataset's own
 * fields are listed under its name. Global fields are made with FieldActivityTest.global, name and
 * chooseType. Each test then checks the screen, the intents it starts and the database.
 */
package com.bravitra.data7.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.AppTestSupport;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Browsing the global fields and creating one, from the global field list. */
@RunWith(RobolectricTestRunner.class)
public class FieldListActivityTest {
    private ODataset dataset;

    @Before
    public void setUp() {
        AppTestSupport.startApp();
        // Books has a field of its own and an items table, which the global list must leave out
        // and a new template must not touch.
        dataset = AppTestSupport.dataset("Books");
    }

    /** Only global fields are listed, by name; a tap opens one; back goes to the dataset list. */
    @Test
    public void browseGlobalFields() {
        // Zeta is made before Alpha, so Alpha coming first shows the list is ordered by name, not
        // by creation.
        OField zeta = FieldActivityTest.global("Zeta");
        FieldActivityTest.global("Alpha");
        FieldListActivity a = open();
        assertEquals(a.getString(R.string.fields_global), ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        // In global mode the link button is INVISIBLE, which keeps its space but hides it.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonLinkField).getVisibility());
        RecyclerView rv = a.findViewById(R.id.listFields);
        assertEquals(2, rv.getAdapter().getItemCount());                 // not the dataset's "Name"
        assertEquals("Alpha", title(rv, 0));
        assertEquals("Zeta", title(rv, 1));
        // Row 1 is Zeta, and it shows the global icon.
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.groupIconGlobal).getVisibility());

        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tap starts the editor in global mode on Zeta's uid.
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(FieldActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("source_global_field", open.getStringExtra("field_source"));
        assertEquals(zeta.uid, open.getLongExtra("field_uid", 0));

        // Back finishes this screen and opens the dataset list.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(DatasetListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The add button opens a new global field, saved as a template linked to no dataset. */
    @Test
    public void createGlobalField() {
        FieldListActivity a = open();
        // With no global fields yet, the empty text is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewEmpty).getVisibility());
        a.findViewById(R.id.buttonAddField).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(-1L, intent.getLongExtra("field_uid", 0));
        // The started intent is built into a real editor to carry the creation through.
        FieldActivity f = Robolectric.buildActivity(FieldActivity.class, intent).setup().get();
        AppTestSupport.settle(100);
        assertEquals(f.getString(R.string.field_is_global), ((TextView) f.findViewById(R.id.textViewInfo)).getText().toString());
        FieldActivityTest.name(f, "Color");
        FieldActivityTest.chooseType(f, "Checkbox");
        shadowOf(f).clickMenuItem(R.id.menu_field_create);
        AppTestSupport.settle(100);

        // get(0) is the new field because it is the only template.
        OField saved = MainStatic.dbHelper.getOFieldsTemplate().get(0);
        assertEquals("Color", saved.name);
        assertEquals("checkbox", saved.type);
        assertEquals(1, saved.template);
        // A template is linked to no dataset: Books gains no column and keeps its one field.
        assertFalse(FieldActivityTest.columns(dataset).contains(saved.dbColumnName));
        assertEquals(1, MainStatic.dbHelper.getOFieldsByDataset(dataset).size());
        Intent back = shadowOf(f).getNextStartedActivity();
        assertEquals(FieldListActivity.class.getName(), back.getComponent().getClassName());

        // The editor's way back is built into a new list, which must show the new field.
        FieldListActivity list = Robolectric.buildActivity(FieldListActivity.class, back).setup().get();
        AppTestSupport.settle(100);
        assertEquals("Color", title(list.findViewById(R.id.listFields), 0));
    }

    /** Opened for a dataset: its own fields, under its name; add and back keep the dataset. */
    @Test
    public void browseTheFieldsOfADataset() {
        // Dataset mode needs dataset_uid in addition to the source.
        Intent intent = new Intent(MainStatic.context, FieldListActivity.class).putExtra("field_source", "source_dataset_field").putExtra("dataset_uid", dataset.uid);
        FieldListActivity a = Robolectric.buildActivity(FieldListActivity.class, intent).setup().get();
        AppTestSupport.settle(100);
        assertEquals("Books", ((TextView) a.findViewById(R.id.toolbar_subtitle)).getText().toString());
        assertEquals("Name", title(a.findViewById(R.id.listFields), 0));
        a.findViewById(R.id.buttonAddField).performClick();
        // The add button passes the dataset on to the new field's editor.
        assertEquals(dataset.uid, shadowOf(a).getNextStartedActivity().getLongExtra("dataset_uid", 0));
        a.onBackPressed();
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(DatasetActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(dataset.uid, back.getLongExtra("dataset_uid", 0));
    }

    /**
     * Global mode, with no dataset_uid extra.
     */
    private FieldListActivity open() {
        Intent intent = new Intent(MainStatic.context, FieldListActivity.class).putExtra("field_source", "source_global_field");
        FieldListActivity a = Robolectric.buildActivity(FieldListActivity.class, intent).setup().get();
        AppTestSupport.settle(100);
        return a;
    }

    private String title(RecyclerView rv, int position) {
        // Reads a row's title; the holder at that position must already be laid out.
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textViewRendererFieldTitle)).getText().toString();
    }
}
