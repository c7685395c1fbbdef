/*
 * Checks the filter rules without any database. Each test builds condition fields and value fields
 * by hand, and match wraps the condition in an OFilterCondition with an operator type string. It
 * then asks OField.filterFieldValue whether the value passes. The last test joins several
 * conditions on one item through OItem.isFilteredByFilterConditions, where each condition's uid
 * picks the item's field. The helpers at the end set only the value member that matches the given
 * type, so the type decides which member the rules must read.
 */
package com.bravitra.data7.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravitra.data7.AppTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The filter rules: OField.filterFieldValue per field type, OItem.isFilteredByFilterConditions for AND/OR. */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    /**
     * The helper startApp returns is not used here; isFilteredByFilterConditions is given the
     * application as its context.
     */
    @Before
    public void setUp() {
        AppTestSupport.startApp();
    }

    @Test
    public void textAndTextAreaMatchOnContainedWordsIgnoringCase() {
        // text and textarea keep their values in different members, so the loop shows that each
        // type reads its own member.
        for (String type : Arrays.asList("text", "textarea")) {
            // An upper-case "UN" finds "Dune", so the containment test ignores case.
            OField condition = text(type, "UN");
            assertTrue(type, match(condition, "like", text(type, "Dune")));
            assertFalse(type, match(condition, "like", text(type, "Emma")));
            // An item with no text passes neither like nor not_like.
            assertFalse(type, match(condition, "like", text(type, null)));
            assertTrue(type, match(condition, "not_like", text(type, "Emma")));
            assertFalse(type, match(condition, "not_like", text(type, "dune")));
            assertFalse(type, match(condition, "not_like", text(type, null)));
            // an empty condition value: "like" keeps the empty items, "not_like" the others
            assertTrue(type, match(text(type, ""), "like", text(type, null)));
            assertFalse(type, match(text(type, ""), "like", text(type, "Dune")));
            // A null condition value acts as an empty one: not_like keeps the non-empty "Dune".
            assertTrue(type, match(text(type, null), "not_like", text(type, "Dune")));
            // An empty item is not kept by not_like against an empty condition.
            assertFalse(type, match(text(type, ""), "not_like", text(type, "")));
            // operators the type does not offer match nothing
            assertFalse(type, match(condition, "=", text(type, "UN")));
        }
    }

    @Test
    public void numbersYearsRatingsAndFormulasCompareTheItemValueToTheCondition() throws Exception {
        // matching tries the item values 5, 10 and 20 against a condition of 10, for each type
        // that holds a number.
        for (String type : Arrays.asList("numeric", "year", "rating", "numops")) {
            assertEquals(type, "10", matching(type, "="));
            assertEquals(type, "5 20", matching(type, "!="));
            // ">" keeps 20, so the item value is compared as being greater than the condition, not
            // the other way round.
            assertEquals(type, "20", matching(type, ">"));
            assertEquals(type, "5", matching(type, "<"));
            // like is not offered for these types, so nothing is kept.
            assertEquals(type, "", matching(type, "like"));
        }
        // no value or no number: the item is left out, whatever the operator
        assertFalse(match(number("numeric", "10"), "!=", number("numeric", null)));
        // "soon" is not a number, so even != drops the item.
        assertFalse(match(number("year", "1965"), "!=", number("year", "soon")));

        // a formula is worked out from the item's other fields: Pages * 2
        OItem item = new OItem();
        // pages has uid 3, the field the formula token "uid:3" reads.
        OField pages = number("numeric", "6");
        pages.uid = 3;
        // The formula field has no stored value; the JSON params carry the formula, and item links
        // it back to the other fields.
        OField doubled = number("numops", null);
        doubled.params = new JSONObject("{\"params\":{\"numops_values\":{\"formula\":\"uid:3,op:*,num:2,\"}}}");
        doubled.item = item;
        item.oFields = new ArrayList<>(Arrays.asList(pages, doubled));
        // 6 * 2 = 12 > 10 passes. A null value would have been dropped, so the computed value is
        // what gets compared.
        assertTrue(match(number("numops", "10"), ">", doubled));
        // 12 != 12 fails.
        assertFalse(match(number("numops", "12"), "!=", doubled));
    }

    @Test
    public void datesCompareByTheirInstant() {
        // A fixed instant in milliseconds.
        Date day = new Date(1_700_000_000_000L);
        OField condition = date(day);
        assertTrue(match(condition, "=", date(new Date(day.getTime()))));
        // One second later is not "=", so dates match to the millisecond, not by day.
        assertFalse(match(condition, "=", date(new Date(day.getTime() + 1000))));
        // A day later passes ">": the item date is after the condition.
        assertTrue(match(condition, ">", date(new Date(day.getTime() + 86_400_000L))));
        assertFalse(match(condition, ">", date(new Date(day.getTime() - 86_400_000L))));
        assertTrue(match(condition, "<", date(new Date(day.getTime() - 86_400_000L))));
        // A missing date passes != but neither > nor <.
        assertTrue(match(condition, "!=", date(null)));
        assertFalse(match(condition, ">", date(null)));
        assertFalse(match(condition, "<", date(null)));
        // Two missing dates are equal.
        assertTrue(match(date(null), "=", date(null)));
        // A missing condition date with > keeps nothing.
        assertFalse(match(date(null), ">", date(day)));
    }

    @Test
    public void checkboxesAndListsCompareForEquality() {
        assertTrue(match(checkbox(1), "=", checkbox(1)));
        assertFalse(match(checkbox(1), "=", checkbox(0)));
        assertTrue(match(checkbox(1), "!=", checkbox(-1)));
        assertTrue(match(checkbox(0), "=", checkbox(-1)));    // -1 counts as unchecked
        assertTrue(match(checkbox(-1), "=", checkbox(0)));
        // > is not offered for checkboxes.
        assertFalse(match(checkbox(1), ">", checkbox(0)));

        // Lists compare their fieldListValue numbers.
        OField list = field("list");
        list.fieldListValue = 7;
        OField seven = field("list"), eight = field("list");
        seven.fieldListValue = 7;
        eight.fieldListValue = 8;
        assertTrue(match(list, "=", seven));
        assertFalse(match(list, "=", eight));
        assertTrue(match(list, "!=", eight));
        assertFalse(match(list, "like", seven));
    }

    @Test
    public void multiValuesLinksAndAutoLinksMatchWhateverTheOrderOfTheValues() {
        for (String type : Arrays.asList("list_multi", "link", "autolink")) {
            // Values are separated by "§"; the item must hold every condition value, in any order.
            OField condition = multi(type, "b§a");
            assertTrue(type, match(condition, "like", multi(type, "c§b§a")));
            // "a§c" lacks "b", so like fails and not_like passes.
            assertFalse(type, match(condition, "like", multi(type, "a§c")));
            assertFalse(type, match(condition, "like", multi(type, null)));
            assertTrue(type, match(condition, "not_like", multi(type, "a§c")));
            // "a§b" holds both, so not_like fails.
            assertFalse(type, match(condition, "not_like", multi(type, "a§b")));
            // A null condition with like keeps only items with no values.
            assertTrue(type, match(multi(type, null), "like", multi(type, "")));
            assertFalse(type, match(multi(type, null), "like", multi(type, "a")));
            assertTrue(type, match(multi(type, ""), "not_like", multi(type, "a")));
            assertFalse(type, match(condition, "=", multi(type, "a§b")));
        }
    }

    @Test
    public void imagesAreFilteredOnPresence() {
        // The condition's own value is never set; only whether the item has an image counts.
        OField condition = field("image_uri");
        OField with = field("image_uri"), without = field("image_uri"), blank = field("image_uri");
        with.fieldImageUriValue = "i1.jpg";
        blank.fieldImageUriValue = "";
        assertTrue(match(condition, "empty", without));
        // An empty string counts as no image, as null does.
        assertTrue(match(condition, "empty", blank));
        assertFalse(match(condition, "empty", with));
        assertTrue(match(condition, "not_empty", with));
        assertFalse(match(condition, "not_empty", without));
        // like is not offered for images.
        assertFalse(match(condition, "like", with));
    }

    @Test
    public void conditionsJoinFromLeftToRightWithAndOr() {
        // The item's fields have uids 1 and 2, which the keyed conditions below use to pick them.
        OField name = text("text", "Dune");
        name.uid = 1;
        OField pages = number("numeric", "412");
        pages.uid = 2;
        OItem item = new OItem();
        item.oFields = new ArrayList<>(Arrays.asList(name, pages));

        // Only the coordinator is set here; match uses "and" too.
        OFilterCondition nameHasUn = condition("and", keyed(text("text", "un"), 1), "like");
        OFilterCondition nameHasEm = condition("and", keyed(text("text", "em"), 1), "like");
        OFilterCondition over300 = condition("and", keyed(number("numeric", "300"), 2), ">");
        OFilterCondition orOver300 = condition("or", keyed(number("numeric", "300"), 2), ">");
        OFilterCondition orUnder100 = condition("or", keyed(number("numeric", "100"), 2), "<");

        // "Dune" contains "un" and 412 > 300.
        assertTrue(filtered(item, nameHasUn, over300));
        assertFalse(filtered(item, nameHasEm, over300));
        // em is false, but OR with 412 > 300 makes it true.
        assertTrue(filtered(item, nameHasEm, orOver300));
        assertFalse(filtered(item, nameHasEm, orUnder100));
        // un true AND em false gives false, then OR with 412 > 300 gives true.
        assertTrue(filtered(item, nameHasUn, nameHasEm, orOver300));   // (un AND em) OR >300
        // em false OR 412 > 300 gives true, then AND em false gives false.
        assertFalse(filtered(item, nameHasEm, orOver300, nameHasEm));  // (em OR >300) AND em
        // With no conditions, the item is kept.
        assertTrue(filtered(item));
        // a condition on a field the item does not have, or of another type, keeps nothing
        assertFalse(filtered(item, nameHasUn, condition("or", keyed(text("text", "un"), 9), "like")));
        // uid 1 is a text field, so a textarea condition on it fails.
        assertFalse(filtered(item, condition("and", keyed(text("textarea", "un"), 1), "like")));
    }

    // ---- helpers

    private static boolean match(OField conditionField, String operator, OField value) {
        // Each single-value check gets the "and" coordinator.
        return OField.filterFieldValue(condition("and", conditionField, operator), value);
    }

    private static boolean filtered(OItem item, OFilterCondition... conditions) {
        // The conditions are copied into an ArrayList, the type the method takes.
        return item.isFilteredByFilterConditions(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(conditions)));
    }

    /** The values among 5, 10 and 20 that the operator keeps against a condition of 10. */
    private static String matching(String type, String operator) {
        // Kept values are joined with single spaces, e.g. "5 20" for != against 10.
        StringBuilder kept = new StringBuilder();
        for (String v : Arrays.asList("5", "10", "20")) {
            if (match(number(type, "10"), operator, number(type, v))) kept.append(kept.length() > 0 ? " " : "").append(v);
        }
        return kept.toString();
    }

    private static OFilterCondition condition(String coordinator, OField field, String operatorType) {
        OFilterCondition c = new OFilterCondition();
        c.coordinator = coordinator;
        c.field = field;
        c.operator = new OFilterConditionOperator();
        c.operator.type = operatorType;
        return c;
    }

    /**
     * The name is set to the type, so every field built here has a non-null name.
     */
    private static OField field(String type) {
        OField f = new OField();
        f.type = type;
        f.name = type;
        return f;
    }

    /**
     * Sets the uid on the given field and returns that same object.
     */
    private static OField keyed(OField f, long uid) {
        f.uid = uid;
        return f;
    }

    /**
     * Any type other than "text" is stored as textarea.
     */
    private static OField text(String type, String value) {
        OField f = field(type);
        if (type.equals("text")) f.fieldTextValue = value;
        else f.fieldTextAreaValue = value;
        return f;
    }

    private static OField number(String type, String value) {
        OField f = field(type);
        switch (type) {
            case "numeric": f.fieldNumericValue = value; break;
            case "year": f.fieldYearValue = value; break;
            // A rating must parse as a float, so null cannot be given for one:
            // Float.parseFloat(null) throws.
            case "rating": f.fieldRatingValue = Float.parseFloat(value); break;
            // An unknown type leaves every value member unset.
            case "numops": f.fieldNumOpsValue = value; break;
        }
        return f;
    }

    private static OField date(Date value) {
        OField f = field("date");
        f.fieldDateValue = value;
        return f;
    }

    private static OField checkbox(int value) {
        OField f = field("checkbox");
        f.fieldCheckboxValue = value;
        return f;
    }

    /**
     * Any type other than list_multi and link is stored as autolink.
     */
    private static OField multi(String type, String values) {
        OField f = field(type);
        if (type.equals("list_multi")) f.fieldListValues = values;
        else if (type.equals("link")) f.fieldLinkValues = values;
        else f.fieldAutoLinkValues = values;
        return f;
    }
}
