/*
 * Shows playback controls, a progress bar and a volume bar, sends button, seek and volume actions
 * to an IMusicControl, and redraws itself from the controller's state. setController must be
 * called before any listener, setVolumeBarStatus(true) or processNotify runs, because each of
 * these calls mMusicController directly. Progress is kept current by a self-rescheduling mHandler
 * message: refreshPosition reads the position, redraws, and returns the delay for the next
 * message. processNotify starts that loop and adjusts the views when a notification arrives.
 * Dragging the progress bar or holding prev/next seeks through the same controller, and state
 * fields such as mFromTouch and mLastSeekEventTime are shared between these paths.
 */
package com.galdador.c5music.ui.component;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdador.aop.debug.L;
import com.galdador.c5music.R;
import com.galdador.c5music.media.controlinterface.IMusicControl;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.utility.StreamVolMgr;
import com.galdador.cloudmediacorelib.utility.TimeFormatter;

/**
 * Music Player Control Component.
 * <p>
 * Holds the playback control buttons, the progress bar and the volume bar and
 * forwards user actions to the music controller. Use
 * {@link #processNotify(String, int)} to let the control refresh its state.
 */
public class MusicControl extends RelativeLayout {

    private static final String TAG = "MusicControl@MusicPlayer";
    /**
     * Message codes for mHandler: one drives the repeating position refresh, the other moves the
     * volume bar to a value passed in arg1.
     */
    private static final int REFRESH_SONG_POSITION = 4;
    private static final int REFRESH_VOLUMEBAR = 5;

    private boolean mMute = false;
    /**
     * Highest music-stream volume, read in onFinishInflate and used as the volume bar's max, so
     * bar progress equals stream volume one to one.
     */
    public int virtualVolumeMax;
    private ImageView mShuffleBtn;
    private ImageView mRepeatBtn;
    private ProgressBar mProgressBar;

    /**
     * True while the user drags the progress bar. The handler then skips refreshing and
     * rescheduling, so the thumb is not overwritten during the drag.
     */
    private boolean mFromTouch = false;

    private ImageButton mPauseBtn;
    // volume bar progress
    private int mCurrentVolume = 0;

    private RepeatingImageButton mPrevBtn;
    private RepeatingImageButton mNextBtn;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    /**
     * Track length in ms, cached by updateTrackInfo. It stays 0 until the controller reports a
     * duration, and all progress math depends on it being positive.
     */
    private long mDuration;
    /**
     * Shared by two paths: the progress-bar listener stores an elapsedRealtime timestamp here,
     * while scanBackward and scanForward store the scaled scan offset of their last seek.
     */
    private long mLastSeekEventTime = 0;
    /**
     * Position at the start of a prev/next hold. Scans measure their offset from it, and a track
     * wrap shifts it by a track's duration, so it may go negative.
     */
    private long mStartSeekPos = 0;
    private ImageView mLoadingProgress;
    private TextView mAudioTitle;
    private ImageView mAlbumCover;
    private ImageView mPlayToBtn;

    // disable all playing controller
    private boolean mIsPlayBarEnabled = true;

    // controller of the music service
    private IMusicControl mMusicController;
    private Context mContext;
    private ImageView mAlbumCoverSelector;
    private ImageView mAlbumCoverFrame;
    private SeekBar mVolumeBar;

    public MusicControl(Context context) {
        super(context);
        mContext = context;
    }
    
