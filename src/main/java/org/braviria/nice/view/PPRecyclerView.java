/*
 * Horizontal list that accepts only a PPLayoutManager and, when scrolling stops, snaps so an item
 * sits in the center, then marks that item selected. A drag or fling raises mAutoScroll. At idle
 * the offset is rounded to the nearest item step with a smooth scroll, and that scroll's own idle
 * pass finds the offset aligned and runs the selection. Selection finds the child whose left edge
 * equals the centered position and reports its adapter index to a PassengerProcessAdapter.
 */
package org.braviria.nice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import org.braviria.nice.data.adapter.PassengerProcessAdapter;

public class PPRecyclerView extends RecyclerView {

    /**
     * True between a drag or fling and the idle state that follows; it tells the idle handler to
     * snap first.
     */
    private boolean mAutoScroll;

    public PPRecyclerView(@NonNull Context context) {
        super(context);
    }

    public PPRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PPRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        if (state == RecyclerView.SCROLL_STATE_DRAGGING || state == RecyclerView.SCROLL_STATE_SETTLING) {
            // user is dragging or the list is flinging
            mAutoScroll = true;
        } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
            if (mAutoScroll) {
                int currOffset = computeHorizontalScrollOffset();
                int itemWidth = getLayoutManager().getItemWidthWithMargins();
                // Worked example with a 100 px step: offset 260 leaves 60, and 40 <= 60, so it
                // scrolls +40 to 300; offset 230 leaves 30 and scrolls -30 to 200; at exactly half
                // it moves forward.
                int remainder = currOffset % itemWidth;
                int delta = 0;
                if (remainder != 0) {
                    if ((itemWidth - remainder) <= remainder) {
                        delta = itemWidth - remainder;
                    } else {
                        delta = -remainder;
                    }
                    // This scroll passes through SETTLING, which sets the flag again, so the next
                    // idle sees a zero remainder and selects.
                    smoothScrollBy(delta, 0);
                } else {
                    // perform row selection
                    checkCenterView();
                }
                mAutoScroll = false;
            } else {
                // perform row selection
                checkCenterView();
            }
        }
    }

    @Override
    public void setLayoutManager(LayoutManager manager) {
        // A null manager also fails instanceof and is rejected.
        if(!(manager instanceof PPLayoutManager)) {
            throw new IllegalArgumentException("LayoutManager " + manager + " must be a PPLayoutManager");
        }

        super.setLayoutManager(manager);
    }

    @Override
    public PPLayoutManager getLayoutManager() {
        LayoutManager layoutManager = super.getLayoutManager();
        // Null until a manager is set; otherwise the cast holds, since setLayoutManager admits
        // only a PPLayoutManager.
        return (PPLayoutManager)layoutManager;
    }

    /***************************************** INNER **********************************************/

    private void checkCenterView() {
        View centerView = findCenterView();
        if (null != centerView) {
            centerView.setSelected(true);
            int position = getChildAdapterPosition(centerView);
            // The view may have no adapter position; then only its selected flag is set.
            if (position != RecyclerView.NO_POSITION) {
                final Adapter adapter = getAdapter();
                if(adapter instanceof PassengerProcessAdapter) {
                    ((PassengerProcessAdapter) adapter).setSelectedIndex(position);
                }
            }
        }
    }

    private View findCenterView() {
        int horizontalSpace = (getWidth() - getPaddingRight()) - getPaddingLeft();
        int downX = horizontalSpace / 2;
        // This is the left edge a centered item would have. The match below is exact, so if no
        // child sits there to the pixel, null is returned.
        int centeredLeft = (downX + getPaddingLeft()) - getLayoutManager().getItemWidth() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getLeft() == centeredLeft) {
                return v;
            }
        }
        return null;
    }
}
