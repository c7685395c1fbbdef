/*
 * Dialog for defining one dataset field: its name, a type picked from a fixed horizontal list, and
 * type-specific settings kept as JSON. The OField arrives as a Parcelable argument, and onCreate
 * copies its name, type and params into local fields. The views and the per-type settings dialogs
 * edit those locals. After every change, updateOFieldFromUI writes them back into the same OField
 * and the host activity is handed that instance through OnFragmentInteractionListener. Choosing a
 * type is only possible for new fields and resets the params to that type's defaults; an existing
 * field shows just its current type.
 */
package com.bravitra.data7.views.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OEditFieldOptionsListItem;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OFieldType;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.nshmura.snappysmoothscroller.SnapType;
import com.nshmura.snappysmoothscroller.SnappyLinearLayoutManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The field argument must be supplied (use newInstance), because onViewCreated and
 * updateSelectedFieldType read DATA_FIELD.isNew without a null check.
 */
public class FieldDefinitionFragment extends DialogFragment {

    private static final String TAG = "FieldDefinitionF";

    //Fragment interaction
    private OnFragmentInteractionListener mListener;

    /**
     * The host activity implements this; onAttach rejects any host that does not. It is called
     * with the same DATA_FIELD instance after the initial sync, after each name keystroke, after a
     * type pick and after each settings update.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionFieldDefinition(OField field);
    }

    //MANDATORY Fragment parameter
    private static final String ARG_FIELD = "field";
    /**
     * The object being edited. updateOFieldFromUI writes into it in place rather than creating a
     * copy, so the listener always receives this one instance.
     */
    private OField DATA_FIELD;

    /**
     * Debounce flag for the name editor: it is set when the editor opens and cleared
     * ANIMATION_DELAY ms later, so a quick double tap opens only one dialog.
     */
    public boolean isFragmentOpen = false;

