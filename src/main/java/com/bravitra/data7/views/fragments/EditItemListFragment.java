package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Dialog checking the values of a list_multi field. OK returns the uids of the checked values
 * joined by the multi values separator, in the order of the field's list.
 *
 * "Add value", offered for a saved item outside mass edit, asks the host to open the input of a
 * new value, which is appended to the params of the same live OField. When that input dialog
 * closes, the rows are read again from the params, keeping the checked ones.
 */
public class EditItemListFragment extends DialogFragment {

    private static final String TAG = "EditItemListF";

    // the fragment initialization parameters
    private static final String ARG_FIELD = "field";

    /**
     * Set by the caller after newInstance; it is returned as is with the value.
     */
    public View renderer;

    private OField DATA_FIELD;

    // uids and names of the field's list values, in the list order
    private ArrayList<Long> LIST_UIDS = new ArrayList<>();
    private ArrayList<String> LIST_NAMES = new ArrayList<>();

    // uids of the checked values
    private ArrayList<Long> LIST_CHECKED = new ArrayList<>();

    private TextView mTextViewTitle;
    private TextView mTextViewEmpty;
    private ListView mListView;
    private Button mButtonAdd;
    private Button mButtonCancel;
    private Button mButtonOk;

    private OnFragmentInteractionListener mListener;

    /**
     * Rows are read again each time an InputTextFragment of the same manager is destroyed, that
     * is after the input of a new value.
     */
    private final FragmentManager.FragmentLifecycleCallbacks inputCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
            if (f instanceof InputTextFragment && mListView != null) {
                updateCheckedFromList();
                updateList();
            }
        }
    };

    public static EditItemListFragment newInstance(OField field) {
        EditItemListFragment fragment = new EditItemListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FIELD, field);
        fragment.setArguments(args);
        return fragment;
    }

    // Mandatory empty constructor for the fragment manager to
    // instantiate the fragment (e.g. upon screen orientation
    // changes).
    public EditItemListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            DATA_FIELD = getArguments().getParcelable(ARG_FIELD);
        }

        // The stored value is a list of uids joined by the multi values separator. In mass edit of
        // a multi-value field nothing is checked.
        if (DATA_FIELD != null && !DATA_FIELD.isMassEditMultiValue && DATA_FIELD.fieldListValues != null) {
            for (String uid : DATA_FIELD.fieldListValues.split(Globals.FIELD_MULTI_VALUES_SEPARATOR)) {
                try {
                    LIST_CHECKED.add(Long.parseLong(uid.trim()));
                } catch (NumberFormatException e) {
                }
            }
        }

        getParentFragmentManager().registerFragmentLifecycleCallbacks(inputCallbacks, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_item_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // No title bar here; the title is shown in the layout instead.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mTextViewTitle = view.findViewById(R.id.dlgEditListTitle);
        mTextViewTitle.setText(DATA_FIELD.name);

        mTextViewEmpty = view.findViewById(R.id.dlgEditListEmpty);

        mListView = view.findViewById(R.id.dlgEditListValues);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mButtonAdd = view.findViewById(R.id.dlgEditListAdd);
        // As in RendererFieldList, a value is added only to a saved item, outside mass edit.
        if (DATA_FIELD.isMassEdit || DATA_FIELD.item == null || DATA_FIELD.item.isNew) {
            mButtonAdd.setVisibility(View.GONE);
        }
        mButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonAdd();
            }
        });

        mButtonOk = view.findViewById(R.id.dlgEditListOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonOk();
            }
        });

        mButtonCancel = view.findViewById(R.id.dlgEditListCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickButtonCancel();
            }
        });

        updateList();
    }

    @Override
    public void onStart() {
        super.onStart();

        // set size of dialog from screen size
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");
    }

    @Override
    public void onDestroy() {
        getParentFragmentManager().unregisterFragmentLifecycleCallbacks(inputCallbacks);
        super.onDestroy();
    }

    /**
     * Reads the values from field.params.params.list_values.items and checks the rows of
     * LIST_CHECKED. JSON errors leave the list empty.
     */
    private void updateList() {
        LIST_UIDS.clear();
        LIST_NAMES.clear();
        try {
            JSONArray items = DATA_FIELD.params.getJSONObject(OField.PARAMS)
                    .getJSONObject(OField.PARAMS_LIST_VALUES)
                    .getJSONArray(OField.PARAMS_LIST_VALUES_ITEMS);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                LIST_UIDS.add(item.getLong(OField.PARAMS_LIST_VALUES_ITEM_UID));
                LIST_NAMES.add(item.getString(OField.PARAMS_LIST_VALUES_ITEM_NAME));
            }
        } catch (JSONException e) {
        }

        mListView.setAdapter(new ArrayAdapter<>(mListView.getContext(),
                android.R.layout.simple_list_item_multiple_choice, LIST_NAMES));
        for (int i = 0; i < LIST_UIDS.size(); i++) {
            mListView.setItemChecked(i, LIST_CHECKED.contains(LIST_UIDS.get(i)));
        }

        mTextViewEmpty.setVisibility(LIST_UIDS.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * LIST_CHECKED takes the rows checked in the list.
     */
    private void updateCheckedFromList() {
        LIST_CHECKED.clear();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < LIST_UIDS.size(); i++) {
            if (checked.get(i)) LIST_CHECKED.add(LIST_UIDS.get(i));
        }
    }

    /**
     * The host opens the input of the new value, with a proposed name numbering the next value.
     */
    public void onClickButtonAdd() {
        if (mListener != null) {
            mListener.onFragmentInteractionEditFieldList(renderer,
                    getString(R.string.m_value) + " " + (LIST_UIDS.size() + 1));
        }
    }

    /**
     * Nothing checked gives "".
     */
    public void onClickButtonOk() {
        updateCheckedFromList();

        String value = "";
        for (Long uid : LIST_CHECKED) {
            value += Globals.FIELD_MULTI_VALUES_SEPARATOR + uid;
        }
        if (value.length() > 0) {
            value = value.substring(Globals.FIELD_MULTI_VALUES_SEPARATOR.length());
        }

        // mListener is cleared on detach.
        if (mListener != null) {
            mListener.onFragmentInteractionEditItemList(renderer, value);
        }

        // close dialog
        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    /**
     * The host activity must implement OnFragmentInteractionListener; any other host throws here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement EditItemListFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /**
         * value: the checked uids joined by the multi values separator, "" for none.
         */
        void onFragmentInteractionEditItemList(View rendererView, String value);

        /**
         * values: the proposed name of the value to add.
         */
        void onFragmentInteractionEditFieldList(View rendererView, String values);
    }

}
