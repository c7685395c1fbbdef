/*
 * Animates ViewPager pages so the left page fades and shrinks in place, while the incoming right
 * page stays hidden, then appears small and grows to full size as it nears the centre.
 */
package com.bravitra.data7.utils.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DrawFromBackTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 0) { // [-1,0]
            // The translation cancels the slide so the page stays put; at position -0.5, alpha is
            // 0.5 and scale is 0.875.
            view.setAlpha(position + 1);
            view.setTranslationX(pageWidth * -position);
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else if (position <= 1) { // (0,1]
            if (position > 0.5 && position <= 1) { // (0.5,1]
                // Hide the page.
                view.setAlpha(0);
                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);
            } else if (position > 0.3 && position <= 0.5) { // (0.3,0.5]
                view.setAlpha(1);
                // Moving by +pageWidth * position adds to the default slide, pushing the page
                // further right.
                view.setTranslationX(pageWidth * position);
                view.setScaleX(0.75f);
                view.setScaleY(0.75f);
            } else if (position <= 0.3) {
                view.setAlpha(1);
                view.setTranslationX(pageWidth * position);
                float diffScale = (float) (0.3 - position);
                // Scale is 0.75 plus (0.3 - position) capped at 0.25: position 0.1 gives 0.95, and
                // any position at or below 0.05 gives full size 1.0.
                diffScale = diffScale < (1 - MIN_SCALE) ? diffScale : (1 - MIN_SCALE);
                diffScale = MIN_SCALE + diffScale;
                view.setScaleX(diffScale);
                view.setScaleY(diffScale);
            }
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }

}
