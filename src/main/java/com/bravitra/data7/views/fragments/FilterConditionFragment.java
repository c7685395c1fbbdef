/*
 * Shows a full-size dialog in which the user builds or edits one filter condition: a coordinator,
 * a field, an operator for that field and, for most operators, a value. newInstance packs the
 * inputs into arguments, onCreate unpacks them or creates a fresh condition, and onViewCreated
 * wires the widgets and then calls updateFilterCondition to load the condition into the UI.
 * Choosing a field goes through updateField, which rebuilds the operator list and the value editor
 * in a fixed order and then re-applies any stored operator. Every handler edits the single
 * filterCondition object in place and refreshes the summary text. OK hands that same object, the
 * action string and rendererFragment to the host activity's listener.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OFilterCondition;
import com.bravitra.data7.dao.OFilterConditionOperator;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.bravitra.data7.utils.widgets.toggleswitch.BaseToggleSwitch;
import com.bravitra.data7.utils.widgets.toggleswitch.ToggleSwitch;
import com.bravitra.data7.views.FieldRecyclerViewAdapter;
import com.bravitra.data7.views.renderers.RendererFieldCheckbox;
import com.bravitra.data7.views.renderers.RendererFieldDate;
import com.bravitra.data7.views.renderers.RendererFieldLinkWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldList;
import com.bravitra.data7.views.renderers.RendererFieldListWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldNumericWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldRating;
import com.bravitra.data7.views.renderers.RendererFieldTextWithFragment;
import com.bravitra.data7.views.renderers.RendererFieldYear;
import com.nshmura.snappysmoothscroller.SnapType;
import com.nshmura.snappysmoothscroller.SnappyLinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Dialog for one filter condition; the host activity must implement OnFragmentInteractionListener,
 * otherwise onAttach throws.
 */
public class FilterConditionFragment extends DialogFragment {

    private static final String TAG = "FilterConditionF";
    /**
     * Bundle keys: newInstance writes them and onCreate reads them back, so both sides must use
     * the same constants.
     */
    private static final String ARG_ACTION = "action";
    private static final String ARG_TITLE = "title";
    private static final String ARG_INFO = "info";
    private static final String ARG_FILTER_CONDITION = "filter_condition";
    private static final String ARG_FIELDS = "fields";

    /**
     * Action values a caller can pass to newInstance; this class never branches on them and only
     * returns the stored action to the listener on OK.
     */
    public static final String ACTION_FILTER_CONDITION_ADD = "action_filter_condition_add";
    public static final String ACTION_FILTER_CONDITION_UPDATE = "action_filter_condition_update";

    /**
     * Copied from the arguments in onCreate; title and info are shown in the header, and action is
     * returned untouched on OK.
     */
    private String action;
    private String title;
    private String info;

    private TextView mTextViewTitle;
    private TextView mTextViewInfo;

    // property
    private OFilterCondition filterCondition;
    /**
     * Candidate fields, passed unchanged to SelectionFieldFragment when the user asks to pick a
     * field.
     */
    private ArrayList<OField> FIELDS;
    /**
     * Operators offered for the current field type, rebuilt by one of the buildListOperators_
     * methods whenever a field is applied; each entry's position equals its list index and adapter
     * position. It stays null until a field with a listed type has been applied.
     */
    private ArrayList<OFilterConditionOperator> OPERATORS;

    // coordinator toggle
    private ToggleSwitch mToggleSwitchCoordinator;
    /**
     * Parallel to mCoordinatorDisplayEntries: the toggle position used as the index into the
     * display labels is also the index of the stored coordinator value here.
     */
    public String[] mCoordinatorValueEntries;
    private String[] mCoordinatorDisplayEntries;
    /**
     * Shows the text produced by OFilterCondition.getFilterConditionDisplay for the current
     * condition; cleared by resetUIInitState.
     */
    private TextView mTextViewFilterConditionInfo;

    // field selection
    private Button mButtonSelectField;
    /**
     * Shows only the selected field, as a one-element list built in updateField.
     */
    private RecyclerView fieldRecyclerView;
    private FieldRecyclerViewAdapter fieldRecyclerViewAdapter;

    // operator selection
    private LinearLayout operatorLinearLayout;
    private RecyclerView operatorRecyclerView;
    /**
     * Rebuilt together with OPERATORS in updateUIOperatorList; updateOperatorSelection calls
     * notifyItemChanged on it to redraw tinted icons.
     */
    private FilterOperatorRecyclerViewAdapter operatorRecyclerViewAdapter;

