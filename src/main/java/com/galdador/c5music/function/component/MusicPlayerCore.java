/*
 * Bridges a playback screen to a remote music player service and keeps the on-screen controls in
 * step with it. Most calls that reach the service return a default such as 0 or -1 when no binder
 * is held, and print any RemoteException without rethrowing it. Broadcasts from the service and
 * the system are passed to broadcastReceiverHandler, which refreshes the track text, album art,
 * volume and loading indicator on the attached MusicControl. Album art goes from setAudioInfo
 * through a bitmap cache in PlayerArtManager. Downloads are tracked by key until
 * handleImageDownloadMessage delivers them. The host activity calls onCreate, onStart, onStop and
 * onDestroy, and must assign control and call serviceConnected before the UI paths run.
 */
package com.galdador.c5music.function.component;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.media.controlinterface.IMusicControl;
import com.galdador.c5music.service.IMusicPlayerService;
import com.galdador.c5music.service.IMusicPlayerServiceCallback;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.ui.component.MusicControl;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;
import com.galdador.cloudmediacorelib.media.AcerDmsProvider;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Implements the IMusicControl contract by forwarding to mpService. The shared track count,
 * provider type and id list live in static fields of MusicPlayerManager.
 */
public class MusicPlayerCore implements IMusicControl {
    /**
     * Tag set on the album cover view whenever it shows the built-in default image. Because it
     * never equals a real thumbHash, setAlbumArt will not skip the next attempt to load art.
     */
    public static String ALBUM_ART_VIEW_DEFAULT_TAG = "default";

    private static final String TAG = "MusicPlayerCore";

    private PlayToBaseFragActivity mActivity;
    
    /**
     * Binder to the player service; null means disconnected, which isServiceConnect reports. It is
     * set by serviceConnected and cleared by serviceDisconnected or resetPlayerService.
     */
    public IMusicPlayerService mpService = null;
    
    /**
     * Created once per instance and shared with both managers built in the constructor, so initSDK
     * in onStart and deInitSDK in onStop govern all three.
     */
    private CcdiClient mCcdiClient = null;
    
    public int nextAction = 0;
    
    private Handler mHandler = null;
    
    /**
     * Index of the current track as last reported by a metachanged or updateaudioinfo broadcast.
     * getCurrentTrackPosition falls back to it when no service is connected; -1 means not yet
     * known, and cleanUp sets it to 0.
     */
    public int currentIndex = -1;
    
    private boolean mIsTablet = false;
    
    private boolean mResReleased = false;
    
    private Dialog mWakeupDialog = null;
    
    private DLNAContextMenuAct mDlnaContextMenuAct = null;
    
    /**
     * Cached playback position, returned by getCurrentPosition whenever the state is not 1, so no
     * remote call is made. It is reset to 0 on track changes and set directly by seekTo and by the
     * progress extras of some broadcasts.
     */
    private long mCurrentPlayingProgress = 0;
    
    /**
     * Sign-in state captured in onCreate; signInStatusChangeHandler compares a fresh reading
     * against it, together with mCloudPCId.
     */
    private boolean mHasAccount = false;
    
    /**
     * Holds the outgoing track info during an updateaudioinfo broadcast, so resetPreviousArt can
     * release that track's bitmap reference once new art is applied.
     */
    private FragItemObj.PlayerAudioInfo mTempAudioInfo = null;
    
    /**
     * Info of the track the service reports as current, built by initCurrentInfoByService. It
     * stays null until the service has an opened track, and resetCurrentAudioInfo clears it.
     */
    private PlayerAudioInfo mCurrentAudioInfo = null;
    
    private PlayerArtManager mArtManager = null;
    
    /**
     * Keys of art with a download in flight. downloadPlayerArt and handleImageDownloadMessage
     * derive the key the same way, so a second request for the same art is dropped until its
     * result arrives.
     */
    private HashSet<String> mDownloadingArt = null;
    
    private PlayerDataManager mDataManager;
    
    private long mCloudPCId = -1;
    
    /**
     * Track count used for the bounds check in startPlayback and sent to the service. For provider
     * 3 it is loaded lazily from the now-playing database while it is still 0.
     */
    private int mTotalTrack = 0;
    
    /**
     * Records whether the single retry after an SDK init timeout has been spent. onStop resets it,
     * so each start gets one retry.
     */
    private boolean mIsInitSDKTimeout = false;
    
    public MusicControl control;

    public String dmsUuid;
    
    public int manufacturer;

    /**
     * Message code the activity handler receives when SDK init ends with a code other than -1 or
     * -2. The result code travels in msg.obj as a boxed Integer.
     */
    public static final int MESSAGE_ON_SDK_INIT_RESULT = 12345;
    
    
    /**
     * Both managers receive the same handler and CcdiClient as this object.
     */
    public MusicPlayerCore(PlayToBaseFragActivity activity, Handler activityHandler) {
        mActivity = activity;
        mHandler = activityHandler;
        
        mIsTablet = Sys.isTablet(activity);
        mDownloadingArt = new HashSet<String>();
        mCcdiClient = new CcdiClient(activity);
        mDataManager = new PlayerDataManager(mActivity, mHandler, mCcdiClient);
        mArtManager = new PlayerArtManager(activity, mHandler, mCcdiClient);
    }

