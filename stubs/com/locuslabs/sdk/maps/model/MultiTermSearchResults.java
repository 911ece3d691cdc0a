package com.locuslabs.sdk.maps.model;

import java.util.List;

/**
 * Stand-in for the LocusLabs SDK's answer to a multi-term search
 * (com.locuslabs.sdk.maps.model.MultiTermSearchResults).
 */
public class MultiTermSearchResults {
    private final List<SearchResult> _results;

    MultiTermSearchResults(List<SearchResult> results) {
        _results = results;
    }

    public List<SearchResult> getResults() {
        return _results;
    }
}
