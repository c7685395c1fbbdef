/*
 * Shows a list of OField objects in a RecyclerView, using the caller's list as is. Each row
 * inflates renderer_field and is filled by FieldViewHolder.bindData. Row clicks are forwarded to
 * the listener set through setCustomObjectListener.
 */
package com.bravitra.data7.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;

import java.util.List;

public class FieldRecyclerViewAdapter extends RecyclerView.Adapter<FieldViewHolder>
{
    private static final String TAG = "FieldRecyclerVA";

    private final List<OField> mValues;
    public MyCustomObjectListener mListener;

    public FieldRecyclerViewAdapter(List<OField> items)
    {
        mValues = items;
    }

    @NonNull
    @Override
    public FieldViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.renderer_field, parent, false);
        return new FieldViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final FieldViewHolder holder, final int position)
    {
        // The field is stored on the holder and read at click time, so a click reports the field
        // currently bound rather than one captured for an earlier position.
        holder.mField = mValues.get(position);
        holder.bindData(holder.mField, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With no listener set, clicks are ignored.
                if (mListener != null)
                {
                    //CALLBACK TO LISTENER
                    mListener.onClickItem(holder.mField);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return mValues.size();
    }

    public void setCustomObjectListener(MyCustomObjectListener listener)
    {
        this.mListener = listener;
    }

    public interface MyCustomObjectListener
    {
        //THIS IS THE CALLBACK LISTENER TO THIS ACTIVITY
        public void onClickItem(OField value);

        /**
         * This adapter never calls onLongClickItem; only onClickItem is invoked.
         */
        public void onLongClickItem(OField value);
    }
}
