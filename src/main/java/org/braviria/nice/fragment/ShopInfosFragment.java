/*
 * Shows the details of the shop that is current in the shop DAO: a picture pager, name, category,
 * location, an HTML description, opening hours and up to three action buttons. The shop is read
 * once in onCreate, so callers must set the DAO's current shop before this fragment is created.
 * The deals and plan buttons replace the content frame with a new fragment and add a back stack
 * entry, while the products button opens its URL in an outside app. getURI builds the analytics
 * screen path from the parent path, a fixed prefix and the shop name; it is sent on resume and
 * extended for the plan screen.
 */
package org.braviria.nice.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PageIndicator;

import java.util.Map;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Shop;
import org.braviria.nice.data.adapter.ImagePagerAdapter;
import org.braviria.nice.data.dao.ShopDAO;
import org.braviria.nice.fragment.locuslabs.ShopLocationFragment;
import org.braviria.nice.view.ImageTextButton;

public class ShopInfosFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "ShopInfosFragment";

	/**
	 * Prefix joined to the shop name in getURI to form this screen's analytics path.
	 */
	public static final String BASE_URI = "Details_commerce_";
	
	private DataManagerSingleton _dataManager;
	private ShopDAO _shopDAO;
	
	private Shop _shop;
	
	/**
	 * Screen path of the opening screen. It is null when the fragment is built without arguments,
	 * and getURI then leaves it out.
	 */
	private String _parentUri;

	/**
	 * Stores the parent path under the "parentUri" key, which onCreate reads back. Because it is
	 * kept in the arguments bundle, a fragment recreated by the system still has it.
	 */
	public static ShopInfosFragment newInstance(String parentUri) {
		ShopInfosFragment f = new ShopInfosFragment();
        Bundle args = new Bundle();
        args.putString("parentUri", parentUri);
        f.setArguments(args);
        return f;
	}
	
	/**
	 * Create the fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
        if (args != null) {
        	_parentUri = args.getString("parentUri");
        }
		_dataManager = DataManagerSingleton.getInstance();
		_shopDAO = _dataManager.getShopDAO();
		// The shop is captured here once, so later changes to the DAO's current shop do not reach
		// this instance. Every later method uses _shop, so a null current shop would fail in
		// onCreateView.
		_shop = _shopDAO.getCurShop();

	}

	/**
	 * Create the layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// create the layout from the shop_info layout xml
		View view = inflater.inflate(R.layout.shop_info, container, false);

		ImageTextButton plansButton = (ImageTextButton)view.findViewById(R.id.plans_bt);
		ImageTextButton dealsButton = (ImageTextButton)view.findViewById(R.id.deals_bt);
		ImageTextButton seeProductButton = (ImageTextButton)view.findViewById(R.id.see_products_bt);
		
		plansButton.setOnClickListener(this);
		
		dealsButton.setOnClickListener(this);
		
		// The products button is only wired and made visible when the click-and-collect URL is
		// non-empty. Otherwise it keeps the visibility set in the layout.
		String clickAndCollectURL = _shop.getClickAndCollectUrl();
		if (clickAndCollectURL != null && !clickAndCollectURL.isEmpty()) {
			seeProductButton.setOnClickListener(this);
			seeProductButton.setVisibility(View.VISIBLE);
		}
		
		// Hiding the deals button when there are no deal IDs means onClick never builds a deal
		// list from a null or empty array.
		if(_shop.getDealsOIDs() == null || _shop.getDealsOIDs().length == 0){
			dealsButton.setVisibility(View.GONE);
		}
	    
	    ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
	    // The pager is given the adapter first, and the indicator is bound to it afterwards so it
	    // can track its pages.
	    viewPager.setAdapter(new ImagePagerAdapter(getActivity(), _shop.getPicturesURLs()));
	    PageIndicator pageIndicator = (PageIndicator)view.findViewById(R.id.page_indicator);
	    pageIndicator.setViewPager(viewPager);
	    
	    TextView shopName = (TextView)view.findViewById(R.id.shop_name);
	    TextView shopCategory = (TextView)view.findViewById(R.id.shop_category);
	    TextView shopLocation = (TextView)view.findViewById(R.id.shop_location);
	    WebView shopText = (WebView) view.findViewById(R.id.shop_text);
	    TextView shopOpeningHours = (TextView)view.findViewById(R.id.shop_opening_hours);
	    
	    shopName.setText(_shop.getName());
	    shopCategory.setText(_shop.getCategory().getName());

	    // getNearGate must not be null. For example, location "Hall A" and gate "12" give "Hall A
	    // - 12".
	    if(_shop.getNearGate().isEmpty()){
	    	shopLocation.setText(_shop.getLocation());
	    } else {
		    shopLocation.setText(_shop.getLocation() + " - " + _shop.getNearGate());
	    }
	    
	    WebSettings webSettings = shopText.getSettings();
	    webSettings.setJavaScriptEnabled(false);
 		// The CSS link string resource is put before the description HTML. The assets base URL
 		// lets relative references in it load bundled asset files, and JavaScript stays off.
 		shopText.loadDataWithBaseURL( "file:///android_asset/",getResources().getString(R.string.link_css)+_shop.getDescription(), "text/html", "UTF-8", null);
	    shopOpeningHours.setText(_shop.getOpeningHours());
	    
		return view;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    getActivity().setTitle(_shop.getCategory().getName());
	}
	
	/**
	 * Sends the screen path to analytics on every resume, including when the user comes back from
	 * the deals or plan screen.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    
	    ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
	
	}
	
	@Override
	public void onClick(View v) {
		
		// The URL is checked again with URLUtil.isValidUrl, so a non-empty but malformed value
		// does nothing on click.
		if (v.getId() == R.id.see_products_bt) {
			String productsURLStr = _shop.getClickAndCollectUrl();
			if (URLUtil.isValidUrl(productsURLStr)) {
				Uri productsURI = Uri.parse(_shop.getClickAndCollectUrl());
				Intent intent = new Intent(Intent.ACTION_VIEW, productsURI);
				v.getContext().startActivity(intent);						
			}
		} else {
			
			Fragment curFragment = null;
			
			if (v.getId() == R.id.deals_bt) {
				curFragment = DealListFragment.newInstance(_shop.getDealsOIDs(),_shop.getName());
			} else if (v.getId() == R.id.plans_bt) {
				// The plan screen's path extends this one. For example, with no parent and shop
				// "Cafe" it is "Details_commerce_Cafe/Plan".
				curFragment = ShopLocationFragment.newInstance(_shop.getName(), _shop.getLocation(),getURI()+"/Plan");
			}
			
			// curFragment stays null for any other view id, so nothing is pushed.
			if (curFragment != null) {
				pushFragment(curFragment);
			}
		}
	}
	
	/**
	 * The animation order is enter, exit, pop enter, pop exit. The unnamed back stack entry makes
	 * Back return to this screen.
	 */
	private void pushFragment(Fragment fragment) {
		FragmentManager fragmentManager = getFragmentManager();
		// update the main content by replacing fragments
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.content_frame, fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * Dials the number stored under "phone" in the shop's contacts map, and returns without acting
	 * when there is none. The map itself must not be null.
	 */
	private void call() {
		Map<String, String> contacts = _shop.getContacts();
		String phone = contacts.get("phone");
		if (phone == null) {
			phone = contacts.get("phone");
			if (phone == null) return;
		}
		
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
		startActivity(intent);
	}
	
	/**
	 * For example, parent "A/B" and shop "X" give "A/B/Details_commerce_X", and with no parent the
	 * result is "Details_commerce_X".
	 */
	private String getURI() {
		return (_parentUri!=null)?_parentUri+"/"+BASE_URI+_shop.getName() : BASE_URI+_shop.getName();
	}
}
