/*
 * Shows a list of OFilterCondition items as renderer_filtercondition rows with edit and delete
 * buttons, and reports both actions to an optional MyCustomObjectListener. A delete removes the
 * item from the list the adapter was built with, animates the row and notifies the RecyclerView
 * given through setRecyclerView. setRecyclerView must therefore be called before any delete tap.
 * The row itself gets no click listener.
 */
package com.bravitra.data7.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OFilterCondition;
import com.bravitra.data7.utils.Globals;

import java.util.List;

public class FilterConditionRecyclerViewAdapter extends RecyclerView.Adapter<FilterConditionViewHolder> {
    // --------------------------------------------------------------------------
    private static final String TAG = "FilterConditionRVA";
    // --------------------------------------------------------------------------
    private final List<OFilterCondition> mValues;
    // --------------------------------------------------------------------------
    public MyCustomObjectListener mListener;
    // --------------------------------------------------------------------------
    private RecyclerView recyclerView = null;
    // --------------------------------------------------------------------------

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    // --------------------------------------------------------------------------
    public void setRecyclerView(RecyclerView recyclerView) {
        // Needed by the delete handler, which notifies removals through recyclerView.getAdapter().
        this.recyclerView = recyclerView;
    } // ()
    // --------------------------------------------------------------------------

    public FilterConditionRecyclerViewAdapter(List<OFilterCondition> items) {
        // Holds the caller's list directly, so deletes remove items from that same list.
        mValues = items;
    } // ()
    // --------------------------------------------------------------------------

    @Override
    public FilterConditionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.renderer_filtercondition, parent, false);
        return new FilterConditionViewHolder(view);
    } // ()
    // --------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(final FilterConditionViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        // Passing null clears any row click listener left from an earlier bind.
        holder.bindData(holder.mItem,null);
        holder.buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // Reads holder.mItem at tap time, so a reused holder reports its current item.
                    mListener.onEdit(holder.mItem);
                } // if
            }
        }); // ()
        // A fresh animation is loaded on each bind, and its length comes from
        // Globals.ANIMATION_DELAY.
        final Animation slide01 = AnimationUtils.loadAnimation(holder.mView.getContext(), R.anim.slide_to_left);
        slide01.setDuration(Globals.ANIMATION_DELAY);
        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for the holder's current position, because the bind-time position goes
                // stale after earlier deletions. For example, after item 0 is deleted, the row
                // bound at position 2 now sits at 1. NO_POSITION means the holder is no longer
                // tied to an item, and the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // The animation starts and the item is removed at once. notifyItemRemoved then
                    // lets the RecyclerView shift the remaining rows.
                    holder.mView.startAnimation(slide01);
                    mValues.remove(position);
                    recyclerView.getAdapter().notifyItemRemoved(position);
                    if (null != mListener) {
                        // The listener gets the removed item, which is no longer in the list.
                        mListener.onItemDeleted(holder.mItem);
                    } // if
                } // if
            }
        }); // ()
    } // ()
    // --------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return mValues.size();
    } // ()
    // --------------------------------------------------------------------------

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    } // ()
    // --------------------------------------------------------------------------

    public interface MyCustomObjectListener {
        // These methods are the different events and
        // need to pass relevant arguments related to the event triggered
        void onEdit(OFilterCondition item);
        void onItemDeleted(OFilterCondition item);
    } // interface

    // --------------------------------------------------------------------------

}
