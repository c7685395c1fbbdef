/*
 * Builds one equal-width ToggleButton per label and keeps checkedPosition in step with the checked
 * button. Each click goes through setCheckedTogglePosition, so tapping the already checked button,
 * which the ToggleButton has just switched off, checks it again before the listener hears of it.
 */
package com.bravitra.data7.utils.widgets.toggleswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;

/**
 * A segmented control: one toggle button per label, side by side, exactly one checked. A tap
 * checks its button and then tells the listener; setCheckedTogglePosition does not.
 */
public class BaseToggleSwitch extends LinearLayout {

    public interface OnToggleSwitchChangeListener {
        /**
         * As called here, isChecked is always true.
         */
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }

    private final ArrayList<ToggleButton> buttons = new ArrayList<>();
    /**
     * Kept across setLabels while it is still in range, otherwise reset to 0.
     */
    private int checkedPosition = 0;
    private OnToggleSwitchChangeListener listener;

    public BaseToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setLabels(ArrayList<String> labels) {
        removeAllViews();
        buttons.clear();
        for (int i = 0; i < labels.size(); i++) {
            final int position = i;
            ToggleButton button = new ToggleButton(getContext());
            button.setText(labels.get(i));
            // ToggleButton replaces its text with textOn or textOff when checked changes, so all
            // three hold the label.
            button.setTextOn(labels.get(i));
            button.setTextOff(labels.get(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCheckedTogglePosition(position);
                    if (listener != null) {
                        listener.onToggleSwitchChangeListener(position, true);
                    }
                }
            });
            // Width 0 with weight 1 gives each button an equal share of the width.
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            buttons.add(button);
        }
        // Example: position 3 with two new labels falls back to 0; an empty list also gives 0 and
        // checks nothing.
        if (checkedPosition >= buttons.size()) {
            checkedPosition = 0;
        }
        setCheckedTogglePosition(checkedPosition);
    }

    public void setCheckedTogglePosition(int position) {
        // No range check: an out-of-range position unchecks every button and is still returned by
        // getCheckedTogglePosition.
        checkedPosition = position;
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setChecked(i == position);
        }
    }

    public int getCheckedTogglePosition() {
        return checkedPosition;
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        this.listener = listener;
    }
}
