/*
 * Stand-in for the maker's media library class DownloadService (action
 * com.galdador.c5music.cloudservice): extra com.galdador.mvp.extra.DOWNLOAD_ACTION 3 (the network
 * is back) lets failed downloads wait again and restarts the download queue (the receiver resumes
 * uploads itself); 12 (the cloud PC was deleted) stops and clears the download and upload queues.
 */
package com.galdador.cloudmediacorelib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.galdador.cloudbaselib.component.downloader.DownloadManager;
import com.galdador.cloudbaselib.component.uploader.UploadManager;

public class DownloadService extends Service {
    public static final String EXTRA_DOWNLOAD_ACTION = "com.galdador.mvp.extra.DOWNLOAD_ACTION";
    public static final int ACTION_NETWORK_RESUME = 3;
    public static final int ACTION_CLOUD_PC_DELETED = 12;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final int action = intent == null ? -1 : intent.getIntExtra(EXTRA_DOWNLOAD_ACTION, -1);
        final Context context = getApplicationContext();
        new Thread("DownloadService") {
            @Override
            public void run() {
                if (action == ACTION_NETWORK_RESUME) {
                    if (!DownloadManager.isPausedByUser(context)) {
                        new DownloadManager(context).resumeAllDownload();
                    }
                } else if (action == ACTION_CLOUD_PC_DELETED) {
                    new DownloadManager(context).stopAllDownload();
                    new UploadManager(context).stopAllUpload();
                }
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
