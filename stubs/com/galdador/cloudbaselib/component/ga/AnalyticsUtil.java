/*
 * Stand-in for the maker's base library class com.galdador.cloudbaselib.component.ga.AnalyticsUtil:
 * the analytics reporter. It sends nothing; events are only logged.
 */
package com.galdador.cloudbaselib.component.ga;

import android.app.Activity;
import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;

public final class AnalyticsUtil {
    private static final AnalyticsUtil INSTANCE = new AnalyticsUtil();

    private AnalyticsUtil() {
    }

    public static AnalyticsUtil getInstance() {
        return INSTANCE;
    }

    public void onStart(Activity activity, CcdiClient client) {
    }

    public void onStop(Activity activity) {
    }

    public void sendEvent(String action, String label, long value) {
        Log.v("AnalyticsUtil", action + " " + label + " " + value);
    }
}
