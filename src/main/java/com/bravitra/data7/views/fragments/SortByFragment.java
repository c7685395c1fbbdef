/*
 * Shows a dialog for choosing one sort field and whether to reverse the order, and reports the
 * result to the hosting activity. newInstance packs the action, texts, current field, reverse flag
 * (1 means reversed) and the candidate fields; onCreate unpacks them. The select-field button
 * opens a SelectionFieldFragment with those fields and sets this dialog as its rendererFragment.
 * updateField is the one place that stores sortField and refreshes the view, showing either a
 * one-row list or an animated empty message and enabling OK and the checkbox only when a field is
 * set. OK and Reset both send the action, rendererFragment, field and order to the listener
 * captured in onAttach, then dismiss.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.htextview.typer.TyperTextView;
import com.bravitra.data7.views.FieldRecyclerViewAdapter;

import java.util.ArrayList;

public class SortByFragment extends DialogFragment {
    private static final String TAG = "SortByF";
    private static final String ARG_ACTION = "action";
    private static final String ARG_TITLE = "title";
    private static final String ARG_INFO = "info";
    private static final String ARG_SORT_FIELD = "sort_field";
    private static final String ARG_SORT_REVERSE_ORDER = "sort_reverse_order";
    private static final String ARG_FIELDS = "fields";
    /**
     * Action strings available to callers to pass into newInstance; the listener receives back
     * whichever one was given.
     */
    public static final String ACTION_SORTBY = "action_sortby";
    public static final String ACTION_SORTBY_RESET = "action_sortby_reset";
    /**
     * A null value means no sort field is chosen; updateField then disables OK and the reverse
     * checkbox.
     */
    private OField sortField;

    private String action;
    private String title;
    private String info;
    /**
     * 1 means reversed order; any other value leaves the checkbox unchecked.
     */
    private int sortReverseOrder;
    private ArrayList<OField> FIELDS;
    private OnFragmentInteractionListener mListener;

    public DialogFragment rendererFragment;

    private Button mButtonOk;
    private Button mButtonCancel;
    private Button mButtonReset;
    private Button mButtonSelectField;
    private TextView mTextViewTitle;
    private TextView mTextViewInfo;
    private CheckBox mCheckBoxReverseOrder;
    private RecyclerView fieldRecyclerView;
    private TyperTextView mTextViewEmpty;
    private FieldRecyclerViewAdapter recyclerViewAdapter;

    public SortByFragment() {
    }

    /**
     * The field and the list travel as Parcelables in the argument Bundle, so OField must be
     * Parcelable and the values survive recreation of the fragment.
     */
    public static SortByFragment newInstance(String action,
                                             String title,
                                             String info,
                                             OField sortField,
                                             int sortReverseOrder,
                                             ArrayList<OField> FIELDS) {
        SortByFragment fragment = new SortByFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACTION, action);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_INFO, info);
        args.putParcelable(ARG_SORT_FIELD, sortField);
        args.putInt(ARG_SORT_REVERSE_ORDER, sortReverseOrder);
        args.putParcelableArrayList(ARG_FIELDS, FIELDS);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            action = getArguments().getString(ARG_ACTION);
            title = getArguments().getString(ARG_TITLE);
            info = getArguments().getString(ARG_INFO);
            sortField =  getArguments().getParcelable(ARG_SORT_FIELD);
            sortReverseOrder = getArguments().getInt(ARG_SORT_REVERSE_ORDER);
            // The full candidate list; it is only forwarded to the field selection dialog, while
            // the display list holds just sortField.
            FIELDS =  getArguments().getParcelableArrayList(ARG_FIELDS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_sortby, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // No title bar to dialog box
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Initialize view
        mTextViewTitle = (TextView) getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(title);
        mTextViewInfo = (TextView) getView().findViewById(R.id.textViewInfo);
        mTextViewInfo.setText(info);

        fieldRecyclerView = (RecyclerView) getView().findViewById(R.id.fieldRecyclerView);
        fieldRecyclerView.setHasFixedSize(true);
        mTextViewEmpty = (TyperTextView) getView().findViewById(R.id.textViewEmpty);
        // Hidden at first; updateField at the end of this method decides whether it appears.
        mTextViewEmpty.setVisibility(View.GONE);

        mButtonSelectField = (Button)view.findViewById(R.id.buttonSelectField);
        mButtonSelectField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Launch the field selection
                FragmentManager fm = getActivity().getSupportFragmentManager();
                SelectionFieldFragment fragment =
                        SelectionFieldFragment.newInstance("action_sortby_selectfield",
                                getString(R.string.sortby_field_selection_title),
                                getString(R.string.sortby_field_selection_info),
                                getString(R.string.sortby_field_selection_empty),
                                FIELDS);
                // The child dialog receives FIELDS and this fragment as its rendererFragment.
                fragment.rendererFragment = SortByFragment.this;
                fragment.show(fm, "SelectionFieldFragment");
            }
        });

        mCheckBoxReverseOrder = (CheckBox) getView().findViewById(R.id.checkBoxReverseOrder);
        // Checked only for exactly 1; 0 or any other value shows unchecked.
        mCheckBoxReverseOrder.setChecked(sortReverseOrder == 1);

        mButtonOk = (Button) view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The checkbox is turned into 1 or 0, and sortField is read at click time, so the
                // latest updateField call decides the field that is sent.
                int reverseOrder = mCheckBoxReverseOrder.isChecked() ? 1 : 0;
                onClickButtonOk(sortField, reverseOrder);
            }
        });

        mButtonCancel = (Button) view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonCancel();
            }
        });

        mButtonReset = (Button) view.findViewById(R.id.buttonReset);
        mButtonReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonReset();
            }
        });

        // Must come after the buttons and checkbox are found, because updateField enables or
        // disables them.
        updateField(sortField);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set dialog to right size
        Utils.setDialogSizeFromScreen(getDialog(), "wrap_size");
    }

    /**
     * Builds a fresh single-item list and adapter on each call. For example, a non-null field
     * gives one row, hides the empty text and enables OK; null removes the adapter, shows the
     * empty text and disables OK and the checkbox.
     */
    public void updateField(OField sortField) {
        this.sortField = sortField;
        if (this.sortField != null) {
            ArrayList<OField> FIELDS = new ArrayList<>();
            FIELDS.add(this.sortField);
            recyclerViewAdapter  = new FieldRecyclerViewAdapter(FIELDS);
            fieldRecyclerView.setAdapter(recyclerViewAdapter);

            mTextViewEmpty.setVisibility(View.GONE);
            mButtonOk.setEnabled(true);
            mCheckBoxReverseOrder.setEnabled(true);
        } else {
            fieldRecyclerView.setAdapter(null);
            mTextViewEmpty.setVisibility(View.VISIBLE);
            // Re-animates the text already in the view, so the message is typed out again each
            // time the empty state is shown.
            mTextViewEmpty.animateText(mTextViewEmpty.getText());

            mButtonOk.setEnabled(false);
            mCheckBoxReverseOrder.setEnabled(false);
        }
    }

    /**
     * The listener call is skipped when no listener is attached, but the dialog is dismissed
     * either way.
     */
    public void onClickButtonOk(OField sortField, int sortReverseOrder) {
        if (mListener != null) {
            mListener.onFragmentInteractionSortBySelection(action, rendererFragment,
                    sortField, sortReverseOrder);
        }

        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    // Clear the sort field and send it back with normal order
    public void onClickButtonReset() {
        this.updateField(null);
        this.sortReverseOrder = 0;
        mCheckBoxReverseOrder.setChecked(false);

        // Calling onClickButtonOk directly delivers the result even though updateField(null) has
        // just disabled the OK button, so the listener receives a null field and 0.
        this.onClickButtonOk(this.sortField, this.sortReverseOrder);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement this fragment's listener interface; any other context
        // makes attaching fail with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SelectionFieldFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that later clicks do not call into the detached activity.
        mListener = null;
    }

    /**
     * sortField may be null, which happens after Reset, and sortReverseOrder is 1 for reversed or
     * 0 otherwise.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionSortBySelection(String action,
                                                  DialogFragment fragment,
                                                  OField sortField,
                                                  int sortReverseOrder);
    }
}
