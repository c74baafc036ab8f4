/*
 * Stand-in for the maker's SDK class com.galdador.aop.util.igware.Utils: there is no cloud portal
 * app on this machine, so the app never uses the portal.
 */
package com.galdador.aop.util.igware;

import android.content.Context;

public final class Utils {
    private Utils() {
    }

    public static boolean isUsePortal(Context context) {
        return false;
    }
}
