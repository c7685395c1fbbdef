/*
 * Sets the new text at zero alpha and animates alpha to 1; cancelling the running fade first makes
 * each call restart from transparent.
 */
package com.bravitra.data7.utils.widgets.htextview.fade;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravitra.data7.utils.Globals;

/**
 * A TextView whose animateText shows the new text fading in from transparent.
 */
public class FadeTextView extends AppCompatTextView {

    public FadeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        String value = (text == null) ? "" : text.toString();
        animate().cancel();
        setAlpha(0f);
        // A null text shows as empty.
        setText(value);
        animate().alpha(1f).setDuration(Globals.ANIMATION_DELAY_LONG);
    }
}
