/*
 * Feeds a list of News items to a list widget, with one inflated news_list_item row per item.
 * getView reuses a recycled row when it is given one; otherwise instantiateView builds the row and
 * stores a ViewHolder as its tag. fillView then writes the title, overview, formatted date and
 * picture into the holder's views. Pictures are loaded asynchronously by the shared ImageLoader,
 * and items without picture URLs show a bundled default image instead.
 */
package org.braviria.nice.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.News;
import org.braviria.nice.util.DateUtils;
import org.braviria.nice.util.ImageUtils;

public class NewsAdapter extends BaseAdapter implements ListAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = NewsAdapter.class.getSimpleName();

    /**
     * Held weakly and read back only in fillView, to fetch the default news drawable.
     */
    private WeakReference<Context> context;
    private List<News> newsList;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public NewsAdapter(Context context, List<News> newsList) {
        inflater = LayoutInflater.from(context);
        this.context = new WeakReference<Context>(context);
        this.newsList = newsList;

        imageLoader = ImageLoader.getInstance();
    }

    private class ViewHolder {
        View imageLoadingView;
        ImageView ivImage;
        TextView tvTitle;
        TextView tvOverview;
        TextView tvDate;
    }

    @Override
    public int getCount() {
        return newsList.size();
    }

    @Override
    public Object getItem(int position) {
        return newsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row gets its ViewHolder tag here; a recycled row already carries the tag that
            // fillView reads.
            convertView = instantiateView(parent);
        }
        fillView(newsList.get(position), (ViewHolder) convertView.getTag());
        return convertView;
    }


    protected View instantiateView(ViewGroup parent) {
        ViewHolder holder = new ViewHolder();// Creates the viewholder that
        // will manage the list items

        // Finds the views pointer in the final template
        View convertView = inflater.inflate(R.layout.news_list_item, parent,
                false);
        holder.ivImage = (ImageView) convertView.findViewById(R.id.news_image);
        holder.tvTitle = (TextView) convertView.findViewById(R.id.news_title);
        holder.tvDate = (TextView) convertView.findViewById(R.id.news_date);
        holder.tvOverview = (TextView) convertView
                .findViewById(R.id.news_overview);
        holder.imageLoadingView = convertView.findViewById(R.id.loading_anim);

        // The holder travels with the row as its tag, so later rebinds skip the findViewById
        // lookups.
        convertView.setTag(holder);
        return convertView;
    }

    protected void fillView(News news, ViewHolder holder) {

        // Rows are recycled, so the previous item's picture, pending load and loading view are
        // cleared before the new load starts.
        holder.ivImage.setImageBitmap(null); // Clears the image holder (if there
        // was an image previously)
        imageLoader.cancelDisplayTask(holder.ivImage);
        // Hidden before any new load, so a row that ends up with the default image never keeps a
        // loading indicator from its previous item.
        holder.imageLoadingView.setVisibility(View.GONE);
        // Only the first URL is displayed; a null or empty URL list falls through to the default
        // drawable.
        if (news.getPicturesURLs() != null && news.getPicturesURLs().size() > 0) {
            // Choose the image at index 0.
            imageLoader.displayImage(news.getPicturesURLs().get(0), holder.ivImage,
                    new ImageUtils.PlaceholderImageLoadingListener(holder.imageLoadingView));
        } else {
            holder.ivImage.setImageDrawable(context.get().getResources()
                    .getDrawable(R.drawable.news_default));
        }

        holder.tvTitle.setText(news.getTitle());
        holder.tvOverview.setText(news.getOverview());
        String date = DateUtils.getTimestampString(
                news.getPublishedDateStamp(), 3);
        holder.tvDate.setText(date);
    }

}
