/*
 * Plays tracks on the device through one Android MediaPlayer owned by an inner helper, turning the
 * service's open, play, pause, stop, seek and volume requests into player calls and broadcasting
 * each state change through notifyChange. Opening a track runs on a worker thread that resets the
 * player, sets the data source and calls prepareAsync. While that prepare is in flight, stop,
 * pause, release and further opens are held in a single queued-action slot that onPrepared,
 * onError or the open thread replays. The shared mPlayingState, mIsPrepared and mPlayerAction
 * fields link the outer class, the helper, the player callbacks and the handler messages for
 * fade-in, open errors and audio focus. Volume is mapped between the service's virtual scale and
 * the device music stream.
 */
package com.galdador.c5music.function.component.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.R;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudmediacorelib.utility.StreamVolMgr;

import java.io.IOException;

public class LocalDevicePlayback extends DevicePlayback {
    private static final String TAG = LocalDevicePlayback.class.getSimpleName() + "@MusicPlayer";

    /**
     * All MediaPlayer access goes through this helper, which is created once in the constructor
     * and never replaced.
     */
    private MediaPlayerHelper mMediaPlayerHelper = null;
    /**
     * Set true the first time a proxied stream (source 2, status not 8) is opened, so
     * updateStreamPowerMode(true) is sent once; nothing here sets it back to false.
     */
    private boolean mStreamPowerMode = false;
    /**
     * True only after a transient or ducking focus loss paused playback; isPlaying() reports true
     * while it is set, and AUDIOFOCUS_GAIN clears it and resumes with a fade-in.
     */
    private boolean mPausedByTransientLossOfFocus = false;
    /**
     * Player gain from 0 to 1 that each MSG_FADEIN step raises by 0.01; AUDIOFOCUS_GAIN sets it to
     * 0 before resuming.
     */
    private float mCurrentVolume = 1.0f;
    /**
     * Holds the state saved at buffering start so buffering end can restore it; its first value is
     * whatever mPlayingState holds once the superclass is constructed.
     */
    private int mOriginalPlayingState = mPlayingState;

    /**
     * The helper's constructor creates the MediaPlayer with a partial wake lock, so a player
     * exists before any open.
     */
    public LocalDevicePlayback(MusicPlayerService service, Handler handler, CcdiClient ccdClient) {
        super(service, handler, ccdClient);
        mMediaPlayerHelper = new MediaPlayerHelper(service);
    }

    @Override
    public void openMusic(String songUrl) {
        // Returns at once; the open itself runs on a worker thread, or is queued while a prepare
        // is in flight.
        mMediaPlayerHelper.openMusic(songUrl);
    }

    /**
     * Resumes the prepared player from the service's saved progress with a fade-in, after the
     * streaming checks for cloud items; while a prepare is still in flight it only reports the
     * opening state and leaves the start to onPrepared.
     */
    @Override
    public void play() {
        // Focus is requested first, even when playback then turns out to be blocked or not yet
        // prepared.
        mService.requestAudioFocus();

        // Clear a queued pause or reset first; otherwise it would be replayed after this play
        // request. A queued open or release stays for onPrepared to run.
        if (mMediaPlayerHelper.mPlayerAction == MediaPlayerHelper.ACTION_PAUSE
                || mMediaPlayerHelper.mPlayerAction == MediaPlayerHelper.ACTION_RESET) {
            mMediaPlayerHelper.mPlayerAction = MediaPlayerHelper.ACTION_NONE;
        }
        // isPrepared() is true whenever no prepare is in flight, including before any track was
        // opened.
        if (mMediaPlayerHelper.isPrepared()) {
            boolean ableToPlay = true;
            if (mService.getCurrentAudioInfo() != null) {
                // Items whose source is 2 get a pin status check and, unless their status is 8,
                // must pass checkStreamingAbility(12) before they may play.
                if (mService.getCurrentAudioInfo().source == 2) {

                    mPinManager.checkItemPinStatus(mService.getCurrentAudioInfo());

                    if (mService.getCurrentAudioInfo().status != 8) {
                        ableToPlay = mService.checkStreamingAbility(12);
                    }

                }
                if (ableToPlay) {
                    if (mService.getCurrentAudioInfo().status != 8) {
                        mService.controlCloudPCWakeTimer(3);
                    }
                    // Seeking to the progress that pause() stored makes a resume continue from the
                    // pause point; the helper seeks only in states 1, 2 and 4, and after a pause
                    // the state is 2.
                    mMediaPlayerHelper.seekTo((int) mService.getCurrentProgress());
                    mMediaPlayerHelper.start();
                    mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                    // The fade starts from mCurrentVolume: at 1.0 the first step gives 1.01, which
                    // is clamped to 1.0 with no further steps; at 0.0, after a focus regain, it
                    // takes about 100 steps of 10 ms, roughly one second.
                    mHandler.sendEmptyMessage(MusicPlayerService.MSG_FADEIN);
                } else {
                    // When the cloud PC state is 3 the track stays and only the state is
                    // rebroadcast; in any other state playback skips to the next track.
                    if (mService.getCloudPCState() == 3) {
                        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                        L.i(TAG, "unable to do streaming now.");
                    } else {
                        L.i(TAG, "cloud PC is offline or network is unavailable");
                        mService.next(false);
                    }
                }
            } else {
                L.e(TAG, "mCurrentAudioInfo is null!");
            }
        } else {
            // Not prepared yet: report state 3, the same state openMusic sets. With a pause or
            // reset cleared above, onPrepared starts playback (after a queued open, of the new
            // track).
            mPlayingState = 3;
            mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
            L.w(TAG, "media player is not prepared.");
        }
    }

