/*
 * Background service that handles three actions from its start intent. It clears the now-playing
 * table on a worker thread, fetches player album art to refresh the home widget, and on account
 * changes or PSN deletion clears stored playing info before clearing the table. onCreate builds a
 * CcdiClient and a PlayerDataManager that share the main-thread mHandler. A PlayerArtManager is
 * created on the first art request, and art downloads report back to mHandler as message 3003.
 * Every stop request goes through stopService, which refuses while an art download is pending or a
 * registered worker thread is alive. mDestroyed makes the handler drop messages that arrive after
 * onDestroy.
 */
package com.galdador.c5music.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.function.component.HomeWidgetController;
import com.galdador.c5music.function.component.PlayerArtManager;
import com.galdador.c5music.function.component.PlayerDataManager;
import com.galdador.c5music.provider.NowPlayingProvider;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;
import java.util.HashSet;

public class NowPlayingProviderService extends Service {
    private static final String TAG = "NowPlayingProviderService@MusicPlayer";

    private static final int MSG_STOP_SERVICE = 1;
    private static final int MSG_START_PLAYER_SERVICE = 2;

    public static final String ACTION_DELETE_NOW_PLAYING_DB = "com.galdador.c5music.service.ACTION_READ_NOW_PLAYING_DB";
    public static final String NOW_PLAYING_ORDER_BY = "_id ASC";

