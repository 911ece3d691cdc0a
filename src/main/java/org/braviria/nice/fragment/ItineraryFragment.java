/*
 * Lets the user plan a trip between a typed address and a place chosen from a loaded list, then
 * opens a map fragment for that trip. The place list comes from the address DAO in onCreate; when
 * it is not ready yet, the fragment waits for the "initAddresses" callback and fills both spinners
 * then. The selected tab sets the direction: tab 0 pairs a typed departure with a chosen arrival
 * place, tab 1 a chosen departure place with a typed arrival. On the button press the typed text
 * is geocoded, and the coordinates plus the chosen place's address are passed to NiceMapFragment.
 * The current tab also picks the screen URI reported on resume and on tab changes.
 */
package org.braviria.nice.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.Address;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.adapter.HintArrayAdapter;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.view.ANCATabLayout;

public class ItineraryFragment extends Fragment implements ANCATabLayout.OnTabSelectedListener, View.OnClickListener, WSCallTaskListener {

	private static final String BASE_URI = "/Itineraires_acces";
	private static final String TAB1 = "/Arrivee_aeroport";
	private static final String TAB2 = "/Depart_aeroport";
	private static final String TAG = "ItineraryFragment";

	private String _title;
	private ANCATabLayout _tabs;
	/**
	 * Tab suffix of the reported screen URI. It starts on the arrival tab and onTabSelected
	 * switches it between TAB1 and TAB2.
	 */
	private String _curTabUri = TAB1;
	private Button _btnSeeItinerary;
	private TextView _tvDepartLabel;
	private TextView _tvArriveeLabel;
	private EditText _etDepartField;
	private EditText _etArriveeField;
	/**
	 * False from onCreateView until onViewStateRestored runs. onTabSelected reports a screen only
	 * while this is true.
	 */
	private boolean _viewStateRestored = false;
	private SharedPreferences _sharedPref;

	private Spinner _departSpin;
	private Spinner _arriveeSpin;
	/**
	 * Null until the DAO has addresses. Entry i matches spinner position i, and the hint sits one
	 * past the last entry.
	 */
	private List<org.braviria.nice.data.Address> _addresses;
	/**
	 * Set when onCreate got no addresses. Cleared by the "initAddresses" callback.
	 */
	private boolean _waitingforAddresses;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_title = getResources().getString(R.string.itineraries);
		_sharedPref = getActivity().getSharedPreferences("ParkingPrefsFile", Context.MODE_PRIVATE);

		setHasOptionsMenu(false);

		// Passing this fragment as listener means a null result is followed by an
		// onWSCallCompleted call named "initAddresses".
		_addresses = DataManagerSingleton.getInstance().getAddressDAO().getAddresses(this);
		if (_addresses == null)
		    _waitingforAddresses = true;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		// A freshly inflated view has not been restored yet, so tab selections made while it is
		// set up are not reported as screens. onResume reports the screen anyway.
		_viewStateRestored = false;

		View rootView = inflater.inflate(
				R.layout.itinerary, container, false);

		// Init the tab layout
		_tabs = (ANCATabLayout) rootView.findViewById(R.id.tab_layout);
		_tabs.setOnTabSelectedListener(this);

		_btnSeeItinerary = rootView.findViewById(R.id.see_itinary);
		_btnSeeItinerary.setOnClickListener(this);

        _tvDepartLabel = rootView.findViewById(R.id.depart_label);
        _tvArriveeLabel = rootView.findViewById(R.id.arrivee_label);

        _etDepartField = rootView.findViewById(R.id.depart_field);
        _etArriveeField = rootView.findViewById(R.id.arrivee_field);

        _departSpin = rootView.findViewById(R.id.depart_place);
        _arriveeSpin = rootView.findViewById(R.id.arrivee_place);

        // If the addresses are still loading, onWSCallCompleted fills the spinners once they
        // arrive.
        if (!_waitingforAddresses)
            fillSpinner();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the view references makes fillSpinner return early if addresses arrive after
		// the view is gone.
		_tabs = null;
		_btnSeeItinerary = null;
        _tvDepartLabel = null;
        _tvArriveeLabel = null;

        _etDepartField = null;
        _etArriveeField = null;

