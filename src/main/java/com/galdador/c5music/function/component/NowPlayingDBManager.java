/*
 * Keeps a lazily opened cursor over the now-playing provider table, sorted by _id ascending, and
 * serves single rows by position and the row count from it. A background thread walks the same
 * cursor, parses every row and posts them to the supplied Handler: one 1009 message with the total
 * count, then 1006 messages, each holding up to 60 items and the position of its first item. An
 * observer registered on each new cursor reacts to data changes by stopping a running thread,
 * reopening the cursor and starting a fresh thread if one had been running. The cursor, the thread
 * and the observer are shared fields. Fetching requires the constructor that takes a Handler.
 */
package com.galdador.c5music.function.component;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.galdador.aop.debug.L;
import com.galdador.c5music.provider.NowPlayingProvider;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class NowPlayingDBManager {
    private static final String TAG = "NowPlayingDBManager@MusicPlayer";

    private Context mContext = null;
    private Cursor mNowPlayingCursor = null;
    private ContentResolver mContentResolver = null;
    private MyContentObserver mMyContentObserver = null;
    private Handler mHandler = null;
    private ParseCursorThread mParseCursorThread = null;

    private boolean mIsTablet = false;

    /**
     * Leaves mHandler null, so this instance suits only getPlayerAudioByIndex and
     * getTotalCountInDB.
     */
    public NowPlayingDBManager(Context context){
        baseInitial(context);
    }

    public NowPlayingDBManager(Context context, Handler handler){
        baseInitial(context);
        mHandler = handler;
    }

    private void baseInitial(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();

        // Read once here; the fetch thread uses it to decide whether to build a subtitle for each
        // row.
        mIsTablet = Sys.isTablet(mContext);
    }

    /**
     * Returns null when the query gave no cursor or the index is outside 0 to count-1. For
     * example, with 5 rows, index 5 fails moveToPosition, logs a warning and returns null.
     */
    public FragItemObj.PlayerAudioInfo getPlayerAudioByIndex(int index) {
        FragItemObj.PlayerAudioInfo ret = null;

        initializeCursor();

        if(mNowPlayingCursor != null){
            if(mNowPlayingCursor.moveToPosition(index)){
                ret = MusicUtils.parseAudioFromNowPlayingDBCursor(mNowPlayingCursor);
            } else {
                L.w(TAG, "cannot move to position: "+index);
            }
        } else {
            L.w(TAG, "mNowPlayingCursor is null!");
        }

        return ret;
    }

    /**
     * Returns 0 both for an empty table and when the query gave no cursor.
     */
    public int getTotalCountInDB() {
        int ret = 0;

        initializeCursor();

        if(mNowPlayingCursor != null){
            ret = mNowPlayingCursor.getCount();
        } else {
            L.w(TAG, "mNowPlayingCursor is null!");
        }

        return ret;
    }

    /**
     * At most one thread runs at a time; a call while it is alive only logs. The cursor is opened
     * before the thread is built because the thread copies the cursor reference at construction.
     */
    public void startFetchDBThread(){
        if(mParseCursorThread != null && mParseCursorThread.isAlive()) {
            L.w(TAG, "mParseCursorThread is already running.");
        } else{
            initializeCursor();
            mParseCursorThread = new ParseCursorThread();
            mParseCursorThread.start();
        }
    }

    /**
     * Returns true only when a live thread was stopped; the observer uses this to decide whether
     * to restart. Queued 1009 and 1006 messages are removed so the handler gets no leftovers from
     * the stopped run. interrupt here only sets a flag that the thread checks between rows.
     */
    private boolean stopFetchDBThread(){
        boolean ret = false;

        if(mParseCursorThread != null && mParseCursorThread.isAlive()) {
            mHandler.removeMessages(1009);
            mHandler.removeMessages(1006);
            mParseCursorThread.interrupt();
            mParseCursorThread = null;
            ret = true;
        }

        return ret;
    }

    /**
     * The reference is dropped at the end, so a later query or fetch reopens the cursor and
     * registers a new observer.
     */
    public void release(){
        stopFetchDBThread();

        if(mNowPlayingCursor != null){
            mNowPlayingCursor.close();

            if(mMyContentObserver != null) {
                mNowPlayingCursor.unregisterContentObserver(mMyContentObserver);
            }

            mNowPlayingCursor = null;
        }
    }

    /**
     * A cursor is reopened only when it is null or closed. Each new cursor gets a new observer,
     * because onChange drops the old one.
     */
    private void initializeCursor() {
        if(mNowPlayingCursor == null || mNowPlayingCursor.isClosed()) {
            mNowPlayingCursor = mContentResolver.query(NowPlayingProvider.NowPlayingTable.CONTENT_URI, null, null, null, "_id ASC");

            if(mNowPlayingCursor != null){
                mMyContentObserver = new MyContentObserver(null);
                mNowPlayingCursor.registerContentObserver(mMyContentObserver);
            }
        }
    }

    private class ParseCursorThread extends Thread{
        /**
         * A volatile flag, so a stop requested from another thread is seen by run; Thread's own
         * interrupt status is not used.
         */
        private volatile boolean mInterrupted = false;
        private ArrayList<FragItemObj.PlayerAudioInfo> mAudioList = null;
        // The cursor current when this thread is made; a restart's new cursor is left to the new
        // thread.
        private final Cursor mNowPlayingCursor = NowPlayingDBManager.this.mNowPlayingCursor;

        public ParseCursorThread(){
            mAudioList = new ArrayList<FragItemObj.PlayerAudioInfo>();
        }

        @Override
        public void interrupt() {
            mInterrupted = true;
        }

        @Override
        public boolean isInterrupted() {
            return mInterrupted;
        }

        @Override
        public void run() {

            Message msg = null;

            if(mNowPlayingCursor != null){
                if(mNowPlayingCursor.moveToFirst()){
                    if(!isInterrupted()){
                        // arg1 is 9 and arg2 is the total row count; this goes out before any
                        // batch.
                        mHandler.sendMessage(mHandler.obtainMessage(1009, 9, mNowPlayingCursor.getCount(), null));

                        int index = 0;
                        // Set from the first parsed row and kept for the whole run; a value of 2
                        // makes each batch load pin status first.
                        int source = 0;
                        try {
                            do{
                                if(!isInterrupted()){
                                    FragItemObj.PlayerAudioInfo tmpInfo = MusicUtils.parseAudioFromNowPlayingDBCursor(mNowPlayingCursor);
                                    tmpInfo.category = 9;
                                    if(!mIsTablet){
                                        tmpInfo.subtitle = MusicUtils.createSubtitle(9, tmpInfo.albumName, tmpInfo.artistName, tmpInfo.durationText, null, null);
                                    }

                                    if(!isInterrupted()){
                                        if(source == 0) {
                                            source = tmpInfo.source;
                                        }
                                        mAudioList.add(tmpInfo);
                                        // Send the parsed items in batches of 60
                                        if(mAudioList.size() == 60){
                                            if (2 == source) {
                                                PinHandler prePinHandle = new PinHandler(mContext);
                                                prePinHandle.loadContentPinStatus(false, true, mAudioList, 5,
                                                        null);
                                            }

                                            // The copy is what the message carries, because
                                            // mAudioList is cleared and refilled for the next
                                            // batch.
                                            ArrayList<FragItemObj.PlayerAudioInfo> tmpList = new ArrayList<FragItemObj.PlayerAudioInfo>();
                                            tmpList.addAll(mAudioList);

                                            mAudioList.clear();

                                            msg = mHandler.obtainMessage(1006, 9, index, tmpList);
                                            mHandler.sendMessage(msg);
                                            index = index + 60;
                                        }
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            } while(mNowPlayingCursor.moveToNext());

                            // A stopped thread skips the final partial batch.
                            if(!isInterrupted()){
                                if(mAudioList.size()>0){
                                    ArrayList<FragItemObj.PlayerAudioInfo> tmpList = new ArrayList<FragItemObj.PlayerAudioInfo>();
                                    tmpList.addAll(mAudioList);

                                    if (2 == source) {
                                        PinHandler prePinHandle = new PinHandler(mContext);
                                        prePinHandle.loadContentPinStatus(false, true, mAudioList, 5,
                                                null);
                                    }

                                    msg = mHandler.obtainMessage(1006, 9, index, tmpList);
                                    mHandler.sendMessage(msg);
                                }
                            }
                        } catch (Exception e) {
                            // On a failure during a normal run, queued messages are removed;
                            // batches the handler has already processed stay delivered.
                            if(!isInterrupted()){
                                mHandler.removeMessages(1009);
                                mHandler.removeMessages(1006);
                            }
                            e.printStackTrace();
                        } finally {
                            // Runs on every exit from the loop, including a stop and a failure.
                            mAudioList.clear();
                        }
                    }
                } else {
                    L.w(TAG, "mNowPlayingCursor cannot move to first!");
                }
            } else {
                L.w(TAG, "mNowPlayingCursor is null!");
            }
        }
    };

    private class MyContentObserver extends ContentObserver {
        public MyContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The thread is stopped before the cursor is closed, so it stops sending new batches.
            boolean restart = stopFetchDBThread();

            if(!mNowPlayingCursor.isClosed()){
                mNowPlayingCursor.close();
            }
            // The observer field is cleared so initializeCursor, which opens a new cursor here,
            // registers a new observer on it.
            mNowPlayingCursor.unregisterContentObserver(mMyContentObserver);
            mMyContentObserver = null;
            initializeCursor();

            // A new thread starts only if one was running; otherwise the reopened cursor just
            // waits for the next query or fetch.
            if (restart){
                L.i(TAG, "restart thread");
                startFetchDBThread();
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument version with a null Uri, so both callbacks lead to the
            // same reload.
            this.onChange(selfChange, null);
        }
    }

}
