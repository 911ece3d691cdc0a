/*
 * Shows a Google map in one of several modes chosen by an int passed through the factory methods:
 * one shop marker, parking markers filtered by terminal tab, one selected parking, a terminal
 * building, or a driving route between a coordinate and an address. onCreate reads the arguments
 * and loads the mode's data from DataManagerSingleton. onCreateView wraps the map view in a layout
 * for the mode and requests the map asynchronously. onMapReady stores the map and repeats the
 * camera and marker setup, because the map, the parking list and the route can arrive in any
 * order. Parking markers are built one by one as each icon image loads, and are recorded in
 * per-terminal maps and in infoViewList, which the info window adapter reads. onResume and tab
 * selection send an analytics screen path built by getURI.
 */
package org.braviria.nice.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.RouteException;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.IndoorBuilding;
import com.google.android.gms.maps.model.IndoorLevel;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Parking;
import org.braviria.nice.data.Shop;
import org.braviria.nice.data.dao.ParkingDAO;
import org.braviria.nice.data.dao.ShopDAO;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.view.ANCATabLayout;

/**
 * @brief : Fragment for the google maps of the app (shop, parkings, terminals, itineraries).
 */
public class NiceMapFragment extends SupportMapFragment implements GoogleMap.OnIndoorStateChangeListener,
        RoutingListener, View.OnClickListener, ANCATabLayout.OnTabSelectedListener,
        WSCallTaskListener, OnMapReadyCallback
{
    private static final String TAG = "NiceMapFragment";
    /**
     * Values stored under the "mode" argument; onCreate, onCreateView and onMapReady branch on
     * them, and the itinerary direction is given by 50 or 51.
     */
    public static final int MODE_MAP = 0;
    public static final int MODE_SHOP = 1;
    public static final int MODE_PARKINGS = 2;
    public static final int MODE_PARKING_FULL = 3;
    public static final int MODE_TERM = 4;
    public static final int MODE_ITINERARY = 5;
    public static final int MODE_ITINERARY_TO = 50;
    public static final int MODE_ITINERARY_FROM = 51;

    // inner usage
    private static final String PARKINGS_TOUS = "Tous";
    /**
     * Tab segments of the analytics path, chosen from tab index 0, 1 or 2.
     */
    private static final String PARKINGS_T1 = "Terminal_1";
    private static final String PARKINGS_T2 = "Terminal_2";

    // window title
    private String _title = "";

    // parameters
    @Nullable
    private GoogleMap _map;
    private int _mode;
    /**
     * Index into _parkings for MODE_PARKING_FULL; showParking reads it with List.get, so it must
     * be within the loaded list.
     */
    private int _parkingIndex;
    /**
     * Tab shown first in MODE_PARKINGS: 0 all parkings, 1 terminal 1, 2 terminal 2.
     */
    private int _tab = 0;
    private Shop _shop;
    /**
     * Terminal number 1 or 2, which picks the coordinates resource in onCreateView and the path
     * segment in getURI.
     */
    private int _terminal;

    // UI
    private List<Parking> _parkings;
    private ANCATabLayout _tabs;
    private SupportMapFragment _mapFragment;
    private View _customMarker;
    /**
     * Info window view for each parking marker; the adapter returns the view stored for a marker,
     * and returns null for markers not in this map.
     */
    private HashMap<Marker, View> infoViewList = new HashMap<Marker, View>();

    // Managers
    private DataManagerSingleton _dataManager;
    private ShopDAO _shopDAO;
    /**
     * Parkings whose access times name the terminal, with their markers; a parking with both keys
     * is in both maps and shares one marker.
     */
    private HashMap<Parking, Marker> _parkingTerminal1 = new HashMap<>();
    private HashMap<Parking, Marker> _parkingTerminal2  = new HashMap<>();

    // widgets
    private Button _btStartNavigation;
    /**
     * Terminal centre, set in onCreateView and reused by onMapReady for the camera.
     */
    private LatLng _coordsPosition;
    /**
     * Start and end of the route; which is the origin depends on the itinerary direction.
     */
    private LatLng _coords1;
    private LatLng _coords2;
    /**
     * Origin as a "lat,lng" string, as written by the itinerary factory.
     */
    private String _coords;
    private LatLng _address;
    /**
     * Stays null until onRoutingSuccess stores the route, so drawRoute can tell whether a route
     * has arrived.
     */
    private List<LatLng> _routePoints;

    // ga
    private static final String URI_CARTE = "Carte";
    /**
     * Suffix "/Carte" appended to most analytics paths; modes without their own branch in getURI
     * send it alone.
     */
    private static final String BASE_URI = "/" + URI_CARTE;
    private static final String URI_PLANS = "/Plans_";
    private static final String URI_PARKINGS = "Plan_parkings/";
    private static final String URI_DEP_AERO = "/Depart_aeroport";
    private static final String URI_ARR_AERO = "/Arrivee_aeroport";
    /**
     * Updated by filterMarker on every tab change, so getURI reports the tab on screen.
     */
    private String _uriTabName = PARKINGS_TOUS;
    /**
     * Tag of the screen that opened this map; compared with PlansFragment.getCustomTag() for the
     * title and the analytics path.
     */
    private String _parent = "";

    /**
     * Stores only the mode; every other value takes its default in onCreate.
     */
    public static NiceMapFragment newInstance( int mode )
    {
        NiceMapFragment f = new NiceMapFragment();
        Bundle args = new Bundle();
        args.putInt( "mode", mode );
        f.setArguments( args );

        return f;
    }

    /**
     * Used by MODE_PARKINGS, where the parent decides the title and the analytics path.
     */
    public static NiceMapFragment newInstance( int mode, String parent )
    {
        NiceMapFragment f = new NiceMapFragment();
        Bundle args = new Bundle();
        args.putInt( "mode", mode );
        args.putString("parent", parent);
        f.setArguments( args );

        return f;
    }

    /**
     * The meaning of param depends on the mode: tab for MODE_PARKINGS, list index for
     * MODE_PARKING_FULL, terminal for MODE_TERM; other modes drop it.
     */
    public static NiceMapFragment newInstance( int mode, int param )
    {
        NiceMapFragment f = new NiceMapFragment();
        Bundle args = new Bundle();
        args.putInt( "mode", mode );

        switch( mode ) {
            case MODE_PARKINGS:
                args.putInt( "tab", param );
                break;
            case MODE_PARKING_FULL:
                args.putInt( "parkingIndex", param );
                break;
            case MODE_TERM:
                args.putInt( "terminal", param );
                break;
            default:
                // do nothin
                break;
        }

        f.setArguments( args );

        return f;
    }

    /**
     * The origin is written as "lat,lng" from its doubles, so (43.66, 7.21) becomes "43.66,7.21".
     * dest must already be in that form, because onCreate splits it on the comma. Other modes
     * store neither value.
     */
    public static NiceMapFragment newInstance( int mode, LatLng origin, String dest )
    {
        NiceMapFragment f = new NiceMapFragment();
        Bundle args = new Bundle();
        args.putInt( "mode", mode );
        if( mode == MODE_ITINERARY_TO || mode == MODE_ITINERARY_FROM) {
            String coords = origin.latitude +"," + origin.longitude;
            args.putString("coords" , coords);
            args.putString("address" , dest);
        }
        f.setArguments( args );

        return f;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Arguments are null for an instance built with the plain constructor, which then falls
        // back to MODE_MAP.
        Bundle args = getArguments();

        // load possible args
        if( args == null ) {
            _mode = MODE_MAP;
        } else {
            _mode = args.getInt( "mode", MODE_MAP );
        }

        // load things according to current mode
        switch( _mode ) {
            // Reads the shop currently set in ShopDAO; getName is called at once, so a current
            // shop must be set before this fragment is created.
            case MODE_SHOP:
            {
                _dataManager = DataManagerSingleton.getInstance();
                _shopDAO = _dataManager.getShopDAO();
                _shop = _shopDAO.getCurShop();
                _title = _shop.getName();
                break;
            }
            case MODE_PARKINGS:
            case MODE_PARKING_FULL:
            {
                // The list can already be cached by the DAO, in which case no request is made.
                ParkingDAO parkingDAO = DataManagerSingleton.getInstance().getParkingDAO();
                _parkings = parkingDAO.getParkings();
                if( _parkings == null ) {
                    // The list is loaded asynchronously with this fragment as listener.
                    // onWSCallCompleted builds the markers once it arrives, or onMapReady if the
                    // map comes later.
                    parkingDAO.initParkings( this );
                }
                if( _mode == MODE_PARKINGS )
                {
                    _tab = args.getInt( "tab", 0 );
                    // Null when the two-argument factory without parent was used; the null check
                    // below covers it.
                    _parent = args.getString("parent");
                    // The title is set only when opened from the plans screen; otherwise _title
                    // stays empty and onStart leaves the activity title as it is.
                    if(_parent != null && _parent.equals(PlansFragment.getCustomTag())) {
                        _title = getResources().getString(R.string.plan_parking);
                    }
                    // Any other tab index keeps the default "Tous" segment.
                    switch(_tab){
                        case 0: {
                            _uriTabName = PARKINGS_TOUS;
                            break;
                        }
                        case 1: {
                            _uriTabName = PARKINGS_T1;
                            break;
                        }
                        case 2: {
                            _uriTabName = PARKINGS_T2;
                            break;
                        }
                        default:
                            break;
                    }
                }
                else {
                    // Defaults to the first parking when no index was given.
                    _parkingIndex = args.getInt( "parkingIndex", 0 );
                }
                break;
            }
            case MODE_TERM:
                // Defaults to terminal 1 when no number was given.
                _terminal = args.getInt("terminal", 1);
                break;
            case MODE_ITINERARY_FROM:
            case MODE_ITINERARY_TO: {
                _coords = args.getString("coords");
                String address = args.getString("address");
                // The address must hold "lat,lng": "43.7,7.2" gives LatLng(43.7, 7.2), and a value
                // without a comma has no parts[1].
                String[] parts = address.split(",");
                _address = new LatLng(Double.valueOf(parts[0]), Double.valueOf(parts[1]));
                _title = getResources().getString(R.string.itineraries);
                break;
            }
            case MODE_MAP:
            default:
                break;
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        // Inflate the layout for this fragment
        View v = super.onCreateView( inflater, container, savedInstanceState );
        // Requests the map from the fragment at content_frame, with this fragment as callback, so
        // onMapReady here receives it. The cast requires that fragment to be a SupportMapFragment.
        final SupportMapFragment mapFragment =
                (SupportMapFragment)( getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame) );
        mapFragment.getMapAsync( this );

        // shop mode : build the custom marker view of the current shop
        if( _mode == MODE_SHOP && _shop != null )
        {
            // Inflated without a parent, because IconGenerator draws it into a bitmap rather than
            // adding it to the screen.
            _customMarker = inflater.inflate( R.layout.shop_map_marker, null );
            // set name
            TextView tvName = (TextView)( _customMarker.findViewById( R.id.shop_name ) );
            tvName.setText( _shop.getName() );
            // set location, near gate if any
            TextView tvLoc = (TextView)( _customMarker.findViewById( R.id.shop_location ) );
            String near = _shop.getNearGate();
            // getNearGate must not return null, since isEmpty is called on it directly.
            if( near.isEmpty() ) {
                tvLoc.setText(_shop.getLocation());
            } else {
                tvLoc.setText( _shop.getLocation() + " - " + _shop.getNearGate() );
            }

            // set position
            if( _map != null )
            {
                if ( _shop.getCoordinates() != null ) {
                    // Camera on the shop at zoom 20, tilted 45 degrees, bearing 0.
                    CameraPosition shopPosition = new CameraPosition(_shop.getCoordinates(), 20, 45f, 0f);

                    _map.moveCamera(CameraUpdateFactory.newCameraPosition(shopPosition));
                    _map.addMarker( generateCustomMarker( _customMarker, _shop.getCoordinates() ) );
                } else {
                    // Without shop coordinates, the camera goes to the airport from string
                    // resources at zoom 13; the values are parsed as Float and widened to double.
                    LatLng aeroport = new LatLng(Float.valueOf(getString(R.string.coords_aeroport_lat)),
                            Float.valueOf(getString(R.string.coords_aeroport_lng)));
                    CameraPosition defaultPosition = new CameraPosition(aeroport, 13, 45f, 0f);

                    _map.moveCamera(CameraUpdateFactory.newCameraPosition(defaultPosition));
                }
            }
        } else {
                if ( _mode == MODE_PARKING_FULL || _mode == MODE_PARKINGS ) {
                    if(_mode == MODE_PARKINGS){
                        // The tab layout is inflated and the map view added into it, so tabs and
                        // map share one returned view.
                        LinearLayout containerFrag = (LinearLayout) inflater.inflate(R.layout.vacancies_locations, container, false);
                            containerFrag.addView(v);
                            _tabs = (ANCATabLayout) containerFrag.findViewById(R.id.tab_layout);
                            // getTabAt gives null for an index with no tab, and then no tab is
                            // preselected.
                            ANCATabLayout.Tab aTab = _tabs.getTabAt(_tab);
                            if (aTab != null) {
                                aTab.select();
                            }
                            // The listener is attached after the preselection, so the initial
                            // select does not run onTabSelected.
                            _tabs.setOnTabSelectedListener(this);
                            v = containerFrag;
                    }

                    // With a cached list the markers are built now; initParkingMode does nothing
                    // without a map, and onMapReady then repeats the call.
                    if (_parkings != null) {
                        initParkingMode();
                    }

                    if(_map!=null) {
                        // getInfoWindow returns the complete custom view, so getInfoContents is
                        // never used for parking markers.
                        _map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                            @Override
                            public View getInfoWindow(Marker marker) {
                                return infoViewList.get(marker);
                            }

                            @Override
                            public View getInfoContents(Marker marker) {
                                return null;
                            }
                        });
                    }

                } else if( _mode == MODE_TERM ){
                    // Terminal coordinates come from string resources in "lat,lng" form.
                    LatLng coordsTerminal = null;
                    String[] parts = null;
                    switch ( _terminal ){
                        case 1:
                            parts = (getResources().getString(R.string.coords_term1)).split(",");
                            break;
                        case 2:
                            parts = (getResources().getString(R.string.coords_term2)).split(",");
                            break;
                        default:
                            break;
                    }
                    coordsTerminal = new LatLng(Double.valueOf(parts[0]), Double.valueOf(parts[1]));
                    _coordsPosition = coordsTerminal;

                    if(_map!=null) {
                        CameraPosition buildPosition = new CameraPosition(_coordsPosition, 17, 45f, 0f);
                        _map.moveCamera(CameraUpdateFactory.newCameraPosition(buildPosition));
                    }
                }
                else if( _mode == MODE_ITINERARY_FROM || _mode == MODE_ITINERARY_TO) {
                    // Itinerary layout: the map view goes into the inner container, next to the
                    // navigation button.
                    RelativeLayout containerFrag = (RelativeLayout) inflater.inflate(R.layout.itinerary_map, container, false);
                    LinearLayout item = (LinearLayout)containerFrag.findViewById(R.id.itinerary_map);
                    item.addView(v);
                    _btStartNavigation = (Button) containerFrag.findViewById(R.id.start_navigation);
                    _btStartNavigation.setOnClickListener(this);

                    String[] parts = _coords.split(",");
                    // In FROM mode the passed origin is the start and the address the end; in TO
                    // mode the address is the start. With origin "43.66,7.21" in FROM mode, the
                    // route runs from that point to the address.
                    if( _mode == MODE_ITINERARY_FROM ) {
                        _coords1 = new LatLng(Double.valueOf(parts[0]), Double.valueOf(parts[1]));
                        _coords2 = _address;
                    } else {
                        _coords2 = new LatLng(Double.valueOf(parts[0]), Double.valueOf(parts[1]));
                        _coords1 = _address;
                    }

                    // Itinerary
                    Routing routing = null;
                    // Routing runs asynchronously with this fragment as listener; onRoutingSuccess
                    // stores the points and draws them when the map is present.
                    routing = new Routing.Builder()
                            .travelMode(AbstractRouting.TravelMode.DRIVING)
                            .withListener(this)
                            .waypoints(_coords1, _coords2)
                            .build();
                    routing.execute();

                    if(_map!=null) {
                        // Camera on the start of the route at zoom 13.
                        CameraPosition directionPosition = new CameraPosition(_coords1, 13, 45f, 0f);
                        _map.moveCamera(CameraUpdateFactory.newCameraPosition(directionPosition));
                    }

                    v = containerFrag;
                }
        }

        return v;
    }

    @Override
    public void onStart() {
        // The activity title changes only when a mode set one; the title is set before
        // super.onStart.
        if (_title != "") {
            getActivity().setTitle(_title);
        }
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every mode except MODE_SHOP reports a screen to analytics on each resume.
        if( _mode != MODE_SHOP) {
            ((NiceAirportApplication) (getActivity().getApplication())).gaSendScreen( getURI() );
        }
    }

    /**
     * Starts one image load per parking that has coordinates. Each completed load creates the
     * marker and its info view, registers both, then calls showParking so that every marker,
     * whenever it arrives, gets the visibility of the current tab or selection.
     */
    private void initParkingMode()
    {
        // The markers go on the map: without it yet, onMapReady builds them.
        if( _map == null )
            return;
        ImageLoader loader = ImageLoader.getInstance();
        // Ends as the coordinates of the last parking that has some; if no parking has
        // coordinates, the camera goes to 0,0.
        LatLng location = new LatLng( 0d, 0d );

        for (final Parking curParking : _parkings) {

            // don't create marker for parking without coordinates
            if(curParking.getCoordinates() == null)
                continue;

            location = curParking.getCoordinates();

            // Each icon is requested at 50 by 50 pixels.
            ImageSize mapIconSize = new ImageSize(50, 50);
            loader.loadImage(curParking.getIconURL(), mapIconSize, null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }
                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    // Without its icon the parking keeps the default ones.
                    onLoadingComplete(imageUri, view, null);
                }
                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {

                    // Marker object
                    Marker aParkingMarker = generateParkingMarker(_map, curParking, loadedImage);
                    // Marker window object
                    View aParkingView = generateParkingInfoView(curParking, loadedImage);

                    // Terminal membership is recorded before showParking runs, so the filter
                    // already sees this marker.
                    fillTerminalList(curParking, aParkingMarker);

                    infoViewList.put(aParkingMarker, aParkingView);

                    // Called after every marker, because the loads finish in any order and each
                    // new marker starts visible.
                    showParking();
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            }, null);
        }
        if( _map != null ) {
            // Runs right after the loads start, so the camera moves at zoom 14 before any marker
            // appears.
            CameraPosition parkingsPosition = new CameraPosition(location, 14,  45, 0);
            _map.moveCamera(CameraUpdateFactory.newCameraPosition(parkingsPosition));
        }
    }

    /**
     * In MODE_PARKINGS applies the tab filter; in MODE_PARKING_FULL hides every terminal marker
     * and shows only the selected one, with its info window open.
     */
    public void showParking(){
        if( _mode == MODE_PARKINGS ) {
            filterMarker(_tab);
        } else if ( _mode == MODE_PARKING_FULL ){

            Marker selectedMarker = null;

            // Parkings are compared by reference, so the selected one must be the same instance
            // that was put into the terminal maps.
            Parking selectedParking = _parkings.get(_parkingIndex);

            // A parking with neither terminal key is in neither map; selectedMarker then stays
            // null and neither the markers nor the camera change for it.
            for (Map.Entry<Parking, Marker> entry : _parkingTerminal2.entrySet()) {
                entry.getValue().setVisible(false);
                if (entry.getKey() == selectedParking) {
                    selectedMarker = entry.getValue();
                }
            }

            for (Map.Entry<Parking, Marker> entry : _parkingTerminal1.entrySet()) {
                entry.getValue().setVisible(false);
                if (entry.getKey() == selectedParking) {
                    selectedMarker = entry.getValue();
                }
            }

            // The selected marker is shown with its info window, and the camera centres on it at
            // zoom 13.
            if( selectedMarker != null ){
                selectedMarker.setVisible(true);
                selectedMarker.showInfoWindow();

                if( _map != null ) {
                    CameraPosition directionPosition = new CameraPosition(selectedMarker.getPosition(), 13, 45, 0);
                    _map.moveCamera(CameraUpdateFactory.newCameraPosition(directionPosition));
                }

            }
        }
    }

    /**
     * Membership comes from the access time keys "Terminal 1" and "Terminal 2". A parking with
     * neither key is in no map, so no filter touches it and its marker stays visible on every tab.
     */
    private void fillTerminalList(Parking parking, Marker marker) {

        if( parking.getAccessTimes().containsKey("Terminal 1")) {
            _parkingTerminal1.put( parking, marker );
        }
        if( parking.getAccessTimes().containsKey("Terminal 2")) {
            _parkingTerminal2.put( parking, marker );
        }
    }

    /**
     * Only MODE_PARKINGS filters; an unknown tab index changes neither the markers nor the
     * analytics segment.
     */
    private void filterMarker(int currentTab){

        if( _mode != MODE_PARKINGS ) {
            return;
        }

        switch (currentTab){
            case 0:
                showParkingMarkers(true, true);
                _uriTabName = PARKINGS_TOUS;
                break;
            case 1:
                showParkingMarkers(true, false);
                _uriTabName = PARKINGS_T1;
                break;
            case 2:
                showParkingMarkers(false, true);
                _uriTabName = PARKINGS_T2;
                break;
        }
    }

    /**
     *
     * @param t1 visibility of terminal 1 markers
     * @param t2 visibility of terminal 2 markers
     */
    private void showParkingMarkers(boolean t1, boolean t2) {
        if(_parkingTerminal1 != null) {
            for (Map.Entry<Parking, Marker> entry : _parkingTerminal1.entrySet()) {
                // A parking with access times for both terminals sits in both maps. The terminal 2
                // loop runs last, so it keeps such a parking shown on tab 1.
                entry.getValue().setVisible(t1);
            }
        }
        if(_parkingTerminal2 != null) {
            for (Map.Entry<Parking, Marker> entry : _parkingTerminal2.entrySet()) {
                // Tab 1 (t1 true, t2 false): a parking only in terminal 2 gets false, while one in
                // both gets false || (true && true) = true. Tab 2 (t1 false, t2 true): the first
                // loop hides every terminal 1 marker and this loop shows every terminal 2 marker,
                // shared ones included.
                entry.getValue().setVisible(t2 || t1 && _parkingTerminal1.containsKey(entry.getKey()));
            }
        }
    }

    /**
     *
     * @param map Google map
     * @param parking Object, to get values from
     * @param mapPinIcon Bitmap of pin icon
     * @return Marker if map is set
     */
    private Marker generateParkingMarker(GoogleMap map, Parking parking, Bitmap mapPinIcon){

        Marker parkingMarker = null;

        // Make sure map exists
        if(map == null)
            return null;

        // The title carries the parking label, but the adapter's custom view replaces the default
        // window that would show it.
        parkingMarker = map.addMarker(new MarkerOptions()
                        .position( parking.getCoordinates() )
                        .title(parking.getLabel())
                        .snippet("Population: 776733")
        );

        // if we could load the bitmap image, use it as icon; otherwise, go along with the default marker icon
        if( mapPinIcon != null ) {
            // Only a loaded bitmap replaces the default pin, so a failed load keeps the default
            // marker.
            parkingMarker.setIcon( BitmapDescriptorFactory.fromBitmap(mapPinIcon) );
        }

        return parkingMarker;
    }

    /**
     *
     * @param parking The parking object
     * @param parkingIcon Bitmap, parking icon
     * @return Marker window view
     */

    private View generateParkingInfoView(Parking parking, Bitmap parkingIcon){
        // Inflated without a parent, because the map displays it as the marker's info window and
        // not inside this fragment's layout.
        View aParkingView = getActivity().getLayoutInflater().inflate( R.layout.parking_map_marker, null );

        // set name
        TextView tvName = (TextView)( aParkingView.findViewById( R.id.parking_name ) );
        tvName.setText( parking.getLabel() );

        // set the occupation level
        TextView tvOccupation = (TextView) ( aParkingView.findViewById( R.id.parking_occupation ) );
        // The occupation value is shown as its plain number.
        String vacancies = String.valueOf( parking.getOccupation() );
        tvOccupation.setText(vacancies);

        // Times
        TextView tvTerminal1 = (TextView) (aParkingView.findViewById( R.id.terminal ));
        TextView tvTerminal2 = (TextView) (aParkingView.findViewById( R.id.terminal_2 ));
        ImageView tvTerminal1Img = (ImageView) (aParkingView.findViewById( R.id.walk_image ));
        ImageView tvTerminal2Img = (ImageView) (aParkingView.findViewById( R.id.walk_image_2 ));
        TextView tvTime1 = (TextView) (aParkingView.findViewById( R.id.access_time_value ));
        TextView tvTime2 = (TextView) (aParkingView.findViewById( R.id.access_time_value_2 ));
        RelativeLayout line2 = (RelativeLayout) aParkingView.findViewById( R.id.second_line );
        RelativeLayout line3 = (RelativeLayout) aParkingView.findViewById( R.id.third_line );

        // Maps a terminal name to a SparseIntArray from access type to minutes.
        Map<String,SparseIntArray> times = parking.getAccessTimes();
        Log.d(TAG, "accessTimes.size() : " +  times.size() );
        // With an empty map both time lines keep their layout defaults and stay visible.
        if( times.size()>=1 ){
            SparseIntArray currentTerm1 = times.get("Terminal 1");
            SparseIntArray currentTerm2 = times.get("Terminal 2");

            if( currentTerm1 != null ) {
                tvTerminal1.setText("Terminal 1");

            }
            if( currentTerm2 != null ) {
                // Si 2nd terminal enabled
                tvTerminal2.setText("Terminal 2");
            }

            // access time keys : 10 keeps the walk icon, 20 switches to the shuttle icon
            int keyWalk = Parking.ACCESS_PEDESTRIAN;
            int keyBus = Parking.ACCESS_SHUTTLE;
            int time;

            // The walking time is written first, and a shuttle time overwrites it and swaps the
            // icon. With {ACCESS_PEDESTRIAN: 5, ACCESS_SHUTTLE: 8} the line shows "8 min" with the
            // shuttle icon; a walking time alone shows " 5 min" with a leading space.
            if( currentTerm1 != null) {
                time = currentTerm1.get(keyWalk, -1);
                if (time != -1) {
                    tvTime1.setText(" " + time + " min");
                }
                if( currentTerm1.get(keyBus, -1) != -1) {

                    tvTime1.setText( currentTerm1.get(keyBus, -1) + " min" );
                    tvTerminal1Img.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shuttle_15_14, null) );
                }
            }
            else {
                // Hide second line
                line2.setVisibility( View.GONE );
            }
            if( currentTerm2!=null ) {

                time = currentTerm2.get(keyWalk, -1);
                if (time != -1) {
                    tvTime2.setText(" " + time + " min");
                }
                if( currentTerm2.get(keyBus, -1) != -1) {

                    tvTime2.setText( currentTerm2.get(keyBus, -1) + " min" );
                    tvTerminal2Img.setImageDrawable( ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shuttle_15_14, null) );
                }
            }
            else {
                // Hide third line
                line3.setVisibility( View.GONE );
            }
        }

        // Square parking
        ImageView parkingType = (ImageView)( aParkingView.findViewById( R.id.parking_icon ) );
        ImageView parkingStatus = (ImageView)( aParkingView.findViewById( R.id.parking_status ) );

        // Zero vacancies shows the red status circle; any other count keeps the layout's default
        // image.
        if( parking.getVacancies() == 0 ) {
            parkingStatus.setImageResource(R.drawable.red_underlined_circle);
        }

        if( parkingIcon != null ) {
            // The info view reuses the marker's loaded icon; without one it keeps the layout's
            // default image.
            parkingType.setImageBitmap( parkingIcon );
        }

        // The map holds a single listener, so each call replaces the previous one; every version
        // opens directions to the clicked marker, for example "...?daddr=43.66,7.21".
        _map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                LatLng loc = marker.getPosition();
                String geoURL = "http://maps.google.com/maps?daddr=" + loc.latitude+","+loc.longitude;
                Log.d(TAG, "geoURL : " + geoURL);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoURL));
                startActivity(mapIntent);
            }
        });
        return aParkingView;
    }

    /**
     * helper function : generate custom marker for map
     * @param marker the content view
     * @param coordinates the map coordinates where to generate the marker
     */
    private MarkerOptions generateCustomMarker( View marker, LatLng coordinates )
    {
        // The shop view is drawn into a bitmap with its background removed, and the anchor comes
        // from the generator, so the drawn point sits on the coordinates.
        Log.d( TAG, "New marker for coordinates : " + coordinates );

        // create marker
        IconGenerator generator = new IconGenerator( getActivity() );
        generator.setContentView( marker );
        generator.setBackground( null );

        // create final marker options
        return new MarkerOptions().icon( BitmapDescriptorFactory.fromBitmap( generator.makeIcon() ) )
                .position( coordinates )
                .anchor( generator.getAnchorU(), generator.getAnchorV() );
    }

    @Override
    public void onIndoorBuildingFocused()
    {
    }

    /**
     * Activates the indoor level whose short name equals the shop floor as text, so floor 1
     * matches "1". It stops at the first match, and with no match the active level stays as it
     * was.
     */
    @Override
    public void onIndoorLevelActivated( IndoorBuilding indoorBuilding )
    {
        // only relevant when showing a shop
        if( _mode != MODE_SHOP || _shop == null )
            return;

        List<IndoorLevel> levels = indoorBuilding.getLevels();
        int targetedFloor = _shop.getFloor();

        for( IndoorLevel curLevel : levels )
        {
            if( curLevel.getShortName().equals( String.valueOf( targetedFloor ) ) )
            {
                Log.d( TAG, "name=" + curLevel.getName() + "   |   short=" + curLevel.getShortName() );
                curLevel.activate();

                return;
            }
        }
    }

    @Override
    public void onClick( View v )
    {
        // Opens a maps intent with saddr set to the route start and daddr to the route end.
        if( v == _btStartNavigation ) {
            String geoURL = "http://maps.google.com/maps?saddr="+_coords1.latitude+","+_coords1.longitude+"&daddr="+_coords2.latitude+","+_coords2.longitude;
            Log.d(TAG, "geoURL : " + geoURL);
            Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoURL));
            startActivity(geoIntent);
        }
    }

    /**
     * Builds the analytics path. MODE_TERM with terminal 2 gives PlansFragment.getDefaultURI() +
     * "/Plans_Terminal_2". MODE_MAP, MODE_SHOP, and MODE_PARKINGS with a parent that is neither
     * empty nor the plans tag all give "/Carte".
     */
    private String getURI(){
        String URI = BASE_URI;
        if( _mode == MODE_PARKINGS ) {
            if( _parent == null || _parent.equals("")) {
                URI = VacanciesListFragment.getDefaultURI() + _uriTabName + URI;
            }
            else if( _parent.equals(PlansFragment.getCustomTag())) {
                URI = PlansFragment.getDefaultURI() + "/" + URI_PARKINGS + _uriTabName;
            }
        } else if(_mode == MODE_PARKING_FULL){
            ParkingDAO parkingDAO = DataManagerSingleton.getInstance().getParkingDAO();
            // Reads the DAO's current terminal and current parking, so a current parking must be
            // set in this mode.
            URI = VacanciesListFragment.getDefaultURI() + parkingDAO.getCurTerm() + ParkingDetailFragment.getDefaultURI() + parkingDAO.getCurParking().getLabel() + URI;
        } else if(_mode == MODE_TERM) {
            String terminal = "";
            switch (_terminal){
                case 1:
                    terminal = "Terminal_1";
                    break;
                case 2:
                    terminal = "Terminal_2";
                    break;
            }
            URI = PlansFragment.getDefaultURI() + URI_PLANS + terminal;

        } else if(_mode == MODE_ITINERARY_FROM) {
            URI = ItineraryFragment.getDefaultURI() + URI_DEP_AERO + BASE_URI;
        } else if (_mode == MODE_ITINERARY_TO){
            URI = ItineraryFragment.getDefaultURI() + URI_ARR_AERO + BASE_URI;
        }
        return URI;
    }

    @Override
    public void onTabSelected( ANCATabLayout.Tab tab )
    {
        // The markers are filtered first, so _uriTabName holds the new tab when the screen is
        // sent; nothing is sent while the parking list is still loading.
        filterMarker( tab.getPosition() );
        if( _mode == MODE_PARKINGS && _parkings != null) {
            ((NiceAirportApplication) (getActivity().getApplication())).gaSendScreen( getURI() );
        }
    }

    @Override
    public void onTabReselected( ANCATabLayout.Tab tab )
    {
        // nop
    }

    @Override
    public void onTabUnselected( ANCATabLayout.Tab tab )
    {
        // nop
    }

    @Override
    public void onWSCallCompleted(Object aResult, String aWsName) {
        // Only a true result for "initParkings" is handled, and for that name the result must be a
        // Boolean.
        if ( aWsName.equals("initParkings") && ((Boolean) aResult) ){
            // Get parking list from DAO
            ParkingDAO parkingDAO = DataManagerSingleton.getInstance().getParkingDAO();
            _parkings = parkingDAO.getParkings();

            // Init parking with mode
            if( isAdded() ) {
                initParkingMode();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The indoor listener lets onIndoorLevelActivated switch to the shop's floor.
        googleMap.setOnIndoorStateChangeListener( NiceMapFragment.this );
        _map = googleMap;

        if( _mode == MODE_SHOP && _shop != null )
        {
            if ( _shop.getCoordinates() != null ) {
                CameraPosition shopPosition = new CameraPosition(_shop.getCoordinates(), 20, 45f, 0f);

                _map.moveCamera(CameraUpdateFactory.newCameraPosition(shopPosition));
                // Uses the shop view built in onCreateView, which runs before the map can be
                // requested.
                _map.addMarker( generateCustomMarker( _customMarker, _shop.getCoordinates() ) );
            } else {
                LatLng aeroport = new LatLng(Float.valueOf(getString(R.string.coords_aeroport_lat)),
                        Float.valueOf(getString(R.string.coords_aeroport_lng)));
                CameraPosition defaultPosition = new CameraPosition(aeroport, 13, 45f, 0f);

                _map.moveCamera(CameraUpdateFactory.newCameraPosition(defaultPosition));
            }
        }
        if( _mode == MODE_PARKING_FULL || _mode == MODE_PARKINGS ) {
            // The adapter is set here as well, because onCreateView set it only when a map already
            // existed.
            _map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return infoViewList.get(marker);
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });
            // Builds the markers if the list is already loaded; otherwise onWSCallCompleted builds
            // them when it arrives.
            if( _parkings != null )
                initParkingMode();
        }
        if(_mode == MODE_TERM) {
            // Uses the terminal position computed in onCreateView.
            CameraPosition buildPosition = new CameraPosition(_coordsPosition, 17, 45f, 0f);
            _map.moveCamera(CameraUpdateFactory.newCameraPosition(buildPosition));
        }
        if(_mode == MODE_ITINERARY_FROM || _mode == MODE_ITINERARY_TO ){
            CameraPosition directionPosition = new CameraPosition(_coords1, 13, 45f, 0f);
            _map.moveCamera(CameraUpdateFactory.newCameraPosition(directionPosition));
            // Draws the route if it arrived before the map; otherwise onRoutingSuccess draws it
            // later.
            drawRoute();
        }
    }

    /**
     * Draws the route once both the route and the map are there, whichever comes last.
     */
    private void drawRoute() {
        if (_map != null && _routePoints != null)
            _map.addPolyline(new PolylineOptions().addAll(_routePoints));
    }



    @Override
    public void onRoutingFailure(RouteException e) {
    }

    @Override
    public void onRoutingStart() {
    }

    @Override
    public void onRoutingSuccess(ArrayList<Route> arrayList, int i) {
        // Keeps the points of the route at the index the callback passes, then draws them if the
        // map is ready.
        _routePoints = arrayList.get(i).getPoints();
        drawRoute();
    }

    @Override
    public void onRoutingCancelled() {
    }
}
