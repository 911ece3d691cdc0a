/*
 * Shows a list of strings in a ListView, putting each string in the single TextView of a
 * string_list_item row. Inflated rows keep a holder in their tag, so recycled views reuse the
 * found TextView. A null list, whether passed to the constructor or to setList, becomes an empty
 * one, so getCount returns 0 instead of failing.
 */
package org.braviria.nice.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;

public class StringsAdapter extends BaseAdapter {
    private static final String TAG = StringsAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private int greyColor;
    private int whiteColor;
    private List<String> list;

    public StringsAdapter(Context context, List<String> listItems) {
        inflater = LayoutInflater.from(context);
        this.list = listItems != null ? listItems : new ArrayList<String>();
        whiteColor = ContextCompat.getColor(context, R.color.white);
        greyColor = ContextCompat.getColor(context, R.color.anca_selection_grey);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position; the strings carry no stable key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        // A null convertView means a fresh row; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            v = inflater.inflate(R.layout.string_list_item, parent, false);

            holder.tvTitle = (TextView) v.findViewById(R.id.title);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Each row shows the string at its position as is.
        holder.tvTitle.setText(list.get(position));

        return v;
    }

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> listItems) {
        if (listItems != null) {
            this.list = listItems;
        } else {
            this.list = new ArrayList<>();
        }
        // Redraws all rows because the whole list may have changed.
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView tvTitle;
    }
}
