/*
 * Shows a calculated number field as a labelled text box that only displays text. setFieldValue
 * shows the given string in one of two calculated-value styles chosen by the field's value type,
 * and setFieldMultiValue replaces it with a fixed message for the multi-value case.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;

/**
 * Displays the calculated value of a number field
 */
public class RendererFieldNumOps extends View {

    private static final String TAG = "RendererFieldNumOps";

    private View mView;

    public OField oField;

    public TextView fieldViewName;
    public AppCompatEditText fieldViewValue;

    public String name;
    public MyCustomObjectListener mListener;

    /**
     * Taps on the value box are accepted and do nothing.
     */
    private View.OnClickListener fieldNumOpsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    public RendererFieldNumOps(Context context, ViewGroup parent, OField oField) {
        super(context);

        // attachToRoot is false and the layout is added by hand, so the parent holds the inflated
        // layout, not this View.
        mView = LayoutInflater.from(context)
                .inflate(R.layout.renderer_field_numops, parent, false);
        parent.addView(mView);

        this.oField = oField;
        mListener = null;

        fieldViewName = (TextView) mView.findViewById(R.id.viewFieldNumOpsName);
        if (!oField.isTitleDisplayed) {
            fieldViewName.setVisibility(GONE);
        }

        fieldViewValue = (AppCompatEditText) mView.findViewById(R.id.viewFieldNumOpsValue);
        fieldViewValue.setHint(getResources().getString(R.string.renderer_empty));
        fieldViewValue.setOnClickListener(fieldNumOpsOnClickListener);

    }

    public void setFieldName(String name){
        this.name = name;
        fieldViewName.setText(name);
    }

    public void setFieldValue(String value){

        // Value types 1 and 3 get the OFF style and all other types the normal calculated style;
        // the text is the same either way.
        if ((oField.fieldValueType == 1) || (oField.fieldValueType == 3)) {
            fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererCalculatedValueOFF);
        } else {
            fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererCalculatedValue);
        }
        fieldViewValue.setText(value);

    }

    /*
    The field contains multiple values > show message
 */
    public void setFieldMultiValue() {
        // Uses the batch multi-value style and a fixed resource message in place of a number.
        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererCalculatedValueBatchMultivalue);
        fieldViewValue.setText(fieldViewValue.getContext().getResources().getString(R.string.m_calculated_value));

    }


    /**
     * This interface must be implemented by activities that contain this
     * view to allow an interaction in this view to be communicated to
     * the activity and potentially other views contained in the activity.
     */
    public interface MyCustomObjectListener {  }

    /**
     * Stores the listener; the interface it takes declares no methods.
     */
    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

}
