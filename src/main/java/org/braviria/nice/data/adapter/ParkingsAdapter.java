/*
 * Adapts a list of Parking objects to rows of a list widget, each row an inflated
 * vacancies_list_item whose ParkingInfoView is filled from one parking. The list is never null,
 * because the constructor and setList both replace a null argument with an empty list. getCount
 * and getItem can therefore use it directly. setList replaces the data and notifies the widget to
 * redraw.
 */
package org.braviria.nice.data.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.Parking;
import org.braviria.nice.view.ParkingInfoView;

public class ParkingsAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = ParkingsAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private List<Parking> list;
    private int redColor;
    private int orangeColor;
    private int greenColor;
    private Context mContext;

    private ImageLoader imageLoader;

    public ParkingsAdapter(Context ctx, List<Parking> list) {
        inflater = LayoutInflater.from(ctx);
        // A null list becomes an empty list, so getCount returns 0 instead of failing.
        this.list = list != null ? list : new ArrayList<Parking>();

        mContext = ctx;
        redColor = ContextCompat.getColor(ctx, R.color.anca_red);
        greenColor= ContextCompat.getColor(ctx, R.color.anca_green);
        orangeColor= ContextCompat.getColor(ctx, R.color.anca_orange);

        imageLoader = ImageLoader.getInstance();
    }

    private class ViewHolder {
        ParkingInfoView infoView;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;

        // With no recycled row, one is inflated and its ParkingInfoView is cached in a ViewHolder
        // tag; otherwise the tag from the earlier inflation is reused.
        if (convertView == null) {
            holder = new ViewHolder();

            v = inflater.inflate(R.layout.vacancies_list_item, parent, false);
            holder.infoView = (ParkingInfoView)v.findViewById(R.id.parking_info);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }

        Parking parking = list.get(position);
        // All per-parking display is delegated to ParkingInfoView.
        holder.infoView.fillWithParking(parking);

        return v;
    }

    public List<Parking> getList() {
        return list;
    }

    /**
     * The given list is kept by reference, not copied, so later changes to it show up after the
     * next notifyDataSetChanged.
     */
    public void setList(List<Parking> list) {
        if(list != null) {
            this.list = list;
        } else {
            this.list = new ArrayList<Parking>();
        }
        notifyDataSetChanged();
    }
}
