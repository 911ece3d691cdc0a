package org.braviria.nice.view;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal layout of square items, each as tall as the vertical space, five across. The scroll
 * offset runs from 0 to (itemCount - 1) item widths, and an offset of k *
 * getItemWidthWithMargins() centers item k.
 */
public class PPLayoutManager extends RecyclerView.LayoutManager {

    private int mChildSize;
    private int mChildMargin;

    // scroll control
    private int mScrollOffset = 0;
    private int mRightLimit;

    public PPLayoutManager(Context context, int defStyleAttr, int defStyleRes) {
        super();
    }

    public PPLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Square size with the margin split across both sides. Both values stay 0 until the first
        // layout computes them.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(mChildSize, mChildSize);
        float margHorizontal = mChildMargin / 2.0F;
        lp.setMargins(Math.round(margHorizontal), 0, Math.round(margHorizontal), 0);
        return lp;
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        // Do not maintain the same params from previous or parent view
        return generateDefaultLayoutParams();
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        if (lp != null) {
            // Only the height is checked; params with another height are replaced through
            // generateLayoutParams().
            return (lp.height == mChildSize);
        }
        return false;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int items = getItemCount();

        //We have nothing to show for an empty data set but clear any existing views
        if (items == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }

        computeLayoutProperties();
        // An offset past the last item of a shrunk data set is brought back to it.
        mScrollOffset = Math.min(mScrollOffset, Math.max(0, mRightLimit - getHorizontalSpace() / 2));

        fill(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        //Before going through a contrived set of calculations to determine the direction and amount to scroll, check for
        //children and whether a layout has been calculated.  If not, there is nothing to do here.
        if (getChildCount() == 0) {
            return 0;
        }

        int oldScrollOffset = mScrollOffset;
        // the position where the scroll will stop in child view ref
        int rightEdge = mRightLimit;
        // the position where the scroll will stop in RV space
        int stoppingEdge = getHorizontalSpace() / 2;

        // The returned dx is the amount consumed, and less than requested tells RecyclerView an
        // edge was hit. Scrolling back stops at offset 0, e.g. offset 30 with dx -50 returns -30.
        if (dx + oldScrollOffset < 0) { // scrolling back
            dx = -mScrollOffset;
            mScrollOffset = 0;
        } else if (dx + oldScrollOffset + stoppingEdge > rightEdge) { // scrolling forward
            dx = rightEdge - stoppingEdge - oldScrollOffset;
            mScrollOffset = rightEdge - stoppingEdge;
        } else {
            mScrollOffset += dx;
        }
        fill(recycler);

        return dx;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        if (position >= getItemCount()) {
            return;
        }

        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                if (getChildCount() == 0) {
                    return null;
                }
                // items between the first attached child and the target
                PPLayoutManager manager = PPLayoutManager.this;
                int itemsToGo = targetPosition - manager.getPosition(manager.getChildAt(0)) - 1;
                return new PointF(itemsToGo, 0.0F);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // ten times slower than the default scroller
                return super.calculateSpeedPerPixel(displayMetrics) * 10.0F;
            }

