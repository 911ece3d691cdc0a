/*
 * Shows a fixed three-row list (parking, terminal 1, terminal 2) in a RecyclerView, with an
 * optional header image loaded from a URL passed to newInstance. The list is built in onCreate,
 * and onCreateView hands it to an ANCAItemAdapter that uses this fragment as its click listener. A
 * tap records the selected row and pushes a map fragment for that row onto the back stack in
 * content_frame. The selected index lives on the fragment, so it outlasts view recreation and is
 * reapplied in onViewStateRestored. The screen path, built from AccessFragment.getDefaultURI()
 * plus URI, is reported through the application on every resume.
 */
package org.braviria.nice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.adapter.ANCAItemAdapter;
import org.braviria.nice.fragment.locuslabs.LocusLabsMapFragment;
import org.braviria.nice.fragment.locuslabs.ParkingLocationFragment;
import org.braviria.nice.util.ImageUtils;

public class PlansFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "PlansFragment";

    /**
     * Appended to AccessFragment.getDefaultURI() to form this screen's path, which is also the
     * base of the paths handed to the map fragments.
     */
    private final static String URI = "/Plans_aeroport";

    private RecyclerView _recyclerView;
    private ANCAItemAdapter _adapter;
    /**
     * A value of -1 means no row is selected; it is kept on the fragment rather than the adapter
     * so it survives the view being destroyed while the fragment sits on the back stack.
     */
    private int _selectedIndex = -1;

    private List<ANCAItemAdapter.ANCAItem> _itemList;

    /**
     * A null headerImgUrl is allowed; onCreateView then skips the header image load.
     */
    public static PlansFragment newInstance(String headerImgUrl) {

        PlansFragment f = new PlansFragment();
        Bundle bundle = new Bundle();
        bundle.putString("headerImgUrl", headerImgUrl);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // This must run before onCreateView because the adapter is built from _itemList; getString
        // works here because the fragment is already attached.
        constructItemList();

    }

    @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.simple_recycler_page, container, false);

        _recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        _adapter = new ANCAItemAdapter(_itemList, this);
        _recyclerView.setAdapter(_adapter);

        Bundle args = getArguments();
        if (args != null) {
            String url = args.getString("headerImgUrl");
            if(url != null) {
                View loadAnim = v.findViewById(R.id.loading_anim);
                ImageView iv = (ImageView) v.findViewById(R.id.header_image);
                // The loading view is passed to ImageUtils.PlaceholderImageLoadingListener
                // together with the header ImageView for this load.
                ImageLoader.getInstance().displayImage(url, iv, new ImageUtils.PlaceholderImageLoadingListener(loadAnim));
            }
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The views are dropped when the fragment goes onto the back stack; _adapter is
        // null-checked elsewhere because of this.
        _recyclerView = null;
        _adapter = null;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Coming back from a pushed map fragment builds a new adapter with no selection, so the
        // stored index is reapplied here.
        if(_adapter != null)
            _adapter.setSelectedIndex(_selectedIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        //set title
        getActivity().setTitle(getResources().getString(R.string.plans));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
    }

    @Override
    public void onClick(View v) {

        // getChildAdapterPosition returns NO_POSITION when the clicked view is no longer bound to
        // an adapter item, for example during removal.
        int pos = _recyclerView.getChildAdapterPosition(v);

        if(pos != RecyclerView.NO_POSITION) {

            _selectedIndex = pos;
            if(_adapter != null)
                _adapter.setSelectedIndex(pos);

            LocusLabsMapFragment mapFragment = null;
            // Positions follow the order in constructItemList, so reordering or adding rows means
            // changing these branches; for example pos 2 uses the plan_term2 title and the path
            // getDefaultURI() + "/" + that title, and any position above 1 gets the "terminal 2"
            // argument.
            if(pos == 0) {
                mapFragment = ParkingLocationFragment.newInstance(0, getDefaultURI());
            } else if(pos == 1) {
                mapFragment = LocusLabsMapFragment.newInstance(_itemList.get(pos).getTitle(),
                        "terminal 1", getDefaultURI() + "/" + _itemList.get(pos).getTitle());
            } else {
                mapFragment = LocusLabsMapFragment.newInstance(_itemList.get(pos).getTitle(),
                        "terminal 2", getDefaultURI() + "/" + _itemList.get(pos).getTitle());
            }
            if (mapFragment != null)
                pushFragment(mapFragment);
        }
    }

    /**
     * Replaces content_frame and adds the change to the back stack so Back returns to this list;
     * the four animations are enter, exit, pop-enter and pop-exit.
     */
    private void pushFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    // Entries of the plans list: parking, terminal 1, terminal 2
    private void constructItemList() {
        _itemList = new ArrayList<ANCAItemAdapter.ANCAItem>();
        // Only the parking row has an icon; the two terminal rows get a short label and a true
        // flag instead.
        _itemList.add(new ANCAItemAdapter.BaseANCAItem(getString(R.string.plan_parking), R.drawable.ic_parkings_64));
        _itemList.add(new ANCAItemAdapter.BaseANCAItem(getString(R.string.plan_term1), "T1", true));
        _itemList.add(new ANCAItemAdapter.BaseANCAItem(getString(R.string.plan_term2), "T2", true));

    }

    private String getURI() {
        return AccessFragment.getDefaultURI() + URI;
    }

    /**
     * Returns the same value as getURI but is static, so it can be called without an instance.
     */
    public static String getDefaultURI() {
        return AccessFragment.getDefaultURI() + URI;
    }

    public static String getCustomTag() {
        return "PlansFragment";
    }


}
