/*
 * Extends the AppCompat Toolbar so that a custom title container, found by id after inflation, is
 * centred against the whole toolbar width rather than the space left after the navigation button.
 * The first ImageButton passed through addView is remembered as the navigation button. After the
 * normal measure pass, that button's width and margins give where the title starts. A title whose
 * centre then falls right of the toolbar centre is measured again, narrower.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MarginLayoutParamsCompat;

import org.braviria.nice.R;

/**
 * {@link ANCAToolbar} is a layout, that handles the {@link Toolbar} measurement for the Toolbar title.
 */
public class ANCAToolbar extends Toolbar {
    /**
     * First ImageButton added as a child; while it stays null, onMeasure does no re-centring.
     */
    private ImageButton mNavButtonView;
    private View mCustomTitleView;

    public ANCAToolbar(Context context) {
        super(context);
    }

    public ANCAToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ANCAToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Must resolve whenever a navigation button exists, because onMeasure reads it without a
        // null check.
        mCustomTitleView = findViewById(R.id.action_bar_title_container);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        // Check for ImageButton
        if(mNavButtonView == null && child instanceof ImageButton) {
            // Later ImageButtons are ignored, since the null check keeps only the first one.
            mNavButtonView = (ImageButton) child;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(mNavButtonView != null) {
            // Calculate the center of pairs (Nav button + TitleContainer)
            int titleStart = getPaddingLeft() + mNavButtonView.getMeasuredWidth() + getHorizontalMargins(mNavButtonView);
            int toolbarCenter       = getMeasuredWidth() / 2;
            int titleViewHalfWidth  = mCustomTitleView.getMeasuredWidth() / 2;
            int titleViewCenter     = (titleStart + titleViewHalfWidth);

            // Center the titleContainer
            if(titleViewCenter > toolbarCenter) {
                // Adjust the measured width
                int adjustWidth         = toolbarCenter - titleViewCenter;
                int measuredWidth       = mCustomTitleView.getMeasuredWidth() + 2 * adjustWidth;
                int widthMeasured       = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
                int heightMeasured      = MeasureSpec.makeMeasureSpec(mCustomTitleView.getMeasuredHeight(), MeasureSpec.EXACTLY);
                // Only the title is measured again; the toolbar keeps the size from
                // super.onMeasure, and a title already left of centre is never widened.
                mCustomTitleView.measure(widthMeasured, heightMeasured);
            }
        }
    }

    /**
     * Returns the horizontal margins of the specified view
     *
     * @param view any view
     * @return horizontal margins of view
     */
    private int getHorizontalMargins(View view) {
        // Toolbar children carry Toolbar.LayoutParams, which extend MarginLayoutParams, so the
        // cast holds for them.
        ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
        return MarginLayoutParamsCompat.getMarginStart(layoutParams) + MarginLayoutParamsCompat.getMarginEnd(layoutParams);
    }
}
