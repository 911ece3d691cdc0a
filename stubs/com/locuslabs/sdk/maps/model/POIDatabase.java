package com.locuslabs.sdk.maps.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;

/**
 * Stand-in for the LocusLabs SDK's per-venue POI store (com.locuslabs.sdk.maps.model.POIDatabase):
 * looks points up by id in the venue data and answers on the main looper.
 */
public class POIDatabase {
    private static final String TAG = "POIDatabase";

    private final LinkedHashMap<String, POI> _pois;
    private final Handler _handler = new Handler(Looper.getMainLooper());

    public interface OnLoadPoiListener {
        void onLoadPoi(POI poi);
    }

    POIDatabase(LinkedHashMap<String, POI> pois) {
        _pois = pois;
    }

    /**
     * Reports the point with the given id; an unknown id is logged and not reported.
     */
    public void loadPOI(final String poiId, final OnLoadPoiListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                POI poi = _pois.get(poiId);
                if (poi == null) {
                    Log.w(TAG, "no POI " + poiId);
                    return;
                }
                listener.onLoadPoi(poi);
            }
        });
    }

    /**
     * Stand-in only: the point with the given id, or null.
     */
    public POI findPOI(String poiId) {
        return _pois.get(poiId);
    }
}
