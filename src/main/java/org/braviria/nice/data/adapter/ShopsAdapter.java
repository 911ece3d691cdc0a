/*
 * Feeds a ListView of shops and filters it by name. The adapter keeps two lists: fullShopsList is
 * the source that filtering reads, and shopsList is what the rows display. ShopsFilter builds a
 * subset of the full list on a worker thread, and publishResults swaps it in as the displayed
 * list. setShopsList replaces both lists, and getShopsList returns the unfiltered one. Rows reuse
 * views through a tag-stored holder and show the first picture, the name and the location.
 */
package org.braviria.nice.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.Shop;
import org.braviria.nice.util.ImageUtils;

public class ShopsAdapter extends BaseAdapter implements Filterable {
    private static final String TAG = ShopsAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private int greyColor;
    private int whiteColor;
    /**
     * Created on first request and reused after that, so repeated filter calls share one Filter
     * and its queue.
     */
    private ShopsFilter mFilter;
    /**
     * Read by getCount, getItem and getView; it may be a filtered subset of fullShopsList.
     */
    private List<Shop> shopsList;
    private List<Shop> fullShopsList;
    private ImageLoader imageLoader;

    public ShopsAdapter(Context context, List<Shop> shopsList) {
        inflater = LayoutInflater.from(context);
        this.shopsList = shopsList != null ? shopsList : new ArrayList<Shop>();
        // Both fields start as the same list instance until a filter publishes a new one.
        this.fullShopsList = this.shopsList;
        whiteColor = ContextCompat.getColor(context, R.color.white);
        greyColor = ContextCompat.getColor(context, R.color.anca_selection_grey);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return shopsList.size();
    }

    @Override
    public Object getItem(int position) {
        return shopsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when filtering reorders or removes rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        // The first inflation stores a holder in the view's tag, so recycled views skip the
        // findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.shop_list_item, parent, false);

            holder.imageLoadingView = v.findViewById(R.id.loading_anim);
            holder.ivImage = (ImageView) v.findViewById(R.id.shop_image);
            holder.tvName = (TextView) v.findViewById(R.id.shop_name);
            holder.tvLocation = (TextView) v.findViewById(R.id.shop_location);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        Shop shop = shopsList.get(position);

        List<String> picturesURLs = shop.getPicturesURLs();

        // Cleared before the optional load, so a shop without pictures shows an empty image
        // instead of a recycled row's picture.
        holder.ivImage.setImageBitmap(null);
        if (picturesURLs != null && picturesURLs.size() > 0) {
            // Only the first picture URL is shown.
            String imageUrl = shop.getPicturesURLs().get(0);
            imageLoader.displayImage(imageUrl, holder.ivImage, new ImageUtils.PlaceholderImageLoadingListener(holder.imageLoadingView));
        }

        holder.tvName.setText(shop.getName());

        String nearGate = shop.getNearGate();
        // For example, location "Terminal 1" with near gate "A12" gives "Terminal 1 - A12"; a null
        // or empty gate shows the location alone.
        if (nearGate == null || nearGate.isEmpty()) {
            holder.tvLocation.setText(shop.getLocation());
        } else {
            holder.tvLocation.setText(shop.getLocation() + " - " + shop.getNearGate());
        }

        return v;
    }

    public List<Shop> getShopsList() {
        // Returns the full list even while a filter is narrowing what is displayed.
        return fullShopsList;
    }

    public void setShopsList(List<Shop> shopsList) {
        // Setting both lists drops any active filter result until filtering runs again.
        this.fullShopsList = shopsList;
        this.shopsList = shopsList;
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ShopsFilter();
        }
        return mFilter;
    }

    private class ViewHolder {
        View imageLoadingView;
        ImageView ivImage;
        TextView tvName;
        TextView tvLocation;
    }

    private class ShopsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint restores the full list itself, without copying it.
            if (constraint == null || constraint.length() == 0) {
                results.values = ShopsAdapter.this.fullShopsList;
                results.count = ShopsAdapter.this.fullShopsList.size();
            } else {
                List<Shop> filtered = new ArrayList<>();
                // Both sides are uppercased with the default locale, which makes the match a
                // case-insensitive substring test; "duty" matches "Duty Free".
                String constraint_upper = constraint.toString().toUpperCase();
                for (Shop c : ShopsAdapter.this.fullShopsList) {
                    if (c.getName().toUpperCase().contains(constraint_upper)) {
                        filtered.add(c);
                    }
                }

                results.values = filtered;
                results.count = filtered.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, where the displayed list can be swapped before the refresh.
            ShopsAdapter.this.shopsList = (List<Shop>) results.values;
            ShopsAdapter.this.notifyDataSetChanged();
        }
    }
}
