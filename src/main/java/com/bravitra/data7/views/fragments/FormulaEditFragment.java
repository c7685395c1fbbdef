package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OFormulaMember;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.htextview.typer.TyperTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Ask the user to build a formula
 * Members and operators can be added and edited, and the formula value is updated live.
 */
public class FormulaEditFragment extends DialogFragment {

    /**
     * Log tag for this fragment.
     */
    private static final String TAG = "EditFormulaF";

    // Fragment properties
    public boolean isFragmentOpen = false;

    // Action Buttons
    private Button mButtonAddField;
    private Button mButtonAddNumeric;
    private Button mButtonAddOperator;
    private Button mButtonOk;
    private Button mButtonCancel;
    private Button mButtonClear;

    // Listener
    private OnFragmentInteractionListener mListener;

    // View components
    private AppCompatEditText formulaView;

    // Arguments
    private static final String ARG_FORMULA = "formula";
    private static final String ARG_FIELDS = "fields_selectable";

    // Arguments values
    private String formula;
    /**
     * Fields offered in the selection dialog; also passed when parsing, displaying and evaluating
     * the formula.
     */
    private ArrayList<OField> oFieldsSelectable;

    // Internal Logic
    private boolean isFormulaValid;

    // Formula Member List
    private FormulaMemberRecyclerViewAdapter formulaMemberAdapter;
    private RecyclerView formulaMemberRecyclerView;
    private List<OFormulaMember> formulaMembers;

    // Renderers
    private TyperTextView textViewEmpty;
    /**
     * Index in formulaMembers of the row being edited; set before an edit dialog opens and read
     * again by updateMemberField and updateMemberNumeric.
     */
    public int memberClickedPosition;
    /**
     * Passed back as-is to the activity listener when OK is pressed.
     */
    public DialogFragment rendererFragment;

    // Costructor
    public FormulaEditFragment() {
    }

    /**
     * Builds the dialog, with passed parameters
     */
    public static FormulaEditFragment newInstance(String formula, ArrayList<OField> oFieldsSelectable) {
        // Arguments go through the Bundle rather than fields so they survive the system recreating
        // the fragment.
        FormulaEditFragment fragment = new FormulaEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FORMULA, formula);
        args.putParcelableArrayList(ARG_FIELDS, oFieldsSelectable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Build the fragment and assign parameters
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PREPARE FRAGMENT
        super.onCreate(savedInstanceState);
        // Without arguments, formula and oFieldsSelectable stay null and are passed as null to the
        // parsing in onViewCreated.
        if (getArguments() != null) {
            formula = getArguments().getString(ARG_FORMULA);
            oFieldsSelectable = getArguments().getParcelableArrayList(ARG_FIELDS);
        }
    }

