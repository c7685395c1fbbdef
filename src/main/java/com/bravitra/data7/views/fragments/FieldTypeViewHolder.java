/*
 * Holds the views of one field-type row and fills them from an OFieldType, showing its name as
 * text and its image as the icon. The adapter stores the bound item in mFieldType before calling
 * bindData.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OFieldType;

public class FieldTypeViewHolder extends RecyclerView.ViewHolder {

    // --------------------------------------------------------------------------
    private static final String TAG = "FieldTypeVH";
    // --------------------------------------------------------------------------

    public final View mView;
    public Context mContext;
    public OFieldType mFieldType;
    public TextView mFieldTypeTitleView;
    public ImageView mFieldTypeImageView;

    // --------------------------------------------------------------------------
    public FieldTypeViewHolder(View view) {
        super(view);
        mView = view;
        // Cached once per holder, because the inflated row view keeps the same context for its
        // whole life.
        mContext = view.getContext();
        mFieldTypeTitleView = (TextView) view.findViewById(R.id.textViewRendererFieldTypeName);
        mFieldTypeImageView = (ImageView) view.findViewById(R.id.imageViewRendererFieldTypeIcon);
    } // ()
    // --------------------------------------------------------------------------

    public void bindData(OFieldType fieldType, View.OnClickListener onClickListener) {
        Log.d(TAG, ".bindData():");
        // Replaces any listener from an earlier bind, since holders are reused across rows.
        this.setClickListener(onClickListener);
        mFieldTypeTitleView.setText(fieldType.name);
        // A null image leaves the row with no icon, because setImageDrawable(null) clears the
        // view.
        mFieldTypeImageView.setImageDrawable(fieldType.image);

    } // ()
    // --------------------------------------------------------------------------
    /*    'BELT & BRACES' METHODS (BAD PRACTICES...)    */
    // --------------------------------------------------------------------------

    public void setClickListener(View.OnClickListener onClickListener) {
        mView.setOnClickListener(onClickListener);
    } // ()
    // --------------------------------------------------------------------------

    public void setLongClickListener(View.OnLongClickListener onLongClickListener) {
        mView.setOnLongClickListener(onLongClickListener);
    } // ()
    // --------------------------------------------------------------------------
    /*    'OVERRIDDEN' METHODS    */
    // --------------------------------------------------------------------------

    @Override
    public String toString() {
        // Reads mFieldType, which only the adapter sets while binding, so this text is meant for
        // holders that have been bound.
        return super.toString() + " '" + mFieldType.name + "'";
    } // ()

    // --------------------------------------------------------------------------
}
