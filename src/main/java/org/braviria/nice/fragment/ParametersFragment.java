/*
 * Options screen with two switches for flight and communication push notifications, a warning
 * shown when notifications are off system-wide, and a button that opens this app's system
 * settings. The switches start from the "NotificationPrefs" shared preferences, on by default, and
 * a change is written back only after PushRegistrationManager reports a successful server
 * registration. On failure the switch flips back and an error dialog appears. onResume refreshes
 * the warning and sends the screen name.
 */
package org.braviria.nice.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import org.braviria.nice.R;
import org.braviria.nice.application.NiceAirportApplication;
import org.braviria.nice.fragment.dialog.InformationDialogFragment;
import org.braviria.nice.gcm.PushRegistrationManager;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.view.Switch;

/**
 * Fragment for all the general preferences about parameters.
 */
public class ParametersFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String URI = "Options";

    public static final String TAG = "ParametersFragment";

    /**
     * Preference file and keys holding the last notification states the server accepted.
     */
    public static final String PREFS_NOTIFS = "NotificationPrefs";
    public static final String NOTIF_FLIGHT_ENABLED = "FlightNotifState";
    public static final String NOTIF_COM_ENABLED = "ComNotifState";

    private SharedPreferences mPrefs;
    private View mWarningView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the notification prefs SharedPreferences
        mPrefs = getActivity().getSharedPreferences(PREFS_NOTIFS, Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parameters, container, false);

        mWarningView = view.findViewById(R.id.notif_dis_warning);

        view.findViewById(R.id.open_params_bt).setOnClickListener(this);

        Switch flightNotifSwitch = (Switch)view.findViewById(R.id.flight_notif_switch);
        Switch comNotifSwitch = (Switch)view.findViewById(R.id.com_notif_switch);

        // Set the switches checked states based on stored preferences
        if (mPrefs != null) {
            // Defaulting to true shows both types as on until a state has been stored.
            flightNotifSwitch.setChecked(mPrefs.getBoolean(NOTIF_FLIGHT_ENABLED, true));
            comNotifSwitch.setChecked(mPrefs.getBoolean(NOTIF_COM_ENABLED, true));
        }

        // Listeners are attached after setChecked so restoring the saved state does not trigger a
        // server call.
        flightNotifSwitch.setOnCheckedChangeListener(this);
        comNotifSwitch.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(getResources().getString(R.string.options));
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
        if (mWarningView != null) {
            // Recomputed on every resume, so coming back from system settings updates the warning.
            mWarningView.setVisibility(notificationManagerCompat.areNotificationsEnabled() ? View.GONE : View.VISIBLE);
        }

        ((NiceAirportApplication)getActivity().getApplication()).gaSendScreen(URI);
    }

    /**
     * Called by Android when a notification switch is toggled. Registers the new Flight or Com
     * notification status on the server.
     *
     * @param switchView the switch that the user toggled
     * @param isChecked whether the user toggled the switch on or off
     */
    @Override
    public void onCheckedChanged(CompoundButton switchView, final boolean isChecked) {
        // A false return from setProviderNotifStatus means the request did not go out, so the
        // error dialog and revert happen at once; otherwise the callback below decides later.
        String notifType;
        final String key;
        // notifType tells the server which notification type to change; a switch with any other id
        // is ignored.
        if (switchView.getId() == R.id.flight_notif_switch) {
            notifType = "notifFlight";
            key = NOTIF_FLIGHT_ENABLED;
        } else if (switchView.getId() == R.id.com_notif_switch) {
            notifType = "notifComm";
            key = NOTIF_COM_ENABLED;
        } else return;

        // Call setProviderNotifStatus with a callback that is called once the registration is done
        if (!PushRegistrationManager.setProviderNotifStatus(notifType, isChecked, getActivity(), new WSCallTaskListener() {
            // Runs after the registration call; on failure it reverts the switch only while
            // attached, and skips the dialog once state is saved because a dialog cannot then be
            // shown safely.
            @Override
            public void onWSCallCompleted(Object result, String tag) {
                // Registration for notifications worked, so store it in preferences
                if ((Boolean)result) {
                    // Preferences change only on success, so they hold the state the server
                    // accepted.
                    updateNotifStateInPrefs(key, isChecked);
                } else if (isAdded()) {
                    // Put a pop up on the screen, unless the app has gone to the background
                    if (!isStateSaved()) displayErrorDialog();
                    // Revert the checkbox back to what it was before
                    revertCheckStatus(switchView);
                }
            }
        })) {
            // Put a pop up on the screen
            displayErrorDialog();
            // Revert the checkbox back to what it was before
            revertCheckStatus(switchView);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.open_params_bt) {
            openInfoScreen();
        }
    }

    /**
     * Stores the success of the remote registration for notification types in shared preferences
     *
     * @param key the key to store the state
     * @param val whether the state is on or off
     */
    private void updateNotifStateInPrefs(String key, boolean val) {
        // Without preferences, the new state is not stored.
        if (mPrefs == null) return;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, val);
        // apply writes in the background and does not report errors.
        editor.apply();
    }

    /**
     * Gives an error dialog to the user in case the remote registration fails
     */
    private void displayErrorDialog() {
        // The dialog is shown under the tag "errorDialog".
        InformationDialogFragment.newInstance(false, getString(R.string.server_error), null).show(
                getFragmentManager(), "errorDialog");
    }

    /**
     * Reverts the checkbox back to what it was before if the remote registration fails
     *
     * @param view the checkbox view
     */
    private void revertCheckStatus(CompoundButton view) {
        // Detaching the listener around toggle stops the revert from calling onCheckedChanged and
        // sending another registration.
        view.setOnCheckedChangeListener(null);
        view.toggle();
        view.setOnCheckedChangeListener(this);
    }

    /**
     * Opens an Info screen from the Settings page on the phone for this app so the user may
     * disable notifications at the app level.
     */
    private void openInfoScreen() {
        // getActivity is needed below, so nothing happens when the fragment is detached.
        if (!isAdded()) return;
        try {
            // Opens this package's details page; if no activity handles it, the general
            // application list opens instead.
            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.parse("package:" + getActivity().getApplicationContext()
                    .getPackageName()));
            startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }
}
