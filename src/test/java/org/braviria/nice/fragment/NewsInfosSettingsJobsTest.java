/*
 * Exercises the news, crisis banner, contact, infos and tutorial, and notification-settings
 * screens through NiceAirportActivity, with the data served by StandInServer. Navigation and
 * lookups go through helpers shared with ShopsAndDealsJobsTest: drawer switches screens by menu
 * index, view finds a view on the current screen, and tap picks a list row. Several tests stop the
 * server partway through or switch the "1698" variant, so an @After method restores both after
 * every test. Loading dots, late image loads and server refusals that arrive after a screen is
 * left are also covered.
 */
package org.braviria.nice.fragment;

import static org.braviria.nice.fragment.ShopsAndDealsJobsTest.drawer;
import static org.braviria.nice.fragment.ShopsAndDealsJobsTest.layout;
import static org.braviria.nice.fragment.ShopsAndDealsJobsTest.start;
import static org.braviria.nice.fragment.ShopsAndDealsJobsTest.tap;
import static org.braviria.nice.fragment.ShopsAndDealsJobsTest.text;
import static org.braviria.nice.fragment.ShopsAndDealsJobsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.braviria.nice.AppDriver;
import org.braviria.nice.R;
import org.braviria.nice.activity.NiceAirportActivity;
import org.braviria.nice.activity.TutorialActivity;
import org.braviria.nice.gcm.PushRegistrationManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Jobs J25-J29 (SCREENS.md) through NiceAirportActivity against the stand-in server: news
 * stubs/data/ezp/1544.json, crisis 1698-on.json, infos and contact 680146.json, tutorial 680114.json.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsInfosSettingsJobsTest {

    /**
     * This runs after each test, failed ones included, so a stopped server or a variant switched
     * to "on" never carries over into the next test.
     */
    @After
    public void serverAsInTheData() {
        StandInServer.start();
        StandInServer.setVariant("1698", null);
    }

    @Test
    public void newsListDetailShareAndRefresh() {
        NiceAirportActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.crisis_header).getVisibility());
        drawer(activity, 6);
        // Drawer index 6 is the news list, which must end up with four rows.
        assertTrue(AppDriver.waitUntil(() -> ((ListView) view(activity, R.id.list)).getCount() == 4));
        // The list's children are laid out before they are read, so that getChildAt returns real
        // rows.
        layout(AppDriver.content(activity).getView());
        ListView list = (ListView) view(activity, R.id.list);
        View row = list.getChildAt(0);
        assertEquals("Nouvelle ligne vers Copenhague", text(row.findViewById(R.id.news_title)));
        assertEquals("Dès le printemps, une nouvelle ligne relie l'aéroport à Copenhague trois fois par semaine."
                + " Renseignements : 04 93 21 30 30.", text(row.findViewById(R.id.news_overview)));
        // The expected date is formatted with the default locale's short date style. The row must
        // therefore use the same formatter.
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(1765180800000L)),
                text(row.findViewById(R.id.news_date)));
        assertTrue(AppDriver.waitUntil(() -> ((ImageView) row.findViewById(R.id.news_image)).getDrawable() != null));
        // No picture at all: the default one.
        ImageView noPicture = list.getChildAt(2).findViewById(R.id.news_image);
        assertEquals(R.drawable.news_default, shadowOf(noPicture.getDrawable()).getCreatedFromResId());
        // The first row, its picture still loading, is reused for that news: the default picture stays.
        ImageLoader.getInstance().clearMemoryCache();
        View reused = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(2, reused, list);
        assertTrue(AppDriver.waitUntil(() -> reused.findViewById(R.id.loading_anim).getVisibility() == View.GONE));
        assertEquals(R.drawable.news_default, shadowOf(((ImageView) reused.findViewById(R.id.news_image)).getDrawable()).getCreatedFromResId());

        // Refreshing without the server says so and keeps the list.
        StandInServer.stop();
        view(activity, R.id.refresh_bt).performClick();
        assertTrue(AppDriver.waitUntil(() -> activity.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(4, list.getCount());
        StandInServer.start();
        // The adapter is captured first, so the wait proves that a new adapter was set, not just
        // that the old one still holds four rows.
        Object before = list.getAdapter();
        view(activity, R.id.refresh_bt).performClick();
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter() != before && list.getCount() == 4));

        tap((ListView) view(activity, R.id.list), 0);
        assertTrue(AppDriver.content(activity) instanceof NewsDetailFragment);
        assertEquals("Nouvelle ligne vers Copenhague", text(view(activity, R.id.news_title)));
        // The pager for this news item has three pages.
        assertEquals(3, ((ViewPager) view(activity, R.id.view_pager)).getAdapter().getCount());
        assertTrue(shadowOf((WebView) view(activity, R.id.news_text)).getLastLoadDataWithBaseURL().data
                .contains("trois fois par semaine"));
        view(activity, R.id.share_bt).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the share_news_template string filled with the title and the
        // article's address. The subject is the title alone.
        assertEquals(activity.getString(R.string.share_news_template, "Nouvelle ligne vers Copenhague",
                "https://mobile.airport.example/Actualites/1561"), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Nouvelle ligne vers Copenhague", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * With the "1698" variant on, the banner shows the crisis title. Tapping it opens the crisis
     * as a NewsDetailFragment, with the imp_info title and toolbar background, and the banner
     * hides while that screen is up. Popping back shows the banner again. After the variant is
     * cleared, the banner hides on the next check.
     */
    @Test
    public void crisisBannerOpensTheImportantInformationUntilTheServerDropsIt() {
        StandInServer.setVariant("1698", "on");
        NiceAirportActivity activity = start();
        View banner = activity.findViewById(R.id.crisis_header);
        assertTrue(AppDriver.waitUntil(() -> banner.getVisibility() == View.VISIBLE));
        assertEquals("Grève du contrôle aérien", text(banner.findViewById(R.id.crisis_title)));

        banner.performClick();
        assertTrue(AppDriver.waitUntil(() -> AppDriver.content(activity) instanceof NewsDetailFragment
                && view(activity, R.id.loading).getVisibility() == View.GONE));
        assertEquals("Grève du contrôle aérien", text(view(activity, R.id.news_title)));
        assertTrue(shadowOf((WebView) view(activity, R.id.news_text)).getLastLoadDataWithBaseURL().data
                .contains("<div class='alertNew'><p><p>En raison d'un mouvement social"));
        assertEquals(activity.getString(R.string.imp_info), text(activity.findViewById(R.id.tv_title)));
        assertEquals(R.drawable.bg_imp_info_header,
                shadowOf(activity.findViewById(R.id.my_toolbar).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, banner.getVisibility());
        // Tapping the banner again reloads the crisis on screen rather than stacking another copy.
        banner.performClick();
        AppDriver.waitUntil(() -> view(activity, R.id.loading).getVisibility() == View.GONE);
        // Only one back-stack entry exists, so the second tap reloaded the crisis already on
        // screen instead of pushing another one.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Once the server has no crisis, the next 5-minute check hides the banner.
        StandInServer.setVariant("1698", null);
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        assertTrue(AppDriver.waitUntil(() -> banner.getVisibility() == View.GONE));
    }

    @Test
    public void contactArticleAndMail() {
        NiceAirportActivity activity = start();
        // Without the server and with nothing loaded, the screen opens without the article.
        StandInServer.stop();
        // Drawer index 7 is the contact screen. With the server stopped, loading must still end.
        drawer(activity, 7);
        assertTrue(AppDriver.waitUntil(() -> view(activity, R.id.loading).getVisibility() == View.GONE));
        StandInServer.start();
        // The test leaves to screen 0 so that coming back to 7 loads the screen again.
        drawer(activity, 0);
        // The screen is drawn while its article loads, with the loading dots.
        CountDownLatch loader = AppDriver.holdQueuedTasks();
        drawer(activity, 7);
        assertEquals(View.VISIBLE, view(activity, R.id.loading).getVisibility());
        // Only a weak reference is kept to the loading dots, so that the test itself does not keep
        // them alive for the check at the end.
        WeakReference<View> dots = new WeakReference<>(((ViewGroup) view(activity, R.id.loading)).getChildAt(0));
        View window = activity.getWindow().getDecorView();
        // The whole window is drawn into a bitmap of its own size while loading is visible, so the
        // dots are drawn at least once before the screen is left.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        loader.countDown();
        assertTrue(AppDriver.waitUntil(() -> view(activity, R.id.loading).getVisibility() == View.GONE));
        assertEquals(activity.getString(R.string.contact_menu), activity.getTitle().toString());
        assertTrue(shadowOf((WebView) view(activity, R.id.article_text)).getLastLoadDataWithBaseURL().data
                .contains("Standard : 04 00 00 00 00"));

        // No mail app: nothing opens.
        view(activity, R.id.send_mail_bt).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Registering an activity for a mailto SENDTO intent makes the package manager report a
        // mail app. The same button must then start that intent, with the address as its data and
        // as the first EXTRA_EMAIL entry.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:contact@airport.example")), mailApp);
        view(activity, R.id.send_mail_bt).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@airport.example", mail.getDataString());
        assertEquals("contact@airport.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Once the screen is left, nothing holds its loading dots any more.
        drawer(activity, 6);
        // Garbage collection is requested on every poll of the wait. The wait succeeds only once
        // nothing holds a strong reference to the dots.
        assertTrue(AppDriver.waitUntil(() -> {
            System.gc();
            return dots.get() == null;
        }));
    }

    @Test
    public void tutorialAtFirstLaunchThenInfosWithoutContact() {
        // The app is launched through AppDriver.launch rather than start. On this first launch it
        // must start TutorialActivity, which is then built from that very intent.
        NiceAirportActivity activity = AppDriver.launch(null);
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), first.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, first).setup().get();
        ViewPager pages = tutorial.findViewById(R.id.view_pager);
        assertEquals(4, pages.getAdapter().getCount());
        assertTrue(AppDriver.screenText().contains("Bienvenue"));
        // The last page's text is absent until the pager moves to page 3 without smooth scrolling,
        // so that page is not shown at launch.
        assertFalse(AppDriver.screenText().contains("Parkings\nConsultez"));
        pages.setCurrentItem(3, false);
        assertTrue(AppDriver.screenText().contains("Parkings\nConsultez les places disponibles"));
        tutorial.findViewById(R.id.close_button).performClick();
        assertTrue(tutorial.isFinishing());

        // Without the server, infos offer only the tutorial.
        StandInServer.stop();
        drawer(activity, 8);
        assertTrue(AppDriver.waitUntil(() -> view(activity, R.id.loading).getVisibility() == View.GONE));
        // Drawer index 8 is infos. With the server stopped, it lists only the tutorial row.
        assertEquals(1, ((ListView) view(activity, R.id.list)).getCount());
        StandInServer.start();
        drawer(activity, 0);
        drawer(activity, 8);
        assertTrue(AppDriver.waitUntil(() -> ((ListView) view(activity, R.id.list)).getCount() == 4));
        String[] rows = {activity.getString(R.string.tuto), "Objets trouvés", "Assistance aux personnes à mobilité réduite", "Wi-Fi gratuit"};
        for (int i = 0; i < rows.length; i++) {
            // The tutorial row comes first, followed by the three articles in the server's order.
            assertEquals(rows[i], ((ListView) view(activity, R.id.list)).getItemAtPosition(i));
        }

        tap((ListView) view(activity, R.id.list), 2);
        assertEquals("Assistance aux personnes à mobilité réduite", activity.getTitle().toString());
        // The article opened from row 2 hides its image view.
        assertEquals(View.GONE, view(activity, R.id.article_image).getVisibility());
        activity.getSupportFragmentManager().popBackStackImmediate();
        tap((ListView) view(activity, R.id.list), 0);
        // Row 0 does not open an article: it starts TutorialActivity.
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Both switches start on. Turning them off sends "0" for notifFlight and notifComm and stores
     * false under both preference keys. When the server cannot be reached, turning news back on
     * fails and reverts both the switch and its preference, and the server keeps "0". The same
     * revert must happen when the failure arrives after the screen is left or after the app goes
     * to the background.
     */
    @Test
    public void notificationSwitchesRegisteredAndARefusalReverted() throws Exception {
        NiceAirportActivity activity = start();
        String regId = PushRegistrationManager.getRegistrationId(activity);
        drawer(activity, 10);
        CompoundButton flights = (CompoundButton) view(activity, R.id.flight_notif_switch);
        CompoundButton news = (CompoundButton) view(activity, R.id.com_notif_switch);
        assertTrue(flights.isChecked() && news.isChecked());
        SharedPreferences prefs = activity.getSharedPreferences(ParametersFragment.PREFS_NOTIFS, 0);

        flights.performClick();
        news.performClick();
        // The wait covers the server values and one preference. The other preference is asserted
        // right after.
        assertTrue(AppDriver.waitUntil(() -> "0".equals(StandInServer.pushSwitch(regId, "notifFlight"))
                && "0".equals(StandInServer.pushSwitch(regId, "notifComm"))
                && !prefs.getBoolean(ParametersFragment.NOTIF_COM_ENABLED, true)));
        assertFalse(prefs.getBoolean(ParametersFragment.NOTIF_FLIGHT_ENABLED, true));

        // The server cannot be reached: the switch goes back, with a message.
        StandInServer.stop();
        news.performClick();
        assertTrue(AppDriver.waitUntil(() -> AppDriver.screenText().contains(activity.getString(R.string.server_error))));
        assertFalse(news.isChecked());
        assertFalse(prefs.getBoolean(ParametersFragment.NOTIF_COM_ENABLED, true));
        assertEquals("0", StandInServer.pushSwitch(regId, "notifComm"));

        // The refusal arrives once the screen is left, then once the app is in the background.
        news.performClick();
        // The intent moves the activity to another screen, and the pending transaction is
        // committed before the queued request is allowed to finish.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("niceairport://news")));
        activity.getSupportFragmentManager().executePendingTransactions();
        AppDriver.finishQueuedTasks();
        drawer(activity, 10);
        // The settings screen is a fresh instance, so its switch is looked up again.
        CompoundButton again = (CompoundButton) view(activity, R.id.com_notif_switch);
        again.performClick();
        AppDriver.toBackground(activity);
        AppDriver.finishQueuedTasks();
        assertFalse(again.isChecked());
        assertFalse(prefs.getBoolean(ParametersFragment.NOTIF_COM_ENABLED, true));
    }
}
