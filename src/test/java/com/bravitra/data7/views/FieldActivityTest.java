/*
 * Drives the field editor under Robolectric, building it from an Intent whose extras give the
 * field source (dataset or global), the field uid (-1 for a new field) and the dataset uid. Each
 * test acts only through the UI: clicks, text prompts, menu items, tabs and alert buttons. It then
 * reads the outcome back from MainStatic.dbHelper, from the items table's column names or from the
 * next started activity. The static helpers at the bottom chain together: name opens the name
 * prompt and answers it through input, which finds the dialog fragment by tag with dialog. create
 * and global build whole fields this way, and the other two test classes reuse them.
 */
package com.bravitra.data7.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.AppTestSupport;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.DBHelper;
import com.bravitra.data7.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The field editor (FieldActivity) with its Definition and Options tabs. */
@RunWith(RobolectricTestRunner.class)
public class FieldActivityTest {
    /**
     * Books, made fresh for each test; renameField loads its "Name" field by name.
     */
    private ODataset dataset;

    /**
     * Runs before every test, so each one starts from startApp and a new Books dataset.
     */
    @Before
    public void setUp() {
        AppTestSupport.startApp();
        dataset = AppTestSupport.dataset("Books");
    }

    /** A new dataset field is saved once named, with its link and its items column. */
    @Test
    public void createDatasetField() {
        // A field uid of -1 opens the editor on a new, unsaved field in dataset mode.
        FieldActivity a = open("source_dataset_field", -1, dataset.uid);
        assertFalse(menu(a).findItem(R.id.menu_field_create).isEnabled());   // no name yet (status 99)
        name(a, "Author");
        assertTrue(menu(a).findItem(R.id.menu_field_create).isEnabled());
        // Saving goes through the menu item as a tap would, so the field is looked up afterwards
        // by dataset and name.
        shadowOf(a).clickMenuItem(R.id.menu_field_create);
        AppTestSupport.settle(100);

        OField saved = MainStatic.dbHelper.getOFieldByDatasetByName(dataset, "Author");
        assertEquals("text", saved.type);
        assertEquals(0, saved.template);
        // Creating a dataset field also adds a column named by its dbColumnName to that dataset's
        // items table.
        assertTrue(columns(dataset).contains(saved.dbColumnName));
        // After saving, the editor sends the user back to the dataset screen on tab index 1,
        // scrolled to the new field's uid.
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(DatasetActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("tab_selection_index", 0));
        assertEquals(saved.uid, back.getLongExtra("scroll_field_uid", 0));
    }

    /** Renaming an existing field autosaves it; an empty name is refused; ( ) are dropped. */
    @Test
    public void renameField() {
        OField f = MainStatic.dbHelper.getOFieldByDatasetByName(dataset, "Name");
        FieldActivity a = open("source_dataset_field", f.uid, dataset.uid);
        a.findViewById(R.id.fieldNameViewValue).performClick();
        AppTestSupport.settle(100);
        // The name prompt is found by its fragment tag; its OK button stays disabled while the
        // text is empty, so a blank name cannot be submitted.
        View d = dialog(a, "InputTextFragment");
        EditText value = d.findViewById(R.id.dlgInputTextValue);
        value.setText("");
        assertFalse(d.findViewById(R.id.dlgInputTextOk).isEnabled());
        // Traced: "Title (main)" is stored as "Title main", so only the parentheses go and the
        // space between the words stays.
        value.setText("Title (main)");
        d.findViewById(R.id.dlgInputTextOk).performClick();
        // No menu click follows here, so the prompt's OK alone must write the new name to the
        // database.
        AppTestSupport.settle(500);

        assertEquals("Title main", MainStatic.dbHelper.getOFieldByUID(f.uid).name);
    }

