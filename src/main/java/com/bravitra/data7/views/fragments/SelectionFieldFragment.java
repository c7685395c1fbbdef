/*
 * Shows a full-screen dialog listing fields so the user can pick one, then reports the pick to the
 * hosting activity and closes. The report carries the caller's action string and rendererFragment.
 * Creation data travels in the arguments bundle from newInstance to onCreate. onViewCreated binds
 * it to the views and wires up row taps, the sort toggle and the cancel button. rendererFragment
 * is a plain field rather than an argument, so it is written to the saved state when the fragment
 * manager allows it and looked up again in onCreate after recreation. The host context must
 * implement OnFragmentInteractionListener.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.htextview.typer.TyperTextView;
import com.bravitra.data7.utils.widgets.overscroll.OverScrollDecoratorHelper;
import com.bravitra.data7.views.FieldRecyclerViewAdapter;

import java.util.ArrayList;

public class SelectionFieldFragment extends DialogFragment {

    private static final String TAG = "SelectionFieldF";

    /**
     * The dialog never branches on these action values. Whichever one the caller passes is
     * returned unchanged with the selection so the host can route it.
     */
    public static final String ACTION_LINK_FIELD = "action_link_field";
    public static final String ACTION_NUMOPS_ADDFIELD = "action_numops_addfield";
    public static final String ACTION_NUMOPS_UPDATEFIELD = "action_numops_updatefield";
    public static final String ACTION_SORTBY_SELECT_FIELD = "action_sortby_selectfield";
    public static final String ACTION_FILTER_SELECT_FIELD = "action_filter_selectfield";

    private static final String ARG_ACTION = "action";
    private static final String ARG_TITLE = "title";
    private static final String ARG_INFO = "info";
    private static final String ARG_EMPTY= "empty";
    private static final String ARG_FIELDS = "fields";
    /**
     * Saved-state key under which the reference to rendererFragment is stored by the
     * FragmentManager.
     */
    private static final String STATE_RENDERER = "renderer_fragment";

    private String action;
    private String title;
    private String info;
    private String empty;
    /**
     * Fields shown in the list. Read from the arguments in onCreate and reordered by the sort
     * button.
     */
    private ArrayList<OField> FIELDS;

    /**
     * Assigned by the caller after construction. It survives recreation only through
     * onSaveInstanceState and onCreate, and it is passed back unchanged with the selection.
     */
    public DialogFragment rendererFragment;
    private OnFragmentInteractionListener mListener;

    private TextView mTextViewTitle;
    private TextView mTextViewInfo;
    private TyperTextView textViewEmpty;
    private ImageButton mImageButtonSort;
    /**
     * Starts true, so the first sort tap passes 1 to sortByProperty and the next passes 0,
     * alternating from then on.
     */
    private boolean isSortedAsc = true;
    private RecyclerView mRecycler;

    private Button mButtonCancel;

    public SelectionFieldFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance
     *
     * @return A new instance of fragment SelectionFieldFragment.
     */
    public static SelectionFieldFragment newInstance(String action, String title, String info, String empty, ArrayList<OField> fields) {
        // The arguments bundle outlives recreation, so all display data goes here instead of into
        // fields.
        SelectionFieldFragment fragment = new SelectionFieldFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACTION, action);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_INFO, info);
        args.putString(ARG_EMPTY, empty);
        args.putParcelableArrayList(ARG_FIELDS, fields);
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
            FIELDS = getArguments().getParcelableArrayList(ARG_FIELDS);
        }
        // Restores the renderer only when rebuilding from saved state and nothing has been
        // assigned yet, so a caller-set value is never overwritten. If the lookup finds nothing,
        // or finds something that is not a DialogFragment, the field is left as it is.
        if (savedInstanceState != null && rendererFragment == null && getFragmentManager() != null) {
            Fragment restored = getFragmentManager().getFragment(savedInstanceState, STATE_RENDERER);
            if (restored instanceof DialogFragment) {
                rendererFragment = (DialogFragment) restored;
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // putFragment only accepts a fragment held by the same FragmentManager, which is why the
        // managers are compared. If the renderer belongs elsewhere or is null, no reference is
        // saved and onCreate has nothing to restore.
        if (rendererFragment != null && getFragmentManager() != null
                && rendererFragment.getFragmentManager() == getFragmentManager()) {
            getFragmentManager().putFragment(outState, STATE_RENDERER, rendererFragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_selection_field, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Hides the dialog's built-in title bar; the layout's own title view shows the title text.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mTextViewTitle = (TextView) getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(title);

        mTextViewInfo = (TextView) getView().findViewById(R.id.textViewInfo);
        mTextViewInfo.setText(info);

        textViewEmpty = (TyperTextView) view.findViewById(R.id.textViewEmpty);
        // Blanking the text lets the typing animation start from empty. An empty list types out
        // the message; otherwise the view is set to GONE.
        textViewEmpty.setText("");
        if (FIELDS.size() <= 0) {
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

        FieldRecyclerViewAdapter adapter = new FieldRecyclerViewAdapter(FIELDS);
        // A row tap picks that field immediately through onClickButtonOk. Long-clicks are ignored.
        adapter.setCustomObjectListener(new FieldRecyclerViewAdapter.MyCustomObjectListener() {
            @Override
            public void onClickItem(OField item) {
                onClickButtonOk(item);
            }

            @Override
            public void onLongClickItem(OField item) {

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
        // Sizes the dialog against the screen on every start, when its window is available.
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");
    }

    public void onClickButtonSortAlpha() {
        if (isSortedAsc) {
            isSortedAsc = false;
            // Sorts by the "rendererTitleValue" property with the flag already flipped. The
            // adapter is then told its whole data set changed so rows rebind in the new order.
            OField.sortByProperty("rendererTitleValue", 1, FIELDS);
        } else {
            isSortedAsc = true;
            OField.sortByProperty("rendererTitleValue", 0, FIELDS);
        }
        mRecycler.getAdapter().notifyDataSetChanged();
    }

    public void onClickButtonOk(OField field) {
        // With no listener, which is the case after onDetach, the selection is dropped but the
        // dialog still closes.
        if (mListener != null) {
            mListener.onFragmentInteractionFieldSelection(action, rendererFragment, field);
        }
        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the hosting context is accepted as the receiver of the result; any other host makes
        // attachment throw.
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
        // Cleared so a click after detach skips the callback.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Gets back the action and rendererFragment this dialog was given, together with the
         * tapped field.
         */
        void onFragmentInteractionFieldSelection(String action, DialogFragment rendererFragment, OField selection);
    }
}
