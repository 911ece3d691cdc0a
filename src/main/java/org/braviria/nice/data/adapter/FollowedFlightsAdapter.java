/*
 * Reuses FlightsAdapter's binding for followed flights. Its own row layout adds a direction icon,
 * a loading view and a delete button, and the base text color is white. When a flight has no time
 * yet and its date is after DateUtils.getDate(1), binding starts an asynchronous details fetch
 * through the shared FlightDAO, and the list is redrawn when the fetch completes.
 */
package org.braviria.nice.data.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Flight;
import org.braviria.nice.data.dao.FlightDAO;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.DateUtils;

/**
 * List adapter for followed flights
 */
public class FollowedFlightsAdapter extends FlightsAdapter {

    private View.OnClickListener _deleteClickListener;

    /**
     * Extends the parent holder so the parent's fillFlightView can bind the shared fields. The
     * cast back in fillFlightView holds because instantiateItemView here always builds this type.
     */
    protected class ViewHolder extends FlightsAdapter.ViewHolder {
        ImageView ivWay;

        View loadingView;

        protected ViewHolder() {
            super();
        }
    }

    public FollowedFlightsAdapter(Context context, List<Flight> flights,
            View.OnClickListener deleteClickListener) {
        super(context, flights);
        // Set after super so it replaces the grey base color that the parent constructor loads.
        _baseTextColor = Color.WHITE;
        _deleteClickListener = deleteClickListener;
    }

    @Override
    protected void fillFlightView(Flight flight, FlightsAdapter.ViewHolder holder) {
        // A fetch is started for a flight with an empty time and a date past DateUtils.getDate(1);
        // the row is still bound at once with its current data.
        if (flight.getHP().isEmpty()
                && (DateUtils.getDateFromString(flight.getDatevolIso(), null).after(DateUtils
                        .getDate(1)))) {
            fetchFlightDetails(flight, (ViewHolder) holder);
        }
        super.fillFlightView(flight, holder);
        final ViewHolder fvh = (ViewHolder) holder;
        fvh.ivWay
                .setImageResource(flight.getSens() == Flight.Way.ARRIVAL
                        ? R.drawable.ic_plane_arr_big : R.drawable.ic_plane_dep_big);
    }

    @Override
    protected View instantiateItemView(ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View convertView = _inflater.inflate(R.layout.followed_flights_list_item, parent, false);
        // ivCompany is never assigned for this layout, so the parent skips its logo block.
        holder.ivWay = (ImageView) convertView.findViewById(R.id.flight_way);
        holder.vIndicator = (AppCompatImageView) convertView.findViewById(R.id.flight_indicator);
        holder.tvTime = (TextView) convertView.findViewById(R.id.flight_time);
        holder.tvCity = (TextView) convertView.findViewById(R.id.flight_city);
        holder.tvId = (TextView) convertView.findViewById(R.id.flight_id);
        holder.tvStatus = (TextView) convertView.findViewById(R.id.flight_status);
        holder.tvTerm = (TextView) convertView.findViewById(R.id.flight_terminal);
        holder.loadingView = convertView.findViewById(R.id.loading);
        // Every row's delete view gets the single listener given to the constructor.
        convertView.findViewById(R.id.delete_view).setOnClickListener(_deleteClickListener);
        convertView.setTag(holder);
        return convertView;
    }

    private void fetchFlightDetails(Flight flight, final ViewHolder holder) {
        final FlightDAO dao = DataManagerSingleton.getInstance().getFlightDAO();
        if (dao != null) {
            // The time stays hidden behind the loading view until the fetch calls back.
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.tvTime.setVisibility(View.GONE);
            dao.fetchFlightDetailsAsync(
                    new WSCallTaskListener() {
                        @Override
                        public void onWSCallCompleted(Object result, String message) {
                            holder.loadingView.setVisibility(View.GONE);
                            holder.tvTime.setVisibility(View.VISIBLE);
                            // The result is not read here; redrawing all rows rebinds each flight
                            // from its current data.
                            notifyDataSetChanged();
                        }
                    }, holder.tvCity.getResources().getString(R.string.language), flight);
        }
    }
}
