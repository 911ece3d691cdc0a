package org.braviria.nice.fragment.locuslabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.locuslabs.sdk.maps.model.LatLng;
import com.locuslabs.sdk.maps.model.Map;
import com.locuslabs.sdk.maps.model.Marker;
import com.locuslabs.sdk.maps.model.Position;
import com.locuslabs.sdk.maps.model.Size;
import com.locuslabs.sdk.maps.view.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Parking;
import org.braviria.nice.data.dao.ParkingDAO;
import org.braviria.nice.fragment.PlansFragment;
import org.braviria.nice.fragment.dialog.ParkingInfoDialog;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.DataUtils;
import org.braviria.nice.util.ImageUtils;
import org.braviria.nice.util.SizeUtils;
import org.braviria.nice.view.ANCAMarker;
import org.braviria.nice.view.ANCATabLayout;

/**
 * Fragment contenant la carte d'un parking défini
 * ou la carte comprenant tous les parkings
 */
public class ParkingLocationFragment extends LocusLabsMapFragment implements ANCATabLayout.OnTabSelectedListener, WSCallTaskListener, Map.OnMarkerClickedListener {

    /**
     * Valeur de la tabulation par défaut
     * utilisée spécifiquement pour afficher un seul parking
     */
    public static final int SINGLE_PARKING_MODE = -1;

    /**
     * Segments joined in constructURI. For example, a parent "P" gives
     * "P/Plan_parkings/Terminal_1" on the plans page and "P/Carte" in single-parking mode.
     */
    private final static String URI_PARKINGS = "Plan_parkings/";
    private final static String URI_CARTE = "/Carte";

    // Segments d'URI correspondant à chaque onglet
    private final String[] TABS_URI = {"Tous", "Terminal_1", "Terminal_2"};

    private static final String TAG = "ParkingLocationFragment";

    // La liste de tout les parkings a afficher sur le plan
    // (null tant qu'elle n'est pas chargée)
    private List<Parking> _allParkings;

    // Le parking a afficher sur le plan
    // (utilisé pour la mode SINGLE_PARKING_MODE)
    private Parking _parking;

    // Les onglets de sélection du terminal
    private ANCATabLayout _tabs;

    // L'onglet par défaut a afficher
    private int _defaultTabIndex;

    // L'URI parent utilisé pour le tracking des action utilisateur
    private String _parentUri;

    // Markers contenant un parking pour chaque clef
    private java.util.Map<Marker, Parking> _markers;

    /**
     * Constructeur
     * @param defaultTabIndex la tabulation par défaut a afficher
     */
    public static ParkingLocationFragment newInstance(int defaultTabIndex){
        // A null parentUri leaves _uri null, so no screen URI is built for this fragment.
        return newInstance(defaultTabIndex, null);
    }

    /**
     * Constructeur
     * @param defaultTabIndex la tabulation par défaut a afficher
     * @param parentUri l'URI parent utilisé pour le tracking des actions utilisateurs
     */
    public static ParkingLocationFragment newInstance(int defaultTabIndex, String parentUri){
        return newInstance(defaultTabIndex, parentUri, null);
    }

