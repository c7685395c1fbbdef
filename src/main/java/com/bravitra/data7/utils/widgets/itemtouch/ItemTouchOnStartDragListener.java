package com.bravitra.data7.utils.widgets.itemtouch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Called by an adapter when a row's drag handle is touched, so that its owner starts the drag
 * (ItemTouchHelper.startDrag).
 */
public interface ItemTouchOnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
