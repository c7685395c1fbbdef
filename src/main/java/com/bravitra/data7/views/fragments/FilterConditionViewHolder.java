/*
 * Holds the views of one filter-condition row: title, info text, icon, and the edit and delete
 * buttons that the adapter wires up. bindData fills the row from the condition's field name, the
 * text from OFilterCondition.getFilterConditionDisplay and the field's renderer image. When any of
 * this fails, it logs a warning instead of throwing.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OFilterCondition;

public class FilterConditionViewHolder extends RecyclerView.ViewHolder {

    // --------------------------------------------------------------------------
    private static final String TAG = "FilterRuleVH";
    // --------------------------------------------------------------------------

    public final View mView;
    public Context mContext;
    public OFilterCondition mItem;
    public TextView mTitleView;
    public TextView mInfoView;
    public ImageView mImageView;
    public Button buttonEdit;
    public ImageButton buttonDelete;

    // --------------------------------------------------------------------------
    public FilterConditionViewHolder(View view) {
        super(view);
        mView = view;
        mContext = view.getContext();
        buttonEdit = (Button) view.findViewById(R.id.buttonItemEdit);
        buttonDelete = (ImageButton) view.findViewById(R.id.imageButtonDelete);
        mTitleView = (TextView) view.findViewById(R.id.textViewRendererFilterRuleTitle);
        mInfoView = (TextView) view.findViewById(R.id.textViewRendererFilterRuleInfo);
        mImageView = (ImageView) view.findViewById(R.id.imageViewRendererFilterRuleIcon);
    } // ()
    // --------------------------------------------------------------------------

    public void bindData(OFilterCondition filterCondition, View.OnClickListener onClickListener) {
        // A null listener clears the row's click handling.
        this.setClickListener(onClickListener);
        // Any exception while filling the row is logged. Views set before the failure keep the
        // new values and the rest are left empty.
        mTitleView.setText("");
        mInfoView.setText("");
        mImageView.setImageDrawable(null);
        try {
            mTitleView.setText(filterCondition.field.name);
            // The display text comes from OFilterCondition, using the holder's cached context.
            String displayValue = OFilterCondition.getFilterConditionDisplay(mContext,filterCondition);
            mInfoView.setText(displayValue);
            mImageView.setImageDrawable(filterCondition.field.rendererImageValue);
        } catch (Exception e) {
            // erreurs d'affichage ignorées
            Log.w(TAG, "bindData", e);
        } // try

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
        // Builds the text from mItem, which the adapter sets before each bind.
        return super.toString() + ": " + OFilterCondition.getFilterConditionDisplay(mContext,mItem);
    } // ()
    // --------------------------------------------------------------------------

}