    /**
     * Create the Fragment Layout
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_formula_edit, container, false);
    }

    /**
     * Setup the fragment list components
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // PREPARE DIALOG
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // User Interface values
        formulaView = (AppCompatEditText) view.findViewById(R.id.formulaViewValue);
        // Starts empty; updateFormula fills it once the members are parsed.
        formulaView.setText("");

        // Empty view
        textViewEmpty = (TyperTextView) getView().findViewById(R.id.textViewEmpty);
        // Hidden until updateFormulaStatus finds the member list empty.
        textViewEmpty.setVisibility(View.GONE);

        // Add button: member field
        mButtonAddField = (Button) view.findViewById(R.id.buttonAddField);
        mButtonAddField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonAddMemberField();
            }
        });
        // Add button: member numeric
        mButtonAddNumeric = (Button) view.findViewById(R.id.buttonAddNumeric);
        mButtonAddNumeric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonAddMemberNumeric();
            }
        });
        // Add button: member operator
        mButtonAddOperator = (Button) view.findViewById(R.id.buttonAddOperator);
        mButtonAddOperator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonAddMemberOperator();
            }
        });

        // Ok button
        mButtonOk = (Button) view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonOk();
            }
        });
        // Cancel button
        mButtonCancel = (Button) view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonCancel();
            }
        });
        // Clear button
        mButtonClear = (Button) view.findViewById(R.id.buttonClear);
        mButtonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonClear();
            }
        });

        // Initialize list
        formulaMemberRecyclerView = (RecyclerView) view.findViewById(R.id.dataList);
        // Prepare the linear layout
        Context context = formulaMemberRecyclerView.getContext();
        formulaMemberRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Build the members list from the formula
        formulaMembers = OFormulaMember.getFormulaMembersFromFormula(formula, oFieldsSelectable);
        // Attach the adapter for data
        formulaMemberAdapter = new FormulaMemberRecyclerViewAdapter(formulaMembers);
        formulaMemberAdapter.setRecyclerView(formulaMemberRecyclerView);
        // Row callbacks: clicks open an edit dialog for that row, and value changes write into
        // formulaMembers at the reported position, then rebuild and recheck the formula.
        formulaMemberAdapter.setCustomObjectListener(new FormulaMemberRecyclerViewAdapter.MyCustomObjectListener() {

            // CLICKS AND ACTIONS ///////////////////

            @Override
            public void onMemberFieldClick(int position) {

                // Avoid double click
                if(isFragmentOpen) {return;}
                // Set before showing the dialog so a second tap within Globals.ANIMATION_DELAY
                // milliseconds is ignored; the Handler below clears the flag, not the dialog's
                // dismissal.
                isFragmentOpen = true;

                // Prepare selection values
                memberClickedPosition = position;

                // Launches the dialog with choices
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Differs from the add button only by its action key, "action_numops_updatefield"
                // instead of "action_numops_addfield".
                SelectionFieldFragment fragment = SelectionFieldFragment.newInstance("action_numops_updatefield", getString(R.string.numops_field_selection_title), getString(R.string.numops_field_selection_info), getString(R.string.numops_field_selection_empty), oFieldsSelectable);
                fragment.rendererFragment = FormulaEditFragment.this;
                fragment.show(fragmentManager, "SelectionFieldFragment");

                // restore on click after a certain time
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        isFragmentOpen = false;
                    }
                }, Globals.ANIMATION_DELAY);
            }

            @Override
            public void onMemberNumericClick(int position, double numericValue) {

                // Avoid double click
                if(isFragmentOpen) {return;}
                isFragmentOpen = true;

                // Prepare selection values
                memberClickedPosition = position;
                // A temporary OField that only carries the current value and numeric params into
                // InputTextFragment; it is not added to oFieldsSelectable.
                OField field = new OField();
                field.name = getResources().getString(R.string.edit_formula_numeric_value);
                field.fieldNumericValue = Utils.decimalFormatLocaleUS(numericValue);
                field.type = "numeric";
                field.isMandatory = true;
                field.params = OField.BuildDefaultParamsNumericValues();

                // Launches the dialog with choices
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                InputTextFragment fragment = InputTextFragment.newInstance("action_numops_updatenumeric", getResources().getString(R.string.edit), "type_numeric", field, null);
                fragment.rendererFragment = FormulaEditFragment.this;
                fragment.show(fragmentManager, "InputTextFragment");

                // restore on click after a certain time
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        isFragmentOpen = false;
                    }
                }, Globals.ANIMATION_DELAY);
            }

            @Override
            public void onMemberNumericDataChanged(int position, double numericValue) {
                // The adapter holds this same list object, so the row position indexes
                // formulaMembers directly.
                formulaMembers.get(position).numericValue = numericValue;
                // updateFormula must run before updateFormulaStatus, because the status check
                // evaluates the freshly rebuilt formula string.
                updateFormula();
                updateFormulaStatus();
            }

            @Override
            public void onMemberOperatorDataChanged(int position, String operatorValue) {
                formulaMembers.get(position).operatorValue = operatorValue;
                updateFormula();
                updateFormulaStatus();
            }

        });
        formulaMemberRecyclerView.setAdapter(formulaMemberAdapter);
        // update formula value display
        updateFormula();
        // Validate the formula and setup visibility of empty view
        updateFormulaStatus();

    }

    /** Called when the fragment is visible. */
    @Override
    public void onStart(){
        // Runs on every start, so the full-size window is applied again whenever the dialog comes
        // back.
        super.onStart();

        // Define the window size
        Utils.setDialogSizeFromScreen(this.getDialog(), "full_size");
    }

