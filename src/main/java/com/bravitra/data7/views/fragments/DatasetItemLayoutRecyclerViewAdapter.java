/*
 * Binds a list of fields to rows that can be reordered by dragging. A touch on a row's move handle
 * asks the drag listener to start a drag, and the item-touch helper then reports each move to
 * onItemMove, which rotates the affected span of the list. The list is the caller's own object, so
 * the caller sees the new order directly.
 */
package com.bravitra.data7.views.fragments;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchHelperAdapter;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchOnStartDragListener;

import java.util.Collections;
import java.util.List;

public class DatasetItemLayoutRecyclerViewAdapter extends RecyclerView.Adapter<DatasetItemLayoutViewHolder> implements ItemTouchHelperAdapter {

    // Tag
    private static final String TAG = "TemplateItemLayoutRVA";

    // Variables
    private final ItemTouchOnStartDragListener mDragStartListener;
    /**
     * Stored by reference, not copied, so reordering here changes the caller's list.
     */
    private final List<OField> mValues;

    // Widgets
    private RecyclerView recyclerView;

    // Custom getters
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    // Custom Setters
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    // Adapter
    public DatasetItemLayoutRecyclerViewAdapter(List<OField> items, ItemTouchOnStartDragListener dragListener) {
        mValues = items;
        mDragStartListener = dragListener;
    }

    @Override
    public DatasetItemLayoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.renderer_template_itemlayout, parent, false);

        final DatasetItemLayoutViewHolder holder = new DatasetItemLayoutViewHolder(view);

        return holder;

    }

    @Override
    public void onBindViewHolder(final DatasetItemLayoutViewHolder holder, int position) {

        // The item is saved on the holder before binding; null is passed as the click listener, so
        // rows have no click action.
        holder.mItem = mValues.get(position);

        // BIND DATA
        holder.bindData(holder.mItem, null);

        // Buttons
        holder.mImageButtonMoveOrder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Starts the drag on the first touch of the handle; returning false leaves the
                // event unconsumed.
                if (MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_DOWN) {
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

    // TOUCH LISTENER
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // Moves the item and shifts the rows in between. For [A,B,C,D], a move from 0 to 3 gives
        // [B,C,D,A], matching what the view shows.
        if (fromPosition < toPosition) {
            Collections.rotate(mValues.subList(fromPosition, toPosition + 1), -1);
        } else {
            // Moving back works the other way: for [A,B,C,D], a move from 3 to 1 rotates [B,C,D]
            // into [D,B,C], giving [A,D,B,C].
            Collections.rotate(mValues.subList(toPosition, fromPosition + 1), 1);
        }
        // Reports a single move, so the RecyclerView animates the rows shifting instead of
        // rebinding every row.
        notifyItemMoved(fromPosition, toPosition);
        return true;

    }

    @Override
    public void onItemDismiss(int position) {

    }
}