    /**
     * Pauses the player at once or queues the pause, then saves the player position into the
     * service so play() can seek back to it; the whole body holds the instance lock.
     */
    @Override
    public void pause() {
        synchronized (this) {
            // Dropping pending fade-in steps halts the ramp; mCurrentVolume keeps its partial
            // value and the next play() continues the ramp from there.
            mHandler.removeMessages(MusicPlayerService.MSG_FADEIN);
            mMediaPlayerHelper.pause();
            L.i(TAG, "called pause()");

            mService.setCurrentProgress(mMediaPlayerHelper.position());

            mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
            mService.controlCloudPCWakeTimer(1);
        }
    }

    /**
     * Resets the player, or queues the reset while a prepare is in flight, and broadcasts the
     * stopped state in either case.
     */
    @Override
    public void stop() {
        mMediaPlayerHelper.stop();
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
    }

    @Override
    public long position() {
        return mMediaPlayerHelper.position();
    }

    /**
     * Reports -1 while a prepare is in flight instead of asking the player.
     */
    @Override
    public long duration() {
        long duration = -1;
        if (mMediaPlayerHelper.isPrepared()) {
            duration = mMediaPlayerHelper.duration();
        }
        return duration;
    }

    @Override
    public void seekTo(int position) {
        mMediaPlayerHelper.seekTo(position);
    }

    /**
     * Scales from the service's virtual range to device steps with truncation; with a virtual
     * maximum of 100 and 15 device steps, volume 50 gives 50 / 100 * 15 = 7.5, written as 7.
     */
    @Override
    public void setVolume(int volume) {
        int maxDeviceVolume = StreamVolMgr.getStreamMaxVolume(mService, AudioManager.STREAM_MUSIC);
        int destVolume = (int) (((double) volume / mService.virtualVolumeMax) * maxDeviceVolume);
        // When the ringer mode is not normal it is switched to normal before the stream volume is
        // written.
        if (!StreamVolMgr.isNormalRingerMode(mService)) {
            StreamVolMgr.setRingerMode(mService, AudioManager.RINGER_MODE_NORMAL);
        }

        StreamVolMgr.setStreamVolume(mService, AudioManager.STREAM_MUSIC, destVolume, 0);
    }

    /**
     * Inverse mapping, also truncated, so values need not round-trip: with the numbers above,
     * device volume 7 reads back as 7 / 15 * 100 = 46.6, returned as 46 rather than 50.
     */
    @Override
    public int getVolume() {
        int maxDeviceVolume = StreamVolMgr.getStreamMaxVolume(mService, AudioManager.STREAM_MUSIC);
        int srcVolume = StreamVolMgr.getStreamVolume(mService, AudioManager.STREAM_MUSIC);
        return (int) (((double) srcVolume / maxDeviceVolume) * mService.virtualVolumeMax);
    }

