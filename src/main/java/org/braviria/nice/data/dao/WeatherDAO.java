/*
 * Fetches local weather from a SOAP service and keeps three days of it, today and the next two, in
 * a static in-memory cache valid for 15 minutes. getLocalWeatherAsync checks connectivity and then
 * runs the lookup for today on a WSCallTask started through DataManagerSingleton; getLocalWeather
 * can also be called directly. A missing or stale entry for the requested day triggers one service
 * call that refreshes all three days at once.
 */
package org.braviria.nice.data.dao;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import org.braviria.nice.data.DataManagerSingleton;
import org.braviria.nice.data.Weather;
import org.braviria.nice.listener.WSCallTaskListener;
import org.braviria.nice.util.WSCallTask;
import org.ksoap2.serialization.SoapObject;

public class WeatherDAO extends SOAPWSUtility{

    private final static String TAG = "WeatherDAO";

    private static final String SOAP_ACTION = "urn:getLocalWeather";
    private static final String NAMESPACE = "urn:getLocalWeatherwsdl";

    /**
     * 15 * 60 * 1000 = 900000 milliseconds.
     */
    private static final int WEATHER_CACHE_TIME = 15 * 60 * 1000;

    /**
     * Today uses the bare names. Day d of 1 or 2 appends d, so day 2 reads codemeteoj2 and
     * tempmaxj2, a maximum temperature rather than tempj.
     */
    private static final String FIELD_CODE = "codemeteoj";
    private static final String FIELD_TEMPMAX = "tempmaxj";
    private final static String FIELD_TEMP = "tempj";

    /**
     * Static, so the cache is shared by every caller; keyed by day offset 0 to 2.
     */
    private static Map<Integer, Weather> mLocalWeatherMap;

    public static final String TASK_FETCH_WEATHER = "fetchWeather";

    /**
     * Returns null without starting a task when the connectivity test fails.
     */
    public static AsyncTask<Void, Integer, Object> getLocalWeatherAsync(WSCallTaskListener taskListener){
        if (!DataManagerSingleton.getInstance().connectivityTest()){
            return null;
        }
        WSCallTask weatherAsyncTask = new WSCallTask(taskListener, TASK_FETCH_WEATHER) {
            @Override
            protected Weather doInBackground(final Void... voids) {

                return getLocalWeather();
            }
        };
        return DataManagerSingleton.startMyTask(weatherAsyncTask, new Void[0]);
    }

    public static Weather getLocalWeather(){
       return getLocalWeather(0);
    }

    /**
     * Staleness is judged from the requested day's own timestamp: an entry stored at time T is
     * reused until now minus T exceeds 900000 ms.
     */
    public static Weather getLocalWeather(int day) {

        long curTime = System.currentTimeMillis();
        String code, temp;
        Weather ret;

        if((mLocalWeatherMap == null)){
            mLocalWeatherMap = new HashMap<Integer, Weather>(3);
        }
        ret = mLocalWeatherMap.get(day);
        if((ret == null) || ((curTime - ret.getTimestamp()) >
                WEATHER_CACHE_TIME)) {

            final SoapObject result = callWeatherWS();
            if (result == null) {
                return null;
            }

            try {
                // If parsing stops part-way, days already parsed keep their new values and later
                // days keep their old ones, and the requested day is still read from the map
                // afterwards.
                for (int d : new int[]{0, 1, 2}) {

                    boolean today = d <= 0;
                    code = today ? FIELD_CODE : FIELD_CODE + d;
                    code = result.getPropertyAsString(code);
                    temp = result.getPropertyAsString(today ? FIELD_TEMP : FIELD_TEMPMAX + d);

                    // A Weather entry has a code and temp info
                    ret = new Weather(code, Integer.parseInt(temp), curTime);
                    // Cache it
                    mLocalWeatherMap.put(d, ret);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ret = mLocalWeatherMap.get(day);
        }
        return ret;
    }


    /**
     * Calls the getLocalWeather operation, passing the username and password as headers to callWS.
     */
    private static SoapObject callWeatherWS() {

        // Server address
        final String url = "https://app.example/webservices/"
                + "execute/NUSOAP/flights";

        // Authentication
        HashMap<String, Object> headers = new HashMap<String, Object>();
        headers.put("ws_username", "ws_user@app.example");
        headers.put("ws_password", "WS_PASSWORD_PLACEHOLDER");

        return callWS(url, NAMESPACE, SOAP_ACTION,
                "getLocalWeather", headers);
    }

}
