/*
 * Drives playback on a cast receiver through the service's PlayToRouteManager. Each command sets a
 * state code (play 1, pause 2, openMusic 3, stop 5) and broadcasts the change through
 * notifyChange. Resuming and loading media go through the handler: play() posts
 * MSG_CHROMECAST_RESUME, a SetCastMediaThread later delivers Def.MSG_READY_TO_SET_MEDIA, and
 * handleMyMessage acts on both. position() is polled for progress and also detects track
 * completion and volume changes on the receiver. Volume is converted between the service's integer
 * scale and a fraction of virtualVolumeMax.
 */
package com.galdador.c5music.function.component.playback;

import android.os.Handler;
import android.os.Message;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.utility.Def;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;

/**
 * Plays through the service's PlayToRouteManager. Media is prepared on a SetCastMediaThread and
 * applied when Def.MSG_READY_TO_SET_MEDIA arrives.
 */
public class ChromecastPlayback extends DevicePlayback {

    private static final String TAG = ChromecastPlayback.class.getSimpleName() + "@MusicPlayer";

    private SetCastMediaThread mSetMediaThread = null;
    /**
     * Receiver player state seen on the previous position() call. It starts at 1, so a first poll
     * that already sees state 1 does not report completion.
     */
    private int mCurrentPlayerState = 1;
    /**
     * Last receiver volume seen by position(). The service is notified only when this value
     * changes.
     */
    private double mVolumn = 0.0;

    public ChromecastPlayback(MusicPlayerService service, Handler handler, CcdiClient ccdiClient) {
        super(service, handler, ccdiClient);
    }

    @Override
    public void play() {
        mPlayingState = 1;
        mService.requestAudioFocus();
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
        // Pending resume messages are removed first, so repeated play() calls queue only one
        // resume.
        mHandler.removeMessages(MusicPlayerService.MSG_CHROMECAST_RESUME);
        mHandler.sendEmptyMessage(MusicPlayerService.MSG_CHROMECAST_RESUME);
        updateRecentlyPlayed();
        mService.startUpdateWidgetProgress();
    }

    @Override
    public void pause() {
        mPlayingState = 2;
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
        mService.stopUpdateWidgetProgress();
        mService.getPlayToRouteManager().pause();
    }

    @Override
    public void stop() {
        L.i(TAG);

        mPlayingState = 5;
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
        mService.stopUpdateWidgetProgress();
        mService.getPlayToRouteManager().pause();
        // Unlike pause(), this also clears the media on the receiver.
        mService.getPlayToRouteManager().clearMedia();
    }

    @Override
    public long position() {
        PlayToRouteManager.StatusHolder holder;
        holder = mService.getPlayToRouteManager().getCurrentStatus();
        // reaching the end while the receiver turns idle means the track completed
        if ((holder.streamPosition != 0) &&
            (holder.streamPosition >= holder.streamDuration) &&
            (holder.playerState == 1) &&
            (mCurrentPlayerState != holder.playerState)) {
            musicPlayerCompletion();
        }

        // Updated on every poll, so completion fires once per change into state 1 and not on each
        // later poll while the receiver stays there.
        mCurrentPlayerState = holder.playerState;

        if (mVolumn != holder.volume) {
            // For example, volume 0.5 with virtualVolumeMax 15 reports 7, because the int cast
            // truncates 7.5.
            mService.notifyVolumeChange((int) (holder.volume * (double) mService.virtualVolumeMax));
            mVolumn = holder.volume;
        }

        return holder.streamPosition;
    }

    @Override
    public long duration() {
        return mService.getPlayToRouteManager().getCurrentStatus().streamDuration;
    }

    @Override
    public void seekTo(int position) {
        mService.getPlayToRouteManager().seekTo(position);
        mService.notifyChange("com.galdador.c5music.seekcomplete");
    }

    @Override
    public int getBufferPercentage() {
        // Cast playback reports no buffering progress.
        return 0;
    }

    @Override
    public void setVolume(int vol) {
        // This is the inverse of getVolume(). For example, vol 15 with virtualVolumeMax 30 sends
        // 0.5 to the receiver.
        double dstVolume = (double) vol / (double) mService.virtualVolumeMax;
        mService.getPlayToRouteManager().onSetVolume(dstVolume);
        mService.notifyVolumeChange(vol);
    }

    @Override
    public int getVolume() {
        return (int) (mService.getPlayToRouteManager().getCurrentStatus().volume * (double) mService.virtualVolumeMax);
    }

    @Override
    public void openMusic(String path) {
        mPlayingState = 3;
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
        mService.updateNotification(mPlayingState);

        // A still-running preparation thread for an earlier track is interrupted before the field
        // is replaced by the new one.
        if (mSetMediaThread != null && mSetMediaThread.isAlive()) {
            mSetMediaThread.interrupt();
        }

        mSetMediaThread = new SetCastMediaThread(path);
        mSetMediaThread.start();
    }

    @Override
    public void release() {
        super.release();

        // The preparation thread is interrupted before stop() pauses and clears the receiver.
        if (mSetMediaThread != null && mSetMediaThread.isAlive()) {
            mSetMediaThread.interrupt();
        }

        stop();
    }

    @Override
    public int getDeviceType() {
        return 0;
    }

    @Override
    public void handleMyMessage(Message msg) {
        // Every message is dropped while the service has no route manager.
        if (mService.getPlayToRouteManager() == null) {
            L.w(TAG, "playToRouteManager is null");
            return;
        }
        switch (msg.what) {
            case MusicPlayerService.MSG_CHROMECAST_RESUME:
                mService.getPlayToRouteManager().resume();
                break;
            case Def.MSG_READY_TO_SET_MEDIA:
                L.e(TAG, "MSG_READY_TO_SET_MEDIA");
                // msg.obj must be a String array with at least two entries. They are passed in
                // order to setMedia, together with the current track's title.
                String urls[] = (String[]) msg.obj;
                mService.getPlayToRouteManager().setMedia(mService.getCurrentAudioInfo().title, urls[0], urls[1], 0, "music");

                // The playing state is set here, once the media has been handed over. Until then,
                // openMusic leaves it at 3.
                mPlayingState = 1;
                mService.notifyChange("com.galdador.android.clearfi.metachanged");
                updateRecentlyPlayed();
                break;
        }
    }

    private void musicPlayerCompletion() {
        // The wake lock is held for up to 30 seconds so the device stays awake while the
        // track-ended message is handled.
        mWakeLock.acquire(30000L);
        // The message is obtained before pending copies are removed, so only this one is queued.
        Message msg = mHandler.obtainMessage(MusicPlayerService.MSG_TRACK_ENDED, false);
        mHandler.removeMessages(MusicPlayerService.MSG_TRACK_ENDED);
        mHandler.sendMessage(msg);
    }
}
