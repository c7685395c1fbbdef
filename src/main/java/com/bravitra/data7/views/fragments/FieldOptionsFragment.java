/*
 * Shows a full-screen dialog of three checkboxes that edit one field's mandatory, searchable and
 * title-displayed options, and reports each change to the host. The field arrives as a Parcelable
 * argument, and onCreate copies its type, flags and params into local fields. updateUIFromOField
 * reloads those locals, sets each checkbox's state and label, and shows or hides the mandatory and
 * searchable rows by field type. Each click rewrites the matching flag inside the nested "params"
 * object of the field's params, hands the field to OField.updateOFieldPropertiesFromParams, and
 * then passes that same field object to the listener. The host context must implement
 * OnFragmentInteractionListener, or attaching fails.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.DialogFragment;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldOptionsFragment extends DialogFragment {
    // --------------------------------------------------------------------------
    private static final String ARG_FIELD = "field";
    private static final String TAG = "FieldOptionsF";
    // --------------------------------------------------------------------------
    private OField DATA_FIELD;
    // --------------------------------------------------------------------------
    private CheckBox fieldMandatoryView;
    private CheckBox fieldSearchableView;
    private CheckBox fieldTitleDisplayedView;
    private LinearLayout fieldMandatorableLayout;
    private LinearLayout fieldSearchableLayout;
    /**
     * Local copies of the field's data. Clicks change the booleans, but updateUIFromOField
     * overwrites them from DATA_FIELD's own flags every time it runs.
     */
    private String fieldTypeValue;
    private boolean fieldMandatoryValue;
    private boolean fieldSearchableValue;
    private boolean fieldTitleDisplayedValue;
    /**
     * Holds the same JSONObject reference as DATA_FIELD.params, not a copy, so the puts in
     * onCheckboxClicked already change the field's params.
     */
    private JSONObject fieldParamsValue;
    /**
     * Set in onAttach and cleared in onDetach. onCheckboxClicked checks it for null before calling
     * back.
     */
    private OnFragmentInteractionListener mListener;
    // --------------------------------------------------------------------------
    public FieldOptionsFragment() {
        // constructeur public vide requis pour un fragment
    }
    // --------------------------------------------------------------------------
    public static FieldOptionsFragment newInstance(OField field) {
        // The field travels in the arguments Bundle, so the fragment gets it back when the system
        // recreates it, which a constructor parameter would not allow.
        FieldOptionsFragment fragment = new FieldOptionsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FIELD, field);
        fragment.setArguments(args);
        return fragment;
    }
    // --------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            DATA_FIELD = getArguments().getParcelable(ARG_FIELD);
        }
        // Runs even without arguments. With DATA_FIELD null it changes nothing, so the locals keep
        // their defaults: null type, all flags false and null params.
        this.updateUILocalPropertiesFromData();
    } // ()
    // --------------------------------------------------------------------------

    private void updateUILocalPropertiesFromData() {
        if (DATA_FIELD != null) {
            fieldTypeValue = DATA_FIELD.type; // STRING!
            fieldMandatoryValue = DATA_FIELD.isMandatory;
            fieldSearchableValue = DATA_FIELD.isSearchable;
            fieldTitleDisplayedValue = DATA_FIELD.isTitleDisplayed;
            fieldParamsValue = DATA_FIELD.params;
        } // if
    } // ()
    // --------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_field_options, container, false);
    } // ()
    // --------------------------------------------------------------------------

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast assumes the layout's R.id.scrollView is a ScrollView.
        OverScrollDecoratorHelper.setUpOverScroll((ScrollView) view.findViewById(R.id.scrollView));

        // The mandatory and searchable rows are kept so updateUIFromOField can hide them by field
        // type. The title-displayed checkbox has no such row, and its visibility is never changed
        // here.
        fieldMandatorableLayout = (LinearLayout) view.findViewById(R.id.fieldMandatorableLayout);
        //noinspection ConstantConditions
        fieldMandatoryView = (CheckBox) view.findViewById(R.id.fieldMandatoryViewValue);
        // All three checkboxes go to onCheckboxClicked, which tells them apart by view id. A click
        // listener fires only on taps, so the setChecked calls in updateUIFromOField do not
        // trigger it.
        fieldMandatoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckboxClicked(view);
            }
        }); // ()
        fieldSearchableLayout = (LinearLayout) view.findViewById(R.id.fieldSearchableLayout);
        //noinspection ConstantConditions
        fieldSearchableView = (CheckBox) view.findViewById(R.id.fieldSearchableViewValue);
        fieldSearchableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckboxClicked(view);
            }
        }); // ()
        //noinspection ConstantConditions
        fieldTitleDisplayedView = (CheckBox) view.findViewById(R.id.fieldTitleDisplayedViewValue);
        fieldTitleDisplayedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCheckboxClicked(view);
            }
        }); // ()

        // Must run after every view above has been found, because updateUIFromOField dereferences
        // each checkbox and row field.
        this.updateUIFromOField();
    } // ()
    // --------------------------------------------------------------------------

    @Override
    public void onStart() {
        super.onStart();
        // Sizing happens in onStart because getDialog() has been created by then.
        Utils.setDialogSizeFromScreen(this.getDialog(),"full_size");
    } // ()
    // --------------------------------------------------------------------------
    /*    DATA -> UI    */
    // --------------------------------------------------------------------------

    public void updateUIFromOField() {
        // Reloads the locals first, so the screen shows DATA_FIELD's current flags rather than
        // values left over from earlier clicks.
        updateUILocalPropertiesFromData();

        // A type outside OField's sets gets its row hidden with GONE as well as its box disabled.
        // For example, a type that is in FIELD_TYPES_SEARCHABLE but not in
        // FIELD_TYPES_MANDATORABLE shows the searchable row and hides the mandatory row, although
        // the mandatory box still gets its checked state below.
        boolean fieldTypeMandatorableValue = OField.FIELD_TYPES_MANDATORABLE.contains(fieldTypeValue);
        fieldMandatoryView.setEnabled(fieldTypeMandatorableValue);
        if (!fieldTypeMandatorableValue) {
            fieldMandatorableLayout.setVisibility(View.GONE);
        } else {
            fieldMandatorableLayout.setVisibility(View.VISIBLE);
        } // if
        boolean fieldTypeSearchableValue = OField.FIELD_TYPES_SEARCHABLE.contains(fieldTypeValue);
        fieldSearchableView.setEnabled(fieldTypeSearchableValue);
        if (!fieldTypeSearchableValue) {
            fieldSearchableLayout.setVisibility(View.GONE);
        } else {
            fieldSearchableLayout.setVisibility(View.VISIBLE);
        } // if

        // CompoundButton ignores setChecked when the value is already current. Setting the
        // opposite value first makes the box go through a real state change before it settles on
        // the saved flag. The label follows the same flag, and the two blocks below use the same
        // pattern.
        if (fieldMandatoryValue) {
            fieldMandatoryView.setText(this.getResources().getString(R.string.field_mandatory_on));
            fieldMandatoryView.setChecked(false);
            fieldMandatoryView.setChecked(true);
        } else {
            fieldMandatoryView.setText(this.getResources().getString(R.string.field_mandatory_off));
            fieldMandatoryView.setChecked(true);
            fieldMandatoryView.setChecked(false);
        } // if
        if (fieldSearchableValue) {
            fieldSearchableView.setText(this.getResources().getString(R.string.field_searchable_on));
            fieldSearchableView.setChecked(false);
            fieldSearchableView.setChecked(true);
        } else {
            fieldSearchableView.setText(this.getResources().getString(R.string.field_searchable_off));
            fieldSearchableView.setChecked(true);
            fieldSearchableView.setChecked(false);
        } // if
        if (fieldTitleDisplayedValue) {
            fieldTitleDisplayedView.setText(this.getResources().getString(R.string.field_titledisplayed_on));
            fieldTitleDisplayedView.setChecked(false);
            fieldTitleDisplayedView.setChecked(true);
        } else {
            fieldTitleDisplayedView.setText(this.getResources().getString(R.string.field_titledisplayed_off));
            fieldTitleDisplayedView.setChecked(true);
            fieldTitleDisplayedView.setChecked(false);
        } // if
    } // ()
    // --------------------------------------------------------------------------
    /*    UI -> DATA    */
    // --------------------------------------------------------------------------

    private void updateOFieldFromUI() {
        // The params reference is assigned back unchanged, and the field is then handed to
        // OField.updateOFieldPropertiesFromParams with the fragment's context. This requires
        // DATA_FIELD to have been set from the arguments.
        DATA_FIELD.params = fieldParamsValue;
        OField.updateOFieldPropertiesFromParams(getContext(),DATA_FIELD);
    } // ()
    // --------------------------------------------------------------------------
    /*    UI    */
    // --------------------------------------------------------------------------
    /*    CHECKBOXES    */

    public void onCheckboxClicked(View view) {
        // The tap has already toggled the box, so checked is the new value. Each branch sets the
        // local boolean, writes the nested "params" entry ("mandatory", "searchable" or
        // "title_displayed") and swaps the label. The boolean is set before getJSONObject runs. If
        // the nested object is missing, the exception is caught, and the label and JSON stay as
        // they were while the boolean has already changed.
        boolean checked = ((CheckBox) view).isChecked();
        switch (view.getId()) {
            case R.id.fieldMandatoryViewValue: {
                if (checked) {
                    try {
                        fieldMandatoryValue = true;
                        // For example, ticking the box turns {"params":{"mandatory":false}} into
                        // {"params":{"mandatory":true}} inside the field's own params.
                        fieldParamsValue.getJSONObject("params").put("mandatory", true);
                        ((CheckBox) view).setText(this.getResources().getString(R.string.field_mandatory_on));
                    } catch (JSONException e) {}
                } else {
                    try {
                        fieldMandatoryValue = false;
                        fieldParamsValue.getJSONObject("params").put("mandatory", false);
                        ((CheckBox) view).setText(this.getResources().getString(R.string.field_mandatory_off));
                    } catch (JSONException e) {}
                } // if
            } break;
            case R.id.fieldSearchableViewValue: {
                if (checked) {
                    try {
                        fieldSearchableValue = true;
                        fieldParamsValue.getJSONObject("params").put("searchable", true);
                        ((CheckBox) view).setText(this.getResources().getString(R.string.field_searchable_on));
                    } catch (JSONException e) {}
                } else {
                    try {
                        fieldSearchableValue = false;
                        fieldParamsValue.getJSONObject("params").put("searchable", false);
                        ((CheckBox) view).setText(this.getResources().getString(R.string.field_searchable_off));
                    } catch (JSONException e) {}
                } // if
            } break;
            case R.id.fieldTitleDisplayedViewValue: {
                if (checked) {
                    try {
                        fieldTitleDisplayedValue = true;
                        fieldParamsValue.getJSONObject("params").put("title_displayed", true);
                        ((CheckBox) view).setText(this.getResources().getString(R.string.field_titledisplayed_on));
                    } catch (JSONException e) {}
                } else {
                    try {
                        fieldTitleDisplayedValue = false;
                        fieldParamsValue.getJSONObject("params").put("title_displayed", false);
                        ((CheckBox) view).setText(this.getResources().getString(R.string.field_titledisplayed_off));
                    } catch (JSONException e) {}
                } // if
            } break;
        } // switch
        // Runs after every click, including ids the switch does not match. It then sends the same
        // DATA_FIELD object, already modified, to the host.
        this.updateOFieldFromUI();
        if (mListener != null) {
            mListener.onFragmentInteractionFieldOptions(this.DATA_FIELD);
        } // if
    } // ()
    // --------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener comes from the attaching context, normally the host activity, and not from
        // a parent fragment. Any other host makes attach fail with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        } // if
    } // ()
    // --------------------------------------------------------------------------

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach do not call back into the old host.
        mListener = null;
    } // ()
    // --------------------------------------------------------------------------
    /*    CALLBACKS    */
    // --------------------------------------------------------------------------

    @Override
    public void onCancel(DialogInterface dialog) {
    } // ()
    // --------------------------------------------------------------------------

    public interface OnFragmentInteractionListener {
        /**
         * Receives the edited field after each checkbox click. The same instance is passed every
         * time.
         */
        void onFragmentInteractionFieldOptions(OField field);
    } // interface

    // --------------------------------------------------------------------------
} // class
