/*
 * Shows the parking list with live vacancy data, split by tabs into all parkings, terminal 1 and
 * terminal 2. Parkings come from the shared ParkingDAO. A reload is started by onResume when the
 * last fetch is more than five minutes old, by a repeating timer, or by the refresh button. Each
 * reload passes this fragment as listener, and onWSCallCompleted rereads the DAO list and refills
 * the adapter for the selected tab. The selected tab also sets _tabUri, which feeds the analytics
 * screen path and the terminal handed to the detail screen. Tapping a row or the locate action
 * puts a detail or location fragment in the content frame on the back stack.
 */
package org.braviria.nice.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Parking;
import org.braviria.nice.data.adapter.ParkingsAdapter;
import org.braviria.nice.data.dao.ParkingDAO;
import org.braviria.nice.fragment.locuslabs.ParkingLocationFragment;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.Timer;
import org.braviria.nice.view.ANCATabLayout;
import org.braviria.nice.view.RefreshButton;

public class VacanciesListFragment extends Fragment
implements
	View.OnClickListener,
	AdapterView.OnItemClickListener,
	ANCATabLayout.OnTabSelectedListener,
	WSCallTaskListener {

	private static final String TAG = "VacanciesFragment";

	/**
	 * Path segments that getURI appends, one per tab and then the list suffix; the tab segments
	 * end with a slash so they join directly, e.g. "Terminal_1/Liste".
	 */
	private static final String URI_TOUS = "Tous/";
	private static final String URI_T1 = "Terminal_1/";
	private static final String URI_T2 = "Terminal_2/";
	private static final String URI_LISTE = "Liste";

	private static final String URI = "/Temps_reel/";

	private ANCATabLayout _tabs;
	private ListView _listView;
	private LinearLayout _loadingView;
	private RefreshButton _refreshBt;
	private ParkingsAdapter _listAdapter;

	/**
	 * Starts on the all-parkings segment so getURI gives a valid path before any tab has been
	 * filled.
	 */
	private String _tabUri = URI_TOUS;

	private List<Parking> _allParkings;
	/**
	 * Current list read from the DAO; null until a first load succeeds, which is what onCreate
	 * tests for.
	 */
	private List<Parking> _parkings;
	private ParkingDAO _parkingDAO;

	private Timer _updateTimer;
	/**
	 * 1000*60*5 = 300000 ms, five minutes; used both as the timer period and as the staleness
	 * threshold in checkDataNeedsRefresh.
	 */
	private static final int VACANCIES_RELOAD_DELAY = 1000*60*5;
	/**
	 * True while no parking list is available; it blocks the locate action until a successful
	 * initParkings result arrives.
	 */
	private boolean _waitingforData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		_parkingDAO = DataManagerSingleton.getInstance().getParkingDAO();

		_parkings = _parkingDAO.getParkings();
		// Only the flag is set here; the load itself is left to the freshness check in onResume.
		if (_parkings == null) {
			_waitingforData = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		getActivity().setTitle(getResources().getString(R.string.realtime_vacancies));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Verifier la fraicheur des données
		// Si elles ont été chargé depuis plus de x minutes
		// on reload
		if (checkDataNeedsRefresh()) {
			_parkingDAO.updateParkings(this);
			_waitingforData = true;
			// The full-screen overlay is used instead of the button spinner; onWSCallCompleted
			// hides the overlay if it is showing, otherwise it stops the spinner.
			if (_loadingView != null) {
				_loadingView.setVisibility(View.VISIBLE);
			}
		}
		// The timer is created once and reused: onPause stops it and later resumes restart it. A
		// tick reloads only when the data is stale, so ticks soon after a manual refresh do
		// nothing.
		if (_updateTimer == null) {
			_updateTimer = new Timer(new Runnable() {
				@Override
				public void run() {
					// On vérifie si les données doivent être rafraichie
					if (checkDataNeedsRefresh()) {
						refreshData();
					}
				}				
			}, VACANCIES_RELOAD_DELAY, true);
		}
		else if (_updateTimer.isStopped()) {
			_updateTimer.restart();
		}

		// On notifie Google Analytics que l'écran courant a changé
		((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.vacancies_list, container, false);

		_refreshBt = (RefreshButton) rootView.findViewById(R.id.refresh_bt);
		_refreshBt.setOnClickListener(this);

		_tabs = (ANCATabLayout) rootView.findViewById(R.id.tab_layout);
		_tabs.setOnTabSelectedListener(this);

		_listView = (ListView) rootView.findViewById(R.id.list);
		_listView.setOnItemClickListener(this);
		// The adapter starts empty; fillAdapter gives it the list for the tab selected when the
		// view is built.
		_listAdapter = new ParkingsAdapter(getActivity(), null);
		_listView.setAdapter(_listAdapter);

		fillAdapter(_tabs.getSelectedTabPosition());

		_loadingView = (LinearLayout) rootView.findViewById(R.id.loading);

		// Reset so that tab selections fired while the view is built do not send an analytics
		// screen; onViewStateRestored sets it again.
		_viewStateRestored = false;

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Cleared so that later timer ticks and service results find null views and skip their UI
		// updates.
		_tabs = null;
		_listView = null;
		_loadingView = null;
		_refreshBt = null;
	}

	private boolean _viewStateRestored = false;

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		_viewStateRestored = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stopped so no periodic reloads run while the fragment is paused.
		if (_updateTimer != null) {
			_updateTimer.stop();
		}
	}

	// --------------------------------------------------------------------------------
	// Option menu
	// --------------------------------------------------------------------------------

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.vacancies_fragment_menu, menu);
		final Drawable locateIcon = menu.findItem(R.id.action_locate).getIcon();
		// Tints the locate icon opaque white (ARGB 0xFFFFFFFF).
		DrawableCompat.setTint(DrawableCompat.wrap(locateIcon), 0xFFFFFFFF);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_locate:
				// Consumes the click without navigating while no data exists yet.
				if (_waitingforData) { return true; }
				// The location screen gets the selected tab index, the base path without tab and
				// the same title.
				Fragment targetFragment = ParkingLocationFragment.newInstance(_tabs.getSelectedTabPosition(),
						getDefaultURI(),  getResources().getString(R.string.realtime_vacancies));
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.content_frame, targetFragment);
				transaction.addToBackStack(null);
				transaction.commit();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// --------------------------------------------------------------------------------
	// View.OnClickListener
	// --------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		// Only the refresh button registers this fragment as its click listener.
		if (view == _refreshBt) {
			refreshData();
		}
	}

	// --------------------------------------------------------------------------------
	// AdapterView.OnItemClickListener
	// --------------------------------------------------------------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Fragment targetFragment = new ParkingDetailFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Parking parking = (Parking) parent.getItemAtPosition(position);
		// The detail fragment is created without arguments; the chosen parking and the tab's path
		// segment are passed through the shared DAO instead.
		_parkingDAO.setCurParking(parking);
		_parkingDAO.setCurTerm(_tabUri);
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
				R.anim.slide_in_left ,R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, targetFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	// --------------------------------------------------------------------------------
	// ANCATabLayout.OnTabSelectedListener
	// --------------------------------------------------------------------------------

	@Override
	public void onTabUnselected(ANCATabLayout.Tab tab) {}

	@Override
	public void onTabSelected(ANCATabLayout.Tab tab) {
		fillAdapter(tab.getPosition());
		// Selections fired during view setup are not reported, because onResume already sends the
		// screen.
		if (_viewStateRestored) {
			// On notifie Google Analytics que l'écran courant a changé
			((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
		}
	}

	@Override
	public void onTabReselected(ANCATabLayout.Tab tab) {}

	// --------------------------------------------------------------------------------
	// Private
	// --------------------------------------------------------------------------------

	private void fillAdapter(int tabPosition) {

		// Guards calls that arrive before onCreateView has created the adapter.
		if (_listAdapter == null) {
			return;
		}

		// Positions 0, 1 and 2 map to all, terminal 1 and terminal 2; any other position leaves
		// both the adapter and _tabUri unchanged.
		switch (tabPosition) {
		case 0:
			_listAdapter.setList(_parkings);
			_tabUri = URI_TOUS;
			break;
		case 1:
			_listAdapter.setList(getTerminalParkings("Terminal 1"));
			_tabUri = URI_T1;
			break;
		case 2:
			_listAdapter.setList(getTerminalParkings("Terminal 2"));
			_tabUri = URI_T2;
			break;
		}
	}

	private boolean checkDataNeedsRefresh() {
		long fetchStamp = _parkingDAO.getParkingsFetchStamp();
		// Stale only when more than 300000 ms have passed since the DAO's last fetch; exactly five
		// minutes still counts as fresh.
		return ((System.currentTimeMillis() - fetchStamp) > VACANCIES_RELOAD_DELAY);
	}

	private void refreshData() {
		_parkingDAO.updateParkings(this);
		if (_refreshBt != null) {
			// The spinner keeps turning until onWSCallCompleted stops it.
			_refreshBt.startRotationAnimation();
		}
	}

	private List<Parking> getTerminalParkings(String term) {
		// Keeps parkings whose access-time map has the terminal name as a key; a null source list
		// yields an empty list, never null.
		List<Parking> parkings = new ArrayList<Parking>();

		if (_parkings != null) {
			for (Parking parking : _parkings) {
				if (parking.getAccessTimes().containsKey(term)) {
					parkings.add(parking);
				}
			}
		}
		return parkings;
	}

	@Override
	public void onWSCallCompleted(Object result, String callId) {
		// Only an "initParkings" result with true updates the list; other call ids or a false
		// result leave the data as is but still end the loading indicator below.
		if (callId.equals("initParkings")) {
			boolean ok = (Boolean) result;
			if (ok) {
				_parkings = _parkingDAO.getParkings();
				// The result can arrive after the view is destroyed, when _tabs is null and there
				// is no list to refill.
				if (isAdded() && _tabs != null) {
					fillAdapter(_tabs.getSelectedTabPosition());
				}
				_waitingforData = false;
			}
		}
		if (_loadingView != null && _loadingView.getVisibility() == View.VISIBLE) {
			_loadingView.setVisibility(View.GONE);
		}
		else if (_refreshBt != null) {
			_refreshBt.stopRotationAnimation();
		}
	}


	// --------------------------------------------------------------------------------
	// Public
	// --------------------------------------------------------------------------------

	public String getURI() {
		// For tab 1 this gives the parkings base path + "/Temps_reel/" + "Terminal_1/" + "Liste".
		return ParkingsFragment.getDefaultURI() + URI + _tabUri + URI_LISTE;
	}

	/**
	 * Path without tab or list suffix, given to the location screen.
	 */
	public static String getDefaultURI() {
		return ParkingsFragment.getDefaultURI() + URI;
	}
}
