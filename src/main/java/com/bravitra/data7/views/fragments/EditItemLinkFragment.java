/*
 * Shows a full-size dialog where the user builds and orders the list of items linked to one field.
 * onCreate turns the field's stored value, item uids joined by a separator, into the selected
 * list. That same list object goes to the adapter, so deletions and drag reordering in the
 * RecyclerView change it directly. After each add, delete or reset the fragment recomputes which
 * items the link button's selection dialog may still offer, and rebuilds fragmentValue. OK writes
 * the joined uids and the list back into the field and tells the hosting activity; Cancel only
 * dismisses.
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.htextview.typer.TyperTextView;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchOnStartDragListener;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchSimpleHelperCallback;

import java.util.ArrayList;

// Dialog fragment for editing the items linked to a field.
public class EditItemLinkFragment extends DialogFragment implements ItemTouchOnStartDragListener {

    private static final String TAG = "EditItemLinkF";

    // the fragment initialization parameters
    private static final String ARG_FIELD = "field";
    private static final String ARG_ITEMS = "items";


    /**
     * View passed back unchanged to the listener on OK; nothing here assigns it, so whoever opens
     * the dialog sets it.
     */
    public View rendererView;
    public FragmentManager fm;

    private TextView mTextViewTitle;

    // text view for empty list
    private TyperTextView textViewEmpty;

    // The fragment's data (linked)
    private OField DATA_FIELD;
    /**
     * Every item that may be linked, as given to newInstance; the selected and available lists are
     * both drawn from it.
     */
    private ArrayList<OItem> LIST_ITEMS;
    /**
     * Linked items in display order; shared by reference with the adapter, which removes and
     * reorders entries in place.
     */
    private ArrayList<OItem> LIST_ITEMS_SELECTED;
    /**
     * Items of LIST_ITEMS whose uid is not in LIST_ITEMS_SELECTED; rebuilt as a new list by
     * updateListAvailableItems and offered by the link button.
     */
    private ArrayList<OItem> LIST_ITEMS_AVAILABLE;

    // uids of the selected items, joined by the multi values separator
    private String fragmentValue;

    /**
     * Hosting activity, set in onAttach and cleared in onDetach, so OK only notifies while the
     * fragment is attached.
     */
    private OnFragmentInteractionListener mListener;


    private FloatingActionButton mButtonLink;
    private Button mButtonReset;
    private Button mButtonCancel;
    private Button mButtonOk;

    private RecyclerView mRecycler;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Packs the field and the candidate items as parcelables that onCreate reads back. The field
     * must not be null, since onViewCreated and OK read it without a check.
     */
    public static EditItemLinkFragment newInstance(OField fieldUID, ArrayList<OItem> list_items) {
        EditItemLinkFragment fragment = new EditItemLinkFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FIELD, fieldUID);
        args.putParcelableArrayList(ARG_ITEMS, list_items);
        fragment.setArguments(args);
        return fragment;
    }

    // Mandatory empty constructor for the fragment manager to
    // instantiate the fragment (e.g. upon screen orientation
    // changes).
    public EditItemLinkFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            DATA_FIELD = getArguments().getParcelable(ARG_FIELD);
            LIST_ITEMS = getArguments().getParcelableArrayList(ARG_ITEMS);
        }

        // When isMassEditMultiValue is set the stored value is ignored and the selection starts
        // empty.
        if(DATA_FIELD!=null) {
            fragmentValue = DATA_FIELD.fieldLinkValues;
            if(DATA_FIELD.isMassEditMultiValue) fragmentValue=null;
        }

        // Each stored uid is matched against LIST_ITEMS, so the selection keeps the stored order:
        // a value of "9<sep>4" puts the item with uid 9 first. Entries that are not numbers fail
        // parseLong and are skipped, uids with no matching item are dropped, and a uid stored
        // twice adds its item twice.
        LIST_ITEMS_SELECTED = new ArrayList<>();
        if(fragmentValue!=null) {
            String[] values = fragmentValue.split(Globals.FIELD_MULTI_VALUES_SEPARATOR);
            if(values.length>0) {
                for (int i = 0; i < values.length; i++) {
                    for (OItem item : LIST_ITEMS) {
                        try {
                            long selectedItemUID = Long.parseLong(values[i]);
                            if (selectedItemUID == item.uid) LIST_ITEMS_SELECTED.add(item);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        // Runs after the selection is built so the link dialog does not offer an item that is
        // already linked.
        updateListAvailableItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edititem_values_link,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removes the dialog's title bar; the field name is shown in the layout's own title view
        // instead.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        mTextViewTitle = (TextView) getView().findViewById(R.id.textViewTitle);
        mTextViewTitle.setText(DATA_FIELD.name);

        textViewEmpty = (TyperTextView) getView().findViewById(R.id.textViewEmpty);

        mButtonLink = (FloatingActionButton)view.findViewById(R.id.buttonLinkItem);
        mButtonLink.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                onClickButtonLink();
            }
        });

        mButtonOk = (Button) view.findViewById(R.id.buttonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                onClickButtonOk();
            }
        });

        mButtonCancel = (Button) view.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                onClickButtonCancel();
            }
        });

        mButtonReset = (Button) view.findViewById(R.id.buttonReset);
        mButtonReset.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                onClickButtonReset();
            }
        });

        mRecycler = (RecyclerView) getView().findViewById(R.id.listData);
        Context context = mRecycler.getContext();
        mRecycler.setLayoutManager(new LinearLayoutManager(context));
        // The adapter gets LIST_ITEMS_SELECTED itself, not a copy, and needs the RecyclerView set
        // before any delete click because its delete handler notifies through it.
        EditItemLinkRecyclerViewAdapter adapter = new EditItemLinkRecyclerViewAdapter(LIST_ITEMS_SELECTED, this);
        adapter.setRecyclerView(mRecycler);
        mRecycler.setAdapter(adapter);

        adapter.setCustomObjectListener(new EditItemLinkRecyclerViewAdapter.MyCustomObjectListener() {

            @Override
            public void onItemDeleted(long itemUID) {

                // update empty text view
                if(LIST_ITEMS_SELECTED.size()>0) {
                    textViewEmpty.setVisibility(View.GONE);
                } else {
                    textViewEmpty.setVisibility(View.VISIBLE);
                    textViewEmpty.animateText(textViewEmpty.getText());
                }

                // The adapter has already removed the item from the shared list, so the available
                // list and the joined value are recomputed from what remains.
                updateListAvailableItems();

                // update the selected items
                String value_selected = "";
                for(OItem item : LIST_ITEMS_SELECTED) {
                    value_selected += Globals.FIELD_MULTI_VALUES_SEPARATOR +  item.uid;
                }
                if(value_selected.length()>0) {
                    value_selected=value_selected.substring(Globals.FIELD_MULTI_VALUES_SEPARATOR.length());
                }
                fragmentValue=value_selected;

            }

        });

        // A touch on a row's move handle reaches onStartDrag, which hands the holder to this
        // helper to begin the drag.
        ItemTouchSimpleHelperCallback callback = new ItemTouchSimpleHelperCallback(adapter);
        mItemTouchHelper= new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecycler);

        // empty list
        if(LIST_ITEMS_SELECTED.size()>0) {
            textViewEmpty.setVisibility(View.GONE);
        } else {
            textViewEmpty.setVisibility(View.VISIBLE);
            textViewEmpty.animateText(textViewEmpty.getText());
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // set size of dialog from screen size
        Utils.setDialogSizeFromScreen(getDialog(), "full_size");

    }

    /**
     * For each candidate, any selected item with the same uid excludes it: candidates 1, 2, 3 with
     * selection 2 give 1, 3. A new list replaces the old one, so a selection dialog already opened
     * keeps the list object it was given.
     */
    private void updateListAvailableItems() {
        LIST_ITEMS_AVAILABLE = new ArrayList<>();
        for(OItem item : LIST_ITEMS) {
            boolean isValid=true;
            for(OItem itemSelected : LIST_ITEMS_SELECTED) {
                if(itemSelected.uid==item.uid) isValid=false;
            }
            if(isValid) LIST_ITEMS_AVAILABLE.add(item);
        }
    }

    /**
     * Appends one item unless the selection already contains an equal one, as judged by OItem's
     * equals. It then refreshes the empty text, the available list, fragmentValue and the whole
     * RecyclerView. The link button passes this fragment to the selection dialog as
     * rendererFragment.
     */
    public void addItemValue(OItem item) {

        if(!LIST_ITEMS_SELECTED.contains(item)) {
            LIST_ITEMS_SELECTED.add(item);
        }

        // update empty text view
        if(LIST_ITEMS_SELECTED.size()>0) {
            textViewEmpty.setVisibility(View.GONE);
        } else {
            textViewEmpty.setVisibility(View.VISIBLE);
            textViewEmpty.animateText(textViewEmpty.getText());
        }

        updateListAvailableItems();

        // update the selected items
        String value_selected = "";
        // The separator goes before every uid and the first one is then stripped: uids 4 and 9
        // give "4<sep>9", and an empty selection gives an empty string.
        for(OItem itemSelected : LIST_ITEMS_SELECTED) {
            value_selected += Globals.FIELD_MULTI_VALUES_SEPARATOR +  itemSelected.uid;
        }
        if(value_selected.length()>0) {
            value_selected=value_selected.substring(Globals.FIELD_MULTI_VALUES_SEPARATOR.length());
        }
        fragmentValue=value_selected;

        mRecycler.getAdapter().notifyDataSetChanged();

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Clears the shared list in place so the adapter sees it empty; nothing reaches the field
     * until OK.
     */
    public void onClickButtonReset() {

        LIST_ITEMS_SELECTED.clear();

        mRecycler.getAdapter().notifyDataSetChanged();

        // update empty text view
        textViewEmpty.setVisibility(View.VISIBLE);
        textViewEmpty.animateText(textViewEmpty.getText());

        updateListAvailableItems();

        fragmentValue="";
    }

    public void onClickButtonLink() {

        // Start the item selection dialog
        SelectionItemFragment dialog = SelectionItemFragment.newInstance(
                "action_edititem_link",
                getString(R.string.link_item_selection_title),
                getString(R.string.link_item_selection_info),
                getString(R.string.link_item_selection_empty),
                LIST_ITEMS_AVAILABLE);
        // The selection dialog gets the current available list and a reference back to this
        // fragment.
        dialog.rendererFragment = this;
        dialog.show(getFragmentManager(), "SelectionItemFragment");

    }


    /**
     * Rebuilds the value from the list instead of using fragmentValue, so the order left by drags,
     * which do not refresh fragmentValue, is what gets stored. The field then holds the same list
     * object the adapter used.
     */
    public void onClickButtonOk() {

        String value = "";
        for(OItem item : LIST_ITEMS_SELECTED) {
            value += Globals.FIELD_MULTI_VALUES_SEPARATOR +  item.uid;
        }

        if(value.length()>0) {
            value=value.substring(Globals.FIELD_MULTI_VALUES_SEPARATOR.length());
        }

        DATA_FIELD.fieldLinkValues=value;
        DATA_FIELD.fieldLinkItems=LIST_ITEMS_SELECTED;

        if (null != this.mListener) {
            // Notify the listener with the new linked values
            mListener.onFragmentInteractionEditLink(rendererView,DATA_FIELD.fieldLinkValues,DATA_FIELD.fieldLinkItems);
        }

        // close dialog
        dismiss();
    }

    public void onClickButtonCancel() {
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails at once with a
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
        mListener = null;
    }

    /**
     * Implemented by the hosting activity to receive the joined uids and the item list, together
     * with rendererView.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteractionEditLink(View rendererView, String fieldValue, ArrayList<OItem> fieldItemValues);
    }

}
