/*
 * Shrinks each ViewPager page and shifts it toward the middle by how far its centre lies from the
 * pager's centre, measured from layout and scroll rather than the position argument.
 */
package com.bravitra.data7.utils.transformers;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CarouselEffectPageTransformer implements ViewPager.PageTransformer {

    private int maxTranslateOffsetX;
    private ViewPager viewPager;

    public CarouselEffectPageTransformer(Context context){
        this.maxTranslateOffsetX = dp2px(context, 180);
    }

    @Override
    public void transformPage(View view, float position) {
        if(viewPager == null){
            // Cached on the first call; the page's direct parent must be a ViewPager, or this cast
            // throws.
            viewPager = (ViewPager)view.getParent();
        }

        int leftInScreen = view.getLeft() - viewPager.getScrollX();
        int centerXInViewPager = leftInScreen + view.getMeasuredWidth() / 2;
        int offsetX = centerXInViewPager - viewPager.getMeasuredWidth() / 2;
        // For a 1000 px pager with the page centre 500 px right of the middle, offsetRate is 0.19,
        // giving scale 0.81 and a shift of 0.19 of 180 dp back toward the centre.
        float offsetRate = (float)offsetX * 0.38f / viewPager.getMeasuredWidth();
        float scaleFactor = 1 - Math.abs(offsetRate);
        if (scaleFactor > 0)
        {
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            view.setTranslationX(- maxTranslateOffsetX * offsetRate);
        }
    }

    private int dp2px(Context context, float dipValue){
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel.
        return (int)(dipValue * scale + 0.5f);
    }

}
