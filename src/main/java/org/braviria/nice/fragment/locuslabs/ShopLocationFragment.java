package org.braviria.nice.fragment.locuslabs;

import android.os.Bundle;
import android.view.View;

import com.locuslabs.sdk.maps.model.Search;
import com.locuslabs.sdk.maps.model.SearchResult;
import com.locuslabs.sdk.maps.model.SearchResults;

import java.util.List;

import org.braviria.nice.R;

/**
 * Fragment contenant la carte d'un magasin
 */
public class ShopLocationFragment extends LocusLabsMapFragment {

    private static final String TAG = "ShopLocationFragment";

    // Nom du magasin
    private String _shopName;

    // Bâtiment dans lequel il se trouve (utilisé pour départager plusieurs résultats de recherche)
    private String _shopLocation;

    /**
     * Constructeur
     * @param shopName nom du magasin
     * @param shopLocation bâtiment dans lequel doit être cherché le magasin (ex: Terminal 1)
     * @param uri URI du fragment utilisé pour le tracking des actions utilisateurs
     */
    public static ShopLocationFragment newInstance(String shopName, String shopLocation, String uri){
        ShopLocationFragment fragment;
        Bundle arguments;

        fragment = new ShopLocationFragment();

        // Transmission des paramètres
        arguments = new Bundle();
        arguments.putString("shopName", shopName);
        arguments.putString("shopLocation", shopLocation);
        arguments.putString("uri", uri);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments;

        arguments = getArguments();
        if(arguments != null){
            _shopName = arguments.getString("shopName");
            _shopLocation = arguments.getString("shopLocation");
            // Unlike the parking map, the URI is taken as given and not built from tabs.
            _uri = arguments.getString("uri");
        }

        _title = _shopName;
    }

    @Override
    protected void onMapReady() {
        searchAndDisplayShop(_shopName, _shopLocation);
    }

    /**
     * Rechercher & affiche sur la carte la position du magasin demandé
     * @param shopName le terme de recherche
     * @param location bâtiment permettant de localiser plus précisément le magasin
     */
    private void searchAndDisplayShop(String shopName, String location){

        _venue.search().search(formatQuery(shopName),  new Search.OnSearchResultsListener(){
            @Override
            public void onSearchResults(SearchResults searchResults, String query) {
                List<SearchResult> results = searchResults.getResults();

                String poiId = null;
                // A single result is used even if its building differs from the one requested.
                if(results.size() == 1){
                    poiId = results.get(0).getPoiId();
                }else if (results.size() > 0){
                    // With several results, the last one whose building matches (ignoring case)
                    // wins. If none match, poiId stays null and the "no shop" error is shown.
                    for(SearchResult result : results){
                        // N'utilise que les résultats situés dans le bâtiment demandé
                        if(result.getBuilding().equalsIgnoreCase(location)){
                            poiId = result.getPoiId();
                        }
                    }
                }

                // The loading view is hidden whether a shop was found or not, before showing the
                // POI or the error.
                _loadingView.setVisibility(View.GONE);
                showPoiOrError(poiId, R.string.locus_no_shop);
            }
        });
    }

}