    /**
     * Stops the service only when nothing is playing, then drops the binder. For device type -2
     * the test is isPlaying, and for any other type it is playing state 0. Example: device type 1
     * in state 1 is left running, and only the reference is cleared.
     */
    public void resetPlayerService() {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return;
        }

        try {
            int state = getPlayingState();
            int deviceType = mpService.getDeviceType();
            L.i(TAG, "playingState: " + state + ", device type: " + deviceType);
            if (deviceType == -2 && !mpService.isPlaying() ||
                    deviceType != -2 && state == 0 ) {
                mpService.stop();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Cleared even when a remote call above fails, so later calls take the disconnected path.
        mpService = null;
    }

    @Override
    public void start() {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return;
        }
        try {
            mpService.play();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void stop() {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return;
        }
        try {
            // Playback is halted through the service's pause. The broadcast that follows asks
            // receivers to remove the playing status.
            mpService.pause();
            Intent i = new Intent("com.galdador.android.clearfi.musicservicecommand.removestatus");
            mActivity.sendBroadcast(i);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void pause() {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return;
        }
        try {
            mpService.pause();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void next(boolean mFromUser) {
        // Reset before the connection check, so the cached position is 0 even when the skip cannot
        // be sent.
        mCurrentPlayingProgress = 0;
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return;
        }
        try {
            mpService.next(mFromUser);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void prev(boolean checkBoundary) {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return;
        }
        try {
            // With checkBoundary, a press early in the track moves to the previous track, and a
            // later press restarts the current one. Example: below
            // MusicUtils.MUSIC_DURATION_RESET_BOUNDARY, prev is called and the cache is zeroed. At
            // or above it, the track seeks to 0 and plays, and the cache keeps its old value until
            // the next position read.
            if (checkBoundary) {
                if (mpService.position() < MusicUtils.MUSIC_DURATION_RESET_BOUNDARY) {
                    mCurrentPlayingProgress = 0;
                    mpService.prev();
                } else {
                    mpService.seekTo(0);
                    mpService.play();
                }
            } else {
                mCurrentPlayingProgress = 0;
                mpService.prev();
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public long getDuration() {
        long duration = 0;
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return duration;
        }
        try {
            duration = mpService.duration();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            // Returns -1 when there is no service, unlike getDuration, which returns 0.
            return -1;
        }
        try {
            int state = getPlayingState();
            // The position is read from the service only in state 1. Any other state returns the
            // cached value from the last read, seek or broadcast. Example: after seekTo(30000)
            // while paused, this returns 30000 without a remote call.
            if (state != 1) {
                return mCurrentPlayingProgress;
            }
            mCurrentPlayingProgress = mpService.position();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return mCurrentPlayingProgress;
    }

    @Override
    public void seekTo(int pos) {
        // Cached first, so getCurrentPosition reports the target at once, even when no service is
        // connected.
        mCurrentPlayingProgress = pos;

        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return;
        }

        try {
            mpService.seekTo(pos);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public int getBufferPercentage() {
        int percent = 0;
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
        } else {
            try {
                percent = mpService.getBufferPercentage();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return percent;
    }

    @Override
    public boolean isServiceConnect() {
        if (mpService == null) {
            return false;
        }
        return true;
    }

    @Override
    public int getRepeatMode() {
        int repeatMode = 0;
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");

        } else {
            try {
                repeatMode = mpService.getRepeatMode();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return repeatMode;
    }

    @Override
    public int getShuffleMode() {
        int shuffleMode = 0;
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
        } else {
            try {
                shuffleMode = mpService.getShuffleMode();

            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }

        return shuffleMode;
    }

    @Override
    public void setRepeatMode(int type) {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
        } else {
            try {
                mpService.setRepeatMode(type);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setShuffleMode(int type) {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
        } else {
            try {
                mpService.setShuffleMode(type);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public int getCurrentTrackPosition() {
        int position = 0;
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            // Without a service the last broadcast index is returned; a RemoteException instead
            // yields 0.
            position = currentIndex;
        } else {
            try {
                position = mpService.getCurTrackPosition();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        return position;
    }

    @Override
    public void startPlayback(int position, boolean changeIndex) {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return;
        }
        
        // Positions at or past the total count are rejected. With provider 0 the count is 0, so
        // every position is rejected.
        int count = getTotalTrackCount();
        if (position >= count) {
            L.w(TAG, "invalid position: " + position + ", total number: " + count);
            return;
        }
        
        // control is dereferenced here without a check, so on tablets it must be assigned before
        // playback starts.
        if (mIsTablet) {
            control.setControlButtonEnable(true);
        }

        // Only a change of index restarts the cached progress. With changeIndex false the saved
        // position is kept, and both arguments go to the service's open.
        if (changeIndex) {
            mCurrentPlayingProgress = 0;
        }

        try {
            mpService.open(position, changeIndex);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getMusicStreamVolume() {
        int currentVolume = 0;
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return currentVolume;
        }
        try {
            currentVolume = mpService.getVolume();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return currentVolume;

    }

    @Override
    public void setMusicStreamVolume(int progress) {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
        } else {
            try {
                mpService.setVolume(progress);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public PlayerAudioInfo getCurrentAudioInfo() {
        // Returns the cached info without asking the service, and may return null.
        return mCurrentAudioInfo;
    }


    @Override
    public int getPlayingState() {
        int playState = 0;
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return playState;
        }
        
        try {
            playState = mpService.getPlayingState();
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        
        return playState;
    }

    


    /**
     * Stores the binder, then sends empty message 1 to the activity handler. When the service
     * reports device type 1, a pause-playback broadcast is sent first through PlayToRouteManager.
     */
    public void serviceConnected(IMusicPlayerService service) {
        mpService = service;

        try {
            if (1 == mpService.getDeviceType()) {
                PlayToRouteManager.sendPausePlaybackBroadcast(mActivity.getApplicationContext());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mHandler.sendEmptyMessage(1);
    }

    public void serviceDisconnected() {
        mpService = null;
    }

    /**
     * Does nothing when the cover view's tag already equals the current thumbHash. Otherwise it
     * releases the previous track's art and takes the bitmap from the track info or the art cache.
     * If neither holds a usable bitmap, it starts a download and shows the default image.
     */
    private void setAlbumArt() {
        String currentTag = (String) control.getAlbumCoverView().getTag();
        if (currentTag != null && currentTag.equals(mCurrentAudioInfo.thumbHash)) {
            L.v(TAG, "do not need to change art");
            return;
        }
        
        L.i(TAG, "audio: " + mCurrentAudioInfo.title 
                + ", album art: " + mCurrentAudioInfo.thumbUrl
                + ", source: " + mCurrentAudioInfo.source
                + ", thumbHash: " + mCurrentAudioInfo.thumbHash);
        
        // Runs before the new art is looked up, so the previous track's cache reference is dropped
        // even when the new art still has to be downloaded.
        resetPreviousArt();

        // A recycled bitmap is treated like a missing one and fetched again from the cache by
        // source and thumbUrl.
        if (mCurrentAudioInfo.bitmap == null || mCurrentAudioInfo.bitmap.isRecycled()) {
            mCurrentAudioInfo.bitmap = mArtManager.getBitmap(mCurrentAudioInfo.source, mCurrentAudioInfo.thumbUrl);
        }
        Bitmap bmp = mCurrentAudioInfo.bitmap;

        if (bmp == null || bmp.isRecycled()) {
            // After the download is requested, the default image is shown with the default tag, so
            // a later setAlbumArt call does not match the thumbHash and tries again.
            downloadPlayerArt();
            control.getAlbumCoverView().setImageResource(R.drawable.ic_music_minialbum_default);
            control.getAlbumCoverView().setTag(ALBUM_ART_VIEW_DEFAULT_TAG);
        } else {
            if (control == null || control.getAlbumCoverView() == null) {
                return;
            }
            control.getAlbumCoverView().setImageBitmap(mCurrentAudioInfo.bitmap);
            control.getAlbumCoverView().setTag(mCurrentAudioInfo.thumbHash);
            L.i(TAG, "set album art, " + mCurrentAudioInfo.title);
        }
    }


    
    private void downloadPlayerArt() {
        if (mCurrentAudioInfo == null) {
            L.w(TAG, "mCurrentAudioInfo is null!");
            return;
        }
        
        String artHash = mCurrentAudioInfo.thumbUrl;
        // cloud sources are keyed by the cloud key parsed from the url
        if (2 == mCurrentAudioInfo.source) {
            artHash = Sys.parseCloudKeyFromUrl(mCurrentAudioInfo.thumbUrl);
        }
        // A key already in the set means a download is pending, so nothing new is requested.
        // handleImageDownloadMessage removes the key.
        if (mDownloadingArt.contains(artHash)) {
            L.i(TAG, "the art is being dowloaded.");
            return;
        }

        // retrieveAlbumArt is called with true as its last argument. A null result is recorded as
        // a pending download, and a non-null bitmap is shown at once.
        mCurrentAudioInfo.bitmap = mArtManager.retrieveAlbumArt(
                mCurrentAudioInfo.source, mCurrentAudioInfo.objectId,
                mCurrentAudioInfo.thumbUrl, mCurrentAudioInfo.thumbHash, true);
        
        if (mCurrentAudioInfo.bitmap == null) {
            mDownloadingArt.add(artHash);
        } else {
            updateAlbumArt();
        }
    }

    /**
     * Shows the current bitmap tagged with its thumbHash. It does nothing when the bitmap is
     * missing or recycled, or when control or its cover view is null.
     */
    private void updateAlbumArt() {
        if (mCurrentAudioInfo.bitmap == null || mCurrentAudioInfo.bitmap.isRecycled()) {
            L.v(TAG, "bmp is null or recycled");
            return;
        }
        if (control == null || control.getAlbumCoverView() == null) {
            return;
        }
        
        control.getAlbumCoverView().setImageBitmap(mCurrentAudioInfo.bitmap);
        control.getAlbumCoverView().setTag(mCurrentAudioInfo.thumbHash);
    }

    /**
     * Sets the title and artist text, then either shows the default art when there is no thumbUrl
     * or passes on to setAlbumArt. It needs control to be assigned, and stops early when no
     * current info exists.
     */
    public void setAudioInfo() {
        if (mResReleased) {
            L.i(TAG, "Image-related data structure is released!!");
            return;
        }
        
        if (mCurrentAudioInfo == null) {
            L.i(TAG, "mCurrentAudioInfo is null.");
            return;
        }

        control.setInfoText(mCurrentAudioInfo.title, mCurrentAudioInfo.artistName);

        // A null or empty thumbUrl means there is no art, so no download is attempted and the
        // default tag is stored.
        if (mCurrentAudioInfo.thumbUrl == null || mCurrentAudioInfo.thumbUrl.equals("")) {
            L.w(TAG, "album art is null, albumId: " + mCurrentAudioInfo.albumId);
            control.getAlbumCoverView().setImageResource(R.drawable.ic_music_minialbum_default);
            control.getAlbumCoverView().setTag(ALBUM_ART_VIEW_DEFAULT_TAG);
            return;
        }

        setAlbumArt();
    }


    /**
     * Replays an updateaudioinfo broadcast locally with index 0 and no other extras. In the
     * handler, the provider type defaults to 0, so the global provider is kept. currentIndex
     * becomes 0, the info is re-read from the service and progress resets to 0. Volume -1 makes
     * updateVolume query the service, and state 0 leaves the loading indicator alone.
     */
    public void updateUI() {
        L.v(TAG);
        Intent intent = new Intent();
        intent.setAction("com.galdador.c5music.updateaudioinfo");
        intent.putExtra("com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", 0);
        broadcastReceiverHandler(intent);
    }

    /**
     * Dispatches on the intent action, and actions with no branch below fall through with no
     * effect. control must already be assigned, since several branches use it without a check.
     */
    public void broadcastReceiverHandler(Intent intent) {

        String action = intent.getAction();
        int tempIndex = -1;
        int state = -1;
        int volume = -1;

        if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
            // Stays -2 when no service is held, so a volume change is still handled while
            // disconnected.
            int deviceType = -2;
            try {
                if (mpService != null) {
                    deviceType = mpService.getDeviceType();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // A system volume change reaches the UI only when all of these hold: the device type
            // is not 0, 2 or 3; the stream is the music stream; and the control is not muted.
            // Example: device type -2 with STREAM_MUSIC and value 7 passes 7 to updateVolume.
            if (deviceType != 0 && deviceType != 2 && deviceType != 3) {
                if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
                    if (!control.getMute()) {
                        volume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                        updateVolume(volume);
                    }
                }
            } else {
                L.w(TAG, "current device type is not default, pass the action.");
            }
        } else if (action.equals("com.galdador.android.clearfi.metachanged")) {
            // set data provider to current one by the info from service
            int providerType = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_PROVIDER_TYPE", 0);
            // while provider type from intent is not NONE and data are all ready
            // change global provider to current one
            if (providerType != 0 && isAllDataReady()) {
                // sContentProvider is static and shared, so this switch also changes what
                // getTotalTrackCount and isAllDataReady compute.
                MusicPlayerManager.sContentProvider = providerType;
            }

            state = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_PLAYER_STATE", 0);
            tempIndex = intent.getIntExtra("com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", -1);
            // Index -1 means the service holds no track, so the rest of the update is skipped.
            if (tempIndex == -1) {
                L.i(TAG, "there is nothing in MusicPlayerService now.");
                return;
            }

            // On metachanged, the info is built from the service only when none is cached, so an
            // existing entry is kept. The updateaudioinfo branch is the one that always re-reads
            // it.
            if (mCurrentAudioInfo == null) {
                L.i(TAG, "tempIndex: " + tempIndex + ", currentIndex: " + currentIndex);

                currentIndex = tempIndex;
                // get audio in to data from music player service        
                if (isServiceConnect()) {
                    initCurrentInfoByService();
                }
                
                if (mCurrentAudioInfo == null) {
                    L.w(TAG, "mCurrentAudioInfo is null.");
                    return;
                }
                // The broadcast's progress replaces the cache only on this first-fill path.
                mCurrentPlayingProgress = intent.getLongExtra("com.galdador.c5music.extra.EXTRA_CURRENT_PLAYING_PROGRESS", 0);
                setAudioInfo();
            }
            
            // Runs for every metachanged broadcast with a valid index, whether or not the info was
            // rebuilt above.
            control.processNotify(action);
            volume = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_CURRENT_VOLUME", -1);
            updateVolume(volume);
            controlLoadingProgress(state);
        } else if (action.equals("com.galdador.c5music.updateaudioinfo")) {
            // set data provider to current one by the info from service
            int providerType = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_PROVIDER_TYPE", 0);
            // while provider type from intent is not NONE and data are all ready
            // change global provider to current one
            if (providerType != 0 && isAllDataReady()) {
                MusicPlayerManager.sContentProvider = providerType;
            }

            state = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_PLAYER_STATE", 0);
            tempIndex = intent.getIntExtra("com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", -1);
            if (tempIndex == -1) {
                L.i(TAG, "there is nothing in MusicPlayerService now.");
                return;
            }
            L.i(TAG, "tempIndex: " + tempIndex + ", currentIndex: " + currentIndex);
            currentIndex = tempIndex;
            // The outgoing info is parked before it is replaced, so resetPreviousArt, reached
            // through setAlbumArt, can release its cache reference.
            mTempAudioInfo = mCurrentAudioInfo;

            //get audio in to data from service
            if (isServiceConnect()) {
                initCurrentInfoByService();
            }
            
            if (mCurrentAudioInfo == null) {
                L.w(TAG, "mCurrentAudioInfo is null!");
                return;
            }


            mCurrentPlayingProgress = intent.getLongExtra("com.galdador.c5music.extra.EXTRA_CURRENT_PLAYING_PROGRESS", 0);
            
            // Phones update only the text here, while tablets go through setAudioInfo and its
            // album art handling.
            if (mIsTablet) {
                setAudioInfo();
            } else {
                control.setInfoText(mCurrentAudioInfo.title, mCurrentAudioInfo.artistName);
            }
            control.processNotify(action);
            volume = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_CURRENT_VOLUME", -1);
            updateVolume(volume);
            controlLoadingProgress(state);
        } else if (action.equals("com.galdador.android.clearfi.playstatechanged")) {
            state = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_PLAYER_STATE", 0);
            controlLoadingProgress(state);
            control.processNotify(action);
        } else if (action.equals("com.galdador.c5music.seekcomplete")) {
            state = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_PLAYER_STATE", 0);
            controlLoadingProgress(state);
            // Stored here so the next getCurrentPosition call in a non-playing state returns the
            // seek target.
            mCurrentPlayingProgress = intent.getLongExtra("com.galdador.c5music.extra.EXTRA_CURRENT_PLAYING_PROGRESS", 0);
            control.processNotify("com.galdador.c5music.seekcomplete");
        } else if ("com.galdador.c5music.action.SHOW_WAKE_UP_DIALOG".equals(action)) {
            // Built once and reused. It is not cancelable, so it stays until a
            // DISMISS_WAKE_UP_DIALOG broadcast or onDestroy dismisses it.
            if (mWakeupDialog == null) {
                mWakeupDialog = new Dialog(mActivity);
                mWakeupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mWakeupDialog.setContentView(R.layout.dialog_waiting);
                mWakeupDialog.setCancelable(false);
            }
            ImageView progressBar = (ImageView) mWakeupDialog.findViewById(R.id.progressBar1);

            // The animation start is posted to the view's queue, so it runs after show below.
            // Calling stop first makes a repeated show restart the animation.
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    ImageView progressBar = (ImageView) mWakeupDialog.findViewById(R.id.progressBar1);
                    AnimationDrawable frameAnimation = (AnimationDrawable) progressBar.getDrawable();
                    frameAnimation.stop();
                    frameAnimation.start();
                }
            });
            mWakeupDialog.show();
        } else if ("com.galdador.c5music.action.DISMISS_WAKE_UP_DIALOG".equals(action)) {
            if (mWakeupDialog != null && mWakeupDialog.isShowing()) {
                mWakeupDialog.dismiss();
            }
            // A timeout shows an unreachable message instead of updating the loading indicator.
            boolean wake_up_timeout = intent.getBooleanExtra("com.galdador.c5music.EXTRA_WAKE_UP_TIMEOUT", false);
            if (wake_up_timeout) {
                Toast.makeText(mActivity, R.string.cloud_pc_unreachable, Toast.LENGTH_LONG).show();
            } else {
                state = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_PLAYER_STATE", 0);
                controlLoadingProgress(state);
            }
        } else if ("com.galdador.c5music.action.ACTION_MEDIA_PLAYER_BUFFERING_START".equals(action)) {
            state = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_PLAYER_STATE", 0);
            controlLoadingProgress(state);
        } else if ("com.galdador.c5music.action.ACTION_MEDIA_PLAYER_BUFFERING_END".equals(action)) {
            state = intent.getIntExtra("com.galdador.c5music.extra.EXTRA_PLAYER_STATE", 0);
            controlLoadingProgress(state);
        }
    }

    public void attachMusicPlayerControl() {
        // Hands this object to the control as its controller; control must be assigned first.
        control.setController(this);
    }

    public IntentFilter getIntentFilter() {
        // Holds ten actions, including every action that broadcastReceiverHandler branches on.
        IntentFilter f = new IntentFilter();
        f.addAction("com.galdador.android.clearfi.playstatechanged");
        f.addAction("com.galdador.android.clearfi.metachanged");
        f.addAction("android.media.VOLUME_CHANGED_ACTION");
        f.addAction("com.galdador.c5music.updateaudioinfo");
        f.addAction("com.galdador.c5music.seekcomplete");
        f.addAction("com.galdador.c5music.action.SHOW_WAKE_UP_DIALOG");
        f.addAction("com.galdador.c5music.action.DISMISS_WAKE_UP_DIALOG");
        f.addAction("com.galdador.c5music.action.ACTION_PSN_CHANGED");
        f.addAction("com.galdador.c5music.action.ACTION_MEDIA_PLAYER_BUFFERING_START");
        f.addAction("com.galdador.c5music.action.ACTION_MEDIA_PLAYER_BUFFERING_END");
        return f;
    }
    
    
    /**
     * listener for the result of initializing ccdiclient
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
        // Does nothing once the activity is finishing. Result -2 ends with an error log, and -1
        // triggers a single retry of initSDK before giving up. Any other result is forwarded to
        // the activity handler as MESSAGE_ON_SDK_INIT_RESULT.
        @Override
        public void onResult(int result) {
            L.i(TAG, "initial ccdiclient result:" + result);
            if (mActivity.isFinishing()) {
                L.w(TAG, "on sdk result but activity is finishing!");
                return;
            }
            if (result == -2) {
                Log.e(TAG, "invalid title ID");
                return;
            }
            if (result == -1) {
                // retry once on timeout
                if (!mIsInitSDKTimeout) {
                    Log.w(TAG, "sdk init timeout, init again");
                    try{
                        mCcdiClient.initSDK(mSDKIniListener, false);
                    } catch(AcerCloudIllegalArgumentException e) {
                        e.printStackTrace();
                    } catch(AcerCloudIllegalStateException e) {
                        e.printStackTrace();
                    }
                    // Set after the retry even if initSDK threw, so a second timeout is only
                    // logged.
                    mIsInitSDKTimeout = true;
                } else {
                    Log.e(TAG, "sdk init timeout!!");
                }
                return;
            }
            if (mHandler != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_ON_SDK_INIT_RESULT, result));
            }
        }
    };

    
    public void setTotalTrackCount(int number) {
        mTotalTrack = number;
    }
    
    
    /**
     * Only provider 3 reads its count from the now-playing database; other providers depend on
     * setTotalTrackCount.
     */
    private void updateTotalCount() {
        if (MusicPlayerManager.sContentProvider == 3) {
            mTotalTrack = mDataManager.getTotalCountInNowPlayingDB();
        } else {
            L.v(TAG, "no need to update, provider type: " + MusicPlayerManager.sContentProvider);
        }
    }

    /**
     * Provider 0 always yields 0. For provider 3, a count of 0 triggers a database read first, so
     * an empty database is read again on every call.
     */
    public int getTotalTrackCount() {
        int total = 0;
        if (MusicPlayerManager.sContentProvider == 0) {
            L.w(TAG, "provider type is NONE");
        } else {
            if (MusicPlayerManager.sContentProvider == 3 && mTotalTrack == 0) {
                updateTotalCount();
            }
            total = mTotalTrack;
        }
        
        return total;
    }

    
    public void prepareLocalGenreIdList() {
        mDataManager.prepareLocalGenreIdList(MusicPlayerManager.sPlayerIdList, mHandler);
    }
    
    
    public void preparePlayerIdList() {
        mDataManager.preparePlayerIdList(MusicPlayerManager.sPlayerIdList, mHandler);
    }

    
    public void preparePlaylistAudioList() {
        // Marks the data manager as preparing a playlist before the request starts; onDestroy
        // clears the flag.
        mDataManager.setIsPreparePlaylist(true);
        mDataManager.preparePlaylistAudioList(MusicPlayerManager.sPlayerIdList.idList, mHandler);
    }

    
    public void finalizeDlnaContextMenuAct() {
        if (mDlnaContextMenuAct != null) {
            mDlnaContextMenuAct.finalize();
            mDlnaContextMenuAct = null;
        }
    }

    
    /**
     * Clears the pending key and pushes the downloaded bitmap into the cache, then shows it only
     * if the art still belongs to the current track. Example: if the user moved to another track
     * while the download ran, the keys differ and the bitmap stays cached only.
     */
    public void handleImageDownloadMessage(Message msg) {
        FragItemObj.BaseListItem item = (FragItemObj.BaseListItem) msg.obj;
        String artHash = item.thumbUrl;
        
        // Uses the same key derivation as downloadPlayerArt, so the key removed here is the one
        // added there.
        if (2 == item.source) {
            artHash = Sys.parseCloudKeyFromUrl(item.thumbUrl);
        }
        
        mDownloadingArt.remove(artHash);
        mArtManager.pushBitmap(item.source, item.thumbUrl, item.bitmap);

        if (mCurrentAudioInfo == null) {
            L.v(TAG, "current audio is cleared. do not update art.");
            return;
        }
        
        String currentArt = mCurrentAudioInfo.thumbUrl;
        if (2 == mCurrentAudioInfo.source) {
            currentArt = Sys.parseCloudKeyFromUrl(currentArt);
        }
        
        if (currentArt != null && artHash != null && currentArt.equals(artHash)) {
            mCurrentAudioInfo.bitmap = mArtManager.getBitmap(mCurrentAudioInfo.source, mCurrentAudioInfo.thumbUrl);            
            updateAlbumArt();
        }
    }
    
    public void setPlayToButton() {
        mActivity.setPlayToButton(control.getPlayToButton());
        mActivity.setupIndicatorBar();
    }

    
    public void queryMediaServerContentUrl(Message msg) {
        String id = (String) msg.obj;
        Context context = mActivity.getApplicationContext();
        AcerDmsProvider.queryAcerMediaServerContentUrl(context, id);
    }
    
    
    /**
     * Steps the volume by one and clamps it to the range 0 to control.virtualVolumeMax. Device
     * type 0 starts from the control's value, and other types start from the service's. Example:
     * with a max of 15 and a current value of 15, volume up computes 16 and sends 15.
     */
    public void volumeKeyHandler(int keyCode) {
        int currentVolume = 0;
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return;
        }
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                try {
                    if (0 == mpService.getDeviceType()) {
                        currentVolume = control.getVolumeValue();
                    } else {
                        currentVolume = mpService.getVolume();
                    }
                    currentVolume++;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    // A failed read returns without changing the volume.
                    return;
                }
                if (currentVolume > control.virtualVolumeMax) {
                    currentVolume = control.virtualVolumeMax;
                }
                setMusicStreamVolume(currentVolume);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                try {
                    if (0 == mpService.getDeviceType()) {
                        currentVolume = control.getVolumeValue();
                    } else {
                        currentVolume = mpService.getVolume();
                    }
                    currentVolume--;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                }
                if (currentVolume < 0) {
                    currentVolume = 0;
                }
                setMusicStreamVolume(currentVolume);
                break;
        }
    }
    
    
    /**
     * Resets the indices and the control UI. currentIndex becomes 0, not the initial -1.
     */
    public void cleanUp() {
        nextAction = 0;
        currentIndex = 0;
        control.cleanUp();
    }
    
    
    /**
     * State 0 leaves the indicator untouched, states 1, 2 and 5 hide it, and any other state shows
     * it. The current visibility is read first, so the view is only set when it changes.
     */
    public void controlLoadingProgress(int state) {
        if (state == 0) {
            return;
        }
        if (state == 2 || state == 1 || state == 5) {
            if (control.getLoadingProgressVisibility() == View.VISIBLE) {
                control.setLoadingProgresVisibility(View.GONE);
            }
        } else {
            if (control.getLoadingProgressVisibility() != View.VISIBLE) {
                control.setLoadingProgresVisibility(View.VISIBLE);
            }
        }
    }
    
    
    /**
     * -1 means the caller had no value, so the service's volume is fetched; without a service
     * nothing is sent. If that remote read fails, -1 is passed on to the control.
     */
    public void updateVolume(int volume) {
        if (volume == -1) {
            if (!isServiceConnect()) {
                L.v(TAG, "service is not connected");
                return;
            }
            try {
                volume = mpService.getVolume();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        control.processNotify("android.media.VOLUME_CHANGED_ACTION", volume);
    }
    

    /**
     * Resets the view to the default and lowers the previous track's cache reference count, but
     * only when that track held a live bitmap. The field is cleared in every case, so the release
     * cannot run twice for the same info.
     */
    private void resetPreviousArt() {
        if (mTempAudioInfo != null && mTempAudioInfo.bitmap != null && !mTempAudioInfo.bitmap.isRecycled()) {
            control.getAlbumCoverView().setImageResource(R.drawable.ic_music_minialbum_default);
            control.getAlbumCoverView().setTag(ALBUM_ART_VIEW_DEFAULT_TAG);
            
            mArtManager.decreaseReferenceCount(mTempAudioInfo.source, mTempAudioInfo.thumbUrl);
        }
        mTempAudioInfo = null;
    }

    /**
     * Does the same release as resetPreviousArt for the current track, then clears it.
     * setAudioInfo has nothing to show until a broadcast rebuilds the info.
     */
    private void resetCurrentAudioInfo() {
        if (mCurrentAudioInfo != null) {
            if (mCurrentAudioInfo.bitmap != null && !mCurrentAudioInfo.bitmap.isRecycled()) {
                control.getAlbumCoverView().setImageResource(R.drawable.ic_music_minialbum_default);
                control.getAlbumCoverView().setTag(ALBUM_ART_VIEW_DEFAULT_TAG);
                
                mArtManager.decreaseReferenceCount(mCurrentAudioInfo.source, mCurrentAudioInfo.thumbUrl);
            }
            
            mCurrentAudioInfo = null;
        }
    }

    
    public void pokeService() {
        // Starts the player service with the now-playing activation action. Android creates the
        // service first if it is not running.
        Intent intent = new Intent(mActivity, MusicPlayerService.class);
        intent.setAction("com.galdador.android.clearfi.action.ACTIVATE_NOWPLAYING");
        mActivity.startService(intent);
    }
    
    
    /**
     * Records the sign-in baseline for signInStatusChangeHandler, picks provider 3 when none is
     * set, then loads that provider's count.
     */
    public void onCreate() {
        mHasAccount = Sys.isSignedInAcerCloud(mActivity);
        mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mActivity, "cloud_pc_device_id", -1L);
        
        if (MusicPlayerManager.sContentProvider == 0) {
            MusicPlayerManager.sContentProvider = 3;
        }
        
        updateTotalCount();
    }
    
    
    public void onStart() {
        // The account check is skipped in home share mode. The initSDK result arrives through
        // mSDKIniListener.
        if (!MusicPlayerManager.sHomeShareMode) {
            signInStatusChangeHandler();
        }
        try{
            mCcdiClient.initSDK(mSDKIniListener, false);
        } catch(AcerCloudIllegalArgumentException e) {
            L.e(TAG, "ccdiclient initSDK has AcerCloudIllegalArgumentException!");
            e.printStackTrace();
        } catch(AcerCloudIllegalStateException e) {
            L.e(TAG, "ccdiclient initSDK has AcerCloudIllegalStateException!");
            e.printStackTrace();
        }
        mDataManager.onStart();
    }
    
    
    private void signInStatusChangeHandler() {
        boolean hasAccount = Sys.isSignedInAcerCloud(mActivity);
        long cloudPCId = Sys.getCloudPCInfoInGlobalSP(mActivity, "cloud_pc_device_id", -1L);
        
        // Any change of account or cloud PC drops the current track info. Tablets reset the
        // controls in place, while phones restart MainActivity in a cleared task and finish this
        // activity.
        if (mHasAccount != hasAccount || mCloudPCId != cloudPCId) {
            L.w(TAG, "sign in status is changed or CloudPCId is changed.");
            
            mHasAccount = hasAccount;
            mCloudPCId = cloudPCId;
            
            resetCurrentAudioInfo();
            
            if (mIsTablet) {
                cleanUp();
            } else {
                Intent intent = new Intent(mActivity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mActivity.startActivity(intent);
                mActivity.finish();
            }
        }
    }
    
    
    /**
     * Reverses onStart: releases the current art, shuts down the SDK and resets the retry flag for
     * the next start.
     */
    public void onStop() {
        resetCurrentAudioInfo();

        try {
            mCcdiClient.deInitSDK();
        } catch(AcerCloudIllegalStateException e) {
            L.e(TAG, "deinitSDK has AcerCloudIllegalStateException!");
            e.printStackTrace();
        }
        mDataManager.onStop();
        mIsInitSDKTimeout = false;
    }
    
    
    /**
     * Dismisses the wake-up dialog, releases art resources and pending download keys, and clears
     * the shared MusicPlayerManager state.
     */
    public void onDestroy() {
        if (mWakeupDialog != null && mWakeupDialog.isShowing()) {
            mWakeupDialog.dismiss();
        }
        mDataManager.setIsPreparePlaylist(false);
        mArtManager.release();
        mArtManager.clearResources();
        mDownloadingArt.clear();
        mDataManager.onDestroy();
        
        MusicPlayerManager.cleanUp();
    }


    /**
     * Sends the shared id list's fields and the hide-cloud setting to the service, together with
     * whatever mTotalTrack holds at call time.
     */
    public void setDataToService() {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected");
            return;
        }
        if (MusicPlayerManager.sPlayerIdList == null) {
            L.v(TAG, "MusicPlayerManager.sPlayerIdList is null");
            return;
        }
        try {
            mpService.setRequiredData(MusicPlayerManager.sPlayerIdList.adapter,
                    MusicPlayerManager.sPlayerIdList.source,
                    MusicUtils.getIdArrayFromIdList(MusicPlayerManager.sPlayerIdList.idList),
                    MusicPlayerManager.sPlayerIdList.playlistDbId, MusicUtils.sHideCloudContent, mTotalTrack);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    
    public boolean isAudioListEmpty() {
        return mDataManager.isAudioListEmpty();
    }
    
    
    public ArrayList<PlayerAudioInfo> getAudioList() {
        return mDataManager.getAudioList();
    }
    
    
    public void clearAudioList() {
        mDataManager.clearAudioList();
    }
    
    
    /**
     * Reads MusicPlayerManager.sPlayerIdList without a null check, so it must be set before this
     * call.
     */
    public void startFetchNowPlayingPlaylistData(Handler handler) {        
        mDataManager.startFetchNowPlayingPlaylistData(handler,
                MusicPlayerManager.sPlayerIdList.playlistDbId,
                MusicPlayerManager.sPlayerIdList.idList);
    }
    
    
    /**
     * Turns each id into its string form through string concatenation, then passes the list to the
     * data manager with the id list's source and adapter.
     */
    public void startFetchNowPlayingData() {
        ArrayList<String> list = new ArrayList<String>();
        int size = MusicPlayerManager.sPlayerIdList.idList.size();
        for (int i = 0; i < size; i++) {
            list.add(MusicPlayerManager.sPlayerIdList.idList.get(i) + "");
        }
        mDataManager.startFetchNowPlayingData(MusicPlayerManager.sPlayerIdList.source,
                MusicPlayerManager.sPlayerIdList.adapter, list);
    }
    
    
    /**
     * Provider 1 is ready when mTotalTrack equals the id list size. Provider 2 is ready when the
     * audio list is non-empty and its size equals mTotalTrack. Provider 3 and unknown types report
     * false, so the broadcast branches never switch sContentProvider to a provider from those
     * cases. Example: provider 2 with mTotalTrack 20 and 19 loaded entries gives false.
     */
    public boolean isAllDataReady() {
        boolean isAllReady = false;
        switch (MusicPlayerManager.sContentProvider) {
        case 1:    
            isAllReady = mTotalTrack == MusicPlayerManager.sPlayerIdList.idList.size();
            break;
        case 3:
            break;
        case 2: 
            isAllReady = mDataManager.isAudioListEmpty() ? false : mTotalTrack == mDataManager.getAudioList().size();
            break;
        default:
            L.w(TAG, "provider type: " +  MusicPlayerManager.sContentProvider);
            break;
        }
        return isAllReady;
    }
    
    
    public void addAudioList(ArrayList<PlayerAudioInfo> list) {
        mDataManager.addAudioList(list);
    }


    public CcdiClient getCcdiClient() {
        return mCcdiClient;
    }

    /**
     * Does nothing when no service or no callback is given.
     */
    public void unregisterServiceCallback(IMusicPlayerServiceCallback callback) {
        if (!isServiceConnect()) {
            L.v(TAG, "service is not connected.");
            return;
        }
        if (callback == null) {
            L.v(TAG, "callback is null.");
            return;        
        }

        try {
            mpService.unRegisterCallback(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Builds a new info object from the service's current track only when the service reports an
     * opened track; otherwise the existing info is kept.
     */
    private void initCurrentInfoByService() {
        try {
            if (mpService.isOpened()) {
                mCurrentAudioInfo = new PlayerAudioInfo();
                mCurrentAudioInfo.title = mpService.getCurrentAudioInfoSongTitle();
                mCurrentAudioInfo.artistName = mpService.getCurrentAudioInfoArtistName();
                mCurrentAudioInfo.thumbUrl = mpService.getCurrentAudioInfoThumbUrl();
                mCurrentAudioInfo.source = mpService.getCurrentAudioInfoSource();
                mCurrentAudioInfo.thumbHash = mpService.getCurrentAudioInfoThumbHash();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
