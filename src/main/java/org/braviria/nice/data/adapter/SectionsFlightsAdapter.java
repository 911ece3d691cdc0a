package org.braviria.nice.data.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.braviria.nice.R;
import org.braviria.nice.data.Flight;

/**
 * Custom adapter to display flights in views, grouped by categories.
 */
public class SectionsFlightsAdapter extends FlightsAdapter {

    private static final String TAG = SectionsFlightsAdapter.class.getSimpleName();

    /** List of the section names, in the order of the flight map. */
    private List<String> _sectionsName;

    /** Sizes of each section, initialized with the flight map given in the constructor:
     * assumes that the flights are in the same order than the size int array content */
    private int[] _initialSectionsSize;
    /** Sizes of each section after the last filtering. */
    private int[] _filteredSectionsSize;

    /**
     * Instantiates adapter using a Map<String, Collection<Flight>> for the sections and their
     * respective elements. Collection<Flight> may be Set or List. The String key is the name of
     * the section. The collection value is the collection
     * of flights in the given category, expressed by the key.
     *
     * @param context Context calling the Adapter
     * @param flightMap Flights to be displayed in sections of its objects key.
     */
    public SectionsFlightsAdapter(Context context, Map<String, Collection<Flight>> flightMap) {
        super(context, null);

        if( flightMap != null )
            setFlightMap(flightMap);
    }

    /* Overridden getCount() to return count of flights in list of all sections +
    1 per section header. */
    @Override
    public int getCount() {
        // Count of flight rows only; header rows are added below.
        int flightsSize = super.getCount();
        if( flightsSize == 0 ) return 0;

        // If there is only one section (presumably the empty one) then return count of list.
        if( _filteredSectionsSize.length == 1 ) return flightsSize;

        // With more than one section, one header row per section is added on top of the flight
        // rows, including headers for empty sections after the first.
        int actualCount = flightsSize + _filteredSectionsSize.length;

        // If the first section is empty then the first two sections have no header.
        if( _filteredSectionsSize[0] == 0 )
            actualCount -= 2;

        // Example: sizes {0, 3, 2} give 5 + 3 - 2 = 6 rows. Section 1's three flights sit at 0..2
        // with no header, section 2's header is at 3, and its flights are at 4..5.
        return actualCount;
    }

    /** Overridden getItem() to manage sections behaviour & display of their name. */
    @Override
    public Object getItem(int position) {
        // A single section has no header, so positions map straight to flights.
        if( _filteredSectionsSize.length == 1 ) return super.getItem(position);

        // Each section is its header at limit, then its flights. A flight's index drops the i+1
        // headers before it. Example: sizes {2, 1} give header 0, items 0..1 at rows 1..2, header
        // at 3, item 2 at row 4.
        if( _filteredSectionsSize[0] > 0 )
        {
            int limit = 0;
            for( int i = 0; i < _filteredSectionsSize.length; ++i )
            {
                if( position == limit )
                {
                    return _sectionsName.get(i);
                }
                else if( position < limit + 1 + _filteredSectionsSize[i] )
                {
                    int subPosition = position - (i+1);
                    return super.getItem(subPosition);
                }
                limit += 1 + _filteredSectionsSize[i];
            }
        }
        else
        {
            // First section empty: sections 0 and 1 have no header, so their flights keep their
            // position. From section 2 on, i-1 headers come before, hence position - (i-1).
            int limit = 0;
            for( int i = 0; i < _filteredSectionsSize.length; ++i )
            {
                if( i > 1 )
                {
                    if (position == limit) {
                        return _sectionsName.get(i);
                    }
                    else if( position < limit + 1 + _filteredSectionsSize[i] )
                    {
                        int subPosition = position - (i-1);
                        return super.getItem(subPosition);
                    }
                    limit += 1;
                }
                else if (position < limit + _filteredSectionsSize[i]) {
                    return super.getItem(position);
                }
                limit += _filteredSectionsSize[i];
            }
        }

        // Positions past the last row reach here.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Object obj = getItem(position);

        // The tag type decides reuse, so a recycled header view is never filled as a flight row,
        // and a flight view is never used as a header.
        if( obj instanceof Flight )
        {
            if( view == null || !(view.getTag() instanceof ViewHolder) )
                view = instantiateItemView(parent);
            fillFlightView((Flight)obj, (ViewHolder)view.getTag());
            return view;
        }

        if( view == null || !(view.getTag() instanceof HeaderHolder) )
        {

            HeaderHolder holder = new HeaderHolder();
            view = _inflater.inflate(R.layout.flight_list_section_item, parent, false);
            holder.tvName = (TextView)view.findViewById(R.id.text_section);
            view.setTag(holder);
        }

        HeaderHolder holder = (HeaderHolder)view.getTag();
        holder.tvName.setText((String)obj);

        return view;
    }

