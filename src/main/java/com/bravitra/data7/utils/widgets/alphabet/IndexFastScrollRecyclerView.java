/*
 * Keeps a copy of the adapter's sections, re-read by setAdapter and by an observer registered on
 * the adapter, and draws them as a rounded bar over the list after its normal drawing. draw also
 * records the bar rectangle and the height per section that touch handling reads, so the bar takes
 * touches only after a draw with it shown. A down inside the bar is taken from the children and
 * starts indexing; each down or move then maps its y to a section and scrolls there, until up or
 * cancel.
 */
package com.bravitra.data7.utils.widgets.alphabet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with an index bar along its right edge, one entry per section of its adapter's
 * SectionIndexer (in the adapter's order). Touching or sliding over an entry scrolls to the first
 * position of that section. The sections are re-read whenever the adapter or its data changes.
 */
public class IndexFastScrollRecyclerView extends RecyclerView {

    private boolean indexBarVisible = true;
    private Object[] sections = new Object[0];
    /**
     * True from a down inside the bar until up, cancel or setIndexBarVisibility; while true, moves
     * go to the bar and not to list scrolling.
     */
    private boolean indexing = false;

    private final float density;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    /**
     * Set only in draw; stays 0 until the first draw with the bar shown, which isInBar checks.
     */
    private float sectionHeight;

    /**
     * Any insertion, removal, move or change can alter the sections, so each one re-reads them.
     */
    private final AdapterDataObserver sectionsObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateSections();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            updateSections();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateSections();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateSections();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            updateSections();
        }
    };

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.argb(96, 0, 0, 0));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setIndexBarVisibility(boolean visible) {
        indexBarVisible = visible;
        indexing = false;
        invalidate();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            // Unregistering first also means that setting the same adapter again does not register
            // the observer twice, which the observable would refuse.
            old.unregisterAdapterDataObserver(sectionsObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(sectionsObserver);
        }
        // Also runs for a null adapter, which empties the sections and hides the bar.
        updateSections();
    }

    // getSections() also builds the adapter's section positions, so it runs before any
    // getPositionForSection().
    private void updateSections() {
        Adapter adapter = getAdapter();
        Object[] s = null;
        if (adapter instanceof SectionIndexer) {
            s = ((SectionIndexer) adapter).getSections();
        }
        sections = (s != null) ? s : new Object[0];
        invalidate();
    }

    private boolean isBarShown() {
        return indexBarVisible && sections.length > 0;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!isBarShown()) {
            return;
        }
        float margin = 4 * density;
        float width = 24 * density;
        // Example: text size 24 px (density 2) caps the slot at 38.4; a 600 px view with 20
        // sections gives (600 - 16) / 20 = 29.2, so the bar is 584 tall with top 8. With few
        // sections the cap applies and the bar is centered.
        sectionHeight = Math.min(textPaint.getTextSize() * 1.6f, (getHeight() - 2 * margin) / sections.length);
        float height = sectionHeight * sections.length;
        float top = (getHeight() - height) / 2;
        barRect.set(getWidth() - margin - width, top, getWidth() - margin, top + height);
        // A corner radius of half the width rounds both ends fully.
        canvas.drawRoundRect(barRect, width / 2, width / 2, barPaint);

        // Ascent is negative, so this puts the baseline where the text is vertically centered in
        // its slot.
        float textOffset = (sectionHeight - textPaint.descent() - textPaint.ascent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), barRect.centerX(), top + i * sectionHeight + textOffset, textPaint);
        }
    }

    private boolean isInBar(float x, float y) {
        return isBarShown() && sectionHeight > 0 && barRect.contains(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking the down keeps the rows under the bar from handling a touch that starts on it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isInBar(event.getX(), event.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isInBar(event.getX(), event.getY())) {
                    indexing = true;
                    scrollToSection(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are followed even outside the bar; scrollToSection clamps the section.
                if (indexing) {
                    scrollToSection(event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (indexing) {
                    indexing = false;
                    // The end of an indexing gesture is consumed so the list does not see it.
                    return true;
                }
                break;
        }
        // Touches outside an indexing gesture scroll the list as usual.
        return super.onTouchEvent(event);
    }

    private void scrollToSection(float y) {
        if (!isBarShown() || !(getAdapter() instanceof SectionIndexer)) {
            return;
        }
        // Example: top 8 and sectionHeight 29.2 with y 100 give 92 / 29.2 = 3.15, so section 3; y
        // above the bar gives a negative or zero index and the next line clamps it to 0.
        int section = (int) ((y - barRect.top) / sectionHeight);
        section = Math.max(0, Math.min(sections.length - 1, section));
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        // A negative position from the indexer leaves the list where it is.
        if (position < 0) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        // Offset 0 puts the section's first row at the top, while scrollToPosition only brings it
        // into view.
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }
}
