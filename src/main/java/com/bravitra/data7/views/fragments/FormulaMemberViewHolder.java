/*
 * Holds the views of one formula member row and shows the part that matches the member's type: a
 * field with title and icon, an editable number, or an operator spinner. The constructor finds
 * every subview once, hides all three groups and the delete button, and gives the spinner an
 * adapter of operator labels from OFormulaMember. Holders are reused, so bindData resets
 * visibility on each call and then fills only the group for the member's type. The adapter reads
 * the public views and mMemberOperatorValueEntries to attach its listeners after binding.
 */
package com.bravitra.data7.views.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OFormulaMember;
import com.bravitra.data7.utils.Utils;

public class FormulaMemberViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "FormulaMemberVH";

    public final View mView;
    public FormulaMemberViewHolder(View view) {
        super(view);
        mView = view;
        mContext = view.getContext();

        // Buttons
        buttonDelete =  (ImageButton) view.findViewById(R.id.imageButtonDelete);
        buttonDelete.setVisibility(View.GONE);

        // Field
        groupMemberField = (LinearLayout) view.findViewById(R.id.groupMemberField);
        groupMemberField.setVisibility(View.GONE);
        mMemberFieldTitleView = (TextView) view.findViewById(R.id.textViewRendererFieldTitle);
        mMemberFieldImageView = (ImageView) view.findViewById(R.id.imageViewRendererFieldIcon);

        // Numeric
        groupMemberNumeric = (LinearLayout) view.findViewById(R.id.groupMemberNumeric);
        groupMemberNumeric.setVisibility(View.GONE);
        mMemberNumericView = (AppCompatEditText) view.findViewById(R.id.rendererFormulaMemberNumericView);

        // Operator
        groupMemberOperator = (LinearLayout) view.findViewById(R.id.groupMemberOperator);
        groupMemberOperator.setVisibility(View.GONE);
        mMemberOperatorView = (Spinner) view.findViewById(R.id.rendererFormulaMemberOperatorView);
        // The value and display arrays are used as parallel lists: the spinner shows display
        // entries, and a selected index is looked up in the value entries, so both must keep the
        // same length and order.
        mMemberOperatorValueEntries = OFormulaMember.getOperatorEntriesValue();
        mMemberOperatorDisplayEntries = OFormulaMember.getOperatorEntriesDisplay(mContext);
        ArrayAdapter<String> spinnerOperatorArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_formulaoperator_item, mMemberOperatorDisplayEntries);
        spinnerOperatorArrayAdapter.setDropDownViewResource(R.layout.spinner_formulaoperator_item);
        mMemberOperatorView.setAdapter(spinnerOperatorArrayAdapter);

    }
    public Context mContext;

    // Members Definition View
    public ImageButton buttonDelete;
    public LinearLayout groupMemberField;
    public TextView mMemberFieldTitleView;
    public ImageView mMemberFieldImageView;
    public LinearLayout groupMemberNumeric;
    public AppCompatEditText mMemberNumericView;
    public LinearLayout groupMemberOperator;
    public  Spinner mMemberOperatorView;
    public String[] mMemberOperatorValueEntries;
    private String[] mMemberOperatorDisplayEntries;


    public OFormulaMember mFormulaMember;

    /**
     * The listener is set on the whole row; passing null, as the adapter does, clears any listener
     * set before.
     */
    public void bindData(OFormulaMember formulaMember, View.OnClickListener listener) {
        // Click action
        mView.setOnClickListener(listener);

        // Update status according to values status
        groupMemberField.setVisibility(View.GONE);
        groupMemberNumeric.setVisibility(View.GONE);
        groupMemberOperator.setVisibility(View.GONE);

        switch (formulaMember.type) {

            case "member_field":

                groupMemberField.setVisibility(View.VISIBLE);

                // Field Title
                mMemberFieldTitleView.setText(formulaMember.fieldValue.rendererTitleValue);

                // Field Image
                if (formulaMember.fieldValue.rendererImageValue != null) {
                    mMemberFieldImageView.setImageDrawable(formulaMember.fieldValue.rendererImageValue);
                } else {
                    // When the field has no icon of its own, a default icon follows the theme
                    // preference, which is read as "theme1" when unset. Any other theme value sets
                    // no icon here.
                    switch (MainStatic.sharedPreferences.getString("prefs_theme", "theme1")) {
                        case "theme1":
                            // Set field icons
                            mMemberFieldImageView.setImageDrawable(ResourcesCompat.getDrawable(mMemberFieldImageView.getResources(), R.drawable.ic_field01_light, null));
                            break;
                        case "theme2":
                            // Set field icons
                            mMemberFieldImageView.setImageDrawable(ResourcesCompat.getDrawable(mMemberFieldImageView.getResources(), R.drawable.ic_field01_dark, null));
                            break;
                    }
                }

                break;

            case "member_numeric":

                groupMemberNumeric.setVisibility(View.VISIBLE);

                // Kept as the shown text if formatting throws NumberFormatException.
                String numericDisplayValues = "0.0";
                // Set value: number
                try {
                    numericDisplayValues = Utils.decimalFormatLocaleUS(formulaMember.numericValue);
                } catch (NumberFormatException e) {
                    // Do nothing
                }
                mMemberNumericView.setText(numericDisplayValues);
                break;

            case "member_operator":

                groupMemberOperator.setVisibility(View.VISIBLE);

                // Set value
                int selectedPos = -1;
                // Linear search over the operator values. If several entries match, the last one
                // wins, and selectedPos stays -1 when operatorValue is null or matches none.
                for (int i = 0; i < mMemberOperatorValueEntries.length; i++) {
                    if (formulaMember.operatorValue != null && formulaMember.operatorValue.equals(mMemberOperatorValueEntries[i])) {
                        selectedPos = i;
                    }
                }
                mMemberOperatorView.setSelection(selectedPos);

                break;

            default:
                // Do nothing
                break;
        }

    }

    public void setClickListener(View.OnClickListener itemClickListener) {
        mView.setOnClickListener(itemClickListener);
    }
    /**
     * Long clicks go to the whole row, as with setClickListener.
     */
    public void setLongClickListener(View.OnLongClickListener itemLongClickListener) { mView.setOnLongClickListener(itemLongClickListener);
    }

    @Override
    public String toString() {
        // Reads mFormulaMember, which is set only when the adapter binds this holder.
        return super.toString() + " '" + mFormulaMember.type + "'";
    }
}
