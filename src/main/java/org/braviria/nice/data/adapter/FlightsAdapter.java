/*
 * Shows flights in a list, one row per flight with its time, the other airport, flight id, status,
 * terminal, a colored indicator and an airline logo, and lets a text filter narrow the list. Two
 * lists are kept: _allFlights holds everything given to the constructor or to setFlightList, while
 * _filteredFlights is what the rows show. FlightsFilter computes a subset off the UI thread, and
 * publishResults swaps it in. getView delegates to instantiateItemView and fillFlightView, both
 * protected, so a subclass can supply another layout and extend the binding.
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

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.braviria.nice.R;
import org.braviria.nice.data.Flight;
import org.braviria.nice.util.ImageUtils;

/**
 * List adapter for flights
 */
public class FlightsAdapter extends BaseAdapter implements Filterable {

    private final static String TAG = FlightsAdapter.class.getSimpleName();

    /**
     * Inflater used to create the views
     */
    protected LayoutInflater _inflater;

    /**
     * A custom filter used to offer filtering to the adapter
     */
    protected FlightsFilter _filter;

    /**
     * The default color for the text displayed here
     */
    protected int _baseTextColor;
    private int _redColor;
    private int _orangeColor;
    private int _greenColor;
    private int _lightGreyColor;

    /**
     * The displayed flight list
     */
    protected List<Flight> _allFlights;

    /**
     * The filtered flight list
     */
    protected List<Flight> _filteredFlights;

    /**
     * The ImageLoader used to load network images for this adapter.
     */
    private ImageLoader _imageLoader;

    /**
     * The default path where the company logos reside
     */
    private String _filesDir;

    protected class ViewHolder {
        ImageView ivCompany;
        AppCompatImageView vIndicator;
        TextView tvTime;
        TextView tvCity;
        TextView tvId;
        TextView tvStatus;
        TextView tvTerm;
        View imageLoadingView;
    }

    public FlightsAdapter(Context context, List<Flight> flights) {
        super();
        _inflater = LayoutInflater.from(context);
        _allFlights = flights;
        _filteredFlights = flights;
        _filesDir = "file://" + context.getFilesDir().getPath() + "/";
        _redColor = ContextCompat.getColor(context, R.color.anca_red);
        _orangeColor = ContextCompat.getColor(context, R.color.anca_orange);
        _greenColor = ContextCompat.getColor(context, R.color.anca_green);
        _lightGreyColor = ContextCompat.getColor(context, R.color.anca_light_grey);
        _baseTextColor = ContextCompat.getColor(context, R.color.anca_grey);
        _imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        // The list passed in may be null, and a null list counts as empty.
        return _filteredFlights != null ? _filteredFlights.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return _filteredFlights.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so they change whenever filtering drops rows.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        final Flight flight = (Flight) getItem(i);
        // Only new rows are inflated; instantiateItemView stores the holder in the tag that the
        // next line reads back.
        if (convertView == null) {
            convertView = instantiateItemView(parent);
        }
        fillFlightView(flight, (ViewHolder) convertView.getTag());
        return convertView;
    }

    protected void fillFlightView(Flight flight, ViewHolder holder) {
        // Shows the time with 'h' in place of ':', so "14:30" is displayed as "14h30".
        holder.tvTime.setText(flight.getHP().replace(':', 'h'));
        // An arrival shows its origin airport and any other way shows its destination.
        holder.tvCity
                .setText(flight.getSens() == Flight.Way.ARRIVAL ? flight.getAirportFrom() : flight
                        .getAirportTo());
        // Terminal 2 shows as "T2"; with no terminal the text is cleared, so a recycled row drops
        // the old value.
        holder.tvTerm.setText(flight.getTerminal() != null ? "T" + flight.getTerminal() : null);
        final String displayedStatus = flight.getStatus().toUpperCase(Locale.getDefault());
        holder.tvStatus.setText(displayedStatus);
        holder.tvId.setText(flight.getIDVol());
        // Defaults are the base text color with a green indicator and status; codeEVE may override
        // them below.
        int textColor = _baseTextColor;
        int indicatorColor = _greenColor;
        int statusColor = _greenColor;
        final String codeEVE = flight.getCodeEVE();
        // Codes are compared ignoring case. "ar" or "de" grey out the text and indicator but leave
        // the status green. "an" turns the status and indicator red, and "re", "dr" or "ni" turn
        // them orange. Any other code, or null, keeps the defaults.
        if (codeEVE != null) {
            if (codeEVE.equalsIgnoreCase("ar") || codeEVE.equalsIgnoreCase("de")) {
                textColor = _lightGreyColor;
                indicatorColor = _lightGreyColor;
            } else {
                if (codeEVE.equalsIgnoreCase("an")) {
                    statusColor = _redColor;
                    indicatorColor = _redColor;
                } else if (codeEVE.equalsIgnoreCase("re") || codeEVE.equalsIgnoreCase("dr")
                        || codeEVE.equalsIgnoreCase("ni")) {
                    statusColor = _orangeColor;
                    indicatorColor = _orangeColor;
                }
            }
        }
        // Every color is set on each bind, default or not, so a recycled row never keeps an
        // earlier flight's colors.
        holder.vIndicator.setColorFilter(indicatorColor);
        holder.tvStatus.setTextColor(statusColor);
        holder.tvTime.setTextColor(textColor);
        holder.tvId.setTextColor(textColor);
        holder.tvTerm.setTextColor(textColor);
        holder.tvCity.setTextColor(textColor);
        // A layout whose holder leaves ivCompany null skips the logo entirely. Otherwise the old
        // bitmap, its pending load and the loading view are cleared first, so a recycled row shows
        // no stale logo.
        if (holder.ivCompany != null) {
            holder.ivCompany.setImageBitmap(null);
            _imageLoader.cancelDisplayTask(holder.ivCompany);
            holder.imageLoadingView.setVisibility(View.GONE);
            if (flight.getLogo() != null) {
                _imageLoader.displayImage(_filesDir + flight.getLogo(), holder.ivCompany,
                        new ImageUtils.PlaceholderImageLoadingListener(holder.imageLoadingView));
            }
        }
    }

