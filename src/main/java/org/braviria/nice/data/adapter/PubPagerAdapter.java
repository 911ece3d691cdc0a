package org.braviria.nice.data.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.Pub;
import org.braviria.nice.util.ImageUtils;

/**
 * Shows one page per Pub and reuses page views removed by destroyItem instead of inflating new
 * ones.
 */
public class PubPagerAdapter extends PagerAdapter {
	private static final String TAG = "PagerAdapter";

	public class ViewHolder {
		Pub pub;
		ImageView ivImage;
		TextView tvShopName;
		TextView tvShopLocation;
		View vShopInfo;
		View loadingView;

		public Pub getPub() {
			return pub;
		}
	}

	private final View.OnClickListener mClickListener;
	/**
	 * Holds page views taken out of the pager; instantiateItem takes from here before inflating.
	 */
	private final List<View> mRecycleList;
	private final List<Pub> mPubs;
	private final LayoutInflater mInflater;

	private ImageLoader imageLoader;

	/**
	 * Instantiates Adapter from a list of pubs and an onClickListener which will be handled
	 * as single tap on images.
	 * @param context
	 * @param pubs
	 * @param clickListener
	 */
	public PubPagerAdapter(Context context, List<Pub> pubs, View.OnClickListener clickListener) {
		super();
		mClickListener = clickListener;
		mInflater = LayoutInflater.from(context);
		mPubs = pubs != null ? pubs : new ArrayList<Pub>();
		mRecycleList = new ArrayList<View>();

		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return mPubs.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v;
		ViewHolder holder;

		// A recycled page already has its holder and click listener, so only its content is
		// rebound below.
		if (!mRecycleList.isEmpty()) {
			v = mRecycleList.remove(0);
			holder = (ViewHolder) v.getTag();
		} else {
			holder = new ViewHolder();

			v = mInflater.inflate(R.layout.pub_slider_item, container, false);

			holder.loadingView = v.findViewById(R.id.loading_anim);
			holder.ivImage = (ImageView) v.findViewById(R.id.image);
			holder.vShopInfo = v.findViewById(R.id.info_layout);
			holder.tvShopName = (TextView) v.findViewById(R.id.info);
			holder.tvShopLocation = (TextView) v.findViewById(R.id.secondary_info);
			v.setTag(holder);

			// Not doing multiple clicks detection. Should work anyway
			// with a new tap appearing in another page, no new view will be recreated
			// for the same tap event.
			v.setOnClickListener(mClickListener);
		}

		Pub pub = mPubs.get(position);
		// The click listener can read the tapped pub through the view tag's getPub.
		holder.pub = pub;

		imageLoader.displayImage(pub.getPictureURL(), holder.ivImage,
								 new ImageUtils.PlaceholderImageLoadingListener(holder.loadingView));

		// Without a shop, the texts are cleared and the info block is hidden, because a recycled
		// page may still show the previous pub's shop.
		if (pub.getShop() != null) {
			holder.tvShopLocation.setText(pub.getShop().getLocation()
					.toUpperCase());
			holder.tvShopName.setText(pub.getShop().getName().toUpperCase());
			holder.vShopInfo.setVisibility(View.VISIBLE);
		} else {
			holder.tvShopLocation.setText(null);
			holder.tvShopName.setText(null);
			holder.vShopInfo.setVisibility(View.GONE);
		}

		// The returned object is the page view itself, which is what isViewFromObject compares
		// against.
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View) object;
		container.removeView(v);
		// The page is kept for reuse; the list grows by one for each page destroyed and not yet
		// reused.
		mRecycleList.add(v);
		Log.d(TAG, "destroyItem : recyclesize = " + mRecycleList.size());
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	// Pages are rebound on notifyDataSetChanged, so that shops linked later show on them.
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
