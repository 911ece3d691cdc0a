/*
 * Fetches the Firebase instance token and registers it with the push server. The token, and
 * whether the server accepted it, are stored in private preferences. onHandleIntent requests the
 * token asynchronously. On success the listener starts a WSCallTask that sends a REST call built
 * from device details, then stores the token. The task retries with a randomized, doubling backoff
 * and reports its Boolean to onWSCallCompleted, which writes the sent flag.
 * PushRegistrationManager reads the stored token from the same preferences file through
 * GCM_REG_INTENT_PREFS and GCM_TOKEN.
 */
package org.braviria.nice.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.braviria.nice.data.dao.RESTWSUtility;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.StringUtils;
import org.braviria.nice.util.WSCallTask;

/**
 * Registers this device's push token with the server.
 */
public class GCMRegistrationIntentService extends IntentService implements WSCallTaskListener
{
    /**
     * APP_ID is the last path segment of the registration URL.
     */
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String GCM_TOKEN = "GCMToken";

    /**
     * Preference key holding whether the server answered ok to the latest registration.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    private static final String TAG = "GCMRegIntentService";

    /**
     * Task name handed back to onWSCallCompleted with the result.
     */
    private static final String TASK_REG_NOTIF = "FIREBASERegPushToken";

    public static final String GCM_REG_INTENT_PREFS = "GCMRegIntentService_Prefs";

    /**
     * There are at most five calls with four waits between them. For example, a 500 ms jitter
     * gives waits of 2500, 5000, 10000 and 20000 ms.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    /**
     * Both fields are set in onHandleIntent and read later from callbacks that run after it
     * returns.
     */
    private String _token;

    private SharedPreferences _sharedPreferences;

    public GCMRegistrationIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Preferences must be assigned before the success listener or onWSCallCompleted can write
        // to them.
        _sharedPreferences = getSharedPreferences(GCM_REG_INTENT_PREFS, Context.MODE_PRIVATE);
        try
        {

            // getInstanceId is asynchronous, so onHandleIntent returns before onSuccess runs. The
            // catch below sees only exceptions thrown while starting the request, not a failed
            // token fetch.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    _token = instanceIdResult.getToken();

                    // This only starts the background task. The sent flag is written by
                    // onWSCallCompleted once the server has answered.
                    sendRegistrationToServer(_token);

                    // Store the token
                    _sharedPreferences.edit().putString(GCM_TOKEN, _token).apply();
                }
            });
        }
        catch (Exception e)
        {
            Log.d(TAG, "Failed to complete token refresh", e);
            /// There was an error with the token : mark it into the preferences
            _sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

    /**
     * Remembers whether the registration task got "ok" from the server.
     */
    @Override
    public void onWSCallCompleted(Object result, String taskName)
    {
        // The registration task returns true only on an "ok" reply, so the flag records whether
        // the server accepted the token.
        _sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, (Boolean) result).apply();
    }

    private void sendRegistrationToServer(final String token)
    {
        Log.i(TAG, "registering device");


        new WSCallTask(this, TASK_REG_NOTIF)
        {
            @Override
            protected Boolean doInBackground(Void... voids)
            {


                // Random supplies the jitter added to the first backoff.
                Random random = new Random();

                // Initialize parameters
                String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                String OSVersion = android.os.Build.VERSION.RELEASE;
                String deviceLanguage = Locale.getDefault().getISO3Language();
                String deviceCountry = getResources().getConfiguration().locale.getCountry();
                // Only the model is UTF-8 encoded; the other values go into the path unchanged.
                String deviceModel = StringUtils.encodeUTF8(Build.MODEL);

                // Generate parameters string
                String paramsString = String.format("register/1/%s/%s/android/%s/%s/%s/%s/%s", deviceID, token, OSVersion, deviceLanguage, deviceCountry, deviceModel, APP_ID);




                // The first wait is 2000 ms plus 0 to 999 ms of jitter.
                long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
                // Once a registration id is available, we need to register on our server
                // As the server might be down, we will retry it a couple times.
                for (int i = 1; i <= MAX_ATTEMPTS; i++)
                {
                    Log.d(TAG, "Attempt #" + i + " to register");

                    // Send the registration id to the server
                    String WSResult = RESTWSUtility.callWS("https://api.service.example/mobilePush/" + paramsString, null, null, false);

                    // Only "ok", ignoring case and surrounding whitespace, counts as success; null
                    // or any other reply is a failed attempt.
                    if (!(WSResult == null) && WSResult.trim().equalsIgnoreCase("ok"))
                    {
                        return true;
                    }

                    Log.e(TAG, "Failed to register on attempt " + i);
                    // No sleep follows the last attempt; the loop ends and the task returns false.
                    if  (i == MAX_ATTEMPTS)
                        break;

                    try
                    {
                        Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
                        Thread.sleep(backoff);
                    } catch (InterruptedException e1) {
                        // Interrupted: stop retrying
                        Log.d(TAG, "Thread interrupted: abort remaining retries!");
                        // Catching the interrupt clears the thread's interrupt status, so it is
                        // set again before giving up.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                    // increase backoff exponentially
                    backoff *= 2;
                }

                return false;
            }
        }.execute();
    }

    /**
     * Issue a POST request to the server.
     *
     * @param endpoint POST address.
     * @param params   request parameters.
     * @throws java.io.IOException propagated from POST.
     */
    private void post(String endpoint, Map<String, String> params) throws IOException {

        // Joins the map values with slashes in a fixed key order; a missing key appears as the
        // text "null" in the path.
        String paramsString = params.get("registration") + "/"+ params.get("deviceID") + "/"
                + params.get("regId") + "/" + params.get("OS") + "/"
                + params.get("OSVersion") + "/" + params.get("deviceLanguage") + "/"
                + params.get("deviceCountry") + "/" + params.get("deviceModel") + "/"
                + params.get("application");

        URL url;
        HttpURLConnection conn;
        try {

            // endpoint is joined to "register/" directly, so it needs its own trailing slash.
            url = new URL(endpoint + "register/" + paramsString);
            Log.d(TAG, "URL : " + url.toString());
            conn = null;

        } catch (MalformedURLException e) {
            // A malformed URL is rethrown as an unchecked IllegalArgumentException rather than the
            // declared IOException.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }

        try {
            Log.d("URL", "> " + url);
            conn = (HttpURLConnection) url.openConnection();


            // Use the application's SSL context for HTTPS
            if (conn instanceof HttpsURLConnection)
            {
                ((HttpsURLConnection) conn)
                        .setSSLSocketFactory(RESTWSUtility.getSSLContext().getSocketFactory());
            }

            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // A fixed length of 0 plus an empty write sends a POST with no body; all data travels
            // in the path.
            conn.setFixedLengthStreamingMode(0);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request with an empty body
            OutputStream out = conn.getOutputStream();
            out.write(new byte[0]);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, throws IOException, and the
            // finally block still disconnects.
            if (status != 200) {
                throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
