/*
 * Keeps the user's followed flights in SharedPreferences, hands them to a FlightDAO, and keeps
 * registered count views and update listeners in step with the DAO's followed list. The
 * constructor reads the stored entries, drops expired ones, sorts the rest and gives them to the
 * DAO with this manager as its update callback. followFlight and unregisterFromFlight first go
 * through push registration and change the DAO list and stored entries only when that call reports
 * success, then refresh the views. DAO updates come back through onFlightsUpdated, which refreshes
 * views and then notifies listeners. Both registries are guarded by this object's monitor.
 */
package org.braviria.nice.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.braviria.nice.data.Flight;
import org.braviria.nice.data.dao.FlightDAO;
import org.braviria.nice.gcm.PushRegistrationManager;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.DateUtils;
import org.braviria.nice.view.FollowedFlightsView;

public class FollowedFlightsManager implements FlightDAO.FlightsUpdateListener {

    private static final String TAG = "FollowedFlightsManager";

    /**
     * loadFollowedFlightsEntries casts every value in these preferences to String and parses it as
     * an "id_date_way" entry, so the store is expected to hold only such entries.
     */
    private SharedPreferences _prefs;
    private FlightDAO _flightDao;
    private View.OnClickListener _followedButtonClickListener;

    /**
     * Guarded by this; updateFollowedFlightsViews reads it through a copied array.
     */
    private List<FollowedFlightsView> _followedFlightsViews = new ArrayList<>();
    private List<FollowedFlightsUpdateListener> _listeners = new ArrayList<>();

    public FollowedFlightsManager(@NonNull SharedPreferences prefs, @NonNull FlightDAO dao, View.OnClickListener clickListener, @NonNull FollowedFlightsView... followedFlightsViews) {
        _prefs = prefs;
        _flightDao = dao;
        _followedButtonClickListener = clickListener;

        // Stored entries must reach the DAO before any view is added, because
        // addFollowedFlightsView shows the size of the DAO's followed list.
        _flightDao.setFollowedFlights(loadFollowedFlightsEntries(), this);

        for (FollowedFlightsView view : followedFlightsViews) {
            if (view != null)
                addFollowedFlightsView(view);
        }
    }

    private List<Flight> loadFollowedFlightsEntries() {
        if (_prefs == null || _flightDao == null) return null;

        Map<String, ?> prefsMap = _prefs.getAll();
        SharedPreferences.Editor editor = _prefs.edit();
        List<Flight> followedFlights = new ArrayList<>();

        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            Log.i("map values", entry.getKey());
            String val = (String)entry.getValue();
            // Entries are written as id_date_way by saveInFollowedFlightEntries; a value with
            // fewer than three parts is skipped and left in the store.
            String[] splitted = val.split("_");
            if (splitted.length < 3) continue;

            String flightId = splitted[0];
            String dateVol;
            Flight.Way way;
            // With four or more parts, the second part is skipped and the date and way come from
            // the third and fourth.
            if (splitted.length == 3) {
                dateVol = splitted[1];
                // Flight.Way.valueOf throws IllegalArgumentException for a name that is not a
                // constant of the enum.
                way = Flight.Way.valueOf(splitted[2]);
            } else {
                dateVol = splitted[2];
                way = Flight.Way.valueOf(splitted[3]);
            }

            Flight flight = _flightDao.findFlightWithId(flightId, dateVol, way);

            if (flight != null) {
                addFlightAtRightIndex(flight, followedFlights);
            } else {
                // Flights unknown to the DAO are kept only if they are dated after tomorrow
                Date tomorrowDate = DateUtils.getDate(DateUtils.TOMORROW);
                Date parsedDate = DateUtils.getDateFromString(dateVol, null);

                if (parsedDate.after(tomorrowDate))
                    addFlightAtRightIndex(new Flight(splitted[0], dateVol, way), followedFlights);
                else {
                    //flight has expired, delete from saved entries
                    editor.remove(entry.getKey());
                }
            }
        }