    /**
     * Sets a new Map of sections and associated collection of flights. The preceding content
     * of the adapter will be deleted.
     * @param flightMap New content of the adapter
     */
    public void setFlightMap(Map<String, Collection<Flight>> flightMap) {
        // Generates flightList for the adapter and category sizes.
        List<Flight> flights = new ArrayList<>();
        // Section order is the map's iteration order. Flights are appended in that same order, so
        // section i fills one contiguous range of the flat list.
        _initialSectionsSize = new int[flightMap.size()];
        _sectionsName = new ArrayList<>(flightMap.size());

        if(flightMap == null) return;

        int i = 0;
        for(Map.Entry<String,Collection<Flight>> entry: flightMap.entrySet()) {
            flights.addAll(entry.getValue());
            _sectionsName.add(entry.getKey());
            _initialSectionsSize[i++] = entry.getValue().size();
        }

        // Flights are in the correct order, assigning flight map to FlightsAdapter field
        _filteredSectionsSize = _initialSectionsSize.clone();
        // The filtered sizes start as a copy, so assigning filter counts later leaves the initial
        // sizes intact.
        setFlightList(flights);

        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Created once and reused for every filter call.
        if(_filter == null)
            _filter = new FlightsFilter();
        return _filter;
    }

    /**
     * Filters the list to display only items matching the constraint (String).
     */
    private class FlightsFilter extends FlightsAdapter.FlightsFilter {

        /**
         * Written in performFiltering, which Filter runs on a worker thread, and handed to
         * publishResults on the UI thread with the list it counts, since a later filtering may
         * run before that publishing.
         */
        private volatile int[] _counts;

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            SectionsResults results = new SectionsResults();

            // A null or empty constraint restores all flights and the initial section sizes.
            if(constraint != null && constraint.length() != 0)
            {
                List<Flight> list = filterFlightResult(_allFlights, _initialSectionsSize, constraint);
                results.values = list;
                results.count = list.size();
            }
            else
            {
                results.values = _allFlights;
                results.count = _allFlights.size();
                _counts = _initialSectionsSize;
            }
            results.counts = _counts;

            return results;
        }

        /**
         * Section i covers indices from the sum of the earlier sizes, for sections[i] entries.
         * Example: sections {2, 3} cover 0..1 and 2..4. The list.size() bound stops the scan if
         * sizes exceed the list.
         */
        protected List<Flight> filterFlightResult(List<Flight> list, int[] sections, CharSequence constraint)
        {
            // Both sides are uppercased, so matching ignores case.
            String filter = constraint.toString().toUpperCase();
            int totalLimit;
            List<Flight> newList = new ArrayList<>();
            _counts = new int[sections.length];
            totalLimit = 0;

            for(int i = 0; i < sections.length; ++i)
            {
                int count = 0;
                for(int j = totalLimit; j < list.size() && j < sections[i] + totalLimit; ++j)
                {
                    Flight flight = list.get(j);
                    // Arrivals match on their origin airport, departures on their destination.
                    String location = flight.getSens() == Flight.Way.ARRIVAL
                            ? flight.getAirportFrom() : flight.getAirportTo();

                    // The terminal test runs the other way: the query must contain "T" plus the
                    // terminal, so a query "T2" matches flights whose terminal is 2.
                    if(flight.getIDVol().toUpperCase().contains(filter)
                            || location.toUpperCase().contains(filter)
                            || flight.getAirline().toUpperCase().contains(filter)
                            || filter.contains("T" + flight.getTerminal()))
                    {
                        newList.add(flight);
                        ++count;
                    }
                }
                totalLimit += sections[i];
                // Counts keep section order, matching _sectionsName, so getCount and getItem can
                // place the headers.
                _counts[i] = count;
            }
            return newList;
        }

        private class SectionsResults extends FilterResults
        {
            int[] counts;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Updates List of flights (done by automatically calling super method).
            // updates size of filtered flights by categories.
            _filteredSectionsSize = results instanceof SectionsResults ? ((SectionsResults) results).counts : _counts;
            // The sizes are assigned before the super call, so rows rebuilt from the new list use
            // matching section counts.
            super.publishResults(constraint, results);
        }
    }

    private class HeaderHolder
    {
        TextView tvName;
    }
}
