/*
 * Drives a reorderable, editable list of option items in a RecyclerView, where each row has a name
 * field, a delete button and a drag handle. onBindViewHolder wires every row. Tapping the name
 * opens an InputTextFragment through the fragment manager. A text watcher cleans each edit into
 * the item's name and reports validity changes to the registered listener. The delete button
 * removes the row from the shared list, and the handle starts a drag that comes back through
 * onItemMove, which reorders that same list. setRecyclerView must be called before any delete is
 * tapped.
 */
package com.bravitra.data7.views.fragments;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OEditFieldOptionsListItem;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchHelperAdapter;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchOnStartDragListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * List Editor
 */
public class EditFieldSettingsListRecyclerViewAdapter extends RecyclerView.Adapter<EditFieldSettingsListViewHolder> implements ItemTouchHelperAdapter {

    // global variables
    private static final String TAG = "EditFieldOptionsListRVA";

    /**
     * Backing list held by reference, not copied, so moves and deletes here change the caller's
     * list directly, and every adapter position indexes into it.
     */
    private final List<OEditFieldOptionsListItem> mValues;
    private FragmentManager fm;
    /**
     * Shared by all rows, so only one edit dialog opens per tap until the reset delay runs out.
     */
    public boolean isFragmentOpen = false;
    private MyCustomObjectListener mListener; // custom listener for data changes and deleted entries
    private RecyclerView recyclerView;
    protected RecyclerView getRecyclerView() { return recyclerView; }
    public void setRecyclerView(RecyclerView recyclerView) { this.recyclerView = recyclerView; }

    // config for moving items
    private final ItemTouchOnStartDragListener mDragStartListener;

    // text watcher currently attached to each holder's name field
    private final Map<EditFieldSettingsListViewHolder, TextWatcher> mTextWatchers = new WeakHashMap<>();


    /**
     * Constructor
     *
     * @param items EditFieldOptionsListItem items to be used
     * @param fm Fragment manager to open input fragment
     * @param dragListener Listener notified when dragging of an item starts
     */
    public EditFieldSettingsListRecyclerViewAdapter(List<OEditFieldOptionsListItem> items, FragmentManager fm, ItemTouchOnStartDragListener dragListener) {
        mValues = items;
        this.fm = fm;
        mDragStartListener = dragListener;
    }


    @Override
    public EditFieldSettingsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // inflate and bind view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.renderer_editfield_list, parent, false);

