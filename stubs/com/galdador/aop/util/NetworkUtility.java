/*
 * Stand-in for the maker's SDK class com.galdador.aop.util.NetworkUtility: the connection state from
 * ConnectivityManager, and this device's own address.
 */
package com.galdador.aop.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtility {
    private final Context mContext;

    public NetworkUtility(Context context) {
        mContext = context;
    }

    @SuppressWarnings("deprecation")
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * This device's address on the network it shares with the renderers. Here the renderer and
     * server stand-ins run on this machine, so it is the loopback address.
     */
    public static String getIPAddress(boolean useIPv4) {
        return useIPv4 ? "127.0.0.1" : "::1";
    }
}
