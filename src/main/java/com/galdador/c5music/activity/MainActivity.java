/*
 * Hosts the music browser screen. It picks a phone or tablet fragment layout, binds the music
 * player service and a DLNA service, and turns broadcasts, binder callbacks and SDK events into
 * messages for whichever fragment has registered its Handler through setTopFragHandler. Two
 * handlers carry that traffic: mHandler does activity-level work on the UI thread and relays
 * selected codes, while mFragHandler belongs to the current top fragment and may be null, so every
 * relay checks it first. Receivers are registered and released in lifecycle pairs:
 * onCreate/onDestroy, onStart/onStop and onResume/onPause. The SDK init listener set in onStart
 * drives sign-in, cloud PC discovery and the first view refresh. Now-playing details live in
 * static fields that fragments read through static getters.
 */
package com.galdador.c5music.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.android_services.CcdiService;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.provider.MediaProvider;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.ui.AcerStyleDialog;
import com.galdador.aop.ui.SunsetActivity;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.igware.Utils;
import com.galdador.c5music.R;
import com.galdador.c5music.fragment.HomeSharedItemFrag;
import com.galdador.c5music.fragment.MusicAddFileFrag;
import com.galdador.c5music.fragment.PCloudMusicContentFrag;
import com.galdador.c5music.fragment.PCloudMusicFrag;
import com.galdador.c5music.fragment.SearchResultFrag;
import com.galdador.c5music.fragment.tablet.TMusicGridFrag;
import com.galdador.c5music.fragment.tablet.TMusicListFrag;
import com.galdador.c5music.fragment.tablet.TMusicPlayerFrag;
import com.galdador.c5music.function.component.DataManager;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.function.component.MusicPlayerCore;
import com.galdador.c5music.media.controlinterface.IMusicControl;
import com.galdador.c5music.service.IMusicPlayerService;
import com.galdador.c5music.service.IMusicPlayerServiceCallback;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.utility.AccountUtils;
import com.galdador.c5music.utility.ActionBarHandler;
import com.galdador.c5music.utility.Def;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.c5music.utility.SortTypeCache;
import com.galdador.cloudbaselib.activity.AccountConfirmActivity;
import com.galdador.cloudbaselib.activity.ConnectDeviceActivity;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.downloader.DownloadManager;
import com.galdador.cloudbaselib.component.downloader.DownloadStorageHandler;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.ioac.IoacUtility;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.receiver.PSNStatusReceiver;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.ui.UnlinkDialog;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.activity.TransmissionFragActivity;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;
import com.galdador.cloudmediacorelib.media.AcerDmsProvider;
import com.galdador.cloudmediacorelib.receiver.TransmissionCountReceiver;
import com.galdador.cloudmediacorelib.service.DlnaServiceWrapper;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;
import com.galdador.cloudmediacorelib.ui.DLNAPopupWindow;
import com.galdador.cloudmediacorelib.ui.PlayToBaseFragActivity;
import com.galdador.cloudmediacorelib.utility.DlnaInterfaceResultReceiver;
import com.galdador.cloudmediacorelib.utility.NewVersionRemindorReceiver;
import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper;

