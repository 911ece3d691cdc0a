package org.braviria.nice.data.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.view.ANCAItemView;

/**
 * Simple adapter class used to display generic list items composed of an image
 * and a title, create to be used with RecyclerView
 */
public class ANCAItemAdapter extends RecyclerView.Adapter<ANCAItemAdapter.ViewHolder> {

    private static final String TAG = ANCAItemAdapter.class.getSimpleName();

    /** The list of items displayed in this adapter. */
    private List<ANCAItem> _list;

    /** The loader used to load images in this application */
    private ImageLoader _imageLoader;

    /** Used to hold indexes */
    private int _selectedIndex = -1;

    /** The OnClickListener that will be assigned to every child created */
    private final View.OnClickListener _onClickListener;

    /**
     * Constructor of this Adapter
     * 
     * @param list
     *            The List to display
     * @param clickListener
     *            The OnClickListener to bind to every item created
     */
    public ANCAItemAdapter(List<ANCAItem> list, View.OnClickListener clickListener) {
        super();
        _onClickListener = clickListener;
        // A null list is replaced by an empty one, so getItemCount and onBindViewHolder never see
        // null.
        _list = list == null ? new ArrayList<ANCAItem>() : list;
        _imageLoader = ImageLoader.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ANCAItemView itemView = new ANCAItemView(parent.getContext());
        // Assign the given OnClickListener
        itemView.setClickable(true);
        // Every item view shares the one listener given to the constructor.
        itemView.setOnClickListener(_onClickListener);
        return new ViewHolder(itemView);

    }

    @Override
    public int getItemCount() {
        return _list.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final ANCAItem menuItem = _list.get(i);
        // Selection is set on every bind because holders are reused. Without this, a recycled row
        // would keep its old selected state.
        viewHolder.itemView.setSelected((i == _selectedIndex));
        viewHolder.itemView.fillView(menuItem.getTitle());
        // A recycled row drops the icon text, image and pending load of its earlier item.
        viewHolder.itemView.setIconText(null);
        _imageLoader.cancelDisplayTask(viewHolder.ivImage);
        // A URI takes priority over a resource id or icon text. The fallbacks apply only to
        // BaseANCAItem instances.
        if (menuItem.getIconUri() != null) {
            _imageLoader.displayImage(menuItem.getIconUri(), viewHolder.ivImage);
        } else if (menuItem instanceof BaseANCAItem) {
            final BaseANCAItem item = (BaseANCAItem) menuItem;
            // -1 means "no resource"; it is the field default, and the String constructors leave
            // it unchanged.
            if (item.getIconRes() != -1) {
                // Icon text is cleared before the image is set, so text from a previous binding
                // does not stay on this row.
                viewHolder.itemView.setIconText(null);
                viewHolder.ivImage.setImageResource(item.iconRes);
            } else if (item.getIconText() != null) {
                viewHolder.itemView.setIconText(item.getIconText());
            }
        }
    }

    // //////////////// user methods /////////////////////////////

    /**
     * Getter used to retrieve the index of the currently selected item.
     * 
     * @return The current selected index
     */
    public int getSelectedIndex() {
        return _selectedIndex;
    }

    /**
     * Setter used to change the currently selected index.
     * <p/>
     * This method automatically update the list
     * 
     * @param idx
     *            The new index to select
     */
    public void setSelectedIndex(int idx) {
        // -1 selects no row.
        _selectedIndex = idx;
        // A full refresh rebinds every row, so both the old and the new selected rows update.
        notifyDataSetChanged();
    }

    /**
     * Setter used to change the list displayed by this adapter.
     * 
     * @param list
     *            The list to display <br/>
     *            <strong>May be null</strong>, in this case this method will
     *            just reset the list
     */
    public void setItemList(List<ANCAItem> list) {
        // The list is kept as given, not copied. Later changes to it appear only after another
        // notify call.
        _list = list == null ? new ArrayList<ANCAItem>() : list;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ANCAItemView itemView;
        public ImageView ivImage;

        public ViewHolder(ANCAItemView itemView) {
            super(itemView);
            this.itemView = itemView;
            // The view built by ANCAItemView must contain recycle_view_item_icon; otherwise
            // ivImage is null.
            ivImage = (ImageView) itemView.findViewById(R.id.recycle_view_item_icon);
        }
    }

    /**
     * This interface should be implemented by object that are to be displayed
     * by the menu.
     */
    public static interface ANCAItem {
        public String getIconUri();

        public String getTitle();
    }

    /**
     * Each constructor sets only one icon source: a resource id, a URI or icon text.
     */
    public static class BaseANCAItem implements ANCAItem {
        private String title;
        private String iconUri;
        private String iconText;
        private int iconRes = -1;

        public BaseANCAItem(String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }

        public BaseANCAItem(String title, String iconDescriptor) {
            this(title, iconDescriptor, false);
        }

        /**
         * isIconText decides whether the descriptor is stored as icon text or as an image URI.
         */
        public BaseANCAItem(String title, String iconDescriptor, boolean isIconText) {
            this.title = title;
            if (isIconText) {
                this.iconText = iconDescriptor;
            } else {
                this.iconUri = iconDescriptor;
            }
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getIconUri() {
            return iconUri;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getIconText() {
            return iconText;
        }
    }
}
