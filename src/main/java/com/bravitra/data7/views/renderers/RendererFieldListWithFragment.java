/*
 * Renders a list field as a text box whose tap opens an EditItemListFragment for the field instead
 * of an inline picker. The shown value is a string stored in the field's fieldListValues and
 * displayed through the field's own formatting. A TextWatcher reports text changes to the
 * registered listener, except while isInitValue is true, which covers only the first value written
 * after construction. updateFieldSettings appends a new {uid, name} item to the field's JSON
 * params and notifies the listener, and openInputFragment opens an InputTextFragment for naming
 * such a value. Both dialogs check one shared isFragmentOpen flag, so opening either blocks both
 * for a short delay.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.views.fragments.EditItemListFragment;
import com.bravitra.data7.views.fragments.InputTextFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list text field with a "edit" fragment
 * User can add values into the list, to be selected in a dropdownlistfield
 */
public class RendererFieldListWithFragment extends View {

    private static final String TAG         = "RendererFieldListWF";

    private View mView;

    public OField oField;
    public FragmentManager fm;

    public TextView fieldViewName;
    public AppCompatEditText fieldViewValue;

    /**
     * The last value given to setFieldValue; the watcher sends this string, not the text in the
     * box.
     */
    public String value;
    public String name;
    /**
     * True from construction until the first setFieldValue or setFieldMultiValue call, so the text
     * set by that first call is not reported.
     */
    private boolean isInitValue;
    private MyCustomObjectListener mListener;

    /**
     * Locked items ignore taps; otherwise the edit dialog for the whole field opens, guarded by
     * isFragmentOpen against repeated taps.
     */
    private View.OnClickListener fieldTextOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (oField.item != null && oField.item.itemLock == 1) { return; }

            // avoid double tap and refresh fast
            if (isFragmentOpen) { return; }
            isFragmentOpen = true;

            EditItemListFragment editItemListFragment = EditItemListFragment.newInstance(oField);
            editItemListFragment.renderer = RendererFieldListWithFragment.this;
            editItemListFragment.show(fm, "EditItemListFragment");

