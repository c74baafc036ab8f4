/*
 * Abstract base for one playback target: subclasses supply the player operations (openMusic, play,
 * stop, seek, volume, message handling), while this class holds the service, handler, client, pin
 * manager and wake lock they all share. open() is the entry point. Under a lock on this object it
 * checks the track, swaps the service's current audio info, picks a local copy or streaming, stops
 * the old playback and calls the subclass's openMusic(). SetCastMediaThread builds a cast URL and
 * an art URL off the calling thread and hands them back through the handler. release() marks the
 * object destroyed, and the thread checks that flag before it posts.
 */
package com.galdador.c5music.function.component.playback;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.utility.Def;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.MiniDmsHttpClient;

import org.apache.http.HttpStatus;

import java.io.File;

public abstract class DevicePlayback {

    private final static String TAG = DevicePlayback.class.getSimpleName() + "@MusicPlayer";

    public abstract int getDeviceType();

    public abstract void openMusic(String path);

    public abstract void play();

    public abstract void stop();

    public abstract void pause();

    public abstract int getBufferPercentage();

    public abstract long duration();

    public abstract void seekTo(int pos);

    public abstract long position();

    public abstract void setVolume(int progress);

    public abstract int getVolume();

    protected final MusicPlayerService mService;

    protected final Handler mHandler;

    protected final CcdiClient mCcdClient;

    protected PinManager mPinManager;

    /**
     * Only read in this class: isPlaying() treats 0, 2 and 5 as not playing, and open() treats 2
     * as paused and resumes it with play().
     */
    protected int mPlayingState = 0;

    /**
     * Created in the constructor with reference counting off, so a single release() frees it
     * however many times it was acquired.
     */
    protected PowerManager.WakeLock mWakeLock;

    /**
     * Set by release(). SetCastMediaThread checks it at three points, so no message is posted
     * after release.
     */
    protected boolean mDestroyed = false;

    protected int mCurrentBufferPercentage = 0;

    /**
     * Resolves the playable path and cover-art URL off the calling thread, then posts
     * Def.MSG_READY_TO_SET_MEDIA with String[]{path, artPath}. artPath may be null.
     */
    public class SetCastMediaThread extends Thread {
        /**
         * A flag of its own, set by interrupt(). isInterrupted() reports this flag instead of the
         * platform interrupt status, so a cancel stays visible even if an InterruptedException
         * clears that status.
         */
        private boolean mInterrupted = false;
        /**
         * Rewritten during run(): first by the mini DMS URL, then by the port and host
         * replacements. The final value is what gets posted.
         */
        private String mPath;
        public SetCastMediaThread(String path) {
            super();
            mPath = path;
        }

        /**
         * The flag is set before the platform interrupt, so run() sees the cancel at its next
         * check.
         */
        public void interrupt() {
            mInterrupted = true;
            super.interrupt();
        }

        public boolean isInterrupted() {
            return mInterrupted;
        }

