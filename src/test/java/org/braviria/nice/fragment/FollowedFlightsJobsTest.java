/*
 * Drives NiceAirportActivity under Robolectric to check following and unfollowing flights, the
 * followed-flights dialog with its two badges, and the passenger process strip shown for a
 * followed flight. The static helpers reach the flight DAO through DataManagerSingleton and the
 * FollowedFlightsManager through the application, follow tomorrow's departures, open a flight's
 * detail from today's list, and read the followed-flights SharedPreferences. Each test launches
 * its own activity, then alternates UI actions with AppDriver.waitUntil before asserting. Every
 * follow is checked on both the DAO's followed list and the preferences, whose values take the
 * form id_date_WAY.
 */
package org.braviria.nice.fragment;

import static org.braviria.nice.fragment.FlightsJobsTest.rowOf;
import static org.braviria.nice.fragment.FlightsJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.braviria.nice.AppDriver;
import org.braviria.nice.R;
import org.braviria.nice.activity.NiceAirportActivity;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Flight;
import org.braviria.nice.data.dao.FlightDAO;
import org.braviria.nice.fragment.locuslabs.LocusLabsMapFragment;
import org.braviria.nice.manager.FollowedFlightsManager;
import org.braviria.nice.util.DateUtils;
import org.braviria.nice.view.ANCATabLayout;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

/** J8 to J10: following flights, the followed flights dialog, the passenger process. */
@RunWith(RobolectricTestRunner.class)
public class FollowedFlightsJobsTest {

    /**
     * Both are computed once, when the class loads, from a day offset (0 and 1). DAO lookups, list
     * rows and preference values all embed these strings, so they must be in the same form
     * DateUtils gives the app.
     */
    private static final String TODAY = DateUtils.getDateString(0);
    private static final String TOMORROW = DateUtils.getDateString(1);

    private static FlightDAO dao() {
        return DataManagerSingleton.getInstance().getFlightDAO();
    }

    private static FollowedFlightsManager manager(NiceAirportActivity activity) {
        return ((NiceAirportApplication) activity.getApplication()).getFollowedFlightsManager();
    }

    /**
     * The expected count is taken before any follow is sent: the current followed count plus the
     * number of ids. Following "AF7701" and "BA343" from nothing therefore waits for exactly 2.
     * The follows are fired without waiting on their callbacks, and the single assertion fails if
     * the count never reaches that number.
     */
    private static void followTomorrow(NiceAirportActivity activity, String... departureIds) {
        int expected = dao().getFollowedFlights().size() + departureIds.length;
        for (String id : departureIds) {
            manager(activity).followFlight(dao().findFlightWithId(id, TOMORROW, Flight.Way.DEPARTURE), activity, success -> { });
        }
        assertTrue(AppDriver.waitUntil(() -> dao().getFollowedFlights().size() == expected));
    }

    /**
     * Selects the tab, clicks the row whose id and date match TODAY, and returns only once the
     * detail's loading view is GONE, so that its toggle and child fragments can be used. The cast
     * throws if the click did not put a FlightDetailFragment on screen.
     */
    private static FlightDetailFragment openToday(NiceAirportActivity activity, int tab, String id) {
        View listRoot = AppDriver.content(activity).getView();
        ((ANCATabLayout) listRoot.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // The condition here is already true. The call is used only as a step between the tab
        // change and the row lookup.
        AppDriver.waitUntil(() -> true);
        ListView list = listRoot.findViewById(R.id.list);
        list.performItemClick(null, rowOf(list, id, TODAY), 0);
        AppDriver.waitUntil(() -> true);
        FlightDetailFragment detail = (FlightDetailFragment) AppDriver.content(activity);
        AppDriver.waitUntil(() -> detail.getView().findViewById(R.id.loading).getVisibility() == View.GONE);
        return detail;
    }

    /**
     * Copies every value in the followed-flights preferences into a list, whatever its key. The
     * unchecked cast assumes that all the values are strings.
     */
    private static List<String> prefsValues(NiceAirportActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(NiceAirportActivity.PREFS_FOLLOWED_FLIGHTS, Context.MODE_PRIVATE);
        return new java.util.ArrayList<>((java.util.Collection<String>) prefs.getAll().values());
    }

    /**
     * Four follows fill the limit, so following today's second arrival is refused with
     * flight_reg_limit and the toggle flips back. Once one follow is dropped, the same toggle
     * succeeds: it writes an ARRIVAL entry, shows the confirmation and adds the
     * PassengerProcessFragment. Unchecking it removes that entry again.
     */
    @Test
    public void j8_followAndUnfollowWithinTheLimitOfFour() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        followTomorrow(activity, "AF7701", "U24071", "BA343", "LH1063");
        String id = FlightsJobsTest.flights("arrivals").getJSONObject(1).getString("id");
        FlightDetailFragment detail = openToday(activity, 0, id);
        CompoundButton follow = detail.getView().findViewById(R.id.flight_follow_toggle);

        // A fifth flight is refused.
        follow.setChecked(true);
        AppDriver.waitUntil(() -> true);
        assertTrue(AppDriver.screenText().contains(activity.getString(R.string.flight_reg_limit)));
        assertFalse(follow.isChecked());
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("infoDialog")).dismiss();