    /**
     * Constructeur
     * @param defaultTabIndex la tabulation par défaut a afficher
     * @param parentUri l'URI parent utilisé pour le tracking des actions utilisateurs
     * @param title le titre du fragment
     */
    public static ParkingLocationFragment newInstance(int defaultTabIndex, String parentUri, String title){
        ParkingLocationFragment fragment;
        Bundle arguments;
        fragment = new ParkingLocationFragment();

        // Transmission de paramètres
        arguments = new Bundle();
        arguments.putInt("defaultTab",defaultTabIndex);
        arguments.putString("parentUri",parentUri);
        arguments.putString("title", title);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments;
        DataManagerSingleton data;
        ParkingDAO parkingDAO;

        arguments = getArguments();
        if(arguments != null){
            // A missing "defaultTab" key reads as 0, which is the "all parkings" tab rather than
            // SINGLE_PARKING_MODE.
            _defaultTabIndex = arguments.getInt("defaultTab");
            _parentUri = arguments.getString("parentUri");
        }

        data = DataManagerSingleton.getInstance();
        parkingDAO = data.getParkingDAO();

        // Si l'affichage est en mode SINGLE_PARKING_MODE
        // (c-a-d la tabulation par défaut est à -1),
        // on n'affiche que le parking qu'on a en session
        if(_defaultTabIndex == SINGLE_PARKING_MODE){
            // In this mode _allParkings stays null; onMarkerClick relies on that to fall back to
            // _parking.
            _parking = parkingDAO.getCurParking();
            _title = null;
        }else {
            _allParkings = parkingDAO.getParkings();
            // Si la liste des parkings n'est pas chargée,
            // on la charge en asynchrone
            // et on préviens ce fragment lorsque c'est fais
            if (_allParkings == null) {
                _title = getString(R.string.plan_parking);
                // The result arrives in onWSCallCompleted with source "initParkings". Until then,
                // the loading view stays visible.
                parkingDAO.initParkings(this);
            }
        }

        // Runs before the view exists, so the tracking URI reflects the default tab.
        constructURI(_defaultTabIndex);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        ViewGroup loadingViewParent;
        LinearLayout parkingLocationView;
        ANCATabLayout.Tab tab;

        // Création et affichage de la map
        view = super.onCreateView(inflater, container, savedInstanceState);

        // Sans la layout de la loc' selector, on affiche uniquement la map
        if(_defaultTabIndex == SINGLE_PARKING_MODE) {
            return view;
        }

        // Sinon, c'est qu'on est en mode Liste
        // on ajoute la "Location Selector"
        parkingLocationView = (LinearLayout) inflater.inflate(R.layout.vacancies_locations, container, false);
        // The map view becomes a child of the tab layout, under the location selector.
        parkingLocationView.addView(view);

        // La loading view doit être repositionné pour être
        // visible aussi lorsque tabs est affiché
        loadingViewParent = (ViewGroup) _loadingView.getParent();
        // A view can only have one parent, so the loading view is detached from the map layout
        // before it is re-added at index 0 of the outer layout.
        loadingViewParent.removeView(_loadingView);
        parkingLocationView.addView(_loadingView,0);
        _tabs = (ANCATabLayout) parkingLocationView.findViewById(R.id.tab_layout);


        // Selected before the listener is attached, so the initial selection sends no analytics
        // screen. An out-of-range index returns null and leaves the layout's own default.
        tab = _tabs.getTabAt(_defaultTabIndex);
        if(tab != null){
            tab.select();
        }

        // pour afficher tout les POIs dispo du terminal / parking selectionné
        _tabs.setOnTabSelectedListener(this);

        return parkingLocationView;
    }

