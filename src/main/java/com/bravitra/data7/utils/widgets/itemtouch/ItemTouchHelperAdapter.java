package com.bravitra.data7.utils.widgets.itemtouch;

/**
 * Implemented by an adapter whose rows can be reordered through ItemTouchSimpleHelperCallback.
 */
public interface ItemTouchHelperAdapter {

    // Called each time a dragged row passes another; returns true when the move was done.
    boolean onItemMove(int fromPosition, int toPosition);

    // Called when a row is swiped away.
    void onItemDismiss(int position);
}
