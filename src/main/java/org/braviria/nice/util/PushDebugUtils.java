/*
 * Asks a debug web service to register this device's push registration id for flight tracking, and
 * runs the call on a WSCallTask. register returns false without starting anything when the
 * connectivity test fails. Otherwise it returns true at once, before the call finishes, and the
 * listener later receives the Boolean outcome with the id TASK_DEB_FLIGHT.
 */
package org.braviria.nice.util;

import android.content.Context;
import android.util.Log;

import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.dao.RESTWSUtility;
import org.braviria.nice.gcm.PushRegistrationManager;
import org.braviria.nice.listener.WSCallTaskListener;
import org.json.JSONException;
import org.json.JSONObject;

public class PushDebugUtils {

    private final static String TAG = "PushDebugUtils";

    public static final String TASK_DEB_FLIGHT = "debugFlightTracker";
    public static final String FIELD_CODE = "code";
    public static final int RES_CODE_OK = 1;

    public static boolean register(WSCallTaskListener listener, final Context appContext) {

        if(!DataManagerSingleton.getInstance().connectivityTest())
            return false;

        WSCallTask task = new WSCallTask(listener, TASK_DEB_FLIGHT) {
            protected Boolean doInBackground(Void... params) {

                // The request path is the task name followed by a slash and the registration id.
                final JSONObject wsResult = RESTWSUtility.callEZWS("https://mobile.terminal.example/api/anca/v1/", "debugFlightTracker" + "/" + PushRegistrationManager.getRegistrationId(appContext));
                Log.d(TAG, "JSON : " + wsResult);
                if (wsResult == null) {
                    Log.e(TAG, "registerForFlight wsResult is null");
                    return false;
                }
                else {
                    try {
                        // The outcome is true only when "code" equals RES_CODE_OK. A missing or
                        // non-integer code throws JSONException, which leads to false.
                        int res = wsResult.getInt(PushDebugUtils.FIELD_CODE);
                        if (res == RES_CODE_OK) {
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        };

        task.execute();
        return true;
    }
}
