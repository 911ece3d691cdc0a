package com.locuslabs.sdk.maps.model;

import android.view.View;
import android.view.ViewGroup;

import com.locuslabs.sdk.maps.view.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the LocusLabs SDK's map model (com.locuslabs.sdk.maps.model.Map): keeps the markers
 * added, lists them in its MapView's view and reports their clicks to the listener.
 */
public class Map {
    private final List<Marker> _markers = new ArrayList<>();
    private OnMarkerClickedListener _markerClickedListener;
    private final MapView _mapView;
    private final ViewGroup _markersView;

    public interface OnMarkerClickedListener {
        void onMarkerClick(Marker marker, MapView mapView);
    }

    /**
     * Stand-in only: a map shown by mapView, its markers listed in markersView.
     */
    public Map(MapView mapView, ViewGroup markersView) {
        _mapView = mapView;
        _markersView = markersView;
    }

    public void setOnMarkerClickedListener(OnMarkerClickedListener listener) {
        _markerClickedListener = listener;
    }

    public Marker addMarker(Marker.Options options) {
        Marker marker = new Marker(this, options);
        _markers.add(marker);
        showMarkers();
        return marker;
    }

    void removeMarker(Marker marker) {
        _markers.remove(marker);
        showMarkers();
    }

    private void showMarkers() {
        _markersView.removeAllViews();
        for (final Marker marker : _markers) {
            _markersView.addView(marker.createView(_markersView.getContext(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_markerClickedListener != null)
                        _markerClickedListener.onMarkerClick(marker, _mapView);
                }
            }));
        }
    }
}
