/*
 * Stand-in for the maker's base library class com.galdador.cloudbaselib.utility.Graphic: screen
 * density and size.
 */
package com.galdador.cloudbaselib.utility;

import android.content.Context;

public final class Graphic {
    private Graphic() {
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isSw600Dp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
