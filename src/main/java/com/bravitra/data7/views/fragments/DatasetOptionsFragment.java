/*
 * Shows a full-size options dialog for one dataset, whose buttons open further dialogs for
 * list-field selection, item layout and item locking. The dataset arrives as a Parcelable
 * argument, is read in onCreate, and its isNew flag decides in onViewCreated whether the
 * list-field and layout buttons are enabled; the lock button is enabled in both cases. Once the
 * view is set up the dataset is reported to the host activity through
 * OnFragmentInteractionListener.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;

import java.util.ArrayList;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link DatasetOptionsFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class DatasetOptionsFragment extends DialogFragment {

    private static final String TAG = "DatasetOptionsF";

    private static final String ARG_DATASET = "dataset";

    /**
     * Dataset unpacked from the arguments in onCreate; onViewCreated reads its isNew flag, and the
     * button handlers pass it to the database helper and to child dialogs.
     */
    private ODataset DATASET;

    private Button buttonItemLayout;
    private Button buttonListFields;
    private Button buttonItemsLock;
    private TextView textViewInfo;

    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void onFragmentInteractionDatasetOptions(ODataset dataset);
    }

    public DatasetOptionsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the dataset under ARG_DATASET, so it comes back from the argument bundle when the
     * fragment is recreated.
     */
    public static DatasetOptionsFragment newInstance(ODataset dataset) {

        DatasetOptionsFragment fragment = new DatasetOptionsFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_DATASET, dataset);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            DATASET = getArguments().getParcelable(ARG_DATASET);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_dataset_options, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ScrollView scrollView = view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        buttonListFields = view.findViewById(R.id.buttonListFields);
        buttonListFields.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonDatasetListFields(v);
            }
        });

        buttonItemLayout = view.findViewById(R.id.buttonItemLayout);
        buttonItemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonTemplateItemLayout(v);
            }
        });

        buttonItemsLock = view.findViewById(R.id.buttonItemsLock);
        buttonItemsLock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onClickButtonItemsLock(v);
            }
        });

        textViewInfo = view.findViewById(R.id.textViewInfo);
        textViewInfo.setText("");

        // An unsaved dataset gets the list-field and layout buttons disabled plus an explanatory
        // message; a saved one gets both enabled and an empty message.
        if (DATASET.isNew) {
            buttonListFields.setEnabled(false);
            buttonItemLayout.setEnabled(false);

            textViewInfo.setText(getResources().getString(R.string.dataset_options_not_available));
        } else {
            buttonListFields.setEnabled(true);
            buttonItemLayout.setEnabled(true);

            textViewInfo.setText("");
        }

        updateUIFromODataset();
        updateODatasetFromUI();

        // The host is notified with DATASET each time the view is created, not only after a button
        // press.
        if (mListener != null) {
            mListener.onFragmentInteractionDatasetOptions(DATASET);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Sizes the dialog with the "full_size" setting on each start.
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");
    }

    /**
     * Loads the dataset's fields from the database, sorts them by name, then filters three lists
     * by the titleable, infoable and iconizable type sets. Because sorting comes first, each
     * spinner in the child dialog lists its fields in name order. The dataset's params go along so
     * the child can preselect stored choices.
     */
    public void onClickButtonDatasetListFields(View v) {
        ArrayList<OField> fields = MainStatic.dbHelper.getOFieldsByDataset(DATASET);
        OField.sortByProperty("name", 0, fields);

        ArrayList<OField> fieldsTitle = OField.getFieldsIncludingTypes(fields, OField.FIELD_TYPES_TITLEABLE);
        ArrayList<OField> fieldsInfo = OField.getFieldsIncludingTypes(fields, OField.FIELD_TYPES_INFOABLE);
        ArrayList<OField> fieldsIcon = OField.getFieldsIncludingTypes(fields, OField.FIELD_TYPES_ICONIZABLE);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment dialogFragment = DatasetListFieldsFragment.newInstance(fieldsTitle, fieldsInfo, fieldsIcon, DATASET.params);
        dialogFragment.show(fm, "DatasetListFieldsFragment");
    }

    /**
     * Passes every field of the dataset, unfiltered and unsorted, to the item-layout dialog.
     */
    public void onClickButtonTemplateItemLayout(View v) {
        ArrayList<OField> fields = MainStatic.dbHelper.getOFieldsByDataset(DATASET);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment dialogFragment = DatasetItemLayoutFragment.newInstance(fields);
        dialogFragment.show(fm, "DatasetItemLayoutFragment");
    }

    /**
     * Opens the lock dialog for this dataset, passing null as the second argument.
     */
    public void onClickButtonItemsLock(View v) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DialogFragment dialogFragment = ItemsLockFragment.newInstance(DATASET, null);
        dialogFragment.show(fm, "ItemsLockFragment");
    }

    /**
     * The host activity must implement OnFragmentInteractionListener or attaching throws; onDetach
     * clears the reference again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
    }

    private void updateUIFromODataset() {


    }

    private void updateODatasetFromUI() {


    }
}
