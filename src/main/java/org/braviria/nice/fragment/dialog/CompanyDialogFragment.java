/*
 * Shows an airline's name, website, phone and logo for one flight, found by flight id, direction
 * and day in the flight data store. A newInstance factory packs these keys into the arguments.
 * onCreate reads them and resolves the Flight once, and onCreateView fills the layout from it.
 * When the lookup fails, the dialog still opens, with only its close button wired and the fields
 * left as laid out.
 */
package org.braviria.nice.fragment.dialog;

import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.braviria.nice.R;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Flight;
import org.braviria.nice.data.Flight.Way;
import org.braviria.nice.data.dao.FlightDAO;

public class CompanyDialogFragment extends DialogFragment implements View.OnClickListener {
	private static final String TAG = "CompanyDialogFragment";
	private ImageLoader imageLoader;
	private Flight _flight;
	
	
	/**
	 * Without a date, onCreate falls back to the current day.
	 */
	public static CompanyDialogFragment newInstance(String flightId, Way flightWay) {
		CompanyDialogFragment f = new CompanyDialogFragment();

		Bundle args = new Bundle();
		args.putString("flightId", flightId);
		args.putSerializable("flightWay", flightWay);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * dateIso is used directly as a map key, so it must be in the same yyyyMMdd form as the flight
	 * maps.
	 */
	public static CompanyDialogFragment newInstance(String flightId, Way flightWay, String dateIso) {
		CompanyDialogFragment f = new CompanyDialogFragment();

		Bundle args = new Bundle();
		args.putString("flightId", flightId);
		args.putSerializable("flightWay", flightWay);
		args.putSerializable("flightDate", dateIso);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		
		setStyle( STYLE_NORMAL, R.style.NiceDialogStyle );
		
		Bundle args = getArguments();
		
		// Without arguments there is nothing to look up, so _flight stays null and the view shows
		// no flight details.
		if (args == null) return;
		
		FlightDAO flightDAO = DataManagerSingleton.getInstance().getFlightDAO();
		Way flightWay = (Way) args.getSerializable("flightWay");
		String IDVol = args.getString("flightId");
		String dateIso = args.getString("flightDate");

		
		// Default to today's date (yyyyMMdd)
		if(dateIso == null || dateIso.isEmpty()){
			Time now = new Time();
			now.setToNow();
			// Time.toString starts with the date as yyyyMMdd, followed by a T and the time, so the
			// first eight characters give the day key.
			dateIso = now.toString().substring(0,8);
			
		}
		
		// The maps are keyed by day, then by flight id. A missing day yields null and the chained
		// get throws; the catch below turns that into a log line and leaves _flight null.
		try {
			// Any direction other than ARRIVAL, including a missing one, reads the departure map.
			if (flightWay == Way.ARRIVAL ) {
				
				_flight = flightDAO.getArrivalFlightMap().get(dateIso).get(IDVol);
			} else {
				_flight = flightDAO.getDepartureFlightMap().get(dateIso).get(IDVol);

			}
		} catch (NullPointerException e) {
			Log.e(TAG, "Error getting the flight " + e.toString());

		}
		
		imageLoader	= ImageLoader.getInstance();	
				
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.company_dialog, container, false );
				
		// Close button
		ImageButton closeButton = (ImageButton) view.findViewById( R.id.close_button );
		closeButton.setOnClickListener( this );
		
		
		if(_flight!= null){
			TextView airlineName = (TextView) view.findViewById( R.id.company_name );
			
			TextView airlineWebsiteLbl = (TextView) view.findViewById( R.id.company_site_label );
			TextView airlineWebsite = (TextView) view.findViewById( R.id.company_site );
			
			TextView airlinePhoneLbl = (TextView) view.findViewById( R.id.company_contact_label );
			TextView airlinePhone = (TextView) view.findViewById( R.id.company_contact );
			
			
			TextView airlineDesc = (TextView) view.findViewById( R.id.company_text );
				
			
			ImageView airlineLogo = (ImageView) view.findViewById( R.id.company_img );
			
			airlineName.setText(_flight.getAirline());
			
			// The label and value are hidden together so that an empty website leaves no orphan
			// heading; the phone below follows the same rule.
			if(_flight.getAirlineWebsite() == null || _flight.getAirlineWebsite().isEmpty()){
					airlineWebsiteLbl.setVisibility(View.GONE);
					airlineWebsite.setVisibility(View.GONE);
			}else{
				airlineWebsite.setText(_flight.getAirlineWebsite());
			}
			
			if(_flight.getAirlinePhone() == null ||_flight.getAirlinePhone().isEmpty()){
				airlinePhoneLbl.setVisibility(View.GONE);
				airlinePhone.setVisibility(View.GONE);
			}else{
				airlinePhone.setText(_flight.getAirlinePhone());
			}
			
			if(_flight.getLogo() != null){
				imageLoader.displayImage("file://" + this.getActivity().getFilesDir().getPath() + "/"  + _flight.getLogo() , airlineLogo);
			}
			
			
			
		}
		
		return view;
	}

	/**
	 * Only the close button is registered with this listener, so any click closes the dialog.
	 */
	@Override
	public void onClick(View v) {
		// Dismiss
		dismiss();
		
	}
	
	
}
