package com.bravitra.data7.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OCSVSeparator;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a list of {@link OCSVSeparator} items.
 *
 */
public class CSVSeparatorRecyclerViewAdapter
extends RecyclerView.Adapter<CSVSeparatorViewHolder>
{

    //region FIELDS
    private static final String TAG = "CSVSeparatorRVA";

    /**
     * Held by reference, not copied, so count and binding always read the caller's current list;
     * changes to it need a notify call on this adapter.
     */
    private final List<OCSVSeparator> mValues;

    /**
     * May stay null, in which case row clicks do nothing.
     */
    public MyCustomObjectListener mListener;
    //endregion


    //region GET / SET
    /**
     * @return the recyclerView
     */
    protected RecyclerView getRecyclerView()
    {
        return recyclerView;
    }

    /**
     * @param recyclerView the recyclerView to set
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    private RecyclerView recyclerView;
    //endregion


    //region CONSTRUCTOR
    public CSVSeparatorRecyclerViewAdapter(List<OCSVSeparator> items)
    {
        mValues = items;
    }
    //endregion


    //region INTERFACE CALLBACK
    //CUSTOM OBJECT to return the selected OCSVSeparator object
    public interface MyCustomObjectListener
    {
        void onClickItem(OCSVSeparator item);
        void onLongClickItem(OCSVSeparator item);
    }
    //endregion

    //region OVERRIDE RecyclerView.Adapter
    @Override
    public CSVSeparatorViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row layout's size parameters apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.renderer_csvseparator, parent, false);
        return new CSVSeparatorViewHolder(view);
    }

    /**
     * Called by RecyclerView to display the data at the specified
     * position. This method should update the contents of the
     * {@link RecyclerView.ViewHolder#itemView} to reflect the item at
     * the given position.
     * <p>
     *
     * @param holder   The ViewHolder which should be updated to represent the
     *                 contents of the item at the given position in the data
     *                 set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(final CSVSeparatorViewHolder holder,
                                 int position)
    {
        // Stored on the holder so the click handler reports the item the row shows now, not one
        // captured by position.
        holder.mItem = mValues.get(position);

        // A new listener is set on every bind, so a recycled row never keeps the previous item's
        // handler.
        holder.bindData(holder.mItem,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Notify the listener that an item has been selected
                        if (null != mListener) {
                            // mListener is read at click time, so a listener set after binding
                            // still receives clicks.
                            mListener.onClickItem(holder.mItem);
                        }
                    }
                });
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return mValues.size();
    }
    //endregion

    //region METHODS FOR EXTERNAL INTERACTION AND/OR OVERRIDES ...
    public void setCustomObjectListener(MyCustomObjectListener listener)
    {
        this.mListener = listener;
    }

    //endregion

}
