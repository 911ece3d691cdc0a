/*
 * Paging is built from RecyclerView's scroll measures: the extent over the visible width gives the
 * page count, and the offset over the page width gives the current page. fling turns a fast fling
 * into a smooth scroll to a page edge, and onScrollStateChanged snaps when scrolling settles; both
 * go through scrollToPage, which keeps the target in range. Every onLayout and onScrolled notifies
 * the single OnPagesChangeListener, which is how RVPPageIndicator keeps up.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal RecyclerView that settles page by page. Its layout manager, an ANCALayoutManager,
 * is given by the layout (app:layoutManager); a page is one screen of its grid. A fling moves to
 * the next or previous page, and when scrolling stops elsewhere it snaps to the nearest page.
 */
public class RecyclerViewPager extends RecyclerView {

    /**
     * Told when the pages change: after each layout (an adapter set or changed) and each scroll.
     */
    interface OnPagesChangeListener {
        void onPagesChanged(RecyclerViewPager pager);
    }

    private OnPagesChangeListener mPagesChangeListener;

    public RecyclerViewPager(@NonNull Context context) {
        super(context);
    }

    public RecyclerViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewPager(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    void setOnPagesChangeListener(OnPagesChangeListener listener) {
        mPagesChangeListener = listener;
    }

    /**
     * The number of pages: the content width over the visible width. The last page counts whole
     * even when it is only partly filled (ANCALayoutManager counts it so), and content narrower
     * than one screen is one page.
     */
    int getPageCount() {
        Adapter adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0 || getLayoutManager() == null) return 0;
        int space = getHorizontalSpace();
        int extent = computeHorizontalScrollExtent();
        // Before the first layout the width is 0, which gives 0 pages instead of a division by
        // zero.
        if (space <= 0 || extent <= 0) return 0;
        // A page is columns x a rounded column width, so it may differ from the visible width by a
        // few pixels: rounding, not ceil, gives the page count.
        return Math.max(1, Math.round((float) extent / space));
    }

    /**
     * The page shown, from 0: the one nearest to the scroll offset.
     */
    int getCurrentPage() {
        int count = getPageCount();
        if (count == 0) return 0;
        // Offset 600 with a page width of 1080 rounds 0.56 up to page 1; the result is clamped to
        // 0..count-1.
        int page = Math.round((float) computeHorizontalScrollOffset() / getPageWidth(count));
        return Math.max(0, Math.min(count - 1, page));
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        int count = getPageCount();
        // With a single page or a slow fling, RecyclerView's own fling is kept.
        if (count < 2 || Math.abs(velocityX) < getMinFlingVelocity()) {
            return super.fling(velocityX, velocityY);
        }
        // A fling goes on to the next page boundary in its direction.
        int pageWidth = getPageWidth(count);
        // Integer division rounds down: offset 600 over 1080 is page 0, so a positive fling goes
        // to page 1 and a negative one back to page 0.
        int page = computeHorizontalScrollOffset() / pageWidth;
        if (velocityX > 0) page++;
        return scrollToPage(page, count);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            int count = getPageCount();
            // The snap ends in the idle state again, but then dx is 0 and scrollToPage starts
            // nothing, so this does not repeat.
            if (count > 1) scrollToPage(getCurrentPage(), count);
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        notifyPagesChanged();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        notifyPagesChanged();
    }

    /**
     * Smooth-scrolls so the page starts at the left edge, within the range the layout manager
     * scrolls (0 to content width minus visible width). Returns whether a scroll was started.
     */
    private boolean scrollToPage(int page, int count) {
        page = Math.max(0, Math.min(count - 1, page));
        int maxOffset = Math.max(0, computeHorizontalScrollExtent() - getHorizontalSpace());
        // The target is capped at the furthest offset the view can reach, so a partly filled last
        // page ends at the right edge instead of overshooting.
        int target = Math.min(page * getPageWidth(count), maxOffset);
        int dx = target - computeHorizontalScrollOffset();
        if (dx == 0) return false;
        smoothScrollBy(dx, 0);
        return true;
    }

    private int getPageWidth(int count) {
        // At least 1, so the divisions in getCurrentPage and fling never divide by zero.
        return Math.max(1, computeHorizontalScrollExtent() / count);
    }

    private int getHorizontalSpace() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private void notifyPagesChanged() {
        if (mPagesChangeListener != null) mPagesChangeListener.onPagesChanged(this);
    }
}
