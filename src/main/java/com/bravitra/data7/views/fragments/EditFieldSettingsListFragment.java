/*
 * Shows a full-size dialog for editing a list of option items held in LIST_ITEMS, which the
 * fragment gives to EditFieldSettingsListRecyclerViewAdapter and also changes directly when adding
 * or sorting, notifying the adapter after each change. Items can be reordered by drag: the adapter
 * receives this fragment as its drag listener, and onStartDrag forwards the request to the
 * attached ItemTouchHelper. Each change or delete reported by the adapter re-checks every item's
 * isEditOk flag to enable or disable the OK and Add buttons. OK serializes the uid and name of
 * each item, in the order shown, and hands the JSON to the host activity.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OEditFieldOptionsListItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchOnStartDragListener;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchSimpleHelperCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditFieldSettingsListFragment extends DialogFragment implements ItemTouchOnStartDragListener {


    private static final String TAG = "EditFieldListFragment";

    private static final String ARG_ITEMS = "dataList";


    private ArrayList<OEditFieldOptionsListItem> LIST_ITEMS;
    /**
     * Starts false, so the first tap on sort passes order 0, the next passes 1, and so on in turn.
     */
    private boolean isSortedAsc;


    private TextView mTextViewTitle;
    private RecyclerView mRecycler;
    private TextView mTextViewInfo;
    private FloatingActionButton mButtonAdd;
    private ImageButton mImageButtonSort;
    private Button mButtonOk;
    private Button mButtonCancel;
    /**
     * Kept as a field so onStartDrag can start a drag when the adapter asks for one.
     */
    private ItemTouchHelper mItemTouchHelper;


    private OnFragmentInteractionListener mListener;





    public static EditFieldSettingsListFragment newInstance(ArrayList<OEditFieldOptionsListItem> listItems) {
        EditFieldSettingsListFragment fragment = new EditFieldSettingsListFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ITEMS, listItems);
        fragment.setArguments(args);
        return fragment;
    }


    public EditFieldSettingsListFragment() {
        // Required empty public constructor
    }





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            LIST_ITEMS = getArguments().getParcelableArrayList(ARG_ITEMS);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_editfield_settings_list, container, false);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // HIDE THE TITLE BAR
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);




        mTextViewTitle = getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText( getString(R.string.editfield_list_title) );



        mRecycler = (RecyclerView) getView().findViewById(R.id.listData);

        // Set the layout manager
        Context context = mRecycler.getContext();
        mRecycler.setLayoutManager(new LinearLayoutManager( context ));
        // Set the adapter
        EditFieldSettingsListRecyclerViewAdapter adapter = new EditFieldSettingsListRecyclerViewAdapter(LIST_ITEMS, getActivity().getSupportFragmentManager(), this);
        adapter.setRecyclerView(mRecycler);
        // The adapter has a listener, that listens to the changes.
        // To react to changes in the adapter we implement an interface (declared in the JAVA class of the adapter)
        adapter.setCustomObjectListener(new EditFieldSettingsListRecyclerViewAdapter.MyCustomObjectListener() {

            @Override
            public void onDataChanged(boolean isItemsEditedOk) {
                updateCommmandStatus();
            }

            @Override
            public void onItemDeleted(long deletedItemUID) {
                updateCommmandStatus();
            }

        });

        mRecycler.setAdapter(adapter);

        // ItemTouchHelper
        ItemTouchHelper.Callback callback = new ItemTouchSimpleHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecycler);





        mButtonAdd = (FloatingActionButton) view.findViewById(R.id.buttonAdd);
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonAdd();
            }
        });
        mImageButtonSort = (ImageButton) view.findViewById(R.id.imageButtonSort);
        mImageButtonSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonSortAlpha();
            }
        });



        mButtonOk = (Button) view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonOk();
            }
        });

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

        // Set DIALOG Size.
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");

    }


    /**
     * Enables the OK and Add buttons only when every item is edited correctly.
     */
    private void updateCommmandStatus() {
        // A single item whose edit is not OK disables the commands; an empty list counts as all
        // OK.
        boolean allItemsOk = true;
        for(OEditFieldOptionsListItem item : LIST_ITEMS) {
            if(!item.isEditOk) {
                allItemsOk = false;
            }
        }

        Animation slideFromBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_bottom);
        slideFromBottom.setDuration(Globals.ANIMATION_DELAY);
        Animation slideToBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_to_bottom);
        slideToBottom.setDuration(Globals.ANIMATION_DELAY);

        Animation slideFromRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_from_right);
        slideFromRight.setDuration(Globals.ANIMATION_DELAY);
        Animation slideToRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_to_right);
        slideToRight.setDuration(Globals.ANIMATION_DELAY);

        if(allItemsOk) {
            // Buttons change and animate only on a real transition, so repeated callbacks in the
            // same state do not replay the animations. Add is hidden while any item is invalid.
            if(!mButtonOk.isEnabled()) {
                mButtonOk.setEnabled(true);
                mButtonOk.startAnimation(slideFromBottom);
                mButtonAdd.setVisibility(View.VISIBLE);
                mButtonAdd.startAnimation(slideFromRight);
            }
        }
        else {
            if(mButtonOk.isEnabled()) {
                mButtonOk.setEnabled(false);
                mButtonOk.startAnimation(slideToBottom);
                mButtonAdd.setVisibility(View.INVISIBLE);
                mButtonAdd.startAnimation(slideToRight);
            }
        }

    }





    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }




    /**
     * The new item gets a fresh uid and a numbered default name: with 3 items it is named
     * "<m_value> 4".
     */
    public void onClickButtonAdd() {
        OEditFieldOptionsListItem item = new OEditFieldOptionsListItem();
        item.uid = Utils.createUUID();
        item.name = getString(R.string.m_value) + " " + (mRecycler.getAdapter().getItemCount() + 1);

        LIST_ITEMS.add(item);
        // After the add, the new item is last, at position count - 1, which is both the inserted
        // position and the scroll target.
        mRecycler.getAdapter().notifyItemInserted( mRecycler.getAdapter().getItemCount() - 1 );
        mRecycler.smoothScrollToPosition( mRecycler.getAdapter().getItemCount() - 1 );

    }


    /**
     * Sorting by name alternates its order argument on each tap, and the full refresh is needed
     * because any position may have moved.
     */
    public void onClickButtonSortAlpha() {
        if(isSortedAsc) {
            isSortedAsc = false;
            OEditFieldOptionsListItem.sortByProperty("name", 1, LIST_ITEMS);
        }
        else {
            isSortedAsc = true;
            OEditFieldOptionsListItem.sortByProperty("name", 0, LIST_ITEMS);
        }

        mRecycler.getAdapter().notifyDataSetChanged();

    }


    /**
     * Produces {"items": [{"uid", "name"}, ...]} in the current list order, so drags and sorts are
     * kept. A JSONException skips the callback, but the dialog is dismissed in either case.
     */
    public void onClickButtonOk() {

        try {

            JSONObject data = new JSONObject();
            JSONArray items = new JSONArray();

            for(int i = 0; i < LIST_ITEMS.size(); i++) {
                OEditFieldOptionsListItem item = LIST_ITEMS.get(i);

                JSONObject itemData = new JSONObject();
                itemData.put("uid", item.uid);
                itemData.put("name", item.name);

                items.put(itemData);
            }

            data.put("items", items);


            // mListener is null after onDetach, so nothing is sent then.
            if (mListener != null) {
                mListener.onFragmentInteractionEditFieldList(rendererFragment, data);
            }

        }
        catch (JSONException exc) {}



        this.dismiss();



    }


    public void onClickButtonCancel() {

        this.dismiss();
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails here at attach time.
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
     * Public and set by the caller; it is returned to the listener unchanged with the list data.
     */
    public DialogFragment rendererFragment;

    public interface OnFragmentInteractionListener {

        void onFragmentInteractionEditFieldList(DialogFragment rendererFragment, JSONObject data);

    }






}
