/*
 * Stand-in for the maker's media library class DlnaInterfaceResultReceiver: turns the on-device
 * media server's check result broadcast into handler message 7002 (obj Boolean).
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public class DlnaInterfaceResultReceiver extends BroadcastReceiver {

    /** Sent by the media server check with EXTRA_RESULT: true = it is on the DLNA interface. */
    public static final String ACTION_DLNA_INTERFACE_RESULT =
            "com.galdador.cloudmediacorelib.action.DLNA_INTERFACE_RESULT";
    public static final String EXTRA_RESULT = "com.galdador.cloudmediacorelib.extra.RESULT";

    private static final int MSG_DLNA_INTERFACE_RESULT = 7002;

    private Handler mHandler;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public IntentFilter getIntentFilter() {
        return new IntentFilter(ACTION_DLNA_INTERFACE_RESULT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mHandler != null && intent != null && ACTION_DLNA_INTERFACE_RESULT.equals(intent.getAction())) {
            Boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_DLNA_INTERFACE_RESULT, result));
        }
    }
}
