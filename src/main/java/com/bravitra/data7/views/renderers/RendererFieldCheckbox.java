/*
 * Renders a field holding a 0/1 value as a checkbox with a caption underneath it. The caption
 * shows the "on" or "off" text from the field's JSON params and fades in on each change. A user
 * click writes the new value into the shared OField and refreshes the mandatory-error state. It
 * then reports the field uid and value to the registered listener. When the field's item is
 * locked, the box is made non-clickable and tinted with the theme's locked colour.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.CompoundButtonCompat;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;

import org.json.JSONException;
import org.json.JSONObject;

public class RendererFieldCheckbox extends View {
    private static final String TAG = "RendererFieldCheckbox";

    private View mView;
    private MyCustomObjectListener mListener;

    public TextView fieldViewName;
    public AppCompatCheckBox fieldViewValue;
    public AppCompatTextView fieldViewInfo;
    public String name;

    public OField oField;
    /**
     * These texts come from params.checkbox_values keys "1" and "0". If a key is missing, the
     * exception is swallowed and the text stays null, so the caption shows nothing. If only "0" is
     * missing, valueOn is still set.
     */
    private String valueOn;
    private String valueOff;

    /**
     * A single fade-in animation is reused for every value change; its duration is overridden with
     * Globals.ANIMATION_DELAY.
     */
    private final Animation slide01;

    public RendererFieldCheckbox(Context context, ViewGroup viewGroup, OField oField) {
        super(context);
        mView = LayoutInflater.from(context).inflate(R.layout.renderer_field_checkbox, viewGroup, false);
        viewGroup.addView(mView);

        this.mListener = null;

        // Get references to UI elements
        this.fieldViewName = (TextView) mView.findViewById(R.id.viewFieldCheckBoxName);
        if (!oField.isTitleDisplayed) this.fieldViewName.setVisibility(View.GONE);
        this.fieldViewValue = (AppCompatCheckBox) mView.findViewById(R.id.viewFieldCheckBoxValue);
        this.fieldViewValue.setOnClickListener(this.fieldCheckBoxClickListener);
        this.fieldViewInfo = (AppCompatTextView) mView.findViewById(R.id.fieldViewCheckBoxInfo);

        // handle slide animation
        this.slide01 = AnimationUtils.loadAnimation(mView.getContext(), R.anim.fade_in);
        this.slide01.setDuration(Globals.ANIMATION_DELAY);

        // start UI initialization
        setField(oField);
        // setField must run first, because updateFieldStyle returns early while oField is still
        // null.
        updateFieldStyle();
    }

    private void setField(OField oField) {

        this.oField = oField;

        // extract value on / off from params json object
        try {
            JSONObject jsonObjectCheckboxValues = this.oField.params.getJSONObject("params").getJSONObject("checkbox_values");
            this.valueOn = jsonObjectCheckboxValues.getString("1");
            this.valueOff = jsonObjectCheckboxValues.getString("0");
        } catch (JSONException ignored) {
        }
    }

    public void setFieldName(String name) {
        this.name = name;
        this.fieldViewName.setText(name);
    }

    /**
     * Expects 1 for checked; any other number is treated as unchecked. The value is written into
     * the OField before the mandatory check reads isValueEmpty.
     */
    public void setFieldValue(int value) {

        // update field checkbox value
        this.oField.fieldCheckboxValue = value;
        this.oField.isValueEmpty = this.oField.hasEmptyValue();
        // Setting a concrete value clears the batch "multiple values" marker on the field.
        this.oField.isMassEditMultiValue = false;

        // update mandatory state
        updateMandatoryState();

        // update info message
        if (value == 1) {
            this.fieldViewValue.setChecked(true);
            this.fieldViewInfo.setText(this.valueOn);
            this.fieldViewInfo.startAnimation(this.slide01);
        } else {
            this.fieldViewValue.setChecked(false);
            this.fieldViewInfo.setText(this.valueOff);
            this.fieldViewInfo.startAnimation(this.slide01);
        }

        // update style (theme specific)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValueWithoutTextInput);
        else {
            fieldViewValue.setTextAppearance(R.style.rendererValueWithoutTextInput);
        }

    }

    /**
     * Used when several records are edited together and their values differ. The box is shown
     * unchecked, the caption shows the multi-value text in the batch style, and oField itself is
     * left unchanged.
     */
    public void setFieldMultiValue() {

        // update field checkbox value
        this.fieldViewValue.setChecked(false);

        // update info message
        this.fieldViewInfo.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValueBatchMultivalueWithoutTextInput);
        String multiValue = this.fieldViewInfo.getContext().getResources().getString(R.string.m_multi_value);
        this.fieldViewInfo.setText(multiValue);

        // update mandatory state
        updateMandatoryState();

    }

    /**
     * Builds a two-state tint list in which the first matching state wins. A minus sign before
     * state_checked means the state is absent, so the unchecked colour applies whenever the box is
     * not checked.
     */
    public static void setAppCompatCheckBoxColors(AppCompatCheckBox checkbox, int uncheckedColor, int checkedColor) {
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // Unchecked state
                        new int[]{android.R.attr.state_checked}   // Checked state
                },
                new int[]{
                        uncheckedColor,  // Unchecked color
                        checkedColor     // Checked color
                }
        );
        CompoundButtonCompat.setButtonTintList(checkbox, colorStateList);
    }

    public void updateFieldStyle() {

        if (this.oField == null) return;

        // An item lock of 1 makes the checkbox unclickable, so the click listener cannot fire. In
        // both branches the same resolved colour is used for the checked and unchecked states.
        if (this.oField.item != null && this.oField.item.itemLock == 1) { // list is full readonly

            fieldViewValue.setClickable(false);

            TypedValue typedValue = new TypedValue();
            this.fieldViewValue.getContext().getTheme().resolveAttribute(R.attr.color_locked_checkbox, typedValue, true);

            RendererFieldCheckbox.setAppCompatCheckBoxColors(this.fieldViewValue, typedValue.data, typedValue.data);

        } else {

            fieldViewValue.setClickable(true);

            TypedValue typedValue = new TypedValue();
            this.fieldViewValue.getContext().getTheme().resolveAttribute(R.attr.color_action_cb, typedValue, true);

            RendererFieldCheckbox.setAppCompatCheckBoxColors(this.fieldViewValue, typedValue.data, typedValue.data);

        }

    }

    /**
     * Only mandatory fields are touched. For other fields any previously set error is left as it
     * is.
     */
    private void updateMandatoryState() {
        if (this.oField.isMandatory) {
            if (this.oField.isValueEmpty) {
                String fieldErrorMessage = mView.getResources().getString(R.string.db_field_mandatory_message);
                this.fieldViewInfo.setError(fieldErrorMessage);
            } else {
                this.fieldViewInfo.setError(null);
            }
        }
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

    public interface MyCustomObjectListener {
        void onDataChanged(long uid, int fieldCheckboxValue);
    }

    /**
     * By the time this runs the CompoundButton has already toggled its checked state, so
     * isChecked() gives the new value. setFieldValue then rewrites the model before the listener
     * is told.
     */
    private View.OnClickListener fieldCheckBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int fieldCheckboxValue = ((CheckBox) view).isChecked() ? 1 : 0;
            setFieldValue(fieldCheckboxValue);
            if (mListener != null) {
                mListener.onDataChanged(oField.uid, fieldCheckboxValue);
            }
        }
    };

}
