package org.braviria.nice.data.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.fragment.PassengerProcessFragment;
import org.braviria.nice.util.SizeUtils;
import org.braviria.nice.view.TintableImageView;

/**
 * Shows each passenger message as a clickable icon, one per message, in list order.
 */
public class PassengerProcessAdapter extends RecyclerView.Adapter<PassengerProcessAdapter.ViewHolder> {

    private static final String TAG = PassengerProcessAdapter.class.getSimpleName();

    private final View.OnClickListener mOnClickListener;

    private List<PassengerProcessFragment.PassengerMessage> mMessages;
    /**
     * Starts at 0, so the first item is shown selected until setSelectedIndex is called.
     */
    private int _selectedIndex;

    private OnSelectedIndexChangedListener mSelectedIndexListener;

    /**
     * Sets list and click listener.
     * @param messages List of the messages to be displayed in this Adapter.
     * @param clickListener Click Listener that will handle the clicks on this Adapter's
     *                      items holders.
     * @param selectedIndexListener[NULLABLE] Listener that will trigger on selected index changed.
     */
    public PassengerProcessAdapter(List<PassengerProcessFragment.PassengerMessage> messages, View.OnClickListener clickListener,
                                   OnSelectedIndexChangedListener selectedIndexListener)
    {
        mOnClickListener = clickListener;
        mSelectedIndexListener = selectedIndexListener;
        // A null list becomes an empty list, so getItemCount never dereferences null.
        mMessages = messages != null ? messages : new ArrayList<PassengerProcessFragment.PassengerMessage>();
    }

    /**
     * Custom ViewHolder holding a TintableImageView named itemView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TintableImageView itemView;

        public ViewHolder(TintableImageView holder) {
            super(holder);
            itemView = holder;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TintableImageView view = new TintableImageView(parent.getContext());
        // 56 dp converted to pixels keeps the icon the same physical size on every screen density.
        int size = SizeUtils.dpToPx(56);
        view.setLayoutParams(new LinearLayout.LayoutParams(size,size));
        view.setBackgroundResource(R.drawable.sel_pp_item_background);
        // The tint is a state list applied once at creation, so the selected state set in
        // onBindViewHolder alone changes the icon color.
        view.setColorFilter(parent.getResources().getColorStateList(R.color.pp_item_img, null));
        view.setClickable(true);
        view.setOnClickListener(mOnClickListener);

        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        PassengerProcessFragment.PassengerMessage msg = mMessages.get(position);
        int iconId = msg.getIconResource();

        // Modifies selection state of itemView.
        holder.itemView.setSelected( position == _selectedIndex );
        // Set on every bind because a recycled holder still shows the icon of its previous
        // message.
        holder.itemView.setImageResource(iconId);
    }

    /** returns index of selected item of the adapter. */
    public int getSelectedIndex()
    {
        return _selectedIndex;
    }

    /** Modifies the index of selected item of the adapter. */
    public void setSelectedIndex(int index)
    {
        _selectedIndex = index;
        // Rows are rebound before the listener runs, and the listener gets the new index even when
        // it equals the old one.
        notifyDataSetChanged();

        if(mSelectedIndexListener != null)
            mSelectedIndexListener.onSelectedIndexChanged(_selectedIndex);
    }

    public void setMessages(List<PassengerProcessFragment.PassengerMessage> messages)
    {
        // The selected index is kept unchanged. A null list becomes an empty list, as in the
        // constructor.
        mMessages = messages != null ? messages : new ArrayList<PassengerProcessFragment.PassengerMessage>();
        notifyDataSetChanged();
    }

    /**
     * Interface to implement for receiving notifications when the current selected message
     * changes.
     */
    public interface OnSelectedIndexChangedListener {
        void onSelectedIndexChanged(int i);
    }
}
