package org.braviria.nice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;

/**
 * Custom View, that can be placed on the toolbar. If you add {@link MenuItem} to this view, you can set visibility
 * corresponding to the views visibility, that can be controlled via {@link FollowedFlightsView#setNumberOfFlights(int)}
 * view.
 * This view can be xml created
 */
public class FollowedFlightsView extends LinearLayout {
    /**
     * Width is height x 1.333, about 4:3.
     */
    private static final float ASPECT_RATIO = 1.333F;
    private ImageButton mButton;
    private TextView mTextView;
    private int mCount;
    private List<MenuItem> mMenuItems;

    public FollowedFlightsView(Context context) {
        this(context, null);
    }

    public FollowedFlightsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowedFlightsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.followed_flights_view, this);
        mButton = findViewById(R.id.button);
        mTextView = findViewById(R.id.text);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Example: a measured height of 48 gives width 63.
        int width = (int) (getMeasuredHeight() * ASPECT_RATIO);

        // An EXACTLY width keeps the size from super. AT_MOST caps the aspect width at the spec
        // size, and UNSPECIFIED leaves it uncapped.
        if (widthMode != MeasureSpec.EXACTLY) {
            if (widthMode == MeasureSpec.AT_MOST && width > widthSize) {
                // Resize is too big, set to max size
                width = widthSize;
            }
            setMeasuredDimension(width, getMeasuredHeight());
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Params are changed in place without requesting layout, and only when the bounds change.
        // They take effect on the next layout pass.
        if (changed) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mButton.getLayoutParams();
            params.height = getHeight();
            params.width = getHeight();
            params = (LinearLayout.LayoutParams) mTextView.getLayoutParams();
            params.height = getHeight() / 2;
            params.width = params.height;
            // Set margin of text
            params.setMargins((int) -((getHeight() * 1.5 - getWidth())), 0, 0, 0);
        }
    }

    /**
     * Sets the number of flights displayed in the views text view.
     * If no flight is set, visibility of view will change to {@link View#GONE}
     * @param count the number of followed flights
     */
    public void setNumberOfFlights(int count) {
        mCount = count;
        // The text is set for any count, including 0 or negative ones. Those counts hide the view.
        mTextView.setText(Integer.toString(count));
        checkShowState();
    }

    /**
     * Checks, if the view should be shown. If mCount > 0, view will change visibility to {@link View#VISIBLE}
     */
    private void checkShowState() {
        // Visibility is set only when it differs. The override below also updates the menu items.
        if(mCount > 0 && getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        } else if(mCount <= 0 && getVisibility() != GONE) {
            setVisibility(GONE);
        }
    }

    /**
     * Adds a {@link MenuItem} to the view, that will set visible, when this view is visible
     *
     * @param item MenuItem to add to view
     */
    public void addMenuItem(MenuItem item) {
        // The list is created on the first add. The other methods accept a null list.
        if(mMenuItems == null) {
            mMenuItems = new ArrayList<>();
        }
        mMenuItems.add(item);
        // The item matches the view's current visibility at once.
        item.setVisible(getVisibility() == VISIBLE);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Clicks are routed to the inner button, not to this layout.
        mButton.setOnClickListener(l);
    }


    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any state other than VISIBLE, including INVISIBLE, hides the registered menu items.
        setMenuItemsVisibility(visibility == VISIBLE);
    }

    private void setMenuItemsVisibility(boolean visible) {
        if(mMenuItems == null) return;

        for (MenuItem item : mMenuItems) {
            item.setVisible(visible);
        }
    }

    /**
     * Clears all menu items
     */
    public void clearMenuItems() {
        if(mMenuItems != null) {
            // Cleared items keep their current visibility.
            mMenuItems.clear();
        }
    }
}
