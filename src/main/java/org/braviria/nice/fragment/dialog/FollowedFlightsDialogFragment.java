/*
 * Lists the flights the user follows, keeps the list current, and lets the user open a flight in
 * the detail screen or stop following it. It listens in two ways: to the followed-flights manager
 * for a whole new list, and as an Observer of each Flight in the current list for changes to
 * single flights. onFollowedFlightsUpdated moves the observer registrations from the old list to
 * the new one, so only the flights on screen trigger redraws. onResume starts an asynchronous
 * fetch and may show the loading view, which the next list update hides; onDestroy removes both
 * kinds of registration.
 */
package org.braviria.nice.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.braviria.nice.R;
import org.braviria.nice.activity.NiceAirportActivity;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Flight;
import org.braviria.nice.data.adapter.FollowedFlightsAdapter;
import org.braviria.nice.data.dao.FlightDAO;
import org.braviria.nice.fragment.FlightDetailFragment;
import org.braviria.nice.manager.FollowedFlightsManager;

public class FollowedFlightsDialogFragment extends DialogFragment
	implements
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		FollowedFlightsManager.FollowedFlightsUpdateListener,
		Observer
{
	private static final String TAG = "FollowedFlightsDialogFragment";
	/**
	 * Screen name reported to analytics on each resume.
	 */
	private static final String URI = "Vols_suivis";

	/**
	 * Current list backing the adapter; each of its flights has this fragment registered as an
	 * observer.
	 */
	private List<Flight> _flights;

	private FollowedFlightsAdapter _adapter;

	private View _loadingView;

	private FlightDAO _flightDao;
	
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		

		setStyle( STYLE_NORMAL, R.style.NiceDialogStyle );
		
		((NiceAirportApplication) getActivity().getApplication()).getFollowedFlightsManager().addFollowedFlightsUpdateListener( this );

	
		_flightDao = DataManagerSingleton.getInstance().getFlightDAO();
		// The first list comes from the DAO; if it is empty, the dialog closes straight away.
		_flights = _flightDao.getFollowedFlights();
		
		if ( _flights.isEmpty() ) {
			dismiss();
		}

		// Undone in onDestroy and redone on each list swap.
		observeFollowedFlights( true );
	}
	
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.followed_flights_dialog, container, false );
		_loadingView = view.findViewById( R.id.loading );
		
		// List of my flights
		final ListView listView = (ListView) view.findViewById( R.id.list );
		_adapter = new FollowedFlightsAdapter(
				getActivity(),
				_flights,
				new View.OnClickListener() {

					@Override
					public void onClick( View v ) {
						// The delete button sits inside a row, so its parent view is used to find
						// that row's position in the list.
						int indexView = listView.getPositionForView( (View)v.getParent() );
						onDeleteClick( indexView );
					}
				}
		);
		listView.setAdapter( _adapter );
		listView.setOnItemClickListener( this );
		
		
		// Close button
		ImageButton closeButton = (ImageButton) view.findViewById( R.id.close_button );
		closeButton.setOnClickListener( this );
		
		return view;
	}


	@Override
	public void onResume() {
		super.onResume();
		
		NiceAirportApplication app = (NiceAirportApplication) getActivity().getApplication();
		app.gaSendScreen( URI );
		
		// start fetch flights
	     if (_flightDao.fetchFlightsAsync( null, getResources().getString(R.string.language) ) != null && _loadingView != null) _loadingView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void  onDestroy() {
		super.onDestroy();
		
		((NiceAirportApplication) getActivity().getApplication()).getFollowedFlightsManager().deleteFollowedFlightsUpdateListener( this );
		
		// java.util.Observable keeps references to its observers, so without this the flights
		// would keep calling update on the destroyed fragment.
		observeFollowedFlights( false );
	}


	@Override
	public void onFollowedFlightsUpdated( List<Flight> flights ) {
		// A null list is ignored, leaving the current list and the loading view as they are.
		if ( flights == null ) {
			return;
		}
		
		// Observers are removed from the old flights before the swap and added to the new ones
		// after it; doing these in the other order would leave old flights observed or new ones
		// unobserved.
		observeFollowedFlights( false );
		_flights = flights;
		observeFollowedFlights( true );
		_adapter.setFlightList( flights );
		
		if ( _loadingView != null ) {
			_loadingView.setVisibility( View.GONE );
		}
	}


	private void observeFollowedFlights( boolean observe ) {
		if ( _flights == null ) {
			return;
		}
		
		for ( Flight f : _flights ) {
			if ( observe ) {
				f.addObserver( FollowedFlightsDialogFragment.this );
			} else {
				f.deleteObserver( FollowedFlightsDialogFragment.this );
			}
		}
	}


	@Override
	public void update( Observable observable, Object data ) {
		// Only changes to flights still in the shown list trigger a redraw.
		if ( _flights.contains( observable ) ) {
			_adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onClick( View v ) {
		// Dismiss
		dismiss();
	}
	
	
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
		Object item = parent.getItemAtPosition( position );
		
		// Rows that are not Flight items are ignored and the dialog stays open.
		Flight flight = item instanceof Flight ? (Flight) item : null;
		if ( flight != null ) {
			// When the detail screen is already showing, it is reused with the chosen flight
			// instead of stacking another one on top.
			Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
	        if( fragment != null &&  fragment instanceof FlightDetailFragment){
	        	((FlightDetailFragment)fragment).setFlight( flight );
	        }else{
	                Fragment newFragment = FlightDetailFragment.newInstance(flight.getIDVol(), flight.getSens(), flight.getDatevolIso(), true, false);
	                
	                pushFragment( newFragment );
	        }
	        
	        ((NiceAirportActivity) getActivity()).closeMenu();
			
			dismiss();
		}
	}
	
	private void pushFragment( Fragment fragment ) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Slides in from the right on push and back from the left on pop; the back stack entry
        // lets Back return to the previous screen.
        transaction.setCustomAnimations(R.anim.slide_in_right,
        		R.anim.slide_out_left, 
        		R.anim.slide_in_left,
				R.anim.slide_out_right);
        transaction.replace( R.id.content_frame, fragment );
        transaction.addToBackStack( null );
        transaction.commit();
	}
	
	private void onDeleteClick( int position ) {
		final Flight flight = _flights.get( position );
		// Nothing is unregistered once the fragment is no longer attached to its activity.
		if ( ! isAdded() || flight == null ) {
			return;
		}
		
	    // The context to show the error toast in
	    final Context activityContext = getActivity();
	  
	    final FragmentManager fragmentManager  = getFragmentManager();
	    ((NiceAirportApplication) getActivity().getApplication()).getFollowedFlightsManager().unregisterFromFlight( flight, getActivity(), new FollowedFlightsManager.FlightFollowActionListener() {
	        @Override
	        public void onComplete( boolean success ) {
	            // On success the list is redrawn, a detail screen showing this same flight
	            // rechecks its follow state, and an empty list closes the dialog. On failure only
	            // an error toast is shown.
	            if ( success ) {
	            	
	                // if we unregistered from a flight, then refresh the data and update the gui
	            	_adapter.notifyDataSetChanged();
	            	
	            	// If the flight is being shown on the flight detail view and it was removed then refresh the gui to show the correct add flight button
	            	if (fragmentManager!= null){
	            		
			            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
			            if( fragment != null &&  fragment instanceof FlightDetailFragment &&
			            		((FlightDetailFragment)fragment).getFlight().equals(flight)){
			            	((FlightDetailFragment)fragment).checkFollowStatus();
			            }
	            	}
	            	// if we have no flights left, then dismiss the dialog 
	            	if (_adapter.getCount() == 0){
	            		dismiss();
	            	}
	            } else {
	                //showing a easy Toast to inform the user regarding one problem 
	                Toast.makeText( activityContext, activityContext.getString(R.string.flight_unregister_error), Toast.LENGTH_SHORT).show();
	            }
	        }
	    }
	    );
		
	}

	
}
