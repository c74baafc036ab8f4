package com.galdador.c5music.utility;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.service.IDlnaService;

import java.util.LinkedList;

/**
 * Drives the DLNA service for one screen: browsing a container of a media server (into DBManager
 * table 0), searching it (table 4), previewing containers (every song under them, into table 1)
 * and looking up the art of containers, one at a time.
 *
 * The service answers through MainActivity, which hands its replies to the screen's handler as
 * 4007 (browse started, arg1 = token) and 4008 (a page is in the table, arg1 = total rows,
 * arg2 = table); the screen passes them back to startBrowse and continueBrowse. This class posts
 * to the screen's handler: 4000 rows are in the table (after each page), 4011 the browse or search
 * is complete, 4009 it failed, 4005 search for devices again (the server asked for is unknown),
 * 4012 a preview is complete (obj = ArrayList of the songs' database ids in table 1). Art replies
 * come as 4010; the screen reads getUpdatedAlbumId() and calls updateAlbum(true).
 */
public class DLNAContainerBrowser {
    private static final String TAG = "DLNAContainerBrowser";
    private static final int PAGE_SIZE = 50;

    private Handler mHandler;
    // runs follow-up requests after the messages already posted to the screen
    private final Handler mSelf;
    private final DBManager mDBManager;
    private IDlnaService mService;

    private String mDeviceUuid;
    private String mContainerId;
    private int mTable = -1;
    private int mToken = -1;
    private boolean mBrowsing;

    private int mPreviewToken = -1;
    private boolean mPreviewing;

    private final LinkedList<String> mUpdateQueue = new LinkedList<String>();
    private String mUpdatingId;
    private boolean mUpdateScheduled;

