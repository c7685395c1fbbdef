/*
 * Opens the type-specific settings dialog of fields built through the editor, changes its
 * controls, confirms with OK and reads back params.params.<type>_values from a freshly loaded
 * field. The helpers imported from FieldActivityTest do the navigation: create and open set up the
 * editor, settings opens the dialog by fragment tag, input answers text prompts and clickRow picks
 * rows in selection lists. Several checks trace how a control's value becomes the stored one, such
 * as seek bar progress plus one and swapped year limits. The formula tests follow the serialized
 * "uid:...,op:...,num:...," string.
 */
package com.bravitra.data7.views;

import static com.bravitra.data7.views.FieldActivityTest.button;
import static com.bravitra.data7.views.FieldActivityTest.clickRow;
import static com.bravitra.data7.views.FieldActivityTest.create;
import static com.bravitra.data7.views.FieldActivityTest.dialog;
import static com.bravitra.data7.views.FieldActivityTest.global;
import static com.bravitra.data7.views.FieldActivityTest.input;
import static com.bravitra.data7.views.FieldActivityTest.list;
import static com.bravitra.data7.views.FieldActivityTest.open;
import static com.bravitra.data7.views.FieldActivityTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.AppTestSupport;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.DBHelper;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchHelperAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings of each field type and the formula editor, from the field editor. */
@RunWith(RobolectricTestRunner.class)
public class FieldSettingsTest {
    private ODataset dataset;

    @Before
    public void setUp() {
        AppTestSupport.startApp();
        // Films here; the link test adds Authors and points an Auto link back at Films.
        dataset = AppTestSupport.dataset("Films");
    }

    /** Text area lines and rating stars come from their seek bars; one star is kept. */
    @Test
    public void textAreaLinesAndRatingStars() throws Exception {
        OField notes = create(dataset, "Notes", "Text area");
        FieldActivity a = open("source_dataset_field", notes.uid, dataset.uid);
        View d = settings(a, "EditFieldSettingsTextAreaFragment");
        // A new Text area shows 5 lines; progress 2 is saved as 3 lines, so stored value =
        // progress + 1.
        assertEquals("5", ((TextView) d.findViewById(R.id.linesViewValue)).getText().toString());
        ((SeekBar) d.findViewById(R.id.linesSeekBarValue)).setProgress(2);
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(500);
        assertEquals(3, values(notes, "textarea_values").getInt("displayed_lines"));

        // The variable a is reused, now for an editor opened on the Rating field.
        OField stars = create(dataset, "Stars", "Rating");
        a = open("source_dataset_field", stars.uid, dataset.uid);
        d = settings(a, "EditFieldSettingsRatingFragment");
        ((SeekBar) d.findViewById(R.id.maxSeekBarValue)).setProgress(9);
        // Progress 9 gives "10" stars by the same +1 rule.
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(500);
        assertEquals("10", values(stars, "rating_values").getString("max_stars"));

        d = settings(a, "EditFieldSettingsRatingFragment");
        ((SeekBar) d.findViewById(R.id.maxSeekBarValue)).setProgress(0);
        // Progress 0 maps to 1 by the +1 rule; the reopened dialog below shows it was kept.
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(500);
        d = settings(a, "EditFieldSettingsRatingFragment");            // one star is kept on reopening
        assertEquals("1", ((TextView) d.findViewById(R.id.maxViewValue)).getText().toString());
    }

    /** Year limits are typed; reversed limits are swapped; a limit that is no whole year saves nothing. */
    @Test
    public void yearLimits() throws Exception {
        OField year = create(dataset, "Year", "Year");
        FieldActivity a = open("source_dataset_field", year.uid, dataset.uid);
        View d = settings(a, "EditFieldSettingsYearFragment");
        // The limits start at the Year defaults.
        assertEquals("1900", ((TextView) d.findViewById(R.id.minViewValue)).getText().toString());
        d.findViewById(R.id.minViewValue).performClick();
        AppTestSupport.settle(100);
        // Min is set to 2000 and max to 1950; the stored pair below is min 1950, max 2000, so
        // reversed limits are swapped on OK.
        input(a, "2000");
        AppTestSupport.settle(300);
        d.findViewById(R.id.maxViewValue).performClick();
        AppTestSupport.settle(100);
        input(a, "1950");
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(500);
        JSONObject y = values(year, "year_values");
        assertEquals(1950, y.getInt("min"));
        assertEquals(2000, y.getInt("max"));

        d = settings(a, "EditFieldSettingsYearFragment");
        d.findViewById(R.id.maxViewValue).performClick();
        AppTestSupport.settle(100);
        // "1999.5" is no whole year, so max keeps its earlier 2000.
        input(a, "1999.5");
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(500);
        assertEquals(2000, values(year, "year_values").getInt("max"));
    }

