/*
 * Shows a full-screen dialog listing items so the user can pick one, then passes the pick to the
 * hosting activity with the caller's action string and rendererFragment and closes. newInstance
 * stores the action, texts and list in the arguments bundle, and onCreate reads them back.
 * onViewCreated binds them to the views and wires up row taps, the sort toggle and the cancel
 * button. The host context must implement OnFragmentInteractionListener.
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
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.htextview.typer.TyperTextView;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.bravitra.data7.views.ItemRecyclerViewAdapter;

import java.util.ArrayList;

public class SelectionItemFragment extends DialogFragment {

    private static final String TAG = "SelectionItemFragment";

    /**
     * Not interpreted by this dialog. The value is handed back unchanged so the host knows which
     * request the selection answers.
     */
    public static final String ACTION_EDITITEM_LINK = "action_edititem_link";

    private static final String ARG_ACTION = "action";
    private static final String ARG_TITLE = "title";
    private static final String ARG_INFO = "info";
    private static final String ARG_EMPTY= "empty";
    private static final String ARG_ITEMS = "items";


    private String action;
    private String title;
    private String info;
    private String empty;
    /**
     * Items shown in the list. Loaded from the arguments in onCreate and reordered by the sort
     * button.
     */
    private ArrayList<OItem> ITEMS;

    /**
     * Set by the caller on the instance and not kept in the arguments. It is returned as-is with
     * the selection and may be null.
     */
    public DialogFragment rendererFragment;
    private OnFragmentInteractionListener mListener;

    private TextView mTextViewTitle;
    private TextView mTextViewInfo;
    private TyperTextView textViewEmpty;
    private ImageButton mImageButtonSort;
    /**
     * True at first, so the first sort tap passes 1 to sortByProperty and the next passes 0,
     * alternating after that.
     */
    private boolean isSortedAsc = true;
    private RecyclerView mRecycler;

    private Button mButtonCancel;


    public SelectionItemFragment() {
        // Required empty public constructor
    }

    public static SelectionItemFragment newInstance(String action, String title, String info, String empty, ArrayList<OItem> items) {
        // Display data goes into the arguments bundle, which the framework preserves when it
        // recreates the fragment.
        SelectionItemFragment fragment = new SelectionItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACTION, action);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_INFO, info);
        args.putString(ARG_EMPTY, empty);
        args.putParcelableArrayList(ARG_ITEMS, items);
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
            ITEMS = getArguments().getParcelableArrayList(ARG_ITEMS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_selection_item, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removes the dialog's title bar so only the layout's title view is shown.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mTextViewTitle = (TextView) getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(title);

        mTextViewInfo = (TextView) getView().findViewById(R.id.textViewInfo);
        mTextViewInfo.setText(info);

        textViewEmpty = (TyperTextView) view.findViewById(R.id.textViewEmpty);
        // Starts the typing animation from blank. With 0 items the empty message is typed;
        // otherwise the view is set to GONE.
        textViewEmpty.setText("");
        if (ITEMS.size() <= 0) {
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

        ItemRecyclerViewAdapter adapter = new ItemRecyclerViewAdapter(ITEMS, 0);
        // Tapping a row chooses that item at once via onClickButtonOk. Long-clicks are ignored.
        adapter.setCustomObjectListener(new ItemRecyclerViewAdapter.MyCustomObjectListener() {
            @Override
            public void onClickItem(OItem item) {
                onClickButtonOk(item);
            }

            @Override
            public void onLongClickItem(OItem item) {

            }
        });
        mRecycler.setAdapter(adapter);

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
        // Resizes the dialog from the screen dimensions each time it starts and its window exists.
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");
    }

    public void onClickButtonSortAlpha() {
        // Flips the flag and sorts by "rendererTitleValue". notifyDataSetChanged then rebinds
        // every row in the new order.
        if (isSortedAsc) {
            isSortedAsc = false;
            OItem.sortByProperty("rendererTitleValue", 1, ITEMS);
        } else {
            isSortedAsc = true;
            OItem.sortByProperty("rendererTitleValue", 0, ITEMS);
        }
        mRecycler.getAdapter().notifyDataSetChanged();
    }

    public void onClickButtonOk(OItem selection) {
        // After onDetach the listener is null, so the selection is dropped, though the dialog is
        // still dismissed.
        if (mListener != null) {
            mListener.onFragmentInteractionItemSelection(action, rendererFragment, selection);
        }
        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The result goes only to the hosting context; a host lacking the interface makes
        // attachment fail.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SelectionItemFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a click that arrives after detach skips the callback.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the action and rendererFragment unchanged, together with the item the user
         * tapped.
         */
        void onFragmentInteractionItemSelection(String action, DialogFragment rendererFragment, OItem selection);
    }
}