        @Override
        public void run() {

            // Stays -1 when getProxyAgentPort() throws, and is still passed on to
            // replaceProxyAgentPort() in that case.
            int proxyPort = -1;
            if (TextUtils.isEmpty(mPath)) {
                L.v(TAG, "path is empty");
                return;
            }

            if (isInterrupted()) {
                L.w(TAG, "is interrupted.");
                return;
            }

            if (mDestroyed) {
                L.i(TAG, "service is destroyed. there is no need to step further.");
                return;
            }


            // Asks the service for cover art when the current bitmap is missing or recycled; this
            // thread does not use the result.
            if (mService.getCurrentAudioInfo().bitmap == null
                    || mService.getCurrentAudioInfo().bitmap.isRecycled()) {
                mService.downloadPlayerArt();
            }


            // get play-to url from the mini DMS
            PlayerAudioInfo audioInfo = mService.getCurrentAudioInfo();
            // Stays null unless the mini DMS returns a cover URL; the fallback below then fills it
            // from thumbUrl.
            String artPath = null;
            if (audioInfo.source == 2
                    || audioInfo.source == 1) {
                MiniDmsHttpClient miniDmsHttpClient = mService.getMiniDmsHttpClient();
                if (miniDmsHttpClient != null) {
                    if (!mPath.startsWith("http://")) {
                        // Long.MAX_VALUE is the default when no cloud id is stored.
                        long cloudId = GlobalPreferencesManager.getLong(mService,
                                "cloud_pc_device_id", Long.MAX_VALUE);
                        // info for receiver to judge file source
                        String uniqueId = (audioInfo.direction == 2
                                || audioInfo.source == 1)
                                ? null : audioInfo.objectId;
                        miniDmsHttpClient.addContent(mPath, cloudId, uniqueId);
                        MiniDmsHttpClient.ResponseInfo responseInfo = miniDmsHttpClient.getContentInfo(mPath);
                        if (responseInfo.statusCode == HttpStatus.SC_OK) {
                            mPath = responseInfo.url;
                        } else {
                            L.v(TAG, "fail to get play-to url for pinned file.");
                        }
                    }
                } else {
                    L.v(TAG, "unable to get miniDMSClient");
                }

                // Runs for sources 1 and 2 even when the mini DMS client is null, so the port and
                // host rewrites below apply to whatever mPath holds at that point.
                try {
                    proxyPort = mCcdClient.getProxyAgentPort();
                } catch (AcerCloudException e) {
                    L.e(TAG, "getProxyAgentPort has error!");
                    e.printStackTrace();
                }
                mPath = CloudMediaManager.replaceProxyAgentPort(mPath, proxyPort);
                // The port is replaced first, then the host is replaced with the address from
                // NetworkUtility; both steps work on the result of the mini DMS step.
                mPath = MusicUtils.replaceLocalHostIpAddress(mPath, NetworkUtility.getIPAddress(true));


                // use Mini DMS HTTP Client to get the play-to url of the cover art
                if (audioInfo.source == 1
                        && miniDmsHttpClient != null
                        && audioInfo.thumbUrl != null) {

                    long cloudId = GlobalPreferencesManager.getLong(mService,
                            "cloud_pc_device_id", Long.MAX_VALUE);
                    miniDmsHttpClient.addContent(audioInfo.thumbUrl, cloudId, null);
                    MiniDmsHttpClient.ResponseInfo responseInfo = miniDmsHttpClient.getContentInfo(audioInfo.thumbUrl);
                    if (responseInfo.statusCode == HttpStatus.SC_OK) {
                        artPath = responseInfo.url;
                    } else {
                        L.v(TAG, "fail to get play-to url for pinned file.");
                    }
                }
            }


            L.i(TAG, "path: "+mPath);

            // Checked again after the network calls above, so a cancel or release during them
            // stops the post.
            if (isInterrupted()) {
                L.w(TAG, "is interrupted.");
                return;
            }

            if (mDestroyed) {
                L.i(TAG, "service is destroyed. there is no need to step further.");
                return;
            }

            // Fallback to the raw thumbUrl. Only source 2 gets the same port and host rewrite as
            // the track path. For source 1 this runs when the mini DMS lookup failed or was
            // skipped, and the URL is left unchanged.
            if (artPath == null) {
                // replace the ip address of cover art url
                artPath = mService.getCurrentAudioInfo().thumbUrl;
                if (artPath != null) {
                    if (mService.getCurrentAudioInfo().source == 2) {
                        artPath = CloudMediaManager.replaceProxyAgentPort(artPath, proxyPort);
                        artPath = MusicUtils.replaceLocalHostIpAddress(artPath, NetworkUtility.getIPAddress(true));
                    }
                }
            }

            if (isInterrupted()) {
                L.w(TAG, "is interrupted.");
                return;
            }

            if (mDestroyed) {
                L.i(TAG, "service is destroyed. there is no need to step further.");
                return;
            }

            // The message object is String[]{path, artPath}; index 1 is null when the track has no
            // thumbUrl and no DMS art URL.
            mHandler.sendMessage(mHandler.obtainMessage(
                    Def.MSG_READY_TO_SET_MEDIA, new String[]{mPath, artPath}));
        }
    }

    /**
     * The wake lock tag is the runtime class name, so each subclass's lock is logged under its own
     * name.
     */
    public DevicePlayback(
            MusicPlayerService musicPlayerService,
            Handler handler,
            CcdiClient ccdClient) {

        mService = musicPlayerService;
        mHandler = handler;
        mCcdClient = ccdClient;

        mPinManager = new PinManager(musicPlayerService);

        PowerManager pm = (PowerManager) musicPlayerService.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        mWakeLock.setReferenceCounted(false);
    }

    public int getPlayingState() {
        return mPlayingState;
    }

