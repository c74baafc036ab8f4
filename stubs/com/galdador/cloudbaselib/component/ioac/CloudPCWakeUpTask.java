/*
 * Stand-in for the maker's base library class CloudPCWakeUpTask: wakes the signed-in user's cloud
 * PC through the cloud client (keepMediaServerAwake), retrying until it answers or the wake-up
 * times out, then posts 6001 (arg1 type, arg2 track, obj data) or 6002 to its handler.
 */
package com.galdador.cloudbaselib.component.ioac;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;

public class CloudPCWakeUpTask {
    private static final int MSG_WAKE_UP_SUCCESS = 6001;
    private static final int MSG_WAKE_UP_TIMEOUT = 6002;
    private static final long TIMEOUT_MS = 30000;
    private static final long RETRY_MS = 2000;

    private final CcdiClient mClient;
    private final Handler mHandler;
    private final Context mContext;
    private volatile Thread mTask;

    public CloudPCWakeUpTask(CcdiClient client, Handler handler, Context context) {
        mClient = client;
        mHandler = handler;
        mContext = context.getApplicationContext();
    }

    public void startWakeUpTask(final int type, final int track, final Object data) {
        cancelTimer();
        Thread task = new Thread("CloudPCWakeUp") {
            @Override
            public void run() {
                long deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS;
                while (true) {
                    // Waking and reporting are one step, so the "now online" broadcast that
                    // cancels the timer cannot come between them and drop the report.
                    synchronized (CloudPCWakeUpTask.this) {
                        if (mTask != this) {
                            return;
                        }
                        boolean awake = wakeOnce();
                        if (awake || SystemClock.elapsedRealtime() >= deadline) {
                            mTask = null;
                            if (mHandler != null) {
                                mHandler.sendMessage(mHandler.obtainMessage(
                                        awake ? MSG_WAKE_UP_SUCCESS : MSG_WAKE_UP_TIMEOUT, type, track, data));
                            }
                            return;
                        }
                    }
                    try {
                        Thread.sleep(RETRY_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mTask = task;
        task.start();
    }

    private boolean wakeOnce() {
        long pcId = GlobalPreferencesManager.getLong(mContext, "cloud_pc_device_id", -1);
        if (pcId == -1 || pcId == Long.MAX_VALUE || mClient == null) {
            return false;
        }
        try {
            return mClient.keepMediaServerAwake(pcId) >= 0;
        } catch (AcerCloudException e) {
            return false;
        }
    }

    public boolean isTimerStarted() {
        return mTask != null;
    }

    public synchronized void cancelTimer() {
        Thread task = mTask;
        mTask = null;
        if (task != null) {
            task.interrupt();
        }
    }
}
