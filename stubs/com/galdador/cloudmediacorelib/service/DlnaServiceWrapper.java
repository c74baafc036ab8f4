/*
 * Stand-in for the maker's media library class DlnaServiceWrapper: binds the DLNA service
 * (action ACTION, in this package) and unbinds it by the token it handed out.
 */
package com.galdador.cloudmediacorelib.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

public class DlnaServiceWrapper {
    public static final String ACTION = "com.galdador.cloudmediacorelib.service.DLNA_SERVICE";

    public static class ServiceToken {
        final Context mContext;
        final ServiceConnection mConnection;

        ServiceToken(Context context, ServiceConnection connection) {
            mContext = context;
            mConnection = connection;
        }
    }

    /** Binds the DLNA service; null when it cannot be bound. */
    public static ServiceToken bindToService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        try {
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return new ServiceToken(context, connection);
            }
        } catch (SecurityException e) {
            Log.w("DlnaServiceWrapper", "cannot bind: " + e);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        try {
            token.mContext.unbindService(token.mConnection);
        } catch (IllegalArgumentException e) {
            // not bound any more
        }
    }
}
