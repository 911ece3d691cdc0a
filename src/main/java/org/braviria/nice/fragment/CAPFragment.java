/*
 * Shows a list of club sections read from the cap_items string array and routes each tap. The
 * first item opens an in-app web page by pushing a WebViewFragment onto the back stack. The next
 * two hand a booking URL to an outside app through a VIEW intent. The activity title is set on
 * every start, and a screen hit is sent through the application's gaSendScreen on every resume.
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

public class CAPFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Sent as this screen's analytics name and also used as the prefix of the web page's screen
     * name, so a tapped section labelled S becomes "Club_airport_premier/S".
     */
    private String URI_CLUB = "Club_airport_premier";

    private List<String> mSections;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_list, container, false);
        ListView lv = (ListView) view.findViewById(R.id.list);
        // Kept in a field so onItemClick can read the tapped label. Arrays.asList gives a
        // fixed-size list backed by the resource array.
        mSections = Arrays.asList(getResources().getStringArray(R.array.cap_items));
        StringsAdapter adapter = new StringsAdapter(this.getActivity(), mSections);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getResources().getString(R.string.club));
    }

    @Override
    public void onResume() {
        super.onResume();
        NiceAirportApplication app = (NiceAirportApplication)getActivity().getApplication();
        app.gaSendScreen(URI_CLUB);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String capPagesLang = getString(R.string.cap_pages_lang);
        String capDiscoverLang = getString(R.string.cap_discover_lang);

        // Positions follow the order of cap_items. A position above 2 matches no case and does
        // nothing.
        switch (position) {
            case 0:
                // The language suffix from resources is appended straight to the path, with no
                // separator.
                String capURL = "https://club.airport.example/Je-decouvre"+capDiscoverLang;

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Fragment fragment = WebViewFragment.newInstance(capURL, URI_CLUB+"/"+mSections.get(position), mSections.get(position));

                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                transaction.replace(R.id.content_frame, fragment);
                // The named entry "capList" lets Back pop the web page and return to this list,
                // playing the two reverse animations.
                transaction.addToBackStack("capList");
                transaction.commit();
                break;

            case 1:
                // LG takes the language code from cap_pages_lang. This case differs from the next
                // one only in MODE=SUBSCRIBE versus MODE=CONNECT.
                Uri uri = Uri.parse("https://booking.airport.example/singleclient/login.aspx?MODE=SUBSCRIBE&LG="+capPagesLang);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
                break;

            case 2:
                uri = Uri.parse("https://booking.airport.example/singleclient/login.aspx?MODE=CONNECT&LG="+capPagesLang);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
                break;
        }
    }
}
