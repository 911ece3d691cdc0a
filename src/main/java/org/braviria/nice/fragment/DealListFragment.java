/*
 * Lists deals either for one shop, whose deal ids come through newInstance, or for all deals split
 * across three tabs. initDeals is the central step. It builds _dealsList from the DealDAO, and
 * when that gives null it starts an async load with this fragment as listener. onWSCallCompleted
 * reruns initDeals on success and hides the loading panel. Selecting a tab rebuilds the list and
 * resends the analytics name built by getURI. Tapping a deal pushes a DealDetailFragment for its
 * object id, and a load still running is cancelled on detach.
 */
package org.braviria.nice.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Deal;
import org.braviria.nice.data.adapter.DealsAdapter;
import org.braviria.nice.data.dao.DealDAO;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.view.ANCATabLayout;

public class DealListFragment extends Fragment implements AdapterView.OnItemClickListener, ANCATabLayout.OnTabSelectedListener, WSCallTaskListener {

    private static final String TAG = "DealListFragment";
    public static final String URI = "Bons_plans";

    /**
     * Indexed by tab position to build the screen name: 0 gives "Aelia", 1 gives "Salle_a" and 2
     * gives "Salle_b".
     */
    private static final String[] TABS_URI = {"Aelia", "Salle_a", "Salle_b"};

    private DealDAO _dealDAO;
    private List<Deal> _dealsList;

    private DealsAdapter _listAdapter;
    private LinearLayout _loadingView;
    private AsyncTask<Void, Integer, Object> _wsTask;

    private ListView _dealListView;
    private ANCATabLayout _tabs;

    /**
     * Set only in onCreate, from whether the fragment has arguments. Any fragment with arguments
     * runs in shop mode.
     */
    private boolean _isShopDeals = false;
    private int[] _shopDealsOIDs;
    private String _shopName;

    /**
     * The ids and shop name are stored in the arguments Bundle, so onCreate reads them again when
     * the fragment is re-created.
     */
    public static DealListFragment newInstance(int[] dealsOIDs, String shopName) {
        DealListFragment fragment = new DealListFragment();

        Bundle args = new Bundle();
        args.putIntArray("dealsOIDs", dealsOIDs);
        args.putString("shopName", shopName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _dealDAO = DataManagerSingleton.getInstance().getDealDAO();

        Bundle args = getArguments();
        // Only newInstance sets arguments, so a fragment built with the no-argument constructor
        // lists all deals under tabs.
        if (args != null) {
            _shopDealsOIDs = args.getIntArray("dealsOIDs");
            _shopName = args.getString("shopName");
            _isShopDeals = true;
        } else {
            _isShopDeals = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.deal_list, container, false);

        LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.simple_list_layout);
        View v = inflater.inflate(R.layout.empty_deals_list, emptyView, false);
        emptyView.addView(v);

        _tabs = (ANCATabLayout) view.findViewById(R.id.tab_layout);
        _tabs.setOnTabSelectedListener(this);

        _dealListView = (ListView) view.findViewById(R.id.list);

        // On first creation _dealsList is still null here, and the adapter gets its data later
        // through setDealsList in initDeals.
        _listAdapter =  new DealsAdapter(this.getActivity(), _dealsList);
        _dealListView.setAdapter(_listAdapter);
        _dealListView.setOnItemClickListener(this);
        // The inflated empty_deals_list layout is shown whenever the adapter has no rows.
        _dealListView.setEmptyView(v);

        if (_isShopDeals) {
            _tabs.setVisibility(View.GONE);
        }

        // Must run after _tabs and _listAdapter are assigned. In tab mode initDeals reads the
        // selected tab and returns early without it, and it pushes the list into the adapter.
        initDeals();

        _loadingView = (LinearLayout) view.findViewById(R.id.loading);
        // The panel is shown only while a load is pending, for example one just started by
        // initDeals above.
        if (_wsTask != null && _wsTask.getStatus() != AsyncTask.Status.FINISHED)
            _loadingView.setVisibility(View.VISIBLE);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        String title = _isShopDeals ? _shopName : getResources().getString(R.string.deals);
        getActivity().setTitle(title);
    }

