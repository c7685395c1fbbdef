/*
 * Robolectric tests of the search across all datasets. A value is entered through the
 * SearchInputFragment dialog from DatasetListActivity, ItemListActivity or SearchListActivity, and
 * the result rows in SearchListActivity are checked. setUp builds Books and Films datasets, each
 * with a text field, plus an Empty dataset with no items. Results read as one flat list: a dataset
 * heading, then its matching item titles, all taken from the same title view. assertRows polls the
 * progress bar before it compares, because the search runs in a background task.
 */
package com.bravitra.data7.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.AppTestSupport;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;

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

/** Search every dataset from the dataset list or the item list, open a result and come back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchListActivityTest {
    private ODataset books, films;
    /**
     * Kept so the opened result can be checked against the film, not the book of the same name.
     */
    private OItem filmDune;

    @Before
    public void setUp() {
        AppTestSupport.startApp();
        books = AppTestSupport.dataset("Books", "Author:text");
        AppTestSupport.item(books, "Name", "Dune", "Author", "Herbert");
        AppTestSupport.item(books, "Name", "Walden pond", "Author", "Thoreau");
        AppTestSupport.item(books, "Name", "Emma", "Author", "Austen");
        films = AppTestSupport.dataset("Films", "Plot:text");
        AppTestSupport.item(films, "Name", "Solaris", "Plot", "Ocean planet");
        filmDune = AppTestSupport.item(films, "Name", "Dune", "Plot", "Desert spice, after Herbert");
        // An empty dataset, which the expected rows show never gets a heading.
        AppTestSupport.dataset("Empty");
    }

    @Test
    public void searchFromTheDatasetListOpenAResultAndComeBack() throws Exception {
        Activity datasets = Robolectric.buildActivity(DatasetListActivity.class).setup().get();
        Intent search = enterSearch((FragmentActivity) datasets, "walden  OCEAN");
        // The value is passed on as typed, double space and capitals included.
        assertEquals("walden  OCEAN", search.getStringExtra("search_value"));

        SearchListActivity results = Robolectric.buildActivity(SearchListActivity.class, search).setup().get();
        // "walden" matches the book title and "OCEAN" matches Solaris's plot "Ocean planet",
        // ignoring case; a single matching word is enough.
        assertRows(results, "Books", "Walden pond", "Films", "Solaris");
        // The subtitle shows the raw value in quotes.
        assertEquals("\"walden  OCEAN\"", ((TextView) results.findViewById(R.id.toolbar_subtitle)).getText().toString());

        // Position 3 is Solaris: Books 0, Walden pond 1, Films 2, Solaris 3.
        tapRow(results, 3);
        assertTrue(results.isFinishing());
        Intent open = shadowOf(results).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
        ItemActivity item = Robolectric.buildActivity(ItemActivity.class, open).setup().get();
        // Back from the opened item starts a fresh results screen, which runs the search again and
        // shows the same rows.
        item.onBackPressed();
        Intent back = shadowOf(item).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), back.getComponent().getClassName());
        SearchListActivity again = Robolectric.buildActivity(SearchListActivity.class, back).setup().get();
        assertRows(again, "Books", "Walden pond", "Films", "Solaris");
    }

    @Test
    public void searchFromTheItemListRefusesAnEmptyValue() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemListActivity.class).putExtra("dataset_uid", films.uid);
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
        // An empty value starts nothing, and the dialog is gone afterwards.
        assertNull(enterSearch(list, ""));
        assertNull(list.getSupportFragmentManager().findFragmentByTag("SearchInputFragment"));

        SearchListActivity results = Robolectric.buildActivity(SearchListActivity.class, enterSearch(list, "spice")).setup().get();
        assertRows(results, "Films", "Dune");
        assertNull(enterSearch(results, ""));           // a new empty search from the results: refused too
        // Refusing the empty search leaves the results screen open.
        assertTrue(!results.isFinishing());
    }

    @Test
    public void everyWordIsLookedUpInTheSearchableFieldsOfEveryDataset() throws Exception {
        // one word in two fields and the other word in the same item: the item comes once
        assertRows(searchFor("herbert DUNE"), "Books", "Dune", "Films", "Dune");
        // Here "walden" matches only the book title.
        assertRows(searchFor(" walden"), "Books", "Walden pond");     // a leading space is no empty word
        SearchListActivity none = searchFor("zzz");
        assertRows(none);
        // The empty-results text shows when there are no rows.
        assertEquals(View.VISIBLE, none.findViewById(R.id.textViewEmpty).getVisibility());

        // a field left out of the search is not looked into
        OField plot = MainStatic.dbHelper.getOFieldByDatasetByName(films, "Plot");
        // Turns off the searchable flag in the Plot field's params, then saves the field.
        plot.params.getJSONObject("params").put("searchable", false);
        MainStatic.dbHelper.updateOField(plot);
        // Trace: "planet" is only in Solaris's plot and "herbert" is in the book's author and the
        // film's plot; with Plot off, only the book Dune matches.
        assertRows(searchFor("herbert planet"), "Books", "Dune");

        // the result keeps its item: the film Dune
        SearchListActivity results = searchFor("dune");
        assertRows(results, "Books", "Dune", "Films", "Dune");
        tapRow(results, 3);
        // Position 3 is the film Dune: Books, Dune, Films, Dune.
        assertEquals(filmDune.uid, shadowOf(results).getNextStartedActivity().getLongExtra("item_uid", 0));
    }

    // ---- helpers

    /** Opens the search dialog from the screen's menu, types the value, OK: what the screen started, if anything. */
    private static Intent enterSearch(FragmentActivity a, String value) {
        // The results screen has its search entry under action_search; the other screens use
        // menu_search.
        shadowOf(a).clickMenuItem(a instanceof SearchListActivity ? R.id.action_search : R.id.menu_search);
        AppTestSupport.settle(100);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SearchInputFragment");
        // The dialog's views are looked up under its window's decor view.
        View root = dialog.getDialog().getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.viewSearchValue)).setText(value);
        root.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(100);
        // Null when the screen started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Opens the results screen straight from an intent, without the dialog.
     */
    private static SearchListActivity searchFor(String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchListActivity.class).putExtra("search_value", value);
        return Robolectric.buildActivity(SearchListActivity.class, intent).setup().get();
    }

    /**
     * The position counts heading rows as well as item rows.
     */
    private static void tapRow(SearchListActivity a, int position) {
        ((RecyclerView) a.findViewById(R.id.listItems)).getChildAt(position).performClick();
        AppTestSupport.settle(100);
    }

    private static List<String> rows(SearchListActivity a) {
        List<String> out = new ArrayList<>();
        RecyclerView rv = a.findViewById(R.id.listItems);
        for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(R.id.textViewRendererItemTitle)).getText().toString());
        return out;
    }

    /** The search runs in a background task: waits for the results to show. */
    private static void assertRows(SearchListActivity a, String... expected) throws Exception {
        // At most 100 rounds of 20 ms sleep and a settle, about 2 s of sleep, while the progress
        // bar shows; once the limit is reached the rows are compared anyway.
        for (int i = 0; i < 100 && a.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            AppTestSupport.settle(100);
        }
        AppTestSupport.settle(100);
        assertEquals(Arrays.asList(expected), rows(a));
    }
}
