/*
 * Checks each field type on the item screen: how it shows, how its own editor changes it, and what
 * gets stored. It reuses ItemActivityTest's static helpers. setUp builds a dataset with one field
 * per type, each with default type params. Total is defined as Price plus 2, and Bob's Friend link
 * points to Alice. Each test opens an item through open and reads the saved item back through
 * reload.
 */
package com.bravitra.data7.views;

import static com.bravitra.data7.views.ItemActivityTest.dialogView;
import static com.bravitra.data7.views.ItemActivityTest.field;
import static com.bravitra.data7.views.ItemActivityTest.input;
import static com.bravitra.data7.views.ItemActivityTest.reload;
import static com.bravitra.data7.views.ItemActivityTest.setParam;
import static com.bravitra.data7.views.ItemActivityTest.settle;
import static com.bravitra.data7.views.ItemActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/** Every field type shown and edited on the item screen through its own editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ItemFieldTypesTest {
    private ODataset types;
    private OItem alice;
    private OItem bob;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApp();
        // AsyncTasks run inline, so their writes are done before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        types = AppTestSupport.dataset("Types", "Notes:textarea", "Born:date", "Since:year", "Done:checkbox", "Kind:list",
                "Tags:list_multi", "Friend:link", "Fans:autolink", "Stars:rating", "Price:numeric", "Total:numops");
        // the type settings the field screen gives
        setParam(types, "Notes", "textarea_values", OField.BuildDefaultParamsTextAreaValues());
        setParam(types, "Since", "year_values", OField.BuildDefaultParamsYearValues());
        setParam(types, "Done", "checkbox_values", OField.BuildDefaultParamsCheckBoxValues(RuntimeEnvironment.getApplication()));
        // Both list fields get the default entries under "items".
        for (String list : new String[]{"Kind", "Tags"})
            setParam(types, list, "list_values", new JSONObject().put("items", OField.BuildDefaultParamsListValues(RuntimeEnvironment.getApplication())));
        // Link and autolink both point at this dataset, so Bob's link to Alice shows as an
        // autolink row on Alice.
        setParam(types, "Friend", "link_values", new JSONObject().put("dataset_uid", types.uid).put("displayed_lines", 2));
        setParam(types, "Fans", "autolink_values", new JSONObject().put("dataset_uid", types.uid).put("displayed_lines", 2));
        setParam(types, "Stars", "rating_values", OField.BuildDefaultParamsRatingValues());
        setParam(types, "Price", "numeric_values", OField.BuildDefaultParamsNumericValues());
        long price = MainStatic.dbHelper.getOFieldByDatasetByName(types, "Price").uid;
        // Price is referenced by its field uid, and the formula adds 2. With 1234.5 the total is
        // 1236.5; with 10 it is 12.
        setParam(types, "Total", "numops_values", new JSONObject().put("unit", "").put("formula", "uid:" + price + ",op:+,num:2,"));
        alice = AppTestSupport.item(types, "Name", "Alice", "Price", "1234.5");
        bob = AppTestSupport.item(types, "Name", "Bob");
        // Reloads Bob so his field objects come from the database before Friend is set and stored.
        OItem b = reload(bob);
        field(b, "Friend").fieldLinkValues = "" + alice.uid;
        MainStatic.dbHelper.updateOItem(b);
    }

    @Test
    public void everyTypeIsShownAndEditedThroughItsEditor() throws Exception {
        // Since is mandatory and Alice has no year, so the status bar shows the missing-field text
        // and the year has an error until a value is set.
        setParam(types, "Since", "mandatory", true);
        ItemActivity a = open(new Intent().putExtra("item_uid", alice.uid));
        assertEquals(a.getString(R.string.db_missing_field), text(a, R.id.statusBarInfo));  // nothing saved until it is set
        EditText year = a.findViewById(R.id.viewFieldYearValue);
        assertTrue(year.getError() != null);  // mandatory and empty
        year.performClick();
        View yearDialog = dialogView(a, "EditItemYearFragment");
        ((NumberPicker) yearDialog.findViewById(R.id.dlgEditYearPicker)).setValue(1999);
        yearDialog.findViewById(R.id.dlgEditYearOk).performClick();
        settle();
        assertNull(year.getError());

        // In the default locale, thousands are grouped with a comma.
        assertEquals("1,234.5", text(a, R.id.viewFieldNumericValue));
        assertEquals("1,236.5", text(a, R.id.viewFieldNumOpsValue));
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.viewFieldAutoLinkValue)).getAdapter().getItemCount());  // Bob links here

        input(a, R.id.viewFieldTextValue, "Alicia");
        input(a, R.id.viewFieldTextAreaValue, "two\nlines");
        input(a, R.id.viewFieldNumericValue, "10");
        assertEquals("12", text(a, R.id.viewFieldNumOpsValue));
        // A click checks the box, which is stored as 1. The rating is set straight on the
        // RatingBar.
        a.findViewById(R.id.viewFieldCheckBoxValue).performClick();
        ((RatingBar) a.findViewById(R.id.viewFieldRatingValue)).setRating(4);
        settle();

        a.findViewById(R.id.viewFieldDateValue).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MAY is month index 4, so the date is stored as 2020/05/17.
        picker.updateDate(2020, Calendar.MAY, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        Spinner kind = a.findViewById(R.id.viewFieldListSimpleValue);
        kind.setSelection(0);  // "add a value"
        settle();
        View add = dialogView(a, "InputTextFragment");
        ((EditText) add.findViewById(R.id.dlgInputTextValue)).setText("Gold");
        add.findViewById(R.id.dlgInputTextOk).performClick();
        settle();
        // The added value goes last in the list, so choosing the last entry selects Gold. It is
        // also kept in the Kind field's params.
        kind.setSelection(kind.getCount() - 1);
        settle();

        // The link editor opens a selection list. The list is laid out by hand so its rows exist;
        // OK then stores Bob's uid as the link.
        a.findViewById(R.id.buttonFieldLinkEdit).performClick();
        View link = dialogView(a, "EditItemLinkFragment");
        link.findViewById(R.id.buttonLinkItem).performClick();
        RecyclerView choices = dialogView(a, "SelectionItemFragment").findViewById(R.id.listData);
        choices.measure(0, 0);
        choices.layout(0, 0, 600, 600);
        choices.getChildAt(1).performClick();  // Bob (after Alicia)
        settle();
        link.findViewById(R.id.buttonOk).performClick();
        settle();

        OItem saved = reload(alice);
        assertEquals("Alicia", field(saved, "Name").fieldTextValue);
        assertEquals("two\nlines", field(saved, "Notes").fieldTextAreaValue);
        assertEquals("10", field(saved, "Price").fieldNumericValue);
        assertEquals(1, field(saved, "Done").fieldCheckboxValue);
        assertEquals(4f, field(saved, "Stars").fieldRatingValue, 0f);
        // getFieldStringValue takes a separator, here null, then 2 and false, passed as they
        // stand.
        assertEquals("2020/05/17", field(saved, "Born").getFieldStringValue(null, 2, false));
        assertEquals("1999", field(saved, "Since").fieldYearValue);
        assertEquals("Gold", field(saved, "Kind").getFieldStringValue(null, 2, false));
        assertTrue(MainStatic.dbHelper.getOFieldByDatasetByName(types, "Kind").params.toString().contains("Gold"));
        assertEquals("" + bob.uid, field(saved, "Friend").fieldLinkValues);
    }

    @Test
    public void aMultiListValueIsAddedOnlyForASavedItem() throws Exception {
        ItemActivity a = open(new Intent().putExtra("item_uid", alice.uid));
        // The multi list editor adds Red through an input dialog. The first and last entries are
        // clicked, and OK stores them joined with ", ".
        a.findViewById(R.id.viewFieldListValue).performClick();
        View tags = dialogView(a, "EditItemListFragment");
        tags.findViewById(R.id.dlgEditListAdd).performClick();
        View addTag = dialogView(a, "InputTextFragment");
        ((EditText) addTag.findViewById(R.id.dlgInputTextValue)).setText("Red");
        addTag.findViewById(R.id.dlgInputTextOk).performClick();
        settle();
        ListView values = tags.findViewById(R.id.dlgEditListValues);
        values.performItemClick(null, 0, 0);
        values.performItemClick(null, values.getCount() - 1, 0);
        tags.findViewById(R.id.dlgEditListOk).performClick();
        settle();
        assertEquals("Value 1, Red", field(reload(alice), "Tags").getFieldStringValue(", ", 2, false));
        assertTrue(MainStatic.dbHelper.getOFieldByDatasetByName(types, "Tags").params.toString().contains("Red"));

        // On a new item that is not yet saved, the add button of the multi list editor is hidden.
        ItemActivity b = open(new Intent().putExtra("item_new", true));
        b.findViewById(R.id.viewFieldListValue).performClick();
        assertEquals(View.GONE, dialogView(b, "EditItemListFragment").findViewById(R.id.dlgEditListAdd).getVisibility());
    }

    @Test
    public void numbersAreShownAndReadInTheLocaleFormat() {
        // Sets French and starts the app again so the setting takes effect. The grouping character
        // is read from the JDK, so the check holds whichever character that locale uses.
        MainStatic.sharedPreferences.edit().putString("prefs_language", "language_fr").commit();
        AppTestSupport.startApp();
        char group = DecimalFormatSymbols.getInstance(Locale.FRANCE).getGroupingSeparator();
        ItemActivity a = open(new Intent().putExtra("item_uid", alice.uid));
        assertEquals("1" + group + "234,5", text(a, R.id.viewFieldNumericValue));
        // "12,75" is read with a comma as the decimal mark, so the total is 14,75. The stored
        // value uses a dot.
        input(a, R.id.viewFieldNumericValue, "12,75");
        assertEquals("14,75", text(a, R.id.viewFieldNumOpsValue));
        assertEquals("12.75", field(reload(alice), "Price").fieldNumericValue);
        // Clears the preferences so later tests start without the French setting.
        MainStatic.sharedPreferences.edit().clear().commit();
    }

    private ItemActivity open(Intent extras) {
        // Same as ItemActivityTest.open, but with this dataset's uid added to the extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemActivity.class)
                .putExtras(extras).putExtra("dataset_uid", types.uid);
        ItemActivity a = Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
        settle();
        return a;
    }
}
