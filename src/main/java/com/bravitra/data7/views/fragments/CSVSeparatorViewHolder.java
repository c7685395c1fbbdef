/*
 * Holds the views of one separator row. The constructor looks up the title text view and the icon
 * image view once, and bindData then fills them from an OCSVSeparator and installs the row's click
 * listener. The adapter's onBindViewHolder assigns mItem before it calls bindData, so the holder
 * knows which item it shows.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OCSVSeparator;

public class CSVSeparatorViewHolder
extends RecyclerView.ViewHolder {

    private static final String TAG = "CSVSeparatorVH";
    public final View mView;
    public OCSVSeparator mItem;

    public Context mContext;

    public ImageView mFieldTypeImageView;
    public TextView mFieldTypeTitleView;

    public CSVSeparatorViewHolder(View view) {
        super(view);
        mView = view;
        mContext = view.getContext();
        mFieldTypeTitleView = (TextView) view
                .findViewById(R.id.textViewRendererFieldTypeName);
        mFieldTypeImageView = (ImageView) view
                .findViewById(R.id.imageViewRendererFieldTypeIcon);
    }

    public void bindData(OCSVSeparator item,
                         View.OnClickListener callerOnclickListener) {
        // A view keeps a single click listener, so setting it on every bind replaces the one left
        // from the holder's previous item, and a recycled row reports its current item.
        mView.setOnClickListener(callerOnclickListener);
        this.mFieldTypeTitleView.setText(item.name);
        this.mFieldTypeImageView.setImageDrawable(item.image);
    }

    public void setClickListener(View.OnClickListener callerOnclickListener){
        mView.setOnClickListener(callerOnclickListener);
    }

    public void setLongClickListener(View.OnLongClickListener callerOnclongLickListener){
        mView.setOnLongClickListener(callerOnclongLickListener);
    }

    @Override
    public String toString() {
        // Reads mItem.name, so the holder must have been bound before this is called.
        return super.toString() + " '" +
                mItem.name + "'";
    }
}
