/*
 * Runs music playback as a bound and started Android service, reached through the ServiceStub
 * binder, intents handled by commandHandler and broadcasts caught by mIntentReceiver. The actual
 * player is whichever DevicePlayback fits the selected media route or presentation display, and it
 * is swapped as routes change, while this class keeps the queue state (track index, count,
 * progress, shuffle, repeat) that playbacks read back. Background events are posted to AppHandler,
 * which gives each message to the current playback before its own switch. Queue contents are
 * written to the now-playing provider on WriteNowPlayingDBThread.
 */
package com.galdador.c5music.service;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.view.Display;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.c5music.R;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.function.component.HomeWidgetController;
import com.galdador.c5music.function.component.NowPlayingDBManager;
import com.galdador.c5music.function.component.PlayerArtManager;
import com.galdador.c5music.function.component.PlayerDataManager;
import com.galdador.c5music.function.component.PlayerNotificationManager;
import com.galdador.c5music.function.component.playback.ChromecastPlayback;
import com.galdador.c5music.function.component.playback.CloudPCPlayback;
import com.galdador.c5music.function.component.playback.DMRPlayback;
import com.galdador.c5music.function.component.playback.DevicePlayback;
import com.galdador.c5music.function.component.playback.LocalDevicePlayback;
import com.galdador.c5music.function.component.playback.MiracastPlayback;
import com.galdador.c5music.provider.NowPlayingProvider;
import com.galdador.c5music.receiver.MediaButtonIntentReceiver;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.c5music.utility.SortTypeCache;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.component.ioac.CloudPCWakeUpTask;
import com.galdador.cloudbaselib.receiver.PSNStatusReceiver;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cast.cmp.CustomMediaRouteListener;
import com.galdador.cloudmediacorelib.cast.cmp.MiniDmsHttpClient;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.cast.cmp.PlayToRouteManager;
import com.galdador.cloudmediacorelib.service.DlnaServiceWrapper;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;
import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper;
import com.google.android.gms.cast.ApplicationMetadata;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class MusicPlayerService extends Service {
    private static final String TAG = "MusicPlayerService";
    public static final String SERVICE_ACTION = "com.galdador.c5music.action.MUSIC_PLAYER_SERVICE";

    /**
     * Intent action handled in commandHandler: it switches to source 4 with provider type 3, takes
     * the start index and DMS uuid from extras, and rebuilds the now-playing table from the
     * intent's table id.
     */
    public static final String ACTION_WRITE_NOW_PLAYING_DB = "com.galdador.c5music.service.ACTION_WRITE_NOW_PLAYING_DB";

    /**
     * Bit flags tested with & in manipulateTimer and controlCloudPCWakeTimer, so they can be
     * combined: 3 (STOP_TIMER | START_TIMER) first cancels any pending mExtendCloudPCAwake and
     * then schedules a fresh one.
     */
    public static final int START_TIMER = 0x00000002;
    public static final int STOP_TIMER = 0x00000001;
    /**
     * Foreground notification id passed to startForeground, so each updateNotification replaces
     * the same status bar entry.
     */
    public static final int MUSICPLAYERSERVICE_STATUS = 1;

    /**
     * Delay between runs of mExtendCloudPCAwake: 9 * 60 * 1000 = 540000 ms.
     */
    private static final int KEEP_AWAKE_TIMER = 9 * 60 * 1000;

     /* Bluetooth headset changed */
    private static final String BT_HEADSET_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
    /**
     * Extra read from the BT_HEADSET_CHANGED broadcast; mIntentReceiver pauses only when it equals
     * BT_STATE_DISCONNECTED and no wired headset is on, and a missing extra reads as
     * Integer.MIN_VALUE so it never matches.
     */
    private static final String BT_HEADSET_EXTRA_STATE = "android.bluetooth.headset.extra.STATE";
    private static final int BT_STATE_DISCONNECTED = 0;

    /**
     * Action to resume after a wake-up: checkStreamingAbility stores the caller's value in
     * mWakeUpAction, and the 6001 handler case opens the current track for OPEN, calls play() for
     * PLAY and does nothing for other values.
     */
    public static final int WAKE_UP_ACTION_OPEN = 11;
    public static final int WAKE_UP_ACTION_PLAY = 12;

    /**
     * Handler message codes. AppHandler's own switch handles MSG_TRACK_ENDED, MSG_WRITE_DB_DONE
     * and MSG_SET_ROUTE; the other codes here have no case there, so only the current playback's
     * handleMyMessage acts on them.
     */
    public static final int MSG_WRITE_DB_DONE = 7;
    public static final int MSG_CHROMECAST_RESUME = 8;
    public static final int MSG_FADEIN = 3;
    public static final int MSG_FOCUSCHANGE = 4;
    public static final int MSG_TRACK_ENDED = 2;
    public static final int MSG_SET_ROUTE = 11;
    public static final int MSG_OPEN_MEDIA_ERROR = 6;
    public static final int MSG_PLAY_TO_ERROR = 13;
    public static final int MEDIA_ERROR_CONNECTION_LOST = -1005;

    /**
     * Created with the object, so every onBind returns the same stub; the stub holds this service
     * only through a WeakReference.
     */
    private final IBinder mBinder = new ServiceStub(this);

    /**
     * Queue state shared with the playbacks through getters and setters: the index is zero-based
     * and becomes -1 in clearData, the total is the queue length, and progress is the last known
     * position in the units seekTo takes.
     */
    private int mCurrentTrackIndex = 0;
    private int mTotalTrack = 0;
    private long mCurrentProgress = 0;
    /**
     * Only value 1 is tested for shuffle (random next and prev); for repeat, 1 replays the ended
     * track and 2 lets next() wrap from the last track to the first. Both are persisted by
     * saveQueue.
     */
    private int mShuffleMode = 0;
    private int mRepeatMode = 0;
    private AppHandler mServiceHandler;
    private PlayerDataManager mDataManager;
    /**
     * Latest start id from onStartCommand; stopSelf(int) in onUnbind stops the service only if no
     * newer start request has arrived since.
     */
    private int mServiceStartId = -1;
    /**
     * Anchor for successive rewind steps: reset from position() when the repeat count is 0 and
     * then moved to each computed target.
     */
    private long mStartSeekPos = 0;
    /**
     * One Toast shared by every message shown here, so a new message replaces the text of the
     * visible one instead of queueing another.
     */
    private Toast mToast = null;
    /**
     * Streaming gate read by checkStreamingAbility: 2 passes, 1 shows the unreachable toast, 3
     * starts a wake-up, any other value refuses. Loaded from global preferences and updated by the
     * connection-state broadcast.
     */
    private int mCloudPCState = 2;
    /**
     * Device id used for keep-awake requests and cloud cursor parsing; -1 means none is loaded,
     * and the PSN-deleted case sets Long.MAX_VALUE.
     */
    private long mCloudPCId = -1;
    private SharedPreferences mSharedPreferences = null;
    private CcdiClient mCcdClient = null;

    private NetworkUtility mNetworkUtil;
    private CloudPCWakeUpTask mIoac = null;
    /**
     * True while the keep-awake timer was started through controlCloudPCWakeTimer, so clearData
     * knows to cancel it.
     */
    private boolean mSetTimer = false;
    private PSNStatusReceiver mPsnStatusReceiver = null;
    private boolean mStreamPowerMode = false;
    /**
     * Set at the end of onDestroy; AppHandler then drops every message, so no handler work touches
     * released components.
     */
    private boolean mDestroyed = false;

    private AudioManager mAudioManager;
    private Notification mStatusBarNotification = null;
    private PlayerNotificationManager mPlayerNotificationMgr = null;
    private RemoteControlClient mRemoteControlClient = null;
    /**
     * Result of the reflective class check, guarding every RemoteControlClient use.
     */
    private boolean mHasRemoteControlClientClass = false;
    private Random mRandom = new Random(System.currentTimeMillis());
    private boolean mHasAccount = false;
    private HomeWidgetController mHomeWidgetController = null;
    private PlayerArtManager mArtManager = null;
    /**
     * Lock around art manager reference counts and widget updates, which can pass the same bitmap.
     */
    private Object mBitmapLocker;
    /**
     * Keys of album art whose download has been requested; cloud art (source 2) is keyed by the
     * cloud key parsed from the URL, other art by the URL itself.
     */
    private HashSet<String> mDownloadingArt = null;
    private NowPlayingDBManager mNowPlayingDBManager = null;
    private WriteNowPlayingDBThread mWriteDBThread = null;
    /**
     * Test switch for wake-up: with mUseFakeIoac on, mFakeIoac counts wake-up calls and the first
     * one fakes success by posting 6001 after 2000 ms instead of starting the real task.
     */
    private int mFakeIoac = 0;
    private boolean mUseFakeIoac = false;
    private FragItemObj.PlayerAudioInfo mCurrentAudioInfo = null;
    private int mWakeUpAction;
    private boolean mIsServiceBound = false;
    /**
     * Where track data comes from: 1 for the selected id list, 2 for the data manager's in-memory
     * audio list, 3 for the now-playing database, and 0 after clearData, for which isDataReady
     * reports false.
     */
    private int mProviderType = 0;
    /**
     * Media source of the queue; 4 is the home-shared (DLNA) path, which skips the PSN and sign-in
     * resets and reads its list from a DMS table.
     */
    private int mSource = 0;
    /**
     * Adapter kind from setRequiredData, -1000 until then. 0 means the ids are playlist ids, 5
     * means entries of mPlaylistDbId, and other values go through a provider query.
     */
    private int mAdapter = -1000;

    private FragItemObj.MusicSelectedList mMusicSelectedList = null;
    /**
     * Held as Object and cast to DisplayManager.DisplayListener when registering and
     * unregistering; stays null below API 17 or without a DisplayManager.
     */
    private Object mDisplayListener;
    private DisplayManager mDisplayManager;
    /**
     * Album id to thumbnail URL map filled by the 1023 handler case and used by parseLocalContent.
     */
    private HashMap<String, String> mLocalAlbumArts = null;
    /**
     * Id of the route the current playback was built for; onRouteSelected ignores a route with
     * this same id.
     */
    private String mSelectedRouteId = "";
    /**
     * UUID of the selected DLNA renderer, taken from the route description; dmrActionPerformed
     * drops events from any other renderer.
     */
    private String mDmrUuid = "";
    private String mDmsUuid = "";
    private PlayToRouteManager mPlayToRouteManager;
    private IDlnaService mDlnaService = null;
    private DlnaServiceWrapper.ServiceToken mDlnaToken;
    /**
     * Remote clients registered through the binder; each broadcast over it must end with
     * finishBroadcast before another can begin.
     */
    private final RemoteCallbackList<IMusicPlayerServiceCallback> mCallbacks = new RemoteCallbackList<IMusicPlayerServiceCallback>();

    /**
     * Playing state captured when a route is unselected; the next onRouteSelected reopens the
     * current track on the new playback unless it was 0, 2 or 5.
     */
    private int mPrevPlayingState = 0;
    /**
     * Whether the Miracast secondary view should be shown; cleared when another app type asks to
     * pause playback.
     */
    private boolean mShowSecondaryView = true;

    /**
     * Volume scale shared with clients: the music stream maximum, used to turn a fractional
     * session volume into a step value.
     */
    public int virtualVolumeMax;

    private MiniDmsHttpClient mMiniDmsHttpClient;
    private String mPackageName;
    /**
     * The single active playback; every transport call is forwarded to it, and it is replaced on
     * route selection and presentation display changes.
     */
    private DevicePlayback mCurrentPlayback;
    private long mPlaylistDbId;

    /**
     * Media route events: selection swaps the playback, and every event except volume and
     * presentation changes is relayed to the registered remote callbacks.
     */
    private CustomMediaRouteListener mPlayToListener = new CustomMediaRouteListener() {
        @Override
        public void onRouteVolumeChanged(MediaRouter.RouteInfo route) {
            L.i(TAG, "route: " + route.getName());
        }

        @Override
        public void onRouteUnselected(final MediaRouter.RouteInfo route) {
            L.i(TAG, "route: " + route.getName());

            // Saving the state before release lets onRouteSelected resume only a track that was
            // active on the old route.
            mPrevPlayingState = mCurrentPlayback.getPlayingState();
            if (mPrevPlayingState != 0) {
                mCurrentPlayback.release();
            }

            // Locked on mCallbacks so two route events cannot start overlapping broadcasts, which
            // RemoteCallbackList rejects with IllegalStateException. finishBroadcast is called
            // only when at least one callback was counted.
            synchronized (mCallbacks) {
                int N = mCallbacks.beginBroadcast();
                if (N != 0) {
                    for (int i = 0; i < N; i++)
                        try {
                        mCallbacks.getBroadcastItem(i).onRouteUnselected(
                                new PacrelableRouteInfo(route));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onRouteSelected(MediaRouter.RouteInfo route) {
            if (route == null) {
                L.v(TAG, "route is null");
                return;
            }

            // A reselect of the same route keeps the existing playback and its progress.
            if (mSelectedRouteId.equals(route.getId())) {
                L.v(TAG, "route is not changed.");
                return;
            }

            int type = PlayToRouteManager.getRouteType(route);

            L.i(TAG, "route: " + route.getName() + ", type: " + type + ", playingState: " + mPrevPlayingState
                    + ", previous id: " + mSelectedRouteId + ", current id: " + route.getId());

            // Recorded before the switch, so the id is updated even for an unknown type that
            // returns early.
            mSelectedRouteId = route.getId();
            switch (type) {
                // Type -2 gets a new local playback without reopening the track; only a state
                // change and the volume are announced.
                case -2:
                    mCurrentPlayback = new LocalDevicePlayback(MusicPlayerService.this,
                            mServiceHandler, mCcdClient);
                    notifyChange("com.galdador.android.clearfi.playstatechanged");
                    notifyVolumeChange(mCurrentPlayback.getVolume());
                    break;
                case -1:
                    mCurrentPlayback = new LocalDevicePlayback(MusicPlayerService.this,
                            mServiceHandler, mCcdClient);
                    // Reopens the current index with forceOpen true only when the old route was
                    // active; states 0, 2 and 5 leave the new playback idle until the user acts.
                    if (mPrevPlayingState != 0 && mPrevPlayingState != 2 && mPrevPlayingState != 5) {
                        open(mCurrentTrackIndex, true, true);
                    }
                    notifyVolumeChange(mCurrentPlayback.getVolume());
                    break;
                case 0:
                    mCurrentPlayback = new ChromecastPlayback(MusicPlayerService.this,
                            mServiceHandler, mCcdClient);
                    if (mPrevPlayingState != 0 && mPrevPlayingState != 2 && mPrevPlayingState != 5) {
                        open(mCurrentTrackIndex, true, true);
                    }
                    notifyVolumeChange(mCurrentPlayback.getVolume());
                    break;
                case 1:
                    mCurrentPlayback = new MiracastPlayback(MusicPlayerService.this,
                            mServiceHandler, mCcdClient);
                    if (mPrevPlayingState != 0 && mPrevPlayingState != 2 && mPrevPlayingState != 5) {
                        open(mCurrentTrackIndex, true, true);
                    }
                    notifyVolumeChange(mCurrentPlayback.getVolume());
                    break;
                case 2:
                    // Kept so dmrActionPerformed can filter callbacks to this renderer.
                    mDmrUuid = route.getDescription();
                    mCurrentPlayback = new DMRPlayback(MusicPlayerService.this,
                            mServiceHandler, mCcdClient);
                    if (mPrevPlayingState != 0 && mPrevPlayingState != 2 && mPrevPlayingState != 5) {
                        open(mCurrentTrackIndex, true, true);
                    }
                    notifyVolumeChange(mCurrentPlayback.getVolume());
                    break;

                case 3:
                    mCurrentPlayback = new CloudPCPlayback(MusicPlayerService.this,
                            mServiceHandler, mCcdClient);
                    if (mPrevPlayingState != 0 && mPrevPlayingState != 2 && mPrevPlayingState != 5) {
                        open(mCurrentTrackIndex, true, true);
                    }
                    notifyVolumeChange(mCurrentPlayback.getVolume());
                    break;

                // Unknown types keep the old playback and skip the client broadcast.
                default:
                    L.w(TAG, "invalid type: " + type);
                    return;
            }

            synchronized (mCallbacks) {
                int N = mCallbacks.beginBroadcast();
                if (N != 0) {
                    for (int i = 0; i < N; i++)
                        try {
                        mCallbacks.getBroadcastItem(i).onRouteSelected(new PacrelableRouteInfo(route));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter.RouteInfo route) {
            L.i(TAG, "route name: " + route.getName());

            synchronized (mCallbacks) {
                int N = mCallbacks.beginBroadcast();
                if (N != 0) {
                    for (int i = 0; i < N; i++)
                        try {
                        mCallbacks.getBroadcastItem(i).onRouteRemoved(
                                new PacrelableRouteInfo(route));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter.RouteInfo route) {
            L.i(TAG, "route: " + route + " mPlayingState: " + getPlayingState());
        }

        @Override
        public void onRouteChanged(MediaRouter.RouteInfo route) {
            L.i(TAG, "route name: " + route.getName());

            synchronized (mCallbacks) {
                int N = mCallbacks.beginBroadcast();
                if (N != 0) {
                    for (int i = 0; i < N; i++)
                        try {
                        mCallbacks.getBroadcastItem(i).onRouteChanged(new PacrelableRouteInfo(route));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onRouteAdded(MediaRouter.RouteInfo route) {
            L.i(TAG, "route name: " + route.getName() + ", route: " + route.getVolume());

            synchronized (mCallbacks) {
                int N = mCallbacks.beginBroadcast();
                if (N != 0) {
                    for (int i = 0; i < N; i++)
                        try {
                        mCallbacks.getBroadcastItem(i).onRouteAdded(new PacrelableRouteInfo(route));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                }
            }
        }

        @Override
        public void onSessionStarted(ApplicationMetadata metaData) {
            if (mPlayToRouteManager != null) {
                PlayToRouteManager.StatusHolder holder = mPlayToRouteManager.getCurrentStatus();

                if (holder != null) {
                    L.i(TAG, "current volume: " + holder.volume);
                    // Scales the session volume by virtualVolumeMax; with holder.volume 0.5 and a
                    // maximum of 15, clients get (int) 7.5 = 7.
                    notifyVolumeChange((int) (holder.volume * virtualVolumeMax));
                } else {
                    L.w(TAG, "Cannot get status of MessageStream.");
                }
            } else {
                L.w(TAG, "PlayToRouteManager is null.");
            }
        }
    };

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are posted to the handler as MSG_FOCUSCHANGE with the change in arg1;
            // AppHandler has no case for it, so only the current playback's handleMyMessage
            // reacts.
            mServiceHandler.obtainMessage(MSG_FOCUSCHANGE, focusChange, 0).sendToTarget();
        }
    };

    /**
     * Marks the service bound, so a stop command does not run the onUnbind stop check while
     * clients are attached.
     */
    @Override
    public IBinder onBind(Intent intent) {
        mIsServiceBound = true;
        return mBinder;
    }

    /**
     * Called for later binds because onUnbind returns true.
     */
    @Override
    public void onRebind(Intent intent) {
        mIsServiceBound = true;
    }

    /**
     * Builds the service in dependency order: handler and audio manager first, then the SDK client
     * that playbacks, route manager and data manager all share, then the playback for the route
     * already selected, receivers, restored queue and art state, and finally the DLNA binding.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        registerDisplayListener();
        mServiceHandler = new AppHandler();
        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Clients treat this stream maximum as the full scale of every playback volume.
        virtualVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mCloudPCState = GlobalPreferencesManager.getInt(this,
                "cloud_pc_device_connection_state", 2);
        mCloudPCId = GlobalPreferencesManager.getLong(this,
                "cloud_pc_device_id", -1);
        mCcdClient = new CcdiClient(this);
        try {
            // Init failures are only logged; when a result arrives, mSDKIniListener switches the
            // route callback mode to 4.
            mCcdClient.initSDK(mSDKIniListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            L.e(TAG, "initial sdk has AcerCloudIllegalArgumentException error!");
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            L.e(TAG, "initial sdk has AcerCloudIllegalStateException error!");
            e.printStackTrace();
        }

        // The route manager must exist before a playback is chosen, since the initial playback is
        // picked from its selected route type.
        mPlayToRouteManager = new PlayToRouteManager(this, mServiceHandler);
        mPlayToRouteManager.onCreate();
        mPlayToRouteManager.setAppMediaRouteListener(mPlayToListener);
        mSelectedRouteId = mPlayToRouteManager.getSelectedRouteId();

        // Same type-to-playback mapping as onRouteSelected, except that any type other than 0 to
        // 3, including -1 and -2, gets a LocalDevicePlayback.
        switch (mPlayToRouteManager.getSelectRouteType()) {
            case 0:
                mCurrentPlayback = new ChromecastPlayback(this, mServiceHandler, mCcdClient);
                break;
            case 1:
                mCurrentPlayback = new MiracastPlayback(this, mServiceHandler, mCcdClient);
                break;
            case 2:
                mCurrentPlayback = new DMRPlayback(this, mServiceHandler, mCcdClient);
                break;
            case 3:
                mCurrentPlayback = new CloudPCPlayback(this, mServiceHandler, mCcdClient);
                break;
            default:
                mCurrentPlayback = new LocalDevicePlayback(this, mServiceHandler, mCcdClient);
                break;
        }

        registerMyReceiver();

        mBitmapLocker = new Object();
        mNowPlayingDBManager = new NowPlayingDBManager(this);

        mTotalTrack = 0;
        // The index survives restarts in preferences; the track count is restored below only when
        // saved audio info exists.
        mCurrentTrackIndex = PreferencesManager.getInt(this,
                "com.galdador.c5music.preferences.PREF_CURRENT_SONG_INDEX", 0);
        reloadQueue();
        if (mTotalTrack <= 0) {
            disableNotification(true);
        }

        mNetworkUtil = new NetworkUtility(this);
        mIoac = new CloudPCWakeUpTask(mCcdClient, mServiceHandler, this);

        mDataManager = new PlayerDataManager(this, mServiceHandler, mCcdClient);
        mDataManager.onStart();

        mHasRemoteControlClientClass = isRemoteControlClientClassExisted();
        mHasAccount = Sys.isSignedInAcerCloud(this);
        mArtManager = new PlayerArtManager(this, mServiceHandler, mCcdClient);
        mDownloadingArt = new HashSet<String>();
        mPlayerNotificationMgr = new PlayerNotificationManager(this);
        // mProviderType is still 0 here, so saved audio info switches the service to reading the
        // now-playing database, restoring source, progress, art and track count from it.
        mCurrentAudioInfo = MusicUtils.getPlayerAudioInfoFromPreferece(this);
        if (mCurrentAudioInfo != null && mProviderType == 0) {
            L.i(TAG, "mCurrentTrackIndex: " + mCurrentTrackIndex);
            mProviderType = 3;
            mSource = PreferencesManager.getInt(this, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_SOURCE", 0);
            downloadPlayerArt();

            mCurrentProgress = MusicUtils.getPlayProgressFromPreference(this);
            mTotalTrack = mNowPlayingDBManager.getTotalCountInDB();
        }

        // Local album art is fetched only when no cloud account is signed in.
        if (!mHasAccount) {
            mDataManager.startFetchLocalAlbumArt();
        }
        bindDLNAService();
        L.i(TAG, "onCreate(), service: " + this);
    }

    /**
     * Checks for RemoteControlClient by class name, so its absence leaves the flag false instead
     * of failing.
     */
    private boolean isRemoteControlClientClassExisted() {
        try {
            getClassLoader().loadClass("android.media.RemoteControlClient");
            return true;
        } catch (ClassNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Every command and device action goes to mIntentReceiver, which tries commandHandler before
     * its own cases.
     */
    private void registerMyReceiver() {
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.galdador.c5music.action.MEDIA_BUTTON_COMMAND");
        commandFilter.addAction("com.galdador.android.clearfi.musicdmpservicecommand");
        commandFilter.addAction("com.galdador.android.clearfi.musicservicecommand.togglepause");
        commandFilter.addAction("com.galdador.android.clearfi.musicservicecommand.pause");
        commandFilter.addAction("com.galdador.android.clearfi.musicservicecommand.next");
        commandFilter.addAction("com.galdador.android.clearfi.musicservicecommand.previous");
        commandFilter.addAction("com.galdador.android.clearfi.musicservicecommand.removestatus");
        commandFilter.addAction("com.galdador.android.clearfi.action.ACTIVATE_NOWPLAYING");
        commandFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        commandFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        commandFilter.addAction(BT_HEADSET_CHANGED);
        commandFilter.addAction("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED");

        commandFilter.addAction("com.galdador.c5music.action.ACTION_CHANGE_CURRENT_TRACK_INDEX");
        commandFilter.addAction("com.galdador.ccd.action.ACTION_PASSWORD_IS_CHANGED");
        commandFilter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        commandFilter.addAction(android.accounts.AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        commandFilter.addAction("com.galdador.ccd.MUSIC_CRITICAL_UPDATE");
        commandFilter.addAction("com.galdador.cloudmediacore.ACTION_PAUSE_PLAYBACK");

        commandFilter.addAction("com.android.music.musicservicecommand");

        registerReceiver(mIntentReceiver, commandFilter);

        // The PSN receiver gets the service handler, where the 6300 and 6301 cases handle PSN
        // creation and deletion.
        mPsnStatusReceiver = new PSNStatusReceiver();
        mPsnStatusReceiver.setHandler(mServiceHandler);
        registerReceiver(mPsnStatusReceiver, mPsnStatusReceiver.getIntentFilter());
    }

    private void unregisterMyReceiver() {
        unregisterReceiver(mIntentReceiver);
        unregisterReceiver(mPsnStatusReceiver);
    }

    /**
     * Stops the service when its task is removed, whatever is playing.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // stop service when exit task
        this.stopSelf();
    }

    /**
     * Tears down in an order that matters: the widget and preferences are written first while
     * mCurrentAudioInfo is still set, playback and receivers are released before clearData resets
     * the queue, and mDestroyed is set last so queued handler messages are then ignored.
     */
    @Override
    public void onDestroy() {
        updateHomeWidget(getPlayingState(), mCurrentProgress, (mCurrentAudioInfo != null ? mCurrentAudioInfo.bitmap : null));
        MusicUtils.updatePlayingInfoToPreference(this, mCurrentAudioInfo, mCurrentProgress, mCurrentTrackIndex, mHasAccount);

        unregisterDisplayListener();
        mCurrentAudioInfo = null;
        mNowPlayingDBManager.release();
        mDownloadingArt.clear();
        mArtManager.release();
        mArtManager.clearResources();
        mServiceHandler.removeMessages(MSG_FADEIN);

        mCurrentPlayback.release();
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        // mPackageName is set only by requestAudioFocus, so the media button receiver is
        // unregistered only if it was registered.
        if (mPackageName != null) {
            mAudioManager.unregisterMediaButtonEventReceiver(new ComponentName(mPackageName,
                    MediaButtonIntentReceiver.class.getName()));
        }
        unregisterMyReceiver();
        clearData();

        mPlayToRouteManager.setAppMediaRouteListener(null);
        mPlayToRouteManager.onDestroy();
        try {
            mCcdClient.deInitSDK();
        } catch (AcerCloudIllegalStateException e) {
            L.e(TAG, "ccdiClient has AcerCloudIllegalStateException!");
            e.printStackTrace();
        }

        if (mLocalAlbumArts != null) {
            mLocalAlbumArts.clear();
        }
        unBindDLNAService();
        mDataManager.onDestroy();
        mDestroyed = true;
        L.i(TAG, "onDestroy(), service: " + this);
        super.onDestroy();
    }

    /**
     * START_STICKY lets the system restart the service after it is killed, delivering a null
     * intent, which is only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceStartId = startId;
        if (intent == null) {
            L.w(TAG, "intent is null.");
        } else {
            commandHandler(intent);
        }

        return START_STICKY;
    }

    /**
     * Decides whether to keep running once clients unbind; returning true makes later binds call
     * onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mIsServiceBound = false;
        L.i(TAG, "deviceType: " + getDeviceType() + ", playingState: " + getPlayingState());
        // Keeps the service alive when a local playback (device type -2) is playing, or a remote
        // playback is in a state other than 0 or 5; otherwise it stops itself with the last start
        // id.
        if (getDeviceType() == -2 && mCurrentPlayback.isPlaying()
                || getDeviceType() != -2
                && getPlayingState() != 0 && getPlayingState() != 5) {
        } else {
            L.i(TAG, "stop self, id: " + mServiceStartId);
            stopSelf(mServiceStartId);
        }
        return true;
    }

    /**
     * Resets queue and cloud state, including MusicUtils' static playlist fields, and turns off
     * the keep-awake timer and stream power mode if they were on. It leaves mCurrentAudioInfo
     * alone; callers clear that separately.
     */
    private void clearData() {
        MusicUtils.sNowPlayingPlaylistId = -1;
        if (MusicUtils.sSelectedPlaylistId != null) {
            MusicUtils.sSelectedPlaylistId.clear();
            MusicUtils.sSelectedPlaylistId = null;
        }
        mCurrentTrackIndex = -1;
        mTotalTrack = 0;
        mCurrentProgress = 0;
        mCloudPCId = -1;
        if (mSetTimer) {
            manipulateTimer(STOP_TIMER);
            mSetTimer = false;
        }
        if (mStreamPowerMode) {
            mStreamPowerMode = false;
            try {
                mCcdClient.updateStreamPowerMode(mStreamPowerMode);
            } catch (AcerCloudException e) {
                L.e(TAG, "updateStreamPowerMode error: " + e.getMessage());
            }
        }
        mStreamPowerMode = false;
        mProviderType = 0;
    }

    /**
     * Opens track on the current playback without forcing; route and display changes use the
     * three-argument form with forceOpen true.
     */
    public void open(int track, boolean resetProgress) {
        open(track, resetProgress, false);
    }

    private void open(int track, boolean resetProgress, boolean forceOpen) {
        if (mCurrentPlayback == null) {
            L.w(TAG, "current playback is null.");
        } else {
            mCurrentPlayback.open(track, resetProgress, forceOpen);
        }
    }

    /**
     * STOP_TIMER is handled before START_TIMER, so a combined action restarts the 540000 ms
     * countdown rather than adding a second pending run.
     */
    private void manipulateTimer(int action) {
        if ((action & STOP_TIMER) == STOP_TIMER) {
            L.i(TAG, "Stop timer");
            mServiceHandler.removeCallbacks(mExtendCloudPCAwake);
        }
        if ((action & START_TIMER) == START_TIMER) {
            L.i(TAG, "Start timer");
            mServiceHandler.postDelayed(mExtendCloudPCAwake, KEEP_AWAKE_TIMER);
        }
    }

    /**
     * Returns whether streaming may start now. Network or no-sync problems, state 1 and unknown
     * states return false; for state 3 it starts a wake-up and remembers action so the 6001
     * handler case can resume it.
     */
    public boolean checkStreamingAbility(final int action) {
        boolean result = true;
        if (checkNetwork()) {
            // Test hook: with fake wake-up enabled and no pending fake cycle, state 3 is forced so
            // the wake-up path runs; the counter is then reset for this call.
            if (mUseFakeIoac && mFakeIoac == 0) {
                mCloudPCState = 3;
            }
            mFakeIoac = 0;
            switch (mCloudPCState) {
                case 1:
                    if (mToast == null) {
                        mToast = Toast.makeText(getApplicationContext(), R.string.cloud_pc_unreachable, Toast.LENGTH_SHORT);
                    } else {
                        mToast.setText(R.string.cloud_pc_unreachable);
                    }
                    mToast.show();
                    result = false;
                    break;
                case 2:
                    break;
                case 3:
                    wakeupCloudPC(1, mCurrentTrackIndex, null);
                    // Stored after the wake-up starts; success is handled later on the handler, so
                    // it still sees this value.
                    mWakeUpAction = action;
                    result = false;
                    break;
                default:
                    L.e(TAG, "mCloudPCState: " + mCloudPCState);
                    result = false;
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns true only when a network is connected and no-sync mode is off, showing a toast for
     * either failure. The no-sync check asks the SDK client when it is bound and uses the
     * client-free overload otherwise.
     */
    private boolean checkNetwork() {
        boolean result = false;
        if (!mNetworkUtil.isNetworkConnected()) {
            // network disconnected
            if (mToast == null) {
                mToast = Toast.makeText(getApplicationContext(), R.string.client_offline, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(R.string.client_offline);
            }
            mToast.show();
        } else {
            boolean noSync = false;
            if (mCcdClient.isBound()) {
                noSync = Sys.isNoSyncMode(this, mCcdClient);
            } else {
                noSync = Sys.isNoSyncMode(this);
            }

            if (noSync) {
                // it's in no sync mode now
                if (mToast == null) {
                    mToast = Toast.makeText(getApplicationContext(), R.string.toast_enable_mobile_network_streaming, Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(R.string.toast_enable_mobile_network_streaming);
                }
                mToast.show();
            } else {
                // network is connected and it's not in no sync mode
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows the wake-up dialog through a broadcast, then either fakes success for the test switch
     * or starts the real wake-up task; the handler's 6001 and 6002 cases dismiss the dialog.
     */
    private void wakeupCloudPC(int type, int trackIndex, Object data) {
        L.i(TAG, "");
        notifyChange("com.galdador.c5music.action.SHOW_WAKE_UP_DIALOG");

        // for test
        if (mUseFakeIoac) {
            mFakeIoac++;
        }
        if (mFakeIoac == 1) {
            mServiceHandler.sendEmptyMessageDelayed(6001, 2000);
        } else {
            mFakeIoac = 0;
            // Skips a second wake-up while the task's timer is already running.
            if (!mIoac.isTimerStarted()) {
                mIoac.startWakeUpTask(type, trackIndex, data);
            }
        }
    }

    /**
     * Restores the last played track from preferences when the service has none, e.g. after a
     * restart; on success the queue is read from the now-playing database (provider type 3).
     */
    private boolean updateCurrentAudioInfoFromPreference() {
        boolean result;
        mCurrentAudioInfo = MusicUtils.getPlayerAudioInfoFromPreferece(this);
        if (mCurrentAudioInfo != null) {
            mProviderType = 3;
            mCurrentProgress = MusicUtils.getPlayProgressFromPreference(this);
            result = true;
        } else {
            L.w(TAG, "fail to get information from SharedPreferences!");
            result = false;
        }

        return result;
    }

    /**
     * Handles playback commands; returns true when the intent was consumed.
     */
    private boolean commandHandler(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String cmd = intent.getStringExtra("command");

            // The play state is read once up front, so every branch below decides from the state
            // before this command.
            int playState = getPlayingState();

            L.i(TAG, "action=[%s] cnd=[%s]", action, cmd);

            // Next: progress is reset and the widget and notification show state 1 at once, before
            // next() has opened the new track.
            if ("next".equals(cmd) || "com.galdador.android.clearfi.musicservicecommand.next".equals(action)) {
                if (mCurrentAudioInfo == null) {
                    if (!updateCurrentAudioInfoFromPreference()) {
                        return true;
                    }
                }

                mCurrentProgress = 0;
                updateHomeWidget(1, mCurrentProgress,
                        mCurrentAudioInfo.bitmap);
                updateNotification(1);
                next(true);
                return true;
            } else if ("previous".equals(cmd)
                    || "com.galdador.android.clearfi.musicservicecommand.previous".equals(action)) {
                if (mCurrentAudioInfo == null) {
                    if (!updateCurrentAudioInfoFromPreference()) {
                        return true;
                    }
                }

                updateHomeWidget(1, mCurrentProgress,
                        mCurrentAudioInfo.bitmap);
                updateNotification(1);

                // Within the first MUSIC_DURATION_RESET_BOUNDARY of a track, previous goes to the
                // prior track; later it restarts the current one, reopening it if the playback is
                // in state 0 or 5 and otherwise seeking to 0 and playing.
                if (mCurrentProgress < MusicUtils.MUSIC_DURATION_RESET_BOUNDARY) {
                    prev();
                } else {
                    mCurrentProgress = 0;
                    seekTo(0);
                    if (playState == 0 || 5 == playState) {
                        open(mCurrentTrackIndex, false);
                    } else {
                        play();
                    }
                }
                return true;
            } else if ("togglepause".equals(cmd)
                    || "com.galdador.android.clearfi.musicservicecommand.togglepause".equals(action)) {

                // With nothing loaded, toggle pause restores the saved track and opens it at the
                // saved progress instead of toggling.
                if (mCurrentAudioInfo == null) {
                    if (!updateCurrentAudioInfoFromPreference()) {
                        return true;
                    }

                    updateHomeWidget(1, mCurrentProgress,
                            mCurrentAudioInfo.bitmap);
                    updateNotification(1);

                    L.i(TAG, "mCurrentTrackIndex: " + mCurrentTrackIndex);
                    open(mCurrentTrackIndex, false);
                    return true;
                }

                // Toggle: states 0 and 5 reopen the track, resetting progress only from 5; state 2
                // resumes; any other state pauses. The widget and notification are set to the
                // expected state first.
                if (playState == 0 || 5 == playState) {
                    updateHomeWidget(1, mCurrentProgress,
                            mCurrentAudioInfo.bitmap);
                    updateNotification(1);

                    open(mCurrentTrackIndex, 5 == playState);
                } else if (2 == playState) {
                    updateHomeWidget(1, mCurrentProgress,
                            mCurrentAudioInfo.bitmap);
                    updateNotification(1);

                    play();
                } else {
                    updateHomeWidget(2, mCurrentProgress,
                            mCurrentAudioInfo.bitmap);
                    updateNotification(2);

                    pause();
                }
                return true;
            } else if ("pause".equals(cmd)
                    || "com.galdador.android.clearfi.musicservicecommand.pause".equals(action)) {
                pause();
                return true;
            } else if ("stop".equals(cmd) || "stop".equals(action)) {
                // A stop with no bound client runs the onUnbind check, which stops the service
                // unless playback is still active.
                stop(false);
                if (!mIsServiceBound) {
                    onUnbind(null);
                }
                return true;
            } else if ("com.galdador.c5music.EXTRA_CMD_FAST_FORWARD".equals(cmd)) {
                // The seek step grows with how long the key is held: under 5000 the delta is
                // multiplied by 10, beyond that by 40. E.g. 3000 gives 30000 and 7000 gives 50000
                // + 2000 * 40 = 130000. A missing extra (-1) does nothing.
                long delta = intent.getLongExtra("com.galdador.c5music.EXTRA_CMD_DELTA_TIME", -1);
                if (delta != -1) {
                    if (delta < 5000) {
                        delta = delta * 10;
                    } else {
                        delta = 50000 + (delta - 5000) * 40;
                    }
                    long newpos = position() + delta;
                    long duration = duration();
                    // Past the end it moves to the next track and carries the overshoot: position
                    // 170000, step 30000 and duration 180000 give next() and then seekTo(20000).
                    if (newpos < duration) {
                        seekTo((int) newpos);
                    } else {
                        next(true);
                        newpos -= duration;
                        seekTo((int) newpos);
                    }
                }
                return true;
            } else if ("com.galdador.c5music.EXTRA_CMD_REWIND".equals(cmd)) {
                long delta = intent.getLongExtra("com.galdador.c5music.EXTRA_CMD_DELTA_TIME", -1);
                int count = intent.getIntExtra("com.galdador.c5music.EXTRA_CMD_REPEAT_COUNT", 0);
                if (delta != -1) {
                    if (delta < 5000) {
                        delta = delta * 10;
                    } else {
                        delta = 50000 + (delta - 5000) * 40;
                    }
                    // Rewind steps accumulate from mStartSeekPos rather than the live position; a
                    // repeat count of 0 starts a new gesture from the current position.
                    if (count == 0) {
                        mStartSeekPos = position();
                    }
                    long newpos = mStartSeekPos - delta;
                    // Before the start it moves to the previous track and seeks back from its end:
                    // start 20000 and step 30000 give -10000, so prev() and then seekTo(duration -
                    // 10000).
                    if (newpos < 0) {
                        prev();
                        long duration = duration();
                        newpos += duration;
                    }
                    seekTo((int) newpos);
                    mStartSeekPos = newpos;
                }
                return true;
            } else if ("com.galdador.android.clearfi.action.ACTIVATE_NOWPLAYING".equals(action)) {
                notifyChange("com.galdador.android.clearfi.metachanged");
            } else if (ACTION_WRITE_NOW_PLAYING_DB.equals(action)) {
                mSource = 4;
                mProviderType = 3;
                mCurrentTrackIndex = intent.getIntExtra("com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", -1);
                mDmsUuid = intent.getStringExtra("com.galdador.c5music.extra.EXTRA_DMS_UUID");
                startWriteDBThread(intent);
            }
        }
        return false;
    }

    /**
     * Replaces the selected-id list with a new one stamped with the current adapter, source and
     * playlist id. For playlist ids (adapter 0) it also restarts at index 0 and has the data
     * manager build the in-memory audio list on a background thread, passing mServiceHandler.
     */
    private void initMusicSelectedList(long[] idArray) {
        MusicUtils.freeMusicSelectedList(mMusicSelectedList);
        mMusicSelectedList = new FragItemObj.MusicSelectedList();
        mMusicSelectedList.adapter = mAdapter;
        mMusicSelectedList.source = mSource;
        mMusicSelectedList.playlistDbId = mPlaylistDbId;

        if (idArray != null) {
            for (long id : idArray) {
                mMusicSelectedList.idList.add(id);
            }

            if (mAdapter == 0) {
                mCurrentTrackIndex = 0;

                // A separate copy is handed to the thread, so the id array and the selected list
                // are not touched by it.
                final ArrayList<Long> tempList = new ArrayList<Long>();
                for (long id : idArray) {
                    tempList.add(id);
                }

                mDataManager.clearAudioList();
                new Thread() {
                    @Override
                    public void run() {
                        mDataManager.setIsPreparePlaylist(true);
                        mDataManager.preparePlaylistAudioList(tempList, mServiceHandler);
                        tempList.clear();
                    }
                }.start();
            }
        }
    }

    public void play() {
        mCurrentPlayback.play();
    }

    public void pause() {
        mCurrentPlayback.pause();
    }

    /**
     * stop(true) keeps the foreground notification; stop(false) removes it and, on a Miracast
     * playback (device type 1), also removes its secondary view.
     */
    public void stop(boolean statusicon) {
        mCurrentPlayback.stop();
        if (!statusicon) {
            disableNotification(true);
            if (getDeviceType() == 1) {
                ((MiracastPlayback) mCurrentPlayback).removeSecondaryView();
            }
        }
    }

    /**
     * Progress is recorded before seeking, so position() reports the target even while the
     * playback is not in state 1; an IllegalStateException from the playback is only logged.
     */
    public void seekTo(int pos) {
        try {
            L.i(TAG, "seekTo() pos=[%d]", pos);
            mCurrentProgress = pos;
            mCurrentPlayback.seekTo(pos);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the live position only in state 1 and caches it, keeping the cached value when the
     * playback answers -1; in any other state the last stored progress is returned.
     */
    public long position() {
        if (1 == getPlayingState()) {
            long position = mCurrentPlayback.position();
            if (position != -1) {
                mCurrentProgress = position;
            }
        }

        return mCurrentProgress;
    }

    /**
     * Prefers the duration stored with the track and asks the playback only when that is 0 or
     * less; with no track loaded it returns 0.
     */
    public long duration() {
        long result = 0;
        if (mCurrentAudioInfo != null && mCurrentAudioInfo.duration > 0) {
            result = mCurrentAudioInfo.duration;
        } else if (mCurrentAudioInfo != null) {
            L.i(TAG, "title: " + mCurrentAudioInfo.title + ", duration: " + mCurrentAudioInfo.duration);
            result = mCurrentPlayback.duration();
        } else {
            L.e(TAG, "audio is null");
        }
        return result;
    }

    /**
     * Picks the next index under the service lock and opens it. Shuffle chooses a random index
     * different from the current one when there are at least two tracks; otherwise the index
     * advances, wrapping to 0 at the end only for a manual skip or repeat mode 2, while an
     * automatic end without repeat stops playback and the keep-awake timer instead.
     */
    public void next(boolean manually) {
        synchronized (this) {
            if (mShuffleMode == 1) {
                if (mTotalTrack > 1) {
                    int tempTrack = mCurrentTrackIndex;
                    // Loops until the random pick differs; mTotalTrack > 1 guarantees another
                    // index exists. E.g. with 4 tracks at index 2 it may draw 2 and retry until it
                    // gets 0, 1 or 3.
                    while (tempTrack == mCurrentTrackIndex) {
                        mCurrentTrackIndex = mRandom.nextInt(mTotalTrack);
                    }
                }
            } else if (mCurrentTrackIndex + 1 >= mTotalTrack) {
                // we're at the end of the list
                if (!manually && mRepeatMode != 2) {
                    // all done
                    stop(true);
                    notifyChange("com.galdador.android.clearfi.playstatechanged");
                    updateRemoteControlClientPlayintState(RemoteControlClient.PLAYSTATE_STOPPED);
                    manipulateTimer(STOP_TIMER);
                    return;
                }
                // E.g. 5 tracks at index 4: a manual skip or repeat mode 2 wraps to index 0.
                mCurrentTrackIndex = 0;
            } else {
                mCurrentTrackIndex++;
            }

            // A one-track queue is replayed by seeking to 0 instead of reopening. The catch covers
            // a missing mCurrentAudioInfo when the widget is updated.
            try {
                mCurrentProgress = 0;
                if (mTotalTrack == 1) {
                    L.d(TAG,
                            "mTotalTrack is 1 and REPEAT_ALL/SHUFFLE_NORMAL, seek position to 0 and replay!");
                    seekTo(0);
                    play();
                } else {
                    open(mCurrentTrackIndex, false);
                }
                updateHomeWidget(getPlayingState(), mCurrentProgress,
                        mCurrentAudioInfo.bitmap);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Steps back under the service lock: shuffle draws any index, possibly the current one;
     * otherwise index 0 wraps to the last track, e.g. 0 of 5 becomes 4. Progress restarts at 0 and
     * the track is reopened.
     */
    public void prev() {
        synchronized (this) {
            if (mShuffleMode == 1) {
                mCurrentTrackIndex = mRandom.nextInt(mTotalTrack);
            } else if (mCurrentTrackIndex - 1 < 0) {
                mCurrentTrackIndex = mTotalTrack - 1;
            } else {
                mCurrentTrackIndex--;
            }
            try {
                mCurrentProgress = 0;
                open(mCurrentTrackIndex, false);
                updateHomeWidget(getPlayingState(), mCurrentProgress, mCurrentAudioInfo.bitmap);
            } catch (NullPointerException e) {
                L.t(TAG, "prev() null pointer exception. mShuffleMode=[%d]", mShuffleMode);
            }
        }
    }

    /**
     * Saves both modes, and only when shuffle actually changes.
     */
    public void setShuffleMode(int shufflemode) {
        synchronized (this) {
            if (mShuffleMode != shufflemode) {
                mShuffleMode = shufflemode;
                saveQueue();
            }
        }
    }

    public int getShuffleMode() {
        return mShuffleMode;
    }

    public void setRepeatMode(int repeatmode) {
        synchronized (this) {
            if (mRepeatMode != repeatmode) {
                mRepeatMode = repeatmode;
                saveQueue();
            }
        }
    }

    public int getRepeatMode() {
        return mRepeatMode;
    }

    public int getCurTrackPosition() {
        return mCurrentTrackIndex;
    }

    public void setVolume(int volume) {
        mCurrentPlayback.setVolume(volume);
    }

    public int getVolume() {
        return mCurrentPlayback.getVolume();
    }

    public int getTotalTrackNumber() {
        return mTotalTrack;
    }

    /**
     * Restores repeat and shuffle from default shared preferences, 0 when never saved.
     */
    private void reloadQueue() {
        mRepeatMode = mSharedPreferences.getInt("repeat", 0);
        mShuffleMode = mSharedPreferences.getInt("shuffle", 0);
    }

    /**
     * Writes both modes together with a synchronous commit().
     */
    private void saveQueue() {
        final SharedPreferences.Editor ed = mSharedPreferences.edit();
        ed.putInt("repeat", mRepeatMode);
        ed.putInt("shuffle", mShuffleMode);
        ed.commit();
    }

    /**
     * Broadcast for the wake-up dialog; the handler passes true for the timeout case (6002) and
     * false for success (6001).
     */
    private void notifyChange(String what, boolean timeout) {
        L.i(TAG, "notifyChange, what: " + what + ", timeout: " + timeout);
        Intent i = new Intent(what);
        i.putExtra("com.galdador.c5music.EXTRA_WAKE_UP_TIMEOUT", timeout);
        i.putExtra("com.galdador.c5music.extra.EXTRA_PLAYER_STATE", getPlayingState());
        sendBroadcast(i);
    }

    /**
     * Broadcasts action what with index, play state, progress, provider type and volume; metadata
     * extras are added only for metachanged. For play state and metadata changes it also refreshes
     * the notification, widget and remote control state and sends 1022 to the playback through the
     * handler.
     */
    public void notifyChange(String what) {
        L.i(TAG, "what: " + what + ", playingState: " + getPlayingState() + ", mCurrentProgress: " + mCurrentProgress
                + ", mProviderType: " + mProviderType + ", mSelectedRouteId: " + mSelectedRouteId);

        Intent i = new Intent(what);
        i.putExtra("com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", mCurrentTrackIndex);
        i.putExtra("com.galdador.android.clearfi.extra.MUSIC_ISPLAYING", mCurrentPlayback.isPlaying());
        i.putExtra("com.galdador.c5music.extra.EXTRA_PLAYER_STATE", getPlayingState());
        i.putExtra("com.galdador.c5music.extra.EXTRA_CURRENT_PLAYING_PROGRESS", mCurrentProgress);
        i.putExtra("com.galdador.c5music.extra.EXTRA_PROVIDER_TYPE", mProviderType);
        // True for any playback that is not a LocalDevicePlayback, and also for a
        // MiracastPlayback.
        i.putExtra("com.galdador.c5music.extra.EXTRA_PLAY_TO_MODE", !(mCurrentPlayback instanceof LocalDevicePlayback) || (mCurrentPlayback instanceof MiracastPlayback));
        i.putExtra("com.galdador.c5music.extra.EXTRA_CURRENT_VOLUME", mCurrentPlayback.getVolume());

        if (mCurrentAudioInfo != null && "com.galdador.android.clearfi.metachanged".equals(what)) {
            i.putExtra("com.galdador.c5music.extra.MEDIA_SOURCE", mCurrentAudioInfo.source);
            i.putExtra("com.galdador.c5music.extra.EXTRA_OBJECT_ID", mCurrentAudioInfo.objectId);
            i.putExtra("com.galdador.c5music.extra.EXTRA_ALBUM_NAME", mCurrentAudioInfo.albumName);
            i.putExtra("com.galdador.c5music.extra.EXTRA_ARTIST_NAME", mCurrentAudioInfo.artistName);
            i.putExtra("com.galdador.c5music.extra.GENRE", mCurrentAudioInfo.genreName);
            i.putExtra("com.galdador.c5music.extra.EXTRA_COLLECTION_ID", mCurrentAudioInfo.collectionId);
            i.putExtra("com.galdador.c5music.extra.EXTRA_URL", mCurrentAudioInfo.url);
            i.putExtra("com.galdador.c5music.extra.EXTRA_CURRENT_THUMB_URL", mCurrentAudioInfo.thumbUrl);
            i.putExtra("com.galdador.c5music.extra.EXTRA_CURRENT_THUMB_HASH", mCurrentAudioInfo.thumbHash);
            i.putExtra("com.galdador.c5music.extra.EXTRA_CURRENT_SONG_TITLE", mCurrentAudioInfo.title);

            // Only a positive playlist row id is sent; otherwise receivers find the extra missing.
            if (mCurrentAudioInfo.idInPlaylistDB > 0) {
                i.putExtra("com.galdador.c5music.extra.CURRENT_ID_IN_PLAYLIST", mCurrentAudioInfo.idInPlaylistDB);
            }
        }

        sendBroadcast(i);
        if (mCurrentAudioInfo != null) {
            if ("com.galdador.android.clearfi.playstatechanged".equals(what) || "com.galdador.android.clearfi.metachanged".equals(what)) {
                updateNotification(getPlayingState());
                updateHomeWidget(getPlayingState(), mCurrentProgress, mCurrentAudioInfo.bitmap);
                // State 2 maps to the paused remote-control state and 0 or 5 to stopped; other
                // states leave the client as set elsewhere.
                switch (getPlayingState()) {
                    case 2:
                        updateRemoteControlClientPlayintState(RemoteControlClient.PLAYSTATE_PAUSED);
                        break;
                    case 0:
                    case 5:
                        updateRemoteControlClientPlayintState(RemoteControlClient.PLAYSTATE_STOPPED);
                        break;
                    default:
                        break;
                }
                // 1022 has no case in AppHandler, so only the current playback handles it.
                mServiceHandler.sendEmptyMessage(1022);
            } else if ("com.galdador.c5music.updateaudioinfo".equals(what)) {
                mServiceHandler.sendEmptyMessage(1022);
            }
        }
    }

    /**
     * Posted to the handler, so remote volume callbacks are broadcast from one thread, not from
     * the caller's.
     */
    public void notifyVolumeChange(final int volume) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                int N = mCallbacks.beginBroadcast();
                if (N != 0) {
                    for (int i = 0; i < N; i++)
                        try {
                        mCallbacks.getBroadcastItem(i).onVolumeChange(volume);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                }
            }
        });
    }

    /**
     * Takes audio focus for music, registers the media button receiver and RemoteControlClient,
     * then pushes the current metadata. Caching mPackageName here is what later lets onDestroy
     * unregister the receiver.
     */
    public void requestAudioFocus() {
        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (mPackageName == null) {
            mPackageName = getPackageName();
        }

        mAudioManager.registerMediaButtonEventReceiver(new ComponentName(mPackageName,
                MediaButtonIntentReceiver.class.getName()));
        setRemoteControlClient();
        updateRemoteControlClientInfo();
    }

    private void setRemoteControlClient() {
        if (mHasRemoteControlClientClass) {
            if (mRemoteControlClient == null) {
                // Created once; the PendingIntent broadcasts ACTION_MEDIA_BUTTON to
                // MediaButtonIntentReceiver, and the client is re-registered on each focus
                // request.
                final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(new ComponentName(mPackageName,
                        MediaButtonIntentReceiver.class.getName()));
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                        getApplicationContext(), 0, mediaButtonIntent, 0);
                mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
            }
            // Registration starts in the playing state with previous, next, stop, pause and play
            // keys enabled.
            mAudioManager.registerRemoteControlClient(mRemoteControlClient);
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                    | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_PLAY);
        }
    }

    private void updateRemoteControlClientInfo() {
        if (mHasRemoteControlClientClass) {
            if (mRemoteControlClient == null) {
                L.w(TAG, "mRemoteControlClient is null.");
            } else if (mCurrentAudioInfo == null) {
                L.w(TAG, "mCurrentAudioInfo is null.");
            } else {
                // Starts from a copy of the default mini album art and replaces it with a copy of
                // the track's art if that is present and not recycled, so the client never holds
                // the shared bitmap.
                Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(
                        R.drawable.ic_music_minialbum_default)).getBitmap().copy(Bitmap.Config.RGB_565, false);
                if ((mCurrentAudioInfo.bitmap != null) && (!mCurrentAudioInfo.bitmap.isRecycled())) {
                    bmp = mCurrentAudioInfo.bitmap.copy(Bitmap.Config.RGB_565, false);
                }
                mRemoteControlClient.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, mCurrentAudioInfo.artistName)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mCurrentAudioInfo.albumName)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mCurrentAudioInfo.title)
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration())
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmp).apply();
            }
        }
    }

    private void updateRemoteControlClientPlayintState(int playingState) {
        if (mHasRemoteControlClientClass && mRemoteControlClient != null) {
            mRemoteControlClient.setPlaybackState(playingState);
        }
    }

    /**
     * Synchronized, so concurrent updates build and post one notification at a time. The skip
     * depends on the playback's current state, while the notification shows the playingState
     * argument, which may be the state a command is about to reach; posting it keeps the service
     * in the foreground.
     */
    public synchronized void updateNotification(int playingState) {
        if (mCurrentAudioInfo == null) {
            L.w(TAG, "mCurrentAudioInfo is null!");
        } else if (getPlayingState() == 0) {
            L.v(TAG, "mPlayingState is 0, do not need to show notification.");
        } else {
            mStatusBarNotification = mPlayerNotificationMgr.getNotification(mCurrentAudioInfo.title,
                    mCurrentAudioInfo.artistName, mCurrentAudioInfo.albumName, mCurrentAudioInfo.bitmap, playingState);
            startForeground(MUSICPLAYERSERVICE_STATUS, mStatusBarNotification);
        }
    }

    /**
     * stopForeground(true) also removes the notification; false keeps it visible.
     */
    public void disableNotification(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * Pushes new album art to the widget, remote control client and notification; a
     * MiracastPlayback also gets 1022. It expects mCurrentAudioInfo to be set.
     */
    private void updateAlbumArt() {
        updateHomeWidget(getPlayingState(), mCurrentProgress, mCurrentAudioInfo.bitmap);
        updateRemoteControlClientInfo();
        updateNotification(getPlayingState());
        if (mCurrentPlayback instanceof MiracastPlayback) {
            mServiceHandler.sendEmptyMessage(1022);
        }
    }

    /**
     * Starts the 1019 cycle, which refreshes widget progress every 1000 ms until
     * stopUpdateWidgetProgress removes it.
     */
    public void startUpdateWidgetProgress() {
        mServiceHandler.sendEmptyMessage(1019);
    }

    public void stopUpdateWidgetProgress() {
        mServiceHandler.removeMessages(1019);
    }

    /**
     * Full reset after a sign-in change or critical update: stops playback, clears queue state,
     * releases the current track's art reference and, on a remote route, goes back to the default
     * route.
     */
    private void signInStatusChangeHandler() {
        SortTypeCache.clearCachedCloudData();
        stop(false);
        clearData();
        notifyChange("com.galdador.android.clearfi.playstatechanged");
        updateRemoteControlClientPlayintState(RemoteControlClient.PLAYSTATE_STOPPED);
        disableNotification(true);

        if (mCurrentAudioInfo != null) {
            synchronized (mBitmapLocker) {
                mArtManager.decreaseReferenceCount(mCurrentAudioInfo.source, mCurrentAudioInfo.thumbUrl);
            }
            mCurrentAudioInfo = null;
        }

        // Device types -2 and -1 are the local playbacks in onRouteSelected, so only other routes
        // are reset.
        if (getDeviceType() != -2 && getDeviceType() != -1) {
            mPlayToRouteManager.selectDefaultRoute();
        }
    }

    /**
     * Handles a PSN change unless nothing is loaded or the queue is home-shared (source 4). The id
     * is reloaded after the reset because clearData sets it to -1.
     */
    private void PSNChangeHandler() {
        if (mCurrentAudioInfo == null) {
            L.w(TAG, "mCurrentAudioInfo is null, don't need to do further handling.");
        } else if (mSource == 4) {
            L.w(TAG, "it's HOME_SHARED mode now, don't need to do further handling.");
        } else {
            notifyChange("com.galdador.c5music.action.ACTION_PSN_CHANGED");
            signInStatusChangeHandler();
            mCloudPCId = GlobalPreferencesManager.getLong(this,
                    "cloud_pc_device_id", -1);
        }
    }

    /**
     * Looks up the current track's art: a cached bitmap triggers 1024 to refresh displays,
     * otherwise the key is marked as downloading so repeated calls do not ask again until the 3003
     * case removes it.
     */
    public void downloadPlayerArt() {
        if (mCurrentAudioInfo == null) {
            L.w(TAG, "mCurrentAudioInfo is null!");
        } else if (TextUtils.isEmpty(mCurrentAudioInfo.thumbUrl)) {
            L.w(TAG, "thumbUrl is empty.");
        } else {
            String key = mCurrentAudioInfo.thumbUrl;
            if (2 == mCurrentAudioInfo.source) {
                key = Sys.parseCloudKeyFromUrl(mCurrentAudioInfo.thumbUrl);
            }

            if (mDownloadingArt.contains(key)) {
                L.i(TAG, "the art is being dowloaded.");
            } else {
                mCurrentAudioInfo.bitmap = mArtManager.retrieveAlbumArt(mCurrentAudioInfo.source,
                        mCurrentAudioInfo.objectId, mCurrentAudioInfo.thumbUrl,
                        mCurrentAudioInfo.thumbHash, false);
                if (mCurrentAudioInfo.bitmap == null) {
                    mDownloadingArt.add(key);
                } else {
                    mServiceHandler.sendEmptyMessage(1024);
                }
            }
        }
    }

    public boolean isPlaying() {
        return mCurrentPlayback.isPlaying();
    }

    public int getBufferPercentage() {
        return mCurrentPlayback.getBufferPercentage();
    }

    /**
     * Broadcasts current album, artist and title under the com.android.music.metachanged action;
     * called when an A2DP device is connecting or connected.
     */
    public void sendMetaDataOverBT() {
        final Intent intent = new Intent("com.android.music.metachanged");
        intent.putExtra("album", mCurrentAudioInfo.albumName);
        intent.putExtra("artist", mCurrentAudioInfo.artistName);
        intent.putExtra("track", mCurrentAudioInfo.title);
        sendBroadcast(intent);
    }

    /**
     * Receives a new queue from a client. Adapter 0 (playlist ids) uses the in-memory list as
     * provider type 2, any other adapter the selected id list as type 1; with ids present it also
     * rewrites the now-playing table, whose completion switches to type 3.
     */
    public void setRequiredData(int adapter, int source, long[] idArray, long playlistDbId, boolean hideOnlineContent, int totalTrack) {
        if (adapter == 0) {
            mProviderType = 2;
        } else {
            mProviderType = 1;
        }
        mAdapter = adapter;
        mSource = source;
        mPlaylistDbId = playlistDbId;
        MusicUtils.sHideCloudContent = hideOnlineContent;
        mTotalTrack = totalTrack;
        if (idArray != null) {
            L.i(TAG, "idArray: " + idArray.length + ", type: " + mProviderType);
            initMusicSelectedList(idArray);
            startWriteDBThread(idArray);
        }
    }

    public String getSelectedRouteId() {
        return mSelectedRouteId;
    }

    /**
     * Applies the route change on the handler; a pending request is dropped so only the newest id
     * is applied, and empty or unchanged ids are ignored.
     */
    public void setSelectedRouteId(String id) {
        if (TextUtils.isEmpty(id)) {
            L.w(TAG, "id is empty");
        } else if (id.equals(mSelectedRouteId)) {
            L.v(TAG, "id is the same");
        } else {
            mServiceHandler.removeMessages(MSG_SET_ROUTE);
            mServiceHandler.sendMessage(mServiceHandler.obtainMessage(MSG_SET_ROUTE, id));
        }
    }

    /**
     * Replaces any running writer: the old thread is interrupted and any queued MSG_WRITE_DB_DONE
     * removed, so a finished old write cannot trigger an open for the new queue.
     */
    private void startWriteDBThread(long[] idArray) {
        if (mWriteDBThread != null && mWriteDBThread.isAlive()) {
            mWriteDBThread.interrupt();
            mServiceHandler.removeMessages(MSG_WRITE_DB_DONE);
        }
        mWriteDBThread = new WriteNowPlayingDBThread(idArray);
        mWriteDBThread.start();
    }

    private void startWriteDBThread(Intent intent) {
        if (mWriteDBThread != null && mWriteDBThread.isAlive()) {
            mWriteDBThread.interrupt();
            mServiceHandler.removeMessages(MSG_WRITE_DB_DONE);
        }
        mWriteDBThread = new WriteNowPlayingDBThread(intent);
        mWriteDBThread.start();
    }

    /**
     * Creates the widget controller on first use; the update runs under mBitmapLocker with the
     * current track info.
     */
    private void updateHomeWidget(int playingState, long progress, Bitmap bitmap) {
        if (mHomeWidgetController == null) {
            mHomeWidgetController = new HomeWidgetController(this);
        }
        synchronized (mBitmapLocker) {
            mHomeWidgetController.updateHomeWidget(mCurrentAudioInfo, playingState, progress, bitmap);
        }
    }

    /**
     * Rebuilds the now-playing table off the main thread. run() clears the table, collects rows
     * into mAudioList from the source chosen by mSource and mAdapter, bulk-inserts them and
     * reports MSG_WRITE_DB_DONE. It reads those service fields when it runs, not when it is
     * created.
     */
    private class WriteNowPlayingDBThread extends Thread {
        /**
         * Own cancellation flag: interrupt() sets it and isInterrupted() reports it, so checks do
         * not depend on the thread's interrupt status, which an InterruptedException clears.
         */
        protected boolean mInterrupted = false;
        protected ArrayList<FragItemObj.PlayerAudioInfo> mAudioList = null;
        private long[] mIdArray;
        private long mDlnaTableId;

        /**
         * Home-shared request: keeps only the DMS table id from the intent, -1 if absent, and
         * leaves mIdArray null.
         */
        public WriteNowPlayingDBThread(Intent intent) {
            mAudioList = new ArrayList<FragItemObj.PlayerAudioInfo>();
            mDlnaTableId = intent.getLongExtra("com.galdador.c5music.extra.EXTRA_MEDIA_DB_TBL_IDS", -1);
        }

        /**
         * Copies the ids, so later changes to the caller's array do not affect the write.
         */
        public WriteNowPlayingDBThread(long[] idArray) {
            mIdArray = Arrays.copyOf(idArray, idArray.length);
            mAudioList = new ArrayList<FragItemObj.PlayerAudioInfo>();
        }

        @Override
        public void interrupt() {
            mInterrupted = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return mInterrupted;
        }

        /**
         * Turns cloud rows into audio items, skipping those the data manager rejects. The cursor
         * is closed in finally on every path, including early returns on interruption or a missing
         * device id.
         */
        private void parseCloudContent(Cursor cursor) {
            try {
                if (cursor.moveToFirst()) {
                    // Reloads the device id when none is loaded; the Long.MAX_VALUE default means
                    // a missing preference is not read as -1, so only a stored -1 aborts.
                    if (mCloudPCId == -1) {
                        mCloudPCId = GlobalPreferencesManager.getLong(MusicPlayerService.this,
                                "cloud_pc_device_id",
                                Long.MAX_VALUE);

                        if (mCloudPCId == -1) {
                            L.w(TAG, "cloudPCId is invalid!");
                            return;
                        }
                    }

                    // Zero-padded 16-digit hex of the id, e.g. 255 becomes 00000000000000ff,
                    // passed to parseAudioInfo with each row.
                    final String cloudPCIdHex = String.format("%016x", mCloudPCId);

                    do {
                        if (isInterrupted()) {
                            return;
                        }

                        final FragItemObj.PlayerAudioInfo item = new FragItemObj.PlayerAudioInfo();
                        if (!mDataManager.parseAudioInfo(item, cursor, cloudPCIdHex, true)) {
                            L.w(TAG,
                                    "Skip the invalid item whose title or objectId is null, it should be a MediaStore error.");
                        } else {
                            mAudioList.add(item);
                        }
                    } while (cursor.moveToNext());
                } else {
                    L.w(TAG, "cursor cannot move to first.");
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * Local rows: like parseCloudContent, but whenever mLocalAlbumArts exists each item's
         * thumbnail URL is looked up in it by album id and its hash regenerated.
         */
        private void parseLocalContent(Cursor cursor) {
            L.w(TAG, "count: " + cursor.getCount());
            try {
                if (cursor.moveToFirst()) {
                    do {
                        if (isInterrupted()) {
                            return;
                        }

                        final FragItemObj.PlayerAudioInfo item = new FragItemObj.PlayerAudioInfo();
                        if (!mDataManager.parseLocalAudioInfo(item, cursor)) {
                            L.w(TAG,
                                    "Skip the invalid item whose title or objectId is null, it should be a MediaStore error.");
                        } else {
                            if (mLocalAlbumArts != null) {
                                item.thumbUrl = mLocalAlbumArts.get(item.albumId);
                                item.genThumbHash();
                            }
                            mAudioList.add(item);
                        }
                    } while (cursor.moveToNext());
                } else {
                    L.w(TAG, "cursor cannot move to first.");
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * The table is emptied before the new list is built, so it stays empty in between. When
         * nothing is collected no done message is sent, leaving the provider type unchanged.
         */
        @Override
        public void run() {
            if (isInterrupted()) {
                return;
            }

            getApplicationContext().getContentResolver().delete(NowPlayingProvider.NowPlayingTable.CONTENT_URI, null, null);
            prepareAudioList();

            if (isInterrupted()) {
                return;
            }

            final int size = mAudioList.size();
            L.i(TAG, "mAudioList size: " + size);
            if (size > 0) {
                writeDB();
                mAudioList.clear();
                mIdArray = null;
                // A write interrupted after the inserts sends no done message, so only its
                // replacement can report.
                if (!isInterrupted()) {
                    mServiceHandler.sendEmptyMessage(MSG_WRITE_DB_DONE);
                }
            }
        }

        /**
         * Chooses the loader: source 4 loads the DMS table, with its id cast to int; adapter 0
         * concatenates the contents of each playlist id in order; adapter 5 takes the given
         * entries of mPlaylistDbId; anything else queries the provider for the ids and parses the
         * rows as cloud content.
         */
        private void prepareAudioList() {
            mAudioList.clear();
            if (mSource == 4) {
                if (!isInterrupted()) {
                    mDataManager.prepareDlnaData(mDmsUuid, (int) mDlnaTableId, mAudioList);
                }
            } else if (mAdapter == 0) {
                if (!isInterrupted()) {
                    mAudioList.clear();
                    for (long playlistId : mIdArray) {
                        ArrayList<FragItemObj.PlayerAudioInfo> tempList = mDataManager
                                .getPlaylistContents(playlistId);
                        mAudioList.addAll(tempList);
                        tempList.clear();
                    }
                }
            } else if (mAdapter == 5) {
                if (!isInterrupted()) {
                    ArrayList<FragItemObj.PlayerAudioInfo> tempList = mDataManager.getSelectedPlaylistContents(
                            mPlaylistDbId, mIdArray);
                    if (tempList != null) {
                        mAudioList.clear();
                        mAudioList.addAll(tempList);
                        tempList.clear();
                    } else {
                        L.w(TAG, "tempList is null.");
                    }
                }
            } else {
                // Ids become strings for the data manager's fetch request; an interrupt during the
                // conversion ends the load.
                ArrayList<String> idList = new ArrayList<String>();
                for (long id : mIdArray) {
                    if (!isInterrupted()) {
                        idList.add(String.valueOf(id));
                    } else {
                        return;
                    }
                }
                ProgressLoadingHelper.FetchRequest request = mDataManager.getNowPlayingDataFetchRequest(mSource,
                        mAdapter, idList);
                if (!isInterrupted()) {
                    Cursor cursor = getApplicationContext().getContentResolver().query(
                            request.uri, request.projection, request.selection,
                            request.selectArgs, request.orderBy);
                    if (!isInterrupted()) {
                        if (cursor == null) {
                            L.w(TAG, "cursor is null.");
                        } else {
                            parseCloudContent(cursor);
                        }
                    }
                }
            }
        }

        /**
         * Maps each audio item to a now-playing row and inserts in batches of 300, e.g. 650 items
         * go in as 300, 300 and a final 50. Null items are skipped, and an interrupt stops further
         * inserts, leaving earlier batches in the table.
         */
        private void writeDB() {
            final int size = mAudioList.size();
            ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();

            ContentValues value;
            FragItemObj.PlayerAudioInfo audio;

            for (int i = 0; i < size; i++) {
                if (isInterrupted()) {
                    return;
                }

                audio = mAudioList.get(i);
                if (audio != null) {
                    value = new ContentValues();
                    value.put("album_art_url", audio.thumbUrl);
                    value.put("album_id_ref", audio.albumId);
                    value.put("album_name", audio.albumName);
                    value.put("artist", audio.artistName);
                    value.put("collection_id_ref", audio.collectionId);
                    value.put("direction", audio.direction);
                    // Integer division, so 215400 ms becomes 215.
                    value.put("duration_sec", audio.duration / 1000);// transform to seconds
                    value.put("file_format", audio.mimeType);
                    value.put("file_size", audio.size);
                    value.put("genre", audio.genreName);
                    value.put("local_copy_path", audio.localCopyPath);
                    value.put("media_source", audio.source);
                    value.put("object_id", audio.objectId);
                    value.put("status", audio.status);
                    value.put("title", audio.title);
                    value.put("track_number", audio.trackNumber);
                    value.put("url", audio.url);
                    value.put("_device_id", audio.deviceId);
                    value.put("id_in_playlist", audio.idInPlaylistDB);

                    valuesList.add(value);

                    int valuesListSize = valuesList.size();
                    if (valuesListSize >= 300) {
                        getApplicationContext().getContentResolver().bulkInsert(
                                NowPlayingProvider.NowPlayingTable.CONTENT_URI,
                                valuesList.toArray(new ContentValues[valuesListSize]));
                        valuesList.clear();
                    }
                }
            }

            if (!isInterrupted()) {
                int valuesListSize = valuesList.size();
                if (valuesListSize > 0) {
                    getApplicationContext().getContentResolver().bulkInsert(
                            NowPlayingProvider.NowPlayingTable.CONTENT_URI,
                            valuesList.toArray(new ContentValues[valuesListSize]));
                    valuesList.clear();
                }
            }
        }
    }

    /**
     * Binder entry point for IMusicPlayerService; each call is forwarded unchanged to the service.
     * Because it holds the service weakly, a stub kept by a remote client does not keep the
     * service object reachable.
     */
    static class ServiceStub extends IMusicPlayerService.Stub {
        WeakReference<MusicPlayerService> mService;

        ServiceStub(MusicPlayerService service) {
            mService = new WeakReference<MusicPlayerService>(service);
        }

        @Override
        public void open(int track, boolean resetProgress) throws RemoteException {
            mService.get().open(track, resetProgress);
        }

        @Override
        public void play() throws RemoteException {
            mService.get().play();
        }

        @Override
        public void pause() throws RemoteException {
            mService.get().pause();
        }

        /**
         * A remote stop always removes the notification, as it calls stop(false).
         */
        @Override
        public void stop() throws RemoteException {
            mService.get().stop(false);
        }

        @Override
        public void seekTo(int pos) throws RemoteException {
            mService.get().seekTo(pos);
        }

        @Override
        public long position() throws RemoteException {
            return mService.get().position();
        }

        @Override
        public long duration() throws RemoteException {
            return mService.get().duration();
        }

        @Override
        public void next(boolean manually) throws RemoteException {
            mService.get().next(manually);
        }

        @Override
        public void prev() throws RemoteException {
            mService.get().prev();
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return mService.get().isPlaying();
        }

        @Override
        public void setShuffleMode(int shufflemode) throws RemoteException {
            mService.get().setShuffleMode(shufflemode);
        }

        @Override
        public int getShuffleMode() throws RemoteException {
            return mService.get().getShuffleMode();
        }

        @Override
        public void setRepeatMode(int repeatmode) throws RemoteException {
            mService.get().setRepeatMode(repeatmode);
        }

        @Override
        public int getRepeatMode() throws RemoteException {
            return mService.get().getRepeatMode();
        }

        @Override
        public int getCurTrackPosition() throws RemoteException {
            return mService.get().getCurTrackPosition();
        }

        @Override
        public int getBufferPercentage() throws RemoteException {
            return mService.get().getBufferPercentage();
        }

        @Override
        public int getTotalTrackNumber() throws RemoteException {
            return mService.get().getTotalTrackNumber();
        }

        @Override
        public void setVolume(int volume) throws RemoteException {
            mService.get().setVolume(volume);
        }

        @Override
        public int getVolume() throws RemoteException {
            return mService.get().getVolume();
        }

        @Override
        public void setRequiredData(int adapter, int source, long[] idArray, long playlistDbId, boolean hideOnlineContent, int totalTrack)
                throws RemoteException {
            mService.get().setRequiredData(adapter, source, idArray, playlistDbId, hideOnlineContent, totalTrack);
        }

        @Override
        public String getSelectedRouteId() throws RemoteException {
            return mService.get().getSelectedRouteId();
        }

        @Override
        public void setSelectedRouteId(String id) throws RemoteException {
            mService.get().setSelectedRouteId(id);
        }

        @Override
        public int getPlayingState() throws RemoteException {
            return mService.get().getPlayingState();
        }

        @Override
        public int getDeviceType() throws RemoteException {
            return mService.get().getDeviceType();
        }

        @Override
        public void changeMediaCallbackMode(int mode) throws RemoteException {
            mService.get().changeMediaCallbackMode(mode);
        }

        @Override
        public void updateRouteInfo() throws RemoteException {
            mService.get().updateRouteInfo();
        }

        @Override
        public void registerCallback(final IMusicPlayerServiceCallback serviceCallback)
                throws RemoteException {
            mService.get().registerCallback(serviceCallback);
        }

        @Override
        public void unRegisterCallback(final IMusicPlayerServiceCallback serviceCallback)
                throws RemoteException {
            mService.get().unregisterCallback(serviceCallback);
        }

        @Override
        public String getCurrentAudioInfoArtistName() throws RemoteException {
            return mService.get().getCurrentAudioInfoArtistName();
        }

        /**
         * The interface's song title maps to getCurrentAudioInfoTitle.
         */
        @Override
        public String getCurrentAudioInfoSongTitle() throws RemoteException {
            return mService.get().getCurrentAudioInfoTitle();
        }

        @Override
        public String getCurrentAudioInfoThumbUrl() throws RemoteException {
            return mService.get().getCurrentAudioInfoThumbUrl();
        }

        @Override
        public int getCurrentAudioInfoSource() throws RemoteException {
            return mService.get().getCurrentAudioInfoSource();
        }

        @Override
        public String getCurrentAudioInfoThumbHash() throws RemoteException {
            return mService.get().getCurrentAudioInfoThumbHash();
        }

        @Override
        public boolean isOpened() throws RemoteException {
            return mService.get().isOpened();
        }
    }

    /**
     * Runs on the looper of the thread that creates it in onCreate. Each message goes first to the
     * current playback's handleMyMessage, then to the service's own cases below; codes without a
     * case reach only the playback.
     */
    private class AppHandler extends Handler {
        public AppHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            if (mDestroyed) {
                L.e(TAG, "Service is destroyed.");
                return;
            }

            mCurrentPlayback.handleMyMessage(msg);

            switch (msg.what) {
                // PSN created: only a changed device id triggers a reset.
                case 6300:
                    L.i(TAG, "Config.MSG_PSN_CREATED");
                    final long cloudPCId = GlobalPreferencesManager.getLong(
                            MusicPlayerService.this,
                            "cloud_pc_device_id", -1);
                    L.i(TAG, "cloudPCId: " + cloudPCId);
                    if (mCloudPCId == cloudPCId) {
                        L.w(TAG, "cloudPCId is not changed.");
                    } else {
                        mCloudPCId = cloudPCId;
                        PSNChangeHandler();
                    }
                    break;
                // PSN deleted: Long.MAX_VALUE marks the id as gone before the reset.
                case 6301:
                    L.i(TAG, "Config.MSG_PSN_DELETED");
                    mCloudPCId = Long.MAX_VALUE;
                    PSNChangeHandler();
                    break;
                // A batch of audio items for the in-memory queue. Batches are appended until the
                // list size equals mTotalTrack, then the current track opens; e.g. with 120
                // tracks, batches of 50, 50 and 20 open on the third. Once the list is complete,
                // later batches are ignored.
                case 1002:
                    if (mProviderType == 2) {
                        if (!mDataManager.isAudioListEmpty()
                                && mDataManager.getAudioList().size() == mTotalTrack) {
                            L.v(TAG, "data is ready. ignore MSG_FETCH_PLAYERAUDIO_COMPLETE");
                            return;
                        }

                        @SuppressWarnings("unchecked")
                        ArrayList<FragItemObj.PlayerAudioInfo> list = (ArrayList<FragItemObj.PlayerAudioInfo>) msg.obj;
                        mDataManager.addAudioList(list);

                        final int size = mDataManager.getAudioList().size();
                        if (size == mTotalTrack) {
                            L.v(TAG, "all data is ready. start playback...");
                            open(mCurrentTrackIndex, true);
                        }
                    } else if (mProviderType == 3) {
                        // In database mode the batch itself is not used; the current track simply
                        // opens.
                        L.v(TAG, "providerType is changed to " + mProviderType);
                        open(mCurrentTrackIndex, true);
                    } else {
                        L.w(TAG, "invalid provider type: " + mProviderType);
                    }
                    break;
                // Track ended. A queued command on a LocalDevicePlayback takes precedence and an
                // empty queue ends here; otherwise msg.obj tells whether an error ended the track:
                // repeat mode 1 replays it unless it failed, other modes advance with next(false).
                case MSG_TRACK_ENDED:
                    L.i(TAG, "MSG_TRACK_ENDED");
                    // handle queued commands
                    if (mCurrentPlayback != null
                            && mCurrentPlayback instanceof LocalDevicePlayback
                            && ((LocalDevicePlayback) mCurrentPlayback)
                                    .executeQueuedCommand()) {
                        return;
                    } else if (mTotalTrack == 0) {
                        L.i(TAG, "mTotalTrack is alreay 0.");
                        return;
                    }

                    boolean errorOccurred = (Boolean) msg.obj;
                    if (mRepeatMode == 1) {
                        if (!errorOccurred) {
                            seekTo(0);
                            play();
                        } else {
                            notifyChange("com.galdador.android.clearfi.playstatechanged");
                        }
                    } else {
                        L.i(TAG, "track ended, call next()");
                        next(false);
                    }
                    break;
                // Now-playing table written: the queue switches to database mode and the in-memory
                // lists are freed. Only a home-shared queue (source 4) opens its track here, after
                // re-reading the row count, and only with a valid index.
                case MSG_WRITE_DB_DONE:
                    L.v(TAG, "MSG_WRITE_DB_DONE");
                    mProviderType = 3;
                    MusicUtils.freeMusicSelectedList(mMusicSelectedList);
                    mDataManager.clearAudioList();
                    if (mSource == 4) {
                        if (mCurrentTrackIndex == -1) {
                            L.w(TAG, "index is invalid");
                        } else {
                            mTotalTrack = mNowPlayingDBManager.getTotalCountInDB();
                            open(mCurrentTrackIndex, true);
                        }
                    }
                    break;
                // Runs the latest route request from setSelectedRouteId on this thread.
                case MSG_SET_ROUTE:
                    mPlayToRouteManager.setRouteById((String) msg.obj);
                    break;
                // Wake-up succeeded: dismisses the dialog without the timeout flag, sets state 2
                // so checkStreamingAbility lets streaming through, and resumes the stored action.
                case 6001:
                    L.i(TAG, "Config.MSG_IOAC_WAKE_UP_SUCCESS");
                    notifyChange("com.galdador.c5music.action.DISMISS_WAKE_UP_DIALOG", false);
                    mCloudPCState = 2;
                    switch (mWakeUpAction) {
                        case WAKE_UP_ACTION_OPEN:
                            open(mCurrentTrackIndex, false);
                            break;
                        case WAKE_UP_ACTION_PLAY:
                            play();
                            break;
                        default:
                            break;
                    }
                    break;
                // Wake-up timed out: only the dialog is dismissed, with the timeout flag set.
                case 6002:
                    L.i(TAG, "Config.MSG_IOAC_WAKE_UP_TIMEOUT");
                    notifyChange("com.galdador.c5music.action.DISMISS_WAKE_UP_DIALOG", true);
                    break;
                // Art already cached when downloadPlayerArt ran: refresh every display.
                case 1024:
                    updateAlbumArt();
                    break;
                // A downloaded album art item: its key leaves mDownloadingArt and its bitmap goes
                // into the art manager. If the key matches the current track's, computed the same
                // way, the current bitmap is taken from the manager and shown.
                case 3003:
                    FragItemObj.BaseListItem item = (FragItemObj.BaseListItem) msg.obj;
                    String key = item.thumbUrl;
                    if (2 == item.source) {
                        key = Sys.parseCloudKeyFromUrl(item.thumbUrl);
                    }
                    mDownloadingArt.remove(key);
                    mArtManager.pushBitmap(item.source, item.thumbUrl, item.bitmap);
                    if (mCurrentAudioInfo == null) {
                        break;
                    }

                    String currentKey = mCurrentAudioInfo.thumbUrl;
                    if (2 == mCurrentAudioInfo.source) {
                        currentKey = Sys.parseCloudKeyFromUrl(currentKey);
                    }

                    if (currentKey != null && key != null && currentKey.equals(key)) {
                        mCurrentAudioInfo.bitmap = mArtManager.getBitmap(
                                mCurrentAudioInfo.source, mCurrentAudioInfo.thumbUrl);
                        updateAlbumArt();
                    }
                    break;
                // Widget progress tick: refreshes the cached position and reposts itself after
                // 1000 ms.
                case 1019:
                    position();
                    updateHomeWidget(getPlayingState(), mCurrentProgress,
                            mCurrentAudioInfo.bitmap);
                    sendEmptyMessageDelayed(1019, 1000);
                    break;
                // Replaces the local album art map with the new entries, then clears the sender's
                // map.
                case 1023:
                    @SuppressWarnings("unchecked")
                    HashMap<String, String> tempList = (HashMap<String, String>) msg.obj;
                    if (mLocalAlbumArts == null) {
                        mLocalAlbumArts = new HashMap<String, String>();
                    } else {
                        mLocalAlbumArts.clear();
                    }
                    mLocalAlbumArts.putAll(tempList);
                    tempList.clear();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * DLNA service binding: on connect it registers mDlnaCallback and posts 4006, which only the
     * playback handles; a failed registration skips 4006.
     */
    private ServiceConnection mDlnaServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder obj) {
            mDlnaService = IDlnaService.Stub.asInterface(obj);
            try {
                mDlnaService.registerCallback(mDlnaCallback);
            } catch (RemoteException e) {
                L.e(TAG, "callback register fail" + e.toString());
                return;
            }

            mServiceHandler.sendEmptyMessage(4006);
        }

        // On disconnect it tries to unregister the callback, logging any RemoteException, then
        // drops the reference.
        public void onServiceDisconnected(ComponentName name) {
            try {
                if (mDlnaCallback != null) {
                    mDlnaService.unregisterCallback(mDlnaCallback);
                }
            } catch (RemoteException e) {
                L.e(TAG, e.toString());
            }
            mDlnaService = null;
        }
    };

    /**
     * Device, account and command broadcasts; anything commandHandler consumes stops there.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            L.i(TAG, "mIntentReceiver.onReceive() action= " + action);

            if (commandHandler(intent)) {
                return;
            }

            if ("com.galdador.android.clearfi.action.ACTIVATE_NOWPLAYING".equals(action)) {
                notifyChange("com.galdador.android.clearfi.metachanged");
            } else if ("com.galdador.android.clearfi.musicservicecommand.removestatus".equals(action)) {
                disableNotification(true);
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Headset plug state 0 pauses unless audio is going to Bluetooth A2DP.
                int state = intent.getExtras().getInt("state");
                if (state == 0) {
                    if (!mAudioManager.isBluetoothA2dpOn() && mCurrentPlayback.isPlaying()) {
                        pause();
                    }
                }
            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Sends metadata when an A2DP device is connecting or connected; a missing state
                // reads as Integer.MIN_VALUE and matches neither.
                int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, Integer.MIN_VALUE);
                L.i(TAG, "BluetoothHeadset state: " + state);
                // Don't update MetaData if disconnecting.
                if ((state == BluetoothProfile.STATE_CONNECTING || state == BluetoothProfile.STATE_CONNECTED) && mCurrentAudioInfo != null) {
                    sendMetaDataOverBT();
                }
            } else if (BT_HEADSET_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BT_HEADSET_EXTRA_STATE,
                        Integer.MIN_VALUE);
                if (mCurrentPlayback.isPlaying() && state == BT_STATE_DISCONNECTED
                        && !mAudioManager.isWiredHeadsetOn()) {
                    // Pause playback if audio disconnected
                    pause();
                }
            } else if ("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED"
                    .equals(action)) {
                // A missing extra counts as state 2; reaching 2 cancels a running wake-up timer.
                mCloudPCState = intent.getIntExtra(
                        "com.galdador.ccd.extra.EXTRA_CLOUDPC_CONNECTION_STATE",
                        2);
                L.i(TAG, "cloud PC state: " + mCloudPCState);
                if (mCloudPCState == 2) {
                    if (mIoac.isTimerStarted())
                        mIoac.cancelTimer();
                }
            } else if ("com.galdador.c5music.action.ACTION_CHANGE_CURRENT_TRACK_INDEX".equals(action)) {
                // Read as a long extra and narrowed to int; defaults to 0.
                mCurrentTrackIndex = (int) intent.getLongExtra("com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", 0);
            } else if ("com.galdador.ccd.action.ACTION_PASSWORD_IS_CHANGED".equals(action)) {
                // Pauses playing tracks except home-shared ones (source 4).
                if (mCurrentAudioInfo != null && mCurrentAudioInfo.source != 4 && mCurrentPlayback.isPlaying()) {
                    pause();
                }
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                L.i(TAG, "isBluetoothA2dpOn: " + mAudioManager.isBluetoothA2dpOn() + ", isWiredHeadsetOn: " + mAudioManager.isWiredHeadsetOn());
                if (mCurrentPlayback.isPlaying()) {
                    pause();
                }
            } else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
                // Acts only on a real change in sign-in state, storing the new state first, and
                // resets only when a track is loaded and the queue is not home-shared.
                final boolean hasAccount = Sys.isSignedInAcerCloud(MusicPlayerService.this);
                if (hasAccount != mHasAccount) {
                    L.i(TAG, "AcerCloud sign-in status is changed. mHasAccount: " + mHasAccount
                            + ", hasAccount: " + hasAccount);
                    mHasAccount = hasAccount;

                    if (mCurrentAudioInfo == null) {
                        L.w(TAG, "nothing in service.");
                        return;
                    }

                    if (mSource == 4) {
                        L.w(TAG, "it's HOME_SHARED mode");
                        return;
                    }

                    signInStatusChangeHandler();
                } else {
                    L.i(TAG, "AcerCloud sign-in status is not changed. mHasAccount: "
                            + mHasAccount + ", hasAccount: " + hasAccount);
                }
            } else if ("com.galdador.ccd.MUSIC_CRITICAL_UPDATE".equals(action)) {
                L.i(TAG, "Critical update happens for Music, will stop playback and clear playing data.");
                signInStatusChangeHandler();
            } else if ("com.galdador.cloudmediacore.ACTION_PAUSE_PLAYBACK".equals(action)) {
                // Only affects a Miracast playback (device type 1): sender type 0 reshows the
                // secondary view through 1022 if it was hidden, any other known sender removes it,
                // and -1 (missing) is ignored.
                final int senderAppType = intent.getIntExtra("com.galdador.cloudmediacore.EXTRA_APP_TYPE", -1);
                if (senderAppType != -1 && getDeviceType() == 1) {
                    if (senderAppType != 0) {
                        ((MiracastPlayback) mCurrentPlayback).removeSecondaryView();
                        mShowSecondaryView = false;
                    } else {
                        if (!mShowSecondaryView) {
                            mServiceHandler.sendEmptyMessage(1022);
                        }
                        mShowSecondaryView = true;
                    }
                }
            }
        }
    };

    /**
     * Keep-awake cycle: reloads the device id, makes the blocking keep-awake call on its own
     * thread when the id is set, and always reschedules itself through manipulateTimer until
     * STOP_TIMER removes it.
     */
    private Runnable mExtendCloudPCAwake = new Runnable() {
        public void run() {
            mCloudPCId = GlobalPreferencesManager.getLong(MusicPlayerService.this,
                    "cloud_pc_device_id", -1);
            if (mCloudPCId != -1) {
                Thread t = new Thread() {
                    public void run() {
                        long response = -1;
                        try {
                            response = mCcdClient.keepMediaServerAwake(mCloudPCId);
                        } catch (AcerCloudException e) {
                            L.e(TAG, "keepMediaServerAwake error:" + e.getMessage());
                        }
                        L.i(TAG, "keepCloudPCAwake response: " + response);
                    }
                };
                t.start();
            } else {
                L.i(TAG, "cloud device id: " + mCloudPCId);
            }
            manipulateTimer(START_TIMER);
        }
    };

    private IDlnaServiceCallback mDlnaCallback = new IDlnaServiceCallback.Stub() {

        @Override
        public void dmsActionPerformed(int astActionType, int anDMSTableID, int anBrowseType,
                String astUUID, int anStatus) {
        }


        @Override
        public void dmrActionPerformed(int astActionType, String astUUID, int anStatus) {
            // Drops renderer events whose UUID differs from the selected DMR; a null on either
            // side lets the event through. Accepted events go to the handler as 4014 with action
            // type and status.
            if (astUUID != null && mDmrUuid != null && !astUUID.equals(mDmrUuid)) {
                L.v(TAG, "DMRActionPerformed() incorrect DMRUuid, ignore this callback, uuid: "
                        + astUUID + ", mDmrUuid: " + mDmrUuid + ", command: " + astActionType);
                return;
            }

            Message msg = mServiceHandler.obtainMessage(4014,
                    astActionType, anStatus);
            mServiceHandler.sendMessage(msg);
        }


        @Override
        public void devNotifyReceived(int anNotifyCommand, int anDevType, int anAdapter) {
            // Notify commands 10000 and 10001 for a device type with bit 2 set refresh the
            // renderer list.
            if ((anNotifyCommand == 10000 || anNotifyCommand == 10001)
                    && (anDevType & 2) == 2) {
                mPlayToRouteManager.refreshDmr();
            }
        }
    };

    /**
     * Any SDK init result, success or not, switches the route manager to callback mode 4.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            changeMediaCallbackMode(4);
            L.i(TAG, "initial ccdiclient result:" + result);
        }
    };

    /**
     * Checks that index lies within the data of the current provider type: the database row count
     * for 3, the in-memory list for 2 (false when empty), the selected ids for 1, false otherwise.
     * E.g. with 10 rows in type 3, index 10 is not ready.
     */
    public boolean isDataReady(int index) {
        boolean result = true;
        switch (mProviderType) {
            case 3:
                if (index >= mNowPlayingDBManager.getTotalCountInDB()) {
                    result = false;
                }
                break;
            case 2:
                if (mDataManager.isAudioListEmpty()) {
                    result = false;
                } else if (index >= mDataManager.getAudioList().size()) {
                    result = false;
                }
                break;
            case 1:
                if (index >= mMusicSelectedList.idList.size()) {
                    result = false;
                }
                break;
            default:
                L.w(TAG, "provider type: " + mProviderType);
                result = false;
                break;
        }

        return result;
    }

    public void setCurrentTrackIndex(int index) {
        mCurrentTrackIndex = index;
    }

    public FragItemObj.PlayerAudioInfo getPlayerAudioInfoByIndex(int index) {
        return mDataManager.getPlayerAudioInfoByIndex(index, mProviderType, mMusicSelectedList);
    }

    public void decreaseBitmapReferenceCount(int source, String thumbUrl) {
        synchronized (mBitmapLocker) {
            mArtManager.decreaseReferenceCount(source, thumbUrl);
        }
    }

    /**
     * Keeps a clone, so later changes to info do not change the current track.
     */
    public void setCurrentAudioInfo(FragItemObj.PlayerAudioInfo info) {
        mCurrentAudioInfo = info.clone();
    }

    public void updateInfoToPreference() {
        MusicUtils.updatePlayingInfoToPreference(this, mCurrentAudioInfo, mCurrentProgress, mCurrentTrackIndex, mHasAccount);
    }

    /**
     * Reuses the shared toast; the text is set again even right after creating it.
     */
    public void showToast(int stringId) {
        if (mToast == null) {
            mToast = Toast.makeText(this, stringId, Toast.LENGTH_SHORT);
        }
        mToast.setText(stringId);
        mToast.show();
    }

    public long getCurrentProgress() {
        return mCurrentProgress;
    }

    public void setCurrentProgress(long value) {
        mCurrentProgress = value;
    }

    /**
     * Records whether the start bit is set, so clearData can cancel the timer, then applies the
     * action; e.g. STOP_TIMER alone clears the flag and cancels the pending run.
     */
    public void controlCloudPCWakeTimer(int action) {
        if ((action & START_TIMER) == START_TIMER) {
            mSetTimer = true;
        } else {
            mSetTimer = false;
        }
        manipulateTimer(action);
    }

    public int getCloudPCState() {
        return mCloudPCState;
    }

    /**
     * Watches presentation displays on API 17 and later. A new presentation display moves playback
     * to MiracastPlayback and reopens an active track; removing it while on Miracast returns to
     * the default route and a local playback.
     */
    private void registerDisplayListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mDisplayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            if (mDisplayManager == null) {
                L.e(TAG, "Can not get DisplayManager.");
            } else {
                mDisplayListener = new DisplayManager.DisplayListener() {
                    @Override
                    public void onDisplayAdded(int displayId) {
                        L.v(TAG);
                        Display[] displays = mDisplayManager
                                .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
                        // Ignores added displays when no presentation display exists.
                        if (displays == null || displays.length <= 0) {
                            return;
                        }
                        int playingState = getPlayingState();
                        // Keeps an existing Miracast playback instead of replacing it.
                        if (getDeviceType() != 1) {
                            mCurrentPlayback.release();
                            mCurrentPlayback = new MiracastPlayback(MusicPlayerService.this, mServiceHandler,
                                    mCcdClient);
                        }

                        // Reopens with forceOpen when the old playback was not in state 0,
                        // announces volume -1 and sends 1022 straight to the new playback rather
                        // than through the handler.
                        if (playingState != 0) {
                            open(mCurrentTrackIndex, true, true);
                            notifyVolumeChange(-1);
                            mCurrentPlayback.handleMyMessage(mServiceHandler
                                    .obtainMessage(1022));
                        }
                    }

                    @Override
                    public void onDisplayRemoved(int displayId) {
                        L.v(TAG);
                        if (getDeviceType() == 1) {
                            mCurrentPlayback.release();
                            mPlayToRouteManager.selectDefaultRoute();
                            // Creates a local playback only when the current one does not already
                            // report device type -2.
                            if (mCurrentPlayback.getDeviceType() != -2) {
                                mCurrentPlayback = new LocalDevicePlayback(MusicPlayerService.this,
                                        mServiceHandler, mCcdClient);
                                notifyChange("com.galdador.android.clearfi.playstatechanged");
                                notifyVolumeChange(mCurrentPlayback.getVolume());
                            }
                        }
                    }

                    @Override
                    public void onDisplayChanged(int displayId) {
                    }
                };
                mDisplayManager.registerDisplayListener((DisplayManager.DisplayListener) mDisplayListener, mServiceHandler);
            }
        }
    }

    /**
     * Does nothing when the listener was never registered.
     */
    private void unregisterDisplayListener() {
        if (mDisplayManager != null && mDisplayListener != null) {
            mDisplayManager.unregisterDisplayListener((DisplayManager.DisplayListener) mDisplayListener);
        }
    }

    public DisplayManager getDisplayManager() {
        return mDisplayManager;
    }

    public FragItemObj.PlayerAudioInfo getCurrentAudioInfo() {
        return mCurrentAudioInfo;
    }

    public PlayToRouteManager getPlayToRouteManager() {
        return mPlayToRouteManager;
    }

    /**
     * Built lazily from the SDK client; stays null while that client is missing.
     */
    public MiniDmsHttpClient getMiniDmsHttpClient() {
        if (mMiniDmsHttpClient == null && mCcdClient != null) {
            mMiniDmsHttpClient = new MiniDmsHttpClient(mCcdClient);
        }

        return mMiniDmsHttpClient;
    }

    /**
     * Returns the DMS UUID, replacing it with "unknown" while signed in and the current track is
     * not home-shared; requires a loaded track.
     */
    public String getDmsUuid() {
        // set DLNA uuid of audio to Unknown if the sources includes cloud
        if (getCurrentAudioInfo().source != 4
                && mHasAccount) {
            mDmsUuid = "unknown";
        }

        return mDmsUuid;
    }

    /**
     * Binds the DLNA service; a null token is logged, and the connection callback fills
     * mDlnaService later.
     */
    private void bindDLNAService() {
        mDlnaToken = DlnaServiceWrapper.bindToService(this, mDlnaServiceConnection);
        if (mDlnaToken == null) {
            L.t(TAG, "null Token returned from DlnaServiceWrapper.bindToService()");
        }
    }

    /**
     * Unregisters the DLNA callback if connected, then unbinds with the token and forgets it.
     */
    private void unBindDLNAService() {
        try {
            if (mDlnaService != null) {
                mDlnaService.unregisterCallback(mDlnaCallback);
            } else {
                L.w(TAG, "DlnaService hasn't been bound.");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        DlnaServiceWrapper.unbindFromService(mDlnaToken);
        mDlnaToken = null;
    }

    public IDlnaService getDlnaService() {
        return mDlnaService;
    }

    /**
     * State of the current playback, or 0 when there is none.
     */
    public int getPlayingState() {
        int playingState = 0;

        if (mCurrentPlayback != null) {
            playingState = mCurrentPlayback.getPlayingState();
        } else {
            L.v(TAG, "current playback is null");
        }

        return playingState;
    }

    /**
     * Device type of the current playback, or -2, the type onRouteSelected maps to a
     * LocalDevicePlayback, when there is none.
     */
    public int getDeviceType() {
        int deviceType = -2;

        if (mCurrentPlayback != null) {
            deviceType = mCurrentPlayback.getDeviceType();
        } else {
            L.v(TAG, "current playback is null");
        }

        return deviceType;
    }

    /**
     * Posted, so the route manager is changed from the handler thread.
     */
    public void changeMediaCallbackMode(final int mode) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                mPlayToRouteManager.changeCallbackMode(mode);
            }
        });
    }

    /**
     * Sends the current route list to every registered callback on the handler thread; nothing is
     * sent when there are no callbacks or no routes, and every nonzero broadcast is finished.
     */
    public void updateRouteInfo() {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                int N = mCallbacks.beginBroadcast();
                if (N != 0) {
                    if (N < 1) {
                        mCallbacks.finishBroadcast();
                        return;
                    }
                    List<PacrelableRouteInfo> routeInfos =
                            mPlayToRouteManager.getPacrelableRoutes();

                    if (routeInfos == null) {
                        mCallbacks.finishBroadcast();
                        return;
                    }

                    for (int i = 0; i < N; i++)
                        try {
                        mCallbacks.getBroadcastItem(i).onGetRouteListFromService(routeInfos);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                }
            }
        });
    }

    /**
     * Registers on the handler thread; when this is the only callback, the SDK is initialised
     * again with the second argument true, and its listener then sets callback mode 4.
     */
    public void registerCallback(final IMusicPlayerServiceCallback serviceCallback) {
        L.e("testtest", "service registerCallback");
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.register(serviceCallback);
                int N = mCallbacks.beginBroadcast();
                if (N != 0) {
                    if (N == 1) {
                        try {
                            mCcdClient.initSDK(mSDKIniListener, true);
                        } catch (AcerCloudIllegalArgumentException e) {
                            L.e(TAG, "CcdiClient initSDK has AcerCloudIllegalArgumentException!");
                            e.printStackTrace();
                        } catch (AcerCloudIllegalStateException e) {
                            L.e(TAG, "CcdiClient initSDK has AcerCloudIllegalStateException!");
                            e.printStackTrace();
                        }
                    }
                    mCallbacks.finishBroadcast();
                }
            }
        });
    }

    /**
     * Unregisters on the handler thread; once no callback is left, route callbacks switch to mode
     * -1.
     */
    public void unregisterCallback(final IMusicPlayerServiceCallback serviceCallback) {
        mServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallbacks.unregister(serviceCallback);
                int N = mCallbacks.beginBroadcast();
                if (N == 0) {
                    changeMediaCallbackMode(-1);
                } else {
                    mCallbacks.finishBroadcast();
                }
            }
        });
    }

    public String getDmrUuid() {
        return mDmrUuid;
    }

    public boolean needToShowSecondaryView() {
        return mShowSecondaryView;
    }

    /**
     * The current-track getters return an empty string or 0 when no track is loaded.
     */
    public String getCurrentAudioInfoTitle() {
        String title = "";
        if (mCurrentAudioInfo != null) {
            title = mCurrentAudioInfo.title;
        }
        return title;
    }

    public String getCurrentAudioInfoArtistName() {
        String artist = "";
        if (mCurrentAudioInfo != null) {
            artist = mCurrentAudioInfo.artistName;
        }
        return artist;
    }

    public String getCurrentAudioInfoThumbUrl() {
        String thumbUrl = "";
        if (mCurrentAudioInfo != null) {
            thumbUrl = mCurrentAudioInfo.thumbUrl;
        }
        return thumbUrl;
    }

    public int getCurrentAudioInfoSource() {
        int source = 0;
        if (mCurrentAudioInfo != null) {
            source = mCurrentAudioInfo.source;
        }
        return source;
    }

    public String getCurrentAudioInfoThumbHash() {
        String thumbHash = "";
        if (mCurrentAudioInfo != null) {
            thumbHash = mCurrentAudioInfo.thumbHash;
        }
        return thumbHash;
    }

    /**
     * A track counts as opened whenever audio info is held, including info restored from
     * preferences in onCreate.
     */
    public boolean isOpened() {
        return (mCurrentAudioInfo != null);
    }
}