    @Override
    public void onResume() {
        super.onResume();
        NiceAirportApplication app = (NiceAirportApplication)getActivity().getApplication();
        app.gaSendScreen(getURI());
    }

    @Override
    public void onDetach() {
       super.onDetach();
        // cancel(true) may interrupt the running load. The reference is cleared so a later
        // onCreateView does not show the loading panel for a dead task.
        if (_wsTask != null && _wsTask.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(TAG, "ASYNCTAKCANCELLED = " + _wsTask.cancel(true));
            _wsTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped while the fragment sits in the back stack. _dealsList and
        // the DAO survive, and callbacks check these fields before touching them.
        _tabs = null;
        _dealListView = null;
        _loadingView = null;
    }

    @Override
    public void onTabSelected(ANCATabLayout.Tab tab) {
        initDeals();
        NiceAirportApplication app = (NiceAirportApplication)getActivity().getApplication();
        app.gaSendScreen(getURI());
    }

    @Override
    public void onTabReselected(ANCATabLayout.Tab tab) {}

    @Override
    public void onTabUnselected(ANCATabLayout.Tab tab) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter returns Deal objects, so the tapped row is cast and only its object id is
        // passed on.
        Fragment fragment = DealDetailFragment.newInstance(((Deal)parent.getItemAtPosition(position)).getObjectID());

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void initDeals() {
        if (_isShopDeals) {
           // Looks up deals by the shop's ids. A null result leads to the DAO load below.
           _dealsList = _dealDAO.getDealsWithOID(_shopDealsOIDs);
        } else if(_dealDAO.getDeals() != null) {
            _dealsList = new ArrayList<Deal>();

            // Each of the first two maps is keyed by "Aelia", "Schengen" or "NSchengen", and both
            // are merged. For example, with tab 2 selected the key is "NSchengen", and the list
            // holds deals[0]'s NSchengen deals followed by deals[1]'s.
            Map<String, Map<Integer, Deal>>[] deals = _dealDAO.getDeals();
            // Before the tabs are bound, this returns with _dealsList empty, neither loading nor
            // updating the adapter.
            if (_tabs == null) return;
            if (_tabs.getSelectedTabPosition() == 0) {
                _dealsList.addAll(deals[0].get("Aelia").values());
                _dealsList.addAll(deals[1].get("Aelia").values());
            } else {
                String key = _tabs.getSelectedTabPosition() == 1 ? "Schengen" : "NSchengen";
                _dealsList.addAll(deals[0].get(key).values());
                _dealsList.addAll(deals[1].get(key).values());
            }
        }

        // Null only when the DAO has no deals, or the shop lookup found none. The returned task is
        // kept so the loading panel and onDetach can track it.
        if (_dealsList == null) {
            _wsTask = _dealDAO.initDeals(this);
        } else if (_listAdapter != null){
            _listAdapter.setDealsList(_dealsList);
        }
    }

    public String getURI() {
        if (_isShopDeals) {
            // A shop named N gives "Details_commerce_N/Bons_plans".
            return "Details_commerce_"+_shopName+"/"+URI;
        } else {
            // An unbound tab view or no selection (-1) counts as tab 0, giving "Bons_plans/Aelia".
            // A position of 3 or more also falls back to index 0.
            int tabSelected = _tabs != null && _tabs.getSelectedTabPosition() >= 0 ? _tabs.getSelectedTabPosition() : 0;
            String tabUri = TABS_URI[tabSelected < TABS_URI.length ? tabSelected : 0];
            return URI+"/"+tabUri;
        }
    }

    @Override
    public void onWSCallCompleted(Object result, String taskID) {
        if (taskID.equals("initDeals") && result instanceof Boolean) {
            // On a false result the list is not rebuilt, but the loading panel is still hidden, so
            // the empty view appears.
            if ((boolean) result) {
                initDeals();
            }
            _wsTask = null;
            // the view may already be destroyed while the fragment sits in the back stack
            if (_loadingView != null)
                _loadingView.setVisibility(View.GONE);
        }
    }
}
