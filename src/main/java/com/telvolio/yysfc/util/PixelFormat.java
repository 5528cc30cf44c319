/*
 * Converts dip to whole pixels by screen density, rounding half up: 10 dip at density 1.5 gives
 * 15.5, which becomes 15.
 */
package com.telvolio.yysfc.util;

import android.content.Context;

public class PixelFormat {

    /**
     * dip -> px
     */
    public static int formatDipToPx(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }
}
