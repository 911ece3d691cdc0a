package com.locuslabs.sdk.maps.implementation;

import com.locuslabs.sdk.maps.model.Floor;
import com.locuslabs.sdk.maps.model.POI;
import com.locuslabs.sdk.maps.model.Position;

import java.util.List;

/**
 * Stand-in for the LocusLabs SDK's POI kind drawn as a circled area
 * (com.locuslabs.sdk.maps.implementation.DefaultPOI): the points of the venue data file that have
 * a "radius".
 */
public class DefaultPOI extends POI {

    public DefaultPOI(String id, String name, String category, List<String> refs, Floor floor, Position position, int radius) {
        super(id, name, category, refs, floor, position, radius);
    }
}