            @Override
            protected void updateActionForInterimTarget(RecyclerView.SmoothScroller.Action action) {
                PointF scrollVector = computeScrollVectorForPosition(getTargetPosition());
                if (scrollVector != null && (scrollVector.x != 0.0F || scrollVector.y != 0.0F)) {
                    mTargetVector = scrollVector;
                    // One interim step covers the vector's whole item count at the current item
                    // width.
                    mInterimTargetDx = (int) (PPLayoutManager.this.getItemWidthWithMargins() * scrollVector.x);
                    int time = calculateTimeForScrolling(mInterimTargetDx);
                    // overshoot slightly so the target gets attached before the scroll ends
                    action.update((int) (mInterimTargetDx * 1.1F), 0, (int) (time * 1.1F),
                            mLinearInterpolator);
                    return;
                }
                // Without a usable vector, jump straight to the target and end the smooth scroll.
                action.jumpTo(getTargetPosition());
                stop();
            }

            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
                RecyclerView.LayoutManager layoutManager = getLayoutManager();
                if (layoutManager == null) {
                    return;
                }
                // bring the target's center to the center of the layout
                int dx = targetView.getLeft() + targetView.getWidth() / 2 - layoutManager.getWidth() / 2;
                int time = calculateTimeForDeceleration(dx);
                if (time > 0) {
                    action.update(dx, 0, time, mDecelerateInterpolator);
                }
            }
        };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return mScrollOffset;
    }

    /**
     * Helper method for clients. Determine the items width including margins.
     * <p>
     * Do not cache the returned value, because it can be changed when current adapter is replaced.
     */
    public int getItemWidthWithMargins() {
        return mChildSize + mChildMargin;
    }

    /**
     * Helper method for clients. Determine the items width.
     * <p>
     * Do not cache the returned value, because it can be changed when current adapter is replaced.
     */
    public int getItemWidth() {
        return mChildSize;
    }

    /********************************************* INNER **********************************************/

    private void computeLayoutProperties() {
        // all children will have the same size
        mChildSize = getVerticalSpace();

        // Five children fill the width; the remaining space is split into four margins
        float margin = ((getHorizontalSpace() - (mChildSize * 5)) / 4.0f);
        // E.g. a layout 1000 px wide and 160 px high: (1000 - 800) / 4 = 50 px margin, so 210 px
        // per item. A layout too narrow for five items gives a negative margin.
        mChildMargin = Math.round(margin);

        // the last item may be scrolled up to the middle of the layout
        int extraSpace = getHorizontalSpace() / 2;
        // With the numbers above and 10 items: 500 + 9 * 210 = 2390. Scrolling stops at offset
        // 2390 - 500 = 1890, where the last item is centered.
        mRightLimit = extraSpace + (getItemCount() - 1) * getItemWidthWithMargins();
    }

    /**
     * Lays out the visible children from the current start position, left to right,
     * then recycles the views that are no longer used.
     *
     * @param recycler
     */
    private void fill(RecyclerView.Recycler recycler) {
        // It draws from the first visible (which is relative with scroll offset)
        int itemsCount = getItemCount();
        int currentStartPosition = currentStartPosition();
        if(currentStartPosition < 0) {
            currentStartPosition = 0;
        }
        // Clamped to the data set, as onLayoutChildren keeps mScrollOffset within it.
        if(currentStartPosition >= itemsCount) {
            currentStartPosition = itemsCount - 1;
        }

        // remove all previous visible or un-recycle
        detachAndScrapAttachedViews(recycler);

        // Simulate the left edge of the first visibile child (computes the paddingStart)
        int paddingStart = getWidth() / 2 - mChildSize / 2;
        // paddingStart centers item 0 at offset 0: 1000 / 2 - 160 / 2 = 420.
        int start = paddingStart + currentStartPosition * getItemWidthWithMargins() - mScrollOffset;

        // Move right and get these views (or new ones)
        int step = getItemWidthWithMargins();
        // Stops at the first item whose left edge is past the horizontal space.
        for (int i = currentStartPosition; i < itemsCount && start < getHorizontalSpace(); i++) {
            View scrap = recycler.getViewForPosition(i);
            addView(scrap);
            layoutItemLTR(scrap, start);
            start += step;
        }

        //Get rid of any views we don't need anymore.
        List<RecyclerView.ViewHolder> garbageList = new ArrayList<>(recycler.getScrapList());
        // Views still in scrap were not reused above. The list is copied because
        // removeAndRecycleView() changes the scrap list during the loop.
        for (RecyclerView.ViewHolder garbage : garbageList) {
            this.removeAndRecycleView(garbage.itemView, recycler);
        }
    }

    private void layoutItemLTR(View v, int offset) {
        measureChildWithMargins(v, 0, 0);
        // Items span the full view height and are spaced by the start step, not by their layout
        // margins.
        layoutDecorated(v, offset, 0, offset + mChildSize, getHeight());

        calculateItemScale(v);
    }

    private void calculateItemScale(View v) {
        int centerOfScreen = getHorizontalSpace() / 2;
        float maxFocusDx = getWidth() - getPaddingRight();
        // Scale falls linearly with distance from the center. With maxFocusDx 1000 and the center
        // at 500, an item centered at 710 gets (1000 - 210) / 1000 = 0.79.
        int rawCenter = Math.round(v.getX() + (v.getWidth() / 2));
        if(rawCenter > centerOfScreen) { // right side
            float dx = rawCenter - centerOfScreen;
            float dxPercentage = (maxFocusDx - dx) / maxFocusDx;
            // set view scale
            v.setScaleX(dxPercentage);
            v.setScaleY(dxPercentage);
        } else if(rawCenter < centerOfScreen) { // left side
            float dx = centerOfScreen - rawCenter;
            float dxPercentage = (maxFocusDx - dx) / maxFocusDx;
            // set view scale
            v.setScaleX(dxPercentage);
            v.setScaleY(dxPercentage);
        } else { // e.g. - equals
            // set default scale
            v.setScaleX(1);
            v.setScaleY(1);
        }
    }

    private int currentStartPosition() {
        // compute the next position
        // Assuming they have the same width
        int nextPosition = (int)(mScrollOffset / getItemWidthWithMargins());
        // Integer division gives the centered item, e.g. 900 / 210 = 4. Starting two earlier, at
        // 2, keeps the items left of center attached.
        if(nextPosition > 2) { // start two items to the left
            nextPosition = nextPosition - 2;
        } else { // never negative
            nextPosition = 0;
        }
        return nextPosition;
    }

    /**
     * Helper method to get the drawable space available
     * on horizontal dimension.
     *
     * @return horizontal space available in pixels
     */
    private int getHorizontalSpace() {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    /**
     * Helper method to get the drawable space available
     * on vertical dimension.
     *
     * @return vertical space available in pixels
     */
    private int getVerticalSpace() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

}
