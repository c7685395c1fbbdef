package com.bravitra.data7.utils.transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Base of the page transformers: transformPage hands each page to onTransform.
 */
public abstract class BaseTransformer implements ViewPager.PageTransformer {

  /**
   * Called for each page; position is relative to the centre: 0 shown, -1 one page left, 1 right.
   */
  protected abstract void onTransform(View page, float position);

  @Override
  public void transformPage(View page, float position) {
    onTransform(page, position);
  }
}
