/*
 * Tests the item screen with the extras the item list sends: a new item, an item uid, or a set of
 * uids for mass edit. Each test then reads the stored result back through MainStatic.dbHelper. Its
 * static helpers open dialogs, read menus and settle the main looper between steps, and
 * ItemFieldTypesTest reuses them. The image tests stand in for the external picker, camera and
 * crop apps through answer, which feeds them bitmaps drawn by picture and words. setUp gives each
 * test a fresh dataset.
 */
package com.bravitra.data7.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.AppTestSupport;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.TouchImageView;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/** The item screen, from the intents the item list sends it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ItemActivityTest {
    /**
     * The dataset built anew in setUp; open adds its uid to every intent.
     */
    private ODataset people;

    @Before
    public void setUp() {
        AppTestSupport.startApp();
        // AsyncTasks run inline on the calling thread, so their database writes are done before
        // the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {  // FileProvider keeps the roots of the first test's folders
            // Empties the private static cache by reflection, so content URIs resolve against this
            // test's folders. If the field is missing, the test fails at once with the reflection
            // error.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Fields are given as name:type. Name, used in every test, is not in the list; the tests
        // rely on the helper's dataset having it.
        people = AppTestSupport.dataset("People", "Nick:text", "Notes:textarea", "Price:numeric", "Photo:image_uri", "Friend:link");
    }

    @Test
    public void createItemOnlyOnceTheMandatoryFieldIsFilled() throws Exception {
        // Name is made mandatory before the screen opens, so create starts disabled. The filter
        // list is set so the test can check that creating resets it to null.
        setParam(people, "Name", "mandatory", true);
        MainStatic.alFilterConditions = new ArrayList<>();
        ItemActivity a = open(new Intent().putExtra("item_new", true));
        assertFalse(menu(a, R.id.menu_item_create).isEnabled());

        input(a, R.id.viewFieldTextValue, "");  // the dialog itself refuses an empty value
        assertFalse(dialogView(a, "InputTextFragment").findViewById(R.id.dlgInputTextOk).isEnabled());
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("InputTextFragment")).dismiss();
        // A non-empty value closes the dialog through OK, and that enables create.
        input(a, R.id.viewFieldTextValue, "Alice");
        assertTrue(menu(a, R.id.menu_item_create).isEnabled());
        shadowOf(a).clickMenuItem(R.id.menu_item_create);

        // Exactly one item is stored after create, and its Name is the typed value.
        ArrayList<OItem> items = MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(people);
        assertEquals(1, items.size());
        OItem saved = items.get(0);
        assertEquals("Alice", field(saved, "Name").fieldTextValue);
        // Creating goes back to the list, and the extra scroll_item_uid carries the new item's
        // uid.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(saved.uid, next.getLongExtra("scroll_item_uid", 0));
        assertNull(MainStatic.alFilterConditions);
    }

    @Test
    public void lockedItemIsReadOnlyAndKeptThenDeletedOnceUnlocked() {
        OItem bob = AppTestSupport.item(people, "Name", "Bob");
        ItemActivity a = open(item(bob));
        // Lock is written to the database as itemLock 1; the lock icon shows, and delete and lock
        // leave the menu.
        shadowOf(a).clickMenuItem(R.id.menu_item_lock);
        settle();
        assertEquals(1, reload(bob).itemLock);
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageViewLock).getVisibility());
        assertFalse(menu(a, R.id.menu_item_delete).isVisible());
        assertFalse(menu(a, R.id.menu_item_lock).isVisible());
        // While locked, a tap on the Name value opens no input dialog.
        a.findViewById(R.id.viewFieldTextValue).performClick();
        settle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("InputTextFragment"));

        // Unlock sets itemLock back to 0 and brings delete back.
        shadowOf(a).clickMenuItem(R.id.menu_item_unlock);
        settle();
        assertEquals(0, reload(bob).itemLock);
        assertTrue(menu(a, R.id.menu_item_delete).isVisible());
        // Delete asks first: the negative button keeps the item, the positive one removes it and
        // finishes the screen.
        shadowOf(a).clickMenuItem(R.id.menu_item_delete);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(people).size());
        shadowOf(a).clickMenuItem(R.id.menu_item_delete);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(people).size());
        assertTrue(a.isFinishing());
    }

    @Test
    public void massEditSavesOnlyTheChangedFieldsToTheSelectedItems() throws Exception {
        // Nick is mandatory. Ann has x, Ben has none, and Cid has z but is not selected. Uids are
        // passed as strings.
        setParam(people, "Nick", "mandatory", true);
        OItem a1 = AppTestSupport.item(people, "Name", "Ann", "Price", "1", "Nick", "x");
        OItem b1 = AppTestSupport.item(people, "Name", "Ben", "Price", "2");
        OItem c1 = AppTestSupport.item(people, "Name", "Cid", "Price", "3", "Nick", "z");
        ItemActivity a = open(new Intent().putExtra("item_massedit", true)
                .putExtra("massedit_items_uids", new String[]{"" + a1.uid, "" + b1.uid}));
        // Names differ between the two selected items, so the value shows the multi-value text.
        assertEquals(a.getString(R.string.m_multi_value), text(a, R.id.viewFieldTextValue));
        assertEquals("", ((TextView) value(a, "Nick", R.id.viewFieldTextValue)).getText().toString());  // mandatory, empty in one: cleared
        // The Price input changes both selected items to 9, but save stays off while the mandatory
        // Nick is empty.
        input(a, R.id.viewFieldNumericValue, "9");
        assertFalse(menu(a, R.id.menu_item_massedit_save).isEnabled());  // the mandatory nick is still empty
        input(a, value(a, "Nick", R.id.viewFieldTextValue), "y");
        assertTrue(menu(a, R.id.menu_item_massedit_save).isEnabled());
        assertEquals("1", field(reload(a1), "Price").fieldNumericValue);  // nothing saved before the confirmation
        shadowOf(a).clickMenuItem(R.id.menu_item_massedit_save);
        // After confirmation each selected item holds its own Name, Price 9 and Nick y, e.g.
        // "Ann|9|y". The unselected Cid keeps "Cid|3|z".
        button(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Ann|9|y", names(reload(a1)));
        assertEquals("Ben|9|y", names(reload(b1)));
        assertEquals("Cid|3|z", names(reload(c1)));
        assertTrue(a.isFinishing());
    }

    @Test
    public void followLinkToTheLinkedItemAndComeBack() throws Exception {
        // Friend links into the same dataset. Bob's Friend stores Alice's uid as a string, written
        // with updateOItem.
        setParam(people, "Friend", "link_values", new JSONObject().put("dataset_uid", people.uid).put("displayed_lines", 2));
        OItem alice = AppTestSupport.item(people, "Name", "Alice");
        OItem bob = AppTestSupport.item(people, "Name", "Bob");
        OItem b = reload(bob);
        field(b, "Friend").fieldLinkValues = "" + alice.uid;
        MainStatic.dbHelper.updateOItem(b);

        ItemActivity a = open(item(bob));
        RecyclerView links = a.findViewById(R.id.viewFieldLinkValue);
        // Measures and lays out the link list by hand so its first row exists to be clicked.
        links.measure(0, 0);
        links.layout(0, 0, 600, 600);
        links.getChildAt(0).performClick();
        // A click on the linked row starts ItemActivity with item_uid set to Alice's uid.
        Intent toAlice = shadowOf(a).getNextStartedActivity();
        assertEquals(alice.uid, toAlice.getLongExtra("item_uid", 0));

        // The linked screen, built from that intent, has the linked item's name as its toolbar
        // title.
        ItemActivity aliceScreen = Robolectric.buildActivity(ItemActivity.class, toAlice).setup().get();
        settle();
        assertEquals("Alice", ((Toolbar) aliceScreen.findViewById(R.id.toolbar)).getTitle().toString());
        // Back from a linked item starts ItemActivity again with the uid of the item it came from.
        aliceScreen.onBackPressed();
        Intent back = shadowOf(aliceScreen).getNextStartedActivity();
        assertEquals(ItemActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(bob.uid, back.getLongExtra("item_uid", 0));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        ItemActivity a = open(new Intent().putExtra("item_new", true));
        input(a, R.id.viewFieldTextValue, "Draft");
        // With an unsaved draft, back asks first. Negative stays on the screen; positive finishes,
        // goes to the list and stores nothing.
        a.onBackPressed();
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(ItemListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(people).size());
    }

    @Test
    public void itemImageFromGalleryAndCameraThenCropClearAndPopup() throws Exception {
        OItem bob = AppTestSupport.item(people, "Name", "Bob");
        ItemActivity a = open(item(bob));
        a.findViewById(R.id.buttonFieldImageBrowse).performClick();
        // Browse starts an ACTION_OPEN_DOCUMENT picker; answer returns a red picture as its
        // result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).peekNextStartedActivityForResult().intent.getAction());
        answer(a, picture(Color.RED));
        // The chosen image is copied into the app's files, so its stored file exists.
        File first = imageFile(bob);
        assertTrue(first.exists());

        // A long click on the image comes first, then the camera button starts a capture. The crop
        // that follows needs no file, because answer runs the crop activity itself.
        a.findViewById(R.id.viewFieldImageValue).performLongClick();
        a.findViewById(R.id.buttonFieldImageCamera).performClick();
        answer(a, picture(Color.BLUE));  // the camera
        answer(a, null);  // the crop
        button(DialogInterface.BUTTON_POSITIVE);  // replace the image
        settle();
        File second = imageFile(bob);
        // Replacing the image gives a new file name and deletes the first file.
        assertNotEquals(first, second);
        assertFalse(first.exists());

        // A second crop, once confirmed, replaces the file again, so the second file is gone too.
        a.findViewById(R.id.buttonFieldImageEdit).performClick();  // crop again
        answer(a, null);
        button(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertFalse(second.exists());

        // A tap on the image opens PopupImageFragment with a drawable in its TouchImageView.
        a.findViewById(R.id.viewFieldImageValue).performClick();
        settle();
        TouchImageView full = dialogView(a, "PopupImageFragment").findViewById(R.id.image);
        assertNotNull(full.getDrawable());
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("PopupImageFragment")).dismiss();

        // Clear asks first; after the positive button the stored image name is null.
        a.findViewById(R.id.buttonFieldImageClear).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertNull(field(reload(bob), "Photo").fieldImageUriValue);

        setParam(people, "Photo", "mandatory", true);  // a mandatory image is never cleared
        OItem carl = AppTestSupport.item(people, "Name", "Carl");
        ItemActivity c = open(item(carl));
        c.findViewById(R.id.buttonFieldImageBrowse).performClick();
        answer(c, picture(Color.GREEN));
        // Clear on a mandatory image shows the mandatory-empty alert and leaves the file in place.
        c.findViewById(R.id.buttonFieldImageClear).performClick();
        settle();
        assertEquals(c.getString(R.string.popup_mandatory_empty_title), ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(imageFile(carl).exists());
    }

    @Test
    public void readTextFromAPhotoIntoATextValue() throws Exception {
        // Registers a camera app for ACTION_IMAGE_CAPTURE in the shadow package manager, so the
        // capture intent resolves to an activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        OItem bob = AppTestSupport.item(people, "Name", "Bob");
        ItemActivity a = open(item(bob));
        // A tap on the Notes text area opens the input dialog; its camera button starts the
        // capture.
        a.findViewById(R.id.viewFieldTextAreaValue).performClick();
        settle();
        View dialog = dialogView(a, "InputTextFragment");
        dialog.findViewById(R.id.dlgInputTextCamera).performClick();
        answer(a, words("HELLO WORLD"));  // the camera
        answer(a, null);  // the crop, then the recognition
        String read = ((EditText) dialog.findViewById(R.id.dlgInputTextValue)).getText().toString();
        // The check uses contains, so any extra text around the words passes; on failure the
        // message is the text that was read.
        assertTrue(read, read.contains("HELLO WORLD"));
        // OK stores the recognised text in the item's Notes.
        dialog.findViewById(R.id.dlgInputTextOk).performClick();
        settle();
        assertTrue(field(reload(bob), "Notes").fieldTextAreaValue.contains("HELLO WORLD"));
    }

    /**
     * Adds the people dataset uid to the given extras, then builds the screen through setup and
     * settles it.
     */
    private ItemActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class)
                .putExtras(extras).putExtra("dataset_uid", people.uid);
        ItemActivity a = Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
        settle();
        return a;
    }

    private static Intent item(OItem item) {
        return new Intent().putExtra("item_uid", item.uid);
    }

    static void settle() {
        // Eight rounds of 100 ms, 800 ms in all, so work that posts further work also runs.
        for (int i = 0; i < 8; i++) AppTestSupport.settle(100);
    }

    static MenuItem menu(Activity a, int id) {
        // Settles first, so the toolbar menu shows the latest enabled and visible states.
        settle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static View dialogView(FragmentActivity a, String tag) {
        // Settles so a dialog fragment that was just shown is attached. It fails with the tag when
        // none is found, and returns the decor view so ids inside the dialog can be looked up.
        settle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, f);
        return f.getDialog().getWindow().getDecorView();
    }

    /** Taps a value, types in the InputTextFragment it opens and presses OK (when typing something). */
    static void input(FragmentActivity a, int valueId, String typed) {
        // Looks up the value by id; the first view with that id in the layout is used.
        input(a, a.findViewById(valueId), typed);
    }

    /**
     * With an empty string the dialog stays open, so a caller can check its OK button and dismiss
     * it, as the create test does.
     */
    static void input(FragmentActivity a, View value, String typed) {
        value.performClick();
        View dialog = dialogView(a, "InputTextFragment");
        ((EditText) dialog.findViewById(R.id.dlgInputTextValue)).setText(typed);
        if (!typed.isEmpty()) dialog.findViewById(R.id.dlgInputTextOk).performClick();
        settle();
    }

    /** The view ID in the renderer of the field NAME (renderers of one type share their ids). */
    static View value(Activity a, String name, int id) {
        // A renderer matches when it holds the id and a view whose text contains the name. The
        // text match is case-insensitive, and the first matching child wins.
        ViewGroup data = a.findViewById(R.id.layoutData);
        for (int i = 0; i < data.getChildCount(); i++) {
            View renderer = data.getChildAt(i), v = renderer.findViewById(id);
            ArrayList<View> named = new ArrayList<>();
            renderer.findViewsWithText(named, name, View.FIND_VIEWS_WITH_TEXT);
            if (v != null && !named.isEmpty()) return v;
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Presses a button of the most recent AlertDialog, settling before so it exists and after so
     * its handler's work is done.
     */
    static void button(int which) {
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /**
     * Writes key into the nested "params" object of the field's params JSON and stores the field.
     * getJSONObject throws if that object is missing.
     */
    static void setParam(ODataset ds, String field, String key, Object value) throws Exception {
        OField f = MainStatic.dbHelper.getOFieldByDatasetByName(ds, field);
        f.params.getJSONObject("params").put(key, value);
        MainStatic.dbHelper.updateOField(f);
    }

    /**
     * Reads the dataset and item again from the database, so assertions see stored values and not
     * the in-memory object.
     */
    static OItem reload(OItem item) {
        return MainStatic.dbHelper.getOItemWithFieldsValuesByUID(MainStatic.dbHelper.getODatasetByUID(item.dataset.uid), item.uid, 0);
    }

    static OField field(OItem item, String name) {
        // Exact, case-sensitive match on the field name; an AssertionError is thrown when there is
        // none.
        for (OField f : item.oFields) if (f.name.equals(name)) return f;
        throw new AssertionError("no field " + name);
    }

    private static String names(OItem item) {
        // Joins Name, Price and Nick with "|", e.g. "Ann|9|y".
        return field(item, "Name").fieldTextValue + "|" + field(item, "Price").fieldNumericValue + "|" + field(item, "Nick").fieldTextValue;
    }

    private File imageFile(OItem item) {
        // Asserts that a name is stored. The path is the internal db files folder, then the
        // dataset uid, the Photo field uid and the stored name.
        String name = field(reload(item), "Photo").fieldImageUriValue;
        assertNotNull(name);
        return new File(Utils.getDirInternalAppDBFiles(RuntimeEnvironment.getApplication()) + "/" + people.uid + "/"
                + field(item, "Photo").uid + "/" + name);
    }

    /** Plays the app the screen waits on: the picker answers with FILE, the camera writes FILE, the crop stand-in runs. */
    static void answer(Activity a, File file) throws Exception {
        // Takes the latest request the screen started for a result and answers it by kind. An
        // explicit component means the crop: UCropActivity is built and its result code and intent
        // are passed back, and the file is not used. A capture copies the file into EXTRA_OUTPUT
        // and returns OK with an empty intent. Any other request is the picker, which returns OK
        // with the file's URI as data.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        if (r.intent.getComponent() != null) {
            Activity crop = Robolectric.buildActivity(UCropActivity.class, r.intent).setup().get();
            shadowOf(a).receiveResult(r.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(r.intent.getAction())) {
            Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream os = a.getContentResolver().openOutputStream(out)) { Files.copy(file.toPath(), os); }
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
        } else {
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        settle();
    }

    static File picture(int color) throws Exception {
        // A 60 by 40 bitmap filled with a single colour, so pictures of different colours differ
        // in content.
        Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return save(bmp);
    }

    private static File words(String text) throws Exception {
        // 900 by 200 white bitmap with bold 90-point text on a baseline at y 130, large enough for
        // text recognition to read.
        Bitmap bmp = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(90);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(text, 40, 130, paint);
        return save(bmp);
    }

    private static File save(Bitmap bmp) throws Exception {
        // Writes the bitmap as JPEG at quality 95 into a new temporary file and returns that file.
        File f = File.createTempFile("pic", ".jpg");
        try (FileOutputStream os = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.JPEG, 95, os); }
        return f;
    }
}
