/*
 * Stand-in for the maker's media library class DataFetcher: runs a task of content queries on a
 * background thread and hands each cursor to the parser (used by the app's SearchCore).
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;

import java.util.ArrayList;
import java.util.HashMap;

public class DataFetcher {

    private static final String TAG = "DataFetcher";

    public interface DataParser {
        boolean parseData(ArrayList<HashMap<String, String>> dataList, int listType);

        boolean parseData(ArrayList<HashMap<String, String>> dataList, int listType, Object param);

        boolean parseData(DlnaContainer[] containerList, int listType, int totalItems);

        boolean parseData(DlnaContainer[] containerList, int listType, int totalItems, Object param);

        boolean parseCursor(ArrayList<Cursor> cursorList, int listType, Object param);
    }

    public interface UpdateNotifier {
        void sendUpdateNotify(long obj);
    }

    private final DataParser mParser;
    private final UpdateNotifier mNotifier;
    private final ContentResolver mResolver;
    // Tasks run one at a time, so parser calls never overlap.
    private final Object mRunLock = new Object();
    private Task mTask;

    public DataFetcher(DataParser parser, UpdateNotifier notifier, ContentResolver resolver) {
        mParser = parser;
        mNotifier = notifier;
        mResolver = resolver;
    }

    /**
     * Queries uris[i] with the i-th projection, selection, arguments and order, and passes each
     * cursor (possibly null) to parseCursor with keys[i]. A new task cancels the queries the
     * previous one has not started. The only caller passes null and -1 for extra and extraFlag,
     * whose use is not visible; they are ignored.
     */
    public synchronized void startTask(int listType, Uri[] uris, String[][] projections,
            String[] selections, String[][] selectionArgs, String[] sortOrders,
            Object extra, int extraFlag, Object[] keys) {
        if (mTask != null) {
            mTask.cancelled = true;
        }
        mTask = new Task(listType, uris, projections, selections, selectionArgs, sortOrders, keys);
        mTask.start();
    }

    public synchronized void stopTask() {
        if (mTask != null) {
            mTask.cancelled = true;
            mTask = null;
        }
    }

    private static <T> T at(T[] array, int i) {
        return (array != null && i < array.length) ? array[i] : null;
    }

    private class Task extends Thread {
        volatile boolean cancelled;
        final int listType;
        final Uri[] uris;
        final String[][] projections;
        final String[] selections;
        final String[][] selectionArgs;
        final String[] sortOrders;
        final Object[] keys;

        Task(int listType, Uri[] uris, String[][] projections, String[] selections,
                String[][] selectionArgs, String[] sortOrders, Object[] keys) {
            super(TAG);
            setDaemon(true);
            this.listType = listType;
            this.uris = uris;
            this.projections = projections;
            this.selections = selections;
            this.selectionArgs = selectionArgs;
            this.sortOrders = sortOrders;
            this.keys = keys;
        }

        @Override
        public void run() {
            if (uris == null) {
                return;
            }
            synchronized (mRunLock) {
                for (int i = 0; i < uris.length && !cancelled; i++) {
                    Cursor cursor = null;
                    try {
                        if (uris[i] != null) {
                            cursor = mResolver.query(uris[i], at(projections, i), at(selections, i),
                                    at(selectionArgs, i), at(sortOrders, i));
                        }
                    } catch (RuntimeException e) {
                        Log.w(TAG, "query failed: " + uris[i], e);
                    }
                    try {
                        if (!cancelled) {
                            ArrayList<Cursor> cursors = new ArrayList<Cursor>(1);
                            cursors.add(cursor);
                            mParser.parseCursor(cursors, listType, at(keys, i));
                        }
                    } catch (RuntimeException e) {
                        Log.e(TAG, "parseCursor failed", e);
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                if (!cancelled && mNotifier != null) {
                    mNotifier.sendUpdateNotify(uris.length);
                }
            }
        }
    }
}