            // avoid double tap and refresh fast
            final Handler handler = new Handler();
            // The flag is cleared after Globals.ANIMATION_DELAY, not when the dialog closes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isFragmentOpen = false;
                }
            }, Globals.ANIMATION_DELAY);


        }
    };

    /**
     * Shared by the click listener and openInputFragment.
     */
    public boolean isFragmentOpen = false;

    private TextWatcher fieldTextTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {

            if(isInitValue){ return; }

            // Fires for any text change after the first value, including later setFieldValue
            // calls, and sends the stored value string with the field uid.
            if (mListener != null) { mListener.onDataChanged(oField.uid,value); }

        }
    };

    /*
    The renderer for field list
     */
    public RendererFieldListWithFragment(Context context, ViewGroup parent, OField
        oField, FragmentManager fragmentManager) {
        super(context);

        // attachToRoot is false and the layout is added by hand, so the parent holds the inflated
        // layout, not this View.
        mView = LayoutInflater.from(context)
            .inflate(R.layout.renderer_field_list_with_fragment, parent, false);
        parent.addView(mView);

        this.oField = oField;
        this.fm = fragmentManager;
        mListener = null;

        fieldViewName = (TextView) mView.findViewById(R.id.viewFieldListName);
        if (!oField.isTitleDisplayed) {
            fieldViewName.setVisibility(GONE);
        }

        fieldViewValue = (AppCompatEditText) mView.findViewById(R.id.viewFieldListValue);
        fieldViewValue.setHint(getResources().getString(R.string.renderer_empty));
        fieldViewValue.addTextChangedListener(fieldTextTextWatcher);
        fieldViewValue.setOnClickListener(fieldTextOnClickListener);

        updateFieldStyle();

        // Keeps the watcher silent for the text set by the first setFieldValue or
        // setFieldMultiValue call.
        isInitValue = true;
    }

    public void setFieldName(String name){
        this.name = name;
        fieldViewName.setText(name);
    }

    /**
     * The value is stored on this renderer and on oField before the text changes, so the watcher
     * callback and the mandatory check both see the new value.
     */
    public void setFieldValue(String value){
        this.value = value;
        oField.fieldListValues = value;
        oField.isValueEmpty = oField.hasEmptyValue();
        oField.isMassEditMultiValue = false;
        updateMandatoryState();

        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValue);
        fieldViewValue.setText(oField.getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, 2,false));

        // Cleared after setText, so the first call is silent and every later call notifies the
        // listener through the watcher.
        isInitValue = false;
    }

    /*
    The field contains multiple values > show message
     */
    public void setFieldMultiValue() {
        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValueBatchMultivalue);
        fieldViewValue.setText(fieldViewValue.getContext().getResources().getString(R.string.m_multi_value));
        // The mandatory state is checked against the field's stored value, not against the
        // multi-value message.
        updateMandatoryState();

        isInitValue = false;
    }

    public void updateFieldStyle() {

        // --- icons ---
        Drawable drawable;
        // Same theme logic as the spinner renderer: the theme comes from preferences and defaults
        // to theme1, an unknown theme gets the field indicator with the theme1 color, and locked
        // items stay untinted.
        String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        int colorVal = R.color.color_action_theme1;
        switch (theme) {
            case "theme1":
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_spinnerindicator01_light, null);
                break;
            case "theme2":
                colorVal = R.color.color_action_theme2;
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_spinnerindicator01_dark, null);
                break;
            default:
                drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_fieldindicator01_light, null);
                break;
        }

        if (oField.item != null && oField.item.itemLock == 1) {
            DrawableCompat.setTintList(DrawableCompat.wrap(drawable), null);
        } else {
            DrawableCompat.setTint(
                    DrawableCompat.wrap(drawable),
                    ResourcesCompat.getColor(getResources(), colorVal, null));
        }

        fieldViewValue.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    private void updateMandatoryState() {
        if (oField.isMandatory) {
            // Uses the EditText's own error display; fields that are not mandatory neither get nor
            // lose an error here.
            if (oField.hasEmptyValue()) {
                fieldViewValue.setError(mView.getResources().getString(R.string.db_field_mandatory_message));
            } else {
                fieldViewValue.setError(null);
            }
        }
    }

    /**
     * Opens a text dialog prefilled with value for naming a new list entry; it returns at once if
     * a dialog of this renderer was opened within the delay.
     */
    public void openInputFragment(String value) {
        /*
        The user selected "add a new value"
        Guard against opening the input dialog twice
         */
        if (isFragmentOpen) { return; }
        isFragmentOpen = true;
        // A throwaway field that carries the prefilled text and the mandatory rule into the
        // dialog; it shadows this renderer's oField.
        OField oField = new OField();
        oField.name = "";
        oField.fieldTextValue = value;
        oField.type = "text";
        oField.isMandatory = true;

        InputTextFragment inputTextFragment = InputTextFragment
            .newInstance("action_item_field_listmulti_settings_inputvalue",
                mView.getContext().getResources().getString(R.string.edit),
                "type_text", oField, null);
        inputTextFragment.rendererView = RendererFieldListWithFragment.this;
        inputTextFragment.show(fm, "InputTextFragment");
        // avoid double tap and refresh fast
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isFragmentOpen = false;
            }
        }, Globals.ANIMATION_DELAY);

    }


    /**
     * This interface must be implemented by activities that contain this
     * view to allow an interaction in this view to be communicated to
     * the activity and potentially other views contained in the activity.
     */
    public interface MyCustomObjectListener {
        /**
         * Sent by the watcher with the field uid and the stored value string.
         */
        void onDataChanged(long fieldUID, String value);
        /**
         * Sent after a new item has been appended to the field's params.
         */
        void onFieldSettingsChanged(long fieldUID);
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }


    /**
     * Appends {uid, name} with a fresh uid to the params items array; nothing is redrawn here, and
     * a missing params path throws before anything is added, with the error swallowed.
     */
    public void updateFieldSettings(String name){
        /*
        New value was added to the field settings
         */
        try {
            JSONArray jsonarray_valuelist = oField.params.getJSONObject("params")
                .getJSONObject("list_values").getJSONArray("items");
            JSONObject newValue = new JSONObject();
            long uuid = Utils.createUUID();
            newValue.put("uid", uuid);
            newValue.put("name", name);
            jsonarray_valuelist.put(newValue);

            /* update in overview action page */
            if (mListener != null) {
                mListener.onFieldSettingsChanged(oField.uid);
            }

        } catch (JSONException e) {
        }
    }

}