    /** A new field offers the 13 types and takes the chosen type's defaults; an existing one shows its own type only. */
    @Test
    public void chooseFieldType() throws Exception {
        FieldActivity a = open("source_dataset_field", -1, dataset.uid);
        RecyclerView types = a.findViewById(R.id.fieldTypeRecyclerView);
        assertEquals(13, types.getAdapter().getItemCount());
        name(a, "Published");
        chooseType(a, "Year");
        // Year has a settings dialog, so the button is enabled; Date has none, so it is disabled;
        // choosing Year again re-enables it, and Year's defaults are what gets saved.
        assertTrue(a.findViewById(R.id.fieldSettingsViewButton).isEnabled());
        chooseType(a, "Date");
        assertFalse(a.findViewById(R.id.fieldSettingsViewButton).isEnabled());
        chooseType(a, "Year");
        shadowOf(a).clickMenuItem(R.id.menu_field_create);
        AppTestSupport.settle(100);
        OField saved = MainStatic.dbHelper.getOFieldByDatasetByName(dataset, "Published");
        assertEquals("year", saved.type);
        // A type's settings live under params.params.<type>_values; a new Year field gets min 1900
        // and max 2100, read back here as strings.
        JSONObject years = saved.params.getJSONObject("params").getJSONObject("year_values");
        assertEquals("1900", years.getString("min"));
        assertEquals("2100", years.getString("max"));

        FieldActivity edit = open("source_dataset_field", saved.uid, dataset.uid);
        RecyclerView own = edit.findViewById(R.id.fieldTypeRecyclerView);
        // Reopened, the type list holds only the field's own type, and tapping it leaves the type
        // as "year".
        assertEquals(1, own.getAdapter().getItemCount());
        own.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppTestSupport.settle(500);
        assertEquals("year", MainStatic.dbHelper.getOFieldByUID(saved.uid).type);
    }

    /** The Options tab sets mandatory, searchable and title shown; rows follow the type. */
    @Test
    public void fieldOptions() throws Exception {
        OField f = create(dataset, "Summary", "Text area");
        FieldActivity a = open("source_dataset_field", f.uid, dataset.uid);
        // Tab 1 is the Options tab.
        tab(a, 1);
        // Each click flips one checkbox once, so the saved values show that a new Text area starts
        // with mandatory off, searchable on and title shown on.
        a.findViewById(R.id.fieldMandatoryViewValue).performClick();
        a.findViewById(R.id.fieldSearchableViewValue).performClick();
        a.findViewById(R.id.fieldTitleDisplayedViewValue).performClick();
        AppTestSupport.settle(500);
        JSONObject p = MainStatic.dbHelper.getOFieldByUID(f.uid).params.getJSONObject("params");
        assertTrue(p.getBoolean("mandatory"));
        assertFalse(p.getBoolean("searchable"));
        assertFalse(p.getBoolean("title_displayed"));
        assertTrue(p.has("textarea_values"));   // the type's settings stay
        // The checkbox text follows its state, so it now shows the "on" label.
        assertEquals(a.getString(R.string.field_mandatory_on), ((CheckBox) a.findViewById(R.id.fieldMandatoryViewValue)).getText().toString());

        // A new field that is never named or saved; the Options rows are checked right after each
        // type choice.
        FieldActivity n = open("source_dataset_field", -1, dataset.uid);
        chooseType(n, "Calculation");
        tab(n, 1);
        // Calculation hides the mandatory row but shows the search row; Image below shows the
        // reverse.
        assertEquals(View.GONE, n.findViewById(R.id.fieldMandatorableLayout).getVisibility());
        assertEquals(View.VISIBLE, n.findViewById(R.id.fieldSearchableLayout).getVisibility());
        tab(n, 0);
        chooseType(n, "Image");
        tab(n, 1);
        assertEquals(View.VISIBLE, n.findViewById(R.id.fieldMandatorableLayout).getVisibility());
        assertEquals(View.GONE, n.findViewById(R.id.fieldSearchableLayout).getVisibility());
    }

