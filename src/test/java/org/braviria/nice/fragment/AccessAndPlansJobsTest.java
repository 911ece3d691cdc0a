/*
 * Drives the app through its drawer's access section with AppDriver and checks each screen against
 * the data files StandInServer serves, read here with Gson so expectations follow the files. The
 * tests cover the access hub's articles and one article, the itinerary form with a geocoder shadow
 * and a GoogleMap built on proxies that records drawn polylines, the itinerary without its places
 * file, and the plans screens. Tests that edit data call copyData, which points the standin.data
 * system property at a temporary copy; restoreData puts the property back after every test. The
 * static helpers at the end are also used by ParkingJobsTest.
 */
package org.braviria.nice.fragment;

import static org.braviria.nice.fragment.ShopsAndDealsJobsTest.drawer;
import static org.braviria.nice.fragment.ShopsAndDealsJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.braviria.nice.AppDriver;
import org.braviria.nice.R;
import org.braviria.nice.activity.NiceAirportActivity;
import org.braviria.nice.data.adapter.ANCAItemAdapter;
import org.braviria.nice.view.ANCATabLayout;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Jobs J11-J13 (SCREENS.md): the access hub, the itinerary and the plans, reached from the drawer
 * and checked against the stand-in server's data (stubs/data/ezp/680160.json, 1529.json,
 * locuslabs/nce.json).
 */
@RunWith(RobolectricTestRunner.class)
public class AccessAndPlansJobsTest {

    /**
     * The property as it stood when the class loaded, possibly null; copyData always copies from
     * this path, so edits made by one test never reach the next.
     */
    private static final String DATA = System.getProperty("standin.data");

    @After
    public void restoreData() {
        // The null case needs clearProperty because System.setProperty rejects a null value.
        if (DATA == null)
            System.clearProperty("standin.data");
        else
            System.setProperty("standin.data", DATA);
    }

    @Test
    public void accessHubShowsItsArticlesAndOneOfThem() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        // Titles are read before the hub opens, keeping only article children that have fields, in
        // the file's order.
        List<String> titles = names(children("ezp/680160.json", "article"));
        // Drawer item 1 opens the access hub; drawer and tap are helpers of ShopsAndDealsJobsTest.
        drawer(activity, 1);
        // The first title appearing means the list has loaded; the loop then requires every title
        // on screen.
        AppDriver.waitUntil(() -> AppDriver.screenText().contains(titles.get(0)));
        for (String title : titles)
            assertTrue(title, AppDriver.screenText().contains(title));
        // The header image is loaded asynchronously, so it is polled for instead of read at once.
        assertTrue(AppDriver.waitUntil(() -> ((android.widget.ImageView) view(activity, R.id.header_image)).getDrawable() != null));

        RecyclerView items = view(activity, R.id.recycler_view);
        // A row whose article icon is still loading is reused for the itineraries item: its icon stays.
        ANCAItemAdapter adapter = (ANCAItemAdapter) items.getAdapter();
        // Emptying the memory cache makes the next bind start a real load of the article icon
        // instead of taking a cached bitmap.
        ImageLoader.getInstance().clearMemoryCache();
        // One holder is bound to row 1, an article, then at once to row 0, the itineraries item,
        // so the article icon's load is still running when the row is reused.
        ANCAItemAdapter.ViewHolder reused = adapter.createViewHolder(items, 0);
        adapter.bindViewHolder(reused, 1);
        adapter.bindViewHolder(reused, 0);
        // Once another row shows that icon, the first load is over.
        ANCAItemAdapter.ViewHolder other = adapter.createViewHolder(items, 0);
        // A second holder bound to row 1 loads the same icon; once it has a drawable, any late
        // result for the reused row has had its chance to arrive.
        adapter.bindViewHolder(other, 1);
        assertTrue(AppDriver.waitUntil(() -> other.ivImage.getDrawable() != null));
        // The reused row still shows the itineraries resource, so the late article icon did not
        // overwrite it.
        assertEquals(R.drawable.ic_routes_64, shadowOf(reused.ivImage.getDrawable()).getCreatedFromResId());

