/*
 * Builds Parking objects from hand-made SOAP nodes, and fetches parkings and addresses through
 * ParkingDAO and AddressDAO from StandInServer, comparing the results with the JSON files read
 * straight from disk. The data folder comes from the standin.data property: one test points it at
 * a temporary folder holding an empty list, and teardown puts back the value read at class load
 * and clears the address variant so later tests see the default files. Tasks are awaited with a
 * local complete helper that returns the task's own result rather than the listener's.
 */
package org.braviria.nice.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.braviria.nice.data.Address;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Parking;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The rules under the parking and itinerary jobs: Parking's parsing, ParkingDAO's list and
 * details, and AddressDAO's addresses, against the stand-in server (stubs/data/parkings.json,
 * ezp/1529.json and its variant 1529-nopoint).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParkingAndAddressRulesTest {

    /**
     * Read once when the class loads, before any test changes the property; the default is
     * stubs/data.
     */
    private static final String DATA = System.getProperty("standin.data", "stubs/data");

    private Application _app;

    @Before
    public void setUp() {
        StandInServer.start();
        _app = RuntimeEnvironment.getApplication();
        DataManagerSingleton.getInstance().setContext(_app);
    }

    @After
    public void restoreData() {
        // Restores the folder for the tests that follow, since System properties outlive a test.
        System.setProperty("standin.data", DATA);
        StandInServer.setVariant("1529", null);
    }

    @Test
    public void parkingGroupsAccessTimesByTerminalAndKeepsItsId() {
        // Two entries share Terminal 2 with different access modes, and one is for Terminal 1.
        SoapObject terminals = new SoapObject("", "terminals")
                .addProperty("terminal", access("Terminal 2", "10", "4"))
                .addProperty("terminal", access("Terminal 2", "20", "9"))
                .addProperty("terminal", access("Terminal 1", "20", "15"));
        SoapObject park = new SoapObject("", "park").addProperty("id", "7").addProperty("label", "P7")
                .addProperty("available", "12").addProperty("categorycolor", "#FF0000")
                .addProperty("updateddate", "12/01/2025 08:30").addProperty("terminals", terminals)
                .addProperty("gpslat", "43.66").addProperty("gpslon", "7.21").addProperty("logo", "");
        Parking parking = new Parking(park);

        // Entries are grouped by terminal name, so three entries over two terminals give two keys.
        assertEquals(2, parking.getAccessTimes().size());
        // Within a terminal, each access time is parsed to an int under its mode's key.
        assertEquals(4, parking.getAccessTimes().get("Terminal 2").get(Parking.ACCESS_PEDESTRIAN));
        assertEquals(9, parking.getAccessTimes().get("Terminal 2").get(Parking.ACCESS_SHUTTLE));
        assertFalse(parking.getAccessTimes().containsKey("Terminal 3"));
        // The gpslat and gpslon strings become the LatLng.
        assertEquals(new LatLng(43.66, 7.21), parking.getCoordinates());
        // "#FF0000" becomes an ARGB int with full alpha, 0xFFFF0000.
        assertEquals(0xFFFF0000, parking.getCategoryColor());

        // Details of another car park are refused, and this one stays as it was.
        SoapObject other = new SoapObject("", "park").addProperty("id", "8").addProperty("label", "P8");
        try {
            // A node whose id differs from this parking's is refused with IllegalArgumentException
            // before any field changes.
            parking.fillWithData(other);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("P7", parking.getLabel());
        }
    }

    @Test
    public void parkingListAndDetailsFromTheService() throws Exception {
        ParkingDAO dao = new ParkingDAO(_app);
        // The listener does nothing; complete returns the task's own result, true on success.
        assertEquals(true, complete(dao.initParkings((result, name) -> { })));
        JsonArray parks = json("parkings.json").getAsJsonArray();
        List<String> labels = new ArrayList<>();
        for (Parking parking : dao.getParkings())
            labels.add(parking.getLabel());
        List<String> expected = new ArrayList<>();
        for (JsonElement park : parks)
            expected.add(park.getAsJsonObject().get("label").getAsString());
        // The DAO keeps the service's order, compared label by label with parkings.json.
        assertEquals(expected, labels);

        // Details fetched for a parking of an earlier list replace its equal (same id) in the new list.
        Parking first = dao.getParkings().get(0);
        // A second fetch replaces the list with new Parking objects.
        assertEquals(true, complete(dao.initParkings((result, name) -> { })));
        assertEquals(true, complete(dao.fetchParkingDetails(first, (result, name) -> { })));
        // After the details fetch, the new list holds the earlier object again at index 0, matched
        // by id, so callers holding it see the details.
        assertSame(first, dao.getParkings().get(0));
        // One picture URL per entry of the file's images array.
        assertEquals(parks.get(0).getAsJsonObject().getAsJsonArray("images").size(), first.getPicturesURLs().size());
    }

    @Test
    public void noParkingAtAllIsAnEmptyList() throws Exception {
        // The folder holds only an empty parkings.json, and the property set next makes
        // StandInServer serve it.
        Path data = Files.createTempDirectory("standin-data");
        Files.write(data.resolve("parkings.json"), "[]".getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.data", data.toString());
        ParkingDAO dao = new ParkingDAO(_app);
        assertEquals(true, complete(dao.initParkings((result, name) -> { })));
        // An empty answer gives an empty list, not null.
        assertTrue(dao.getParkings().isEmpty());
    }

    @Test
    public void addressesAreTheMapAddressesOfTheNode() throws Exception {
        // The eZ content service wants the OAuth token that DataManagerSingleton.initData gets.
        ReflectionHelpers.setField(DataManagerSingleton.getInstance(), "token", AuthTokenDAO.getToken());
        AddressDAO dao = new AddressDAO(_app);
        assertEquals(true, complete(dao.initAddresses((result, name) -> { })));
        List<JsonObject> expected = new ArrayList<>();
        // Expected addresses are the node's children with classIdentifier gmap_address, in file
        // order.
        for (JsonElement child : json("ezp/1529.json").getAsJsonObject().getAsJsonArray("childrenNodes"))
            if (child.getAsJsonObject().get("classIdentifier").getAsString().equals("gmap_address"))
                expected.add(child.getAsJsonObject().getAsJsonObject("fields"));
        assertEquals(expected.size(), dao.getAddresses().size());
        for (int i = 0; i < expected.size(); i++) {
            Address address = dao.getAddresses().get(i);
            // The address value is split on the literal "|#", escaped because | is a regex
            // operator; parts 1 and 2 hold latitude and longitude.
            String[] parts = expected.get(i).getAsJsonObject("adresse").get("value").getAsString().split("\\|#");
            assertEquals(expected.get(i).getAsJsonObject("nom").get("value").getAsString(), address.getName());
            assertEquals(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[2])), address.getAddress());
        }
    }

    @Test
    public void anAddressWithoutItsMapPointIsLeftOut() throws Exception {
        ReflectionHelpers.setField(DataManagerSingleton.getInstance(), "token", AuthTokenDAO.getToken());
        // The nopoint variant leaves one address without its map point; only the other remains.
        StandInServer.setVariant("1529", "nopoint");
        AddressDAO dao = new AddressDAO(_app);
        assertEquals(true, complete(dao.initAddresses((result, name) -> { })));
        assertEquals(1, dao.getAddresses().size());
        assertEquals("Terminal 2", dao.getAddresses().get(0).getName());
    }

    /**
     * One terminal entry with its access mode and access time, all as strings.
     */
    private static SoapObject access(String terminal, String mode, String time) {
        return new SoapObject("", "terminal").addProperty("terminal", terminal)
                .addProperty("accessmode", mode).addProperty("accesstime", time);
    }

    private static Object complete(AsyncTask<Void, Integer, Object> task) throws Exception {
        // No timeout: a task that never ends blocks the test.
        Object result = task.get();
        // Runs the main-looper callbacks so the listener has fired before the test reads the DAO.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static JsonElement json(String name) throws Exception {
        // Reads from DATA, the class-load value, not the current property, so expected values
        // always come from the default folder.
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA, name)), StandardCharsets.UTF_8));
    }
}
