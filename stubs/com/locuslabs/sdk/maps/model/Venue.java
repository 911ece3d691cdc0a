package com.locuslabs.sdk.maps.model;

import com.locuslabs.sdk.maps.implementation.DefaultPOI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Stand-in for the LocusLabs SDK's venue (com.locuslabs.sdk.maps.model.Venue): an airport with its
 * floors and points of interest, read from a JSON data file (format: stubs/data/locuslabs/README.md).
 */
public class Venue {
    private final String _id;
    private final String _name;
    private final LinkedHashMap<String, Floor> _floors = new LinkedHashMap<>();
    private final LinkedHashMap<String, POI> _pois = new LinkedHashMap<>();
    private final Floor _defaultFloor;
    private final POIDatabase _poiDatabase;
    private final Search _search;

    private Venue(JSONObject json) throws JSONException {
        _id = json.getString("id");
        _name = json.getString("name");

        JSONArray floors = json.getJSONArray("floors");
        for (int i = 0; i < floors.length(); i++) {
            JSONObject floor = floors.getJSONObject(i);
            String id = floor.getString("id");
            _floors.put(id, new Floor(id, floor.getString("name"), floor.getString("building")));
        }
        _defaultFloor = json.has("defaultFloor") ? _floors.get(json.getString("defaultFloor")) : _floors.values().iterator().next();

        JSONArray pois = json.getJSONArray("pois");
        for (int i = 0; i < pois.length(); i++) {
            JSONObject poi = pois.getJSONObject(i);
            String id = poi.getString("id");
            String name = poi.getString("name");
            String category = poi.getString("category");
            // "ref": one string, or an array of the forms the same point answers to
            List<String> refs = new ArrayList<>();
            JSONArray refArray = poi.optJSONArray("ref");
            if (refArray != null) {
                for (int j = 0; j < refArray.length(); j++)
                    refs.add(refArray.getString(j));
            } else if (poi.has("ref")) {
                refs.add(poi.getString("ref"));
            }
            Floor floor = _floors.get(poi.getString("floor"));
            if (floor == null)
                throw new JSONException("POI " + id + ": unknown floor " + poi.getString("floor"));
            Position position = new Position(name, _id, floor._building, floor._id, id, null,
                    new LatLng(poi.getDouble("lat"), poi.getDouble("lng")), null, null);
            if (poi.has("radius"))
                _pois.put(id, new DefaultPOI(id, name, category, refs, floor, position, poi.getInt("radius")));
            else
                _pois.put(id, new POI(id, name, category, refs, floor, position, 0));
        }

        _poiDatabase = new POIDatabase(_pois);
        _search = new Search(_pois.values());
    }

    /**
     * Reads the venue from a data file.
     */
    static Venue read(File file) throws IOException, JSONException {
        return new Venue(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    public POIDatabase poiDatabase() {
        return _poiDatabase;
    }

    public Search search() {
        return _search;
    }

    /**
     * Stand-in only: the venue's display name.
     */
    public String getName() {
        return _name;
    }

    /**
     * Stand-in only: the floor with the given id, or null.
     */
    public Floor getFloor(String floorId) {
        return _floors.get(floorId);
    }

    Floor getDefaultFloor() {
        return _defaultFloor;
    }
}
