/*
 * Stand-in for the maker's media library class NewVersionRemindorReceiver: receives the
 * "updated from 2.1 to 2.2" broadcast the app registers it for; it only logs it.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NewVersionRemindorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NewVersionRemindor", "received " + (intent == null ? null : intent.getAction()));
    }
}