    /**
     * Worker threads registered by deleteDB. onDestroy interrupts any live ones and clears the
     * list, and hasThreadAlive scans it to decide whether stopping is allowed.
     */
    private final ArrayList<Thread> mThreads = new ArrayList<Thread>();
    private CcdiClient mCcdiClient;
    private DeleteDBThread mDeleteDBThread = null;
    private PlayerDataManager mDataManager;
    private String mPlayerCommand = null;
    private boolean mDestroyed = false;
    private boolean mArtIsDownloading = false;
    private PlayerArtManager mArtManager = null;
    /**
     * Keys of art downloads in progress, used to skip duplicate requests. The key is the parsed
     * cloud key for source 2 and the raw URL for every other source.
     */
    private HashSet<String> mDownloadingArt = null;
    /**
     * Last art request, kept so the 3003 handler can rebuild the same key that downloadPlayerArt
     * added to mDownloadingArt.
     */
    private String mArtUrl = null;
    private int mArtSource = 0;
    private String mSongObjectId = null;
    private ContentResolver mContentResolver = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCcdiClient = new CcdiClient(this);
        try {
            // SDK init failures are only logged, and creation continues with the same client
            // passed to the data manager.
            mCcdiClient.initSDK(mSDKIniListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            L.e(TAG, "CcdiClient initSDK has AcerCloudIllegalArgumentException!");
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            L.e(TAG, "CcdiClient initSDK has AcerCloudIllegalStateException!");
            e.printStackTrace();
        }
        mDataManager = new PlayerDataManager(this, mHandler, mCcdiClient);
        mDataManager.onStart();
        mDestroyed = false;
        mContentResolver = getContentResolver();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task from recents stops this service as well.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Set first so that handler messages already queued, such as delayed stop requests, are
        // ignored after teardown.
        mDestroyed = true;
        try {
            mCcdiClient.deInitSDK();
        } catch (AcerCloudIllegalStateException e) {
            L.e(TAG, "CcdiClient deInitSDK has AcerCloudIllegalStateException!");
            e.printStackTrace();
        }
        mDataManager.onStop();
        destroyThread();
        if (mArtManager != null) {
            mArtManager.release();
            mArtManager = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the intent is null; the service stays running and does nothing.
        if (intent == null) {
            L.w(TAG, "intent is null!");
            return START_STICKY;
        }

        String action = intent.getAction();
        L.i(TAG, "action: " + action);

        if (NowPlayingProviderService.ACTION_DELETE_NOW_PLAYING_DB.equals(action)) {
            deleteDB();
        } else if ("com.galdador.c5music.action.ACTION_DOWNLOAD_PLAYER_ART".equals(action)) {
            String artUrl = intent.getStringExtra("com.galdador.c5music.extra.EXTRA_PLAYER_ART_URL");
            int source = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_PLAYER_ART_SOURCE", 0);
            String objectId = intent.getStringExtra("com.galdador.c5music.extra.EXTRA_OBJECT_ID");
            // Source 0 is also the default when the extra is missing, so a request without a URL
            // or source is rejected and the service tries to stop.
            if (TextUtils.isEmpty(artUrl) || (source == 0)) {
                L.w(TAG, "invalid thumbUrl or source, thumbUrl: " + artUrl + ", source: " + source);
                stopService();
                return START_STICKY;
            }
            // A later request overwrites these fields, so the 3003 handler always derives its key
            // from the most recent request.
            mArtUrl = artUrl;
            mArtSource = source;
            mSongObjectId = objectId;
            downloadPlayerArt(mArtSource, mSongObjectId, mArtUrl);
        } else if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action) ||
                "com.galdador.ccd.action.ACTION_PSN_DELETED".equals(action)) {
            // Playing info in preferences is cleared according to whether an account is still
            // signed in, and then the table is wiped.
            boolean hasAccount = Sys.isSignedInAcerCloud(this);
            MusicUtils.clearPlayingInfoInPreference(this, hasAccount);
            deleteDB();
        }
        return START_STICKY;
    }

    private void deleteDB() {
        // Only one delete thread runs at a time, and repeat requests while it is alive are
        // ignored.
        if (mDeleteDBThread != null && mDeleteDBThread.isAlive()) {
            L.i(TAG, "deleteDBThread is alreay running");
        } else {
            mDeleteDBThread = new DeleteDBThread();
            addThread(mDeleteDBThread);
            mDeleteDBThread.start();
        }
    }

    private void addThread(Thread thread) {
        synchronized (mThreads) {
            mThreads.add(thread);
        }
    }

    private void destroyThread() {
        synchronized (mThreads) {
            for (Thread thread : mThreads) {
                if (thread != null && thread.isAlive()) {
                    thread.interrupt();
                }
            }
            mThreads.clear();
        }
    }

    private boolean hasThreadAlive() {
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

    private void stopService() {
        // A pending art download blocks stopping completely. The flag is cleared when art returns
        // directly from retrieveAlbumArt or when message 3003 arrives.
        if (mArtIsDownloading == true) {
            L.i(TAG, "art is downloading.");
            return;
        }

        if (hasThreadAlive() == false) {
            // Releases the art manager and nulls it before stopSelf, so the null check in
            // onDestroy skips a second release.
            if (mArtManager != null) {
                mArtManager.release();
                mArtManager = null;
            }
            L.i(TAG, "stop service");
            stopSelf();
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            L.i(TAG, "message: " + msg.what);
            if (mDestroyed) {
                L.i(TAG, "the service is destroyed!");
                return;
            }
            switch (msg.what) {
            case 3003: // player art downloaded, update the home widget
                mArtIsDownloading = false;
                // Rebuilds the key the same way downloadPlayerArt did, so the completed request is
                // removed from the in-progress set.
                String cloudKey = mArtUrl;
                // source 2 is cloud
                if (2 == mArtSource) {
                    cloudKey = Sys.parseCloudKeyFromUrl(mArtUrl);
                }
                mDownloadingArt.remove(cloudKey);
                // msg.obj is expected to be a BaseListItem whose bitmap holds the downloaded art.
                FragItemObj.BaseListItem item = (FragItemObj.BaseListItem)msg.obj;
                Bitmap artBitmap = item.bitmap;
                HomeWidgetController huc = new HomeWidgetController(NowPlayingProviderService.this);
                huc.updateHomeWidgetUsingPreferences(artBitmap);
                stopService();
                break;
            case MSG_STOP_SERVICE:
                stopService();
                break;
            case MSG_START_PLAYER_SERVICE:
                // Starts MusicPlayerService, adding a "command" extra only when mPlayerCommand is
                // set.
                Intent service = new Intent(NowPlayingProviderService.this, MusicPlayerService.class);
                if (mPlayerCommand != null) {
                    service.putExtra("command", mPlayerCommand);
                }
                startService(service);
                break;
            default:
                break;
            }
        };
    };

    /**
     * Keeps its own interrupt flag. isInterrupted reports that flag, which stays true once
     * interrupt is called even if the thread's interrupt status is later cleared.
     */
    private class DeleteDBThread extends Thread {
        protected boolean mInterrupted = false;

        @Override
        public void interrupt() {
            mInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mInterrupted;
        }

        @Override
        public void run() {
            // A null selection passes no row filter to the provider. The stop request is posted
            // after the delete returns.
            int count = mContentResolver.delete(NowPlayingProvider.NowPlayingTable.CONTENT_URI, null, null);
            L.i(TAG, "delete count: " + count);
            mHandler.sendEmptyMessageDelayed(MSG_STOP_SERVICE, 50);
        }
    }

    private void downloadPlayerArt(int source, String objectId, String thumbUrl) {
        String cloudKey = thumbUrl;
        // source 2 is cloud
        if (2 == source) {
            cloudKey = Sys.parseCloudKeyFromUrl(thumbUrl);
        }
        if (mDownloadingArt == null) {
            mDownloadingArt = new HashSet<String>();
        }
        // A request for art whose key is already in progress is dropped, without touching
        // mArtIsDownloading.
        if (mDownloadingArt.contains(cloudKey)) {
            L.i(TAG, "the art is being dowloaded.");
            return;
        }
        mDownloadingArt.add(cloudKey);
        if (mArtManager == null) {
            mArtManager = new PlayerArtManager(this, mHandler, mCcdiClient);
        }
        // The last key argument is the MD5 of the key parsed from the URL, computed this way for
        // every source value.
        Bitmap albumArt = mArtManager.retrieveAlbumArt(
                source,
                objectId,
                thumbUrl,
                Sys.md5(Sys.parseCloudKeyFromUrl(thumbUrl)),
                false
                );

        // Art returned immediately updates the widget and allows stopping. A null result sets
        // mArtIsDownloading, which blocks stopService until message 3003 clears it.
        if (albumArt != null) {
            mDownloadingArt.remove(cloudKey);
            mArtIsDownloading = false;
            HomeWidgetController huc = new HomeWidgetController(this);
            huc.updateHomeWidgetUsingPreferences(albumArt);
            stopService();
        } else {
            mArtIsDownloading = true;
        }
    }

    /**
     * Only logs the SDK init result code. Nothing else waits on it.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int resultCode) {
            L.i(TAG, "initial ccdiclient result:" + resultCode);
        }
    };
}
