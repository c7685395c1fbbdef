/*
 * Holds the views of one row of the reorderable list editor together with the item bound to it. It
 * fills the name and info text from that item and switches the row background while the row is
 * being dragged.
 */
package com.bravitra.data7.views.fragments;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OEditFieldOptionsListItem;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchHelperViewHolder;

/**
 * List entries for drag and drop list editor
 */
public class EditFieldSettingsListViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

    // GLOBAL variables
    private static final String TAG = "EditFieldOptionsListVH";

    public final View mView;
    public final EditText mNameView;
    public final TextView mInfoView;
    public final ImageButton mImageButtonDelete;
    public final ImageButton mImageButtonMoveOrder;
    public OEditFieldOptionsListItem mItem;

    public EditFieldSettingsListViewHolder(View view) {
        super(view);
        mView = view;
        mNameView = view.findViewById(R.id.editTextName);
        mInfoView = view.findViewById(R.id.textViewInfo);
        mImageButtonDelete = view.findViewById(R.id.imageButtonDelete);
        mImageButtonMoveOrder = view.findViewById(R.id.imageButtonMoveOrder);
    }

    public void bindData(OEditFieldOptionsListItem itemData, View.OnClickListener onClickListener) {

        // A null listener removes any click handler that the recycled row's root view kept from an
        // earlier binding.
        mView.setOnClickListener(onClickListener);
        mNameView.setText(itemData.name);
        mInfoView.setText(itemData.info);
    }

    @Override
    public String toString() {
        return super.toString() + " '" + mNameView.getText() + "'";
    }

    @Override
    public void onItemSelected() {
        TypedValue typedValue = new TypedValue();
        int attr = R.attr.renderer_moving_bg;
        Resources.Theme theme = itemView.getContext().getTheme();
        // With resolveRefs true, a theme attribute pointing at a color resource resolves to the
        // color itself, so typedValue.data holds the color passed to setBackgroundColor.
        theme.resolveAttribute(attr, typedValue, true);
        int primary = typedValue.data;
        itemView.setBackgroundColor(primary);
    }

    @Override
    public void onItemClear() {
        // Removes the drag highlight that onItemSelected set, once the drag ends.
        itemView.setBackgroundColor(Color.TRANSPARENT); // 0
    }
}