        return new EditFieldSettingsListViewHolder(view);

    }

        @Override
    public void onBindViewHolder(final EditFieldSettingsListViewHolder holder, int position) {

            // bind data
            holder.mItem = mValues.get(position);
            // Recycled holders are bound many times, so the previous binding's watcher is detached
            // first. Without this, each rebind would stack another watcher on the same field, and
            // each of them would rewrite the name and fire listener callbacks.
            TextWatcher oldWatcher = mTextWatchers.remove(holder);
            if (oldWatcher != null) holder.mNameView.removeTextChangedListener(oldWatcher);
            // The stored name is loaded before the new watcher is attached further down, so
            // filling the field does not count as an edit or trigger onDataChanged. Passing a null
            // listener clears any click handler left on the row's root view.
            holder.bindData(holder.mItem,null);

            // button textfield, edit popup
                holder.mNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // limit fragment callbacks
                        if (isFragmentOpen)
                            return;
                        // Debounce: a second tap within Globals.ANIMATION_DELAY ms is ignored, so
                        // quick double taps cannot stack two input dialogs. The flag resets on a
                        // timer, not when the dialog closes.
                        isFragmentOpen = true;

                        // get text input
                        OField oField = new OField();
                        oField.name = ""; // no field name
                        oField.fieldTextValue = holder.mNameView.getText().toString();
                        oField.type = "text";
                        oField.isMandatory = true;

                        // display input fragment
                        InputTextFragment inputTextFragment = InputTextFragment.newInstance("action_field_updatevalue", view.getContext().getResources().getString(R.string.edit),
                                "type_text_no_ocr", oField, null);
                        // The input fragment receives the name field itself as its target view,
                        // and any text that lands in that field passes through the watcher below.
                        inputTextFragment.rendererView = holder.mNameView;
                        inputTextFragment.show(fm, "InputTextFragment");

                        // wait to reset isFragmentOpen
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() { isFragmentOpen = false; }
                        }, Globals.ANIMATION_DELAY); // ms
                    }
                });

                // text edited event
                final TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    @Override
                    public void afterTextChanged(Editable s) {

                        // format allowed characters
                        String cleanString = Utils.formatStringForValue(s.toString(),true);
                        // The name is overwritten on every change, even with empty text, so the
                        // model follows the field.
                        holder.mItem.name = cleanString;

                        // update interface
                        if (cleanString != null && !cleanString.equals("")) {

                            holder.mNameView.setError(null);
                            // Only transitions are reported. Typing 'a' and then 'ab' into a valid
                            // item fires nothing. Clearing it fires onDataChanged(false) once, and
                            // typing again fires onDataChanged(true) once. isEditOk remembers the
                            // last reported state.
                            if (!holder.mItem.isEditOk) {
                                holder.mItem.isEditOk = true;
                                if (mListener != null) mListener.onDataChanged(true);
                            }

                        } else {

                            holder.mNameView.setError(holder.mView.getResources().getString(R.string.db_field_mandatory_message));
                            if (holder.mItem.isEditOk) {
                                holder.mItem.isEditOk = false;
                                if (mListener != null) mListener.onDataChanged(false);
                            }
                        }

                    }
                };
                holder.mNameView.addTextChangedListener(textWatcher);
                mTextWatchers.put(holder, textWatcher);

                // animation handle delete item
                final  Animation animSlide = AnimationUtils.loadAnimation(holder.mView.getContext(), R.anim.slide_to_left);
                animSlide.setDuration(Globals.ANIMATION_DELAY);
                holder.mImageButtonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // delete item with slide animation
                        int position = holder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            holder.mView.startAnimation(animSlide);
                            mValues.remove(position);
                            getRecyclerView().getAdapter().notifyItemRemoved(position);
                            // holder.mItem still points at the removed item, so the listener gets
                            // the uid of the row just taken out.
                            if (mListener != null) mListener.onItemDeleted(holder.mItem.uid);
                        }

                    }
                });

                // handle move item
                holder.mImageButtonMoveOrder.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) ==
                                MotionEvent.ACTION_DOWN) {
                            // Pressing the handle starts the drag at once instead of waiting for a
                            // long press; returning false leaves the touch unconsumed.
                            mDragStartListener.onStartDrag(holder);
                        }
                        return false;
                    }
                });
    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }


    /**
     * Move items listener
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // The data is moved first so it matches the move that notifyItemMoved reports to the
        // view: the rows in between shift. Returning true accepts the move.
        if (fromPosition < toPosition) {
            // With [A,B,C,D,E] and a move from 1 to 3, the sublist [B,C,D] rotated by -1 becomes
            // [C,D,B], giving [A,C,D,B,E], so B lands at 3. From 3 to 1, the sublist rotated by 1
            // becomes [D,B,C], giving [A,D,B,C,E].
            Collections.rotate(mValues.subList(fromPosition, toPosition + 1), -1);
        } else {
            Collections.rotate(mValues.subList(toPosition, fromPosition + 1), 1);
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;

    }

    @Override
    public void onItemDismiss(int position) {
        // not implemented
    }


    /**
     * Custom data change listener
     */
    public interface MyCustomObjectListener {
        /**
         * Item data changed
         * @param isValid true if the edited item name is not empty
         */
        void onDataChanged(boolean isValid);
        /**
         * Item deleted
         * @param itemId Item has been deleted
         */
        void onItemDeleted(long itemId);
    }

    /**
     * Custom data change listener
     * @param listener MyCustomObjectListener
     */
    public void setCustomObjectListener(MyCustomObjectListener listener) {
        // Only one listener is kept: a later call replaces it, and null stops both the data-change
        // and the delete callbacks.
        this.mListener = listener;
    }

}
