/*
 * Reacts to two broadcasts: network connectivity changes and the "ACTION_PSN_DELETED" action. On a
 * connectivity change it acts only when the user is signed in and the network is connected: it
 * starts the package's cloud service with download action 3, then resumes uploads through an
 * UploadManager that is created once per receiver instance. On the deletion action it starts the
 * same service with download action 12. Both service intents are limited to this app's own
 * package.
 */
package com.galdador.c5music.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.utility.Sys;

public class MusicReceiver extends BroadcastReceiver {

    private static final String TAG ="MusicReceiver";

    private UploadManager mUploadManager = null;

    /*
     * (non-Javadoc)
     *
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent carries no action, so there is nothing to dispatch.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // String.valueOf turns a null action into the text "null", so the log call always gets a
        // non-null message.
        Log.i(TAG, String.valueOf(action));
        if (action == null) {
            L.e(TAG, "error: action = null, nothing to do");
            return;
        }

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Connectivity events are ignored entirely while no account is signed in.
            if (Sys.isSignedInAcerCloud(context) == false) {
                return;
            }

            NetworkUtility netUtil = new NetworkUtility(context);
            boolean isConnected = netUtil.isNetworkConnected();
            // Disconnect events also arrive as CONNECTIVITY_ACTION, so only an actually connected
            // network starts work.
            if (isConnected == true) {
                processStartDownloadService(context);
                // Resume all the music item that not upload complete or in queue now.
                // And Add the item that un-upload to queue.
                if(mUploadManager == null) {
                    // Created lazily on the first connected event and reused by later events on
                    // the same receiver instance.
                    mUploadManager = new UploadManager(context);
                }
                mUploadManager.resumeAllUpload();
            }
        } else if (action.equals("com.galdador.ccd.action.ACTION_PSN_DELETED")) {
            Intent startIntent = new Intent("com.galdador.c5music.cloudservice");
            // Setting the package turns the implicit action intent into one that only this app's
            // service can receive.
            startIntent.setPackage(context.getPackageName());
            startIntent.putExtra(
                    "com.galdador.mvp.extra.DOWNLOAD_ACTION",
                    12
                    );
            context.startService(startIntent);
        }
    }

    private void processStartDownloadService(Context context) {
        Intent startServiceIntent = new Intent("com.galdador.c5music.cloudservice");
        // Same intent shape as the PSN-deleted branch, differing only in the action value passed
        // in the extra.
        startServiceIntent.setPackage(context.getPackageName());
        startServiceIntent.putExtra("com.galdador.mvp.extra.DOWNLOAD_ACTION",
                3);
        context.startService(startServiceIntent);
    }

}
