/*
 * Stand-in for the maker's media library class ProgressLoadingHelper: the paging query worker
 * behind the app's DataManager (count step, then every page, on one background thread).
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

public abstract class ProgressLoadingHelper {

    private static final String TAG = "ProgressLoadingHelper";
    private static final int ACTION_GET_DATA = 2;
    // An idle worker ends after this long; the next request starts a new one.
    private static final long IDLE_EXIT_MS = 30000L;

    public static class FetchRequest {
        public int action;
        public Object key;
        public Uri uri;
        public String[] projection;
        public String selection;
        public String[] selectArgs;
        public String orderBy;
        public int source;
        public int startPos;
        public int queryCount;

        public FetchRequest() {
        }
    }

    private final Object mLock = new Object();
    private final LinkedList<FetchRequest> mQueue = new LinkedList<FetchRequest>();
    private Worker mWorker;
    private ContentResolver mResolver;
    private WeakReference<AbsListView> mListView;
    private volatile boolean mPaused;
    // Bumped by clearRequestQueue/onDestroy; a run started under an older value is cancelled.
    private volatile int mGeneration;
    private volatile int mRunningGeneration;
    private boolean mPausedDuringRun;

    /** The app passes true; every page is always loaded here. */
    public ProgressLoadingHelper(boolean loadAllPages) {
    }

    public void onCreate(Context context) {
        mResolver = context.getContentResolver();
    }

    public void onStart() {
        synchronized (mLock) {
            mPaused = false;
            ensureWorker();
            mLock.notifyAll();
        }
    }

    public void onStop() {
        synchronized (mLock) {
            mPaused = true;
            mPausedDuringRun = true;
        }
    }

    public void onDestroy() {
        synchronized (mLock) {
            mQueue.clear();
            mGeneration++;
            if (mWorker != null) {
                mWorker.quit = true;
                mWorker = null;
            }
            mLock.notifyAll();
        }
    }

    public void setAbsListView(AbsListView listView) {
        mListView = (listView == null) ? null : new WeakReference<AbsListView>(listView);
    }

    public void clearRequestQueue() {
        synchronized (mLock) {
            mQueue.clear();
            mGeneration++;
        }
    }

    protected void addSpecialRequest(FetchRequest request) {
        if (request == null) {
            return;
        }
        synchronized (mLock) {
            mQueue.addLast(request);
            ensureWorker();
            mLock.notifyAll();
        }
    }

    /** True while stopped, and while a cleared or destroyed request is still running. */
    protected boolean isThreadPaused() {
        return mPaused || mRunningGeneration != mGeneration;
    }

    /**
     * Called from parseData's count step: queues pages of pageSize rows covering 0..total-1,
     * ahead of later requests. The page holding the list's first visible row goes first, then
     * the pages after it in the given direction, then the others.
     */
    protected void prepareProgress(int pageSize, int direction, int total, Uri uri, String selection,
            String[] projection, String[] selectArgs, String orderBy, int source, Object key) {
        if (total <= 0) {
            return;
        }
        if (Thread.currentThread() instanceof Worker && mRunningGeneration != mGeneration) {
            return;
        }
        if (pageSize <= 0) {
            pageSize = total;
        }
        int pages = (total + pageSize - 1) / pageSize;
        int first = 0;
        AbsListView list = (mListView == null) ? null : mListView.get();
        if (list != null) {
            first = Math.max(0, Math.min(list.getFirstVisiblePosition() / pageSize, pages - 1));
        }
        ArrayList<Integer> order = new ArrayList<Integer>();
        boolean up = direction == View.FOCUS_UP;
        for (int k = first; k >= 0 && k < pages; k += up ? -1 : 1) {
            order.add(k);
        }
        for (int k = up ? first + 1 : first - 1; k >= 0 && k < pages; k += up ? 1 : -1) {
            order.add(k);
        }
        synchronized (mLock) {
            int at = 0;
            for (int k : order) {
                FetchRequest page = new FetchRequest();
                page.action = ACTION_GET_DATA;
                page.key = key;
                page.uri = uri;
                page.projection = projection;
                page.selection = selection;
                page.selectArgs = selectArgs;
                page.orderBy = orderBy;
                page.source = source;
                page.startPos = k * pageSize;
                page.queryCount = pageSize;
                mQueue.add(at++, page);
            }
            ensureWorker();
            mLock.notifyAll();
        }
    }

    /** Runs on the worker. The cursor may be null; the helper closes it afterwards. */
    public abstract void parseData(Cursor cursor, FetchRequest request);

    // Call with mLock held.
    private void ensureWorker() {
        if (mWorker == null && !mPaused && !mQueue.isEmpty()) {
            mWorker = new Worker();
            mWorker.start();
        }
    }

    private void runRequest(FetchRequest request) {
        int action = request.action;
        Cursor cursor = null;
        try {
            if (request.uri != null && mResolver != null) {
                cursor = mResolver.query(request.uri, request.projection, request.selection,
                        request.selectArgs, request.orderBy);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "query failed: " + request.uri, e);
        }
        try {
            if (mRunningGeneration == mGeneration) {
                parseData(cursor, request);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "parseData failed, key " + request.key, e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        synchronized (mLock) {
            // A page cut short by onStop is loaded again once onStart resumes the worker.
            if (mPausedDuringRun && action == ACTION_GET_DATA && mRunningGeneration == mGeneration) {
                mQueue.addFirst(request);
            }
        }
    }

    private class Worker extends Thread {
        volatile boolean quit;

        Worker() {
            super(TAG);
            setDaemon(true);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            long idleSince = 0;
            while (true) {
                FetchRequest request;
                synchronized (mLock) {
                    if (quit) {
                        return;
                    }
                    if (mPaused || mQueue.isEmpty()) {
                        long now = System.currentTimeMillis();
                        if (idleSince == 0) {
                            idleSince = now;
                        } else if (now - idleSince >= IDLE_EXIT_MS) {
                            if (mWorker == this) {
                                mWorker = null;
                            }
                            return;
                        }
                        try {
                            mLock.wait(IDLE_EXIT_MS);
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                    idleSince = 0;
                    request = mQueue.removeFirst();
                    mRunningGeneration = mGeneration;
                    mPausedDuringRun = false;
                }
                runRequest(request);
            }
        }
    }
}
