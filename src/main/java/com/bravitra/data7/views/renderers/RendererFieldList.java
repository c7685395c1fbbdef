/*
 * Renders a single-choice list field as an inflated layout with a name label, a text box and a
 * spinner, and keeps the field object's selected uid in step with the spinner. createSpinnerData
 * builds two parallel arrays of uids and display strings from the items array in the field's JSON
 * params. The items follow an optional "add new value" entry and a "no selection" entry. A user
 * choice reaches fieldListListener, which either opens an InputTextFragment to name a new value,
 * or writes the chosen uid into the field, refreshes the mandatory marker and notifies the
 * listener. isInitValue is set after each programmatic change so that the next selection callback
 * is ignored instead of being treated as user input, and updateFieldSettings appends a new item to
 * the same params JSON and rebuilds the spinner.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.views.fragments.InputTextFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-choice list field shown with a spinner
 */
public class RendererFieldList extends View {

    private static final String TAG              = "RendererFieldList";

    /**
     * Uid stored for the "add new value" entry; choosing it opens the input dialog instead of
     * changing the field value.
     */
    public static long LIST_SELECTION_NEW_UID    = -1;
    /**
     * Uid of the "no selection" entry; it keeps the default of 0, so a stored value of 0 maps to
     * this entry and shows as a blank text box with its hint.
     */
    public static long LIST_SELECTION_EMPTY_UID;

    /**
     * The inflated layout; it, not this View, is what gets added to the parent, so child lookups
     * and the string resources go through it.
     */
    private View mView;

    public OField oField;
    public FragmentManager fm;

    public TextView fieldViewName;
    public AppCompatEditText fieldViewValue;
    public Spinner fieldViewValueSpinner;
    public LinearLayout groupMandatory;

    public String name;

    /**
     * Parallel arrays filled by createSpinnerData: spinner position i has uid
     * fieldListValueEntries[i] and label fieldListDisplayEntries[i].
     */
    private long[] fieldListValueEntries;
    private String[] fieldListDisplayEntries;
    /**
     * True after construction and after each programmatic change, so the next selection callback
     * is swallowed; that callback clears it again.
     */
    private boolean isInitValue;
    private MyCustomObjectListener mListener;
    /**
     * Count of non-data entries at the start of the arrays: 2 when the add entry is present,
     * otherwise 1 for the no-selection entry alone.
     */
    private int sizeListExtraValues;

