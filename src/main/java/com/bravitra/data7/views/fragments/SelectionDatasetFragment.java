/*
 * Shows a full-screen dialog listing datasets so the user can pick one. The pick is reported to
 * the hosting activity along with the caller's action string and rendererFragment, and then the
 * dialog closes. newInstance packs the action, the three texts and the list into the arguments
 * bundle, and onCreate unpacks them. onViewCreated binds those values to the views and wires up
 * row taps, the sort toggle and the cancel button. The hosting context must implement
 * OnFragmentInteractionListener, or attaching throws.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.htextview.typer.TyperTextView;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.bravitra.data7.views.DatasetRecyclerViewAdapter;

import java.util.ArrayList;

public class SelectionDatasetFragment extends DialogFragment {

    private static final String TAG = "SelectionDatasetF";

    /**
     * The dialog never branches on the action value. It hands it back unchanged in the selection
     * callback so the host can tell which request the pick answers.
     */
    public static final String ACTION_EDITFIELD_LINK_DATASET = "action_editfield_link_dataset";
    public static final String ACTION_EDITFIELD_AUTOLINK_DATASET = "action_editfield_autolink_dataset";

    private static final String ARG_ACTION = "action";
    private static final String ARG_TITLE = "title";
    private static final String ARG_INFO = "info";
    private static final String ARG_EMPTY= "empty";
    private static final String ARG_DATASETS = "datasets";


    private String action;
    private String title;
    private String info;
    private String empty;
    /**
     * Datasets shown in the list. Read from the arguments in onCreate and reordered in place of
     * display by the sort button.
     */
    private ArrayList<ODataset> LIST_DATASETS;

    /**
     * Set directly by the caller rather than through the arguments, so it lives only on this
     * instance. It is returned as-is with the selection and may be null.
     */
    public DialogFragment rendererFragment;

    private OnFragmentInteractionListener mListener;

    private TextView mTextViewTitle;
    private TextView mTextViewInfo;
    private TyperTextView textViewEmpty;
    private ImageButton mImageButtonSort;
    /**
     * Chooses the next sort order. Because it starts true, the first tap passes 1 to
     * sortByProperty, the second passes 0, and the two alternate from then on.
     */
    private boolean isSortedAsc = true;
    private RecyclerView mRecycler;

    private Button mButtonCancel;

    public SelectionDatasetFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance
     *
     * @return A new instance of fragment SelectionDatasetFragment.
     */
    public static SelectionDatasetFragment newInstance(String action, String title, String info, String empty, ArrayList<ODataset> datasets, long neutralIdentifier) {
        // Everything the dialog displays goes through the arguments bundle, which the framework
        // keeps when it recreates the fragment, unlike plain fields.
        SelectionDatasetFragment fragment = new SelectionDatasetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACTION, action);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_INFO, info);
        args.putString(ARG_EMPTY, empty);
        args.putParcelableArrayList(ARG_DATASETS, datasets);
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
            empty = getArguments().getString(ARG_EMPTY);
            LIST_DATASETS = getArguments().getParcelableArrayList(ARG_DATASETS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_selection_dataset, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removes the dialog's own title bar so the layout's title view is the only title shown.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mTextViewTitle = (TextView) getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(title);

        mTextViewInfo = (TextView) getView().findViewById(R.id.textViewInfo);
        mTextViewInfo.setText(info);

        textViewEmpty = (TyperTextView) view.findViewById(R.id.textViewEmpty);
        // Clearing first makes the typing animation start from blank. With 0 datasets the empty
        // message is typed out; otherwise the view is set to GONE so it takes no space.
        textViewEmpty.setText("");
        if (LIST_DATASETS.size() <= 0) {
            textViewEmpty.setVisibility(View.VISIBLE);
            textViewEmpty.animateText(empty);
        } else {
            textViewEmpty.setVisibility(View.GONE);
        }

        // Create the adapter for the recycler view
        mRecycler = getView().findViewById(R.id.listData);
        Context context = mRecycler.getContext();
        mRecycler.setLayoutManager(new LinearLayoutManager(context));
        OverScrollDecoratorHelper.setUpOverScroll(mRecycler, 0);

        DatasetRecyclerViewAdapter adapter = new DatasetRecyclerViewAdapter(LIST_DATASETS, 0);
        adapter.setRecyclerView(mRecycler);
        mRecycler.setAdapter(adapter);
        // A row tap selects at once: onClickItem forwards to onClickButtonOk, which notifies the
        // host and dismisses. Edit and long-click do nothing in this dialog.
        adapter.setCustomObjectListener(new DatasetRecyclerViewAdapter.MyCustomObjectListener() {
            @Override
            public void onClickItem(ODataset item) {
                onClickButtonOk(item);
            }

            @Override
            public void onClickEditItem(ODataset item) {

            }

            @Override
            public void onLongClickItem(ODataset item) {

            }
        });

        // sort button
        mImageButtonSort = (ImageButton) view.findViewById(R.id.imageButtonSort);
        mImageButtonSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonSortAlpha();
            }
        });

        // buttons
        mButtonCancel = (Button) view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonCancel();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, once the dialog's window exists, to size the dialog relative to the
        // screen.
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");
    }

    public void onClickButtonSortAlpha() {
        // Flips the flag and then sorts by the "name" property. notifyDataSetChanged then makes
        // every visible row rebind in the new order.
        if (isSortedAsc) {
            isSortedAsc = false;
            ODataset.sortByProperty("name", 1, LIST_DATASETS);
        } else {
            isSortedAsc = true;
            ODataset.sortByProperty("name", 0, LIST_DATASETS);
        }
        mRecycler.getAdapter().notifyDataSetChanged();
    }

    public void onClickButtonOk(ODataset dataset) {
        // mListener is null after onDetach. In that case the callback is skipped, but the dialog
        // is still dismissed.
        if (mListener != null) {
            mListener.onFragmentInteractionDatasetSelection(action, rendererFragment, dataset);
        }
        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The result goes to the hosting context, not to a target fragment, so any host that lacks
        // the interface makes attachment fail.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SelectionDatasetFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes a click that arrives after detach skip the callback.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the action string and rendererFragment exactly as this dialog was given them,
         * plus the dataset the user tapped.
         */
        void onFragmentInteractionDatasetSelection(String action, DialogFragment rendererFragment, ODataset selection);
    }
}
