package com.bravitra.data7.views.fragments;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OListLayout;

import java.util.List;

/**
 **************************************************************************************************
 * Class ListLayoutRecyclerViewAdapter.
 *
 * <p>
 * RecyclerView.Adapter<ViewHolder>
 * </p>
 **************************************************************************************************
 *
 */
public class ListLayoutRecyclerViewAdapter
        extends RecyclerView.Adapter<ListLayoutViewHolder> {

    private static final String TAG = "ListLayoutRVA";

    /**
     * This holds the list passed to the constructor itself. Later changes to that list appear only
     * after the matching notify call.
     */
    private final List<OListLayout> mValues;

    //=============================================================
    // LISTENER
    //=============================================================
    private RecyclerView recyclerView;
    
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // The adapter only stores this reference.
        this.recyclerView = recyclerView;
    }

    // Listener for clicks on the items
    public interface MyCustomObjectListener {
        void onClickItem(OListLayout objListenerItem);
        void onLongClickItem(OListLayout objListenerItem);
    }
    // Define the listener object
    public MyCustomObjectListener mListener;


    //=======================================================================
    //  Constructors
    //=======================================================================
    /**
     * Constructor.
     *
     * @param items List&lt;OListLayout&gt;
     *
     */
    public ListLayoutRecyclerViewAdapter(List<OListLayout> items) {

        mValues = items;

    }


    //=======================================================================
    //  Custom methods
    //=======================================================================
    /**
     * Method to create a new viewholder.
     *
     * @param parent Parent view
     * @param viewType type of view holder
     * @return container ListLayoutViewHolder
     *
     */
    @Override
    public ListLayoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params, and RecyclerView attaches the row itself.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.renderer_fieldtype, parent, false);

        // return
        return new ListLayoutViewHolder(view);

    }

    /**
     * Method to bind(set data) to the viewholder created from a spacial position.
     *
     * @param holder ListLayoutViewHolder
     * @param position int
     *
     */
    @Override
    public void onBindViewHolder(final ListLayoutViewHolder holder,
                                 @SuppressLint("RecyclerView") final int position) {

        // mItem is set before binding so the click listener reads the item bound now. A recycled
        // holder therefore reports its new item, not an old one.
        holder.mItem = mValues.get(position);

        // Each bind installs a fresh click listener on the row view, replacing the one from the
        // previous bind.
        holder.bindData(holder.mItem, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // mListener is read when the click happens, so clicks are ignored until a listener
                // is set. A listener set after binding still receives them.
                if (mListener != null) {
                    mListener.onClickItem(holder.mItem);
                }

            }

        });

    }

    /**
     *
     * @return int
     *
     */
    @Override
    public int getItemCount() {
        return mValues.size();
    }


    //=======================================================================
    //  Define Custom Listeners
    //=======================================================================
    /**
     * Handle Listener.
     *
     * @param listener MyCustomObjectListener
     *
     */
    public void setCustomObjectListener(MyCustomObjectListener listener) {
        // This can be called before or after rows are bound.
        this.mListener = listener;
    }

}
