/*
 * Exercises the web-service DAOs end to end against StandInServer, which is started once for the
 * class. Before each test, DataManagerSingleton is given the Robolectric application and an auth
 * token. Every asynchronous call goes through run, which hands the DAO a listener, blocks on the
 * AsyncTask, then drains the main looper so the listener has fired before its value is read. Each
 * test checks both the value the listener reports and what the DAO then holds in its getters. The
 * last test removes the token and then the server to check that each call reports failure instead
 * of throwing, and it restarts the server in finally.
 */
package org.braviria.nice.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Pair;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Flight;
import org.braviria.nice.data.News;
import org.braviria.nice.data.Parking;
import org.braviria.nice.data.ShopCategory;
import org.braviria.nice.listener.WSCallTaskListener;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * The web-service DAOs against the stand-in server (data: stubs/data), as DataManagerSingleton
 * starts them, and their failures when the server cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServicesTest {

    /**
     * The Robolectric application of the current test, used as the DAOs' context and as the files
     * directory where downloaded logos are looked for.
     */
    private Application _app;

    /**
     * Runs once before any test of the class, so the server stays up across tests;
     * failuresWithoutTokenOrServer stops it and brings it back itself.
     */
    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        // The DAOs read their context and token from this singleton, so both must be in place
        // before any DAO is built below.
        DataManagerSingleton.getInstance().setContext(_app);
        // A token is fetched only when the singleton has none, so one set by an earlier test is
        // reused; AuthTokenDAO.getToken answers synchronously and gives null when the server
        // cannot be reached.
        if (DataManagerSingleton.getInstance().getToken() == null) {
            setToken(AuthTokenDAO.getToken());
        }
        // Every test needs a token, so a failed token request stops here instead of surfacing
        // later as an unrelated DAO failure.
        assertNotNull(DataManagerSingleton.getInstance().getToken());
    }

    /**
     * Sets the singleton's private token field by reflection; null removes the token, which the
     * failure test does for one call and then undoes.
     */
    private static void setToken(String token) throws Exception {
        Field field = DataManagerSingleton.class.getDeclaredField("token");
        field.setAccessible(true);
        field.set(DataManagerSingleton.getInstance(), token);
    }

    /** Runs the task to its end and returns what the listener got under taskId. */
    private static Object run(String taskId, TaskStarter starter) throws Exception {
        // The sentinel stays when no callback arrives for taskId, so comparing with TRUE, FALSE or
        // a Pair fails visibly instead of matching a null; the one-element array lets the
        // anonymous listener write a value this method reads.
        final Object[] reported = {"not reported"};
        AsyncTask<Void, Integer, Object> task = starter.start(new WSCallTaskListener() {
            @Override
            public void onWSCallCompleted(Object result, String id) {
                // Callbacks carrying any other id are ignored, so only the result under the id the
                // test names, such as "fetchFlights", is returned.
                if (id.equals(taskId)) {
                    reported[0] = result;
                }
            }
        });
        // Blocks until the background work is done, failing with a TimeoutException after 30
        // seconds; the task's own return value is discarded, only the listener's value counts.
        task.get(30, TimeUnit.SECONDS);
        // The task's completion is posted to the main looper, which must be idled here for the
        // listener to be called before reported[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return reported[0];
    }

    /**
     * Lets each test pass a lambda or method reference that starts one DAO call with the given
     * listener and returns the running task.
     */
    private interface TaskStarter {
        AsyncTask<Void, Integer, Object> start(WSCallTaskListener listener);
    }

    @Test
    public void flightsOfThreeDaysEachWayThenDetailsPlanAndLogos() throws Exception {
        FlightDAO dao = new FlightDAO();
        // The id passed to run must match the one fetchFlightsAsync reports under, or the sentinel
        // is returned and the assertion fails.
        assertEquals(Boolean.TRUE, run("fetchFlights", l -> dao.fetchFlightsAsync(l, "FR")));

        // flights.json: 6 flights a way, one running only today and tomorrow, one only yesterday and today
        String today = dao.getTodayStringDate();
        // Traced from the data comment: the flight running today and tomorrow is missing from
        // yesterday, and the one running yesterday and today is missing from tomorrow, so those
        // maps hold 5 while today's list holds all 6.
        assertEquals(5, dao.getYesterdayDepartureFlightMap().size());
        assertEquals(6, dao.getDepartureFlightMap().get(today).size());
        assertEquals(5, dao.getTomorrowArrivalFlightMap().size());

        // Looked up by id, date string and way; the expected fields are those flights.json gives
        // this flight.
        Flight departure = dao.findFlightWithId("U24071", today, Flight.Way.DEPARTURE);
        assertEquals(Flight.Way.DEPARTURE, departure.getSens());
        assertEquals("10:05", departure.getEstimatedTime());
        assertEquals("Londres-Gatwick", departure.getAirportTo());
        assertTrue(departure.isDelayed());
        assertFalse(departure.isLastCall());
        assertEquals("2", departure.getTerminal());

        Flight arrival = dao.findFlightWithId("AF7700", today, Flight.Way.ARRIVAL);
        assertEquals(Flight.Way.ARRIVAL, arrival.getSens());
        assertEquals("Sortie A", arrival.getGate());
        assertEquals("08:35", arrival.getLugDelivTime());
        // An arrival with no estimated time gives null, not an empty string.
        assertNull(arrival.getEstimatedTime());

        // details, with the local weather of the day for an arrival of today
        assertEquals(arrival, run("fetchFlightDetails", l -> dao.fetchFlightDetailsAsync(l, "FR", arrival)));
        assertEquals("Paris", arrival.getCity());
        assertEquals("Airbus A320", arrival.getTypeApp());
        // Datevol comes back in dd/MM/yyyy and equals the current day because arrival is one of
        // today's flights.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), arrival.getDatevol());
        assertEquals(19, arrival.getWeatherForecast().getTemperature());
        assertEquals(17, WeatherDAO.getLocalWeather(2).getTemperature());
        // a flight the service does not know
        assertFalse(dao.getFlightDetails("FR", new Flight("XX0000", today, Flight.Way.ARRIVAL)));

        // Five days ahead lies outside the three days the maps hold, so getFlightsPlan makes its
        // own synchronous request for that date; the final 1000L makes the product a long.
        Date inFiveDays = new Date(System.currentTimeMillis() + 5 * 24 * 3600 * 1000L);
        List<Flight> plan = dao.getFlightsPlan(inFiveDays, Flight.Way.ARRIVAL);
        assertEquals(6, plan.size());
        // Each plan flight carries the requested date in yyyyMMdd form, so the plan is dated by
        // the argument, not by today.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(inFiveDays), plan.get(0).getDatevolIso());
        assertEquals(Flight.Way.ARRIVAL, plan.get(0).getSens());

        // Copied and sorted so the comparison does not depend on the order the DAO's collection
        // returns.
        List<String> logos = new ArrayList<String>(dao.getAirlinesLogos());
        Collections.sort(logos);
        assertEquals(Arrays.asList("AF", "BA", "KL", "LH", "U2"), logos);
        // Besides returning airline codes, the call saves each logo in the files directory as the
        // code plus .png; a non-empty AF.png shows that download happened.
        assertTrue(new File(_app.getFilesDir(), "AF.png").length() > 0);
    }

    @Test
    public void parkingsListThenOneParking() throws Exception {
        ParkingDAO dao = new ParkingDAO(_app);
        // initParkings already has the TaskStarter shape, so it is passed as a method reference.
        assertEquals(Boolean.TRUE, run("initParkings", dao::initParkings));
        List<Parking> parkings = dao.getParkings();
        assertEquals(4, parkings.size());
        Parking p1 = parkings.get(0);
        assertEquals("P1 Terminal 1", p1.getLabel());
        assertEquals(142, p1.getVacancies());
        // The last-update time is parsed from the server's data, not left null.
        assertNotNull(p1.getLastUpdate());

        // fetchParkingDetails fills the same Parking instance taken from the list, so its pictures
        // and access times are read from p1.
        assertEquals(Boolean.TRUE, run("fetchParking", l -> dao.fetchParkingDetails(p1, l)));
        assertEquals(Arrays.asList("https://parking.example/img/p1_photo.png"), p1.getPicturesURLs());
        assertEquals(2, p1.getAccessTimes().size());
    }

    @Test
    public void newsAndCrisisSwitchedOn() throws Exception {
        NewsDAO dao = new NewsDAO(_app);
        // NewsDAO reports under the id "Update", which is not the method's name, so run must be
        // given exactly that id.
        assertEquals(Boolean.TRUE, run("Update", dao::initNews));
        List<News> news = dao.getNewsList();
        assertEquals(4, news.size());
        News first = news.get(0);
        assertEquals("Nouvelle ligne vers Copenhague", first.getTitle());
        assertEquals(1765180800000L, first.getPublishedDateStamp());
        // The body keeps the served HTML, including the phone link markup.
        assertTrue(first.getBody().contains("<a href=\"tel:0493213030\">04 93 21 30 30</a>"));
        assertEquals(3, first.getPicturesURLs().size());
        assertTrue(first.getPicturesURLs().get(0).startsWith("https://content.example/var/"));

        assertEquals(Boolean.TRUE, run("FETCH_CRISIS", dao::fetchCrisisInfo));
        // With the default data the crisis call succeeds yet finds no crisis, so the DAO holds
        // null.
        assertNull(dao.getCrisisInfo());
        // The variant changes what the server answers to the next call; finally resets it to null
        // so later tests see the default data even when the assertion fails.
        StandInServer.setVariant("1698", "on");
        try {
            assertEquals(Boolean.TRUE, run("FETCH_CRISIS", dao::fetchCrisisInfo));
        } finally {
            StandInServer.setVariant("1698", null);
        }
        // The crisis is still readable after the variant is reset because the DAO keeps the result
        // of its last fetch.
        assertEquals(2, dao.getCrisisInfo().getType());
        assertEquals("Grève du contrôle aérien", dao.getCrisisInfo().getTitle());
    }

    @Test
    public void pubsShopsAndAddresses() throws Exception {
        PubDAO pubs = new PubDAO(_app);
        // initPubs reports a Pair instead of a Boolean; with 7 passed in, (7, 7) is the success
        // case, while the failure test expects the first element kept at 7 and the second at 0.
        assertEquals(new Pair<Integer, Integer>(7, 7), run("initPubs", l -> pubs.initPubs(7, l)));
        assertEquals(800102, pubs.getFullScreenPub().getShopOID());
        assertEquals(3, pubs.getSliderPubs().size());
        assertEquals("Club Airport", pubs.getMenuPub().getName());

        ShopDAO shops = new ShopDAO(_app);
        assertEquals(Boolean.TRUE, run("initShops", shops::initShops));
        assertEquals(4, shops.getShopsHierarchyMap().get("Terminal 1").size());
        // The hierarchy is keyed by terminal name and each value is a list of categories; the
        // category at index 1 of Terminal 2 is split into public and restricted shops.
        ShopCategory restaurantsT2 = shops.getShopsHierarchyMap().get("Terminal 2").get(1);
        assertEquals("Exki", restaurantsT2.getPublicShops().get(0).getName());
        assertEquals("Bar Le Ciel", restaurantsT2.getRestrictedShops().get(0).getName());
        assertEquals("Aelia Duty Free T2", shops.getShopsByDealOid().get(900004).getName());
        // a hidden deal is left out
        assertNull(shops.getShopsByDealOid().get(900099));

        AddressDAO addresses = new AddressDAO(_app);
        assertEquals(Boolean.TRUE, run("initAddresses", addresses::initAddresses));
        assertEquals(4, addresses.getAddresses().size());
        // Coordinates are doubles, so they are compared within 1e-6.
        assertEquals(43.6646, addresses.getAddresses().get(0).getAddress().latitude, 1e-6);
    }

    @Test
    public void failuresWithoutTokenOrServer() throws Exception {
        // the content API refuses a call without the token
        String token = DataManagerSingleton.getInstance().getToken();
        // The token is cleared only for this call and restored in finally, so the server steps
        // below and later tests still have it.
        setToken(null);
        try {
            // A refused call must still call the listener with FALSE; staying silent would leave
            // the sentinel and fail the assertion.
            assertEquals(Boolean.FALSE, run("initAddresses", new AddressDAO(_app)::initAddresses));
        } finally {
            setToken(token);
        }

        // With the server stopped every request fails to connect; start in finally brings it back
        // for tests that run after this one.
        StandInServer.stop();
        try {
            // Without a server the token request gives null rather than throwing.
            assertNull(AuthTokenDAO.getToken());
            FlightDAO flights = new FlightDAO();
            assertEquals(Boolean.FALSE, run("fetchFlights", l -> flights.fetchFlightsAsync(l, "FR")));
            // The synchronous flight calls signal failure by returning null, while the
            // asynchronous ones report FALSE to the listener.
            assertNull(flights.getAirlinesLogos());
            assertNull(flights.getFlightsPlan(new Date(), Flight.Way.DEPARTURE));
            assertEquals(Boolean.FALSE, run("initParkings", new ParkingDAO(_app)::initParkings));
            assertEquals(Boolean.FALSE, run("Update", new NewsDAO(_app)::initNews));
            assertEquals(Boolean.FALSE, run("FETCH_CRISIS", new NewsDAO(_app)::fetchCrisisInfo));
            // Even when the server is gone initPubs reports a Pair, keeping the 7 passed in and a
            // second element of 0.
            assertEquals(new Pair<Integer, Integer>(7, 0), run("initPubs", l -> new PubDAO(_app).initPubs(7, l)));
            assertEquals(Boolean.FALSE, run("initShops", new ShopDAO(_app)::initShops));
        } finally {
            StandInServer.start();
        }
    }
}
