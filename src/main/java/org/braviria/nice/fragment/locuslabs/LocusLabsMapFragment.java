/*
 * Hosts a LocusLabs venue map and, once it is ready, focuses it on a point of interest chosen from
 * a query passed in the arguments. newInstance stores the title, query, terminal and analytics
 * screen name in the arguments; onCreate reads them, lowercases the query and creates the
 * VenueDatabase. onCreateView starts the load, which runs in two stages: the initial view is
 * stored and loading resumed, then on completion that view is added to the container and the venue
 * and MapView are kept. When the MapView reports ready, onMapReady sends the query to a direct
 * popup, a multi-term search or a single search, and both searches end in showPoiOrError. The
 * MapView is closed in onDestroyView and the database in onDestroy.
 */
package org.braviria.nice.fragment.locuslabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.locuslabs.sdk.maps.implementation.DefaultPOI;
import com.locuslabs.sdk.maps.model.Floor;
import com.locuslabs.sdk.maps.model.Map;
import com.locuslabs.sdk.maps.model.Marker;
import com.locuslabs.sdk.maps.model.MultiTermSearchResults;
import com.locuslabs.sdk.maps.model.POI;
import com.locuslabs.sdk.maps.model.POIDatabase;
import com.locuslabs.sdk.maps.model.Search;
import com.locuslabs.sdk.maps.model.SearchResult;
import com.locuslabs.sdk.maps.model.SearchResults;
import com.locuslabs.sdk.maps.model.Venue;
import com.locuslabs.sdk.maps.model.VenueDatabase;
import com.locuslabs.sdk.maps.view.MapView;

import java.util.Arrays;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;

public class LocusLabsMapFragment extends Fragment {
    private static final String TAG = "LocusLabsMapFragment";

    protected String _title;
    private String _query;
    /**
     * Building name used to choose among search results, compared ignoring case. When it is null,
     * the first result is taken.
     */
    private String _terminal;
    /**
     * Screen name sent to analytics on every resume. It falls back to the title.
     */
    protected String _uri;

    /**
     * Map view delivered by the initial-view callback and held until loading completes.
     */
    private View _viewLocusLab;
    protected FrameLayout _mapContainer;
    protected LinearLayout _loadingView;
    protected TextView _errorView;

    protected VenueDatabase _venueDatabase = null;
    protected Venue _venue = null;
    protected MapView _mapView = null;
    private Map _map;

    public static LocusLabsMapFragment newInstance(String title, String dest, String url) {

        // Passes a null terminal, so searches accept the first result whatever its building.
        return newInstance(title, dest, null, url);
    }

