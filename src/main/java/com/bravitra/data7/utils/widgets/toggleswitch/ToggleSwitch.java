package com.bravitra.data7.utils.widgets.toggleswitch;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The toggle switch used in layouts (see BaseToggleSwitch).
 */
public class ToggleSwitch extends BaseToggleSwitch {

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
