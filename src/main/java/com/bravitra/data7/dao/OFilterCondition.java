/*
 * Represents one filter condition: a coordinator that joins it to the previous condition, a field
 * whose current value is the comparison value, and an operator. The two getCoordinatorEntries
 * methods return stored values and display labels at matching indexes for a picker.
 * getFilterConditionDisplay turns a condition into readable text. The condition moves between
 * components as a Parcelable, together with its nested field and operator.
 */
package com.bravitra.data7.dao;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bravitra.data7.R;
import com.bravitra.data7.utils.Globals;

public class OFilterCondition implements Parcelable {

    public static final String OPERATOR_COORDINATOR_AND = "and";
    public static final String OPERATOR_COORDINATOR_OR = "or";
    /**
     * Length of both coordinator arrays; in each of them index 0 is and and index 1 is or.
     */
    public static final int OPERATOR_COORDINATOR_TOTAL = 2;

    public String coordinator; //OPERATOR_COORDINATOR_*
    public long uid;
    public OField field;
    public OFilterConditionOperator operator;

    public OFilterCondition() {
        super();
    }

    public static String[] getCoordinatorEntriesValue() {
        String[] coordinator = new String[OPERATOR_COORDINATOR_TOTAL];
        coordinator[0] = OPERATOR_COORDINATOR_AND;
        coordinator[1] = OPERATOR_COORDINATOR_OR;
        return coordinator;
    }
    
    public static String[] getCoordinatorEntriesDisplay(Context context) {
        String[] coordinator = new String[OPERATOR_COORDINATOR_TOTAL];
        coordinator[0] = context.getString(R.string.m_and);
        coordinator[1] = context.getString(R.string.m_or);
        return coordinator;
    }
    
    /**
     * Returns an empty string for a null condition or one missing its field or operator. Otherwise
     * the text is built as coordinator label, field name, then operator text and quoted value:
     * coordinator and, field Price, operator > and value 10 give the m_and string followed by
     * Price > "10".
     */
    public static String getFilterConditionDisplay(Context context, OFilterCondition filterCondition) {
        String fieldStringValue = null;
        String filterConditionDisplay = "";

        if (filterCondition != null) {
            if (filterCondition.field != null && filterCondition.operator != null) {
                //coordinator
                switch (filterCondition.coordinator) {
                    case OPERATOR_COORDINATOR_OR:
                        filterConditionDisplay += context.getString(R.string.m_or) + " ";
                        break;
                    case OPERATOR_COORDINATOR_AND:
                        filterConditionDisplay += context.getString(R.string.m_and) + " ";
                        break;
                }
                //field
                filterConditionDisplay += filterCondition.field.name;
                //operator
                switch (filterCondition.operator.type) {
                    // empty and not_empty ignore the field's value and add only their label.
                    case "empty":
                        filterConditionDisplay += " " + context.getString(R.string.filter_operator_empty);
                        break;
                    case "not_empty":
                        filterConditionDisplay += " " + context.getString(R.string.filter_operator_notempty);
                        break;
                    default:
                        fieldStringValue = filterCondition.field.getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, 0, false);
                        // With a value, like and not_like use their localized labels, and any
                        // other operator prints its raw type, such as >=.
                        if (!fieldStringValue.equals("")) {
                            switch (filterCondition.operator.type) {
                                case "like":
                                    filterConditionDisplay += " " + context.getString(R.string.filter_operator_like);
                                    break;
                                case "not_like":
                                    filterConditionDisplay += " " + context.getString(R.string.filter_operator_not_like);
                                    break;
                                default:
                                    filterConditionDisplay += " " + filterCondition.operator.type;
                                    break;
                            }
                            
                            filterConditionDisplay += " " + "\"" + fieldStringValue + "\"";
                            
                        } else {
                            // Without a value, = and like read as empty, != and not_like read as
                            // not empty, and any other operator adds nothing, leaving just the
                            // coordinator and field name.
                            switch (filterCondition.operator.type) {
                                case "=":
                                case "like":
                                    filterConditionDisplay += " " + context.getString(R.string.filter_operator_empty);
                                    break;
                                case "!=":
                                case "not_like":
                                    filterConditionDisplay += " " + context.getString(R.string.filter_operator_notempty);
                                    break;
                            }
                        }
                        break;
                }
            }
        }
        
        return filterConditionDisplay;
    }

    @Override
    public String toString() {
        // Guards only the field; otherwise the text lists coordinator, field name, operator type
        // and the field's value.
        if (field == null) {
            return getClass().getSimpleName() + " Field is null!!";
        }
        return getClass().getSimpleName() + "(" +
                this.coordinator + " " +
                field.name + " " +
                operator.type + " " +
                field.getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, 0, false) +
                ")";
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getCoordinator() {
        return coordinator;
    }

    public void setCoordinator(String coordinator) {
        this.coordinator = coordinator;
    }

    public OField getField() {
        return field;
    }

    public void setField(OField field) {
        this.field = field;
    }

    public OFilterConditionOperator getOperator() {
        return operator;
    }

    public void setOperator(OFilterConditionOperator operator) {
        this.operator = operator;
    }

    public OFilterCondition(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator CREATOR = new Creator() {
        public OFilterCondition createFromParcel(Parcel source) {
            return new OFilterCondition(source);
        }

        public OFilterCondition[] newArray(int size) {
            return new OFilterCondition[size];
        }
    };

    /**
     * Reads uid, coordinator, field and operator in writeToParcel order; the nested objects are
     * rebuilt with their own class loaders.
     */
    private void readFromParcel(Parcel in) {
        uid = in.readLong();
        coordinator = in.readString();
        field = in.readParcelable(OField.class.getClassLoader());
        operator = in.readParcelable(OFilterConditionOperator.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeString(coordinator);
        dest.writeParcelable(field, flags);
        dest.writeParcelable(operator, flags);
    }
    
}