    /**
     * Tapping the text box opens the spinner's dropdown, so the spinner is the picker behind the
     * visible text; taps on locked items are ignored.
     */
    private View.OnClickListener fieldTextOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (oField.item != null && oField.item.itemLock == 1) { return; }
            fieldViewValueSpinner.performClick();
        }
    };

    /**
     * Set while an input dialog is being opened and cleared after Globals.ANIMATION_DELAY, so a
     * second "add new value" choice within that delay cannot open another dialog.
     */
    public boolean isFragmentOpen = false;

    private AdapterView.OnItemSelectedListener fieldListListener = new AdapterView.OnItemSelectedListener() {
        /*
        The data value need to be updated immidiately for correct validation checks.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view,
                                   int position, long arrayPosition) {

            /* this part is executed also when activity is created, so we need to exclude that action... */
            if (isInitValue) {
                isInitValue = false;
                return;
            }

            // The position indexes both parallel arrays, which were built in the same order as the
            // adapter's labels.
            int fieldListItemPosition = adapterView.getSelectedItemPosition();
            long fieldListItemValue = fieldListValueEntries[fieldListItemPosition];

            if (fieldListItemValue == LIST_SELECTION_NEW_UID) {
                /*
                The user selected "add a new value"
                Guard against opening the input dialog twice
                 */
                if (isFragmentOpen) { return; }
                isFragmentOpen = true;
                // A throwaway field that only carries the default text and the mandatory rule into
                // the dialog; inside this branch it shadows the renderer's own oField.
                OField oField = new OField();
                oField.name = "";
                // The default name counts the real items plus one. Example: with the add entry
                // present (2 extras) and 3 items, the array length is 5, so 5 - 2 + 1 gives the
                // m_value string followed by 4.
                oField.fieldTextValue = mView.getResources().getString(R.string.m_value) + " " +
                        ((fieldListValueEntries.length - sizeListExtraValues) + 1);
                oField.type = "text";
                oField.isMandatory = true;

                InputTextFragment inputTextFragment = InputTextFragment
                    .newInstance("action_item_field_list_settings_inputvalue",
                        mView.getContext().getResources().getString(R.string.edit),
                        "type_text", oField, null);
                inputTextFragment.rendererView = RendererFieldList.this;
                inputTextFragment.show(fm, "InputTextFragment");
                // avoid double tap and refresh fast
                final Handler handler = new Handler();
                // The flag is cleared on a timer, not when the dialog closes, so it only blocks
                // repeated choices within the delay.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isFragmentOpen = false;
                    }
                }, Globals.ANIMATION_DELAY);

            } else {
                /*
                The user selected a value from the dropdown list
                 */
                updateTextView(fieldListItemPosition);
                // The field is written before the listener runs so that validation sees the new
                // uid at once; emptiness is recomputed from it and any multi-value state is
                // dropped because one value was picked.
                oField.fieldListValue = fieldListItemValue;
                oField.isValueEmpty = oField.hasEmptyValue();
                oField.isMassEditMultiValue = false;
                updateMandatoryState();

                // Only real list values and the no-selection uid reach the listener here; the
                // add-new entry never does.
                if (mListener != null) { mListener.onDataChanged(oField.uid, fieldListItemValue); }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) { }
    };

    /*
    The renderer for field list
     */
    public RendererFieldList(Context context, ViewGroup parent, OField
        oField, FragmentManager fragmentManager) {
        super(context);

        // attachToRoot is false and the layout is added by hand, so the parent holds the inflated
        // layout, and this View object itself is not part of the hierarchy.
        mView = LayoutInflater.from(context)
            .inflate(R.layout.renderer_field_list, parent, false);
        parent.addView(mView);

        this.oField = oField;
        this.fm = fragmentManager;
        mListener = null;

        fieldViewName = (TextView) mView.findViewById(R.id.viewFieldListSimpleName);
            if (!oField.isTitleDisplayed) {
            fieldViewName.setVisibility(GONE);
        }

        fieldViewValue = (AppCompatEditText) mView.findViewById(R.id.viewFieldListSimpleTextValue);
        fieldViewValue.setHint(getResources().getString(R.string.renderer_empty));
        fieldViewValue.setOnClickListener(fieldTextOnClickListener);

        fieldViewValueSpinner = (Spinner) mView.findViewById(R.id.viewFieldListSimpleValue);
        fieldViewValueSpinner.setOnItemSelectedListener(fieldListListener);

        // The spinner data has to exist before setFieldValue is called, because setFieldValue
        // searches fieldListValueEntries.
        if (oField != null) { createSpinnerData(); }

        updateFieldStyle();

        /* get mandatory field. However it is empty at initialization stage! */
        groupMandatory = mView.findViewById(R.id.groupMandatoryLink);
        // The marker stays hidden until updateMandatoryState runs for a mandatory field whose
        // value is empty.
        groupMandatory.setVisibility(GONE);

        /*
        Set the standard android error icon
         */
        Drawable drawable = ContextCompat.getDrawable(getContext(),
            Resources.getSystem().getIdentifier("indicator_input_error", "drawable", "android"));
        // The platform's error indicator drawable, looked up by name in the system resources, is
        // sized to its own intrinsic bounds before it goes into the marker image.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageView mandatoryImageView = (ImageView) groupMandatory.findViewById(R.id.groupMandatoryLinkImage);
        mandatoryImageView.setImageDrawable(drawable);

        // The spinner reports its initial position once it is laid out; this flag turns that
        // report into a no-op.
        isInitValue = true;
    }

    public void setFieldName(String name){
        this.name = name;
        fieldViewName.setText(name);
    }

    /**
     * Selects the entry whose uid equals value, falling back to the no-selection entry, then
     * writes the resulting uid into oField and shows the field's formatted value.
     */
    public void setFieldValue(long value){

        int i = -1;
        // The scan has no break, so if a uid appears twice the last match wins.
        for( int x = 0; x < fieldListValueEntries.length; x++ ) {
            if (value == fieldListValueEntries[x]) {
                i = x;
            }
        }

        /*
        value not found in the list: fall back to the "no selection" entry
            -no extra value before it, so i = 0
            -"add new value" entry before it, so i = 1
         */

        if ((value != 0) && (i == -1)) {
            // An unknown non-zero uid is reset to 0 and pointed at the no-selection entry: index 0
            // when it is first, index 1 when the add entry precedes it. Example: with 2 extras and
            // value 77 not in the list, i becomes 1 and value becomes 0.
            if(sizeListExtraValues == 1){
                value = 0;
                i = 0;
            } else if(sizeListExtraValues == 2) {
                value = 0;
                i = 1;
            } else {
                value = 0;
                i = 0;
            }
        }

        fieldViewValueSpinner.setSelection(i);
        updateTextView(i);

        oField.fieldListValue = value;
        oField.isValueEmpty = oField.hasEmptyValue();
        oField.isMassEditMultiValue = false;
        updateMandatoryState();

        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValue);
        // This text replaces the label that updateTextView just wrote, using the field's own
        // formatting of the stored value.
        fieldViewValue.setText(oField.getFieldStringValue(Globals.FIELD_MULTI_DISPLAY_SEPARATOR, 2, false));

        // Set last, so any selection callback raised by setSelection above is ignored instead of
        // being handled as a user choice.
        isInitValue = true;
    }

    private void updateTextView(int pos) {
        // A blank text lets the hint show for the no-selection entry; any other entry shows its
        // label.
        if (fieldListValueEntries[pos] == LIST_SELECTION_EMPTY_UID ) {
            fieldViewValue.setText("");
        } else {
            fieldViewValue.setText(fieldListDisplayEntries[pos]);
        }
    }

    /*
    The field contains multiple values > show message
     */
    public void setFieldMultiValue() {
        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValueBatchMultivalue);
        fieldViewValue.setText(fieldViewValue.getContext().getResources().getString(R.string.m_multi_value));
        // The marker follows the isValueEmpty value last stored on the field; it is not recomputed
        // here.
        updateMandatoryState();

        // Without this, a following selection callback would replace the multi-value message with
        // an entry label.
        isInitValue = true;
    }

    public void updateFieldStyle() {

        // --- icons ---
        Drawable drawable;
        // The theme is read from shared preferences and defaults to theme1; an unknown theme gets
        // the field indicator icon with the theme1 color.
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

        // Locked items get the untinted icon; all others are tinted with the theme's action color.
        if (oField.item != null && oField.item.itemLock == 1) {
            DrawableCompat.setTintList(DrawableCompat.wrap(drawable), null);
        } else {
            DrawableCompat.setTint(
                    DrawableCompat.wrap(drawable),
                    ResourcesCompat.getColor(getResources(), colorVal, null));
        }

        fieldViewValue.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Only mandatory fields change the marker; for the others it stays hidden as the constructor
     * left it.
     */
    private void updateMandatoryState() {
        if (oField.isMandatory) {
            if (oField.isValueEmpty) {
                groupMandatory.setVisibility(VISIBLE);
            } else {
                groupMandatory.setVisibility(GONE);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * view to allow an interaction in this view to be communicated to
     * the activity and potentially other views contained in the activity.
     */
    public interface MyCustomObjectListener {
        /**
         * Sent with the field uid and the chosen entry's uid after the user picks an entry other
         * than the add entry.
         */
        void onDataChanged(long fieldUID, long value);
        /**
         * Sent with the field uid and the uid generated for a newly appended list value.
         */
        void onFieldSettingsChanged(long fieldUID, long value);
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

    /**
     * Appends {uid, name} to the items array inside oField.params, so the new value becomes part
     * of the field's settings, then rebuilds the spinner from it. A missing params path throws
     * before anything is added, and the error is swallowed.
     */
    public void updateFieldSettings(String name){
        /*
        New value was added to the field settings
         */
        try {
            JSONArray jsonarray_valuelist = oField.params.getJSONObject("params")
                .getJSONObject("list_values").getJSONArray("items");
            JSONObject newValue = new JSONObject();
            // Utils.createUUID supplies the new entry's uid; the listener receives the same uid.
            long uuid = Utils.createUUID();
            newValue.put("uid", uuid);
            newValue.put("name", name);
            jsonarray_valuelist.put(newValue);

            /* refresh */
            createSpinnerData();
            // Rebuilding replaces the adapter, so the next selection callback is ignored.
            isInitValue = true;

            /* update in overview action page */
            if (mListener != null) {
                mListener.onFieldSettingsChanged(oField.uid, uuid);
            }

        } catch (JSONException e) {
        }
    }

    /*
     * Creates the UID and displayvalues arrays for the spinner
     * */
    private void createSpinnerData() {

        try {

            // Array layout: the optional add entry, then the no-selection entry, then each item in
            // JSON order. Example: 3 items on a saved item outside mass edit give length 5, laid
            // out as [-1, 0, uid1, uid2, uid3].
            JSONArray jsonarray_valuelist = oField.params.getJSONObject("params")
                .getJSONObject("list_values").getJSONArray("items");

            boolean isFragmentAvailable = true;
            // Reset on every rebuild, so setFieldValue and the default-name count see the current
            // layout.
            sizeListExtraValues = 0;

            /*
             * Add option "Add new value" only for an existing item (needed for saving)
             * Don't add when in multiple mode
             */
            if (oField.isMassEdit) { isFragmentAvailable = false; }
            // The add entry is offered only for an existing item that is not new and not in mass
            // edit; otherwise only the no-selection entry comes before the items.
            if (oField.item == null) { isFragmentAvailable = false; }
            if (oField.item != null) {
                /* Add no option when new item is added and not yet cancelled or saved */
                 if (oField.item.isNew) { isFragmentAvailable = false; }
            }

            if (isFragmentAvailable) {
                sizeListExtraValues = sizeListExtraValues + 1;
            }
            // The no-selection entry is always counted.
            sizeListExtraValues = sizeListExtraValues + 1;

            int sizeUIDArray = sizeListExtraValues;
            if (jsonarray_valuelist != null) { sizeUIDArray = sizeUIDArray + jsonarray_valuelist.length(); }

            // Chained assignment: the locals and the fields refer to the same arrays, so filling
            // the locals fills the fields.
            long[] uidArray = fieldListValueEntries = new long[sizeUIDArray];
            String[] displayArray = fieldListDisplayEntries = new String[sizeUIDArray];

            int countArray = 0;
            if (isFragmentAvailable) {
                uidArray[countArray] = LIST_SELECTION_NEW_UID;
                displayArray[countArray] = mView.getResources().getString(R.string.field_list_add_value);
                countArray = countArray +1;
            }

            uidArray[countArray] = LIST_SELECTION_EMPTY_UID;
            displayArray[countArray] = mView.getResources().getString(R.string.field_list_no_selection);
            countArray = countArray +1;

            for (int i = 0; i < jsonarray_valuelist.length(); i++) {
                JSONObject jsonobject_row = (JSONObject) jsonarray_valuelist.get(i);
                uidArray[countArray] = jsonobject_row.getLong("uid");
                displayArray[countArray] = jsonobject_row.getString("name");
                countArray = countArray +1;
            }

        } catch (JSONException e) {
        }

        // The adapter wraps the display array, so spinner positions match the indexes of both
        // arrays.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
            android.R.layout.simple_spinner_item, fieldListDisplayEntries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        fieldViewValueSpinner.setAdapter(adapter);

    }

}
