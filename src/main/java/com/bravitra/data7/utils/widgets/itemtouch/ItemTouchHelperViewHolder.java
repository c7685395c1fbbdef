package com.bravitra.data7.utils.widgets.itemtouch;

/**
 * Implemented by a view holder that shows when its row is being dragged.
 */
public interface ItemTouchHelperViewHolder {

    // The row was picked up.
    void onItemSelected();

    // The row was dropped.
    void onItemClear();
}
