/*
 * Lays out RecyclerView items in horizontally scrolling pages of mColumnCount columns by mRowCount
 * rows. Within a page, items fill rows first, so on a 3x2 page items 0, 1 and 2 form the top row
 * and items 3, 4 and 5 the bottom row. Sizes are recomputed from the available space on every
 * layout pass. Scrolling keeps mScrollOffset between 0 and mRightLimit minus the visible width,
 * and fillView rebuilds the visible children on every layout and scroll. Only the scroll offset is
 * saved and restored.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;

public class ANCALayoutManager extends RecyclerView.LayoutManager {

    private static final int DIRECTION_RIGHT = -1;
    private static final int DIRECTION_LEFT = -1;
    private static final int DIRECTION_NONE = -1;

    private static final int DEFAULT_COLUMN_COUNT = 3;
    private static final int DEFAULT_ROW_COUNT    = 2;
    private int mColumnCount  = DEFAULT_COLUMN_COUNT;
    /**
     * The number of rows that fit, which can be lower than mRequestedRowCount but is at least 1.
     */
    private int mRowCount;
    private int mRequestedRowCount = DEFAULT_ROW_COUNT;
    private int mChildWidth;
    private int mChildXMargin;
    private int mChildHeight;
    private int mChildTopMargin;
    /**
     * Percentage of each column's width that is given to the horizontal gap between items.
     */
    private int mXMarginPercent = 10;
    private float mItemHeightRatio = 1.f;
    private int mMinYMargin = 5;
    /**
     * Total content width in pixels across all pages.
     */
    private int mRightLimit;
    /**
     * Pixels scrolled from the left edge of the first page.
     */
    private int mScrollOffset = 0;


    public ANCALayoutManager(Context context, int column, int row) {
        super();
        mColumnCount      = column;
        mRequestedRowCount = row;
    }

    public ANCALayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super();
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ANCALayoutManager, defStyleAttr, defStyleRes);
        // Attributes are read by index: 0 is rows, 1 columns, 2 height ratio, 3 minimum vertical
        // margin and 4 horizontal margin percent.
        mColumnCount       = styledAttributes.getInt(1, DEFAULT_COLUMN_COUNT);
        mRequestedRowCount = styledAttributes.getInt(0, DEFAULT_ROW_COUNT);
        mXMarginPercent    = styledAttributes.getInt(4, 10);
        mMinYMargin        = styledAttributes.getInt(3, 5);
        mItemHeightRatio   = styledAttributes.getFloat(2, 1.f);
        styledAttributes.recycle();
    }
    @Override
    public boolean canScrollHorizontally() {
        return true;
    }
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(mChildWidth, mChildHeight);
        // The horizontal gap is split in half on each side of the item.
        lp.setMargins(mChildXMargin / 2, mChildTopMargin, mChildXMargin / 2, 0);
        return lp;
    }
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An empty adapter removes every child and skips the size calculation.
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }
        // Recomputed on every pass, because the available width and height can change between
        // layouts. An offset past the end of fewer items is brought back to the last page.
        calculateLayoutProperties();
        // Example: with mRightLimit 3240, width 1080 and offset 2500, the offset becomes 2160.
        mScrollOffset = Math.min(mScrollOffset, Math.max(0, mRightLimit - getHorizontalSpace()));
        try {
            fillView(recycler);
        } catch (ArithmeticException ignore) {
            // division by zero while the item sizes are not known yet
            requestLayout();
        }
    }
    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Before anything is laid out, no scroll is consumed.
        if (getChildCount() == 0) return 0;

        int newLimit = mRightLimit;

        // Returning a dx smaller than requested tells RecyclerView that an edge was reached. At
        // offset 100, dx -300 becomes -100. With limit 3240, width 1080, offset 2100 and dx 200,
        // dx becomes 60 and the offset becomes 2160.
        if((mScrollOffset + dx) < 0) {
            dx = -mScrollOffset;
            mScrollOffset = 0;
        } else if (mScrollOffset + dx + getHorizontalSpace() > newLimit) {
            dx = Math.max(0, newLimit - getHorizontalSpace()) - mScrollOffset;
            mScrollOffset += dx;
        } else {
            mScrollOffset += dx;
        }

        try {
            fillView(recycler);
        } catch (ArithmeticException ignore) {
            // division by zero while the item sizes are not known yet
            requestLayout();
        }
        return dx;
    }
    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return mScrollOffset;
    }
    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return mRightLimit;
    }
    private void fillView(RecyclerView.Recycler recycler) throws ArithmeticException {
        int itemCount    = getItemCount();
        // Index of the top-row item in the leftmost visible column, clamped to a valid position.
        int startPos     = startPositionForOffset(mScrollOffset);
        if (startPos < 0) startPos = 0;
        if (startPos >= itemCount) startPos = itemCount - 1;

        detachAndScrapAttachedViews(recycler);
        int horizontalSpace = getHorizontalSpace();

        int itemOffset     = mChildWidth + mChildXMargin;
        // The first column starts partly off screen. With a column pitch of 360 and an offset of
        // 500, it starts at -140 plus half the gap.
        int offset         = -(mScrollOffset % itemOffset) + mChildXMargin / 2;
        int yOffset        = mChildTopMargin + mChildHeight;
        int position       = startPos;

        // Columns are placed left to right until the next column would start beyond the visible
        // width. Rows past the last item are skipped.
        while(offset < horizontalSpace) {
            // For each row in the column
            for (int i = 0, j = position; i < mRowCount && j < itemCount; ++i, j += mColumnCount) {
                View view = recycler.getViewForPosition(j);
                addView(view);
                measureChildWithMargins(view, 0, 0);

                // Each row adds one top margin plus one item height. With a margin of 138 and a
                // height of 324, row 1 starts at 600.
                int y = mChildTopMargin + (i * yOffset);
                layoutDecorated(view, offset, y, offset + mChildWidth, y + mChildHeight);
            }
            ++position;
            // At the end of a page, skip the items of its other rows
            if ((position % mColumnCount) == 0)
                position += (mRowCount - 1) * mColumnCount;

            offset += itemOffset;
        }

        // The scrap list is copied first because recycling each view removes it from that list.
        // Views still in scrap were not reused in this pass.
        List<RecyclerView.ViewHolder> unChanged = new ArrayList<>(recycler.getScrapList());
        for (RecyclerView.ViewHolder view: unChanged)
            removeAndRecycleView(view.itemView, recycler);
    }
    private void calculateLayoutProperties() {
        // Example: with 1080 px of width, 3 columns and 10%, each column is 360 px, holding a 324
        // px item and a 36 px gap. With ratio 1 the item height is 324.
        mChildWidth = Math.round(((float)getHorizontalSpace()/ mColumnCount));
        mChildWidth = Math.round(mChildWidth * ((100 - mXMarginPercent) / 100.f));
        mChildXMargin     = Math.round((float)getHorizontalSpace()/ mColumnCount)  - mChildWidth;
        mChildHeight      = (int)(mChildWidth * mItemHeightRatio);
        int itemYOffset   = mChildHeight + mMinYMargin;

        // Rows are dropped while each row's share of the height is less than the item plus the
        // minimum margin. With 600 px of height and 2 requested rows, 300 is less than 329, so 1
        // row remains.
        int rowCount = mRequestedRowCount;
        while (rowCount > 1 && (getVerticalSpace() / rowCount) < itemYOffset) --rowCount;
        mRowCount = rowCount;

        // The leftover height is split evenly into mRowCount+1 gaps. For example, (600-324)/2
        // gives 138.
        mChildTopMargin   = (getVerticalSpace() - (mChildHeight * mRowCount)) / (mRowCount + 1);
        // For 8 items on 3x1 pages this is 9 columns, so 9*360 gives 3240.
        mRightLimit       = (getTotalColumnCount(true) * (mChildWidth + mChildXMargin));
    }
    private int startPositionForOffset(int offset) {
        try {
            // An offset of 1500 with a pitch of 360 gives column 4. On 3x2 pages that is page 1,
            // which starts at 6, plus column 1, so item 7. Zero sizes before the first measurement
            // give 0.
            int c = offset / (mChildWidth + mChildXMargin);
            return (c / mColumnCount * mColumnCount * mRowCount) + (c % mColumnCount);
        }catch (ArithmeticException ignore) {
            return 0;
        }
    }
    /**
     * With includeRemainder, a partial last page counts as a full mColumnCount columns. Without
     * it, the partial page adds at most mColumnCount columns. Fewer items than columns returns the
     * item count.
     */
    private int getTotalColumnCount(boolean includeRemainder) {
        int count = getItemCount();
        if(getItemCount() < mColumnCount)
            return count;
        count = getItemCount() / (mRowCount * mColumnCount);
        int remaining = getItemCount() % (mRowCount * mColumnCount);

        count *= mColumnCount;
        if(includeRemainder && remaining > 0)
            count += mColumnCount;
        else
            count += ( remaining <= mColumnCount ? remaining : mColumnCount);

        return count;
    }
    private int getHorizontalSpace() {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }
    private int getVerticalSpace(){
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }
    @Override
    public Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState();
        // Only the offset is saved, because the sizes are recomputed on the next layout.
        ss.mScrollOffset = mScrollOffset;
        return ss;
    }
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            mScrollOffset = ((SavedState)state).mScrollOffset;
            // The layout request applies the restored offset, which onLayoutChildren clamps to the
            // current content.
            requestLayout();
        }
    }
    public static class SavedState implements Parcelable {

        /**
         * Used by Parcel to rebuild the saved state, reading the single int in the order it was
         * written.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int mScrollOffset;

        public SavedState() {}

        private SavedState(Parcel in) {
            mScrollOffset = in.readInt();
        }
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mScrollOffset);
        }
    }

}
