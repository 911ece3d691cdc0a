/*
 * Drives ShopDAO, PubDAO and NewsDAO through their async fetches against StandInServer, switching
 * variants per test and stopping the server to force cache reads. Every test goes through the
 * shared DataManagerSingleton, so setup gives it a context and, once, a token. Teardown restarts
 * the server and clears every variant so the next test starts from the default data. Results are
 * read through the run helper, which waits for both the task and the listener's report for one
 * task id; the pubs test instead waits on the manager's init-state bit.
 */
package org.braviria.nice.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.braviria.nice.AppDriver;
import org.braviria.nice.data.dao.AuthTokenDAO;
import org.braviria.nice.data.dao.NewsDAO;
import org.braviria.nice.data.dao.PubDAO;
import org.braviria.nice.data.dao.ShopDAO;
import org.braviria.nice.listener.WSCallTaskListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Rules under the shops, ads and news screens, against the stand-in server: shops tree
 * stubs/data/ezp/680122.json, slider ads 680142.json, news 1544.json, crisis 1698-alert.json, and
 * their variants 680122-comma, 1544-partial and 1698-nourl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// The stand-in server in this JVM speaks TLS through the JDK's provider, which Conscrypt breaks.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContentRulesTest {

    private Application _app;
    /**
     * The singleton outlives each test, so fields set here or by reflection in one test stay for
     * the next unless reset.
     */
    private final DataManagerSingleton _manager = DataManagerSingleton.getInstance();

    @Before
    public void connect() {
        _app = RuntimeEnvironment.getApplication();
        StandInServer.start();
        _manager.setContext(_app);
        // The token is fetched only when the singleton has none, so one fetch serves every later
        // test in the same process.
        if (_manager.getToken() == null) {
            // Written straight into the private field, since these tests never run the manager's
            // own init path.
            ReflectionHelpers.setField(_manager, "token", AuthTokenDAO.getToken());
        }
    }

    @After
    public void serverAsInTheData() {
        // A test that stopped the server would otherwise leave the next one without it; the start
        // comes before the variant resets.
        StandInServer.start();
        // A null variant serves the default file for that node again.
        StandInServer.setVariant("680142", null);
        StandInServer.setVariant("1698", null);
        StandInServer.setVariant("1544", null);
        StandInServer.setVariant("680122", null);
    }

    @Test
    public void shopTreeKeepsEachTerminalsOrderAndComesBackWholeFromTheCache() throws Exception {
        ShopDAO shops = new ShopDAO(_app);
        // run returns whatever the listener reported for "initShops"; TRUE means the tree was
        // fetched and parsed.
        assertEquals(Boolean.TRUE, run("initShops", shops::initShops));
        // The map is keyed by terminal name, and each list keeps the categories in their order in
        // the tree.
        List<ShopCategory> t2 = shops.getShopsHierarchyMap().get("Terminal 2");
        assertEquals(Arrays.asList("Mode et accessoires", "Restaurants et bars", "Presse et librairie", "Duty Free"),
                Arrays.asList(t2.get(0).getName(), t2.get(1).getName(), t2.get(2).getName(), t2.get(3).getName()));
        assertEquals("Terminal 2", t2.get(3).getTerm());
        assertEquals("https://app.example/var/airport/storage/images/boutiques/icone-duty-free.png", t2.get(3).getIconURL());
        // t2.get(1) is Restaurants et bars, so bar is the first of its restricted shops.
        Shop bar = t2.get(1).getRestrictedShops().get(0);
        // The map point, written with dot decimals, becomes a LatLng; the floor is read as an int.
        assertEquals(new LatLng(43.6583, 7.2061), bar.getCoordinates());
        assertEquals(2, bar.getFloor());

        // Next launch, server down: the cached tree still links shops, categories and deals.
        StandInServer.stop();
        // A fresh DAO with the server stopped: TRUE is expected from the cache the first fetch
        // left behind.
        ShopDAO cached = new ShopDAO(_app);
        assertEquals(Boolean.TRUE, run("initShops", cached::initShops));
        ShopCategory restaurantsT1 = cached.getShopsHierarchyMap().get("Terminal 1").get(1);
        Shop paul = restaurantsT1.getShops().get(0);
        // assertSame, not assertEquals: the rebuilt tree must point back to the very category
        // object.
        assertSame(restaurantsT1, paul.getCategory());
        // Two deal oids map to the one Paul object, so a shop with several deals is reachable from
        // each of them.
        assertSame(paul, cached.getShopsByDealOid().get(900002));
        assertSame(paul, cached.getShopsByDealOid().get(900007));
    }

    @Test
    public void aShopWhoseMapPointHasDecimalCommasHasNoCoordinates() throws Exception {
        // This variant writes the map point with decimal commas; the fetch still reports TRUE and
        // only the point is lost.
        StandInServer.setVariant("680122", "comma");
        ShopDAO shops = new ShopDAO(_app);
        assertEquals(Boolean.TRUE, run("initShops", shops::initShops));
        assertEquals("Hermès", shops.getAllShops().get(0).getName());
        assertNull(shops.getAllShops().get(0).getCoordinates());
    }

    @Test
    public void pubsRetryOnlyWhatFailedAndAtMostThreeTimes() {
        // As in a new process.
        ReflectionHelpers.setField(_manager, "initState", 0);
        // Zeroed with initState and initListeners so the retry limit counts from nothing.
        ReflectionHelpers.setField(_manager, "initPubTryCount", 0);
        ReflectionHelpers.setField(_manager, "initListeners", null);
        StandInServer.setVariant("680142", "missing");
        List<Integer> asked = new ArrayList<Integer>();
        // Records every mask passed in, including the retries the DAO starts itself, then defers
        // to the real fetch.
        PubDAO pubs = new PubDAO(_app) {
            @Override
            public AsyncTask<Void, Integer, Object> initPubs(int req, WSCallTaskListener listener) {
                asked.add(req);
                return super.initPubs(req, listener);
            }
        };
        ReflectionHelpers.setField(_manager, "pubsDAO", pubs);
        List<String> told = new ArrayList<String>();
        // Both listeners log "taskId=result", so told shows the order of reports whichever
        // listener gave them.
        ReflectionHelpers.setField(_manager, "firstInitListener", (WSCallTaskListener) (r, t) -> told.add(t + "=" + r));
        _manager.addInitListener((r, t) -> told.add(t + "=" + r), DataManagerSingleton.DID_INIT_PUBS);

        // The manager is the listener, so its bookkeeping of init state and retries runs as it
        // would in the app.
        pubs.initPubs(PubDAO.ALL, _manager);
        // Waits on the DID_INIT_PUBS bit rather than on one task, since each retry starts another
        // task.
        assertTrue(AppDriver.waitUntil(() -> (_manager.getInitState() & DataManagerSingleton.DID_INIT_PUBS) != 0));
        // The slider failed: 7 ^ 5 = 2 is asked again, three times; the full-screen ad is told once.
        assertEquals(Arrays.asList(7, 2, 2, 2), asked);
        assertEquals(Arrays.asList("fetchTokenAndInit2=true", "fetchTokenAndInit2=false"), told);
        // The menu ad is kept from the first call, while the slider, failing on every try, stays
        // null.
        assertNotNull(pubs.getMenuPub());
        assertNull(pubs.getSliderPubs());
    }

    @Test
    public void crisisAlertThenClearedAndNewsFromTheCacheUntilARefresh() throws Exception {
        NewsDAO news = new NewsDAO(_app);
        StandInServer.setVariant("1698", "alert");
        // The alert variant serves a crisis node; its type and title are read from it.
        assertEquals(Boolean.TRUE, run("FETCH_CRISIS", news::fetchCrisisInfo));
        assertEquals(1, news.getCrisisInfo().getType());
        assertEquals("Terminal 2 évacué", news.getCrisisInfo().getTitle());
        StandInServer.setVariant("1698", null);
        // With the variant cleared the fetch still succeeds, and the old alert is dropped rather
        // than kept, while isCrisisInit stays true.
        assertEquals(Boolean.TRUE, run("FETCH_CRISIS", news::fetchCrisisInfo));
        assertNull(news.getCrisisInfo());
        assertTrue(news.isCrisisInit());

        // This fetch fills the news cache that the next DAO reads once the server is down.
        assertEquals(Boolean.TRUE, run("Update", news::initNews));
        StandInServer.stop();
        NewsDAO next = new NewsDAO(_app);
        assertEquals(Boolean.TRUE, run("Update", next::initNews));
        assertEquals("Nouvelle ligne vers Copenhague", next.getNewsList().get(0).getTitle());
        // The null-argument getter hands back the same list instance as the plain one.
        assertSame(next.getNewsList(), next.getNewsList(null));
        // A refresh skips the cache; failing, it keeps the list.
        List<News> kept = next.getNewsList();
        assertEquals(Boolean.FALSE, run("Update", next::updateNews));
        assertSame(kept, next.getNewsList());
    }

    @Test
    public void newsAndCrisisNodesLackingAKeyAreLeftOut() throws Exception {
        NewsDAO news = new NewsDAO(_app);
        StandInServer.setVariant("1544", "partial");
        // Nodes missing a key are skipped, so of the partial variant's news only one item
        // survives, found by its node id 1558.
        assertEquals(Boolean.TRUE, run("Update", news::updateNews));
        assertEquals(1, news.getNewsList().size());
        assertEquals("Travaux au Terminal 1", news.getNews(1558).getTitle());
        // A crisis notice without its page's address.
        StandInServer.setVariant("1698", "nourl");
        // FALSE here, where a cleared crisis gave TRUE: a notice without its page URL counts as
        // failed and nothing is kept.
        assertEquals(Boolean.FALSE, run("FETCH_CRISIS", news::fetchCrisisInfo));
        assertNull(news.getCrisisInfo());
    }

    /** Runs the task to its end and returns what the listener got under taskId. */
    private static Object run(String taskId, java.util.function.Function<WSCallTaskListener, AsyncTask<Void, Integer, Object>> start)
            throws Exception {
        // The sentinel string tells "never reported" apart from a null result, and fails any
        // Boolean comparison if the callback never comes.
        Object[] reported = {"not reported"};
        AsyncTask<Void, Integer, Object> task = start.apply((result, id) -> {
            // Reports under other task ids are ignored.
            if (id.equals(taskId)) {
                reported[0] = result;
            }
        });
        // Blocks up to 20 seconds for the background work and throws TimeoutException past that.
        task.get(20, TimeUnit.SECONDS);
        // The listener runs after the background work, so this waits again; the outcome of
        // waitUntil is not checked because the sentinel already makes a missing report fail.
        AppDriver.waitUntil(() -> !"not reported".equals(reported[0]));
        return reported[0];
    }
}