    /**
     * Handles fade-in steps, open failures and audio focus changes posted to the shared handler;
     * every message is ignored once the playback is destroyed.
     */
    @Override
    public void handleMyMessage(Message msg) {
        if (mDestroyed) {
            return;
        }
        switch (msg.what) {
            case MusicPlayerService.MSG_FADEIN:
                L.i(TAG, "MSG_FADEIN");
                // Each step adds 0.01 and reschedules itself 10 ms later while the gain is below
                // 1, then clamps to exactly 1.0.
                mCurrentVolume += 0.01f;
                if (mCurrentVolume < 1.0f) {
                    mHandler.sendEmptyMessageDelayed(MusicPlayerService.MSG_FADEIN, 10L);
                } else {
                    mCurrentVolume = 1.0f;
                }
                if (mMediaPlayerHelper != null) {
                    mMediaPlayerHelper.setVolume(mCurrentVolume);
                }
                break;

            // Posted by the open thread when setting the data source throws IOException,
            // IllegalArgumentException or IllegalStateException.
            case MusicPlayerService.MSG_OPEN_MEDIA_ERROR:
                L.i(TAG, "MSG_OPEN_MEDIA_ERROR");
                doOpenErrorHandling();
                break;

            case MusicPlayerService.MSG_FOCUSCHANGE: {
                switch (msg.arg1) {
                    // A permanent loss clears the transient flag, so a later gain will not resume;
                    // since isPlaying() is also true while that flag is set, a permanent loss
                    // after a transient pause still reaches this branch and cancels the resume.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        L.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
                        if (isPlaying()) {
                            mPausedByTransientLossOfFocus = false;
                            pause();
                        }
                        break;
                    // A ducking loss is handled like a transient loss: playback pauses instead of
                    // lowering the volume.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        L.v(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                        if (isPlaying()) {
                            mPausedByTransientLossOfFocus = true;
                            pause();
                        }
                        break;
                    // Only a pause caused by a transient loss is resumed; the gain is set to 0
                    // first so play()'s fade-in ramps up from silence.
                    case AudioManager.AUDIOFOCUS_GAIN:
                        L.v(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
                        if (mPausedByTransientLossOfFocus) {
                            mPausedByTransientLossOfFocus = false;
                            mCurrentVolume = 0.0f;
                            mMediaPlayerHelper.setVolume(mCurrentVolume);
                            play();
                        }
                        break;
                    default:
                        L.e(TAG, "Unknown audio focus change code");
                }
                break;
            }
        }
    }

    /**
     * While a prepare is in flight, stop() queues a reset and the helper's release() then replaces
     * it with ACTION_RELEASE, which onPrepared, onError or the open thread can carry out later.
     */
    @Override
    public void release() {
        super.release();
        stop();
        mMediaPlayerHelper.release();
    }

    /**
     * Any state other than 0, 2 and 5 counts as playing, so the opening state 3 and the buffering
     * state 4 do; a pause from transient focus loss also counts.
     */
    @Override
    public boolean isPlaying() {
        boolean result = false;
        if (mPlayingState != 0 && mPlayingState != 2
                && mPlayingState != 5) {
            result = true;
        }
        return result || mPausedByTransientLossOfFocus;
    }

    @Override
    public int getBufferPercentage() {
        // Zeroed by each open and updated only while no prepare is in flight.
        return mCurrentBufferPercentage;
    }

    /**
     * Runs whatever action the helper holds and tells whether there was one; it does not check
     * whether a prepare is in flight.
     */
    public boolean executeQueuedCommand() {
        boolean result = false;
        if (mMediaPlayerHelper.mPlayerAction != MediaPlayerHelper.ACTION_NONE) {
            mMediaPlayerHelper.executeQueuedCommand();
            result = true;
        }
        return result;
    }

    /**
     * Sends the same pair of broadcasts as onError, state 2 and then state 0, after showing a
     * toast and moving to the next track.
     */
    private void doOpenErrorHandling() {
        mService.showToast(R.string.unsupported_media_type);
        mService.next(false);
        mPlayingState = 2;
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
        mPlayingState = 0;
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
    }

    @Override
    public int getDeviceType() {
        return -2;
    }

    /**
     * Owns the MediaPlayer and keeps at most one pending command in mPlayerAction while a prepare
     * is in flight. A queued release is never replaced by a stop, pause or open, and a queued
     * reset is not replaced by a pause; otherwise the later request wins.
     */
    private class MediaPlayerHelper {
        /**
         * ACTION_NONE means nothing is queued; the other values name the command
         * executeQueuedCommand will run.
         */
        public static final int ACTION_NONE = 0;
        public static final int ACTION_RELEASE = 1;
        public static final int ACTION_RESET = 2;
        public static final int ACTION_PAUSE = 3;
        public static final int ACTION_OPEN = 4;

