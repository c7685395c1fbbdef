/*
 * Represents one token of a user formula and converts a formula between three forms: a stored
 * string of prefixed, comma-separated tokens, a list of OFormulaMember objects, and a readable
 * display. Parsing, with getFormulaMembersFromFormula or its name-based twin, resolves field
 * tokens against a supplied list of OField objects; serialising, with getFormulaFromFormulaMembers
 * and its twin, reverses that. getCalculatedValue parses a formula, joins the tokens into an
 * arithmetic expression and hands it to Utils.eval. getFormulaDisplay renders the same list with
 * field names and localised operator labels. The parsers set exactly one payload per member
 * (fieldValue, numericValue or operatorValue), chosen by type.
 */
package com.bravitra.data7.dao;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OFormulaMember implements Parcelable{

    /* constants
     --------------------------------------------------------------------------------------------*/
    private static final String TAG = "OFormulaMember";
    /**
     * These are the values of type, and each one selects which payload field below is meaningful.
     */
    public static final String MEMBER_TYPE_FIELD = "member_field";
    public static final String MEMBER_TYPE_NUMERIC = "member_numeric";
    public static final String MEMBER_TYPE_OPERATOR = "member_operator";

    /**
     * Raw symbols, stored after the op: prefix and pasted unchanged into the expression passed to
     * Utils.eval.
     */
    public static final String OPERATOR_PARENTHESISOPEN = "(";
    public static final String OPERATOR_PARENTHESISCLOSE = ")";
    public static final String OPERATOR_ADD = "+";
    public static final String OPERATOR_MINUS = "-";
    public static final String OPERATOR_TIMES = "*";
    public static final String OPERATOR_DIVIDEDBY = "/";
    /**
     * Equals the number of entries in getOperatorEntriesValue and in getOperatorEntriesDisplay.
     */
    public static final int OPERATOR_TOTAL = 6;
    /**
     * Index order matters. getOperatorDisplayFromValue pairs entry i here with entry i of
     * getOperatorEntriesDisplay, so both arrays must keep the same order.
     */
    public static String[] getOperatorEntriesValue() {
        return new String[] {
                OFormulaMember.OPERATOR_PARENTHESISOPEN,
                OFormulaMember.OPERATOR_PARENTHESISCLOSE,
                OFormulaMember.OPERATOR_ADD,
                OFormulaMember.OPERATOR_MINUS,
                OFormulaMember.OPERATOR_TIMES,
                OFormulaMember.OPERATOR_DIVIDEDBY
        };
    }
    public static String[] getOperatorEntriesDisplay(Context context) {
        return new String[] {
                context.getString(R.string.operator_type_parenthesisopen),
                context.getString(R.string.operator_type_parenthesisclose),
                context.getString(R.string.operator_type_add),
                context.getString(R.string.operator_type_minus),
                context.getString(R.string.operator_type_times),
                context.getString(R.string.operator_type_dividedby)
        };
    }

    /**
     * In the stored form each token is a prefix plus a value, for example uid:12,op:*, . The
     * serialisers leave a trailing comma, which String.split drops when parsing. Each prefix
     * includes its colon; the parsers cut a token at its first colon and compare the part up to
     * and including it.
     */
    public static final String FORMULA_SEPARATOR = ",";
    public static final String FORMULA_PREFIX_FIELD = "uid:";
    public static final String FORMULA_PREFIX_NUMERIC = "num:";
    public static final String FORMULA_PREFIX_OPERATOR = "op:";

    /* data
     --------------------------------------------------------------------------------------------*/
    public String type;
    public String name;
    public String info;
    public Drawable image;

    public int position;

    // TYPE_FIELD
    public OField fieldValue;
    // TYPE_NUMERIC
    public double numericValue;
    // TYPE_OPERATOR
    public String operatorValue;

    /* getters (& setters) & methods
     --------------------------------------------------------------------------------------------*/
    public static String getOperatorDisplayFromValue(String value, Context context){
        String[] valuesToMatch = getOperatorEntriesValue();
        String[] displayToValueMatched = getOperatorEntriesDisplay(context);
        String returnValue = value;
        for (int i=0; i<valuesToMatch.length; i++){
            String s = valuesToMatch[i];
            if (value.equals(s)){
                returnValue = displayToValueMatched[i];
            }
        }
        return returnValue;
    }
    /**
     * Builds a plain arithmetic string from the parsed members and evaluates it. A field token
     * adds the field's fieldNumericValue, or the literal 1.0 when oneItemOnly is true. A numeric
     * token adds the output of Utils.decimalFormatLocaleUS, and an operator token adds its symbol
     * verbatim. For example, uid:12,op:*,num:2 with oneItemOnly gives 1.0* followed by the
     * formatted 2.
     */
    public static double getCalculatedValue(String formula, ArrayList<OField> fields, boolean oneItemOnly) throws Exception{
        List<OFormulaMember> formulaMembers = getFormulaMembersFromFormula(formula, fields);
        String calculTemp = "";
        // An unparseable or unresolvable formula parses to an empty list, so it fails here with
        // the same invalid-formula message as a bad expression.
        if (formulaMembers.size()==0){
            throw new Exception(MainStatic.context.getString(R.string.edit_formula_not_valid));
        }else{
            for (int i=0; i<formulaMembers.size(); i++){
                OFormulaMember formulaMember = formulaMembers.get(i);
                switch (formulaMember.type){
                    case OFormulaMember.MEMBER_TYPE_FIELD:
                        // fieldValue cannot be null here, because the parser rejects the whole
                        // formula when a field uid is not found.
                        calculTemp += (oneItemOnly?"1.0":formulaMember.fieldValue.fieldNumericValue);
                        break;
                    case OFormulaMember.MEMBER_TYPE_NUMERIC:
                        calculTemp += Utils.decimalFormatLocaleUS(formulaMember.numericValue);
                        break;
                    case OFormulaMember.MEMBER_TYPE_OPERATOR:
                        calculTemp += formulaMember.operatorValue;
                        break;
                }
            }
        }
        // Any RuntimeException from Utils.eval is rethrown as a checked Exception carrying the
        // localised invalid-formula text, so callers handle a single failure type.
        try{
            return Utils.eval(calculTemp);
        }catch (RuntimeException e){
            throw new Exception(MainStatic.context.getString(R.string.edit_formula_not_valid));
        }
    }
    /**
     * Renders a stored formula for display. Field tokens become their name inside brackets,
     * numbers are formatted, and operators become localised labels, each followed by one space.
     * With field 12 named Price, uid:12,op:*, gives "[ Price ] " followed by the times label and a
     * space. An invalid formula parses to an empty list and so displays as an empty string.
     */
    public static String getFormulaDisplay(String formula, ArrayList<OField> fields, Context context){
        List<OFormulaMember> formulaMembers = getFormulaMembersFromFormula(formula, fields);
        String formulaBasedOnFieldName = "";
        if (formulaMembers==null){
            return "empty";
        }else try {
            // only a fully built display replaces the empty result
            String formulaTemp = "";
            for (OFormulaMember formulaMember : formulaMembers) {
                switch (formulaMember.type) {
                    case OFormulaMember.MEMBER_TYPE_FIELD:
                        formulaTemp += "[ " + formulaMember.fieldValue.name + " ] ";
                        break;
                    case OFormulaMember.MEMBER_TYPE_NUMERIC:
                        formulaTemp += Utils.decimalFormatLocaleUS(formulaMember.numericValue) + " ";
                        break;
                    case OFormulaMember.MEMBER_TYPE_OPERATOR:
                        // getOperatorDisplayFromValue throws on a null operatorValue. The catch
                        // below then makes the method return the empty string.
                        formulaTemp += OFormulaMember.getOperatorDisplayFromValue(formulaMember.operatorValue, context) + " ";
                        break;
                }
            }
            formulaBasedOnFieldName = formulaTemp;
        }catch (Exception e){
        }
        return formulaBasedOnFieldName;
    }
    /**
     * Splits the stored form on commas and cuts each token at its first colon. Every token must be
     * valid. A token without a colon, a token with an unknown prefix, or a field uid that is not a
     * number or not in fields makes the whole result an empty list, never a partial one. A null or
     * empty formula also gives an empty list. If several fields share a uid, the last one in the
     * list wins.
     */
    public static List<OFormulaMember> getFormulaMembersFromFormula(String formula, ArrayList<OField> fields){
        List<OFormulaMember> returnList = new ArrayList<>();
        if (formula != null && !formula.equals("")) {
            String[] tabFormulaMembersWithPrefix = formula.split(FORMULA_SEPARATOR);
            if (tabFormulaMembersWithPrefix != null && tabFormulaMembersWithPrefix.length != 0) {
                for (int i = 0; i < tabFormulaMembersWithPrefix.length; i++) {
                    String formulaMemberWithPrefix = tabFormulaMembersWithPrefix[i];
                    if (!formulaMemberWithPrefix.contains(":")){
                        return new ArrayList<>();
                    }else{
                        String prefixTemp = formulaMemberWithPrefix.substring(0, formulaMemberWithPrefix.indexOf(":") + 1);
                        String formulaMemberValue = formulaMemberWithPrefix.substring(formulaMemberWithPrefix.indexOf(":") + 1);
                        if (prefixTemp.equals(FORMULA_PREFIX_FIELD)) {
                            OField field = null;
                            try{
                                // A non-numeric uid throws here and is swallowed. That leaves
                                // field null, so the formula is rejected below.
                                long fieldUID = Long.parseLong(formulaMemberValue);
                                for (OField fieldTemp : fields) {
                                    if (fieldTemp.uid == fieldUID) {
                                        field = fieldTemp;
                                    }
                                }
                            }catch (Exception e){
                            }
                            if (field == null) {
                                return new ArrayList<>();
                            } else {
                                OFormulaMember formulaMember = new OFormulaMember();
                                formulaMember.type = MEMBER_TYPE_FIELD;
                                formulaMember.fieldValue = field;
                                returnList.add(formulaMember);
                            }
                        } else if (prefixTemp.equals(FORMULA_PREFIX_NUMERIC)) {
                            OFormulaMember formulaMember = new OFormulaMember();
                            formulaMember.type = MEMBER_TYPE_NUMERIC;
                            // Unlike a bad field token, a malformed number is not caught:
                            // NumberFormatException propagates out of this method.
                            formulaMember.numericValue = Double.parseDouble(formulaMemberValue);
                            returnList.add(formulaMember);
                        } else if (prefixTemp.equals(FORMULA_PREFIX_OPERATOR)) {
                            OFormulaMember formulaMember = new OFormulaMember();
                            formulaMember.type = MEMBER_TYPE_OPERATOR;
                            // The operator text is accepted as is; it is not checked against
                            // getOperatorEntriesValue.
                            formulaMember.operatorValue = formulaMemberValue;
                            returnList.add(formulaMember);
                        } else {
                            return new ArrayList<>();
                        }
                    }
                }
                return returnList;
            } else {
                return new ArrayList<>();
            }
        }else{
            return new ArrayList<>();
        }
    }
    /**
     * Inverse of getFormulaMembersFromFormula. For each member it writes the prefix plus the uid,
     * number or symbol, followed by a comma; a field with uid 12 and then the * operator give
     * uid:12,op:*, . A null or empty list gives an empty string, and a member whose type matches
     * none of the three constants is skipped.
     */
    public static String getFormulaFromFormulaMembers(List<OFormulaMember> formulaMembers){
        String formula = "";
        if (formulaMembers !=null && formulaMembers.size()!=0){
            for (OFormulaMember formulaMember:formulaMembers){
                switch (formulaMember.type){
                    case MEMBER_TYPE_FIELD:
                        formula += FORMULA_PREFIX_FIELD+formulaMember.fieldValue.uid;
                        formula += FORMULA_SEPARATOR;
                        break;
                    case MEMBER_TYPE_NUMERIC:
                        formula += FORMULA_PREFIX_NUMERIC+Utils.decimalFormatLocaleUS(formulaMember.numericValue);
                        formula += FORMULA_SEPARATOR;
                        break;
                    case MEMBER_TYPE_OPERATOR:
                        formula += FORMULA_PREFIX_OPERATOR+formulaMember.operatorValue;
                        formula += FORMULA_SEPARATOR;
                        break;
                }
            }
        }
        return formula;
    }

    /**
     * Same layout as getFormulaFromFormulaMembers, but each field token carries the field name
     * instead of its uid. It pairs with getFormulaMembersFromFormulaBasedOnName. A null list and
     * an empty list both give an empty string.
     */
    public static String getFormulaFromFormulaMembersBasedOnName(List<OFormulaMember> formulaMembers){
        String formula = "";
        if (formulaMembers == null) {
            return "";
        }else{
            for (OFormulaMember formulaMember:formulaMembers){
                switch (formulaMember.type){
                    case MEMBER_TYPE_FIELD:
                        formula += FORMULA_PREFIX_FIELD+formulaMember.fieldValue.name;
                        formula += FORMULA_SEPARATOR;
                        break;
                    case MEMBER_TYPE_NUMERIC:
                        formula += FORMULA_PREFIX_NUMERIC+Utils.decimalFormatLocaleUS(formulaMember.numericValue);
                        formula += FORMULA_SEPARATOR;
                        break;
                    case MEMBER_TYPE_OPERATOR:
                        formula += FORMULA_PREFIX_OPERATOR+formulaMember.operatorValue;
                        formula += FORMULA_SEPARATOR;
                        break;
                }
            }
        }
        return formula;
    }
    /**
     * Parses the name-based form with the same rules as getFormulaMembersFromFormula, except that
     * a field token is resolved by an exact, case-sensitive name match. An unknown name rejects
     * the whole formula, and when several fields share a name the last one wins.
     */
    public static List<OFormulaMember> getFormulaMembersFromFormulaBasedOnName(String formula, ArrayList<OField> fields){
        List<OFormulaMember> returnList = new ArrayList<>();
        if (formula != null && !formula.equals("")) {
            String[] tabFormulaMembersWithPrefix = formula.split(FORMULA_SEPARATOR);
            if (tabFormulaMembersWithPrefix != null && tabFormulaMembersWithPrefix.length != 0) {
                for (int i = 0; i < tabFormulaMembersWithPrefix.length; i++) {
                    String formulaMemberWithPrefix = tabFormulaMembersWithPrefix[i];
                    if (!formulaMemberWithPrefix.contains(":")){
                        return new ArrayList<>();
                    }else{
                        String prefixTemp = formulaMemberWithPrefix.substring(0, formulaMemberWithPrefix.indexOf(":") + 1);
                        String formulaMemberValue = formulaMemberWithPrefix.substring(formulaMemberWithPrefix.indexOf(":") + 1);
                        if (prefixTemp.equals(FORMULA_PREFIX_FIELD)) {
                            OField field = null;
                            for (OField fieldTemp : fields) {
                                if (formulaMemberValue.equals(fieldTemp.name)) {
                                    field = fieldTemp;
                                }
                            }
                            if (field == null) {
                                return new ArrayList<>();
                            } else {
                                OFormulaMember formulaMember = new OFormulaMember();
                                formulaMember.type = MEMBER_TYPE_FIELD;
                                formulaMember.fieldValue = field;
                                returnList.add(formulaMember);
                            }
                        } else if (prefixTemp.equals(FORMULA_PREFIX_NUMERIC)) {
                            OFormulaMember formulaMember = new OFormulaMember();
                            formulaMember.type = MEMBER_TYPE_NUMERIC;
                            formulaMember.numericValue = Double.parseDouble(formulaMemberValue);
                            returnList.add(formulaMember);
                        } else if (prefixTemp.equals(FORMULA_PREFIX_OPERATOR)) {
                            OFormulaMember formulaMember = new OFormulaMember();
                            formulaMember.type = MEMBER_TYPE_OPERATOR;
                            formulaMember.operatorValue = formulaMemberValue;
                            returnList.add(formulaMember);
                        } else {
                            return new ArrayList<>();
                        }
                    }
                }
                return returnList;
            } else {
                return new ArrayList<>();
            }
        }else{
            return new ArrayList<>();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /* constructor
     --------------------------------------------------------------------------------------------*/
    public OFormulaMember(){
        super();
    }

    /* implementation of interface Parcelable
     --------------------------------------------------------------------------------------------*/
    @Override
    public int describeContents() {
        return 0;
    }

    public OFormulaMember(Parcel in){
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public OFormulaMember createFromParcel(Parcel in) {
            return new OFormulaMember(in);
        }

        @Override
        public OFormulaMember[] newArray(int size) {
            return new OFormulaMember[size];
        }
    };

}
