/*
 * Stand-in for the maker's base library class IoacUtility: before a cloud-PC action, checks the
 * network and the cloud PC's connection state (global preference
 * cloud_pc_device_connection_state: 1 unreachable, 2 online, 3 asleep, 4 connecting). Online
 * lets the action go on; asleep shows the wake-up dialog and starts a CloudPCWakeUpTask, whose
 * 6001 replays the action through the caller's handler (6002 on timeout).
 */
package com.galdador.cloudbaselib.component.ioac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Toast;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.c5music.R;
import com.galdador.cloudbaselib.utility.Sys;

public class IoacUtility {
    public static final int STATE_UNREACHABLE = 1;
    public static final int STATE_ONLINE = 2;
    public static final int STATE_ASLEEP = 3;
    public static final int STATE_CONNECTING = 4;

    private final Activity mActivity;
    private final CcdiClient mClient;
    private final CloudPCWakeUpTask mWakeUpTask;
    private ProgressDialog mWakeupDialog;

    public IoacUtility(Activity activity, CcdiClient client, android.os.Handler handler) {
        mActivity = activity;
        mClient = client;
        mWakeUpTask = new CloudPCWakeUpTask(client, handler, activity);
    }

    /** True when the action may go on now; otherwise the user was told why, or a wake-up started. */
    public boolean checkNetworkIoac(int action, int position, Object obj) {
        if (!new NetworkUtility(mActivity).isNetworkConnected()) {
            toast(R.string.client_offline);
            return false;
        }
        if (Sys.isNoSyncMode(mActivity, mClient)) {
            toast(R.string.toast_enable_mobile_network_streaming);
            return false;
        }
        int state = checkIOAC(action, position, obj);
        if (state == STATE_UNREACHABLE) {
            toast(R.string.cloud_pc_unreachable);
        }
        return state == STATE_ONLINE;
    }

    /** The cloud PC's state; an asleep or connecting PC gets the wake-up dialog and task. */
    public int checkIOAC(int cmd, int total, Object obj) {
        int state = GlobalPreferencesManager.getInt(mActivity, "cloud_pc_device_connection_state", STATE_ONLINE);
        if (state == STATE_ASLEEP || state == STATE_CONNECTING) {
            showWakeupDialog();
            if (!mWakeUpTask.isTimerStarted()) {
                mWakeUpTask.startWakeUpTask(cmd, total, obj);
            }
            return STATE_ASLEEP;
        }
        return state == STATE_ONLINE ? STATE_ONLINE : STATE_UNREACHABLE;
    }

    public void showWakeupDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWakeupDialog();
                }
            });
            return;
        }
        if (mActivity.isFinishing() || (mWakeupDialog != null && mWakeupDialog.isShowing())) {
            return;
        }
        mWakeupDialog = new ProgressDialog(mActivity);
        mWakeupDialog.setMessage("Waking up your cloud PC\u2026");
        mWakeupDialog.setIndeterminate(true);
        mWakeupDialog.setCancelable(true);
        mWakeupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mWakeUpTask.cancelTimer();
            }
        });
        mWakeupDialog.show();
    }

    /** Dismisses the wake-up dialog; true when it was showing. */
    public boolean dismissWakeupDialog() {
        if (mWakeupDialog != null && mWakeupDialog.isShowing()) {
            mWakeupDialog.dismiss();
            mWakeupDialog = null;
            return true;
        }
        return false;
    }

    public boolean isTimerStarted() {
        return mWakeUpTask.isTimerStarted();
    }

    public void cancelTimer() {
        mWakeUpTask.cancelTimer();
    }

    private void toast(int resId) {
        Toast.makeText(mActivity.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