        /**
         * Replaced by a new instance when the media server dies; the open thread attaches the
         * listeners again on each open.
         */
        private MediaPlayer mMediaPlayer = null;
        private Context mContext = null;
        /**
         * True means no prepare is in flight, not that a source is loaded. It starts true so the
         * first open can proceed. Only OpenMusicThread sets it false; onPrepared, onError, a
         * superseded path, a destroy before the prepare or a caught open exception set it back to
         * true.
         */
        private boolean mIsPrepared = true;
        /**
         * Latest requested path; open threads compare their own path with it and drop superseded
         * opens, and a queued open opens this value rather than the path it was queued with.
         */
        private String mCurrentPath = null;
        /**
         * Set by onError so the track-end message reports an error; musicPlayerCompletion clears
         * it, and while it is set every open thread returns at once.
         */
        private boolean mErrorOccurred = false;
        /**
         * Serializes open threads, so a new thread waits until an older one has finished its reset
         * and data-source steps.
         */
        private Object mOpenMusicLock = new Object();
        /**
         * The single queued command, read and written by callers, open threads and the player
         * callbacks.
         */
        private int mPlayerAction = ACTION_NONE;

        private OnPreparedListener mPreparedListener = new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // The flag is cleared first so commands run below act on the player at once
                // instead of queueing again.
                mIsPrepared = true;
                mPlayingState = 1;
                L.i(TAG, "player action: " + mPlayerAction);
                // A queued command takes priority over starting: a queued pause leaves the
                // prepared player unstarted in state 2, and a queued open resets it and opens
                // mCurrentPath.
                if (mPlayerAction != ACTION_NONE) {
                    executeQueuedCommand();
                } else {
                    // The destroyed check guards only the start branch, so a queued release still
                    // runs after destroy.
                    if (mDestroyed) {
                        L.w(TAG, "current playback is destroyed.");
                        return;
                    }
                    int currentProgress = (int) mService.getCurrentProgress();
                    // A progress of 0 skips the seek, as the player starts at the beginning
                    // anyway.
                    if (currentProgress > 0) {
                        seekTo(currentProgress);
                    }
                    start();

                    mService.notifyChange("com.galdador.android.clearfi.metachanged");
                    mService.sendMetaDataOverBT();
                    updateRecentlyPlayed();
                }
            }
        };
        /**
         * Sends the same seek-complete broadcast that seekTo() sends when the state rules out a
         * seek.
         */
        private OnSeekCompleteListener mSeekCompleteListener = new OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mDestroyed) {
                    L.w(TAG, "service is destroyed.");
                    return;
                }
                mService.notifyChange("com.galdador.c5music.seekcomplete");
            }
        };
        private OnBufferingUpdateListener mBufferingUpdateListener = new OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mDestroyed) {
                    L.w(TAG, "service is destroyed.");
                    return;
                }
                // Percentages reported while a prepare is in flight are dropped.
                if (mIsPrepared) {
                    mCurrentBufferPercentage = percent;
                }
            }
        };
        /**
         * Each finished track is forwarded to musicPlayerCompletion, which posts MSG_TRACK_ENDED.
         */
        private OnCompletionListener mCompletionListener = new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mDestroyed) {
                    L.w(TAG, "service is destroyed.");
                    return;
                }
                musicPlayerCompletion();
            }
        };
        private OnErrorListener mErrorListener = new OnErrorListener() {

            /**
             * Called if the media player returns an error.
             */
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so no onCompletion follows after
                // destroy.
                if (mDestroyed) {
                    L.w(TAG, "service is destroyed.");
                    return true;
                }

                // Ending the in-flight state lets later stop, pause and open calls act on the
                // player directly.
                mIsPrepared = true;
                mErrorOccurred = true;
                mPlayingState = 2;
                mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                mPlayingState = 0;
                mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                L.e(TAG, "MediaPlayer.onError() what= " + what + ", extra= " + extra);
                switch (what) {
                    // The old player is released through the helper's release(), which also sets
                    // state 0, and replaced; mErrorOccurred is cleared, so the track-end message
                    // from onCompletion reports no error. The new player has no listeners until
                    // the next open thread sets them.
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        // Media server died. Release it and create a new player.
                        release();
                        mMediaPlayer = new MediaPlayer();
                        mErrorOccurred = false;
                        return false; // onCompletion() will be called
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        if (Integer.MIN_VALUE == extra) {
                            mService.showToast(R.string.unsupported_format);
                        } else if (MusicPlayerService.MEDIA_ERROR_CONNECTION_LOST == extra) {
                            mService.showToast(R.string.client_offline);
                        } else {
                            mService.showToast(R.string.could_not_play_track);
                        }
                        break;
                    default:
                        mService.showToast(R.string.could_not_play_track);
                }
                mService.disableNotification(true);
                // Reset returns the player to the idle state so the next open can set a new data
                // source.
                mMediaPlayer.reset();

                // A release queued during the failed prepare runs here.
                if (mPlayerAction == ACTION_RELEASE) {
                    release();
                }

                return false; // onCompletion() will be called
            }
        };
        private OnInfoListener mInfoListener = new OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mDestroyed) {
                    L.w(TAG, "service is destroyed.");
                    return true;
                }
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        L.i(TAG, "MEDIA_INFO_BUFFERING_START");
                        // Buffering start saves the current state and switches to 4; buffering end
                        // restores it only if the state is still 4, so a pause or stop during
                        // buffering (state 2 or 5) is kept.
                        mOriginalPlayingState = mPlayingState;
                        mPlayingState = 4;
                        mService.notifyChange("com.galdador.c5music.action.ACTION_MEDIA_PLAYER_BUFFERING_START");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        L.i(TAG, "MEDIA_INFO_BUFFERING_END");
                        if (mPlayingState == 4) {
                            mPlayingState = mOriginalPlayingState;
                        }
                        mService.notifyChange("com.galdador.c5music.action.ACTION_MEDIA_PLAYER_BUFFERING_END");
                        break;
                    default:
                        break;
                }
                return false;
            }
        };

        /**
         * The partial wake lock set here is held by the player while it plays.
         */
        public MediaPlayerHelper(Context context) {
            mContext = context;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        }

        public void openMusic(String path) {
            // Setting mCurrentPath first lets a running open thread see it is superseded. Example:
            // open A starts a thread and a prepare; opening B and then C while it is in flight
            // queues ACTION_OPEN with mCurrentPath C; when A's prepare or data-source step ends,
            // the queued open resets the player and opens C, and B is never loaded.
            mCurrentPath = path;
            mPlayingState = 3;
            mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
            if (!isPrepared()) {
                if (mPlayerAction != ACTION_RELEASE) {
                    mPlayerAction = ACTION_OPEN;
                    L.v(TAG, "not prepared. queue the open command");
                }
            } else {
                // The new thread waits on mOpenMusicLock behind any older open thread.
                Thread openThread = new OpenMusicThread(path);
                openThread.start();
            }
        }

        public boolean isPrepared() {
            return mIsPrepared;
        }

        /**
         * Callers reach this only when no prepare is in flight; state 1 is set and widget progress
         * updates begin.
         */
        public void start() {
            L.i(TAG);
            mPlayingState = 1;
            mMediaPlayer.start();
            mService.startUpdateWidgetProgress();
        }

        /**
         * State 5 and the stopped widget take effect at once; the player reset waits for the end
         * of an in-flight prepare, and a reset done now clears whatever was queued.
         */
        public void stop() {
            L.i(TAG);
            if (mPlayerAction != ACTION_RELEASE) {
                mPlayerAction = ACTION_RESET;
            }
            mPlayingState = 5;
            mService.stopUpdateWidgetProgress();
            if (mIsPrepared) {
                L.i(TAG, "call reset()");
                mMediaPlayer.reset();
                mPlayerAction = ACTION_NONE;
            } else {
                L.i(TAG, "is not prepared. queue the reset command.");
            }
        }

        /**
         * Seeks only in states 1, 2 and 4; in any other state, such as 3 during an open, it only
         * broadcasts seek-complete, and onPrepared later seeks to the service progress instead. A
         * target equal to the current position sends nothing.
         */
        public void seekTo(int pos) {
            if (1 == mPlayingState || 2 == mPlayingState
                    || 4 == mPlayingState) {
                int mediaPlayerPosition = mMediaPlayer.getCurrentPosition();
                if (pos == mediaPlayerPosition) {
                    L.i(TAG, "same position. Do not need to seek.");
                } else {
                    mMediaPlayer.seekTo(pos);
                }
            } else {
                L.w(TAG, "cannot seekTo()");
                mService.notifyChange("com.galdador.c5music.seekcomplete");
            }

        }

        /**
         * While a prepare is in flight the player is not released and ACTION_RELEASE stays queued
         * for onPrepared, onError or the open thread; state 0 is set at once.
         */
        public void release() {
            mPlayerAction = ACTION_RELEASE;
            mPlayingState = 0;
            if (mIsPrepared) {
                mMediaPlayer.release();
                mPlayerAction = ACTION_NONE;
            }
        }

        /**
         * The player is paused only when prepared and actually playing, which also clears the
         * queued pause.
         */
        public void pause() {
            if (mPlayerAction != ACTION_RELEASE && mPlayerAction != ACTION_RESET) {
                mPlayerAction = ACTION_PAUSE;
            }
            mPlayingState = 2;
            mService.stopUpdateWidgetProgress();
            if (mIsPrepared) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mPlayerAction = ACTION_NONE;
                }
            }
        }

        /**
         * A queued pause only sets state 2, because a player that onPrepared hands over has not
         * been started; a queued open resets through stop() and then opens mCurrentPath on a new
         * thread.
         */
        public void executeQueuedCommand() {
            switch (mPlayerAction) {
                case ACTION_RELEASE:
                    L.i(TAG, "ACTION_RELEASE");
                    release();
                    break;
                case ACTION_RESET:
                    L.i(TAG, "ACTION_RESET");
                    stop();
                    break;
                case ACTION_PAUSE:
                    L.i(TAG, "ACTION_PAUSE");
                    mPlayingState = 2;
                    mPlayerAction = ACTION_NONE;
                    break;
                case ACTION_OPEN:
                    stop();
                    Thread openThread = new OpenMusicThread(mCurrentPath);
                    openThread.start();
                    break;
                default:
                    break;
            }
        }

        public void musicPlayerCompletion() {
            L.i(TAG, "player action: " + mPlayerAction);
            // The timed wake lock releases itself after 30 seconds. The message is obtained before
            // removeMessages, so only older pending track-end messages are dropped and this one,
            // carrying whether an error ended the track, is the single one sent.
            mWakeLock.acquire(30000L);
            Message msg = mHandler.obtainMessage(MusicPlayerService.MSG_TRACK_ENDED, Boolean.valueOf(mErrorOccurred));
            mHandler.removeMessages(MusicPlayerService.MSG_TRACK_ENDED);
            mHandler.sendMessage(msg);
            mErrorOccurred = false;
        }

        public long duration() {
            return mMediaPlayer.getDuration();
        }

        public long position() {
            return mMediaPlayer.getCurrentPosition();
        }

        /**
         * The same gain, from 0 to 1, is applied to both channels.
         */
        public void setVolume(float vol) {
            mMediaPlayer.setVolume(vol, vol);
        }

        /**
         * Does the open off the caller's thread under mOpenMusicLock, leaving before it touches
         * the player when an error is pending, the path has been superseded or playback is
         * destroyed.
         */
        private class OpenMusicThread extends Thread {
            private String mPath = null;
            public OpenMusicThread(String path) {
                mPath = path;
            }
            public void run() {
                synchronized (mOpenMusicLock) {
                    L.i(TAG, "mIsPrepared: " + mIsPrepared + ", mErrorOccurred: " + mErrorOccurred);

                    if (mErrorOccurred) {
                        return;
                    }

                    if (!mPath.equals(mCurrentPath)) {
                        L.w(TAG, "path is changed.");
                        return;
                    }
                    if (mDestroyed) {
                        L.i(TAG, "service is destroyed. there is no need to step further.");
                        return;
                    }

                    mService.updateInfoToPreference();
                    // Proceeds only when no prepare is in flight; otherwise the thread ends
                    // without opening anything.
                    if (mIsPrepared) {
                        mMediaPlayer.reset();
                        // Listeners are set on every open because a player created after a
                        // media-server death starts without them.
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mMediaPlayer.setOnPreparedListener(mPreparedListener);
                        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
                        mMediaPlayer.setOnCompletionListener(mCompletionListener);
                        mMediaPlayer.setOnErrorListener(mErrorListener);
                        mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
                        mMediaPlayer.setOnInfoListener(mInfoListener);
                        mCurrentBufferPercentage = 0;
                        mIsPrepared = false;

                        try {
                            // Try to get the artwork.
                            if (mService.getCurrentAudioInfo().bitmap == null || mService.getCurrentAudioInfo().bitmap.isRecycled()) {
                                mService.downloadPlayerArt();
                            }

                            long start = System.currentTimeMillis();
                            // Content URIs are resolved through the context's ContentResolver;
                            // other paths are passed as plain strings.
                            if (mPath.startsWith("content://")) {
                                mMediaPlayer.setDataSource(mContext, Uri.parse(mPath));
                            } else {
                                // For source 2 items whose status is not 8 the proxy agent port is
                                // written into the URL; if the port lookup throws, -1 is passed
                                // on.
                                if (mService.getCurrentAudioInfo().source == 2
                                        && mService.getCurrentAudioInfo().status != 8) {
                                    int port = -1;
                                    try {
                                        port = mCcdClient.getProxyAgentPort();
                                    } catch (AcerCloudException e) {
                                        L.e(TAG, "getProxyAgentPort has error!!");
                                        e.printStackTrace();
                                    }
                                    mPath = CloudMediaManager.replaceProxyAgentPort(mPath, port);
                                    // mCurrentPath is rewritten the same way, so the
                                    // superseded-path check below still matches this thread's own
                                    // rewritten path.
                                    mCurrentPath = CloudMediaManager.replaceProxyAgentPort(mCurrentPath, port);
                                    if (!mStreamPowerMode) {
                                        mStreamPowerMode = true;
                                        try {
                                            mCcdClient.updateStreamPowerMode(mStreamPowerMode);
                                        } catch (AcerCloudException e) {
                                            L.e(TAG, "updateStreamPowerMode has error!");
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                L.i(TAG, "path: " + mPath);
                                mMediaPlayer.setDataSource(mPath);
                            }
                            long time = System.currentTimeMillis() - start;
                            L.i(TAG, " [PROFILING] setDataSource time: " + time);
                            // After long time assigning a data source, mPath is
                            // possible to be not equal to current path. Thus we
                            // need to check first.
                            if (!mPath.equals(mCurrentPath)) {
                                // The player now holds a source for an outdated path. Marking it
                                // prepared lets the queued open reset it; no onPrepared follows to
                                // run that command, so it runs here.
                                L.w(TAG, "path is changed.");
                                mIsPrepared = true;
                                executeQueuedCommand();
                                return;
                            }
                            if (mDestroyed) {
                                L.i(TAG, "service is destroyed. there is no need to step further.");
                                // The release queued by the destroy runs here, as no onPrepared
                                // follows.
                                mIsPrepared = true;
                                executeQueuedCommand();
                                return;
                            }
                            L.i(TAG, "call prepareAsync()");
                            // After prepareAsync, onPrepared or onError ends the in-flight state.
                            mMediaPlayer.prepareAsync();
                            // MSG_FADEIN is the fade-in step handled in handleMyMessage.
                            mHandler.sendEmptyMessage(MusicPlayerService.MSG_FADEIN);
                        } catch (IOException ex) {
                            // Each of these failures ends the in-flight state and posts
                            // MSG_OPEN_MEDIA_ERROR, which shows a toast and skips to the next
                            // track on the handler thread.
                            L.t(TAG, "openMusic() IOException. ex=[%s] path=[%s]", ex, mPath);
                            mIsPrepared = true;
                            mHandler.sendEmptyMessage(MusicPlayerService.MSG_OPEN_MEDIA_ERROR);
                        } catch (IllegalArgumentException ex) {
                            L.t(TAG, "openMusic() IllegalArgumentException. ex=[%s] path=[%s]", ex, mPath);
                            mIsPrepared = true;
                            mHandler.sendEmptyMessage(MusicPlayerService.MSG_OPEN_MEDIA_ERROR);
                        } catch (IllegalStateException ex) {
                            L.t(TAG, "openMusic() IllegalStateException. ex=[%s] path=[%s]", ex, mPath);
                            mIsPrepared = true;
                            mHandler.sendEmptyMessage(MusicPlayerService.MSG_OPEN_MEDIA_ERROR);
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                            mIsPrepared = true;
                        }
                    }
                }
            }
        }

    }

}