    /** Checkbox labels are typed and can be swapped. */
    @Test
    public void checkboxLabelsAndSwap() throws Exception {
        OField seen = create(dataset, "Seen", "Checkbox");
        FieldActivity a = open("source_dataset_field", seen.uid, dataset.uid);
        View d = settings(a, "EditFieldSettingsCheckboxFragment");
        // The unchecked label is read before any edit, to compare against after the swap.
        String unchecked = ((TextView) d.findViewById(R.id.checkboxUncheckedValue)).getText().toString();
        d.findViewById(R.id.checkboxCheckedValue).performClick();
        AppTestSupport.settle(100);
        input(a, "Watched");
        // Switch swaps the two labels: stored "1" ends up with the former unchecked text and "0"
        // with "Watched".
        d.findViewById(R.id.buttonSwitch).performClick();
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(500);
        JSONObject c = values(seen, "checkbox_values");
        assertEquals(unchecked, c.getString("1"));
        assertEquals("Watched", c.getString("0"));
    }

    /** List values: usage counts, rename, delete, add, drag and A-Z sort. */
    @Test
    public void listValues() throws Exception {
        OField genre = create(dataset, "Genre", "List");
        // A new List field comes with default items; the second item's uid becomes the value in
        // use.
        JSONArray items = values(genre, "list_values").getJSONArray("items");
        long used = items.getJSONObject(1).getLong("uid");
        AppTestSupport.item(dataset, "Name", "Alien");
        // Opened read-write (flags 0) to write that uid as text into the field's column on every
        // row of the items table, here only Alien's.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(MainStatic.context.getDatabasePath(DBHelper.DATABASE_NAME).getPath(), null, 0)) {
            db.execSQL("UPDATE items_" + dataset.uid + " SET " + genre.dbColumnName + " = ?", new Object[]{String.valueOf(used)});
        }

        FieldActivity a = open("source_dataset_field", genre.uid, dataset.uid);
        View d = settings(a, "EditFieldSettingsListFragment");
        RecyclerView rv = list(d, R.id.listData);
        // Each row shows how many items use its value: none for row 0, one for row 1.
        assertEquals(a.getString(R.string.m_no_occurence), info(rv, 0));
        assertEquals("1 " + a.getString(R.string.m_occurence), info(rv, 1));

        rv.getChildAt(1).findViewById(R.id.editTextName).performClick();   // Value 2 -> Horror
        AppTestSupport.settle(100);
        input(a, "Horror");
        rv.getChildAt(0).findViewById(R.id.imageButtonDelete).performClick();  // Value 1 goes
        AppTestSupport.settle(100);
        // After the rename and the delete, the list is [Horror]; each add appends the next default
        // name.
        d.findViewById(R.id.buttonAdd).performClick();                     // Value 2
        d.findViewById(R.id.buttonAdd).performClick();                     // Value 3
        AppTestSupport.settle(100);
        ((ItemTouchHelperAdapter) rv.getAdapter()).onItemMove(2, 1);       // drag Value 3 to the top
        ((ItemTouchHelperAdapter) rv.getAdapter()).onItemMove(1, 0);
        // Traced: [Horror, Value 2, Value 3]; move(2,1) gives [Horror, Value 3, Value 2];
        // move(1,0) gives [Value 3, Horror, Value 2].
        assertEquals("[Value 3, Horror, Value 2]", names(d));
        // Sort reorders A to Z into [Horror, Value 2, Value 3], which is the order saved on OK.
        d.findViewById(R.id.imageButtonSort).performClick();
        AppTestSupport.settle(100);
        assertEquals("[Horror, Value 2, Value 3]", names(d));
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(500);

