package org.braviria.nice.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Customisable {@link AppCompatImageView}. This view can be customized as a normal Imageview, and be used in ScrollViews.
 */
public class AdjustableImageView extends AppCompatImageView {
    /**
     * This mirrors the flag passed to setAdjustViewBounds so onMeasure can read it.
     */
    boolean mAdjustViewBounds;

    public AdjustableImageView(Context context) {
        super(context);
    }

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        mAdjustViewBounds = adjustViewBounds;
        super.setAdjustViewBounds(adjustViewBounds);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Custom scaling applies only when exactly one dimension is EXACTLY. Otherwise measuring
        // is left to ImageView.
        if (mAdjustViewBounds) {
            int drawableWidth = d.getIntrinsicWidth();
            int drawableHeight = d.getIntrinsicHeight();
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);

            if (heightMode == View.MeasureSpec.EXACTLY && widthMode != View.MeasureSpec.EXACTLY) {
                // Width is free scale to height size
                int scaledWidth = drawableWidth * heightSize / drawableHeight;
                // Inside a scrolling container the scaled size is used uncapped and may exceed the
                // offered width. Outside one it is capped at the spec size.
                if (isInScrollingContainerCompat()) {
                    // Free scaling
                    setMeasuredDimension(scaledWidth, heightSize);
                } else {
                    // Respect max size
                    setMeasuredDimension(Math.min(scaledWidth, widthSize), Math.min(heightSize, heightSize));
                }
            } else if (widthMode == View.MeasureSpec.EXACTLY && heightMode != View.MeasureSpec.EXACTLY) {
                // Height is free scale to width size
                int scaledHeight = drawableHeight * widthSize / drawableWidth;
                if (isInScrollingContainerCompat()) {
                    // Free scaling
                    setMeasuredDimension(widthSize, scaledHeight);
                } else {
                    // Respect max size
                    setMeasuredDimension(Math.min(widthSize, widthSize), Math.min(scaledHeight, heightSize));
                }
            } else {
                // Do default measurement
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Checks if the {@link android.view.View} is contained in a scrolling {@link ViewGroup}.
     *
     * @return true, if any parent {@link ViewGroup} delays the pressed state of its children
     */
    private boolean isInScrollingContainerCompat() {
        ViewParent p = getParent();
        // This walks every ancestor, using shouldDelayChildPressedState as the test for a
        // scrolling container.
        while (p != null && p instanceof ViewGroup) {
            if (((ViewGroup) p).shouldDelayChildPressedState()) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }
}
