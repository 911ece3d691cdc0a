/*
 * Fetches the flight board from StandInServer before every test and checks what FlightDAO builds
 * from it: day maps for yesterday, today and tomorrow, lookups by id, date and way, parsed fields
 * and Flight ordering. It also seeds followed-flight entries in SharedPreferences, lets
 * FollowedFlightsManager resolve them against the same DAO, and checks the day and time sent when
 * a flight is registered for pushes. Dates come from DateUtils.getDateString with day offsets, so
 * every test follows the current clock.
 */
package org.braviria.nice.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.braviria.nice.AppDriver;
import org.braviria.nice.R;
import org.braviria.nice.data.dao.FlightDAO;
import org.braviria.nice.gcm.PushRegistrationManager;
import org.braviria.nice.manager.FollowedFlightsManager;
import org.braviria.nice.util.DateUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/** Rules the flight jobs rest on: the DAO's day maps, Flight parsing and order, followed flight entries, push times. */
@RunWith(RobolectricTestRunner.class)
public class FlightRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Offsets from the current day: -1, 0 and 1 give the three days the board covers.
     */
    private final String yesterday = DateUtils.getDateString(-1);
    private final String today = DateUtils.getDateString(0);
    private final String tomorrow = DateUtils.getDateString(1);
    private FlightDAO dao;

    @Before
    public void fetchBoard() {
        StandInServer.start();
        DataManagerSingleton.getInstance().setContext(app);
        dao = new FlightDAO();
        Object[] result = new Object[1];
        // The listener only records that a result arrived; the language string from resources is
        // passed to the fetch unchanged.
        dao.fetchFlightsAsync((r, task) -> result[0] = r, app.getString(R.string.language));
        // Every test needs a loaded board, so setup fails at once if the fetch never reports.
        assertTrue(AppDriver.waitUntil(() -> result[0] != null));
    }

    @Test
    public void daoKeepsYesterdayTodayTomorrowAndFindsByIdDateAndWay() {
        // Keys come back in insertion order, yesterday first.
        assertEquals(Arrays.asList(yesterday, today, tomorrow), new ArrayList<>(dao.getArrivalFlightMap().keySet()));
        // KL1263 runs today and tomorrow only (flights.json "days").
        assertNull(dao.findFlightWithId("KL1263", yesterday, Flight.Way.ARRIVAL));
        Flight kl = dao.findFlightWithId("KL1263", today, Flight.Way.ARRIVAL);
        // findFlightWithId returns the object held in the day map, not a separate one.
        assertSame(kl, dao.getArrivalFlightMap().get(today).get("KL1263"));
        // The same id and day with the other way gives null: arrivals and departures are looked up
        // apart.
        assertNull(dao.findFlightWithId("KL1263", today, Flight.Way.DEPARTURE));
        // A day five ahead lies outside the three kept days.
        assertNull(dao.findFlightWithId("KL1263", DateUtils.getDateString(5), Flight.Way.ARRIVAL));
    }

    @Test
    public void boardFieldsAreParsedAndFlightsSortByDayThenTime() {
        Flight delayed = dao.findFlightWithId("U24070", today, Flight.Way.ARRIVAL);
        // Estimated time, gate and EVE code are read off the board entry as given.
        assertEquals("11:20", delayed.getEstimatedTime());
        assertEquals("Sortie B", delayed.getGate());
        assertEquals("RE", delayed.getCodeEVE());
        assertTrue(delayed.isDelayed() && delayed.isCustoms());
        Flight boarding = dao.findFlightWithId("BA343", today, Flight.Way.DEPARTURE);
        assertTrue(boarding.isLastCall());
        assertEquals("2", dao.findFlightWithId("AF7701", today, Flight.Way.DEPARTURE).getTerminal());

        // Flights built by hand carry only id, date and way; setHP gives them the time the
        // ordering here uses.
        Flight noon = new Flight("XX2", today, Flight.Way.DEPARTURE);
        noon.setHP("12:30");
        Flight sameTime = new Flight("XX1", today, Flight.Way.ARRIVAL);
        sameTime.setHP("12:30");
        Flight morning = dao.findFlightWithId("U24070", tomorrow, Flight.Way.ARRIVAL);
        Flight keyOnly = new Flight("XX3", today, Flight.Way.DEPARTURE);
        List<Flight> flights = new ArrayList<>(Arrays.asList(morning, noon, delayed, sameTime, keyOnly));
        Collections.sort(flights);
        // 24-hour times: 10:40 before 12:30; at the same minute the arrival first; a flight without time at midnight.
        assertEquals(Arrays.asList(keyOnly, delayed, sameTime, noon, morning), flights);
    }

    @Test
    public void followedEntriesAreLookedUpKeptOrDropped() {
        SharedPreferences prefs = app.getSharedPreferences("FollowedFlightsPrefs", Context.MODE_PRIVATE);
        String later = DateUtils.getDateString(5);
        // Each entry is id_date_WAY; the fourth has an underscore inside its id and the fifth has
        // no separators at all.
        prefs.edit().putString("FollowedFlight_1", "AF7700_" + today + "_ARRIVAL")
                .putString("FollowedFlight_2", "XX1_" + later + "_DEPARTURE")
                .putString("FollowedFlight_3", "XX2_" + yesterday + "_DEPARTURE")
                .putString("FollowedFlight_4", "XX_9_" + later + "_ARRIVAL")
                .putString("FollowedFlight_5", "broken").commit();

        // Construction alone reads the entries and fills the DAO's followed list; the third
        // argument is left null.
        new FollowedFlightsManager(prefs, dao, null);

        List<Flight> followed = dao.getFollowedFlights();
        // An entry matching a flight on the board resolves to the DAO's own object.
        assertSame(dao.findFlightWithId("AF7700", today, Flight.Way.ARRIVAL), followed.get(0));
        // Entries not on the board but dated ahead become new Flight objects after today's flight;
        // the XX_9 entry is expected to equal a Flight with id XX.
        assertEquals(Arrays.asList(followed.get(0), new Flight("XX", later, Flight.Way.ARRIVAL), new Flight("XX1", later, Flight.Way.DEPARTURE)), followed);
        // The past unknown flight is removed from prefs; an unreadable entry stays.
        AppDriver.waitUntil(() -> true);
        assertFalse(prefs.contains("FollowedFlight_3"));
        assertTrue(prefs.contains("FollowedFlight_5"));
    }

    @Test
    public void registrationSendsANoonArrivalAtItsTwentyFourHourTime() {
        // The started app registers the device; the push backend answers only registered devices.
        AppDriver.launch(null);
        Flight noon = new Flight("XX1230", today, Flight.Way.ARRIVAL);
        noon.setHP("12:30");
        Boolean[] done = new Boolean[1];
        // registerForFlight answers true at once; the outcome of the request comes later through
        // the listener.
        assertTrue(PushRegistrationManager.registerForFlight(noon, app, (r, task) -> done[0] = (Boolean) r));
        assertTrue(AppDriver.waitUntil(() -> done[0] != null));
        assertTrue(done[0]);
        String sent = null;
        // The request path is read back from the log; the last matching message wins, and with
        // none sent stays null and the split fails.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushRegistrationManager")) {
            if (item.msg.startsWith("Params string : ")) {
                sent = item.msg;
            }
        }
        String[] segments = sent.split("/");
        // Segment 3 is the flight day in epoch seconds: today's date from
        // DateUtils.getDateFromString, in milliseconds, divided by 1000.
        long day = Long.parseLong(segments[3]);
        assertEquals(DateUtils.getDateFromString(today, null).getTime() / 1000, day);
        // Segment 4 is that day plus 12 × 3600 + 30 × 60 = 45000 seconds, so 12:30 is sent as
        // 45000 seconds after the day starts rather than 1800.
        assertEquals(day + 12 * 3600 + 30 * 60, Long.parseLong(segments[4]));
    }
}
