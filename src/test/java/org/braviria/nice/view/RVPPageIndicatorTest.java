/*
 * Robolectric test of RVPPageIndicator bound to a RecyclerViewPager before the pager has an
 * adapter. The indicator must pick up the adapter set later, count pages from the 3-by-2 grid
 * layout manager, follow scrolling and recount after notifyDataSetChanged. Items is a bare adapter
 * whose count the test changes in place. layout() forces a 360 by 300 pixel measure and layout,
 * since no window lays the pager out here.
 */
package org.braviria.nice.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RVPPageIndicatorTest {

    private static class Items extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count;

        Items(int count) {
            this.count = count;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 300);
    }

    @Test
    public void followsPagesOfAnAdapterSetAfterBindingAndTheCurrentPage() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerViewPager pager = new RecyclerViewPager(context);
        pager.setLayoutManager(new ANCALayoutManager(context, 3, 2));
        RVPPageIndicator indicator = new RVPPageIndicator(context);
        indicator.setRecyclerViewPager(pager);
        assertEquals(0, indicator.getPageCount());

        // 8 items on a 3x2 grid: a full page and a partly filled one.
        Items items = new Items(8);
        pager.setAdapter(items);
        layout(pager);
        // 8 items at 6 per page gives ceil(8 / 6) = 2 pages.
        assertEquals(2, indicator.getPageCount());
        assertEquals(0, indicator.getCurrentPage());

        // One page width, 360 px, moves to page 1.
        pager.scrollBy(360, 0);
        assertEquals(1, indicator.getCurrentPage());

        items.count = 13;
        items.notifyDataSetChanged();
        layout(pager);
        indicator.notifyDataSetChanged();
        // 13 items give ceil(13 / 6) = 3 pages, counted after the relayout once the indicator is
        // told of the change.
        assertEquals(3, indicator.getPageCount());

        // Swiped past the last page: the pager reports the distance it moved, up to that page.
        int[] reported = {0};
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                reported[0] += dx;
            }
        });
        pager.scrollBy(1000, 0);
        // From page 1 of 3, the 1000 px scroll stops after one page, 360 px, on page 2.
        assertEquals(360, reported[0]);
        assertEquals(2, indicator.getCurrentPage());

        // Fewer items than that page needs: the pager goes back to their last page.
        items.count = 5;
        items.notifyDataSetChanged();
        layout(pager);
        // 5 items fit on page 0, so a view holder for item 0 shows the pager is back on page 0.
        assertNotNull(pager.findViewHolderForAdapterPosition(0));
    }
}
