/*
 * Runs cleanup jobs on background threads, choosing the job from an integer "CLEANUP_ACTION" extra
 * on the start intent. Action 1 wipes cloud media data, external cloud thumbnails, PIN records and
 * their temp cache, the download-location preference and the playlist. Action 2 deletes
 * unnecessary download records, but only while DownloadService is not running. Each started thread
 * is registered in mThreads, and jobs post MSG_STOP_SERVICE to the main-thread handler.
 * stopService ends the service only when no registered thread is still alive. onDestroy interrupts
 * every registered thread and empties the list.
 */
package com.galdador.c5music.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galdador.aop.debug.L;
import com.galdador.c5music.provider.PinDbProvider;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.DownloadDBManager;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.service.DownloadService;

import java.io.File;
import java.util.ArrayList;

public class CleanUpService extends Service {
    private static final String TAG = "CleanUpService";

    public static final String INTENT_FILTER = "com.galdador.c5music.cleanupservice";

    /**
     * Message code handled by mHandler that asks the service to stop once no job thread remains
     * alive.
     */
    private static final int MSG_STOP_SERVICE = 0x99;

    /**
     * Holds every job thread started during this service's life, including finished ones, until
     * onDestroy clears it. Access is guarded by locking the list itself.
     */
    private final ArrayList<Thread> mThreads = new ArrayList<Thread>();

    private CleanCloudDataThread mCleanCloudDataThread = null;
    private RemoveDlnaDownloadData mRemoveDlnaDownloadData = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        destroyThread();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, so this case only
        // tries to stop when no job is running.
        if (intent == null) {
            L.w(TAG, "intent is null, skip any action.");
            stopService();
            return START_STICKY;
        }

        // -1 is the default for a missing extra and is treated like an unknown action.
        int action = intent.getIntExtra("com.galdador.cloudbaselib.extra.CLEANUP_ACTION", -1);
        if (action == -1) {
            stopService();
            return START_STICKY;
        }

        L.i(TAG, "action = " + action);

        switch (action) {
        case 1: // clean up cloud data
            // Only one cleanup thread of each kind runs at a time. A repeat request while it is
            // alive is ignored, and a finished thread is replaced by a new one.
            if (mCleanCloudDataThread == null || !mCleanCloudDataThread.isAlive()) {
                mCleanCloudDataThread = new CleanCloudDataThread();
                mCleanCloudDataThread.start();
                addThread(mCleanCloudDataThread);
            }
            break;

        case 2: // clean up DLNA download data
            if (mRemoveDlnaDownloadData == null || !mRemoveDlnaDownloadData.isAlive()) {
                mRemoveDlnaDownloadData = new RemoveDlnaDownloadData();
                mRemoveDlnaDownloadData.start();
                addThread(mRemoveDlnaDownloadData);
            }
            break;

        default:
            // Unknown action values start no work and stop the service if no earlier job is still
            // running.
            stopService();
            break;
        }

        return START_STICKY;
    }

    /**
     * Created during construction on the service's main thread, so messages posted from the job
     * threads are handled on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_STOP_SERVICE:
                stopService();
                break;

            default:
                break;
            }
        }
    };

    private void stopService() {
        L.i(TAG);
        // Checking every registered thread keeps one job's stop request from ending the service
        // while the other job is still running.
        if (hasThreadAlive() == false) {
            stopSelf();
        }
    }

    private void addThread(Thread thread) {
        synchronized (mThreads) {
            mThreads.add(thread);
        }
    }

    private void destroyThread() {
        synchronized (mThreads) {
            // Interrupting only signals each thread. Clearing the list afterwards drops the
            // references so hasThreadAlive reports false.
            for (Thread thread : mThreads) {
                thread.interrupt();
            }
            mThreads.clear();
        }
    }

    /**
     * Returns true at the first live thread found, skipping null entries. An empty list yields
     * false.
     */
    public boolean hasThreadAlive() {
        synchronized (mThreads) {
            for (Thread t : mThreads) {
                if (t != null && t.isAlive()) {
                    L.i(TAG, "detect a thread alive, thread = " + t);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Routine 1.
     * Clean up cloud database, cloud thumbnails, PIN data and preferences.
     */
    private class CleanCloudDataThread extends Thread {
        @Override
        public void run() {
            L.i(TAG);

            // Remove unnecessary database
            CloudMediaManager.cleanUpCloudMediaDB(CleanUpService.this);

            // Remove cloud thumbnails
            removeCloudThumbnail(CleanUpService.this);

            // Remove PIN info
            removePinInfoData(CleanUpService.this);

            // Remove necessary preference
            removeNecessaryPreferences(CleanUpService.this);

            // Clean up play list
            DBManager dbManager = new DBManager(CleanUpService.this);
            dbManager.clearPlaylist();
        }

        /**
         * Thumbnails are deleted only when the current thumbnail database path starts with the
         * external storage path. For example, "/storage/emulated/0/thumbs.db" against
         * "/storage/emulated/0" gives indexOf 0 and triggers the delete. A null path deletes
         * nothing.
         */
        private void removeCloudThumbnail(Context context) {
            String currPath = Sys.getCurrentThumbDBPath(context, null);
            final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            boolean removeCloudThumbs = false;

            if (currPath != null) {
                if (0 == currPath.indexOf(sdcardPath)) {
                    removeCloudThumbs = true;
                }
            }

            if (removeCloudThumbs == true) {
                ThumbsDBManager.deleteAllCloudThumbs(
                        context.getContentResolver(),0
                        );
            }
        }

        private void removePinInfoData(Context context) {
            ContentResolver cr = context.getContentResolver();

            // 1. Delete PIN database
            cr.delete(PinDbProvider.DBPinItem.URI, null, null);
            cr.delete(PinDbProvider.DBPinAlbum.URI, null, null);

            // 2. Delete cache
            File fileCacheDir = context.getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is unavailable, so the
            // internal cache directory is used instead.
            if (fileCacheDir == null) {
                fileCacheDir = context.getCacheDir();
            }

            String cacheDir = fileCacheDir.toString();
            // Ensures a separator before appending the folder name. For example, ".../cache"
            // becomes ".../cache/pin_temp/".
            cacheDir = Sys.includeTrailingPathDelimitor(cacheDir);
            cacheDir += "pin_temp/";
            Sys.deleteTree(cacheDir);

            // Posted through mHandler so that stopService runs on the main thread after a 50 ms
            // delay.
            mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE, 50);
        }

        private void removeNecessaryPreferences(Context context) {
            Sys.setDownloadStorageLocation(context, null);
        }
    };

    /**
     * Routine 2.
     * Clean up download data from home.
     */
    private class RemoveDlnaDownloadData extends Thread {
        @Override
        public void run() {
            L.i(TAG);
            // Download records are left untouched while DownloadService is running. Either way,
            // the stop message is posted afterwards.
            if (Sys.isServiceRunning(CleanUpService.this, DownloadService.class.getName()) == false) {
                DownloadDBManager dbMgr = new DownloadDBManager(CleanUpService.this);
                dbMgr.deleteUnnecessaryDownloads();
            }
            else {
                L.i(TAG, "DownloadService is running, exit thread.");
            }
            mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE, 50);
        }
    };
}
