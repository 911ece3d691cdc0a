package org.braviria.nice.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Flight;
import org.braviria.nice.data.dao.RESTWSUtility;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.WSCallTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to manage push notifications registration.
 */
public class PushRegistrationManager
{
    private static final String TAG = "PushRegistrationManager";

    public static final String TASK_NOTIF_STATUS = "NotifStatus";
    public static final String TASK_REG_FLIGHT = "RegisterFlight";
    public static final String TASK_UNREG_FLIGHT = "UnregisterFlight";

    public static final String NOTIF_TYPE_FLIGHT = "notifFlight";
    public static final String NOTIF_TYPE_COM = "notifComm";

    public static final String FIELD_CODE = "code";
    public static final String FIELD_RESULT = "result";
    public static final String FIELD_ERROR = "error";

    /**
     * Only code 1 counts as success. Any other code, or a missing one, gives false.
     */
    public static final int RES_CODE_OK = 1;

    /**
     * Register for tracking notifications for a given flight.
     * @param flight the flight to register for
     * @param context the application context
     * @param taskListener the listener to warn when the task is finished
     * @return true if the process started successfully, false if there is a pre requisite missing
     */
    public static boolean registerForFlight(final Flight flight, final Context context, WSCallTaskListener taskListener)
    {
        // Returns false without starting anything when the flight is null, no token is stored yet
        // or connectivityTest fails. Otherwise it returns true at once, and the outcome is the
        // task's Boolean.
        if (flight == null || getRegistrationId(context) == null)
        {
            return false;
        }

        if (!DataManagerSingleton.getInstance().connectivityTest())
        {
            return false;
        }

        new WSCallTask(taskListener, TASK_REG_FLIGHT)
        {
            @Override
            protected Boolean doInBackground(Void... voids)
            {
                String registrationId = getRegistrationId(context);

                // The zero values let the catch below tell a failed day parse from a failed time
                // parse.
                long volTimestamp = 0L;
                long scheduledTimestamp = 0L;

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                SimpleDateFormat simpleDateHourFormat = new SimpleDateFormat("yyyyMMdd-HH:mm");

                try
                {
                    // The day is parsed as midnight in the device's default time zone.
                    Date volDate = simpleDateFormat.parse(flight.getDatevolIso());
                    volTimestamp = volDate.getTime();

                    Date scheduledDate;
                    // Arrivals use HP as the scheduled time, and departures use HeureEsc.
                    if (flight.getSens() ==  Flight.Way.ARRIVAL)
                    {
                        scheduledDate =simpleDateHourFormat.parse(flight.getDatevolIso() + "-" + flight.getHP());
                    }
                    else
                    {
                        scheduledDate =simpleDateHourFormat.parse(flight.getDatevolIso() + "-" + flight.getHeureEsc());
                    }
                    scheduledTimestamp = scheduledDate.getTime();
                }
                catch (ParseException pe)
                {
                    pe.printStackTrace();
                    // If the day parsed but the time did not, registration continues with a
                    // scheduled timestamp of 0. If the day failed, it aborts.
                    if (volTimestamp == 0L)
                    {
                        return false;
                    }
                }

                // build service parameters string
                String paramsString;
                try
                {
                    // Timestamps are sent in seconds, e.g. 1700000000000 ms becomes 1700000000.
                    paramsString = "flightTracker" + "/" +
                            registrationId + "/" +
                            flight.getIDVol() + "/" +
                            (volTimestamp / 1000L) + "/" +
                            (scheduledTimestamp / 1000L) + "/";

                    // The status is URL-encoded because it becomes a single path segment. An empty
                    // status sends "null/null/" so the segment count stays the same.
                    if (!flight.getStatus().isEmpty())
                    {
                        paramsString += URLEncoder.encode(flight.getStatus(),"UTF-8")  + "/" +
                            flight.getCodeEVE().trim() + "/";
                    }
                    else
                    {
                        paramsString += "null/null/";
                    }


                    // The last segment is A for an arrival and D otherwise.
                    paramsString += (flight.getSens() == Flight.Way.ARRIVAL) ? "A" : "D";
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                    return false;
                }

                Log.d(TAG,"Params string : " + paramsString);

                // ws result is invalid (null result) so do nothing
                JSONObject wsResult = RESTWSUtility.callEZWS("https://api.service.example/api/anca/v1/", paramsString);
                Log.d(TAG,"JSON : " + wsResult);
                if (wsResult == null)
                {
                    Log.e(TAG,"registerForFlight wsResult is null");
                    return false;
                }

                int resultCode;
                try
                {
                    resultCode = wsResult.getInt(FIELD_CODE);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return false;
                }

                if (resultCode == RES_CODE_OK)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }.execute();
        return true;
    }

    /**
     * Unregisters for tracking notifications for a given flight.
     * @param flight the flight to unregister for
     * @param context application context
     * @param taskListener the listener that will warn when the operation is finished
     * @return true if the process started, false if a prerequisite is missing
     */
    public static boolean unregisterFromFlight(final Flight flight, final Context context, WSCallTaskListener taskListener)
    {
        if (flight == null)
        {
            return false;
        }

        if (!DataManagerSingleton.getInstance().connectivityTest())
        {
            return false;
        }

        new WSCallTask(taskListener, TASK_UNREG_FLIGHT)
        {
            @Override
            protected Boolean doInBackground(Void... voids)
            {
                // Unregistering needs only the flight's day, and any parse failure aborts.
                String registrationId = getRegistrationId(context);

                long volTimestamp;

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

                try
                {
                    Date volDate = simpleDateFormat.parse(flight.getDatevolIso());
                    volTimestamp = volDate.getTime();
                }
                catch (ParseException pe)
                {
                    pe.printStackTrace();
                    return false;
                }

                // build service parameters string
                String paramsString;

                // The path is deleteFlightTracker/token/flightId/daySeconds, with no trailing
                // slash.
                paramsString = "deleteFlightTracker" + "/" +
                        registrationId + "/" +
                        flight.getIDVol() + "/" +
                        (volTimestamp / 1000L);


                Log.d(TAG,"Params string : " + paramsString);

                // ws result is invalid (null result) so do nothing
                JSONObject wsResult = RESTWSUtility.callEZWS("https://api.service.example/api/anca/v1/", paramsString);
                if (wsResult == null)
                {
                    return false;
                }
                Log.d(TAG,"JSON : " + wsResult);

                int resultCode;
                try
                {
                    resultCode = wsResult.getInt(FIELD_CODE);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return false;
                }

                if (resultCode == RES_CODE_OK)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }.execute();
        return true;
    }

    /**
     * Updates the notification status for the given type.
     * @param notifType notification type (example : NOTIF_TYPE_COM, NOTIF_TYPE_FLIGHT
     * @param activation true to activate notification, false to deactivate it
     * @param context application context
     * @param taskListener listener that will warn when the task is finished
     * @return true if the process started, false if there is a missing configuration
     */
    public static boolean setProviderNotifStatus(final String notifType, final boolean activation,final Context context, WSCallTaskListener taskListener)
    {
        // Only NOTIF_TYPE_COM and NOTIF_TYPE_FLIGHT are accepted. A null or any other type returns
        // false before a task is started.
        if ((notifType == null) || (!NOTIF_TYPE_COM.equals(notifType) && !NOTIF_TYPE_FLIGHT.equals(notifType)))
        {
            return false;
        }

        if (getRegistrationId(context) == null || !DataManagerSingleton.getInstance().connectivityTest())
        {
            return false;
        }

        new WSCallTask(taskListener, TASK_NOTIF_STATUS)
        {
            @Override
            protected Boolean doInBackground(Void... voids)
            {
                String registrationId = getRegistrationId(context);

                // build service parameters string
                String paramsString = "setStatusNotificationByType" + "/" +
                        notifType + "/" +
                        registrationId + "/" +
                        (activation ? "1" : "0");

                // The activation flag is sent as "1" or "0" in the last path segment.
                Log.d(TAG,"Params string : " + paramsString);

                // ws result is invalid (null result) so do nothing
                JSONObject wsResult = RESTWSUtility.callEZWS("https://api.service.example/api/anca/v1/", paramsString);
                Log.d(TAG,"JSON : " + wsResult);
                if (wsResult == null)
                {
                    Log.e(TAG,"setProviderNotifStatus wsResult is null");
                    return false;
                }

                int resultCode;
                try
                {
                    resultCode = wsResult.getInt(FIELD_CODE);
                }
                catch (JSONException e)
                {
                    return false;
                }

                if (resultCode == RES_CODE_OK)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }.execute();
        return true;
    }

    /**
     * Returns the token stored by GCMRegistrationIntentService, or null before any token has been
     * saved.
     */
    public static String getRegistrationId(Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences(GCMRegistrationIntentService.GCM_REG_INTENT_PREFS, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(GCMRegistrationIntentService.GCM_TOKEN, null);
        if (registrationId == null)
        {
            Log.i(TAG, "Registration not found.");
            return null;
        }
        return registrationId;
    }

}
