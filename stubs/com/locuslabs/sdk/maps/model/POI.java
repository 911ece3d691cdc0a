package com.locuslabs.sdk.maps.model;

import java.util.List;

/**
 * Stand-in for the LocusLabs SDK's point of interest (com.locuslabs.sdk.maps.model.POI), read from
 * the venue data file. Points drawn as a circled area are DefaultPOIs; the others have no radius.
 */
public class POI {
    final String _id;
    final String _name;
    final String _category;
    final List<String> _refs;
    final Floor _floor;
    private final Position _position;
    private final int _radius;

    protected POI(String id, String name, String category, List<String> refs, Floor floor, Position position, int radius) {
        _id = id;
        _name = name;
        _category = category;
        _refs = refs;
        _floor = floor;
        _position = position;
        _radius = radius;
    }

    public Position getPosition() {
        return _position;
    }

    /**
     * The radius in metres of the area drawn around the point (0 when it has none).
     */
    public int getRadius() {
        return _radius;
    }

    /**
     * Stand-in only: the name shown in the point's popup.
     */
    public String getName() {
        return _name;
    }
}
