/*
 * Checks that view intents of the app's link scheme open the matching screen: as the launch
 * intent, as new intents to the running activity, and after the activity has gone to the
 * background. It also checks, through the package manager, which links the manifest routes to
 * NiceAirportActivity. The open helper delivers each link through onNewIntent and returns the
 * content fragment once no transaction is pending.
 */
package org.braviria.nice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.braviria.nice.AppDriver;
import org.braviria.nice.R;
import org.braviria.nice.fragment.DealListFragment;
import org.braviria.nice.fragment.NewsListFragment;
import org.braviria.nice.fragment.ShopCategoriesFragment;
import org.braviria.nice.fragment.WebViewFragment;
import org.braviria.nice.view.ANCATabLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J31: links of the niceairport scheme open their screen, at launch and when the app is already open. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    @Test
    public void eachLinkOpensItsScreen() {
        NiceAirportActivity activity = AppDriver.launch(view("news"));
        assertTrue(AppDriver.content(activity) instanceof NewsListFragment);

        assertTrue(open(activity, "deals") instanceof DealListFragment);
        WebView booking = (WebView) open(activity, "parking/book").getView();
        assertTrue(shadowOf(booking).getLastLoadedUrl().startsWith("https://parking-booking.example/booking/cpbookingsearch.aspx?"));
        // The plain shops link selects the first tab, and the t2 path selects the second.
        assertEquals(0, tab(open(activity, "shops")));
        assertEquals(1, tab(open(activity, "shops/t2")));

        // a host the app does not know: the screen stays
        Fragment shops = AppDriver.content(activity);
        assertSame(shops, open(activity, "flights"));

        // the manifest sends these links (and no other) to the app
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String link : new String[] {"news", "deals", "parking/book", "shops", "shops/t2"}) {
            ResolveInfo target = pm.resolveActivity(view(link), 0);
            // The link is the assertion message, so a failure names it; a link that nothing
            // resolves compares null with the class name.
            assertEquals(link, NiceAirportActivity.class.getName(), target == null ? null : target.activityInfo.name);
        }
        assertNull(pm.resolveActivity(view("flights"), 0));

        // a link reaching the app in the background, its state saved
        AppDriver.toBackground(activity);
        // Opened after the state is saved, when a plain fragment commit throws, so this checks
        // that the link still reaches its screen.
        assertTrue(open(activity, "deals") instanceof DealListFragment);
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("niceairport://" + link));
    }

    /** Delivers the link to the open activity (launchMode singleTop) and returns the content then shown. */
    private static Fragment open(NiceAirportActivity activity, String link) {
        activity.onNewIntent(view(link));
        // executePendingTransactions returns true while it still finds transactions to run, so the
        // loop idles the looper until a pass finds none.
        AppDriver.waitUntil(() -> !activity.getSupportFragmentManager().executePendingTransactions());
        return AppDriver.content(activity);
    }

    private static int tab(Fragment shops) {
        assertTrue(shops instanceof ShopCategoriesFragment);
        return ((ANCATabLayout) shops.getView().findViewById(R.id.tab_layout)).getSelectedTabPosition();
    }
}
