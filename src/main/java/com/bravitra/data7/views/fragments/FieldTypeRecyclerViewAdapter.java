/*
 * Adapts a list of OFieldType items to a RecyclerView with one renderer_fieldtype row each, and
 * forwards row taps to an optional MyCustomObjectListener. Binding also writes each row's adapter
 * position into the item itself.
 */
package com.bravitra.data7.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OFieldType;

import java.util.List;

public class FieldTypeRecyclerViewAdapter extends RecyclerView.Adapter<FieldTypeViewHolder> {

    private static final String TAG = "FieldTypeRVA";
    /**
     * Public and also settable through setCustomObjectListener. While it is null, taps do nothing.
     */
    public MyCustomObjectListener mListener;
    private RecyclerView recyclerView = null;
    private final List<OFieldType> mValues;

    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    // --------------------------------------------------------------------------
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    } // ()
    // --------------------------------------------------------------------------

    public FieldTypeRecyclerViewAdapter(List<OFieldType> items) {
        // Keeps the caller's list itself, not a copy. getItemCount follows changes the caller
        // makes to it, as long as the adapter is notified of them.
        this.mValues = items;
    } // ()
    // --------------------------------------------------------------------------

    @Override
    public FieldTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.renderer_fieldtype, parent, false);
        return new FieldTypeViewHolder(view);
    } // ()
    // --------------------------------------------------------------------------

    @Override
    public void onBindViewHolder(final FieldTypeViewHolder holder, int position) {
        // Binding writes the position into the shared OFieldType, so the item holds the last
        // position it was bound at. For example, an item at index 3 gets position 3 when its row
        // is shown.
        holder.mFieldType = mValues.get(position);
        holder.mFieldType.position = position; // position absolue
        holder.bindData(
                holder.mFieldType,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads holder.mFieldType at tap time, so a reused holder reports the item
                        // it is bound to now, not the one it had when the listener was made.
                        if (null != mListener) {
                            mListener.onClickItem(holder.mFieldType);
                        } // if
                    }
                }
        ); // ()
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
        void onClickItem(OFieldType fieldType);
    } // interface

    // --------------------------------------------------------------------------

}
