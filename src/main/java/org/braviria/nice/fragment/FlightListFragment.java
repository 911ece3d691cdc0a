/*
 * Shows flights in two tabs, position 0 for arrivals and 1 for departures, in one of two modes
 * chosen by whether the arguments carry a target date. Without a date, the list shows the DAO's
 * shared flight maps grouped under yesterday, today and tomorrow headings. It reloads them
 * whenever the fetch stamp is older than FLIGHT_RELOAD_DELAY, checked on resume and by a Timer,
 * and scrolls to the first flight not yet past the current time. With a date, each tab's plan is
 * fetched asynchronously into _flightForDate the first time it is needed, and the result is kept
 * across view recreation. Item clicks and calendar picks push a new fragment onto the back stack,
 * and screens are reported to the application's analytics by URI.
 */
package org.braviria.nice.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Flight;
import org.braviria.nice.data.adapter.FlightsAdapter;
import org.braviria.nice.data.adapter.SectionsFlightsAdapter;
import org.braviria.nice.data.dao.FlightDAO;
import org.braviria.nice.fragment.dialog.CalendarDialog;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.DateUtils;
import org.braviria.nice.util.Timer;
import org.braviria.nice.view.ANCASearchView;
import org.braviria.nice.view.ANCATabLayout;
import org.braviria.nice.view.RefreshButton;

/**
 * Serves as its own listener for the refresh button, list items, tabs, search filter results,
 * today-mode web service results and the calendar dialog's chosen day.
 */
