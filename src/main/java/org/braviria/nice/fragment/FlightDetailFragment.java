/*
 * Shows the details of one flight and keeps them current. onCreate picks the flight from its
 * arguments: from the followed list, from a DAO lookup, or from the DAO's selected planned flight
 * when there are no arguments. FlightDAO fetches the details in the background and
 * onWSCallCompleted fills the view with them. While the fragment is resumed, a Timer calls
 * refreshFlightIfNeeded again, and DAO update events swap in the DAO's newer Flight instance.
 * Because a fetch can start before the view exists, _wsTask, _animateRefreshButtonWhenReady and
 * _connexionError carry its state into onCreateView. The follow switch registers or unregisters
 * the flight through FollowedFlightsManager and adds or removes a child PassengerProcessFragment
 * to match.
 */
package org.braviria.nice.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Flight;
import org.braviria.nice.data.Weather;
import org.braviria.nice.data.dao.FlightDAO;
import org.braviria.nice.fragment.dialog.CompanyDialogFragment;
import org.braviria.nice.fragment.dialog.InformationDialogFragment;
import org.braviria.nice.gcm.PushRegistrationManager;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.manager.FollowedFlightsManager;
import org.braviria.nice.util.AnimUtils;
import org.braviria.nice.util.DateUtils;
import org.braviria.nice.util.Timer;
import org.braviria.nice.view.RefreshButton;
import org.braviria.nice.view.Switch;

/**
 * One instance serves as click listener, switch listener, web-service completion callback and DAO
 * update listener, so each callback checks isAdded or null view fields before it touches the UI.
 */
public class FlightDetailFragment extends Fragment implements WSCallTaskListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, FlightDAO.FlightsUpdateListener {

    public static final int YESTERDAY_FLIGHT_DATE = 0;
    public static final int TODAY_FLIGHT_DATE = 1;
    public static final int TOMORROW_FLIGHT_DATE = 2;

    private static final String TAG = "FlightDetailFragment";
    /**
     * Root segment of the screen path that getURI builds and sendScreenName reports.
     */
    private static final String BASE_URI = "Horaires_vols";

    /**
     * Create a new instance of FlightDetailFragment, providing
     * the ID of the flight to show.
     */
    public static FlightDetailFragment newInstance(String flightId, Flight.Way flightWay) {
        // Passes a null date, which onCreate replaces with the DAO's today date; the fetch is not
        // forced and the flight is not looked up among followed flights.
        return newInstance(flightId, flightWay, null, false, false);
    }

    public static FlightDetailFragment newInstance(String flightId, Flight.Way flightWay, String flightDate) {
        return newInstance(flightId, flightWay, flightDate, false);
    }

    public static FlightDetailFragment newInstance(String flightId, Flight.Way flightWay, String flightDate, boolean isFollowed) {
        // forceRefresh is always false here, so onCreate fetches only when the details are missing
        // or more than a minute old.
        return newInstance(flightId, flightWay, flightDate, false, isFollowed);
    }

    /**
     * The bundle keys written here are the ones onCreate reads back; the way is stored as a
     * Serializable.
     */
    public static FlightDetailFragment newInstance(String flightId, Flight.Way flightWay, String flightDate, boolean forceRefresh, boolean isFollowed) {
        FlightDetailFragment f = new FlightDetailFragment();

        Bundle args = new Bundle();
        args.putString("flightId", flightId);
        args.putSerializable("flightWay", flightWay);
        args.putString("flightDate", flightDate);
        args.putBoolean("forceRefresh", forceRefresh);
        args.putBoolean("followed", isFollowed);
        f.setArguments(args);

        return f;
    }

    /**
     * View references are set in onCreateView and nulled in onDestroyView, so code that can run
     * without a view checks them for null.
     */
    private View _detailView;
    private View _unavailableView;
    private Switch _followButton;
    private View _company;
    private ImageButton _companyContactBt;
    private LinearLayout _loadingView;
    private RefreshButton _refreshBt;

