// Stand-in for ViewPagerIndicator's com.viewpagerindicator.PageIndicator (the library is served only
// as an apklib written for the old support ViewPager): a page indicator bound to an androidx
// ViewPager, passing the pager's page events on to a listener.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * The library's interface also extends OnPageChangeListener and adds setCurrentItem and
 * notifyDataSetChanged.
 */
public interface PageIndicator {

    /**
     * Binds the indicator to the pager: it shows the pager's pages and follows its current page.
     */
    void setViewPager(ViewPager view);

    /**
     * The listener told of the bound pager's page events.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