    // BUTTONS AND ACTIONS //////////////////////////////////////////////////////////////////////////

    public void onClickButtonClear() {
        // Cleared in place rather than replaced: the adapter holds this same list instance, and a
        // new list would leave it showing the old rows.
        formulaMembers.clear();
        formulaMemberRecyclerView.getAdapter().notifyDataSetChanged();
        updateFormula();
        updateFormulaStatus();
    }

    public void onClickButtonOk() {
        if (mListener != null) {
            // Sends the string last rebuilt from the members by updateFormula; OK is only enabled
            // while updateFormulaStatus judges that string valid.
            mListener.onFragmentInteractionEditFormula(rendererFragment, formula);
        }
        dismiss();
    }

    /**
     * Dismisses without calling the listener, so no formula is reported back.
     */
    public void onClickButtonCancel() {
        // Do nothing, dismiss
        dismiss();
    }

    public void onClickButtonAddMemberField() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        SelectionFieldFragment fragment = SelectionFieldFragment.newInstance("action_numops_addfield", getString(R.string.numops_field_selection_title), getString(R.string.numops_field_selection_info), getString(R.string.numops_field_selection_empty), oFieldsSelectable);
        fragment.rendererFragment = FormulaEditFragment.this;
        fragment.show(fragmentManager, "SelectionFieldFragment");
    }

    public void onClickButtonAddMemberNumeric() {
        // Appends a numeric member and immediately opens its input dialog, pre-filled from 0.
        addMemberNumeric(0);
    }

    public void onClickButtonAddMemberOperator() {
        // New operators start as "+"; the user changes it through the row's spinner.
        addMemberOperator("+");
    }

    // ACTIONS AFTER DIALOG ///////////

    public void addMemberField(OField field) {

        // NEW FORMULA MEMBER
        OFormulaMember newMember = new OFormulaMember();
        // The type strings must match the cases in FormulaMemberViewHolder.bindData; any other
        // value renders an empty row.
        newMember.type = "member_field";
        newMember.fieldValue = field;

        // Add to formula members array
        formulaMembers.add(newMember);

        // Update rows and data
        int newPosition = formulaMembers.size() - 1 ;
        // Notified after the add, with the last index because the member was appended at the end.
        formulaMemberRecyclerView.getAdapter().notifyItemInserted(newPosition);
        formulaMemberRecyclerView.scrollToPosition(newPosition);
        updateFormula();
        updateFormulaStatus();
    }

    public void updateMemberField(OField field) {
        // Update adapter values
        OFormulaMember updateMember = formulaMembers.get(memberClickedPosition);
        // Writes to the row recorded in memberClickedPosition when its dialog was opened.
        updateMember.fieldValue = field;
        // Update UI
        formulaMemberAdapter.notifyItemChanged(memberClickedPosition);
        updateFormula();
        updateFormulaStatus();
    }

    /**
     * values only pre-fills the input dialog; the new member keeps the numericValue a new
     * OFormulaMember starts with until the dialog result arrives through updateMemberNumeric,
     * which edits the new row because memberClickedPosition points at it.
     */
    public void addMemberNumeric(float values) {

        // NEW FORMULA MEMBER
        OFormulaMember newMember = new OFormulaMember();
        newMember.type = "member_numeric";

        // Add to formula members array
        formulaMembers.add(newMember);

        // Update rows and data
        int newPosition = formulaMembers.size() - 1 ;
        formulaMemberRecyclerView.getAdapter().notifyItemInserted(newPosition);
        formulaMemberRecyclerView.scrollToPosition(newPosition);
        updateFormula();
        updateFormulaStatus();

        // Open edit dialog now
        // Prepare selection values
        memberClickedPosition = newPosition;
        OField field = new OField();
        field.name = getContext().getResources().getString(R.string.edit_formula_numeric_value);
        // For example, values 0 gives the text "0.0".
        field.fieldNumericValue = String.valueOf(values);
        field.type = "numeric";
        field.isMandatory = true;
        field.params = OField.BuildDefaultParamsNumericValues();

        // Launches the dialog with choices
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        InputTextFragment fragment = InputTextFragment.newInstance("action_numops_updatenumeric", getResources().getString(R.string.edit), "type_numeric", field, null);
        fragment.rendererFragment = FormulaEditFragment.this;
        fragment.show(fragmentManager, "InputTextFragment");

        // restore on click after a certain time
        new Handler().postDelayed(new Runnable() {
            public void run() {
                isFragmentOpen = false;
            }
        }, Globals.ANIMATION_DELAY);

    }

    /**
     * Receives the input dialog's result for the row at memberClickedPosition.
     */
    public void updateMemberNumeric(double values) {
        // Update adapter values
        OFormulaMember updateMember = formulaMembers.get(memberClickedPosition);
        updateMember.numericValue = values;
        // Update UI
        formulaMemberAdapter.notifyItemChanged(memberClickedPosition);
        updateFormula();
        updateFormulaStatus();
    }

    public void addMemberOperator(String values) {

        // NEW FORMULA MEMBER
        OFormulaMember newMember = new OFormulaMember();
        newMember.type = "member_operator";
        // The spinner only shows this operator if it equals one of
        // OFormulaMember.getOperatorEntriesValue().
        newMember.operatorValue = values;

        // Add to formula members array
        formulaMembers.add(newMember);

        // Update rows and data
        int newPosition = formulaMembers.size() - 1 ;
        formulaMemberRecyclerView.getAdapter().notifyItemInserted(newPosition);
        formulaMemberRecyclerView.scrollToPosition(newPosition);
        updateFormula();
        updateFormulaStatus();
    }

    // INTERNAL LOGIC //////////////////////////////////////////////////////////////

    /**
     * Update formula value on view
     */
    private void updateFormula() {

        // reset value
        formula = "";
        // formula was reset to "" above, so with no member list the formula is empty and the view
        // keeps its previous text.
        if (formulaMembers == null) {
            return;
        }

        // update formula value
        formula = OFormulaMember.getFormulaFromFormulaMembers(formulaMembers);

        // get the formula label to be displayed on field
        String formulaDisplay = OFormulaMember.getFormulaDisplay(formula, oFieldsSelectable, getContext());
        // Only the display label goes on screen; formula keeps the raw string that is evaluated
        // and sent to the listener.
        formulaView.setText(formulaDisplay);
    }

    /**
     * Validate the formula and update visibility of the notification TextView: "no element on the list"
     */
    private void updateFormulaStatus() {

        // TEST THE FORMULA ///////////////////
        isFormulaValid = true;
        // Invalid when evaluation throws or returns positive or negative infinity or NaN; any
        // other result counts as valid.
        try {

            // CALCULATE FORMULA
            double result = OFormulaMember.getCalculatedValue(formula, oFieldsSelectable, true);

            // It's not valid if it's infinity or not a number
            if (result == Double.POSITIVE_INFINITY || result == Double.NEGATIVE_INFINITY || Double.isNaN(result)) {
                isFormulaValid = false;
            }

        } catch (Exception e) {
            // It's not valid at all
            isFormulaValid = false;
        }

        // Disable save button if formula is not valid
        mButtonOk.setEnabled(isFormulaValid);
        // The error text and the OK button always change together, so an invalid formula cannot be
        // confirmed.
        if (!isFormulaValid) {
            formulaView.setError(getContext().getResources().getString(R.string.edit_formula_not_valid));
        }  else {
            formulaView.setError(null);
        }

        // VISIBILITY //////////////////////
        if (formulaMembers != null && formulaMembers.size() > 0) {
            textViewEmpty.setVisibility(View.GONE);
        } else {
            textViewEmpty.setVisibility(View.VISIBLE);
            // Restarts the typing animation on every status update while the list is empty, for
            // example after each Clear.
            textViewEmpty.animateText(textViewEmpty.getText());
        }
    }

    // INTERFACE ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; attaching to any other context fails at
        // once with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FormulaEditFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment keeps no reference to the activity; onClickButtonOk
        // checks for null.
        mListener = null;
    }

    /**
     * A fragment communicate to its container activity thru a callback interface
     */
    public interface OnFragmentInteractionListener {
        /**
         * fragment is this dialog's rendererFragment, null if never set; formula is the string
         * rebuilt from the members.
         */
        void onFragmentInteractionEditFormula(DialogFragment fragment, String formula);
    }

}
