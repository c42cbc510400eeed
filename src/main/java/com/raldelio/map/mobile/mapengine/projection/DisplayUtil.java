/*
 * Converts density-independent pixels to screen pixels using the display density.
 */
package com.raldelio.map.mobile.mapengine.projection;

import android.content.Context;

/** Screen density conversions (dp -> px). */
public class DisplayUtil {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 3dp at density
        // 1.5 is 4.5, which gives 5.
        return (int) (toPixels(context, dp) + 0.5f);
    }

    public static float toPixels(Context context, float dp) {
        return dp * getDensity(context);
    }
}
