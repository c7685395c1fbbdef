/*
 * Adapts the fragment's list of linked items to rows that can be deleted and reordered by
 * dragging. The list passed to the constructor is kept and changed in place, so the fragment's
 * selection follows every delete and move. A touch down on a row's move handle asks the drag
 * listener to start a drag. ItemTouchHelper then reports moves through onItemMove, while a delete
 * removes the row here and reports its uid through MyCustomObjectListener.
 */
package com.bravitra.data7.views.fragments;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OItem;
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchHelperAdapter;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchOnStartDragListener;

import java.util.Collections;
import java.util.List;

public class EditItemLinkRecyclerViewAdapter extends RecyclerView.Adapter<EditItemLinkViewHolder> implements ItemTouchHelperAdapter {
    private static final String TAG = "EditItemLinkRVA";

    private final List<OItem> mValues;
    private final ItemTouchOnStartDragListener mDragStartListener;
    private MyCustomObjectListener mListener;

    /**
     * Must be set before any delete is clicked, because the delete handler notifies the removal
     * through it.
     */
    private RecyclerView recyclerView;

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static interface MyCustomObjectListener {
        public void onItemDeleted(long itemUID);
    }

    public EditItemLinkRecyclerViewAdapter(List<OItem> items, ItemTouchOnStartDragListener dragStartListener) {
        mValues = items;
        mDragStartListener = dragStartListener;
    }

    @Override
    public EditItemLinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_edititem_link, parent, false);

        // Return a new holder instance
        final EditItemLinkViewHolder viewHolder = new EditItemLinkViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final EditItemLinkViewHolder holder, int position) {
        // The item is stored on the holder before bindData, because bindData starts an image task
        // that copies holder.mItem when it is created.
        holder.mItem = mValues.get(position);
        holder.bindData(holder.mItem, null);

        // slide animation out
        final Animation slide01 = AnimationUtils.loadAnimation(holder.mView.getContext(), R.anim.slide_to_left);
        slide01.setDuration(Globals.ANIMATION_DELAY);

        holder.mImageButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the binding, since
                // earlier deletes and moves shift rows without rebinding; NO_POSITION means the
                // row is already on its way out.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    holder.mView.startAnimation(slide01);
                    mValues.remove(adapterPosition);
                    EditItemLinkRecyclerViewAdapter.this.getRecyclerView().getAdapter().notifyItemRemoved(adapterPosition);

                    // Reported after the removal, so the listener sees the list without the item.
                    if(mListener!=null) mListener.onItemDeleted(holder.mItem.uid);
                }
            }
        });

        holder.mImageButtonMoveOrder.setOnTouchListener(new View.OnTouchListener() {
                                                          @Override
                                                          public boolean onTouch(View v, MotionEvent event) {
                                                              if (MotionEventCompat.getActionMasked(event) ==      MotionEvent.ACTION_DOWN) {
                                                                  mDragStartListener.onStartDrag(holder);
                                                              }
                                                              // Returning false leaves the event unconsumed, so
                                                              // the button's own touch handling still runs.
                                                              return false;
                                                          }
                                                      }
        );

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // A fast drag can report a move between positions that are not neighbours, so the item
        // is moved and the rows in between shift, as notifyItemMoved shows them.
        if (fromPosition < toPosition) {
            // With a, b, c, d and a move from 1 to 3, the sublist b, c, d rotates left to c, d, b,
            // giving a, c, d, b; a move from 3 back to 1 rotates right and restores the order.
            Collections.rotate(mValues.subList(fromPosition, toPosition + 1), -1);
        } else {
            Collections.rotate(mValues.subList(toPosition, fromPosition + 1), 1);
        }
        notifyItemMoved(fromPosition, toPosition);
        // Always true, so every move the helper proposes is accepted.
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

}