        items = values(genre, "list_values").getJSONArray("items");
        assertEquals(3, items.length());
        assertEquals("Horror", items.getJSONObject(0).getString("name"));
        // The rename kept the uid, so the item set earlier still points at the value now called
        // Horror.
        assertEquals(used, items.getJSONObject(0).getLong("uid"));           // renamed, same uid
        assertEquals("Value 3", items.getJSONObject(2).getString("name"));
    }

    /** Link and autolink take a target dataset and lines; changing a saved target asks first. */
    @Test
    public void linkAndAutolinkTargets() throws Exception {
        ODataset authors = AppTestSupport.dataset("Authors");
        OField link = create(dataset, "Author", "Link");
        // A new Link field targets its own dataset at first.
        assertEquals(dataset.uid, values(link, "link_values").getLong("dataset_uid"));
        FieldActivity a = open("source_dataset_field", link.uid, dataset.uid);
        View d = settings(a, "EditFieldSettingsLinkFragment");
        d.findViewById(R.id.buttonSelectDataset).performClick();
        AppTestSupport.settle(100);
        clickRow(dialog(a, "DatasetSelectionFragment"), R.id.listData, "Authors");
        ((SeekBar) d.findViewById(R.id.linesSeekBarValue)).setProgress(3);
        // Progress 3 is stored as 4 lines; OK now asks for confirmation because a different target
        // dataset is chosen.
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(100);
        button(DialogInterface.BUTTON_NEGATIVE);                                      // not confirmed
        // After No, the saved target is still Films.
        assertEquals(dataset.uid, values(link, "link_values").getLong("dataset_uid"));
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(100);
        button(DialogInterface.BUTTON_POSITIVE);
        JSONObject l = values(link, "link_values");
        assertEquals(authors.uid, l.getLong("dataset_uid"));
        assertEquals(4, l.getInt("displayed_lines"));

        // An Auto link on Authors, pointed at Films.
        OField auto = create(authors, "Books", "Auto link");
        a = open("source_dataset_field", auto.uid, authors.uid);
        d = settings(a, "EditFieldSettingsAutoLinkFragment");
        d.findViewById(R.id.buttonSelectDataset).performClick();
        AppTestSupport.settle(100);
        clickRow(dialog(a, "DatasetSelectionFragment"), R.id.listData, "Films");
        // No confirmation is answered for this OK; the untouched lines value is stored as 2.
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(500);
        JSONObject al = values(auto, "autolink_values");
        assertEquals(dataset.uid, al.getLong("dataset_uid"));
        assertEquals(2, al.getInt("displayed_lines"));
    }

    /** Numeric unit; numops unit and formula (a global one has no operand fields). */
    @Test
    public void numericAndNumopsUnits() throws Exception {
        OField price = create(dataset, "Price", "Number");
        FieldActivity a = open("source_dataset_field", price.uid, dataset.uid);
        View d = settings(a, "EditFieldSettingsNumericFragment");
        d.findViewById(R.id.unitViewValue).performClick();
        AppTestSupport.settle(100);
        // The unit is typed through the shared text prompt.
        input(a, "EUR");
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(500);
        assertEquals("EUR", values(price, "numeric_values").getString("unit"));

        OField total = create(dataset, "Total", "Calculation");
        a = open("source_dataset_field", total.uid, dataset.uid);
        d = settings(a, "EditFieldSettingsNumOpsFragment");
        d.findViewById(R.id.unitViewValue).performClick();
        AppTestSupport.settle(100);
        input(a, "EUR");
        d.findViewById(R.id.formulaEditButton).performClick();
        AppTestSupport.settle(100);
        View f = dialog(a, "FormulaEditFragment");
        // Inside the formula editor, adding a field opens a field selection; one field member
        // serializes as "uid:<Price uid>,".
        f.findViewById(R.id.buttonAddField).performClick();
        AppTestSupport.settle(100);
        clickRow(dialog(a, "SelectionFieldFragment"), R.id.listData, "Price");
        f.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(100);
        // The formula editor's OK and the settings OK are both needed before the formula is
        // stored.
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(500);
        JSONObject n = values(total, "numops_values");
        assertEquals("EUR", n.getString("unit"));
        assertEquals("uid:" + price.uid + ",", n.getString("formula"));

        // A new, unsaved global Calculation field has no dataset, so the field selection offers
        // nothing.
        FieldActivity g = open("source_global_field", -1, 0);
        FieldActivityTest.chooseType(g, "Calculation");
        d = settings(g, "EditFieldSettingsNumOpsFragment");
        d.findViewById(R.id.formulaEditButton).performClick();
        AppTestSupport.settle(100);
        dialog(g, "FormulaEditFragment").findViewById(R.id.buttonAddField).performClick();
        AppTestSupport.settle(100);
        assertEquals(0, list(dialog(g, "SelectionFieldFragment"), R.id.listData).getAdapter().getItemCount());
    }

    /** Add a field, an operator and a number, change each member, clear; an invalid formula can't be saved. */
    @Test
    public void formulaEditor() throws Exception {
        create(dataset, "Price", "Number");
        OField tax = create(dataset, "Tax", "Number");
        OField total = create(dataset, "Total", "Calculation");
        FieldActivity a = open("source_dataset_field", total.uid, dataset.uid);
        View d = settings(a, "EditFieldSettingsNumOpsFragment");
        d.findViewById(R.id.formulaEditButton).performClick();
        AppTestSupport.settle(100);
        View f = dialog(a, "FormulaEditFragment");
        EditText formula = f.findViewById(R.id.formulaViewValue);
        View ok = f.findViewById(R.id.buttonOk);
        assertFalse(ok.isEnabled());                                          // empty

        f.findViewById(R.id.buttonAddField).performClick();
        AppTestSupport.settle(100);
        clickRow(dialog(a, "SelectionFieldFragment"), R.id.listData, "Price");
        f.findViewById(R.id.buttonAddOperator).performClick();
        AppTestSupport.settle(100);
        assertFalse(ok.isEnabled());                                          // "Price +" does not parse
        assertEquals(a.getString(R.string.edit_formula_not_valid), formula.getError().toString());
        f.findViewById(R.id.buttonAddNumeric).performClick();
        AppTestSupport.settle(100);
        // Adding the number 2 completes "Price + 2", which enables OK and clears the error.
        input(a, "2");
        assertTrue(ok.isEnabled());
        assertNull(formula.getError());

        // Members in order: row 0 field, row 1 operator, row 2 number.
        RecyclerView members = list(f, R.id.dataList);
        members.getChildAt(0).findViewById(R.id.groupMemberField).performClick();    // Price -> Tax
        AppTestSupport.settle(100);
        // Tapping the field member reopens the field selection, and the choice replaces Price with
        // Tax.
        clickRow(dialog(a, "SelectionFieldFragment"), R.id.listData, "Tax");
        AppTestSupport.settle(300);
        members.getChildAt(2).findViewById(R.id.rendererFormulaMemberNumericView).performClick();  // 2 -> 3
        AppTestSupport.settle(100);
        input(a, "3");
        // The list is laid out again after the edits before row 1 is read.
        members = list(f, R.id.dataList);
        ((Spinner) members.getChildAt(1).findViewById(R.id.rendererFormulaMemberOperatorView)).setSelection(4);  // + -> *
        // Spinner position 4 ends up stored as "op:*", as the check below shows.
        AppTestSupport.settle(100);
        ok.performClick();
        AppTestSupport.settle(100);
        d.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(500);
        assertEquals("uid:" + tax.uid + ",op:*,num:3,", values(total, "numops_values").getString("formula"));

        d = settings(a, "EditFieldSettingsNumOpsFragment");
        // The settings show the formula as text: the field name in brackets, the operator's label
        // and the number, each followed by a space.
        assertEquals("[ Tax ] " + a.getString(R.string.operator_type_times) + " 3 ", ((TextView) d.findViewById(R.id.formulaViewValue)).getText().toString());
        d.findViewById(R.id.formulaEditButton).performClick();
        AppTestSupport.settle(100);
        f = dialog(a, "FormulaEditFragment");
        // Clear removes every member, and an empty formula disables OK again.
        f.findViewById(R.id.buttonClear).performClick();
        AppTestSupport.settle(100);
        assertEquals(0, list(f, R.id.dataList).getAdapter().getItemCount());
        assertFalse(f.findViewById(R.id.buttonOk).isEnabled());
    }

    private JSONObject values(OField f, String key) throws Exception {
        // Reloads the field on each call so it sees the last save; a missing key throws
        // JSONException.
        return MainStatic.dbHelper.getOFieldByUID(f.uid).params.getJSONObject("params").getJSONObject(key);
    }

    private String info(RecyclerView rv, int row) {
        // Uses the child index, not the adapter position, so the row must be laid out.
        return ((TextView) rv.getChildAt(row).findViewById(R.id.textViewInfo)).getText().toString();
    }

    private String names(View listDialog) {
        // Lays out the list, then reads editTextName at every adapter position and joins the names
        // in List.toString style.
        RecyclerView rv = list(listDialog, R.id.listData);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            s.append(i == 0 ? "" : ", ").append(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.editTextName)).getText());
        return "[" + s + "]";
    }
}
