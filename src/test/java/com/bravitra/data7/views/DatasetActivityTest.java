/*
 * Robolectric tests that open the dataset editor on a Books dataset with Author and Cover fields.
 * Through clicks, menus, dialogs and returned activity results, they check what ends up in the
 * database, on disk and in the next started activity. setUp makes async tasks run inline on the
 * calling thread, so most actions have finished by the next line, and tearDown restores the
 * executor. Dialogs are found by fragment tag after idling the main looper, and confirmations are
 * answered on the latest alert dialog. Native graphics mode lets real bitmaps be written, decoded
 * and cropped.
 */
package com.bravitra.data7.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchSimpleHelperCallback;
import com.bravitra.data7.views.fragments.DatasetItemLayoutRecyclerViewAdapter;
import com.google.android.material.tabs.TabLayout;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/** The dataset editor and its tabs, from the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatasetActivityTest {
    /**
     * Created anew before each test, with Author as text and Cover as an image field.
     */
    private ODataset books;

    @Before
    public void setUp() {
        AppTestSupport.startApp();
        // Runs every AsyncTask at once on the calling thread, so saves, deletes and locks have
        // finished before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        books = AppTestSupport.dataset("Books", "Author:text", "Cover:image_uri");
    }

    @After
    public void tearDown() {
        // Undoes the executor override so it does not leak into other test classes.
        ShadowPausedAsyncTask.reset();
    }

    private static DatasetActivity open(ODataset dataset) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatasetActivity.class).putExtra("dataset_uid", dataset.uid);
        DatasetActivity activity = Robolectric.buildActivity(DatasetActivity.class, intent).setup().get();
        AppTestSupport.settle(100);
        return activity;
    }

    private static void tab(DatasetActivity activity, int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        AppTestSupport.settle(100);
    }

    private static DialogFragment dialog(DatasetActivity activity, String tag) {
        // Idling the looper lets the fragment transaction complete so the tag lookup finds the
        // dialog.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void answer(boolean yes) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.settle(300);   // the autosave runs 250 ms after a change
    }

    private static View laidOut(RecyclerView list, int position) {
        // Gives the list a fixed 720 by 1200 size and lays it out; without this it makes no view
        // holders and the lookup below returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private ODataset saved() {
        // Reads the dataset back from the database; it returns null once the dataset is deleted.
        return MainStatic.dbHelper.getODatasetByUID(books.uid);
    }

    private static File png(int size) throws Exception {
        File f = File.createTempFile("icon", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Square bitmaps of different sizes let a width check tell which image was stored.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private File iconFile() {
        // The icon lives in the internal database files folder, in the dataset's uid folder, under
        // the saved imageUri name.
        return new File(Utils.getDirInternalAppDBFiles(RuntimeEnvironment.getApplication()) + File.separator + books.uid, saved().imageUri);
    }

    /** An empty name can't be confirmed; a new name (brackets refused) is saved and shown. */
    @Test
    public void renameRefusesEmptyAndSavesName() {
        DatasetActivity activity = open(books);
        assertEquals("Books", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        activity.findViewById(R.id.fieldNameViewValue).performClick();
        View input = dialog(activity, "InputTextFragment").requireView();
        EditText value = input.findViewById(R.id.dlgInputTextValue);
        value.setText("");
        // An empty name disables OK and sets an error on the input.
        assertFalse(input.findViewById(R.id.dlgInputTextOk).isEnabled());
        assertNotNull(value.getError());
        value.setText("(Novels)");
        // The brackets are stripped from the text as it is typed, so (Novels) becomes Novels.
        assertEquals("Novels", value.getText().toString());
        input.findViewById(R.id.dlgInputTextOk).performClick();
        AppTestSupport.settle(300);

        assertEquals("Novels", saved().name);
        assertEquals("Novels", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // After the save, the status bar reports the dataset as present.
        assertEquals(activity.getString(R.string.db_present), ((TextView) activity.findViewById(R.id.statusBarInfo)).getText().toString());
    }

    /** Icon from the gallery, then the camera through the crop screen (replace asked), crop again, clear. */
    @Test
    public void iconFromGalleryCameraCropAndClear() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE, so the camera intent resolves and the
        // camera button can launch it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        DatasetActivity activity = open(books);
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.buttonFieldImageBrowse).performClick();
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        // The gallery button asks for a document with ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(10))));
        AppTestSupport.settle(300);
        File first = iconFile();
        // Width 10 shows that the gallery image is the one stored.
        assertEquals(10, android.graphics.BitmapFactory.decodeFile(first.getPath()).getWidth());

        activity.findViewById(R.id.buttonFieldImageCamera).performClick();
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        // The capture intent carries its output URI in EXTRA_OUTPUT, and the test writes a
        // 12-pixel PNG there as a camera would.
        try (OutputStream out = activity.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Files.copy(png(12).toPath(), out);
        }
        shadow.receiveResult(capture, Activity.RESULT_OK, new Intent());
        crop(activity);
        // The camera image passes through the crop screen, then replacing the icon is confirmed;
        // the old file is deleted.
        answer(true);
        assertFalse(first.exists());
        File second = iconFile();
        assertEquals(12, android.graphics.BitmapFactory.decodeFile(second.getPath()).getWidth());

        activity.findViewById(R.id.buttonFieldImageEdit).performClick();
        crop(activity);
        answer(false);                    // "No" keeps the icon
        assertEquals(second.getName(), saved().imageUri);
        // A confirmed crop stores a new file and deletes the file it replaces.
        activity.findViewById(R.id.buttonFieldImageEdit).performClick();
        crop(activity);
        answer(true);
        assertFalse(second.exists());
        assertEquals(12, android.graphics.BitmapFactory.decodeFile(iconFile().getPath()).getWidth());

        File cropped = iconFile();
        // Clearing with confirmation removes both the saved name and the file.
        activity.findViewById(R.id.buttonFieldImageClear).performClick();
        answer(true);
        assertNull(saved().imageUri);
        assertFalse(cropped.exists());
    }

    /** Plays the crop screen the editor started and hands its answer back. */
    private static void crop(DatasetActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // The editor must have started the uCrop screen for this request.
        assertEquals(UCropActivity.class.getName(), request.getComponent().getClassName());
        // Runs the real crop screen on the request, so its result code and data come from that
        // screen.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, request).setup().get();
        // Hands the crop screen's own result back to the editor as the answer to its request.
        shadow.receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Delete, confirmed, removes the row, its fields and links, items table and files, and goes to the
     * list; a global field stays linked to the other dataset.
     */
    @Test
    public void deleteRemovesDatasetAndItsData() throws Exception {
        AppTestSupport.item(books, "Name", "Dune");
        ODataset other = AppTestSupport.dataset("Albums");
        OField genre = OField.createNewOField(books, "Genre", "text");
        // Marks Genre as a global field, which is then linked to both Books and Albums.
        genre.template = 1;
        assertTrue(MainStatic.dbHelper.createNewTemplateField(genre) && MainStatic.dbHelper.linkFieldToDataset(genre));
        genre.dataset = MainStatic.dbHelper.getODatasetByUID(other.uid);
        assertTrue(MainStatic.dbHelper.linkFieldToDataset(genre));
        File dir = new File(Utils.getDirInternalAppDBFiles(RuntimeEnvironment.getApplication()), String.valueOf(books.uid));
        // A file in the dataset's folder, so the deletion of the folder can be checked.
        assertTrue(dir.mkdirs() && new File(dir, "d1.jpg").createNewFile());
        DatasetActivity activity = open(books);

        shadowOf(activity).clickMenuItem(R.id.menu_dataset_delete);
        answer(false);
        // Answering No leaves the dataset in place.
        assertNotNull(saved());
        shadowOf(activity).clickMenuItem(R.id.menu_dataset_delete);
        answer(true);

        assertNull(saved());
        assertEquals(0, MainStatic.dbHelper.getOFieldsByDataset(books).size());
        assertFalse(dir.exists());
        // Albums keeps its own field plus the global Genre, two in all.
        assertEquals(2, MainStatic.dbHelper.getOFieldsByDataset(MainStatic.dbHelper.getODatasetByUID(other.uid)).size());
        // The global Genre field survives the deletion of one dataset it was linked to.
        assertEquals(1, MainStatic.dbHelper.getOFieldsTemplate().size());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatasetListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Clean, confirmed, deletes the unlocked items and keeps the locked ones. */
    @Test
    public void cleanKeepsLockedItems() {
        AppTestSupport.item(books, "Name", "Dune");
        // Locks only the items that exist at this point, which is Dune; Emma and Zola are added
        // afterwards unlocked.
        MainStatic.dbHelper.itemsLockByDataset(books, true);
        AppTestSupport.item(books, "Name", "Emma");
        AppTestSupport.item(books, "Name", "Zola");
        DatasetActivity activity = open(books);

        shadowOf(activity).clickMenuItem(R.id.menu_dataset_clean);
        answer(true);
        ArrayList<OItem> left = MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(books);
        assertEquals(1, left.size());
        // The one item left is the locked one.
        assertEquals(1, left.get(0).itemLock);
        assertEquals(DatasetListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Leaving with nothing pending goes straight back; an unsaved change asks, "No" stays, "Yes" drops it. */
    @Test
    public void leavingAsksOnlyWithUnsavedChanges() {
        DatasetActivity activity = open(books);
        activity.onBackPressed();
        // With nothing changed, back starts the dataset list at once, asking it to scroll to this
        // dataset's uid.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatasetListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(books.uid, back.getLongExtra("scroll_item_uid", 0));

        activity = open(books);
        ((EditText) activity.findViewById(R.id.fieldNameViewValue)).setText("");   // a missing name is never saved
        AppTestSupport.settle(300);
        // The status bar reports the missing name instead of saving.
        assertEquals(activity.getString(R.string.db_missing_field), ((TextView) activity.findViewById(R.id.statusBarInfo)).getText().toString());
        activity.onBackPressed();
        answer(false);
        // Answering No keeps the editor open with the unsaved change.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(true);
        assertTrue(activity.isFinishing());
        // Answering Yes leaves without saving, so the stored name is still Books.
        assertEquals("Books", saved().name);
    }

    /** The menu rule: dataset actions on the other tabs, field actions (and global fields) on the Fields tab. */
    @Test
    public void fieldsTabMenuOpensGlobalFields() {
        DatasetActivity activity = open(books);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // On the first tab the dataset actions are visible and the global fields entry is not.
        assertTrue(menu.findItem(R.id.menu_dataset_delete).isVisible());
        assertFalse(menu.findItem(R.id.menu_globalfields).isVisible());
        tab(activity, DatasetActivity.TAB_INDEX_FIELDS);
        // Called by hand so the toolbar menu reflects the Fields tab.
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_dataset_clean).isVisible());
        assertTrue(menu.findItem(R.id.menu_field_link).isVisible());
        assertTrue(menu.findItem(R.id.menu_globalfields).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_globalfields);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FieldListActivity.class.getName(), next.getComponent().getClassName());
        // The field list opens in global-field mode, and the editor finishes.
        assertEquals("source_global_field", next.getStringExtra("field_source"));
        assertTrue(activity.isFinishing());
    }

    /** The fields sorted by name, a tap opens one; the FAB and the menu open a new field. */
    @Test
    public void fieldsListOpensAndAddsFields() {
        DatasetActivity activity = open(books);
        tab(activity, DatasetActivity.TAB_INDEX_FIELDS);
        RecyclerView list = activity.findViewById(R.id.listFields);
        View first = laidOut(list, 0);
        // Sorted by name: Author first, Cover at position 1, Name at position 2.
        assertEquals("Author", ((TextView) first.findViewById(R.id.textViewRendererFieldTitle)).getText().toString());
        assertEquals("Name", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.textViewRendererFieldTitle)).getText().toString());
        first.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FieldActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(MainStatic.dbHelper.getOFieldByDatasetByName(books, "Author").uid, open.getLongExtra("field_uid", 0));
        assertEquals(books.uid, open.getLongExtra("dataset_uid", 0));
        // The field screen is told the uid of the tapped field, the dataset uid and that the field
        // belongs to the dataset.
        assertEquals("source_dataset_field", open.getStringExtra("field_source"));

        activity.findViewById(R.id.buttonAddField).performClick();
        // A field uid of -1 asks the field screen for a new field.
        assertEquals(-1L, shadowOf(activity).getNextStartedActivity().getLongExtra("field_uid", 0));
        shadowOf(activity).clickMenuItem(R.id.menu_field_create);
        Intent added = shadowOf(activity).getNextStartedActivity();
        assertEquals(FieldActivity.class.getName(), added.getComponent().getClassName());
        assertEquals(-1L, added.getLongExtra("field_uid", 0));
    }

    /**
     * Only unlinked global fields are offered; the chosen one gets linked (column, item layout), and a
     * later save from another tab or the field-order dialog keeps it.
     */
    @Test
    public void linkGlobalFieldSurvivesLaterSaves() throws Exception {
        OField isbn = OField.createNewOField(books, "ISBN", "text");
        // ISBN and Genre are global fields; Genre is linked only to Albums, so both are still
        // unlinked in Books.
        isbn.template = 1;
        OField genre = OField.createNewOField(books, "Genre", "text");
        genre.template = 1;
        assertTrue(MainStatic.dbHelper.createNewTemplateField(isbn) && MainStatic.dbHelper.createNewTemplateField(genre));
        genre.dataset = MainStatic.dbHelper.getODatasetByUID(AppTestSupport.dataset("Albums").uid);
        MainStatic.dbHelper.linkFieldToDataset(genre);
        DatasetActivity activity = open(books);
        for (String name : new String[]{"Stories", "Novels"}) {            // renames save first
            activity.findViewById(R.id.fieldNameViewValue).performClick();
            View input = dialog(activity, "InputTextFragment").requireView();
            ((EditText) input.findViewById(R.id.dlgInputTextValue)).setText(name);
            input.findViewById(R.id.dlgInputTextOk).performClick();
            AppTestSupport.settle(300);
        }
        tab(activity, DatasetActivity.TAB_INDEX_FIELDS);

        activity.findViewById(R.id.buttonLinkField).performClick();
        RecyclerView offered = dialog(activity, "SelectionFieldFragment").requireView().findViewById(R.id.listData);
        laidOut(offered, 0);
        assertEquals(2, offered.getAdapter().getItemCount());   // ISBN and Genre, both unlinked here
        for (int i = 0; i < 2; i++) {
            View row = offered.findViewHolderForAdapterPosition(i).itemView;
            // Clicks the row titled ISBN without relying on the order of the offered list.
            if (((TextView) row.findViewById(R.id.textViewRendererFieldTitle)).getText().toString().equals("ISBN")) row.performClick();
        }
        AppTestSupport.settle(300);
        assertEquals("Novels", saved().name);                              // the link keeps the rename
        // Name, Author and Cover plus the linked ISBN make four fields.
        assertEquals(4, MainStatic.dbHelper.getOFieldsByDataset(saved()).size());
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.listFields)).getAdapter().getItemCount());
        AppTestSupport.item(saved(), "ISBN", "978");                         // the items column exists

        // Tab 2 holds the list-row, item-layout and lock buttons.
        tab(activity, 2);
        activity.findViewById(R.id.buttonItemLayout).performClick();
        View order = dialog(activity, "DatasetItemLayoutFragment").requireView();
        assertEquals(4, ((RecyclerView) order.findViewById(R.id.listData)).getAdapter().getItemCount());
        order.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(300);
        // The linked ISBN sits last, at index 3 of the saved item_layout, after the OK of the
        // field-order dialog.
        assertEquals(isbn.uid, saved().params.getJSONObject("params").getJSONArray("item_layout").getLong(3));
    }

    /** The list-row dialog offers text fields for title/info and image fields for the icon; OK saves them. */
    @Test
    public void listRowFieldsAreSaved() throws Exception {
        DatasetActivity activity = open(books);
        tab(activity, 2);
        activity.findViewById(R.id.buttonListFields).performClick();
        View view = dialog(activity, "DatasetListFieldsFragment").requireView();
        Spinner title = view.findViewById(R.id.titleViewValue), info = view.findViewById(R.id.infoViewValue), icon = view.findViewById(R.id.iconViewValue);
        assertEquals(3, title.getCount());                                     // none, Author, Name
        assertEquals("Name", title.getSelectedItem());                         // the default title
        assertEquals(2, icon.getCount());                                      // none, Cover
        assertEquals("Cover", icon.getItemAtPosition(1));
        // Picks Author as the title, Name as the info and Cover as the icon.
        title.setSelection(1);
        info.setSelection(2);
        icon.setSelection(1);
        // Lets the spinners' posted selection callbacks run before OK reads the choices.
        ShadowLooper.idleMainLooper();
        view.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(300);

        JSONObject fields = saved().params.getJSONObject("params").getJSONObject("list_fields");
        assertEquals(MainStatic.dbHelper.getOFieldByDatasetByName(books, "Author").uid, fields.getLong("field_title"));
        assertEquals(MainStatic.dbHelper.getOFieldByDatasetByName(books, "Name").uid, fields.getLong("field_info"));
        assertEquals(MainStatic.dbHelper.getOFieldByDatasetByName(books, "Cover").uid, fields.getLong("field_icon"));
    }

    /** A drag in the field-order dialog (through its touch callback) and OK save the new order; Cancel doesn't. */
    @Test
    public void dragOrdersFields() {
        DatasetActivity activity = open(books);
        tab(activity, 2);
        activity.findViewById(R.id.buttonItemLayout).performClick();
        DialogFragment order = dialog(activity, "DatasetItemLayoutFragment");
        RecyclerView list = order.requireView().findViewById(R.id.listData);
        laidOut(list, 0);
        // Drives the dialog's adapter through its touch callback, since the test makes no real
        // drag gesture.
        ItemTouchSimpleHelperCallback callback = new ItemTouchSimpleHelperCallback((DatasetItemLayoutRecyclerViewAdapter) list.getAdapter());
        assertTrue(callback.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(0)));   // Cover to the top
        order.requireView().findViewById(R.id.buttonOk).performClick();
        AppTestSupport.settle(300);
        ArrayList<OField> fields = MainStatic.dbHelper.getOFieldsByDataset(saved());
        // Before the move the order was Name, Author, Cover, so moving Cover to the top gives
        // Cover, Name, Author.
        assertEquals("Cover", fields.get(0).name);
        assertEquals("Name", fields.get(1).name);

        activity.findViewById(R.id.buttonItemLayout).performClick();
        order = dialog(activity, "DatasetItemLayoutFragment");
        list = order.requireView().findViewById(R.id.listData);
        laidOut(list, 0);
        ((DatasetItemLayoutRecyclerViewAdapter) list.getAdapter()).onItemMove(0, 1);
        order.requireView().findViewById(R.id.buttonCancel).performClick();
        AppTestSupport.settle(300);
        assertEquals("Cover", MainStatic.dbHelper.getOFieldsByDataset(saved()).get(0).name);
    }

    /** The lock dialog counts the items, locks and unlocks them all after confirmation. */
    @Test
    public void lockAndUnlockAllItems() {
        AppTestSupport.item(books, "Name", "Dune");
        AppTestSupport.item(books, "Name", "Emma");
        DatasetActivity activity = open(books);
        tab(activity, 2);
        activity.findViewById(R.id.buttonItemsLock).performClick();
        View view = dialog(activity, "ItemsLockFragment").requireView();
        TextView locked = view.findViewById(R.id.fieldTotalItemsLockedViewValue), unlocked = view.findViewById(R.id.fieldTotalItemsUnlockedViewValue);
        // Zero takes the singular item form here, while two takes items.
        assertEquals("0 locked item", locked.getText().toString());
        assertEquals("2 unlocked items", unlocked.getText().toString());

        view.findViewById(R.id.buttonLockItems).performClick();
        answer(true);
        assertEquals("2 locked items", locked.getText().toString());
        for (OItem item : MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(books)) assertEquals(1, item.itemLock);

        view.findViewById(R.id.buttonUnlockItems).performClick();
        answer(false);
        // Answering No leaves the items locked.
        assertEquals("2 locked items", locked.getText().toString());
        view.findViewById(R.id.buttonUnlockItems).performClick();
        answer(true);
        assertEquals("2 unlocked items", unlocked.getText().toString());
        for (OItem item : MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(books)) assertEquals(0, item.itemLock);
        // OK is enabled again once the unlock has finished.
        assertTrue(((Button) view.findViewById(R.id.buttonOk)).isEnabled());

        // closed with back while the lock runs: the lock still ends, without the dialog
        ArrayList<Runnable> queued = new ArrayList<>();
        // From here on, tasks are queued instead of run, so the dialog can be cancelled before the
        // lock task starts.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        view.findViewById(R.id.buttonLockItems).performClick();
        answer(true);
        dialog(activity, "ItemsLockFragment").getDialog().cancel();
        AppTestSupport.settle(100);
        // The queued lock runs after its dialog has closed, and every item still ends up locked.
        queued.forEach(Runnable::run);
        AppTestSupport.settle(100);
        for (OItem item : MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(books)) assertEquals(1, item.itemLock);
    }
}