    /**
     * Writes the current time in milliseconds to last_play_time of the row whose object_id
     * matches, in the media table chosen by the stored cloud id. update() adds no row when none
     * matches.
     */
    protected void updateRecentlyPlayed() {
        if (mService.getCurrentAudioInfo() == null) {
            L.w(TAG, "audioInfo is null. do not need to update recently played database.");
        } else if (mService.getCurrentAudioInfo().objectId == null) {
            L.w(TAG, "objectId is null. do not need to update recently played database.");
        } else {
            String objectId = mService.getCurrentAudioInfo().objectId;
            long cloudId = GlobalPreferencesManager.getLong(mService,
                    "cloud_pc_device_id", Long.MAX_VALUE);
            Uri mediaUri = CloudMediaManager.getMediaTableUri(mService.getApplicationContext(), cloudId);
            ContentValues valuesUpdate = new ContentValues();
            // Always update last play time
            valuesUpdate.put("last_play_time",Long.valueOf(System.currentTimeMillis()));
            mService.getContentResolver().update(mediaUri, valuesUpdate,
                    "object_id=?", new String[]{objectId});
        }
    }

    public abstract void handleMyMessage(Message msg);

    /**
     * When the current bitmap is live, the art keys of the current and target tracks are compared.
     * For source 2 each key is parsed out of its URL, so URLs that differ outside the cloud key
     * still match. A match hands the bitmap to targetInfo. Otherwise one reference on the current
     * art is dropped.
     */
    protected void tryGetBitmapFromCurrentAudio(PlayerAudioInfo targetInfo) {
        if (mService.getCurrentAudioInfo().bitmap != null && !mService.getCurrentAudioInfo().bitmap.isRecycled()) {
            String previousArtUrl = mService.getCurrentAudioInfo().thumbUrl;
            String currentArtUrl = targetInfo.thumbUrl;
            if (2 == mService.getCurrentAudioInfo().source) {
                previousArtUrl = Sys.parseCloudKeyFromUrl(mService.getCurrentAudioInfo().thumbUrl);
            }

            if (2 == targetInfo.source) {
                currentArtUrl = Sys.parseCloudKeyFromUrl(targetInfo.thumbUrl);
            }

            // A null key on either side counts as different, so it leads to the reference
            // decrease.
            if (previousArtUrl != null && currentArtUrl != null && previousArtUrl.equals(currentArtUrl)) {
                targetInfo.bitmap = mService.getCurrentAudioInfo().bitmap;
                L.i(TAG, "use previous bitmap");
            } else {
                mService.decreaseBitmapReferenceCount(mService.getCurrentAudioInfo().source, mService.getCurrentAudioInfo().thumbUrl);
            }
        }
    }

    /**
     * Returns true only when direction is 2 or status is 8 and the local copy file exists. If the
     * file is gone, the item is queued for unpin and set to direction 0 and status 33, so later
     * calls return false without touching the disk.
     */
    protected boolean isCurrentAudioAvailableOffline() {
        boolean availableOffline = false;
        if (mService.getCurrentAudioInfo().direction == 2
                || mService.getCurrentAudioInfo().status == 8) {
            if (mService.getCurrentAudioInfo().localCopyPath == null) {
                L.w(TAG, "download successful, but localCopyPath is null. try streaming.");
            } else {
                File file = new File(mService.getCurrentAudioInfo().localCopyPath);
                if (file.exists()) {
                    availableOffline = true;
                } else {
                    // something is wrong. the file does not exist
                    L.w(TAG, "the downloaded file does not exist.");
                    mPinManager.addItemUnpinRequest(mService.getCurrentAudioInfo());
                    mService.getCurrentAudioInfo().direction = 0;
                    mService.getCurrentAudioInfo().status = 33;
                }
            }
        }
        return availableOffline;
    }


    /**
     * Any state other than 0, 2 and 5 counts as playing, including values this class never checks.
     */
    public boolean isPlaying() {
        return mPlayingState != 0
                && mPlayingState != 2
                && mPlayingState != 5;
    }

    /**
     * Sets the flag first, so a running SetCastMediaThread stops before posting, then frees the
     * wake lock.
     */
    public void release() {
        mDestroyed = true;
        mWakeLock.release();
    }

