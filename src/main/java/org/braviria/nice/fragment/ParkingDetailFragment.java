/*
 * Shows live vacancy details for the parking that the parking DAO currently holds as selected. It
 * fills info, warning and description texts, a picture pager and an embedded map. The parking and
 * terminal are read from the DAO in onCreate, and onCreateView asks the DAO to fetch details with
 * this fragment as listener; onWSCallCompleted then fills the views through fillView. A timer
 * built in onResume calls refreshData again, is stopped in onPause and is restarted on the next
 * resume, and the refresh button triggers the same fetch by hand. Other buttons open a full-screen
 * location map or external directions.
 */
package org.braviria.nice.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.viewpagerindicator.CirclePageIndicator;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Parking;
import org.braviria.nice.data.adapter.ImagePagerAdapter;
import org.braviria.nice.data.dao.ParkingDAO;
import org.braviria.nice.fragment.locuslabs.ParkingLocationFragment;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.Timer;
import org.braviria.nice.view.ParkingInfoView;
import org.braviria.nice.view.RefreshButton;

public class ParkingDetailFragment extends Fragment implements WSCallTaskListener, View.OnClickListener {

	private static final String TAG = "ParkingDetailFragment";
	
	// layout
	private ViewPager _vp;
	private CirclePageIndicator _pi;
	private ParkingInfoView _infoView;
	private TextView _tvWarning;
	private TextView _tvInfo;
	private TextView _tvText;
	private RefreshButton _refreshBt;
	
	/**
	 * Taken from the DAO's current selection, so that selection must be set before this fragment
	 * is created; getURI and openDirections read it without a null check, while openDirections
	 * does check it.
	 */
	private Parking _parking;
	private String _term;
	
	private ParkingDAO _parkingDAO;
	
	private Timer _updateTimer;
	