        // All removals from the loop are applied in one batch here.
        editor.apply();
        return followedFlights;
    }


    public void addFollowedFlightsView(@NonNull FollowedFlightsView view) {
        if (view == null) throw new NullPointerException("view == null");

        synchronized (this) {
            if (!_followedFlightsViews.contains(view))
                _followedFlightsViews.add(view);
        }

        // The count is read after the lock is released; the view is updated outside it.
        view.setNumberOfFlights(_flightDao.getFollowedFlights().size());
        view.setOnClickListener(_followedButtonClickListener);
    }

    public synchronized void deleteFollowedFlightsView(@NonNull FollowedFlightsView view) {
        _followedFlightsViews.remove(view);
        view.setOnClickListener(null);
    }

    private void updateFollowedFlightsViews() {
        FollowedFlightsView[] views;

        // Copying under the lock lets the views be called without holding it, and a view added or
        // removed meanwhile does not change the array being looped over.
        synchronized(this) {
            views = new FollowedFlightsView[_followedFlightsViews.size()];
            _followedFlightsViews.toArray(views);
        }

        for (FollowedFlightsView view : views)
            view.setNumberOfFlights(_flightDao.getFollowedFlights().size());
    }

    public void addFollowedFlightsUpdateListener(@NonNull FollowedFlightsUpdateListener listener) {
        if (listener == null) throw new NullPointerException("listener == null");

        synchronized (this) {
            if (!_listeners.contains(listener))
                _listeners.add(listener);
        }
    }

    public synchronized void deleteFollowedFlightsUpdateListener(@NonNull FollowedFlightsUpdateListener listener) {
        _listeners.remove(listener);
    }

    private void notifyFollowedFlightsUpdateListener() {
        List<Flight> flights = _flightDao.getFollowedFlights();

        // Listeners are called while the lock is held, so adding or removing a listener from
        // another thread waits until this loop ends.
        synchronized (this) {
            for (FollowedFlightsUpdateListener listener : _listeners)
                listener.onFollowedFlightsUpdated(flights);
        }
    }

    public boolean followFlight(final Flight flight, Context context, final FlightFollowActionListener listener) {
        if (_flightDao.getFollowedFlights().size() > 3)
            return false; //at most 4 followed flights

        // The returned boolean comes straight from registerForFlight; the outcome of the web call
        // arrives later in onWSCallCompleted, whose response is cast to boolean.
        return PushRegistrationManager.registerForFlight(flight, context, new WSCallTaskListener() {
            @Override
            public void onWSCallCompleted(Object response, String taskId) {
                boolean success = (boolean)response;

                if (success) {
                    // Local list and stored entries change only on success, while the caller's
                    // listener hears the outcome either way.
                    saveInFollowedFlightEntries(flight);
                    updateFollowedFlightsViews();
                }

                listener.onComplete(success);
            }
        });
    }

    public boolean unregisterFromFlight(final Flight flight, Context context, final FlightFollowActionListener listener) {
        return PushRegistrationManager.unregisterFromFlight(flight, context, new WSCallTaskListener() {
            @Override
            public void onWSCallCompleted(Object response, String taskId) {
                boolean success = (boolean)response;
                if (success) {
                    // Mirrors followFlight: the DAO list and the stored entry are dropped only
                    // after the server confirms.
                    removeFromFollowedFlightsEntries(flight);
                    updateFollowedFlightsViews();
                }

                listener.onComplete(success);
            }
        });
    }

    //FlightDAO callback
    @Override
    public void onFlightsUpdated(FlightDAO dao) {
        updateFollowedFlightsViews();

        notifyFollowedFlightsUpdateListener();
    }

    /**
     * Keeps the list sorted by Flight's natural order and skips a flight already present; with [A,
     * C] and B, binarySearch returns -2, adding 1 gives -1, and its absolute value 1 is the
     * insertion point.
     */
    private void addFlightAtRightIndex(Flight flight, List<Flight> flights) {
        if (flight == null) return;

        int index = Collections.binarySearch(flights, flight);
        if (index < 0) {
            index += 1;
            flights.add(Math.abs(index), flight);
        }
    }

    private void saveInFollowedFlightEntries(Flight flight) {
        // Inserts into the list object returned by the DAO, so the DAO's followed list itself
        // grows.
        addFlightAtRightIndex(flight, _flightDao.getFollowedFlights());

        SharedPreferences.Editor editor = _prefs.edit();

        // The key holds the current time in milliseconds, so each save writes a new key rather
        // than replacing an older entry.
        String key = "FollowedFlight_" + (new Date().getTime());
        editor.putString(key, flight.getIDVol() + "_" + flight.getDatevolIso() + "_" + flight.getSens());
        editor.apply();
        Log.d(TAG, "Here : " + _prefs.getString(key, null));
    }

    private void removeFromFollowedFlightsEntries(Flight flight) {
        _flightDao.getFollowedFlights().remove(flight);

        String dataToRemove = flight.getIDVol() + "_" + flight.getDatevolIso() + "_" + flight.getSens();

        // Copying into a TreeMap walks keys in sorted order, so when several keys hold the same
        // value the smallest key is the one removed.
        Map<String, ?> prefsMap = new TreeMap<>(_prefs.getAll());
        String keyToRemove = null;
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            // Only the first matching entry is removed per call.
            if (dataToRemove.equals(entry.getValue())) {
                keyToRemove = entry.getKey();
                break;
            }
        }

        if (keyToRemove != null) {
            SharedPreferences.Editor editor = _prefs.edit();
            editor.remove(keyToRemove);
            Log.d(TAG, "Removed flight : " + flight.getIDVol());
            editor.apply();
        }
    }

    public interface FollowedFlightsUpdateListener {
        void onFollowedFlightsUpdated(@NonNull List<Flight> newFlights);
    }

    public interface FlightFollowActionListener {
        void onComplete(boolean success);
    }
}
