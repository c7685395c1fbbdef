/*
 * Builds one editable text-field row for an OField by inflating a layout into the given parent,
 * showing the field name and value, and tinting an indicator icon from the theme preference.
 * Tapping the value opens an InputTextFragment that holds a back-reference to this renderer,
 * unless the item is locked. After the initial value, each text change is formatted and passed to
 * the registered listener with the field uid. setFieldValue and setFieldMultiValue both update the
 * displayed text and the mandatory error, and setFieldValue also writes into the shared OField.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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
import com.bravitra.data7.utils.Globals;
import com.bravitra.data7.utils.Utils;
import com.bravitra.data7.views.fragments.InputTextFragment;

public class RendererFieldTextWithFragment extends View {
    private static final String TAG = "RendererFieldTextWF";
    private View mView;

    public FragmentManager fm;

    public OField oField;
    public String name;
    /**
     * Blocks a second tap from opening another dialog; the click handler resets it after
     * Globals.ANIMATION_DELAY, not when the dialog closes.
     */
    public boolean isFragmentOpen=false;

    public TextView fieldViewName;
    public AppCompatEditText fieldViewValue;

    // listener
    public MyCustomObjectListener mListener;

    public RendererFieldTextWithFragment(Context context, ViewGroup rendererView, OField oField, FragmentManager fm){
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false so the parent's layout params apply, then added to the
        // parent once, explicitly.
        mView = inflater.inflate(R.layout.renderer_field_text_with_fragment, rendererView, false);

        rendererView.addView(mView);

        this.oField = oField;
        this.fm = fm;

        // Stays null until setCustomObjectListener is called; the text watcher checks for null, so
        // early edits are simply not reported.
        mListener = null;

        fieldViewName = (TextView) mView.findViewById(R.id.viewFieldTextName);
        if (!oField.isTitleDisplayed) {
            fieldViewName.setVisibility(GONE);
        }

        fieldViewValue = (AppCompatEditText) mView.findViewById(R.id.viewFieldTextValue);
        fieldViewValue.setHint(getResources().getString(R.string.renderer_empty));
        fieldViewValue.setOnClickListener(fieldTextOnClickListener);
        fieldViewValue.addTextChangedListener(fieldTextTextWatcher);

        updateFieldStyle();
        // Set last so the setText inside the first setFieldValue call is not reported to the
        // listener; that call clears the flag, so later calls are reported.
        isInitValue = true;
    }

    public void setFieldName(String fieldName) {
        this.name = fieldName;
        fieldViewName.setText(fieldName);
    }

    /**
     * The value is stored in oField before hasEmptyValue runs, so the empty check and the
     * mandatory error reflect the new value, and the multi-value flag is cleared.
     */
    public void setFieldValue(String fieldValue) {
        this.oField.fieldTextValue = fieldValue;

        oField.isValueEmpty = oField.hasEmptyValue();
        oField.isMassEditMultiValue = false;

        updateMandatoryState();

        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValue);
        fieldViewValue.setText(fieldValue);
        isInitValue = false;
    }

    /**
     * Shows the multi-value placeholder in the batch style without touching oField; if isInitValue
     * is already false, the placeholder text passes through the watcher to the listener.
     */
    public void setFieldMultiValue() {
        fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValueBatchMultivalue);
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

        // mutate() gives this drawable its own state, so tinting it does not recolour other users
        // of the same resource.
        Drawable fieldIndicator = ResourcesCompat.getDrawable(getResources(), r_drawable, null).mutate();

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

    private View.OnClickListener fieldTextOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Locked items cannot be edited, and taps inside the guard window are ignored.
            if (oField.item != null && oField.item.itemLock == 1) return;
            if (isFragmentOpen) return;
            isFragmentOpen = true;

            InputTextFragment fragment = InputTextFragment.newInstance("action_item_field_text", getResources().getString(R.string.edit), "type_text", oField, null);
            // Gives the dialog a reference back to this renderer.
            fragment.rendererView = RendererFieldTextWithFragment.this;
            fragment.show(fm, "InputTextFragment");

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    isFragmentOpen = false;
                }
            }, Globals.ANIMATION_DELAY);
        }
    };

    private boolean isInitValue;
    private TextWatcher fieldTextTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editableText) {
            if (isInitValue) return;

            // The raw EditText text is formatted before it is handed to the listener.
            String value = Utils.formatStringForValue(fieldViewValue.getText().toString(), false);


            if (mListener != null) {
                mListener.onDataChanged(oField.uid, value);
            }
        }
    };

    public interface MyCustomObjectListener {
        public void onDataChanged(long fieldUid, String fieldValue);
    }

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

}
