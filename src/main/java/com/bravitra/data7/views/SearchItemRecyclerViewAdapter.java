package com.bravitra.data7.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.IDao;
import com.bravitra.data7.dao.ODataset;
import com.bravitra.data7.dao.OItem;

import java.util.List;

/**
 * ==== SearchItemRecyclerViewAdapter ====
 * RecyclerView adapter for the search results of SearchListActivity.
 * The list mixes datasets (shown as headers) and items.
 * Clicking an item finishes the search screen and opens the ItemActivity, passing the search query along.
 */

public class SearchItemRecyclerViewAdapter extends RecyclerView.Adapter<SearchItemViewHolder> {

    // ==== CONST ====
    private static final String TAG="SearchItemRVA";
    /**
     * These view types come from getItemViewType, and onCreateViewHolder picks the layout from
     * them. Any other value reaches the default branch and throws.
     */
    private static final int TYPE_ITEM = 0x0000;
    private static final int TYPE_DATASET = 0x0001;

    // ==== VAR ====
    private final List<IDao> mValues; /* each element represents a line in the list */



    // ==== CONSTRUCTOR ====
    public SearchItemRecyclerViewAdapter(List<IDao> items) {
        // The caller's list is kept by reference, not copied, and getItemCount reads its size
        // directly.
        mValues = items;
    }




    // ==== STANDARD FUNCS ====
    @Override
    public SearchItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate specific layout, depending on viewType
        View mView = null;
        switch(viewType)
        {
            case TYPE_ITEM: mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_item, parent, false); break;
            case TYPE_DATASET: mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_dataset, parent, false); break;
            default: throw new RuntimeException(TAG+": OBJECT type unknown");
        }
        SearchItemViewHolder mViewHolder = new SearchItemViewHolder(mView);
        return mViewHolder;
    }

    @Override
    public int getItemViewType(int position)
    {
        int mViewType = -1; //declare the return value
        //map the object's type (1 = item, 0 = dataset) to the row's view type
        if(mValues.get(position).getType()==1) mViewType=TYPE_ITEM;
        // The constants are inverted relative to getType: type 1 gives TYPE_ITEM (0) and type 0
        // gives TYPE_DATASET (1), so never compare getType against TYPE_* directly. Any other type
        // leaves -1.
        if(mValues.get(position).getType()==0) mViewType=TYPE_DATASET;

        return mViewType;
    }


    @Override
    public void onBindViewHolder(final SearchItemViewHolder holder, int position)
    {
        //pass the object of this row to the holder
        IDao mMainObject = mValues.get(position);

        switch (mMainObject.getType())   // get object type (1 = item, 0 = dataset)
        {
            case 1:
                holder.mItem = ((OItem) mMainObject);
                holder.bindDataItem(holder.mItem,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The row's context is the hosting activity, and the Activity
                                // casts below rely on that.
                                Context mContext = holder.mView.getContext();


                                //save preset search value to intent (to be preset again)
                                String mSearchValue = null;
                                // Only SearchListActivity supplies a query; from any other host
                                // the extra is put as null.
                                if(mContext instanceof SearchListActivity) {
                                    mSearchValue = ((SearchListActivity) mContext).searchValue;
                                }



                                //start intent (item activity)
                                Intent i = new Intent(mContext, ItemActivity.class);
                                i.putExtra("dataset_uid", holder.mItem.dataset.uid);
                                i.putExtra("item_uid", holder.mItem.uid);
                                i.putExtra("source_searchActivity", true);
                                i.putExtra("search_query", mSearchValue);
                                ((Activity) mContext).finish();
                                ((Activity) mContext).startActivity(i);
                                ((Activity) mContext).overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                            }
                        }
                );
                break;

            case 0:
                holder.mDataset = ((ODataset) mMainObject);
                // Dataset headers get an empty listener, so they accept clicks but nothing
                // happens.
                holder.bindDataDataset(holder.mDataset,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }
                );
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size(); //number of rows
    }








}