        // The articles sit between the itineraries and the plans items, in the server's order.
        tap(items, 1);
        // Row 1 is the first article; the activity title and the article title view both show its
        // name.
        TextView title = view(activity, R.id.article_title);
        assertEquals(activity.getTitle().toString(), title.getText().toString());
        WebView body = view(activity, R.id.article_text);
        // The HTML the WebView loaded contains the body field of the article with that title,
        // found in the data by bodyOf.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains(bodyOf(title.getText().toString())));

        // A link to a site page written as a local file opens the site's page in the browser.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "file:///Acces/Bus");
        // The path of the file URL is carried onto the site's https address and opened with a
        // started activity.
        assertEquals("https://mobile.airport.example/Acces/Bus",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(qualifiers = "land")
    public void accessHubOnALandscapePhone() throws Exception {
        // The land qualifier gives a landscape configuration; the test asserts only that the hub
        // still shows its first title there.
        NiceAirportActivity activity = AppDriver.launch(null);
        List<String> titles = names(children("ezp/680160.json", "article"));
        drawer(activity, 1);
        // Its grid is lower than one row of tiles there: it shows one row.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText().contains(titles.get(0))));
    }

    /**
     * TypedPlaces replaces Geocoder.getFromLocationName for this test only, so the typed addresses
     * are answered without a real geocoder.
     */
    @Test
    @Config(shadows = AccessAndPlansJobsTest.TypedPlaces.class)
    public void itineraryRoutesATypedAddressToAServerPlace() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        drawer(activity, 1);
        RecyclerView items = view(activity, R.id.recycler_view);
        // More than two items means the articles have arrived between the itineraries and plans
        // items; row 0 is the itineraries entry.
        AppDriver.waitUntil(() -> items.getAdapter().getItemCount() > 2);
        tap(items, 0);
        Spinner places = view(activity, R.id.arrivee_place);
        assertTrue(AppDriver.waitUntil(() -> places.getAdapter() != null));
        // The selected item is the select_place prompt, while the adapter's items from position 0
        // are the gmap_address names in file order.
        assertEquals(activity.getString(R.string.select_place), places.getSelectedItem());
        List<JsonObject> addresses = children("ezp/1529.json", "gmap_address");
        for (int i = 0; i < addresses.size(); i++)
            assertEquals(field(addresses.get(i), "nom"), places.getAdapter().getItem(i));

        ANCATabLayout tabs = view(activity, R.id.tab_layout);
        // Tab 1 shows a departure place spinner and hides the arrival one; tab 0 is selected again
        // for the steps below.
        tabs.getTabAt(1).select();
        assertEquals(View.VISIBLE, view(activity, R.id.depart_place).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.arrivee_place).getVisibility());
        tabs.getTabAt(0).select();

        // An address the geocoder does not know.
        places.setSelection(0);
        ((EditText) view(activity, R.id.depart_field)).setText("Rue introuvable");
        // With a place chosen and a street the geocoder shadow does not know, the click only shows
        // the address_not_found toast.
        view(activity, R.id.see_itinary).performClick();
        assertEquals(activity.getString(R.string.address_not_found), ShadowToast.getTextOfLatestToast());

        ((EditText) view(activity, R.id.depart_field)).setText("Promenade des Anglais");
        view(activity, R.id.see_itinary).performClick();
        // A known address replaces the content with NiceMapFragment.
        AppDriver.waitUntil(() -> AppDriver.content(activity) instanceof NiceMapFragment);
        NiceMapFragment map = (NiceMapFragment) AppDriver.content(activity);
        List<Object> drawn = new ArrayList<>();
        // The map handed to onMapReady sends its calls to proxies, so the polylines the fragment
        // draws land in drawn.
        map.onMapReady(fakeMap(drawn));
        assertTrue("no route drawn", AppDriver.waitUntil(() -> !drawn.isEmpty()));

