/*
 * Drives ItemListActivity through its menu and its dialogs (SortByFragment,
 * SelectionFieldFragment, FilterFragment, FilterConditionFragment, InputTextFragment) to sort and
 * filter a four-item Books dataset. Each test checks both the titles the list shows and what is
 * kept: the dataset's sortFieldUID and sortReverseOrder in the database, and the static
 * MainStatic.alFilterConditions. The helpers find a dialog by its fragment tag, tap views by the
 * text they show, and poll with Thread.sleep and AppTestSupport.settle until the list shows what
 * is expected. The last test calls OItem.sortItemsByField directly, without any screen.
 */
package com.bravitra.data7.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.AppTestSupport;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sorting and filtering items, through ItemListActivity and its dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SortFilterTest {
    /**
     * Built in setUp; openList passes its uid as the "dataset_uid" extra, and the sort tests
     * re-read it by that uid to see what was saved.
     */
    private ODataset books;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
        // The filter list is static, so conditions left by one test would otherwise still filter
        // the next test's list; null stands for no filter, as the reset at the end of
        // filterAddEditDeleteAndReset asserts.
        MainStatic.alFilterConditions = null;
        books = AppTestSupport.dataset("Books", "Pages:numeric", "Published:date", "Read:checkbox", "Cover:image_uri", "Genre:list", "Stars:rating", "Year:year", "Notes:textarea", "Tags:list_multi");
        OField genre = MainStatic.dbHelper.getOFieldByDatasetByName(books, "Genre");  // values as the field screen gives
        // The list values are set on the loaded OField's params and reach the database only
        // through updateOField below.
        genre.params.getJSONObject("params").put("list_values",
                new JSONObject().put("items", OField.BuildDefaultParamsListValues(RuntimeEnvironment.getApplication())));
        MainStatic.dbHelper.updateOField(genre);
        // Created in this order, which the list shows when no sort is set; the Pages values differ
        // so that sorting by Pages gives another order.
        AppTestSupport.item(books, "Name", "Dune", "Pages", "412");
        AppTestSupport.item(books, "Name", "Emma", "Pages", "300");
        AppTestSupport.item(books, "Name", "Alpha Centauri", "Pages", "88");
        AppTestSupport.item(books, "Name", "Walden pond", "Pages", "120");
    }

    /**
     * Sort choices go into the dataset itself, so they must survive a new activity and be cleared
     * by Reset.
     */
    @Test
    public void sortByAFieldInReverseThenReset() throws Exception {
        ItemListActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.menu_sortby);
        View sort = dialog(list, "SortByFragment");
        sort.findViewById(R.id.buttonSelectField).performClick();
        tap(dialog(list, "SelectionFieldFragment"), "Pages");
        sort.findViewById(R.id.checkBoxReverseOrder).performClick();
        sort.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(100);

        // Pages descending: Dune 412, Emma 300, Walden pond 120, Alpha Centauri 88.
        assertTitles(list, "Dune", "Emma", "Walden pond", "Alpha Centauri");
        assertInfo(list, "(Sorted by Pages (descending))");
        // Read back from the database to prove the choice was saved, not only shown.
        ODataset saved = MainStatic.dbHelper.getODatasetByUID(books.uid);
        assertEquals(MainStatic.dbHelper.getOFieldByDatasetByName(books, "Pages").uid, saved.sortFieldUID);
        assertEquals(1, saved.sortReverseOrder);
        // A second activity built from the same uid shows the same order, so the order comes from
        // the stored dataset.
        assertTitles(openList(), "Dune", "Emma", "Walden pond", "Alpha Centauri");  // the dataset keeps it

        shadowOf(list).clickMenuItem(R.id.menu_sortby);
        dialog(list, "SortByFragment").findViewById(R.id.buttonReset).performClick();
        AppTestSupport.settle(100);
        // Reset brings back the creation order set up in setUp.
        assertTitles(list, "Dune", "Emma", "Alpha Centauri", "Walden pond");
        // A sortFieldUID of 0 is what a dataset with no sort field holds.
        assertEquals(0, MainStatic.dbHelper.getODatasetByUID(books.uid).sortFieldUID);
    }

    /**
     * Filter conditions live in MainStatic.alFilterConditions and apply when the FilterFragment's
     * OK is pressed.
     */
    @Test
    public void filterAddEditDeleteAndReset() throws Exception {
        ItemListActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.menu_filter);
        View filter = dialog(list, "FilterFragment");
        // No connector is tapped here, so the first condition keeps the default "and".
        addCondition(list, filter, false, "Pages", "greater than", "250");
        addCondition(list, filter, true, "Name", "contains", "POND");
        filter.findViewById(R.id.buttonOk).performClick();
        // Pages > 250 keeps Dune 412 and Emma 300; "or Name contains POND" adds Walden pond, so
        // contains ignores case.
        assertTitles(list, "Dune", "Emma", "Walden pond");
        // Each condition shows in brackets with its connector, its operator as a sign or word, and
        // its value quoted as typed.
        assertInfo(list, "(Filter: [and Pages > \"250\"], [or Name contains \"POND\"])");

        // edit the first condition: Pages > 350
        shadowOf(list).clickMenuItem(R.id.menu_filter);
        filter = dialog(list, "FilterFragment");
        // Row 0 of the filter's listData is the first condition added.
        row(filter, 0).findViewById(R.id.buttonItemEdit).performClick();
        View condition = dialog(list, "FilterConditionFragment");
        // Pages is numeric, so its value is edited through the numeric value view.
        typeValue(list, condition, R.id.viewFieldNumericValue, "350");
        condition.findViewById(R.id.buttonOk).performClick();
        filter.findViewById(R.id.buttonOk).performClick();
        // With Pages > 350, Emma at 300 drops out; Dune at 412 stays, and Walden pond stays
        // through the "or" condition.
        assertTitles(list, "Dune", "Walden pond");

        // delete the second condition
        shadowOf(list).clickMenuItem(R.id.menu_filter);
        filter = dialog(list, "FilterFragment");
        // Row 1 is the Name contains POND condition; removing it leaves only Pages > 350.
        row(filter, 1).findViewById(R.id.imageButtonDelete).performClick();
        AppTestSupport.settle(100);
        filter.findViewById(R.id.buttonOk).performClick();
        assertTitles(list, "Dune");
        assertEquals(1, MainStatic.alFilterConditions.size());

        shadowOf(list).clickMenuItem(R.id.menu_filter);
        dialog(list, "FilterFragment").findViewById(R.id.buttonReset).performClick();
        // Reset drops every condition, so all four items come back in creation order.
        assertTitles(list, "Dune", "Emma", "Alpha Centauri", "Walden pond");
        assertNull(MainStatic.alFilterConditions);
    }

    @Test
    public void eachFieldTypeOffersItsOperators() throws Exception {
        ItemListActivity list = openList();
        shadowOf(list).clickMenuItem(R.id.menu_filter);
        dialog(list, "FilterFragment").findViewById(R.id.buttonAdd).performClick();
        View condition = dialog(list, "FilterConditionFragment");
        // OK stays disabled until both a field and an operator are chosen.
        assertFalse(condition.findViewById(R.id.buttonOk).isEnabled());
        // Each row is a field followed by the operators its type offers, in the order shown. Cover
        // comes last, so after the loop it is the selected field, and its "is empty" can be tapped
        // next.
        String[][] expected = {
                {"Name", "contains", "does not contain"},
                {"Pages", "is", "is not", "less than", "greater than"},
                {"Published", "is", "is not", "less than", "greater than"},
                {"Read", "is", "is not"},
                {"Genre", "is", "is not"},
                {"Stars", "is", "is not", "less than", "greater than"},
                {"Year", "is", "is not", "less than", "greater than"},
                {"Notes", "contains", "does not contain"},
                {"Tags", "contains", "does not contain"},
                {"Cover", "is empty", "is not empty"}};
        for (String[] type : expected) {
            condition.findViewById(R.id.buttonSelectField).performClick();
            tap(dialog(list, "SelectionFieldFragment"), type[0]);
            // texts collects only visible, non-empty labels, so this compares just the operators
            // the list shows.
            assertEquals(type[0], Arrays.asList(type).subList(1, type.length), texts(condition.findViewById(R.id.operatorRecyclerView)));
            // Choosing a field alone, or choosing another one, leaves OK disabled.
            assertFalse(type[0], condition.findViewById(R.id.buttonOk).isEnabled());
        }
        tap(condition, "is empty");
        assertTrue(condition.findViewById(R.id.buttonOk).isEnabled());
        condition.findViewById(R.id.buttonSelectField).performClick();     // "is empty" is no operator of a number
        tap(dialog(list, "SelectionFieldFragment"), "Pages");
        // Switching to Pages drops the "is empty" choice, so OK is disabled again.
        assertFalse(condition.findViewById(R.id.buttonOk).isEnabled());
        condition.findViewById(R.id.buttonSelectField).performClick();
        tap(dialog(list, "SelectionFieldFragment"), "Cover");
        tap(condition, "is empty");
        // Empty and not empty take no value, so the value input is hidden.
        assertEquals(View.GONE, condition.findViewById(R.id.inputValueLinearLayout).getVisibility());
        condition.findViewById(R.id.buttonOk).performClick();
        dialog(list, "FilterFragment").findViewById(R.id.buttonOk).performClick();
        // None of the items has a Cover, so all four pass the filter.
        assertTitles(list, "Dune", "Emma", "Alpha Centauri", "Walden pond");
        assertInfo(list, "(Filter: [and Cover is empty])");
    }

    /**
     * Sorts in memory: the sort field has uid 1, and items hold their value in an OField with the
     * same uid.
     */
    @Test
    public void sortRulesIgnoreCaseReverseAndFallBackToCreationOrder() {
        OField name = new OField();
        name.uid = 1;
        name.type = "text";
        ArrayList<OItem> items = new ArrayList<>();
        String[] values = {"emma", "Dune", null, "alpha"};
        for (int i = 0; i < values.length; i++) {
            OField f = new OField();
            f.uid = values[i] == null ? 2 : 1;          // the third item lacks the field
            f.type = "text";
            f.fieldTextValue = values[i];
            OItem item = new OItem();
            // Ids follow creation order: emma 1, Dune 2, the one without the field 3, alpha 4.
            item.id = i + 1;
            item.oFields = new ArrayList<>(Arrays.asList(f));
            items.add(item);
        }
        OItem.sortItemsByField(name, 0, items);
        // The comparison ignores case, so alpha < Dune < emma even though "D" comes before "a" in
        // a case-sensitive order.
        assertEquals(Arrays.asList(4L, 2L, 1L, 3L), ids(items));       // alpha Dune emma, then the one without
        OItem.sortItemsByField(name, 1, items);
        // Reversed, the whole order flips, so the item lacking the field comes first.
        assertEquals(Arrays.asList(3L, 1L, 2L, 4L), ids(items));
        OItem.sortItemsByField(null, 1, items);                         // no field: creation order, never reversed
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ids(items));
        // After a sort with no field, the first item's sortByFieldValue is null.
        assertNull(items.get(0).sortByFieldValue);
    }

    // ---- helpers

    private static List<Long> ids(List<OItem> items) {
        List<Long> out = new ArrayList<>();
        for (OItem item : items) out.add(item.id);
        return out;
    }

    /**
     * Steps in the order the dialog takes them: connector ("or" only when asked), field, operator,
     * value, then OK.
     */
    private void addCondition(ItemListActivity list, View filter, boolean or, String field, String operator, String value) {
        filter.findViewById(R.id.buttonAdd).performClick();
        View condition = dialog(list, "FilterConditionFragment");
        if (or) tap(condition, "or");
        condition.findViewById(R.id.buttonSelectField).performClick();
        tap(dialog(list, "SelectionFieldFragment"), field);
        tap(condition, operator);
        // Uses the text value view when the dialog holds one, and otherwise the numeric one.
        typeValue(list, condition, condition.findViewById(R.id.viewFieldTextValue) != null
                ? R.id.viewFieldTextValue : R.id.viewFieldNumericValue, value);
        condition.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(100);
    }

    /** Taps a value of the condition dialog and types it in the text dialog that opens. */
    private void typeValue(ItemListActivity list, View condition, int valueId, String value) {
        condition.findViewById(valueId).performClick();
        View input = dialog(list, "InputTextFragment");
        ((EditText) input.findViewById(R.id.dlgInputTextValue)).setText(value);
        input.findViewById(R.id.dlgInputTextOk).performClick();
        AppTestSupport.settle(100);
    }

    /**
     * setup() takes the activity through create, start and resume. titlesWhenLoaded only waits and
     * never fails, so a list that doesn't load shows up in the next assertTitles.
     */
    private ItemListActivity openList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemListActivity.class).putExtra("dataset_uid", books.uid);
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
        titlesWhenLoaded(list, 4);
        return list;
    }

    /**
     * Settles first so that a dialog that was just opened has been added. It walks the fragments
     * from last to first, so the newest fragment with the tag wins, and it returns the dialog
     * window's decor view so that findViewById searches the whole dialog.
     */
    private static View dialog(ItemListActivity a, String tag) {
        AppTestSupport.settle(100);
        List<Fragment> shown = a.getSupportFragmentManager().getFragments();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (tag.equals(shown.get(i).getTag())) return ((DialogFragment) shown.get(i)).getDialog().getWindow().getDecorView();
        }
        throw new AssertionError("no dialog " + tag);
    }

    /**
     * getChildAt counts the rows laid out, not adapter positions.
     */
    private static View row(View dialog, int index) {
        return ((RecyclerView) dialog.findViewById(R.id.listData)).getChildAt(index);
    }

    /** Taps the row or button showing this text, as a finger would. */
    private static void tap(View root, String text) {
        View v = find(root, text);
        RecyclerView list = root.findViewById(R.id.listData);
        // A RecyclerView lays out only the rows on screen, so when the text isn't found, the list
        // is scrolled one position at a time up to the adapter's item count.
        for (int i = 0; v == null && list != null && i < list.getAdapter().getItemCount(); i++) {  // scroll down to it
            list.scrollToPosition(i);
            AppTestSupport.settle(100);
            v = find(root, text);
        }
        if (v == null) throw new AssertionError("no text " + text + " in " + texts(root));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        AppTestSupport.settle(100);
    }

    private static View find(View v, String text) {
        // Depth first, and the whole text must match; the first match wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Checks the visibility of each view itself, not of its parents.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static List<String> titles(ItemListActivity a) {
        List<String> out = new ArrayList<>();
        RecyclerView rv = a.findViewById(R.id.listItems);
        // Only rows laid out on screen are read.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(R.id.textViewRendererItemTitle)).getText().toString());
        return out;
    }

    /** The list loads in background tasks: waits for it to show the expected items. */
    private static void assertTitles(ItemListActivity a, String... expected) throws Exception {
        List<String> want = Arrays.asList(expected);
        // Up to 100 rounds of 30 ms plus a settle before the final assert reports the difference.
        for (int i = 0; i < 100 && !titles(a).equals(want); i++) { Thread.sleep(30); AppTestSupport.settle(100); }
        assertEquals(want, titles(a));
    }

    private static void assertInfo(ItemListActivity a, String expected) throws Exception {
        TextView info = a.findViewById(R.id.textViewInfo);
        // Waits the same way as assertTitles, for the info line's text.
        for (int i = 0; i < 100 && !info.getText().toString().equals(expected); i++) { Thread.sleep(30); AppTestSupport.settle(100); }
        assertEquals(expected, info.getText().toString());
    }

    private static void titlesWhenLoaded(ItemListActivity a, int count) throws Exception {
        for (int i = 0; i < 100 && titles(a).size() != count; i++) { Thread.sleep(30); AppTestSupport.settle(100); }
    }
}