    private FlightDAO _flightDAO;
    private FollowedFlightsManager _followedFlightsManager;
    /**
     * Flight on display; null when the lookup in onCreate found nothing, in which case only the
     * unavailable message is shown.
     */
    private Flight _flight;
    /**
     * Set by followFlight after the manager call and by the no-registration branch of
     * onCheckedChanged; the follow callback later calls showMessage on it.
     */
    private InformationDialogFragment _infoDialog;
    /**
     * Created by alternateText for each last-call flip; its queue is cleared by clearAnimations
     * and onDestroyView.
     */
    private Handler _statusAnimHandler;
    /**
     * Created on the first onResume, stopped in onPause and restarted by later resumes.
     */
    private Timer _updateTimer;
    private ImageLoader _imageLoader;
    /**
     * Set when refreshFlight starts a fetch before the refresh button exists; onCreateView then
     * starts the rotation.
     */
    private boolean _animateRefreshButtonWhenReady;
    /**
     * True when the first detail fetch could not start (no task returned); onResume then pops this
     * screen and onCreateView shows the loading view.
     */
    private boolean _connexionError;
    /**
     * Limits sendScreenName to one report per displayed flight; setFlight resets it.
     */
    private boolean _gaSendDone = false;
    private PassengerProcessFragment _ppFragment;

    /**
     * Pending detail fetch; null when no fetch could start or once its completion has been
     * handled.
     */
    private volatile AsyncTask<Void, Integer, Object> _wsTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The DAO listener is removed in onDestroy, not onDestroyView, so update events arrive
        // while the view is gone and must not assume one.
        _flightDAO = DataManagerSingleton.getInstance().getFlightDAO();
        _followedFlightsManager = ((NiceAirportApplication) getActivity().getApplication()).getFollowedFlightsManager();
        _flightDAO.addFlightsUpdateListener(this);

        boolean refresh = false;
        Bundle args = getArguments();

        if (args == null) {
            _flight = _flightDAO.getSelectedPlannedFlight();
        } else {
            // Flight.Way was stored with putSerializable, so it is read back with a cast.
            Flight.Way flightWay = (Flight.Way) args.getSerializable("flightWay");
            String flightId = args.getString("flightId");
            String flightDate = args.getString("flightDate");
            boolean isFollowed = args.getBoolean("followed");
            // A missing date means today's flight as the DAO formats it.
            if (flightDate == null) {
                flightDate = _flightDAO.getTodayStringDate();
            }
            refresh = args.getBoolean("forceRefresh", false);

            Log.d(TAG, "FlightId : " + flightId);

            _flight = null;
            if (flightId != null) {
                if (isFollowed) {
                    List<Flight> followedFlights = _flightDAO.getFollowedFlights();
                    // List.indexOf compares with equals, so a probe Flight built from id, date and
                    // way finds the followed list's own instance, which is then displayed.
                    int i = followedFlights.indexOf(new Flight(flightId, flightDate, flightWay));
                    if (i != -1) {
                        _flight = followedFlights.get(i);
                    }
                } else {
                    _flight = _flightDAO.findFlightWithId(flightId, flightDate, flightWay);
                }
            }
        }

        _imageLoader = ImageLoader.getInstance();

        Log.d(TAG, "Flight : " + _flight);