    /** Deleting a dataset field drops its column, its images and its place in the dataset params. */
    @Test
    public void deleteField() throws Exception {
        // The Image field gets a folder at <internal DB files>/<dataset uid>/<field uid> holding
        // one file, so its removal on delete can be checked.
        OField img = create(dataset, "Cover", "Image");
        // One item exists before the delete and must still be there afterwards (size 1), so
        // dropping the column keeps the rows.
        AppTestSupport.item(dataset, "Name", "Dune");
        File dir = new File(Utils.getDirInternalAppDBFiles(MainStatic.context) + File.separator + dataset.uid + File.separator + img.uid);
        assertTrue(dir.mkdirs() && new File(dir, "i1.jpg").createNewFile());

        FieldActivity a = open("source_dataset_field", img.uid, dataset.uid);
        // A field made for this dataset can be deleted but offers no unlink.
        assertFalse(menu(a).findItem(R.id.menu_field_unlink).isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_field_delete);
        AppTestSupport.settle(100);
        // The delete asks for confirmation, and the positive button gives it.
        button(DialogInterface.BUTTON_POSITIVE);

        assertNull(MainStatic.dbHelper.getOFieldByUID(img.uid));
        assertFalse(columns(dataset).contains(img.dbColumnName));
        assertFalse(dir.exists());
        ODataset ds = MainStatic.dbHelper.getODatasetByUID(dataset.uid);
        // The dataset is reloaded because the delete rewrites its params; its item_layout must no
        // longer mention the field's uid anywhere.
        assertFalse(ds.params.getJSONObject("params").getJSONArray("item_layout").toString().contains(String.valueOf(img.uid)));
        assertEquals(1, MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(ds).size());
        assertEquals(DatasetActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Unlinking a global field from a dataset drops the column and the link but keeps the field. */
    @Test
    public void unlinkGlobalField() {
        // global() creates a template field in global mode; linkFieldToDataset then adds it to
        // Books and returns true when that succeeds.
        OField g = global("Color");
        g.dataset = dataset;
        assertTrue(MainStatic.dbHelper.linkFieldToDataset(g));
        FieldActivity a = open("source_dataset_field", g.uid, dataset.uid);
        // For a linked global field the menu shows unlink in place of delete, and no setglobal
        // because the field is already global.
        assertFalse(menu(a).findItem(R.id.menu_field_delete).isVisible());
        assertFalse(menu(a).findItem(R.id.menu_field_setglobal).isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_field_unlink);
        AppTestSupport.settle(100);
        button(DialogInterface.BUTTON_POSITIVE);

        // The field itself survives as a template (1), while Books loses both the column and the
        // lookup by name.
        assertEquals(1, MainStatic.dbHelper.getOFieldByUID(g.uid).template);
        assertFalse(columns(dataset).contains(g.dbColumnName));
        assertNull(MainStatic.dbHelper.getOFieldByDatasetByName(dataset, "Color"));
    }

    /** Deleting a global field from the global list unlinks it from every dataset first. */
    @Test
    public void deleteGlobalFieldUnlinksItEverywhere() {
        OField g = global("Color");
        // A second dataset, so the unlink has to reach two items tables.
        ODataset other = AppTestSupport.dataset("Films");
        for (ODataset ds : Arrays.asList(dataset, other)) {
            g.dataset = ds;
            assertTrue(MainStatic.dbHelper.linkFieldToDataset(g));
        }
        // Opened as the global list opens it: source_global_field with dataset uid 0.
        FieldActivity a = open("source_global_field", g.uid, 0);
        shadowOf(a).clickMenuItem(R.id.menu_field_delete);
        AppTestSupport.settle(100);
        button(DialogInterface.BUTTON_POSITIVE);

        assertNull(MainStatic.dbHelper.getOFieldByUID(g.uid));
        // Both tables lose the column even though only one field was deleted.
        assertFalse(columns(dataset).contains(g.dbColumnName));
        assertFalse(columns(other).contains(g.dbColumnName));
        // In global mode the editor goes back to the field list, not to a dataset screen.
        assertEquals(FieldListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** A dataset field made global is saved as a template, and later edits keep it global. */
    @Test
    public void makeFieldGlobal() throws Exception {
        OField f = create(dataset, "Genre", "List");
        FieldActivity a = open("source_dataset_field", f.uid, dataset.uid);
        name(a, "Genres");                      // saved and reloaded before the change
        AppTestSupport.settle(500);
        // setglobal acts on the existing field and asks for confirmation first.
        shadowOf(a).clickMenuItem(R.id.menu_field_setglobal);
        AppTestSupport.settle(100);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, MainStatic.dbHelper.getOFieldByUID(f.uid).template);
        // The info line switches to the global message without the screen being reopened.
        assertEquals(a.getString(R.string.field_is_global), ((TextView) a.findViewById(R.id.textViewInfo)).getText().toString());

        tab(a, 1);
        // A later Options edit saves the field again; template must stay 1 and the template list
        // must still hold one entry, so the save updates and does not duplicate.
        a.findViewById(R.id.fieldSearchableViewValue).performClick();
        AppTestSupport.settle(500);
        OField saved = MainStatic.dbHelper.getOFieldByUID(f.uid);
        assertEquals(1, saved.template);
        assertFalse(saved.params.getJSONObject("params").getBoolean("searchable"));
        assertEquals(1, MainStatic.dbHelper.getOFieldsTemplate().size());

        // A Calculation field in Books gets no setglobal item.
        OField calc = create(dataset, "Total", "Calculation");
        assertFalse(menu(open("source_dataset_field", calc.uid, dataset.uid)).findItem(R.id.menu_field_setglobal).isVisible());
    }

    /** Leaving with unsaved changes asks first; No stays, Yes leaves; a saved field leaves at once. */
    @Test
    public void leaveWithUnsavedChangesPrompt() {
        FieldActivity a = open("source_dataset_field", -1, dataset.uid);
        // Named but not saved, so the draft counts as unsaved changes.
        name(a, "Draft");
        a.onBackPressed();
        AppTestSupport.settle(100);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Answering No keeps the activity running.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        AppTestSupport.settle(100);
        // Answering Yes leaves without saving: the activity finishes, the dataset screen is
        // started and no "Draft" field exists.
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(DatasetActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(MainStatic.dbHelper.getOFieldByDatasetByName(dataset, "Draft"));

        OField g = global("Color");
        FieldActivity saved = open("source_global_field", g.uid, 0);
        // Comparing the shown-dialog count before and after back shows that no prompt appeared for
        // a saved field.
        int dialogs = ShadowDialog.getShownDialogs().size();
        saved.onBackPressed();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        Intent back = shadowOf(saved).getNextStartedActivity();
        assertEquals(FieldListActivity.class.getName(), back.getComponent().getClassName());
        // The way back carries the source, so the list reopens in global mode.
        assertEquals("source_global_field", back.getStringExtra("field_source"));
    }

    // ---- helpers (also used by FieldSettingsTest) ----

    static FieldActivity open(String source, long fieldUid, long datasetUid) {
        // Builds the editor as the app launches it; setup() runs the lifecycle through resume, so
        // views and the menu exist before the test touches them.
        Intent intent = new Intent(MainStatic.context, FieldActivity.class)
                .putExtra("field_source", source).putExtra("field_uid", fieldUid).putExtra("dataset_uid", datasetUid);
        FieldActivity a = Robolectric.buildActivity(FieldActivity.class, intent).setup().get();
        AppTestSupport.settle(100);
        return a;
    }

    /** A field made through the screen: new field, name, type, save. */
    static OField create(ODataset ds, String name, String typeName) {
        // Same steps as a user: open a new field in dataset mode, name it, pick a type, save; the
        // lookup by name returns null if the save did not happen.
        FieldActivity a = open("source_dataset_field", -1, ds.uid);
        name(a, name);
        chooseType(a, typeName);
        shadowOf(a).clickMenuItem(R.id.menu_field_create);
        AppTestSupport.settle(100);
        return MainStatic.dbHelper.getOFieldByDatasetByName(ds, name);
    }

    /**
     * No type is chosen, so the global field keeps whichever type the editor starts with.
     */
    static OField global(String name) {
        FieldActivity a = open("source_global_field", -1, 0);
        name(a, name);
        shadowOf(a).clickMenuItem(R.id.menu_field_create);
        AppTestSupport.settle(100);
        // Templates have no dataset to look them up by, so the list is scanned for the first one
        // with that name, and a missing field fails the test instead of returning null.
        for (OField f : MainStatic.dbHelper.getOFieldsTemplate()) if (f.name.equals(name)) return f;
        throw new AssertionError("global field " + name + " not saved");
    }

    static View dialog(FieldActivity a, String tag) {
        // The tag is the fragment tag the screen uses, such as "InputTextFragment"; a missing
        // fragment fails with the tag in the message.
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", f);
        return f.getView();
    }

    static void input(FieldActivity a, String value) {
        // Sets the text and presses OK; this answers every text prompt, including those opened
        // from settings dialogs in FieldSettingsTest.
        View d = dialog(a, "InputTextFragment");
        ((EditText) d.findViewById(R.id.dlgInputTextValue)).setText(value);
        d.findViewById(R.id.dlgInputTextOk).performClick();
        AppTestSupport.settle(100);
    }

    static void name(FieldActivity a, String name) {
        a.findViewById(R.id.fieldNameViewValue).performClick();
        AppTestSupport.settle(100);
        input(a, name);
    }

    /**
     * Opens the settings dialog of the field's current type and returns its view under the given
     * tag, which differs per type.
     */
    static View settings(FieldActivity a, String tag) {
        a.findViewById(R.id.fieldSettingsViewButton).performClick();
        AppTestSupport.settle(100);
        return dialog(a, tag);
    }

    static void chooseType(FieldActivity a, String typeName) {
        // Rows off screen have no view holder, so each position is scrolled into view first; the
        // first row whose text matches exactly is tapped, and no match fails the test.
        RecyclerView rv = a.findViewById(R.id.fieldTypeRecyclerView);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            AppTestSupport.settle(100);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && hasText(h.itemView, typeName)) {
                h.itemView.performClick();
                AppTestSupport.settle(100);
                return;
            }
        }
        throw new AssertionError("no type " + typeName);
    }

    static void tab(FieldActivity a, int index) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(index).select();
        AppTestSupport.settle(100);
    }

    static Menu menu(FieldActivity a) {
        Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is prepared by hand so that the enabled and visible flags match the
        // editor's state at the moment of the check.
        a.onPrepareOptionsMenu(m);
        return m;
    }

    /** Lays out a dialog's list and returns its rows. */
    static RecyclerView list(View dialogView, int listId) {
        // Measured at an exact 720 by 1280 and laid out, so rows get child views even without a
        // window; only rows that fit become children.
        RecyclerView rv = dialogView.findViewById(listId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        return rv;
    }

    static void clickRow(View dialogView, int listId, String text) {
        RecyclerView rv = list(dialogView, listId);
        // Searches only the laid-out children, unlike chooseType, which scrolls.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (hasText(rv.getChildAt(i), text)) {
                rv.getChildAt(i).performClick();
                AppTestSupport.settle(100);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static boolean hasText(View v, String text) {
        // Depth-first: true if this view or any descendant is a TextView whose text equals the
        // string exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Acts on the most recently shown dialog, so it must be called right after the action that
        // opens the alert.
        AppTestSupport.settle(500);
    }

    /** The items table's columns, read on a fresh connection. */
    static List<String> columns(ODataset ds) {
        // items_<dataset uid> is read through the same database file opened read-only; SELECT *
        // yields the column names even when the table has no rows, and the cursor and database
        // both close on return.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(MainStatic.context.getDatabasePath(DBHelper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT * FROM items_" + ds.uid, null)) {
            return Arrays.asList(c.getColumnNames());
        }
    }
}
