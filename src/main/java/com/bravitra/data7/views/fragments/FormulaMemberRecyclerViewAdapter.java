/*
 * Shows each formula member of a list as one row, and turns row clicks, numeric edits and operator
 * choices into calls on a MyCustomObjectListener. The adapter keeps the list reference it was
 * built with, so a caller that changes that list must call a notify method for the rows to follow.
 * On each bind it records the row index in the member, swaps the text watcher on the numeric
 * field, and fills the row through FormulaMemberViewHolder.bindData. It then attaches fresh
 * listeners that read or write the bound member.
 */
package com.bravitra.data7.views.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OFormulaMember;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FormulaMemberRecyclerViewAdapter extends RecyclerView.Adapter<FormulaMemberViewHolder> {

    private static final String TAG = "FormulaMemberRVA";

    // Formula member values
    private final List<OFormulaMember> mValues;

    // Text watcher currently attached to each numeric field
    private final Map<View, TextWatcher> mNumericWatchers = new WeakHashMap<>();

    // Recyclerview for action
    private RecyclerView recyclerView;
    // Listener
    public MyCustomObjectListener mListener;

    protected RecyclerView getRecyclerView() {return recyclerView;}
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Stores the given list itself, not a copy; getItemCount and onBindViewHolder read it
     * directly.
     */
    public FormulaMemberRecyclerViewAdapter(List<OFormulaMember> items) {
        mValues = items;
    }

    @Override
    public FormulaMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.renderer_formulamember, parent, false);

        return new FormulaMemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FormulaMemberViewHolder holder, final int position) {

        // bind values to view
        holder.mFormulaMember = mValues.get(position);
        // The change callbacks below read this stored index rather than the bind-time parameter.
        holder.mFormulaMember.position = position;
        // The old watcher is removed before bindData calls setText, so filling a recycled field
        // does not report its text as an edit of the member that row showed before.
        TextWatcher oldNumericWatcher = mNumericWatchers.remove(holder.mMemberNumericView);
        if (oldNumericWatcher != null) {
            holder.mMemberNumericView.removeTextChangedListener(oldNumericWatcher);
        }
        holder.bindData(holder.mFormulaMember, null);

        // CLICK FIELD
        holder.groupMemberField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the index this row had when it was last bound.
                if (null != mListener) {
                    // Notify the listener that the field member was clicked
                    mListener.onMemberFieldClick(position);
                }
            }
        });

        // CLICK NUMERIC
        holder.mMemberNumericView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mListener) {
                    // Notify the listener that the numeric member was clicked
                    mListener.onMemberNumericClick(position, holder.mFormulaMember.numericValue);
                }
            }
        });
        // LISTEN NUMERIC CHANGES
        TextWatcher numericWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Text that does not parse as a double, such as an empty field or a lone "-",
                // leaves the value at zero; "2.5" gives 2.5.
                double fieldValue = 0;
                try {
                    fieldValue = Double.parseDouble(s.toString());
                } catch (NumberFormatException e) {
                    // Do nothing, zero value
                }
                // The member is updated here as well as through the listener, so the new value is
                // kept even when no listener is set.
                holder.mFormulaMember.numericValue = fieldValue;

                if (null != mListener) {
                    // Notify the listener of the new numeric value
                    mListener.onMemberNumericDataChanged(holder.mFormulaMember.position, fieldValue);
                }
            }
        };
        // Added only after bindData has set the text, so the value shown at bind time does not
        // trigger a change callback.
        holder.mMemberNumericView.addTextChangedListener(numericWatcher);
        mNumericWatchers.put(holder.mMemberNumericView, numericWatcher);

        // LISTEN OPERATOR CHANGES
        holder.mMemberOperatorView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Maps the spinner's selected index into the value array, which lines up index for
                // index with the labels built in the view holder; for example, label 2 selected
                // gives value entry 2.
                String operatorValue = holder.mMemberOperatorValueEntries[parentView.getSelectedItemPosition()];
                if (null != mListener) {
                    // Notify the listener of the new operator value
                    mListener.onMemberOperatorDataChanged(holder.mFormulaMember.position, operatorValue);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }


    // INTERFACES ///////////////////////////////////////////////////////

    public interface MyCustomObjectListener {
        // actions for clicks
        void onMemberFieldClick(int position);
        void onMemberNumericClick(int position, double numericValue);

        // actions for field changes
        void onMemberNumericDataChanged(int position, double numericValue);
        void onMemberOperatorDataChanged(int position, String operatorValue);
    }
    /**
     * Only one listener is kept: setting another replaces it, and null stops all callbacks.
     */
    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

}
