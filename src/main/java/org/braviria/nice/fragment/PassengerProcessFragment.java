/*
 * Builds and shows a step-by-step passenger timeline for one flight, with separate step lists for
 * departures and arrivals. setFlight stores the flight and calls update. update rebuilds the list
 * through generateMessages, hands it to the adapter and scrolls to a chosen default step. When the
 * adapter reports a new selected step, the text view below the list flips to that step's message.
 * Tapping the text opens either an indoor map search or another screen, pushed onto the parent's
 * back stack. Arrow buttons and taps on list items move the selection by scrolling the list.
 */
package org.braviria.nice.fragment;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.braviria.nice.R;
import org.braviria.nice.data.Flight;
import org.braviria.nice.data.adapter.PassengerProcessAdapter;
import org.braviria.nice.fragment.locuslabs.LocusLabsMapFragment;
import org.braviria.nice.util.AnimUtils;
import org.braviria.nice.util.DateUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Fragment to show a timeline with all the actions the passenger has to perform for a given flight
 */
public class PassengerProcessFragment extends Fragment implements View.OnClickListener,
        PassengerProcessAdapter.OnSelectedIndexChangedListener {
    private static final String TAG = "PassengerProcessFragment";

    // Layout
    private RecyclerView mRecyclerView;
    private TextView mMessageView;

    /**
     * The flight being shown. It stays null until setFlight is called, and while it is null
     * onResume builds nothing.
     */
    private Flight mFlight;
    /**
     * Timeline steps in display order. Set to null by update, and filled again only while the
     * fragment is attached.
     */
    private List<PassengerMessage> mMessages;
    private PassengerProcessAdapter mAdapter;
    /**
     * The step whose text is currently shown. Null when the selected index is out of range, and
     * then treatMessageClicked does nothing.
     */
    private PassengerMessage mCurrentMessage;
    /**
     * Position the list scrolls to after a rebuild or a resume. It is chosen by the time and
     * status rules in generateMessages.
     */
    private int mDefaultMessageIndex;

    // Icons
    private static final int TIME_ICON = R.drawable.ic_clock_64;
    private static final int PAX_ICON = R.drawable.ic_pax_64;
    private static final int PLANE_ICON = R.drawable.ic_flights_64;
    private static final int CUSTOMS_ICON = R.drawable.ic_customs_64;
    private static final int INFO_ICON = R.drawable.ic_pax_info_64;
    private static final int LUGGAGE_ICON = R.drawable.ic_luggage_64;
    private static final int SECURITY_ICON = R.drawable.ic_security_64;
    private static final int DEP_ICON = R.drawable.ic_plane_dep_64;
    private static final int ARR_ICON = R.drawable.ic_plane_arr_64;
    private static final int AIRPORT_ICON = R.drawable.ic_airport_64;

    private static final int SECURITY_T1 = 302; // Security marker id in T1
    private static final int SECURITY_T2_1 = 88; // Security marker id in T2 for zones A-B
    private static final int SECURITY_T2_2 = 118; // Security marker id in T2 for the other zones

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.passenger_process, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.pp_recycler_view);
        mMessageView = (TextView) rootView.findViewById(R.id.message);
        mMessageView.setOnClickListener(this);
        rootView.findViewById(R.id.left_bt).setOnClickListener(this);
        rootView.findViewById(R.id.right_bt).setOnClickListener(this);

        // The adapter gets this fragment both as click listener and as selection listener, which
        // is how onClick and onSelectedIndexChanged are reached. mMessages may still be null here
        // if no flight was set before the view was created.
        mAdapter = new PassengerProcessAdapter(mMessages, this, this);
        mRecyclerView.setAdapter(mAdapter);


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If setFlight ran before the fragment was attached, update could not build messages
        // because isAdded was false, so they are built here on the first resume. On later resumes
        // the list already exists and only the default scroll is repeated.
        if (mFlight != null) {
            if (mMessages == null) {
                update();
            } else if (mRecyclerView != null) {
                scrollToDefaultMessage();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mMessageView) {
            treatMessageClicked();
        } else if (mRecyclerView == null) {
            return;
        } else if (v.getParent() == mRecyclerView) {
            int position = mRecyclerView.getChildAdapterPosition(v);
            if (position != RecyclerView.NO_POSITION) {
                mRecyclerView.smoothScrollToPosition(position);
            }
        } else {
            // The arrow buttons step one position from the adapter's selection and stop at either
            // end. For example, with 5 items and index 4 selected, the right arrow gives 5, which
            // is at least the item count, so nothing happens.
            int curIndex = mAdapter.getSelectedIndex();
            if (v.getId() == R.id.left_bt) {
                curIndex--;
                if (curIndex < 0) return;
            } else if (v.getId() == R.id.right_bt) {
                curIndex++;
                if (curIndex >= mAdapter.getItemCount()) return;
            } else {
                return;
            }

            mRecyclerView.smoothScrollToPosition(curIndex);
        }
    }


    @Override
    public void onSelectedIndexChanged(int newIndex) {
        setCurrentMessage(newIndex);
    }

    private void setCurrentMessage(int index) {
        mCurrentMessage = null;
        // The range check also covers the index -1 and indexes reported by the adapter after the
        // list has shrunk. In those cases mCurrentMessage stays null and the text view is left
        // unchanged.
        if (mMessageView != null && index >= 0 && index < mMessages.size()) {
            mCurrentMessage = mMessages.get(index);
            if (mCurrentMessage != null) {
                AnimUtils.flipToTextAnimation(mMessageView, mCurrentMessage.getMessage());
            }
        }
    }

    private void treatMessageClicked() {
        if (mCurrentMessage == null) return;

        // A non-null query means the step can be located on the map. Any info value is then passed
        // along as the map's label, for example the "Terminal 2" string.
        String uri = mCurrentMessage.getQuery();
        Fragment fragment = null;

        if (uri != null) {
            Fragment pFragment = getParentFragment();
            // When the parent is not a FlightDetailFragment, curURI stays empty, so the last
            // argument is just the "/Localisation_parcours_passager" suffix.
            String curURI = "";
            if (pFragment != null && pFragment instanceof FlightDetailFragment) {
                curURI = ((FlightDetailFragment) pFragment).getURI();
            }
            fragment = LocusLabsMapFragment.newInstance(null, mCurrentMessage.getQuery(), mCurrentMessage.getInfo(), curURI + "/Localisation_parcours_passager");
        } else { //We have to open a special fragment, not a map
            String info = mCurrentMessage.getInfo();
            // Steps with neither a query nor an info value are not clickable. Info values other
            // than "deals" and "maps" also open nothing.
            if (info == null) return;

            if (info.equals("deals")) {
                fragment = new DealListFragment();
            } else if (info.equals("maps")) {
                fragment = new AccessFragment();
            }
        }

        if (fragment != null) {
            pushFragment(fragment);
        }
    }

    /**
     * Add the fragment on top of the stack
     */
    private void pushFragment(Fragment fragment) {
        Fragment pFragment = getParentFragment();
        FragmentTransaction ft;
        // For a nested fragment, the parent's manager is used so that the new screen replaces the
        // parent's R.id.content_frame, not a view inside this fragment.
        if (pFragment != null) {
            ft = pFragment.getFragmentManager().beginTransaction();
        } else {
            ft = getFragmentManager().beginTransaction();
        }
        // The four animations are enter, exit, pop enter and pop exit. Going back slides in the
        // reverse direction.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, fragment);
        // The back stack entry lets the back button return to this timeline.
        ft.addToBackStack(null);
        ft.commit();
    }

    private void scrollToDefaultMessage() {
        if (mDefaultMessageIndex != -1 && mRecyclerView != null) {
            int selectedIndex = mAdapter.getSelectedIndex();
            // If the adapter already reports the default position as selected, the message text is
            // filled in here directly, so the view does not stay blank after a rebuild.
            if (selectedIndex == mDefaultMessageIndex) {
                setCurrentMessage(mDefaultMessageIndex);
            }

            // The scroll is queued with post so that it runs after the UI work already pending,
            // such as the adapter update just made in update.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.smoothScrollToPosition(mDefaultMessageIndex);
                }
            });
        }
    }


    /**
     * One step of the timeline. query, when set, is the map search string such as "gate:K12". info
     * is either a label sent with that search or an action key ("deals" or "maps") read by
     * treatMessageClicked.
     */
    public class PassengerMessage {
        private int iconResource;
        private Spannable message;
        private String query;
        private String info; // This can be used when our app needs to perform an action

        public PassengerMessage(int iconResource, Spannable message) {
            this(iconResource, message, null);
        }

        public PassengerMessage(int iconResource, Spannable message, String query) {
            this(iconResource, message, query, null);
        }

        public PassengerMessage(int iconResource, Spannable message, String query, String info) {
            this.iconResource = iconResource;
            this.message = message;
            this.query = query;
            this.info = info;
        }

        public int getIconResource() {
            return iconResource;
        }

        public Spannable getMessage() {
            return message;
        }

        public String getQuery() {
            return query;
        }

        public String getInfo() {
            return this.info;
        }
    }

    private void generateMessages() {
        // Building needs an attached fragment because getString and getActivity are used
        // throughout.
        if (mFlight == null || !isAdded()) return;

        mMessages = new ArrayList<>();

        int defaultIndex = -1;
        SpannableStringBuilder spanString = null;
        String query = null;
        String info = null;
        int icon = -1;
        String terminalStr = "Terminal " + mFlight.getTerminal();

        if (mFlight.getSens() == Flight.Way.DEPARTURE) {
            long time = System.currentTimeMillis();
            long flightTime = DateUtils.getTimeStampFromString(mFlight.getDatevolIso() + " " + mFlight.getHP(), "yyyyMMdd HH:mm");
            // Positive while the flight is still ahead. For example, with takeoff at 18:00 and
            // 15:30 now, diff is 9,000,000 ms. That is more than 2*60*60*1000 = 7,200,000, so the
            // takeoff step becomes the default.
            long diff = flightTime - time;

            /* DEPARTURE FLIGHT */

            // Show flight information
            if (mFlight.getHP() != null) {
                spanString = prepareMessage(R.string.pax_takeoff_planned_temp, mFlight.getHP());
                mMessages.add(new PassengerMessage(DEP_ICON, spanString));
                if (diff > 2*60*60*1000) defaultIndex = mMessages.size() - 1;
            }

            // Show access to luggage check-in area for the flight
            if (mFlight.getZone() != null) {
                // Here the whole "Zone X" phrase is made bold, not only the zone letter passed to
                // the format string.
                spanString = styleStringAndBoldSubStrings(getString(R.string.pax_luggage_checkin_temp, mFlight.getZone()), "Zone " + mFlight.getZone());
                appendLocateStringToMessage(spanString);
                query = "check-in:" + mFlight.getZone();
                mMessages.add(new PassengerMessage(LUGGAGE_ICON, spanString, query, terminalStr));
            }

            // The check-in query is cleared so that it cannot leak into the security step when the
            // security step finds no marker.
            query = null;
			
			// Show Security queue information
			if (mFlight.getDatevolIso().equals(DateUtils.getDateString(DateUtils.TODAY))) {

                spanString = prepareMessage(R.string.pax_security);
                appendLocateStringToMessage(spanString);

                // In terminal 2, zones A and B use marker 88 and other zones use 118. A null zone
                // gives no query, so no security step. Every other terminal uses marker 302.
                if (mFlight.getTerminal().equals("2")) {
                    String zone = mFlight.getZone();
                    if (zone != null) {
                        int secMarker = zone.equalsIgnoreCase("A") || zone.equalsIgnoreCase("B") ? SECURITY_T2_1 : SECURITY_T2_2;
                        query = "id:" + secMarker;
                    }
                } else {
                    query = "id:" + SECURITY_T1;
                }


			    if (query != null) {
                    mMessages.add(new PassengerMessage(SECURITY_ICON, spanString, query));
                    // This applies only when the takeoff step did not already claim the default,
                    // so it covers flights less than two hours away. A diff of exactly 7,200,000
                    // ms matches neither rule.
                    if (defaultIndex == -1 && diff < 2*60*60*1000) defaultIndex = mMessages.size() - 1;
                }
            }

            // Show customs information
            if (mFlight.isCustoms()) {
                spanString = prepareMessage(R.string.pax_customs);
                mMessages.add(new PassengerMessage(CUSTOMS_ICON, spanString));
            }

            // Show gate information, distinguishing several cases
            query = null;
            spanString = null;
            boolean gateIsDefault = false;
            // Only one gate step is built, chosen from the first matching case: boarding over,
            // then a known room and gate, then waiting for the gate time. Later defaults below
            // still override this one.
            if (mFlight.isBoardingOver()) {
                // Boarding is over
                spanString = prepareMessage(R.string.pax_boarding_end);
                gateIsDefault = true;
                icon = INFO_ICON;
                query = null;
            } else if (mFlight.getBoardingRoom() != null && mFlight.getGate() != null) {
                // The room and the gate are joined with no separator. For example, room "K" and
                // gate "12" give the query "gate:K12".
                String gate = mFlight.getBoardingRoom() + mFlight.getGate();
                query = "gate:" + gate;
                info = terminalStr;

                if (mFlight.getCodeEVE().equalsIgnoreCase("EM")) {
                    // Boarding has started
                    icon = INFO_ICON;
                    spanString = prepareMessage(R.string.pax_boarding_started_temp, gate);
                    gateIsDefault = true;
                } else {
                    // When a go-to-gate time exists, spanString stays null in this branch, so no
                    // gate step is added.
                    if (mFlight.getGoToGateTime() == null) {
                        int strID = mFlight.isGoToGate() ? R.string.pax_boardind_gate_temp : R.string.pax_boarding_planned_temp;
                        icon = PAX_ICON;
                        spanString = prepareMessage(strID, gate);
                        if (!mFlight.isGoToGate() && diff < 60*60*1000) gateIsDefault = true; //1 hour before
                    }
                }

                if (spanString != null) appendLocateStringToMessage(spanString);
            } else if (mFlight.isGoToGate() && mFlight.getGoToGateTime() != null) {
                // Passenger can go to gate
                spanString = prepareMessage(R.string.pax_boarding_gate_pending_temp, mFlight.getGoToGateTime());
                appendLinkStringToMessage(R.string.see_deals, spanString);
                icon = TIME_ICON;
                info = "deals";
            }
            // Both checks together mean a step is added only when one of the branches above
            // actually produced a message.
            if (spanString != null && icon != -1) {
                mMessages.add(new PassengerMessage(icon, spanString, query, info));
                if (gateIsDefault) {
                    defaultIndex = mMessages.size() - 1; // Set on the last element of the list in that case
                }
            }

            // Show informations
            if (mFlight.getCodeEVE().equalsIgnoreCase("NI") && mFlight.getInfoATime() != null) {
                spanString = prepareMessage(R.string.pax_info_temp, mFlight.getInfoATime());
                mMessages.add(new PassengerMessage(INFO_ICON, spanString));
                defaultIndex = mMessages.size() - 1;
            }

            // The flight is delayed
            if (mFlight.isDelayed()) {
                spanString = prepareMessage(R.string.pax_flight_delayed);
                mMessages.add(new PassengerMessage(INFO_ICON, spanString));
                defaultIndex = mMessages.size() - 1;
            }

            // The flight has left
            spanString = prepareMessage(R.string.pax_departure);
            mMessages.add(new PassengerMessage(AIRPORT_ICON, spanString));
            if (mFlight.getCodeEVE().equalsIgnoreCase("DE")) {
                defaultIndex = mMessages.size() - 1;
            }
        } else {
            /* ARRIVAL FLIGHT */

            // The flight lands in
            if (mFlight.getHP() != null) {
                spanString = prepareMessage(R.string.pax_landing_planned_temp, mFlight.getHP());
                mMessages.add(new PassengerMessage(ARR_ICON, spanString));
                // The planned landing is the default only when the status code is empty.
                if (mFlight.getCodeEVE().isEmpty()) defaultIndex = mMessages.size() - 1;
            }

            // The flight landed (or will do in)
            if (mFlight.getQreTime() != null || mFlight.getEstimatedTime() != null) {
                // The QRE time is preferred. The estimated time is used only when the QRE time is
                // null.
                spanString = prepareMessage(R.string.pax_landing_estimated_temp, mFlight.getQreTime() != null ? mFlight.getQreTime() : mFlight.getEstimatedTime());
                mMessages.add(new PassengerMessage(TIME_ICON, spanString));
                if (mFlight.getCodeEVE().equalsIgnoreCase("PR") || mFlight.getCodeEVE().equalsIgnoreCase("AP"))
                    defaultIndex = mMessages.size() - 1;
            }

            // Show informations
            if (mFlight.getCodeEVE().equalsIgnoreCase("NI") && mFlight.getInfoATime() != null) {
                spanString = prepareMessage(R.string.pax_info_temp, mFlight.getInfoATime());
                mMessages.add(new PassengerMessage(INFO_ICON, spanString));
                defaultIndex = mMessages.size() - 1;
            }


            // The flight is delayed
            if (mFlight.isDelayed()) {
                spanString = prepareMessage(R.string.pax_flight_delayed);
                mMessages.add(new PassengerMessage(TIME_ICON, spanString));
                if (mFlight.getCodeEVE().equalsIgnoreCase("RE")) defaultIndex = mMessages.size() - 1;
            }

            if (mFlight.getBlocTime() != null) {
                // The flight landed
                spanString = prepareMessage(R.string.pax_landed_temp, mFlight.getBlocTime());
                mMessages.add(new PassengerMessage(TIME_ICON, spanString));
            }

            if (mFlight.isCustoms()) {
                // Customs is needed
                spanString = prepareMessage(R.string.pax_customs);
                mMessages.add(new PassengerMessage(CUSTOMS_ICON, spanString));
            }

            if (mFlight.getTapis() != null) {
                // Flight has started distributing luggage
                String cleanTapis = mFlight.getTapis().replace(".", ", ");
                int index = cleanTapis.lastIndexOf(",");
                if (index != -1) {
                    StringBuilder builder = new StringBuilder(cleanTapis);
                    builder.replace(index, index + 1, getString(R.string.and));
                    cleanTapis = builder.toString();
                }

                if (mFlight.getLugDelivTime() != null) {
                    spanString = prepareMessage(R.string.pax_luggage_start_temp, cleanTapis, mFlight.getLugDelivTime());
                } else {
                    spanString = prepareMessage(R.string.pax_luggage_temp, cleanTapis);
                }

                // The first belt comes from the flight's own belt list ("4.5" gives "4"): the
                // displayed text joins the last two belts with "and".
                String firstMarker = mFlight.getTapis().split("\\.")[0];
                query = "baggage:" + firstMarker; // Only the first belt is requested
                appendLocateStringToMessage(spanString);

                // As with check-in, the terminal label goes with the map query as the info value.
                mMessages.add(new PassengerMessage(LUGGAGE_ICON, spanString, query, terminalStr));

                if (mFlight.getCodeEVE().equalsIgnoreCase("AR")) {
                    defaultIndex = mMessages.size() - 1;
                }
            }

            // The passenger arrived
            spanString = prepareMessage(R.string.pax_arrival);
            // The closing arrival step has no query, and its "maps" info opens AccessFragment when
            // tapped.
            appendLinkStringToMessage(R.string.see_maps, spanString);
            mMessages.add(new PassengerMessage(AIRPORT_ICON, spanString, null, "maps"));

            if (mFlight.getCodeEVE().equalsIgnoreCase("AR") && mFlight.getBlocTime() != null) {
                long time = System.currentTimeMillis();
                // 30*60*1000 = 1,800,000 ms. The arrival message becomes the default only when the
                // bloc time is more than 30 minutes before now; otherwise the luggage default set
                // above stands.
                long flightTime = DateUtils.getTimeStampFromString(mFlight.getDatevolIso() + " " + mFlight.getBlocTime(), "yyyyMMdd HH:mm");
                long diff = time - flightTime;
                if (diff > 30*60*1000) defaultIndex = mMessages.size() - 1;
            }
        }

        // If default index not found, set it to the just before the last element or the first if there is no more than one element
        if (defaultIndex == -1) {
            if (mMessages.size() > 1) {
                defaultIndex = mMessages.size() - 2;
            } else {
                defaultIndex = 0;
            }
        }

        mDefaultMessageIndex = defaultIndex;
    }

    /**
     * Format the first string following the parameters and replace markers in it with the additionnal strings
     */
    private SpannableStringBuilder prepareMessage(@StringRes int strID, String... tokens) {
        // tokens fill the format placeholders and are then searched for in the formatted text to
        // be made bold. For example, with HP "14:35", that time becomes semibold. With no tokens,
        // only the light font is applied.
        return styleStringAndBoldSubStrings(getString(strID, tokens), tokens);
    }

    private SpannableStringBuilder styleStringAndBoldSubStrings(String str, String... substrings) {
        if (str == null) return null;

        SpannableStringBuilder spanString = new SpannableStringBuilder(str);
        // The light font span covers the whole text. The bold spans set below are laid over parts
        // of it.
        spanString.setSpan(TypefaceUtils.getSpan(TypefaceUtils.load(getActivity().getAssets(), getResources().getString(R.string.titillium_light))), 0, spanString.length(), 0);
        if (substrings != null) {
            CalligraphyTypefaceSpan boldFontLoad = TypefaceUtils.getSpan(TypefaceUtils.load(getActivity().getAssets(), getResources().getString(R.string.titillium_semibold)));
            // Only the first occurrence of each substring is searched for. Substrings that are not
            // found after formatting are skipped.
            for (String substr : substrings) {
                int index = str.indexOf(substr);
                if (index != -1) {
                    spanString.setSpan(boldFontLoad, index, index + substr.length(), 0);
                }
            }
        }

        return spanString;
    }

    private void appendLinkStringToMessage(@StringRes int resourceID, SpannableStringBuilder message) {
        // The link text is appended directly with no separator, so any spacing must come from the
        // string resources.
        SpannableString linkStr = new SpannableString(getString(resourceID));

        // Some styling
        CalligraphyTypefaceSpan boldFontLoad = TypefaceUtils.getSpan(TypefaceUtils.load(getActivity().getAssets(), getResources().getString(R.string.titillium_semibold)));
        linkStr.setSpan(boldFontLoad, 0, linkStr.length(), 0);
        // Underline plus the semibold font make the appended text look like a link. The click
        // itself is handled by treatMessageClicked on the whole message view.
        linkStr.setSpan(new UnderlineSpan(), 0, linkStr.length(), 0);

        message.append(linkStr);
    }

    private void appendLocateStringToMessage(SpannableStringBuilder message) {
        appendLinkStringToMessage(R.string.pax_locate, message);
    }

    public void update() {
        // Clearing first means that a detached fragment keeps a null list, which makes onResume
        // rebuild it later.
        mMessages = null;
        if (isAdded()) {
            generateMessages();
            // Before onCreateView has run there is no adapter yet. onCreateView then picks up the
            // freshly built list.
            if (mAdapter != null) {
                mAdapter.setMessages(mMessages);
                scrollToDefaultMessage();
            }
        }
    }

    public Flight getFlight() {
        return mFlight;
    }

    public void setFlight(Flight flight) {
        mFlight = flight;
        // Every call rebuilds the whole timeline, so times and status-based defaults are computed
        // again against the current clock.
        update();
    }
}
