/*
 * Setters record the floor, popup point, centre and radius in fields, and show() rewrites every
 * tagged line from them at once. setCenterPosition and showPoiPopup also switch the floor shown
 * when the venue knows the position's floor. showPoiPopup and the ready listener run later on the
 * main looper, and close() drops whatever is still pending there.
 */
package com.locuslabs.sdk.maps.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.locuslabs.sdk.maps.model.Floor;
import com.locuslabs.sdk.maps.model.Map;
import com.locuslabs.sdk.maps.model.POI;
import com.locuslabs.sdk.maps.model.Position;
import com.locuslabs.sdk.maps.model.Venue;

/**
 * Stand-in for the LocusLabs SDK's map view controller (com.locuslabs.sdk.maps.view.MapView).
 * Instead of drawing the indoor map it shows a plain view, in lines tagged for finding them:
 * "locuslabs:venue" (the venue's name), "locuslabs:floor" (building and floor shown),
 * "locuslabs:poi" (the point whose popup is open), "locuslabs:center" (the centre position and
 * radius) and "locuslabs:markers" (one line per marker, content description "marker <position>";
 * clicking a clickable one reports it to the map's OnMarkerClickedListener).
 * The ready listener is called on the main looper once the venue has loaded, including when it is
 * set after that.
 */
public class MapView {
    private final Venue _venue;
    private final Map _map;
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private final ScrollView _view;
    private final TextView _venueText;
    private final TextView _floorText;
    private final TextView _poiText;
    private final TextView _centerText;

    private Floor _floor;
    private POI _popupPoi;
    private String _missingPoiId;
    private Position _center;
    private int _radius;
    private boolean _positioningEnabled = true;
    private boolean _showMissingPOIInfo;
    private boolean _ready;
    private boolean _closed;
    private OnReadyListener _readyListener;
    private OnSupplyCurrentActivityListener _supplyCurrentActivityListener;

    public interface OnReadyListener {
        void onReady();
    }

    public interface OnSupplyCurrentActivityListener {
        Activity onSupplyCurrentActivity();
    }

    /**
     * Stand-in only: a map of venue, showing floor first.
     */
    public MapView(Context context, Venue venue, Floor floor) {
        _venue = venue;
        _floor = floor;

        LinearLayout lines = new LinearLayout(context);
        lines.setOrientation(LinearLayout.VERTICAL);
        _venueText = addLine(lines, "locuslabs:venue");
        _floorText = addLine(lines, "locuslabs:floor");
        _poiText = addLine(lines, "locuslabs:poi");
        _centerText = addLine(lines, "locuslabs:center");
        LinearLayout markers = new LinearLayout(context);
        markers.setOrientation(LinearLayout.VERTICAL);
        markers.setTag("locuslabs:markers");
        lines.addView(markers);
        _view = new ScrollView(context);
        _view.addView(lines);

        _map = new Map(this, markers);
        show();
    }

    private static TextView addLine(LinearLayout lines, String tag) {
        TextView line = new TextView(lines.getContext());
        line.setTag(tag);
        lines.addView(line);
        return line;
    }

    /**
     * Stand-in only: the view showing the map.
     */
    public View getView() {
        return _view;
    }

    /**
     * Stand-in only: called once the venue and map have loaded; from then on the ready listener
     * is called.
     */
    public void setReady() {
        _ready = true;
        if (_readyListener != null)
            postReady(_readyListener);
    }

    private void postReady(final OnReadyListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }

    public Map getMap() {
        return _map;
    }

    /**
     * Stops the pending callbacks; the map no longer changes.
     */
    public void close() {
        _closed = true;
        _handler.removeCallbacksAndMessages(null);
    }

    public void setOnReadyListener(OnReadyListener listener) {
        _readyListener = listener;
        if (_ready && !_closed)
            postReady(listener);
    }

    public void setOnSupplyCurrentActivityListener(OnSupplyCurrentActivityListener listener) {
        _supplyCurrentActivityListener = listener;
    }

    /**
     * Kept only: the stand-in has no device position to show.
     */
    public void setPositioningEnabled(boolean enabled) {
        _positioningEnabled = enabled;
    }

    /**
     * Makes showPoiPopup tell, instead of doing nothing, when the venue has no such point.
     */
    public void showMissingPOIInfo() {
        _showMissingPOIInfo = true;
    }

    public void setCenterPosition(Position position) {
        if (_closed)
            return;
        _center = position;
        Floor floor = _venue.getFloor(position.getFloorId());
        if (floor != null)
            _floor = floor;
        show();
    }

    /**
     * Sets the radius in metres of the area shown around the centre.
     */
    public void setRadius(int radius) {
        if (_closed)
            return;
        _radius = radius;
        show();
    }

    /**
     * Opens the popup of a point, on its floor, once the main looper runs. As a popup needs an
     * activity, none opens while the supplied current activity is null.
     */
    public void showPoiPopup(final String poiId) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_supplyCurrentActivityListener != null && _supplyCurrentActivityListener.onSupplyCurrentActivity() == null)
                    return;
                POI poi = _venue.poiDatabase().findPOI(poiId);
                if (poi == null) {
                    if (_showMissingPOIInfo) {
                        _missingPoiId = poiId;
                        _popupPoi = null;
                        show();
                    }
                    return;
                }
                _missingPoiId = null;
                _popupPoi = poi;
                Floor floor = _venue.getFloor(poi.getPosition().getFloorId());
                if (floor != null)
                    _floor = floor;
                show();
            }
        });
    }

    private void show() {
        _venueText.setText(_venue.getName());
        _floorText.setText(_floor != null ? _floor.toString() : "");
        if (_popupPoi != null)
            _poiText.setText(_popupPoi.getName());
        else if (_missingPoiId != null)
            _poiText.setText("No point of interest " + _missingPoiId);
        else
            _poiText.setText("");
        String center = _center != null ? _center.toString() : "";
        if (_radius > 0)
            center += (center.isEmpty() ? "" : " - ") + "radius " + _radius + " m";
        _centerText.setText(center);
    }
}
