/*
 * Robolectric tests that drive CSV export and import through the dataset editor's data tab and the
 * item list, then check the written files and the database. Each test builds datasets and items
 * with the static helpers at the bottom, opens a screen, and clicks through the export or import
 * dialog fragments, which it finds by tag and view id. It treats the Ok button becoming visible as
 * the sign that the background task has ended. Imports get their file through PickProvider,
 * registered under the pick authority in setUp, so the app reads it through a content URI.
 * Exported files are read back from the app's external export directory.
 */
package com.bravitra.data7.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.AppTestSupport;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.tools.PickProvider;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Export to CSV/ZIP and import from CSV/ZIP, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CsvExportImportTest {
    /**
     * Holds a separator, a semicolon, double quotes, a comma and a newline at once, so one value
     * exercises all the quoting the CSV writer and reader must round-trip.
     */
    static final String TRICKY = "Tom; \"Tim\", and\nJo";

    @Before
    public void setUp() {
        AppTestSupport.startApp();
        Robolectric.setupContentProvider(PickProvider.class, "pick");
    }

    @Test
    public void exportFromDatasetEditorWritesCsvAndZipWithImages() throws Exception {
        ODataset books = allTypes("Books");
        // Values are given as the export writes them, and the image field takes a file path; the
        // link value Hugo exists because allTypes created it in Authors.
        item(books, "Name", "Germinal", "Summary", "Mines", "Published", "1885/03/01", "Year", "1985", "Read", "Yes",
                "Genre", "Novel", "Tags", "Red / Blue", "Author", "Hugo", "Price", "9.5", "Stars", "3", "Cover", png().getPath());
        DatasetActivity a = openDataTab(books);
        a.findViewById(R.id.buttonExportCSV).performClick();
        DialogFragment f = dialog(a, "CSVExportFragment");
        // The suggested file name is the dataset name followed by _export.
        assertEquals("Books_export", text(f, R.id.editTextFileName));
        view(f, R.id.imageSeparatorHelp).performClick();
        assertNotNull(dialog(a, "HelpInlineFragment"));
        ((RecyclerView) view(f, R.id.separatorRecyclerView)).findViewHolderForAdapterPosition(1).itemView.performClick();
        view(f, R.id.buttonExportCSV).performClick();
        // Waits for the background export to finish before the files are read.
        awaitDone(f);

        String[] lines = read("Books_export.csv", "UTF-8").split("\n");
        assertEquals("Name(text),Summary(textarea),Published(date),Year(year),Read(checkbox),Genre(list),Tags(listmulti),"
                + "Author(link@Authors),Price(numeric),Stars(rating),Cover(image)", lines[0]);
        // Shows how each type is written: the checkbox as its label Yes, the numeric value with
        // its unit (9.5 EUR), the rating over max_stars (3/5), and the image as i, digits and
        // .jpg.
        assertTrue(lines[1], lines[1].matches("Germinal,Mines,1885/03/01,1985,Yes,Novel,Red / Blue,Hugo,9.5 EUR,3/5,i\\d+\\.jpg"));
        // Takes the image name after the last comma of the row, for example i123.jpg, so it can be
        // looked up inside the ZIP.
        String image = lines[1].substring(lines[1].lastIndexOf(',') + 1);
        try (ZipFile zip = new ZipFile(exported("Books_export.zip"))) {
            assertNotNull(zip.getEntry("Books_export.csv"));
            // The ZIP holds the CSV at its root and the images in a folder named after the export.
            assertNotNull(zip.getEntry("Books_export/" + image));
        }
        view(f, R.id.buttonLog).performClick();
        assertTrue(message(latestAlert()).contains("Books_export.zip"));
        view(f, R.id.buttonOk).performClick();

        // a second export of the same name asks first, then replaces the files
        a.findViewById(R.id.buttonExportCSV).performClick();
        f = dialog(a, "CSVExportFragment");
        // The files from the first export are still there, so this click raises an overwrite
        // question instead of starting at once.
        view(f, R.id.buttonExportCSV).performClick();
        AlertDialog overwrite = latestAlert();
        assertEquals(a.getString(R.string.popup_files_overwrite_message), message(overwrite));
        overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDone(f);
        // After the replace, the CSV no longer names the first export's image file, so the image
        // got a different name this time.
        assertFalse(read("Books_export.csv", "UTF-8").contains(image));

        // the screen turns while an export runs: the export still writes its files
        view(f, R.id.buttonOk).performClick();
        a.findViewById(R.id.buttonExportCSV).performClick();
        DialogFragment turned = dialog(a, "CSVExportFragment");
        view(turned, R.id.buttonExportCSV).performClick();
        // The positive answer starts the export task; turnWhileRunning holds the task back until
        // the activity has been recreated.
        turnWhileRunning(a, () -> latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // The file is still written even though the dialog that started the task belonged to the
        // old activity.
        assertTrue(read("Books_export.csv", "UTF-8").startsWith("Name(text)"));
    }

    @Test
    public void exportFromItemListTakesTheNameTypedAndTheEncodingChosen() throws Exception {
        ODataset ds = AppTestSupport.dataset("Films");
        AppTestSupport.item(ds, "Name", "Élan");
        ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class, new Intent().putExtra("dataset_uid", ds.uid)).setup().get();
        AppTestSupport.settle(1000);
        // The item list's export menu opens the same CSVExportFragment as the dataset editor.
        shadowOf(a).clickMenuItem(R.id.menu_exportmode);
        DialogFragment f = dialog(a, "CSVExportFragment");
        view(f, R.id.editTextFileName).performClick();
        DialogFragment input = dialog(a, "InputTextFragment");
        ((TextView) input.getDialog().findViewById(R.id.dlgInputTextValue)).setText("My/Films");
        input.getDialog().findViewById(R.id.dlgInputTextOk).performClick();
        AppTestSupport.settle(300);
        assertEquals("MyFilms", text(f, R.id.editTextFileName));
        ((Spinner) view(f, R.id.spinnerEncoding)).setSelection(1);
        // The ZIP box starts checked, so this click turns it off; the last assertion checks that
        // no ZIP is written.
        view(f, R.id.checkBoxZIPFile).performClick();
        view(f, R.id.buttonExportCSV).performClick();
        awaitDone(f);

        byte[] bytes = Files.readAllBytes(exported("MyFilms.csv").toPath());
        assertEquals("Name(text)\nÉlan\n", new String(bytes, StandardCharsets.ISO_8859_1));
        // The text has 16 characters (10 for Name(text), 2 newlines, 4 for Élan), and the file has
        // 16 bytes; in UTF-8 É would take two bytes and give 17.
        assertEquals(bytes.length, "Name(text)\nÉlan\n".length());
        assertFalse(exported("MyFilms.zip").exists());
    }

    @Test
    public void importZipCreatesFieldsItemsAndImages() throws Exception {
        // The link column names Authors, so Hugo must already exist there for the link to resolve.
        item(AppTestSupport.dataset("Authors"), "Name", "Hugo");
        ODataset books = AppTestSupport.dataset("Books");
        // A semicolon-separated file whose header cells are name(type), with link@Authors naming
        // the target dataset; the second row leaves Author, Price and Cover empty.
        File zip = zip("books", "Name(text);Read(checkbox);Genre(list);Tags(listmulti);Author(link@Authors);Price(numeric);Stars(rating);Cover(image)\n"
                + "Germinal;Oui;Novel;Red / Blue;Hugo;9.5 EUR;3/4;i1.jpg\nNana;Non;Essay;Blue;;;1/4;\n", "i1.jpg");
        DatasetActivity a = openDataTab(books);
        DialogFragment f = startImport(a, zip);
        view(f, R.id.buttonImportCSV).performClick();
        awaitDone(f);
        // The status line shows the completion text only when the import ran through without
        // error.
        assertEquals(a.getString(R.string.csvimport_complete), text(f, R.id.textViewStatusInfo));

        List<OItem> items = items(books);
        assertEquals(2, items.size());
        // Compares the first seven values, indexes 0 to 6; the image at index 7 is checked as a
        // file instead.
        assertEquals("Germinal|Oui|Novel|Red / Blue|Hugo|9.5 EUR|3/4", values(items.get(0), 7));
        assertEquals("Nana|Non|Essay|Blue|||1/4", values(items.get(1), 7));
        OField cover = items.get(0).oFields.get(7);
        // Imported images are copied to the internal database files folder, under the dataset uid,
        // then the field uid, then the stored image name.
        assertTrue(new File(Utils.getDirInternalAppDBFiles(a) + "/" + books.uid + "/" + cover.uid + "/" + cover.fieldImageUriValue).exists());
        // The checkbox labels come from the file: Oui is stored as the label for 1 and Non as the
        // label for 0.
        JSONObject checkbox = params(books, "Read").getJSONObject("checkbox_values");
        assertEquals("Oui", checkbox.getString("1"));
        assertEquals("Non", checkbox.getString("0"));
        // The unit is taken from the numeric text 9.5 EUR and saved in the field's parameters.
        assertEquals("EUR", params(books, "Price").getJSONObject("numeric_values").getString("unit"));

        view(f, R.id.buttonOk).performClick();
        // Ok after an import closes the editor.
        assertTrue(a.isFinishing());
    }

    @Test
    public void valuesSurviveExportThenImportInBothEncodingsAndSeparators() throws Exception {
        ODataset authors = AppTestSupport.dataset("Authors");
        item(authors, "Name", "Hugo");
        // This author's name contains the multi-value separator, so a link to it has to be quoted
        // in the CSV.
        item(authors, "Name", "Zola / Jr");
        ODataset src = AppTestSupport.dataset("Src", "Notes:textarea");
        // List entries hold the separator and double quotes; org.json reads the single-quoted,
        // unquoted-key form used here.
        OField tags = field(src, "Tags", "list_multi", "{list_values:{items:[{uid:1,name:'x / y'},{uid:2,name:'z'},{uid:3,name:'\"q\"'}]}}");
        field(src, "Author", "link", "{link_values:{dataset_uid:" + authors.uid + "}}");
        // Tags holds three values, x / y, z and "q"; each is wrapped in double quotes where it
        // holds the separator or quotes, and inner quotes are doubled.
        item(src, "Name", TRICKY, "Notes", "Crème; brûlée,\n\"done\"", "Tags", "\"x / y\" / z / \"\"\"q\"\"\"", "Author", "Hugo / \"Zola / Jr\"");
        item(src, "Name", "Plain");
        // Two rounds: UTF-8 with semicolons, then ISO-8859-1 with commas.
        String[][] ways = {{"UTF-8", "semicolon"}, {"ISO-8859-1", "comma"}};
        for (String[] way : ways) {
            // The export dialog is not touched, so these saved preferences are what choose the
            // encoding and separator.
            MainStatic.saveStringSharedPreferences("prefs_csv_encoding", way[0]);
            MainStatic.saveStringSharedPreferences("prefs_csv_separator", way[1]);
            DatasetActivity a = openDataTab(src);
            a.findViewById(R.id.buttonExportCSV).performClick();
            DialogFragment f = dialog(a, "CSVExportFragment");
            // Checked before the click because in the second round the first round's file exists
            // and an overwrite question appears.
            boolean again = exported("Src_export.csv").exists();
            view(f, R.id.buttonExportCSV).performClick();
            if (again) latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            awaitDone(f);

            // Each round imports into a new, empty dataset, so out always holds exactly the two
            // imported items.
            ODataset dst = AppTestSupport.dataset("Dst " + way[1]);
            DatasetActivity b = openDataTab(dst);
            DialogFragment g = startImport(b, exported("Src_export.csv"));
            view(g, R.id.buttonImportCSV).performClick();
            awaitDone(g);

            List<OItem> in = items(src), out = items(dst);
            assertEquals(2, out.size());
            // The first four values (Name, Notes, Tags, Author) must match the source item by
            // item.
            for (int i = 0; i < 2; i++) assertEquals(values(in.get(i), 4), values(out.get(i), 4));
            assertEquals(TRICKY, out.get(0).oFields.get(0).fieldTextValue);
            // The import creates the three list entries in the new dataset's Tags field.
            assertEquals(3, params(dst, "Tags").getJSONObject("list_values").getJSONArray("items").length());
            // The quoted link value splits into two linked items, Hugo and Zola / Jr, and does not
            // split at the separator inside the quotes.
            assertEquals(2, out.get(0).oFields.get(3).fieldLinkItems.size());
        }
        assertNotNull(tags);
    }

    @Test
    public void mergeByTitleUpdatesUnlockedItemsMergesListValuesAndKeepsTheFreeLimit() throws Exception {
        ODataset ds = AppTestSupport.dataset("Books");
        // Genre starts with only Novel, so merging in Essay must add a second entry.
        field(ds, "Genre", "list", "{list_values:{items:[{uid:1,name:'Novel'}]}}");
        item(ds, "Name", "A", "Genre", "Novel");
        item(ds, "Name", "B", "Genre", "Novel");
        OItem locked = items(ds).get(1);
        locked.itemLock = 1;
        // Locking B stores the lock, and the merge below must then leave B unchanged.
        MainStatic.dbHelper.updateOItem(locked);
        // Six rows A to F; A and B match existing titles, and C to F are new.
        File csv = file("merge.csv", "Name(text);Genre(list)\nA;Essay\nB;Essay\nC;Essay\nD;Essay\nE;Essay\nF;Essay\n");

        DatasetActivity a = openDataTab(ds);
        DialogFragment f = startImport(a, csv);
        // With merging on, a row whose title matches an existing item updates that item instead of
        // adding one.
        view(f, R.id.checkBoxMergeItems).performClick();
        view(f, R.id.buttonImportCSV).performClick();
        awaitDone(f);

        List<OItem> items = items(ds);
        // Five items: A updated, B kept as it was because it is locked, C added, and the rest held
        // back by the demo item limit that the log reports.
        assertEquals(5, items.size());
        assertEquals("A|Essay", values(items.get(0), 2));
        assertEquals("B|Novel", values(items.get(1), 2));
        assertEquals("C|Essay", values(items.get(2), 2));
        // Essay was added to the Genre list beside Novel.
        assertEquals(2, params(ds, "Genre").getJSONObject("list_values").getJSONArray("items").length());
        view(f, R.id.buttonLog).performClick();
        assertTrue(message(latestAlert()).contains(a.getString(R.string.csvimport_demo_item_limit)));

        // without merge, a full dataset takes no more items
        f.dismiss();
        f = startImport(openDataTab(ds), csv);
        view(f, R.id.buttonImportCSV).performClick();
        awaitDone(f);
        // Without merging, the six rows would all be new items, and the full dataset takes none of
        // them.
        assertEquals(5, items(ds).size());
    }

    @Test
    public void aFileThatIsNoExportShowsAnErrorAndImportsNothing() throws Exception {
        ODataset ds = AppTestSupport.dataset("Books");
        DatasetActivity a = openDataTab(ds);
        DialogFragment f = startImport(a, file("notes.csv", "just some notes\nwithout any header\n"));
        view(f, R.id.buttonImportCSV).performClick();
        awaitDone(f);
        assertEquals(a.getString(R.string.csvimport_error), text(f, R.id.textViewStatusInfo));
        // The one field is the one the dataset was created with; no fields were made from the bad
        // header.
        assertEquals(1, MainStatic.dbHelper.getOFieldsByDataset(ds).size());
        assertEquals(0, items(ds).size());
    }

    @Test
    public void aShortRowIsSkippedAndAFieldNameMayHoldAParenthesis() throws Exception {
        ODataset ds = AppTestSupport.dataset("Books");
        DatasetActivity a = openDataTab(ds);
        // Row B has one value for three columns and is skipped; the header cell Note (old)(text)
        // keeps its first parenthesis in the name and takes the type from the last one.
        File csv = file("short.csv", "Name(text);Note (old)(text);Genre(list)\nA;x;Novel\nB\nC;y;Essay\n");
        DialogFragment f = startImport(a, csv);
        view(f, R.id.buttonImportCSV).performClick();
        awaitDone(f);
        List<OItem> items = items(ds);
        assertEquals(2, items.size());
        assertEquals("A|x|Novel", values(items.get(0), 3));
        assertEquals("C|y|Essay", values(items.get(1), 3));
        // The field type comes from the last parenthesised part, text.
        assertEquals("text", MainStatic.dbHelper.getOFieldByDatasetByName(ds, "Note (old)").type);

        // the screen turns while an import runs: the import still ends
        ODataset shelf = AppTestSupport.dataset("Shelf");
        DatasetActivity b = openDataTab(shelf);
        DialogFragment g = startImport(b, csv);
        // The import button starts the task, which is held back until the activity has been
        // recreated.
        turnWhileRunning(b, () -> view(g, R.id.buttonImportCSV).performClick());
        // The import still completes into Shelf, skipping the short row again.
        assertEquals(2, items(shelf).size());
    }

    // ---- data

    /** Authors (with item Hugo) and a dataset with a field of every type the CSV carries. */
    static ODataset allTypes(String name) throws Exception {
        ODataset authors = AppTestSupport.dataset("Authors");
        item(authors, "Name", "Hugo");
        ODataset ds = AppTestSupport.dataset(name, "Summary:textarea", "Published:date");
        field(ds, "Year", "year", "{year_values:{min:'1900',max:'2100'}}");
        field(ds, "Read", "checkbox", "{checkbox_values:{'1':'Yes','0':'No'}}");
        field(ds, "Genre", "list", "{list_values:{items:[{uid:1,name:'Novel'},{uid:2,name:'Essay'}]}}");
        field(ds, "Tags", "list_multi", "{list_values:{items:[{uid:3,name:'Red'},{uid:4,name:'Blue'}]}}");
        field(ds, "Author", "link", "{link_values:{dataset_uid:" + authors.uid + "}}");
        field(ds, "Price", "numeric", "{numeric_values:{unit:'EUR'}}");
        field(ds, "Stars", "rating", "{rating_values:{max_stars:'5'}}");
        field(ds, "Cover", "image_uri", null);
        // Returns the dataset as read back from the database after all its fields were added.
        return MainStatic.dbHelper.getODatasetByUID(ds.uid);
    }

    /**
     * Creates a field and copies each top-level key of values into its params.params object before
     * saving; null keeps the default parameters.
     */
    static OField field(ODataset ds, String name, String type, String values) throws Exception {
        OField f = OField.createNewOField(ds, name, type);
        if (values != null) {
            JSONObject v = new JSONObject(values);
            for (java.util.Iterator<String> k = v.keys(); k.hasNext(); ) {
                String key = k.next();
                f.params.getJSONObject("params").put(key, v.get(key));
            }
        }
        MainStatic.dbHelper.createNewDatasetField(f);
        return f;
    }

    /** Saves an item; values as the CSV writes them, by field name; an image field takes a file path. */
    static OItem item(ODataset ds, String... nameValue) {
        // Reloads the dataset so the item is built with the fields currently saved.
        ds = MainStatic.dbHelper.getODatasetByUID(ds.uid);
        ArrayList<OField> fields = MainStatic.dbHelper.getOFieldsByDataset(ds);
        OItem item = OItem.createNewOItem(MainStatic.dbHelper, ds, "", fields);
        // Reads the arguments as name, value pairs; a name that matches no field is ignored.
        for (int i = 0; i < nameValue.length; i += 2)
            for (OField f : fields) {
                if (!f.name.equals(nameValue[i])) continue;
                if (f.type.equals("image_uri")) {
                    // The image field gets a placeholder name before the source file is attached.
                    f.fieldImageUriValue = "new_x.jpg";
                    f.setFieldDBFilesValue(Uri.fromFile(new File(nameValue[i + 1])));
                } else {
                    // Values are parsed with the display separator with its surrounding spaces
                    // trimmed.
                    f.setFieldValueFromString(MainStatic.dbHelper, Globals.FIELD_MULTI_DISPLAY_SEPARATOR.trim(), nameValue[i + 1], true);
                }
            }
        MainStatic.dbHelper.insertOItem(item);
        return item;
    }

    static List<OItem> items(ODataset ds) {
        ArrayList<OItem> items = MainStatic.dbHelper.getOItemsWithFieldsValuesByDataset(MainStatic.dbHelper.getODatasetByUID(ds.uid));
        // Sorting by id gives creation order, so index 0 is the first item inserted.
        Collections.sort(items, (x, y) -> Long.compare(x.id, y.id));
        return items;
    }

    /** The first n values of an item as the export writes them, joined by |. */
    static String values(OItem item, int n) {
        List<String> v = new ArrayList<>();
        // Each value is built with the same display separator that item() parsed it with.
        for (int i = 0; i < n; i++) v.add(item.oFields.get(i).getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, 1, true));
        return String.join("|", v);
    }

    static JSONObject params(ODataset ds, String field) throws Exception {
        return MainStatic.dbHelper.getOFieldByDatasetByName(ds, field).params.getJSONObject("params");
    }

    static File png() throws Exception {
        // A 4 by 4 PNG in a temp file, used as a real cover image.
        File f = File.createTempFile("cover", ".png");
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
        return f;
    }

    static File file(String name, String content) throws Exception {
        // A new temp folder on each call lets two tests use the same file name; the name matters
        // because the picker reports it.
        File f = new File(Files.createTempDirectory("pick").toFile(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** name.zip holding name.csv and the folder name/ with the images named. */
    static File zip(String name, String csv, String... images) throws Exception {
        File f = new File(Files.createTempDirectory("pick").toFile(), name + ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(name + ".csv"));
            z.write(csv.getBytes(StandardCharsets.UTF_8));
            for (String image : images) {
                z.putNextEntry(new ZipEntry(name + "/" + image));
                // Each listed image entry gets the bytes of a newly made PNG.
                z.write(Files.readAllBytes(png().toPath()));
            }
        }
        return f;
    }

    static File exported(String name) {
        return new File(Utils.getDirExternalAppExport(RuntimeEnvironment.getApplication()), name);
    }

    static String read(String name, String charset) throws Exception {
        return new String(Files.readAllBytes(exported(name).toPath()), charset);
    }

    // ---- screens

    static DatasetActivity openDataTab(ODataset ds) {
        DatasetActivity a = Robolectric.buildActivity(DatasetActivity.class, new Intent().putExtra("dataset_uid", ds.uid)).setup().get();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(3).select();
        AppTestSupport.settle(500);
        return a;
    }

    /** Data tab > Import a CSV file > Choose a file, answered with the file; waits for the copy. */
    static DialogFragment startImport(DatasetActivity a, File file) {
        a.findViewById(R.id.buttonImportCSV).performClick();
        DialogFragment f = dialog(a, "CSVImportFragment");
        view(f, R.id.buttonFileChooser).performClick();
        pick(a, file);
        // The import button is enabled once the picked file has been taken in.
        await(() -> view(f, R.id.buttonImportCSV).isEnabled());
        return f;
    }

    /** Plays the picker app: answers the last request with the file (name, size and type as a picker gives). */
    static void pick(Activity a, File file) {
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pick" + file.getAbsolutePath())));
    }

    static DialogFragment dialog(FragmentActivity a, String tag) {
        // Settling first lets the dialog's fragment transaction finish, so the tag lookup finds
        // it.
        AppTestSupport.settle(300);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(DialogFragment f, int id) {
        return (T) f.getDialog().findViewById(id);
    }

    static String text(DialogFragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    static AlertDialog latestAlert() {
        AppTestSupport.settle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Background tasks run for real: lets real and looper time pass until done. */
    static void await(BooleanSupplier done) {
        // Up to 600 rounds of 20 ms real sleep plus 100 ms of main-looper time: about 12 s of real
        // time before the timeout assertion fails.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void awaitDone(DialogFragment f) {
        await(() -> view(f, R.id.buttonOk).getVisibility() == View.VISIBLE);
    }

    /** Starts a task, turns the screen before the task runs, then lets the task run to its end. */
    static void turnWhileRunning(Activity a, Runnable start) {
        ArrayList<Runnable> queued = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the task has not started when the
        // activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        start.run();
        a.recreate();
        AppTestSupport.settle(100);
        // Runs the held tasks after the recreation, against the new activity.
        queued.forEach(Runnable::run);
        // Restores the normal executor so later tasks run again.
        ShadowPausedAsyncTask.reset();
        AppTestSupport.settle(100);
    }

}
