package com.bravitra.data7.utils.widgets.htextview.typer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose animateText shows the text typed out letter by letter, ending on the whole
 * text. A setText from outside stops the typing.
 */
public class TyperTextView extends AppCompatTextView {

    private static final long TYPE_DELAY = 40;

    private String typedText = "";
    private int typedLength;
    private boolean typing;

    private final Runnable typeStep = new Runnable() {
        @Override
        public void run() {
            typedLength++;
            showTyped();
            if (typedLength < typedText.length()) {
                postDelayed(this, TYPE_DELAY);
            }
        }
    };

    public TyperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        // Callers often pass getText() of this view, so the text is copied before the view is
        // cleared.
        typedText = (text == null) ? "" : text.toString();
        typedLength = 0;
        removeCallbacks(typeStep);
        showTyped();
        if (typedText.length() > 0) {
            postDelayed(typeStep, TYPE_DELAY);
        }
    }

    private void showTyped() {
        typing = true;
        setText(typedText.substring(0, typedLength));
        typing = false;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // typeStep is still null while the super constructor sets the XML text.
        if (!typing && typeStep != null) {
            removeCallbacks(typeStep);
        }
        super.setText(text, type);
    }
}
