/*
 * Lets the user reorder a list of fields by dragging a handle on each row, and on OK gives the
 * host activity the field uids, in the new order, as a JSONArray. The fragment passes its own
 * FIELDS list and itself to DatasetItemLayoutRecyclerViewAdapter, which reorders that same list as
 * rows move and calls onStartDrag to begin a drag through the ItemTouchHelper. onClickButtonOk
 * reads FIELDS directly, so the order it reports is the order on screen. Cancel closes without
 * telling the host.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchOnStartDragListener;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchSimpleHelperCallback;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener}
 * to handle interaction events.
 */
public class DatasetItemLayoutFragment extends DialogFragment implements ItemTouchOnStartDragListener {

    private static final String TAG = "TemplateItemLayout";

    // Params Data
    private static final String ARG_FIELDS = "fields";

    // Variables
    private ArrayList<OField> FIELDS;
    private OnFragmentInteractionListener mListener;

    // Widgets
    private RecyclerView mRecycler;
    private ItemTouchHelper mItemTouchHelper;
    private TextView mTextViewTitle;
    private Button mButtonOk, mButtonCancel;
    private TextView mTextViewInfo;

    public DatasetItemLayoutFragment() {
        // Required empty public constructor
    }

    /**
     * The fields travel as a parcelable list in the arguments, so the dialog can be rebuilt with
     * them after re-creation.
     */
    public static DatasetItemLayoutFragment newInstance(ArrayList<OField> fields) {
        DatasetItemLayoutFragment fragment = new DatasetItemLayoutFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FIELDS, fields);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            FIELDS = getArguments().getParcelableArrayList(ARG_FIELDS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dataset_itemlayout, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Title
        mTextViewTitle = (TextView) getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(getString(R.string.template_itemlayout_title));

        // Recycler View
        mRecycler = (RecyclerView) getView().findViewById(R.id.listData);
        Context context = mRecycler.getContext();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        mRecycler.setLayoutManager(layoutManager);

        // The adapter keeps this FIELDS reference and reorders it during drags; onClickButtonOk
        // later reads the same list.
        DatasetItemLayoutRecyclerViewAdapter rvAdapter = new DatasetItemLayoutRecyclerViewAdapter(FIELDS, this);
        rvAdapter.setRecyclerView(mRecycler);
        mRecycler.setAdapter(rvAdapter);

        // The callback forwards row moves to the adapter's onItemMove; the helper must be attached
        // before onStartDrag can start a drag.
        ItemTouchHelper.Callback callback = new ItemTouchSimpleHelperCallback(rvAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecycler);

        // Ok Button
        mButtonOk = (Button) view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonOk();
            }
        });

        // Cancel Button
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

        String style = "full_size";
        Utils.setDialogSizeFromScreen(getDialog(), style);
    }

    // Custom methods
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter when a row's move handle is touched, to start the drag on that
        // row.
        mItemTouchHelper.startDrag(viewHolder);
    }

    public void onClickButtonOk() {

        // Extract Fields Uids
        JSONArray fields_uids = new JSONArray();
        for (int i = 0; i < FIELDS.size(); i++) {
            OField field = FIELDS.get(i);
            fields_uids.put(field.uid);
        }

        if (mListener != null) {
            mListener.onFragmentInteractionTemplateItemLayout(fields_uids);
        }

        // Close dialog
        dismiss();

    }

    /**
     * Closes without notifying the host, so the dragged order is not reported.
     */
    public void onClickButtonCancel() {
        // Close dialog
        dismiss();
    }

    // Lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnFragmentInteractionListener fails at attach with a RuntimeException.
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
        mListener = null;
    }

    /**
     * Host callback that receives the field uids in their chosen order.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteractionTemplateItemLayout(JSONArray fields_uids);
    }
}
