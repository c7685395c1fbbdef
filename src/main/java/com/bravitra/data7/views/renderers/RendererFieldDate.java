/*
 * Edits a date field through a read-only text box that opens a DatePickerDialog when tapped. The
 * picked date, or null after the dialog's reset button, flows through setFieldValue into the
 * shared OField and the displayed text. The resulting text change then notifies the listener with
 * the field uid. myCalendar holds the current date, with null meaning none. isInitValue suppresses
 * the listener until the first value or multi-value state has been set.
 */
package com.bravitra.data7.views.renderers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class RendererFieldDate extends View {
    private static final String TAG = "RendererFieldDate";

    private View mView;
    public TextView fieldViewName;
    public AppCompatEditText fieldViewValue;
    private MyCustomObjectListener mListener;
    public String name;

    /**
     * Null means no date is set. setFieldValue(null) and the reset button clear it, and a click
     * re-creates it as today so the picker has a starting day.
     */
    private Calendar myCalendar = Calendar.getInstance();

    public Date value;
    public OField oField;

    /**
     * True from construction until the first setFieldValue or setFieldMultiValue call. The text
     * change made while loading the initial value sets this flag to false only after setText, so
     * that change does not reach the listener.
     */
    private boolean isInitValue;

    public interface MyCustomObjectListener {
        void onDataChanged(long uid, Date value);
    }

    public RendererFieldDate(Context context, ViewGroup viewGroup, OField oField) {
        super(context);
        mView = LayoutInflater.from(context).inflate(R.layout.renderer_field_date, viewGroup, false);
        viewGroup.addView(mView);

        this.oField = oField;
        this.mListener = null;

        // Get references to UI elements
        this.fieldViewName = (TextView) mView.findViewById(R.id.viewFieldDateName);
        if (!oField.isTitleDisplayed) this.fieldViewName.setVisibility(View.GONE);
        this.fieldViewValue = (AppCompatEditText) mView.findViewById(R.id.viewFieldDateValue);
        this.fieldViewValue.setHint(this.getResources().getString(R.string.renderer_empty));
        this.fieldViewValue.addTextChangedListener(this.fieldTextTextWatcher);
        this.fieldViewValue.setOnClickListener(this.fieldDateOnClickListener);

        // This runs before any value is set, so the indicator reflects only the theme preference
        // and the item lock.
        updateFieldStyle();

        this.isInitValue = true;

    }

    public void setFieldName(String name) {
        this.name = name;
        this.fieldViewName.setText(name);
    }

    public void setFieldValue(Date value) {

        this.value = value;
        // setTime is used when a calendar exists, because the previous value or a reset may have
        // left myCalendar null.
        if (value != null) {
            // calendar may have been cleared by a previous reset
            if (this.myCalendar == null) {
                this.myCalendar = Calendar.getInstance();
            }
            this.myCalendar.setTime(value);
        } else {
            this.myCalendar = null;
        }

        // update field date value
        this.oField.fieldDateValue = value;
        this.oField.isValueEmpty = this.oField.hasEmptyValue();
        this.oField.isMassEditMultiValue = false;

        // update mandatory state
        updateMandatoryState();

        // update style (theme specific)
        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValue);
        // The field text is produced by Utils.getStringFromDate in Globals.DATE_FORMAT; setting
        // the text below fires the watcher once isInitValue is false.
        String fieldValue = Utils.getStringFromDate(value, Globals.DATE_FORMAT);

        this.fieldViewValue.setText(fieldValue);

        this.isInitValue = false;
    }

    /**
     * Shows the batch multi-value text without touching oField or myCalendar. After this, later
     * text changes reach the listener.
     */
    public void setFieldMultiValue() {

        // update style (theme specific)
        this.fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValueBatchMultivalue);
        String multiValue = this.fieldViewValue.getContext().getResources().getString(R.string.m_multi_value);
        this.fieldViewValue.setText(multiValue);

        // update mandatory state
        updateMandatoryState();

        this.isInitValue = false;
    }

    public void updateFieldStyle() {
        // Any theme name other than "theme2" keeps the theme1 icon and colour set in the defaults
        // below.
        String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");

        int backroundIcon = R.drawable.ic_fieldindicator01_light;
        int backgroundColor = R.color.color_action_theme1;

        switch (theme) {
            case "theme1":
                backroundIcon = R.drawable.ic_fieldindicator01_light;
                backgroundColor = R.color.color_action_theme1;
                break;
            case "theme2":
                backroundIcon = R.drawable.ic_fieldindicator01_dark;
                backgroundColor = R.color.color_action_theme2;
                break;
        }

        // mutate() gives this view its own drawable state, so tinting it does not change other
        // views that load the same icon resource.
        Drawable indicator = ResourcesCompat.getDrawable(this.getResources(), backroundIcon, null).mutate();
        // A locked item has its tint removed, while editable items are tinted with the theme's
        // action colour.
        if (this.oField.item != null && this.oField.item.itemLock == 1) {
            DrawableCompat.setTintList(
                    DrawableCompat.wrap(indicator), null
            );
        } else {
            DrawableCompat.setTint(
                    DrawableCompat.wrap(indicator), ResourcesCompat.getColor(this.getResources(), backgroundColor, null)
            );
        }
        this.fieldViewValue.setCompoundDrawablesWithIntrinsicBounds(indicator, null, null, null);
    }

    private void updateMandatoryState() {
        if (this.oField.isMandatory) {
            if (this.oField.isValueEmpty) {
                String fieldErrorMessage = this.mView.getResources().getString(R.string.db_field_mandatory_message);
                this.fieldViewValue.setError(fieldErrorMessage);
            } else {
                this.fieldViewValue.setError(null);
            }
        }
    }

    public void setCustomObjectListener(RendererFieldDate.MyCustomObjectListener listener) {
        this.mListener = listener;
    }

    private TextWatcher fieldTextTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Reports whatever myCalendar currently holds, so a reset (myCalendar null) is sent as
            // a null date.
            if (isInitValue) return;
            if (mListener != null) {
                if (myCalendar != null) {
                    mListener.onDataChanged(oField.uid, myCalendar.getTime());
                } else {
                    mListener.onDataChanged(oField.uid, null);
                }
            }
        }
    };

    private DatePickerDialog.OnDateSetListener fieldDateOnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            // Year -1 is the marker sent by the reset button below; no real picker date has that
            // year.
            if ( year == -1 ) { // reset selected date

                setFieldValue(null);

            } else { // pick selected date

                // Midnight of the picked day, as dates read from text are, so that "is" filters
                // match. monthOfYear is 0-based, as Calendar expects.
                Calendar newCal = Calendar.getInstance();
                // clear() zeroes the time fields, so the stored value is midnight of the picked
                // day in the default time zone.
                newCal.clear();
                newCal.set(Calendar.YEAR, year);
                newCal.set(Calendar.MONTH, monthOfYear);
                newCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                setFieldValue(newCal.getTime());
            }
        }
    };

    private View.OnClickListener fieldDateOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Tapping a locked item's field does nothing, so no picker opens.
            if (oField.item != null && oField.item.itemLock == 1) return; // list is full readonly

            // If no date as been selected so far, use today
            if (myCalendar == null) {
                myCalendar = Calendar.getInstance();
            }

            // The picker opens on the current date, or on today when none is set. Theme 0 means
            // the dialog uses the default theme for this context.
            final DatePickerDialog mDatePicker = new DatePickerDialog(getContext(), 0, fieldDateOnDateSetListener,
                    myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH));
            // Passing the dialog itself as the click handler uses DatePickerDialog's own
            // positive-button handling, which delivers the chosen date to
            // fieldDateOnDateSetListener.
            mDatePicker.setButton(DatePickerDialog.BUTTON_POSITIVE, getResources().getString(R.string.field_date_action_ok), mDatePicker);
            // Add reset button (value <type int>: -1 triggers reset action into SetOnDateSetListener)
            mDatePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL, getResources().getString(R.string.field_date_action_reset), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The reset goes through the same date-set listener, using the -1 year marker
                    // instead of a separate code path.
                    fieldDateOnDateSetListener.onDateSet(mDatePicker.getDatePicker(), -1, 0, 0);
                }
            });
            mDatePicker.show();
        }
    };

}
