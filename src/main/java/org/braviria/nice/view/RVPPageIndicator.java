/*
 * Draws a row of circles from two numbers, mPageCount and mCurrentPage, which it copies from a
 * RecyclerViewPager. Binding makes this view the pager's only pages listener. Each pager layout or
 * scroll calls notifyDataSetChanged, which reads both values again and redraws only when one has
 * changed, asking for a new size when the count changed. onMeasure sizes the view to fit the row
 * exactly, and onDraw centres the row.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.braviria.nice.R;
import org.braviria.nice.util.SizeUtils;

/**
 * One dot per page of a RecyclerViewPager, the current page's dot in the selection colour. It
 * follows the pager's layouts and scrolls, so an adapter set or changed after binding is shown too.
 */
public class RVPPageIndicator extends View implements RecyclerViewPager.OnPagesChangeListener {

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private RecyclerViewPager mPager;
    private int mPageCount;
    private int mCurrentPage;

    public RVPPageIndicator(Context context) {
        this(context, null);
    }

    public RVPPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RVPPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each dot is 8dp across, with 8dp between dots.
        mRadius = SizeUtils.dpToPx(4f);
        mGap = SizeUtils.dpToPx(8f);
        mPagePaint.setColor(ContextCompat.getColor(context, R.color.anca_light_grey));
        mCurrentPaint.setColor(ContextCompat.getColor(context, R.color.anca_blue));
    }

    public void setRecyclerViewPager(RecyclerViewPager pager) {
        // An old pager is unhooked so it stops calling this view; rebinding the same pager just
        // sets the listener again.
        if (mPager != null && mPager != pager) mPager.setOnPagesChangeListener(null);
        mPager = pager;
        if (mPager != null) mPager.setOnPagesChangeListener(this);
        // Binding to null drops the count to zero pages, so nothing is drawn.
        notifyDataSetChanged();
    }

    /**
     * Reads the page count and the current page again from the pager.
     */
    public void notifyDataSetChanged() {
        int count = mPager != null ? mPager.getPageCount() : 0;
        int current = mPager != null ? mPager.getCurrentPage() : 0;
        if (count != mPageCount) {
            mPageCount = count;
            mCurrentPage = current;
            // Called during the pager's layout too, so the new size is asked for afterwards.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
            invalidate();
        } else if (current != mCurrentPage) {
            mCurrentPage = current;
            invalidate();
        }
    }

    int getPageCount() {
        return mPageCount;
    }

    int getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    public void onPagesChanged(RecyclerViewPager pager) {
        notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 3 pages with a 4dp radius and an 8dp gap need 3*8 + 2*8 = 40dp plus padding; zero pages
        // need only the padding.
        int width = Math.round(mPageCount * 2 * mRadius + Math.max(0, mPageCount - 1) * mGap)
                + getPaddingLeft() + getPaddingRight();
        int height = Math.round(2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageCount == 0) return;
        // The row of dots is centred in the view.
        float rowWidth = mPageCount * 2 * mRadius + (mPageCount - 1) * mGap;
        // Centre of the first dot: the left padding, plus half the spare width, plus one radius.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < mPageCount; i++) {
            canvas.drawCircle(x, y, mRadius, i == mCurrentPage ? mCurrentPaint : mPagePaint);
            x += 2 * mRadius + mGap;
        }
    }
}
