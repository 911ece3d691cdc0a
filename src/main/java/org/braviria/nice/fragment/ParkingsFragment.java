/*
 * Shows the parking menu as a list built from a string array and routes each tapped row by its
 * position. Some rows replace the main content frame with another screen; others open booking
 * pages in an external app through ACTION_VIEW. The title is set on start and the analytics screen
 * name is sent on each resume.
 */
package org.braviria.nice.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.adapter.StringsAdapter;

public class ParkingsFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "ParkingsFragment";
	
	// layout
	private ListView _sections;
	
	/**
	 * Screen name sent to analytics on resume and returned by getDefaultURI.
	 */
	private static final String URI = "Parkings";
	private static final String bookings_URI = "Parking/Mes_reservations";
	private static final String book_URI = "Parking/Reserver_votre_place";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle(getResources().getString(R.string.parkings));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(URI);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.simple_list, container, false);
		
		// get layout components
		_sections = (ListView)v.findViewById(R.id.list);
		// Row order in this array must match the positions handled in onItemClick, since rows are
		// routed by index only.
		String [] sections = getResources().getStringArray(R.array.parking_items);
		List<String> listSections = Arrays.asList(sections);
		_sections.setAdapter(new StringsAdapter(getActivity(), listSections));
		_sections.setOnItemClickListener(this);
		
		return v;
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Fragment frag = null;
		
		// The transaction is committed only for rows that show a fragment; rows 1 and 2 and
		// unknown positions return before the commit and leave it unused.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// The last two animations play when Back pops this entry, sliding the screens the opposite
		// way.
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		
		switch (pos) {
		case 0:
			frag = new VacanciesListFragment();
			break;
		
		case 1:
			// This base link has no query string yet, so the language parameter is joined with
			// "?".
			Uri uri = Uri.parse("https://app-reservation.airport.example/booking/cpbookingsearch.aspx".concat("?" + getResources().getString(R.string.wv_param_lang)));
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			getActivity().startActivity(intent);
			return;

		case 2:
			// This link already carries a query, so the language parameter is joined with "&".
			uri = Uri.parse("https://reservation.airport.example/singleclient/login.aspx?MODE=CONNECT".concat("&" + getResources().getString(R.string.wv_param_lang)));
			intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			getActivity().startActivity(intent);
			return;
		
		case 3:
			frag = new SpaceFragment();
			break;
			
		case 4:
			frag = ArticleListFragment.newInstance(R.string.plus_services, "SERVICES");
			break;

		default:
			return;
		}

		// change fragment
		fragmentTransaction.replace(R.id.content_frame, frag);
		// Back pops this entry and brings the menu list back.
		fragmentTransaction.addToBackStack("list");
		fragmentTransaction.commit();
	}
	
	public static String getDefaultURI(){
		return URI;
	}
}
