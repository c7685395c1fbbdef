/*
 * Renders a multi-line text field whose visible height comes from the field's displayed_lines
 * param. A tap opens an InputTextFragment for editing unless the touch was a scroll gesture. A
 * touch listener keeps the parent from intercepting gestures while the text can still scroll, and
 * hands them back at the top, at an estimated bottom, or when the finger lifts. The touch and
 * click listeners share the isScrolling flag, and setFieldValue recomputes the scroll limit from
 * the number of lines. Once the init flag is cleared, text changes go through formatStringForValue
 * to the listener with the field uid.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

public class RendererFieldTextAreaWithFragment extends View {

    private static final String TAG = "RendererFieldTextAreaWF";

    public boolean isFragmentOpen = false;

    private Context mContext;
    private View mView;

    public String name;
    /**
     * Starts true here, so text set before the first setFieldValue or setFieldMultiValue call is
     * not reported to the listener.
     */
    private boolean isInitValue = true;

    public OField oField;

    public TextView fieldViewName;
    public AppCompatEditText fieldViewValue;

    /**
     * Stays 0 when displayed_lines is missing. Every line of text then counts toward
     * maxScrollingY.
     */
    private int maxLines;
    /**
     * An estimated scroll limit in pixels, at 64 per line beyond maxLines, used to decide when the
     * parent may take over a gesture.
     */
    private int maxScrollingY;
    /**
     * Written by the touch listener and read by the click listener, so a tap that ends a scroll
     * does not open the editor.
     */
    private boolean isScrolling;

    public FragmentManager fm;

    /**
     * Constructor
     * @param context
     */
    public RendererFieldTextAreaWithFragment(Context context, ViewGroup viewRendererContainer, OField field, FragmentManager fm) {

        super(context);

        mContext = context;
        mView = LayoutInflater.from(context).inflate(R.layout.renderer_field_textarea_with_fragment, viewRendererContainer, false);
        viewRendererContainer.addView(mView);

        this.oField = field;
        this.fm = fm;
        mListener = null;

        // Find fieldViews by ID and setup listeners
        this.fieldViewName = mView.findViewById(R.id.viewFieldTextAreaName);
        if(!field.isTitleDisplayed) this.fieldViewName.setVisibility(View.GONE);
        this.fieldViewValue = mView.findViewById(R.id.viewFieldTextAreaValue);
        this.fieldViewValue.setHint(getResources().getString(R.string.renderer_empty));
        this.fieldViewValue.addTextChangedListener(fieldTextTextWatcher);
        this.fieldViewValue.setOnClickListener(fieldTextOnClickListener);
        try {
            // A missing key throws JSONException, which leaves the EditText's line limits and
            // maxLines unchanged.
            int displayedLines = Integer.parseInt(oField.params.getJSONObject("params").getJSONObject("textarea_values").getString("displayed_lines"));
            // A minimum of 0 lines lets short text shrink the box, while the maximum caps it at
            // the configured line count.
            fieldViewValue.setMinLines(0);
            fieldViewValue.setMaxLines(displayedLines);

            this.maxLines = displayedLines;

        } catch (JSONException e) {
        }

        // The listener always returns false, so the EditText still handles each event itself,
        // including scrolling and clicks.
        fieldViewValue.setOnTouchListener(new View.OnTouchListener() {

            // Scrolling
            private float x1,x2;
            private float y1,y2;
            private float dx,dy;
            private boolean isScrollingYUP;
            private boolean isScrollingYDOWN;
            private String direction;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.viewFieldTextAreaValue) {
                    // Asked again on every event, so a scrolling parent does not take over the
                    // gesture while the text can still scroll.
                    v.getParent().requestDisallowInterceptTouchEvent(true);

                    // Masking removes the pointer-index bits, so multi-touch variants of each
                    // action land in the same cases.
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_DOWN :
                            x1 = event.getX();
                            y1 = event.getY();
                            isScrolling = false;
                            isScrollingYUP = false;
                            isScrollingYDOWN = false;
                            break;

                        case MotionEvent.ACTION_UP:
                            // Let the parent handle further gestures
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            x2 = event.getX();
                            y2 = event.getY();
                            // The deltas are measured from the ACTION_DOWN point, not from the
                            // previous move event.
                            dx = x2 - x1;
                            dy = y2 - y1;
                            // Horizontal scrolling
                            if(Math.abs(dx) > Math.abs(dy)) {
                                // Smaller movements leave isScrolling false, so they still count
                                // as a tap.
                                if(Math.abs(dx) > Globals.SCROLL_MINIMUM_DISTANCE) {
                                    isScrolling = true;
                                    if (dx > 0) {
                                        direction = "right";
                                    } else {
                                        direction = "left";
                                    }
                                }
                            }
                            // Vertical scrolling
                            else {
                                if(Math.abs(dy) > Globals.SCROLL_MINIMUM_DISTANCE) {
                                    isScrolling = true;
                                    if (dy > 0) {
                                        direction = "down";
                                        isScrollingYUP = false;
                                        if(!isScrollingYDOWN) {
                                            isScrollingYDOWN = true;
                                        }
                                    } else {
                                        direction = "up";
                                        isScrollingYDOWN = false;
                                        if(!isScrollingYUP) {
                                            isScrollingYUP = true;
                                        }
                                    };
                                }
                            }
                            // A finger moving up scrolls toward the end of the text. At scrollY of
                            // maxScrollingY or more, or with the finger moving down at scrollY 0,
                            // the text cannot scroll further, so the parent may intercept. For
                            // example, 10 lines with maxLines 4 gives a limit of 384.
                            if((isScrollingYUP && v.getScrollY() >= maxScrollingY)
                                || (isScrollingYDOWN && v.getScrollY() == 0)) {
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;

                        // A cancelled gesture clears the scroll flags, so the next tap is not
                        // mistaken for the end of a scroll.
                        case MotionEvent.ACTION_CANCEL:
                            isScrolling = false;
                            isScrollingYUP = false;
                            isScrollingYDOWN = false;
                            break;
                    }
                }
                return false;
            }
        });

        // This must run after oField is assigned, because the style reads the item's lock state.
        updateFieldStyle();

    }

    /**
     * Listener: fieldTextOnClickListener
     */
    private View.OnClickListener fieldTextOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Taps on an item whose itemLock is 1 do nothing, so a locked field cannot be edited.
            if(oField.item != null && oField.item.itemLock == 1) return;

            if(!isFragmentOpen) {
                isFragmentOpen = true;

                // A click that arrives after a scroll uses up the isScrolling flag and resets
                // isFragmentOpen, so the next real tap opens the editor.
                if(isScrolling) {
                    isScrolling = false;
                    isFragmentOpen = false;
                } else {

                    // Display fragment InputTextFragment
                    InputTextFragment inputTextFragment = InputTextFragment.newInstance(
                            "action_item_field_textarea", // Action
                            getResources().getString(R.string.edit), // Title
                            "type_textarea", // Type
                            oField, // Field
                            null); // Item
                    inputTextFragment.rendererView = RendererFieldTextAreaWithFragment.this;
                    inputTextFragment.show(fm, "InputTextFragment"); // Display fragment

                    // Allow opening the fragment again after the animation delay
                    Handler handler = new Handler();
                    // The flag is cleared after Globals.ANIMATION_DELAY, not when the fragment
                    // closes. This blocks a second tap from opening another fragment during that
                    // delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isFragmentOpen = false;
                        }
                    }, Globals.ANIMATION_DELAY);
                }
            }
        }
    };

    /**
     * Listener: fieldTextTextWatcher
     */
    private TextWatcher fieldTextTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (isInitValue) return;

            // The text is passed through formatStringForValue with false before reporting. This
            // path does not write oField.fieldTextAreaValue.
            String value = Utils.formatStringForValue(
                    fieldViewValue.getText().toString(),
                    false);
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
     * @param fieldTextAreaValue
     */
    public void setFieldValue(String fieldTextAreaValue) {

        // For a null value the previous maxScrollingY is kept.
        if(fieldTextAreaValue != null) {
            // Scroll range of the lines beyond the displayed ones
            this.maxScrollingY = (fieldTextAreaValue.split("\n").length - this.maxLines) * 64;
            // Clamped to 0 when the text has no more lines than the displayed limit.
            this.maxScrollingY = Math.max(this.maxScrollingY, 0);
        }

        // Stored before hasEmptyValue runs, so the mandatory error reflects the new value.
        this.oField.fieldTextAreaValue = fieldTextAreaValue;
        this.oField.isValueEmpty = this.oField.hasEmptyValue();
        this.oField.isMassEditMultiValue = false;
        updateMandatoryState();

        // Restores the normal style in case setFieldMultiValue applied the multi-value style
        // earlier.
        this.fieldViewValue.setTextAppearance(fieldViewValue.getContext(), R.style.rendererValue);
        this.fieldViewValue.setText(fieldTextAreaValue);
        // Cleared after setText, so the first programmatic text is suppressed but later calls
        // notify the listener.
        isInitValue = false;
    }

    /**
     * Display multi value message
     */
    public void setFieldMultiValue() {

        // Only the display changes: oField's value, its isMassEditMultiValue flag and
        // maxScrollingY are left as they were.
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
