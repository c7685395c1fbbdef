/*
 * Exports a dataset as a JSON .tpl template and imports one into another dataset, working through
 * the DatasetActivity data tab and the helpers of CsvExportImportTest. Export must write the uids
 * it holds (link targets, formula operands, list fields) as names. Import must turn those names
 * back into the target's uids, add the template's fields after the ones the target already has,
 * and delete extra fields only when asked. Each direction is also run while the screen turns, and
 * must still finish its work.
 */
package com.bravitra.data7.views;

import static com.bravitra.data7.views.CsvExportImportTest.await;
import static com.bravitra.data7.views.CsvExportImportTest.awaitDone;
import static com.bravitra.data7.views.CsvExportImportTest.dialog;
import static com.bravitra.data7.views.CsvExportImportTest.exported;
import static com.bravitra.data7.views.CsvExportImportTest.field;
import static com.bravitra.data7.views.CsvExportImportTest.file;
import static com.bravitra.data7.views.CsvExportImportTest.latestAlert;
import static com.bravitra.data7.views.CsvExportImportTest.openDataTab;
import static com.bravitra.data7.views.CsvExportImportTest.params;
import static com.bravitra.data7.views.CsvExportImportTest.pick;
import static com.bravitra.data7.views.CsvExportImportTest.read;
import static com.bravitra.data7.views.CsvExportImportTest.text;
import static com.bravitra.data7.views.CsvExportImportTest.turnWhileRunning;
import static com.bravitra.data7.views.CsvExportImportTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

