package com.bravitra.data7.views.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.utils.Utils;

/**
 * Full-size dialog with two tabs, export then import, both working on the same dataset.
 */
public class DatasetDataFragment
        extends DialogFragment {

    //region DECLARATIONS
    private static final String TAG = "DatasetDataF";

    // the fragment initialization parameter, e.g. ODataset
    private static final String ARG_DATASET = "dataset";

    private ODataset DATASET;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Must match the indexes handled by getItem and getPageTitle, 0 and 1; any other position gets
     * null.
     */
    private int TAB_TOTAL = 2;
    /**
     * Tab order follows these positions: export first, import second.
     */
    private static final int TAB_INDEX_EXPORT = 0;
    public static final int TAB_INDEX_IMPORT = 1;
    //endregion


    //region STATIC METHODS
    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters, e.g. ODataset
     *
     * @param dataset
     * @return A new instance of fragment {@link DatasetDataFragment}.
     */
    public static DatasetDataFragment newInstance(ODataset dataset)
    {
        DatasetDataFragment fragment = new DatasetDataFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATASET, dataset);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion


    //region CONSTRUCTOR
    public DatasetDataFragment()
    {
        // Required empty public constructor
    }
    //endregion


    //region OVERRIDE Fragment
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // dbHelper is static; if it is null here, the app is restarted.
        if(MainStatic.dbHelper == null){
            Utils.restartApplication();
        }

        // Without arguments DATASET stays null, and null is then handed to both tab pages and to
        // the host.
        if (getArguments() != null) {
            DATASET = getArguments().getParcelable(ARG_DATASET);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_dataset_data, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create the adapter that will return a fragment for each of the two
        // tabs of this dialog.
        mSectionsPagerAdapter =
                new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) view.findViewById(R.id.tab_pager_dataset_data);
        // The adapter uses getChildFragmentManager, so the tab pages are children of this dialog
        // and are removed with it.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs_dataset_data);
        // Tab labels come from getPageTitle, and selecting a tab moves the pager to that page.
        tabLayout.setupWithViewPager(mViewPager);

        // and now update all UI from the ODataset data
        this.updateUIFromODataset();

        // and now update all ODataset data from UI
        this.updateODatasetFromUI();

        // Tells the host on every view creation, passing the dataset this dialog was opened with.
        if (mListener != null) {
            mListener.onFragmentInteractionDatasetData(DATASET);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = this.getDialog();

        // Applied on every start, once the dialog has been created.
        Utils.setDialogSizeFromScreen(dialog, "full_size");
    }
    //endregion


    // region METHODS FOR INTERNAL USE / OVERRIDES

    private void updateUIFromODataset()
    {
    }

    private void updateODatasetFromUI()
    {
    }

    //endregion


    //region INNER CLASSES
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only called when a page is first created; after that the fragment manager keeps the
         * instance, so existing pages keep the dataset they were given.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case TAB_INDEX_EXPORT:
                    // The pages attach to the same activity, so the host must also implement the
                    // export and import page listener interfaces.
                    return DatasetDataExportFragment.newInstance(DATASET);

                case TAB_INDEX_IMPORT:
                    return DatasetDataImportFragment.newInstance(DATASET);

                default: return null;
            }
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return TAB_TOTAL;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {
                case TAB_INDEX_EXPORT:
                    return getResources().getString(R.string.datasetdata_tab_export);

                case TAB_INDEX_IMPORT:
                    return getResources().getString(R.string.datasetdata_tab_import);

                default: return null;
            }
        }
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
        // The host activity must implement the interface; otherwise attaching fails at once with a
        // RuntimeException.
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
        // Cleared so no reference to the activity is kept after detach.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionDatasetData(ODataset item);
    }
    //endregion


}