    public DLNAContainerBrowser(Handler handler, DBManager dbManager) {
        mHandler = handler;
        mDBManager = dbManager;
        mSelf = new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper());
    }

    public void setDlnaService(IDlnaService service) {
        mService = service;
    }

    public void serchDevice(boolean inSearch) {
        if (mService != null) {
            try {
                mService.searchDevice(inSearch);
            } catch (RemoteException e) {
                Log.w(TAG, "searchDevice: " + e);
            }
        }
    }

    public void prepareBrowse(String deviceUuid, String containerId) {
        finish();
        mDeviceUuid = deviceUuid;
        mContainerId = containerId;
        mTable = 0;
        int token = -1;
        try {
            token = mService == null ? -1 : mService.browseContainer(deviceUuid, containerId, mTable);
        } catch (RemoteException e) {
            Log.w(TAG, "browseContainer: " + e);
        }
        begin(token);
    }

    public void prepareSearch(String deviceUuid, String contentType, String keyword) {
        finish();
        mDeviceUuid = deviceUuid;
        mContainerId = null;
        mTable = 4;
        int token = -1;
        try {
            token = mService == null ? -1 : mService.searchContent(deviceUuid, contentType, keyword);
        } catch (RemoteException e) {
            Log.w(TAG, "searchContent: " + e);
        }
        begin(token);
    }

    private void begin(int token) {
        mToken = token;
        mBrowsing = token >= 0;
        if (!mBrowsing) {
            failed(mService != null);
        }
    }

    private void failed(boolean searchDevices) {
        if (searchDevices) {
            send(4005, 0, 0, null);
        }
        send(4009, 0, 0, null);
    }

    /** True when the last browse prepared (running or complete) is of this container. */
    public boolean isCurrentBrowse(String containerId) {
        return containerId != null && containerId.equals(mContainerId);
    }

    /** The service has started the browse with this token: ask for its first page. */
    public void startBrowse(int token) {
        if (mBrowsing && token == mToken) {
            fetch(mToken);
        } else if (mPreviewing && token == mPreviewToken) {
            fetch(mPreviewToken);
        }
    }

    /** A page of the browse filling this table is in: report it, then ask for the next one. */
    public void continueBrowse(int total, int tableId) {
        if (tableId == 1) {
            if (!mPreviewing) {
                return;
            }
            if (total < 0) {
                mPreviewing = false;
                send(4009, 0, 0, null);
            } else if (rows(1) >= total) {
                mPreviewing = false;
                send(4012, 0, 0, mDBManager.getAudioIds(1));
            } else {
                fetchLater(mPreviewToken);
            }
            return;
        }
        if (!mBrowsing || tableId != mTable) {
            return;
        }
        if (total < 0) {
            mBrowsing = false;
            send(4009, 0, 0, null);
            return;
        }
        send(4000, total, tableId, null);
        if (rows(mTable) >= total) {
            mBrowsing = false;
            send(4011, 0, 0, null);
            scheduleAlbumUpdate();
        } else {
            fetchLater(mToken);
        }
    }

    private long rows(int table) {
        return mDBManager.getAudioCount(table) + mDBManager.getContainerCount(table);
    }

    private void fetch(int token) {
        try {
            mService.fetchNextPage(token, PAGE_SIZE);
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "fetchNextPage: " + e);
            if (token == mPreviewToken) {
                mPreviewing = false;
            } else {
                mBrowsing = false;
            }
            send(4009, 0, 0, null);
        }
    }

    // after the screen has handled the 4000 just posted, which may drop its pending DLNA messages
    private void fetchLater(final int token) {
        mSelf.post(new Runnable() {
            @Override
            public void run() {
                if ((mBrowsing && token == mToken) || (mPreviewing && token == mPreviewToken)) {
                    fetch(token);
                }
            }
        });
    }

    /** Stops the current browse or search. */
    public void finish() {
        if (mBrowsing && mService != null) {
            try {
                mService.stopBrowse(mToken);
            } catch (RemoteException e) {
                Log.w(TAG, "stopBrowse: " + e);
            }
        }
        mBrowsing = false;
        mUpdateQueue.clear();
        mUpdatingId = null;
    }

    /** Releases the browser: nothing more is requested or posted. */
    @Override
    public void finalize() {
        finish();
        stopPreview();
        mSelf.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    public void preparePreviewBrowse(String deviceUuid, String containerId, String mediaType) {
        preparePreviewBrowse(deviceUuid, new String[] {containerId}, mediaType);
    }

    public void preparePreviewBrowse(String deviceUuid, String[] containerIds, String mediaType) {
        stopPreview();
        int token = -1;
        try {
            token = mService == null ? -1 : mService.browsePreview(deviceUuid, containerIds, mediaType);
        } catch (RemoteException e) {
            Log.w(TAG, "browsePreview: " + e);
        }
        mPreviewToken = token;
        mPreviewing = token >= 0;
        if (!mPreviewing) {
            failed(mService != null);
        }
    }

    public void stopPreview() {
        if (mPreviewing && mService != null) {
            try {
                mService.stopBrowse(mPreviewToken);
            } catch (RemoteException e) {
                Log.w(TAG, "stopBrowse: " + e);
            }
        }
        mPreviewing = false;
    }

    public void onPreviewFinish() {
        mPreviewing = false;
        mPreviewToken = -1;
    }

    /** Queues a container whose art is to be looked up once the browse is complete. */
    public void addToUpdateQueue(String containerId) {
        if (containerId != null && !containerId.equals(mUpdatingId) && !mUpdateQueue.contains(containerId)) {
            mUpdateQueue.add(containerId);
            scheduleAlbumUpdate();
        }
    }

    /** The container whose art lookup was answered last (the one 4010 is about). */
    public String getUpdatedAlbumId() {
        return mUpdatingId;
    }

    /** Ends the lookup 4010 answered; with next, goes on with the queue. */
    public void updateAlbum(boolean next) {
        mUpdatingId = null;
        if (next) {
            scheduleAlbumUpdate();
        }
    }

    private void scheduleAlbumUpdate() {
        if (mUpdateScheduled) {
            return;
        }
        mUpdateScheduled = true;
        mSelf.post(new Runnable() {
            @Override
            public void run() {
                mUpdateScheduled = false;
                if (mBrowsing || mUpdatingId != null || mUpdateQueue.isEmpty() || mService == null) {
                    return;
                }
                mUpdatingId = mUpdateQueue.poll();
                try {
                    mService.updateAlbumArt(mDeviceUuid, mUpdatingId);
                } catch (RemoteException e) {
                    Log.w(TAG, "updateAlbumArt: " + e);
                    mUpdatingId = null;
                    mUpdateQueue.clear();
                }
            }
        });
    }

    private void send(int what, int arg1, int arg2, Object obj) {
        Handler h = mHandler;
        if (h != null) {
            h.sendMessage(h.obtainMessage(what, arg1, arg2, obj));
        }
    }
}
