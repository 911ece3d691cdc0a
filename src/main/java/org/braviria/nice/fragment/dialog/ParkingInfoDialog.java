/*
 * Shows one parking's details, with a button that opens driving directions in a maps app.
 * setParking may be called before or after the view exists: the parking is stored and drawn in
 * onCreateView, or drawn at once when the view is already live.
 */
package org.braviria.nice.fragment.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import org.braviria.nice.R;
import org.braviria.nice.data.Parking;
import org.braviria.nice.view.ParkingInfoView;
import org.braviria.nice.view.RoundButton;

public class ParkingInfoDialog extends DialogFragment implements View.OnClickListener {
	
	private Parking mParking;
	private ParkingInfoView mParkingView;
	

	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setStyle( STYLE_NORMAL, R.style.NiceDialogStyle );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.parking_dialog, container, false );
				
		// Close button
		ImageButton closeButton = (ImageButton) view.findViewById( R.id.close_button );
		closeButton.setOnClickListener( this );
		
		RoundButton directions = (RoundButton) view.findViewById( R.id.directions_bt );
		directions.setOnClickListener( this );
		
		mParkingView = (ParkingInfoView) view.findViewById( R.id.parking_info );
		mParkingView.showCategory( true );
		if ( mParking != null ) {
			mParkingView.fillWithParking( mParking );
		}
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that setParking does not fill a view that has been destroyed.
		mParkingView = null;
	}


	@Override
	public void onClick( View v ) {
		if ( v.getId() == R.id.close_button ) {
			dismiss();
		} else {
			openDirections();
		}
	}
	
	private void openDirections() {
		// Without a parking there are no coordinates, so the button does nothing.
		if ( mParking == null ) {
			return;
		}
		
		LatLng coordinates = mParking.getCoordinates();
		// The coordinates go in as the destination: for example, latitude 1.5 and longitude 2.25
		// give daddr=1.5,2.25.
		String uri = "http://maps.google.com/maps?daddr=" + coordinates.latitude + "," + coordinates.longitude;
		startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( uri ) ) );
	}


	public void setParking( Parking parking ) {
		mParking = parking;
		
		if ( isAdded() && mParkingView != null ) {
			mParkingView.fillWithParking( mParking );
		}
	}

}