    // value selection
    private LinearLayout inputValueLinearLayout;
    /**
     * Container that the value renderers are built into; its children are removed before each
     * rebuild, so only one value editor exists at a time.
     */
    private LinearLayout inputValueLinearLayoutContent;

    // buttons
    private Button mButtonOk;
    private Button mButtonCancel;

    // caller fragment
    public DialogFragment rendererFragment;
    /**
     * Set in onAttach and cleared in onDetach, so it is null only while the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FilterConditionFragment.
     */
    public static FilterConditionFragment newInstance(String action, String title, String info, OFilterCondition fc, ArrayList<OField> fields) {
        // fc may be null, as when adding a condition; onCreate then creates a fresh condition.
        FilterConditionFragment fragment = new FilterConditionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACTION, action);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_INFO, info);
        args.putParcelable(ARG_FILTER_CONDITION, fc);
        args.putParcelableArrayList(ARG_FIELDS, fields);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, which the fragment framework needs to recreate the fragment;
     * inputs travel only through the arguments Bundle.
     */
    public FilterConditionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the values newInstance stored; with no arguments the fields stay null and only the
        // default condition below is created.
        if (getArguments() != null) {
            action = getArguments().getString(ARG_ACTION);
            title = getArguments().getString(ARG_TITLE);
            info = getArguments().getString(ARG_INFO);
            filterCondition = getArguments().getParcelable(ARG_FILTER_CONDITION);
            FIELDS = getArguments().getParcelableArrayList(ARG_FIELDS);
        }

        // With no condition given, a new one gets a fresh uid and the coordinator "and". If that
        // value is not among the coordinator entries, updateFilterCondition falls back to toggle
        // position 0.
        if (filterCondition == null) {
            filterCondition = new OFilterCondition();
            filterCondition.uid = Utils.createUUID();
            filterCondition.coordinator = "and";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as fragments require.
        View view = inflater.inflate(R.layout.fragment_filter_condition, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides the dialog window's own title bar, so the title appears only in the layout's
        // textViewTitle.
        getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE);

        // TITLE and INFORMATION
        mTextViewTitle = getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(title);
        mTextViewInfo = getView().findViewById(R.id.textViewInfo);
        mTextViewInfo.setText(info);

        // OVERSCROLL EFFECT
        ScrollView scrollView = view.findViewById(R.id.scrollView);
        // Adds the overscroll bounce effect to the vertical scroll view that holds the whole form.
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        // FILTER CONDITION CONTENT
        mTextViewFilterConditionInfo = getView().findViewById(R.id.filterConditopnViewValue);

        // COORDINATOR
        mCoordinatorValueEntries = OFilterCondition.getCoordinatorEntriesValue();
        // Display labels for the toggle, index-aligned with mCoordinatorValueEntries.
        mCoordinatorDisplayEntries = OFilterCondition.getCoordinatorEntriesDisplay(getContext());
        mToggleSwitchCoordinator = getView().findViewById(R.id.toggleSwitchCoordinator);
        ArrayList<String> mCoordinatorDisplayEntriesList = new ArrayList<>(Arrays.asList(mCoordinatorDisplayEntries));
        // The toggle is given the labels as a list, in the same order as the arrays.
        mToggleSwitchCoordinator.setLabels(mCoordinatorDisplayEntriesList);
        mToggleSwitchCoordinator.setOnToggleSwitchChangeListener(new BaseToggleSwitch.OnToggleSwitchChangeListener() {
            @Override
            public void onToggleSwitchChangeListener(int position, boolean isChecked) {
                // Uses the toggle's checked position, not the callback arguments, and maps it
                // through the value array; the two coordinator arrays must have the same length
                // and order for this index to be valid.
                int selection = mToggleSwitchCoordinator.getCheckedTogglePosition();
                String newCoordinator = mCoordinatorValueEntries[selection];
                filterCondition.coordinator = newCoordinator;
                updateFilterConditionInfo(); // no field redraw for coordinator
            }
        });

        // FIELD SELECTION
        fieldRecyclerView = getView().findViewById(R.id.fieldRecyclerView);
        fieldRecyclerView.setHasFixedSize(true);
        mButtonSelectField = view.findViewById(R.id.buttonSelectField);
        mButtonSelectField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SHOW SELECTION FIELD FRAGMENT
                FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
                SelectionFieldFragment dialogFragment = SelectionFieldFragment.newInstance("action_filter_selectfield",
                        getString(R.string.filter_field_selection_title),
                        getString(R.string.filter_field_selection_info),
                        getString(R.string.filter_field_selection_empty),
                        FIELDS);
                // Gives the picker a reference to this dialog; updateField is public so that a
                // chosen field can be pushed back into this form.
                dialogFragment.rendererFragment = FilterConditionFragment.this;
                dialogFragment.show(mFragmentManager, "SelectionFieldFragment");
            }
        });

        // OPERATOR SELECTION
        operatorLinearLayout = getView().findViewById(R.id.operatorLinearLayout);
        operatorRecyclerView = getView().findViewById(R.id.operatorRecyclerView);
        operatorRecyclerView.setHasFixedSize(true);
        // Horizontal operator strip that snaps the chosen item to the centre with a decelerating
        // animation; updateOperatorSelection scrolls to the selected operator.
        SnappyLinearLayoutManager layoutManager = new SnappyLinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setSnapType(SnapType.CENTER);
        layoutManager.setSnapInterpolator(new DecelerateInterpolator());
        operatorRecyclerView.setLayoutManager(layoutManager);
        // horizontal overscroll
        OverScrollDecoratorHelper.setUpOverScroll(operatorRecyclerView, 1);

        // VALUE SELECTION
        inputValueLinearLayout = getView().findViewById(R.id.inputValueLinearLayout);
        // The outer layout controls visibility of the value section, and the inner one holds the
        // renderer views.
        inputValueLinearLayoutContent = getView().findViewById(R.id.inputValueLinearLayoutContent);

        // OK BUTTON
        mButtonOk = view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK starts disabled after reset and is enabled only by validateFilterCondition.
                onClickButtonOk();
            }
        });

        // CANCEL BUTTON
        mButtonCancel = view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickButtonCancel();
            }
        });

        // populate the filter condition
        updateFilterCondition();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the dialog size on every start, once the dialog window exists.
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");
    }

    //------------------------------------------------------------------------
    // UI UPDATE METHODS
    //------------------------------------------------------------------------

    private void updateFilterCondition() {
        // Scans every coordinator entry and keeps the index of the last one that equals the stored
        // coordinator. For example, a coordinator equal to the entry at index 1 selects toggle
        // position 1, while a null or unmatched coordinator keeps position 0.
        int selection = 0;
        for (int i=0; i < mCoordinatorValueEntries.length; i++) {
            if (filterCondition.coordinator!=null && filterCondition.coordinator.equals(mCoordinatorValueEntries[i])) {
                selection = i;
            }
        }
        mToggleSwitchCoordinator.setCheckedTogglePosition(selection);

        // A null field resets the form; otherwise updateField rebuilds the operator and value
        // sections.
        updateField(filterCondition.field);

        // The stored operator is matched by its type against the freshly built OPERATORS, so the
        // condition ends up holding the list's own instance, with its image and position.
        // updateField has already done this for a non-null field, and a second lookup finds the
        // same type again.
        if (filterCondition.operator !=null) {
            updateOperatorSelection(filterCondition.operator.type);
        }
    }

    private void updateFilterConditionInfo() {
        // Rebuilds the whole summary from the current condition; every value listener calls this
        // after writing its value.
        String filterConditionInfo = OFilterCondition.getFilterConditionDisplay(getContext(), filterCondition);
        mTextViewFilterConditionInfo.setText(filterConditionInfo);
    }

    /* Enable the OK button only when both field and operator are set */
    private void validateFilterCondition() {

        // The condition is valid only when both a field and an operator are set; the value is not
        // checked, so OK can be enabled with an empty value.
        boolean isValid = true;
        isValid = ( (filterCondition.field!=null) ? true : false );
        isValid = ( (filterCondition.operator!=null && isValid) ? true : false );
        if (isValid) {
            mButtonOk.setEnabled(true);
        } else {
            mButtonOk.setEnabled(false);
        }
        // The summary is refreshed on every validation, valid or not.
        updateFilterConditionInfo();
    }

    /**
     * Returns the form to its empty state: no field shown, operator and value sections hidden,
     * summary empty and OK disabled. It does not clear filterCondition.operator or OPERATORS.
     */
    private void resetUIInitState() {
        fieldRecyclerView.setAdapter(null);

        operatorLinearLayout.setVisibility(View.GONE);
        operatorRecyclerView.setAdapter(null);

        inputValueLinearLayout.setVisibility(View.GONE);
        inputValueLinearLayoutContent.removeAllViews();

        // filter condition information
        mTextViewFilterConditionInfo.setText("");

        // ok button
        mButtonOk.setEnabled(false);
    }

    //------------------------------------------------------------------------
    // UPDATE FIELD SECTION
    //------------------------------------------------------------------------

    public void updateField(OField fieldSelected) {

        // The field is stored first so every helper below reads it from filterCondition.
        filterCondition.field = fieldSelected;

        if (filterCondition.field==null) {
            resetUIInitState();
        } else {
            // Create the array list that contain the field value
            ArrayList<OField> fieldList = new ArrayList<>();
            // The adapter takes a list, so the single selected field is wrapped in a one-element
            // list.
            fieldList.add(fieldSelected);

            // update fields section
            fieldRecyclerViewAdapter = new FieldRecyclerViewAdapter(fieldList);
            fieldRecyclerView.setAdapter(fieldRecyclerViewAdapter);

            // update operator section
            updateUIOperatorList();

            // update value section
            updateUIValueView();

            // validation
            if (filterCondition.operator != null) {
                updateOperatorSelection(filterCondition.operator.type);
            }
            // Runs after the operator step so OK reflects both the new field and any operator that
            // survived the type lookup.
            validateFilterCondition();
        }

    }

    //------------------------------------------------------------------------
    // UPDATE OPERATOR SECTION
    //------------------------------------------------------------------------

    private void updateUIOperatorList() {
        // Nothing to offer without a field; callers only reach this with a field set.
        if (filterCondition.field==null) return;

        String fieldType = filterCondition.field.type;
        // Maps field types to operator sets: image_uri gets empty and not_empty; text-like and
        // multi-value types get like and not_like; list and checkbox get = and !=; numeric,
        // numops, date, rating and year get =, !=, < and >.
        switch (fieldType) {
            case "image_uri":
                buildListOperators_emptyness();
                break;
            case "text":
            case "textarea":
            case "list_multi":
            case "link":
            case "autolink":
                buildListOperators_likely();
                break;
            case "list":
            case "checkbox":
                buildListOperators_equality();
                break;
            case "numeric":
            case "numops":
            case "date":
            case "rating":
            case "year":
                buildListOperators_numeric();
                break;
            // For any other type OPERATORS is not rebuilt, so the adapter below receives whatever
            // list was there before, or null.
            default:
                break;
        }

        // publish operator list
        operatorRecyclerViewAdapter = new FilterOperatorRecyclerViewAdapter(OPERATORS);
        operatorRecyclerViewAdapter.setCustomObjectListener(new FilterOperatorRecyclerViewAdapter.MyCustomObjectListener() {
            @Override
            public void onClickItem(OFilterConditionOperator item) {
                updateOperatorSelection(item.type);
            }

            @Override
            public void onLongClickItem(OFilterConditionOperator item) {
                // nothing
            }
        });
        operatorRecyclerView.setAdapter(operatorRecyclerViewAdapter);
        // Shown here and hidden only by resetUIInitState.
        operatorLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Two containment operators. Each position equals its list index, which
     * updateOperatorSelection uses for notifyItemChanged and scrolling. They reuse the "=" and
     * "!=" icons.
     */
    private void buildListOperators_likely() {
        OPERATORS = new ArrayList<>();

        int number_operators = 2;
        for (int i=0; i<number_operators; i++) {
            OFilterConditionOperator operator = new OFilterConditionOperator();
            operator.position = i;

            switch(i) {
                case 0:
                    operator.type = "like";
                    operator.name = getString(R.string.filter_operator_like);
                    operator.image = OFilterConditionOperator.getThemeDrawable(getContext(), "=");
                    break;
                case 1:
                    operator.type = "not_like";
                    operator.name = getString(R.string.filter_operator_not_like);
                    operator.image = OFilterConditionOperator.getThemeDrawable(getContext(), "!=");
                    break;
            }

            OPERATORS.add(operator);
        }
    }

    /**
     * Four comparison operators at positions 0 to 3, shared by numbers, dates, ratings and years.
     */
    private void buildListOperators_numeric() {
        OPERATORS = new ArrayList<>();

        int number_operators = 4;
        for (int i=0; i<number_operators; i++) {
            OFilterConditionOperator operator = new OFilterConditionOperator();
            operator.position = i;
            switch(i) {
                case 0:
                    operator.type = "=";
                    operator.name = getString(R.string.filter_operator_equal);
                    operator.image = OFilterConditionOperator.getThemeDrawable(getContext(), "=");
                    break;
                case 1:
                    operator.type = "!=";
                    operator.name = getString(R.string.filter_operator_different);
                    operator.image = OFilterConditionOperator.getThemeDrawable(getContext(), "!=");
                    break;
                case 2:
                    operator.type = "<";
                    operator.name = getString(R.string.filter_operator_inf);
                    operator.image = OFilterConditionOperator.getThemeDrawable(getContext(), "<");
                    break;
                case 3:
                    operator.type = ">";
                    operator.name = getString(R.string.filter_operator_sup);
                    operator.image = OFilterConditionOperator.getThemeDrawable(getContext(), ">");
                    break;
            }

            OPERATORS.add(operator);
        }
    }

    /**
     * Operators that test only whether a value is present; selecting either one hides the value
     * section.
     */
    private void buildListOperators_emptyness() {
        OPERATORS = new ArrayList<>();

        int number_operators = 2;
        for (int i=0; i<number_operators; i++) {
            OFilterConditionOperator operator = new OFilterConditionOperator();
            operator.position = i;
            switch(i) {
                case 0:
                    operator.type = "empty";
                    operator.name = getString(R.string.filter_operator_empty);
                    operator.image = OFilterConditionOperator.getThemeDrawable(getContext(), "empty");
                    break;
                case 1:
                    operator.type = "not_empty";
                    operator.name = getString(R.string.filter_operator_notempty);
                    operator.image = OFilterConditionOperator.getThemeDrawable(getContext(), "not_empty");
                    break;
            }
            OPERATORS.add(operator);
        }
    }

    /**
     * Exact match operators for single-choice list and checkbox fields.
     */
    private void buildListOperators_equality() {
        OPERATORS = new ArrayList<>();

        int number_operators = 2;
        for (int i=0; i<number_operators; i++) {
            OFilterConditionOperator operator = new OFilterConditionOperator();
            operator.position = i;
            switch(i) {
                case 0:
                    operator.type = "=";
                    operator.name = getString(R.string.filter_operator_equal);
                    operator.image = OFilterConditionOperator.getThemeDrawable(getContext(), "=");
                    break;
                case 1:
                    operator.type = "!=";
                    operator.name = getString(R.string.filter_operator_different);
                    operator.image = OFilterConditionOperator.getThemeDrawable(getContext(), "!=");
                    break;
            }
            OPERATORS.add(operator);
        }
    }

    /**
     * Finds the operator with the given type in OPERATORS, keeping the last match, and stores it
     * in the condition even when none matches. Validation runs before the early return, so an
     * unknown type leaves the operator null and OK disabled.
     */
    private void updateOperatorSelection(String newOperatorType) {

        // 1. Mise à jour du UI avec l'opérateur passé en paramètre
        OFilterConditionOperator filterConditionOperator = null;
        // 1A. Recherche de l'option correspondante
        for (OFilterConditionOperator operator : OPERATORS) {
            if (operator.type.equals(newOperatorType)) {
                filterConditionOperator = operator;
            }
        }
        // 1B. Sauvegarde de l'opérateur et mise à jour du filter condition
        filterCondition.operator = filterConditionOperator;
        validateFilterCondition();

        if (filterConditionOperator==null) {
            return;
        }

        // 1B. Hard refresh de l'affichage des autres options
        updateUIValueViewFromOperator();

        // 1C. Mise à jour graphique
        Drawable drawable = DrawableCompat.wrap(filterConditionOperator.image).mutate();
        drawable.setColorFilter(
                ResourcesCompat.getColor(getContext().getResources(), R.color.colorListSelection, null),
                PorterDuff.Mode.SRC_IN);
        // Uses the operator's position as the adapter index, which relies on position equalling
        // the list index set by the builders.
        operatorRecyclerView.getAdapter().notifyItemChanged(filterConditionOperator.position);
        // Ensure all the others attributes are in default state.
        for (OFilterConditionOperator operator : OPERATORS) {
            if (!operator.type.equals(filterConditionOperator.type)) {
                DrawableCompat.wrap(operator.image).clearColorFilter();
                operatorRecyclerView.getAdapter().notifyItemChanged(operator.position);
            }
        }
        // With the snapping layout manager, this brings the selected operator to the centre of the
        // strip.
        operatorRecyclerView.smoothScrollToPosition(filterConditionOperator.position);
    }

    //------------------------------------------------------------------------
    // UPDATE VALUE SECTION
    //------------------------------------------------------------------------

    private void updateUIValueView() {
        // 1. Reset du UI
        inputValueLinearLayout.setVisibility(View.GONE);
        inputValueLinearLayoutContent.removeAllViews();

        if (filterCondition.field==null) {
            return;
        }

        // 2. Mise à jour du UI avec l'opérateur actuellement paramétré
        // 2A. Deactivate titleDisplayed parameter (non pertinent dans contexte filtre)
        filterCondition.field.isMandatory = false;
        filterCondition.field.isTitleDisplayed = false;

        // 2B. Construction du rendu souhaité
        String fieldType = filterCondition.field.type;
        // Each case builds the renderer for its type, loads the matching value member of the
        // field, and installs a listener that writes edits back to that same member and refreshes
        // the summary. Types without a case, such as image_uri, leave the container empty.
        switch (fieldType) {
            case "text":
                RendererFieldTextWithFragment rendererFieldTextWithFragment = new RendererFieldTextWithFragment(getContext(), inputValueLinearLayoutContent,
                        filterCondition.field, getActivity().getSupportFragmentManager());
                rendererFieldTextWithFragment.setFieldName(filterCondition.field.name);
                rendererFieldTextWithFragment.setFieldValue(filterCondition.field.fieldTextValue);
                rendererFieldTextWithFragment.setCustomObjectListener(new RendererFieldTextWithFragment.MyCustomObjectListener() {
                    @Override
                    public void onDataChanged(long id, String value) {
                        filterCondition.field.fieldTextValue = value;
                        updateFilterConditionInfo();
                    }
                });
                break;
            case "textarea":
                // Textarea fields reuse the text renderer but read and write fieldTextAreaValue
                // instead of fieldTextValue.
                RendererFieldTextWithFragment rendererFieldTextAreaWithFragment = new RendererFieldTextWithFragment(getContext(), inputValueLinearLayoutContent,
                        filterCondition.field, getActivity().getSupportFragmentManager());
                rendererFieldTextAreaWithFragment.setFieldName(filterCondition.field.name);
                rendererFieldTextAreaWithFragment.setFieldValue(filterCondition.field.fieldTextAreaValue);
                rendererFieldTextAreaWithFragment.setCustomObjectListener(new RendererFieldTextWithFragment.MyCustomObjectListener() {
                    @Override
                    public void onDataChanged(long id, String value) {
                        filterCondition.field.fieldTextAreaValue = value;
                        updateFilterConditionInfo();
                    }
                });
                break;
            case "numeric":
                RendererFieldNumericWithFragment rendererFieldNumericWithFragment = new RendererFieldNumericWithFragment(getContext(), inputValueLinearLayoutContent,
                        filterCondition.field, getActivity().getSupportFragmentManager());
                rendererFieldNumericWithFragment.setFieldName(filterCondition.field.name);
                rendererFieldNumericWithFragment.setFieldValue(filterCondition.field.fieldNumericValue);
                rendererFieldNumericWithFragment.setCustomObjectListener(new RendererFieldNumericWithFragment.MyCustomObjectListener() {
                    @Override
                    public void onDataChanged(long id, String value) {
                        // Input that parses as a double is stored through
                        // Utils.decimalFormatLocaleUS; input that does not, such as "1,5" or a
                        // null value, throws inside the try and stores null.
                        try {
                            double number = Double.parseDouble(value);
                            filterCondition.field.fieldNumericValue = Utils.decimalFormatLocaleUS(number);
                        } catch (Exception e) {
                            filterCondition.field.fieldNumericValue = null;
                        }
                        updateFilterConditionInfo();
                    }
                });
                break;
            case "numops":
                RendererFieldNumericWithFragment rendererFieldNumOpsWithFragment = new RendererFieldNumericWithFragment(getContext(), inputValueLinearLayoutContent,
                        filterCondition.field, getActivity().getSupportFragmentManager());
                rendererFieldNumOpsWithFragment.setFieldName(filterCondition.field.name);
                rendererFieldNumOpsWithFragment.setFieldValue(filterCondition.field.fieldNumOpsValue);
                rendererFieldNumOpsWithFragment.setCustomObjectListener(new RendererFieldNumericWithFragment.MyCustomObjectListener() {
                    @Override
                    public void onDataChanged(long id, String value) {
                        // An expression such as "2+3" is not evaluated: parsing fails and the
                        // stored value becomes null.
                        try {
                            // do not compute expression inside filter condition
                            double number = Double.parseDouble(value);
                            filterCondition.field.fieldNumOpsValue = Utils.decimalFormatLocaleUS(number);
                        } catch (Exception e) {
                            filterCondition.field.fieldNumOpsValue = null;
                        }
                        updateFilterConditionInfo();
                    }
                });
                break;
            case "list":
                // Single-choice list editor built with null as its last argument; the chosen value
                // is stored as a long.
                RendererFieldList rendererFieldList = new RendererFieldList(getContext(), inputValueLinearLayoutContent, filterCondition.field, null);
                rendererFieldList.setFieldName(filterCondition.field.name);
                rendererFieldList.setFieldValue(filterCondition.field.fieldListValue);
                rendererFieldList.setCustomObjectListener(new RendererFieldList.MyCustomObjectListener() {
                    @Override
                    public void onDataChanged(long id, long value) {
                        filterCondition.field.fieldListValue = value;
                        updateFilterConditionInfo();
                    }

                    @Override
                    public void onFieldSettingsChanged(long id, long background_color) {
                        // nothing
                    }
                });
                break;
            case "list_multi":
                // Multi-choice list values arrive and are stored as one string.
                RendererFieldListWithFragment rendererFieldListWithFragment = new RendererFieldListWithFragment(
                        getContext(), inputValueLinearLayoutContent, filterCondition.field, getActivity().getSupportFragmentManager());
                rendererFieldListWithFragment.setFieldName(filterCondition.field.name);
                rendererFieldListWithFragment.setFieldValue(filterCondition.field.fieldListValues);
                rendererFieldListWithFragment.setCustomObjectListener(new RendererFieldListWithFragment.MyCustomObjectListener() {
                    @Override
                    public void onFieldSettingsChanged(long id) {

                    }

                    @Override
                    public void onDataChanged(long id, String value) {
                        filterCondition.field.fieldListValues = value;
                        updateFilterConditionInfo();
                    }
                });
                break;
            case "link":
                // Link edits store only the values string; the items list passed to onDataChanged
                // is not kept, unlike in the autolink case.
                RendererFieldLinkWithFragment rendererFieldLinkWithFragment = new RendererFieldLinkWithFragment(getContext(), inputValueLinearLayoutContent, null,
                        filterCondition.field, getActivity().getSupportFragmentManager());
                rendererFieldLinkWithFragment.setFieldName(filterCondition.field.name);
                rendererFieldLinkWithFragment.setFieldValue(filterCondition.field.fieldLinkValues, filterCondition.field.fieldLinkItems);
                rendererFieldLinkWithFragment.setCustomObjectListener(new RendererFieldLinkWithFragment.MyCustomObjectListener() {

                    @Override
                    public void onItemClick(OItem selectedCustomObject) {
                        // nothing
                    }

                    @Override
                    public void onDataChanged(long id, String values, ArrayList<OItem> items) {
                        filterCondition.field.fieldLinkValues = values;
                        updateFilterConditionInfo();
                    }
                });
                break;
            case "autolink":
                RendererFieldLinkWithFragment rendererFieldAutoLinkWithFragment = new RendererFieldLinkWithFragment(getContext(), inputValueLinearLayoutContent, null,
                        filterCondition.field, getActivity().getSupportFragmentManager());
                rendererFieldAutoLinkWithFragment.setFieldName(filterCondition.field.name);
                rendererFieldAutoLinkWithFragment.setFieldValue(filterCondition.field.fieldAutoLinkValues,
                        filterCondition.field.fieldAutoLinkItems);
                rendererFieldAutoLinkWithFragment.setCustomObjectListener(new RendererFieldLinkWithFragment.MyCustomObjectListener() {

                    @Override
                    public void onItemClick(OItem selectedCustomObject) {
                        // nothing
                    }

                    @Override
                    public void onDataChanged(long id, String values, ArrayList<OItem> items) {
                        // Autolink keeps the values, the items and a display string built from the
                        // items.
                        filterCondition.field.fieldAutoLinkValues = values;
                        filterCondition.field.fieldAutoLinkItems = items;
                        // generate display value from items
                        String display = "";
                        for (OItem item : items) {
                            display += Globals.FIELD_MULTI_DISPLAY_SEPARATOR + item.rendererTitleValue;
                        }
                        if (display.length()>0) {
                            display = display.substring(Globals.FIELD_MULTI_DISPLAY_SEPARATOR.length());
                        }
                        filterCondition.field.fieldAutoLinkDisplay = display;
                        updateFilterConditionInfo();
                    }

                });
                break;
            case "date":
                // Date values are stored as a Date object.
                RendererFieldDate rendererFieldDate = new RendererFieldDate(getContext(), inputValueLinearLayoutContent, filterCondition.field);
                rendererFieldDate.setFieldName(filterCondition.field.name);
                rendererFieldDate.setFieldValue(filterCondition.field.fieldDateValue);
                rendererFieldDate.setCustomObjectListener(new RendererFieldDate.MyCustomObjectListener() {

                    @Override
                    public void onDataChanged(long id, Date value) {
                        filterCondition.field.fieldDateValue = value;
                        updateFilterConditionInfo();
                    }
                });
                break;
            case "year":
                // Year values are kept as strings.
                RendererFieldYear rendererFieldYear = new RendererFieldYear(getContext(), inputValueLinearLayoutContent, filterCondition.field, getActivity().getSupportFragmentManager());
                rendererFieldYear.setFieldName(filterCondition.field.name);
                rendererFieldYear.setFieldValue(filterCondition.field.fieldYearValue);
                rendererFieldYear.setCustomObjectListener(new RendererFieldYear.MyCustomObjectListener() {
                    @Override
                    public void onDataChanged(long id, String value) {
                        filterCondition.field.fieldYearValue = value;
                        updateFilterConditionInfo();
                    }
                });
                break;
            case "rating":
                // Rating values are stored as a float.
                RendererFieldRating rendererFieldRating = new RendererFieldRating(getContext(), inputValueLinearLayoutContent, filterCondition.field);
                rendererFieldRating.setFieldName(filterCondition.field.name);
                rendererFieldRating.setFieldValue(filterCondition.field.fieldRatingValue);
                rendererFieldRating.setCustomObjectListener(new RendererFieldRating.MyCustomObjectListener() {
                    @Override
                    public void onDataChanged(long id, float value) {
                        filterCondition.field.fieldRatingValue = value;
                        updateFilterConditionInfo();
                    }
                });
                break;
            case "checkbox":
                // Checkbox values are stored as an int.
                RendererFieldCheckbox rendererFieldCheckbox = new RendererFieldCheckbox(getContext(), inputValueLinearLayoutContent, filterCondition.field);
                rendererFieldCheckbox.setFieldName(filterCondition.field.name);
                rendererFieldCheckbox.setFieldValue(filterCondition.field.fieldCheckboxValue);
                rendererFieldCheckbox.setCustomObjectListener(new RendererFieldCheckbox.MyCustomObjectListener() {
                    @Override
                    public void onDataChanged(long id, int value) {
                        filterCondition.field.fieldCheckboxValue = value;
                        updateFilterConditionInfo();
                    }
                });
                break;
        }

        // Shown even when no renderer was added; updateUIValueViewFromOperator may hide it again
        // afterwards.
        inputValueLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Requires filterCondition.operator to be non-null; the only caller returns early when it is
     * null.
     */
    private void updateUIValueViewFromOperator() {

        String operatorType = filterCondition.operator.type;
        // Only empty and not_empty hide the value section; like, not_like and every other operator
        // show it.
        switch(operatorType) {
            case "empty":
            case "not_empty":
                // condition operator is isEmpty, it does not need a value to be set.
                inputValueLinearLayout.setVisibility(View.GONE);
                break;
            case "like":
            case "not_like":
                // the condition value should be an array of values to search in.
                inputValueLinearLayout.setVisibility(View.VISIBLE);
                break;
            default:
                // generic operator
                inputValueLinearLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    //------------------------------------------------------------------------
    // CALLBACK BUTTONS
    //------------------------------------------------------------------------

    public void onClickButtonOk() {
        // Passes the same condition object that was edited in place, together with the stored
        // action and rendererFragment; with no listener the dialog simply closes.
        if (mListener!=null) {
            mListener.onFragmentInteractionFilterConditionSelection(action, rendererFragment, filterCondition);
        }
        dismiss();
    }

    /**
     * Closes without notifying the listener; edits already written into filterCondition are not
     * undone here.
     */
    public void onClickButtonCancel() {
        // interface CANCEL
        dismiss();
    }

    //------------------------------------------------------------------------
    // DATA INTERACTION
    //------------------------------------------------------------------------

    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the host activity; receives the action given to newInstance, so the
         * receiver can tell an added condition from an updated one.
         */
        void onFragmentInteractionFilterConditionSelection(String action, DialogFragment rendererFragment, OFilterCondition filterCondition);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching context must implement the listener; any other context raises a
        // RuntimeException here.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FilterConditionFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the dialog holds no reference to the activity afterwards.
        mListener = null;
    }
}