    protected View instantiateItemView(ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View convertView = _inflater.inflate(R.layout.flight_list_item, parent, false);
        holder.ivCompany = (ImageView) convertView.findViewById(R.id.flight_company);
        holder.imageLoadingView = convertView.findViewById(R.id.loading_anim);
        holder.vIndicator = (AppCompatImageView) convertView.findViewById(R.id.flight_indicator);
        holder.tvTime = (TextView) convertView.findViewById(R.id.flight_time);
        holder.tvCity = (TextView) convertView.findViewById(R.id.flight_city);
        holder.tvId = (TextView) convertView.findViewById(R.id.flight_id);
        holder.tvStatus = (TextView) convertView.findViewById(R.id.flight_status);
        holder.tvTerm = (TextView) convertView.findViewById(R.id.flight_terminal);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Used to obtains the filter this adapter binds to.
     */
    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards, so every caller filters through the same
        // FlightsFilter.
        if (_filter == null) {
            _filter = new FlightsFilter();
        }

        return _filter;
    }

    // /////////// user methods ///////////

    public void setFlightList(List<Flight> flights) {
        // Both lists point at the new data, so any active filter is dropped until the filter runs
        // again.
        _allFlights = flights;
        _filteredFlights = flights;
        notifyDataSetChanged();
    }

    public final int getTotalFlightsCount() {
        return _allFlights.size();
    }

    protected class FlightsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Runs on the Filter's worker thread, not the UI thread.
            FilterResults filterResults = new FilterResults();
            // If there's nothing to filter on, return the original data for
            // your list
            if (charSequence == null || charSequence.length() == 0) {
                filterResults.values = _allFlights;
                filterResults.count = _allFlights.size();
            }
            else {
                final List<Flight> flights = filterFlightResult(_allFlights, charSequence);
                filterResults.values = flights;
                filterResults.count = flights.size();
            }

            return filterResults;
        }

        // Invoked in a UI thread to publish the filtering results in the user
        // interface.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            // Replacing _filteredFlights before notifying makes getCount and getView read the new
            // subset.
            _filteredFlights = (List<Flight>) filterResults.values;
            notifyDataSetChanged();
        }

        /**
         * Filters the given list of flights using the given constraint
         * 
         * @param flights
         *            The original flights list to filter
         * @param constraint
         *            The filter constraint
         * @return the filtered flight list
         */
        protected List<Flight> filterFlightResult(List<Flight> flights, CharSequence constraint) {
            // Matching ignores case because the constraint and each field are upper-cased before
            // the contains checks.
            final String stringConstraint = constraint.toString().toUpperCase();
            final List<Flight> results = new ArrayList<>();
            for (Flight flight : _allFlights) {
                String adresse = flight.getSens() == Flight.Way.ARRIVAL ? flight.getAirportFrom() : flight
                        .getAirportTo();

                // Keeps a flight if its id, the airport its row shows or its airline contains the
                // constraint, or if the constraint contains "T" plus its terminal; "t2" becomes
                // "T2" and keeps terminal 2 flights.
                if (flight.getIDVol().toUpperCase().contains(stringConstraint)
                        || adresse.toUpperCase().contains(stringConstraint)
                        || flight.getAirline().toUpperCase().contains(stringConstraint)
                        || stringConstraint.contains("T" + flight.getTerminal())) {
                    results.add(flight);
                }
            }
            return results;
        }

    }
}
