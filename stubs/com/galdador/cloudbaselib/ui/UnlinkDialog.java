/*
 * Stand-in for the maker's base library class UnlinkDialog: tells the user this device was
 * unlinked from the cloud account; OK runs the caller's listener.
 */
package com.galdador.cloudbaselib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class UnlinkDialog {
    private final Activity mActivity;
    private AlertDialog mDialog;

    public UnlinkDialog(Activity activity) {
        mActivity = activity;
    }

    public void show(DialogInterface.OnClickListener okListener) {
        if (mActivity.isFinishing()) {
            return;
        }
        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle("Device unlinked")
                .setMessage("This device has been unlinked from your cloud account. Sign in again to use your cloud music.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, okListener)
                .create();
        mDialog.show();
    }
}