    public static LocusLabsMapFragment newInstance(String title, String dest, String terminal, String url) {

        LocusLabsMapFragment fragment = new LocusLabsMapFragment();

        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("query", dest);
        args.putString("terminal", terminal);
        args.putString("uri", url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        _venueDatabase = new VenueDatabase();

        Bundle args = getArguments();
        if (args != null) {
            _title = args.getString("title");
            _query = args.getString("query");
            // Lowercasing also applies to "id:" queries, so the POI id later passed to
            // showPoiPopup is lowercase too.
            _query = formatQuery(_query);
            _terminal = args.getString("terminal");
            _uri = args.getString("uri");
        }
        // Without arguments, both the title and the analytics name become the localised "map"
        // string.
        if (_title == null)
            _title = getString(R.string.map);
        if (_uri == null)
            _uri = _title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {

        View root_view = inflater.inflate(R.layout.locus_labs_map_container, parent, false);

        _mapContainer = (FrameLayout)root_view.findViewById(R.id.container);

        _loadingView = (LinearLayout)root_view.findViewById(R.id.loading);
        _errorView = (TextView)root_view.findViewById(R.id.error);

        _loadingView.setVisibility(View.VISIBLE);

        // The venue id comes from a string resource, so one build always shows the same venue.
        String venueId = getString(R.string.locuslabs_venue_id);
        loadAirportAndMap(venueId);

        return root_view;

    }

    @Override
    public void onStart() {

        super.onStart();
        if (_title != null)
            getActivity().setTitle(_title);
    }

    @Override
    public void onResume() {

        super.onResume();
        if (_uri != null)
            ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(_uri);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Clearing these fields lets callbacks that arrive after the view is gone see null.
        // fillMapViewContainerIfReady and showPoiOrError both check for this.
        if (_mapView != null)
            _mapView.close();
        _mapView = null;
        _mapContainer = null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The database outlives the view and is only closed once the fragment itself is destroyed.
        if (_venueDatabase != null)
            _venueDatabase.close();
        _venueDatabase = null;
    }

    /**
     * Tries to add the LOCUS MapView to our Fragment UI if the
     * container is still available.
     *
     * @return true if the MapView has effectively been added.
     */
    private boolean fillMapViewContainerIfReady(View mapView) {

        // Null after onDestroyView, so a load that completes after the view is gone adds nothing.
        if (_mapContainer == null)
            return false;

        _mapContainer.addView(mapView);
        return true;
    }

    private void loadAirportAndMap(String venueId) {
        VenueDatabase.OnLoadVenueAndMapListeners listeners = new VenueDatabase.OnLoadVenueAndMapListeners();

        listeners.loadedInitialViewListener = new VenueDatabase.OnLoadedInitialViewListener() {

            @Override
            public void onLoadedInitialView(View view) {

                // detach the view from any previous parent and make it fill its container
                ViewGroup parent = (ViewGroup) view.getParent();
                // A view can have only one parent, and addView would throw IllegalStateException
                // if it were still attached elsewhere.
                if (parent != null) {
                    parent.removeView(view);
                }
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // save the view, it is added to the container once loading completes
                _viewLocusLab = view;

                // Resumes the paused load only after the view is stored, because the completion
                // callback adds that stored view.
                _venueDatabase.resumeLoadVenueAndMap();
            }
        };

        listeners.loadCompletedListener = new VenueDatabase.OnLoadCompletedListener() {
            @Override
            public void onLoadCompleted(Venue venue, Map map, MapView mapView, Floor floor, Marker mapMarker) {

                // our UI can be filled now
                fillMapViewContainerIfReady(_viewLocusLab);

                // Kept for the search methods and showPoiOrError, which read them after the map
                // reports ready.
                _venue = venue;
                _mapView = mapView;
                _map = map;

                // The map is used here only to show points of interest, not the device's position.
                _mapView.setPositioningEnabled(false);
                _mapView.showMissingPOIInfo();

                // the MapView needs access to the current activity
                _mapView.setOnSupplyCurrentActivityListener(new MapView.OnSupplyCurrentActivityListener() {
                    @Override
                    public Activity onSupplyCurrentActivity() {
                        // getActivity returns null if the fragment is no longer attached when the
                        // MapView asks.
                        return getActivity();
                    }
                });

                //This call back function will be called when map view is all set up and ready to use
                _mapView.setOnReadyListener(new MapView.OnReadyListener() {

                    @Override
                    public void onReady() {

                        onMapReady();
                    }
                });
            }
        };

        // Starts the asynchronous load; the listeners above fire later, in the order initial view,
        // then completed, then ready.
        _venueDatabase.loadVenueAndMap(venueId, null, listeners);
    }

    protected void onMapReady() {

        // Three query forms are handled. "id:123" opens POI "123" directly. "a;b" runs a
        // multi-term search for "a" and "b". Anything else runs a single search, whose callback
        // hides the loading view. Without a query the loading view is hidden at once.
        String query = _query;
        if (query != null) {
            // The check uses contains rather than a prefix, and every "id:" is removed. For
            // example, "id:123" opens the popup for "123" without any search.
            if (query.contains("id:")) {
                _mapView.showPoiPopup(_query.replace("id:", ""));
                _loadingView.setVisibility(View.GONE);
            } else if (query.contains(";")) {
                // For example, "gate a;gate b" becomes ["gate a", "gate b"]. String.split drops
                // trailing empty strings, so "a;" searches only "a".
                searchMultiTerms(Arrays.asList(query.split(";")));
            } else
                search(query);
        } else
            _loadingView.setVisibility(View.GONE);
    }

    protected void showPoiOrError(String poiId, int errorId) {

        // Without a POI id, or once the map or venue is gone, the map is hidden and the given
        // error text is shown, unless the view itself is gone.
        if (poiId != null && _mapView != null && _venue != null) {
            // Centring on the POI happens asynchronously when it loads, while the popup below is
            // requested at once.
            _venue.poiDatabase().loadPOI(poiId, new POIDatabase.OnLoadPoiListener() {
                @Override
                public void onLoadPoi(POI poi) {

                    _mapView.setCenterPosition(poi.getPosition());

                    // for circle drawn area of a POI, we have to use specific type check
                    if (poi instanceof DefaultPOI)
                        _mapView.setRadius(poi.getRadius());
                }
            });
            _mapView.showPoiPopup(poiId);
        }  else if (_mapContainer != null) {
            _mapContainer.setVisibility(View.GONE);
            _errorView.setText(errorId);
        }

    }

    private void searchMultiTerms(List<String> terms) {
        _venue.search().multiTermSearch(terms, new Search.OnMultiTermSearchResultListener() {
            @Override
            public void onMultiTermSearchResults(MultiTermSearchResults searchResults, String query) {

                SearchResult result = null;

                // With a terminal, the first result in a matching building wins. If none matches,
                // the result stays null and the error is shown.
                if (_terminal != null) {
                    for (SearchResult tmp : searchResults.getResults()) {
                        if (tmp.getBuilding().equalsIgnoreCase(_terminal)) {
                            result = tmp;
                            break;
                        }
                    }
                } else if (searchResults.getResults().size() > 0)
                    result = searchResults.getResults().get(0);

                _loadingView.setVisibility(View.GONE);

                showPoiOrError(result != null ? result.getPoiId() : null, R.string.locus_no_poi);
            }
        });
    }

    private void search(String query) {
        _venue.search().search(query, new Search.OnSearchResultsListener() {
            @Override
            public void onSearchResults(SearchResults searchResults, String query) {

                List<SearchResult> results = searchResults.getResults();

                String poiId = null;

                // A single result is taken even if its building differs from _terminal. With
                // several results and a terminal, the loop has no break, so the last match wins.
                // For example, with results in T1, T2 and T2, the second T2 is used, whereas
                // searchMultiTerms would keep the first match.
                if (results.size() == 1 || (_terminal == null && results.size() > 0)) {
                    poiId = results.get(0).getPoiId();
                } else if (results.size() > 0) {
                    for (SearchResult tmp : results) {
                        if (tmp.getBuilding().equalsIgnoreCase(_terminal)) {
                            poiId = tmp.getPoiId();
                        }
                    }
                }

                // Hidden before showPoiOrError so that both the success and the error outcome end
                // the loading state.
                _loadingView.setVisibility(View.GONE);

                showPoiOrError(poiId, R.string.locus_no_poi);
            }
        });
    }

    /*
    * Lowercases the query before it is used for the search
    * */
    protected String formatQuery(String query) {

        // A null query passes through, and onMapReady then just hides the loading view.
        if (query == null)
            return null;
        return query.toLowerCase();
    }
}
