/*
 * Adapts a list of OItem to a RecyclerView by binding each position into an ItemViewHolder. Taps
 * and long presses on a row are forwarded to a single MyCustomObjectListener. The list is held by
 * reference, not copied, so callers that change it must notify the adapter themselves.
 */
package com.bravitra.data7.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OItem;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a OItem.
 */
@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions", "WeakerAccess"})
public class ItemRecyclerViewAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    private static final String TAG = "ItemRVA";
    private final List<OItem> mValues;
    private final int mLayoutType;

    public MyCustomObjectListener mListener;

    private RecyclerView recyclerView;

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public ItemRecyclerViewAdapter(List<OItem> oitem, int layoutType) {
        mValues = oitem;
        mLayoutType = layoutType;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder uses the renderer_item layout whatever the layout type. The type is still
        // passed on because the holder uses it to choose its image placeholder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_item, parent, false);
        return new ItemViewHolder(view, this.mLayoutType);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.bindData(holder.mItem, null);
        // The listeners read holder.mItem when the event happens, not at bind time, so after
        // recycling they report the item the holder shows now. With no listener set, events are
        // dropped.
        holder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickItem(holder.mItem);
                }
            }
        });
        holder.setLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onLongClickItem(holder.mItem);
                }
                // Returning true consumes the long press even when no listener is set, so the same
                // press is not also delivered as a click.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Interface for communication with the activity.
     * This interface methods are called via the holder.setClickListener() and holder.setLongClickListener()
     */
    public interface MyCustomObjectListener {
        void onClickItem(OItem item);
        void onLongClickItem(OItem item);
    }
    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = (MyCustomObjectListener) listener;
    }

}
