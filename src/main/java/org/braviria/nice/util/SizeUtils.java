/*
 * Converts between dp, sp and pixels using the system display metrics, which describe the whole
 * screen rather than a given activity. At density 2.0, for example, 24 dp gives 48 px.
 */
package org.braviria.nice.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class SizeUtils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Even this float overload rounds to a whole pixel.
     */
    public static float dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int spToPx(int sp) {
        // The cast truncates the value instead of rounding it.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }
}
