/*
 * Robolectric tests that drive ItemListActivity over a "Shop" dataset, which is rebuilt before
 * each test. They cover showing info and icon fields in all four layouts, the cap on adding items
 * with its store link, starting the dataset editor and a search, and multi-selection with batch
 * edit and delete. Each test seeds rows through AppTestSupport and the database helper, then opens
 * the screen with open(), which passes the dataset uid and settles pending work. The helpers
 * titles and row read only the RecyclerView children laid out in the 360x640dp window. Shared
 * helpers such as settle, reload, dialogView, menu and text come from ItemActivityTest.
 */
package com.bravitra.data7.views;

import static com.bravitra.data7.views.ItemActivityTest.button;
import static com.bravitra.data7.views.ItemActivityTest.dialogView;
import static com.bravitra.data7.views.ItemActivityTest.menu;
import static com.bravitra.data7.views.ItemActivityTest.picture;
import static com.bravitra.data7.views.ItemActivityTest.reload;
import static com.bravitra.data7.views.ItemActivityTest.settle;
import static com.bravitra.data7.views.ItemActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The item list of a dataset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ItemListActivityTest {
    /**
     * Built in setUp with a numeric Price field and an image_uri Photo field; items are also given
     * a Name value.
     */
    private ODataset shop;

    @Before
    public void setUp() {
        AppTestSupport.startApp();
        // Makes AsyncTask work run at once on the calling thread, so database loads finish before
        // the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The filter conditions are static, so a filter set by an earlier test in the same process
        // would otherwise hide items here.
        MainStatic.alFilterConditions = null;
        shop = AppTestSupport.dataset("Shop", "Price:numeric", "Photo:image_uri");
    }

    @Test
    public void browseWithTitleInfoAndIconInEveryLayout() throws Exception {
        // Chooses Price as the row's info line and Photo as its icon, by field uid, then saves the
        // dataset so the screen reads these settings when it opens.
        JSONObject listFields = shop.params.getJSONObject("params").getJSONObject("list_fields");
        listFields.put("field_info", field("Price").uid).put("field_icon", field("Photo").uid);
        MainStatic.dbHelper.updateODataset(shop);
        OItem alice = AppTestSupport.item(shop, "Name", "Alice", "Price", "1234.5");
        // Reloading gives the item its field objects; the Photo value and its file Uri to a
        // generated picture are set together and then saved.
        OItem a = reload(alice);
        ItemActivityTest.field(a, "Photo").fieldImageUriValue = "new_";
        ItemActivityTest.field(a, "Photo").fieldImageUri_Uri = Uri.fromFile(picture(0xFF00FF00));
        MainStatic.dbHelper.updateOItem(a);
        AppTestSupport.item(shop, "Name", "Bob");

        ItemListActivity list = open();
        assertEquals("[Alice, Bob]", titles(list).toString());
        // The numeric value 1234.5 is shown with a grouping separator.
        assertEquals("1,234.5", ((TextView) row(list, "Alice").findViewById(R.id.textViewRendererItemInfo)).getText().toString());
        ImageView icon = row(list, "Alice").findViewById(R.id.imageViewRendererItemIcon);
        // 60 px at xhdpi (density 2) is a 30dp icon.
        assertEquals(60, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        // The index in these arrays is the stored layoutType, 0 to 3. In spans, 0 means the
        // manager is not a GridLayoutManager (see the ternary below), so Grid has 3 columns and
        // Card has 1.
        String[] layouts = {"List", "Grid", "Card", "Banner"};
        int[] spans = {0, 3, 1, 0};
        for (int type = 0; type < 4; type++) {
            shadowOf(list).clickMenuItem(R.id.menu_list_layout);
            View dialog = dialogView(list, "SelectionLayoutFragment");
            tap(dialog, layouts[type]);
            // Trace: in the List pass the flag is still false. It is ticked in the Grid pass and
            // never clicked again, yet the assert expects true for types 1, 2 and 3.
            if (type == 1) dialog.findViewById(R.id.checkBoxAlphaRuler).performClick();  // the A-Z index, kept after
            dialog.findViewById(R.id.buttonOk).performClick();
            settle();
            ODataset saved = MainStatic.dbHelper.getODatasetByUID(shop.uid);
            assertEquals(type, saved.layoutType);
            assertEquals(type >= 1, saved.layoutAlphabet);
            RecyclerView.LayoutManager manager = ((RecyclerView) list.findViewById(R.id.listItems)).getLayoutManager();
            assertEquals(spans[type], manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 0);
            assertEquals(layouts[type], "[Alice, Bob]", titles(list).toString());
            // The floating add button shows only in the List layout.
            assertEquals(type >= 1 ? View.GONE : View.VISIBLE, list.findViewById(R.id.buttonAddItem).getVisibility());
        }
    }

    @Test
    public void addItemUpToTheFreeLimitThenOnlyTheStoreLink() {
        // Four items, one below the count at which adding is refused.
        for (String name : new String[]{"A", "B", "C", "D"}) AppTestSupport.item(shop, "Name", name);
        ItemListActivity list = open();
        list.findViewById(R.id.buttonAddItem).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only newer
        // starts.
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("item_new", false));
        shadowOf(list).clickMenuItem(R.id.menu_create);
        assertEquals(ItemActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        AppTestSupport.item(shop, "Name", "E");  // 5 items: the lite edition's limit
        list = open();
        list.findViewById(R.id.buttonAddItem).performClick();
        settle();
        // A null here means the add button started nothing once the fifth item exists.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.demo_limit_items_ko), text(list, com.google.android.material.R.id.snackbar_text));
        list.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The store link is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
        // Exactly one store intent was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The menu entry is refused the same way as the button.
        shadowOf(list).clickMenuItem(R.id.menu_create);
        settle();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(list.getString(R.string.demo_limit_items_ko), text(list, com.google.android.material.R.id.snackbar_text));
        // Nothing was added past the five items.
        assertEquals(5, MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(shop).size());
    }

    @Test
    public void editTheDatasetAndSearchFromTheList() {
        ItemListActivity list = open();
        shadowOf(list).clickMenuItem(R.id.menu_editdataset);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(DatasetActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(shop.uid, edit.getLongExtra("dataset_uid", 0));

        shadowOf(list).clickMenuItem(R.id.menu_search);
        View search = dialogView(list, "SearchInputFragment");
        ((EditText) search.findViewById(R.id.viewSearchValue)).setText("ali");
        search.findViewById(R.id.buttonOk).performClick();
        Intent found = shadowOf(list).getNextStartedActivity();
        assertEquals(SearchListActivity.class.getName(), found.getComponent().getClassName());
        assertEquals("ali", found.getStringExtra("search_value"));
    }

    @Test
    public void selectItemsThenEditOrDeleteThemTogether() {
        OItem alice = AppTestSupport.item(shop, "Name", "Alice");
        OItem bob = AppTestSupport.item(shop, "Name", "Bob");
        OItem carl = AppTestSupport.item(shop, "Name", "Carl");
        AppTestSupport.item(shop, "Name", "Dana");
        // Bob is locked by setting itemLock to 1 on a reloaded copy and saving it through
        // updateItems.
        ArrayList<OItem> lock = new ArrayList<>();
        lock.add(reload(bob));
        lock.get(0).itemLock = 1;
        MainStatic.dbHelper.updateItems(lock);
        ItemListActivity list = open();

        row(list, "Bob").performLongClick();  // a locked row starts no selection
        // An empty subtitle means selection mode did not start.
        assertEquals("", text(list, R.id.toolbar_subtitle));
        row(list, "Alice").performLongClick();
        assertSelected(list, 1);
        // While selecting, the locked row shows its lock mark.
        assertEquals(View.VISIBLE, row(list, "Bob").findViewById(R.id.groupLock).getVisibility());
        row(list, "Carl").performClick();
        row(list, "Bob").performClick();  // locked: not selectable
        assertSelected(list, 2);
        // Trace: Alice and Carl are selected, and the selectable rows are Alice, Carl and Dana, so
        // inverting leaves 1. Select-all below gives 3 because Bob is skipped.
        shadowOf(list).clickMenuItem(R.id.menu_select_inverse);  // Dana only
        assertSelected(list, 1);
        shadowOf(list).clickMenuItem(R.id.menu_select_all);
        assertSelected(list, 3);
        shadowOf(list).clickMenuItem(R.id.menu_select_none);
        assertSelected(list, 0);
        // With nothing selected, batch delete is disabled even though selection mode is still on.
        assertFalse(menu(list, R.id.menu_items_batch_delete).isEnabled());
        list.onBackPressed();  // back leaves the selection first
        assertFalse(list.isFinishing());
        // The normal menu is back, so selection mode has ended.
        assertTrue(menu(list, R.id.menu_search).isVisible());

        row(list, "Alice").performLongClick();
        row(list, "Carl").performClick();
        shadowOf(list).clickMenuItem(R.id.menu_items_batch_edit);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertTrue(edit.getBooleanExtra("item_massedit", false));
        // The uids are passed as strings, in the order the rows were picked.
        assertArrayEquals(new String[]{"" + alice.uid, "" + carl.uid}, edit.getStringArrayExtra("massedit_items_uids"));

        shadowOf(list).clickMenuItem(R.id.menu_items_batch_delete);
        // Confirms the delete dialog.
        button(DialogInterface.BUTTON_POSITIVE);
        settle();
        // Alice and Carl are gone, and the list reloads from the database.
        assertEquals("[Bob, Dana]", titles(list).toString());
        assertEquals(2, MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(shop).size());
        assertEquals("", text(list, R.id.toolbar_subtitle));  // the selection ended with the reload
    }

    /**
     * Builds the activity through its whole start-up with the shop uid, then settles so the first
     * load is drawn before callers read rows.
     */
    private ItemListActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemListActivity.class).putExtra("dataset_uid", shop.uid);
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class, intent).setup().get();
        settle();
        return list;
    }

    /**
     * Looks up a Shop field by name, to get the uid that the list_fields settings need.
     */
    private OField field(String name) {
        return MainStatic.dbHelper.getOFieldByDatasetByName(shop, name);
    }

    /**
     * The toolbar subtitle reads "<selection title> <count>" while selecting; settling first lets
     * the click's effects show.
     */
    private static void assertSelected(ItemListActivity list, int count) {
        settle();
        assertEquals(list.getString(R.string.list_items_activity_selection_title) + " " + count, text(list, R.id.toolbar_subtitle));
    }

    /**
     * Reads the title view of each attached child; rows scrolled out of the window would be
     * missing.
     */
    private static List<String> titles(ItemListActivity list) {
        settle();
        RecyclerView rv = list.findViewById(R.id.listItems);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.textViewRendererItemTitle)).getText().toString());
        return titles;
    }

    /**
     * Returns the first attached row whose title equals the given text, or throws an
     * AssertionError if none is shown.
     */
    private static View row(ItemListActivity list, String title) {
        settle();
        RecyclerView rv = list.findViewById(R.id.listItems);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (((TextView) rv.getChildAt(i).findViewById(R.id.textViewRendererItemTitle)).getText().toString().equals(title))
                return rv.getChildAt(i);
        throw new AssertionError("no row " + title);
    }

    /** Taps the row holding TEXT (its nearest clickable parent). */
    private static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // findViewsWithText matches text containing the value, ignoring case, so only exact
            // matches are kept.
            if (!((TextView) v).getText().toString().equals(text)) continue;
            // Walks up the parents to the first clickable view; the walk ends at the root, whose
            // parent is not a ViewGroup.
            for (View p = v; p != null; p = p.getParent() instanceof ViewGroup ? (View) p.getParent() : null)
                if (p.isClickable()) { p.performClick(); settle(); return; }
        }
        // Reached when no exact match has a clickable view or parent.
        throw new AssertionError("no " + text);
    }
}
