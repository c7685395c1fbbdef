/*
 * Holds one operator row of the list. The constructor finds the title and icon views once, and
 * bindData fills them from an OFilterConditionOperator and sets the row's click listener.
 * FilterOperatorRecyclerViewAdapter assigns mItem before calling bindData, and its click callback
 * reads that field.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OFilterConditionOperator;

public class FilterOperatorViewHolder extends RecyclerView.ViewHolder  {
    private static final String TAG = "FilterOperatorVH";

    public final View mView;
    public TextView mFieldTypeTitleView;
    public ImageView mFieldTypeImageView;
    public OFilterConditionOperator mItem;
    public Context mContext;

    // Initialize the view with custom fields
    public FilterOperatorViewHolder(View view) {

        super(view);
        mView = view;
        mContext = view.getContext();

        // Get controls
        mFieldTypeTitleView = (TextView) view.findViewById(R.id.textViewRendererFieldTypeName);
        mFieldTypeImageView = (ImageView) view.findViewById(R.id.imageViewRendererFieldTypeIcon);


    }

    // BindData
    public void bindData(OFilterConditionOperator item, View.OnClickListener listener) {

        // Replaces any listener from an earlier binding, because a recycled holder is bound again
        // for other positions.
        mView.setOnClickListener(listener);

        // Bind to fields
        mFieldTypeTitleView.setText(item.name);
        mFieldTypeImageView.setImageDrawable(item.image);


    }


    public void setClickListener(View.OnClickListener clickListener) {
        mView.setOnClickListener(clickListener);
    }

    public void setLongClickListener(View.OnLongClickListener clickListener) {
        mView.setOnLongClickListener(clickListener);
    }


    @Override
    public String toString() {
        // Reads mItem, which is set only when the adapter binds the holder.
        return super.toString() + " '" + mItem.name + "'";
    }
}
