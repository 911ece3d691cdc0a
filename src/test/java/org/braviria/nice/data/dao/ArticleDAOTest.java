/*
 * Runs ArticleDAO's fetches for the TUTO, INFOS, SERVICES and ACCESSES groups against
 * StandInServer and checks titles, order, pictures and cache reads. The static helpers are shared
 * with DealDAOTest: connect readies the singleton manager, recorder builds a listener that keeps
 * one task id's result, and complete waits for the task and then drains the main looper so that
 * listener has run. The server is started once for the class, while each test gets a new DAO.
 */
package org.braviria.nice.data.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Pair;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.braviria.nice.data.Article;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.listener.WSCallTaskListener;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInServer;

/**
 * ArticleDAO against the stand-in server (stubs/data/ezp/680114, 680146, 680164, 680160.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// The stand-in server in this JVM speaks TLS through the JDK's provider, which Conscrypt breaks.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ArticleDAOTest {

    private Application _app;
    private ArticleDAO _dao;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        // Done before the DAO exists, so its first fetch finds the context and token already set.
        connect(_app);
        _dao = new ArticleDAO(_app);
    }

    /**
     * What DataManagerSingleton.initData does before the DAOs run: context and OAuth token.
     */
    static void connect(Application app) throws Exception {
        DataManagerSingleton manager = DataManagerSingleton.getInstance();
        manager.setContext(app);
        // Set only when absent, since the singleton keeps its token across tests and classes.
        if (manager.getToken() == null) {
            Field token = DataManagerSingleton.class.getDeclaredField("token");
            // The field is private, so reflection opens it first.
            token.setAccessible(true);
            token.set(manager, AuthTokenDAO.getToken());
        }
        // Fails setup if the token fetch gave null.
        assertNotNull(manager.getToken());
    }

    /**
     * Waits for the task and its callback, and returns what the listener recorded.
     */
    static Object complete(AsyncTask<Void, Integer, Object> task, Object[] reported) throws Exception {
        // Throws TimeoutException if the work is not done within 20 seconds.
        task.get(20, TimeUnit.SECONDS);
        // Running the queued main-looper work delivers the listener call; without it reported[0]
        // may still be unset.
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the listener never fired for the task id.
        return reported[0];
    }

    static WSCallTaskListener recorder(final String taskId, final Object[] reported) {
        return new WSCallTaskListener() {
            @Override
            public void onWSCallCompleted(Object result, String id) {
                // Reports under other task ids leave the slot alone.
                if (id.equals(taskId))
                    reported[0] = result;
            }
        };
    }

    private void init(String type) throws Exception {
        Object[] reported = new Object[1];
        // initArticles reports under the "initArticles" id whatever the type; TRUE means fetched
        // and parsed.
        assertEquals(Boolean.TRUE, complete(_dao.initArticles(type, recorder("initArticles", reported)), reported));
    }

    @Test
    public void tutorialIsFetchedOnceThenReadFromCache() throws Exception {
        // The context-taking getTuto reads the cache, which holds nothing before the first fetch.
        assertNull(_dao.getTuto(_app));

        init("TUTO");
        List<Article> tuto = _dao.getTuto();
        assertEquals(Arrays.asList("Bienvenue", "Vos vols", "Boutiques et bons plans", "Parkings"), Article.getTitles(tuto));
        // The picture URL comes back absolute, host included.
        assertEquals("https://mobile.airport.example/var/airport/storage/images/tuto/bienvenue.png", tuto.get(0).getPictureURL());

        // A new DAO (next launch) gets the tutorial from the cache without a fetch.
        List<Article> cached = new ArticleDAO(_app).getTuto(_app);
        // Compared by title, not by identity.
        assertEquals(Article.getTitles(tuto), Article.getTitles(cached));
    }

    @Test
    public void infosLeaveOutOnlyTheContactArticle() throws Exception {
        // Null before any fetch, not an empty list.
        assertNull(_dao.getInfosWithoutContactArticle());

        init("INFOS");
        List<Article> infos = _dao.getInfos();
        // All four info articles are kept in getInfos, the contact one at index 1 with its phone
        // number in the body.
        assertEquals(4, infos.size());
        assertEquals(680148, infos.get(1).getNodeID());
        assertTrue(infos.get(1).getBody().contains("04 00 00 00 00"));
        // Leaving out that one article gives 4 - 1 = 3 titles, the others in their original order.
        assertEquals(Arrays.asList("Objets trouvés", "Assistance aux personnes à mobilité réduite", "Wi-Fi gratuit"),
                Article.getTitles(_dao.getInfosWithoutContactArticle()));
        // An article without an image has no picture.
        assertNull(_dao.getInfosWithoutContactArticle().get(1).getPictureURL());
    }

    @Test
    public void servicesKeepTheirOrder() throws Exception {
        init("SERVICES");
        // getServices hands back the very list stored under SERVICES.
        assertSame(_dao.getServices(), _dao.getArticles("SERVICES"));
        assertEquals(Arrays.asList("Lavage de voiture", "Recharge électrique", "Voiturier"), Article.getTitles(_dao.getServices()));
    }

    @Test
    public void accessesComeWithTheirHeaderAndPlansImages() throws Exception {
        assertNull(_dao.getAccesses());

        init("ACCESSES");
        // first holds the access articles, second the header and plans image URLs.
        Pair<List<Article>, List<String>> accesses = _dao.getAccesses();
        assertEquals(Arrays.asList("Bus", "Tramway", "Taxis", "Voiture"), Article.getTitles(accesses.first));
        // assertEquals here, so equal contents suffice, not the same list.
        assertEquals(accesses.first, _dao.getArticles("ACCESSES"));
        assertEquals("https://mobile.airport.example/var/airport/storage/images/acces/icone-tram.png",
                accesses.first.get(1).getIconUri());
        assertEquals(Arrays.asList("https://mobile.airport.example/var/airport/storage/images/acces/entete.png",
                "https://mobile.airport.example/var/airport/storage/images/acces/plans.png"), accesses.second);

        // The images are served.
        for (String image : accesses.second) {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(image).openConnection();
            // Each image URL is opened over HTTPS and must answer 200.
            assertEquals(200, connection.getResponseCode());
            InputStream in = connection.getInputStream();
            byte[] signature = new byte[4];
            // A single read is expected to deliver all four bytes.
            assertEquals(4, in.read(signature));
            in.close();
            // The first four bytes of the PNG file signature.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, signature);
        }
    }
}
