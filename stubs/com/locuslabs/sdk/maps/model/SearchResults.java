package com.locuslabs.sdk.maps.model;

import java.util.List;

/**
 * Stand-in for the LocusLabs SDK's answer to a single-term search
 * (com.locuslabs.sdk.maps.model.SearchResults).
 */
public class SearchResults {
    private final List<SearchResult> _results;

    SearchResults(List<SearchResult> results) {
        _results = results;
    }

    public List<SearchResult> getResults() {
        return _results;
    }
}
