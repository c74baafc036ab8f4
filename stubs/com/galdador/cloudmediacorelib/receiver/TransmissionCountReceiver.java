/*
 * Stand-in for the maker's media library class TransmissionCountReceiver: turns the download /
 * upload queue count broadcast into handler message 7104 (arg1 count, arg2 direction).
 */
package com.galdador.cloudmediacorelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.galdador.cloudbaselib.utility.Sys;

public class TransmissionCountReceiver extends BroadcastReceiver {

    /**
     * Sent by the downloader and uploader whenever a queue's size changes, with EXTRA_DIRECTION
     * (1 download, 2 upload) and EXTRA_COUNT (the items still queued; if absent it is read
     * through Sys.getTransmissionCount).
     */
    public static final String ACTION_TRANSMISSION_COUNT =
            "com.galdador.cloudmediacorelib.action.TRANSMISSION_COUNT";
    public static final String EXTRA_DIRECTION = "com.galdador.cloudmediacorelib.extra.DIRECTION";
    public static final String EXTRA_COUNT = "com.galdador.cloudmediacorelib.extra.COUNT";

    private static final int MSG_QUEUE_TRANSMISSION_COUNT = 7104;

    private Handler mHandler;
    private int mDirection;

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** direction: 0 both queues, 1 downloads only, 2 uploads only. */
    public IntentFilter getIntentFilter(int direction) {
        mDirection = direction;
        return new IntentFilter(ACTION_TRANSMISSION_COUNT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mHandler == null || intent == null || !ACTION_TRANSMISSION_COUNT.equals(intent.getAction())) {
            return;
        }
        int direction = intent.getIntExtra(EXTRA_DIRECTION, 0);
        if ((direction != 1 && direction != 2) || (mDirection != 0 && mDirection != direction)) {
            return;
        }
        int count = intent.getIntExtra(EXTRA_COUNT, -1);
        if (count < 0) {
            count = Sys.getTransmissionCount(context, direction);
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUEUE_TRANSMISSION_COUNT, count, direction));
    }
}