import com.bravitra.data7.AppTestSupport;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Exporting a template and importing it into another dataset. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    /** Fields by name: Name, Genre (list), Author (link to Authors), Ghost (link to a dataset nobody has), Price, Double = Price * 2. */
    static final String TEMPLATE = "{dataset_template:{name:'Books',uid:1,last_update:'x',params:{"
            + "list_fields:{field_title:'Name',field_info:'Genre'},list_layout:{},list_sort:{},item_layout:['Name','Genre','Author','Price','Double']},fields:["
            + "{id:1,uid:11,name:'Name',type:'text',template:0,params:{searchable:true}},"
            + "{id:2,uid:12,name:'Genre',type:'list',template:0,params:{list_values:{items:[{uid:5,name:'Novel'}]}}},"
            + "{id:3,uid:13,name:'Author',type:'link',template:0,params:{link_values:{dataset_uid:'Authors',displayed_lines:'2'}}},"
            + "{id:4,uid:14,name:'Ghost',type:'link',template:0,params:{link_values:{dataset_uid:'Nowhere'}}},"
            + "{id:5,uid:15,name:'Price',type:'numeric',template:0,params:{numeric_values:{unit:'EUR'}}},"
            + "{id:6,uid:16,name:'Double',type:'numops',template:0,params:{numops_values:{unit:'EUR',formula:'uid:Price,op:*,num:2,'}}}]}}";

    @Before
    public void setUp() {
        AppTestSupport.startApp();
        // Registers PickProvider under the authority "pick" for the file picks that pick()
        // answers.
        Robolectric.setupContentProvider(com.bravitra.data7.tools.PickProvider.class, "pick");
    }

    @Test
    public void exportWritesTheFieldsWithLinksFormulaAndListFieldsByName() throws Exception {
        ODataset books = CsvExportImportTest.allTypes("Books");
        ODataset authors = MainStatic.dbHelper.getODatasetByName("Authors");
        OField price = MainStatic.dbHelper.getOFieldByDatasetByName(books, "Price");
        // The formula names Price by its uid; the export is expected to write "uid:Price" in its
        // place.
        field(books, "Double", "numops", "{numops_values:{unit:'EUR',formula:'uid:" + price.uid + ",op:*,num:2,'}}");
        field(books, "Fans", "autolink", "{autolink_values:{dataset_uid:" + authors.uid + "}}");
        // Re-read after the field() calls, so the copy changed and saved below carries what they
        // stored.
        books = MainStatic.dbHelper.getODatasetByUID(books.uid);
        // field_info holds Genre's uid here; the export must write "Genre".
        books.params.getJSONObject("params").getJSONObject("list_fields")
                .put("field_info", MainStatic.dbHelper.getOFieldByDatasetByName(books, "Genre").uid);
        MainStatic.dbHelper.updateODataset(books);

        DatasetActivity a = openDataTab(books);
        a.findViewById(R.id.buttonExportTemplate).performClick();
        DialogFragment f = dialog(a, "TemplateExportFragment");
        // The file name is prefilled as "template_" followed by the dataset name.
        assertEquals("template_Books", text(f, R.id.editTextFileName));
        view(f, R.id.buttonExportTemplate).performClick();
        awaitDone(f);
        assertEquals(a.getString(R.string.templateexport_complete), text(f, R.id.textViewStatusInfo));

        JSONObject t = new JSONObject(read("template_Books.tpl", "UTF-8")).getJSONObject("dataset_template");
        assertEquals("Books", t.getString("name"));
        // List fields are written by field name, not by uid.
        assertEquals("{\"field_title\":\"Name\",\"field_info\":\"Genre\"}", t.getJSONObject("params").getJSONObject("list_fields").toString());
        // The item layout lists the fields by name, ending with the two added by field().
        assertEquals("[\"Name\",\"Summary\",\"Published\",\"Year\",\"Read\",\"Genre\",\"Tags\",\"Author\",\"Price\",\"Stars\",\"Cover\",\"Double\",\"Fans\"]",
                t.getJSONObject("params").getJSONArray("item_layout").toString());
        JSONArray fields = t.getJSONArray("fields");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fields.length(); i++) names.add(fields.getJSONObject(i).getString("name") + ":" + fields.getJSONObject(i).getString("type"));
        assertEquals("[Name:text, Summary:textarea, Published:date, Year:year, Read:checkbox, Genre:list, Tags:list_multi, Author:link, "
                + "Price:numeric, Stars:rating, Cover:image_uri, Double:numops, Fans:autolink]", names.toString());
        // Index 7 is Author in the order checked above; its link target is written as the name of
        // the dataset.
        assertEquals("Authors", fields.getJSONObject(7).getJSONObject("params").getJSONObject("link_values").getString("dataset_uid"));
        // Index 11 is Double: the Price uid in the formula is written back as its field name.
        assertEquals("uid:Price,op:*,num:2,", fields.getJSONObject(11).getJSONObject("params").getJSONObject("numops_values").getString("formula"));
        // Index 12 is Fans: the autolink target is written by name, as for link fields.
        assertEquals("Authors", fields.getJSONObject(12).getJSONObject("params").getJSONObject("autolink_values").getString("dataset_uid"));

        // the screen turns while an export runs: the export still writes its file
        assertTrue(exported("template_Books.tpl").delete());
        view(f, R.id.buttonOk).performClick();
        a.findViewById(R.id.buttonExportTemplate).performClick();
        DialogFragment again = dialog(a, "TemplateExportFragment");
        turnWhileRunning(a, () -> view(again, R.id.buttonExportTemplate).performClick());
        assertEquals("Books", new JSONObject(read("template_Books.tpl", "UTF-8")).getJSONObject("dataset_template").getString("name"));
    }

    /**
     * Import into Library, which has Name and Extra. Authors exists, so the Author link can
     * resolve, but no dataset is named Nowhere.
     */
    @Test
    public void importResolvesLinksByNameAndKeepsTheFieldsTheTemplateLacks() throws Exception {
        ODataset authors = AppTestSupport.dataset("Authors");
        ODataset target = AppTestSupport.dataset("Library", "Extra:text");
        DatasetActivity a = openDataTab(target);
        DialogFragment f = startImport(a, file("books.tpl", TEMPLATE));
        view(f, R.id.buttonImportTemplate).performClick();
        // The import asks for confirmation first; the positive button lets it run.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDone(f);
        assertEquals(a.getString(R.string.templateimport_complete), text(f, R.id.textViewStatusInfo));

        // Name merges with the existing field, Extra stays, and Ghost is left out because its link
        // target is not found.
        assertEquals("[Name, Extra, Genre, Author, Price, Double]", fieldNames(target));
        // The link's dataset_uid "Authors" is stored as the Authors dataset's uid.
        assertEquals(authors.uid, params(target, "Author").getJSONObject("link_values").getLong("dataset_uid"));
        long price = MainStatic.dbHelper.getOFieldByDatasetByName(target, "Price").uid;
        // "uid:Price" is rewritten with the uid of the Price field created in the target.
        assertEquals("uid:" + price + ",op:*,num:2,", params(target, "Double").getJSONObject("numops_values").getString("formula"));
        JSONObject list = MainStatic.dbHelper.getODatasetByUID(target.uid).params.getJSONObject("params").getJSONObject("list_fields");
        // field_info goes from the name "Genre" back to the target's Genre uid.
        assertEquals(MainStatic.dbHelper.getOFieldByDatasetByName(target, "Genre").uid, list.getLong("field_info"));

        view(f, R.id.buttonOk).performClick();
        // OK closes this activity and starts a new DatasetActivity.
        assertTrue(a.isFinishing());
        assertEquals(DatasetActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * "just some notes" is not JSON, so the import stops with a format error and leaves the fields
     * as they were.
     */
    @Test
    public void importDeletesTheExtraFieldsWhenAskedAndRefusesAFileThatIsNoTemplate() throws Exception {
        AppTestSupport.dataset("Authors");
        ODataset target = AppTestSupport.dataset("Library", "Extra:text");
        DatasetActivity a = openDataTab(target);
        DialogFragment f = startImport(a, file("notes.tpl", "just some notes"));
        view(f, R.id.buttonImportTemplate).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDone(f);
        assertEquals(a.getString(R.string.templateimport_error_file_format), text(f, R.id.textViewStatusInfo));
        assertEquals("[Name, Extra]", fieldNames(target));

        // The same dialog can pick another file after an error.
        view(f, R.id.buttonFileChooser).performClick();
        pick(a, file("books.tpl", TEMPLATE));
        await(() -> view(f, R.id.buttonImportTemplate).isEnabled());
        // With delete extra fields checked, Extra goes and only the template's fields remain.
        view(f, R.id.checkBoxDeleteExtraFields).performClick();
        view(f, R.id.buttonImportTemplate).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDone(f);
        assertEquals("[Name, Genre, Author, Price, Double]", fieldNames(target));
        assertNull(MainStatic.dbHelper.getOFieldByDatasetByName(target, "Extra"));

        // the screen turns while an import runs: the import still ends
        ODataset shelf = AppTestSupport.dataset("Shelf");
        DatasetActivity b = openDataTab(shelf);
        DialogFragment g = startImport(b, file("books.tpl", TEMPLATE));
        view(g, R.id.buttonImportTemplate).performClick();
        turnWhileRunning(b, () -> latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals("[Name, Genre, Author, Price, Double]", fieldNames(shelf));
    }

    /** Data tab > Import a template > Choose a file, answered with the file; waits for the copy. */
    private static DialogFragment startImport(DatasetActivity a, File file) {
        a.findViewById(R.id.buttonImportTemplate).performClick();
        DialogFragment f = dialog(a, "TemplateImportFragment");
        view(f, R.id.buttonFileChooser).performClick();
        pick(a, file);
        await(() -> view(f, R.id.buttonImportTemplate).isEnabled());
        return f;
    }

    /**
     * Re-reads the dataset by uid and lists its field names in the order getOFieldsByDataset
     * gives, as in "[Name, Extra]".
     */
    private static String fieldNames(ODataset ds) {
        List<String> names = new ArrayList<>();
        for (OField f : MainStatic.dbHelper.getOFieldsByDataset(MainStatic.dbHelper.getODatasetByUID(ds.uid))) names.add(f.name);
        return names.toString();
    }
}