    public FieldDefinitionFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the field as a Parcelable argument so onCreate can read it back into DATA_FIELD,
     * including when the fragment is recreated.
     */
    public static FieldDefinitionFragment newInstance(OField field) {
        FieldDefinitionFragment fragment = new FieldDefinitionFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FIELD, field);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refresh the selected field type once the layout has settled
        Handler handler = new Handler();
        // Only fieldTypeSelectedItem is refreshed, and it is set only by onFieldTypeSelected.
        // Before the user has picked a type, including for every existing field, it is null and
        // updateSelectedFieldType returns at once.
        handler.postDelayed(new Runnable() {
            public void run() {
                updateSelectedFieldType(fieldTypeSelectedItem);
            }
        }, Globals.ANIMATION_DELAY);
    }

    /**
     * Nothing is committed on cancel, because every edit has already been written to DATA_FIELD
     * and reported to the listener as it happened.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments DATA_FIELD stays null, and updateUILocalPropertiesFromData then leaves
        // the locals untouched.
        if (getArguments() != null) {
            DATA_FIELD = getArguments().getParcelable(ARG_FIELD);
        }
        //Update Field Properties
        updateUILocalPropertiesFromData();
    }

    //Globals Variables
    private String fieldNameValue;
    private String fieldTypeValue;
    /**
     * Expected to hold a "params" object. Type settings live inside it under keys such as
     * "year_values" or "list_values". At first it is the very JSONObject held by
     * DATA_FIELD.params, so puts into it change the field before any sync.
     */
    private JSONObject fieldParamsValue;

    /**
     * Copies the field into the locals. This runs in onCreate and again from updateUIFromOField,
     * so any unsynced local edits are overwritten by whatever DATA_FIELD holds.
     */
    private void updateUILocalPropertiesFromData() {
        if (DATA_FIELD != null) {
            fieldNameValue = DATA_FIELD.name;
            fieldTypeValue = DATA_FIELD.type;
            fieldParamsValue = DATA_FIELD.params;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_field_definition, container, false);
    }

    //Globals UI Variables
    private EditText fieldNameView;
    private TextView fieldTypeViewInfo1;
    private TextView fieldTypeViewName1;
    private RecyclerView fieldTypeRecyclerView;
    private Button fieldParamsSettingsButtonView;
    /**
     * Filled in onViewCreated. The order of entries is the order shown in the picker for new
     * fields, and entry 0 ("text") is the first one highlighted.
     */
    private final ArrayList<OFieldType> oFieldTypes = new ArrayList<>();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Set Over Scroll for Scroll View
        ScrollView scrollView = view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        //Init Field name
        fieldNameView = view.findViewById(R.id.fieldNameViewValue);
        fieldNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap within ANIMATION_DELAY ms of the first is ignored.
                if (isFragmentOpen) {
                    return;
                }
                isFragmentOpen = true;

                // Throwaway field that describes the input to the text editor: a mandatory text
                // value labelled with the name string and prefilled with the current field name.
                OField field_c = new OField();
                field_c.name = getString(R.string.m_name);
                field_c.fieldTextValue = DATA_FIELD.name;
                field_c.type = "text";
                field_c.isMandatory = true;

                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The name EditText is passed as rendererView. Text placed there later fires
                // fieldNameTextWatcher, which syncs the new name into DATA_FIELD.
                InputTextFragment fragment = InputTextFragment.newInstance("action_field_updatevalue", getResources().getString(R.string.edit), "type_text_no_ocr", field_c, new String[]{"(",")"});
                fragment.rendererView = fieldNameView;
                fragment.show(fm, "InputTextFragment");

                //Set Pause of Fragment
                Handler handler = new Handler();
                // Releases the debounce after the delay, whether or not the editor dialog is still
                // open.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        isFragmentOpen = false;
                    }
                }, Globals.ANIMATION_DELAY);
            }
        });

        //Init Field Type
        fieldTypeViewName1 = view.findViewById(R.id.fieldTypeViewName1);
        // Kept hidden until updateSelectedFieldType shows it. That happens only for new fields, so
        // an existing field never shows the type name label.
        fieldTypeViewName1.setText("");
        fieldTypeViewName1.setVisibility(View.GONE);
        fieldTypeViewInfo1 = view.findViewById(R.id.fieldTypeViewInfo1);

        //Generate Field Types
        OFieldType oFieldType_text = new OFieldType();
        oFieldType_text.type = "text";
        oFieldType_text.name = getString(R.string.field_type_text);
        oFieldType_text.info = getString(R.string.field_type_text_info);
        oFieldType_text.image = OField.getFieldThemeDrawable(getContext(), "text");
        oFieldType_text.isSettings = false;
        oFieldTypes.add(oFieldType_text);

        OFieldType oFieldType_textarea = new OFieldType();
        oFieldType_textarea.type = "textarea";
        oFieldType_textarea.name = getString(R.string.field_type_textarea);
        oFieldType_textarea.info = getString(R.string.field_type_textarea_info);
        oFieldType_textarea.image = OField.getFieldThemeDrawable(getContext(), "textarea");
        oFieldType_textarea.isSettings = true;
        oFieldTypes.add(oFieldType_textarea);

        // "image_uri" has no settings (isSettings false) and no case in either switch. Picking it
        // therefore leaves only the generic defaults in params.
        OFieldType oFieldType_image_uri = new OFieldType();
        oFieldType_image_uri.type = "image_uri";
        oFieldType_image_uri.name = getString(R.string.field_type_image_uri);
        oFieldType_image_uri.info = getString(R.string.field_type_image_uri_info);
        oFieldType_image_uri.image = OField.getFieldThemeDrawable(getContext(), "image_uri");
        oFieldType_image_uri.isSettings = false;
        oFieldTypes.add(oFieldType_image_uri);

        OFieldType oFieldType_date = new OFieldType();
        oFieldType_date.type = "date";
        oFieldType_date.name = getString(R.string.field_type_date);
        oFieldType_date.info = getString(R.string.field_type_date_info);
        oFieldType_date.image = OField.getFieldThemeDrawable(getContext(), "date");
        oFieldType_date.isSettings = false;
        oFieldTypes.add(oFieldType_date);

        OFieldType oFieldType_year = new OFieldType();
        oFieldType_year.type = "year";
        oFieldType_year.name = getString(R.string.field_type_year);
        oFieldType_year.info = getString(R.string.field_type_year_info);
        oFieldType_year.image = OField.getFieldThemeDrawable(getContext(), "year");
        oFieldType_year.isSettings = true;
        oFieldTypes.add(oFieldType_year);

        OFieldType oFieldType_checkbox = new OFieldType();
        oFieldType_checkbox.type = "checkbox";
        oFieldType_checkbox.name = getString(R.string.field_type_checkbox);
        oFieldType_checkbox.info = getString(R.string.field_type_checkbox_info);
        oFieldType_checkbox.image = OField.getFieldThemeDrawable(getContext(), "checkbox");
        oFieldType_checkbox.isSettings = true;
        oFieldTypes.add(oFieldType_checkbox);

        OFieldType oFieldType_list = new OFieldType();
        oFieldType_list.type = "list";
        oFieldType_list.name = getString(R.string.field_type_list);
        oFieldType_list.info = getString(R.string.field_type_list_info);
        oFieldType_list.image = OField.getFieldThemeDrawable(getContext(), "list");
        oFieldType_list.isSettings = true;
        oFieldTypes.add(oFieldType_list);

        OFieldType oFieldType_list_multi = new OFieldType();
        oFieldType_list_multi.type = "list_multi";
        oFieldType_list_multi.name = getString(R.string.field_type_list_multi);
        oFieldType_list_multi.info = getString(R.string.field_type_list_multi_info);
        oFieldType_list_multi.image = OField.getFieldThemeDrawable(getContext(), "list_multi");
        oFieldType_list_multi.isSettings = true;
        oFieldTypes.add(oFieldType_list_multi);

        OFieldType oFieldType_link = new OFieldType();
        oFieldType_link.type = "link";
        oFieldType_link.name = getString(R.string.field_type_link);
        oFieldType_link.info = getString(R.string.field_type_link_info);
        oFieldType_link.image = OField.getFieldThemeDrawable(getContext(), "link");
        oFieldType_link.isSettings = true;
        oFieldTypes.add(oFieldType_link);

        OFieldType oFieldType_autolink = new OFieldType();
        oFieldType_autolink.type = "autolink";
        oFieldType_autolink.name = getString(R.string.field_type_autolink);
        oFieldType_autolink.info = getString(R.string.field_type_autolink_info);
        oFieldType_autolink.image = OField.getFieldThemeDrawable(getContext(), "autolink");
        oFieldType_autolink.isSettings = true;
        oFieldTypes.add(oFieldType_autolink);

        OFieldType oFieldType_rating = new OFieldType();
        oFieldType_rating.type = "rating";
        oFieldType_rating.name = getString(R.string.field_type_rating);
        oFieldType_rating.info = getString(R.string.field_type_rating_info);
        oFieldType_rating.image = OField.getFieldThemeDrawable(getContext(), "rating");
        oFieldType_rating.isSettings = true;
        oFieldTypes.add(oFieldType_rating);

        OFieldType oFieldType_numeric = new OFieldType();
        oFieldType_numeric.type = "numeric";
        oFieldType_numeric.name = getString(R.string.field_type_numeric);
        oFieldType_numeric.info = getString(R.string.field_type_numeric_info);
        oFieldType_numeric.image = OField.getFieldThemeDrawable(getContext(), "numeric");
        oFieldType_numeric.isSettings = true;
        oFieldTypes.add(oFieldType_numeric);

        OFieldType oFieldType_numops = new OFieldType();
        oFieldType_numops.type = "numops";
        oFieldType_numops.name = getString(R.string.field_type_numops);
        oFieldType_numops.info = getString(R.string.field_type_numops_info);
        oFieldType_numops.image = OField.getFieldThemeDrawable(getContext(), "numops");
        oFieldType_numops.isSettings = true;
        oFieldTypes.add(oFieldType_numops);

        //Init Options Field Button
        fieldParamsSettingsButtonView = view.findViewById(R.id.fieldSettingsViewButton);
        // Starts disabled. updateSelectedFieldType then enables it according to the highlighted
        // type's isSettings.
        fieldParamsSettingsButtonView.setEnabled(false);
        fieldParamsSettingsButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonSettings(v);
            }
        });

        //Init Field Type Recycler View
        fieldTypeRecyclerView = view.findViewById(R.id.fieldTypeRecyclerView);
        fieldTypeRecyclerView.setHasFixedSize(true);
        // Horizontal list that snaps the nearest item to the centre, easing in with a decelerating
        // curve.
        SnappyLinearLayoutManager layoutManager = new SnappyLinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSnapType(SnapType.CENTER);
        layoutManager.setSnapInterpolator(new DecelerateInterpolator());
        fieldTypeRecyclerView.setLayoutManager(layoutManager);
        // 1 = horizontal over scroll
        OverScrollDecoratorHelper.setUpOverScroll(fieldTypeRecyclerView, 1);
        // A new field gets every type and a click handler that runs onFieldTypeSelected. An
        // existing field gets a one-item adapter holding its current type and a click handler that
        // does nothing, so its type cannot be changed here.
        if (DATA_FIELD.isNew) {
            //Generate Field Type Recycler View
            recyclerViewAdapter = new FieldTypeRecyclerViewAdapter(oFieldTypes);
            recyclerViewAdapter.setCustomObjectListener(new FieldTypeRecyclerViewAdapter.MyCustomObjectListener() {
                @Override
                public void onClickItem(OFieldType oFieldType) {
                    onFieldTypeSelected(oFieldType);
                }
            });
            fieldTypeRecyclerView.setAdapter(recyclerViewAdapter);
            // Highlights "text" only visually. fieldTypeValue, fieldParamsValue and
            // fieldTypeSelectedItem keep their loaded values until the user taps a type.
            updateSelectedFieldType(oFieldTypes.get(0));
        } else {
            // If the stored type matches none of the entries, no adapter is set and no type or
            // info is shown. The settings button then stays disabled.
            for (OFieldType oFieldType: oFieldTypes) {
                if (oFieldType.type.equals(fieldTypeValue)) {
                    ArrayList<OFieldType> oFieldType_arr = new ArrayList<>();
                    oFieldType_arr.add(oFieldType);

                    //Generate Field Type Recycler View
                    recyclerViewAdapter = new FieldTypeRecyclerViewAdapter(oFieldType_arr);
                    recyclerViewAdapter.setCustomObjectListener(new FieldTypeRecyclerViewAdapter.MyCustomObjectListener() {
                        @Override
                        public void onClickItem(OFieldType oFieldType) {
                            //Nothing
                        }
                    });
                    fieldTypeRecyclerView.setAdapter(recyclerViewAdapter);
                    updateSelectedFieldType(oFieldType);
                }
            }
        }
        // Runs before the TextWatcher is attached, so setting the initial name here does not count
        // as an edit and does not notify the listener twice.
        updateUIFromOField();

        //Check Field Name
        fieldNameView.addTextChangedListener(fieldNameTextWatcher);
        // Marks the name as required straight away when the loaded name is null or empty.
        if (fieldNameValue != null && !fieldNameValue.equals("")) fieldNameView.setError(null);
        else fieldNameView.setError(getString(R.string.db_field_mandatory_message));

        //Update Module
        updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
        }
    }

    private FieldTypeRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Last type the user picked; it stays null until onFieldTypeSelected runs.
     * onConfigurationChanged re-applies it.
     */
    private OFieldType fieldTypeSelectedItem;

    /**
     * Called when a new field's type is tapped. It replaces the params wholesale, so settings made
     * for an earlier type are discarded. Example: set the year range, then switch to "rating" and
     * back to "year", and the range returns to its defaults.
     */
    private void onFieldTypeSelected(OFieldType oFieldType) {

        //Update new Field Type
        fieldTypeValue = oFieldType.type;
        //Update Field Parameters
        fieldParamsValue = OField.BuildDefaultParamsOptionsValues(fieldTypeValue);
        //Specific Case
        switch (fieldTypeValue) {
            case "text":        break;
            case "textarea":
                try {
                    // If the defaults lack a "params" object, getJSONObject throws. The exception
                    // is swallowed, so the type is still set, only without its defaults object.
                    fieldParamsValue.getJSONObject("params").put("textarea_values", OField.BuildDefaultParamsTextAreaValues());
                } catch (JSONException ignored) {}
                break;
            case "date":        break;
            case "year":
                try {
                    fieldParamsValue.getJSONObject("params").put("year_values", OField.BuildDefaultParamsYearValues());
                } catch (JSONException ignored) {}
                break;
            case "checkbox":
                try {
                    fieldParamsValue.getJSONObject("params").put("checkbox_values", OField.BuildDefaultParamsCheckBoxValues(getContext()));
                } catch (JSONException ignored) {}
                break;
            case "list":
                try {
                    JSONObject items = new JSONObject();
                    // List defaults are wrapped as {"items": [...]}, which is the shape
                    // onClickOptionsList reads back. "list" and "list_multi" share the same
                    // "list_values" key.
                    items.put("items", OField.BuildDefaultParamsListValues(getContext()));
                    fieldParamsValue.getJSONObject("params").put("list_values", items);
                } catch (JSONException ignored) {}
                break;
            case "list_multi":
                try {
                    JSONObject items = new JSONObject();
                    items.put("items", OField.BuildDefaultParamsListValues(getContext()));
                    fieldParamsValue.getJSONObject("params").put("list_values", items);
                } catch (JSONException ignored) {}
                break;
            case "link":
                try {
                    // Link and autolink defaults are built from the field itself, unlike the other
                    // types, whose defaults take no field or only a Context.
                    fieldParamsValue.getJSONObject("params").put("link_values", OField.BuildDefaultParamsLinkValues(DATA_FIELD));
                } catch (JSONException ignored) {}
                break;
            case "autolink":
                try {
                    fieldParamsValue.getJSONObject("params").put("autolink_values", OField.BuildDefaultParamsAutoLinkValues(DATA_FIELD));
                } catch (JSONException ignored) {}
                break;
            case "rating":
                try {
                    fieldParamsValue.getJSONObject("params").put("rating_values", OField.BuildDefaultParamsRatingValues());
                } catch (JSONException ignored) {}
                break;
            case "numeric":
                try {
                    fieldParamsValue.getJSONObject("params").put("numeric_values", OField.BuildDefaultParamsNumericValues());
                } catch (JSONException ignored) {}
                break;
            case "numops":
                try {
                    fieldParamsValue.getJSONObject("params").put("numops_values", OField.BuildDefaultParamsNumOpsValues());
                } catch (JSONException ignored) {}
                break;
        }

        //Update UI
        fieldTypeSelectedItem = oFieldType;
        // Updates the highlight, info text and settings button before syncing, so the listener
        // sees the new type and its default params together.
        updateSelectedFieldType(fieldTypeSelectedItem);
        //Update Module
        updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Sizes the dialog full screen on every start, so the size is reapplied each time the
        // dialog comes back into view.
        Utils.setDialogSizeFromScreen(dialog,"full_size");
    }

    /**
     * Reloads the locals from DATA_FIELD and shows the name. When called after onViewCreated,
     * setText fires fieldNameTextWatcher, which syncs the field and notifies the listener again.
     */
    public void updateUIFromOField() {
        updateUILocalPropertiesFromData();
        //Update initial Field Name
        fieldNameView.setText(fieldNameValue);
    }

    /**
     * Writes all three locals into DATA_FIELD, then lets OField derive its other properties from
     * the params. Every path that reports to the listener calls this first.
     */
    private void updateOFieldFromUI() {
        DATA_FIELD.name = fieldNameValue;
        DATA_FIELD.type = fieldTypeValue;
        DATA_FIELD.params = fieldParamsValue;
        OField.updateOFieldPropertiesFromParams(getContext(), DATA_FIELD);
    }

    /**
     * A null argument is ignored. The highlight goes to the entry whose type string matches, and
     * every other entry is cleared by comparing type strings.
     */
    private void updateSelectedFieldType(OFieldType oFieldType) {
        if (oFieldType == null) {
            return;
        }
        //Set New Selection
        Drawable wrappedDrawable = DrawableCompat.wrap(oFieldType.image);
        Drawable mutableDrawable = wrappedDrawable.mutate();
        mutableDrawable.setColorFilter(ResourcesCompat.getColor(getContext().getResources(), R.color.colorListSelection, null), PorterDuff.Mode.SRC_IN);
        // Uses the entry's position field as the adapter index to redraw and, below, to scroll to.
        fieldTypeRecyclerView.getAdapter().notifyItemChanged(oFieldType.position);
        //Reset Others
        for (OFieldType oFieldType2: oFieldTypes) {
            if (!oFieldType2.type.equals(oFieldType.type)) {
                DrawableCompat.wrap(oFieldType2.image).clearColorFilter();
                fieldTypeRecyclerView.getAdapter().notifyItemChanged(oFieldType2.position);
            }
        }
        fieldTypeRecyclerView.smoothScrollToPosition(oFieldType.position);
        // Only new fields show the name label. Existing fields show just the info text.
        if (DATA_FIELD.isNew) {
            fieldTypeViewName1.setText(oFieldType.name);
            fieldTypeViewName1.setVisibility(View.VISIBLE);
        }
        fieldTypeViewInfo1.setText(oFieldType.info);
        // Example: highlighting "year" enables the button, and highlighting "date" disables it.
        fieldParamsSettingsButtonView.setEnabled(oFieldType.isSettings);
    }

    /**
     * Opens the settings dialog for the current fieldTypeValue. A switch on a String throws
     * NullPointerException when that value is null. "text", "date" and any type without a case do
     * nothing, and both list types share one dialog.
     */
    public void onClickButtonSettings(View v) {
        switch (fieldTypeValue) {
            case "text":        break;
            case "textarea":    onClickOptionsTextArea();
                                break;
            case "date":        break;
            case "year":        onClickOptionsYear();
                                break;
            case "checkbox":    onClickOptionsCheckBox();
                                break;
            case "list":        onClickOptionsList();
                                break;
            case "list_multi":  onClickOptionsList();
                                break;
            case "link":        onClickOptionsLink();
                                break;
            case "autolink":    onClickOptionsAutoLink();
                                break;
            case "rating":      onClickOptionsRating();
                                break;
            case "numeric":     onClickOptionsNumeric();
                                break;
            case "numops":      onClickOptionsNumOps();
                                break;
        }
    }

    /**
     * Reads the unit from "numeric_values". If any level is missing, the unit stays an empty
     * string.
     */
    private void onClickOptionsNumeric() {
        String unitValue = "";
        try {
            unitValue = fieldParamsValue.getJSONObject("params").getJSONObject("numeric_values").getString("unit");
        } catch (JSONException ignored) {}

        FragmentManager fm1 = getActivity().getSupportFragmentManager();
        EditFieldSettingsNumericFragment fragment = EditFieldSettingsNumericFragment.newInstance(unitValue);
        fragment.rendererFragment = this;
        fragment.show(fm1, "EditFieldSettingsNumericFragment");
    }

    /**
     * Offers the settings dialog the dataset's existing numeric fields as formula operands,
     * together with the stored formula and unit.
     */
    private void onClickOptionsNumOps() {
        //Get numeric fields of the dataset (a global field opened from the global list has none)
        ArrayList<OField> oFields = DATA_FIELD.dataset == null ? new ArrayList<OField>() : MainStatic.dbHelper.getOFieldsByDataset(DATA_FIELD.dataset);
        ArrayList<OField> already_numeric_fields = new ArrayList<>();
        for (OField mField: oFields) {
            // Example: a dataset with fields name (text), price (numeric) and qty (numeric) passes
            // price and qty to the dialog.
            if (mField.type.equals("numeric")) {
                already_numeric_fields.add(mField);
            }
        }
        String formulaValue = "";
        String unitValue = null;
        // Both reads share one try block. If "formula" is missing, the unit is never read and
        // stays null; if only "unit" is missing, the formula read before it is kept.
        try {
            //Extract Formula Field
            formulaValue = fieldParamsValue.getJSONObject("params").getJSONObject("numops_values").getString("formula");
            unitValue = fieldParamsValue.getJSONObject("params").getJSONObject("numops_values").getString("unit");
        } catch (JSONException ignored) {}

        //Start Settings Fragment
        FragmentManager fm = getActivity().getSupportFragmentManager();
        EditFieldSettingsNumOpsFragment fragment = EditFieldSettingsNumOpsFragment.newInstance(formulaValue, unitValue, already_numeric_fields);
        fragment.rendererFragment = this;
        fragment.show(fm, "EditFieldSettingsNumOpsFragment");
    }

    /**
     * Loads every dataset and offers it as a link target, together with the stored target uid and
     * line count.
     */
    private void onClickOptionsLink() {
        //Get all datasets, read-only
        ArrayList<ODataset> oDatasets = new ArrayList<>();
        oDatasets = MainStatic.dbHelper.getODatasets();
        for (ODataset oDataset: oDatasets) {
            // Each loaded dataset is marked not editable before it is passed to the dialog.
            oDataset.isEditable = false;
        }

        // -1 means no stored value. If "dataset_uid" is missing, displayed_lines is not read and
        // also stays -1.
        long datasetUIDValue = -1;
        int displayed_lines = -1;
        try {
            datasetUIDValue = fieldParamsValue.getJSONObject("params").getJSONObject("link_values").getLong("dataset_uid");
            displayed_lines = fieldParamsValue.getJSONObject("params").getJSONObject("link_values").getInt("displayed_lines");
        } catch (JSONException ignored) {}

        FragmentManager fm1 = getActivity().getSupportFragmentManager();
        // Unlike the autolink dialog, this one also receives whether the field is new.
        EditFieldSettingsLinkFragment fragment = EditFieldSettingsLinkFragment.newInstance(oDatasets, datasetUIDValue, displayed_lines, DATA_FIELD.isNew);
        fragment.rendererFragment = this;
        fragment.show(fm1, "EditFieldSettingsLinkFragment");
    }

    /**
     * Same flow as onClickOptionsLink, but it reads "autolink_values" and does not pass the
     * field's new flag.
     */
    private void onClickOptionsAutoLink() {
        //Get all datasets, read-only
        ArrayList<ODataset> oDatasets = new ArrayList<>();
        oDatasets = MainStatic.dbHelper.getODatasets();
        for (ODataset oDataset: oDatasets) {
            oDataset.isEditable = false;
        }

        long datasetUIDValue = -1;
        int displayed_lines = -1;
        try {
            datasetUIDValue = fieldParamsValue.getJSONObject("params").getJSONObject("autolink_values").getLong("dataset_uid");
            displayed_lines = fieldParamsValue.getJSONObject("params").getJSONObject("autolink_values").getInt("displayed_lines");
        } catch (JSONException ignored) {}

        FragmentManager fm1 = getActivity().getSupportFragmentManager();
        EditFieldSettingsAutoLinkFragment fragment = EditFieldSettingsAutoLinkFragment.newInstance(oDatasets, datasetUIDValue, displayed_lines);
        fragment.rendererFragment = this;
        fragment.show(fm1, "EditFieldSettingsAutoLinkFragment");
    }

    /**
     * Reads "min" and "max" from "year_values" as strings. An empty string is kept for whichever
     * read did not complete.
     */
    private void onClickOptionsYear() {
        String startYearValue = "";
        String endYearValue = "";
        try {
            startYearValue = fieldParamsValue.getJSONObject("params").getJSONObject("year_values").getString("min");
            endYearValue = fieldParamsValue.getJSONObject("params").getJSONObject("year_values").getString("max");
        } catch (JSONException ignored) {}

        FragmentManager fm1 = getActivity().getSupportFragmentManager();
        EditFieldSettingsYearFragment fragment = EditFieldSettingsYearFragment.newInstance(startYearValue, endYearValue);
        fragment.rendererFragment = this;
        fragment.show(fm1, "EditFieldSettingsYearFragment");
    }

    /**
     * The checked and unchecked labels are stored under the keys "1" and "0" of "checkbox_values".
     */
    private void onClickOptionsCheckBox() {
        String checkValue = "";
        String uncheckValue = "";
        try {
            checkValue = fieldParamsValue.getJSONObject("params").getJSONObject("checkbox_values").getString("1");
            uncheckValue = fieldParamsValue.getJSONObject("params").getJSONObject("checkbox_values").getString("0");
        } catch (JSONException ignored) {}
        FragmentManager fm1 = getActivity().getSupportFragmentManager();
        EditFieldSettingsCheckboxFragment fragment = EditFieldSettingsCheckboxFragment.newInstance(checkValue, uncheckValue);
        fragment.rendererFragment = this;
        fragment.show(fm1, "EditFieldSettingsCheckboxFragment");
    }

    /**
     * Builds one row per stored list value, pairing its uid and name with a count of how often
     * that value appears in this field's data.
     */
    private void onClickOptionsList() {
        //Get list values
        ArrayList<OEditFieldOptionsListItem> oEditFieldOptionsListItems = new ArrayList<>();
        try {
            JSONArray jsonArray = fieldParamsValue.getJSONObject("params").getJSONObject("list_values").getJSONArray("items");
            for(int i=0; i<jsonArray.length(); i++){
                JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                OEditFieldOptionsListItem item = new OEditFieldOptionsListItem();
                item.uid = jsonObject.getLong("uid");
                item.name = jsonObject.getString("name");

                //Get Total Ocuurences for this value
                long totalOccurences =  MainStatic.dbHelper.getTotalFieldValueOcuurencesByValueUID(DATA_FIELD, String.valueOf(item.uid));
                // Example: a count of 3 gives "3 " plus the plural string, 1 gives "1 " plus the
                // singular string, and 0 or less gives the no-occurrence string.
                if (totalOccurences > 1) {
                    item.info = totalOccurences + " " + getResources().getString(R.string.m_occurences);
                } else {
                    if (totalOccurences == 1) {
                        item.info = totalOccurences + " " + getResources().getString(R.string.m_occurence);
                    } else {
                        item.info = getResources().getString(R.string.m_no_occurence);
                    }
                }
                oEditFieldOptionsListItems.add(item);
            }

        } catch (JSONException ignored) {}
        FragmentManager fm1 = getActivity().getSupportFragmentManager();
        EditFieldSettingsListFragment fragment = EditFieldSettingsListFragment.newInstance(oEditFieldOptionsListItems);
        fragment.rendererFragment = this;
        fragment.show(fm1, "EditFieldSettingsListFragment");
    }

    /**
     * "max_stars" is stored as a string and parsed. It is -1 when it cannot be read from the JSON.
     */
    private void onClickOptionsRating() {
        int max_stars_field = -1;
        try {
            max_stars_field = Integer.parseInt(fieldParamsValue.getJSONObject("params").getJSONObject("rating_values").getString("max_stars"));
        } catch (JSONException ignored) {}
        FragmentManager fm1 = getActivity().getSupportFragmentManager();
        EditFieldSettingsRatingFragment fragment = EditFieldSettingsRatingFragment.newInstance(max_stars_field);
        fragment.rendererFragment = this;
        fragment.show(fm1, "EditFieldSettingsRatingFragment");
    }

    /**
     * The dialog opens with 5 lines when "textarea_values" has no "displayed_lines".
     */
    private void onClickOptionsTextArea() {
        int numLines = 5;
        try {
            numLines = Integer.parseInt(fieldParamsValue.getJSONObject("params").getJSONObject("textarea_values").getString("displayed_lines"));
        } catch (JSONException ignored) {}

        FragmentManager fm1 = getActivity().getSupportFragmentManager();
        EditFieldSettingsTextAreaFragment fragment = EditFieldSettingsTextAreaFragment.newInstance(numLines);
        fragment.rendererFragment = this;
        fragment.show(fm1, "EditFieldSettingsTextAreaFragment");

    }

    /**
     * Replaces the whole "checkbox_values" object with the given one, then syncs and notifies. The
     * other updateFieldParams methods follow the same pattern for their own key. If "params" is
     * missing, the put is skipped, but the sync and notification still run.
     */
    public void updateFieldParamsCheckBox(JSONObject checkbox_value) {
        try {
            fieldParamsValue.getJSONObject("params").put("checkbox_values", checkbox_value);
        } catch (JSONException ignored) {}

        //Update Module
        updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
        }
    }

    /**
     * Replaces "link_values" as a whole, so the given object must carry every link setting the
     * field needs.
     */
    public void updateFieldParamsLink(JSONObject link_values) {
        try {
            fieldParamsValue.getJSONObject("params").put("link_values", link_values);
        } catch (JSONException ignored) {}

        //Update Module
        updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
        }
    }


    /**
     * Replaces "autolink_values" as a whole, then syncs and notifies.
     */
    public void updateFieldParamsAutoLink(JSONObject autolink_values) {
        try {
            fieldParamsValue.getJSONObject("params").put("autolink_values", autolink_values);
        } catch (JSONException ignored) {}

        //Update Module
        updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
        }
    }

    /**
     * Expects the {"items": [...]} shape that onClickOptionsList reads. Both list types use this
     * key.
     */
    public void updateFieldParamsList(JSONObject list_items) {
        try {
            fieldParamsValue.getJSONObject("params").put("list_values", list_items);
        } catch (JSONException ignored) {}

        //Update Module
        updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
        }
    }

    /**
     * Replaces "textarea_values". onClickOptionsTextArea reads "displayed_lines" from it.
     */
    public void updateFieldParamsTextArea(JSONObject lines_options) {
        try {
            fieldParamsValue.getJSONObject("params").put("textarea_values", lines_options);
        } catch (JSONException ignored) {}

        //Update Module
        updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
        }
    }

    /**
     * Replaces "year_values". onClickOptionsYear reads "min" and "max" from it.
     */
    public void updateFieldParamsYear(JSONObject years_options) {
        try {
            fieldParamsValue.getJSONObject("params").put("year_values", years_options);
        } catch (JSONException ignored) {}

        //Update Module
        updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
        }
    }

    /**
     * Replaces "rating_values". onClickOptionsRating parses "max_stars" from it.
     */
    public void updateFieldParamsRating(JSONObject rating_options) {
        try {
            fieldParamsValue.getJSONObject("params").put("rating_values", rating_options);
        } catch (JSONException ignored) {}

        //Update Module
        updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
        }
    }

    /**
     * Replaces "numeric_values". onClickOptionsNumeric reads "unit" from it.
     */
    public void updateFieldParamsNumeric(JSONObject numeric_options) {
        try {
            fieldParamsValue.getJSONObject("params").put("numeric_values", numeric_options);
        } catch (JSONException ignored) {}

        //Update Module
        updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
        }
    }

    /**
     * Replaces "numops_values". onClickOptionsNumOps reads "formula" and "unit" from it.
     */
    public void updateFieldParamsNumOps(JSONObject numops_options) {
        try {
            fieldParamsValue.getJSONObject("params").put("numops_values", numops_options);
        } catch (JSONException ignored) {}

        //Update Module
        updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
        }
    }

    /**
     * Attached only after the initial name is set. From then on, every change to the name text
     * syncs DATA_FIELD and notifies the listener.
     */
    private TextWatcher fieldNameTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable arg0) {
            Log.d(TAG, ".afterTextChanged():");
            fieldNameValue = fieldNameView.getText().toString();
            // An empty name is stored as null, never as an empty string. After this, a non-null
            // name is always non-empty, so the error shows exactly when the name is null.
            if (fieldNameValue != null && fieldNameValue.equals("")) fieldNameValue = null;
            if (fieldNameValue != null && !fieldNameValue.equals(""))
                fieldNameView.setError(null);
            else
                fieldNameView.setError(getString(R.string.db_field_mandatory_message));

            //Update Module
            updateOFieldFromUI();
            if (mListener != null) {
                mListener.onFragmentInteractionFieldDefinition(DATA_FIELD);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1,
                                  int arg2, int arg3) {
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onViewCreated, so the listener is already set when the
        // first sync is reported. A host without the interface fails fast here.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, the null checks before each notification skip reporting, so late
        // callbacks such as the delayed handlers do not reach the old host.
        mListener = null;
    }
}