import igware.protobuf.RpcLayerException;
import igware.vplex.pb.VsDirectoryServiceTypes;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class MainActivity extends PlayToBaseFragActivity {
	private static final String TAG = "MusicFragMainActivity";

	/**
	 * Request codes for startActivityForResult, each handled by its own branch in
	 * onActivityResult. REQUEST_CODE_CCM_SIGN_IN is also passed to AccountUtils.login from several
	 * places, so sign-in results from all of them land in the same branch.
	 */
	public static final int REQUEST_SHOW_WELCOME_PAGE = 700;
	public static final int REQUEST_IMPORT_MUSIC = 703;
	public static final int REQUEST_CODE_SETTINGS_ACTIVITY = 701;
	public static final int REQUEST_ACCOUNT_CONFIRM = 704;
	public static final int REQUEST_CODE_CCM_SIGN_IN = 702;
	private static final String TAG_MUSIC_PLAYER = "TAG_MUSIC_PLAYER";

	public static boolean sUpdatePinOnResume = false;
	/**
	 * Holds mCloudPCId formatted with %016x, so the "no cloud PC" value Long.MAX_VALUE appears as
	 * 7fffffffffffffff. It is set to null when external storage is missing or when the last
	 * instance is destroyed.
	 */
	public static String sCloudDeviceId;
	/**
	 * The device's Settings.Secure ANDROID_ID, read in onCreate. It serves as the device id for
	 * playlist queries when no account is signed in.
	 */
	public static String sLocalDeviceId;
	/**
	 * Static, so it is shared by all instances. While it is true, the content-change refresh is
	 * not sent, and a tablet button press sets mBackPrevFrag before clearing the back stack.
	 * onDestroy resets it to false.
	 */
	public static boolean mIsDlnaBrowse = false;
	/**
	 * Counts live instances: onCreate increments it and onDestroy decrements it. Shared static
	 * caches are cleared only when it drops back to 0, so a second instance cannot wipe data the
	 * first still uses.
	 */
	public static int sLaunchReferenceCount = 0;

	public boolean is7InchTablet;

	/**
	 * Now-playing snapshot filled by mReceiver from player broadcasts. It is static so fragments
	 * can read it through the getCurrentPlaying getters without holding the activity.
	 * getStringExtra can store null in the string fields, which is why each string getter wraps
	 * its field with preventNullString.
	 */
	private static boolean sIsPlaying = false;
	private static int sCurrentPlayingSource = 0;
	private static String sCurrentPlayingObjectId = "";
	private static String sCurrentPlayingAlbumName = "";
	private static String sCurrentPlayingArtistName = "";
	private static String sCurrentPlayingGenreName = "";
	private static String sCurrentPlayingCollectionId = "";
	private static String sCurrentPlayingUrl = "";
	private static long sCurrentPlayingPlaylistSongId = 0;

	private Context mContext = null;
	private CcdiClient mCcdiClient = null;
	private IDlnaService mDlnaService = null;
	private MusicBroadcastReceiver mMusicReceiver = null;
	private QuickActionPopupWindow mActionWindow = null;
	private CloudPCStateReceiver mCloudPCStateReceiver;
	private NewVersionRemindorReceiver mNewVersionRemindorReceiver = null;
	private PCloudMusicFrag mPCloudMusicFrag = null;
	private TMusicGridFrag mMusicGridFrag = null;
	private TMusicListFrag mMusicListFrag = null;
	private TMusicPlayerFrag mMusicPlayerFrag = null;
	private View mBtnPlaylist = null;
	private View mBtnAlbum = null;
	private View mBtnArtist = null;
	private View mBtnGenre = null;
	private View mBtnSong = null;
	private View mMenuView = null;
	private View mNoSdcardWrapper = null;
	private View mNoContentWrapper = null;
	private View mButtonPanelView = null;
	private ImageView mImgPlaylist = null;
	private ImageView mImgAlbum = null;
	private ImageView mImgArtist = null;
	private ImageView mImgGenre = null;
	private ImageView mImgSong = null;
	private Dialog mProgressDialog = null;
	private SharedPreferences mSharedPreferences;
	private static final int MSG_SHOW_MENU_WRAPPER = 0;

	/**
	 * Long.MAX_VALUE means no cloud PC is known. Every path that reads a stored id maps -1 to this
	 * value. setupNoContent, updateBanner, showUploadDialog and handleDlnaSaveItemComplete all
	 * test for it.
	 */
	private long mCloudPCId = Long.MAX_VALUE;
	/**
	 * Handler of the fragment currently on top, installed by setTopFragHandler. It can be null
	 * between fragments, so each relay checks it and drops the event when it is missing.
	 */
	private Handler mFragHandler = null;
	private DownloadStorageHandler mDownloadStorageHandler;
	private Uri mPsnUri = null;
	private IoacUtility mIoacUtility;
	/**
	 * Set when a tablet button press clears the back stack during DLNA browsing. The next back
	 * press on a HomeSharedItemFrag consumes it and goes straight to the default back handling.
	 */
	private boolean mBackPrevFrag = false;
	/**
	 * Gate for the scroll bar buttons. A tablet press clears it, and MSG_SHOW_MENU_WRAPPER
	 * restores it after a delay, so quick repeated taps are ignored while fragments switch.
	 */
	private boolean mEnableButtonSet = true;
	/**
	 * Sign-in state as last read. It is refreshed in onStart and set to true by successful sign-in
	 * results. The start-up sign-in check, showConnectToDevice and getRecentlyPlaylistExtraInfo
	 * branch on it.
	 */
	private boolean mHasAccount;
	/**
	 * True once initialStart found external storage and launched the first fragment.
	 * MusicBroadcastReceiver uses it to choose between running the full start and notifying the
	 * top fragment of a storage change.
	 */
	private boolean mIsStartFirstFrag = false;
	private DBManager mDBManager;
	private int mFocusFragIdPriorSearch;
	private int mFocusedFrag;

	public boolean isShowingPlayingList = false;
	public boolean mIsDeleting = false;

	private static final int BANNER_TYPE_NO_CLOUD_PC = 1;
	/**
	 * Delay in milliseconds before the scroll bar buttons are re-enabled. goToGridFragAndEnterDLNA
	 * uses 300 * 5 / 3 = 500 ms instead.
	 */
	private static final int BUTTON_PROTECTED_TIME = 300;

	private IMusicPlayerService mMpService;
	private IMusicPlayerServiceCallback mPlayToServiceCallback;
	private TransmissionCountReceiver mTransmissionCountReceiver;

	/**
	 * Depth of stacked search fragments. launchSearchFrag adds one, and a back press on the search
	 * screen or onDestroy resets it to 0.
	 */
	public int searchCount = 0;
	private DlnaServiceWrapper.ServiceToken mToken;
	private DlnaInterfaceResultReceiver mDlnaInterfaceResultReceiver = null;
	/**
	 * Set when this activity started the local media server itself after being told the server was
	 * not running. onDestroy then stops it again.
	 */
	private boolean mIsDMSDisable = false;
	/**
	 * mFakeIoac counts calls to checkNetworkIoac only while mUseFakeIoac is true. With
	 * mUseFakeIoac false the count stays 0 and every call goes to the real check.
	 */
	private int mFakeIoac = 0;
	private boolean mUseFakeIoac = false;
	public boolean actualShowBottomBar = true;
	/**
	 * A new lock is created and acquired in each onStart and released in onStop.
	 */
	private WifiManager.MulticastLock mMulticastLock;

	/**
	 * Player queue index from the last metachanged broadcast that carried one; it stays -1 until
	 * then.
	 */
	private int mCurrentIndex = -1;
	private ActionBarHandler mActionBarHandler = null;
	private uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher mPullToRefreshAttacher = null;

	/**
	 * Allows one SDK init retry after a timeout. onStop clears it, so each start gets one retry
	 * again.
	 */
	private boolean mIsInitSDKTimeout = false;

	/**
	 * Click handler for the no-cloud-PC banner. It leads to sign-in or to device connection
	 * through showConnectToDevice.
	 */
	private View.OnClickListener mOnLoginClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showConnectToDevice();
		}
	};

	private PSNStatusReceiver mPsnStatusReceiver = null;
	private MusicContentObserver mMusicContentObserver = null;

	/**
	 * True once the current time is past the fixed end moment. The sunset dialog then hides its OK
	 * button, and cancelling that dialog finishes the activity.
	 */
	private static boolean mIsExpired = false ;
	private AcerStyleDialog mSunsetDialog ;
	private View mSunsetInfo ;
	private GestureDetector mGestureDetector ;
	private View mSunsetToHelp ;
	/**
	 * Preference file and keys that record which countdown reminder has been shown: 1, 7, 30, 60
	 * or 90 days before the end. A reminder shows only while its key is still false.
	 */
	private static final String SUNSET_DAY_KEY = "Sunset_day" ;
	private static final String SUNSET_DAY_1 = "day_1" ;
	private static final String SUNSET_DAY_7 = "day_7" ;
	private static final String SUNSET_DAY_30 = "day_30" ;
	private static final String SUNSET_DAY_60 = "day_60" ;
	private static final String SUNSET_DAY_90 = "day_90" ;
	/**
	 * Two renderings of the same end moment. The first is parsed with yyyy/MM/dd HH:mm for
	 * comparisons; the second is placed in the dialog text.
	 */
	private static final String EXPIRED_DAY_STRING = "2018/09/30 23:59";
	private static final String EXPIRED_DAY_STRING2 = "2018/9/30";


	// handles now-playing, playlist and media sync broadcasts
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in initialResume and unregistered in onPause, so these broadcasts are
			// handled only while the activity is resumed.
			if (intent != null) {
				String action = intent.getAction();
				L.i(TAG, "receive action: " + action);

				// Only broadcasts that carry a player index update the snapshot. One without the
				// index extra (-1) is ignored entirely, including its playing flag.
				if (action.equals("com.galdador.android.clearfi.metachanged")) {
					int tempIndex = intent.getIntExtra(
							"com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", -1);
					if (tempIndex != -1) {
						mCurrentIndex = tempIndex;
						sCurrentPlayingAlbumName = intent
								.getStringExtra("com.galdador.c5music.extra.EXTRA_ALBUM_NAME");
						sCurrentPlayingArtistName = intent
								.getStringExtra("com.galdador.c5music.extra.EXTRA_ARTIST_NAME");
						sCurrentPlayingCollectionId = intent
								.getStringExtra("com.galdador.c5music.extra.EXTRA_COLLECTION_ID");
						sCurrentPlayingGenreName = intent
								.getStringExtra("com.galdador.c5music.extra.GENRE");
						sCurrentPlayingObjectId = intent
								.getStringExtra("com.galdador.c5music.extra.EXTRA_OBJECT_ID");

						// The source defaults to 0 and the playlist song id to 0 when their extras
						// are missing.
						sCurrentPlayingSource = intent.getIntExtra(
								"com.galdador.c5music.extra.MEDIA_SOURCE",
								0);
						sCurrentPlayingUrl = intent
								.getStringExtra("com.galdador.c5music.extra.EXTRA_URL");
						sCurrentPlayingPlaylistSongId = intent
								.getLongExtra(
										"com.galdador.c5music.extra.CURRENT_ID_IN_PLAYLIST",
										0L);
						// Runs after the snapshot fields are set, so setActionNowPlaying and the
						// list redraws it triggers see the new values.
						updatePlayingState(intent);

						L.i(TAG, "mCurrentIndex: " + mCurrentIndex
								+ ", mIsPlaying: " + sIsPlaying);
					}
				} else if (action.equals("com.galdador.android.clearfi.playstatechanged")) {
					// A play/pause change refreshes only sIsPlaying and the now-playing action;
					// the snapshot fields keep their values.
					updatePlayingState(intent);
				} else if (action
						.equals("com.galdador.ccd.action.PLAYLIST_SYNC_COMPLETE")) {
					// Playlist sync completion goes to the top fragment as empty message 1004.
					// With no fragment handler registered, the refresh is dropped rather than
					// queued.
					if (mFragHandler != null) {
						Log.d(TAG, "mFragHandler != null, Send refresh ui event.");
						mFragHandler.sendEmptyMessage(1004);
					} else {
						Log.d(TAG, "mFragHandler = null, Can not send refresh ui event.");
					}
				} else if (action
						.equals("com.galdador.ccd.action.SAVE_PLAYLIST_COMPLETE")) {
					// The broadcast picks the reply code: HANDLE_MSG becomes the message's what,
					// and obj is the returned string on success or the localized error text
					// otherwise. Nothing is sent when RETURN_STRING is missing.
					boolean success = intent.getBooleanExtra(
							"com.galdador.ccd.extra.SAVE_PLAYLIST_COMPLETE", false);
					int handleMsg = intent.getIntExtra(
							"com.galdador.ccd.extra.HANDLE_MSG", -1);
					String returnStr = intent
							.getStringExtra("com.galdador.ccd.extra.RETURN_STRING");
					if (mFragHandler != null && returnStr != null) {
						mFragHandler.sendMessage(mFragHandler.obtainMessage(
								handleMsg, success ? returnStr : getString(R.string.error)));
					}
				} else if (action.equals("com.galdador.ccd.action.ADD_PLAYLIST_TO_CACHE")
						|| action.equals("com.galdador.ccd.action.REMOVE_PLAYLIST_FROM_CACHE")) {
					// Adding a cached playlist and removing one both map to message 1020.
					if (mFragHandler != null) {
						mFragHandler
								.sendEmptyMessage(1020);
					}
				}else if ("com.galdador.c5music.action.ACTION_MEDIA_SYNC_COMPLETE".equals(action)){
					L.i(TAG, "ACTION_MUSIC_MEDIA_DB_SYNC_COMPLETE");
					// arg1 carries the sync result extra, which defaults to 2 when absent.
					if (mFragHandler != null) {
						Message msg = mFragHandler.obtainMessage(6102,intent.getIntExtra("com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT", 2),0);
						mFragHandler.sendMessage(msg);
					}
				} else if ("com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT".equals(action)) {
					// Clearing the cached URI makes getPsnUri rebuild it on its next call.
					mPsnUri = null;
				}
			}
		}
	};

	/**
	 * Player service connection, returned by getBgpServiceConnection together with the action from
	 * getBgpServiceAction.
	 */
	private ServiceConnection mMpServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMpService = IMusicPlayerService.Stub.asInterface(service);
			// Only the tablet layout embeds a player fragment, so only there is the binder handed
			// on. On phones the binder is kept in mMpService alone.
			if (Sys.isTablet(getApplicationContext())) {
				if (mMusicPlayerFrag != null) {
					mMusicPlayerFrag.musicPlayerBase.serviceConnected(mMpService);
				} else {
					L.w(TAG, "MusicPlayer has not been created, ServiceBinder do not need to be assigned into MusicPlayer.");
				}
			}
			// The null check keeps the play-to callback registered once per connection cycle.
			// onStop unregisters it and sets the field back to null, so the next connection
			// registers a new one. updateRouteInfo is called only after registration.
			if (mPlayToServiceCallback == null) {
				initPlayToServiceCallback();
				try {
					mMpService.registerCallback(mPlayToServiceCallback);
					mMpService.updateRouteInfo();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The tablet player drops its binder before the base class handles the disconnect.
			if (Sys.isTablet(getApplicationContext()) && mMusicPlayerFrag != null) {
				mMusicPlayerFrag.musicPlayerBase.serviceDisconnected();
			}
			MainActivity.this.onServiceDisConnected();
		}
	};

	private ServiceConnection mDlnaServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDlnaService = IDlnaService.Stub.asInterface(service);
			// If registration fails the method returns early, so the top fragment never receives
			// message 4006 for this connection.
			try {
				mDlnaService.registerCallback(mDlnaCallback);
			} catch (RemoteException e) {
				Log.e(TAG, "callback register fail" + e.toString());
				return;
			}
			if (mFragHandler != null) {
				mFragHandler.sendEmptyMessage(4006);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Unregistering can fail when the remote side is already gone. The error is only
			// logged, and the reference is dropped either way.
			try {
				if (mDlnaCallback != null && mDlnaService != null) {
					mDlnaService.unregisterCallback(mDlnaCallback);
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
			mDlnaService = null;
		}
	};

	/**
	 * These stub methods are called on a binder thread, not the UI thread. Each result is
	 * therefore posted to mFragHandler as a Message instead of touching views here. With no
	 * fragment handler registered, the events are dropped.
	 */
	private IDlnaServiceCallback mDlnaCallback = new IDlnaServiceCallback.Stub() {
		@Override
		public void devNotifyReceived(int command, int total, int errCode) {
			Log.i(TAG, "devNotifyReceived cmd = " + command + " total = " + total);
			// Commands 10000 and 10001 remove any pending 4001 message before sending 4003, so a
			// stale 4001 cannot arrive afterwards.
			if ((command == 10000 || command == 10001) && mFragHandler != null) {
				mFragHandler.removeMessages(4001);
				mFragHandler.sendEmptyMessage(4003);
			}
		}

		@Override
		public void dmsActionPerformed(int command, int total, int tableId, String uuid, int errCode) {
			Log.i(TAG, "DMS action cmd = " + command + " total = " + total);
			if (mFragHandler != null) {
				// Command mapping: 20000 and 21001 become 4008 with arg1 = total and arg2 =
				// tableId. 20001 becomes 4007 with arg1 = total. 22001 becomes 4010 with arg1 1,
				// or 0 when errCode is 40007. Any other command is ignored.
				if (command == 20000 || command == 21001) {
					Message msg = mFragHandler.obtainMessage(4008, total, tableId);
					mFragHandler.sendMessage(msg);
				} else if (command == 20001) {
					Message msg = mFragHandler.obtainMessage(4007, total, 0);
					mFragHandler.sendMessage(msg);
				} else if (command == 22001) {
					Message msg = mFragHandler.obtainMessage(4010, 1, 0);
					if (errCode == 40007) {
						Log.w(TAG, "update album picture failure");
						msg.arg1 = 0;
					}
					mFragHandler.sendMessage(msg);
				}
			}
		}

		@Override
		public void dmrActionPerformed(int command, String uuid, int errCode) {
			Log.i(TAG, "DMR action cmd = " + command + " uuid = " + uuid + " errcode = " + errCode);
			if (mFragHandler == null) {
				Log.e(TAG, "dmrActionPerformed() error, mFragHandler is null");
			} else {
				// The message wraps a DmrStatusData whose fields are filled after obtainMessage.
				// This works because obj holds a reference to that same object.
				DmrStatusData data = new DmrStatusData();
				Message msg = mFragHandler.obtainMessage(4002, data);
				data.uuid = uuid;
				// For command 30023 the error code is folded into a status code. errCode 1 gives 1
				// + 30024 = 30025, errCode 4 gives 30028, and any other value up to 40000 gives -1
				// + 30024 = 30023. Codes above 40000 are logged and nothing is sent.
				if (command == 30023) {
					if (errCode > 40000) {
						Log.w(TAG, "Getting DMR status error");
					} else {
						data.errCode = (errCode != 1 && errCode != 4 ? -1 : errCode) + 30024;
						mFragHandler.sendMessage(msg);
					}
				} else if (command >= 30024 && command <= 30030) {
					Log.i(TAG, "update status");
					data.errCode = command;
					mFragHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Shared by the scroll bar buttons. setOnScrollBarBtnClick uses the clicked view's id to
	 * choose the sort type.
	 */
	private View.OnClickListener onScrollBarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setOnScrollBarBtnClick(v, v.getId());
		}
	};

	/**
	 * UI-thread handler for activity-level work. Receivers, the IOAC utility, the download storage
	 * handler and the content observer are all given this handler, and several codes are relayed
	 * on to mFragHandler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handler message: " + msg.what);
			switch (msg.what) {
			// Ends the button lock started by setOnScrollBarBtnClick or goToGridFragAndEnterDLNA.
			case MSG_SHOW_MENU_WRAPPER:
				setButtonSetEnabled(true);
				break;
			// Debounced content change from MusicContentObserver. The local caches are cleared
			// only when signed out and no delete is running. The refresh (6102 with arg1 1) is
			// then sent unless DLNA browsing is active; in that case the cache is still cleared
			// but no refresh goes out.
			case 1007:
				if (!Sys.isSignedInAcerCloud(mContext) && !mIsDeleting) {
					SortTypeCache.clearCachedLocalData();
					if (!mIsDlnaBrowse && mFragHandler != null) {
						mFragHandler.sendMessage(mFragHandler.obtainMessage(6102, 1, 0));
					}
				}
				break;
			// obj is the text to show. The progress dialog created in onCreate is dismissed along
			// with it.
			case 1010: {
				String result = (String) msg.obj;
				Toast.makeText(MainActivity.this, result, Toast.LENGTH_SHORT).show();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				break;
			}
			// Result of a wakeup attempt, handled only when dismissWakeupDialog returns true and
			// the activity is not finishing. arg1 7 is the code launchAddFileFrag passes to
			// checkNetworkIoac, so that case reopens the add-file screen here. Other codes go to
			// the top fragment with the original args and obj.
			case 6001:
				if (mIoacUtility.dismissWakeupDialog() && !isFinishing()) {
					if (msg.arg1 == 7) {
						launchAddFileFrag();
						break;
					}
					if (mFragHandler != null) {
						Message message = mFragHandler.obtainMessage(6001, msg.arg1, msg.arg2, msg.obj);
						mFragHandler.sendMessage(message);
					}
				}
				break;
			case 6002:
				if (mIoacUtility.dismissWakeupDialog()) {
					Toast.makeText(getApplicationContext(), R.string.cloud_pc_unreachable, Toast.LENGTH_LONG).show();
				}
				break;
			// Relayed unchanged to the top fragment.
			case 6200:
				if (mFragHandler != null) {
					mFragHandler.sendEmptyMessage(6200);
				}
				break;
			// obj must be a Long, and the update runs only when it differs from the current id. -1
			// is normalized to Long.MAX_VALUE; for example, id 255 gives sCloudDeviceId
			// 00000000000000ff. mPsnUri is dropped so it is rebuilt for the new id. The banner is
			// updated even when the id did not change.
			case 6300:
				if (!isFinishing() && mCloudPCId != ((Long) msg.obj).longValue()) {
					L.i(TAG, "MSG_PSN_CREATED");
					mCloudPCId = (Long) msg.obj;
					if (mCloudPCId == -1) {
						mCloudPCId = Long.MAX_VALUE;
					}
					mPsnUri = null;
					sCloudDeviceId = String.format("%016x", mCloudPCId);
					if (mFragHandler != null) {
						// The message is obtained from mHandler but sent through mFragHandler,
						// which becomes its target, so the fragment's handler receives it with the
						// normalized id as obj.
						Message message = mHandler.obtainMessage(msg.what, Long.valueOf(mCloudPCId));
						mFragHandler.sendMessage(message);
					} else {
						L.w(TAG, "mFragHandler is null, dropping MSG_PSN_CREATED.");
					}
				}
				updateBanner();
				break;
			// Resets to the no-cloud-PC value and removes the stored last cloud sync time before
			// relaying to the fragment.
			case 6301:
				if (!isFinishing()) {
					mCloudPCId = Long.MAX_VALUE;
					sCloudDeviceId = String.format("%016x", mCloudPCId);
					cleanCloudRecentlyAddedSyncLastTime(mSharedPreferences);
					if (mFragHandler != null) {
						Message message = mHandler.obtainMessage(msg.what, Long.valueOf(mCloudPCId));
						mFragHandler.sendMessage(message);
					} else {
						L.w(TAG, "mFragHandler is null, dropping MSG_PSN_DELETED.");
					}
				}
				updateBanner();
				break;
			// obj is a Boolean. false starts the local media server and records that this activity
			// did so. true asks the DLNA service to find the server and then stops listening for
			// further results.
			case 7002:
				if (!(Boolean) msg.obj) {
					AcerDmsProvider.startAcerMediaServer(getApplicationContext());
					mIsDMSDisable = true;
					break;
				}
				forceAddAcerMediaServer();
				unregisterDlnaInterfaceResultReceiver();
				break;
			// Retry posted while the DLNA service is not yet bound; it repeats every 50 ms until
			// binding completes.
			case 7004:
				forceAddAcerMediaServer();
				break;
			// arg1 is the transmission count and arg2 its direction. The menu is prepared again
			// only when updateCount reports a change and the platform is API 11 or later.
			case 7104: {
				int count = msg.arg1;
				int direction = msg.arg2;
				Menu menu = mActionBarHandler.getMenu();
				Log.i(TAG, "receive MSG_QUEUE_TRANSMISSION_COUNT to Music with count = " + count
						+ ", direction = " + direction + ", menu = " + menu);
				if (mActionBarHandler.updateCount(count, direction) && Build.VERSION.SDK_INT >= 11) {
					Log.i(TAG, "refresh menu with count = " + count + ", direction = " + direction
							+ ", menu = " + menu);
					onPrepareOptionsMenu(menu);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public String getBgpServiceAction() {
		return "com.galdador.c5music.action.MUSIC_PLAYER_SERVICE";
	}

	@Override
	public ServiceConnection getBgpServiceConnection() {
		return mMpServiceConnection;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read once per creation. onDestroy clears it when the last instance goes away.
		sLocalDeviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Paired with the decrement in onDestroy.
		sLaunchReferenceCount++;
		mCurrentOrientation = getResources().getConfiguration().orientation;
		mContext = this;
		mCcdiClient = getCcdiClient();
		setContentView(R.layout.main_music_browser_activity);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Listens for media-server results only when the server app is installed. The receiver
		// reports to mHandler as message 7002, and it is unregistered in onPause, in onDestroy or
		// after a successful add.
		if (AcerDmsProvider.isAcerMediaServerInstalled(getApplicationContext())) {
			mDlnaInterfaceResultReceiver = new DlnaInterfaceResultReceiver();
			mDlnaInterfaceResultReceiver.setHandler(mHandler);
			registerReceiver(mDlnaInterfaceResultReceiver,
					mDlnaInterfaceResultReceiver.getIntentFilter());
			AcerDmsProvider.checkAcerMediaServer(getApplicationContext());
		}
		mNoSdcardWrapper = findViewById(R.id.no_sdcard_wrapper);
		// The no-storage overlay consumes every touch, so the list underneath cannot be used while
		// it is shown.
		mNoSdcardWrapper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mNoContentWrapper = findViewById(R.id.no_content_wrapper);
		mButtonPanelView = findViewById(R.id.button_area);
		// Stays up until the SDK init listener reports a result or message 1010 dismisses it.
		mProgressDialog = Sys.showProgressDialog(this, R.string.app_name,
				R.string.progress_msg, false);
		mDBManager = new DBManager(this);
		mIoacUtility = new IoacUtility(this, mCcdiClient, mHandler);
		initialActionBar();
		registerCloudPCStateReceiver();
		registerTransmissionCountReceiver();
		FragComponent.cleanObsoleteFragment(getSupportFragmentManager(), this);
		Sys.startCleanUpService(mContext,
				"com.galdador.c5music.cleanupservice", getPackageName());
		is7InchTablet = Graphic.isSw600Dp(this);
		mDownloadStorageHandler = new DownloadStorageHandler(this, mHandler);

		// Receives the action bar height, which getActionBarHeight returns as 0 below API 14.
		mPullToRefreshAttacher = Sys.getPullToRefreshAttacher(this, getActionBarHeight());

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mHasAccount = Sys.isSignedInAcerCloud(this);
		// setSunsetStatus may show the countdown bar, and showSunsetDialog may show the dialog.
		// Once the end time has passed, cancelling that dialog finishes the activity.
		setSunsetStatus();
		showSunsetDialog();
	}

	/**
	 * Static so that message 6301 and other callers can clear the stored last cloud sync time; a
	 * null prefs is ignored.
	 */
	public static void cleanCloudRecentlyAddedSyncLastTime(
			SharedPreferences prefs) {
		if (prefs != null) {
			prefs.edit()
					.remove("com.galdador.c5music.preferences.PREF_LAST_CLOUD_SYNC_TIME")
					.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		L.i(TAG);

		// Read again on every start, because sign-in can change while the activity is stopped.
		mHasAccount = Sys.isSignedInAcerCloud(this);
		// Installed before the posted sign-in check runs, since that check can call initSDK, whose
		// result this listener receives.
		setSDKInitListener(mSDKIniListener);
		// The welcome page's later or quit and the account-confirm page's cancel reach
		// onActivityResult after onStart, so the check runs once they are in.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					checkIsSignInAcerCloud();
				}
			}
		});

		mActionBarHandler.updateAccountInfo(mHasAccount);

		// A new lock is created on every start and released in onStop.
		mMulticastLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createMulticastLock(TAG);
		mMulticastLock.acquire();

		initialStart();
		mDownloadStorageHandler.registerReceivers();
		registerPSNStatusReceiver();
		registerMediaScannerReceiver();
		// The new-version receiver and the database update run only when Sys reports they are
		// needed. onStop removes the receiver.
		if (Sys.checkNeedRegisterNewVersionReminderReceiver(this, mSharedPreferences)) {
			registerNewVersionRemindorReceiver();
			Sys.triggerDbUpdate(this, mSharedPreferences);
		}

		// Without an account the no-cloud-PC banner is shown. With one it is hidden here, and
		// updateBanner corrects it once the cloud PC id is known.
		if (!mHasAccount){
			showBanner(BANNER_TYPE_NO_CLOUD_PC);
		}else {
			hideBanner();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Welcome page results: 196 finishes the activity. 195 records "sign in later", so
        // startWelcomeActivity skips the page next time. RESULT_OK clears that flag and marks the
        // account as present.
        if (requestCode == REQUEST_SHOW_WELCOME_PAGE) {
            if (resultCode == 196) {
                finish();
            } else if (resultCode == 195) {
                Sys.setSignInLater(getApplicationContext(), true);
            } else if (resultCode == RESULT_OK) {
                Sys.setSignInLater(getApplicationContext(), false);
                mHasAccount = true;
			}
        } else if (requestCode == REQUEST_CODE_SETTINGS_ACTIVITY) {
        	// Settings result 2 starts login with mode 1 and result 1 with mode 0. Both report
        	// back under REQUEST_CODE_CCM_SIGN_IN.
        	if (resultCode == 2) {
                AccountUtils.login(this, REQUEST_CODE_CCM_SIGN_IN, 1);
        	} else if (resultCode == 1) {
                AccountUtils.login(this, REQUEST_CODE_CCM_SIGN_IN, 0);
        	}
        } else if (requestCode == REQUEST_CODE_CCM_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                mHasAccount = true;
            }

        } else if (requestCode == REQUEST_IMPORT_MUSIC) {
            // Import result 1 starts an upload to the current cloud PC. Result 2 opens the
            // add-file screen, posted so it runs after this result has been handled.
            if (resultCode == 1) {
                new UploadManager(this).startUploadService(0, mCloudPCId, true, true);
            } else if (resultCode == 2) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        launchAddFileFrag();
                    }
                });
			}
        } else if (requestCode == REQUEST_ACCOUNT_CONFIRM) {
            if (resultCode != AccountConfirmActivity.RESULT_YES && resultCode == RESULT_CANCELED) {
                finish();
			}
		}
		// Any RESULT_OK or RESULT_YES result, whichever request it answers, simulates a tap on
		// drawer item 1 using its adapter's view and id. The drawer list needs an adapter with at
		// least two items.
		if (!isFinishing() && mActionBarHandler != null) {
			if (resultCode == RESULT_OK || resultCode == AccountConfirmActivity.RESULT_YES) {
				ListView list = mActionBarHandler.getDrawerListView();
				if (list != null) {
					list.performItemClick(
							list.getAdapter().getView(1, null, null), 1,
							list.getAdapter().getItemId(1));
				}
			}
		}
	}

	private void initialStart() {

		// Without external storage, no fragment and no DLNA binding are created. mIsStartFirstFrag
		// stays false, so the storage-ready broadcast later repeats this start.
		if (Sys.isExternalStorageAvailable()) {
			mIsStartFirstFrag = true;
			hideNoSdcardWrapper();

			launchFragment();

			// onStop needs this token to unbind.
			mToken = DlnaServiceWrapper.bindToService(this, mDlnaServiceConnection);
			if (mToken == null) {
				// Something went wrong while binding to the service.
				Log.e(TAG, "onStart() null Token returned from bindToService()");
			}
		} else {
			mIsStartFirstFrag = false;
			DownloadManager dm = new DownloadManager(this);
			dm.actionSdcardRemoved();
			showNoSdcardWrapper();
			mCloudPCId = Long.MAX_VALUE;
		}
		// The content observer is registered whether or not storage is present; onStop removes it.
		registerMusicContentObserver();
	}
	
	/**
	 * Phones use a single PCloudMusicFrag. Tablets use a list fragment plus a separate player
	 * fragment. Each is created once per instance, so later starts reuse them.
	 */
	private void launchFragment() {
		if (Sys.isPhone(this)) {
			if (mPCloudMusicFrag == null){
				startCloudMusicFrag();
			}
		} else {
			if (mMusicListFrag == null) {
				startDefaultFrag();
				startMusicPlayerFrag();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		// Pairs with the registration in initialResume.
		unregisterReceiver(mReceiver);
		// Also drops the media-server result receiver from onCreate; it is not registered again on
		// resume.
		unregisterDlnaInterfaceResultReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		Sys.checkPortalAvailable(this);
		// Registers mReceiver and reloads the cloud PC id before the storage change check runs.
		initialResume();
		mDownloadStorageHandler.checkExternalStorageChanged();
	}

	/**
	 * Compares the caller's remembered sign-in state with the current one. When they differ it
	 * restarts the activity and returns true, after restartActivity has already called finish.
	 */
	public boolean isSignInStatusChanged(boolean hasAccount) {
		boolean isChanged = false;

        boolean hasSignIn = Sys.isSignedInAcerCloud(getApplicationContext());
        if (hasAccount != hasSignIn) {
			L.w(TAG, "Sign-In status is changed, restart music.");
			restartActivity();
			isChanged = true;
		}
		return isChanged;
	}

	private void initialResume() {

		if (Sys.isExternalStorageAvailable()) {
			// Reloads the stored cloud PC id on every resume so a change made elsewhere is picked
			// up. Both -1 and a missing value end up as Long.MAX_VALUE.
			mCloudPCId = Sys.getCloudPCInfoInGlobalSP(this,
					"cloud_pc_device_id",
					Long.MAX_VALUE);

			if (mCloudPCId == -1) {
				mCloudPCId = Long.MAX_VALUE;
			}
			sCloudDeviceId = String.format("%016x", mCloudPCId);
			// Playlist sync starts only when signed in.
			if (Sys.isSignedInAcerCloud(this)) {
				startPlaylistSyncService(this);
			}

		} else {
			// Without storage the hex id is set to null instead of being formatted.
			mCloudPCId = Long.MAX_VALUE;
			sCloudDeviceId = null;
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galdador.android.clearfi.metachanged");
		intentFilter.addAction("com.galdador.c5music.updateaudioinfo");
		intentFilter.addAction("com.galdador.android.clearfi.playstatechanged");
		intentFilter.addAction("com.galdador.ccd.action.SAVE_PLAYLIST_COMPLETE");
		intentFilter.addAction("com.galdador.ccd.action.REMOVE_PLAYLIST_FROM_CACHE");
		intentFilter.addAction("com.galdador.ccd.action.ADD_PLAYLIST_TO_CACHE");
		intentFilter.addAction("com.galdador.ccd.action.PLAYLIST_SYNC_COMPLETE");
		intentFilter.addAction("com.galdador.c5music.action.ACTION_MEDIA_SYNC_COMPLETE");
		intentFilter.addAction("com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT");
		intentFilter.addAction("com.galdador.c5music.action.ACTION_MOVING_ACERCLOUD_DIR_DATA_MUSIC_START");
		registerReceiver(mReceiver, intentFilter);

		// Sent only after mReceiver is registered for the now-playing actions.
		Intent activateIntent = new Intent("com.galdador.android.clearfi.action.ACTIVATE_NOWPLAYING");
		sendBroadcast(activateIntent);
	}

	@Override
	public void onStop() {
		L.i(TAG);
		unregisterMusicContentObserver();
		unregisterPSNStatusReceiver();
		unregisterMediaScannerReceiver();
		unregisterNewVersionRemindorReceiver();
		mDownloadStorageHandler.unregisterReceivers();
		try {
			if (mDlnaService != null && mDlnaCallback != null) {
				mDlnaService.unregisterCallback(mDlnaCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Unbinds with the token from initialStart. The token and the service are then cleared, so
		// the next start binds again.
		DlnaServiceWrapper.unbindFromService(mToken);
		if (mMulticastLock != null) {
			mMulticastLock.release();
		}
		mToken = null;
		mDlnaService = null;
		// The playing flag is reset on stop. A later metachanged or playstatechanged broadcast
		// sets it again.
		sIsPlaying = false;
		// Pending wakeup results (6000 to 6002) and the debounced content refresh (1007) are
		// removed so they cannot run while stopped.
		if (mHandler != null) {
			mHandler.removeMessages(6000);
			mHandler.removeMessages(6001);
			mHandler.removeMessages(6002);
			mHandler.removeMessages(1007);
		}
		// The play-to callback is unregistered and set to null, so onServiceConnected registers it
		// again on the next connection. The tablet player also resets its service reference.
		if (mMpService != null && mPlayToServiceCallback != null){
			try {
				mMpService.unRegisterCallback(mPlayToServiceCallback);
				mPlayToServiceCallback = null;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (Sys.isTablet(getApplicationContext())) {
				if (mMusicPlayerFrag != null) {
					mMusicPlayerFrag.musicPlayerBase.resetPlayerService();
				} else {
					L.w(TAG, "MusicPlayer has not been created, ServiceBinder do not need to be assigned into MusicPlayer.");
				}
			}
		}
		AnalyticsUtil.getInstance().onStop(this);
		try {
			// Destroys the event queue created after a successful SDK init. The RPC, argument and
			// state exceptions are only logged.
			mCcdiClient.destroyEvevtQueue(mOnCcdiClientEventCallbackListener);
		} catch (RpcLayerException e) {
			e.printStackTrace();
		} catch (AcerCloudIllegalArgumentException e) {
			e.printStackTrace();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
		super.onStop();
		// Reset after super.onStop, so the next start again allows one init retry.
		mIsInitSDKTimeout = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		L.i(TAG);
		// Once the count reaches 0, no other instance needs the static caches, so the block below
		// clears them.
		sLaunchReferenceCount--;
		unregisterCloudPCStateReceiver();
		unregisterTransmissionCountReceiver();
		SortTypeCache.ReleaseSortTypeCache();
		mCloudPCId = Long.MAX_VALUE;

		if (mIsDlnaBrowse) {
			mIsDlnaBrowse = false;
		}
		searchCount = 0;
		isShowingPlayingList = false;
		DLNAPopupWindow.initSelectedBtn();
		if (sLaunchReferenceCount == 0) {
			L.i(TAG, "clean static variables.");
			MusicUtils.sHideCloudContent = false;
			// Album art is cleared only when MusicPlayerService is not running. Artist art and the
			// genre map are cleared regardless.
			if (MusicUtils.sAlbumArts != null) {
				if (!Sys.isServiceRunning(mContext, MusicPlayerService.class.getName())){
					MusicUtils.sAlbumArts.clear();
					MusicUtils.sAlbumArts = null;
				}
			}
			if (MusicUtils.sArtistArts != null) {
				MusicUtils.sArtistArts.clear();
				MusicUtils.sArtistArts = null;
			}
			if (DataManager.sGenreMap != null) {
				DataManager.sGenreMap.clear();
				DataManager.sGenreMap = null;
			}
			sCloudDeviceId = null;
			sLocalDeviceId = null;

			FragComponent.setTopFragment(null);
		} else
			L.w(TAG,
					"there exists any the same activities in memory, skip cleaning static variables. sLaunchReferenceCount = "
							+ sLaunchReferenceCount);

		// Stops the media server only if message 7002 had this activity start it.
		if (true == mIsDMSDisable) {
			AcerDmsProvider.stopAcerMediaServer(getApplicationContext());
		}
		unregisterDlnaInterfaceResultReceiver();
	}

	private int mCurrentOrientation;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		L.i(TAG, "");
		// Only a real orientation change has an effect; other configuration changes leave
		// mCurrentOrientation as it was. On phones the search result screen then gets
		// setMenuViewHide(true).
		int newOrientation = getResources().getConfiguration().orientation;

		if (newOrientation != mCurrentOrientation) {
			mCurrentOrientation = getResources().getConfiguration().orientation;

			if (!Sys.isTablet(this)) {
				if (FragComponent.getTopFragment() instanceof SearchResultFrag) {
					setMenuViewHide(true);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With no storage there is no fragment to go back through, so the activity closes.
		if (!Sys.isExternalStorageAvailable()){
			finish();
			return;
		}
		// The action bar handler gets the first chance, then the top fragment's onBackKey. The
		// default back handling runs only when neither consumes the press.
		if (mActionBarHandler != null && mActionBarHandler.onBackPressed()) {
			return;
		}
		Fragment currentFrag = FragComponent.getTopFragment();
		// Leaving a search screen resets the search depth, so the next search starts counting from
		// 1.
		if (currentFrag instanceof SearchResultFrag) {
			searchCount = 0;
		}
		if (currentFrag instanceof PCloudMusicContentFrag
				&& ((PCloudMusicContentFrag) currentFrag).onBackKey()) {
			// handled by the fragment
		} else if (currentFrag instanceof PCloudMusicFrag
				&& ((PCloudMusicFrag) currentFrag).onBackKey()) {
			// handled by the fragment
		} else if (currentFrag instanceof TMusicGridFrag
				&& ((TMusicGridFrag) currentFrag).onBackKey()) {
			// handled by the fragment
		} else if (currentFrag instanceof TMusicListFrag
				&& ((TMusicListFrag) currentFrag).onBackKey()) {
			// handled by the fragment
		} else if (currentFrag instanceof HomeSharedItemFrag){
			// mBackPrevFrag, set while clearing the stack during DLNA browsing, bypasses the
			// fragment's own back handling once and is then cleared.
			if (mBackPrevFrag){
				mBackPrevFrag = false;
				super.onBackPressed();
			}else if (!((HomeSharedItemFrag) currentFrag).onBackKey()){
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Compares the stored cloud PC id, with -1 mapped to Long.MAX_VALUE, against the current one.
	 * On a change, a first-level fragment only clears the cached cloud data. Any deeper screen
	 * restarts the whole activity.
	 */
	public void checkCloudPCStatus(boolean isFirstLeveFrag) {
		long cloudPC = Sys.getCloudPCInfoInGlobalSP(this,
				"cloud_pc_device_id",
				Long.MAX_VALUE);
		if (cloudPC == -1) {
			cloudPC = Long.MAX_VALUE;
		}
		if (cloudPC != mCloudPCId) {
			mCloudPCId = cloudPC;
			sCloudDeviceId = String.format("%016x", mCloudPCId);
			if (isFirstLeveFrag) {
				SortTypeCache.clearCachedCloudData();
			} else {
				restartActivity();
			}
		}
	}

	/**
	 * Shows the standard no-content view, then replaces its title with titleString and clears the
	 * message's click listener.
	 */
	public void setupNoContent(boolean show, boolean showSubtitle,
			int titleString) {
		if (mNoContentWrapper != null) {
			setupNoContent(show, showSubtitle);
			if (show) {
				TextView textview = (TextView) findViewById(R.id.no_items_title);
				textview.setText(titleString);

				TextView messageView = (TextView) findViewById(R.id.no_items_message);
				messageView.setOnClickListener(null);
			}
		}
	}

	public void setupNoContent(boolean show, boolean showSubtitle) {
		if (mNoContentWrapper != null) {
			if (show) {
				// Without a cloud PC the subtitle asks to connect a device; otherwise it says
				// there are no items.
				boolean noCloudPC = (mCloudPCId == Long.MAX_VALUE);
				mNoContentWrapper.setVisibility(View.VISIBLE);
				TextView titleTextView = (TextView) findViewById(R.id.no_items_title);
				TextView textview = (TextView) findViewById(R.id.no_items_message);

				titleTextView.setText(R.string.title_no_items);

				if (showSubtitle) {
					textview
							.setText(noCloudPC ? R.string.connect_device_before_listen
									: R.string.message_no_item);
					textview.setVisibility(View.VISIBLE);
				} else {
					textview.setVisibility(View.GONE);
				}

                textview.setOnClickListener(null);
			} else {
				mNoContentWrapper.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reuses the no-content view for the connect prompt. It is brought in front of its siblings
	 * whether shown or hidden.
	 */
	public void setupConnectDeviceView(boolean show) {
		if (mNoContentWrapper != null) {
			if (show){
				mNoContentWrapper.setVisibility(View.VISIBLE);
				TextView titleTextView = (TextView) findViewById(R.id.no_items_title);
				TextView textview = (TextView) findViewById(R.id.no_items_message);

				titleTextView.setText(R.string.connect_device_before_listen);
				textview.setVisibility(View.GONE);
			}else{
				mNoContentWrapper.setVisibility(View.GONE);
			}
			mNoContentWrapper.bringToFront();
		}
	}

    public void showConnectToDevice() {
        if (!mHasAccount) {
			// sign in to AcerCloud first
            AccountUtils.login(this, REQUEST_CODE_CCM_SIGN_IN, 1);
		} else {
			Intent connectDeviceIntent = new Intent(this,
					ConnectDeviceActivity.class);
			startActivity(connectDeviceIntent);
		}
	}

	/**
	 * Message 3002 is sent only when the top fragment is a HomeSharedItemFrag.
	 */
	public void invalideHomeItemFragView() {
		Fragment frag = FragComponent.getTopFragment();
		if (frag instanceof HomeSharedItemFrag) {
			if (mFragHandler != null) {
				mFragHandler.sendEmptyMessage(3002);
			}
		}
	}

	/**
	 * Registered in onCreate and removed in onDestroy, so cloud PC state is followed even while
	 * the activity is stopped.
	 */
	private void registerCloudPCStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED");
		filter.addAction("com.galdador.ccd.action.ACTION_CLIENT_POWER_MODE_CHANGED");
		filter.addAction("com.galdador.ccd.action.ACTION_DEVICE_IS_UNLINKED");
		mCloudPCStateReceiver = new CloudPCStateReceiver();
		registerReceiver(mCloudPCStateReceiver, filter);
	}

	private void unregisterCloudPCStateReceiver() {
		if (mCloudPCStateReceiver != null) {
			unregisterReceiver(mCloudPCStateReceiver);
			mCloudPCStateReceiver = null;
		}
	}

	// new user reminder for upgrade 2.1 to 2.2
	private void registerNewVersionRemindorReceiver() {
		// The null check makes registration idempotent across repeated starts; onStop removes the
		// receiver and clears the field.
		if (null == mNewVersionRemindorReceiver) {
			mNewVersionRemindorReceiver = new NewVersionRemindorReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galdador.c5music.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_MUSIC");
			registerReceiver(mNewVersionRemindorReceiver, filter);
		}
	}

	private void unregisterNewVersionRemindorReceiver() {
		if (null != mNewVersionRemindorReceiver) {
			unregisterReceiver(mNewVersionRemindorReceiver);
			mNewVersionRemindorReceiver = null;
		}
	}

	/**
	 * Given mHandler as its handler. Registered on each start, guarded by the null check, and
	 * removed on stop.
	 */
	private void registerPSNStatusReceiver() {
		if (null == mPsnStatusReceiver) {
			mPsnStatusReceiver = new PSNStatusReceiver();
			mPsnStatusReceiver.setHandler(mHandler);
			registerReceiver(mPsnStatusReceiver,
					mPsnStatusReceiver.getIntentFilter());
		}
	}

	private void unregisterPSNStatusReceiver() {
		if (null != mPsnStatusReceiver) {
			unregisterReceiver(mPsnStatusReceiver);
			mPsnStatusReceiver = null;
		}
	}

	/**
	 * The file data scheme is needed because the platform's media mount, eject and scanner
	 * broadcasts carry a file URI; a filter without it would not match them.
	 */
	private void registerMediaScannerReceiver() {
		if (mMusicReceiver == null) {
			mMusicReceiver = new MusicBroadcastReceiver();
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			filter.addDataScheme("file");
			registerReceiver(mMusicReceiver, filter);
		}
	}

	private void unregisterMediaScannerReceiver() {
		if (null != mMusicReceiver) {
			unregisterReceiver(mMusicReceiver);
			mMusicReceiver = null;
		}
	}


	public static boolean isPlaying() {
		return sIsPlaying;
	}

	public int checkIOAC(int cmd, int total, Object object) {

		return mIoacUtility.checkIOAC(cmd, total, object);
	}

	/**
	 * Removes the first account of the cloud account type asynchronously. The callback only logs
	 * the outcome, treating a false result or any of the three exceptions as an error.
	 */
	private void removeCurrentAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(
				"com.galdador.accounts.ACERCLOUD");
		Account accountToBeRemoved = null;

		if (accounts != null && accounts.length > 0) {
			accountToBeRemoved = accounts[0];
		}

		if (accountToBeRemoved == null) {
			L.w(TAG, "account doesn't exist.");

		} else {
			AccountManager.get(context).removeAccount(accountToBeRemoved,
					new AccountManagerCallback<Boolean>() {
						@Override
						public void run(AccountManagerFuture<Boolean> future) {
							boolean hasErrorOccured = true;
							try {
								Boolean result = future.getResult();
								if (result.booleanValue()) {
									hasErrorOccured = false;
								}
							} catch (OperationCanceledException e) {
							} catch (IOException e) {
							} catch (AuthenticatorException e) {
							}

							if (hasErrorOccured) {
								L.e(TAG,
										"removing account encounter some errors");
							} else {
								L.i(TAG, "account has been removed.");
							}
						}
					}, null);
		}
	}

	/**
	 * A missing extra counts as not playing.
	 */
	private void updatePlayingState(Intent intent) {
		sIsPlaying = intent.getBooleanExtra("com.galdador.android.clearfi.extra.MUSIC_ISPLAYING", false);

		setActionNowPlaying();
	}

	@Override
	public boolean onSearchRequested() {
		// search key is disabled
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A non-empty current object id is taken to mean the player is active.
		boolean isMusicPlayerFragmentActive = TextUtils.isEmpty(sCurrentPlayingObjectId) ? false
				: true;
		boolean isHandled = true;
		switch (keyCode) {
		// Long presses of the menu and search keys are swallowed while the search screen is on
		// top.
		case KeyEvent.KEYCODE_MENU:
			// When in search, LongPress will be disabled
			if (isSearchMode() && event.isLongPress())
				return true;
			break;

		case KeyEvent.KEYCODE_SEARCH:
			// When in search, LongPress will be disabled
			if (isSearchMode() && event.isLongPress())
				return true;
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// On tablets with something playing, volume keys go to the embedded player and are
			// consumed. Otherwise the default handling applies, using the music stream chosen in
			// onCreate.
			if (Sys.isTablet(this) && isMusicPlayerFragmentActive) {
				mMusicPlayerFrag.musicPlayerBase.volumeKeyHandler(keyCode);
				return true;
			}

			break;
		}
		isHandled = super.onKeyDown(keyCode, event);
		return isHandled;
	}

	/**
	 * Builds a start intent for the background service. When Utils.isUsePortal is true it targets
	 * the separate service package by action; otherwise it targets the CcdiService class inside
	 * this app. Process type 2 is passed in both cases.
	 */
	public static void startPlaylistSyncService(Context context) {
		Intent serviceIntent = new Intent();
		/* Migrate to PORTAL */
		if (Utils.isUsePortal(context)) {
			serviceIntent
					.setAction("com.galdador.ccd.backgroundservice");
			serviceIntent.setPackage("com.galdador.ccd");
		} else {
			serviceIntent.setClassName(context.getPackageName(),
					CcdiService.class.getName());
		}

		serviceIntent.putExtra("bundle_process_type",
				2);

		context.startService(serviceIntent);
	}

	/**
	 * Returns true only when a popup was showing and has now been dismissed.
	 */
	public boolean dismissActionWindow() {
		if (mActionWindow != null) {
			if (mActionWindow.isShowing()) {
				mActionWindow.dismiss();
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts rows keyed by column name into DlnaAudio objects. A null list gives null and an
	 * empty list gives an empty list. Each item gets a freshly generated description.
	 */
	public ArrayList<DlnaAudio> TransferHashMapToDlnaAudioList(
			ArrayList<HashMap<String, String>> alMapAudio) {

		ArrayList<DlnaAudio> alDlnaAudio = null;

		if (alMapAudio != null) {
			alDlnaAudio = new ArrayList<DlnaAudio>();

			for (HashMap<String, String> map : alMapAudio) {
				DlnaAudio tempDlnaAudio = new DlnaAudio();

				// set attributes
				tempDlnaAudio.setGUID(map.get("_id"));

				tempDlnaAudio.setDescription(Sys.GenUID());

				// DATASET LOCAL maps to source 1 and CLOUD to source 2. Any other value leaves the
				// object's default source, and the device uuid branch below then sets none.
				if (map.get(MediaProvider.DATASET).equals(
						MediaProvider.MediaSource.LOCAL.name()))
					tempDlnaAudio.setSource(1);
				else if (map.get(MediaProvider.DATASET).equals(
						MediaProvider.MediaSource.CLOUD.name()))
					tempDlnaAudio.setSource(2);

				tempDlnaAudio.setParentContainerId("0");
				tempDlnaAudio.setTitle(map.get("title"));
				tempDlnaAudio.setAlbum(map.get("album"));
				tempDlnaAudio.setArtist(map.get("artist"));
				tempDlnaAudio.setGenre(map.get("name"));
				tempDlnaAudio.setLocation(map.get("abs_path"));
				// The duration is stored in milliseconds and converted to whole seconds; for
				// example, "215900" gives 215. A missing value counts as "0".
				tempDlnaAudio
						.setDuration(Long.parseLong(Sys.preventNullString(
								map.get("duration"), "0")) / 1000);
				tempDlnaAudio.setUrl(map.get("_data"));
				tempDlnaAudio.setDateTaken("");
				// Local items use this device's ANDROID_ID. Cloud items use the cloud PC id in the
				// same 16-digit hex form as sCloudDeviceId.
				if (tempDlnaAudio.getSource() == 1) {
					tempDlnaAudio
							.setDeviceUuid(Settings.Secure.getString(
									getContentResolver(),
									Settings.Secure.ANDROID_ID));
				} else if (tempDlnaAudio.getSource() == 2) {
					tempDlnaAudio.setDeviceUuid(String.format("%016x",
							mCloudPCId));

				}
				// A missing size becomes 0.
				tempDlnaAudio.setFileSize(Long.parseLong(Sys.preventNullString(
						map.get("_size"), "0")));
				tempDlnaAudio.setProtocolName("");
				tempDlnaAudio.setAlbumUrl(map.get("album_art"));
				tempDlnaAudio.setTrackNo(map.get("track"));

				alDlnaAudio.add(tempDlnaAudio);
			}
		}

		return alDlnaAudio;
	}

	/**
	 * Same conversion for player queue entries. Entries whose objectId is fakeItem_objectId are
	 * skipped, so the result can be shorter than the input.
	 */
	public ArrayList<DlnaAudio> TransferAudioInfosToDlnaAudioList(
			ArrayList<FragItemObj.PlayerAudioInfo> alAudioInfos) {

		ArrayList<DlnaAudio> alDlnaAudio = null;

		if (alAudioInfos != null) {
			alDlnaAudio = new ArrayList<DlnaAudio>();

			for (FragItemObj.PlayerAudioInfo info : alAudioInfos) {
				DlnaAudio tempDlnaAudio = new DlnaAudio();

				if (!info.objectId.equals("fakeItem_objectId"))
				{
					// set attributes
					tempDlnaAudio.setGUID(info.objectId);
					tempDlnaAudio.setDescription(Sys.GenUID());
					tempDlnaAudio.setSource(info.source);

					tempDlnaAudio.setParentContainerId("0");
					tempDlnaAudio.setTitle(info.title);
					tempDlnaAudio.setAlbum(info.albumName);
					tempDlnaAudio.setArtist(info.artistName);
					tempDlnaAudio.setGenre("");
					tempDlnaAudio.setLocation(info.absolutePath);
					// Only sources 1 and 2 are divided by 1000 (for example, 180000 becomes 180);
					// other sources keep their value as is.
					tempDlnaAudio
							.setDuration(((info.source == 1)
									|| (info.source == 2) ? (info.duration / 1000)
									: info.duration));
					tempDlnaAudio.setUrl(info.url);
					tempDlnaAudio.setDateTaken("");
					if (tempDlnaAudio.getSource() == 1) {
						tempDlnaAudio
								.setDeviceUuid(Settings.Secure.getString(
										getContentResolver(),
										Settings.Secure.ANDROID_ID));
					} else if (tempDlnaAudio.getSource() == 2) {
						tempDlnaAudio.setDeviceUuid(String.format("%016x",
								mCloudPCId));
					} else if (tempDlnaAudio.getSource() == 4) {
						tempDlnaAudio
								.setDeviceUuid(Settings.Secure.getString(
										getContentResolver(),
										Settings.Secure.ANDROID_ID));
						tempDlnaAudio.setSourceDMSId(info.deviceId);
					}
					tempDlnaAudio.setFileSize(info.size);
					tempDlnaAudio.setProtocolName("");
					tempDlnaAudio.setAlbumUrl(info.thumbUrl);
					alDlnaAudio.add(tempDlnaAudio);
				}
			}
		}

		return alDlnaAudio;
	}

	/**
	 * Search mode exists only on phones, where it means a SearchResultFrag is on top.
	 */
	public boolean isSearchMode() {
		if (Sys.isPhone(this)) {
			if (FragComponent.getTopFragment() instanceof SearchResultFrag)
				return true;
			else
				return false;
		} else {
			return false;
		}

	}

	/**
	 * Each call increments searchCount first. The last switchFragment argument is true only for
	 * the first search (count 1) and false for nested ones.
	 */
	public void launchSearchFrag(Bundle b) {
		Fragment frag = new SearchResultFrag();
		if (b != null) {
			frag.setArguments(b);
		}
		searchCount++;
		FragComponent.switchFragment(R.id.details, getSupportFragmentManager(),
				frag, searchCount < 2);
	}

	/**
	 * While a search is open, a request from a non-first-level screen acts as a back press instead
	 * of stacking another search. Otherwise the focused fragment id is saved and a new search
	 * opens.
	 */
	public void enterSearch(boolean isFirstLevel) {
		if (searchCount != 0 && !isFirstLevel) {
			this.onBackPressed();
		} else {
			mFocusFragIdPriorSearch = mFocusedFrag;
			launchSearchFrag(null);
		}
	}

	/**
	 * Returns 1 when there is no network or the client is in no-sync mode. Otherwise it returns
	 * the stored connection state, or 2 if none is stored. refreshCurrentView keeps retrying while
	 * this is 1 or 4.
	 */
	@Override
	public int getCloudState() {
		NetworkUtility networkUtil = new NetworkUtility(getApplicationContext());
		boolean isNetworkConnected = networkUtil.isNetworkConnected();

		int state = 1;
		boolean noSync = Sys.isNoSyncMode(getApplicationContext(), mCcdiClient);
		if (isNetworkConnected && !noSync) {

			state = Sys.getCloudPCInfoInGlobalSP(getApplicationContext(),
					"cloud_pc_device_connection_state",
					2);
		}

		return state;
	}

	/**
	 * Phone only: updates the now-playing action, then redraws the lists of whichever known
	 * fragment type is on top.
	 */
	public void setActionNowPlaying() {
		if (!Sys.isTablet(this) && mActionBarHandler != null) {
			mActionBarHandler.setActionNowPlaying();
			Fragment currentFrag = FragComponent.getTopFragment();
			if (currentFrag instanceof HomeSharedItemFrag) {
				((HomeSharedItemFrag) currentFrag).invalideListView();
			} else if (currentFrag instanceof PCloudMusicContentFrag) {
				((PCloudMusicContentFrag) currentFrag).invalideListView();
			} else if (currentFrag instanceof PCloudMusicFrag) {
				((PCloudMusicFrag) currentFrag).invalidateAllListViews();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The action bar handler sees the item first, and processing stops when it reports the
		// item as handled.
		if (mActionBarHandler != null) {
			handled = mActionBarHandler.onOptionsItemSelected(item);
			if (handled) {
				return handled;
			}
		}
		switch (item.getItemId()) {
		// MENU_ITEM_NOW_PLAYING opens the playback viewer. The item still goes on to the default handling.
		case Def.MENU_ITEM_NOW_PLAYING:
			recallPlayer();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Persisted flag set on media eject when storage is gone. removeFailedPinItem clears it after
	 * removing failed pinned data once storage is ready again.
	 */
	private void setMediaRejectFlag(boolean value) {
		mSharedPreferences.edit()
				.putBoolean("com.galdador.mediasuite.key.MEDIA_BAD_REJECT", value)
				.commit();
	}

	private boolean getMediaRejectFlag() {
		return mSharedPreferences.getBoolean(
				"com.galdador.mediasuite.key.MEDIA_BAD_REJECT", false);
	}

	private void removeFailedPinItem() {
		if (getMediaRejectFlag()) {
			PinManager pinManager = new PinManager(this);
			pinManager.removeUnseccessfulData();
			setMediaRejectFlag(false);
		}
	}

	private void setButtonSetEnabled(boolean value) {
		mEnableButtonSet = value;
	}

	private void initialActionBar() {
		mActionBarHandler = new ActionBarHandler(this);
	}

	public ActionBarHandler getActionBarHandler() {
		return mActionBarHandler;
	}

	/**
	 * Pops by calling onBackPressed repeatedly until the top fragment's manager has no back stack
	 * entries. The top fragment is read again after every call because each back press changes it.
	 */
	private void clearBackStack() {
		Fragment top = FragComponent.getTopFragment();
		while (top != null && top.getFragmentManager() != null
				&& top.getFragmentManager().getBackStackEntryCount() > 0) {
			onBackPressed();
			top = FragComponent.getTopFragment();
		}
	}

	/**
	 * Tablet path. mFragHandler is pointed at the grid fragment's handler before the switch, so
	 * DLNA messages go to it; the buttons are re-enabled after 500 ms. mMusicGridFrag must already
	 * exist.
	 */
	public void goToGridFragAndEnterDLNA(DlnaDevice device) {
		mFragHandler = mMusicGridFrag.getHandler();
		mMusicGridFrag
				.enterDlnaBrowsing(device, 1, false);
		FragComponent.setFragment(R.id.details, mMusicGridFrag,
				2, this);
		FragComponent.setTopFragment(mMusicGridFrag);
		mHandler.sendEmptyMessageDelayed(MSG_SHOW_MENU_WRAPPER,
				BUTTON_PROTECTED_TIME * 5 / 3);
	}

	/**
	 * Ignored while mEnableButtonSet is false. On tablets the back stack is cleared first and the
	 * buttons stay disabled for BUTTON_PROTECTED_TIME; on phones nothing disables them. View ids
	 * are string resource ids, mapped to sort types: playlist 0, album 1, artist 2, genre 3, song
	 * 4.
	 */
	public void setOnScrollBarBtnClick(View view, int id) {
		if (mEnableButtonSet) {

			boolean isTablet = Sys.isTablet(getApplicationContext());
			if (isTablet) {
				if (getSupportFragmentManager() != null) {
					if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
						if (mIsDlnaBrowse) {
							mBackPrevFrag = true;
						}
						clearBackStack();
					} else {
						L.i(TAG, "back stack entry count <= 0");
					}
				} else {
					L.e(TAG, "Fragment Manager is null");
				}
				setButtonSetEnabled(false);
			}
			switch (id) {

			case R.string.playlist:
				launchSpecificFragment(isTablet, 0);
				break;
			case R.string.album:
				launchSpecificFragment(isTablet, 1);
				break;
			case R.string.artist:
				launchSpecificFragment(isTablet, 2);
				break;
			case R.string.genre:
				launchSpecificFragment(isTablet, 3);
				break;
			case R.string.song:
				// On tablets, songs use the list fragment with adapter type 4; the other types use
				// the grid fragment.
				if (isTablet) {
					FragComponent.cleanObsoleteFragment(getSupportFragmentManager(), this);
					Bundle bundle = new Bundle();
					bundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER",
							4);
					mMusicListFrag.setExtraBundle(bundle);
					FragComponent.setFragment(R.id.details, mMusicListFrag,
							2, this);
				} else {
					if (FragComponent.getTopFragment() != mPCloudMusicFrag) {
						clearBackStack();
						FragComponent.setTopFragment(mPCloudMusicFrag);
					}
					mPCloudMusicFrag
							.goSortingType(4);
				}
				break;
			}
			mHandler.sendEmptyMessageDelayed(MSG_SHOW_MENU_WRAPPER,
					BUTTON_PROTECTED_TIME);
		}
	}

	/**
	 * Tablet: creates the grid fragment on first use, sets it again with the new adapter type when
	 * another fragment is on top, or only switches its adapter when it is already on top. Phone:
	 * returns to PCloudMusicFrag, clearing the stack if needed, and changes its sorting.
	 */
	private void launchSpecificFragment(boolean isTablet, int sortType) {
		if (isTablet) {
			if (mMusicGridFrag == null) {
				mMusicGridFrag = new TMusicGridFrag();
				Bundle bundle = new Bundle();
				bundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER",
						sortType);
				mMusicGridFrag.setExtraBundle(bundle);
				FragComponent.setFragment(R.id.details, mMusicGridFrag,
						2, this);
			} else {
				if (FragComponent.getTopFragment() != mMusicGridFrag) {
					FragComponent.cleanObsoleteFragment(
							getSupportFragmentManager(), this);
					Bundle bundle = new Bundle();
					bundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER",
							sortType);
					mMusicGridFrag.setExtraBundle(bundle);
					FragComponent.setFragment(R.id.details, mMusicGridFrag,
							2, this);
				} else {
					mMusicGridFrag.changeAdapter(sortType, true);
				}
			}
		} else {
			if (FragComponent.getTopFragment() != mPCloudMusicFrag) {
				clearBackStack();
				FragComponent.setTopFragment(mPCloudMusicFrag);
			}
			mPCloudMusicFrag.goSortingType(sortType);
		}
	}

	/**
	 * Sets the fragment only when it is not already on top. The instance is created once and
	 * reused.
	 */
	private void startCloudMusicFrag() {
		if (FragComponent.getTopFragment() == null
				|| FragComponent.getTopFragment() != mPCloudMusicFrag) {
			if (mPCloudMusicFrag == null) {
				mPCloudMusicFrag = new PCloudMusicFrag();
			}
			FragComponent.setFragment(R.id.details, mPCloudMusicFrag,
					2, this);
		}

	}

	private void startDefaultFrag() {
		if (FragComponent.getTopFragment() == null
				|| FragComponent.getTopFragment() != mMusicListFrag) {
			if (mMusicListFrag == null) {
				mMusicListFrag = new TMusicListFrag();
			}
			FragComponent.setFragment(R.id.details, mMusicListFrag,
					2, this);
		}
	}

	/**
	 * The player goes into its own container under a tag. The previous top fragment is then
	 * restored, so the player does not replace the recorded top fragment.
	 */
	private void startMusicPlayerFrag() {
		if (mMusicPlayerFrag == null) {
			mMusicPlayerFrag = new TMusicPlayerFrag();
		}
		Fragment frag = FragComponent.getTopFragment();
		FragComponent.setFragment(R.id.id_music_player, mMusicPlayerFrag,
				2, this, TAG_MUSIC_PLAYER);
		FragComponent.setTopFragment(frag);

	}

	/**
	 * Returns null when the player fragment was never created, as in the phone layout.
	 */
	public IMusicControl getController() {
		MusicPlayerCore musicPlayerBase = null;
		if (mMusicPlayerFrag != null) {
			musicPlayerBase = mMusicPlayerFrag.musicPlayerBase;
		} else {
			L.e(TAG, "TMusicPlayerFrag is null");
		}
		return musicPlayerBase;
	}

	/**
	 * If the DLNA service is not bound yet, retries every 50 ms through message 7004 until it is.
	 * Then it builds the description URL from the local IP and passes it with the server's uuid.
	 */
	private void forceAddAcerMediaServer() {
		if (mDlnaService != null) {
			String dmsUuid = AcerDmsProvider.getAcerMediaServerUuid(this);
			try {
				String localIP = Sys.getLocalIpAddress(this);
				mDlnaService.forceAcerMediaServerBeSearched("http://" + localIP + ":5001/description/fetch", dmsUuid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			mHandler.sendEmptyMessageDelayed(7004, 50);
		}
	}

	public void enterTransmissionActivity(int direction) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.galdador.mvplib.EXTRA_TRANSMISSION_DIRECTION", direction);
		Intent transIntent = new Intent();
		transIntent.putExtras(bundle);
		transIntent.setClass(this, TransmissionFragActivity.class);
		startActivity(transIntent);
	}

	/**
	 * Starts a new instance in a cleared task and finishes this one. The instance count in
	 * onDestroy keeps static cleanup correct while both exist briefly.
	 */
	public void restartActivity() {
		Intent i = new Intent();
		i.setClassName(getPackageName(), MainActivity.class.getName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

	public void setMenuViewHide(boolean isHide) {
	}

	/**
	 * Two-button form: both buttons are shown and enabled with the given labels and listeners.
	 */
	public void showButtonPanelVisible(int leftButtonTextRes, int rightButtonTextRes,
			View.OnClickListener leftButtonListener, View.OnClickListener rightButtonListener) {
		L.e(TAG);
		Button rightButton = (Button) mButtonPanelView.findViewById(R.id.button_panel_right_button);
		Button leftButton = (Button) mButtonPanelView.findViewById(R.id.button_panel_left_button);
		rightButton.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setEnabled(true);
		leftButton.setEnabled(true);
		rightButton.setText(rightButtonTextRes);
		leftButton.setText(leftButtonTextRes);
		mButtonPanelView.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(rightButtonListener);
		leftButton.setOnClickListener(leftButtonListener);
	}

	/**
	 * One-button form: only the right button is shown, and it starts disabled until
	 * setButtonPanelPositiveEnable(true) is called.
	 */
	public void showButtonPanelVisible(int positiveButtonTextRes, View.OnClickListener positiveButtonListener) {
		L.e(TAG);
		Button rightButton = (Button) mButtonPanelView.findViewById(R.id.button_panel_right_button);
		Button leftButton = (Button) mButtonPanelView.findViewById(R.id.button_panel_left_button);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setEnabled(false);
		leftButton.setVisibility(View.GONE);
		rightButton.setText(positiveButtonTextRes);
		mButtonPanelView.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(positiveButtonListener);
	}

	public void setButtonPanelPositiveEnable(boolean enable) {
		L.e(TAG);
		Button rightButton = (Button) mButtonPanelView.findViewById(R.id.button_panel_right_button);
		rightButton.setEnabled(enable);
	}

	/**
	 * The listeners are removed so the hidden buttons keep no references to the caller.
	 */
	public void hideButtonPanelVisible() {
		L.e(TAG);
		Button leftButton = (Button) mButtonPanelView.findViewById(R.id.button_panel_left_button);
		Button rightButton = (Button) mButtonPanelView.findViewById(R.id.button_panel_right_button);
		mButtonPanelView.setVisibility(View.GONE);
		leftButton.setOnClickListener(null);
		rightButton.setOnClickListener(null);
	}

	public long getCloudPCId() {
		return mCloudPCId;
	}

	public IDlnaService getDlnaClient() {
		if (mDlnaService == null) {
			Log.e(TAG, "getDlnaClient() error, mDlnaService is null");
		}
		return mDlnaService;
	}

	/**
	 * Fragments register here. clearTopFragHandler clears the field only when passed the same
	 * handler, so an outgoing fragment cannot remove a handler registered after it.
	 */
	public void setTopFragHandler(Handler handler) {
		mFragHandler = handler;
	}

	public void clearTopFragHandler(Handler handler) {
		if (mFragHandler == handler) {
			mFragHandler = null;
		}
	}

	/**
	 * Created lazily if missing, although onCreate normally creates it.
	 */
	public DBManager getDBManager() {
		if (mDBManager == null) {
			mDBManager = new DBManager(this);
		}
		return mDBManager;
	}

	public TMusicPlayerFrag getMusicPlayerFrag() {
		if (mMusicPlayerFrag == null) {
			Log.e(TAG, "getMusicPlayerFrg() error, mMusicPlayerFrag is null");
		}
		return mMusicPlayerFrag;
	}

	public IMusicPlayerService getMusicPlayerServiceBinder() {
		return mMpService;
	}

	public void showNoSdcardWrapper() {
		mNoSdcardWrapper.setVisibility(View.VISIBLE);
	}

	public void hideNoSdcardWrapper() {
		mNoSdcardWrapper.setVisibility(View.GONE);
	}

	private void recallPlayer() {
		Intent i = new Intent("com.galdador.c5music.MUSIC_PLAYBACK_VIEWER");
		startActivity(i);
	}

	/**
	 * Counts the songs of playlist id with a query built by DataManager. The device id is the
	 * cloud id when signed in and the local one otherwise. Returns 0 without an account. If item
	 * is given and a row exists, the first song's thumbnail URL and source are copied into item
	 * and its thumb hash is regenerated. The cursor is closed in every case.
	 */
	public int getRecentlyPlaylistExtraInfo(long id, FragItemObj.BaseListItem item) {
		ContentResolver resolver = getContentResolver();
		int count = 0;
		if (resolver != null && mHasAccount) {
			DataManager datamanager = new DataManager(this, mHandler, mCcdiClient);
			boolean hasAccount = Sys.isSignedInAcerCloud(this);
			datamanager.setHasAccount(hasAccount);
			String deviceId;
			if (hasAccount) {
				deviceId = sCloudDeviceId;
			} else {
				deviceId = sLocalDeviceId;
			}
			ProgressLoadingHelper.FetchRequest request = datamanager.getPlaylistContentQueryRequest(id, deviceId);
			Cursor cursor = resolver.query(request.uri, request.projection, request.selection, null, request.orderBy);
			if (cursor != null) {
				try {
					count = cursor.getCount();
					if (item != null && cursor.moveToFirst()) {
						FragItemObj.PlayerAudioInfo info = new FragItemObj.PlayerAudioInfo();
						datamanager.parseAudioInfo(info, cursor, String.format("%016x", mCloudPCId), true);
						item.thumbUrl = info.thumbUrl;
						item.source = info.source;
						item.genThumbHash();
					}
				} finally {
					cursor.close();
				}
			}
		}
		return count;
	}

	/**
	 * With mUseFakeIoac true, the first call moves mFakeIoac to 1, shows the wakeup dialog, posts
	 * 6001 with the same arguments after 3 s and returns false. The next call moves it to 2,
	 * resets it to 0 and runs the real check. With mUseFakeIoac false the counter stays 0 and
	 * every call returns the real check's result.
	 */
	public boolean checkNetworkIoac(int action, int position, Object list) {
		boolean result = false;
		if (mUseFakeIoac) {
			mFakeIoac++;
		}
		if (mFakeIoac == 1) {
			mIoacUtility.showWakeupDialog();
			mHandler.sendMessageDelayed(mHandler.obtainMessage(6001, action, position, list), 3000);
		} else {
			mFakeIoac = 0;
			result = mIoacUtility.checkNetworkIoac(action, position, list);
		}
		return result;
	}

	/**
	 * Built lazily from the current cloud PC id and cached. Message 6300 and the account-removed
	 * broadcast reset it to null.
	 */
	public Uri getPsnUri() {
		if (mPsnUri == null && mCloudPCId != -1) {
			mPsnUri = CloudMediaManager.getMediaTableUri(this, mCloudPCId);
		}
		return mPsnUri;
	}

	/**
	 * Observes the external audio table and its descendant URIs. Notifications are delivered on
	 * mHandler's thread.
	 */
	private void registerMusicContentObserver() {
		if (mMusicContentObserver == null) {
			mMusicContentObserver = new MusicContentObserver(mHandler);
			getContentResolver().registerContentObserver(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mMusicContentObserver);
		}
	}

	private void unregisterMusicContentObserver() {
		if (mMusicContentObserver != null) {
			getContentResolver().unregisterContentObserver(mMusicContentObserver);
			mMusicContentObserver = null;
		}
	}

	/**
	 * Its handler is mHandler, whose case 7104 updates the transmission count in the menu.
	 */
	private void registerTransmissionCountReceiver() {
		if (mTransmissionCountReceiver == null) {
			mTransmissionCountReceiver = new TransmissionCountReceiver();
			mTransmissionCountReceiver.setHandler(mHandler);
			registerReceiver(mTransmissionCountReceiver, mTransmissionCountReceiver.getIntentFilter(0));
		}
	}

	private void unregisterTransmissionCountReceiver() {
		if (mTransmissionCountReceiver != null) {
			unregisterReceiver(mTransmissionCountReceiver);
			mTransmissionCountReceiver = null;
		}
	}

	/**
	 * Opens the add-file screen only when checkNetworkIoac allows it right away. When a wakeup is
	 * pending, message 6001 with arg1 7 calls this method again.
	 */
	public void launchAddFileFrag() {
		if (checkNetworkIoac(7, 0, null)) {
			Fragment frag = new MusicAddFileFrag();
			FragComponent.switchFragment(R.id.details, getSupportFragmentManager(), frag, true);
		}
	}

	private void unregisterDlnaInterfaceResultReceiver() {
		if (mDlnaInterfaceResultReceiver != null) {
			unregisterReceiver(mDlnaInterfaceResultReceiver);
			mDlnaInterfaceResultReceiver = null;
		}
	}

	/**
	 * Uploads the saved file only when signed in and a cloud PC is known.
	 */
	public void handleDlnaSaveItemComplete(String path) {
		if (Sys.isSignedInAcerCloud(this) && mCloudPCId != Long.MAX_VALUE) {
			String[] pathArray = {path};
			new UploadManager(this).startUploadService(1, mCloudPCId, pathArray, true, true);
		}
	}

	public static int getCurrentPlayingSource() {
		return sCurrentPlayingSource;
	}

	/**
	 * Each string getter turns null into an empty string.
	 */
	public static String getCurrentPlayingObjectId() {
		return Sys.preventNullString(sCurrentPlayingObjectId, "");
	}

	public static String getCurrentPlayingAlbumName() {
		return Sys.preventNullString(sCurrentPlayingAlbumName, "");
	}

	public static String getCurrentPlayingArtistName() {
		return Sys.preventNullString(sCurrentPlayingArtistName, "");
	}

	public static String getCurrentPlayingGenreName() {
		return Sys.preventNullString(sCurrentPlayingGenreName, "");
	}

	public static String getCurrentPlayingCollectionId() {
		return Sys.preventNullString(sCurrentPlayingCollectionId, "");
	}

	public static String getCurrentPlayingUrl() {
		return Sys.preventNullString(sCurrentPlayingUrl, "");
	}

	public static long getCurrentPlayingIdInPlaylist() {
		return sCurrentPlayingPlaylistSongId;
	}

	public void refreshMenu(Fragment frag, Menu menu) {
		if (menu != null) {
			frag.onPrepareOptionsMenu(menu);
		}
	}

	public uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher getPullToRefreshAttacher() {
		return mPullToRefreshAttacher;
	}

	public void setRullToRefreshComplete() {
		if (mPullToRefreshAttacher != null && mPullToRefreshAttacher.isRefreshing()) {
			mPullToRefreshAttacher.setRefreshComplete();
		}
	}

	public void setPullToRefreshEnable(boolean enable) {
		if (mPullToRefreshAttacher != null) {
			mPullToRefreshAttacher.setEnabled(enable);
		}
	}

	/**
	 * Forwarded to the player service when it is bound; ignored otherwise.
	 */
	@Override
	public void onSelectedRouteId(String routeId) {
		if (mMpService != null) {
			try {
				mMpService.setSelectedRouteId(routeId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void changeMediaCallbackMode(int mode) {
		if (mMpService != null) {
			try {
				mMpService.changeMediaCallbackMode(mode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each route event from the player service is passed to the matching base class method. The
	 * route list also receives mHandler.
	 */
	private void initPlayToServiceCallback() {
		mPlayToServiceCallback = new IMusicPlayerServiceCallback.Stub() {
			@Override
			public void onRouteAdded(PacrelableRouteInfo route) throws RemoteException {
				MainActivity.this.onRouteAdded(route);
			}

			@Override
			public void onRouteChanged(PacrelableRouteInfo route) throws RemoteException {
				MainActivity.this.onRouteChanged(route);
			}

			@Override
			public void onRouteRemoved(PacrelableRouteInfo route) throws RemoteException {
				MainActivity.this.onRouteRemoved(route);
			}

			@Override
			public void onRouteSelected(PacrelableRouteInfo route) throws RemoteException {
				MainActivity.this.onRouteSelected(route);
			}

			@Override
			public void onRouteUnselected(PacrelableRouteInfo route) throws RemoteException {
				MainActivity.this.onRouteUnselected(route);
			}

			@Override
			public void onGetRouteListFromService(List<PacrelableRouteInfo> routeInfos) throws RemoteException {
				MainActivity.this.onGetRouteListFromServiced(routeInfos, mHandler);
			}

			@Override
			public void onVolumeChange(int volume) throws RemoteException {
				// Volume updates only reach the tablet's embedded player.
				if (Sys.isTablet(getApplicationContext()) && mMusicPlayerFrag != null) {
					mMusicPlayerFrag.musicPlayerBase.updateVolume(volume);
				}
			}
		};
	}

	public class MusicBroadcastReceiver extends BroadcastReceiver {

		private static final String TAG = "MusicBroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Log.i(TAG, intent.getAction());

				if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
					sendExternalStorageRejectMessage();
				} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					// nothing to do until the media scanner has finished
				} else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
					sendExternalStorageReady();
				}
			}
		}

		/**
		 * Acts only when storage is really unavailable. The reject flag marks pinned data for
		 * cleanup once storage returns. The top fragment, cast to FragUtils, is notified only if a
		 * first fragment was ever launched.
		 */
		private void sendExternalStorageRejectMessage() {
			if (!Sys.isExternalStorageAvailable()) {
				setMediaRejectFlag(true);
				DownloadManager dm = new DownloadManager(MainActivity.this);
				dm.actionSdcardRemoved();

				if (mIsStartFirstFrag) {
					Fragment frag = FragComponent.getTopFragment();
					if (frag != null) {
						((FragUtils) frag)
								.sdcardStatusChanged(Intent.ACTION_MEDIA_EJECT);
					}
				}
			}
		}

		/**
		 * If nothing was launched because storage was missing at start, runs the full start and
		 * resume setup now. Otherwise it tells the top fragment that the scan finished.
		 */
		private void sendExternalStorageReady() {
			removeFailedPinItem();
			if (!mIsStartFirstFrag) {
                initialStart();
                initialResume();
				hideNoSdcardWrapper();
			} else {
				Fragment frag = FragComponent.getTopFragment();
				if (frag != null) {
					((FragUtils) frag)
							.sdcardStatusChanged(Intent.ACTION_MEDIA_SCANNER_FINISHED);
				}
			}
		}
	}

	private AccountApi.OnLogInListener mUsePortalLogInListener = new AccountApi.OnLogInListener() {

		@Override
		public void onResult(int result) {
		}
	};

	/**
	 * Only session changes are acted on; every other event is ignored.
	 */
	private CcdiClient.OnEventCallbackListener mOnCcdiClientEventCallbackListener = new CcdiClient.OnEventCallbackListener() {

		@Override
		public void onDriveStatusChange(long deviceId, int changeType)
				throws RemoteException {
		}

		@Override
		public void onDriveContentChange(long driveId) throws RemoteException {
		}

		@Override
		public void onDriveConnectionChange(long deviceId, int state, int routeType)
				throws RemoteException {
		}

		@Override
		public void onDeviceStatusChange(long deviceId, int changeType)
				throws RemoteException {
		}

		@Override
		public void onDeviceConnectionChange(long deviceId, int state, int routeType)
				throws RemoteException {
		}

		@Override
		public void onUserSessionChange(UserSession session)
				throws RemoteException {
			// Reason 3 shows the unlink dialog through runOnUiThread, so it is built on the main
			// thread whichever thread delivers the event. Confirming the dialog removes the
			// account and restarts the activity.
			if (session.getReason() == 3) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UnlinkDialog unlinkDialog = new UnlinkDialog(MainActivity.this);
						unlinkDialog.show(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Sys.removeCurrentAccount(MainActivity.this);
								restartActivity();
							}
						});
					}
				});
			}
		}

		@Override
		public void onSyncStatusChange(int feature, int state)
				throws RemoteException {
		}

		@Override
		public void onSsoFailed(int error) throws RemoteException {
		}

		@Override
		public void onFindSdkUpdate(int updateBit) throws RemoteException {
		}

		@Override
		public void onAppUpgradeStatusChange(String titleId) throws RemoteException {
		}

		@Override
		public void onReceiveEndpointMessage(String message)
				throws RemoteException {
		}

		@Override
		public void onCloudFilesContentChange() throws RemoteException {
		}

		@Override
		public void onRouteTypeChange(long routeId, int routeType)
				throws RemoteException {
		}
	};

	/**
	 * Handles the SDK init result unless the activity is finishing, dismissing the startup
	 * progress dialog first. -2 is only logged, -1 retries init once per start, 0 continues setup,
	 * and -8 shows the storage permission dialog.
	 */
	private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {
		@Override
		public void onResult(int result) {
            L.d(TAG, "mSDKIniListener result=" + result);

			if (!isFinishing()) {

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}


				if (result == -2) {
                    	Log.e(TAG, "invalid title ID");

				} else if (result == -1) {
					if (!mIsInitSDKTimeout) {
							Log.w(TAG, "sdk init timeout, init again");
							initSDK();
							mIsInitSDKTimeout = true;
					} else {
							Log.e(TAG, "sdk init timeout!!");
					}

				} else if (result == 0) {
                    // Starts analytics, then creates the event queue on a worker thread so the
                    // call does not block the UI thread. onStop destroys the queue.
                    AnalyticsUtil.getInstance().onStart(MainActivity.this, mCcdiClient);

					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								mCcdiClient.createEventQueue(mOnCcdiClientEventCallbackListener);
							} catch (RpcLayerException e) {
								e.printStackTrace();
							} catch (AcerCloudIllegalArgumentException e) {
								e.printStackTrace();
							} catch (AcerCloudIllegalStateException e) {
								e.printStackTrace();
							}
						}
					}).start();
				// migrate to Portal Solution
				if (Utils.isUsePortal(mContext)) {
					// getVersionCode returns 0 when the package is missing, which is also below
					// 3000000. In that case the method returns here and skips the update check,
					// the cloud PC lookup, the upload dialog, the refresh and the media DB sync
					// below.
					int portalVersion = getVersionCode(MainActivity.this, "com.galdador.ccd");
					L.d(TAG, "portalVersion is :" + portalVersion);
					if (portalVersion < 3000000) {
						L.d(TAG,
								"is use portal and portal < 3.0 return this case");
						return;
					}
					loginForUsingPortal(MainActivity.this);
				}
				// The update check and the first-start report run off the UI thread. A critical
				// update is announced by broadcast.
				new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							int checkUpdate = mCcdiClient.checkAppUpdate(MainActivity.this,
									true, /* Check SDK update flag */
									false /* Disable SDK notification bar */
									);
							if (checkUpdate == 1) {
								Intent intent = new Intent(
										"com.galdador.ccd.MUSIC_CRITICAL_UPDATE");
								sendBroadcast(intent);

							}
							if (mCcdiClient.isLoggedIn()) {
								Sys.reportFirstAppStart(getApplicationContext(), mCcdiClient);
							}

						} catch (AcerCloudException e) {
							e.printStackTrace();
						}
					}
				}.start();

				// Same -1 normalization as in initialResume.
				mCloudPCId = Sys.getCloudPCInfoInGlobalSP(MainActivity.this,
						"cloud_pc_device_id",
						Long.MAX_VALUE);
				if (mCloudPCId == -1) {
					mCloudPCId = Long.MAX_VALUE;
				}

				sCloudDeviceId = String.format("%016x", mCloudPCId);

				// workaround to get the cloud PC id when none has been stored yet
				if (mCloudPCId == Long.MAX_VALUE) {
					// Lists the user's storages off the UI thread. The first storage with the
					// media server feature is saved as the cloud PC id and sent to mHandler as
					// 6300; later entries are not checked. If none is found, or the call fails,
					// the no-cloud-PC banner is shown. Because 6300 is queued on the main looper
					// before the final runnable, checkForFirstLaunch sees the updated mCloudPCId.
					new Thread() {
						@Override
						public void run() {
							long foundId = Long.MAX_VALUE;
							try {
								L.d(TAG, "using workaround solution to get cloud pc id, start listUserStorage()......");
								List<VsDirectoryServiceTypes.UserStorage> ids = mCcdiClient.listUserStorage(mCcdiClient.getUserId(), false);
								if (ids != null) {
									for (VsDirectoryServiceTypes.UserStorage id : ids) {
										if (id.getFeatureMediaServerEnabled()) {
											long cloudPCId = id.getStorageClusterId();
											GlobalPreferencesManager.putLong(
													MainActivity.this,
													"cloud_pc_device_id",
													cloudPCId);
											foundId = cloudPCId;
											if (mHandler != null) {
												mHandler.sendMessage(mHandler.obtainMessage(6300, Long.valueOf(cloudPCId)));
											}
											break;
										}
									}
								}else {
									L.w(TAG, "listUserStorage return null!");
								}
							} catch (AcerCloudException e) {
								e.printStackTrace();
							}
							if (foundId == Long.MAX_VALUE) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!isFinishing()) {
											showBanner(BANNER_TYPE_NO_CLOUD_PC);
										}
									}
								});
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// auto show popup connect device screen
									Sys.checkForFirstLaunch(mCloudPCId,
											MainActivity.this, mSignInListener);
									if (!isFinishing()) {
										showUploadDialog();
										refreshCurrentView();
									}
								}
							});
						}
					}.start();

				} else {
					// auto show popup connect device screen
					Sys.checkForFirstLaunch(mCloudPCId, MainActivity.this, mSignInListener);
					showUploadDialog();
					refreshCurrentView();
				}

				// Runs in both branches as soon as init succeeds, without waiting for the cloud PC
				// lookup.
				Sys.startCloudMediaDbSyncDirectly(MainActivity.this);
				} else if (result == -8) {
					MusicFragActivity.showStoragePermissionDeniedDialog(MainActivity.this);
				}
			}
		}
	};

	private View.OnClickListener mAddFiletoLibClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			launchAddFileFrag();
		}
	};

	/**
	 * Returns the installed versionCode, or 0 when the package is not installed.
	 */
	public static int getVersionCode(Context context, String packageName) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					packageName, 0).versionCode;

			Log.i(TAG, "The current version code of " + packageName + " is "
					+ versionCode);

		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "NameNotFoundException!!");
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * The preference starts out true and is set to false before launching, so the import screen
	 * opens once until something sets it back. Its result returns as REQUEST_IMPORT_MUSIC.
	 */
	private void showUploadDialog() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Requires a signed-in user and a known cloud PC.
		boolean show = Sys.isSignedInAcerCloud(getApplicationContext())
				&& (mCloudPCId != Long.MAX_VALUE)
				&& pref.getBoolean("com.galdador.acermvplib.PREFERENCE_CCD_EVENT_REMOVE_ACCOUNT", true);
		if (show) {
			pref.edit().putBoolean(
					"com.galdador.acermvplib.PREFERENCE_CCD_EVENT_REMOVE_ACCOUNT", false)
					.commit();
			startActivityForResult(
					new Intent(this, ImportMusicActivity.class),
					REQUEST_IMPORT_MUSIC);
		}
	}

	/**
	 * A non-zero user id from the client leads to an in-app login with that user and device. A
	 * zero id asks for relogin with the stored device name. Exceptions are only logged.
	 */
	private void loginForUsingPortal(Context context) {
		AccountApi component = new AccountApi(context);
		long userId;
		try {
			userId = mCcdiClient.getUserId();
			long deviceId = mCcdiClient.getDeviceId();
			if (userId != 0) {
				L.i(TAG, "Acer Account exits and CCD is login, do login in app.");
				component.login(userId, deviceId,
						mUsePortalLogInListener);
			} else {
				// Acer Account has not login CCD
				L.i(TAG,
						"Acer Account exits but isLoggedIn() is false, will popup relogin dialog.");
				String deviceName = Sys.getAcerCloudId(context);
				component.relogin(deviceName, -1);
			}
		} catch (AcerCloudException e) {
			L.e(TAG, "check isLogin exception: " + e.getMessage());
		}
	}

	/**
	 * Polls getCloudState on a worker thread. While the state is 1 or 4 it sleeps 5 s and checks
	 * again, giving up after four waits, about 20 s. The final UI step reads the state once more
	 * and passes it to whichever of the three known fragment types is on top.
	 */
	private void refreshCurrentView() {
		if (!isFinishing()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					int ioac = getCloudState();
					int retryCount = 0;
					// retry while the cloud PC is offline or still connecting
					while(ioac == 1 || ioac == 4){
						try {
							L.d(TAG, "ioac state is offline, retry in 5 seconds......");
							Thread.sleep(5*1000);
						} catch (InterruptedException e) {
						}
						ioac = getCloudState();
						if (++retryCount > 3) {
							break;
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								Fragment frag = FragComponent.getTopFragment();
								int ioacState = getCloudState();
								if (frag instanceof PCloudMusicFrag) {
									mPCloudMusicFrag.updateGridView(ioacState);
								} else if (frag instanceof TMusicGridFrag) {
									mMusicGridFrag.updateGridView(ioacState);
								} else if (frag instanceof TMusicListFrag) {
									mMusicListFrag.updateListView(ioacState);
								}
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Three paths. Without an account, the welcome page opens and the SDK is still initialized.
	 * With the separate background service, the SDK is initialized directly. Otherwise init waits
	 * for an in-app login: if there is none, the account confirm screen opens, and cancelling it
	 * finishes the activity.
	 */
	private void checkIsSignInAcerCloud(){
		 if(!mHasAccount){
				Log.i(TAG, "Acer Cloud is not signed in, show welcome page");
				startWelcomeActivity();
				initSDK();
			} else if(Utils.isUsePortal(mContext)){
				Log.i(TAG, "Using Acer portal and has account, start query");
				initSDK();
			} else {
				AccountApi component = new AccountApi(mContext);
				if (component.isLoggedIn()){
					Log.i(TAG, "Music had been signed in, start query");
					initSDK();
				}else {
					Intent intent = new Intent(this, AccountConfirmActivity.class);
					startActivityForResult(intent, REQUEST_ACCOUNT_CONFIRM);
				}
			}
	 }

	/**
	 * Hiding the indicator also ends any pull-to-refresh in progress.
	 */
	private void setProgressbar(boolean set) {
		if (mActionBarHandler != null) {
			mActionBarHandler.setLoadingVisible(set);
		}
		if (!set) {
			if (mPullToRefreshAttacher != null) {
				mPullToRefreshAttacher.setRefreshComplete();
			}
		}
	}

	/**
	 * Skipped once the user chose to sign in later (welcome page result 195).
	 */
	private void startWelcomeActivity() {
		boolean later = Sys.isSignInLater(getApplicationContext());

		if (!later) {
			Intent intent = new Intent();
			intent.setClass(this, WelcomePageActivity.class);
			startActivityForResult(intent, REQUEST_SHOW_WELCOME_PAGE);
		}
	}

	public PullToRefreshAttacher.OnRefreshListener mOnPullToRefreshListener = new PullToRefreshAttacher.OnRefreshListener() {
		@Override
		public void onRefreshStarted(View view) {
			if (mActionBarHandler != null && mActionBarHandler.getMenu() != null) {
				// Pull-to-refresh is routed through MENU_ITEM_REFRESH of the top fragment, so it behaves
				// exactly like tapping refresh. Nothing happens before the menu exists.
				MenuItem refreshMenu = mActionBarHandler.getMenu().findItem(Def.MENU_ITEM_REFRESH);
				if (refreshMenu != null) {
					Fragment currentFrag = FragComponent.getTopFragment();
					if (currentFrag != null) {
						// Make sure handling of refresh menu item is same as clicking refresh menu item
						if (currentFrag instanceof PCloudMusicContentFrag) {
							((PCloudMusicContentFrag) currentFrag).onOptionsItemSelected(refreshMenu);
						} else if (currentFrag instanceof PCloudMusicFrag) {
							((PCloudMusicFrag) currentFrag).onOptionsItemSelected(refreshMenu);
						} else if (currentFrag instanceof TMusicGridFrag) {
							((TMusicGridFrag) currentFrag).onOptionsItemSelected(refreshMenu);
						} else if (currentFrag instanceof TMusicListFrag) {
							((TMusicListFrag) currentFrag).onOptionsItemSelected(refreshMenu);
						} else if (currentFrag instanceof HomeSharedItemFrag) {
							((HomeSharedItemFrag) currentFrag).onOptionsItemSelected(refreshMenu);
						}
					}
				}
			}
		}
	};

	private class MusicContentObserver extends ContentObserver {

		public MusicContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Debounces bursts of media changes. Each change removes the pending 1007 and
			// schedules a new one 5 s out, so ten changes one second apart produce a single
			// refresh 5 s after the last.
			L.i(TAG, "MusicContentObserver receive onChange!");
			mHandler.removeMessages(1007);
			mHandler.sendEmptyMessageDelayed(1007, 5000);
		}
	}

	/**
	 * Returns 0 below API 14.
	 */
	private int getActionBarHeight() {
		int result = 0;
		//Use TypedValue to get Actionbar height according to the Android version
		if (Build.VERSION.SDK_INT >= 14) {
			TypedValue tv = new TypedValue();
			getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
			result = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		return result;
	}

	/**
	 * Decides whether to show the end-of-service dialog. After the end moment it is always shown,
	 * marked as expired. Before that moment it is shown only when logged in, in the same calendar
	 * year as the end, and inside a countdown window whose reminder has not been shown yet; the
	 * first matching window wins and its flag is stored.
	 */
	private void showSunsetDialog() {
		boolean isNotify = false;
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date sunsetDate = null ;

		try {
			sunsetDate = df.parse(EXPIRED_DAY_STRING) ;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar currectCalendar = Calendar.getInstance();
		Calendar sunsetCalendar = Calendar.getInstance() ;
		sunsetCalendar.setTime(sunsetDate);
		if (currectCalendar.after(sunsetCalendar)) {
			mIsExpired = true ;
			isNotify = true ;
		} else {

			mIsExpired = false ;
			AccountApi component = new AccountApi(this);
			if ((!component.isLoggedIn()) || currectCalendar.get(Calendar.YEAR)!=sunsetCalendar.get(Calendar.YEAR)) {
				return ;
			}

			// The windows compare day-of-year numbers. With sunsetDay 200: today 200 gives 201 >
			// 200, the 1-day window. Today 195 fails the 1-day test (196) but gives 202, the 7-day
			// window. Today 150 fails 30 (180) but reaches 210, the 60-day window. Today 110 gives
			// exactly 200 >= 200, the 90-day window. Today 100 matches none.
			int currectDay = currectCalendar.get(Calendar.DAY_OF_YEAR) ;
			int sunsetDay = sunsetCalendar.get(Calendar.DAY_OF_YEAR) ;
			SharedPreferences sharedPref = mContext.getSharedPreferences(SUNSET_DAY_KEY, Context.MODE_PRIVATE) ;
			SharedPreferences.Editor editor = sharedPref.edit();
			if ((currectDay+1)>sunsetDay) {
				if (!sharedPref.getBoolean(SUNSET_DAY_1,false)) {
					isNotify = true ;
					editor.putBoolean(SUNSET_DAY_1, true);
					editor.commit() ;
				}
			} else if ((currectDay + 7) > sunsetDay) {
				if (!sharedPref.getBoolean(SUNSET_DAY_7, false)) {
					isNotify = true;
					editor.putBoolean(SUNSET_DAY_7, true);
					editor.commit();
				}
			} else if ((currectDay + 30) > sunsetDay) {
				if (!sharedPref.getBoolean(SUNSET_DAY_30, false)) {
					isNotify = true;
					editor.putBoolean(SUNSET_DAY_30, true);
					editor.commit();
				}
			} else if ((currectDay + 60) > sunsetDay) {
				if (!sharedPref.getBoolean(SUNSET_DAY_60, false)) {
					isNotify = true;
					editor.putBoolean(SUNSET_DAY_60, true);
					editor.commit();
				}
			} else if ((currectDay + 90) >= sunsetDay) {
				if (!sharedPref.getBoolean(SUNSET_DAY_90, false)) {
					isNotify = true;
					editor.putBoolean(SUNSET_DAY_90, true);
					editor.commit();
				}
			}
		}

		if (isNotify) {
			// The dialog is built once per instance; later calls only show it again. Before the
			// end it cannot be cancelled and OK dismisses it. After the end the OK button is
			// hidden and cancelling the dialog finishes the activity.
			if (mSunsetDialog == null) {
				mSunsetDialog = new AcerStyleDialog(mContext, "Sunset alert", 1);
				mSunsetDialog.setExpiredStatus(mIsExpired);
				mSunsetDialog.show();
				mSunsetDialog.setText(R.string.sunset_dialog_title);
				String appName = mContext.getString(R.string.app_name) ;
				String sunsetDay = EXPIRED_DAY_STRING2 ;
				mSunsetDialog.setSunsetContent(appName, sunsetDay);
				Button okBtn = (Button) mSunsetDialog.findViewById(R.id.dialog_body_button_ok) ;
				if (! mIsExpired) {
					mSunsetDialog.setCancelable(false);
					okBtn.setText(R.string.sunset_dialog_button) ;
					okBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mSunsetDialog.dismiss();
						}
					});
				} else {
					okBtn.setVisibility(View.INVISIBLE);
					mSunsetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							MainActivity.this.finish();
						}
					});
				}
			}

			if (!mSunsetDialog.isShowing()){
				mSunsetDialog.show() ;
			}
		}
	}

	/**
	 * An upward fling of more than 100 px hides the countdown bar; for example, a fling from y 500
	 * up to y 380 gives 120. Every fling is reported as handled.
	 */
	class SunsetGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float pointDownY = e1.getRawY();
			float pointUpY = e2.getRawY();
			if (mSunsetInfo.getVisibility() == View.VISIBLE) {
				if (pointDownY - pointUpY > 100) {
					mSunsetInfo.setVisibility(View.GONE);
					return true;
				}
			}
			return true;
		}
	}

	/**
	 * Shows the countdown bar when the end moment is still ahead, in the same year and at most 90
	 * days away, using the same day-of-year numbers as the dialog. The bar shows sunsetDay -
	 * currectDay (for example, 200 - 150 = 50) and the content text with %appname% replaced. Its
	 * help link hides the bar and opens SunsetActivity. Touches on the bar go through the gesture
	 * detector and are all consumed.
	 */
	private void setSunsetStatus() {

		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date sunsetDate = null ;
		try {
			sunsetDate = df.parse(EXPIRED_DAY_STRING) ;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar currectCalendar = Calendar.getInstance();
		Calendar sunsetCalendar = Calendar.getInstance() ;
		sunsetCalendar.setTime(sunsetDate);
		if (!currectCalendar.after(sunsetCalendar) && currectCalendar.get(Calendar.YEAR)==sunsetCalendar.get(Calendar.YEAR)) {
			int currectDay = currectCalendar.get(Calendar.DAY_OF_YEAR) ;
			int sunsetDay = sunsetCalendar.get(Calendar.DAY_OF_YEAR) ;
			if ((currectDay + 90) >= sunsetDay) {
				mSunsetInfo = findViewById(R.id.sunset_info_bar) ;
				mSunsetToHelp = findViewById(R.id.sunset_bar_help) ;
				mGestureDetector = new GestureDetector(getApplication(), new SunsetGestureDetector()) ;

				mSunsetToHelp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mSunsetInfo.setVisibility(View.GONE);
						Intent intent = new Intent(mContext, SunsetActivity.class);
						startActivity(intent);
						mSunsetInfo.invalidate();
					}
				});


				mSunsetInfo.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (mGestureDetector.onTouchEvent(event)) ;
						return true;
					}
				});


				TextView day = (TextView) findViewById(R.id.sunset_bar_day) ;
				TextView content = (TextView) findViewById(R.id.sunset_bar_content) ;
				int dayNumber = sunsetDay - currectDay ;
				day.setText(String.valueOf(dayNumber));
				String contentString = getString(R.string.sunset_bar_content).replace("%appname%", getString(R.string.app_name)) ;
				content.setText(contentString);
				mSunsetInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	private View.OnClickListener mSignInListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 AccountUtils.login(MainActivity.this, REQUEST_SHOW_WELCOME_PAGE, 0);
		}
	};

	/**
	 * Runs after every cloud PC id change from messages 6300 and 6301.
	 */
	private void updateBanner() {
		if (mCloudPCId == Long.MAX_VALUE) {
			showBanner(BANNER_TYPE_NO_CLOUD_PC);
		}else{
			hideBanner();
		}
	}

	/**
	 * Disables adding playlists while the banner is shown. Clicking the banner runs
	 * showConnectToDevice.
	 */
	private void showBanner(int bannerType) {
		View bannerView = findViewById(R.id.banner);
		switch (bannerType) {
		case BANNER_TYPE_NO_CLOUD_PC:
			if (mActionBarHandler != null) {
				mActionBarHandler.enableAddPlaylist(false);
			}
			bannerView.setOnClickListener(mOnLoginClickListener);
			TextView textView = (TextView) bannerView.findViewById(R.id.banner_text);
			textView.setText(R.string.banner_message);
			break;

		default:
			break;
		}
		bannerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Re-enables adding playlists.
	 */
	private void hideBanner() {
		if (mActionBarHandler != null) {
			mActionBarHandler.enableAddPlaylist(true);
		}
		View bannerView = findViewById(R.id.banner);
		bannerView.setVisibility(View.GONE);
	}

	/**
	 * Payload of message 4002: errCode holds the folded status code, and uuid the renderer it came
	 * from.
	 */
	private class DmrStatusData {
		int errCode;
		String uuid;
	}

	private class CloudPCStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED")) {
						// A connection state of 2, which is also the default, cancels the IOAC
						// timer if it is running. Connection and power mode changes both send 6200
						// to the top fragment, and an unlink is only logged.
						int state = intent.getIntExtra("com.galdador.ccd.extra.EXTRA_CLOUDPC_CONNECTION_STATE", 2);
						if (state == 2 && mIoacUtility.isTimerStarted()) {
							mIoacUtility.cancelTimer();
						}
						if (mFragHandler != null) {
							mFragHandler.sendEmptyMessage(6200);
						}
					} else if (action.equals("com.galdador.ccd.action.ACTION_CLIENT_POWER_MODE_CHANGED")) {
						if (mFragHandler != null) {
							mFragHandler.sendEmptyMessage(6200);
						}
					} else if (action.equals("com.galdador.ccd.action.ACTION_DEVICE_IS_UNLINKED")) {
						Log.e(TAG, "get ACTION_DEVICE_IS_UNLINKED from CCD");
					}
				}
			}
		}
	}
}
