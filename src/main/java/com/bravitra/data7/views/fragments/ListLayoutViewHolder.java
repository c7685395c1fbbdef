/*
 * Holds the views of one list row that shows an OListLayout's name and icon, looked up once in the
 * constructor and reused as RecyclerView recycles rows. bindData fills the title and image and
 * puts the click listener on the whole row; the other two setters replace the row's click or
 * long-click listener.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OListLayout;

/**
 **************************************************************************************************
 * Class ListLayoutViewHolder.
 *
 *
 **************************************************************************************************
 *
 */
public class ListLayoutViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "ListLayoutVH";
    public final View mView;
    public Context mContext;
    /**
     * Set by the adapter before bindData; toString reads its name, so it needs a bound item.
     */
    public OListLayout mItem;

    public TextView mFieldTypeTitleView;
    public ImageView mFieldTypeImageView;

    /**
     * Constructor.
     *
     * @param view View
     *
     */
    public ListLayoutViewHolder(View view) {

        super(view);
        mView = view;

        // Context
        mContext = mView.getContext();

        mFieldTypeTitleView = (TextView) view.findViewById(R.id.textViewRendererFieldTypeName);

        mFieldTypeImageView = (ImageView) view.findViewById(R.id.imageViewRendererFieldTypeIcon);

    }

    /**
     * Method to Bind the ViewHolder.
     *
     */
    public void bindData(OListLayout listLayout, View.OnClickListener listener) {

        // setOnClickListener replaces any earlier listener, so a recycled row does not keep the
        // click handler of its previous item.
        mView.setOnClickListener(listener);

        mFieldTypeTitleView.setText(listLayout.name);
        mFieldTypeImageView.setImageDrawable(listLayout.image);

    }

    /**
     * Method to Bind Click.
     *
     */
    public void setClickListener(View.OnClickListener listener) {

        mView.setOnClickListener(listener);

    }

    /**
     * Method to Bind LongClick.
     *
     */
    public void setLongClickListener(View.OnLongClickListener listener) {

        mView.setOnLongClickListener(listener);

    }

    /**
     * Method toString.
     *
     * @return String
     *
     */
    @Override
    public String toString() {
        // Appends the bound item's name in quotes, which requires mItem to be set.
        return super.toString() + " '" + mItem.name + "'";
    }

}
