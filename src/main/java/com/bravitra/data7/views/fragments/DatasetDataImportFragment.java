/*
 * Shows a full-screen import dialog for one dataset, and DatasetDataFragment's tab pager also uses
 * it as the import page. newInstance stores the dataset as a parcelable argument. onCreate
 * restores it, loads the dataset's current items and builds a count label. onViewCreated connects
 * the template and CSV import buttons, and each one opens its own dialog for the same dataset
 * through the activity's fragment manager. The host context must implement
 * OnFragmentInteractionListener: onAttach keeps it, and onViewCreated hands it the dataset after
 * the view is built.
 */
package com.bravitra.data7.views.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;

import java.util.ArrayList;

public class DatasetDataImportFragment
        extends DialogFragment {

    //region DECLARATIONS
    private static final String TAG = "DatasetDataImportF";

    // the fragment initialization parameter, e.g. ODataset
    private static final String ARG_DATASET = "dataset";

    /**
     * The dataset being imported into. It is null only when no arguments were supplied, and item
     * loading is then skipped.
     */
    private ODataset DATASET;
    /**
     * The dataset's existing items, filled by actionLoadDataSetItems from onCreate. It is left
     * null if DATASET is null.
     */
    private ArrayList<OItem> DATA_ITEMS;

    private Button buttonImportTemplate;
    private Button buttonImportCSV;
    private TextView textViewInfo;

    /**
     * Label from onCreate; for example, a dataset with one item gets "1 " followed by the m_item
     * string.
     */
    private String fieldTotalItemsValue;
    private String fieldItemLastUpdateValue;
    //endregion


    //region STATIC METHODS
    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters, e.g. ODataset
     *
     * @param dataset
     * @return A new instance of fragment {@link DatasetDataImportFragment}.
     */
    public static DatasetDataImportFragment newInstance(ODataset dataset)
    {
        DatasetDataImportFragment fragment = new DatasetDataImportFragment();
        Bundle args = new Bundle();
        // The arguments bundle survives fragment recreation, so the dataset is still there when
        // the framework rebuilds this dialog.
        args.putParcelable(ARG_DATASET, dataset);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion


    //region CONSTRUCTOR
    public DatasetDataImportFragment()
    {
        // Required empty public constructor
    }
    //endregion


    //region OVERRIDE Fragment
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The item query in actionLoadDataSetItems depends on MainStatic.dbHelper, so
        // Utils.restartApplication is called when that helper is null.
        if(MainStatic.dbHelper == null){
            Utils.restartApplication();
        }

        if (getArguments() != null) {
            DATASET = getArguments().getParcelable(ARG_DATASET);
        }

        // Everything that touches DATASET is guarded here, since actionLoadDataSetItems and
        // itemLastUpdateDisplay both dereference it.
        if(DATASET != null){
            actionLoadDataSetItems();

            fieldTotalItemsValue = "";
            // Size decides the wording: 5 items give "5 " with m_items, 1 item gives "1 " with
            // m_item, and 0 items give m_empty on its own.
            if(DATA_ITEMS.size() > 1){
                fieldTotalItemsValue = DATA_ITEMS.size() + " " + getString(R.string.m_items);
            }
            else if(DATA_ITEMS.size() == 1){
                fieldTotalItemsValue = DATA_ITEMS.size() + " " + getString(R.string.m_item);
            }
            else{
                fieldTotalItemsValue = getString(R.string.m_empty);
            }

            fieldItemLastUpdateValue = DATASET.itemLastUpdateDisplay;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_dataset_data_import, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ScrollView scrollView = view.findViewById(R.id.scrollView);
        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        buttonImportTemplate = (Button) view.findViewById(R.id.buttonImportTemplate);
        buttonImportTemplate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickButtonImportTemplate(v);
            }
        });

        buttonImportCSV = (Button) view.findViewById(R.id.buttonImportCSV);
        buttonImportCSV.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onClickButtonImportCSV(v);
            }
        });

        textViewInfo = (TextView) view.findViewById(R.id.textViewInfo);
        textViewInfo.setText("");

        // and now update all UI from the ODataset data
        this.updateUIFromODataset();

        // and now update all ODataset data from UI
        this.updateODatasetFromUI();

        // The listener is cleared in onDetach, so the null check keeps a detached fragment from
        // notifying a host.
        if (mListener != null) {
            mListener.onFragmentInteractionDatasetDataImport(DATASET);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = this.getDialog();

        // Applied in onStart because the dialog exists by then; "full_size" is the mode handed to
        // Utils.setDialogSizeFromScreen.
        Utils.setDialogSizeFromScreen(dialog, "full_size");
    }
    //endregion


    // region METHODS FOR INTERNAL USE / OVERRIDES

    private void actionLoadDataSetItems()
    {
        // A new dataset has nothing stored yet, so it gets an empty list without touching the
        // database; a saved one is read through getOItemsWithNoFieldsValuesByDataset.
        if (!DATASET.isNew) {
            DATA_ITEMS =
                    MainStatic.dbHelper.getOItemsWithNoFieldsValuesByDataset(DATASET);
        }
        else{
            DATA_ITEMS = new ArrayList<OItem>();
        }
    }

    private void updateUIFromODataset()
    {
    }

    private void updateODatasetFromUI()
    {
    }

    //endregion


    //region CALLBACKS FOR COMPONENTS' ACTIVITY

    public void onClickButtonImportTemplate(View view)
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Shows the template import dialog on the activity's fragment manager, passing this
        // dataset along; the tag identifies that dialog there.
        TemplateImportFragment dialog_template_export = TemplateImportFragment.newInstance(this.DATASET);
        dialog_template_export.show(fm, "TemplateImportFragment");
    }

    public void onClickButtonImportCSV(View view)
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Opens the CSV import dialog the same way, for the same dataset.
        CSVImportFragment dialog_csv_import = CSVImportFragment.newInstance(this.DATASET);
        dialog_csv_import.show(fm, "CSVImportFragment");
    }
    //endregion


    //region INTERFACE OnFragmentInteractionListener
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the interface throws a RuntimeException
        // naming that context, so a host cannot skip it.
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
        // Clearing the reference here means no callback reaches the host after the fragment leaves
        // it.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the dataset from onViewCreated; the value is null when the fragment was created
         * without arguments.
         */
        void onFragmentInteractionDatasetDataImport(ODataset item);
    }
    //endregion

}
