/*
 * Shows one terminal's shop categories in a paged RecyclerViewPager with a page indicator, with
 * tabs that switch between the two terminals and a SliderPubFragment attached in slider_pub. The
 * categories come from ShopDAO's hierarchy map, which is keyed by the terminal name strings. If
 * the map is not loaded yet, onCreate starts initShops with this fragment as listener, and the
 * loading view stays up until onWSCallCompleted fills the adapter. Tapping a category stores it as
 * the DAO's current category and pushes ShopListFragment. The selected tab sets the reported
 * screen path, and tab changes are reported only once view state has been restored, so the
 * selection made while the view is being built is not reported twice.
 */
package org.braviria.nice.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.ShopCategory;
import org.braviria.nice.data.adapter.ShopCategoriesAdapter;
import org.braviria.nice.data.dao.ShopDAO;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.view.ANCATabLayout;
import org.braviria.nice.view.RVPPageIndicator;
import org.braviria.nice.view.RecyclerViewPager;

public class ShopCategoriesFragment extends Fragment implements
        View.OnClickListener,
        ANCATabLayout.OnTabSelectedListener,
        WSCallTaskListener {

    private static final String TAG = "ShopCategoriesFragment";

    /**
     * Combined with URI_T1 or URI_T2 in getURI, for example "Boutique_Restaurant/" + "Terminal_2".
     */
    private static final String BASE_URI = "Boutique_Restaurant/";
    private static final String URI_T1 = "Terminal_1";
    private static final String URI_T2 = "Terminal_2";

    private View _view;
    private LinearLayout _loadingView;
    private RecyclerViewPager _recyclerView;
    private ANCATabLayout _tabs;

    private ShopDAO _shopDAO;

    private SliderPubFragment _sliderPubFrag;
    private RVPPageIndicator _pageIndicator;

    private Map<String, List<ShopCategory>> _categoriesList;
    private ShopCategoriesAdapter _adapter;
    /**
     * A value of -1 means no category is selected; it is kept on the fragment so it can be
     * reapplied to the new adapter after view recreation.
     */
    private int _selectedIndex = -1;
    private String _tabUri = URI_T1;

    private boolean _viewStateRestored = false; //For GA when tabs are selected
    private boolean _waitingforCategories; //True while the shops are being loaded

    /**
     * Resource strings used as keys into _categoriesList, so the map keys must match these strings
     * for the current locale.
     */
    private String keyT1, keyT2;

    /**
     * Kept so onDetach can cancel a running load; it stays null when the map was already available
     * in onCreate.
     */
    private AsyncTask<Void, Integer, Object> _wsTask;

    public static ShopCategoriesFragment newInstance(int defaultTab) {
        ShopCategoriesFragment f = new ShopCategoriesFragment();
        Bundle bundle = new Bundle();
        // Out-of-range values fall back to tab 0; for example newInstance(5) and newInstance(-1)
        // both store 0.
        bundle.putInt("defaultTab", (defaultTab < 0 || defaultTab > 1) ? 0 : defaultTab);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyT1 = getResources().getString(R.string.terminal1);
        keyT2 = getResources().getString(R.string.terminal2);

        _shopDAO = DataManagerSingleton.getInstance().getShopDAO();
        _categoriesList = _shopDAO.getShopsHierarchyMap();
        // A null map is taken to mean the shops are not loaded yet, and this starts the load.
        if (_categoriesList == null) {
            _wsTask = _shopDAO.initShops(this);
            _waitingforCategories = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset so the tab selection made while building this view is not sent as a screen report.
        _viewStateRestored = false;

        //Inflate layout
        try {
            _view = inflater.inflate(R.layout.shop_category_list, container, false);
        } catch (Exception e) { }

        _tabs = (ANCATabLayout) _view.findViewById(R.id.tab_layout);

        //Select tab if default one
        Bundle args = getArguments();
        if (args != null) {
            int defaultTab = args.getInt("defaultTab");
            // The default tab is selected before the tab listener is attached, so this selection
            // does not call fillAdapter or report; fillAdapter runs once below instead.
            _tabUri = (defaultTab == 0) ? URI_T1 : URI_T2;
            _tabs.getTabAt(defaultTab).select();
        }

        _tabs.setOnTabSelectedListener(this);

        //Load and attach pubs
        _sliderPubFrag = new SliderPubFragment();
        // Each view created gets a new SliderPubFragment, in place of the one of an earlier view.
        getFragmentManager().beginTransaction().replace(R.id.slider_pub, _sliderPubFrag).commit();

        //Loading recycler view with its items
        _recyclerView = (RecyclerViewPager) _view.findViewById(R.id.recycler_view);
        // The page indicator must be assigned before fillAdapter is called, because fillAdapter
        // notifies it.
        _pageIndicator = (RVPPageIndicator) _view.findViewById(R.id.page_indicator);
        // The adapter starts empty and is filled here only if the map is already loaded; otherwise
        // onWSCallCompleted fills it.
        _adapter = new ShopCategoriesAdapter(null, this);
        if (_categoriesList != null) {
            _sliderPubFrag.findPubsShops(_shopDAO.getAllShops());
            fillAdapter(_tabs.getSelectedTabPosition());
        }
        _recyclerView.setAdapter(_adapter);
        _pageIndicator.setRecyclerViewPager(_recyclerView);

        _loadingView = (LinearLayout) _view.findViewById(R.id.loading);
        // The loading view is shown while categories are still awaited, or while the init task has
        // not finished; onWSCallCompleted hides it.
        if (!_waitingforCategories && (_wsTask != null && _wsTask.getStatus() != AsyncTask.Status.FINISHED)) {
            _loadingView.setVisibility(View.VISIBLE);
        } else if (_waitingforCategories) {
            _loadingView.setVisibility(View.VISIBLE);
        }

        initGA();

        return _view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onWSCallCompleted null-checks these views, so a result that arrives while no view exists
        // only updates the data, and the next onCreateView fills the adapter.
        _tabs = null;
        _recyclerView = null;
        _loadingView = null;
        _sliderPubFrag = null;
        _pageIndicator = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        //set title
        getActivity().setTitle(getResources().getString(R.string.shops));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (_adapter != null)
            _adapter.setSelectedIndex(_selectedIndex);
        // From here on, tab changes come from the user and are reported.
        _viewStateRestored = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A load still in progress is cancelled with interruption when the fragment leaves its
        // activity, and the task reference is dropped.
        if (_wsTask != null && _wsTask.getStatus() != AsyncTask.Status.FINISHED) {
            boolean retCancel = _wsTask.cancel(true);
            Log.d(TAG, "ASYNCTAKCANCELLED = " + retCancel);
            _wsTask = null;
        }

    }

    @Override
    public void onClick(View v) {
        // NO_POSITION is returned when the clicked view is no longer bound to an adapter item.
        int pos = _recyclerView.getChildAdapterPosition(v);

        if (pos != RecyclerView.NO_POSITION) {

            _selectedIndex = pos;
            if (_adapter != null)
                _adapter.setSelectedIndex(pos);

            // The tapped category is stored in the shared ShopDAO before ShopListFragment is
            // pushed.
            _shopDAO.setCurCategory(_adapter.getItemAtPosition(pos));
            pushFragment(new ShopListFragment());
        }
    }

    @Override
    public void onTabReselected(ANCATabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(ANCATabLayout.Tab tab) {
        // The adapter is refilled before reporting, and fillAdapter updates _tabUri, so the path
        // sent names the new tab.
        fillAdapter(tab.getPosition());
        if (_viewStateRestored)
            ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
    }

    @Override
    public void onTabUnselected(ANCATabLayout.Tab tab) {
    }

    /**
     * Does nothing until the map is loaded; position 0 takes keyT1 and position 1 takes keyT2, and
     * any other position leaves the list and _tabUri unchanged but still notifies the indicator; a
     * terminal key that is missing from the map passes null to the adapter.
     */
    private void fillAdapter(int tabPos) {
        if (_categoriesList == null)
            return;

        if (tabPos == 0) {
            _adapter.setCategoriesList(_categoriesList.get(keyT1));
            _tabUri = URI_T1;
        } else if (tabPos == 1) {
            _adapter.setCategoriesList(_categoriesList.get(keyT2));
            _tabUri = URI_T2;
        }
        _pageIndicator.notifyDataSetChanged();
    }

    /**
     * Replaces content_frame and adds the change to the back stack so Back returns to the
     * categories.
     */
    private void pushFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    //////////////////// WS CALLS ////////////////////
    @Override
    public void onWSCallCompleted(Object result, String callName) {
        // Only "initShops" results are handled; a false Boolean leaves the map null and
        // _waitingforCategories true but still hides the loading view, while a non-Boolean result
        // changes nothing.
        if (callName.equals("initShops"))
            if (result instanceof Boolean) {

                if ((Boolean) result) { // OK
                    _categoriesList = _shopDAO.getShopsHierarchyMap();
                    if (_sliderPubFrag != null) {
                        _sliderPubFrag.findPubsShops(_shopDAO.getAllShops());
                    }
                    // The view may have been destroyed meanwhile; it is filled again when recreated
                    if (_tabs != null)
                        fillAdapter(_tabs.getSelectedTabPosition());

                    // This is cleared only on success, so a view recreated after a failed load
                    // shows the loading view again.
                    _waitingforCategories = false;
                }

                if (_loadingView != null)
                    _loadingView.setVisibility(View.GONE);
            }

    }

    private void initGA() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private String getURI() {
        return BASE_URI + _tabUri;
    }

    /**
     * Returns only the base path without a terminal segment, unlike getURI.
     */
    public static String getDefaultURI() {
        return BASE_URI;
    }

}
