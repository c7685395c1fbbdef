/*
 * Binds a list of datasets to rows inflated from renderer_dataset and passes the layout type to
 * each DatasetViewHolder. On every bind it sets the row's click, long-click and edit-button
 * handlers. Each handler forwards the holder's current dataset to the MyCustomObjectListener
 * registered through setCustomObjectListener.
 */
package com.bravitra.data7.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.ODataset;

import java.util.List;

public class DatasetRecyclerViewAdapter extends RecyclerView.Adapter<DatasetViewHolder> {

    private static final String TAG         = "DatasetRVA";

    private RecyclerView recyclerView;

    /**
     * Stored by reference, not copied, so changes made to the caller's list show up in
     * getItemCount and binding.
     */
    private final List<ODataset>          mValues;
    private final int                               mLayoutType;
    public MyCustomObjectListener mListener;

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public DatasetRecyclerViewAdapter(List<ODataset> items, int layout_type) {
        mValues      = items;
        mLayoutType  = layout_type;
    }

    @Override
    public DatasetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_dataset, parent, false);
        return new DatasetViewHolder(view, this.mLayoutType);
    }

    @Override
    public void onBindViewHolder(final DatasetViewHolder holder, int position) {
        // Handlers read holder.mDataset when clicked rather than capturing the position, so a
        // recycled holder reports the item it currently shows.
        holder.mDataset = mValues.get(position);
        holder.bindData(holder.mDataset,
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // With no listener set, or after it is set to null, clicks are ignored.
                        if (null != mListener) {
                            // notifies the listener that an item has been selected
                            mListener.onClickItem(holder.mDataset);
                        }
                    }
                }
        );
        holder.setLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (null != mListener) {
                            // notifies the listener that an item has been long-clicked
                            mListener.onLongClickItem(holder.mDataset);
                        }
                        // Returning true consumes the long press even when no listener is set.
                        return true;
                    }
                }
        );
        holder.mButtonEdit.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // notifies the listener that the edit button has been clicked
                            mListener.onClickEditItem(holder.mDataset);
                        }
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

    public interface MyCustomObjectListener {
        void onClickItem(ODataset dataset);
        void onLongClickItem(ODataset dataset);
        void onClickEditItem(ODataset dataset);
    }


}
