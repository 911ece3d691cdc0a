/*
 * Feeds a ViewPager with one page per image URL. Each page holds an image view and a loading view,
 * and the loading view is handed to the image's load listener. Page views removed by destroyItem
 * are queued, and instantiateItem reuses them before it inflates new ones.
 */
package org.braviria.nice.data.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.util.ImageUtils;

/**
 * Adapter used to display every picture in a Pager
 */
public class ImagePagerAdapter extends PagerAdapter {

    private static final String TAG = "PagerAdapter";

    private final LayoutInflater mInflater;
    private final DataManagerSingleton mDataManager;
    private final List<String> mUrls;
    private final List<View> mRecycleList;

    private ImageLoader imageLoader;

    public ImagePagerAdapter(Context context, List<String> urls) {
        super();
        this.mInflater = LayoutInflater.from(context);
        // A null URL list becomes an empty one, so getCount returns 0 and no page is built.
        mUrls = urls == null ? new ArrayList<String>() : urls;
        mDataManager = DataManagerSingleton.getInstance();
        mRecycleList = new ArrayList<View>();
        imageLoader = ImageLoader.getInstance();

    }

    @Override
    public int getCount() {

        return mUrls.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = null;
        if (!mRecycleList.isEmpty()) {
            // Recycled views come from the front of the queue. No holder is kept, so both child
            // views are looked up again on every bind.
            convertView = mRecycleList.remove(0);
            Log.d(TAG, "recycle : recyclesize after = " + mRecycleList.size());

        } else {
            convertView = mInflater.inflate(R.layout.pager_image_item, container, false);
            Log.d(TAG, "recycle : new IV ");
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
        final View loadingView = convertView.findViewById(R.id.loading_anim);
        final String url = mUrls.get(position);
        // Each bind starts a load of this position's URL into the page's image view through the
        // shared ImageLoader.
        imageLoader.displayImage(url, imageView, new ImageUtils.PlaceholderImageLoadingListener(
                loadingView));
        container.addView(convertView);
        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        View view = (View) object;

        container.removeView(view);

        // The detached view joins the back of the reuse queue.
        mRecycleList.add(view);
        Log.d(TAG, "destroyItem : recyclesize = " + mRecycleList.size());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity comparison matches it.
        return view == object;
    }

}
