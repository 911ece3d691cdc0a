/*
 * Feeds a ViewPager with one page per Article, each showing its picture, title and body text.
 * Pages removed by destroyItem go into a recycle list, and instantiateItem takes from that list
 * before it inflates a new page. As a result, the number of page views never grows past the most
 * pages the pager has held at one time. Each page view keeps its ViewHolder as its tag.
 */
package org.braviria.nice.data.adapter;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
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
import org.braviria.nice.data.Article;

/**
 * Adapter class for the tutorial reading
 * <p/>
 * Note: we overrides the views rather than deleting/instantiating them to
 * optimize the memory usage
 */
public class ArticlePagerAdapter extends PagerAdapter {

    private static final String TAG = "ArticlePagerAdapter";

    private final LayoutInflater mInflater;
    private final List<Article> mPages;
    /**
     * Detached page views waiting for reuse; destroyItem adds them and instantiateItem takes them
     * out in order.
     */
    private final List<View> mRecycleList;

    private ImageLoader imageLoader;

    private class ViewHolder {
        ImageView ivImage;
        TextView tvTitle;
        TextView tvText;
    }

    public ArticlePagerAdapter(Context context, List<Article> pages) {
        super();
        mInflater = LayoutInflater.from(context);
        mPages = pages;
        mRecycleList = new ArrayList<View>();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = null;
        ViewHolder holder = null;
        // A recycled view still has the holder set in its tag when it was first inflated, so only
        // a fresh view needs the lookups below.
        if (!mRecycleList.isEmpty()) {
            convertView = mRecycleList.remove(0);
            Log.d(TAG, "recycle : recyclesize after = " + mRecycleList.size());
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.tutorial_page, container, false);
            Log.d(TAG, " new IV ");

            holder.ivImage = (ImageView) convertView.findViewById(R.id.tuto_image);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tuto_title);
            holder.tvText = (TextView) convertView.findViewById(R.id.tuto_text);
            // Lets a long body scroll inside its own TextView.
            holder.tvText.setMovementMethod(new ScrollingMovementMethod());

            convertView.setTag(holder);
        }

        // Every view is rebound, recycled or not, so a reused page shows this position's article
        // and not the one it last held.
        final Article article = mPages.get(position);
        imageLoader.displayImage(article.getPictureURL(), holder.ivImage);
        holder.tvTitle.setText(article.getTitle());
        holder.tvText.setText(article.getBody());

        container.addView(convertView);
        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        View view = (View) object;

        container.removeView(view);

        // The detached view joins the back of the queue; instantiateItem takes from the front.
        mRecycleList.add(view);
        Log.d(TAG, "destroyItem : recyclesize = " + mRecycleList.size());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so an identity
        // comparison is enough.
        return view == object;
    }
}