    /**
     * Opens the given track for playing.
     */
    public void open(int playingTrackIndex, boolean playFromBegining, boolean forceOpen) {

        // must use the parameter, because mCurrentTrackIndex might be changed!
        if (!mService.isDataReady(playingTrackIndex)) {
            // Returns without any track-ended message, so a track whose data isn't ready produces
            // no report.
            L.w(TAG, "data is not ready, track: " + playingTrackIndex);
            return;
        }

        // Serializes concurrent open() calls, so the current index and the current audio info
        // change together.
        synchronized (DevicePlayback.this) {
            mService.setCurrentTrackIndex(playingTrackIndex);
            PlayerAudioInfo tempInfo = mService.getPlayerAudioInfoByIndex(playingTrackIndex);

            // Failure is reported as MSG_TRACK_ENDED with false. Any pending one is removed first,
            // so only one report is queued.
            if (tempInfo == null) {
                L.e(TAG, "generate player audio info fail!");
                mHandler.removeMessages(MusicPlayerService.MSG_TRACK_ENDED);
                mHandler.sendMessage(mHandler.obtainMessage(MusicPlayerService.MSG_TRACK_ENDED,
                        Boolean.valueOf(false)));
                return;
            } else if (TextUtils.isEmpty(tempInfo.url) && TextUtils.isEmpty(tempInfo.localCopyPath)) {
                L.w(TAG, "url and localCopyPath are both empty.");
                mService.notifyChange("com.galdador.c5music.updateaudioinfo");
                mHandler.removeMessages(MusicPlayerService.MSG_TRACK_ENDED);
                mHandler.sendMessage(mHandler.obtainMessage(MusicPlayerService.MSG_TRACK_ENDED,
                        Boolean.valueOf(false)));
                return;
            }

            // Can only turn false through the streaming check for a source 2 track without a
            // usable local copy.
            boolean ableToStreaming = true;
            if (mService.getCurrentAudioInfo() != null) {
                L.i(TAG, "check if song is changed. current id: " + mService.getCurrentAudioInfo().idInPlaylistDB
                        + ", new id: " + tempInfo.idInPlaylistDB);
                // same song and not forced to reopen
                if (!forceOpen
                        && TextUtils.equals(mService.getCurrentAudioInfo().url, tempInfo.url)
                        && mService.getCurrentAudioInfo().idInPlaylistDB == tempInfo.idInPlaylistDB) {
                    // Same url, same playlist row and forceOpen false: the metadata change is
                    // announced and the play time updated. A playing track is then left alone and
                    // a paused one (state 2) resumed; any other state, such as 0 or 5, falls
                    // through and reopens the track.
                    mService.notifyChange("com.galdador.android.clearfi.metachanged");
                    updateRecentlyPlayed();
                    if (isPlaying()) {
                        L.i(TAG, "The same audio is chosen and is already playing. Don't need to start it over.");
                        return;
                    }
                    if (2 == mPlayingState) {
                        L.i(TAG, "The same audio is chosen and is paused. Resume it now.");
                        play();
                        return;
                    }
                }

                // Runs before setCurrentAudioInfo() replaces the old info, so the old bitmap can
                // still be handed over or released.
                tryGetBitmapFromCurrentAudio(tempInfo);
            }

            mService.setCurrentAudioInfo(tempInfo);
            String musicPath = mService.getCurrentAudioInfo().url;
            if (mService.getCurrentAudioInfo().source
                    == 2) {

                // For source 2 a local copy wins over streaming. The check may also reset the
                // item's direction and status when its file is missing.
                if (isCurrentAudioAvailableOffline()) {
                    // redirect to local file
                    musicPath = mService.getCurrentAudioInfo().localCopyPath;
                } else {
                    // check cloud pc now.
                    ableToStreaming = mService.checkStreamingAbility(
                            11);
                }
            }


            // Otherwise the service's stored progress is kept when the track is opened.
            if (playFromBegining) {
                mService.setCurrentProgress(0L);
            }

            // The old player is stopped in every branch below, including when streaming is
            // refused.
            stop();
            mService.notifyChange("com.galdador.c5music.updateaudioinfo");
            if (ableToStreaming) {
                mService.controlCloudPCWakeTimer(3);
                L.i(TAG, "title: " + mService.getCurrentAudioInfo().title
                        + ", music path: " + musicPath
                        + ", track: " + playingTrackIndex
                        + ", source: " + mService.getCurrentAudioInfo().source
                        + ", bmp: " + mService.getCurrentAudioInfo().bitmap
                        + ", mCurrentProgress: " + mService.getCurrentProgress());
                mService.requestAudioFocus();
                openMusic(musicPath);
            } else if (mService.getCloudPCState() == 3) {
                // Cloud PC state 3: only a play-state change is announced, and no track-ended
                // message is sent.
                mService.notifyChange("com.galdador.android.clearfi.playstatechanged");
                L.i(TAG, "unable to do streaming now.");
            } else {
                L.w(TAG, "cloud PC is offline or network is unavailable");
                // Any other refusal posts track-ended with true after 30 ms, replacing any pending
                // one.
                mHandler.removeMessages(MusicPlayerService.MSG_TRACK_ENDED);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MusicPlayerService.MSG_TRACK_ENDED,
                        Boolean.valueOf(true)),
                        30);
            }

        }
    }
}
