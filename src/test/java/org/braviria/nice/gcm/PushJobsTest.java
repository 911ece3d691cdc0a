/*
 * Robolectric tests that drive the app's push code from start to screen. Launching the activity
 * must register the device token with StandInServer and mark it sent in shared preferences. Each
 * message handed to FirebaseListenerService must post exactly one notification whose content
 * intent opens the matching screen. The helper receive() clears all notifications first, so each
 * test reads only the one its message produced. The server variant "1698" is switched on by one
 * test and reset after every test by crisisOff, and the unreachable-server case restarts the
 * server in finally, so neither state leaks into the next test.
 */
package org.braviria.nice.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.braviria.nice.AppDriver;
import org.braviria.nice.R;
import org.braviria.nice.activity.NiceAirportActivity;
import org.braviria.nice.fragment.FlightDetailFragment;
import org.braviria.nice.fragment.NewsDetailFragment;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** J32 (push registration at start) and J31 (a push message's notification and the screen it opens). */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * JUnit makes a new instance for each test method, so this is read once per test and shared by
     * the preferences, notification and string lookups below.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void crisisOff() {
        StandInServer.setVariant("1698", null);
    }

    @Test
    public void startRegistersTheDeviceTokenWithThePushBackend() {
        NiceAirportActivity activity = AppDriver.launch(null);
        // getResult() is read synchronously, which assumes the instance-id task has completed once
        // the activity is up; a Play services Task throws IllegalStateException when it has not.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The spaces around android keep the check from matching the word inside a longer one.
        assertTrue(StandInServer.pushDevice(token).contains(" android "));
        assertEquals(token, PushRegistrationManager.getRegistrationId(context));
        SharedPreferences prefs = context.getSharedPreferences(GCMRegistrationIntentService.GCM_REG_INTENT_PREFS, Context.MODE_PRIVATE);
        // Sending the token runs asynchronously after launch, so the flag is polled rather than
        // read once.
        assertTrue(AppDriver.waitUntil(() -> prefs.getBoolean(GCMRegistrationIntentService.SENT_TOKEN_TO_SERVER, false)));

        // An id the backend never registered is refused.
        prefs.edit().putString(GCMRegistrationIntentService.GCM_TOKEN, "unregistered").commit();
        // A one-element array lets the callback lambda store its result, since a lambda may only
        // capture effectively final locals; null means no answer yet.
        Object[] answer = new Object[1];
        PushRegistrationManager.setProviderNotifStatus(PushRegistrationManager.NOTIF_TYPE_COM, false, activity, (result, task) -> answer[0] = result);
        assertTrue(AppDriver.waitUntil(() -> answer[0] != null));
        assertEquals(false, answer[0]);
        // No switch state is held for the refused id, so the request was not applied.
        assertEquals(null, StandInServer.pushSwitch("unregistered", PushRegistrationManager.NOTIF_TYPE_COM));

        // A later start with the push backend unreachable: once all attempts fail (30 to 45 s of
        // back-off) the token is no longer marked as sent.
        StandInServer.stop();
        try {
            // Runs the registration service once by hand against the stopped server, through the
            // create, handleIntent and destroy steps Android would run for one intent.
            Robolectric.buildIntentService(GCMRegistrationIntentService.class).create().handleIntent().destroy();
            // The default true means a missing key does not pass; only a stored false does.
            BooleanSupplier notSent = () -> !prefs.getBoolean(GCMRegistrationIntentService.SENT_TOKEN_TO_SERVER, true);
            // Chained with ||, up to three waits cover the back-off; the first one that sees the
            // flag cleared ends the chain.
            assertTrue(AppDriver.waitUntil(notSent) || AppDriver.waitUntil(notSent) || AppDriver.waitUntil(notSent));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void flightMessageOpensTheFlightDetails() {
        // The level the code is written for: from 31 on, its PendingIntent (FLAG_UPDATE_CURRENT alone)
        // throws on a device, which Robolectric does not check.
        assertEquals(29, context.getApplicationInfo().targetSdkVersion);
        // HP is today at 06:30 local time in epoch seconds; the flight date checked below comes
        // out as today's yyyyMMdd, matching new Date().
        long hp = LocalDate.now().atTime(6, 30).atZone(ZoneId.systemDefault()).toEpochSecond();
        // The flight id is sent with a leading space, and the intent extra checked below is
        // "AF7701", so the listener trims it.
        Notification n = receive("Gate changed", "{\"id_vol\":\" AF7701\",\"HP\":" + hp + ",\"sens\":\"D\"}");
        assertEquals(context.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gate changed", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent() gives the Intent the notification would launch, without firing it.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("AF7701", intent.getStringExtra(FirebaseListenerService.FLIGHT_ID));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), intent.getStringExtra(FirebaseListenerService.FLIGHT_DATE));

        // a flight the user follows (the only ones pushed)
        context.getSharedPreferences(NiceAirportActivity.PREFS_FOLLOWED_FLIGHTS, Context.MODE_PRIVATE).edit()
                .putString("FollowedFlight_1", "AF7701_" + intent.getStringExtra(FirebaseListenerService.FLIGHT_DATE) + "_DEPARTURE").commit();
        // Launching with that intent plays the user tapping the notification.
        NiceAirportActivity activity = AppDriver.launch(intent);
        assertTrue(AppDriver.content(activity) instanceof FlightDetailFragment);
        assertEquals("FlightNotif", activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        // The screen fills from the server asynchronously, so both texts are polled together.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText().contains("Vol AF7701") && AppDriver.screenText().contains("Salle A")));
    }

    @Test
    public void newsCrisisAndLinkMessagesOpenTheirScreens() {
        // An extra holding only NodeID gives a news notification titled with push_news_title.
        Notification news = receive("Nouvelle ligne", "{\"NodeID\":\"1561\"}");
        assertEquals(context.getString(R.string.push_news_title), news.extras.getString(Notification.EXTRA_TITLE));
        NiceAirportActivity activity = AppDriver.launch(shadowOf(news.contentIntent).getSavedIntent());
        assertTrue(AppDriver.content(activity) instanceof NewsDetailFragment);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText().contains("Nouvelle ligne vers Copenhague")));
        // a news the server no longer has: its screen stays empty
        activity.onNewIntent(shadowOf(receive("Ancienne", "{\"NodeID\":\"9999\"}").contentIntent).getSavedIntent());
        // Waiting for the loading view to be GONE makes sure the load finished; checking the old
        // text alone could pass before the new fragment replaced it.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.content(activity).getView().findViewById(R.id.loading).getVisibility() == View.GONE
                && !AppDriver.screenText().contains("Nouvelle ligne vers Copenhague")));

        // the app already open: onNewIntent
        StandInServer.setVariant("1698", "on");
        // With that server variant on, an extra holding only type 1 gives a crisis notification.
        Notification crisis = receive("Grève", "{\"type\":\"1\"}");
        assertEquals(context.getString(R.string.push_crisis_title), crisis.extras.getString(Notification.EXTRA_TITLE));
        activity.onNewIntent(shadowOf(crisis.contentIntent).getSavedIntent());
        // isCrisisInfo tells the crisis screen apart from a news screen, since both are
        // NewsDetailFragment.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.content(activity) instanceof NewsDetailFragment
                && ((NewsDetailFragment) AppDriver.content(activity)).isCrisisInfo()
                && AppDriver.screenText().contains("Grève du contrôle aérien")));

        // An inappurl extra leads to a browser intent instead of a screen of the app.
        Notification link = receive("Promo", "{\"inappurl\":\"https://www.example.org/promo\"}");
        activity.onNewIntent(shadowOf(link.contentIntent).getSavedIntent());
        // getNextStartedActivity returns the intent the activity started, without running it.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/promo", browser.getDataString());
    }

    @Test
    public void topicMessagesShowNothing() {
        // A message from a /topics/ sender posts nothing, even though it carries a message text.
        Robolectric.buildService(FirebaseListenerService.class).create().get().onMessageReceived(new RemoteMessage("/topics/news",
                Collections.singletonMap("message", "Hello")));
        assertTrue(notifications().isEmpty());
    }

    /** Hands a message to the app's listener service as the push service would; returns its notification. */
    private Notification receive(String message, String extra) {
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("extra", extra);
        // Clearing first makes the count below apply to this message only, as tests call this
        // several times.
        notificationManager().cancelAll();
        // The sender is numeric, not a /topics/ one, which is the case that shows a notification.
        Robolectric.buildService(FirebaseListenerService.class).create().get().onMessageReceived(new RemoteMessage("1234567890", data));
        List<Notification> all = notifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Robolectric's shadow lists posted notifications that are not cancelled, so cancelAll empties
     * it.
     */
    private List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }
}
