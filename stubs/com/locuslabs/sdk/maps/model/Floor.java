package com.locuslabs.sdk.maps.model;

/**
 * Stand-in for the LocusLabs SDK's floor of a venue building (com.locuslabs.sdk.maps.model.Floor),
 * read from the venue data file.
 */
public class Floor {
    final String _id;
    final String _name;
    final String _building;

    Floor(String id, String name, String building) {
        _id = id;
        _name = name;
        _building = building;
    }

    @Override
    public String toString() {
        return _building + ", " + _name;
    }
}
