/*
 * Hosts a single frame whose first content is chosen from the saved-parking preference and then
 * left to the children, which replace one another in it. onCreateView makes the frame,
 * onViewCreated fills it only when it is empty, and onStart sets the title.
 */
package org.braviria.nice.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.braviria.nice.R;

/**
 * The saved parking space screen (entry 3 of R.array.parking_items). It holds the frame in which
 * AddSpaceFragment and SavedSpaceFragment replace each other, and starts with SavedSpaceFragment
 * when a space is saved in "ParkingPrefsFile", else with AddSpaceFragment.
 */
public class SpaceFragment extends Fragment {

    private static final String TAG = "SpaceFragment";

    public SpaceFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the frame: each child inflates its own layout (add_space, parking_space) into it.
        FrameLayout frame = new FrameLayout(getActivity());
        // The ID lets the child fragment manager place children in this frame and find them again;
        // replace() needs it as its container.
        frame.setId(R.id.parking_space_content_frame);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The children swap themselves through getFragmentManager(), which is this fragment's child
        // manager. A child already there (view re-created from the back stack, restored state) stays.
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentById(R.id.parking_space_content_frame) == null) {
            // A missing key reads as false, so on a first visit AddSpaceFragment is shown.
            SharedPreferences prefs = getActivity().getSharedPreferences("ParkingPrefsFile", Context.MODE_PRIVATE);
            Fragment child = prefs.getBoolean("IS_SPACE_SAVED", false) ? new SavedSpaceFragment() : new AddSpaceFragment();
            // commit() is asynchronous; the child's view appears once the transaction has run.
            fm.beginTransaction().replace(R.id.parking_space_content_frame, child).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is the ParkingsFragment entry that opened this screen.
        getActivity().setTitle(getResources().getStringArray(R.array.parking_items)[3]);
    }
}