        // The adresse field is split on "|#", and this parse takes latitude from index 1 and
        // longitude from index 2.
        String[] place = field(addresses.get(0), "adresse").split("\\|#");
        LatLng airport = new LatLng(Double.parseDouble(place[1]), Double.parseDouble(place[2]));
        // The route is drawn with exactly two points, from the geocoded start to the chosen place.
        assertEquals(Arrays.asList(TypedPlaces.PROMENADE, airport), ((PolylineOptions) drawn.get(0)).getPoints());
        view(activity, R.id.start_navigation).performClick();
        // Navigation opens a maps address with the geocoded start as saddr and the place's
        // coordinates, as written in the data file, as daddr.
        assertEquals("http://maps.google.com/maps?saddr=43.695,7.265&daddr=" + place[1] + "," + place[2],
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void itineraryWithoutTheServerPlaces() throws Exception {
        // The places file is removed from a copy of the data, so the server has none to give;
        // restoreData points the property back afterwards.
        Files.delete(copyData().resolve("ezp/1529.json"));
        NiceAirportActivity activity = AppDriver.launch(null);
        drawer(activity, 1);
        RecyclerView items = view(activity, R.id.recycler_view);
        AppDriver.waitUntil(() -> items.getAdapter().getItemCount() > 2);
        tap(items, 0);
        ((EditText) view(activity, R.id.depart_field)).setText("Promenade des Anglais");
        view(activity, R.id.see_itinary).performClick();
        // Without places no arrival can be chosen, so the click stops with the select_arrival
        // toast even though an address was typed.
        assertEquals(activity.getString(R.string.select_arrival), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void plansShowTheParkingAndTerminalMaps() throws Exception {
        NiceAirportActivity activity = AppDriver.launch(null);
        // The copy is made before the plans open, so the venue file can be edited later in this
        // test.
        Path data = copyData();
        drawer(activity, 1);
        RecyclerView items = view(activity, R.id.recycler_view);
        AppDriver.waitUntil(() -> items.getAdapter().getItemCount() > 2);
        // The plans item is the last row of the hub.
        tap(items, items.getAdapter().getItemCount() - 1);

        tap((RecyclerView) view(activity, R.id.recycler_view), 0);
        // Row 0 is the parking map; the text under the locuslabs:center tag is polled until it
        // reports a radius of 800 m.
        assertTrue(AppDriver.waitUntil(() -> tagged(activity, "locuslabs:center").contains("radius 800 m")));
        // Popping the plan screen returns to the plans list so the next tap hits it.
        back(activity);

        tap((RecyclerView) view(activity, R.id.recycler_view), 1);
        // Row 1 searches the venue for Terminal 1 and shows the point found under the
        // locuslabs:poi tag.
        assertTrue(AppDriver.waitUntil(() -> "Terminal 1".equals(tagged(activity, "locuslabs:poi"))));
        back(activity);

        // Terminal 2 missing from the venue: the search finds nothing.
        Path venue = data.resolve("locuslabs/nce.json");
        // The venue file in the copy is rewritten without every point whose name contains terminal
        // 2, ignoring case, so row 2's search finds nothing.
        JsonObject nce = JsonParser.parseString(new String(Files.readAllBytes(venue), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray pois = new JsonArray();
        for (JsonElement poi : nce.getAsJsonArray("pois"))
            if (!poi.getAsJsonObject().get("name").getAsString().toLowerCase().contains("terminal 2"))
                pois.add(poi);
        nce.add("pois", pois);
        Files.write(venue, nce.toString().getBytes(StandardCharsets.UTF_8));
        tap((RecyclerView) view(activity, R.id.recycler_view), 2);
        TextView error = view(activity, R.id.error);
        // The error text is polled for, then must be locus_no_poi with the map container hidden.
        assertTrue(AppDriver.waitUntil(() -> error.getText().length() > 0));
        assertEquals(activity.getString(R.string.locus_no_poi), error.getText().toString());
        assertEquals(View.GONE, view(activity, R.id.container).getVisibility());
    }

    /** The device's geocoder, knowing one address. */
    @Implements(Geocoder.class)
    public static class TypedPlaces {
        /**
         * The only address this geocoder knows; its coordinates are the route's expected start and
         * the saddr of the navigation address.
         */
        static final LatLng PROMENADE = new LatLng(43.695, 7.265);

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d) {
            if (!name.equals("Promenade des Anglais"))
                return Collections.emptyList();
            Address address = new Address(java.util.Locale.FRANCE);
            address.setLatitude(PROMENADE.latitude);
            address.setLongitude(PROMENADE.longitude);
            return Collections.singletonList(address);
        }
    }

    /**
     * A GoogleMap without Google's renderer: it records what is drawn on it (polylines' options).
     */
    private static GoogleMap fakeMap(List<Object> drawn) throws Exception {
        // Camera moves need CameraUpdateFactory's delegate, which Google's renderer gives.
        for (Method m : CameraUpdateFactory.class.getMethods()) {
            // Finds the static CameraUpdateFactory method whose only parameter is
            // ICameraUpdateFactoryDelegate, whatever its name, and calls it with a proxy so camera
            // updates can be built.
            if (Arrays.equals(m.getParameterTypes(), new Class<?>[]{ICameraUpdateFactoryDelegate.class}))
                m.invoke(null, fake(ICameraUpdateFactoryDelegate.class, drawn));
        }
        // GoogleMap wraps the delegate, so every map call ends in the proxy handler below.
        return new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class, drawn));
    }

    private static Object fake(Class<?> type, List<Object> drawn) {
        // Each interface call is answered here: addPolyline's options are recorded, and the value
        // returned is a default chosen from the return type.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("addPolyline"))
                drawn.add(args[0]);
            Class<?> result = method.getReturnType();
            // Interface results get another proxy sharing drawn, so a caller using a returned
            // delegate keeps reaching this handler instead of getting null.
            if (result.isInterface())
                return fake(result, drawn);
            if (result == boolean.class)
                return false;
            if (result == int.class)
                return 0;
            if (result == float.class)
                return 0f;
            // Every other return type gets null.
            return null;
        });
    }

