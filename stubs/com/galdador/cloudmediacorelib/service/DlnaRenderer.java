/*
 * Stand-in for the DLNA renderer the DLNA service stand-in announces: it takes the URL it is told
 * to open (checking that it answers; its length from X-Content-Duration, else a decoder), then "plays"
 * it with a clock, without sound, logging what it does. All calls come on the service's worker thread.
 */
package com.galdador.cloudmediacorelib.service;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.FileServer;

class DlnaRenderer {
    private static final String TAG = "DlnaRenderer";

    interface Listener {
        void onEnd();
    }

    private final Handler mWorker;
    private final Listener mListener;
    private final Runnable mEnd = new Runnable() {
        @Override
        public void run() {
            synchronized (DlnaRenderer.this) {
                if (!mPlaying || position() < mDuration) {
                    return;
                }
                mPlaying = false;
                mPosition = mDuration;
            }
            mListener.onEnd();
        }
    };

    private String mUrl;
    private long mDuration; // ms, 0 when the stream does not say
    private long mPosition; // ms, at mClockStart
    private long mClockStart;
    private boolean mPlaying;
    private int mVolume = 50;

    DlnaRenderer(Handler worker, Listener listener) {
        mWorker = worker;
        mListener = listener;
    }

    /** Loads a URL; false when it does not answer. */
    boolean open(String url) {
        synchronized (this) {
            stop();
            mUrl = null;
            mDuration = 0;
        }
        long duration = 0;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            int code = c.getResponseCode();
            if (code != 200 && code != 206) {
                throw new IOException("HTTP " + code);
            }
            duration = FileServer.durationMs(c, url);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot open " + url + ": " + e);
            return false;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        synchronized (this) {
            mUrl = url;
            mDuration = duration;
        }
        Log.i(TAG, "opened " + url + ", duration " + duration + " ms");
        return true;
    }

    synchronized boolean play() {
        if (mUrl == null) {
            return false;
        }
        if (!mPlaying) {
            mPlaying = true;
            // Nothing is fetched or decoded when playing starts; only the uptime clock is read. A
            // UPnP media renderer streams the URL itself and can stop with an error partway
            // through.
            mClockStart = SystemClock.uptimeMillis();
            scheduleEnd();
            Log.i(TAG, "playing " + mUrl + " from " + mPosition + " ms");
        }
        return true;
    }

    synchronized void pause() {
        if (mPlaying) {
            mPosition = position();
            mPlaying = false;
            mWorker.removeCallbacks(mEnd);
            Log.i(TAG, "paused " + mUrl + " at " + mPosition + " ms");
        }
    }

    synchronized void stop() {
        if (mUrl != null) {
            Log.i(TAG, "stopped " + mUrl);
        }
        mPlaying = false;
        mPosition = 0;
        mWorker.removeCallbacks(mEnd);
    }

    synchronized void seek(long ms) {
        mPosition = Math.max(0, mDuration > 0 ? Math.min(ms, mDuration) : ms);
        mClockStart = SystemClock.uptimeMillis();
        if (mPlaying) {
            scheduleEnd();
        }
        Log.i(TAG, "seeked " + mUrl + " to " + mPosition + " ms");
    }

    synchronized long position() {
        long p = mPlaying ? mPosition + SystemClock.uptimeMillis() - mClockStart : mPosition;
        return mDuration > 0 ? Math.min(p, mDuration) : p;
    }

    synchronized long duration() {
        return mDuration;
    }

    synchronized void setVolume(int volume) {
        mVolume = Math.max(0, Math.min(100, volume));
        Log.i(TAG, "volume " + mVolume);
    }

    synchronized int volume() {
        return mVolume;
    }

    private synchronized void scheduleEnd() {
        mWorker.removeCallbacks(mEnd);
        if (mDuration > 0) {
            mWorker.postDelayed(mEnd, Math.max(0, mDuration - position()));
        }
    }
}