	/**
	 * Middle part of the analytics screen URI built by getURI, and also what getDefaultURI
	 * returns.
	 */
	private static String BASE_URI = "Details_parking_"; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		_parkingDAO = DataManagerSingleton.getInstance().getParkingDAO();
		_parking = _parkingDAO.getCurParking();
		_term = _parkingDAO.getCurTerm();
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(getResources().getString(R.string.realtime_vacancies));
	}

	@Override
	public void onResume() {
		super.onResume();
		((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
		
		// The timer is built once per fragment instance with an interval argument of 5*60*1000 =
		// 300000; later resumes only restart it after onPause has stopped it, so each instance
		// holds a single timer.
		if(_updateTimer == null){
			_updateTimer = new Timer(new Runnable(){
				public void run() {
					refreshData();
				}		
			}, 5*60*1000L, true);	
		}
		else if (_updateTimer.isStopped()){
			_updateTimer.restart();
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(_updateTimer != null)
			_updateTimer.stop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.parking_detail, container, false);
		
		// get layout components
		_infoView = (ParkingInfoView) v.findViewById(R.id.parking_info);
		_tvWarning = (TextView) v.findViewById(R.id.parking_warning);
		_tvInfo = (TextView) v.findViewById(R.id.parking_info_warning);
		_tvText = (TextView) v.findViewById(R.id.parking_text);
		
		// get refresh button
		_refreshBt = (RefreshButton) v.findViewById(R.id.refresh_bt);
		_refreshBt.setOnClickListener(this);
		
		// locate button
		View locateButton = v.findViewById(R.id.locate_bt);
		locateButton.setOnClickListener(this);
		locateButton.bringToFront();
		
		// Results come back through onWSCallCompleted, which fills the views only for the
		// "fetchParking" tag.
		_parkingDAO.fetchParkingDetails(_parking, this);
		
		_vp = (ViewPager)v.findViewById(R.id.view_pager);
		_pi = (CirclePageIndicator)v.findViewById(R.id.page_indicator);
		
		v.findViewById(R.id.directions_bt).setOnClickListener(this);
		
		// adds map fragment, unless the child manager kept the one of an earlier view
		if(getChildFragmentManager().findFragmentById(R.id.map_frag_container) == null) {
			ParkingLocationFragment mapFragment = ParkingLocationFragment.newInstance(ParkingLocationFragment.SINGLE_PARKING_MODE);
			getChildFragmentManager().beginTransaction().add(R.id.map_frag_container, mapFragment).commit();
		}
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the views keeps the fragment from holding a destroyed hierarchy; fillView needs
		// them set again by the next onCreateView.
		_infoView = null;
		_tvWarning = null;
		_tvInfo = null;
		_tvText = null;
		_vp = null;
		_pi = null;
	}
	
	/**
	 * Blank or null warning and info texts hide their parent, which must be a LinearLayout; a
	 * text shows it again.
	 */
	private void fillView(){
		// Needs the views from onCreateView and a non-null _parking.
		_infoView.fillWithParking(_parking);
		
		// warning
		String warning = _parking.getWarning();
		if(warning != null && !warning.equals("")){
			_tvWarning.setText(warning);
			((LinearLayout)_tvWarning.getParent()).setVisibility(View.VISIBLE);
		}
		else
			((LinearLayout)_tvWarning.getParent()).setVisibility(View.GONE);

		// info
		String info = _parking.getInfo();
		if(info != null && !info.equals("")){
			_tvInfo.setText(info);
			((LinearLayout)_tvInfo.getParent()).setVisibility(View.VISIBLE);
		}
		else
			((LinearLayout)_tvInfo.getParent()).setVisibility(View.GONE);
		
		_tvText.setText(_parking.getDesignation());
		
		// adding viewpager adapter
		if(_parking.getPicturesURLs() != null){
			_vp.setAdapter(new ImagePagerAdapter(getActivity(), _parking.getPicturesURLs()));
			_pi.setViewPager(_vp);
			_pi.requestLayout();
		}
	}

	/**
	 * Shared by the timer and the refresh button; the button spins until onWSCallCompleted stops
	 * it, and the null check covers a call before any view has been created.
	 */
	private void refreshData() {
		_parkingDAO.fetchParkingDetails(_parking, this);
		if(_refreshBt != null)
			_refreshBt.startRotationAnimation();
	}
	
	public void onClick(View v) {
		int id = v.getId();
		// Locate and directions are matched by view id, refresh by the stored button instance.
		if(id == R.id.locate_bt){
			showLocation();
		}
		else if(v == _refreshBt){
			refreshData();
		}
		else if(v.getId() == R.id.directions_bt){
			openDirections();
		}
	}

	
	private void showLocation() {
		// Replaces the whole content frame rather than the embedded map container, and the back
		// stack entry lets Back return to this detail screen; this screen's URI is passed to the
		// new fragment.
		ParkingLocationFragment locationFrag = ParkingLocationFragment.newInstance(ParkingLocationFragment.SINGLE_PARKING_MODE, getURI());
		
		// change fragment
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, locationFrag);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	private void openDirections(){
		// Without a parking or coordinates the tap does nothing.
		if(_parking == null || _parking.getCoordinates() == null)
			return;
		
		// open google maps
		LatLng coord = _parking.getCoordinates();
		// For coordinates 43.6 and 7.2 the destination parameter becomes daddr=43.6,7.2;
		// ACTION_VIEW lets the system pick the app that handles the link.
		String uri = "http://maps.google.com/maps?daddr=" + coord.latitude + "," + coord.longitude;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(intent);
	}

	@Override
	public void onWSCallCompleted(Object result, String tag) {
		// The result must be a non-null Boolean; a null or any other type throws here.
		boolean success = (Boolean)result;
		if (success && tag.equals("fetchParking")){
			// check if ui is ok
			if(!isAdded())
				return;
			
			fillView();
		}
		// The spinner stops whatever the outcome or tag, including failed fetches.
		if(_refreshBt != null)
			_refreshBt.stopRotationAnimation();
		if(_refreshBt != null)
			_refreshBt.stopRotationAnimation();
	}
	
	public String getURI(){
		// For term "T1" and label "P5" this gives the vacancies list URI followed by
		// T1Details_parking_P5.
		return VacanciesListFragment.getDefaultURI() + _term + BASE_URI + _parking.getLabel();
	}
	
	public static String getDefaultURI(){
		return BASE_URI;
	}
}
