package com.bravitra.data7.utils.transformers;

import android.view.View;

public class ParallaxPageTransformer extends BaseTransformer {

  /**
   * View id looked up inside each page. Every page layout must contain it, because the result is
   * used without a null check.
   */
  private final int viewToParallax;

  public ParallaxPageTransformer(int viewToParallax) {
    this.viewToParallax = viewToParallax;
  }

  @Override
  protected void onTransform(View view, float position) {

    int pageWidth = view.getWidth();

    if (position < -1) { // [-Infinity,-1)
      // This page is way off-screen to the left.
      view.setAlpha(1);
    } else if (position <= 1) { // [-1,1]
      View v = view.findViewById(viewToParallax);
      // Moves the child against the slide by half a page per page of offset, e.g. -pageWidth/2 at
      // position 1. The integer division drops an odd pixel.
      v.setTranslationX(-position * (pageWidth / 2));
    } else { // (1,+Infinity]
      // This page is way off-screen to the right.
      view.setAlpha(1);
    }
  }
}
