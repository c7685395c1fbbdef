/*
 * Inflates a rating-bar row into the given container, taking the star count from the field's
 * params and the initial rating from oField.fieldRatingValue. Once the init flag is cleared, a
 * rating change hides the multi-value label, updates oField unless the field is in mass-edit
 * multi-value mode, and reports the uid and rating to the listener. A locked item turns the bar
 * into a read-only indicator with locked tint colours. For a mandatory field, a separate image
 * group stays visible while the value is empty.
 */
package com.bravitra.data7.views.renderers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.bravitra.data7.R;
import com.bravitra.data7.dao.OField;

import org.json.JSONException;

/**
 * Rating bar renderer view for displaying fields of type Rating.
 */
public class RendererFieldRating extends View {

    private static final String TAG = "RendererFieldRating";

    private View mView;

    public OField oField;

    public String name; // Name displayed in UI
    private int ratingMax;
    private float ratingStep;
    /**
     * Set true at the end of the constructor and false by setFieldValue or setFieldMultiValue.
     * While it is true, the rating listener returns at once.
     */
    private boolean isInitValue;

    // Fields views
    public TextView fieldViewName;
    public TextView fieldViewMultiValue;
    public RatingBar fieldViewValue;
    public LinearLayout groupMandatory;

    /**
     * Constructor
     * @param context
     */
    public RendererFieldRating(Context context, ViewGroup viewRendererContainer, OField field) {

        super(context);

        this.mView = LayoutInflater.from(context).inflate(R.layout.renderer_field_rating, viewRendererContainer, false);
        viewRendererContainer.addView(mView);

        this.mListener = null;

        // Find fieldViews by ID and setup listeners
        this.fieldViewName = mView.findViewById(R.id.viewFieldCheckBoxName);
        if(!field.isTitleDisplayed) this.fieldViewName.setVisibility(View.GONE);
        this.fieldViewValue = mView.findViewById(R.id.viewFieldRatingValue);
        this.fieldViewValue.setOnRatingBarChangeListener(fieldRatingClickListener);
        this.fieldViewMultiValue = mView.findViewById(R.id.viewFieldRatingMultiValue);

        this.groupMandatory = mView.findViewById(R.id.groupMandatoryImage);
        // Hidden at first; only updateMandatoryState shows it, and only for a mandatory field with
        // an empty value.
        this.groupMandatory.setVisibility(View.GONE);

        // setField assigns oField, which updateFieldStyle needs in order to read the item's lock
        // state, so the order matters.
        setField(field);
        updateFieldStyle();
        // The flag is raised only here, after setField has already set the initial rating, so it
        // does not cover that call.
        isInitValue = true;

    }

    /**
     * Setup and configure field
     * @param field
     */
    private void setField(OField field) {

        this.oField = field;

        try {
            // max_stars is stored as a string and parsed to an int. A missing key throws
            // JSONException, which leaves the bar's layout-defined stars and rating in place.
            this.ratingMax = Integer.parseInt(this.oField.params.getJSONObject("params").getJSONObject("rating_values").getString("max_stars"));
            this.fieldViewValue.setNumStars(this.ratingMax);
            // A step of 1 restricts the rating to whole stars. For example, with max_stars "5" the
            // possible values are 0 to 5.
            this.fieldViewValue.setStepSize(1);
            fieldViewValue.setRating(this.oField.fieldRatingValue);
        } catch (JSONException e) {
        }

    }