    @Override
    protected void onMapReady() {
        // on se met en écoute pour l'affichage des infos dans le dialog
        _mapView.getMap().setOnMarkerClickedListener(this);

        // Si on est en mode SINGLE_PARKING
        if(_parking != null){

            // In single mode, the marker and camera are set only once the map view reports it is
            // ready.
            _mapView.setOnReadyListener(new MapView.OnReadyListener() {
                @Override
                public void onReady() {
                    generateMarkerForParking(_parking);
                    setMapPositionAndZoom(_parking);
                    _loadingView.setVisibility(View.GONE);
                }
            });

        }
        // Sinon, si le défaut mode est en mode liste
        else if (_defaultTabIndex != SINGLE_PARKING_MODE) {

            // Returns early while parkings are still loading; onWSCallCompleted then draws them
            // and hides the loading view.
            getAndDisplayParkingsForSelectedTab();
            if (_allParkings != null) {
                _loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTabSelected(ANCATabLayout.Tab tab) {
        // ajoute les POIs propre au terminal / parking
        getAndDisplayParkingsForSelectedTab();
        // The URI is rebuilt from the newly selected position before the screen is sent.
        constructURI(tab.getPosition());

        ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(_uri);
    }

    @Override
    public void onTabUnselected(ANCATabLayout.Tab tab) {}

    @Override
    public void onTabReselected(ANCATabLayout.Tab tab) {}

    @Override
    public void onMarkerClick(Marker marker, MapView mapView) {
        // In list mode, clicks are ignored until markers exist (or while they are cleared), since
        // _markers would be null.
        if(_allParkings != null && _markers == null) return;
        Parking parking = null;

        // In single mode _allParkings is null, so any marker click resolves to the one parking
        // shown.
        if(_allParkings != null) {
            parking = _markers.get(marker);
        } else {
            parking = _parking;
        }

        if(parking != null){
            setMapPositionAndZoom(parking);

            ParkingInfoDialog dialog = new ParkingInfoDialog();
            dialog.setParking(parking);
            dialog.show(getFragmentManager(), "parkingDialog");
        }
    }

    @Override
    public void onWSCallCompleted(Object result, String source) {
        DataManagerSingleton data;

        if (source.equals("initParkings")) {
            // The result is unboxed as a Boolean. On false, _allParkings stays null and the
            // loading view remains.
            if ((boolean) result) {
                data = DataManagerSingleton.getInstance();
                _allParkings = data.getParkingDAO().getParkings();

                // The callback can arrive before the view is created or after the fragment is
                // detached. If the view comes later, onMapReady draws the now-loaded list.
                if (isAdded() && _tabs != null) {
                    getAndDisplayParkingsForSelectedTab();
                    _loadingView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Recherche et affiche sur la carte tout les parkings accessible
     * pour le terminal sélectionné
     */
    private void getAndDisplayParkingsForSelectedTab(){
        if(_mapView == null || _tabs == null || _allParkings == null) return;
        List<Parking> parkings;

        int selectedTabIndex = _tabs.getSelectedTabPosition();
        // Tab positions map to 0 = all, 1 and 2 = parkings keyed by terminal name. Any other
        // position, such as -1 when none is selected, changes nothing.
        switch (selectedTabIndex){
            case 0:
                parkings = _allParkings;
                break;
            case 1:
                parkings = getParkingsForTerminal("Terminal 1");
                break;
            case 2:
                parkings = getParkingsForTerminal("Terminal 2");
                break;
            default:
                return;
        }

        // An empty result keeps the previous markers on the map.
        if(parkings != null && parkings.size() > 0){
            // On supprime les marqueurs avant d'en générer le nouveau set
            if(_markers != null){
                clearMarkers();
            }
            _markers = generateMarkers(parkings);
            // The camera is centred on the first parking of the list.
            setMapPositionAndZoom(parkings.get(0));
        }
    }

    /**
     * Change le centre et le zoom de la carte,
     * en fonction du parking
     * @param parking la parking pour lequel la caméra est centrée
     */
    private void setMapPositionAndZoom(@NonNull Parking parking){
        if(_mapView == null || parking.getCoordinates() == null) return;
        LatLng coordinates;
        Position position;

        // Reference comparison: only the session parking gets the fixed 500 radius. In single mode
        // _tabs is null, so this branch must be the one taken there.
        if(_parking == parking) {
            _mapView.setRadius(500);
        }else {
            // The wider 800 radius on the "all" tab fits parkings from both terminals.
            _mapView.setRadius(_tabs.getSelectedTabPosition() == 0 ? 800 : 500);
        }

        coordinates = new LatLng(parking.getCoordinates().latitude, parking.getCoordinates().longitude);
        position = new Position(parking.getLabel(), getString(R.string.locuslabs_venue_id), null, null, null, null, coordinates, null, null);
        _mapView.setCenterPosition(position);
    }

    /**
     * Supprime tout les marqueurs de la carte
     */
    private void clearMarkers(){
        if(_markers == null) return;
        for (Marker marker : _markers.keySet()){
            marker.remove();
        }
        // Nulling the map makes onMarkerClick ignore clicks until generateMarkers replaces it.
        _markers = null;
    }

    /**
     * Génère et affiche sur la carte tout les markers pour un set de parkings
     * @param parkings la liste des parkings a afficher
     * @return une map contenant chaque parking correspondant à chaque marker
     */
    private java.util.Map<Marker, Parking> generateMarkers(List<Parking> parkings){
        java.util.Map<Marker, Parking> markers = new HashMap<>();
        Marker marker;

        for(Parking parking : parkings){
            marker = generateMarkerForParking(parking);
            // Parkings without coordinates get no marker, so the map may hold fewer entries than
            // the list.
            if(marker != null) {
                markers.put(marker, parking);
            }
        }

        return markers;
    }

    /**
     * Génère et affiche un makers pour un parking
     * @param parking le parking a afficher
     * @return le marker généré
     */
    private Marker generateMarkerForParking(Parking parking){
        if(parking == null || _mapView == null || parking.getCoordinates() == null) return null;
        Marker.Options markerOptions;
        LatLng coordinates;
        Position position;

        coordinates = new LatLng(parking.getCoordinates().latitude, parking.getCoordinates().longitude);
        // Every marker uses the same floor identifier, whatever terminal the parking serves.
        position = new Position(parking.getLabel(), getString(R.string.locuslabs_venue_id), null, "nce-terminal1-level1", null, null, coordinates, null, null);

        markerOptions = new Marker.Options();
        markerOptions.clickable(true);
        markerOptions.position(position);
        markerOptions.icon(getMarkerIconForParking(parking));

        return _mapView.getMap().addMarker(markerOptions);
    }

    /**
     * Génère une icone de marqueur customisé pour un parking donné
     * le marker contient le nom et une couleur personnalisé
     * (chaque icone est enregistrée dans un fichier pour eviter de la recalculer à chaque fois)
     * @param parking le parking pour lequel renvoyé l'icone de marqueur
     * @return l'icone de marqueur générée
     */
    private Marker.Icon getMarkerIconForParking(Parking parking){
        if(parking == null) return null;
        String filename, pathfile;
        ANCAMarker parkingCustomMarker;
        Marker.Icon markerIcon;

        // The label and colour form the cache key, so changing either produces a new file. Files
        // for old combinations are left on disk.
        filename = "ic_park_mark_" + parking.getLabel() + "_" + parking.getCategoryColor() + ".png";
        pathfile = getActivity().getFilesDir().getPath() + "/" + filename;

        if(!DataUtils.checkFileExists(pathfile)) {
            parkingCustomMarker = new ANCAMarker(getActivity());
            parkingCustomMarker.setText(parking.getLabel());
            parkingCustomMarker.setColor(parking.getCategoryColor());

            // Drawn at 35x50 dp and shown at 18x25 dp, roughly half size with close to the same
            // aspect ratio (0.70 vs 0.72).
            ImageUtils.saveBitmapFromView(getActivity(), parkingCustomMarker, SizeUtils.dpToPx(35), SizeUtils.dpToPx(50), filename);
        }

        markerIcon = new Marker.Icon();
        markerIcon.url(pathfile);
        markerIcon.scaledSize(new Size(SizeUtils.dpToPx(18), SizeUtils.dpToPx(25)));

        return markerIcon;
    }

    /**
     * Renvoie uniquement les parkings accessibles depuis un terminal donné
     * @param terminal le terminal
     * @return la liste des parkings filtrée
     */
    private List<Parking> getParkingsForTerminal(String terminal){
        List<Parking> filteredParkings = new ArrayList<>();

        for(Parking parking : _allParkings){
            // A parking belongs to a terminal when its access-time map has that exact key, such as
            // "Terminal 1".
            if(parking.getAccessTimes().containsKey(terminal)){
                filteredParkings.add(parking);
            }
        }

        return filteredParkings;
    }

    /**
     * Construit dynamiquement un URI pour le tracking analytics de la page
     * permettant de comprendre le parent du fragment en cours
     * ainsi que le fils et de calculer des statistiques a partir
     * de parents ou enfants similaires.
     * @param index l'onglet dont on doit construire l'URI
     */
    private void constructURI(int index) {
        String child;

        // Without a parent URI, tracking is disabled by leaving _uri null.
        if(_parentUri == null){
            _uri = null;
            return;
        }

        // URI pour l'affichage en mode single parking
        if(index == SINGLE_PARKING_MODE){
            DataManagerSingleton.getInstance().getParkingDAO();
            _uri = _parentUri + URI_CARTE;
        }
        // URI pour l'affichage selon la tabulation
        else {

            // Index 0 and out-of-range indexes both fall back to "Tous".
            if (index > 0 && index < TABS_URI.length) {
                child = TABS_URI[index];
            } else {
                child = TABS_URI[0];
            }

            // Cas particulier lorsque la page est celle du plan
            if(_parentUri.equals(PlansFragment.getDefaultURI())){
                // For example, a parent "P" with index 2 gives "P/Plan_parkings/Terminal_2".
                _uri = _parentUri + "/" + URI_PARKINGS + child;
            }
            else{
                // For example, a parent "P" with index 1 gives "PTerminal_1/Carte"; no separator
                // is inserted before the segment.
                _uri = _parentUri + child + URI_CARTE;
            }
        }
    }

}
