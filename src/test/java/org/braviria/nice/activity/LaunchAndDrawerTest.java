/*
 * Exercises NiceAirportActivity's start and its navigation drawer against StandInServer. Some
 * tests launch with the network off, which keeps the loading dialog up. They then drive the
 * no-network retry or report web-service results straight to onWSCallCompleted. Others launch
 * fully through AppDriver and check the launch ad, the drawer's date, weather, ad and entries, and
 * the logo gesture. Expected values are read from JSON files under the standin.data directory, and
 * each wait pumps the main looper through AppDriver.waitUntil.
 */
package org.braviria.nice.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import org.braviria.nice.AppDriver;
import org.braviria.nice.R;
import org.braviria.nice.fragment.FlightListFragment;
import org.braviria.nice.fragment.NewsListFragment;
import org.braviria.nice.util.DateUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInServer;

/** J1 to J4: launch, launch ad, drawer and the push debug gesture, through NiceAirportActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndDrawerTest {

    private static JSONObject data(String file) throws Exception {
        // Reads a data file as UTF-8 from the directory named by the standin.data system property.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data"), file)), "UTF-8"));
    }

    private static void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connectivity shadow reports no connection through a null active network; the on case
        // reports a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Starts the activity with the network off: the loading screen stays and nothing is reported. */
    private static NiceAirportActivity launchOffline() {
        StandInServer.start();
        setNetwork(false);
        // Built directly, without AppDriver.launch, so neither the data reset nor the started
        // services run, and no wait for the loading dialog applies.
        NiceAirportActivity activity = Robolectric.buildActivity(NiceAirportActivity.class).setup().get();
        // One looper pass delivers what the launch has already posted.
        AppDriver.waitUntil(() -> true);
        return activity;
    }

    private static DialogFragment dialog(NiceAirportActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void retry(NiceAirportActivity activity) {
        ((AlertDialog) dialog(activity, "NoNetwork").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(() -> true);
    }

    @Test
    public void j1_launchWithoutNetworkThenRetryLoadsTheFlightList() {
        NiceAirportActivity activity = launchOffline();
        View loading = dialog(activity, "loadingDialog").getView();
        // The loading ring stays at 10 while nothing could load.
        assertEquals(10, (int) ((DonutProgress) loading.findViewById(R.id.loading_progress)).getProgress());
        assertFalse(((TextView) loading.findViewById(R.id.version_number)).getText().toString().isEmpty());
        DialogFragment noNetwork = dialog(activity, "NoNetwork");
        assertTrue(AppDriver.screenText().contains(activity.getString(R.string.no_data)));

        // Retrying while still offline only shows the dialog again.
        retry(activity);
        // A retry while offline replaces the dialog: another instance is found under the same tag,
        // and it is showing.
        assertTrue(dialog(activity, "NoNetwork") != noNetwork && dialog(activity, "NoNetwork").getDialog().isShowing());
        assertNotNull(dialog(activity, "loadingDialog"));

        setNetwork(true);
        retry(activity);
        assertTrue(AppDriver.waitUntil(() -> dialog(activity, "loadingDialog") == null));
        assertTrue(AppDriver.content(activity) instanceof FlightListFragment);
        // Once loading is done, the flight list is shown with the drawer open on the left.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void launchWaitsForFlightsPubsAndTutorialOnFirstLaunch() {
        NiceAirportActivity activity = launchOffline();
        // Reports web-service results by hand, with the tags the activity waits on; because the
        // launch is offline, no real call completes in between.
        activity.onWSCallCompleted(Boolean.TRUE, "fetchFlights");
        activity.onWSCallCompleted(Boolean.FALSE, "fetchTokenAndInit2");
        AppDriver.waitUntil(() -> true);
        // First launch: flights and pubs are not enough, the tutorial step is awaited too.
        assertNotNull(dialog(activity, "loadingDialog"));
        assertNull(AppDriver.content(activity));
        assertNull(dialog(activity, "pubDialog"));

        // This last report ends the wait: the loading dialog goes, the flight list shows and no
        // other activity is started.
        activity.onWSCallCompleted(Boolean.FALSE, "fetchTokenAndInit4");
        AppDriver.waitUntil(() -> true);
        assertNull(dialog(activity, "loadingDialog"));
        assertTrue(AppDriver.content(activity) instanceof FlightListFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void j2_fullScreenAdAtLaunchAndItsTap() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        // The expected link: the url_externe value of the first child node in ezp/680154.json.
        String link = data("ezp/680154.json").getJSONArray("childrenNodes").getJSONObject(0)
                .getJSONObject("fields").getJSONObject("url_externe").getString("value");
        DialogFragment pub = dialog(activity, "pubDialog");
        assertTrue(pub.getDialog().isShowing());
        // Drops activities started during launch, so only one started by the tap is read next.
        shadowOf(activity).clearNextStartedActivities();

        pub.getView().findViewById(R.id.pub_picture).performClick();
        AppDriver.waitUntil(() -> true);
        // A "false" link is stored empty: the tap only closes the ad.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if ("false".equals(link)) {
            assertNull(opened);
            assertNull(dialog(activity, "pubDialog"));
        } else {
            assertEquals(link, opened.getDataString());
        }
    }

    @Test
    public void j3_drawerShowsDateWeatherAdAndOpensEachEntry() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        View drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer date is DateUtils's format applied to a null date, upper-cased.
        assertEquals(DateUtils.getStringFromDate(null, activity.getString(R.string.menu_date_format)).toUpperCase(),
                ((TextView) drawer.findViewById(R.id.date)).getText().toString());
        // The weather row appears only after its data loads, so it is awaited.
        assertTrue(AppDriver.waitUntil(() -> drawer.findViewById(R.id.weather_view).getVisibility() == View.VISIBLE));
        // The temperature text is the tempj value followed by the temperature unit string.
        assertEquals(data("weather.json").getString("tempj") + activity.getString(R.string.temperature),
                ((TextView) drawer.findViewById(R.id.weather_temperature)).getText().toString());
        shadowOf(activity).clearNextStartedActivities();

        drawer.findViewById(R.id.menu_pub).performClick();
        // The drawer ad opens the url_externe of the first child node in ezp/951062.json.
        assertEquals(data("ezp/951062.json").getJSONArray("childrenNodes").getJSONObject(0).getJSONObject("fields")
                .getJSONObject("url_externe").getString("value"), shadowOf(activity).getNextStartedActivity().getDataString());
        drawer.findViewById(R.id.home_facebook_bt).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("facebook.com"));

        // The entry already shown (the flights) is left as it is.
        Fragment flights = AppDriver.content(activity);
        clickDrawerItem(activity, 0);
        assertSame(flights, AppDriver.content(activity));
        // Entry 9 opens the booking address in another activity; entry 6 replaces the content with
        // the news list.
        clickDrawerItem(activity, 9);
        assertEquals(activity.getString(R.string.booking_url), shadowOf(activity).getNextStartedActivity().getDataString());
        clickDrawerItem(activity, 6);
        assertTrue(AppDriver.content(activity) instanceof NewsListFragment);
    }

    private static void clickDrawerItem(NiceAirportActivity activity, int position) {
        RecyclerView menu = activity.findViewById(R.id.menu_recycler_view);
        // Pages through the menu (swipes) until the entry is shown.
        menu.scrollBy(-100 * menu.getWidth(), 0);
        // Then it scrolls one view width at a time, at most five times, until the entry's holder
        // is laid out.
        for (int page = 0; page < 5 && menu.findViewHolderForAdapterPosition(position) == null; page++) {
            menu.scrollBy(menu.getWidth(), 0);
        }
        menu.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppDriver.waitUntil(() -> true);
    }

    @Test
    public void j4_logoHeldFiveSecondsThenPressedRegistersPushDebug() {
        NiceAirportActivity activity = AppDriver.launch(null);
        View logo = activity.findViewById(R.id.drawer_logo);
        int toasts = ShadowToast.shownToastCount();
        // Held only one second: the next press does nothing.
        touch(logo, MotionEvent.ACTION_DOWN, 0);
        touch(logo, MotionEvent.ACTION_UP, 1000);
        touch(logo, MotionEvent.ACTION_DOWN, 1500);
        touch(logo, MotionEvent.ACTION_UP, 1600);
        AppDriver.waitUntil(() -> true);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Held from 10000 to 16000 ms, six seconds and so over five; the down event at 17000 ms is
        // the press that registers the push debug and shows its toast.
        touch(logo, MotionEvent.ACTION_DOWN, 10000);
        touch(logo, MotionEvent.ACTION_UP, 16000);
        touch(logo, MotionEvent.ACTION_DOWN, 17000);
        assertTrue(AppDriver.waitUntil(() -> "Activation du debug push!".equals(ShadowToast.getTextOfLatestToast())));
    }

    private static void touch(View view, int action, long time) {
        // Down time 0 and the given event time, at (1, 1) with no meta state; only the event times
        // differ between calls.
        MotionEvent event = MotionEvent.obtain(0, time, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, since obtain takes the event from a shared pool.
        event.recycle();
    }
}
