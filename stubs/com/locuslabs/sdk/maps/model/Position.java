package com.locuslabs.sdk.maps.model;

/**
 * Stand-in for the LocusLabs SDK's map position (com.locuslabs.sdk.maps.model.Position): a named
 * point of a venue, on a floor, at a coordinate.
 */
public class Position {
    private final String _name;
    private final String _venueId;
    private final String _buildingId;
    private final String _floorId;
    private final String _poiId;
    private final Double _heading;
    private final LatLng _latLng;
    private final Double _altitude;
    private final Double _accuracy;

    public Position(String name, String venueId, String buildingId, String floorId, String poiId,
                    Double heading, LatLng latLng, Double altitude, Double accuracy) {
        _name = name;
        _venueId = venueId;
        _buildingId = buildingId;
        _floorId = floorId;
        _poiId = poiId;
        _heading = heading;
        _latLng = latLng;
        _altitude = altitude;
        _accuracy = accuracy;
    }

    /**
     * Stand-in only: the floor id, or null when none was given.
     */
    public String getFloorId() {
        return _floorId;
    }

    @Override
    public String toString() {
        String text = _name != null ? _name : "";
        if (_latLng != null)
            text += " (" + _latLng + ")";
        return text.trim();
    }
}
