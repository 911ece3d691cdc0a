/*
 * Binds a list of Deal objects to list rows, each showing the deal picture, its title, and its
 * shop's name and location. getView inflates a row only when no convertView is offered, and it
 * keeps the row's child views in a ViewHolder stored as the row's tag. Pictures load through the
 * shared ImageLoader, and the row's loading view is passed to the load listener. setDealsList
 * swaps the data and redraws the list.
 */
package org.braviria.nice.data.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.Deal;
import org.braviria.nice.util.ImageUtils;

public class DealsAdapter extends BaseAdapter implements ListAdapter {

    private static final String TAG = DealsAdapter.class.getSimpleName();

    private List<Deal> dealsList;

    private LayoutInflater inflater;

    private ImageLoader imageLoader;

    private int whiteColor;

    private int greyColor;

    private class ViewHolder {
        ImageView ivImage;
        TextView tvName;
        TextView tvShop;
        TextView tvShopLocation;
        View imageLoadingView;
    }

    public DealsAdapter(Context context, List<Deal> deals) {
        super();
        inflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount, getItem and getView never see null data;
        // setDealsList keeps the same rule.
        dealsList = deals == null ? new ArrayList<Deal>() : deals;
        whiteColor = ContextCompat.getColor(context, R.color.white);
        greyColor = ContextCompat.getColor(context, R.color.anca_selection_grey);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return dealsList.size();
    }

    @Override
    public Object getItem(int position) {
        return dealsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each deal's node id, not its position, so an id names a deal rather
        // than a slot in the list.
        return dealsList.get(position).getNodeID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a brand-new row needs inflating and view lookups; a recycled row brings its holder
        // in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.deal_list_item, parent, false);
            holder.ivImage = (ImageView) convertView.findViewById(R.id.deal_image);
            holder.tvName = (TextView) convertView.findViewById(R.id.title);
            holder.tvShop = (TextView) convertView.findViewById(R.id.second_text);
            holder.tvShopLocation = (TextView) convertView.findViewById(R.id.third_text);
            holder.imageLoadingView = convertView.findViewById(R.id.loading_anim);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Deal deal = dealsList.get(position);
        Log.d(TAG, "Deal : " + deal);
        // The previous image, its pending load and the loading view are cleared first because the
        // row may be recycled. A deal without a picture then shows a blank image instead of
        // another deal's.
        holder.ivImage.setImageBitmap(null);
        imageLoader.cancelDisplayTask(holder.ivImage);
        holder.imageLoadingView.setVisibility(View.GONE);
        if (deal.getPicture() != null) {
            // Hands the row's loading view to ImageUtils.PlaceholderImageLoadingListener, which
            // receives this load's callbacks.
            imageLoader.displayImage(deal.getPicture(), holder.ivImage,
                    new ImageUtils.PlaceholderImageLoadingListener(holder.imageLoadingView));
        }
        holder.tvName.setText(deal.getTitle());
        // Both shop fields are cleared when the deal has no shop, or a recycled row would keep the
        // previous deal's shop name and location.
        if (deal.getShop() != null) {
            holder.tvShop.setText(deal.getShop().getName());
            holder.tvShopLocation.setText(deal.getShop().getLocation());
        } else {
            holder.tvShop.setText(null);
            holder.tvShopLocation.setText(null);
        }
        return convertView;
    }

    // ********* user methods ********* //

    public List<Deal> getDealsList() {
        return dealsList;
    }

    /**
     * A null list is replaced by an empty one, as in the constructor, and the list is redrawn in
     * either case.
     */
    public void setDealsList(List<Deal> dealsList) {
        if (dealsList != null) {
            this.dealsList = dealsList;
        } else {
            this.dealsList = new ArrayList<Deal>();
        }
        notifyDataSetChanged();
    }
}
