/*
 * Stand-in for the maker's base library class DownloadStorageHandler: watches the storage that
 * pinned tracks are downloaded to. When it goes away the running download stops (failed, 16);
 * when it is writable again, and on the first check, the waiting downloads go on.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public class DownloadStorageHandler {
    private static Boolean sLastWritable;

    private final Activity mActivity;
    private BroadcastReceiver mReceiver;

    /** The handler is the caller's; nothing here needs to post to it. */
    public DownloadStorageHandler(Activity activity, Handler handler) {
        mActivity = activity;
    }

    public void registerReceivers() {
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkExternalStorageChanged();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addDataScheme("file");
        mActivity.registerReceiver(mReceiver, filter);
    }

    public void unregisterReceivers() {
        if (mReceiver != null) {
            mActivity.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /** Compares the download storage with its state at the last check and acts on a change. */
    public void checkExternalStorageChanged() {
        final Context context = mActivity.getApplicationContext();
        new Thread("DownloadStorageCheck") {
            @Override
            public void run() {
                boolean writable = DownloadManager.downloadDir(context) != null;
                Boolean last;
                synchronized (DownloadStorageHandler.class) {
                    last = sLastWritable;
                    sLastWritable = writable;
                }
                if (!writable && (last == null || last)) {
                    new DownloadManager(context).actionSdcardRemoved();
                } else if (writable && (last == null || !last)) {
                    DownloadManager.startQueue(context);
                }
            }
        }.start();
    }
}
