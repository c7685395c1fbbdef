/*
 * Builds one year-field row for an OField by inflating a layout into the given parent, showing the
 * name and value, and tinting an indicator icon from the theme preference. Tapping the value opens
 * an EditItemYearFragment with a back-reference to this renderer, unless the item is locked. Each
 * text change is formatted and sent to the registered listener with the field uid, except while
 * setFieldMultiValue sets the placeholder. setFieldValue writes the year into the shared OField
 * and refreshes the mandatory error.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import com.bravitra.data7.MainStatic;
import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.views.fragments.EditItemYearFragment;

public class RendererFieldYear extends View {
    private static final String TAG = "RendererFieldYear";
    private View mView;

    public OField oField;
    public FragmentManager fm;

    public String name;
    public TextView fieldViewName;
    public AppCompatEditText fieldViewValue;

    // listener
    private MyCustomObjectListener mListener;

    public RendererFieldYear(Context context, ViewGroup rendererView, OField oField, FragmentManager fm){
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.renderer_field_year, rendererView, false);
        rendererView.addView(mView);

        this.fm = fm;
        this.oField = oField;
        // Stays null until setCustomObjectListener is called; the watcher skips reporting while it
        // is null.
        mListener = null;

        fieldViewName = (TextView) mView.findViewById(R.id.viewFieldYearName);
        if (!oField.isTitleDisplayed) {
            fieldViewName.setVisibility(GONE);
        }


        fieldViewValue = (AppCompatEditText) mView.findViewById(R.id.viewFieldYearValue);
        fieldViewValue.setHint(getResources().getString(R.string.renderer_empty));
        fieldViewValue.addTextChangedListener(fieldTextTextWatcher);
        fieldViewValue.setOnClickListener(fieldYearOnClickListener);

        updateFieldStyle();

    }

    public void setFieldName(String fieldName) {
        this.name = fieldName;
        fieldViewName.setText(fieldName);
    }


    /**
     * The year is stored before hasEmptyValue runs, so the mandatory error matches the new value.
     * Because isInitValue is false here, setText reports every call, including the first, to a
     * listener that is already registered.
     */
    public void setFieldValue(String fieldValue) {
        this.oField.fieldYearValue = fieldValue;

        oField.isValueEmpty = oField.hasEmptyValue();
        oField.isMassEditMultiValue = false;

        updateMandatoryState();

        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValue);
        fieldViewValue.setText(fieldValue);
        isInitValue = false;
    }

    public void setFieldMultiValue() {
        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValueBatchMultivalue);
        // Raised around setText so the placeholder text is not reported as a data change, then
        // lowered again after the mandatory check.
        isInitValue = true;
        fieldViewValue.setText(fieldViewValue.getContext().getResources().getString(R.string.m_multi_value));

        updateMandatoryState();

        isInitValue = false;
    }

    public void updateFieldStyle() {
        // A missing or unrecognised theme code falls through to the theme1 defaults.
        String themeCode = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        int r_drawable = R.drawable.ic_fieldindicator01_light;
        int r_color = R.color.color_action_theme1;
        switch (themeCode) {
            case "theme1":
            default:
                r_drawable = R.drawable.ic_fieldindicator01_light;
                r_color = R.color.color_action_theme1;
                break;
            case "theme2":
                r_drawable = R.drawable.ic_fieldindicator01_dark;
                r_color = R.color.color_action_theme2;
                break;

        }

        Drawable fieldIndicator = ResourcesCompat.getDrawable(getResources(), r_drawable, null);

        // A locked item (itemLock == 1) shows the indicator untinted; otherwise it takes the
        // theme's action colour.
        if (oField.item != null && oField.item.itemLock == 1) {
            DrawableCompat.setTintList(DrawableCompat.wrap(fieldIndicator), null);
        } else {
            int color = ResourcesCompat.getColor(getResources(), r_color, null);
            DrawableCompat.setTint(DrawableCompat.wrap(fieldIndicator), color);
        }

        fieldViewValue.setCompoundDrawablesWithIntrinsicBounds(fieldIndicator, null, null, null);

    }

    /**
     * Only mandatory fields are touched; for other fields any existing error is left as it is.
     */
    private void updateMandatoryState() {
        if (oField.isMandatory) {
            if (oField.isValueEmpty) {
                fieldViewValue.setError(mView.getResources().getString(R.string.db_field_mandatory_message));
            } else {
                fieldViewValue.setError(null);
            }
        }
    }

    /**
     * Defaults to false and is raised only inside setFieldMultiValue, so it suppresses reporting
     * just for the placeholder text.
     */
    private boolean isInitValue;
    private TextWatcher fieldTextTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editableText) {
            if (isInitValue) return ;

            // The raw EditText text is formatted before it is handed to the listener.
            String value = Utils.formatStringForValue(fieldViewValue.getText().toString(), false);

            if (mListener != null) {
                mListener.onDataChanged(oField.uid, value);
            }
        }
    };

    private View.OnClickListener fieldYearOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Locked items cannot be edited; there is no guard against repeated taps, so each tap
            // shows a new dialog.
            if (oField.item != null && oField.item.itemLock == 1) return;

            EditItemYearFragment fragment = EditItemYearFragment.newInstance(oField);
            // Gives the dialog a reference back to this renderer.
            fragment.renderer = RendererFieldYear.this;
            fragment.show(fm, "EditItemYearFragment");

        }

    };

    public interface MyCustomObjectListener {
        public void onDataChanged(long fieldUid, String fieldValue);
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

}
