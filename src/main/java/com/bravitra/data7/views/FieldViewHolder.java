/*
 * Holds the views of one field row in a RecyclerView and fills them from an OField with a title,
 * info text, an icon and a global badge. bindData sets the texts and the badge on every call, so a
 * recycled holder never keeps those from its previous field. setGlobalIcon changes only the badge
 * after binding.
 */
package com.bravitra.data7.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;

public class FieldViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "FieldVH";

    public final View mView;
    public TextView mTitleView;
    public TextView mInfoView;
    public ImageView mImageView;
    public OField mField;
    public FrameLayout mGroupIconGlobal;
    public Context mContext;


    public FieldViewHolder(View view) {
        super(view);
        mView = view;
        mContext = mView.getContext();
        mTitleView = mView.findViewById(R.id.textViewRendererFieldTitle);
        mInfoView = mView.findViewById(R.id.textViewRendererFieldInfo);
        mImageView = mView.findViewById(R.id.imageViewRendererFieldIcon);
        mGroupIconGlobal = view.findViewById(R.id.groupIconGlobal);
    }

    /**
     * The listener is attached to the whole row and replaces any listener set by a previous bind.
     */
    public void bindData(OField field, View.OnClickListener listener) {
        mView.setOnClickListener(listener);

        mTitleView.setText(field.rendererTitleValue);
        mInfoView.setText(field.rendererInfoValue);

        // Icon
        if (field.rendererImageValue !=null) {
            mImageView.setImageDrawable(field.rendererImageValue);
        } else {
            // With no field drawable, the icon follows the theme preference, which defaults to
            // theme1. Any other stored value sets no drawable, so the view keeps whatever it
            // showed before.
            switch (MainStatic.sharedPreferences.getString("prefs_theme", "theme1")) {
                case "theme1":
                    mImageView.setImageDrawable(ResourcesCompat.getDrawable(mImageView.getResources(), R.drawable.ic_field01_light, null));
                    break;
                case "theme2":
                    mImageView.setImageDrawable(ResourcesCompat.getDrawable(mImageView.getResources(), R.drawable.ic_field01_dark, null));
                    break;
            }
        }

        // Only template value 1 shows the global badge. GONE rather than INVISIBLE means the
        // hidden badge takes no layout space.
        if (field.template == 1) {
            mGroupIconGlobal.setVisibility(View.VISIBLE);
        } else {
            mGroupIconGlobal.setVisibility(View.GONE);
        }
    }

    /**
     * Set global Icon for group field
     * @param isVisible whether the global icon is shown
     */
    public void setGlobalIcon(boolean isVisible) {
        if (isVisible) {
            mGroupIconGlobal.setVisibility(View.VISIBLE);
        } else {
            mGroupIconGlobal.setVisibility(View.GONE);
        }
    }

    @Override
    public String toString() {
        // The current title text is added to the default description, so a printed holder shows
        // which field it displays.
        return super.toString() + " '" + mTitleView.getText() + "'";
    }

}
