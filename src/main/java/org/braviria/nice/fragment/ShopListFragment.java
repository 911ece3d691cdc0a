/*
 * Lists the shops of the DAO's current category across two tabs: position 0 shows public shops
 * (check-in) and position 1 shows restricted shops (boarding). fillAdapter is driven by tab
 * selection and swaps the adapter's list, the empty-list text and the tab path segment used in the
 * analytics path. Tapping a shop stores it as the DAO's current shop before pushing
 * ShopInfosFragment, which reads it in onCreate. The _viewStateRestored flag keeps tab selections
 * made while the view is built from being reported to analytics.
 */
package org.braviria.nice.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Shop;
import org.braviria.nice.data.ShopCategory;
import org.braviria.nice.data.adapter.ShopsAdapter;
import org.braviria.nice.data.dao.ShopDAO;
import org.braviria.nice.view.ANCATabLayout;

public class ShopListFragment extends Fragment implements AdapterView.OnItemClickListener, ANCATabLayout.OnTabSelectedListener {
	private static final String TAG = "ShopListFragment";

	/**
	 * Back stack name given to the transaction that opens shop details.
	 */
	public static final String SHOP_LIST_BACK = "ShopListBack";
	
	private DataManagerSingleton _dataManager;
	private ShopDAO _shopDAO;
	private ShopCategory _category;
	
	private ListView _listView;
	private View _view;
	private TextView _emptyShopListText;
	private ShopsAdapter _listAdapter;
	private ANCATabLayout _tabs;
	
	
	/**
	 * Path segments for the two tabs. _tabUri starts on check-in and is replaced by fillAdapter.
	 */
	private String URI_ENR = "Enregistrement";
	private String URI_EMB = "Embarquement";
	private String _tabUri = URI_ENR;
	
	/**
	 * False from view creation until onViewStateRestored finishes. Any tab selection fired in that
	 * window refills the list without sending a screen hit.
	 */
	private boolean _viewStateRestored=false;
	
	/**
	 * Create the fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		_dataManager = DataManagerSingleton.getInstance();
		_shopDAO = _dataManager.getShopDAO();
		_category = _shopDAO.getCurCategory();
	}

	@Override
	public void onStart() {
	    super.onStart();

	    getActivity().setTitle(_category.getName());
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
	}
	
	/**
	 * Create the layout
	 */	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Reset for each new view, so selections made while the view is set up are not reported.
		_viewStateRestored = false;
		_view = inflater.inflate(R.layout.shop_list, container, false);
		LinearLayout rootLayout = (LinearLayout)_view.findViewById(R.id.simple_list_layout);
		// The empty layout is inflated with rootLayout only for its layout params, then added by
		// hand. Registered as the list's empty view, it shows whenever the adapter has no shops.
		View emptyLayout = inflater.inflate(R.layout.empty_shop_list, rootLayout, false);
		rootLayout.addView(emptyLayout);
		_emptyShopListText = (TextView) emptyLayout.findViewById(R.id.empty_shop_text);
		
		_tabs = (ANCATabLayout) _view.findViewById(R.id.tab_layout);
		
		if (_category.getRestrictedShops().size()>0) _tabs.getTabAt(1).select();
		_tabs.setOnTabSelectedListener(this);
		
		_listView = (ListView)_view.findViewById(R.id.list);
		_listView.setEmptyView(emptyLayout);
		// The adapter starts with no list, and fillAdapter supplies one.
		_listAdapter = new ShopsAdapter(getActivity(), null);
		_listView.setAdapter(_listAdapter);
		fillAdapter(_tabs.getSelectedTabPosition());

		_listView.setOnItemClickListener(this);
		
		return _view;
	}
	
	@Override
	public void onDestroyView() {
		// Drops view references while the fragment may sit on the back stack, and onCreateView
		// rebuilds them.
		super.onDestroyView();
		_tabs = null;
		_listView = null;
		_view = null;
		_emptyShopListText = null;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		_viewStateRestored = true;
	}

	/**
	 * Click on item listener
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// This must happen before the details fragment is created, because its onCreate reads the
		// current shop.
		_shopDAO.setCurShop((Shop)parent.getItemAtPosition(position));
		
		// This list's path becomes the parent, for example ".../Embarquement/Details_commerce_X".
		ShopInfosFragment newFragment = ShopInfosFragment.newInstance(getURI());
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		transaction.replace(R.id.content_frame, newFragment);
		transaction.addToBackStack(SHOP_LIST_BACK);
		transaction.commit();
		
	}
	
	/**
	 * Positions other than 0 and 1 leave the list, the text and _tabUri unchanged.
	 */
	private void fillAdapter(int position) {
		if (position == 0) {
			_emptyShopListText.setText(R.string.empty_checkin);
			_listAdapter.setShopsList(_category.getPublicShops());
			_tabUri = URI_ENR;
		} else if(position == 1){
			_emptyShopListText.setText(R.string.empty_boarding);
			_listAdapter.setShopsList(_category.getRestrictedShops());
			_tabUri = URI_EMB;
		}
	}

	@Override
	public void onTabReselected(ANCATabLayout.Tab tab) {
	}

	@Override
	public void onTabSelected(ANCATabLayout.Tab tab) {
		fillAdapter(tab.getPosition());
		if (_viewStateRestored)
			((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
	}

	@Override
	public void onTabUnselected(ANCATabLayout.Tab tab) {
	}
	
	private String getURI() {
		// For example, term "Terminal 1", category "Mode" and the check-in tab give the default
		// prefix followed by "Terminal_1/Mode/Enregistrement". Only spaces in the term are
		// replaced.
		return ShopCategoriesFragment.getDefaultURI() + _category.getTerm().replaceAll(" ", "_")+"/"+_category.getName()+"/"+_tabUri;
	}

}