        // No view exists yet. refreshFlight therefore only sets _animateRefreshButtonWhenReady,
        // and refreshFlightIfNeeded skips the loading view; onCreateView applies both.
        if (refresh) {
            refreshFlight();
        } else {
            refreshFlightIfNeeded();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _detailView = inflater.inflate(R.layout.flight_detail, container, false);
        _unavailableView = _detailView.findViewById(R.id.unavailable_flight);

        // All six dots are AnimationDrawables and are started together; the casts fail if the
        // layout gives these ImageViews another drawable type.
        ImageView img = (ImageView) _detailView.findViewById(R.id.flight_animation_dot1);
        AnimationDrawable dot1 = (AnimationDrawable) img.getDrawable();
        img = (ImageView) _detailView.findViewById(R.id.flight_animation_dot2);
        AnimationDrawable dot2 = (AnimationDrawable) img.getDrawable();
        img = (ImageView) _detailView.findViewById(R.id.flight_animation_dot3);
        AnimationDrawable dot3 = (AnimationDrawable) img.getDrawable();
        img = (ImageView) _detailView.findViewById(R.id.flight_animation_dot4);
        AnimationDrawable dot4 = (AnimationDrawable) img.getDrawable();
        img = (ImageView) _detailView.findViewById(R.id.flight_animation_dot5);
        AnimationDrawable dot5 = (AnimationDrawable) img.getDrawable();
        img = (ImageView) _detailView.findViewById(R.id.flight_animation_dot6);
        AnimationDrawable dot6 = (AnimationDrawable) img.getDrawable();
        dot1.start();
        dot2.start();
        dot3.start();
        dot4.start();
        dot5.start();
        dot6.start();

        _refreshBt = (RefreshButton) _detailView.findViewById(R.id.refresh_bt);
        _refreshBt.setOnClickListener(this);
        _followButton = (Switch) _detailView.findViewById(R.id.flight_follow_toggle);
        ImageButton shareBt = (ImageButton) _detailView.findViewById(R.id.share_bt);
        shareBt.setOnClickListener(this);
        _company = _detailView.findViewById(R.id.flight_company);
        _company.setOnClickListener(this);
        _companyContactBt = (ImageButton) _detailView.findViewById(R.id.company_contact_bt);
        _companyContactBt.setOnClickListener(this);
        _loadingView = (LinearLayout) _detailView.findViewById(R.id.loading);

        // Without a flight only the unavailable message is shown; fillView and the button states
        // are skipped.
        if (_flight == null) {
            _unavailableView.setVisibility(View.VISIBLE);
        } else {
            fillView(false);
            // A refresh started before the view existed now shows the rotating button. Because &&
            // binds tighter than ||, the loading view shows when a fetch is still running or when
            // a connection error occurred.
            if (_animateRefreshButtonWhenReady) {
                _refreshBt.startRotationAnimation();
            } else if (_wsTask != null && _wsTask.getStatus() != AsyncTask.Status.FINISHED || _connexionError) {
                _loadingView.setVisibility(View.VISIBLE);
            }
        }

        return _detailView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        _detailView = null;
        _unavailableView = null;
        _followButton = null;
        _company = null;
        _companyContactBt = null;
        _loadingView = null;
        _refreshBt = null;
        // The last-call flip reposts itself. It ends with the view; the next fillView starts it
        // again.
        if (_statusAnimHandler != null) _statusAnimHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitle();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A first fetch that could not start leaves nothing to show, so the screen removes itself
        // from the back stack.
        if (_connexionError) {
            getFragmentManager().popBackStack();
        } else {
            refreshFlightIfNeeded();

            // 60_000L matches the one-minute staleness limit in checkFlightNeedsRefresh, so a tick
            // refetches only once the last fetch is older than that.
            if (_updateTimer == null) {
                _updateTimer = new Timer(new Runnable() {

                    @Override
                    public void run() {
                        refreshFlightIfNeeded();
                    }
                }, 60_000L, true);
            } else if (_updateTimer.isStopped()) {
                // Resumes the periodic check that onPause stopped.
                _updateTimer.restart();
            }

            // Reports only once per flight because of _gaSendDone.
            sendScreenName();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_updateTimer != null) {
            // No periodic refetches while the fragment is not in the foreground.
            _updateTimer.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        _flightDAO.deleteFlightsUpdateListener(this);
    }

    @Override
    public void onClick(View v) {
        // The button forces a fetch whatever the age of the details.
        if (v == _refreshBt) {
            refreshFlight();
        } else if (v == _company) {
            CompanyDialogFragment.newInstance(_flight.getIDVol(), _flight.getSens(), _flight.getDatevolIso())
                    .show(getFragmentManager(), "companyDialog");
        } else if (v == _companyContactBt) {
            // Dials only when a phone number exists and some activity can handle ACTION_DIAL;
            // otherwise the tap does nothing.
            if (!_flight.getAirlinePhone().isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _flight.getAirlinePhone()));

                if (intent.resolveActivity(getActivity().getApplication().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        } else if (v.getId() == R.id.share_bt) {
            onShareClick();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.flight_follow_toggle) {
            if (isChecked) {
                // Following is refused without a push registration id: an info dialog explains why
                // and the switch goes back to off.
                if (PushRegistrationManager.getRegistrationId(getActivity()) == null) {
                    Resources res = getResources();
                    _infoDialog = InformationDialogFragment.newInstance(false, res.getString(R.string.flight_register_right), "");
                    _infoDialog.show(getFragmentManager(), "infoDialog");
                    // Goes through setFollowSwitchCheckState so that reverting the switch does not
                    // call this listener again.
                    setFollowSwitchCheckState(false);
                } else {
                    if (!followFlight()) {
                        setFollowSwitchCheckState(false);
                    }
                }
            } else if (!unregisterFromFlight()) {
                setFollowSwitchCheckState(true);
            }
        }
    }

    private void setTitle() {
        if (_flight != null) {
            // Title is the flight-detail label, a space, then the flight id.
            String title = getResources().getString(R.string.flight_detail_title) + " " + _flight.getIDVol();
            getActivity().setTitle(title);
        } else {
            getActivity().setTitle(getResources().getString(R.string.flight_unavailable));
        }
    }

    /**
     * Stale means more than 60,000 ms since the last detail fetch. For example, stamp 1,000,000
     * and now 1,060,001 gives 60,001, so the details are stale; a difference of exactly 60,000 is
     * not stale.
     */
    private boolean checkFlightNeedsRefresh() {
        long now = System.currentTimeMillis();

        return _flight != null && (now - _flight.getDetailsFetchStamp()) > 60_000L;
    }

    private void refreshFlightIfNeeded() {
        if (_flight == null) {
            return;
        }

        // A stamp of 0 means the details were never fetched. The loading view is shown instead of
        // the rotating button, and a null task marks a connection error.
        if (_flight.getDetailsFetchStamp() == 0) {
            _wsTask = _flightDAO.fetchFlightDetailsAsync(this, getResources().getString(R.string.language), _flight);
            _connexionError = _wsTask == null;

            // The view may not exist yet (onCreate) or the fragment may be detached; onCreateView
            // shows the loading view later from _wsTask or _connexionError.
            if (_loadingView != null && isAdded()) {
                _loadingView.setVisibility(View.VISIBLE);
            }
        } else if (checkFlightNeedsRefresh()) {
            refreshFlight();
        }
    }

    /**
     * Starts a detail fetch whatever the stamp. A null task changes no UI and leaves
     * _connexionError as it was.
     */
    public void refreshFlight() {
        if (_flight != null) {
            _wsTask = _flightDAO.fetchFlightDetailsAsync(this, getResources().getString(R.string.language), _flight);

            if (_wsTask != null) {
                if (_refreshBt != null) {
                    _refreshBt.startRotationAnimation();
                } else {
                    _animateRefreshButtonWhenReady = true;
                }
            }
        }
    }

    private boolean followFlight() {
        // The manager returns an immediate result and reports the final outcome later through the
        // listener. On success the confirmation dialog shows its message and the passenger process
        // is added. On failure, and only while attached, the dialog shows an error and the switch
        // turns off.
        boolean followed = _followedFlightsManager.followFlight(_flight, getActivity(), new FollowedFlightsManager.FlightFollowActionListener() {
                    @Override
                    public void onComplete(boolean followed) {
                        if (followed) {
                            _infoDialog.showMessage();
                            displayPassengerProcess(true);
                        } else if (isAdded()) {
                            _infoDialog.showMessage(getResources().getString(R.string.flight_register_error), null);
                            setFollowSwitchCheckState(false);
                        }
                    }
                });

        // An immediate refusal shows the limit message, and the caller turns the switch back off.
        if (!followed) {
            _infoDialog = InformationDialogFragment.newInstance(false, getResources().getString(R.string.flight_reg_limit), null);
        } else {
            _infoDialog = InformationDialogFragment.newInstance(true, getResources().getString(R.string.flight_register_confirm), _flight.getIDVol());
        }

        // The dialog is shown in both cases, so the later callback can update the same instance.
        _infoDialog.show(getFragmentManager(), "infoDialog");

        return followed;
    }

    private boolean unregisterFromFlight() {
        // Returns the manager's immediate answer. The listener handles the later outcome: on
        // failure it shows a toast and turns the switch back on only if the DAO still lists the
        // flight as followed; on success it removes the passenger process.
        return _followedFlightsManager.unregisterFromFlight(_flight, getActivity(), new FollowedFlightsManager.FlightFollowActionListener() {
                    @Override
                    public void onComplete(boolean followed) {
                        if (!followed) {
                            // Resources and the toast need an attached fragment.
                            if (!isAdded()) return;
                            Toast.makeText(getActivity(), getResources().getString(R.string.flight_unregister_error), Toast.LENGTH_SHORT).show();
                            if (_flightDAO.getFollowedFlights().contains(_flight)) {
                                setFollowSwitchCheckState(true);
                            }
                        } else {
                            displayPassengerProcess(false);
                        }
                    }
                });
    }

    @Override
    public void onFlightsUpdated(FlightDAO flightDAO) {
        // With no flight there is nothing to match against the updated list.
        if (_flight == null) {
            return;
        }

        // The lookup may return null or another flight; replaceFlight ignores anything not equal
        // to the current one.
        replaceFlight(flightDAO.findFlightWithId(_flight.getIDVol(), _flight.getDatevolIso(), _flight.getSens()));
    }

    @Override
    public void onWSCallCompleted(Object target, String wsMethod) {
        // Cleared before the isAdded check, so a later onCreateView does not start the rotation
        // for a fetch that has already finished.
        _animateRefreshButtonWhenReady = false;

        // When detached, the view fields may be null and nothing is updated.
        if (!isAdded()) {
            return;
        }

        // Reference comparison: only a result for the exact Flight object now on display fills the
        // view. A result for an instance that replaceFlight or setFlight swapped out is ignored.
        if (target != null && target == _flight) {
            if (wsMethod.equals("fetchFlightDetails")) {
                if (target != null) {
                    if (_animateRefreshButtonWhenReady) {
                        _animateRefreshButtonWhenReady = false;
                    }
                    // true makes fillView update the passenger process instead of re-reading the
                    // follow state.
                    fillView(true);
                    if (_loadingView.getVisibility() != View.GONE) {
                        _loadingView.setVisibility(View.GONE);
                    }
                    _detailView.invalidate();
                    // Clearing the task stops onCreateView from showing the loading view for this
                    // finished fetch.
                    _wsTask = null;
                    if (_refreshBt != null) {
                        _refreshBt.stopRotationAnimation();
                    }
                }
            }

            // Runs for any completed method on the current flight, not only detail fetches.
            sendScreenName();
        }
    }

    /**
     * Writes every field of _flight into the view. dataUpdate false re-reads the follow state
     * (first fill or new flight); true only updates the existing passenger process fragment.
     */
    private void fillView(boolean dataUpdate) {
        if (_flight == null) {
            _unavailableView.setVisibility(View.VISIBLE);
            return;
        } else if (_unavailableView.getVisibility() != View.GONE) {
            _unavailableView.setVisibility(View.GONE);
        }

        if (!dataUpdate) {
            checkFollowStatus();
        } else if (_ppFragment != null) {
            _ppFragment.update();
        }

        Resources res = getResources();
        ImageView planeAnimation = (ImageView) _detailView.findViewById(R.id.flight_animation_plane);
        TextView fromTimeTV = (TextView) _detailView.findViewById(R.id.flight_from_time);
        TextView toTimeTV = (TextView) _detailView.findViewById(R.id.flight_to_time);
        TextView fromCityCodeTV = (TextView) _detailView.findViewById(R.id.flight_from_city_code);
        TextView toCityCodeTV = (TextView) _detailView.findViewById(R.id.flight_to_city_code);
        TextView fromCityTV = (TextView) _detailView.findViewById(R.id.flight_from_city);
        TextView toCityTV = (TextView) _detailView.findViewById(R.id.flight_to_city);
        TextView dateTV = (TextView) _detailView.findViewById(R.id.flight_date);
        TextView statusTV = (TextView) _detailView.findViewById(R.id.flight_status);
        TextView terminalTV = (TextView) _detailView.findViewById(R.id.flight_terminal);
        LinearLayout leftPart = (LinearLayout) _detailView.findViewById(R.id.flight_info_left);
        LinearLayout middlePart = (LinearLayout) _detailView.findViewById(R.id.flight_info_middle);
        TextView middlePartTitle = (TextView) _detailView.findViewById(R.id.flight_info_middle_title);
        TextView middlePartTxt = (TextView) _detailView.findViewById(R.id.flight_info_middle_label);
        ConstraintLayout rightPart = (ConstraintLayout) _detailView.findViewById(R.id.flight_info_right);
        TextView boardingRoomTxt = (TextView) _detailView.findViewById(R.id.flight_info_room);
        TextView gateTxt = (TextView) _detailView.findViewById(R.id.flight_info_gate);
        View shareBt = _detailView.findViewById(R.id.share_bt);
        ImageView companyLogo = (ImageView) _detailView.findViewById(R.id.flight_company_img);
        TextView airplaneTypeTxt = (TextView) _detailView.findViewById(R.id.flight_aircraft);
        LinearLayout weatherLayout = (LinearLayout) _detailView.findViewById(R.id.meteo_layout);
        ImageView weatherImg = (ImageView) _detailView.findViewById(R.id.weather_icon);
        TextView weatherTempTxt = (TextView) _detailView.findViewById(R.id.weather_temperature);

        final String code = _flight.getCodeEVE();

        // For codes ar, de and an, compared ignoring case, the follow switch is disabled and
        // dimmed and sharing is hidden; any other code enables both again.
        if (code != null && (code.equalsIgnoreCase("ar") || code.equalsIgnoreCase("de") || code.equalsIgnoreCase("an"))) {
            _followButton.setEnabled(false);
            _followButton.setAlpha(0.5f);
            shareBt.setVisibility(View.INVISIBLE);
        } else {
            _followButton.setEnabled(true);
            _followButton.setAlpha(1.0f);
            shareBt.setVisibility(View.VISIBLE);
        }

        dateTV.setText(_flight.getDatevol());
        terminalTV.setText("T" + _flight.getTerminal());

        // Background by status code: null or empty gives transparent, ar/de grey, an red, re/dr/ni
        // orange, anything else green. For example "RE" falls into the orange branch and "EM" into
        // green.
        if (code == null || code.equalsIgnoreCase("")) {
            statusTV.setBackgroundColor(Color.TRANSPARENT);
        } else if (code.equalsIgnoreCase("ar") || code.equalsIgnoreCase("de")) {
            statusTV.setBackgroundColor(res.getColor(R.color.anca_light_grey));
        } else if (code.equalsIgnoreCase("an")) {
            statusTV.setBackgroundColor(res.getColor(R.color.anca_red));
        } else if (code.equalsIgnoreCase("re") || code.equalsIgnoreCase("dr") || code.equalsIgnoreCase("ni")) {
            statusTV.setBackgroundColor(res.getColor(R.color.anca_orange));
        } else {
            statusTV.setBackgroundColor(res.getColor(R.color.anca_green));
        }

        // Upper-cased with the device locale before display; getStatus must not return null here.
        String flightStatusTxt = _flight.getStatus().toUpperCase(Locale.getDefault());

        // Stops any running last-call flip first, so it cannot overwrite the status set next.
        clearAnimations(statusTV);
        statusTV.setText(flightStatusTxt);

        // Only for code em with the last-call flag does the status start alternating with the
        // last-call text.
        if ("em".equalsIgnoreCase(code) && _flight.isLastCall()) {
            alternateText(statusTV, getResources().getString(R.string.last_call).toUpperCase());
        }

        // For arrivals the remote airport is on the from side and Nice on the to side; departures
        // swap the sides and swap getHeureEsc and getHP between the two time fields.
        if (_flight.getSens() == Flight.Way.ARRIVAL) {
            planeAnimation.setImageResource(R.drawable.ic_plane_arr_big);
            fromTimeTV.setText(_flight.getHeureEsc());
            toTimeTV.setText(_flight.getHP());
            fromCityCodeTV.setText(_flight.getCodeEsc());
            toCityCodeTV.setText(R.string.nice_code);
            fromCityCodeTV.invalidate();
            toCityCodeTV.invalidate();
            fromCityTV.setText(_flight.getCity());
            toCityTV.setText(R.string.nice_city);
            // Arrivals hide the right part. The left and middle parts share one LayoutParams
            // object with weight 1 and MATCH_PARENT width, and the middle part shows the gate.
            rightPart.setVisibility(View.GONE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftPart.getLayoutParams();
            layoutParams.weight = 1;
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            leftPart.setLayoutParams(layoutParams);
            middlePart.setLayoutParams(layoutParams);
            middlePartTitle.setText(R.string.gate);
            middlePartTxt.setText(_flight.getGate());
        } else {
            planeAnimation.setImageResource(R.drawable.ic_plane_dep_big);
            fromTimeTV.setText(_flight.getHP());
            toTimeTV.setText(_flight.getHeureEsc());
            toCityCodeTV.setText(_flight.getCodeEsc());
            fromCityCodeTV.setText(R.string.nice_code);
            fromCityCodeTV.invalidate();
            toCityCodeTV.invalidate();
            fromCityTV.setText(R.string.nice_city);
            toCityTV.setText(_flight.getCity());
            middlePartTitle.setText(R.string.check_in);

            // Without a zone the middle label keeps its previous text.
            if (_flight.getZone() != null) {
                middlePartTxt.setText(_flight.getZone());
            }

            boardingRoomTxt.setText(_flight.getBoardingRoom());
            gateTxt.setText(_flight.getGate());

            // Restores the three-column layout after an arrival layout: width 0 with weight 1 lets
            // the LinearLayout divide the width by weight.
            if (rightPart.getVisibility() != View.VISIBLE) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leftPart.getLayoutParams();
                layoutParams.weight = 1;
                layoutParams.width = 0;
                leftPart.setLayoutParams(layoutParams);
                middlePart.setLayoutParams(layoutParams);
                rightPart.setVisibility(View.VISIBLE);
            }
        }

        if (_flight.getLogo() != null) {
            _imageLoader.displayImage("file://" + getActivity().getFilesDir().getPath() + "/" + _flight.getLogo(), companyLogo);
        }

        if (_flight.getTypeApp() != null) {
            airplaneTypeTxt.setText(getResources().getString(R.string.aircraft) + " " + _flight.getTypeApp());
        }

        Weather weather = _flight.getWeatherForecast();

        // With no forecast the weather block is INVISIBLE, not GONE, so it keeps its space in the
        // layout.
        if (weather != null) {
            weatherLayout.setVisibility(View.VISIBLE);
            weatherImg.setImageResource(weather.getIconResourceID(getActivity()));
            weatherTempTxt.setText(weather.getTemperature() + getResources().getString(R.string.temperature));
        } else {
            weatherLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops a last-call flip: removes the handler's pending reposts and cancels the animators that
     * alternateText stored in the view tag.
     */
    private void clearAnimations(TextView tv) {
        if (_statusAnimHandler != null) {
            _statusAnimHandler.removeCallbacksAndMessages(null);
        }

        Object animObj = tv.getTag();

        if (animObj != null && animObj instanceof List) {
            List<Animator> animations = (List<Animator>) animObj;
            for (Animator a : animations) {
                a.cancel();
            }
        }
    }

    /**
     * Every 4,000 ms the view flips to the other of two texts. With "A" shown and "B" given, the
     * view shows "B" at 4 s and "A" again at 8 s, because each run stores the text it replaced as
     * the next target.
     */
    private void alternateText(final TextView tv, CharSequence text) {
        // A new Handler on each call. fillView calls clearAnimations before this, so the previous
        // handler's callbacks are removed first.
        _statusAnimHandler = new Handler();

        final Runnable r = new Runnable() {
            CharSequence altText = text;

            @Override
            public void run() {
                // Captured before the flip so it becomes the next target text.
                CharSequence text = tv.getText();
                List<Animator> animations = AnimUtils.flipToTextAnimation(tv, altText);

                // The tag holds the animators so clearAnimations can cancel them.
                tv.setTag(animations);
                altText = text;

                // Reposts itself until clearAnimations or onDestroyView clears the handler.
                _statusAnimHandler.postDelayed(this, 4_000L);
            }
        };

        _statusAnimHandler.postDelayed(r, 4_000L);
    }

    /**
     * Verify flight's follow status and set the corresponding switch button state.
     */
    public void checkFollowStatus() {
        // Does nothing before the view exists or when there is no flight.
        if (_followButton == null || _flightDAO == null || _flight == null) {
            return;
        }

        // contains compares with equals, so the followed list need not hold this same instance.
        boolean isFollowed = _flightDAO.getFollowedFlights().contains(_flight);

        setFollowSwitchCheckState(isFollowed);
        displayPassengerProcess(isFollowed);
    }

    /**
     * Modify the check state of follow switch button.
     * Also avoid to fire event on switch listener to prevent infinite loop.
     */
    private void setFollowSwitchCheckState(boolean isFollowed) {
        if (_followButton == null) {
            return;
        }

        _followButton.setOnCheckedChangeListener(null);
        _followButton.setChecked(isFollowed);
        // onCreateView never sets the switch listener; this line is where it is first attached, so
        // it stays unset until the first follow-state update.
        _followButton.setOnCheckedChangeListener(this);
    }

    /**
     * Depending on the specified boolean parameter, it adds or removes the passenger's process fragment.
     */
    private void displayPassengerProcess(boolean show) {
        // Without an attachment the child fragment manager cannot be used.
        if (!isAdded()) {
            return;
        }

        // There are three cases. Showing with no fragment creates and adds one. Showing with a
        // fragment whose flight is another object hands it the current flight. Hiding removes the
        // fragment only if the frame holds it, then drops the reference. commitAllowingStateLoss
        // avoids the exception a plain commit throws after state is saved, which these async
        // callbacks can hit.
        if (show && _ppFragment == null) {
            _ppFragment = new PassengerProcessFragment();
            _ppFragment.setFlight(_flight);
            getChildFragmentManager().beginTransaction().add(R.id.passenger_process_frame, _ppFragment).commitAllowingStateLoss();
        } else if (show && _ppFragment.getFlight() != _flight) {
            _ppFragment.setFlight(_flight);
        } else if (!show) {
            Fragment f = getChildFragmentManager().findFragmentById(R.id.passenger_process_frame);

            if (f != null && f == _ppFragment) {
                getChildFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            }

            _ppFragment = null;
        }
    }

    public void onShareClick() {
        if (_flight == null) {
            return;
        }

        Resources res = getResources();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The shared text is the template filled with the flight id and ISO date, offered through
        // the system chooser.
        intent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share_flight_template, _flight.getIDVol(), _flight.getDatevolIso()));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, res.getString(R.string.share_title)));
    }

