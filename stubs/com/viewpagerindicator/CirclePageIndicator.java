// Stand-in for ViewPagerIndicator's com.viewpagerindicator.CirclePageIndicator (the library is
// served only as an apklib written for the old support ViewPager): a View drawing one circle per
// page of an androidx ViewPager, centred in a row, the current page's circle filled and the others
// outlined.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * This indicator has a fixed look. ViewPagerIndicator's CirclePageIndicator takes colours, radius,
 * orientation, centring and snap from attributes and setters, but here only View's own attributes
 * apply.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private static final int COLOR = 0xFF9E9E9E;
    private static final float RADIUS_DP = 4f;
    private static final float GAP_DP = 8f;
    private static final float STROKE_DP = 1f;

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Here the filled circle jumps only once a page is selected, while the library's
            // circle slides along with onPageScrolled unless snap is set.
            mCurrentPage = position;
            invalidate();
            if (mListener != null) mListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mListener != null) mListener.onPageScrollStateChanged(state);
        }
    };

    private final ViewPager.OnAdapterChangeListener mAdapterListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter oldAdapter,
                @Nullable PagerAdapter newAdapter) {
            mCurrentPage = viewPager.getCurrentItem();
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        mRadius = RADIUS_DP * density;
        mGap = GAP_DP * density;
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(COLOR);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(STROKE_DP * density);
        mStrokePaint.setColor(COLOR);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // There is no adapter check here. The library throws IllegalStateException for a pager
        // without an adapter, but here the row is simply empty.
        if (mViewPager == view) {
            // Bound again (e.g. after a new adapter): only the page shown may have changed.
            mCurrentPage = view.getCurrentItem();
            invalidate();
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
            mViewPager.removeOnAdapterChangeListener(mAdapterListener);
        }
        mViewPager = view;
        // This listener is added beside the pager's others, while the library's indicator sets
        // itself as the pager's single OnPageChangeListener.
        view.addOnPageChangeListener(mPageListener);
        view.addOnAdapterChangeListener(mAdapterListener);
        mCurrentPage = view.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    int getPageCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) return 0;
        return mViewPager.getAdapter().getCount();
    }

    int getCurrentPage() {
        return mCurrentPage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        float stroke = mStrokePaint.getStrokeWidth();
        int width = (int) Math.ceil(count * 2 * mRadius + Math.max(0, count - 1) * mGap + stroke)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * mRadius + stroke) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) return;
        float rowWidth = count * 2 * mRadius + (count - 1) * mGap;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, mRadius, i == mCurrentPage ? mFillPaint : mStrokePaint);
            x += 2 * mRadius + mGap;
        }
    }
}