public class FlightListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		ANCATabLayout.OnTabSelectedListener, Filter.FilterListener, WSCallTaskListener,
		CalendarDialog.CalendarDialogListener {

	private static final String TAG = "FlightListFragment";

	/**
	 * Root of the analytics screen path built in getURI.
	 */
	private static final String BASE_URI = "Horaires_vols";

	private static final String BUNDLE_TARGET_DATE = "targetDate";
	private static final String BUNDLE_DEFAULT_WAY = "defaultWay";
	
	/**
	 * One minute in milliseconds (1 × 60 × 1000 = 60000), passed to the Timer and also used as the
	 * maximum age of fetched data before checkDataNeedsRefresh asks for a reload.
	 */
	public static final int FLIGHT_RELOAD_DELAY = 1 * 60 * 1000;

	/**
	 * Indexed by the selected tab position in getURI, so its order must match the tabs: 0
	 * arrivals, 1 departures.
	 */
	private final String[] TABS_URI = {"Arrivees", "Departs"};
	
	private View _view;
	private FlightsAdapter _listAdapter;
	
	private ANCATabLayout _tabs;
	private ANCASearchView _searchView;
	private ListView _listView;
	private RefreshButton _refreshBt;
	private LinearLayout _loadingView;

	private FlightDAO _flightDAO;
    private Timer _updateTimer;
	/**
	 * Null selects today mode and non-null selects date mode; most methods branch on it.
	 */
	private Date _date;
	private int _defaultTab;
	/**
	 * Date mode only: one slot per way, null until that way's fetch delivers a list; a null slot
	 * marks the way as not loaded, so selecting its tab starts a fetch.
	 */
	private List<List<Flight>> _flightForDate;

	/** Create a new instance for flights planned on a given date (date mode) */
	public static FlightListFragment newInstance(Date date, int defaultWay) {
		FlightListFragment f = new FlightListFragment();

		Bundle args = new Bundle();
		args.putSerializable(BUNDLE_TARGET_DATE, date);
		args.putInt(BUNDLE_DEFAULT_WAY, defaultWay);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Shared DAO holding the today-mode arrival and departure maps and the last fetch stamp.
		_flightDAO = DataManagerSingleton.getInstance().getFlightDAO();
		
		Bundle args = getArguments();
		
		if (args != null) {
			_date = (Date) args.getSerializable(BUNDLE_TARGET_DATE);
			_defaultTab = args.getInt(BUNDLE_DEFAULT_WAY, 0);
		}
		
		if (_date != null) {
			// Mode date
			_flightForDate = new ArrayList<List<Flight>>(2);
			// Two null slots exist so the fetch callback's set(way.ordinal(), ...) has an index to
			// replace; set on an empty ArrayList would throw IndexOutOfBoundsException.
			_flightForDate.add(null);
			_flightForDate.add(null);

			// Date mode uses a plain FlightsAdapter, while today mode uses SectionsFlightsAdapter,
			// which fillAdapter later casts to.
			_listAdapter = new FlightsAdapter(getActivity(), null);
			// Fetched before any view exists, so no loading view can be shown yet; onCreateView
			// shows it if this slot is still null.
			fetchFlightPlan(Flight.Way.values()[_defaultTab], true);
		} else {
			// Mode aujourd'hui
			_listAdapter = new SectionsFlightsAdapter(getActivity(), null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Resources res = getResources();
		
		// Set title
		if (_date == null) {
			getActivity().setTitle(res.getString(R.string.flights));
		} else {
			getActivity().setTitle(DateUtils.getStringFromDate(_date, res.getString(R.string.calendar_date_format)));
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        // Only today mode polls; date-mode data changes only through tab fetches and the refresh
        // button.
        if (_date == null) {
            // Check if data needs update
            if (checkDataNeedsRefresh()) {
                reloadFlights();
            }
            
            // Start timer
            if (_updateTimer == null) {
                // The Timer is created once; onPause stops it and later resumes restart the same
                // instance instead of creating a second one.
                _updateTimer = new Timer(new Runnable() {
                    @Override
                    public void run() {
                        // Check if data needs update
                        if (checkDataNeedsRefresh()) {
                            reloadFlights();
                        }
                    }
                }, FLIGHT_RELOAD_DELAY, true);
                
            } else if (_updateTimer.isStopped()) {
                _updateTimer.restart();
            }
        }
        
        ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
	}

    @Override
    public void onPause() {
        super.onPause();
        
        if (_updateTimer != null) {
            // Stopped so no reload runs while the fragment is paused.
            _updateTimer.stop();
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Runs again each time the fragment returns from the back stack, so view fields are looked
		// up here and released in onDestroyView while the adapter and fetched data stay.
		_view = inflater.inflate(R.layout.flight_list, container, false);
		
		_tabs = (ANCATabLayout) _view.findViewById(R.id.tab_layout);
		_refreshBt = (RefreshButton) _view.findViewById(R.id.refresh_bt);
		_refreshBt.setOnClickListener(this);
		_searchView = (ANCASearchView) _view.findViewById(R.id.search_view);
		ImageButton calendarBt = (ImageButton) _view.findViewById(R.id.calendar_button);
		calendarBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				DialogFragment dialog = new CalendarDialog();
				// The dialog gets this fragment as its target; this class implements
				// CalendarDialog.CalendarDialogListener, and the chosen day is handled in
				// onCalendarDayValidated.
				dialog.setTargetFragment(FlightListFragment.this, 1);
				dialog.show(getFragmentManager(), "calendarDialog");
			}
		});

		_listView = (ListView) _view.findViewById(R.id.list);
		_listView.setAdapter(_listAdapter);
		// The list adapter also serves as the search filter, and the match counts arrive in
		// onFilterComplete.
		_searchView.setFilterable(_listAdapter);
		_searchView.setFilterListener(this);
		_listView.setOnItemClickListener(this);

        if (_date != null) {
			// Mode date
            calendarBt.setVisibility(View.GONE);
            _loadingView = (LinearLayout) _view.findViewById(R.id.loading);
            // Selected before the tab listener is attached below, so this selection does not reach
            // onTabSelected and trigger a second fetch.
            _tabs.getTabAt(_defaultTab).select();
            // The loading view appears only while the fetch started in onCreate is still pending;
            // the fetch callback hides it.
            if (_flightForDate.get(_defaultTab) == null) {
                _loadingView.setVisibility(View.VISIBLE);
            }
        } else {
			// Mode aujourd'hui
			_listView.setSelection(findCurrentTimeIndex());
		}
		
		// In date mode with an unfilled slot this passes a null list until the fetch returns.
		fillAdapter(_tabs.getSelectedTabPosition());
		
		_tabs.setOnTabSelectedListener(this);
		
		initGA();
		return _view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Callbacks test _view, _tabs or _refreshBt for null to tell that the view is gone.
		_view = null;
		_tabs = null;
		_searchView = null;
		_listView = null;
		_refreshBt = null;
	}
	
	
	@Override
	public void onClick(View v) {
		if (v == _refreshBt) {
			reloadFlights();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = parent.getItemAtPosition(position);
		Flight flight = obj instanceof Flight ? (Flight) obj : null ;
		if (flight != null) {
			FlightDetailFragment fragment;

			if (_date != null) {
				// Date-mode flights are handed over through the DAO's selected planned flight and
				// the detail fragment gets no arguments; today-mode flights are passed by id, way
				// and ISO date.
				_flightDAO.setSelectedPlannedFlight(flight);
				fragment = new FlightDetailFragment();

			} else {
				fragment = FlightDetailFragment.newInstance(flight.getIDVol(), flight.getSens(), flight.getDatevolIso());
			}

			pushFragment(fragment);
		}	
	}

	@Override
	public void onCalendarDayValidated(Calendar calendar) {
		// Opens a date-mode list for the chosen day, keeping the currently selected tab as its
		// default way.
		pushFragment(FlightListFragment.newInstance(calendar.getTime(), _tabs.getSelectedTabPosition()));
	}

	@Override
	public void onFilterComplete(int count) {
        
        // Ignore in date mode
        if (_date != null) {
            return;
        }

        if (_tabs == null) {
        	// view is maybe destroyed
        	return;
        }
		
        // A count equal to the total means the filter matches everything, so the search is treated
        // as cleared and the list returns to the current-time position; a count of zero leaves the
        // scroll unchanged.
        if (count == _listAdapter.getTotalFlightsCount()) {
        	// Search is cancelled, scroll to appropriate item
        	_listView.setSelection(findCurrentTimeIndex());
			
        } else if (count > 0) {
        	// Scroll to top
        	_listView.setSelection(0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Private Methods

	private void fillAdapter(int position) {
	    
	    if (_listAdapter == null) {
	        return;
        }
	    
		// The cast holds because onCreate creates a SectionsFlightsAdapter whenever _date is null.
		if (_date == null) {
		    // Mode normal
	        ((SectionsFlightsAdapter) _listAdapter).setFlightMap(getFlightsForTab(position));
			
		} else {
			// Mode date
			_listAdapter.setFlightList(_flightForDate.get(position));
		}
	}

	/**
	 * Labels are assigned by position, so the first day in the DAO map's iteration becomes
	 * yesterday, the second today and the third tomorrow. With four days the fourth is dropped;
	 * with two only yesterday and today appear. Returns null when no DAO is set.
	 */
	private Map<String, Collection<Flight>> getFlightsForTab(int position) {
		Map<String, Map<String, Flight>> flightMap;
		
		if (_flightDAO == null) {
			return null;
		}
		
		if (position == 0) {
			flightMap = _flightDAO.getArrivalFlightMap();
		} else {
			flightMap = _flightDAO.getDepartureFlightMap();
		}
		Resources res = getResources();
		final String[] dateArr = {res.getString(R.string.yesterday), res.getString(R.string.today), res.getString(R.string.tomorrow)};

		// LinkedHashMap keeps the sections in yesterday, today, tomorrow insertion order.
		Map<String, Collection<Flight>> filteredMap = new LinkedHashMap<String, Collection<Flight>>();

		int dateIndex = 0;
		Iterator<Map<String, Flight>> itr = flightMap.values().iterator();
		while (itr.hasNext() && dateIndex < dateArr.length) {
			Collection<Flight> flightsColl = itr.next().values();

			filteredMap.put(dateArr[dateIndex++], flightsColl);
		}
        return filteredMap;
	}
	
	/**
	 * Returns whether a fetch began, judged by a non-null task from fetchFlightPlanAsync; today
	 * mode always returns false. When the result arrives it is stored under way.ordinal(), but the
	 * adapter is refilled for the currently selected tab, so a late result for another tab is only
	 * shown once that tab is selected.
	 */
	private boolean fetchFlightPlan(final Flight.Way way, boolean showLoadingScreen) {
		if (_date == null) {
			// Not on the date mode
			return false;
		}
		
		boolean started = _flightDAO.fetchFlightPlanAsync(_date, way, new WSCallTaskListener() {
			@Override
			public void onWSCallCompleted(Object result, String task) {
				// Without a view only the result is stored, for the next onCreateView, so nothing
				// touches the nulled views.
				if (_view == null) {
					// view destroyed
					if (result != null) _flightForDate.set(way.ordinal(), (List<Flight>) result);
					return;
				}
				// A null result leaves the slot null, so selecting that tab again retries the
				// fetch; the loading view is hidden either way.
				if (result != null) {
					_flightForDate.set(way.ordinal(), (List<Flight>) result);
					fillAdapter(_tabs.getSelectedTabPosition());
				}
				if (_loadingView != null) {
					_loadingView.setVisibility(View.GONE);
				}
				// _refreshBt is non-null here because it is set and cleared together with _view.
				_refreshBt.stopRotationAnimation();
			}
		}) != null;

		// The loading view is shown only when a fetch really started and the caller asked for it;
		// reloadFlights passes false and relies on the rotating button instead.
		if (started && showLoadingScreen && _loadingView != null) {
			_loadingView.setVisibility(View.VISIBLE);
		}
		
		return started;
	}
	
	private boolean checkDataNeedsRefresh() {
		long now = System.currentTimeMillis();
		// Example: a stamp taken 90000 ms ago exceeds 60000 and triggers a reload; one taken 30000
		// ms ago does not.
		return _flightDAO != null && now - _flightDAO.getFlightsFetchStamp() > FLIGHT_RELOAD_DELAY;
	}

	/**
	 * Starts the button rotation only when a fetch actually began; the matching stop is in the
	 * date-mode fetch callback or in onWSCallCompleted. Date mode reads the selected tab, so the
	 * view must exist.
	 */
	public void reloadFlights() {
		if (_date != null) {
			if (!fetchFlightPlan(Flight.Way.values()[_tabs.getSelectedTabPosition()], false)) {
				// fetch not started, cancel testing
				return;
			}
		} else {
			// Today-mode results come back through this fragment's onWSCallCompleted.
			if (_flightDAO.fetchFlightsAsync(this, getResources().getString(R.string.language)) == null) {
				// fetch not started, cancel testing
				return;
			}
		}
		
		if (_refreshBt != null) {
			_refreshBt.startRotationAnimation();
		}
	}
	
	/**
	 * Finds today's first entry whose HP time is not earlier than now and returns yesterday's
	 * flight count plus its today index, minus an offset of 3 when yesterday has flights and 1
	 * otherwise. Example: 10 yesterday flights and a match at today index 4 give 10 + 4 − 3 = 11.
	 * Returns 0 when today has no map or no entry qualifies.
	 */
	public int findCurrentTimeIndex() {
		// Trouver l'horaire actuel pour positionner la liste
		
		String todayDateStr = DateUtils.getDateString(DateUtils.TODAY);
		String yesterdayDateStr = DateUtils.getDateString(-1);

		Map<String, Flight> flightList;
		int yesterdayFlightCount;

		if (_tabs.getSelectedTabPosition() == 0) {
			flightList = _flightDAO.getArrivalFlightMap().get(todayDateStr);
			Map<String, Flight> prevFlightList = _flightDAO.getArrivalFlightMap().get(yesterdayDateStr);
			yesterdayFlightCount = prevFlightList != null ? prevFlightList.size() : 0 ;

		} else {
			flightList = _flightDAO.getDepartureFlightMap().get(todayDateStr);
			Map<String, Flight> prevFlightList = _flightDAO.getDepartureFlightMap().get(yesterdayDateStr);
			yesterdayFlightCount = prevFlightList != null ? prevFlightList.size() : 0 ;
		}
		
		if (flightList == null) {
			// Si aucun vol plus recent dans la liste on revient au début
			return 0;
		}

		// Position dans la liste
		int todayIndex = 0;
		
		int yesterdayOffset = yesterdayFlightCount > 0 ? 3 : 1;

		Calendar calendar = Calendar.getInstance();

		// Entries are checked in the map's own iteration order, and the first qualifying one wins.
		for (Map.Entry<String, Flight> flightEntry : flightList.entrySet()) {

			// HP is read as "hours:minutes". Entries that fail to parse are skipped but still
			// counted in todayIndex.
			String[] hourMin = flightEntry.getValue().getHP().split(":");
			try {
				if (Integer.valueOf(hourMin[0]) >= calendar.get(Calendar.HOUR_OF_DAY)) {
					Log.d(TAG, "now : " + calendar.get(Calendar.HOUR_OF_DAY) + " flight : " + Integer.valueOf(hourMin[0]));
					
					// Qualifies when the hour is later than now, or the same hour with minutes at
					// or after now: at 14:20, flights at 14:25 and 15:05 qualify and 14:10 does
					// not.
					if (Integer.valueOf(hourMin[1]) >= calendar.get(Calendar.MINUTE) ||
							Integer.valueOf(hourMin[0]) > calendar.get(Calendar.HOUR_OF_DAY)) {
						return (yesterdayFlightCount + todayIndex) - yesterdayOffset ;
					}
				}
			} catch (NumberFormatException e) {}
			todayIndex++;
		}
		return 0;
	}

	
	// WSCallTaskListener methods
	
	@Override
	public void onWSCallCompleted(Object result, String task) {
		Log.d(TAG, "onWSCallCompleted");

		// The result can arrive after the fragment is detached; returning here avoids getActivity
		// and getResources calls without a host.
		if (!isAdded()) {
			return;
		}

		if (task.equals("fetchFlights")) {
			// True means the DAO maps were refreshed; the current search text is then applied
			// again so the new data stays filtered the same way.
			if ((Boolean) result) {
                fillAdapter(_tabs.getSelectedTabPosition());
                // appliquer le filtre
                if (!_searchView.getText().equals("")) {
                    _listAdapter.getFilter().filter(_searchView.getText());
                }
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.flight_update_error), Toast.LENGTH_SHORT).show();
			}
			if (_refreshBt != null) {
				_refreshBt.stopRotationAnimation();
			}	
		}
	}

	/**
	 * Replacing the content frame and adding to the back stack lets Back return here, where
	 * onCreateView rebuilds the view from the retained fields.
	 */
	private void pushFragment(Fragment fragment) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,R.anim.slide_in_left,R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
		
	}

	/**
	 * Builds the analytics path, for example Horaires_vols/Departs in today mode, or
	 * Horaires_vols, the formatted date, then Arrivees in date mode. With no view or no selected
	 * tab (position -1), it falls back to tab 0.
	 */
	public String getURI() {
		int position = _tabs != null && _tabs.getSelectedTabPosition() >= 0 ? _tabs.getSelectedTabPosition() : 0;

		String dateStr = _date != null ? "/" + DateUtils.getStringFromDate(_date, null) : "";
		return BASE_URI + dateStr + "/" + TABS_URI[position];
	}
	//	GOOGLE ANALYTICS TRACKING

	public void initGA() {
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// On a search or done action, sends the screen path with /Recherche_ and the query
		// appended, hides the keyboard and consumes the action by returning true; other actions
		// pass through.
		_searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI() + "/Recherche_"+_searchView.getText());
					imm.hideSoftInputFromWindow(_view.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
	}


	@Override
	public void onTabReselected(ANCATabLayout.Tab tab) {}

	@Override
	public void onTabSelected(ANCATabLayout.Tab tab) {
		// Today mode scrolls to the current time in the new tab's data; date mode fetches that way
		// the first time its tab is chosen, with the loading view shown.
		fillAdapter(tab.getPosition());
		if (_date == null) {
			_listView.setSelection(findCurrentTimeIndex());
		} else if (_flightForDate.get(tab.getPosition()) == null) {
			fetchFlightPlan(Flight.Way.values()[tab.getPosition()], true);
		}
		_searchView.stopSearch();
		((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
	}

	@Override
	public void onTabUnselected(ANCATabLayout.Tab tab) {}
	
}