    // ------- steps and data shared with ParkingJobsTest -------

    static void back(NiceAirportActivity activity) {
        // popBackStack only queues the pop; waitUntil with a condition already met is used to let
        // the queued work run before the next step.
        activity.getSupportFragmentManager().popBackStack();
        AppDriver.waitUntil(() -> true);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T view(NiceAirportActivity activity, int id) {
        // The cast is unchecked; a mismatched type fails with ClassCastException where the caller
        // assigns the result.
        return (T) activity.getWindow().getDecorView().findViewById(id);
    }

    /** The text of the LocusLabs stand-in's line with this tag. */
    static String tagged(NiceAirportActivity activity, String tag) {
        View line = activity.getWindow().getDecorView().findViewWithTag(tag);
        // Gives "" while no view carries the tag, so it can be polled with waitUntil before the
        // screen is built.
        return line == null ? "" : ((TextView) line).getText().toString();
    }

    /** Points the stand-in server and SDK stand-ins at a copy of their data, to edit; undone after each test. */
    static Path copyData() throws IOException {
        // Copies from the path in force when the class loaded, never from an earlier copy, so
        // edits are not carried between tests.
        Path from = Paths.get(DATA == null ? "stubs/data" : DATA);
        Path to = Files.createTempDirectory("standin-data");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk gives each directory before its contents, so directories are created
            // before the files copied into them.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.equals(from))
                    Files.copy(file, to.resolve(from.relativize(file).toString()));
            }
        }
        // From here on the server and data() read the copy; restoreData undoes this after the
        // test.
        System.setProperty("standin.data", to.toString());
        return to;
    }

    /** A data file of the stand-in server, as JSON. */
    static JsonElement data(String name) throws IOException {
        // Reads wherever standin.data points now, so after copyData it sees the edited copy, and
        // without the property it reads stubs/data.
        Path dir = Paths.get(System.getProperty("standin.data", "stubs/data"));
        try (Reader in = Files.newBufferedReader(dir.resolve(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        }
    }

    /** The children of an eZ node file with this class and some fields. */
    static List<JsonObject> children(String file, String classId) throws IOException {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement child : data(file).getAsJsonObject().getAsJsonArray("childrenNodes")) {
            JsonObject node = child.getAsJsonObject();
            // Children of another class, or whose fields member is not an object, are skipped.
            if (node.get("classIdentifier").getAsString().equals(classId) && node.get("fields").isJsonObject())
                list.add(node);
        }
        return list;
    }

    static List<String> names(List<JsonObject> nodes) {
        List<String> names = new ArrayList<>();
        for (JsonObject node : nodes)
            names.add(node.get("objectName").getAsString());
        return names;
    }

    static String field(JsonObject node, String name) {
        // Reads fields, then the named field, then its value as a string.
        return node.getAsJsonObject("fields").getAsJsonObject(name).get("value").getAsString();
    }

    private static String bodyOf(String title) throws IOException {
        for (JsonObject article : children("ezp/680160.json", "article"))
            if (article.get("objectName").getAsString().equals(title))
                return field(article, "body");
        // null when no article has that title.
        return null;
    }
}
