package com.locuslabs.sdk.maps.model;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the LocusLabs SDK's venue search (com.locuslabs.sdk.maps.model.Search), run over the
 * points of the venue data file, in file order; answers on the main looper.
 * A term matches a point when, ignoring case:
 * - it reads "id:<id>" and the point has that id;
 * - it reads "<category>:<ref>" (e.g. "check-in:zone 1", "gate:a12", "baggage:3") and the point
 *   has that category and one of its refs is that;
 * - or the point's name contains it, or it is the point's category (e.g. "relay t1", "terminal 1",
 *   "security").
 */
public class Search {
    private final Collection<POI> _pois;
    private final Handler _handler = new Handler(Looper.getMainLooper());

    public interface OnSearchResultsListener {
        void onSearchResults(SearchResults results, String query);
    }

    public interface OnMultiTermSearchResultListener {
        void onMultiTermSearchResults(MultiTermSearchResults results, String query);
    }

    Search(Collection<POI> pois) {
        _pois = pois;
    }

    public void search(final String query, final OnSearchResultsListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                List<SearchResult> results = new ArrayList<>();
                for (POI poi : find(query))
                    results.add(new SearchResult(poi));
                listener.onSearchResults(new SearchResults(results), query);
            }
        });
    }

    /**
     * Answers the points matching any of the terms: those of the first term first, each point once.
     */
    public void multiTermSearch(final List<String> terms, final OnMultiTermSearchResultListener listener) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                LinkedHashSet<POI> found = new LinkedHashSet<>();
                for (String term : terms)
                    found.addAll(find(term));
                List<SearchResult> results = new ArrayList<>();
                for (POI poi : found)
                    results.add(new SearchResult(poi));
                listener.onMultiTermSearchResults(new MultiTermSearchResults(results), TextUtils.join(";", terms));
            }
        });
    }

    private List<POI> find(String term) {
        String text = term.trim().toLowerCase(Locale.ROOT);
        String key = null;
        String value = null;
        int colon = text.indexOf(':');
        if (colon > 0) {
            key = text.substring(0, colon).trim();
            value = text.substring(colon + 1).trim();
        }

        List<POI> found = new ArrayList<>();
        for (POI poi : _pois) {
            String category = poi._category.toLowerCase(Locale.ROOT);
            boolean match;
            if ("id".equals(key))
                match = poi._id.equalsIgnoreCase(value);
            else
                match = (category.equals(key) && hasRef(poi, value))
                        || poi._name.toLowerCase(Locale.ROOT).contains(text)
                        || category.equals(text);
            if (match)
                found.add(poi);
        }
        return found;
    }

    private static boolean hasRef(POI poi, String value) {
        for (String ref : poi._refs) {
            if (ref.equalsIgnoreCase(value))
                return true;
        }
        return false;
    }
}
