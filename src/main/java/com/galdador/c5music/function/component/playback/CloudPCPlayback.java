/*
 * Plays music on a remote PC by sending text commands through LocalPlayToManager and reading JSON
 * replies in which ErrorCode 0 means success. Every command passes through sendCommandToCloudPC,
 * which runs the request on a new thread and blocks its caller for up to 20 seconds. Seek, volume
 * and position polls are queued on one HandlerThread, so they run one after another; openMusic,
 * play, pause and stop each start their own thread. openMusic loads the item, reads its duration,
 * pushes the volume and then calls play. Calls to position() queue polls that update the stored
 * position and detect the end of a track, which posts MSG_TRACK_ENDED to the service handler.
 */
package com.galdador.c5music.function.component.playback;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.LocalPlayToManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.R;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudPCPlayback extends DevicePlayback {
    private static final String TAG = CloudPCPlayback.class.getSimpleName() + "@MusicPlayer";

    private static final int MSG_SEEK_TO = 100;
    private static final int MSG_VOLUME_SET = 101;

    private static final int MSG_STREAMING_POSITION_UPDATE = 102;

    /**
     * Every execute call passes these three strings and the PC id unchanged, and latchAwaitSecond
     * caps how long one command blocks its caller.
     */
    private static final String sAppKey = "LocalPlayMedia";
    private static final String sMinimumVersion = "0";
    private static final String sExecutable = "LocalPlayMedia.exe";
    private static final long latchAwaitSecond = 20;

    /**
     * The PC volume runs from 0 to 100, so sRANGE_VOLUME_CLOUDPC is 100 and the conversion below
     * scales straight to that range.
     */
    private static final int sMIN_VOLUME_CLOUDPC = 0;
    private static final int sMAX_VOLUME_CLOUDPC = 100;
    private static final int sRANGE_VOLUME_CLOUDPC = sMAX_VOLUME_CLOUDPC - sMIN_VOLUME_CLOUDPC;

    /**
     * Duration and position are kept in the PC's unit. duration() and position() multiply them by
     * 1000 and seekTo divides milliseconds by 1000, so seconds are assumed here. The load thread
     * and the command thread write them, and callers read them, without locking.
     */
    private long mStreamDuration;
    private long mStreamPosition;
    /**
     * Stays -1 when the preference is absent or when the constructor's lookup throws.
     */
    private long mCloudPCId = -1;
    /**
     * While this is null, every command method logs through showError and returns without changing
     * state.
     */
    private LocalPlayToManager mLocalPlayToManager = null;
    // Number of consecutive position polls that reported 0
    private long mStreamZeroCounter;

    /**
     * Declared above the handler because fields initialize in text order, so the thread has
     * already started when the handler's initializer asks for its looper.
     */
    private final HandlerThread mCommandThread = startCommandThread();

    /**
     * The Handler binds to the looper of its own background thread. Each queued command blocks
     * only that thread while it waits for the PC.
     */
    private Handler mStreamPositionHandler = new Handler(mCommandThread.getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SEEK_TO:

                    try {
                        // arg1 holds seconds, as seekTo set it. The position is stored only on
                        // success, so a failed seek keeps the last polled value.
                        int position = msg.arg1;
                        String command = "--command seek --position " + position;
                        JSONObject jsonObject = sendCommandToCloudPC(command);
                        if (jsonObject != null && jsonObject.has("ErrorCode") && jsonObject.getInt("ErrorCode") == 0) {
                            Log.d(TAG, "seekTo " + position + " successful");
                            mStreamPosition = position;
                            mService.notifyChange("com.galdador.c5music.seekcomplete");
                        }
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case MSG_VOLUME_SET:

                    try {
                        // Recomputed here from the newest Android-unit value. Because setVolume
                        // removes pending volume messages, only the last one runs, and it sends
                        // the latest setting.
                        mVolumeForCloudPC = convertAndroidUnitVolumeToCloudPCVolumeUnit();

                        String command = "--command setStreamVolume --volume " + mVolumeForCloudPC;
                        JSONObject jsonObject = sendCommandToCloudPC(command);
                        if (jsonObject != null && jsonObject.has("ErrorCode") && jsonObject.getInt("ErrorCode") == 0) {
                            Log.d(TAG, "setVolume to " + mVolumeForCloudPC + " successful");
                            mService.notifyVolumeChange(mVolumeByAndroidUnit);
                        }
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case MSG_STREAMING_POSITION_UPDATE:

                    try {
                        // When not playing or with no known duration, the message is used up and
                        // nothing is sent; the next position() call queues another.
                        if (isPlaying() && mStreamDuration > 0) {
                            String command = "--command getStreamPosition";
                            JSONObject jsonObject = sendCommandToCloudPC(command);
                            if (jsonObject != null && jsonObject.has("ErrorCode") && jsonObject.getInt("ErrorCode") == 0) {
                                // Example: readings 120, 0, 0, 0 raise the counter to 1, 2 and 3,
                                // and the third zero ends the track. Readings 0, 0 at the start of
                                // a track leave it at 0, because both lastPosition and the counter
                                // are 0.
                                long lastPosition = mStreamPosition;
                                mStreamPosition = jsonObject.getInt("Position");

                                if (mStreamPosition == 0) {
                                    // A run of zero readings is counted because a stream that has
                                    // ended may report 0 rather than the duration. Zeros count only
                                    // once the stream has moved: a track just started reads 0 too.
                                    if (lastPosition > 0 || mStreamZeroCounter > 0) {
                                        mStreamZeroCounter++;
                                    }
                                } else {
                                    mStreamZeroCounter = 0;
                                }

                                // Reaching the end, or reporting 0 three times in a row, counts as completion
                                if (mStreamPosition >= mStreamDuration || mStreamZeroCounter >= 3) {
                                    Log.i(TAG, "musicPlayerCompletion()");
                                    // Reset before completion, so that zero readings on the next
                                    // track are counted from scratch.
                                    mStreamZeroCounter = 0;
                                    musicPlayerCompletion();
                                }
                            }
                        }
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

    };
    private int mVolumeForCloudPC = 50;
    /**
     * Field initializers run after the superclass constructor returns, so mService is read once
     * the base class is built. Half the service's maximum matches the 50 used on the PC scale.
     */
    private int mVolumeByAndroidUnit = mService.virtualVolumeMax / 2;

    public CloudPCPlayback(MusicPlayerService service, Handler handler, CcdiClient ccdClient) {
        super(service, handler, ccdClient);

        try {
            // If this throws, both fields keep their defaults: a null manager and an id of -1.
            mLocalPlayToManager = mCcdClient.getLocalPlayToManager();
            mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mService, "cloud_pc_device_id", -1L);
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getPlayingState() {
        return super.getPlayingState();
    }

    @Override
    protected void updateRecentlyPlayed() {
        super.updateRecentlyPlayed();
    }

    @Override
    protected void tryGetBitmapFromCurrentAudio(FragItemObj.PlayerAudioInfo audioInfo) {
        super.tryGetBitmapFromCurrentAudio(audioInfo);
    }

    @Override
    public void release() {
        super.release();
        // stop() announces state 5 and sends its command on its own thread, so that command is not
        // lost when the command thread quits next.
        stop();
        // quit discards any seek, volume or poll message still queued.
        mCommandThread.quit();
    }

    /**
     * Started while the object is being built, because the handler field needs this thread's
     * looper at once.
     */
    private static HandlerThread startCommandThread() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        return thread;
    }

    @Override
    public void openMusic(String url) {

        if (mLocalPlayToManager == null) {
            showError(0, "loadMediaContent#mLocalPlayToManager null");
            return;
        }

        final FragItemObj.PlayerAudioInfo audioInfo = mService.getCurrentAudioInfo();

        // Only items with source 2 that do not have direction 2 can be played on the PC. Anything
        // else ends in state 5, and handleMyMessage shows the play-to failure toast for MSG_PLAY_TO_ERROR.
        if (audioInfo.source != 2 || audioInfo.direction == 2) {
            L.w(TAG, "CloudPC play-to doesn't support local content.");
            mPlayingState = 5;
            mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
            mHandler.sendEmptyMessage(MusicPlayerService.MSG_PLAY_TO_ERROR);
            return;
        }

        final String objectID = audioInfo.objectId;
        if (objectID == null) {
            showError(0, "openMusic#mObjectID null");
            return;
        }

        // Marks the item as preparing before the load thread starts, so listeners see the change
        // at once. The new track starts from 0, with no zero readings of the last one counted.
        mPlayingState = 3;
        mStreamPosition = 0;
        mStreamZeroCounter = 0;
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");

        L.i(TAG, "openMusic: " + objectID);

        // Load, duration and volume run in order on this thread, because each sendCommandToCloudPC
        // call blocks until a reply arrives or the 20-second wait ends.
        new Thread() {
            @Override
            public void run() {
                super.run();
                boolean isError = false;

                try {

                    String command = "--command load --type Music --objectId " + objectID;
                    JSONObject jsonObject = sendCommandToCloudPC(command);
                    if (jsonObject != null && jsonObject.has("ErrorCode") && jsonObject.getInt("ErrorCode") == 0) {
                        Log.i(TAG, "loadMediaContent#load successful");
                    } else {
                        isError = true;
                    }

                    command = "--command getStreamDuration";
                    jsonObject = sendCommandToCloudPC(command);
                    if (jsonObject != null && jsonObject.has("ErrorCode") && jsonObject.getInt("ErrorCode") == 0) {
                        // Set only on success, so a failed read keeps the previous track's
                        // duration.
                        mStreamDuration = jsonObject.getInt("Duration");
                        Log.i(TAG, "loadMediaContent#getStreamDuration successful");
                    } else {
                        isError = true;
                    }

                    // Queues the remembered Android-unit volume on the command thread, so the new
                    // stream gets it without blocking here. It may run after play has started.
                    setVolume(mVolumeByAndroidUnit);

                    // Sent whether or not load succeeded, and before the error branch below.
                    mService.notifyChange("com.galdador.android.clearfi.metachanged");
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // isError stays false when a command throws, so play() is still attempted in that
                // case. It is set when load or getStreamDuration gets no successful reply.
                if (!isError) {
                    play();
                } else {
                    mPlayingState = 5;
                    mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                    mHandler.sendEmptyMessage(MusicPlayerService.MSG_PLAY_TO_ERROR);
                }
            }
        }.start();
    }

    @Override
    public void play() {
        if (mLocalPlayToManager == null) {
            showError(0, "play#mLocalPlayToManager null");
            return;
        }

        // Taken on the caller's thread, so a failed start can restore the state from before this
        // call, such as 3 while opening or 2 while paused.
        final int lastPlayState = mPlayingState;
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    String command = "--command play";
                    JSONObject jsonObject;
                    // Try up to three times before restoring the previous state
                    for (int i = 0; i < 3; i++) {
                        // An exception leaves the loop at once, skips the remaining tries and
                        // falls through to the restore below.
                        jsonObject = sendCommandToCloudPC(command);
                        if (jsonObject != null && jsonObject.has("ErrorCode") && jsonObject.getInt("ErrorCode") == 0) {
                            Log.i(TAG, "play successful");
                            mPlayingState = 1;
                            mService.notifyChange("com.galdador.android.clearfi.playstatechanged");

                            // On success this updates audio focus, the recently played list and
                            // widget progress, and the return skips the restore.
                            mService.requestAudioFocus();
                            updateRecentlyPlayed();
                            mService.startUpdateWidgetProgress();
                            return;
                        }
                    }
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mPlayingState = lastPlayState;
            }
        }.start();
    }

    @Override
    public void pause() {
        if (mLocalPlayToManager == null) {
            showError(0, "pause#mLocalPlayToManager null");
            return;
        }

        // State and widget are updated before the command so the UI reacts at once. A failed pause
        // reply does not undo them.
        mPlayingState = 2;
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");

        mService.stopUpdateWidgetProgress();
        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    String command = "--command pause";
                    JSONObject jsonObject = sendCommandToCloudPC(command);
                    if (jsonObject != null && jsonObject.has("ErrorCode") && jsonObject.getInt("ErrorCode") == 0) {
                        Log.i(TAG, "pause successful");
                    }
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void stop() {
        if (mLocalPlayToManager == null) {
            showError(0, "stop#mLocalPlayToManager null");
            return;
        }

        // As in pause, state 5 is set and announced first, and the PC's reply is only logged.
        mPlayingState = 5;
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");

        mService.stopUpdateWidgetProgress();
        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    String command = "--command stop";
                    JSONObject jsonObject = sendCommandToCloudPC(command);
                    if (jsonObject != null && jsonObject.has("ErrorCode") && jsonObject.getInt("ErrorCode") == 0) {
                        Log.i(TAG, "stop successful");
                    }
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public long position() {

        // At most one poll waits in the queue, so frequent calls from the UI do not pile up on the
        // command thread, where each command can block for up to 20 seconds.
        if (!mStreamPositionHandler.hasMessages(MSG_STREAMING_POSITION_UPDATE)) {
            mStreamPositionHandler.sendEmptyMessage(MSG_STREAMING_POSITION_UPDATE);
        }
        // Copies the current values into the route manager's status and returns the last polled
        // value, so the result trails the poll just queued. A stored position of 42 returns 42000.
        PlayToRouteManager.StatusHolder statusHolder = mService.getPlayToRouteManager().getCurrentStatus();
        statusHolder.streamDuration = mStreamDuration;
        statusHolder.streamPosition = mStreamPosition;
        statusHolder.volume = mVolumeForCloudPC;

        return mStreamPosition * 1000;
    }

    @Override
    public long duration() {
        return mStreamDuration * 1000;
    }

    @Override
    public void seekTo(int msec) {
        if (mLocalPlayToManager == null) {
            showError(0, "seekTo#mLocalPlayToManager null");
            return;
        }

        // State 1 is set before the PC confirms the seek.
        mPlayingState = 1;

        // Integer division drops the fraction, so seekTo(65500) sends position 65.
        Message msg = mStreamPositionHandler.obtainMessage(MSG_SEEK_TO, msec / 1000, 0, null);
        // While a seek is still queued, it is replaced by the later seek.
        mStreamPositionHandler.removeMessages(MSG_SEEK_TO);
        mStreamPositionHandler.sendMessage(msg);
    }

    private int convertAndroidUnitVolumeToCloudPCVolumeUnit() {
        // The division is done in double so that small values are not cut to 0. For example, if
        // virtualVolumeMax were 15, a volume of 7 gives 7 / 15 * 100 = 46.67, truncated to 46.
        return (int) ((double) mVolumeByAndroidUnit / mService.virtualVolumeMax * sRANGE_VOLUME_CLOUDPC);
    }

    @Override
    public void setVolume(int vol) {
        if (mLocalPlayToManager == null) {
            showError(0, "setVolume#mLocalPlayToManager null");
            return;
        }

        mVolumeByAndroidUnit = vol;
        // Clamps the Android value to 0..virtualVolumeMax before the message is queued. The PC
        // value checked here is the one from the last send; the handler then recomputes it from
        // the clamped Android value.
        adjustVolumeValue();

        // Removing before sending keeps at most one volume message in the queue.
        mStreamPositionHandler.removeMessages(MSG_VOLUME_SET);
        mStreamPositionHandler.sendEmptyMessage(MSG_VOLUME_SET);
    }

    @Override
    public int getVolume() {
        return mVolumeByAndroidUnit;
    }

    @Override
    public void handleMyMessage(Message msg) {
        switch (msg.what) {
            case MusicPlayerService.MSG_PLAY_TO_ERROR:
                mService.showToast(R.string.toast_playto_fail);
                break;
        }
    }

    @Override
    public int getBufferPercentage() {
        // No buffering figure is read from the PC.
        return 0;
    }

    @Override
    public int getDeviceType() {
        return 3;
    }

    // Runs the command on a worker thread and waits up to latchAwaitSecond seconds for a successful reply
    private JSONObject sendCommandToCloudPC(final String command) throws AcerCloudException {

        // A one-element array lets the worker thread hand back its result, because locals used in
        // an anonymous class must be effectively final.
        final JSONObject[] jsonObject = new JSONObject[1];
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        CcdiClient.HttpBaseResponse response = mLocalPlayToManager.execute(mCloudPCId, sAppKey, sMinimumVersion, command, sExecutable);
                        if (response != null) {
                            Log.i(TAG, command + " responseCode: " + response.httpResponseCode + ", response: " + response.httpResponse);
                            // Only an HTTP 200 with a non-empty body whose ErrorCode is 0 is kept.
                            // Every other outcome, including a parse error, leaves null, so
                            // callers get a successful reply or null.
                            if (response.httpResponseCode == 200 && !TextUtils.isEmpty(response.httpResponse)) {
                                JSONObject resultJsonObject = new JSONObject(response.httpResponse);
                                if (resultJsonObject.has("ErrorCode") && resultJsonObject.getInt("ErrorCode") == 0) {
                                    jsonObject[0] = resultJsonObject;
                                    latch.countDown();
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    }

                    // Counting down on the failure path too lets the caller resume at once instead
                    // of waiting out the full timeout.
                    jsonObject[0] = null;
                    latch.countDown();
                }
            }.start();
            // On timeout, await returns false and that result is not checked. The slot is returned
            // as it stands, and a reply that arrives later is never read.
            latch.await(latchAwaitSecond, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interruption is logged, and whatever the slot holds is returned.
            e.printStackTrace();
        }
        return jsonObject[0];
    }

    private void showError(int errorCode, String message) {
        // Only logs the message; every caller passes 0 as the code.
        Log.w(TAG, "Error code = " + errorCode + ", command:" + message);
    }

    private void adjustVolumeValue() {
        // The two values are checked as a pair. If either is above its maximum, both are set to
        // their maximum; otherwise, if either is negative, both are set to 0.
        if (mVolumeForCloudPC > sMAX_VOLUME_CLOUDPC || mVolumeByAndroidUnit > mService.virtualVolumeMax) {
            mVolumeForCloudPC = sMAX_VOLUME_CLOUDPC;
            mVolumeByAndroidUnit = mService.virtualVolumeMax;
        } else if (mVolumeForCloudPC < 0 || mVolumeByAndroidUnit < 0) {
            mVolumeForCloudPC = 0;
            mVolumeByAndroidUnit = 0;
        }
    }

    private void musicPlayerCompletion() {
        // Holds the wake lock for up to 30 seconds, so the device stays awake while the service
        // handles the end of the track.
        mWakeLock.acquire(30000);
        Message msg = mHandler.obtainMessage(MusicPlayerService.MSG_TRACK_ENDED, Boolean.valueOf(false));
        // Drops any queued completion so only one MSG_TRACK_ENDED is pending.
        mHandler.removeMessages(MusicPlayerService.MSG_TRACK_ENDED);
        mHandler.sendMessage(msg);
    }

}
