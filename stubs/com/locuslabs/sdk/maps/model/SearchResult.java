package com.locuslabs.sdk.maps.model;

/**
 * Stand-in for the LocusLabs SDK's search hit (com.locuslabs.sdk.maps.model.SearchResult): a
 * point of interest and the building it is in.
 */
public class SearchResult {
    private final String _poiId;
    private final String _building;

    SearchResult(POI poi) {
        _poiId = poi._id;
        _building = poi._floor._building;
    }

    public String getBuilding() {
        return _building;
    }

    public String getPoiId() {
        return _poiId;
    }
}
