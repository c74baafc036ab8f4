/*
 * Plays music on a remote DLNA renderer (DMR) through IDlnaService, where commands go out
 * asynchronously and their results come back as messages to handleMyMessage. A track is prepared
 * in steps. MSG_READY_TO_SET_MEDIA delivers the play URL and thumbnail. If the renderer is not
 * attached yet, initialDMR attaches it and mNextAction defers the open. Attach completion (30000)
 * opens the media, and open completion (30009) starts playback. mStatus, mNextAction and
 * mPlayingState are the shared state that orders these steps. Volume is kept on the Android scale
 * and converted with mVolumeMappingRate. Listed error codes reset everything through
 * dmcFailHandler.
 */
package com.galdador.c5music.function.component.playback;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.utility.Def;
import com.galdador.cloudmediacorelib.service.IDlnaService;

/**
 * The class keeps no local player: every command is sent to the renderer by mDmrUuid.
 */
public class DMRPlayback extends DevicePlayback {
    private static final String TAG = DMRPlayback.class.getSimpleName()
            + "@MusicPlayer";

    /**
     * mStatus takes these values: NONE until an attach is requested, ATTACHING while it is in
     * flight, ATTACHED once the service reports command 30000.
     */
    private static final int STATUS_NONE = 0;
    private static final int STATUS_ATTACHED = 1;
    private static final int STATUS_ATTACHING = 2;

    // Keep DMR's current volume info
    private int mDmrCurrentVolume = 0;
    /**
     * After setVolumeInfo these hold the renderer range converted to the Android scale, not raw
     * renderer units.
     */
    private int mDmrMinVolume = 0;
    private int mDmrMaxVolume = 0;
    /**
     * Renderer volume units per Android volume unit. It stays 1 until setVolumeInfo has read the
     * renderer maximum.
     */
    private float mVolumeMappingRate = 1f;
    /**
     * The last thread started by openMusic, kept so a newer open can interrupt it.
     */
    private SetCastMediaThread mSetMediaThread = null;

    private IDlnaService mDlnaService = null;
    private String mDmrUuid = null;
    private String mDmsUuid = null;
    private int mStatus = STATUS_NONE;
    // 0: nothing pending, 1: open the media once the DMR is attached
    private int mNextAction = 0;
    /**
     * Filled from MSG_READY_TO_SET_MEDIA and used by openDmrMusic, possibly after an attach round
     * trip.
     */
    private String mPlayToUrl = "";
    private String mThumbUrl = "";

    public DMRPlayback(MusicPlayerService service, Handler handler,
            CcdiClient ccdClient) {
        super(service, handler, ccdClient);
        // This may be null here. Message 4006 fetches the service again and can then start a
        // deferred attach.
        mDlnaService = service.getDlnaService();
    }

