/*
 * Stand-in for a cast receiver device (used by PlayToRouteManager): it fetches the URL it is given
 * over HTTP, then "plays" it with a clock, and answers state, position, duration and volume.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.FileServer;

final class CastReceiver {

    private static final String TAG = "CastReceiver";

    // the cast player states the playbacks read
    static final int STATE_IDLE = 1;
    static final int STATE_PLAYING = 2;
    static final int STATE_PAUSED = 3;
    static final int STATE_BUFFERING = 4;

    interface OnErrorListener {
        void onLoadFailed(String url);
    }

    private final OnErrorListener mErrorListener;
    private int mState = STATE_IDLE;
    private String mUrl;
    private long mDuration;
    private long mPosition;      // at mClockStart when playing, else the position itself
    private long mClockStart;
    private double mVolume = 1.0;
    private int mLoadCount;
    private boolean mPauseWhenLoaded;

    CastReceiver(OnErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    /** Loads the URL and starts playing it at startMs once its headers have arrived. */
    synchronized void load(final String url, long startMs) {
        final int load = ++mLoadCount;
        mUrl = url;
        mState = STATE_BUFFERING;
        mPosition = Math.max(0, startMs);
        mDuration = 0;
        mPauseWhenLoaded = false;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(load, url);
            }
        }, TAG);
        t.setDaemon(true);
        t.start();
    }

    private void fetch(int load, String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            int code = c.getResponseCode();
            if (code != 200) {
                throw new IOException("HTTP " + code);
            }
            long duration = FileServer.durationMs(c, url);
            synchronized (this) {
                if (load != mLoadCount) {
                    return;
                }
                mDuration = duration;
                mState = mPauseWhenLoaded ? STATE_PAUSED : STATE_PLAYING;
                mClockStart = SystemClock.elapsedRealtime();
            }
            Log.i(TAG, "playing " + url + ", duration " + duration + " ms");
            // take in the rest of the stream as a player would
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[16384];
                while (in.read(buf) > 0) {
                    if (load != loadCount()) {
                        break;
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot load " + url + ": " + e);
            boolean current;
            synchronized (this) {
                current = load == mLoadCount && mState == STATE_BUFFERING;
                if (current) {
                    mState = STATE_IDLE;
                    mUrl = null;
                    mPosition = 0;
                }
            }
            if (current) {
                mErrorListener.onLoadFailed(url);
            }
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private synchronized int loadCount() {
        return mLoadCount;
    }

    synchronized void play() {
        mPauseWhenLoaded = false;
        if (mState == STATE_PAUSED) {
            mState = STATE_PLAYING;
            mClockStart = SystemClock.elapsedRealtime();
        }
    }

    synchronized void pause() {
        mPauseWhenLoaded = mState == STATE_BUFFERING;
        if (mState == STATE_PLAYING) {
            mPosition = position();
            mState = STATE_PAUSED;
        }
    }

    synchronized void seek(long ms) {
        if (mUrl == null) {
            return;
        }
        mPosition = Math.max(0, mDuration > 0 ? Math.min(ms, mDuration) : ms);
        mClockStart = SystemClock.elapsedRealtime();
    }

    /** Drops the media: idle, nothing loaded. */
    synchronized void stop() {
        mLoadCount++;
        mState = STATE_IDLE;
        mUrl = null;
        mPosition = 0;
        mDuration = 0;
    }

    synchronized void setVolume(double volume) {
        mVolume = Math.max(0.0, Math.min(1.0, volume));
    }

    synchronized double getVolume() {
        return mVolume;
    }

    synchronized String getUrl() {
        return mUrl;
    }

    /** Fills the status; a track that has played to its end turns idle at its end. */
    synchronized void status(PlayToRouteManager.StatusHolder holder) {
        long pos = position();
        if (mState == STATE_PLAYING && mDuration > 0 && pos >= mDuration) {
            mState = STATE_IDLE;
            mPosition = mDuration;
            pos = mDuration;
        }
        holder.playerState = mState;
        holder.streamPosition = pos;
        holder.streamDuration = mDuration;
        holder.volume = mVolume;
    }

    /**
     * The position is worked out from the elapsed-realtime clock alone, with nothing decoded or
     * rendered, so once the headers have arrived it keeps advancing even while the stream is still
     * downloading or stalled, unlike a real Cast receiver, whose reported position follows what
     * its media player has actually played.
     */
    private long position() {
        if (mState != STATE_PLAYING) {
            return mPosition;
        }
        long pos = mPosition + SystemClock.elapsedRealtime() - mClockStart;
        return mDuration > 0 ? Math.min(pos, mDuration) : pos;
    }
}
