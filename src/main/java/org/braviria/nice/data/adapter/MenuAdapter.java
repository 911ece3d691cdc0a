/*
 * Shows a fixed-order menu in a RecyclerView: each label string in the list becomes an
 * ANCAItemView row whose icon is picked by its position, not by the label. One click listener is
 * attached to every row. A single selected index is compared with each position while binding, so
 * that exactly one row is marked as selected. Changing the index through setSelectedIndex rebinds
 * every row, which moves the highlight.
 */
package org.braviria.nice.data.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.view.ANCAItemView;
import org.braviria.nice.view.TintableImageView;

/**
 * Adapter used to display the ANCA items in the menu recycler view.
 * It uses {@link ANCAItemView} as the view for each list item.
 * */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    private static final String TAG = MenuAdapter.class.getSimpleName();

    private final View.OnClickListener _onClickListener;

    private List<String> _list;
    /**
     * Compared with each bound position; a value outside 0 to getItemCount() - 1 leaves no row
     * selected.
     */
    private int _selectedIndex;

    private Context _context;
    private ColorStateList _defaultTint;

    public MenuAdapter(Context context, List<String> list, int selectedItem, View.OnClickListener listener)
    {
        _onClickListener = listener;
        _list = list;
        _selectedIndex = selectedItem;
        _context = context;

        // Resolved once and reused for every row except position 5, which gets its own gold tint
        // while binding.
        _defaultTint = context.getResources().getColorStateList(R.color.sel_anca_recycle_view_item_img);
    }

    /**
     * Custom ViewHolder holding a TintableImageView named ivImage.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ANCAItemView itemView;
        public TintableImageView ivImage;

        public ViewHolder(ANCAItemView anca) {
            super(anca);
            itemView = anca;
            // The item view is expected to hold a TintableImageView under this id; the icon tint
            // set in onBindViewHolder is applied to it.
            ivImage = (TintableImageView)anca.findViewById(R.id.recycle_view_item_icon);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        ANCAItemView view = new ANCAItemView(parent.getContext());
        view.setClickable(true);
        // The same listener serves every row, so it has to work out the clicked row from the view
        // it receives.
        view.setOnClickListener(_onClickListener);

        return new ViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
        return _list.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        Resources res = _context.getResources();
        Drawable itemIcon = null;
        // Icons follow a fixed position order, from flights at 0 to options at 10, so the label
        // list must be in that same order. Any position above 10 keeps itemIcon null, and that
        // null is passed to fillView.
        switch (position) {
            case 0:
                itemIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_flights_64, null);
                break;
            case 1:
                itemIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_location_64, null);
                break;
            case 2:
                itemIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_parkings_64, null);
                break;
            case 3:
                itemIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_shops_64, null);
                break;
            case 4:
                itemIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_deals_64, null);
                break;

            case 5:
                itemIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_airport_64, null);
                break;
            case 6:
                itemIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_news_64, null);
                break;
            case 7:
                itemIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_contact_64, null);
                break;
            case 8:
                itemIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_info_64, null);
                break;
            case 9:
                itemIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_booking_64, null);
                break;
            case 10:
                itemIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_options_64, null);
                break;
        }

        // Modifies selection state of itemView.
        holder.itemView.setSelected( position == _selectedIndex );

        // Manage tint of the icon.
        if( position == 5 )
        {
            // An empty state set matches every state, so the gold colour stays the same whether
            // the row is selected, pressed or neither.
            ColorStateList tint = new ColorStateList(
                    new int[][] {new int[] {}},
                    new int[] { res.getColor(R.color.anca_gold) });
            holder.ivImage.setColorFilter(tint);
        }
        else {
            // Rows are recycled, so the default tint must be set again here; otherwise a holder
            // that last showed position 5 would keep the gold tint.
            holder.ivImage.setColorFilter(_defaultTint);
        }

        holder.itemView.fillView(itemIcon, _list.get(position));
    }

    public int getSelectedIndex()
    {
        return _selectedIndex;
    }

    public void setSelectedIndex(int index)
    {
        _selectedIndex = index;
        // A full rebind redraws both the previously selected row and the new one; the index is not
        // range checked.
        notifyDataSetChanged();
    }
}