        // Dropping LH1063 frees a slot. The wait for a count of 3 must pass before the toggle is
        // set again, or the limit would still refuse it.
        Flight lh = dao().findFlightWithId("LH1063", TOMORROW, Flight.Way.DEPARTURE);
        manager(activity).unregisterFromFlight(lh, activity, success -> { });
        assertTrue(AppDriver.waitUntil(() -> dao().getFollowedFlights().size() == 3));
        follow.setChecked(true);
        assertTrue(AppDriver.waitUntil(() -> dao().getFollowedFlights().contains(detail.getFlight())));
        // For a follow made from today's arrivals, the stored value is the flight id, TODAY and
        // "ARRIVAL" joined with underscores.
        assertTrue(prefsValues(activity).contains(id + "_" + TODAY + "_ARRIVAL"));
        assertTrue(AppDriver.screenText().contains(activity.getString(R.string.flight_register_confirm)));
        assertTrue(detail.getChildFragmentManager().findFragmentById(R.id.passenger_process_frame) instanceof PassengerProcessFragment);

        follow.setChecked(false);
        assertTrue(AppDriver.waitUntil(() -> !dao().getFollowedFlights().contains(detail.getFlight())));
        assertFalse(prefsValues(activity).contains(id + "_" + TODAY + "_ARRIVAL"));
        // The three values left are the departures still followed for tomorrow: AF7701, U24071 and
        // BA343.
        assertEquals(3, prefsValues(activity).size());
    }

    /**
     * The drawer badge stays hidden while nothing is followed, and then shows the count. The
     * toolbar badge shows the same count. The dialog lists the flights, and deleting a row updates
     * the list, the preferences and the badge. Picking a row over an open detail reuses that
     * detail, while picking it from the list screen opens a new one.
     */
    @Test
    public void j9_followedFlightsBadgeAndDialogListOpenAndDelete() {
        NiceAirportActivity activity = AppDriver.launch(null);
        View badge = ((MenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_menu)).getFollowedFlightsView();
        assertEquals(View.GONE, badge.getVisibility());
        // With nothing followed the dialog closes at once.
        badge.findViewById(R.id.button).performClick();
        AppDriver.waitUntil(() -> true);
        DialogFragment empty = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("followedDialog");
        // The check passes in three cases: no fragment was ever added under that tag, it has no
        // dialog, or its dialog is not showing.
        assertTrue(empty == null || empty.getDialog() == null || !empty.getDialog().isShowing());

        followTomorrow(activity, "AF7701", "BA343");
        assertEquals("2", text(badge, R.id.text));
        // The toolbar's badge too, though the flights arrived before the toolbar's menu.
        View toolbarBadge = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.followed_flights).getActionView();
        assertEquals("2", text(toolbarBadge, R.id.text));
        DialogFragment dialog = openFollowed(activity, toolbarBadge);
        ListView list = dialog.getView().findViewById(R.id.list);
        // The rows' white texts on a dark list.
        assertEquals(activity.getColor(R.color.anca_blue), ((ColorDrawable) list.getBackground()).getColor());
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 must hold AF7701, because the delete below goes through child 0 and then expects
        // only BA343 to remain.
        assertEquals("AF7701", ((Flight) list.getAdapter().getItem(0)).getIDVol());

        list.getChildAt(0).findViewById(R.id.delete_view).performClick();
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter().getCount() == 1));
        // The preferences must now hold exactly one value, the BA343 departure for tomorrow.
        assertEquals(List.of("BA343_" + TOMORROW + "_DEPARTURE"), prefsValues(activity));
        assertEquals("1", text(badge, R.id.text));

        // Over another flight's details, not yet fetched, the row takes that screen with its follow state.
        dialog.dismiss();
        FlightDetailFragment detail = openToday(activity, 1, "AF7701");
        ((ListView) openFollowed(activity, badge).getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        AppDriver.waitUntil(() -> true);
        // The very same detail instance stays on screen, and only its flight changes to BA343. The
        // toggle is checked and the passenger process is present because BA343 is followed.
        assertSame(detail, AppDriver.content(activity));
        assertEquals("BA343", detail.getFlight().getIDVol());
        assertTrue(((CompoundButton) detail.getView().findViewById(R.id.flight_follow_toggle)).isChecked());
        assertTrue(detail.getChildFragmentManager().findFragmentById(R.id.passenger_process_frame) instanceof PassengerProcessFragment);

        // Once the detail is popped, the row is picked from the list screen, so a new detail must
        // come up on BA343.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ((ListView) openFollowed(activity, badge).getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        AppDriver.waitUntil(() -> true);
        assertEquals("BA343", ((FlightDetailFragment) AppDriver.content(activity)).getFlight().getIDVol());
    }

    /**
     * Clicks the badge's button and returns the fragment tagged "followedDialog", or null if none
     * was added.
     */
    private static DialogFragment openFollowed(NiceAirportActivity activity, View badge) {
        badge.findViewById(R.id.button).performClick();
        AppDriver.waitUntil(() -> true);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("followedDialog");
    }

    /**
     * Follows today's third arrival, waits for its passenger process and dismisses the
     * confirmation dialog. The private mMessages list is then read by reflection, so the strip's
     * adapter can be compared with the steps the fragment built.
     */
    @Test
    public void j10_passengerProcessStepsAndTheirLinks() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        JSONObject data = FlightsJobsTest.flights("arrivals").getJSONObject(2);
        FlightDetailFragment detail = openToday(activity, 0, data.getString("id"));
        ((CompoundButton) detail.getView().findViewById(R.id.flight_follow_toggle)).setChecked(true);
        assertTrue(AppDriver.waitUntil(() -> detail.getChildFragmentManager().findFragmentById(R.id.passenger_process_frame) != null));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("infoDialog")).dismiss();
        AppDriver.waitUntil(() -> true);

        PassengerProcessFragment process = (PassengerProcessFragment) detail.getChildFragmentManager().findFragmentById(R.id.passenger_process_frame);
        List<PassengerProcessFragment.PassengerMessage> steps = ReflectionHelpers.getField(process, "mMessages");
        RecyclerView strip = process.getView().findViewById(R.id.pp_recycler_view);
        assertEquals(steps.size(), strip.getAdapter().getItemCount());
        // Swiped past the last step: the strip reports the distance it moved.
        strip.scrollBy(-10000, 0);
        // A one-element array is used because the anonymous listener can only capture effectively
        // final locals.
        int[] reported = {0};
        strip.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                reported[0] += dx;
            }
        });
        strip.scrollBy(10000, 0);
        assertTrue(reported[0] > 0);
        assertEquals(strip.computeHorizontalScrollOffset(), reported[0]);
        // The first step (planned landing) links nowhere.
        process.onSelectedIndexChanged(0);
        process.getView().findViewById(R.id.message).performClick();
        AppDriver.waitUntil(() -> true);
        // The same detail is still the content, so the first step's click opened nothing.
        assertSame(detail, AppDriver.content(activity));

        // Two belts ("4.5"): the text names both, the map looks for the first.
        assertEquals("4.5", data.getString("belt"));
        // Picks the step whose query is "baggage:4", whatever its info. Clicking it opens the
        // LocusLabsMapFragment, and that map must then show "Baggage belt 4".
        clickStep(process, steps, "baggage:4", null);
        assertTrue(AppDriver.content(activity) instanceof LocusLabsMapFragment);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText().contains("Baggage belt 4")));
        activity.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.waitUntil(() -> true);
        // The process fragment and its steps are looked up again after the pop, rather than
        // reusing the references held from before it.
        process = (PassengerProcessFragment) detail.getChildFragmentManager().findFragmentById(R.id.passenger_process_frame);
        // A null query matches only a step whose query is also null, and the info must be "maps".
        // That step leads to the AccessFragment.
        clickStep(process, ReflectionHelpers.getField(process, "mMessages"), null, "maps");
        assertTrue(AppDriver.content(activity) instanceof AccessFragment);
    }

    @Test
    public void j10_landedFlightStepAndAFollowRefusedOnceLeft() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        // Yesterday's landed flight, followed before it landed, with its luggage delivered.
        String yesterday = DateUtils.getDateString(-1);
        JSONObject landed = FlightsJobsTest.flights("arrivals").getJSONObject(0);
        // The flight is followed with yesterday's date and the ARRIVAL way. rowOf can find its row
        // in the list only because it uses that same date.
        manager(activity).followFlight(dao().findFlightWithId(landed.getString("id"), yesterday, Flight.Way.ARRIVAL), activity, success -> { });
        assertTrue(AppDriver.waitUntil(() -> dao().getFollowedFlights().size() == 1));
        ListView list = AppDriver.content(activity).getView().findViewById(R.id.list);
        list.performItemClick(null, rowOf(list, landed.getString("id"), yesterday), 0);
        AppDriver.waitUntil(() -> true);
        FlightDetailFragment detail = (FlightDetailFragment) AppDriver.content(activity);
        // Both conditions must hold together, because the passenger process may be added after
        // loading ends.
        assertTrue(AppDriver.waitUntil(() -> detail.getView().findViewById(R.id.loading).getVisibility() == View.GONE
                && detail.getChildFragmentManager().findFragmentById(R.id.passenger_process_frame) != null));
        PassengerProcessFragment process = (PassengerProcessFragment) detail.getChildFragmentManager().findFragmentById(R.id.passenger_process_frame);
        List<PassengerProcessFragment.PassengerMessage> steps = ReflectionHelpers.getField(process, "mMessages");
        // Landed over half an hour ago: the passenger's arrival is the step shown.
        assertEquals("maps", steps.get(ReflectionHelpers.getField(process, "mDefaultMessageIndex")).getInfo());

        activity.getSupportFragmentManager().popBackStackImmediate();
        FlightDetailFragment other = openToday(activity, 0, FlightsJobsTest.flights("arrivals").getJSONObject(1).getString("id"));
        // The server's refusal comes once the screen has gone (its exit animation over).
        StandInServer.stop();
        // Stopping the server makes the follow request fail. The latch holds back queued work
        // while the toggle is set, the dialog is dismissed and the detail is popped. The looper
        // then runs one second so the exit animation finishes. Only after that is the latch
        // released and the queue drained.
        CountDownLatch gate = AppDriver.holdQueuedTasks();
        ((CompoundButton) other.getView().findViewById(R.id.flight_follow_toggle)).setChecked(true);
        activity.getSupportFragmentManager().executePendingTransactions();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("infoDialog")).dismiss();
        activity.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        gate.countDown();
        AppDriver.finishQueuedTasks();
        // The server is restarted before the assertion, so it is running again even if the
        // assertion fails. This class has no @After method that would restart it.
        StandInServer.start();
        // Only the landed flight is still followed: the refused follow left no entry.
        assertEquals(1, dao().getFollowedFlights().size());
    }

    /**
     * Selects the first step whose query equals the given one (null matches only null) and whose
     * info matches when info is given, then clicks its message view. When no step matches, it
     * throws an AssertionError naming both values rather than returning quietly.
     */
    private static void clickStep(PassengerProcessFragment process, List<PassengerProcessFragment.PassengerMessage> steps, String query, String info) {
        for (int i = 0; i < steps.size(); i++) {
            if (java.util.Objects.equals(query, steps.get(i).getQuery()) && (info == null || info.equals(steps.get(i).getInfo()))) {
                process.onSelectedIndexChanged(i);
                process.getView().findViewById(R.id.message).performClick();
                AppDriver.waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no step " + query + " " + info);
    }
}
