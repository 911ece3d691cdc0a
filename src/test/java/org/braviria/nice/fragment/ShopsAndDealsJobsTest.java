/*
 * Tests the shop, deal, club and booking screens, and the drawer ad, through NiceAirportActivity,
 * mostly by comparing the concatenated screen text with the server's data. The static helpers at
 * the end are shared with ParkingJobsTest and the other job tests. start() launches and drains
 * started activities, drawer() pages the horizontal menu to an entry, tap() clicks a recycler or
 * list position, and layout() forces a 1080 by 1920 measure and layout. Rows or text looked up
 * after a tab switch or a new screen depend on that forced layout having run first.
 */
package org.braviria.nice.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.braviria.nice.AppDriver;
import org.braviria.nice.R;
import org.braviria.nice.activity.NiceAirportActivity;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.adapter.PubPagerAdapter;
import org.braviria.nice.fragment.locuslabs.ShopLocationFragment;
import org.braviria.nice.view.ANCATabLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Jobs J20-J24 and J30 (SCREENS.md) and the drawer ad (fault b) through NiceAirportActivity against
 * the stand-in server: shops tree stubs/data/ezp/680122.json, slider ads 680142.json, deals
 * 680150.json, drawer ad 951062.json.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopsAndDealsJobsTest {

    @Test
    public void shopsOfTerminal2ByCategoryWithCheckInAndBoardingTabs() {
        // The deep link's "t2" selects the second terminal tab, position 1.
        NiceAirportActivity activity = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("niceairport://shops/t2")));
        assertTrue(AppDriver.waitUntil(() -> AppDriver.content(activity) instanceof ShopCategoriesFragment
                && AppDriver.screenText().contains("Restaurants et bars")));
        assertEquals(1, ((ANCATabLayout) view(activity, R.id.tab_layout)).getSelectedTabPosition());

        // Restaurants of T2: Exki (public), Bar Le Ciel (restricted): opens on boarding.
        tap((RecyclerView) view(activity, R.id.recycler_view), 1);
        assertTrue(AppDriver.content(activity) instanceof ShopListFragment);
        assertEquals("Restaurants et bars", activity.getTitle().toString());
        // Screen text joins a row's lines with newlines, so name and place are matched together.
        assertTrue(AppDriver.screenText().contains("Bar Le Ciel\nTerminal 2 - Salon"));
        // Tab 0 lists the shops before security, tab 1 those past it; each shop appears only under
        // its own tab.
        selectTab(activity, 0);
        assertTrue(AppDriver.screenText().contains("Exki\nTerminal 2 - Porte 45"));
        assertFalse(AppDriver.screenText().contains("Bar Le Ciel"));

        // Fashion of T2 has no shop past security: the boarding tab says so.
        activity.getSupportFragmentManager().popBackStackImmediate();
        tap((RecyclerView) view(activity, R.id.recycler_view), 0);
        assertTrue(AppDriver.screenText().contains("Longchamp"));
        selectTab(activity, 1);
        assertTrue(AppDriver.screenText().contains(activity.getString(R.string.empty_boarding)));

        // A link to an unknown terminal shows T1.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("niceairport://shops/t3")));
        AppDriver.waitUntil(() -> AppDriver.content(activity) instanceof ShopCategoriesFragment);
        assertEquals(0, ((ANCATabLayout) view(activity, R.id.tab_layout)).getSelectedTabPosition());
        tap((RecyclerView) view(activity, R.id.recycler_view), 0);
        assertTrue(AppDriver.screenText().contains("Hermès\nTerminal 1 - Porte 10"));
    }

    @Test
    public void aShopWithItsPhotosTextHoursMapDealsAndClickAndCollect() {
        NiceAirportActivity activity = start();
        // Drawer entry 3 is the shops screen. Terminal 2, then category 1, then tab 0, then row 0
        // reach the first public restaurant of terminal 2.
        drawer(activity, 3);
        selectTab(activity, 1);
        tap((RecyclerView) view(activity, R.id.recycler_view), 1);
        selectTab(activity, 0);
        tap((ListView) view(activity, R.id.list), 0);

        assertTrue(AppDriver.content(activity) instanceof ShopInfosFragment);
        assertTrue(AppDriver.screenText().contains("Exki\nRestaurants et bars\nTerminal 2 - Porte 45"));
        assertTrue(AppDriver.screenText().contains("Tous les jours de 5h à 20h"));
        // A shop without photos gives a pager with zero pages.
        assertEquals(0, ((ViewPager) view(activity, R.id.view_pager)).getAdapter().getCount());
        assertTrue(shadowOf((WebView) view(activity, R.id.shop_text)).getLastLoadDataWithBaseURL().data
                .endsWith("<p>Exki vous accueille tous les jours de 5h à 20h.</p>"));

        view(activity, R.id.see_products_bt).performClick();
        assertEquals("https://app.example/click-and-collect/exki", shadowOf(activity).getNextStartedActivity().getDataString());

        view(activity, R.id.deals_bt).performClick();
        // The deals screen lays out its rows only when measured, so each poll forces a layout
        // before reading the text.
        assertTrue(AppDriver.waitUntil(() -> {
            layout(AppDriver.content(activity).getView());
            return AppDriver.screenText().contains("Menu enfant offert");
        }));
        assertEquals("Exki", activity.getTitle().toString());
        activity.getSupportFragmentManager().popBackStackImmediate();

        view(activity, R.id.plans_bt).performClick();
        // The result of this wait is ignored; the next line asserts the same point, with the
        // screen text as its failure message.
        AppDriver.waitUntil(() -> AppDriver.content(activity) instanceof ShopLocationFragment
                && "Exki".equals(text(AppDriver.content(activity).getView().findViewWithTag("locuslabs:poi"))));
        assertEquals(AppDriver.screenText(), "Exki", text(AppDriver.content(activity).getView().findViewWithTag("locuslabs:poi")));

        // Bar Le Ciel: no deals and a click and collect link "null": neither button.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        selectTab(activity, 1);
        tap((ListView) view(activity, R.id.list), 0);
        assertTrue(AppDriver.screenText().contains("Bar Le Ciel"));
        assertEquals(View.GONE, view(activity, R.id.see_products_bt).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.deals_bt).getVisibility());
    }

    @Test
    public void sliderAdsOpenTheirShopOrTheirLink() {
        NiceAirportActivity activity = start();
        drawer(activity, 3);
        ViewPager pager = activity.findViewById(R.id.slider_pub).findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Linked to its shop: name and place on the ad, a tap opens the shop.
        ViewPager slider = pager;
        assertTrue(AppDriver.waitUntil(() -> adPage(slider, "Nouveau : Longchamp au Terminal 2") != null
                && AppDriver.screenText().contains("LONGCHAMP\nTERMINAL 2")));
        adPage(pager, "Nouveau : Longchamp au Terminal 2").performClick();
        assertTrue(AppDriver.waitUntil(() -> AppDriver.content(activity) instanceof ShopInfosFragment));
        assertTrue(AppDriver.screenText().contains("Longchamp\nMode et accessoires"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.waitUntil(() -> true);
        // The slider of the rebuilt screen replaces the earlier one.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SliderPubFragment).count());
        pager = activity.findViewById(R.id.slider_pub).findViewById(R.id.view_pager);
        adPage(pager, "Réservez votre parking").performClick();
        assertEquals("https://reservation.airport.example/singleclient/login.aspx?MODE=CONNECT",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // An ad without shop or link ("false") opens nothing.
        pager.setCurrentItem(2, false);
        adPage(pager, "Wi-Fi gratuit et illimité").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppDriver.content(activity) instanceof ShopCategoriesFragment);
    }

    @Test
    public void dealsByZoneOfBothTerminalsAndADealsDetail() {
        NiceAirportActivity activity = start();
        // Drawer entry 4 is the deals screen.
        drawer(activity, 4);
        assertTrue(AppDriver.waitUntil(() -> {
            layout(AppDriver.content(activity).getView());
            return AppDriver.screenText().contains("Chocolats");
        }));
        String aelia = AppDriver.screenText();
        assertTrue(aelia.contains("-20 % sur les parfums\nAelia Duty Free T1\nTerminal 1"));
        assertTrue(aelia.contains("Chocolats : -15 %\nAelia Duty Free T2\nTerminal 2"));
        // Tab 2 lists only the deals of that zone, two here.
        selectTab(activity, 2);
        assertEquals(2, ((ListView) view(activity, R.id.list)).getCount());
        assertTrue(AppDriver.screenText().contains("Accessoires de voyage -10 %\nLongchamp"));
        // The accessories' row, its picture still loading, is reused for the magazines deal: no picture comes.
        ListView deals = (ListView) view(activity, R.id.list);
        // Clearing the memory cache keeps the first row's image load pending, so the recycled row
        // can receive it late.
        ImageLoader.getInstance().clearMemoryCache();
        View row = deals.getAdapter().getView(1, null, deals);
        // The row built for position 1 is passed back as convertView for position 0, as a ListView
        // does when it scrolls.
        deals.getAdapter().getView(0, row, deals);
        assertTrue(AppDriver.waitUntil(() -> row.findViewById(R.id.loading_anim).getVisibility() == View.GONE));
        // The load started for the old deal must not land in the reused row, so its drawable holds
        // no bitmap.
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.deal_image)).getDrawable()).getBitmap());

        // The magazines deal has no picture: the detail hides the image.
        tap((ListView) view(activity, R.id.list), 0);
        assertTrue(AppDriver.content(activity) instanceof DealDetailFragment);
        assertEquals("Relay T1", activity.getTitle().toString());
        assertTrue(AppDriver.screenText().contains("2 magazines pour le prix d'un"));
        assertEquals(View.GONE, view(activity, R.id.article_image).getVisibility());
        assertTrue(shadowOf((WebView) view(activity, R.id.article_text)).getLastLoadDataWithBaseURL().data
                .contains("<b>Relay T1</b><br/>Terminal 1 - Porte 5</p>"));
    }

    @Test
    public void clubAirportPremierPageAndBrowserLinks() {
        NiceAirportActivity activity = start();
        // Drawer entry 5 is the club page; every string of cap_items must appear as a row.
        drawer(activity, 5);
        Fragment club = AppDriver.content(activity);
        layout(club.getView());
        String[] rows = activity.getResources().getStringArray(R.array.cap_items);
        for (String row : rows) {
            assertTrue(AppDriver.screenText().contains(row));
        }

        String lang = activity.getString(R.string.cap_pages_lang);
        tap((ListView) view(activity, R.id.list), 1);
        // Rows 1 and 2 open the browser, with the locale parameter taken from cap_pages_lang.
        assertEquals("https://booking.airport.example/singleclient/login.aspx?MODE=SUBSCRIBE&LG=" + lang,
                shadowOf(activity).getNextStartedActivity().getDataString());
        tap((ListView) view(activity, R.id.list), 2);
        assertEquals("https://booking.airport.example/singleclient/login.aspx?MODE=CONNECT&LG=" + lang,
                shadowOf(activity).getNextStartedActivity().getDataString());
        tap((ListView) view(activity, R.id.list), 0);
        // Row 0 stays inside the app as a web page fragment titled after the first row.
        assertTrue(AppDriver.content(activity) instanceof WebViewFragment);
        assertEquals(rows[0], activity.getTitle().toString());
    }

    @Test
    public void bookingSiteFromTheDrawerEachTime() {
        NiceAirportActivity activity = start();
        Fragment flights = AppDriver.content(activity);
        String booking = activity.getString(R.string.booking_url);
        // Drawer entry 9 starts a browser intent to the booking_url string.
        drawer(activity, 9);
        assertEquals(booking, shadowOf(activity).getNextStartedActivity().getDataString());
        // Unlike the screens, the entry opens the site again when chosen twice.
        drawer(activity, 9);
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, again.getAction());
        assertEquals(booking, again.getDataString());
        // The drawer tap must not replace the fragment that was on screen: it is still the same
        // instance.
        assertTrue(flights == AppDriver.content(activity));
    }

    @Test
    public void drawerAdWithoutLinkOpensNothing() {
        // The variant is reset in the finally block, so later tests get the default ad even if
        // this one fails.
        StandInServer.setVariant("951062", "nolink");
        try {
            NiceAirportActivity activity = start();
            assertTrue(AppDriver.waitUntil(() -> DataManagerSingleton.getInstance().getPubsDAO().getMenuPub() != null));
            // The ad without a link is loaded with an empty external URL; that empty value is the
            // case under test.
            assertEquals("", DataManagerSingleton.getInstance().getPubsDAO().getMenuPub().getExternalURL());
            activity.findViewById(R.id.menu_pub).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            StandInServer.setVariant("951062", null);
        }
    }

    // ------- steps -------

    /** Launches the app as the launcher does, leaving aside the tutorial of the first launch. */
    static NiceAirportActivity start() {
        // Launched with no intent, as from the launcher.
        NiceAirportActivity activity = AppDriver.launch(null);
        // The empty loop drains every activity started at launch so that later checks see only
        // intents started by the test.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the tutorial
        }
        return activity;
    }

    static View view(NiceAirportActivity activity, int id) {
        // Looks only inside the current content fragment's view; the drawer and other
        // activity-level views need activity.findViewById.
        return AppDriver.content(activity).getView().findViewById(id);
    }

    static String text(View view) {
        // A null view gives null; any view that is not a TextView throws ClassCastException.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Taps the drawer entry at the given position as the user would: swipes the paged list to its page first. */
    static void drawer(NiceAirportActivity activity, int position) {
        RecyclerView menu = activity.findViewById(R.id.menu_recycler_view);
        // Scrolls back by the current offset to reach the first page, so the paging loop starts
        // from a known place.
        menu.scrollBy(-menu.computeHorizontalScrollOffset(), 0);
        // At most four page-wide scrolls, stopping as soon as the entry's holder is bound; if it
        // is still unbound, tap falls back to scrolling to it.
        for (int page = 0; page < 4 && menu.findViewHolderForAdapterPosition(position) == null; page++) {
            menu.scrollBy(menu.getWidth(), 0);
            AppDriver.waitUntil(() -> true);
        }
        tap(menu, position);
    }

    /** Taps the item at an adapter position of a recycler view, laying it out first if needed. */
    static void tap(RecyclerView list, int position) {
        // Waits until the adapter has more than position items, for example at least four for
        // position 3.
        AppDriver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            // Scroll and layout are run twice before the holder is looked up again. If it is still
            // null, the click throws NullPointerException.
            list.scrollToPosition(position);
            layout(list);
            list.scrollToPosition(position);
            layout(list);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        holder.itemView.performClick();
        AppDriver.waitUntil(() -> true);
    }

    /** Taps the row at a position of a list view. */
    static void tap(ListView list, int position) {
        AppDriver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // The clicked view is a fresh row from getView, not the row on screen, so listeners must
        // rely on the position and id, not on the view's state.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        AppDriver.waitUntil(() -> true);
    }

    static void selectTab(NiceAirportActivity activity, int position) {
        ((ANCATabLayout) view(activity, R.id.tab_layout)).getTabAt(position).select();
        // The new tab's content is laid out at once, so the screen text read next includes it.
        layout(AppDriver.content(activity).getView());
    }

    static void layout(View view) {
        AppDriver.waitUntil(() -> true);
        // Fixed exact sizes of 1080 by 1920, whatever the screen reports, with a wait before and
        // after so queued work runs around the layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        AppDriver.waitUntil(() -> true);
    }

    private static View adPage(ViewPager pager, String name) {
        layout(pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages are recognised by their PubPagerAdapter.ViewHolder tag and matched on the ad's
            // exact name.
            if (page.getTag() instanceof PubPagerAdapter.ViewHolder
                    && ((PubPagerAdapter.ViewHolder) page.getTag()).getPub().getName().equals(name)) {
                return page;
            }
        }
        // An ad that is not an attached page fails the test here instead of returning null.
        throw new AssertionError("no ad page " + name);
    }
}
