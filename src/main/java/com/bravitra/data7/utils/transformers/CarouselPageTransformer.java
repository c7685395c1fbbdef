/*
 * Tilts and shrinks ViewPager pages in proportion to their distance from the centre.
 */
package com.bravitra.data7.utils.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CarouselPageTransformer implements ViewPager.PageTransformer {

    public void transformPage(View view, float position) {
        // Rotates and scales the page according to its position relative to the center

        if (position < 0) {
            // Both branches give rotationY 40 * position and scale 1 - 0.25 * |position|: position
            // -1 yields -40 degrees and 0.75.
            view.setRotationY(-position * -40);
            view.setScaleX((position * 0.25f) + 1.0f);
            view.setScaleY((position * 0.25f) + 1.0f);
        } else {
            view.setRotationY(-position * -40);
            view.setScaleX(1.0f - (position * 0.25f));
            view.setScaleY(1.0f - (position * 0.25f));
        }

    }
}