    public MusicControl (Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    /**
     * Looks up every child view, so it must finish before any other method touches them, and the
     * inflated layout must contain each of these ids. The volume bar max comes from the music
     * stream's max, the progress bar uses MusicUtils.PROGRESS_MAX_VALUE, and prev/next get both a
     * click action (change track) and a hold action (scan).
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        virtualVolumeMax = StreamVolMgr.getStreamMaxVolume(
                mContext, AudioManager.STREAM_MUSIC);

        mShuffleBtn = (ImageView) findViewById(R.id.music_player_shuffle);
        mShuffleBtn.setOnClickListener(mShuffleBtnListener);
        mRepeatBtn = (ImageView) findViewById(R.id.music_player_repeat);
        mRepeatBtn.setOnClickListener(mRepeatBtnListener);
        mVolumeBar = (SeekBar) findViewById(R.id.volume_bar);
        mVolumeBar.setOnSeekBarChangeListener(mVolSeekerListener);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mPauseBtn = (ImageButton) findViewById(R.id.btn_pause);
        mPauseBtn.setOnClickListener(mPauseBtnListener);
        mPauseBtn.requestFocus();
        setPauseButtonImage(false);
        mPrevBtn = (RepeatingImageButton) findViewById(R.id.btn_prev);
        mPrevBtn.setOnClickListener(mPrevBtnListener);
        mPrevBtn.setRepeatListener(mRewListener, 260);
        mNextBtn = (RepeatingImageButton) findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(mNextBtnListener);
        mNextBtn.setRepeatListener(mFfwListener, 260);
        mCurrentTime = (TextView) findViewById(R.id.currenttime);
        mTotalTime = (TextView) findViewById(R.id.totaltime);

        mVolumeBar.setMax(virtualVolumeMax);
        // Only a SeekBar can be dragged, so a plain ProgressBar gets no seek listener and stays
        // display-only.
        if (mProgressBar instanceof SeekBar) {
            SeekBar seeker = (SeekBar) mProgressBar;
            seeker.setOnSeekBarChangeListener(mProSeekerListener);
        }
        mProgressBar.setMax(MusicUtils.PROGRESS_MAX_VALUE);

        mAudioTitle = (TextView) findViewById(R.id.audioTitle);
        mAlbumCover = (ImageView) findViewById(R.id.albumCover);
        mPlayToBtn = (ImageView) findViewById(R.id.btn_playto);
        mLoadingProgress = (ImageView)findViewById(R.id.loading);

        // The loading indicator starts hidden; it is shown while playback waits after a seek.
        Sys.showProgressbar(mLoadingProgress, false);
        mAlbumCoverSelector = (ImageView) findViewById(R.id.albumCoverFrameSelector);
        mAlbumCoverFrame = (ImageView) findViewById(R.id.albumCoverFrame);
    }

    /**
     * Enabling reads the current stream volume from the controller, so the controller must be set
     * first. Disabling detaches the listener as well, so no volume change can reach the controller
     * while the bar is off.
     */
    public void setVolumeBarStatus(boolean isEnable) {
        mVolumeBar.setEnabled(isEnable);

        if (isEnable) {
            mCurrentVolume = mMusicController.getMusicStreamVolume();
            mVolumeBar.setOnSeekBarChangeListener(mVolSeekerListener);
            mVolumeBar.setProgress(mCurrentVolume
                    * 1);
        } else {
            mVolumeBar.setOnSeekBarChangeListener(null);
        }

    }

    public int getVolumeValue() {
        return mVolumeBar.getProgress();
    }

    public ImageView getAlbumCoverView() {
        return mAlbumCover;
    }

    private OnClickListener mShuffleBtnListener = new OnClickListener() {

        public void onClick(View v) {
            toggleShuffle();
        }
    };
    private OnClickListener mRepeatBtnListener = new OnClickListener() {

        public void onClick(View v) {
            cycleRepeat();
        }
    };

    // repeat modes: 0 = off, 1 = single, 2 = all
    private void setRepeatButtonImage(int repeat) {
        switch (repeat) {
            case 0:
                mRepeatBtn.setImageResource(R.drawable.sel_controller_repeat_off);
                break;
            case 1:
                mRepeatBtn.setImageResource(R.drawable.sel_controller_repeat_single);
                break;
            case 2:
                mRepeatBtn.setImageResource(R.drawable.sel_controller_repeat_all);
                break;
            // Any mode other than 0, 1 or 2 is drawn as off.
            default:
                mRepeatBtn.setImageResource(R.drawable.sel_controller_repeat_off);
                break;
        }
    }

    // shuffle modes: 0 = off, 1 = on
    private void setShuffleButtonImage(int shuffle) {
        switch (shuffle) {
            case 0:
                mShuffleBtn.setImageResource(R.drawable.sel_controller_shuffle_off);
                break;
            case 1:
                mShuffleBtn.setImageResource(R.drawable.sel_controller_shuffle_on);
                break;
        }
    }

    /**
     * Finds the indicator again if the field is null. It sets the visibility on the view and also
     * passes it to Sys.showProgressbar.
     */
    public void setLoadingProgresVisibility (int visibility) {

        if (mLoadingProgress == null) {
            mLoadingProgress = (ImageView) findViewById(R.id.loading);
        }

        if (mLoadingProgress != null) {
            mLoadingProgress.setVisibility(visibility);
            Sys.showProgressbar(mLoadingProgress, visibility);
        }
    }

    /**
     * Returns GONE when the indicator view cannot be found.
     */
    public int getLoadingProgressVisibility() {
        int visibility = View.GONE;

        if (mLoadingProgress == null) {
            mLoadingProgress = (ImageView) findViewById(R.id.loading);
        }

        if (mLoadingProgress != null) {
            visibility = mLoadingProgress.getVisibility();
        }

        return visibility;
    }

    private void setPauseButtonImage(boolean isplaying) {
        if(isplaying) {
            mPauseBtn.setImageResource(R.drawable.sel_controller_pause);
        } else {
            mPauseBtn.setImageResource(R.drawable.sel_controller_play);
        }
    }

    /**
     * Only user drags are applied: the progress value becomes the stream volume. Programmatic
     * setProgress calls, such as those from the handler, are ignored here, so they do not loop
     * back into the controller.
     */
    private SeekBar.OnSeekBarChangeListener mVolSeekerListener = new SeekBar.OnSeekBarChangeListener() {

        public void onStartTrackingTouch(SeekBar bar) {
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (fromuser) {
                mCurrentVolume = progress / 1;

                mMusicController.setMusicStreamVolume(mCurrentVolume);
                mVolumeBar.setProgress(mCurrentVolume
                        * 1);
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    private View.OnClickListener mPauseBtnListener = new View.OnClickListener() {

        public void onClick(View v) {
            doPauseResume();
        }
    };

    private View.OnClickListener mPrevBtnListener = new View.OnClickListener() {

        public void onClick(View v) {
            mMusicController.prev(true);
        }
    };

    private View.OnClickListener mNextBtnListener = new View.OnClickListener() {

        public void onClick(View v) {
            mMusicController.next(true);
        }
    };

    /**
     * Turns a drag into one seek. onProgressChanged stores the target in mPosOverride and updates
     * only the time label. onStopTrackingTouch sends the seek.
     */
    private SeekBar.OnSeekBarChangeListener mProSeekerListener = new SeekBar.OnSeekBarChangeListener() {

        // Pending seek target in ms, or -1 when there is no user move to apply.
        private long mPosOverride = -1;

        public void onStartTrackingTouch(SeekBar bar) {
            // Setting mFromTouch stops the handler loop from rescheduling while the thumb is held.
            mLastSeekEventTime = 0;
            mFromTouch = true;
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Changes made in code and changes made while the service is disconnected leave
            // mPosOverride at -1. On release, that case only resumes the refresh loop.
            if (!fromuser || !(mMusicController.isServiceConnect())) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long now = SystemClock.elapsedRealtime();
            mLastSeekEventTime = now;
            // Maps bar progress back to ms. A progress of a quarter of PROGRESS_MAX_VALUE on a
            // 240000 ms track gives 60000. Multiplying before dividing keeps the precision.
            mPosOverride = mDuration * progress / MusicUtils.PROGRESS_MAX_VALUE;
            mCurrentTime.setText(TimeFormatter.makeTimeString(mPosOverride));

            if (!fromuser) {
                refreshPosition();
                mPosOverride = -1;
            }
        }

        public void onStopTrackingTouch(SeekBar bar) {
            int playingState = mMusicController.getPlayingState();
            // The user touched but did not move the thumb. Clearing mFromTouch and queueing a
            // refresh restarts the loop that stopped during the touch.
            if (mPosOverride < 0) {
                mFromTouch = false;
                queueNextRefresh(1);
                return;
            }
            // This path does not requeue the refresh. The loop restarts on the next
            // queueNextRefresh call, for example when processNotify gets the seekcomplete
            // notification.
            mMusicController.seekTo((int)mPosOverride);
            mPosOverride = -1;
            // state 1 is playing
            if (1 == playingState) {
                // Shows the loading indicator until a positionupdated notification with a nonzero
                // value hides it again.
                setLoadingProgresVisibility(View.VISIBLE);
            }
            mFromTouch = false;
        }
    };

    /**
     * The hold listeners pass the repeat count and the hold time in ms to the scan methods.
     */
    private RepeatingImageButton.RepeatListener mRewListener = new RepeatingImageButton.RepeatListener() {
        public void onRepeat(View v, long howlong, int repcnt) {
            scanBackward(repcnt, howlong);
        }
    };

    private RepeatingImageButton.RepeatListener mFfwListener = new RepeatingImageButton.RepeatListener() {
        public void onRepeat(View v, long howlong, int repcnt) {
            scanForward(repcnt, howlong);
        }
    };

    /**
     * Runs on the thread that created the view. For a position refresh it reschedules itself with
     * the delay returned by refreshPosition. The loop stops while the bar is dragged, while
     * controls are disabled, or when the service is not connected (-100).
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long next = 0;
            switch (msg.what) {
                case REFRESH_SONG_POSITION:
                    if (!mFromTouch && mIsPlayBarEnabled) {
                        next = refreshPosition();
                        // -100 means the service is not connected
                        if (next != -100) {
                            queueNextRefresh(next);
                        }
                    }
                    break;
                case REFRESH_VOLUMEBAR:
                    // Skips redundant updates, and leaves a disabled bar alone so it keeps showing
                    // its current value.
                    if (mCurrentVolume != msg.arg1 && mVolumeBar.isEnabled()) {
                        mCurrentVolume = msg.arg1;
                        mVolumeBar.setProgress(
                                mCurrentVolume
                                        * 1);
                    }
                    break;
            }
        }
    };

    /**
     * At most one refresh is ever pending: any queued refresh is removed before the new one is
     * sent, so calls from many places never stack up parallel loops.
     */
    private void queueNextRefresh(long delay) {
        Message msg = mHandler.obtainMessage(REFRESH_SONG_POSITION);
        mHandler.removeMessages(REFRESH_SONG_POSITION);
        mHandler.sendMessageDelayed(msg, delay);
    }

    // Refreshes the song position and returns the delay until the next refresh,
    // or -100 when the controller is not connected to the service.
    // In states 2 and 5 the current time blinks.
    private long refreshPosition() {
        long position;
        long delay;
        // The state is read before the connection check, so the controller must already be set.
        int playingState = mMusicController.getPlayingState();

        if(!(mMusicController.isServiceConnect())) {
            L.t(TAG,
                    "refreshPosition() error, " +
                    "mMusicController does not connect to service, return default value");
            position = -100;
            return position;
        } else if (playingState == 1) {
            mCurrentTime.setVisibility(View.VISIBLE);
            position = mMusicController.getCurrentPosition();
            delay = refreshPositionCb(position);
        } else if (playingState == 2
                || playingState == 5) {
            // Flipping visibility on each 500 ms tick makes the label blink: INVISIBLE becomes
            // VISIBLE, and any other value becomes INVISIBLE.
            int visibility = mCurrentTime.getVisibility();

            if (visibility == View.INVISIBLE) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.INVISIBLE;
            }
            mCurrentTime.setVisibility(visibility);
            refreshPositionCb(mMusicController.getCurrentPosition());
            delay = 500;
        } else {
            mCurrentTime.setVisibility(View.VISIBLE);
            refreshPositionCb(mMusicController.getCurrentPosition());
            delay = 500;
        }
        return delay;
    }

    // Updates the current time and the progress bar for the given position and
    // returns the delay until the next refresh.
    private long refreshPositionCb(long position) {
        // The returned delay is always 1000 ms, whatever the position.
        long remaining = 1000;
        if (position >= 0) {
            // Early in a track with no known duration, duration and play state are fetched again.
            // After that, mDuration is positive and this no longer runs.
            if (mDuration <= 0 && position <= 3000) {
                updateTrackInfo();
                setPauseButtonImage(isPlaying());
            }

            // Clamps the label to the track length, so a position past the end shows the duration.
            // While mDuration is 0, it shows zero.
            mCurrentTime.setText(TimeFormatter
                    .makeTimeString(Math.min(position, mDuration)));
            if (mDuration > 0) {
                // Example: position 60000 over duration 240000 gives 250. The math is done in
                // long, so PROGRESS_MAX_VALUE * position does not overflow int.
                mProgressBar.setProgress((int)(MusicUtils.PROGRESS_MAX_VALUE * position / mDuration));
            }
            // Buffer percentage is scaled by ten, so 45 becomes a secondary progress of 450.
            mProgressBar.setSecondaryProgress(
                    mMusicController.getBufferPercentage() * 10);
        } else {
            // A negative position shows a placeholder and a full bar.
            mCurrentTime.setText("--:--");
            mProgressBar.setProgress(MusicUtils.PROGRESS_MAX_VALUE);
        }

        return remaining;
    }

    /**
     * Keeps the previous mDuration when disconnected, so the cached length survives a dropped
     * connection.
     */
    private void updateTrackInfo() {
        if(!(mMusicController.isServiceConnect())) {
            L.t(TAG, "updateTrackInfo() error, mDlnaService is null");
            return;
        }
        mDuration = mMusicController.getDuration();

        mTotalTime.setText(TimeFormatter.makeTimeString(mDuration));
    }

    /**
     * Phones show artist and title in separate views. Tablets join them in the title view: "Song"
     * and "Band" become "Song , Band". An empty title or artist adds no separator, and a null
     * title clears the text.
     */
    public void setInfoText(String title, String artis) {
        mAudioTitle.setVisibility(View.VISIBLE);
        if (!Sys.isTablet(mContext)) {
            ((TextView) findViewById(R.id.artistName)).setText(artis);
            mAudioTitle.setText(title);
        } else {
            if (title != null) {
                StringBuilder audioTitle = new StringBuilder(title);

                if ((audioTitle.length() > 0) && !(TextUtils.isEmpty(artis))) {
                    audioTitle.append(" , ").append(artis);
                }
                mAudioTitle.setText(audioTitle.toString());
            } else {
                L.e(TAG, "audio title is null.");
                mAudioTitle.setText("");
            }
        }
    }

    /**
     * Repeat count 0 starts a scan from the current position. Later repeats seek relative to that
     * start. Does nothing unless connected and in playing state 1.
     */
    private void scanBackward(int repcnt, long delta) {
        if (!(mMusicController.isServiceConnect()) ||
                mMusicController.getPlayingState() != 1) {
            return;
        }

        if (repcnt == 0) {
            mStartSeekPos = mMusicController.getCurrentPosition();
            mLastSeekEventTime = 0;
        } else {
            // Example: a hold of 2000 ms seeks back 20000 ms, and a hold of 7000 ms seeks back
            // 50000 + 2000 × 40 = 130000 ms.
            if (delta < 5000) {
                // seek at 10x speed for the first 5 seconds
                delta = delta * 10;
            } else {
                // seek at 40x after that
                delta = 50000 + (delta - 5000) * 40;
            }

            long newpos = mStartSeekPos - delta;
            // Going past the start moves to the previous track, and both positions are shifted by
            // that track's duration. Start 10000 minus 30000 gives -20000, and with a 200000 ms
            // track it becomes 180000, near its end.
            if (newpos < 0) {
                // move to previous track
                mMusicController.prev(false);
                long duration = mMusicController.getDuration();
                mStartSeekPos += duration;
                newpos += duration;
            }

            // Throttles seeks: a new seek is sent only after the scaled offset grows by more than
            // 250 ms since the last one, or when the repeat count is negative.
            if (((delta - mLastSeekEventTime) > 250) || repcnt < 0) {
                mMusicController.seekTo((int)newpos);
                mLastSeekEventTime = delta;
            }

            refreshPosition();
        }
    }

    /**
     * Mirrors scanBackward with the same scaling, throttling and playing-only guard, but adds the
     * offset and wraps forward.
     */
    private void scanForward(int repcnt, long delta) {
        if (!(mMusicController.isServiceConnect()) ||
                mMusicController.getPlayingState() != 1) {
            return;
        }

        if (repcnt == 0) {
            mStartSeekPos = mMusicController.getCurrentPosition();
            mLastSeekEventTime = 0;
        } else {
            if (delta < 5000) {
                // seek at 10x speed for the first 5 seconds
                delta = delta * 10;
            } else {
                // seek at 40x after that
                delta = 50000 + (delta - 5000) * 40;
            }

            long newpos = mStartSeekPos + delta;
            long duration = mMusicController.getDuration();
            // Example: start 190000 plus offset 20000 on a 200000 ms track gives 210000, so the
            // next track starts at 10000 and the start becomes -10000.
            if (newpos >= duration) {
                // move to next track
                mMusicController.next(true);
                mStartSeekPos -= duration; // is OK to go negative
                newpos -= duration;
            }

            if (((delta - mLastSeekEventTime) > 250) || repcnt < 0) {
                mMusicController.seekTo((int)newpos);
                mLastSeekEventTime = delta;
            }

            refreshPosition();
        }
    }

    /**
     * Play and pause share one button. States 0, 2 and 5 resume or start playback, and any other
     * state pauses. The button image is set right away, without waiting for a notification.
     */
    private void doPauseResume() {
        if (!(mMusicController.isServiceConnect())) {
            L.t(TAG, "doPauseResume() error. dlna service is not connected");
            return;
        }

        boolean isPause = false;
        int playingState = mMusicController.getPlayingState();

        L.i(TAG, "playingState: " + playingState);
        if (playingState == 2
                || playingState == 0
                || playingState == 5) {

            if (playingState == 2) {
                mMusicController.start();
            } else {
                // States 0 and 5 restart the current track through startPlayback instead of
                // start(). State 5 passes true as the pause flag.
                int trackPos = mMusicController.getCurrentTrackPosition();
                if (playingState == 5) {
                    isPause = true;
                }
                mMusicController.startPlayback(trackPos, isPause);
            }
            setPauseButtonImage(true);
            // Restarts the position refresh loop half a second after resuming.
            queueNextRefresh(500);
        } else {
            mMusicController.pause();
            setPauseButtonImage(false);
        }
    }

    /**
     * Turning shuffle on also moves repeat from single (1) to all (2). Does nothing while
     * disconnected.
     */
    private void toggleShuffle() {
        if (mMusicController.isServiceConnect()) {
            int shuffle = mMusicController.getShuffleMode();
            int newMode = 0;

            if (shuffle == 0) {
                newMode = 1;
                mMusicController.setShuffleMode(newMode);

                // shuffle does not go with repeating a single track
                if (mMusicController.getRepeatMode() == 1) {
                    mMusicController.setRepeatMode(2);
                    setRepeatButtonImage(2);
                }

            } else if (shuffle == 1) {
                newMode = 0;
                mMusicController.setShuffleMode(newMode);
            } else {
                // For an unknown mode nothing is sent to the controller, but newMode stays 0, so
                // the button still shows off.
                L.t(TAG, "Invalid shuffle mode: shuffle=[%d]", shuffle);
            }

            setShuffleButtonImage(newMode);
        }
    }

    /**
     * Cycles off → all → single → off, so 0 → 2 → 1 → 0. Any other value resets to off.
     */
    private void cycleRepeat() {
        if (mMusicController.isServiceConnect()) {
            int mode = mMusicController.getRepeatMode();
            int newMode = 0;
            if (mode == 0) {
                newMode = 2;
                mMusicController.setRepeatMode(newMode);
            } else if (mode == 2) {
                newMode = 1;
                mMusicController.setRepeatMode(newMode);

                // Choosing repeat-single turns shuffle off, the reverse of the rule in
                // toggleShuffle.
                if (mMusicController.getShuffleMode() != 0) {
                    mMusicController.setShuffleMode(0);
                    setShuffleButtonImage(0);
                }
            } else {
                newMode = 0;
                mMusicController.setRepeatMode(newMode);
            }

            setRepeatButtonImage(newMode);
        }
    }

    /**
     * Must be called before anything that reaches the controller, since no method here checks it
     * for null.
     */
    public void setController(IMusicControl controller) {
        mMusicController = controller;
    }

    public boolean getMute() {
        return mMute;
    }

    public void processNotify(String msg) {
        processNotify(msg, 0);
    }

    /**
     * Dispatches by exact action string. Actions that match none of the branches are ignored. The
     * playing state is read first, so the controller must be set even for volume notifications.
     */
    public void processNotify(String msg, int value) {
        int playingState = mMusicController.getPlayingState();
        L.i(TAG, "action: " + msg + ", playingState: " + playingState);

        if (msg.equals("android.media.VOLUME_CHANGED_ACTION")) {
            // Volume changes go through the handler, and removing older pending ones leaves only
            // the newest value to apply.
            Message message = mHandler.obtainMessage(REFRESH_VOLUMEBAR);
            message.arg1 = value;
            mHandler.removeMessages(REFRESH_VOLUMEBAR);
            mHandler.sendMessage(message);
        } else if (msg.equals("com.galdador.android.clearfi.metachanged")) {
            // On tablets, controls are enabled only while the controller has current audio info.
            if (Sys.isTablet(mContext)) {
                setControlButtonEnable(mMusicController.getCurrentAudioInfo() == null ? false
                        : true);
            }

            updateTrackInfo();
            setPauseButtonImage(isPlaying());
            queueNextRefresh(1);
        } else if (msg.equals("com.galdador.android.clearfi.playstatechanged")) {
            setPauseButtonImage(isPlaying());
        } else if (msg.equals("com.galdador.android.clearfi.connected")) {
            // On connect, syncs shuffle, repeat and volume from the controller. On tablets, the
            // position loop starts only when audio info exists. On phones it always starts.
            setShuffleButtonImage(mMusicController.getShuffleMode());
            setRepeatButtonImage(mMusicController.getRepeatMode());
            mCurrentVolume = mMusicController.getMusicStreamVolume();
            if (mVolumeBar.isEnabled()) {
                mVolumeBar.setProgress(mCurrentVolume
                        * 1);
            }

            if (Sys.isTablet(mContext)) {
                setControlButtonEnable(mMusicController.getCurrentAudioInfo() == null ? false
                        : true);
                if (mMusicController.getCurrentAudioInfo() != null) {
                    setLoadingProgresVisibility(View.GONE);
                    updateTrackInfo();
                    setPauseButtonImage(isPlaying());
                    refreshPositionCb(mMusicController.getCurrentPosition());
                    queueNextRefresh(1);
                }
            } else {
                queueNextRefresh(1);
            }
        } else if (msg.equals("com.galdador.android.clearfi.music.positionupdated")) {
            // Position updates are ignored in state 0. A nonzero value also hides the loading
            // indicator, and the refresh loop restarts from this pushed position.
            if (playingState != 0) {
                if (value != 0) {
                    setLoadingProgresVisibility(View.GONE);
                }
                long next = refreshPositionCb(value);
                queueNextRefresh(next);
            }
        } else if (msg.equals("com.galdador.c5music.updateaudioinfo")) {
            if (Sys.isTablet(mContext)) {
                setControlButtonEnable(mMusicController.getCurrentAudioInfo() == null ? false
                        : true);
            }
            setPauseButtonImage(isPlaying());
            updateTrackInfo();
        } else if (msg.equals("com.galdador.c5music.seekcomplete")) {
            // Resumes the position loop after a seek; this is how a progress-bar drag restarts the
            // refresh.
            queueNextRefresh(1);
        }
    }

    public boolean getPlaybarVisibility() {
        return mIsPlayBarEnabled;
    }

    // reset misc ui component in control
    private void resetProgressBar() {
        mCurrentTime.setText("00:00");
        mProgressBar.setProgress(0);
        mProgressBar.setSecondaryProgress(0);
    }

    /**
     * Also sets mIsPlayBarEnabled, which gates the handler's refresh loop, and switches the volume
     * bar through setVolumeBarStatus, which needs the controller when enabling.
     */
    public void setControlButtonEnable(boolean enable) {
        mIsPlayBarEnabled = enable;
        mPauseBtn.setEnabled(enable);
        mPrevBtn.setEnabled(enable);
        mNextBtn.setEnabled(enable);
        mShuffleBtn.setEnabled(enable);
        mRepeatBtn.setEnabled(enable);
        mProgressBar.setEnabled(enable);

        mAlbumCoverSelector.setEnabled(enable);
        mAlbumCoverFrame.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        mAlbumCover.setEnabled(enable);
        setVolumeBarStatus(enable);
    }

    /**
     * Stops the refresh loop first, so no pending refresh writes over the reset views. Controls
     * are disabled only on tablets.
     */
    public void cleanUp() {
        mHandler.removeMessages(REFRESH_SONG_POSITION);
        if (Sys.isTablet(mContext)) {
            setControlButtonEnable(false);
        }
        setPauseButtonImage(false);
        mAudioTitle.setText("");
        mAlbumCover.setImageResource(R.drawable.ic_music_minialbum_default);
        resetProgressBar();
        mTotalTime.setText("00:00");
        mCurrentTime.setText("00:00");
        setLoadingProgresVisibility(View.GONE);
    }

    /**
     * States 0, 2 and 5 count as not playing. Every other state, including unknown ones, counts as
     * playing.
     */
    private boolean isPlaying() {
        int playingState = mMusicController.getPlayingState();

        if (playingState == 5
                || playingState == 2
                || playingState == 0) {
            return false;
        }
        return true;
    }

    public ImageView getPlayToButton() {
        return mPlayToBtn;
    }
}
