/*
 * Exercises the data layer and two static routines under Robolectric. setUp runs before each test
 * and keeps the DBHelper that AppTestSupport.startApp returns. The round-trip test uses that
 * helper to insert, reread, update and delete a dataset, a field and an item. The other two tests
 * need no database: one evaluates formula token strings against a field list, the other sorts a
 * list of items in place by a numeric field.
 */
package com.bravitra.data7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OFormulaMember;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The core over the SQLCipher stand-in: DBHelper, formulas, sorting. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Only datasetFieldAndItemRoundTrip uses this helper.
     */
    private DBHelper db;

    @Before
    public void setUp() {
        db = AppTestSupport.startApp();
    }

    @Test
    public void datasetFieldAndItemRoundTrip() {
        ODataset dataset = ODataset.createNewODataset("Books");
        assertTrue(db.insertODataset(dataset));
        ODataset read = db.getODatasetByUID(dataset.uid);
        assertEquals("Books", read.name);
        // Only the dataset was inserted, yet it reads back with one field, "Name"; the value loop
        // below relies on that being the only text field.
        ArrayList<OField> fields = db.getOFieldsByDataset(read);
        assertEquals(1, fields.size());
        assertEquals("Name", fields.get(0).name);

        // A second, numeric field raises the count to 2.
        OField pages = OField.createNewOField(read, "pages", "numeric");
        assertTrue(db.createNewDatasetField(pages));
        fields = db.getOFieldsByDataset(read);
        assertEquals(2, fields.size());

        // The loop writes values into the same OField objects handed to createNewOItem, and the
        // test expects insertOItem to store them.
        OItem item = OItem.createNewOItem(db, read, "", fields);
        for (OField f : fields) {
            // Numeric values are held as strings: every field that is not text, here only pages,
            // gets "412".
            if (f.type.equals("text")) f.fieldTextValue = "Dune";
            else f.fieldNumericValue = "412";
        }
        assertTrue(db.insertOItem(item) > 0);
        // Reading back from the database checks the stored value, not the in-memory one.
        OItem loaded = db.getOItemsWithFieldsValuesByDataset(read).get(0);
        assertEquals("Dune", valueOf(loaded, "Name").fieldTextValue);

        // The loaded field is changed and the items reread, so the assertion proves updateOItem
        // wrote the new value.
        valueOf(loaded, "pages").fieldNumericValue = "500";
        assertTrue(db.updateOItem(loaded));
        assertEquals("500", valueOf(db.getOItemsWithFieldsValuesByDataset(read).get(0), "pages").fieldNumericValue);

        // After the delete, both the item list and the dataset's count must be zero.
        assertTrue(db.deleteOItem(loaded));
        assertEquals(0, db.getOItemsWithFieldsValuesByDataset(read).size());
        assertEquals(0L, db.getDatasetTotalItems(read));
    }

    @Test
    public void formulaFollowsPrecedenceParenthesesAndSign() throws Exception {
        // The field with uid 7 is what each "uid:7" token reads, so those formulas see -3. Every
        // token is "kind:value" followed by a comma.
        OField a = new OField();
        a.uid = 7;
        a.fieldNumericValue = "-3";
        ArrayList<OField> fields = new ArrayList<>(Arrays.asList(a));
        // 1 + 2 * 3 gives 7, not 9, so * binds tighter than +.
        assertEquals(7.0, OFormulaMember.getCalculatedValue("num:1,op:+,num:2,op:*,num:3,", fields, false), 1e-9);
        assertEquals(9.0, OFormulaMember.getCalculatedValue("op:(,num:1,op:+,num:2,op:),op:*,num:3,", fields, false), 1e-9);
        // -3 * 2 = -6: the sign of the field's value is kept.
        assertEquals(-6.0, OFormulaMember.getCalculatedValue("uid:7,op:*,num:2,", fields, false), 1e-9);
        // -3 / 2 = -1.5, so division is not integer division.
        assertEquals(-1.5, OFormulaMember.getCalculatedValue("uid:7,op:/,num:2,", fields, false), 1e-9);
        try {
            // A formula ending on an operator must throw, and with a message.
            OFormulaMember.getCalculatedValue("num:1,op:+,", fields, false);
            fail("an unfinished formula is not valid");
        } catch (Exception expected) {
            assertNotNull(expected.getMessage());
        }
    }

    @Test
    public void numericSortOrdersNegativesBeforePositives() {
        // Each item holds one field with the same uid, 5, as this sort field.
        OField field = new OField();
        field.uid = 5;
        field.type = "numeric";
        ArrayList<OItem> items = new ArrayList<>();
        for (String v : new String[]{"10", "-2", "3.5", "-11", "0"}) {
            OField f = new OField();
            f.uid = 5;
            f.type = "numeric";
            f.fieldNumericValue = v;
            OItem item = new OItem();
            item.oFields = new ArrayList<>(Arrays.asList(f));
            items.add(item);
        }
        // 0 sorts ascending by number. A string order would put "10" before "3.5".
        OItem.sortItemsByField(field, 0, items);
        ArrayList<String> order = new ArrayList<>();
        for (OItem item : items) order.add(item.oFields.get(0).fieldNumericValue);
        assertEquals(Arrays.asList("-11", "-2", "0", "3.5", "10"), order);
        // 1 sorts descending, so 10 comes first.
        OItem.sortItemsByField(field, 1, items);
        assertEquals("10", items.get(0).oFields.get(0).fieldNumericValue);
    }

    /**
     * A missing name throws AssertionError, so the test fails with a clear message instead of a
     * NullPointerException.
     */
    private static OField valueOf(OItem item, String name) {
        for (OField f : item.oFields) if (f.name.equals(name)) return f;
        throw new AssertionError("no field " + name);
    }
}
