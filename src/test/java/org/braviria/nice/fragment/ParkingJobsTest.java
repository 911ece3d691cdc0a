/*
 * Drives the parking screens of NiceAirportActivity under Robolectric. Each test opens the
 * drawer's entry at position 2 through parkings(), taps one section of the list it shows, and
 * checks the screen against parkings.json as parks() reads it. The sections are: 0 vacancies, 1
 * and 2 booking links, 3 the parked-space form, and 4 service articles. Tests that change what the
 * server answers first get a private copy of the data folder in _data, then rewrite parkings.json
 * there with writeParks and press the screen's refresh button. The tap, view and drawer steps are
 * borrowed from the sibling test classes, so their signatures must stay as they are.
 */
package org.braviria.nice.fragment;

import static org.braviria.nice.fragment.AccessAndPlansJobsTest.back;
import static org.braviria.nice.fragment.AccessAndPlansJobsTest.children;
import static org.braviria.nice.fragment.AccessAndPlansJobsTest.copyData;
import static org.braviria.nice.fragment.AccessAndPlansJobsTest.data;
import static org.braviria.nice.fragment.AccessAndPlansJobsTest.field;
import static org.braviria.nice.fragment.AccessAndPlansJobsTest.names;
import static org.braviria.nice.fragment.AccessAndPlansJobsTest.tagged;
import static org.braviria.nice.fragment.AccessAndPlansJobsTest.view;
import static org.braviria.nice.fragment.ShopsAndDealsJobsTest.drawer;
import static org.braviria.nice.fragment.ShopsAndDealsJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.braviria.nice.AppDriver;
import org.braviria.nice.R;
import org.braviria.nice.activity.NiceAirportActivity;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.fragment.locuslabs.ParkingLocationFragment;
import org.braviria.nice.view.ANCATabLayout;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Jobs J14-J19 (SCREENS.md): the parking screens, reached from the drawer's Parkings entry and
 * checked against the stand-in server's car parks (stubs/data/parkings.json) and articles.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingJobsTest {

    /**
     * Set only by parkings(), which every test calls directly or through openVacancies(). Every
     * step helper and view lookup reads it, so one of those two must run first.
     */
    private NiceAirportActivity _activity;
    /**
     * JUnit builds a new test instance per method, so this starts null in each test. It is set
     * either by an explicit copyData() or lazily by writeParks, and it names the folder whose
     * parkings.json and ezp files the test rewrites.
     */
    private Path _data;

    @After
    public void restoreData() {
        // Runs after every test, including failing ones. A throwaway AccessAndPlansJobsTest is
        // built only to reach its restoreData; this class's _data is never handed to it.
        new AccessAndPlansJobsTest().restoreData();
    }

    @Test
    public void vacanciesListFilterByTerminalAndRefresh() throws Exception {
        ListView list = openVacancies();
        JsonArray parks = parks();
        // Counted before any edit, so every car park in the file must have a row; none of them may
        // be filtered out by the screen.
        assertEquals(parks.size(), list.getAdapter().getCount());
        JsonObject p1 = parks.get(0).getAsJsonObject();
        // Passing a null convertView makes the adapter build a fresh row for position 0. Its bar
        // then reflects the adapter's data without the ListView having been laid out.
        RoundCornerProgressBar bar = list.getAdapter().getView(0, null, list).findViewById(R.id.parking_fill_bar);
        // The bar's maximum comes from "stock" and its progress from "occupation", compared
        // exactly with a delta of 0.
        assertEquals(p1.get("stock").getAsFloat(), bar.getMax(), 0);
        assertEquals(p1.get("occupation").getAsFloat(), bar.getProgress(), 0);

        ANCATabLayout tabs = view(_activity, R.id.tab_layout);
        // Tabs 1 and 2 filter by terminal. The expected names are taken from labelsFor("Terminal
        // 1") and labelsFor("Terminal 2"), in file order, so the adapter must keep the file's
        // order too.
        for (int tab = 1; tab <= 2; tab++) {
            tabs.getTabAt(tab).select();
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.parking_name)).getText().toString());
            assertEquals(labelsFor("Terminal " + tab), shown);
        }
        // Back on tab 0, the unfiltered list, so the refreshed vacancy and the missing id are
        // checked across all car parks.
        tabs.getTabAt(0).select();

        // New vacancies, and a car park the service sends without its id, which is left out.
        p1.addProperty("available", "77");
        JsonObject broken = new JsonObject();
        broken.addProperty("label", "P0 sans identifiant");
        parks.add(broken);
        // The first writeParks of this test also creates the private data copy.
        writeParks(parks);
        view(_activity, R.id.refresh_bt).performClick();
        // The assertion passes only once "77" appears somewhere in the screen text within
        // waitUntil's wait.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText().contains("77")));
        assertFalse(AppDriver.screenText().contains("P0 sans identifiant"));
    }

    @Test
    public void parkingsOnTheAirportMapOpenTheirDialog() throws Exception {
        // Copied before parks() reads the file, so the read and the later write both concern the
        // same data.
        _data = copyData();
        JsonArray parks = parks();
        // A car park without coordinates gets no marker.
        parks.get(3).getAsJsonObject().remove("gpslat");
        writeParks(parks);
        openVacancies();
        shadowOf(_activity).clickMenuItem(R.id.action_locate);
        // One marker fewer than car parks, because the car park at index 3 lost its "gpslat".
        // markers() can be null until the map has built its marker group, hence the null check
        // inside the wait.
        assertTrue(AppDriver.waitUntil(() -> markers() != null && markers().getChildCount() == parks.size() - 1));
        ViewGroup shown = markers();

        // Marker 1 is expected to belong to the car park at index 1 of the file. This holds only
        // if markers follow file order, which the skipped car park at index 3 does not disturb for
        // indexes 0 to 2.
        shown.getChildAt(1).performClick();
        // The condition is met at once, so this call is kept only for whatever waitUntil does
        // before it tests its condition.
        AppDriver.waitUntil(() -> true);
        JsonObject p2 = parks.get(1).getAsJsonObject();
        // The dialog is looked up by the tag "parkingDialog", so the code that shows it must use
        // that same tag.
        DialogFragment dialog = (DialogFragment) _activity.getSupportFragmentManager().findFragmentByTag("parkingDialog");
        assertTrue(AppDriver.screenText().contains(p2.get("label").getAsString()));
        // Phone-wide, so that every part of the parking shows.
        assertTrue(dialog.getDialog().getWindow().getDecorView().getWidth() >= 0.9 * _activity.getWindow().getDecorView().getWidth());
        // Each part must have been laid out with a nonzero width and height, not merely be
        // present.
        for (int id : new int[] {R.id.parking_name, R.id.parking_category, R.id.parking_access_time, R.id.parking_vacancies, R.id.parking_fill_bar, R.id.directions_bt})
            assertTrue(dialog.getDialog().findViewById(id).getWidth() > 0 && dialog.getDialog().findViewById(id).getHeight() > 0);
        dialog.getDialog().findViewById(R.id.directions_bt).performClick();
        // The destination is built from the "gpslat" and "gpslon" strings exactly as the file
        // writes them, so the app must not reformat the numbers.
        assertEquals("http://maps.google.com/maps?daddr=" + p2.get("gpslat").getAsString() + "," + p2.get("gpslon").getAsString(),
                shadowOf(_activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void parkingDetailsFromTheService() throws Exception {
        ListView list = openVacancies();
        JsonArray parks = parks();
        JsonObject p1 = parks.get(0).getAsJsonObject();
        // Row 0 opens the details of the first car park in the file.
        tap(list, 0);
        TextView text = view(_activity, R.id.parking_text);
        // The text is filled in asynchronously, so the test waits until it is non-empty before
        // comparing it with "designation".
        assertTrue(AppDriver.waitUntil(() -> text.getText().length() > 0));
        assertEquals(p1.get("designation").getAsString(), text.getText().toString());
        // One pager page for each entry of the car park's "images" array.
        assertEquals(p1.getAsJsonArray("images").size(), ((ViewPager) view(_activity, R.id.view_pager)).getAdapter().getCount());
        // The service gives no warning texts: their rows are hidden.
        assertEquals(View.GONE, ((View) view(_activity, R.id.parking_warning).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) view(_activity, R.id.parking_info_warning).getParent()).getVisibility());

        // Only the designation changes; the refresh must replace the text that is already shown.
        p1.addProperty("designation", "Parking rénové");
        writeParks(parks);
        view(_activity, R.id.refresh_bt).performClick();
        assertTrue(AppDriver.waitUntil(() -> text.getText().toString().equals("Parking rénové")));
        // The car park gone from the service: the details stay.
        parks.remove(0);
        writeParks(parks);
        view(_activity, R.id.refresh_bt).performClick();
        // With nothing visible to wait for, the test lets two seconds of wall-clock time pass; the
        // result of the wait is ignored. The old text must still be there afterwards.
        long answered = System.currentTimeMillis() + 2000;
        AppDriver.waitUntil(() -> System.currentTimeMillis() > answered);
        assertEquals("Parking rénové", text.getText().toString());

        // p1 still holds its coordinates from before it was removed from the file, so the details
        // keep using the car park they were opened on.
        view(_activity, R.id.directions_bt).performClick();
        assertEquals("http://maps.google.com/maps?daddr=" + p1.get("gpslat").getAsString() + "," + p1.get("gpslon").getAsString(),
                shadowOf(_activity).getNextStartedActivity().getDataString());
        view(_activity, R.id.locate_bt).performClick();
        AppDriver.waitUntil(() -> AppDriver.content(_activity) instanceof ParkingLocationFragment);
        // The map fragment exposes its centred point through the view tag "locuslabs:center", and
        // that text starts with the car park's label.
        assertTrue(AppDriver.waitUntil(() -> tagged(_activity, "locuslabs:center").startsWith(p1.get("label").getAsString())));
        // Back on the details: still one map in them.
        back(_activity);
        // Exactly one child fragment, so returning from the location screen must not add a second
        // map to the details.
        assertEquals(1, AppDriver.content(_activity).getChildFragmentManager().getFragments().size());
    }

    @Test
    public void aCarParkWithoutCoordinates() throws Exception {
        JsonArray parks = parks();
        // Only the latitude is removed; the longitude stays in place.
        parks.get(0).getAsJsonObject().remove("gpslat");
        writeParks(parks);
        ListView list = openVacancies();
        // Its details show, without a point on their map or directions.
        tap(list, 0);
        assertTrue(AppDriver.waitUntil(() -> view(_activity, R.id.loading).getVisibility() == View.GONE));
        // Earlier started activities are cleared so that the assertNull below sees only what the
        // directions button starts.
        shadowOf(_activity).clearNextStartedActivities();
        view(_activity, R.id.directions_bt).performClick();
        assertNull(shadowOf(_activity).getNextStartedActivity());
        back(_activity);
        // Back on the list, which reloads its car parks first.
        assertTrue(AppDriver.waitUntil(() -> view(_activity, R.id.loading).getVisibility() == View.GONE));
        // First of the list, it leaves the map of all car parks where it is.
        shadowOf(_activity).clickMenuItem(R.id.action_locate);
        // The marker count is the same as in the map test: the car park without a latitude is
        // skipped, and the first entry of the list has no special role.
        assertTrue(AppDriver.waitUntil(() -> markers() != null && markers().getChildCount() == parks.size() - 1));
    }

    @Test
    public void bookingPagesAndTheBookingLink() {
        parkings();
        // The localized query string is appended to both booking addresses, so the check follows
        // whichever locale the test runs in.
        String lang = _activity.getString(R.string.wv_param_lang);
        ListView sections = view(_activity, R.id.list);
        // Sections 1 and 2 open the browser instead of a screen, so each check reads the next
        // started activity.
        tap(sections, 1);
        assertEquals("https://app-reservation.airport.example/booking/cpbookingsearch.aspx?" + lang,
                shadowOf(_activity).getNextStartedActivity().getDataString());
        tap(sections, 2);
        assertEquals("https://reservation.airport.example/singleclient/login.aspx?MODE=CONNECT&" + lang,
                shadowOf(_activity).getNextStartedActivity().getDataString());

        // A parking link to another page leaves the screen as it is.
        _activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("airport://parking/tarifs")));
        AppDriver.waitUntil(() -> true);
        assertTrue(AppDriver.content(_activity) instanceof ParkingsFragment);
        // The book link is handled in place and loads a web page into the content fragment.
        _activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("airport://parking/book")));
        AppDriver.waitUntil(() -> true);
        View page = AppDriver.content(_activity).getView();
        // The content root can be the WebView itself or a layout that contains it, so the nested
        // case falls back to a depth-first search.
        WebView web = page instanceof WebView ? (WebView) page : findWebView((ViewGroup) page);
        assertEquals("https://parking-booking.example/booking/cpbookingsearch.aspx?" + lang, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rememberWhereIParked() throws Exception {
        // The camera permission is granted up front so the snap button can go straight to the
        // capture intent.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);
        parkings();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE; Robolectric's package manager resolves
        // only what a test has registered.
        shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Saved before the car parks arrive: without one, and the late answer finds the form gone.
        CountDownLatch slow = AppDriver.holdQueuedTasks();
        // Section 3 opens the parked-space form.
        tap((ListView) view(_activity, R.id.list), 3);
        takePhoto(true);
        view(_activity, R.id.save_space).performClick();
        AppDriver.waitUntil(() -> true);
        // Between the latch at 237 and the countDown below, no car park list has loaded, so the
        // saved space shows the no_parking text.
        assertEquals(_activity.getString(R.string.no_parking), ((TextView) view(_activity, R.id.parking_name)).getText().toString());
        slow.countDown();
        // After the release, the test waits until the DAO holds the car parks before it resets the
        // form and uses the spinner.
        AppDriver.waitUntil(() -> DataManagerSingleton.getInstance().getParkingDAO().getParkings() != null);
        // Deleting the saved space brings the form back for the next round.
        view(_activity, R.id.delete_space).performClick();
        AppDriver.waitUntil(() -> true);
        Spinner choice = view(_activity, R.id.choose_parking);
        assertTrue(AppDriver.waitUntil(() -> choice.getAdapter() != null));
        // A cancelled picture leaves none to save.
        view(_activity, R.id.snap_space).performClick();
        // A cancelled result with null data leaves the form without a picture.
        shadowOf(_activity).receiveResult(shadowOf(_activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        view(_activity, R.id.save_space).performClick();
        assertEquals(_activity.getString(R.string.img_not_found), ShadowToast.getTextOfLatestToast());
        String p2 = parks().get(1).getAsJsonObject().get("label").getAsString();
        choice.setSelection(1);
        takePhoto(true);
        // The preview shows the camera's JPEG, decoded by the platform.
        Bitmap preview = ((BitmapDrawable) ((ImageView) view(_activity, R.id.space_picture)).getDrawable()).getBitmap();
        assertEquals(40, preview.getWidth());
        // The sample is the centre pixel. JPEG is lossy, so pure red is checked with a margin: red
        // above 240, green and blue below 16.
        int pixel = preview.getPixel(20, 15);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
        ((EditText) view(_activity, R.id.comment)).setText("Niveau -1, allée C");
        view(_activity, R.id.save_space).performClick();
        AppDriver.waitUntil(() -> true);
        assertEquals(p2, ((TextView) view(_activity, R.id.parking_name)).getText().toString());
        assertEquals("Niveau -1, allée C", ((TextView) view(_activity, R.id.comment)).getText().toString());
        // The expected text is the space_date_label string, one space, then today's date in the
        // numeric format.
        String today = android.text.format.DateUtils.formatDateTime(_activity, System.currentTimeMillis(),
                android.text.format.DateUtils.FORMAT_NUMERIC_DATE);
        assertEquals(_activity.getString(R.string.space_date_label) + " " + today,
                ((TextView) view(_activity, R.id.date)).getText().toString());

        view(_activity, R.id.delete_space).performClick();
        AppDriver.waitUntil(() -> true);
        // Saved without choosing a parking.
        takePhoto(true);
        view(_activity, R.id.save_space).performClick();
        AppDriver.waitUntil(() -> true);
        assertEquals(_activity.getString(R.string.no_parking), ((TextView) view(_activity, R.id.parking_name)).getText().toString());

        // The camera reports a picture but leaves its file empty: no preview, and the space is saved.
        view(_activity, R.id.delete_space).performClick();
        AppDriver.waitUntil(() -> true);
        takePhoto(false);
        // The drawable is still present, but it carries no bitmap when the file is empty.
        assertNull(((BitmapDrawable) ((ImageView) view(_activity, R.id.space_picture)).getDrawable()).getBitmap());
        view(_activity, R.id.save_space).performClick();
        AppDriver.waitUntil(() -> true);
        assertEquals(_activity.getString(R.string.no_parking), ((TextView) view(_activity, R.id.parking_name)).getText().toString());
    }

    @Test
    public void parkingServicesArticles() throws Exception {
        _data = copyData();
        // The services node file inside the private data copy.
        Path node = _data.resolve("ezp/680164.json");
        // The file is kept in memory so it can be written back for the second half of the test.
        byte[] services = Files.readAllBytes(node);
        // The node missing on the server: an empty list, no endless loading.
        Files.delete(node);
        parkings();
        ListView sections = view(_activity, R.id.list);
        tap(sections, 4);
        assertTrue(AppDriver.waitUntil(() -> view(_activity, R.id.loading).getVisibility() == View.GONE));
        // The screen must end with zero rows, not keep its loading state, when the node is
        // missing.
        assertEquals(0, ((ListView) view(_activity, R.id.list)).getCount());
        back(_activity);

        // Restored before the tap, so the second opening fetches the node again.
        Files.write(node, services);
        tap((ListView) view(_activity, R.id.list), 4);
        // Titles are read from the node's "article" children, in file order.
        List<String> titles = names(children("ezp/680164.json", "article"));
        ListView list = view(_activity, R.id.list);
        assertTrue(AppDriver.waitUntil(() -> list.getCount() == titles.size()));
        for (int i = 0; i < titles.size(); i++)
            assertEquals(titles.get(i), list.getAdapter().getItem(i));
        tap(list, 1);
        assertEquals(titles.get(1), ((TextView) view(_activity, R.id.article_title)).getText().toString());
        WebView body = view(_activity, R.id.article_text);
        // The article body is loaded through loadDataWithBaseURL, and the page only has to contain
        // the "body" field.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data
                .contains(field(children("ezp/680164.json", "article").get(1), "body")));
    }

    // ------- steps -------

    private void parkings() {
        // A null intent launches the app as from the launcher, with no deep link.
        _activity = AppDriver.launch(null);
        drawer(_activity, 2);
    }

    private ListView openVacancies() {
        parkings();
        // The first section of the parking list opens the vacancies list, which reuses the same
        // list id.
        tap((ListView) view(_activity, R.id.list), 0);
        ListView list = view(_activity, R.id.list);
        // The wait's result is ignored, so a list that stays empty is still returned and the
        // caller's assertions catch it.
        AppDriver.waitUntil(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** Answers the camera intent as the device's camera would: a small red JPEG in the file it names, if written. */
    private void takePhoto(boolean written) throws IOException {
        view(_activity, R.id.snap_space).performClick();
        ShadowActivity.IntentForResult request = shadowOf(_activity).getNextStartedActivityForResult();
        // The app names the output file itself through EXTRA_OUTPUT, and the picture is written
        // there.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("org.braviria.nice.fileprovider", output.getAuthority());
        // The FileProvider Uri names a file of the app's pictures folder (res/xml/file_paths.xml).
        File picture = new File(_activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // The stream creates or truncates the file in both cases, so written=false leaves an empty
        // file behind.
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.RED);
            if (written)
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // RESULT_OK comes with null data, so the app has to read the picture from the file it
        // named, not from the result.
        shadowOf(_activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppDriver.waitUntil(() -> true);
    }

    private ViewGroup markers() {
        // Searches the whole window, not only the content fragment, and returns null until a view
        // tagged "locuslabs:markers" exists.
        return _activity.getWindow().getDecorView().findViewWithTag("locuslabs:markers");
    }

    private JsonArray parks() throws IOException {
        // Callers change the returned array and pass it to writeParks; the file changes only
        // through that call.
        return data("parkings.json").getAsJsonArray();
    }

    /**
     * Creates the private data copy on first use, so tests that only write need no explicit
     * copyData().
     */
    private void writeParks(JsonArray parks) throws IOException {
        if (_data == null)
            _data = copyData();
        // Replaces the whole file with the array as compact UTF-8 JSON.
        Files.write(_data.resolve("parkings.json"), parks.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Collects the labels of car parks that have an access entry whose "terminal" equals the
     * argument exactly, in file order. Every car park must have a "terminals" array, or the loop
     * throws.
     */
    private List<String> labelsFor(String terminal) throws IOException {
        List<String> labels = new ArrayList<>();
        for (JsonElement park : parks()) {
            for (JsonElement access : park.getAsJsonObject().getAsJsonArray("terminals")) {
                if (access.getAsJsonObject().get("terminal").getAsString().equals(terminal)) {
                    labels.add(park.getAsJsonObject().get("label").getAsString());
                    // A car park with several accesses in the same terminal is listed only once.
                    break;
                }
            }
        }
        return labels;
    }

    /**
     * Depth first in child order, returning the first WebView found, or null when the tree has
     * none.
     */
    private static WebView findWebView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView)
                return (WebView) child;
            if (child instanceof ViewGroup && findWebView((ViewGroup) child) != null)
                return findWebView((ViewGroup) child);
        }
        return null;
    }
}
