/*
 * Sets up process-wide services once at startup: default font injection, an image loader caching
 * in memory and on disk, the LocusLabs map SDK with its offline map pack, the analytics tracker,
 * and a default java.net cookie manager. Activities cast getApplication() to this class to send
 * analytics screens, check map readiness and get the followed-flights manager. That manager stays
 * null until initializeFollowedFlightsManager is called. Screen names pass through gaStringFormat,
 * which strips accents and punctuation before they are sent.
 */
package org.braviria.nice.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.locuslabs.sdk.configuration.LocusLabs;
import com.locuslabs.sdk.maps.model.VenueDatabase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.Normalizer;
import java.util.regex.Pattern;

import org.braviria.nice.R;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.locuslabs.LocusLabsMapPack;
import org.braviria.nice.manager.FollowedFlightsManager;
import org.braviria.nice.view.FollowedFlightsView;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class NiceAirportApplication extends MultiDexApplication {
	public static final String TAG = "NiceAirportApplication";

	public static final String LOCUSLABS_ACCOUNT_ID = "YOUR_LOCUSLABS_ACCOUNT_ID";

	private FollowedFlightsManager _followedFlightsManager;

	/**
	 * The global <code>Tracker</code>
	 */
	Tracker _tracker = null;

	private VenueDatabase _venueDatabase;

	/**
	 * Set only from the LocusLabs ready callback, which can fire after onCreate has returned;
	 * until then isLocusLabsReady reports false and _venueDatabase is null.
	 */
	private boolean _locusLabsReady = false;

	@Override
	public void onCreate() {
		super.onCreate();
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/TitilliumWeb/TitilliumWeb-Regular.ttf")
				.setFontAttrId(R.attr.fontPath)
				.build()
		);

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		ImageLoader.getInstance().init(config);

		initLocusLabs();

		// Creating the tracker here matters because gaSendScreen uses the _tracker field directly
		// rather than calling getTracker.
		getTracker();

		// Installs a process-wide cookie store, so HttpURLConnection requests share cookies across
		// calls.
		CookieHandler.setDefault(new CookieManager());
	}

	/**
	 * Gets the default <code>Tracker</code> for this <code>Application</code>.
	 *
	 * @return the <code>Tracker</code>
	 */
	synchronized Tracker getTracker() {
		// Lazy creation under the method's lock, so the tracker is built at most once.
		if (_tracker == null) {
			GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
			_tracker = ga.newTracker(R.xml.global_tracker);
		}
		return _tracker;
	}

	/**
	 * Send screen views for Google analytics 
	 * 
	 * @param screenName
	 */
	public void gaSendScreen(String screenName) {
		Log.d("Analytics", gaStringFormat(screenName));
		_tracker.setScreenName(gaStringFormat(screenName));
		_tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Example: "Écran: Départs!" becomes "Ecran: Departs!" after NFD splits off the accents and
	 * they are removed. The colon and the exclamation mark then turn into spaces, and the runs of
	 * spaces collapse and are trimmed, giving "Ecran Departs". Letters, digits, spaces, slashes
	 * and underscores are kept, so "Infos_utiles/Tutoriel/page_1" passes unchanged.
	 */
	public static String gaStringFormat(String p_text) {
		String nfdNormalizedString = Normalizer.normalize(p_text, Normalizer.Form.NFD);
		Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
		return pattern.matcher(nfdNormalizedString).replaceAll("").replaceAll("([^0-9A-Za-z /_])", " ").replaceAll("\\s+", " ").trim();
	}

	/**
	 * SDK initialization reports readiness through a callback; the venue database is created only
	 * then.
	 */
	private void initLocusLabs() {
		LocusLabs.initialize(
				this.getApplicationContext(),
				LOCUSLABS_ACCOUNT_ID,
				new LocusLabs.OnReadyListener(){
					@Override
					public void onReady() {
						_locusLabsReady = true;
						_venueDatabase = new VenueDatabase();
					}
				}
				);

		// The unpack result is only logged: success, failure with an error, or neither, which is
		// logged as no map pack being needed.
		LocusLabsMapPack.installMapPack(
				this,
				LOCUSLABS_ACCOUNT_ID,
				null,
				new LocusLabsMapPack.OnUnpackCallback(){
					@Override
					public void onUnpack(boolean successful, Exception error) {
						if (successful) {
							Log.d(TAG, "Map pack installed");
						} else if (error != null) {
							Log.d(TAG, "map Pack not installed : " + error.getMessage());
						} else {
							Log.d(TAG, "No map pack needed");
						}
					}
				}
				);
	}

	public boolean isLocusLabsReady() {
		return _locusLabsReady;
	}

	public FollowedFlightsManager getFollowedFlightsManager() {
		return _followedFlightsManager;
	}

	/**
	 * Opens the private SharedPreferences file named prefName and builds a new manager over it
	 * with the shared flight DAO, replacing any earlier manager.
	 */
	public void initializeFollowedFlightsManager(String prefName, View.OnClickListener emptyFollowedFlightsViewClickListener, FollowedFlightsView... followedFlightsViews) {

		SharedPreferences preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);

		_followedFlightsManager = new FollowedFlightsManager(preferences,
				DataManagerSingleton.getInstance().getFlightDAO(),
				emptyFollowedFlightsViewClickListener,
				followedFlightsViews);
	}
}
