/*
 * Checks the flight screens against flights.json and weather.json, read from the directory in the
 * standin.data property so each expectation follows the served data. expectedIds derives which
 * flights the list should show for a way and a day offset; shownIds and rowOf read the list's
 * adapter, and the tests compare the two after launching the app with AppDriver. They cover
 * today's list with search, scroll position and refresh; a later day picked in the calendar
 * dialog; a news screen pushed over the details and over a date's list; and the details' fields,
 * company dialog, share and call. DeviceFilter is applied to one test so that filtering finishes
 * on another thread.
 */
package org.braviria.nice.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.braviria.nice.AppDriver;
import org.braviria.nice.R;
import org.braviria.nice.activity.NiceAirportActivity;
import org.braviria.nice.data.Flight;
import org.braviria.nice.util.DateUtils;
import org.braviria.nice.view.ANCATabLayout;
import org.braviria.nice.view.calendar.ANCACalendarView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** J5 to J7: today's flights, a later date from the calendar, a flight's details. */
@RunWith(RobolectricTestRunner.class)
public class FlightsJobsTest {

    /**
     * Reads the way's array fresh from disk on each call; standin.data must be set, since its
     * value is passed to Paths.get with no default.
     */
    static JSONArray flights(String way) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data"), "flights.json")), "UTF-8"))
                .getJSONArray(way);
    }

    /** Ids of flights.json's flights of that way running on the day at that offset (days default -1, 0, 1). */
    static Set<String> expectedIds(String way, int offset) throws Exception {
        // A TreeSet keeps the ids sorted, so a failed assertEquals prints both sets in the same
        // order.
        Set<String> ids = new TreeSet<>();
        JSONArray all = flights(way);
        for (int i = 0; i < all.length(); i++) {
            // Flights without a days array run on yesterday, today and tomorrow; with one, the
            // offset must appear as a whole element.
            JSONArray days = all.getJSONObject(i).optJSONArray("days");
            // Example: days [0,1] matches offset 1 through ",1]" and offset 0 through "[0,", but
            // not -1; the bracket or comma on both sides keeps 1 from matching inside 11 or -1.
            if (days == null ? Math.abs(offset) <= 1 : days.toString().matches(".*[\\[,]" + offset + "[,\\]].*")) {
                ids.add(all.getJSONObject(i).getString("id"));
            }
        }
        return ids;
    }

    static Set<String> shownIds(ListView list, String dateIso) {
        Set<String> ids = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Header rows are not Flight and are skipped; a null dateIso accepts flights of every
            // date, as the search checks need.
            if (item instanceof Flight && (dateIso == null || dateIso.equals(((Flight) item).getDatevolIso()))) {
                ids.add(((Flight) item).getIDVol());
            }
        }
        return ids;
    }

    static int rowOf(ListView list, String id, String dateIso) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Flight && ((Flight) item).getIDVol().equals(id) && ((Flight) item).getDatevolIso().equals(dateIso)) {
                return i;
            }
        }
        // Throws so a missing flight fails with its id instead of clicking a wrong row.
        throw new AssertionError(id + " not listed");
    }

    static boolean spinning(View refreshButton) {
        // The button counts as spinning while its private mRotation field is set, read here by
        // reflection.
        return ReflectionHelpers.getField(refreshButton, "mRotation") != null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void j5_todaysArrivalsAndDeparturesSearchRefreshAndScroll() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        FlightListFragment fragment = (FlightListFragment) AppDriver.content(activity);
        View root = fragment.getView();
        ListView list = root.findViewById(R.id.list);
        // The date string is in the form getDatevolIso returns, here for today plus 0 days.
        String today = DateUtils.getDateString(0);
        assertEquals(activity.getString(R.string.flights), text(activity.getWindow().getDecorView(), R.id.action_bar_title));
        assertEquals(expectedIds("arrivals", 0), shownIds(list, today));
        // Today's arrivals list also holds yesterday's flights, each under its own date.
        assertEquals(expectedIds("arrivals", -1), shownIds(list, DateUtils.getDateString(-1)));

        ((ANCATabLayout) root.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // A condition already met, so the call just lets the tab change's pending work run.
        AppDriver.waitUntil(() -> true);
        // The departures tab also holds tomorrow's flights.
        assertEquals(expectedIds("departures", 1), shownIds(list, DateUtils.getDateString(1)));
        int now = fragment.findCurrentTimeIndex();
        // The list scrolls to the current time's row unless fewer than a screenful of rows follow
        // it: with 20 rows, 8 visible and now at 15, the first visible position is min(15, 12) =
        // 12.
        assertEquals(Math.min(now, list.getCount() - list.getChildCount()), list.getFirstVisiblePosition());

        // Searching for the second departure's id leaves only that flight; an id no flight has
        // leaves no flight rows.
        String id = flights("departures").getJSONObject(1).getString("id");
        EditText search = root.findViewById(R.id.search_edit);
        search.setText(id);
        assertTrue(AppDriver.waitUntil(() -> shownIds(list, null).equals(new TreeSet<>(Set.of(id)))));
        search.setText("ZZ9999");
        assertTrue(AppDriver.waitUntil(() -> shownIds(list, null).isEmpty()));

        View refresh = root.findViewById(R.id.refresh_bt);
        refresh.performClick();
        // The click starts the spin at once, and it stops when the reload ends.
        assertTrue(spinning(refresh));
        assertTrue(AppDriver.waitUntil(() -> !spinning(refresh)));
        // The search is applied again to the new data.
        assertTrue(shownIds(list, null).isEmpty());
    }

    /** The device's Filter: it filters on its own thread and posts the result to the main thread (Robolectric's does both at once). */
    @Implements(Filter.class)
    public static class DeviceFilter {
        /**
         * The Filter being shadowed, needed to run its own method.
         */
        @RealObject
        private Filter real;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // Runs the framework's Filter.filter directly, skipping Robolectric's version, so
            // filtering uses a worker thread and posts its result to the main looper.
            reflector(FilterReflector.class, real).filter(constraint, listener);
        }

        @ForType(Filter.class)
        interface FilterReflector {
            @Direct
            void filter(CharSequence constraint, Filter.FilterListener listener);
        }
    }

    @Test
    @Config(shadows = DeviceFilter.class)
    public void j5_quickTypingShowsEachSearchResultWithItsOwnSections() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        View root = AppDriver.content(activity).getView();
        ListView list = root.findViewById(R.id.list);
        EditText search = root.findViewById(R.id.search_edit);
        // "LH" then, at once, "L": the second search runs before the first result is shown.
        search.setText("LH");
        // The sleeps let the worker finish each search while its result waits on the main looper,
        // so both results end up queued.
        Thread.sleep(500);
        search.setText("L");
        Thread.sleep(500);
        // After each step of the main thread, where a layout may come, every row is a header or a flight.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                assertNotNull(list.getAdapter().getItem(i));
        }
        // Once the queue drains, the result for "L" is kept, and in this data it holds every
        // arrival of today.
        assertEquals(expectedIds("arrivals", 0), shownIds(list, DateUtils.getDateString(0)));
    }

    @Test
    public void j6_laterDateFromTheCalendarWithItsOwnListAndRefresh() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        FlightListFragment todayList = (FlightListFragment) AppDriver.content(activity);
        todayList.getView().findViewById(R.id.calendar_button).performClick();
        // The dialog is added by a fragment transaction, so the pending work runs before
        // calendar() looks it up by tag.
        AppDriver.waitUntil(() -> true);
        // Confirming before picking a day only closes the calendar.
        calendar(activity).getView().findViewById(R.id.confirm_button).performClick();
        AppDriver.waitUntil(() -> true);
        // After confirming with no day picked the tag finds nothing, and the same list instance is
        // still the content.
        assertNull(calendar(activity));
        assertSame(todayList, AppDriver.content(activity));

        todayList.getView().findViewById(R.id.calendar_button).performClick();
        AppDriver.waitUntil(() -> true);
        Calendar day = Calendar.getInstance();
        int month = day.get(Calendar.MONTH);
        day.add(Calendar.DAY_OF_MONTH, 3);
        ANCACalendarView calendarView = calendar(activity).getView().findViewById(R.id.calendar);
        // Page 0 is the current month and page 1 the next, chosen for when three days ahead
        // crosses into the next month, as from the 30th of a 31-day month.
        Object monthView = calendarView.getAdapter().instantiateItem(calendarView, day.get(Calendar.MONTH) == month ? 0 : 1);
        // selectDay is called by reflection with the day of the month.
        ReflectionHelpers.callInstanceMethod(monthView, "selectDay", ClassParameter.from(int.class, day.get(Calendar.DAY_OF_MONTH)));
        calendar(activity).getView().findViewById(R.id.confirm_button).performClick();
        AppDriver.waitUntil(() -> true);

        FlightListFragment later = (FlightListFragment) AppDriver.content(activity);
        View root = later.getView();
        // The dated list loads its own flights; the loading view going away means they arrived.
        assertTrue(AppDriver.waitUntil(() -> root.findViewById(R.id.loading).getVisibility() == View.GONE));
        // A dated list hides the calendar button and titles the bar with its date in
        // calendar_date_format.
        assertEquals(View.GONE, root.findViewById(R.id.calendar_button).getVisibility());
        assertEquals(DateUtils.getStringFromDate(day.getTime(), activity.getString(R.string.calendar_date_format)),
                text(activity.getWindow().getDecorView(), R.id.action_bar_title));
        String dateIso = DateUtils.getStringFromDate(day.getTime(), "yyyyMMdd");
        // The later date is expected to list the ids offset 0 gives, under that date's yyyyMMdd.
        assertEquals(expectedIds("arrivals", 0), shownIds(root.findViewById(R.id.list), dateIso));

        View refresh = root.findViewById(R.id.refresh_bt);
        refresh.performClick();
        assertTrue(spinning(refresh));
        assertTrue(AppDriver.waitUntil(() -> !spinning(refresh)));
    }

    /** A news message's screen over the details and over a date's list: back, they show as they should. */
    @Test
    public void j6j7_screensCoveredByANewsMessage() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        FragmentManager fm = activity.getSupportFragmentManager();
        // An intent with Notif and a NewsNID, passed to onNewIntent, pushes the news screen over
        // whatever is shown.
        Intent news = new Intent().putExtra("Notif", true).putExtra("NewsNID", 1561);
        String today = DateUtils.getDateString(0);
        // The departure at index 2 of flights.json, opened from today's departures tab.
        JSONObject lastCall = flights("departures").getJSONObject(2);
        FlightListFragment todayList = (FlightListFragment) AppDriver.content(activity);
        ((ANCATabLayout) todayList.getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        ListView list = todayList.getView().findViewById(R.id.list);
        list.performItemClick(null, rowOf(list, lastCall.getString("id"), today), 0);
        AppDriver.waitUntil(() -> true);
        FlightDetailFragment detail = (FlightDetailFragment) AppDriver.content(activity);
        assertTrue(AppDriver.waitUntil(() -> detail.getView().findViewById(R.id.loading).getVisibility() == View.GONE));

        // The last-call status stops flipping with its view.
        TextView status = detail.getView().findViewById(R.id.flight_status);
        activity.onNewIntent(news);
        fm.executePendingTransactions();
        // The status view's tag is read before and after nine seconds of looper time under the
        // news screen; the same object means it was not replaced while the details were covered.
        Object flip = status.getTag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertSame(flip, status.getTag());
        // Two pops remove the news screen and the details, back to today's list.
        fm.popBackStackImmediate();
        fm.popBackStackImmediate();

        // A date's flights arrive under the news.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        ((FlightListFragment) AppDriver.content(activity)).onCalendarDayValidated(day);
        // The dated list is shown, and the news is pushed over it before its flights have loaded.
        fm.executePendingTransactions();
        activity.onNewIntent(news);
        fm.executePendingTransactions();
        // The dated list's fetch completes while the news still covers it.
        AppDriver.finishQueuedTasks();
        fm.popBackStackImmediate();
        View root = AppDriver.content(activity).getView();
        // Back on the dated list, loading is hidden and its flights are shown, although they
        // arrived while it was covered.
        assertEquals(View.GONE, root.findViewById(R.id.loading).getVisibility());
        assertEquals(expectedIds("arrivals", 0), shownIds(root.findViewById(R.id.list), DateUtils.getStringFromDate(day.getTime(), "yyyyMMdd")));
    }

    private static DialogFragment calendar(NiceAirportActivity activity) {
        // null when the dialog is not shown or has been dismissed.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calendarDialog");
    }

    @Test
    public void j7_flightDetailsWeatherAirlineShareAndCall() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        String today = DateUtils.getDateString(0);
        // The arrival at index 1 of flights.json; its status, times, terminal and gate are
        // compared with the details screen.
        JSONObject data = flights("arrivals").getJSONObject(1);
        ListView list = AppDriver.content(activity).getView().findViewById(R.id.list);
        list.performItemClick(null, rowOf(list, data.getString("id"), today), 0);
        AppDriver.waitUntil(() -> true);
        FlightDetailFragment detail = (FlightDetailFragment) AppDriver.content(activity);
        View root = detail.getView();
        assertTrue(AppDriver.waitUntil(() -> root.findViewById(R.id.loading).getVisibility() == View.GONE));

        // The status is shown upper-cased in the default locale.
        assertEquals(data.getString("status").toUpperCase(Locale.getDefault()), text(root, R.id.flight_status));
        assertEquals(data.getString("otherTime"), text(root, R.id.flight_from_time));
        assertEquals(data.getString("time"), text(root, R.id.flight_to_time));
        assertEquals(data.getString("terminal"), text(root, R.id.flight_terminal));
        assertEquals(data.getString("gate"), text(root, R.id.flight_info_middle_label));
        JSONObject weather = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data"), "weather.json")), "UTF-8"));
        // The temperature is tempj from weather.json followed by the temperature string.
        assertEquals(weather.getString("tempj") + activity.getString(R.string.temperature), text(root, R.id.weather_temperature));

        root.findViewById(R.id.flight_company).performClick();
        AppDriver.waitUntil(() -> true);
        // The company dialog is found by its tag once the click's transaction has run.
        DialogFragment company = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("companyDialog");
        assertEquals(data.getString("airline"), text(company.getView(), R.id.company_name));
        company.dismiss();
        // Clears the activities started so far, so the share check reads only what the share
        // button starts.
        shadowOf(activity).clearNextStartedActivities();

        root.findViewById(R.id.share_bt).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT carries share_flight_template filled with
        // the flight id and today's date string.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_flight_template, data.getString("id"), today), shared.getStringExtra(Intent.EXTRA_TEXT));
        // This airline has no phone number: the call button does nothing.
        root.findViewById(R.id.company_contact_bt).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back on the list, the second departure, which has a phone number, is opened from the
        // departures tab.
        activity.getSupportFragmentManager().popBackStackImmediate();
        JSONObject departure = flights("departures").getJSONObject(1);
        View listRoot = AppDriver.content(activity).getView();
        ((ANCATabLayout) listRoot.findViewById(R.id.tab_layout)).getTabAt(1).select();
        ListView departures = listRoot.findViewById(R.id.list);
        departures.performItemClick(null, rowOf(departures, departure.getString("id"), today), 0);
        AppDriver.waitUntil(() -> true);
        FlightDetailFragment departureDetail = (FlightDetailFragment) AppDriver.content(activity);
        View departureRoot = departureDetail.getView();
        // The list reloads its flights on Back, and a reload that lands after the details swaps in
        // the list's instance and fetches its details again: wait for the flight shown to have them.
        assertTrue(AppDriver.waitUntil(() -> departureRoot.findViewById(R.id.loading).getVisibility() == View.GONE
                && departureDetail.getFlight().getDetailsFetchStamp() != 0));
        // Spaces are removed from the data's phone number to form the tel: URI.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + departure.getString("phone").replace(" ", "")));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        // Registers an activity for this exact dial intent, so a lookup for it in the package
        // manager finds one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        departureRoot.findViewById(R.id.company_contact_bt).performClick();
        // The started activity carries the same tel: URI as the intent built here.
        assertEquals(dial.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
