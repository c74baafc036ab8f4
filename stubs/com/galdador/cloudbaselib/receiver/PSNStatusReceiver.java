/*
 * Stand-in for the maker's base library class PSNStatusReceiver: turns the cloud service's
 * "cloud PC created / deleted" broadcasts into handler messages 6300 / 6301 whose obj is the
 * current cloud PC id as a Long (Long.MAX_VALUE when there is none).
 */
package com.galdador.cloudbaselib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.galdador.aop.util.GlobalPreferencesManager;

public class PSNStatusReceiver extends BroadcastReceiver {
    public static final String ACTION_PSN_CREATED = "com.galdador.ccd.action.ACTION_PSN_CREATED";
    public static final String ACTION_PSN_DELETED = "com.galdador.ccd.action.ACTION_PSN_DELETED";
    private static final int MSG_PSN_CREATED = 6300;
    private static final int MSG_PSN_DELETED = 6301;

    private Handler mHandler;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PSN_CREATED);
        filter.addAction(ACTION_PSN_DELETED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mHandler == null || intent == null || intent.getAction() == null) {
            return;
        }
        if (ACTION_PSN_CREATED.equals(intent.getAction())) {
            // The cloud service stores the new cloud PC's id before it broadcasts.
            long id = GlobalPreferencesManager.getLong(context, "cloud_pc_device_id", -1);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PSN_CREATED, Long.valueOf(id == -1 ? Long.MAX_VALUE : id)));
        } else if (ACTION_PSN_DELETED.equals(intent.getAction())) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PSN_DELETED, Long.valueOf(Long.MAX_VALUE)));
        }
    }
}