        _departSpin = null;
        _arriveeSpin = null;
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		_viewStateRestored = true;
	}

	@Override
	public void onStart() {
		if (_title != "")
			getActivity().setTitle(_title);
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		((NiceAirportApplication)getActivity().getApplication()).gaSendScreen(getURI());
	}

    private void  fillSpinner() {
	    // The spinners exist only between onCreateView and onDestroyView.
	    if ((_departSpin == null) || (_arriveeSpin == null)) return;

        List<String> spinnerArray =  new ArrayList<String>();
        // With three addresses the list becomes four entries: names at positions 0 to 2 and the
        // hint at position 3.
        for (org.braviria.nice.data.Address address:_addresses)
            spinnerArray.add(address.getName());
        // Last item is the hint shown when nothing is selected
        spinnerArray.add(getResources().getString(R.string.select_place));

        ArrayAdapter<String> adapter = new HintArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Both spinners share one adapter, so they offer the same places and the same hint.
        _departSpin.setAdapter(adapter);
        _arriveeSpin.setAdapter(adapter);

        // Starts both spinners on the hint, so nothing counts as picked yet.
        _departSpin.setSelection(adapter.getCount());
        _arriveeSpin.setSelection(adapter.getCount());
    }


	@Override
	public void onTabSelected(ANCATabLayout.Tab tab) {
		// Tab 0 shows the departure text field and the arrival spinner. Tab 1 shows the departure
		// spinner and the arrival text field. Any other position changes nothing.
		int pos = tab.getPosition();

		if (pos == 0) {
			_etDepartField.setVisibility(View.VISIBLE);
			_etArriveeField.setVisibility(View.GONE);

			_departSpin.setVisibility(View.GONE);
			_arriveeSpin.setVisibility(View.VISIBLE);
			_curTabUri = TAB1;
		} else if (pos == 1) {
            _etDepartField.setVisibility(View.GONE);
            _etArriveeField.setVisibility(View.VISIBLE);

            _departSpin.setVisibility(View.VISIBLE);
            _arriveeSpin.setVisibility(View.GONE);
			_curTabUri = TAB2;
		}

		// Skips the report while the view is still being restored, since onResume sends the screen
		// then.
		if (_viewStateRestored)
			((NiceAirportApplication)getActivity().getApplication()).gaSendScreen(getURI());
	}

	@Override
	public void onTabUnselected(ANCATabLayout.Tab tab) {}

	@Override
	public void onTabReselected(ANCATabLayout.Tab tab) {}

	@Override
	public void onClick(View v) {
		if (v == _btnSeeItinerary) {

            Log.d(TAG, "Search Itinary");
            // The tab position decides which spinner supplies the place, which field supplies the
            // typed address and which messages are shown.
            int pos = _tabs.getSelectedTabPosition();

            Spinner spin = null;
            EditText field = null;
            String noPlaceMessage = null;
            String noAddressMessage = null;
            String posString = null;
            // On tab 0 the place is the arrival and the typed text is the departure, so the two
            // messages ask for those two ends.
            if (pos == 0) {
                spin = _arriveeSpin;
                field = _etDepartField;
                noPlaceMessage = getResources().getString(R.string.select_arrival);
                noAddressMessage = getResources().getString(R.string.select_departure);
                posString = "0";
            } else if (pos == 1) {
                spin = _departSpin;
                field = _etArriveeField;
                noPlaceMessage = getResources().getString(R.string.select_departure);
                noAddressMessage = getResources().getString(R.string.select_arrival);
                posString = "1";
            }

            // The typed text is read as entered. Only a completely empty string counts as missing.
            String addressString = field.getText().toString();

            if (spin != null) {
                int spinPos = spin.getSelectedItemPosition();
                // Position N (equal to _addresses.size()) is the hint entry, so nothing has been
                // picked yet; nor can it be while the addresses are not loaded.
                if (_addresses == null || spinPos == _addresses.size()) {
                    Toast.makeText(getActivity(), noPlaceMessage, Toast.LENGTH_SHORT).show();

                }
                else if (addressString.equals("")) {
                    Toast.makeText(getActivity(), noAddressMessage, Toast.LENGTH_SHORT).show();
                } else {
                    // Runs the geocoder lookup synchronously in this click handler.
                    LatLng coords = getCoordinateFromAddress(addressString);
                    if (coords == null) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.address_not_found), Toast.LENGTH_SHORT).show();

                    }
                    else {
                        String coordString = coords.latitude + "," + coords.longitude;
                        Log.d(TAG, "coordString = " + coordString);
                        // spinPos is below _addresses.size() here, so it indexes a real address
                        // and not the hint.
                        org.braviria.nice.data.Address curAddress = _addresses.get(spinPos);

                        Log.d(TAG, "curAddress = " + curAddress.getName());

                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // The first argument concatenates "5" with the tab digit, giving 50 on tab
                        // 0 and 51 on tab 1.
                        NiceMapFragment mapFragment = NiceMapFragment.newInstance(Integer.valueOf("5" + posString).intValue(), curAddress.getAddress(), coordString);

                        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                        ft.replace(R.id.content_frame, mapFragment);
                        // Added to the back stack so Back returns from the map to this form.
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                }
            }
		}
	}

	@Override
	public void onWSCallCompleted(Object response, String callName) {
        // Reacts only to a successful "initAddresses" result; any other call name or a false
        // result is ignored.
        if ((callName.equals("initAddresses")) && ((Boolean) response == true)) {
            _addresses = DataManagerSingleton.getInstance().getAddressDAO().getAddresses();
            _waitingforAddresses = false;
            fillSpinner();
        }

	}

    /**
     * Asks the platform Geocoder for at most one match and turns its position into a LatLng.
     * Returns null when nothing matches or the lookup throws IOException.
     */
    public LatLng getCoordinateFromAddress(String addressString) {
        LatLng value = null;
        List<android.location.Address> address;
        Geocoder coder = new Geocoder(getActivity());

        try {
            address = coder.getFromLocationName(addressString, 1);
            if (address.size() > 0 ) {
                double lat = address.get(0).getLatitude();
                double lng = address.get(0).getLongitude();
                value = new LatLng( lat, lng);
            }
        } catch (IOException e) {
            // The IOException is only printed, so the caller sees the same null as for no match.
            e.printStackTrace();
        }

        Log.d(TAG, "SCA LOG coords = " + value);
        return value;
    }

	private String getURI() {
		// Joins the AccessFragment base, BASE_URI and the current tab suffix, e.g. base +
		// "/Itineraires_acces" + "/Depart_aeroport" on tab 1.
		return AccessFragment.getDefaultURI() + BASE_URI
				+ _curTabUri;
	}

	/**
	 * Same base path without the tab suffix.
	 */
	public static String getDefaultURI() {
		return AccessFragment.getDefaultURI() + BASE_URI;
	}

}
