/*
 * Robolectric tests that drive the dataset list screen as a user would. Each test first seeds the
 * database through AppTestSupport and only then opens the activity, because the list loads when
 * the screen is created. The test then lays out the list or dialog views by hand, clicks them, and
 * checks the started intents, the stored preferences and the view state. setUp makes the list
 * loader's AsyncTask run in line before each test, and tearDown undoes that override.
 */
package com.bravitra.data7.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.AppTestSupport;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The dataset list, from the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatasetListActivityTest {

    @Before
    public void setUp() {
        // Runs before the executor override, so every test starts from the state this helper sets
        // up and then gets in-line AsyncTask execution.
        AppTestSupport.startApp();
        // The list loads in an AsyncTask: run it in line, its result comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Restores Robolectric's default AsyncTask executor so the in-line override set in setUp
        // does not carry over past this test.
        ShadowPausedAsyncTask.reset();
    }

    private static DatasetListActivity open() {
        // setup() takes the activity through create, start and resume; settle(100) follows so the
        // loader result posted to the main looper reaches the adapter before any assertion reads
        // it.
        DatasetListActivity activity = Robolectric.buildActivity(DatasetListActivity.class).setup().get();
        AppTestSupport.settle(100);
        return activity;
    }

    private static View row(DatasetListActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.listItems);
        // A RecyclerView creates view holders only during layout, so an exact 720 by 1200 measure
        // and layout binds the rows that fit in that area.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        // findViewHolderForAdapterPosition returns null for a position that was not laid out, so
        // asking for a row outside the 1200 px area throws here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int iconWidth(View row) {
        // The casts expect the icon ImageView to hold a BitmapDrawable, and the bitmap width is
        // what tells the 8 px test file apart from the placeholder.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageViewRendererItemIcon)).getDrawable()).getBitmap().getWidth();
    }

    private static File png() throws Exception {
        File f = File.createTempFile("icon", ".png");
        // An 8 by 8 ARGB bitmap written as PNG at quality 100; the browse test checks for that
        // width of 8.
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    /** Rows sorted by name, with their item counts; a dataset's icon comes from its file. */
    @Test
    public void browseShowsNamesCountsAndIcons() throws Exception {
        ODataset books = AppTestSupport.dataset("Books");
        AppTestSupport.item(books, "Name", "Dune");
        AppTestSupport.item(books, "Name", "Emma");
        AppTestSupport.dataset("Albums");
        // imageUri is set to "new_" and imageUri_Uri points at the temp PNG before the update. The
        // test then expects an 8 px icon on the Books row, so the saved image is taken from that
        // file.
        books.imageUri = "new_";
        books.imageUri_Uri = Uri.fromFile(png());
        assertTrue(MainStatic.dbHelper.updateODataset(books));

        DatasetListActivity activity = open();
        // Albums was created after Books but is expected at position 0, which shows the rows are
        // sorted by name and not by insertion.
        View first = row(activity, 0), second = row(activity, 1);
        // Settled again after the rows are bound and before the icon widths are read.
        AppTestSupport.settle(100);
        assertEquals("Albums", text(first, R.id.textViewRendererItemTitle));
        // A dataset with no items reads "Empty", while Books, with its two items, reads "2 items".
        assertEquals("Empty", text(first, R.id.textViewRendererItemInfo));
        assertEquals("Books", text(second, R.id.textViewRendererItemTitle));
        assertEquals("2 items", text(second, R.id.textViewRendererItemInfo));
        assertEquals(8, iconWidth(second));   // the 8 px icon file, not the placeholder
        assertTrue(iconWidth(first) != 8);
        assertEquals(View.GONE, activity.findViewById(R.id.textViewEmpty).getVisibility());
    }

    /** An empty database shows the empty-list text. */
    @Test
    public void emptyListShowsItsMessage() {
        DatasetListActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewEmpty).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.listItems)).getAdapter().getItemCount());
    }

    /** The FAB and the menu create "Dataset N+1" (row, items table, default Name field as title) and open it. */
    @Test
    public void createFromFabAndMenu() {
        DatasetListActivity activity = open();
        activity.findViewById(R.id.buttonAddDataset).performClick();
        // With an empty database the FAB's dataset is the only row, so index 0 is the one just
        // created and its name is "Dataset 1", the count 0 plus one.
        ODataset created = MainStatic.dbHelper.getODatasets().get(0);
        assertEquals("Dataset 1", created.name);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatasetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(created.uid, next.getLongExtra("dataset_uid", 0));
        assertEquals("Name", MainStatic.dbHelper.getOFieldsByDataset(created).get(0).name);
        assertEquals(0, MainStatic.dbHelper.getDatasetTotalItems(created));

        // A fresh screen is opened because the first one has already started DatasetActivity. With
        // one dataset present, the menu must create "Dataset 2".
        activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_create);
        assertEquals(2, MainStatic.dbHelper.getODatasets().size());
        assertNotNull(MainStatic.dbHelper.getODatasetByName("Dataset 2"));
        assertEquals(DatasetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A tap on a row opens its items, its Edit button opens the dataset editor. */
    @Test
    public void rowOpensItemsAndEditButtonOpensEditor() {
        ODataset books = AppTestSupport.dataset("Books");
        DatasetListActivity activity = open();
        View row = row(activity, 0);

        row.performClick();
        // getNextStartedActivity removes the intent it returns, so the check after the Edit click
        // sees only the intent that click started.
        Intent items = shadowOf(activity).getNextStartedActivity();
        assertEquals(ItemListActivity.class.getName(), items.getComponent().getClassName());
        assertEquals(books.uid, items.getLongExtra("dataset_uid", 0));

        row.findViewById(R.id.buttonItemEdit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatasetActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(books.uid, edit.getLongExtra("dataset_uid", 0));
    }

    /** The layout dialog switches to a grid with the A-Z index (which hides the FAB), then back to a list. */
    @Test
    public void layoutDialogSetsGridAndIndex() {
        // "2046" sorts before every letter, so the sorted order is 2046, Albums, Books, Movies,
        // and the index sections are 2, A, B, M.
        for (String name : new String[]{"Movies", "Books", "2046", "Albums"}) AppTestSupport.dataset(name);
        DatasetListActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_list_layout);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectionLayoutFragment");
        View view = dialog.requireView();
        RecyclerView layouts = view.findViewById(R.id.listData);
        // measure(0, 0) passes unspecified specs, and the explicit 1200 by 300 layout binds the
        // layout choices so that position 1 can be clicked.
        layouts.measure(0, 0);
        layouts.layout(0, 0, 1200, 300);
        layouts.findViewHolderForAdapterPosition(1).itemView.performClick();   // "Grid"
        ((CheckBox) view.findViewById(R.id.checkBoxAlphaRuler)).performClick();
        view.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(100);

        // The stored layout value 1 is the grid picked at position 1, and the alphabet flag is the
        // ticked A-Z checkbox.
        assertEquals(1, MainStatic.sharedPreferences.getInt("prefs_datasets_list_layout", 0));
        assertTrue(MainStatic.sharedPreferences.getBoolean("prefs_datasets_list_alphabet", false));
        RecyclerView list = activity.findViewById(R.id.listItems);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(((GridLayoutManager) list.getLayoutManager()).getSpanCount() > 1);
        assertEquals(View.GONE, activity.findViewById(R.id.buttonAddDataset).getVisibility());
        Object[] sections = ((android.widget.SectionIndexer) list.getAdapter()).getSections();
        assertEquals(Arrays.asList("2", "A", "B", "M"), Arrays.asList(sections));
        // Section index 2 is "B", and its first row, Books, sits at adapter position 2 in the
        // order 2046, Albums, Books, Movies.
        assertEquals(2, ((android.widget.SectionIndexer) list.getAdapter()).getPositionForSection(2));
        View cell = row(activity, 2);
        assertEquals("Books", text(cell, R.id.textViewRendererItemTitle));
        // In a grid cell the title must lay out wider than the Edit button, so the button does not
        // squeeze out the name.
        assertTrue(cell.findViewById(R.id.textViewRendererItemTitle).getWidth() > cell.findViewById(R.id.buttonItemEdit).getWidth());

        // A new screen reads the choice back; the layout callback with "list" and no index restores the FAB.
        activity = open();
        assertTrue(((RecyclerView) activity.findViewById(R.id.listItems)).getLayoutManager() instanceof GridLayoutManager);
        // The layout callback is called directly with list type 0 and no alphabet, skipping the
        // dialog, to check that the choice is stored and applied.
        com.bravitra.data7.dao.OListLayout list0 = new com.bravitra.data7.dao.OListLayout();
        list0.type_prefs = 0;
        activity.onFragmentInteractionLayoutSelection("action_list_layout", null, list0, false);
        // The default of -1 means a missing key fails the check instead of matching 0 by accident.
        assertEquals(0, MainStatic.sharedPreferences.getInt("prefs_datasets_list_layout", -1));
        assertFalse(((RecyclerView) activity.findViewById(R.id.listItems)).getLayoutManager() instanceof GridLayoutManager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonAddDataset).getVisibility());
    }

    /** The search menu opens the search input; its OK starts the search with the text typed. */
    @Test
    public void searchMenuOpensSearchInput() {
        DatasetListActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SearchInputFragment");
        assertTrue(dialog.getDialog().isShowing());
        ((EditText) dialog.requireView().findViewById(R.id.viewSearchValue)).setText("dune");
        dialog.requireView().findViewById(R.id.buttonOk).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dune", next.getStringExtra("search_value"));
    }

    /** Settings replaces the list. */
    @Test
    public void settingsMenuOpensSettings() {
        DatasetListActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening settings also finishes the list, so the settings screen replaces it instead of
        // stacking on it.
        assertTrue(activity.isFinishing());
    }

    /** Back and the toolbar's exit icon ask first; "No" stays, "Yes" closes and goes home. */
    @Test
    public void exitAsksConfirmation() {
        DatasetListActivity activity = open();
        activity.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.popup_exit_message), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // "No" must leave the activity running and start nothing, which the null next-intent check
        // confirms.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked so the exit icon is reached without
        // knowing its id, and the latest dialog is then expected to be the exit question.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof android.widget.ImageButton) child.performClick();
        }
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // "Yes" both finishes the activity and starts an intent in the home category, which sends
        // the user to the launcher.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** Back from the editor: the list scrolls to the dataset it was given. */
    @Test
    public void scrollsToTheDatasetGiven() {
        ODataset last = null;
        // The zero-padded names "Set 00" to "Set 29" keep name order equal to creation order, so
        // the last dataset created sits at adapter position 29.
        for (int i = 0; i < 30; i++) last = AppTestSupport.dataset(String.format("Set %02d", i));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatasetListActivity.class).putExtra(DatasetListActivity.ARG_SCROLL_ITEM_UID, last.uid);
        DatasetListActivity activity = Robolectric.buildActivity(DatasetListActivity.class, intent).setup().get();
        AppTestSupport.settle(100);
        RecyclerView list = activity.findViewById(R.id.listItems);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        // After an exact 1200 px layout, row 29 is bound and row 0 is not. This shows the list was
        // scrolled to the given dataset instead of starting at the top.
        assertNotNull(list.findViewHolderForAdapterPosition(29));
        assertNull(list.findViewHolderForAdapterPosition(0));
    }
}
