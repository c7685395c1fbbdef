/*
 * Inflates a numeric field row into the given container and shows the field's value formatted for
 * display, with a unit label read from the field's JSON params. Tapping the value opens an
 * InputTextFragment that holds a reference back to this renderer, and a timed flag blocks a second
 * tap from opening it again. Text changes that come after the init flag is cleared are unformatted
 * with the app locale and passed to the registered listener along with the field uid. The theme
 * preference and the item lock choose the tint of the left indicator, and a mandatory field gets
 * an error on the EditText while its value is empty.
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

import org.json.JSONException;

public class RendererFieldNumericWithFragment extends View {

    private static final String TAG = "RendererFieldNumericWF";

    private View mView;

    /**
     * True from construction until setFieldValue or setFieldMultiValue finishes. While it is true,
     * the text watcher ignores changes, so the first programmatic text never reaches the listener.
     */
    private boolean isInitValue;

    public String name;
    private String unit;
    public OField oField;

    public TextView fieldViewName;
    public AppCompatEditText fieldViewValue;
    public TextView unitView;

    public FragmentManager fm;

    /**
     * Constructor
     * @param context
     */
    public RendererFieldNumericWithFragment(Context context, ViewGroup viewRendererContainer, OField field, FragmentManager fm) {

        super(context);

        // The row is inflated with attachToRoot false so the container's layout params apply, then
        // added exactly once by addView.
        mView = LayoutInflater.from(context).inflate(R.layout.renderer_field_numeric_with_fragment, viewRendererContainer, false);
        viewRendererContainer.addView(mView);

        this.oField = field;
        this.fm = fm;
        mListener = null;

        // Find fieldViews by ID and setup listeners
        this.fieldViewName = mView.findViewById(R.id.viewFieldNumericName);
        // GONE rather than INVISIBLE, so a hidden title takes no space in the row.
        if(!field.isTitleDisplayed) this.fieldViewName.setVisibility(View.GONE);
        this.fieldViewValue = mView.findViewById(R.id.viewFieldNumericValue);
        this.fieldViewValue.setHint(getResources().getString(R.string.renderer_empty));
        this.fieldViewValue.addTextChangedListener(fieldNumericTextWatcher);
        this.fieldViewValue.setOnClickListener(fieldNumericOnClickListener);
        // This must run after oField is assigned, because the style reads the lock state of the
        // field's item.
        updateFieldStyle();
        isInitValue = true;

        // Get unit and display it
        this.unit = "";
        // The unit path depends on the field type. "numops" reads params.params.numops_values.unit
        // and every other type reads params.params.numeric_values.unit. A missing key throws
        // JSONException, which is swallowed, so the unit stays "".
        switch (this.oField.type) {
            case "numops": {
                try {
                    this.unit = this.oField.params.getJSONObject("params").getJSONObject("numops_values").getString("unit");
                } catch (JSONException e) {
                }
                break;
            }
            default: {
                try {
                    this.unit = this.oField.params.getJSONObject("params").getJSONObject("numeric_values").getString("unit");
                } catch (JSONException e) {
                }
                break;
            }
        }
        this.unitView = mView.findViewById(R.id.viewFieldNumericUnit);
        this.unitView.setText(this.unit);
    }

    /**
     * Set on a tap and reset only by the delayed runnable, so taps within Globals.ANIMATION_DELAY
     * of an opening are ignored.
     */
    public boolean isFragmentOpen = false;

    /**
     * Listener: fieldNumericOnClickListener
     */
    private View.OnClickListener fieldNumericOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Taps on an item whose itemLock is 1 do nothing, so a locked field can never be
            // edited.
            if(oField.item != null && oField.item.itemLock == 1) return;

            if(!isFragmentOpen) {
                isFragmentOpen = true;

                InputTextFragment inputTextFragment = InputTextFragment.newInstance(
                        "action_item_field_numeric", // Action
                        getResources().getString(R.string.edit), // Title
                        "type_numeric", // Type
                        oField, // Field
                        null); // Item
                // The fragment receives this renderer through rendererView, so it has a reference
                // back to the view that opened it.
                inputTextFragment.rendererView = RendererFieldNumericWithFragment.this;
                inputTextFragment.show(fm, "InputTextFragment"); // Display fragment

                // Allow opening the fragment again after the animation delay
                Handler handler = new Handler();
                // The flag is cleared after a fixed delay, not when the fragment closes. The
                // Handler is bound to the looper of the thread handling the click.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isFragmentOpen = false;
                    }
                }, Globals.ANIMATION_DELAY);
            }
        }
    };

    /**
     * Listener: fieldNumericTextWatcher
     */
    private TextWatcher fieldNumericTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {

            if(isInitValue) return;

            // The displayed text is formatted, so it is turned back into a raw numeric string
            // using MainStatic.locale before being reported. This path does not write
            // oField.fieldNumericValue; only the listener receives the new value.
            String value = Utils.unformatNumericString(
                    fieldViewValue.getText().toString(),
                    MainStatic.locale);
            if(mListener != null) mListener.onDataChanged(oField.uid, value);

        }
    };

    /**
     * Set name of the field and associated TextView
     * @param fieldName
     */
    public void setFieldName(String fieldName) {
        this.name = fieldName;
        this.fieldViewName.setText(fieldName);
    }

    /**
     * Set value of the field and associated EditText
     * @param fieldNumericValue
     */
    public void setFieldValue(String fieldNumericValue) {

        // Stays "" for null or unparseable input, so the EditText shows the empty hint instead of
        // the raw text.
        String valueStr = "";

        // Format the value for display
        if(fieldNumericValue != null) {
            try {
                valueStr = Utils.formatNumericString(
                        fieldNumericValue,
                        null,
                        null);
            } catch (NumberFormatException e) {
            }
        }

        // The raw string is stored even when formatting failed, so oField can hold a value that is
        // displayed as empty.
        this.oField.fieldNumericValue = fieldNumericValue;
        // Evaluated after the new value is stored, so the mandatory check at the next step sees
        // the current value.
        this.oField.isValueEmpty = this.oField.hasEmptyValue();
        this.oField.isMassEditMultiValue = false;
        updateMandatoryState();

        // Restores the normal style in case setFieldMultiValue applied the multi-value style
        // earlier.
        this.fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValue);
        this.fieldViewValue.setText(valueStr);
        // Cleared only after setText. The first call's text change is therefore suppressed, but
        // later calls do notify the listener.
        isInitValue = false;

    }

    /**
     * Display multi value message
     */
    public void setFieldMultiValue() {
        // Only the display changes here: oField's value and its isMassEditMultiValue flag are left
        // as they were.
        this.fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValueBatchMultivalue);
        this.fieldViewValue.setText(fieldViewValue.getContext().getResources().getString(R.string.m_multi_value));
        updateMandatoryState();
        isInitValue = false;
    }

    /**
     * Update field style between theme or if classification lock
     */
    public void updateFieldStyle() {

        int ic_id;
        int color_id;

        // An unknown or missing theme preference falls back to the theme1 icon and colour.
        String theme = MainStatic.sharedPreferences.getString("prefs_theme", "theme1");
        switch (theme) {
            case "theme1":
                ic_id = R.drawable.ic_fieldindicator01_light;
                color_id = R.color.color_action_theme1;
                break;
            case "theme2":
                ic_id = R.drawable.ic_fieldindicator01_dark;
                color_id = R.color.color_action_theme2;
                break;
            default:
                ic_id = R.drawable.ic_fieldindicator01_light;
                color_id = R.color.color_action_theme1;
                break;
        }

        // Set drawable left indicator
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), ic_id, null);

        // When the item is locked, the tint list is removed and the indicator shows its own
        // colours. Otherwise it takes the theme's action colour.
        if(this.oField.item != null && this.oField.item.itemLock == 1) {
            DrawableCompat.setTintList(DrawableCompat.wrap(drawable), null);
        } else {
            DrawableCompat.setTint(DrawableCompat.wrap(drawable), ResourcesCompat.getColor(getResources(), color_id, null));
        }
        this.fieldViewValue.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null);
    }

    private void updateMandatoryState() {
        // Non-mandatory fields never have their error set or cleared here.
        if(this.oField.isMandatory) {
            if(this.oField.isValueEmpty) {
                this.fieldViewValue.setError(mView.getResources().getString(R.string.db_field_mandatory_message));
            } else {
                this.fieldViewValue.setError(null);
            }
        }
    }

    // Interface for listener
    public interface MyCustomObjectListener {
        public void onDataChanged(long uid, String data);
    }

    public MyCustomObjectListener mListener;

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }

}
