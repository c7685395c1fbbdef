package com.bravitra.data7.utils.transformers;

import android.view.View;

public class ZoomOutSlideTransformer extends BaseTransformer {

  private static final float MIN_SCALE = 0.85f;
  private static final float MIN_ALPHA = 0.5f;

  @Override
  protected void onTransform(View page, float position) {

    // This condition holds for every position, so all pages are transformed
    if (position >= -1 || position <= 1) {
      float pageHeight = page.getHeight();
      // Scale bottoms out at 0.85 from |position| 0.15 outward. Alpha maps 0.85..1 onto 0.5..1, so
      // position 0.1 gives scale 0.9 and alpha about 0.67.
      float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
      float vertMargin = pageHeight * (1 - scaleFactor) / 2;
      float horzMargin = page.getWidth() * (1 - scaleFactor) / 2;
      page.setPivotY(pageHeight * 0.5f);
      if (position < 0) {
        // Pulls a shrunken page back toward the centre by its side margin, less a quarter of its
        // top margin.
        page.setTranslationX(horzMargin - vertMargin / 2);
      } else {
        page.setTranslationX(-horzMargin + vertMargin / 2);
      }
      // Scale the page down (between MIN_SCALE and 1)
      page.setScaleX(scaleFactor);
      page.setScaleY(scaleFactor);
      // Fade the page relative to its size.
      page.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
  }
}
