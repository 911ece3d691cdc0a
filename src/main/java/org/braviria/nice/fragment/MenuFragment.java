/*
 * Drives the side drawer: the current date, a weather block, a promotional image, social network
 * buttons and a hidden gesture on the logo. Weather is fetched asynchronously when the fragment
 * resumes or the drawer opens, but only if the cached copy is missing, older than an hour or
 * timestamped in the future. The promotional image is taken from the pubs DAO once the data
 * manager reports pubs as initialised; until then the fragment waits as an init listener. Weather,
 * init and debug-push results all come back through onWSCallCompleted, which dispatches on the
 * call name. Taps open URLs with ACTION_VIEW, and onDestroyView drops view references and
 * unregisters the followed-flights view.
 */
package org.braviria.nice.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Pub;
import org.braviria.nice.data.Weather;
import org.braviria.nice.data.dao.WeatherDAO;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.manager.FollowedFlightsManager;
import org.braviria.nice.util.DateUtils;
import org.braviria.nice.util.PushDebugUtils;
import org.braviria.nice.view.FollowedFlightsView;
import org.braviria.nice.view.RVPPageIndicator;
import org.braviria.nice.view.RecyclerViewPager;

public class MenuFragment extends Fragment implements WSCallTaskListener, View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "MenuFragment";
    /**
     * Event time of the last logo press, or of the long release that armed debug mode.
     */
    private long _eventBegin = 0;
    /**
     * True between a long logo press being released and the next press.
     */
    private boolean _canDebugPush = false;

    // view
	private TextView _date;
	private TextView _temperature;
	private LinearLayout _weatherView;
	private ImageView _weatherIcon;
	private FollowedFlightsView _followedFlightsView;
	private ImageView _drawerLogo;
	private ImageView _pubImageView;
	
	// model
	private Weather _weather;
	/**
	 * Menu ad, cached after its first load so later checkPub calls do nothing.
	 */
	private Pub _pub;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Update the date
		_date.setText(DateUtils.getStringFromDate(null,
				getResources().getString(R.string.menu_date_format)).toUpperCase());
		
		// Resuming also refreshes the weather when it is missing or stale.
		checkWeatherNeedsUpdate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.drawer_menu, container, false);
		
		// Set date
		_date = (TextView) root.findViewById(R.id.date);
		
		// Weather
		_weatherView = (LinearLayout) root.findViewById(R.id.weather_view);
		_weatherIcon = (ImageView) root.findViewById(R.id.weather_icon);
		_temperature = (TextView) root.findViewById(R.id.weather_temperature);
		_drawerLogo = (ImageView) root.findViewById(R.id.drawer_logo);
		_pubImageView = (ImageView) root.findViewById(R.id.menu_pub);
		_followedFlightsView = (FollowedFlightsView) root.findViewById(R.id.followed_flights);
		
		// The weather block stays hidden until weather data exists.
		if (_weather == null) {
			_weatherView.setVisibility(View.GONE);
		}
		
		// Recycler view
		RecyclerViewPager recyclerView = (RecyclerViewPager) root.findViewById(R.id.menu_recycler_view);
		// RecyclerView dot indicator
		RVPPageIndicator pageIndicator = (RVPPageIndicator) root.findViewById(R.id.page_indicator);
		pageIndicator.setRecyclerViewPager(recyclerView);
		
		/*
		 * Social network icons
		 */
		root.findViewById(R.id.home_facebook_bt).setOnClickListener(this);
		root.findViewById(R.id.home_twitter_bt).setOnClickListener(this);
		root.findViewById(R.id.home_linkedin_bt).setOnClickListener(this);
		root.findViewById(R.id.home_instagram_bt).setOnClickListener(this);
		root.findViewById(R.id.home_youtube_bt).setOnClickListener(this);

		_pubImageView.setOnClickListener(this);
		// The logo has no click action; its touches feed only the debug gesture in onTouch.
		_drawerLogo.setOnTouchListener(this);



		// Shows the ad now if pubs are ready, otherwise registers to be told when they are.
		checkPub();

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		_date = null;
		_weatherView = null;
		_weatherIcon = null;
		_temperature = null;
		_drawerLogo = null;
		_pubImageView = null;
		// Removes this fragment's followed-flights view from the application manager before the
		// reference is dropped.
		FollowedFlightsManager manager = ((NiceAirportApplication) getActivity().getApplication()).getFollowedFlightsManager();
		if (manager != null)
			manager.deleteFollowedFlightsView(_followedFlightsView);
		_followedFlightsView = null;
	}
	
	/**
	 * This fragment is notified when the drawer opens
	 */
	public void onOpenMenu() {
		// Opening the drawer triggers the same staleness check as onResume.
		checkWeatherNeedsUpdate();
	}
	
	/**
	 * Call this function ASAP to load weather
	 */
	private void checkWeatherNeedsUpdate() {
		// Check if weather need to be updated
		if (_weather == null) {
			WeatherDAO.getLocalWeatherAsync(this);
		} else {
			// Fetched at 10:00 and checked at 10:30 gives 1800000 ms, so no fetch is made and a
			// hidden block is just redrawn. At 11:01 the difference exceeds 3600000 and a fetch
			// starts.
			long diff = System.currentTimeMillis() - _weather.getTimestamp();
			// Refresh beyond 1h, or if the timestamp is in the future
			if (diff > 3600000 || diff < 0) {
				WeatherDAO.getLocalWeatherAsync(this);
			} else if (_weatherView.getVisibility() == View.GONE) {
				// Update weather view even if weather has not been updated
				updateWeatherDisplay();
			}
		}
	}
	
	/**
	 * update the weather view with the current weather :
	 * it is called from checkWeatherNeedsUpdate or in onWSCallCompleted when
	 * weather has been updated
	 */
	private void updateWeatherDisplay() {

		// Weather callbacks are asynchronous and may arrive after the fragment is detached, when
		// resources are unavailable.
		if (!isAdded()) return;

		if (_weather != null) {
			_weatherIcon.setImageResource(_weather.getIconResourceID(getActivity()));
			_temperature.setText(_weather.getTemperature() + getResources().getString(R.string.temperature));
			if (_weatherView.getVisibility() == View.GONE) {
				_weatherView.setVisibility(View.VISIBLE);
			}
		} else {
			_weatherView.setVisibility(View.GONE);
		}
	}

	private void checkPub() {
		if (_pub == null) {
			// When pubs are not ready, the fragment registers as an init listener; the
			// "fetchTokenAndInit2" callback then runs checkPub again.
			DataManagerSingleton instance = DataManagerSingleton.getInstance();
			// Bit 2 of the init state: pubs are ready
			if ((instance.getInitState() & DataManagerSingleton.DID_INIT_PUBS) != 0) {
				_pub = instance.getPubsDAO().getMenuPub();
				if (_pub != null) {
					// The view may already be gone when the init callback arrives, so the picture
					// is loaded only if the view exists.
					if(_pubImageView != null) ImageLoader.getInstance().displayImage(_pub.getPictureURL(), _pubImageView);
				}
			} else {
				instance.addInitListener(this, DataManagerSingleton.DID_INIT_PUBS);
			}
		}
	}

	@Override
	public void onWSCallCompleted(Object response, String callName) {
		Log.d(TAG, "onWSCallCompleted");
		
		// A null weather response leaves the previous weather and display unchanged.
		if (callName.equals("fetchWeather") && response != null) {
			_weather = (Weather) response;
			updateWeatherDisplay();
		} else if (callName.equals("fetchTokenAndInit2")) {
			checkPub();
		} else if (callName.equals("debugFlightTracker") && response != null) {
            // A true result from PushDebugUtils.register confirms with a toast; false shows
            // nothing.
            if ((Boolean) response)
            	Toast.makeText(getActivity(), "Activation du debug push!", Toast.LENGTH_SHORT).show();
        }
	}
	
	// Social actions
	@Override
	public void onClick(View v) {
		String url = null;
		// Each social button maps to a fixed URL; the ad uses its own external URL.
		switch (v.getId()) {
		case R.id.home_facebook_bt:
			url = "https://www.facebook.com/exampleairport/";
			break;
		case R.id.home_twitter_bt:
			url = "https://twitter.com/ExampleAirport";
			break;
		case R.id.home_linkedin_bt:
			url = "https://www.linkedin.com/company/example-airports";
			break;
		case R.id.home_youtube_bt:
			url = "https://www.youtube.com/user/ExampleAirport?feature=watch";
			break;
		case R.id.home_instagram_bt:
			url = "https://www.instagram.com/exampleairport/";
			break;
		case R.id.menu_pub:
			if (_pub != null) url = _pub.getExternalURL();
			break;
		}
		// An ad with no URL, or an id not listed above, opens nothing.
		if (url != null && !url.isEmpty()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
	}

    /**
     * Set a touch listener to catch a long click to activate
     * debug push notification
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Gesture: a logo press held longer than 5000 ms before release arms the debug mode. The
        // next press then disarms it, registering for push debugging if it comes within 2000 ms
        // of that release.
        int action;
        int id = v.getId();
        switch (id) {
        case R.id.drawer_logo:
            action = event.getAction();
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    if (_canDebugPush) {
                        if (event.getEventTime() - _eventBegin < 2000) {
                            PushDebugUtils.register(this, getActivity());
                        }
                        _canDebugPush = false;
                    }
                    _eventBegin = event.getEventTime();
                    break;
                case MotionEvent.ACTION_UP:
                    // Example: press at 1000 ms and release at 6500 ms gives 5500, so debug mode
                    // arms with _eventBegin at 6500. A new press at 7800 ms is 1300 ms later,
                    // under 2000, so it registers.
                    if (event.getEventTime() - _eventBegin > 5000) {
                        _eventBegin = event.getEventTime();
                        _canDebugPush = true;
                    }
            }
            break;
        }
        // Every touch is consumed, so the logo reports no other gestures.
        return true;
    }

    /**
     * Null before onCreateView and after onDestroyView.
     */
    public FollowedFlightsView getFollowedFlightsView() {
    	return _followedFlightsView;
    }
}
