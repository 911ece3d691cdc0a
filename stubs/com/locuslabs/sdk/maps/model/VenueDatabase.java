package com.locuslabs.sdk.maps.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.locuslabs.sdk.configuration.LocusLabs;
import com.locuslabs.sdk.maps.view.MapView;

import java.io.File;

/**
 * Stand-in for the LocusLabs SDK's venue loader (com.locuslabs.sdk.maps.model.VenueDatabase).
 * A venue is read from the file locuslabs/&lt;venueId&gt;.json under the folder named by the system
 * property "standin.data" (default "stubs/data", relative to the working directory).
 * Loading runs in steps on the main looper, as the SDK calls back:
 * loadVenueAndMap → onLoadedInitialView(the map's view), then, once resumeLoadVenueAndMap is
 * called → onLoadCompleted(venue, map, mapView, initial floor, null), then the MapView's ready
 * listener. Without a loadedInitialViewListener the load does not wait for the resume.
 * A venue that can't be read is logged and never completes.
 */
public class VenueDatabase {
    private static final String TAG = "VenueDatabase";

    private final Handler _handler = new Handler(Looper.getMainLooper());

    private OnLoadVenueAndMapListeners _pendingListeners;
    private Venue _pendingVenue;
    private MapView _pendingMapView;
    private Floor _pendingFloor;

    public static class OnLoadVenueAndMapListeners {
        public OnLoadedInitialViewListener loadedInitialViewListener;
        public OnLoadCompletedListener loadCompletedListener;

        public OnLoadVenueAndMapListeners() {
        }
    }

    public interface OnLoadedInitialViewListener {
        void onLoadedInitialView(View view);
    }

    public interface OnLoadCompletedListener {
        void onLoadCompleted(Venue venue, Map map, MapView mapView, Floor floor, Marker marker);
    }

    public VenueDatabase() {
    }

    /**
     * Loads the venue and makes its map, shown first on floorId (the venue's default floor when
     * null or unknown).
     */
    public void loadVenueAndMap(final String venueId, final String floorId, final OnLoadVenueAndMapListeners listeners) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                File file = new File(new File(System.getProperty("standin.data", "stubs/data"), "locuslabs"), venueId + ".json");
                Venue venue;
                try {
                    venue = Venue.read(file);
                } catch (Exception e) {
                    Log.e(TAG, "venue " + venueId + " can't be read from " + file.getAbsolutePath(), e);
                    return;
                }
                Floor floor = venue.getFloor(floorId);
                if (floor == null)
                    floor = venue.getDefaultFloor();

                _pendingListeners = listeners;
                _pendingVenue = venue;
                _pendingFloor = floor;
                _pendingMapView = new MapView(LocusLabs.getContext(), venue, floor);

                if (listeners.loadedInitialViewListener != null)
                    listeners.loadedInitialViewListener.onLoadedInitialView(_pendingMapView.getView());
                else
                    resumeLoadVenueAndMap();
            }
        });
    }

    /**
     * Goes on with the load that waits after its initial view.
     */
    public void resumeLoadVenueAndMap() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_pendingListeners == null)
                    return;
                OnLoadVenueAndMapListeners listeners = _pendingListeners;
                MapView mapView = _pendingMapView;
                _pendingListeners = null;
                _pendingMapView = null;
                if (listeners.loadCompletedListener != null)
                    listeners.loadCompletedListener.onLoadCompleted(_pendingVenue, mapView.getMap(), mapView, _pendingFloor, null);
                mapView.setReady();
            }
        });
    }

    /**
     * Ends the loads under way: no more callbacks.
     */
    public void close() {
        _handler.removeCallbacksAndMessages(null);
        _pendingListeners = null;
        _pendingMapView = null;
    }
}
