/*
 * Stand-in for the maker's SDK class com.galdador.aop.util.NetworkUtility: the connection state from
 * ConnectivityManager, and this device's own address.
 */
package com.galdador.aop.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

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

    /** The first address of an up, non-loopback interface of the asked family, or "" when none. */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
                        continue;
                    }
                    if (useIPv4 && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                    if (!useIPv4 && addr instanceof Inet6Address) {
                        String s = addr.getHostAddress();
                        int zone = s.indexOf('%');
                        return zone < 0 ? s : s.substring(0, zone);
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // no interface list: no address
        }
        return "";
    }
}
