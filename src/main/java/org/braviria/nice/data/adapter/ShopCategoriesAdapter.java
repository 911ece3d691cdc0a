/*
 * Shows shop categories in a RecyclerView, one ANCAItemView row per category with an
 * asynchronously loaded icon, the category name and its shop count. The caller supplies one click
 * listener that every row shares, and can mark one position as selected. Changing the list or the
 * selection redraws every row. A null list is replaced by an empty one, so the count and lookups
 * never see null.
 */
package org.braviria.nice.data.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.ShopCategory;
import org.braviria.nice.util.ImageUtils;
import org.braviria.nice.view.ANCAItemView;

public class ShopCategoriesAdapter extends RecyclerView.Adapter<ShopCategoriesAdapter.ViewHolder> {
    private static final String TAG = ShopCategoriesAdapter.class.getSimpleName();
    private final View.OnClickListener _onClickListener;
    /**
     * -1 means no row is highlighted, because no bound position ever equals it.
     */
    private int _selectedIndex = -1;
    private List<ShopCategory> categoriesList;
    private ImageLoader imageLoader;

    public ShopCategoriesAdapter(List<ShopCategory> shopCategoriesList, View.OnClickListener onClickListener) {
        this._onClickListener = onClickListener;
        this.categoriesList = shopCategoriesList != null ? shopCategoriesList : new ArrayList<ShopCategory>();
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getItemCount() {
        return categoriesList.size();
    }

    @Override
    public ShopCategoriesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        ANCAItemView v = new ANCAItemView(parent.getContext());
        v.setClickable(true);
        // Every row gets the same listener, which receives the clicked row view and not its
        // position, so the caller must work out which category was tapped.
        v.setOnClickListener(this._onClickListener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ShopCategoriesAdapter.ViewHolder holder, int position) {
        ShopCategory category = categoriesList.get(position);
        // Set on every bind so a recycled holder loses an old highlight; with _selectedIndex 2,
        // only the row bound at position 2 is selected.
        holder.itemView.setSelected(position == _selectedIndex);
        // Clears the previous bitmap so a recycled row does not show another category's icon while
        // the new one loads.
        holder.ivImage.setImageBitmap(null);
        imageLoader.displayImage(category.getIconURL(), holder.ivImage, new ImageUtils.PlaceholderImageLoadingListener(holder.loadingView));
        holder.itemView.fillView(category.getName(), String.valueOf(category.getShopsCount()));
    }

    public List<ShopCategory> getCategoriesList() {
        return categoriesList;
    }

    public void setCategoriesList(List<ShopCategory> categoriesList) {
        this.categoriesList = categoriesList != null ? categoriesList : new ArrayList<ShopCategory>();
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return _selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this._selectedIndex = selectedIndex;
        // A full refresh is needed because both the old and the new selected rows must be rebound.
        notifyDataSetChanged();
    }

    public ShopCategory getItemAtPosition(int position) {
        return categoriesList.get(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ANCAItemView itemView;
        public ImageView ivImage;
        public View loadingView;

        public ViewHolder(ANCAItemView itemView) {
            super(itemView);
            this.itemView = itemView;
            ivImage = (ImageView) itemView.findViewById(R.id.recycle_view_item_icon);
            // The loading view is inflated without attaching, then added to the icon's own parent
            // with the icon's layout params, so it takes the icon's slot; each bind hands it to
            // the image loading listener.
            loadingView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.loading_layout, (ViewGroup) ivImage.getParent(), false);
            loadingView.setLayoutParams(ivImage.getLayoutParams());
            ((ViewGroup) ivImage.getParent()).addView(loadingView);
            itemView.displayIndicator(true);
        }
    }
}
