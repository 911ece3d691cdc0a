/*
 * Holds a weather code and temperature and resolves the code to a drawable named wsymbol_ plus the
 * code; for example code 12 gives wsymbol_12.
 */
package org.braviria.nice.data;

import android.content.Context;

import org.braviria.nice.R;

public class Weather {

    private static final String TAG = "WeatherForecast";
    private String code;
    private int temperature;
    private long timestamp;

    public Weather(String code, int temperature) {
        // -1 marks a reading without a timestamp.
        this(code, temperature, -1);
    }

    public Weather(String code, int temperature, long timestamp) {
        this.code = "wsymbol_" + code;
        this.temperature = temperature;
        this.timestamp = timestamp;
    }

    public int getTemperature() {
        return temperature;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIconResourceID(Context context) {
        int id = context.getResources().getIdentifier(code, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no such drawable exists, so unknown codes fall back to
        // wsymbol_999.
        if (id == 0) {
            return R.drawable.wsymbol_999;
        }
        return id;
    }
}
