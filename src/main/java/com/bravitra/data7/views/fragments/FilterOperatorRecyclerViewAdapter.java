package com.bravitra.data7.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OFilterConditionOperator;

import java.util.List;

/**
 * Lists filter operators and reports single taps on them to an optional listener.
 */
public class FilterOperatorRecyclerViewAdapter extends RecyclerView.Adapter<FilterOperatorViewHolder> {
    private static final String TAG = "FilterOperatorRVA";
    private final List<OFilterConditionOperator> mValues;
    public MyCustomObjectListener mListener;
    private RecyclerView recyclerView;

    public interface MyCustomObjectListener {
        public void onClickItem(OFilterConditionOperator item);        // get the clicked item so you can use it in your Activity / Fragment.
        public void onLongClickItem(OFilterConditionOperator item);        // get the long-clicked item so you can use it in your Activity / Fragment.
    }

    // RecyclerView bound to this adapter
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }


    // Public constructor
    public FilterOperatorRecyclerViewAdapter(List<OFilterConditionOperator> items) {
        // The list is kept by reference, so later changes to it need a notify call on this
        // adapter.
        mValues = items;
    }

    // Create the view holder
    @Override
    public FilterOperatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Define custom renderer for data
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.renderer_filteroperator, parent, false);


        return new FilterOperatorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FilterOperatorViewHolder holder, int position) {
        // The item is stored on the holder. The click listener reads holder.mItem when the tap
        // happens, so a recycled holder reports the item it shows now.
        holder.mItem = mValues.get(position);

        // Bind data to the view
        holder.bindData(holder.mItem, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listener is optional; taps are ignored until setCustomObjectListener has
                // been called.
                if (null != mListener) {
                    // Notify the listener that an item has been clicked.
                    mListener.onClickItem(holder.mItem);
                }
            }
        });
    }




    // Return the number of entries into the list
    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public void setCustomObjectListener(MyCustomObjectListener myCustomObjectListener) {
        this.mListener = myCustomObjectListener;
    }

}