    /**
     * Listener: fieldRatingClickListener
     */
    private RatingBar.OnRatingBarChangeListener fieldRatingClickListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float data, boolean b) {

            if(isInitValue) return;

            fieldViewMultiValue.setVisibility(View.GONE);
            // In multi-value mode, the new rating is only reported to the listener. oField keeps
            // its value and stays flagged as multi-value.
            if(!oField.isMassEditMultiValue) {
                setFieldValue(data);
            }
            if(mListener != null) mListener.onDataChanged(oField.uid, data);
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
     * Set value of the field and associated RatingBar
     * @param fieldRatingValue
     */
    public void setFieldValue(float fieldRatingValue) {

        // Stores the value before hasEmptyValue runs, so the mandatory image reflects the new
        // rating.
        this.oField.fieldRatingValue = fieldRatingValue;
        this.oField.isValueEmpty = this.oField.hasEmptyValue();
        this.oField.isMassEditMultiValue = false;
        updateMandatoryState();

        // A concrete value replaces the multi-value label, so the label is hidden.
        this.fieldViewMultiValue.setVisibility(View.GONE);
        this.fieldViewValue.setRating(fieldRatingValue);
        isInitValue = false;

    }

    /**
     * Display multi value message
     */
    public void setFieldMultiValue() {

        fieldViewMultiValue.setText(fieldViewMultiValue.getContext().getResources().getString(R.string.m_multi_value));
        this.fieldViewMultiValue.setVisibility(View.VISIBLE);
        // The bar is cleared to 0 stars while the label says the items hold different values.
        // oField's stored rating is not changed.
        fieldViewValue.setRating(0);
        updateMandatoryState();
        isInitValue = false;

    }

    /**
     * Update field style between theme or if classification lock
     */
    public void updateFieldStyle() {

        if(this.oField.item != null && this.oField.item.itemLock == 1) {

            // In indicator mode the bar cannot be changed by touch, so a locked item cannot be
            // edited.
            this.fieldViewValue.setIsIndicator(true);

            Resources.Theme theme = this.fieldViewValue.getContext().getTheme();
            // The cast expects a LayerDrawable. Layers are addressed by index: 0 is the
            // background, 1 is the secondary layer and 2 is the filled stars.
            LayerDrawable progressDrawable = (LayerDrawable) this.fieldViewValue.getProgressDrawable();
            TypedValue value = new TypedValue();
            int color_full;
            int color_empty;
            int color_back;

            // The same attribute is resolved for both the full and empty colours, so layers 2 and
            // 1 get the same locked tint.
            theme.resolveAttribute(R.attr.rating01_color_locked, value, true);
            color_full = value.data;
            theme.resolveAttribute(R.attr.rating01_color_locked, value, true);
            color_empty = value.data;
            theme.resolveAttribute(R.attr.rating01_bg, value, true);
            color_back = value.data;

            DrawableCompat.setTint(progressDrawable.getDrawable(2), color_full);
            DrawableCompat.setTint(progressDrawable.getDrawable(1), color_empty);

            // background
            DrawableCompat.setTint(progressDrawable.getDrawable(0), color_back);

        } else {

            // Restores touch editing, in case the bar was set to indicator mode by an earlier call
            // while the item was locked.
            this.fieldViewValue.setIsIndicator(false);

            Resources.Theme theme = this.fieldViewValue.getContext().getTheme();
            LayerDrawable progressDrawable = (LayerDrawable) this.fieldViewValue.getProgressDrawable();
            TypedValue value = new TypedValue();
            int color_full;
            int color_empty;
            int color_back;

            theme.resolveAttribute(R.attr.rating01_color, value, true);
            color_full = value.data;
            theme.resolveAttribute(R.attr.rating01_color, value, true);
            color_empty = value.data;
            theme.resolveAttribute(R.attr.rating01_bg, value, true);
            color_back = value.data;

            DrawableCompat.setTint(progressDrawable.getDrawable(2), color_full);
            DrawableCompat.setTint(progressDrawable.getDrawable(1), color_empty);

            // background
            DrawableCompat.setTint(progressDrawable.getDrawable(0), color_back);

        }

    }

    private void updateMandatoryState() {
        // Non-mandatory fields never change the image's visibility here.
        if(this.oField.isMandatory) {
            if(this.oField.isValueEmpty) {
                this.groupMandatory.setVisibility(View.VISIBLE);
            } else {
                this.groupMandatory.setVisibility(View.GONE);
            }
        }
    }

    // Interface for listener
    public interface MyCustomObjectListener {
        public void onDataChanged(long uid, float data);
    }

    private MyCustomObjectListener mListener;

    public void setCustomObjectListener(MyCustomObjectListener listener) {
        this.mListener = listener;
    }
}
