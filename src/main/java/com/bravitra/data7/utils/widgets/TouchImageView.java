/*
 * Shows a drawable through an image matrix that is reset to a fitted, centered scale whenever the
 * drawable or the view size changes, and is then changed in place by gestures. Every touch event
 * is fed to both detectors: the scale listener zooms the matrix around the pinch focus, clamped
 * between fitScale and MAX_ZOOM times it, and the scroll listener translates it. After each change
 * applyMatrix shifts the matrix so the image stays centered or edge-bound, then hands it to the
 * view.
 */
package com.bravitra.data7.utils.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that shows its image fitted and centered, zooms with two fingers (up to MAX_ZOOM
 * times the fitted size) and pans with one. A single tap still performs a click.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * The single transform shared by fitImage, both gesture listeners and applyMatrix; setScale in
     * fitImage discards any zoom and pan.
     */
    private Matrix matrix;
    /**
     * Lower bound of zoom; stays 1 until fitImage runs with a laid-out view and a drawable of
     * known size.
     */
    private float fitScale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getCurrentScale();
                // Example: with fitScale 0.5, current scale 1.8 and factor 1.25, the product 2.25
                // is clamped to 2.0 (0.5 x 4), so postScale applies 2.0 / 1.8 and the zoom lands
                // exactly on the bound.
                float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, scale * detector.getScaleFactor()));
                matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report scrolls and taps for
                // this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are previous minus current finger position, so they are negated to
                // move the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only once a double tap is ruled out.
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the following events of each gesture coming to this view.
        return true;
    }

    // Resets the zoom: the whole image fitted and centered in the view.
    private void fitImage() {
        // setImageDrawable may run from the super constructor, before the matrix exists.
        Drawable drawable = getDrawable();
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // Example: a 1000 x 500 view and a 2000 x 2000 image give min(0.5, 0.25) = 0.25, so the
        // whole image fits and applyMatrix centers it horizontally.
        fitScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                (float) getHeight() / drawable.getIntrinsicHeight());
        matrix.setScale(fitScale, fitScale);
        applyMatrix();
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only uniform scales and translations are applied, so MSCALE_X equals the current zoom.
        return values[Matrix.MSCALE_X];
    }

    // Keeps the image centered when smaller than the view and its edges on the view's edges when
    // larger, then shows the matrix.
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The image bounds in view coordinates; their offsets from the view's edges give the
            // corrections.
            matrix.mapRect(rect);
            matrix.postTranslate(correction(rect.left, rect.right, getWidth()),
                    correction(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float correction(float start, float end, float size) {
        // Example for size 1000: a span of 100 to 700 fits, so it returns 400 / 2 - 100 = 100 and
        // the span moves to 200..800.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        // Larger than the view: a span of 30 to 1530 returns -30, pulling the left edge back to 0.
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        // A span of -50 to 1450 already covers the view and stays where it is.
        return 0;
    }
}