    @Override
    public void play() {
        if (mDlnaService == null) {
            L.t(TAG, "start() error. mDlnaService is null");
        } else {
            try {
                // Sent as command 30017. Its result comes back as message 4014 with arg1 30017,
                // which sets the playing state again and records the track.
                mDlnaService.playAsync(30017,
                        mDmrUuid);
                mService.requestAudioFocus();
                // The state is set before the renderer confirms, so the UI updates at once.
                mPlayingState = 1;
                mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                updateRecentlyPlayed();
                mService.startUpdateWidgetProgress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void pause() {
        if (mDlnaService == null) {
            L.t(TAG, "pause() error. mDlnaService is null");
        } else {
            try {
                mDlnaService.pauseAsync(30019,
                        mDmrUuid);
                mPlayingState = 2;
                mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                mService.stopUpdateWidgetProgress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop() {
        if (mDlnaService == null) {
            L.t(TAG, "stop() error. mDlnaService is null");
        } else {
            // Stopping is skipped while attaching or detached, so no command goes to a renderer
            // that was never attached.
            if (mStatus != STATUS_ATTACHED) {
                L.v(TAG, "dmr is not attached yet.");
                return;
            }
            try {
                mDlnaService.stopAsync(30021,
                        mDmrUuid);
                mPlayingState = 5;
                mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                mService.stopUpdateWidgetProgress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public long position() {
        if (mDlnaService == null) {
            L.t(TAG, "getCurrentPosition() error. mDlnaService is null");
        } else {
            // Polling happens only while playing. The caller always gets -1, and the real position
            // arrives as command 30006 and is passed to setCurrentProgress.
            if (mPlayingState == 1) {
                try {
                    // The position arrives later through handleMyMessage
                    mDlnaService.avPositionAsync(mDmrUuid);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return -1;
    }

    @Override
    public long duration() {
        long ms = 0;
        if (mDlnaService == null) {
            L.t(TAG, "getDuration() error. mDlnaService is null");
        } else {
            try {
                // The DMR position unit is second and DMC's is MS, so need to
                // transfer
                ms = (long) mDlnaService.avDuration(mDmrUuid) * 1000;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ms;
    }

    @Override
    public void seekTo(int whereto) {
        if (mDlnaService == null) {
            L.t(TAG, "seekTo() error. mDlnaService is null");
        } else {
            try {
                // The DMR position unit is second and DMC's is MS, so need to
                // transfer
                mDlnaService.avSeekToAsync(whereto / 1000, mDmrUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setVolume(int streamVol) {
        if (mDlnaService == null) {
            L.t(TAG, "setMusicStreamVolume() error. mDlnaService is null");
        } else {
            // The cached value stays on the Android scale while the renderer gets the scaled
            // value. With a rate of 5, volume 8 sends 40.
            mDmrCurrentVolume = streamVol;
            mService.notifyVolumeChange(mDmrCurrentVolume);
            try {
                mDlnaService.setAVVolumeAsync(
                        (int) (streamVol * mVolumeMappingRate), mDmrUuid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getVolume() {
        int streamVolume = -1;
        if (mDlnaService == null) {
            L.t(TAG, "getMusicStreamVolume() error. mDlnaService is null");
        } else {
            // This returns the cached value without querying the renderer, so it reflects the last
            // setVolume or setVolumeInfo.
            streamVolume = mDmrCurrentVolume;
        }
        return streamVolume;
    }

    @Override
    public void handleMyMessage(Message msg) {
        switch (msg.what) {
            case Def.MSG_READY_TO_SET_MEDIA:
                L.i(TAG, "MSG_READY_TO_SET_MEDIA");
                // msg.obj must be a String array of at least two entries: the play URL first, then
                // the thumbnail URL.
                String[] info = (String[]) msg.obj;
                mPlayToUrl = info[0];
                mThumbUrl = info[1];
                // While attaching, only mNextAction is set, and attach completion opens the media.
                // A new attach starts only from NONE.
                if (mStatus != STATUS_ATTACHED) {
                    mNextAction = 1;
                    if (mStatus == STATUS_NONE) {
                        initialDMR();
                    }
                } else {
                    openDmrMusic();
                }
                break;
            case 4006:
                // This picks up the service again. An attach starts here only if media is waiting
                // and no attach has begun, for example because the service was null earlier.
                mDlnaService = mService.getDlnaService();
                if (mNextAction == 1 && mStatus == STATUS_NONE) {
                    initialDMR();
                }
                break;
            case 4014:
                // Error codes reported for a DLNA command
                if (msg.arg2 == 40003
                        || msg.arg2 == 40007
                        || msg.arg2 == 40004
                        || msg.arg2 == 40001
                        || msg.arg2 == 40005
                        || msg.arg2 == 40002) {
                    L.w(TAG, "command: " + msg.arg1 + ", code: " + msg.arg2);
                    dmcFailHandler();
                    break;
                }
                switch (msg.arg1) {
                    // Attach finished. Open the media deferred in MSG_READY_TO_SET_MEDIA, then read
                    // the DMR volume range.
                    case 30000:
                        // The open waits for this point because openAsync needs an attached
                        // renderer.
                        mStatus = STATUS_ATTACHED;
                        if (mNextAction == 1) {
                            openDmrMusic();
                            mNextAction = 0;
                        }
                        setVolumeInfo();
                        break;
                    // Open finished. The volume range is read first, if still unknown, so later
                    // setVolume calls scale correctly, and then playback starts.
                    case 30009:
                        try {
                            ensureDmcVolume();
                            mDlnaService
                                    .playAsync(
                                            30017,
                                            mDmrUuid);
                        } catch (RemoteException e) {
                        }
                        break;
                    case 30017:
                        mPlayingState = 1;
                        mService.notifyChange(
                                "com.galdador.android.clearfi.metachanged");
                        updateRecentlyPlayed();
                        break;
                    case 30019:
                        mPlayingState = 2;
                        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                        break;
                    case 30021:
                        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                        break;
                    case 30004:
                        mService.notifyChange("com.galdador.c5music.seekcomplete");
                        break;
                    case 30006:
                        // arg2 carries the position in seconds, and the service takes
                        // milliseconds.
                        mService.setCurrentProgress(msg.arg2 * 1000L);
                        break;
                    case 30024:
                        L.i(TAG, "nextAction: " + mNextAction
                                + ", mPlayingState: " + mPlayingState);
                        // The player moves to the next track only when no open is pending and the
                        // state is playing, so an end report during a pending open does not skip a
                        // track.
                        if (mNextAction == 0
                                && mPlayingState == 1) {
                            musicPlayerCompletion();
                        }
                        break;
                    case 30025:
                        mPlayingState = 1;
                        mService.notifyChange("com.galdador.android.clearfi.metachanged");
                        updateRecentlyPlayed();
                        break;
                    case 30027:
                        mPlayingState = 2;
                        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                        break;
                }
                break;
        }
    }

    @Override
    public int getBufferPercentage() {
        // The remote renderer reports no buffering, so this is always 0.
        return 0;
    }

    @Override
    public void release() {
        super.release();
        // Only an attached renderer gets stopped and detached. In other states release does
        // nothing here beyond the superclass.
        if (mStatus == STATUS_ATTACHED) {
            stop();
            detachDmr();
        }
    }

    public void musicPlayerCompletion() {
        // The 30000 ms timeout lets the lock release itself while next() starts the following
        // track.
        mWakeLock.acquire(30000);
        mService.next(false);
    }

    private void openDmrMusic() {
        try {
            FragItemObj.PlayerAudioInfo curInfo = mService.getCurrentAudioInfo();
            // The metadata comes from the service's current track. Completion is reported as
            // command 30009, which triggers play.
            mDlnaService.openAsync(0,
                    30009, mPlayToUrl,
                    curInfo.title, curInfo.albumName, curInfo.artistName,
                    curInfo.genreName, mThumbUrl,
                    curInfo.protocolName,
                    mDmrUuid);
            // State 3 marks the track as opening until 30017 reports playing.
            mPlayingState = 3;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void detachDmr() {
        stop();
        try {
            mDlnaService.detachDMRAsync(mDmrUuid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void initialDMR() {
        if (mDlnaService == null) {
            L.t(TAG, "initialDMR() error. mDlnaService is null");
            return;
        }
        // Both uuids are read fresh on every attach, so a route change is picked up on the next
        // attempt.
        mDmrUuid = mService.getDmrUuid();
        mDmsUuid = mService.getDmsUuid();

        // Without a DMS uuid the status stays NONE, so the next MSG_READY_TO_SET_MEDIA tries to
        // attach again.
        if (mDmsUuid == null) {
            L.w(TAG, "dms uuid is null!");
        } else {
            L.i(TAG, "dms: " + mDmsUuid + ", dmr: " + mDmrUuid);
            try {
                mDlnaService.attachDMRAsync(mDmsUuid, mDmrUuid);
                mStatus = STATUS_ATTACHING;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // Refresh DMC's volume info MaxVolume & MinVolume if it is not known yet,
    // to get a correct Android and DMR volume mapping
    private void ensureDmcVolume() {
        // Both being 0 or below means the range has not been read yet, as they start at 0.
        if (mDmrMaxVolume <= 0 && mDmrMinVolume <= 0) {
            setVolumeInfo();
        }
    }

    private void setVolumeInfo() {
        try {
            mDmrMaxVolume = mDlnaService.getAVMaxVolume(mDmrUuid);
            mDmrMinVolume = mDlnaService.getAVMinVolume(mDmrUuid);
            mDmrCurrentVolume = mDlnaService.getAVCurrentVolume(mDmrUuid);
            L.i(TAG, "setVolumeInfo, max: " + mDmrMaxVolume + ", min: "
                    + mDmrMinVolume + ", current: " + mDmrCurrentVolume
                    + ", uuid: " + mDmrUuid);
        } catch (RemoteException e) {
            return;
        }

        // Mapping Android and DMR volume
        mVolumeMappingRate = (float) mDmrMaxVolume
                / (float) mService.virtualVolumeMax;
        // Convert the DMR values to Android scale. For example, a DMR max of 100 over a virtual
        // max of 20 gives a rate of 5, so a DMR volume of 42 becomes 8 and the max becomes 20.
        // This is skipped when the remote reads fail, so the previous values stay.
        mDmrCurrentVolume = (int) (mDmrCurrentVolume / mVolumeMappingRate);
        mDmrMaxVolume = (int) (mDmrMaxVolume / mVolumeMappingRate);
        mDmrMinVolume = (int) (mDmrMinVolume / mVolumeMappingRate);
    }

    // Some of DMC cmds are failed. Stop it immediately.
    private void dmcFailHandler() {
        if (mStatus == STATUS_ATTACHED) {
            detachDmr();
        }
        // The status is cleared even when not attached, so the next MSG_READY_TO_SET_MEDIA
        // attaches from scratch.
        mStatus = STATUS_NONE;
        mDmrUuid = null;
        mPlayingState = 5;
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
        // Playback output returns to the default route after a failure.
        mService.getPlayToRouteManager().selectDefaultRoute();
    }

    @Override
    public void openMusic(String url) {
        // State 3 and the notification update show loading before the cast thread has done any
        // work.
        mPlayingState = 3;
        mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
        mService.updateNotification(mPlayingState);
        // Only the newest URL should be prepared, so a thread still running is interrupted first.
        if (mSetMediaThread != null && mSetMediaThread.isAlive()) {
            mSetMediaThread.interrupt();
        }
        mSetMediaThread = new SetCastMediaThread(url);
        mSetMediaThread.start();
    }

    @Override
    public int getDeviceType() {
        // The device type value for this playback kind is 2.
        return 2;
    }

}
