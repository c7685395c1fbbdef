/*
 * Holds the views of one reorder row, fills them from an OField, and changes the row background
 * during a drag. onItemSelected applies the theme's moving colour, and onItemClear sets the
 * background to transparent.
 */
package com.bravitra.data7.views.fragments;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.widgets.itemtouch.ItemTouchHelperViewHolder;

public class DatasetItemLayoutViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

    // TAG
    private static final String TAG = "TemplateItemLayoutVH";

    // ViewHolder
    public final View mView;
    public final TextView mTitleView;
    public final TextView mInfoView;
    public final ImageView mImageView;
    public final ImageButton mImageButtonMoveOrder;

    // Variables
    public OField mItem;

    public DatasetItemLayoutViewHolder(View view) {

        super(view);

        mView = view;
        mTitleView = (TextView) view.findViewById(R.id.textViewRendererFieldTitle);
        mInfoView = (TextView) view.findViewById(R.id.textViewRendererFieldInfo);
        mImageView = (ImageView) view.findViewById(R.id.imageViewRendererFieldIcon);
        mImageButtonMoveOrder = (ImageButton) view.findViewById(R.id.imageButtonMoveOrder);

    }

    /**
     * A null listener removes any click listener left on a recycled row; a field with no image
     * gets the default field icon.
     */
    public void bindData(OField item, View.OnClickListener listener) {

        // Apply Listener
        mView.setOnClickListener(listener);

        // Bind data here
        mTitleView.setText(item.rendererTitleValue);
        mInfoView.setText(item.rendererInfoValue);

        if (item.rendererImageValue != null) {
            mImageView.setImageDrawable(item.rendererImageValue);
        } else {
            mImageView.setImageDrawable( // Default image
                    ResourcesCompat.getDrawable(
                            mImageView.getResources(),
                            R.drawable.ic_field01_light,
                            null)

            );
        }
    }

    @Override
    public String toString() {

        // Appends the displayed title to the default holder description, which helps when logging.
        return super.toString() + " '" + mTitleView.getText() + "'";

    }

    // Drag events
    @Override
    public void onItemSelected() {

        // Apply Rendering
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = itemView.getContext().getTheme();
        // References are resolved, so typedValue.data holds the final colour value and not a
        // resource id.
        theme.resolveAttribute(R.attr.renderer_moving_bg, typedValue, true);
        int backgroundColor = typedValue.data;
        itemView.setBackgroundColor(backgroundColor);

    }

    @Override
    public void onItemClear() {

        // Remove background color
        itemView.setBackgroundColor(0);

    }
}