    /**
     * If the specified flight matches this fragment one, then replace it,
     * and refresh it when its details have not been fetched yet.
     */
    private void replaceFlight(Flight flight) {
        // Equality, not identity: the DAO's newer instance replaces the held one. A null or
        // non-matching lookup is ignored, since equals(null) is false under the equals contract.
        if (!_flight.equals(flight)) {
            return;
        }

        _flight = flight;
        // A fresh instance with no details yet triggers a forced fetch.
        if (_flight.getDetailsFetchStamp() == 0) {
            refreshFlight();
        }
    }

    public Flight getFlight() {
        return _flight;
    }

    /**
     * Switches a live fragment to another flight. When details already exist the view is filled at
     * once; otherwise refreshFlightIfNeeded has started a fetch whose completion fills it.
     * Resetting _gaSendDone reports the new flight's screen.
     */
    public void setFlight(Flight flight) {
        _flight = flight;
        setTitle();

        if (isAdded()) {
            checkFollowStatus();
            refreshFlightIfNeeded();
            if (_flight.getDetailsFetchStamp() != 0) {
                fillView(false);
            }
            _gaSendDone = false;

            sendScreenName();
        }
    }

    private void sendScreenName() {
        // Sends once per flight and only with a flight and an attached activity.
        if (isAdded() && !_gaSendDone && _flight != null) {
            ((NiceAirportApplication) getActivity().getApplication()).gaSendScreen(getURI());
            _gaSendDone = true;
        }
    }

    public String getURI() {
        // With no flight the path is empty.
        if (_flight == null) {
            return "";
        }

        // ARRIVAL maps to "Arrivees"; any other way maps to "Departs".
        String dep = _flight.getSens() == Flight.Way.ARRIVAL ? "Arrivees" : "Departs";
        // A flight dated after DateUtils.getDate(TOMORROW) gets its ISO date in the URI, giving
        // "Horaires_vols/<date>/Departs/Details_vol_<id>". Otherwise the URI is
        // "Horaires_vols/Departs/Details_vol_<id>".
        final boolean futureFlight = DateUtils.getDateFromString(_flight.getDatevolIso(), null).after(DateUtils.getDate(DateUtils.TOMORROW));

        return futureFlight ? BASE_URI + "/" + _flight.getDatevolIso() + "/" + dep + "/Details_vol_" + _flight.getIDVol() : BASE_URI + "/" + dep + "/Details_vol_" + _flight.getIDVol();
    }
}
