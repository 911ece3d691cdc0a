/*
 * Shows a swipeable pager of promotional pubs. Each click opens either the linked shop's details
 * or an external URL. Pubs are read from the data manager once its DID_INIT_PUBS init step is
 * done, either at once or through a listener if it is still pending. Shops are linked to pubs by
 * findPubsShops, which may be called before or after the pubs arrive. An early call stores the
 * shops in _shops, and whichever of the two arrives second does the matching and refreshes the
 * pager.
 */
package org.braviria.nice.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PageIndicator;

import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Pub;
import org.braviria.nice.data.Shop;
import org.braviria.nice.data.adapter.PubPagerAdapter;
import org.braviria.nice.listener.WSCallTaskListener;

public class SliderPubFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "SliderPubFragment";
	
	private View _view;
	
	/**
	 * Null until the DID_INIT_PUBS init step has run.
	 */
	private List<Pub> _pubs;
	/**
	 * Shops held from a findPubsShops call made before the pubs were loaded.
	 */
	private List<Shop> _shops;
	
	private ViewPager _viewPager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		final DataManagerSingleton dataManager = DataManagerSingleton.getInstance();
		// wait for the second init step before reading the slider pubs
		if ((dataManager.getInitState() & DataManagerSingleton.DID_INIT_PUBS) != DataManagerSingleton.DID_INIT_PUBS) {
			// The callback only acts for the "fetchTokenAndInit2" operation. It replaces the pager
			// adapter only if the view already exists, since otherwise onCreateView picks up
			// _pubs, and then links any shops that are being held.
			dataManager.addInitListener(new WSCallTaskListener() {
				
				@Override
				public void onWSCallCompleted(Object result, String operation) {
					if (operation.equals("fetchTokenAndInit2")) {
						_pubs = dataManager.getPubsDAO().getSliderPubs();
						if (_viewPager != null)
							_viewPager.setAdapter(new PubPagerAdapter(getActivity(), _pubs, SliderPubFragment.this));
						if (_shops != null)
							findPubsShops(_shops);
					} 
				}			
			}, DataManagerSingleton.DID_INIT_PUBS);
		} else {
			// Init is already done, so the pubs are read now and onCreateView builds the adapter
			// from them.
			_pubs = dataManager.getPubsDAO().getSliderPubs();
			if (_shops!=null)
				findPubsShops(_shops);			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_view = inflater.inflate(R.layout.pub_slider, container, false);
		
		_viewPager = (ViewPager) _view.findViewById(R.id.view_pager);
	    // _pubs may still be null here when init is pending, and the init listener installs a new
	    // adapter later.
	    _viewPager.setAdapter(new PubPagerAdapter(getActivity(),_pubs,this));
	    PageIndicator pageIndicator = (PageIndicator)_view.findViewById(R.id.page_indicator);
	    pageIndicator.setViewPager(_viewPager);
		
		return _view;
	}
	
	@Override
	public void onClick(View v) {

		// Each page view carries its PubPagerAdapter.ViewHolder as its tag. A holder with no pub
		// makes the click a no-op.
		PubPagerAdapter.ViewHolder mainPubHolder = (PubPagerAdapter.ViewHolder) v.getTag();
		Pub curPub = mainPubHolder.getPub();
		
		if (curPub == null)
			return;
		
		// A linked shop takes precedence over any external URL.
		if (curPub.getShop()!=null) {
			DataManagerSingleton.getInstance().getShopDAO().setCurShop(curPub.getShop());
			// Built without arguments, so the details screen's path has no parent prefix.
			ShopInfosFragment newFragment = new ShopInfosFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
			transaction.replace(R.id.content_frame, newFragment);
			transaction.addToBackStack(null);
			transaction.commit();		
		
		} else {
			// getExternalURL must not be null. An empty or invalid URL makes the click do nothing.
			if (!curPub.getExternalURL().equals("") && URLUtil.isValidUrl(curPub.getExternalURL())) {
				final Uri externalUri = Uri.parse(curPub.getExternalURL());
				Log.d(TAG,"URI : "+externalUri);
				
				Intent intent = new Intent(Intent.ACTION_VIEW, externalUri);
				v.getContext().startActivity(intent);
			}
		}
	}

	/**
	 * For each pub whose shop OID is not -1, the first shop with an equal object ID is attached.
	 * For example, a pub with shop OID 42 gets the shop whose getObjectID is 42, and pubs with no
	 * match keep their current shop.
	 */
	public void findPubsShops(List<Shop> shops) {

		// The pubs are not loaded yet, so the list is kept and matched once they arrive.
		if (_pubs == null) {
			_shops = shops;
			return;
		}
		
		for (Pub pub : _pubs) {
			if (pub.getShopOID()!=-1) {
				for (Shop shop : shops) {
					if (shop.getObjectID() == pub.getShopOID()) {
						pub.setShop(shop);
						break;
					}
				}
			}
				
		}
		
		// Tells the adapter its data changed so the pages can reflect the newly linked shops.
		if (_viewPager != null && _viewPager.getAdapter()!= null)
			_viewPager.getAdapter().notifyDataSetChanged();
	}
	
}
