/*
 * Shows one tablet list of songs, chosen by the adapter code in the bundle: all songs (4), a
 * playlist (5), an album (6), an artist (7), a genre (8) or the now-playing queue (9). onResume
 * starts the fetch through DataManager, PlayerDataManager, NowPlayingDBManager or a
 * PlayListContentParser, and the results come back as messages to AppHandler on the main thread.
 * Message 1009 first sizes the backing list with null placeholder rows, and message 1006 then
 * fills ranges of it, after which rows are redrawn and thumbnails are requested. Playlists keep
 * their rows in mPlaylistAdapterItems and every other view uses mAdapterList;
 * getCurrentAdapterList picks between the two. Multi-select and reorder modes swap the list
 * listeners, and a menu action on a selection that still holds placeholders is parked in the root
 * view's tag until loading fills them.
 */
package com.galdador.c5music.fragment.tablet;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.contextmenu.DetailDialog;
import com.galdador.c5music.contextmenu.SelectPlaylistDialog;
import com.galdador.c5music.fragment.PCloudMusicFrag;
import com.galdador.c5music.function.component.DataManager;
import com.galdador.c5music.function.component.DeleteHandler;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.function.component.MusicPlayerManager;
import com.galdador.c5music.function.component.NowPlayingDBManager;
import com.galdador.c5music.function.component.PinHandler;
import com.galdador.c5music.function.component.PlayListContentParser;
import com.galdador.c5music.function.component.PlayListContentParser.ParseResultHolder;
import com.galdador.c5music.function.component.PlayerDataManager;
import com.galdador.c5music.function.component.PlaylistHandler;
import com.galdador.c5music.function.component.SearchCore;
import com.galdador.c5music.receiver.ContentTransmissionReceiver;
import com.galdador.c5music.utility.ActionBarHandler;
import com.galdador.c5music.utility.AlbumArtController;
import com.galdador.c5music.utility.Def;
import com.galdador.c5music.utility.FragAction;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.c5music.utility.SortTypeCache;
import com.galdador.c5music.utility.TouchInterceptor;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.galdador.cloudmediacorelib.cache.data.PlayList;
import com.galdador.cloudmediacorelib.ui.DLNAPopupWindow;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

/**
 * The FragUtils methods attachFragInfo and detachFragInfo are forwarded to FragAction from
 * onResume and onPause; the value that attachFragInfo returns is used as the cloud PC id.
 */
public class TMusicListFrag extends Fragment implements FragUtils {

	private final static String TAG = "TMusicListFrag";

	/**
	 * A resource id used only as a view-tag key: each row's cloud, waiting and downloading icons
	 * store their list position under it, so mCloudIconClickListener can find the item that was
	 * tapped.
	 */
	private static final int TAG_ITEM_POSITION = R.id.action_button_back;

	/**
	 * Both codes are purged in removeAllMessage; only MSG_DELETE_ADAPTER_ITEM has a case in
	 * AppHandler.
	 */
	private static final int MSG_UPDATE_LIST_ITEM = 30;
	private static final int MSG_DELETE_ADAPTER_ITEM = 31;

	private LayoutInflater mInflater;
	private RelativeLayout mArtView;
	private RelativeLayout mSingleArtView;
	private RelativeLayout mSingleArtViewPort;
	private Dialog mProgressDialog;

	/**
	 * Rows of the playlist view (adapter 5). Message 1009 may pad it with null placeholders, and
	 * message 1006 later replaces them.
	 */
	protected ImageArrayList<FragItemObj.PlayerAudioInfo> mPlaylistAdapterItems;

	private View mArtGroupWrapper;
	private QuickActionPopupWindow mQPopupWindow;
	private DLNAPopupWindow mDMSPopupWindow;

	private MainActivity mActivity = null;
	private SelectPlaylistDialog mSelectPlaylistDialog;
	private ActionBarHandler mActionBarHandler = null;
	private PlaylistHandler mPlaylistHandler;
	private PinManager mPinManager = null;
	private PinHandler mPinHandler;
	private ImageDownloader mImageDownloader = null;
	private DeleteHandler mDeleteHandler;
	private DataManager mDataManager;
	private PlayerDataManager mPlayerDataManager;

	/**
	 * Parsed playlist that arrives inside a ParseResultHolder. The previous instance is released
	 * when it is replaced. Reorder, playlist delete and the hide-cloud check of message 1016 all
	 * depend on it being non-null.
	 */
	private PlayList mPlaylist;
	private ArrayList<PlayList> mPlaylists;

	private int mListViewLayout;
	protected PlaylistItemListAdapter mPlaylistAdapter;

	private String mInputedAlbumID = null;
	private String mInputedAlbumName = null;
	private String mInputedAlbumArtist = null;
	private String mInputedGenreId = null;
	private String mInputedGenreName = null;
	/**
	 * Stays -1 unless the bundle supplies an id; the action bar marks the view as playlist content
	 * only for ids of 0 or more.
	 */
	private long mPlaylistDbId = -1;
	private String mPlaylistName = null;
	private int mInputedMediaSource;
	/**
	 * Long.MAX_VALUE stands for no cloud PC; onResume and messages 6300/6301 compare new ids
	 * against it to detect a switch of PC.
	 */
	private long mCloudPCId = Long.MAX_VALUE;

	// adapter type: 4 songs, 5 playlist, 6 album, 7 artist, 8 genre, 9 now playing
	private int mCurrentAdapter = 4;
	/**
	 * Counts outstanding fetches. startDataFetcher resets it to 0 and adds one per started fetch,
	 * and updateListContent subtracts one per completion. The playlist path adds nothing, so its
	 * first completion drops the count to -1, which the <= 0 checks still treat as finished.
	 */
	private int mProgressCount = 0;

	private boolean mShowAlbumInfoInTitle = false;
	/**
	 * Creation time of the current ImageDownloader. It is registered with ImageDLCallback.setToken
	 * and handed to every callback built for that downloader.
	 */
	private long mTimeToken = 0;

	/**
	 * Set by setExtraBundle and read in getIntent during onActivityCreated, so it must be supplied
	 * before then.
	 */
	private Bundle mBundle = null;

	/**
	 * Priority of the UI thread captured in onCreate. The scroll listener raises the thread to
	 * THREAD_PRIORITY_DISPLAY while scrolling and restores this value when scrolling stops.
	 */
	private int mUIThreadPriority;

	protected SongListAdapter mSongListAdapter = null;
	protected AlbumItemListAdapter mAlbumListAdapter = null;
	protected ArtistItemListAdapter mArtistListAdapter = null;
	protected GenreItemListAdapter mGenreListAdapter = null;

	/**
	 * Backing rows for every view except playlists. releaseRes clears it and sets it to null, and
	 * setupAdapter creates a new one on the next onStart.
	 */
	private ImageArrayList<FragItemObj.PlayerAudioInfo> mAdapterList = null;

	private AppHandler mHandler;

	private ListView mListView = null;
	private AlbumArtController mArtController = null;

	/**
	 * Set by releaseRes in onDestroy and cleared in onStart; while it is true AppHandler drops
	 * every message, so late results cannot touch the released lists.
	 */
	private boolean mResReleased = false;
	private boolean mHasAccount = false;

	/**
	 * Written by the scroll listener; ensureDLVisibleItem uses it to decide whether thumbnails are
	 * requested downward from the first visible row or upward from the last.
	 */
	private int mScrollDirection = View.FOCUS_DOWN;

	/**
	 * Static, so all instances share one value. It holds the activity's cloud state and is passed
	 * to PCloudMusicFrag.updateListItemView for each bound row. It is refreshed in onResume, by
	 * menu id 6200, by message 6200, by message 1009 for cloud sources and through
	 * updateListView(int).
	 */
	private static int mIoacState = 2;

	private UploadManager mUploadManager = null;
	private ContentTransmissionReceiver mTransmissionReceiver = null;
	private NowPlayingDBManager mNowPlayingDBManager = null;

	private Menu mMenu = null;

	private PullToRefreshAttacher mPullToRefreshAttacher = null;

	@Override
	public void onAttach(Context activity) {
		// The context is kept only when it is a MainActivity; any other host leaves mActivity null
		// and is logged.
		super.onAttach(activity);
		mActivity = (activity instanceof MainActivity) ? (MainActivity) activity : null;
		if (mActivity == null) {
			L.e(TAG, "mActivity is null.");
		}
		// Called here with mMenu still null, so that getIntent and setActionBar have a handler;
		// onCreateOptionsMenu calls it again with the real menu.
		mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);
		mPullToRefreshAttacher = mActivity.getPullToRefreshAttacher();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so updateUI inside getIntent can reach the art views. getIntent
		// must come before setContainerId, because getAlbumIdentifier reads the adapter code and
		// the album, artist and genre values that getIntent fills.
		L.i(TAG);
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		getIntent();
		mDataManager.setContainerId(getAlbumIdentifier());
		addPullToRefreshView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts a fixed key and value into the state bundle so the saved state always holds at
		// least one entry; this class never reads them back.
		String dummyKey = "WORKAROUND_FOR_BUG_19917_KEY";
		String dummyValue = "WORKAROUND_FOR_BUG_19917_VALUE";
		outState.putString(dummyKey, dummyValue);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.i(TAG);
		super.onCreate(savedInstanceState);
		// The handler is created first because DataManager, DeleteHandler and PlayerDataManager
		// all receive it, and all their results are posted back through it. mActivity is
		// dereferenced throughout, so onAttach must have stored a MainActivity.
		mHandler = new AppHandler();
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPinManager = new PinManager(mActivity);
		mPinHandler = new PinHandler(mActivity);
		mDataManager = new DataManager(mActivity, mHandler, mActivity.getCcdiClient());
		mPlaylistHandler = new PlaylistHandler(mActivity, mDataManager, mActivity.getDBManager());
		// Remembered so the scroll listener can restore the thread's priority after raising it
		// during a fling.
		mUIThreadPriority = Process.getThreadPriority(Process.myTid());
		mDeleteHandler = new DeleteHandler(mActivity, mHandler, mActivity.getCcdiClient(), mDataManager, mPinHandler);

		mUploadManager = new UploadManager(mActivity);
		mHasAccount = Sys.isSignedInAcerCloud(mActivity);
		// The stored cloud PC id, read with Long.MAX_VALUE as the default when none is saved.
		mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mActivity, "cloud_pc_device_id", Long.MAX_VALUE);
		mPlayerDataManager = new PlayerDataManager(mActivity, mHandler, mActivity.getCcdiClient());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		L.i(TAG);
		// Receivers are registered here and unregistered in onDestroyView, so the two stay paired
		// across view rebuilds. The transmission receiver is registered only while signed in.
		if (Sys.isSignedInAcerCloud(mActivity)) {
			registerTransmissionReceiver();
		}
		registerMyReceiver();

		mView = inflater.inflate(R.layout.song_list_frag, container, false);
		mListView = (ListView) mView.findViewById(R.id.song_list_view);
		mArtGroupWrapper = mView.findViewById(R.id.album_art_view_wrapper);
		// These are the listeners for normal mode; enterMultiSelectWithSelectedPosition replaces
		// them and leaveMultiSelect puts them back.
		mListView.setOnItemClickListener(mListViewClickListener);
		mListView.setOnScrollListener(mListViewScrollListener);
		mListView.setOnItemLongClickListener(mListItemLongClickListener);

		mArtView = (RelativeLayout) mView.findViewById(R.id.album_art_view);
		mSingleArtView = (RelativeLayout) mView.findViewById(R.id.album_single_art_view);
		mSingleArtViewPort = (RelativeLayout) mView.findViewById(R.id.album_single_art_view_port);

		// Drives the strip of album art beside the artist list; notifyAdapterChange feeds it the
		// positions of the title rows.
		mArtController = new AlbumArtController(mActivity, mListView, mArtView);

		mSelectPlaylistDialog = new SelectPlaylistDialog(mActivity);
		mSelectPlaylistDialog.setOnDialogResultListener(mDialogResultListener);

		// A single dialog instance that is reused for deletes, add-to-playlist and menu actions
		// waiting for placeholders to load.
		mProgressDialog = Sys.showProgressDialog(mActivity, R.string.app_name, R.string.progress_msg, false);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissing the dialog clears any parked menu item, so ending the wait also drops
				// the pending action.
				mView.setTag(null);
			}
		});

		mDataManager.setAbsListView(mListView);
		return mView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		L.i(TAG);
		// The menu is kept because refreshMenu and onOptionsItemSelected use mMenu outside this
		// callback.
		mMenu = menu;
		mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);
		// The Play To item is always hidden in this fragment.
		menu.findItem(Def.MENU_ITEM_PLAY_TO).setVisible(false);
		updateActionFunctions();
		mPinManager.getQueueSize();
		mUploadManager.getQueueSize();
		super.onCreateOptionsMenu(menu, inflater);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The open menu is closed before the action runs, including for actions that are parked
    	// and replayed later.
    	mMenu.close();
        boolean result = false;
        int id = item.getItemId();
        if (mActionBarHandler.isMultiSelect()
        		&& (id != Def.MENU_ITEM_SLIDESHOW)) {

        	// A parked action replayed by checkIfMultiSelectFunctionContinue arrives while the
        	// dialog is still up; dismissing it here ends the wait before the action runs or is
        	// parked again.
        	if (mProgressDialog.isShowing()) {
        		mProgressDialog.dismiss();
        	}
        	if (mActionBarHandler.hasSelectedNullItem()) {
        		// When the selection includes placeholder rows whose data has not arrived yet, the
        		// menu item is parked in the root view's tag and the progress dialog is shown.
        		// checkIfMultiSelectFunctionContinue replays it once no selected placeholder is
        		// left. Play (MENU_ITEM_SLIDESHOW) skips this and runs at once on what is loaded.
        		mView.setTag(item);
        		mProgressDialog.show();
        		return false;
        	}
        }

        switch (id) {
            case Def.MENU_ITEM_OFFLINE:
            	AnalyticsUtil.getInstance().sendEvent("download", "cloud", 0);
            	// falls through: download and remove-from-device share the pin logic
            case Def.MENU_ITEM_REMOVE_CACHE: {
            	// OFFLINE pins the selection for offline use, and REMOVE_CACHE, which it falls
            	// into, unpins it.
            	boolean pin = (id == Def.MENU_ITEM_OFFLINE) ? true : false;
            	boolean needRefresh;
	            // Playlist rows are pinned through pinPlaylistItems; every other view goes through
	            // pinItems with its container id.
	            if (mCurrentAdapter == 5) {
	            	needRefresh = mPinHandler.pinPlaylistItems(getAlbumIdentifier(), getCurrentAdapterList(), pin);
	            } else {
	            	needRefresh = mPinHandler.pinItems(getAlbumIdentifier(), getCurrentAdapterList(), pin);
	            }
	            if (needRefresh) {
	            	// When unpinning while cloud content is hidden, MusicUtils.removeSelectedItems
	            	// is run on the list, and then the empty check and a redraw follow.
	            	if (!pin && MusicUtils.sHideCloudContent) {
	            		MusicUtils.removeSelectedItems(getCurrentAdapterList());
	            		checkContentIsEmpty();
	            		notifyAdapterChange();
	            	}
	            	leaveMultiSelect(false);
	            }
            	break;
            }
            case Def.MENU_ITEM_ADD_TO_PLAYLIST:
            	addToPlayList();
            	result = true;
            	break;
            case Def.MENU_ITEM_SHOW_CLOUD:
            	// The hide-cloud flag is static in MusicUtils and therefore shared app-wide;
            	// refresh(true) refetches this list so it takes effect at once.
            	MusicUtils.sHideCloudContent = false;
            	refresh(true);
            	result = true;
            	break;
            case Def.MENU_ITEM_HIDE_CLOUD:
            	MusicUtils.sHideCloudContent = true;
            	refresh(true);
            	result = true;
            	break;
            case Def.MENU_ITEM_SETTINGS:
            	MusicUtils.startSettingsActivity(mActivity);
            	result = true;
                break;
            case Def.MENU_ITEM_REFRESH:
            	// With false, non-playlist views start a cloud media sync instead of refetching;
            	// playlists refetch directly.
            	refresh(false);
                break;
            case Def.MENU_ITEM_REMOVE_FROM_PLAYLIST:
            // Both items go through prepareDelete, which removes entries from the playlist when
            // the adapter is 5 and deletes files otherwise.
            case Def.MENU_ITEM_CONFIRM_DELETE:
            	prepareDelete();
            	result = true;
            	break;
            case Def.MENU_ITEM_CANCEL_DELETE:
                result = true;
                break;
            case Def.MENU_ITEM_SEARCH:
            	// The search cache is flagged for clearing before search mode is entered.
            	SearchCore.sClearCache = true;
            	mActivity.enterSearch(false);
            	break;
            case Def.MENU_ITEM_SLIDESHOW:
            	// -1 tells openMusic to play the multi-selected rows rather than a single
            	// position.
            	openMusic(-1);
            	leaveMultiSelect(false);
            	result = true;
            	break;
            case Def.MENU_ITEM_DETAILS: {
            	// Only the first selected item gets a details dialog; with nothing selected the
            	// multi-select mode stays active.
            	BaseListItem songItem = mActionBarHandler.getFirstSelectedItem();
            	if (songItem != null) {
            		openDetailDialog(songItem);
            		leaveMultiSelect(false);
            		result = true;
            	}
                break;
            }
            case Def.MENU_ITEM_DELETE:
            	mActionBarHandler.showConfirmDeleteDialog(mCurrentAdapter);
            	break;
            case Def.MENU_ITEM_SELECT_ITEM:
            	enterMultiSelect();
            	result = true;
                break;
            case Def.MENU_ITEM_ADD_FILE:
            	mActivity.launchAddFileFrag();
            	break;
            case Def.MENU_ITEM_DOWNLOAD_QUEUE:
            case Def.MENU_ITEM_UPLOAD_QUEUE: {
            	// The download queue opens the transmission screen with method 1 and the upload
            	// queue with method 2.
            	int method = (id == Def.MENU_ITEM_DOWNLOAD_QUEUE) ? 1 : 2;
            	mActivity.enterTransmissionActivity(method);
            	break;
            }
            case Def.MENU_ITEM_PLAYLIST_REORDER:
            	enterRearrangeMode();
                break;
            case 6200:
            	// The same refresh of the cloud state that AppHandler performs for message 6200.
            	mIoacState = mActivity.getCloudState();
            	mListView.invalidateViews();
            	break;
            case android.R.id.home:
            	mActivity.onBackPressed();
            	break;
            default:
            	break;
        }
        // Runs after every handled item; the parking return above skips it.
        mActivity.refreshMenu(this, mMenu);
        return result;
    }

    private void openMusic(int pos) {
    	// The analytics event depends on the view and on whether an account is signed in, and it
    	// is sent before any playback starts.
    	AnalyticsUtil.getInstance().sendEvent(MusicUtils.getPlayActionForGA(mCurrentAdapter, mHasAccount), null, 0);
     	MusicPlayerManager mgr = new MusicPlayerManager(mActivity);
     	// With pos == -1 the selected rows are played, and isSelectAll is passed along, presumably
     	// so placeholders covered by select-all count too. Playlists hand over
     	// mPlaylistAdapterItems and all other views mAdapterList.
     	if (pos == -1) {
 	       	if (5 != mCurrentAdapter) {
 	       		mgr.playMultiSelectItems(mDataManager.getCurrentViewIdList(), mAdapterList, mActionBarHandler.isSelectAll());
 	       	} else {
 	       		mgr.playMultiSelectItems(mDataManager.getCurrentViewIdList(), mPlaylistAdapterItems, mActionBarHandler.isSelectAll());
 	       	}
    	} else {
    		// The now-playing view replays its queue by index. Other views pass the adapter code,
    		// the list position and the current view id list, so a row index is interpreted
    		// against the full list, title rows included.
    		if (9 == mCurrentAdapter) {
    			mgr.playNowPlayingContents(pos);
    		} else {
    			if (5 != mCurrentAdapter) {
	    			mgr.playContents(
	    					mCurrentAdapter,
	    					pos,
	    					mDataManager.getCurrentViewIdList(),
	    					mAdapterList);
    			} else {
    				mgr.playContents(
	    					mCurrentAdapter,
	    					pos,
	    					mDataManager.getCurrentViewIdList(),
	    					mPlaylistAdapterItems);
    			}
    		}
    	}
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The normal menu is prepared only outside multi-select and reorder mode and never for now
		// playing, so those modes keep the menu they set up themselves.
		if (mActionBarHandler == null) {
			L.w(TAG, "ActionBar handler is null");
		} else if (mActionBarHandler != null
				&& !mActionBarHandler.isMultiSelect()
				&& !mActionBarHandler.isReorderMode()
				&& 9 != mCurrentAdapter) {
			mActionBarHandler.prepareOptionMenu();
			updateDeleteStringResource();
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		L.i(TAG, " " + this);
		// The managers are stopped before releaseRes; after releaseRes sets mResReleased, any
		// message still queued is ignored.
		if (mDataManager != null) {
			mDataManager.onDestroy();
		}
		if (mPlayerDataManager != null) {
			mPlayerDataManager.onDestroy();
		}
		releaseRes();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		L.i(TAG, " " + this);
		super.onResume();

		// The songs view reads the account state again here. Other views stop at once when the
		// activity reports that sign-in status changed from mHasAccount, which skips all fetching
		// below.
		if (mCurrentAdapter == 4) {
			mHasAccount = Sys.isSignedInAcerCloud(mActivity);
		} else if (mActivity.isSignInStatusChanged(mHasAccount)) {
			return;
		}

		FragComponent.setTopFragment(this);
		setActionBar();
		mDataManager.resetCloudQueryReady();
		// The returned value is the current cloud PC id. Without an account it is forced to
		// Long.MAX_VALUE, so signing out is never treated as a switch of PC.
		long cloudPCId = attachFragInfo(mActivity, mHandler);
		if (!mHasAccount) {
			cloudPCId = Long.MAX_VALUE;
		} else if (cloudPCId != mCloudPCId) {
			// A switched PC in the songs view only drops cached cloud data and resets the cloud
			// query; any other view restarts the whole activity.
			if (mCurrentAdapter == 4) {
				SortTypeCache.clearCachedCloudData();
				mDataManager.resetCloudQueryReady();
			} else {
				mActivity.restartActivity();
			}
		}
		mCloudPCId = cloudPCId;
		if (9 == mCurrentAdapter) {
			ArrayList<String> idList;
			int size;
			// The now-playing view loads according to the player's content provider. Provider 1
			// with a playlist source fetches playlist data and returns early, skipping the adapter
			// rebind and the cloud state check below. Provider 1 otherwise converts the numeric
			// ids to strings for startFetchNowPlayingData. Provider 2 fetches by id list, provider
			// 3 reads the now-playing database on a thread created on first use, and any other
			// value is logged and returns.
			switch (MusicPlayerManager.sContentProvider) {
			case 1: {
				if (5 == MusicPlayerManager.sPlayerIdList.adapter) {
					mPlayerDataManager.startFetchNowPlayingPlaylistData(
						mHandler,
						MusicPlayerManager.sPlayerIdList.playlistDbId,
						MusicPlayerManager.sPlayerIdList.idList);
					return;
				} else {
					idList = new ArrayList<String>();
					size = MusicPlayerManager.sPlayerIdList.idList.size();
					for (int i = 0; i < size; ++i) {
						idList.add(String.valueOf(MusicPlayerManager.sPlayerIdList.idList.get(i)));
					}
					mPlayerDataManager.startFetchNowPlayingData(
						MusicPlayerManager.sPlayerIdList.source,
						MusicPlayerManager.sPlayerIdList.adapter,
						idList);
				}
				break;
			}
			case 2:
				mPlayerDataManager.startFetchNowPlayingPlaylistData(
					mHandler,
					MusicPlayerManager.sPlayerIdList.idList);
				break;
			case 3:
				if (mNowPlayingDBManager == null) {
					mNowPlayingDBManager = new NowPlayingDBManager(mActivity, mHandler);
				}
				mNowPlayingDBManager.startFetchDBThread();
				break;
			default:
				L.w(TAG, "invalid source: " + MusicPlayerManager.sContentProvider);
				return;
			}
			// Points the song adapter at mAdapterList again, since setupAdapter may have replaced
			// that list after a release.
			mSongListAdapter.setAdapterList(mAdapterList);
		} else {
			startDataFetcher();
		}
		// Rows are redrawn only when the cloud state actually changed while the fragment was away.
		int tempState = mIoacState;
		mIoacState = mActivity.getCloudState();
		if (tempState != mIoacState) {
			mListView.invalidateViews();
		}

	}

	@Override
	public void onPause() {
		L.i(TAG);
		// The downloader is freed while paused; notifyAdapterChange creates a new one with a new
		// token once rows are refreshed.
		releaseImageDownloader();
        detachFragInfo(mActivity, mHandler);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		L.i(TAG, " " + this);
		// Mirrors the registration in onCreateView.
		unregisterTransmissionReceiver();
		unregisterMyReceiver();
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		L.i(TAG, " " + this);
		super.onStart();
		mDataManager.onStart();
		mPlayerDataManager.onStart();
		// Clearing the released flag lets AppHandler accept messages again. setupAdapter then
		// recreates mAdapterList if releaseRes nulled it.
		mResReleased = false;
		setupAdapter();
		if (mActionBarHandler != null) {
			mActionBarHandler.setOnTitleClickListener(mTitleClickListener);
			mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
			mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
		}
	}

	@Override
	public void onStop() {
		L.i(TAG, " " + this);
		// The listed message codes are purged so results queued before stopping are not applied to
		// a stopped fragment.
		mDataManager.onStop();
		mPlayerDataManager.onStop();
		removeAllMessage();
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation changes which art panes are shown and, on 7-inch tablets, the row layout.
		// invalidateViews makes getView rebind every row, and rows whose layout tag no longer
		// matches are inflated again.
		updateUI();
		mListView.invalidateViews();
	}

	/*
	 * Get the intent from other fragment
	 */
	public void setExtraBundle(Bundle bundle) {
		// Must be called before onActivityCreated, because getIntent reads it there.
		mBundle = bundle;
	}

	private void getIntent() {
		// With no bundle the adapter code keeps its current value (4 unless set elsewhere), and
		// only the UI is laid out.
		if (mBundle == null) {
			L.i(TAG, "bundle is null, it may be called by now playing list");
			updateUI();
		} else {
			mActionBarHandler.setIsPlaylistContent(false);
			// The per-view keys differ: album and genre read their source from
			// "intent_album_source" while artist uses the MEDIA_SOURCE extra, and playlists always
			// use source 0.
			mCurrentAdapter = mBundle.getInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER");
			L.i(TAG, "current Adapter: " + mCurrentAdapter);
			switch (mCurrentAdapter) {
			case 6:
				mInputedAlbumID = mBundle.getString("AlbumId");
				mInputedAlbumName = mBundle.getString("AlbumName");
				mInputedAlbumArtist = mBundle.getString("AlbumArtist");
				mInputedMediaSource = mBundle.getInt("intent_album_source");
				break;
			case 7:
				mInputedAlbumArtist = mBundle.getString("AlbumArtist");
				mInputedMediaSource = mBundle.getInt("com.galdador.c5music.extra.MEDIA_SOURCE");
				break;
			case 8:
				mInputedGenreId = mBundle.getString("com.galdador.c5music.extra.GENRE_ID");
				mInputedGenreName = mBundle.getString("GenreName");
				mInputedMediaSource = mBundle.getInt("intent_album_source");
				break;
			case 5:
				mPlaylistDbId = mBundle.getLong("com.galdador.c5music.extra.EXTRA_PLAYLIST_DBID");
				mPlaylistName = mBundle.getString("PlaylistName");
				mInputedMediaSource = 0;
				// The action bar treats the view as playlist content only for a real database id
				// of 0 or more.
				mActionBarHandler.setIsPlaylistContent(mPlaylistDbId >= 0);
				break;
			default:
				break;
			}
			updateUI();
		}
	}

	private void updateUI() {
		// All art panes are hidden first, so each case only has to turn on the panes it uses.
		mArtGroupWrapper.setVisibility(View.GONE);
		mSingleArtView.setVisibility(View.GONE);
		mSingleArtViewPort.setVisibility(View.GONE);
		mArtView.setVisibility(View.GONE);
		int orientation = getResources().getConfiguration().orientation;
		mListViewLayout = R.layout.song_list_item;
		switch (mCurrentAdapter) {
		// Album: landscape shows the single-art pane inside the wrapper, portrait shows the
		// portrait pane above the list.
		case 6:
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mArtGroupWrapper.setVisibility(View.VISIBLE);
				mSingleArtView.setVisibility(View.VISIBLE);
			} else {
				mSingleArtViewPort.setVisibility(View.VISIBLE);
			}
			break;
		// Artist: landscape shows the art strip beside the list, so title rows leave out their own
		// album art; in portrait the art is drawn inside each title row instead.
		case 7:
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mArtGroupWrapper.setVisibility(View.VISIBLE);
				mArtView.setVisibility(View.VISIBLE);
				mShowAlbumInfoInTitle = false;
			} else {
				mShowAlbumInfoInTitle = true;
			}
			break;
		default:
			break;
		}
		// 7-inch tablets in portrait use the narrow row layout, in which the adapters put the
		// artist into the first data field and leave out the second.
		if (mActivity.is7InchTablet) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				mListViewLayout = R.layout.song_list_item_port;
			} else {
				mListViewLayout = R.layout.song_list_item;
			}
		}
	}

	private void setupAdapter() {

		// Created on first start and again after releaseRes nulled it.
		if (mAdapterList == null) {
			mAdapterList = new ImageArrayList<PlayerAudioInfo>();
		}
		// setAdapter is called only when the list holds a different adapter, because setting an
		// adapter again resets the ListView's scroll position.
		BaseAdapter adapter = (BaseAdapter)mListView.getAdapter();
		switch (mCurrentAdapter) {
		case 4:
		case 9:
			if (mSongListAdapter == null) {
				mSongListAdapter = new SongListAdapter();
			}
			// SongListAdapter keeps its own reference to the list, so it has to be re-pointed
			// whenever mAdapterList changes.
			mSongListAdapter.setAdapterList(mAdapterList);
			if (adapter != mSongListAdapter) {
				mListView.setAdapter(mSongListAdapter);
			}
			break;
		case 5:
			// The playlist rows are created on first use, because playlist results are only
			// written into an existing list.
			if (mPlaylistAdapterItems == null) {
				mPlaylistAdapterItems = new ImageArrayList<FragItemObj.PlayerAudioInfo>();
			}
			if (mPlaylistAdapter == null) {
				mPlaylistAdapter = new PlaylistItemListAdapter();
			}
			if (adapter != mPlaylistAdapter) {
				mListView.setAdapter(mPlaylistAdapter);
			}
			break;
		case 6:
			if (mAlbumListAdapter == null) {
				mAlbumListAdapter = new AlbumItemListAdapter();
			}
			if (adapter != mAlbumListAdapter) {
				mListView.setAdapter(mAlbumListAdapter);
			}
			break;
		case 7:
			if (mArtistListAdapter == null) {
				mArtistListAdapter = new ArtistItemListAdapter();
			}
			if (adapter != mArtistListAdapter) {
				mListView.setAdapter(mArtistListAdapter);
			}
			break;
		case 8:
			if (mGenreListAdapter == null) {
				mGenreListAdapter = new GenreItemListAdapter();
			}
			if (adapter != mGenreListAdapter) {
				mListView.setAdapter(mGenreListAdapter);
			}
			break;
		default:
			break;
		}

		// The transmission receiver exists only while signed in; it is given the list, the view
		// code and the ListView, presumably to update transfer icons in place.
		if (mTransmissionReceiver != null) {
			mTransmissionReceiver.setAdapterList(
				getCurrentAdapterList(),
				mCurrentAdapter,
				mListView);
		}
	}

	/**
	 * Set ActionBar's title,spinner,back key...etc
	 */
	private void setActionBar() {
		// Returning in multi-select or reorder mode keeps onResume from resetting a mode the user
		// is still in.
		if (mActionBarHandler == null
				|| mActionBarHandler.isMultiSelect()
				|| mActionBarHandler.isReorderMode()) {
			return;
		}
		// Forced, so the normal listeners and pull-to-refresh are installed even when multi-select
		// was not active.
		leaveMultiSelect(true);

		mActionBarHandler.setBackKeyVisibility(mCurrentAdapter != 4);
		mActionBarHandler.setSpinnerEnable(false);
		switch (mCurrentAdapter) {
		case 4:
			mActionBarHandler.setTitle(R.string.song);
			break;
		case 6:
			// The album, artist and genre names must be non-null here, since trim() is called on
			// them; a blank name shows "Others".
			if (!mInputedAlbumName.trim().equals("")) {
				mActionBarHandler.setTitle(mInputedAlbumName);
			} else {
				mActionBarHandler.setTitle("Others");
			}
			break;
		case 7:
			if (!mInputedAlbumArtist.trim().equals("")) {
				mActionBarHandler.setTitle(mInputedAlbumArtist);
			} else {
				mActionBarHandler.setTitle("Others");
			}
			break;
		case 8:
			if (!mInputedGenreName.trim().equals("")) {
				mActionBarHandler.setTitle(mInputedGenreName);
			} else {
				mActionBarHandler.setTitle("Others");
			}
			break;
		case 5:
			mActionBarHandler.setTitle(mPlaylistName);
			break;
		case 9:
			mActionBarHandler.setTitle(R.string.bgp_now_playing);
			break;
		default:
			break;
		}

		mActivity.refreshMenu(this, mMenu);

		// The device popup is created once, and only when the title view exists;
		// mTitleClickListener assumes it is there.
		if (mDMSPopupWindow == null) {
			final View spinnerLayout = mActivity.findViewById(R.id.action_button_title);
			if (spinnerLayout != null) {
				mDMSPopupWindow = new DLNAPopupWindow(
					spinnerLayout, mActivity.getDBManager(),
					R.string.my_library,
					R.drawable.ic_library, true,
					2);
				mDMSPopupWindow.setOnDeviceItemClickListener(mOnDmsItemClickListener);
				mDMSPopupWindow.setImageDownload(null);
			}
		}

	}

	private void notifyAdapterChange() {
		// Makes sure a downloader exists before redrawn rows ask it for thumbnails.
		createImageDownloader();
		switch (mCurrentAdapter) {
		case 4:
		case 9:
			if (mSongListAdapter != null) {
				mSongListAdapter.notifyDataSetChanged();
			}
			break;
		case 6:
			if (mAlbumListAdapter != null) {
				mAlbumListAdapter.notifyDataSetChanged();
			}
			break;
		case 7:
			if (mArtistListAdapter != null) {
				mArtistListAdapter.notifyDataSetChanged();
			}
			// The art strip is rebuilt from scratch. Every title row (type 1) registers its
			// position, found with indexOf, which returns the first equal element.
			mArtController.clear();
			for (PlayerAudioInfo audio : mAdapterList) {
				// title items carry the album art
				if (1 == audio.type) {
					mArtController.addImageViewList(mAdapterList.indexOf(audio));
				}
			}
			break;
		case 5:
			if (mPlaylistAdapter != null) {
				mPlaylistAdapter.notifyDataSetChanged();
			}
			// Playlist rows are also invalidated explicitly after notifyDataSetChanged.
			mListView.invalidateViews();
			break;
		case 8:
			if (mGenreListAdapter != null) {
				mGenreListAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	private void updateAlbumArt(PlayerAudioInfo item) {
		ImageView image = (ImageView) mView.findViewById(R.id.album_view_art);
		ImageView imagePort = (ImageView) mView.findViewById(R.id.album_view_art_port);

		// Null hides both album panes. Otherwise only the pane for the current orientation is
		// shown, and it gets the item's bitmap or a transparent image when the bitmap is missing
		// or recycled.
		if (item == null) {
			mSingleArtView.setVisibility(View.GONE);
			mSingleArtViewPort.setVisibility(View.GONE);
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mSingleArtView.setVisibility(View.VISIBLE);
				mSingleArtViewPort.setVisibility(View.GONE);
			} else {
				mSingleArtView.setVisibility(View.GONE);
				mSingleArtViewPort.setVisibility(View.VISIBLE);
			}

			if ((item.bitmap != null)
					&& (!item.bitmap.isRecycled())) {
				if (image != null) {
					image.setImageBitmap(item.bitmap);
				}
				if (imagePort != null) {
					imagePort.setImageBitmap(item.bitmap);
				}
			} else {
				if (image != null) {
					image.setImageResource(android.R.color.transparent);
				}
				if (imagePort != null) {
					imagePort.setImageResource(android.R.color.transparent);
				}
			}
		}
	}

	private void updateActionFunctions() {
		if (mActionBarHandler == null) {
			L.e(TAG, "ActionBar handler is null");
			return;
		}

		// Reorder mode only resets flags and redraws the menu. Normal mode also shows search. In
		// multi-select, a session started from a long-pressed row ends as soon as its selection
		// count falls to zero, and any other session updates the options for the current
		// selection.
		if (mActionBarHandler.isReorderMode()) {
			mActionBarHandler.resetFlag();
			mActionBarHandler.updateMenu();
		} else if (9 != mCurrentAdapter) {
			if (!mActionBarHandler.isMultiSelect()) {
				mActionBarHandler.resetFlag();
				mActionBarHandler.showSearch();
				mActionBarHandler.updateMenu();
			} else {
				if (mActionBarHandler.isMultiSelectWithItem()
						&& mActionBarHandler.getSelectedCount() == 0) {
					leaveMultiSelect(false);
					return;
				}
				MusicUtils.showMultiSelectOptions(mActionBarHandler,
					getCurrentAdapterList(), mCurrentAdapter, true, mHasAccount);
			}
		} else {
			mActionBarHandler.resetFlag();
			mActionBarHandler.updateMenu();
		}

		mActivity.refreshMenu(this, mMenu);
	}

	private void updateDeleteStringResource() {
		// The playlist view labels its delete action as removal from the playlist.
		if (mCurrentAdapter != 5) {
			if (mHasAccount) {
				mActionBarHandler.setDeleteStrintResource(R.string.dialog_delete);
			} else {
				mActionBarHandler.setDeleteStrintResource(R.string.dialog_delete);
			}
		} else {
			mActionBarHandler.setDeleteStrintResource(R.string.select_remove_from_playlist);
		}
	}

	public void leaveMultiSelect(boolean force) {
		// force lets setActionBar reset to normal mode even when multi-select was not active.
		// Pull-to-refresh is added again because entering multi-select cleared it.
		if (force || mActionBarHandler.isMultiSelect()) {
			mActionBarHandler.leaveMultiSelect(true);
			updateActionFunctions();
			mListView.setOnItemClickListener(mListViewClickListener);
			mListView.setOnItemLongClickListener(mListItemLongClickListener);
			notifyAdapterChange();

			addPullToRefreshView();
		}
	}

	private void startDataFetcher() {
		// Songs fetch everything from source 2 with one pending fetch. Playlists are parsed
		// without counting. Album, artist and genre fetch one container from the bundle's source,
		// keyed by album id, artist name or genre name respectively.
		mProgressCount = 0;
		mActionBarHandler.setLoadingVisible(true);

		if (mCurrentAdapter == 4) {
			L.i(TAG, "adapter: " + mCurrentAdapter + ", source: " + mInputedMediaSource);
			mDataManager.startFetchData(2, mCurrentAdapter);
			mProgressCount++;
		} else if (mCurrentAdapter == 5) {
			parsePlaylistData(false);
		} else {
			mProgressCount++;
			ArrayList<String> idList = new ArrayList<String>();
			if (mCurrentAdapter == 6) {
				idList.add(mInputedAlbumID);
			} else if (mCurrentAdapter == 7) {
				idList.add(mInputedAlbumArtist);
			} else if (mCurrentAdapter == 8) {
				idList.add(mInputedGenreName);
			}
			mDataManager.startFetchData(mInputedMediaSource,
					mCurrentAdapter, idList);
		}
	}

	private void createImageDownloader() {
		if (mImageDownloader == null) {
			// The new token is registered before any callback is built, so later callbacks carry
			// the same token as this downloader.
			mTimeToken = System.currentTimeMillis();
			ImageDLCallback.setToken(mTimeToken);
			mImageDownloader = new ImageDownloader(mActivity, true, 0, 1, 1);
			mImageDownloader.setCcdiClient(mActivity.getCcdiClient());
			mImageDownloader.setThumbCropType(2);
			int valueRelatedToDensity = 0;
			// Album and artist art is fetched at 168 dp and row thumbnails at 56 dp, both scaled
			// by screen density; at density 2.0 that gives 336 and 112 pixels.
			if (mCurrentAdapter == 6
					|| mCurrentAdapter == 7) {
				valueRelatedToDensity = (int) (168 * Graphic.getDensity(mActivity));
			} else {
				valueRelatedToDensity = (int) (56 * Graphic.getDensity(mActivity));
			}
			mImageDownloader.setThumbResolutionSize(valueRelatedToDensity, valueRelatedToDensity);
		}
	}

	private void releaseImageDownloader() {
		if (mImageDownloader != null) {
			// The field is nulled so the next notifyAdapterChange builds a new downloader with a
			// fresh token.
			mImageDownloader.finalize();
			mImageDownloader = null;
		}
	}

	private void clearPlayListContent() {
		if (mPlaylistAdapterItems != null) {
			mPlaylistAdapterItems.clear();
		}
	}

	private void releaseRes() {
		mResReleased = true;
		// The list object is cleared before it is dropped, so an adapter still holding it sees it
		// empty until setupAdapter rebinds.
		if (mAdapterList != null) {
			mAdapterList.clear();
			mAdapterList = null;
		}
		clearPlayListContent();

		if (mNowPlayingDBManager != null) {
			mNowPlayingDBManager.release();
		}
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Delete files or remove items from music playlist.
	 */
	private void prepareDelete() {
		ArrayList<BaseListItem> list = mActionBarHandler.getSelectedItems();
		// With nothing selected no delete starts and no dialog is shown.
		if (list == null || list.size() == 0) {
			return;
		}
		boolean show = false;
		if (mCurrentAdapter == 5) {
			// For playlists the checked rows are collected from the playlist list itself, skipping
			// null placeholders, and removed from mPlaylist.
			ArrayList<PlayerAudioInfo> deletedList = new ArrayList<PlayerAudioInfo>();
			for (PlayerAudioInfo item : mPlaylistAdapterItems) {
				if (item != null && item.checked) {
					deletedList.add(item);
				}
			}
			show = mDeleteHandler.deletePlaylistContents(deletedList, mPlaylist);
		} else {
			show = mDeleteHandler.deleteItems(list);
		}
		// The dialog is shown only when the delete handler reports that work started; AppHandler
		// dismisses it on message 1005 or 1010.
		if (show) {
			mProgressDialog.show();
		}
	}

	private String getAlbumIdentifier() {
		// Container key for data and pin requests: album id, artist name or genre name; songs,
		// playlists and now playing return null.
		String container = null;
		switch (mCurrentAdapter) {
		case 6:
			container = mInputedAlbumID;
			break;
		case 7:
			container = mInputedAlbumArtist;
			break;
		case 8:
			container = mInputedGenreName;
			break;
		default:
			break;
		}
		return container;
	}

	private void enterMultiSelectWithSelectedPosition(int position) {
		// The handler is given the current list before multi-select starts, so its counts refer to
		// these rows.
		mActionBarHandler.setItemList(getCurrentAdapterList());
		mActionBarHandler.enterMultiSelect();
		// The long-pressed row is checked unless it is a placeholder; -1 from enterMultiSelect
		// checks nothing.
		if (position >= 0) {
			BaseListItem item = getCurrentAdapterList().get(position);
			if (item != null) {
				item.checked = true;
			}
		}
		mActionBarHandler.computeSelectedCount();
		updateActionFunctions();
		// Normal row clicks are replaced by toggling, long press is turned off, and
		// pull-to-refresh is removed until leaveMultiSelect adds it back.
		mListView.setOnItemClickListener(mListMultiSelectClickListener);
		mListView.setOnItemLongClickListener(null);
		notifyAdapterChange();

		if (mPullToRefreshAttacher != null) {
			mPullToRefreshAttacher.clearRefreshableViews();
		}
	}

	private void enterMultiSelect() {
		enterMultiSelectWithSelectedPosition(-1);
	}

	protected void enterRearrangeMode() {
		// Reorder needs the parsed playlist. The list view is cast to TouchInterceptor, so the
		// layout's list must be one, and rows are dragged by the function icon area.
		if (mPlaylist != null) {
			mListView.setSelector(android.R.color.transparent);
			mActivity.showButtonPanelVisible(R.string.select_rename_cancel, R.string.done,
					mReorderCancelClickListener, mReorderDoneClickListener);
			mActionBarHandler.enterReorderMode();
			((TouchInterceptor) mListView).setDropListener(mDropListener);
			((TouchInterceptor) mListView).setRemoveListener(mRemoveListener);
			((TouchInterceptor) mListView).setDraggerResId(R.id.layout_function_icon_wrapper);

			// The transmission receiver is told about reorder mode only while signed in and
			// registered.
			if (mHasAccount && mTransmissionReceiver != null) {
				mTransmissionReceiver.setIsReorderMode(true);
			}
			updateActionFunctions();

			if (mPullToRefreshAttacher != null) {
				mPullToRefreshAttacher.clearRefreshableViews();
			}
		} else {
			Toast.makeText(mActivity.getApplicationContext(), R.string.title_no_items, Toast.LENGTH_SHORT)
					.show();
			L.w(TAG, "Can't enter REORDER mode, mPlaylist is null.");
		}
	}

	protected void leaveRearrangeMode() {
		if (mPlaylist == null) {
			L.w(TAG, "Can't enter REORDER mode, mPlaylist is null.");
		}
		// Restores the normal row selector and drops the drag listeners, so the list stops
		// reordering.
		mListView.setSelector(R.drawable.sel_new_playlist);
		((TouchInterceptor) mListView).setDropListener(null);
		((TouchInterceptor) mListView).setRemoveListener(null);
		mActivity.hideButtonPanelVisible();
		mActionBarHandler.leaveReorderMode();

		if (mHasAccount && mTransmissionReceiver != null) {
			mTransmissionReceiver.setIsReorderMode(false);
		}
		updateActionFunctions();
		notifyAdapterChange();

		addPullToRefreshView();
	}

	private void addToPlayList() {
		// With no playlists available, multi-select is simply left. Otherwise the names are listed
		// in mPlaylists order, so the index the dialog returns matches that list.
		mPlaylists = mPlaylistHandler.getPlaylists();
		if (mPlaylists == null) {
			leaveMultiSelect(false);
		} else {
			ArrayList<String> playListNames = new ArrayList<String>();
			for (PlayList item : mPlaylists) {
				playListNames.add(item.Name);
			}
			mSelectPlaylistDialog.setDialogType(0);
			mSelectPlaylistDialog.setPlaylist(playListNames);
			mSelectPlaylistDialog.show();
		}
	}

	private void openDetailDialog(BaseListItem item) {
		// The dialog is opened with type 4.
		DetailDialog detailDialog = new DetailDialog(mActivity, 4);
		detailDialog.setItem(item);
		detailDialog.show();
	}

	private void refresh(boolean forceRreshUi) {
		// The now-playing view never refreshes.
		if (mCurrentAdapter == 9) {
			return;
		}
		// A non-forced refresh of a non-playlist view starts a cloud media sync unless no-sync
		// mode blocks it; forced refreshes and playlists drop queued requests and refetch.
		if (mCurrentAdapter != 5 && !forceRreshUi) {
			if (!Sys.checkNoSyncModeAndShowDialog(mActivity, false)) {
				Sys.startCloudMediaDbSync(mActivity);
				mActionBarHandler.setLoadingVisible(true);
			}
		} else {
			mDataManager.clearRequestQueue();
			startDataFetcher();
		}
	}

	private void loadListItem(boolean checkPinStatus) {
		// The no-content view is shown only when the list is empty and no fetch is pending; its
		// flag is set for signed-in, non-playlist views.
		if ((getCurrentAdapterList().size() == 0)
			&& (mProgressCount <= 0)) {
			mActivity.setupNoContent(true,
				mHasAccount &&
				mCurrentAdapter != 5);
			updateAlbumArt(null);
		} else {
			mActivity.setupNoContent(false, false);
			// Pin status is loaded for the whole list only when signed in, when the caller asks
			// for it, and outside the songs view.
			if (mHasAccount && checkPinStatus
				&& (mCurrentAdapter != 4)) {
				mPinHandler.loadContentPinStatus(true, false,
					getCurrentAdapterList(), mCurrentAdapter, getAlbumIdentifier());
			}
		}
		notifyAdapterChange();

		// Requests thumbnails for the visible window after the redraw.
		ensureDLVisibleItem(mListView);
		mActivity.setRullToRefreshComplete();
		if (mCurrentAdapter == 4) {
			// The songs view reports the library size to analytics after each load.
			MusicUtils.sendLibraryAmountForGA(mAdapterList, mActionBarHandler);
		}
	}

	private void checkContentIsEmpty() {
		// Uses the count without title rows, so an album whose list holds only its title row
		// counts as empty and that leftover row is cleared.
		if ((getCurrentAdapterListSize() == 0)
			&& (mProgressCount <= 0)) {
			mActivity.setupNoContent(true,
				mHasAccount &&
				mCurrentAdapter != 5);
			getCurrentAdapterList().clear();
		} else {
			mActivity.setupNoContent(false, false);
		}
	}

	private ArrayList<? extends BaseListItem> getCurrentAdapterList() {
		ArrayList<? extends BaseListItem> list = null;
		switch (mCurrentAdapter) {
		case 5:
			list = mPlaylistAdapterItems;
			break;
		case 4:
		case 9:
		case 6:
		case 8:
		case 7:
			list = mAdapterList;
			break;
		default:
			break;
		}
		return list;
	}

	private int getCurrentAdapterListSize() {
		int size = 0;
		switch (mCurrentAdapter) {
			case 4:
			case 8:
			case 9:
				// Songs, genre and now playing count every row, placeholders included.
				size = mAdapterList.size();
				break;
			case 6:
				// Album lists keep one title row at index 0; a title and three songs give 4 - 1 =
				// 3. An empty album list gives -1, which callers still treat as empty.
				size = mAdapterList.size() - 1;
				break;
			case 7:
				// skip title item to get the actual item count
				for (PlayerAudioInfo audio : mAdapterList) {
					if (audio.type == 0) {
						++size;
					}
				}
				break;
			case 5:
				size = mPlaylistAdapterItems.size();
				break;
			default:
				break;
		}

		return size;
	}

	/**
	 * Called once per finished fetch.
	 */
	private void updateListContent(boolean checkPinStatus) {
		mProgressCount--;
		if (mProgressCount <= 0) {
			// Loading stays visible while other fetches are still pending.
			mActionBarHandler.setLoadingVisible(false);
		}
		// Stale downloading and uploading markers are cleared before the rows are redrawn.
		mPinManager.clearDownloadingItem();
		mUploadManager.clearUploadingItem();
		loadListItem(checkPinStatus);
	}

	private void removeAllMessage() {
		mHandler.removeMessages(1009);
		mHandler.removeMessages(1006);
		mHandler.removeMessages(MSG_UPDATE_LIST_ITEM);
		mHandler.removeMessages(MSG_DELETE_ADAPTER_ITEM);
		mHandler.removeMessages(1005);
		mHandler.removeMessages(3003);
		mHandler.removeMessages(1010);
	}

	private void updateListView(int start, int end) {
		// Rows are redrawn only when the range overlaps the visible rows. With rows 10 to 20
		// visible, 25..40 is skipped while 5..12 is redrawn. Album and artist views do not request
		// thumbnails from here.
		int fv = mListView.getFirstVisiblePosition();
		int lv = mListView.getLastVisiblePosition();
		// check if the updated item is exposed on the screen?
		if (((start < fv) && (end < fv)) || ((start > lv) && (end > lv))) {
			// do nothing
		} else {
			mListView.invalidateViews();
			if (6 != mCurrentAdapter
					&& 7 != mCurrentAdapter) {
				ensureDLVisibleItem(mListView);
			}
		}

		// Always runs, so a parked menu action can continue once the placeholders it waits for are
		// filled.
		checkIfMultiSelectFunctionContinue();
	}

	public void updateListView(int iocaState) {
		// Lets outside code push a new cloud state; before the view exists, only the value is
		// stored.
		mIoacState = iocaState;
		if (mListView != null) {
			mListView.invalidateViews();
			checkIfMultiSelectFunctionContinue();
		}
	}

	private void checkIfMultiSelectFunctionContinue() {
		// Replays the parked item through onOptionsItemSelected. The tag is cleared first: the
		// dismiss listener runs only later, so a batch already queued would replay it again.
		if (!mActionBarHandler.hasSelectedNullItem()
				&& mView.getTag() != null) {
			MenuItem item = (MenuItem) mView.getTag();
			mView.setTag(null);
			onOptionsItemSelected(item);
		}
	}

	private QuickActionItem createActionItem(int id) {
		// The string resource id doubles as the item id, which is why mQuickItemClickListener
		// switches on R.string values.
		QuickActionItem quickItem = new QuickActionItem();
		CharSequence text = mActivity.getText(id);
    	quickItem.setTitle(text.toString());
    	quickItem.setId(id);
    	quickItem.setOnClickListener(mQuickItemClickListener);
    	return quickItem;
	}

	private void ensureDLVisibleItem(AbsListView view) {
		ArrayList<? extends BaseListItem> list = getCurrentAdapterList();

		if ((list == null) || list.isEmpty() || mImageDownloader == null) {
			return;
		}

		// finish() is called on the downloader before new requests are queued for this window.
		mImageDownloader.finish();
		int firstPos = view.getFirstVisiblePosition();
		int lastPos = view.getLastVisiblePosition();
		int last = list.size() - 1;
		int extra = 150;
		// A window of about 150 rows is spread around the visible rows. With rows 10 to 19
		// visible, extra = (150 - 9) / 2 = 70. Scrolling down requests rows 10 to 89, capped at
		// the last index; scrolling up requests from 19 down to max(0, 10 - 70) = 0.
		int lineCount = extra - (lastPos - firstPos);
		extra = lineCount / 2;

		if (mScrollDirection == View.FOCUS_DOWN) {
			if (firstPos < 0) {
				firstPos = 0;
			}
			lastPos = (lastPos + extra) > last ? last : (lastPos + extra);
			for (int i = firstPos; i <= lastPos; ++i) {
				triggerDownload(i);
			}
		} else {
			lastPos = lastPos >= last ? last : lastPos;
			firstPos = (firstPos - extra) < 0 ? 0 : (firstPos - extra);
			for (int i = lastPos; i >= firstPos; --i) {
				triggerDownload(i);
			}
		}
	}

	private void makeAvailableOffline(int pos, boolean offline) {
		ArrayList<? extends BaseListItem> currentList = getCurrentAdapterList();
		if (currentList == null) {
			L.w(TAG, "currentList is null!");
			return;
		}
		// pos must be a valid index; get throws otherwise.
		BaseListItem item = currentList.get(pos);
		boolean needRefreshUI;
		// A single row is pinned or unpinned like the multi-select path, including the removal
		// step when cloud content is hidden.
		if (mCurrentAdapter == 5) {
			needRefreshUI = mPinHandler.pinPlaylistItem(getAlbumIdentifier(), currentList, item, pos, offline);
		} else {
			needRefreshUI = mPinHandler.pinItem(getAlbumIdentifier(), currentList, item, pos, offline);
		}
		if (needRefreshUI) {
			if (!offline && MusicUtils.sHideCloudContent) {
				MusicUtils.removeSelectedItems(currentList);
				checkContentIsEmpty();
				notifyAdapterChange();
			}
			mListView.invalidateViews();
		}
	}

	public static void showPlayingEffect(final View convertView, PlayerAudioInfo item, MainActivity mActivity) {
		// Static so every adapter can share it. Without a player fragment or player base the row
		// is left unchanged.
		boolean set;
		TMusicPlayerFrag playerFrag = mActivity.getMusicPlayerFrag();
		if (playerFrag != null
				&& playerFrag.musicPlayerBase != null) {
			final ImageView pausePlaying = ((ImageView) convertView.findViewById(R.id.now_playing_effect));
			// The indicator is hidden and its animation stopped first, because recycled rows may
			// still show it from another song.
			pausePlaying.setVisibility(View.INVISIBLE);

			final AnimationDrawable animation = (AnimationDrawable) pausePlaying.getBackground();
			animation.setVisible(false, false);
			// Playlist rows are matched by their playlist database id when it is positive, and
			// other rows by object id.
			if (item.idInPlaylistDB > 0) {
				long currentId = MainActivity.getCurrentPlayingIdInPlaylist();
				set = (item.idInPlaylistDB == currentId);
			} else {
				String objectId = MainActivity.getCurrentPlayingObjectId();
				set = objectId.equals(item.objectId);
			}
			// 1: playing
			if (playerFrag.musicPlayerBase.getPlayingState() == 1) {
				if (set) {
					pausePlaying.setVisibility(View.VISIBLE);

					animation.setCallback(pausePlaying);
					animation.setVisible(true, true);
					// The animation is started in a posted runnable so it runs after the view has
					// been laid out; when paused, the matching row shows the indicator without
					// animating.
					pausePlaying.post(new Runnable() {
						public void run() {
							animation.start();
						}
					});
				}
			} else {
				if (set) {
					pausePlaying.setVisibility(View.VISIBLE);
					animation.setVisible(false, true);
				}
			}
		}
	}

	private void addTitleToList(ImageArrayList<PlayerAudioInfo> destList, boolean addFakeItem) {
		// Rows are copied aside and the list is rebuilt by DataManager with title rows and, when
		// asked, fake rows. The number of fake rows goes to the action bar handler, presumably so
		// they are left out of selection counts. A null or empty list is left alone.
		if (destList != null && destList.size() > 0) {
			ImageArrayList<PlayerAudioInfo> sourceList = new ImageArrayList<PlayerAudioInfo>();
			sourceList.addAll(destList);
			destList.clear();
			mDataManager.addTitleToList(destList, sourceList, addFakeItem);
			mActionBarHandler.setFakeItemCount(mDataManager.fakeItemCount);
		}
	}

	private void parsePlaylistData(boolean runOnUIThread) {
		// The parser posts its result to mHandler as message 1006, carrying a ParseResultHolder.
		// runOnUIThread is true only when the broadcast receiver reparses.
		PlayListContentParser p = new PlayListContentParser();
		p.startParseTask(mActivity, mHandler, mPlaylistDbId, mDataManager, mActivity.getDBManager(), runOnUIThread);
	}

	public boolean moveItemPosition(int currentPos, int toFocusPos) {
		int listSize = mPlaylistAdapterItems.size();
		// Rejects a no-op move and any index outside the list; in a 5-row list 4 to 0 is allowed
		// and 5 to 0 is not.
		if ((currentPos == toFocusPos)
			|| (currentPos < 0)
			|| (toFocusPos < 0)
			|| (currentPos >= listSize)
			|| (toFocusPos >= listSize)) {
			return false;
		}

		if (mPlaylist != null) {
			// The stored playlist moves by each row's posInList and the visible list by index;
			// true is returned even when mPlaylist is null and nothing moved.
			mPlaylist.MoveSongsInList(mPlaylistAdapterItems.get(currentPos).posInList,
				mPlaylistAdapterItems.get(toFocusPos).posInList);
			MusicUtils.rearrangePlaylistContentList(mPlaylistAdapterItems, currentPos,
				toFocusPos);
		} else {
			L.w(TAG, "playlist is invalid.");
		}
		return true;
	}

	/** Handles the back key; returns true if it was consumed. */
	public boolean onBackKey() {
		L.i(TAG);
		 // Leaving the now-playing view clears the activity's flag on every back press, even one
		 // consumed below.
		 if (9 == mCurrentAdapter) {
			 mActivity.isShowingPlayingList = false;
		 }
		if (mActionBarHandler != null) {
			if (mActionBarHandler.isMultiSelect()) {
				leaveMultiSelect(false);
				return true;
			} else if (mActionBarHandler.isReorderMode()) {
				leaveRearrangeMode();
				return true;
			}
		}

		return false;
	}

    @Override
    public Long attachFragInfo(FragmentActivity activity, Handler handler) {
        return FragAction.attatchFragInfo(activity, handler);
    }

    @Override
    public Long detachFragInfo(FragmentActivity activity, Handler handler) {
        return FragAction.detachFragInfo(activity, handler);
    }

	private void registerTransmissionReceiver() {
		// An existing receiver is reused, so repeated view creation does not build a second one.
		if (mTransmissionReceiver == null) {
			mTransmissionReceiver = new ContentTransmissionReceiver(
					mActivity, mPinManager, mUploadManager, mActionBarHandler,
					mHandler, mDataManager);
		}
		mActivity.registerReceiver(mTransmissionReceiver,
				mTransmissionReceiver.getIntentFilter());
	}

	private void unregisterTransmissionReceiver() {
		if (mTransmissionReceiver != null) {
			mActivity.unregisterReceiver(mTransmissionReceiver);
			// Nulled so setupAdapter skips it and a later registration builds a new one.
			mTransmissionReceiver = null;
		}
	}

	private void registerMyReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// mReceiver acts on the metachanged and playstatechanged actions.
		intentFilter.addAction("com.galdador.android.clearfi.metachanged");
		intentFilter.addAction("com.galdador.android.clearfi.playstatechanged");
        intentFilter.addAction("com.galdador.c5music.updateaudioinfo");
		mActivity.registerReceiver(mReceiver, intentFilter);
	}

	private void unregisterMyReceiver() {
		mActivity.unregisterReceiver(mReceiver);
	}

	@Override
	public void sdcardStatusChanged(String event) {

	}

	private boolean triggerDownload(int pos) {
		// No request is made when there is no downloader, the position is out of range, the row is
		// a placeholder or it has no thumbnail hash; true means a download was queued.
		boolean isDownload = false;
		if (mImageDownloader == null) {
			return isDownload;
		}
		ArrayList<? extends BaseListItem> currentList = getCurrentAdapterList();
		if ((currentList == null) || (pos >= currentList.size())) {
			return isDownload;
		}
		BaseListItem item = currentList.get(pos);

		if ((item == null) || (item.thumbHash == null) || (item.thumbHash.equals(""))) {
			return isDownload;
		}
		ImageDLCallback dlcall = null;
		int src = MusicUtils.transferSource(item.source);
		// items being uploaded take their thumbnail from source 3
		if (item.direction == 2) {
			src = 3;
		}
		// The callback carries the row, its position and the current token, and reports to
		// mHandler, which handles the thumbnail as message 3003.
		dlcall = new ImageDLCallback(item, pos, mTimeToken, mHandler);
		mImageDownloader.download(item.thumbUrl, item.thumbHash, 0, dlcall, src);

		isDownload = true;
		return isDownload;
	}

	private void assignItemImage(PlayerAudioInfo item, ImageView imageView, int pos) {
		// Recycled bitmaps count as missing, so a recycled row never draws a freed image.
		if ((item.bitmap != null)
				&& (!item.bitmap.isRecycled())) {
			imageView.setImageBitmap(item.bitmap);
		} else {
			imageView.setImageResource(android.R.color.transparent);
		}
	}

	/** Fragment binding */
	private View mView;

	/**
	 * Created in onCreate on the main thread, so every list change below happens on the UI thread
	 * and needs no locking.
	 */
	private class AppHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (mResReleased == true) {
				return;
			}
			switch (msg.what) {
				case MSG_DELETE_ADAPTER_ITEM: {
					// The removed item is also taken out of the cached song lists so other views
					// do not show it again: the songs view removes it from the local song cache,
					// other views delete it by object id.
					BaseListItem item = (BaseListItem) msg.obj;
					if (item != null) {
						ArrayList<? extends BaseListItem> list = getCurrentAdapterList();
						if (list != null) {
							list.remove(item);
							if (item != null) {
								if (mCurrentAdapter == 4) {
									SortTypeCache.sSongLocalListItems.remove(item);
								} else {
									if (mCurrentAdapter == 7) {
										mAdapterList.remove(item);
									}
									SortTypeCache.deleteSongItemFromSongListBySongId(item.objectId);
								}
							}
						}
					}
					break;
				}
				case 1004:
					// Only the playlist view reacts, with a forced refetch.
					if (mCurrentAdapter == 5) {
						refresh(true);
					}
					break;
				case 1005: {
					// Multi-select ends first. A playlist takes its saved database id from
					// mPlaylist, which must be set; other views clear their rows and the local
					// cache. The list is then refetched and the dialog closed.
					if (mActionBarHandler.isMultiSelect()) {
						leaveMultiSelect(false);
					}
					String message = (String) msg.obj;
					if (mCurrentAdapter == 5) {
						mPlaylistDbId = mPlaylist.SavedDBId;
					} else {
						mAdapterList.clear();
						SortTypeCache.clearCachedLocalData();
					}
					Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

					startDataFetcher();
					dismissProgressDialog();
					break;
				}
				case 1006: {
					// arg2 is the first list position that the delivered rows replace.
					int start = msg.arg2;
					// Album, genre and song results are dropped when the list was never sized by
					// message 1009; playlist, now-playing and artist results are applied anyway.
					if (mCurrentAdapter != 5
							&& mCurrentAdapter != 9
							&& mCurrentAdapter != 7
							&& (mAdapterList == null || mAdapterList.size() == 0)) {
						break;
					}

					if (mCurrentAdapter == 5) {
						ArrayList<PlayerAudioInfo> items;
						// A ParseResultHolder also brings a freshly parsed playlist; the old one
						// is released before it is replaced.
						if (msg.obj instanceof ParseResultHolder) {
							ParseResultHolder holder = (ParseResultHolder) msg.obj;
							items = holder.items;
							if (mPlaylist != null) {
								mPlaylist.release();
							}
							mPlaylist = holder.playlist;
						} else {
							items = (ArrayList<PlayerAudioInfo>) msg.obj;
						}
						int size = items.size();
						int replacePos;
						PlayerAudioInfo newItem;
						PlayerAudioInfo oldItem;

						// these two special playlists are updated in place from the start position
						if ((mPlaylistDbId == -9223372036854775807L)
								|| (mPlaylistDbId == -9223372036854775806L)) {
							if ((mPlaylistAdapterItems != null) && (mPlaylistAdapterItems.size() != 0)) {
								for (int i = 0; i < size; ++i) {
									replacePos = i + start;

									newItem = items.get(i);
									oldItem = mPlaylistAdapterItems.get(replacePos);
									// When the object id is unchanged, the old bitmap and check
									// state carry over. Otherwise a placeholder's selection is
									// taken from the action bar handler and the old bitmap is
									// recycled before the row is replaced.
									if ((oldItem != null)
											&& (newItem.objectId != null)
											&& (newItem.objectId.equals(oldItem.objectId))) {
										newItem.bitmap = oldItem.bitmap;
										newItem.checked = oldItem.checked;
										mPlaylistAdapterItems.set(replacePos, newItem);
									} else {
										if (mActionBarHandler.isMultiSelect()) {
											newItem.checked = mActionBarHandler.removeSelectedNullItem(replacePos);
										}
										if ((oldItem != null) && (oldItem.bitmap != null)
												&& (!oldItem.bitmap.isRecycled())) {
											oldItem.bitmap.recycle();
										}
										mPlaylistAdapterItems.set(replacePos, newItem);
									}
								}
								// In-place updates return without counting a completed fetch; an
								// empty list skips this and falls through to updateListContent.
								updateListView(start, items.size() + start);
								break;
							}
						} else {
							// The list is resized to the result before replacing rows; with 8 rows
							// and 5 results the last 3 rows are removed, with 3 rows and 5 results
							// two nulls are added.
							int listsize = mPlaylistAdapterItems.size();
							if (size != listsize) {
								int diff = size - listsize;
								if (diff > 0) {
									for (int i = 0; i < diff; ++i) {
										mPlaylistAdapterItems.add(null);
									}
								} else {
									for (int i = diff; i < 0; ++i) {
										mPlaylistAdapterItems.remove(mPlaylistAdapterItems.size() - 1);
									}
								}
							}
							for (int i = 0; i < size; ++i) {
								newItem = items.get(i);
								oldItem = mPlaylistAdapterItems.get(i);
								if ((oldItem != null)
										&& (newItem.objectId != null)
										&& (newItem.objectId.equals(oldItem.objectId))) {
									newItem.bitmap = oldItem.bitmap;
									newItem.checked = oldItem.checked;
									mPlaylistAdapterItems.set(i, newItem);
								} else {
									if ((oldItem != null) && (oldItem.bitmap != null)
											&& (!oldItem.bitmap.isRecycled())) {
										oldItem.bitmap.recycle();
									}
									mPlaylistAdapterItems.set(i, newItem);
								}
							}
							// The result list is emptied after its entries have moved into the
							// adapter list.
							items.clear();
						}
						updateListContent(true);
						break;
					}

					if (mCurrentAdapter == 7) {
						// Artist results replace the whole list, and then title rows and fake rows
						// are inserted.
						ArrayList<PlayerAudioInfo> tempList = (ArrayList<PlayerAudioInfo>) msg.obj;
						if (tempList != null) {
							mAdapterList.clear();
							mAdapterList.addAll(tempList);
							addTitleToList(mAdapterList, true);
							tempList.clear();
						}
						updateListContent(true);
						break;
					}

					// Any other view only counts the fetch as finished.
					if (mCurrentAdapter != 4 && mCurrentAdapter != 6
							&& mCurrentAdapter != 8 && mCurrentAdapter != 9) {
						updateListContent(true);
						break;
					}

					// outside append mode, the album title item is removed here and rebuilt after the update
					Bitmap albumArtBitmap = null;
					// When arg1 is not 5, the album title row is removed while keeping its bitmap,
					// so position 0 of the result lines up with the first song; it is rebuilt
					// after the update.
					if (mCurrentAdapter == 6 && msg.arg1 != 5 && mAdapterList.size() > 0) {
						PlayerAudioInfo item = mAdapterList.get(0);
						if ((item != null)
								&& item.type == 1) {
							albumArtBitmap = item.bitmap;
							mAdapterList.removeWithoutCleanBitmap(0);
						}
					}

					// With arg1 == 5, album and now-playing results are appended at the end rather
					// than replacing rows.
					if ((mCurrentAdapter == 6 || mCurrentAdapter == 9) && msg.arg1 == 5) {
						ArrayList<PlayerAudioInfo> items = (ArrayList<PlayerAudioInfo>) msg.obj;
						mAdapterList.addAll(items);
						updateListView(start, items.size() + start);
						items.clear();
						ensureDLVisibleItem(mListView);
						break;
					}

					List<PlayerAudioInfo> items = (List<PlayerAudioInfo>) msg.obj;
					int size = items.size();
					// Thumbnails are requested only when the updated range touches the visible
					// rows.
					int fv = mListView.getFirstVisiblePosition();
					int lv = mListView.getLastVisiblePosition();
					boolean ensureDownloadVisibleItem = false;
					if (((start < fv) && (start + size < fv))
						|| ((start > lv) && (start + size > lv))) {
						// do nothing
					} else {
						ensureDownloadVisibleItem =  true;
					}

					int replacePos;
					PlayerAudioInfo newItem;
					PlayerAudioInfo oldItem;
					// Rows are replaced in place, so the list must already hold start + size
					// entries from message 1009; for example start 20 with 10 items writes
					// positions 20 to 29.
					for(int i = 0; i < size; i++) {
						replacePos = i + start;
						newItem = items.get(i);
						oldItem = mAdapterList.get(replacePos);

						if ((oldItem != null)
							&& (newItem.objectId != null)
							&& (newItem.objectId.equals(oldItem.objectId))) {
							newItem.bitmap = oldItem.bitmap;
							newItem.checked = oldItem.checked;
							mAdapterList.set(replacePos, newItem);
						} else {
							if ((mActionBarHandler != null) && mActionBarHandler.isMultiSelect()) {
								newItem.checked = mActionBarHandler.removeSelectedNullItem(replacePos);
							}
							if ((oldItem != null)
								&& (oldItem.bitmap != null)
								&& (!oldItem.bitmap.isRecycled())) {
								oldItem.bitmap.recycle();
							}
							mAdapterList.set(replacePos, newItem);
						}
					}

					if (mCurrentAdapter == 6) {
						// The title row is rebuilt, and it gets back the saved album art if that
						// bitmap has not been recycled.
						addTitleToList(mAdapterList, false);
						if (mAdapterList.size() > 0 && albumArtBitmap != null && !albumArtBitmap.isRecycled()
								&& mAdapterList.get(0) != null
								&& mAdapterList.get(0).type == 1) {
							mAdapterList.get(0).bitmap = albumArtBitmap;
						}
						notifyAdapterChange();
					} else {
						updateListView(start, items.size() + start);
					}

					// Pin status is loaded only for the newly delivered rows, and only for
					// signed-in views other than songs and now playing.
					if(mHasAccount && mCurrentAdapter != 4 && mCurrentAdapter != 9) {
						mPinHandler.loadContentPinStatus(false, false,
								(ArrayList<PlayerAudioInfo>) items,
								mCurrentAdapter, getAlbumIdentifier());
					}

					if (9 == mCurrentAdapter) {
						items.clear();
					}
					if (ensureDownloadVisibleItem) {
						ensureDLVisibleItem(mListView);
					}
				}
				break;
				case 1009: {
					// arg2 is the total row count. Playlist and other lists are padded with nulls
					// or trimmed from the end to match it.
					int size = msg.arg2;
					if (mCurrentAdapter == 5) {
						int listsize = mPlaylistAdapterItems.size();
						if (listsize != size) {
							int diff = size - listsize;
							if (diff > 0) {
								for( int i = 0; i < diff; ++i) {
									mPlaylistAdapterItems.add(null);
								}
							} else {
								 for( int i = diff; i < 0; ++i) {
									mPlaylistAdapterItems.remove(mPlaylistAdapterItems.size() - 1);
								}
							}
						}
					} else {
						int listsize = mAdapterList.size();
						// An album list's title row is not counted. With a title plus 10 rows and
						// size 12, listsize becomes 10 and two nulls are added, leaving title plus
						// 12 entries for message 1006 to fill.
						if ((mCurrentAdapter == 6) && (listsize > 0) && (size != 0)) {
							listsize--;
						}
						if (listsize != size) {
							int diff = size - listsize;
							if (diff > 0) {
								for( int i = 0; i < diff; ++i) {
									mAdapterList.add(null);
								}
							} else {
								 for( int i = diff; i < 0; ++i) {
									mAdapterList.remove(mAdapterList.size() - 1);
								}
							}
						}
					}
					if (mInputedMediaSource == 2) {
						mIoacState = mActivity.getCloudState();
					}
					if (9 == mCurrentAdapter) {
						// The now-playing list scrolls to the player's current index.
						mListView.setSelection(mActivity.getMusicPlayerFrag().musicPlayerBase.currentIndex);
					}
					// false skips the full pin status load, because the rows are still
					// placeholders.
					updateListContent(false);
				}
				break;
				case 1010: {
					String message = (String) msg.obj;
					Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
					leaveMultiSelect(false);
					dismissProgressDialog();
					break;
				}
				case 1016:
					// With cloud content hidden, a forced refresh runs only when the item belongs
					// to this view: always for songs, by membership in mPlaylist for playlists,
					// and by collection id, artist name or genre name for the others.
					if (MusicUtils.sHideCloudContent) {
						PlayerAudioInfo audio = (PlayerAudioInfo) msg.obj;
						if (audio != null) {
							boolean needRefresh = false;
							switch (mCurrentAdapter) {
							case 4:
								needRefresh = true;
								break;
							case 5:
								needRefresh = MusicUtils.objectIdInPlaylist(
									audio.objectId, mPlaylist);
								break;
							case 6:
								needRefresh = mInputedAlbumID.equals(audio.collectionId);
								break;
							case 7:
								needRefresh = mInputedAlbumArtist.equals(audio.artistName);
								break;
							case 8:
								needRefresh = mInputedGenreName.equals(audio.genreName);
								break;
							default:
								break;
							}
							if (needRefresh) {
								refresh(true);
							}
						}
					}
					break;
				case 3003: {
					// Thumbnail for row arg1. Artist rows fill both the strip image and the
					// title's own art; album art goes to the side pane. Other views update only
					// the visible row's cover.
					int pos = msg.arg1;
					PlayerAudioInfo item = (PlayerAudioInfo) msg.obj;
					if (mCurrentAdapter == 7) {
						Bitmap bitmap = item.bitmap;
						View view = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());
						if (view != null) {
							ImageView imageTitle = (ImageView) view.findViewById(R.id.album_info_art);
							ImageView imageView = mArtController.getImageViewByPosition(pos);
							if ((bitmap != null)
									&& (!bitmap.isRecycled())) {
								if (imageView != null) {
									imageView.setImageBitmap(bitmap);
								}
								if (imageTitle != null) {
									imageTitle.setImageBitmap(bitmap);
								}
							}
						}
					} else if (mCurrentAdapter == 6) {
						updateAlbumArt(item);
					} else if (pos < mListView.getFirstVisiblePosition()
							|| pos > mListView.getLastVisiblePosition()
							|| pos >= getCurrentAdapterList().size()) {
						break;
					} else if ((item.bitmap != null)
							&& (!item.bitmap.isRecycled())) {
						View view = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());
						if (view != null) {
							ImageView image = (ImageView) view.findViewById(R.id.albumCover);
							if (image != null) {
								image.setImageBitmap(item.bitmap);
							}
						}
					}
				} break;
				case 6001: {
					// arg1 is the action and arg2 the position: 1 plays, 3 deletes the selection,
					// 2 pins. A pin with position -1 applies to the selection with the Boolean in
					// obj; otherwise it makes that row available offline.
					int action = msg.arg1;
					int pos = msg.arg2;
					if (1 == action) {
						openMusic(pos);
	    			} else if (3 == action) {
	    				prepareDelete();
	    			} else if (2 == action) {
	    				if (pos == -1) {
	    					Boolean check = (Boolean) msg.obj;
	    					if (mCurrentAdapter == 5) {
	    						if (mPinHandler.pinPlaylistItems(getAlbumIdentifier(), getCurrentAdapterList(),
	    								check)) {
	    							leaveMultiSelect(false);
	    						}
	    					} else {
	    						if (mPinHandler.pinItems(getAlbumIdentifier(), getCurrentAdapterList(),
	    								check)) {
	    							leaveMultiSelect(false);
	    						}
	    					}
	    				} else {
	    					makeAvailableOffline(pos, true);
	    				}
	    			}
				} break;
				case 6102: {
					int type = msg.arg1;
					// The cloud PC id is read again. Type 1 refetches non-playlist views; any
					// other case only ends pull-to-refresh.
					mActionBarHandler.setLoadingVisible(false);
					mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mActivity, "cloud_pc_device_id", Long.MAX_VALUE);
					if (type == 1 && mCurrentAdapter != 5) {
						refresh(true);
					} else {
						mActivity.setRullToRefreshComplete();
					}
					break;
				}
				case 6200: {
					mIoacState = mActivity.getCloudState();
					mListView.invalidateViews();
					break;
				}
				case 6300:
				case 6301:
					// On a new PC the songs view resets its cloud data and refetches at once.
					// Views on source 2 or 0 restart the activity, but only when the id really
					// changed.
					if (mCurrentAdapter == 4) {
						mCloudPCId = (Long) msg.obj;
						if (mDataManager != null) {
							mDataManager.resetCloudQueryReady();
						}
						SortTypeCache.clearCachedCloudData();
						if (mActionBarHandler.isMultiSelect()) {
							mActionBarHandler.leaveMultiSelect();
						}
						startDataFetcher();
					} else if (mInputedMediaSource == 2
							|| mInputedMediaSource == 0) {
						if (mCloudPCId != (Long) msg.obj) {
							mCloudPCId = (Long)msg.obj;
							SortTypeCache.clearCachedCloudData();
							mActivity.restartActivity();
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Click listeners for Action bar
	 */
	private final View.OnClickListener mTitleClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// mDMSPopupWindow is created in setActionBar only when the title view exists.
			mDMSPopupWindow.show(v);
		}
	};

	private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			leaveMultiSelect(false);
		}
	};

	private final View.OnClickListener mSelectedClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A new popup is built on each tap and offers deselect all when everything is selected
			// and select all otherwise.
			mQPopupWindow = new QuickActionPopupWindow(v);
			mQPopupWindow.setAnimStyle(6);
			if (mActionBarHandler.isSelectAll()) {
				mQPopupWindow.addActionItem(createActionItem(R.string.deselect_all));
            } else {
            	mQPopupWindow.addActionItem(createActionItem(R.string.select_all));
            }
			mQPopupWindow.show();
		}
	};

	private final DLNAPopupWindow.OnDeviceItemClickListener mOnDmsItemClickListener = new DLNAPopupWindow.OnDeviceItemClickListener() {
		@Override
		public void onClick(View view, DlnaDevice device, int actionTag) {
			// The no-content view is cleared in every case; a non-zero tag also switches to the
			// grid fragment in DLNA mode for that device.
			mActivity.setupNoContent(false, false);
			if (actionTag != 0) {
				mActivity.goToGridFragAndEnterDLNA(device);
			}
		}
	};

	private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
		@Override
		public void onClick(View view, int itemId, int position) {
			// The popup is dismissed before the selection changes.
			mQPopupWindow.dismiss();
			switch (itemId) {
			case R.string.select_all:
				mActionBarHandler.selectAll();
				updateActionFunctions();
				notifyAdapterChange();
				break;
			case R.string.deselect_all:
				// Deselect all clears the selection, except when multi-select was started from a
				// long-pressed row, where it leaves multi-select instead.
				if (!mActionBarHandler.isMultiSelectWithItem()) {
					mActionBarHandler.deselectAll();
					updateActionFunctions();
					notifyAdapterChange();
				} else {
					leaveMultiSelect(false);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Click listeners for ListView
	 */
	private AdapterView.OnItemClickListener mListViewClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, final int pos, long id) {
			// In reorder mode taps do nothing, so drags are not taken as plays.
			if (mActionBarHandler == null) {
				L.w(TAG, "ActionBar handler is null.");
				return;
			}

			if (mActionBarHandler.isReorderMode()) {
				return;
			}
			// Album and artist lists ignore placeholder rows and fake rows, which are marked by
			// the object id "fakeItem_objectId".
			if((7 == mCurrentAdapter)
					|| (6 == mCurrentAdapter)) {
				PlayerAudioInfo item = mAdapterList.get(pos);
				if ((item == null)
						|| ("fakeItem_objectId".equals(item.objectId))) {
					return;
				}
			}
			openMusic(pos);
		}
	};

	private AbsListView.OnScrollListener mListViewScrollListener = new AbsListView.OnScrollListener() {
		// The first visible row seen at the last onScroll, used to find the scroll direction.
		private int mLastVisibleItem = 0;
		// The first visible row when bitmaps outside the window were last cleared.
		private int mLastCleanPos = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Album and artist views skip thumbnail prefetch and priority changes.
			if ((6 == mCurrentAdapter)
					|| (7 == mCurrentAdapter)) {
				return;
			}
			// When scrolling stops, thumbnails for the new window are requested and the UI
			// thread's saved priority is restored; while scrolling, the thread runs at display
			// priority.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				ensureDLVisibleItem(view);
				Process.setThreadPriority(mUIThreadPriority);
			} else {
				Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			if (7 == mCurrentAdapter) {
				if (visibleItemCount > 0 && (mListView != null)) {
					// The artist art strip follows the first visible row.
					mArtController.setArtsLocation(firstVisibleItem);
				}
				return;
			} else if (6 == mCurrentAdapter) {
				return;
			}

			ArrayList<? extends BaseListItem> list = getCurrentAdapterList();
			if (list == null || list.isEmpty()) {
				return;
			}
			if (mLastVisibleItem != firstVisibleItem) {
				mScrollDirection = (mLastVisibleItem < firstVisibleItem) ?
						View.FOCUS_DOWN : View.FOCUS_UP;

				// Bitmaps outside the window are cleared once the list has moved more than a
				// screen from the last clean; with 12 rows visible and the last clean at 0,
				// reaching row 13 clears and records 13.
				if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
					mLastCleanPos = firstVisibleItem;
					ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, list);
				}
			}
			mLastVisibleItem = firstVisibleItem;
		}
	};

	/**
	 * Click listeners for Multi-Select of ListView
	 */
	private final AdapterView.OnItemClickListener mListMultiSelectClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
			// Disabled rows such as title rows and genre placeholders ignore taps.
			if (!view.isEnabled()) {
				return;
			}
			ArrayList<? extends BaseListItem> list = getCurrentAdapterList();
			if (list == null) {
				return;
			}
			BaseListItem item = list.get(position);
			if (item == null) {
				return;
			}
			// The checkbox is updated directly without a full redraw; updateActionFunctions may
			// end multi-select when the count reaches zero.
			item.checked = !item.checked;
			if (item.checked) {
				mActionBarHandler.incSelectedCount();
			} else {
				mActionBarHandler.decSelectedCount();
			}

			ImageView imgCheckBox = (ImageView) view.findViewById(R.id.image_item_check_box);
			imgCheckBox.setSelected(item.checked);
			updateActionFunctions();
		}
	};

	private final AdapterView.OnItemLongClickListener mListItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
			if (mActionBarHandler == null) {
				L.w(TAG, "ActionBar handler is null.");
				return false;
			}

			// Long press does nothing in reorder mode; in other views it starts multi-select with
			// the pressed row checked, except for now playing.
			if (mActionBarHandler.isReorderMode()) {
				return false;
			}

			if (mCurrentAdapter != 9) {
				enterMultiSelectWithSelectedPosition(position);
			}

			return true;
		}
	};

	/**
	 * Click listener of Cloud Content icon
	 */
	private final View.OnClickListener mCloudIconClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row position was stored on the icon by the adapter when the row was bound.
			int position = (Integer) v.getTag(TAG_ITEM_POSITION);
			ArrayList<? extends BaseListItem> currentList = getCurrentAdapterList();
			if (currentList == null) {
				L.w(TAG, "currentList is null!");
				return;
			}
			BaseListItem item = currentList.get(position);
			if (item == null) {
				L.w(TAG, "item is null, position: " + position);
				return;
			}

			// direction 2: the item is being uploaded
			if (item.direction == 2) {
				mUploadManager.cancelUploadItem(item);
			} else {
				// Only the cloud icon pins for offline use; a tap on the waiting or downloading
				// icon passes false and unpins.
				makeAvailableOffline(position, (v.getId() == (R.id.id_album_list_cloud)));
			}
		}
	};

	private View.OnClickListener mReorderDoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A missing playlist ends reorder mode and shows a toast instead.
			if (mPlaylist == null) {
				L.w(TAG, "mPlaylist is null. The current playlist might be deleted by other device.");
				leaveRearrangeMode();
				Toast.makeText(mActivity.getApplicationContext(), R.string.title_no_items, Toast.LENGTH_SHORT)
						.show();
			} else {
				// Reorder actions are applied only on Done. When any moved, the modification time
				// and database info are updated, the playlist is saved for the cloud when signed
				// in, and the list is refetched after reorder mode ends.
				int updateCount = mPlaylist.applyUnsavedReorderAction();
				if (updateCount > 0) {
					mPlaylist.UpdateLastModify();
					mActivity.getDBManager().setPlaylistInfo(mPlaylist.SavedDBId, mPlaylist.Name,
							mPlaylist.LastModify);
					if (mHasAccount) {
						mPlaylist.SaveToXML(mActivity, -1, null);
					}
				}
				leaveRearrangeMode();
				if (updateCount > 0) {
					refresh(true);
				}
			}
		}
	};

	private View.OnClickListener mReorderCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancelling refetches when the order changed, so the visible list returns to the
			// stored order.
			leaveRearrangeMode();
			if (mPlaylist == null) {
				L.w(TAG, "mPlaylist is null. The current playlist might be deleted by other device.");
			} else if (mPlaylist.IsOrderChanged()) {
				refresh(true);
			}
		}
	};

	/**
	 * Listener for adding playlist
	 */
	private final SelectPlaylistDialog.OnDialogResultListener mDialogResultListener = new SelectPlaylistDialog.OnDialogResultListener() {
		@Override
		public void onResult(int which, String newPlaylistName) {
			// The dialog stays up until AppHandler gets the outcome; the selected items, the view
			// code and the cloud PC id go along with the chosen playlist index or new name.
			mProgressDialog.show();
			mPlaylistHandler.startAddToPlaylist(mHandler, which, newPlaylistName,
					mActionBarHandler.getSelectedItems(), mCurrentAdapter, mCloudPCId);
		}
	};

	/**
	 * Receiver of Broadcast
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			L.i(TAG, "receive action: " + action);
			if (action.equals("com.galdador.android.clearfi.metachanged")) {
				// A metadata change redraws rows so the playing indicator moves; for one of the
				// two special playlist ids the playlist is also parsed again.
				mListView.invalidateViews();
				if ((5 == mCurrentAdapter)
						&& (-9223372036854775806L == mPlaylistDbId)) {
					parsePlaylistData(true);
				}
			} else if (action.equals("com.galdador.android.clearfi.playstatechanged")) {
				mListView.invalidateViews();
			}
		}
	};

	private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
		@Override
		public void drop(int from, int to) {
			// The row moves first and the list is redrawn afterwards, so the drop shows the new
			// order.
			moveItemPosition(from, to);
			mListView.invalidateViews();
		}
	};

	private TouchInterceptor.RemoveListener mRemoveListener = new TouchInterceptor.RemoveListener() {
		@Override
		public void remove(int which) {
		}
	};

	/**
	 * Adapter Section
	 */
	private class ItemHolder {
		/**
		 * Cached view lookups stored under Def.TAG_ITEM_HOLDER; imgSort and imgSyncing are filled
		 * only by the playlist adapter.
		 */
		private TextView title;
		private TextView duration;
		private TextView albumName;
		private TextView artistName;
		private ImageView imgThumbnail;
		private ImageView imgCheckBox;
		private ImageView imgWaiting;
		private ImageView imgCloud;
		private ImageView imgSort;
		private ImageView imgDownloading;
		private ImageView imgSyncing;
	}

	private class SongListAdapter extends BaseAdapter {

		/**
		 * Set by setupAdapter and onResume; it is not read from mAdapterList directly, so it must
		 * be set again when that list changes.
		 */
		private ArrayList<PlayerAudioInfo> adapterList;

		private void setAdapterList(ArrayList<PlayerAudioInfo> list) {
			adapterList = list;
		}

		@Override
		public int getCount() {
			return (adapterList == null) ? 0 : adapterList.size();
		}

		@Override
		public Object getItem(int position) {
			return ((adapterList == null) || (position >= adapterList.size()))
					? null : adapterList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, since rows have no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if ((adapterList == null) || (position >= adapterList.size())) {
				// A position past the end gets a fresh blank row.
				return mInflater.inflate(mListViewLayout, null);
			}
			PlayerAudioInfo item = adapterList.get(position);

			ItemHolder holder = null;
			// A recycled view is reused only when its layout tag matches the current row layout,
			// which rotation may change.
			if ((convertView == null)
					|| ((Integer) convertView.getTag(Def.TAG_LAYOUT_ID) != mListViewLayout)) {
				convertView = mInflater.inflate(mListViewLayout, null);
				convertView.setTag(Def.TAG_LAYOUT_ID, mListViewLayout);
			} else {
				// The holder is kept under Def.TAG_ITEM_HOLDER. It is read only
				// when the layout matched; otherwise a new view was inflated.
				holder = (ItemHolder) convertView.getTag(Def.TAG_ITEM_HOLDER);
			}
			RelativeLayout albumArtWrapper = (RelativeLayout) convertView.findViewById(R.id.albumArtWrapper);
			albumArtWrapper.setVisibility(View.VISIBLE);

			if (holder == null) {
				holder = new ItemHolder();
				holder.title = (TextView) convertView.findViewById(R.id.list_song_title);
				holder.duration = (TextView) convertView.findViewById(R.id.list_duration_info);
				holder.albumName = (TextView) convertView.findViewById(R.id.list_data1);
				holder.artistName = (TextView) convertView.findViewById(R.id.list_data2);
				holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.albumCover);
				holder.imgCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
				holder.imgCloud = (ImageView) convertView.findViewById(R.id.id_album_list_cloud);
				holder.imgCloud.setOnClickListener(mCloudIconClickListener);
				holder.imgWaiting = (ImageView) convertView.findViewById(R.id.image_item_wait);
				holder.imgWaiting.setOnClickListener(mCloudIconClickListener);
				holder.imgDownloading = (ImageView) convertView.findViewById(R.id.image_item_progressing);
				holder.imgDownloading.setOnClickListener(mCloudIconClickListener);
				convertView.setTag(Def.TAG_ITEM_HOLDER, holder);
			}

			// Positions are tagged again on every bind, because recycled rows move between
			// positions.
			holder.imgCloud.setTag(TAG_ITEM_POSITION, position);
			holder.imgWaiting.setTag(TAG_ITEM_POSITION, position);
			holder.imgDownloading.setTag(TAG_ITEM_POSITION, position);
			holder.imgCheckBox.setSelected(false);

			// A placeholder row is blanked, and its checkbox shows only when the handler records
			// that null slot as selected.
			if (item == null) {
				holder.title.setText("");
				holder.duration.setText("");
				holder.albumName.setText("");
				if (holder.artistName != null) {
					holder.artistName.setText("");
				}
				holder.imgThumbnail.setImageResource(android.R.color.transparent);
				holder.imgCloud.setVisibility(View.GONE);
				holder.imgCheckBox.setVisibility(View.GONE);
				View imageProgressing = convertView.findViewById(R.id.image_item_progressing);
				ImageView imageWait = (ImageView) convertView.findViewById(R.id.image_item_wait);
				imageProgressing.setVisibility(View.GONE);
				imageWait.setVisibility(View.GONE);
				if (mActionBarHandler.isMultiSelect()) {
					boolean checked = mActionBarHandler.isSelectedNullItem(position);
					holder.imgCheckBox.setSelected(checked);
					holder.imgCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
				}
			} else {
				convertView.setEnabled(true);
				assignItemImage(item, holder.imgThumbnail, position);
				holder.imgCloud.setVisibility((item == null) ? View.GONE : View.VISIBLE);
				if (mActionBarHandler.isMultiSelect()) {
					holder.imgCheckBox.setVisibility(View.VISIBLE);
					holder.imgCheckBox.setSelected(item.checked);
					// Avoid click event when multi select on
					holder.imgCloud.setClickable(false);
					holder.imgCloud.setEnabled(false);
					holder.imgWaiting.setClickable(false);
					holder.imgWaiting.setEnabled(false);
					holder.imgDownloading.setClickable(false);
					holder.imgDownloading.setEnabled(false);
				} else {
					holder.imgCheckBox.setVisibility(View.GONE);
					holder.imgCloud.setClickable(true);
					holder.imgCloud.setEnabled(true);
					holder.imgWaiting.setClickable(true);
					holder.imgWaiting.setEnabled(true);
					holder.imgDownloading.setClickable(true);
					holder.imgDownloading.setEnabled(true);
				}

				if (holder.title != null) {
					holder.title.setText(item.title);
				}
				if (holder.duration != null) {
					holder.duration.setText(item.durationText);
				}
				// The narrow portrait layout shows the artist in the first data field.
				if (mListViewLayout == R.layout.song_list_item_port) {
					if (holder.albumName != null) {
						holder.albumName.setText(item.artistName);
					}
				} else {
					if (holder.albumName != null) {
						holder.albumName.setText(item.albumName);
					}
					if (holder.artistName != null) {
						holder.artistName.setText(item.artistName);
					}
				}
				// Cloud and transfer icons are drawn by PCloudMusicFrag.updateListItemView from
				// the item and the shared cloud state.
				PCloudMusicFrag.updateListItemView(convertView, item,
						-1000, mIoacState);
				showPlayingEffect(convertView, item, mActivity);
			}

			return convertView;
		}

	}

	private class AlbumItemListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Reads mAdapterList directly, so it never needs rebinding; in album view, position 0
			// is the album title row.
			return (mAdapterList == null) ? 0 : mAdapterList.size();
		}

		@Override
		public Object getItem(int position) {
			return ((mAdapterList == null) || (position >= mAdapterList.size()))
					? null : mAdapterList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if ((mAdapterList == null) || (position >= mAdapterList.size())) {
				return mInflater.inflate(mListViewLayout, null);
			}

			PlayerAudioInfo item = mAdapterList.get(position);
			// 1: album title row, 0: song row
			int type;
			if (item != null) {
				type = item.type;
			} else {
				// A null item keeps the kind of the recycled view, so a placeholder in a title
				// layout stays a title.
				if (convertView == null) {
					type = 0;
				} else {
					if (((Integer) convertView.getTag(Def.TAG_LAYOUT_ID) == R.layout.song_list_album_title)) {
						type = 1;
					} else {
						type = 0;
					}
				}
			}

			if (type == 1) {
				if ((convertView == null)
						|| ((Integer) convertView.getTag(Def.TAG_LAYOUT_ID) != R.layout.song_list_album_title)) {
					convertView = mInflater.inflate(R.layout.song_list_album_title, null);
					convertView.setTag(Def.TAG_LAYOUT_ID, R.layout.song_list_album_title);
				}
				TextView albumTitle = (TextView) convertView.findViewById(R.id.album_title);

				if (albumTitle != null) {
					if (item == null) {
						albumTitle.setText("");
					} else {
						// A title row with art shows it in the side pane; otherwise the art is
						// requested using the bundle's source, and message 3003 applies it later.
						if ((item.bitmap != null)
								&& (!item.bitmap.isRecycled())) {
							updateAlbumArt(item);
						} else if (mImageDownloader != null) {
							ImageDLCallback dlcall = new ImageDLCallback(item, position, mTimeToken, mHandler);
							mImageDownloader.download(item.thumbUrl, item.thumbHash, 0, dlcall,
									MusicUtils.transferSource(mInputedMediaSource));
						}
						albumTitle.setText(item.albumName);
					}
				}
				// Title rows are disabled, so multi-select taps ignore them.
				convertView.setEnabled(false);
			} else if (type == 0) {
				if ((convertView == null)
					|| ((Integer) convertView.getTag(Def.TAG_LAYOUT_ID) != mListViewLayout)) {
					convertView = mInflater.inflate(mListViewLayout, null);
					convertView.setTag(Def.TAG_LAYOUT_ID, mListViewLayout);
				}

				TextView songName = (TextView) convertView.findViewById(R.id.list_song_title);
				TextView songDuration = (TextView) convertView.findViewById(R.id.list_duration_info);
				TextView songArtist = (TextView) convertView.findViewById(R.id.list_data1);
				TextView songGenre = (TextView) convertView.findViewById(R.id.list_data2);
				ImageView imgCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
				ImageView imgCloud = (ImageView) convertView.findViewById(R.id.id_album_list_cloud);
				ImageView imgWaiting = (ImageView) convertView.findViewById(R.id.image_item_wait);
				ImageView imgDownloading = (ImageView) convertView.findViewById(R.id.image_item_progressing);

				imgCloud.setTag(TAG_ITEM_POSITION, position);
				imgCloud.setOnClickListener(mCloudIconClickListener);
				imgWaiting.setTag(TAG_ITEM_POSITION, position);
				imgWaiting.setOnClickListener(mCloudIconClickListener);
				imgDownloading.setTag(TAG_ITEM_POSITION, position);
				imgDownloading.setOnClickListener(mCloudIconClickListener);
				if (item == null) {
					songName.setText("");
					songDuration.setText("");
					songArtist.setText("");
					if (songGenre != null) {
						songGenre.setText("");
					}
					imgCheckBox.setVisibility(View.GONE);
					imgCloud.setVisibility(View.GONE);
					if (mActionBarHandler.isMultiSelect()) {
						boolean checked = mActionBarHandler.isSelectedNullItem(position);
						imgCheckBox.setSelected(checked);
						imgCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
					}
				} else {
					if (mActionBarHandler.isMultiSelect()) {
						imgCheckBox.setVisibility(View.VISIBLE);
						imgCheckBox.setSelected(item.checked);
						// Avoid click event when multi select on
						imgCloud.setClickable(false);
						imgCloud.setEnabled(false);
						imgWaiting.setClickable(false);
						imgWaiting.setEnabled(false);
						imgDownloading.setClickable(false);
						imgDownloading.setEnabled(false);
					} else {
						imgCheckBox.setSelected(false);
						imgCheckBox.setVisibility(View.GONE);
						imgCloud.setClickable(true);
						imgCloud.setEnabled(true);
						imgWaiting.setClickable(true);
						imgWaiting.setEnabled(true);
						imgDownloading.setClickable(true);
						imgDownloading.setEnabled(true);
					}
					PCloudMusicFrag.updateListItemView(convertView, item,
							-1000, mIoacState);

					if (songName != null) {
						songName.setText(item.title);
					}
					if (songDuration != null) {
						songDuration.setText(item.durationText);
					}
					if (songArtist != null) {
						songArtist.setText(item.artistName);
					}
					// Genre is shown only in the wide layout, which has the second data field.
					if (mListViewLayout != R.layout.song_list_item_port) {
						if (songGenre != null) {
							songGenre.setText(item.genreName);
						}
					}
					showPlayingEffect(convertView, item, mActivity);
				}
			}

			return convertView;
		}

	}

	private class ArtistItemListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads mAdapterList directly; the list mixes title rows, song rows and empty
			// placeholder rows.
			return (mAdapterList == null) ? 0 : mAdapterList.size();
		}

		@Override
		public Object getItem(int position) {
			return ((mAdapterList == null) || (position >= mAdapterList.size()))
					? null : mAdapterList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if ((mAdapterList == null) || (position >= mAdapterList.size())) {
				return mInflater.inflate(mListViewLayout, null);
			}

			PlayerAudioInfo item = mAdapterList.get(position);
			// item types: 1 album title, 0 song, 2 empty placeholder
			if (item == null) {
				// A null item gets a fresh blank row every time.
				return mInflater.inflate(mListViewLayout, null);
			} else if (item.type == 1) {
				if ((convertView == null)
						|| ((Integer) convertView.getTag(Def.TAG_LAYOUT_ID) != R.layout.song_list_album_title)) {
					convertView = mInflater.inflate(R.layout.song_list_album_title, null);
					convertView.setTag(Def.TAG_LAYOUT_ID, R.layout.song_list_album_title);
				}
				TextView albumTitle = (TextView) convertView.findViewById(R.id.album_title);

				if (albumTitle != null) {
					albumTitle.setText(item.albumName);
				}

				ImageView infoArt;
				RelativeLayout albumInfoWrapper = (RelativeLayout)convertView.findViewById(R.id.album_info_wrapper);
				// In portrait the art goes into the title row itself; in landscape it goes into
				// the strip view registered for this position, which may be null.
				if (mShowAlbumInfoInTitle) {
					albumInfoWrapper.setVisibility(View.VISIBLE);
					infoArt = (ImageView) convertView.findViewById(R.id.album_info_art);
				} else {
					albumInfoWrapper.setVisibility(View.GONE);
					infoArt = mArtController.getImageViewByPosition(position);
				}

				// The bitmap is used only when there is a view to put it in; otherwise a download
				// is requested when a downloader exists.
				Bitmap bitmap = (infoArt != null) ? item.bitmap : null;
				if ((bitmap != null)
						&& (!bitmap.isRecycled())) {
					infoArt.setImageBitmap(bitmap);
				} else if (mImageDownloader != null) {
					ImageDLCallback dlcall = new ImageDLCallback(item, position, mTimeToken, mHandler);
					mImageDownloader.download(item.thumbUrl, item.thumbHash, 0, dlcall,
							MusicUtils.transferSource(mInputedMediaSource));
				}

				convertView.setEnabled(false);
			} else if (item.type == 0) {
				if ((convertView == null)
						|| ((Integer) convertView.getTag(Def.TAG_LAYOUT_ID) != mListViewLayout)) {
					convertView = mInflater.inflate(mListViewLayout, null);
					convertView.setTag(Def.TAG_LAYOUT_ID, mListViewLayout);
				}

				TextView songName = (TextView) convertView.findViewById(R.id.list_song_title);
				TextView songDuration = (TextView) convertView.findViewById(R.id.list_duration_info);
				TextView albumName = (TextView) convertView.findViewById(R.id.list_data1);
				TextView artistName = (TextView) convertView.findViewById(R.id.list_data2);
				ImageView imgCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
				imgCheckBox.setSelected(false);

				ImageView imgCloud = (ImageView) convertView.findViewById(R.id.id_album_list_cloud);
				ImageView imgWaiting = (ImageView) convertView.findViewById(R.id.image_item_wait);
				ImageView imgDownloading = (ImageView) convertView.findViewById(R.id.image_item_progressing);

				imgCloud.setTag(TAG_ITEM_POSITION, position);
				imgCloud.setOnClickListener(mCloudIconClickListener);
				imgWaiting.setTag(TAG_ITEM_POSITION, position);
				imgWaiting.setOnClickListener(mCloudIconClickListener);
				imgDownloading.setTag(TAG_ITEM_POSITION, position);
				imgDownloading.setOnClickListener(mCloudIconClickListener);
				if (mActionBarHandler.isMultiSelect()) {
					imgCheckBox.setVisibility(View.VISIBLE);
					imgCheckBox.setSelected(item.checked);
					imgCloud.setClickable(false);
					imgCloud.setEnabled(false);
					imgWaiting.setClickable(false);
					imgWaiting.setEnabled(false);
					imgDownloading.setClickable(false);
					imgDownloading.setEnabled(false);
				} else {
					imgCheckBox.setVisibility(View.GONE);
					imgCloud.setClickable(true);
					imgCloud.setEnabled(true);
					imgWaiting.setClickable(true);
					imgWaiting.setEnabled(true);
					imgDownloading.setClickable(true);
					imgDownloading.setEnabled(true);
				}

				PCloudMusicFrag.updateListItemView(convertView, item, -1000, mIoacState);
				if (songName != null) {
					songName.setText(item.title);
				}
				if (songDuration != null) {
					songDuration.setText(item.durationText);
				}
				if (albumName != null) {
					// Artist song rows show the genre in the first data field and clear the
					// second.
					albumName.setText(item.genreName);
				}
				if (artistName != null) {
					artistName.setText(null);
				}

				convertView.setEnabled(true);
				showPlayingEffect(convertView, item, mActivity);
			} else if (item.type == 2) {
				if ((convertView == null)
						|| ((Integer) convertView.getTag(Def.TAG_LAYOUT_ID) != R.layout.song_list_null_item)) {
					convertView = mInflater.inflate(R.layout.song_list_null_item, null);
					convertView.setTag(Def.TAG_LAYOUT_ID, R.layout.song_list_null_item);
				}
				// Empty placeholder rows are disabled so they cannot be clicked.
				convertView.setEnabled(false);
			}

			return convertView;
		}

	}

	private class GenreItemListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Works like the song adapter, but placeholder rows are also disabled and keep their
			// old thumbnail.
			return (mAdapterList == null) ? 0 : mAdapterList.size();
		}

		@Override
		public Object getItem(int position) {
			return ((mAdapterList == null) || (position >= mAdapterList.size()))
					? null : mAdapterList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if ((mAdapterList == null) || (position >= mAdapterList.size())) {
				return mInflater.inflate(mListViewLayout, null);
			}

			PlayerAudioInfo item = mAdapterList.get(position);
			ItemHolder holder = null;
			if ((convertView == null)
					|| ((Integer) convertView.getTag(Def.TAG_LAYOUT_ID) != mListViewLayout)) {
				convertView = mInflater.inflate(mListViewLayout, null);
				convertView.setTag(Def.TAG_LAYOUT_ID, mListViewLayout);
			} else {
				holder = (ItemHolder) convertView.getTag(Def.TAG_ITEM_HOLDER);
			}
			RelativeLayout albumArtWrapper = (RelativeLayout) convertView.findViewById(R.id.albumArtWrapper);
			albumArtWrapper.setVisibility(View.VISIBLE);

			if (holder == null) {
				holder = new ItemHolder();
				holder.title = (TextView) convertView.findViewById(R.id.list_song_title);
				holder.duration = (TextView) convertView.findViewById(R.id.list_duration_info);
				holder.albumName = (TextView) convertView.findViewById(R.id.list_data1);
				holder.artistName = (TextView) convertView.findViewById(R.id.list_data2);
				holder.imgCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
				holder.imgCloud = (ImageView) convertView.findViewById(R.id.id_album_list_cloud);
				holder.imgCloud.setOnClickListener(mCloudIconClickListener);
				holder.imgWaiting = (ImageView) convertView.findViewById(R.id.image_item_wait);
				holder.imgWaiting.setOnClickListener(mCloudIconClickListener);
				holder.imgDownloading = (ImageView) convertView.findViewById(R.id.image_item_progressing);
				holder.imgDownloading.setOnClickListener(mCloudIconClickListener);
				holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.albumCover);
				convertView.setTag(Def.TAG_ITEM_HOLDER, holder);
			}

			holder.imgCloud.setTag(TAG_ITEM_POSITION, position);
			holder.imgWaiting.setTag(TAG_ITEM_POSITION, position);
			holder.imgDownloading.setTag(TAG_ITEM_POSITION, position);
			holder.imgCheckBox.setSelected(false);

			if (item == null) {
				holder.title.setText("");
				holder.duration.setText("");
				holder.albumName.setText("");
				if (holder.artistName != null) {
					holder.artistName.setText("");
				}
				holder.imgCheckBox.setVisibility(View.GONE);
				holder.imgCloud.setVisibility(View.GONE);
				convertView.setEnabled(false);
				if (mActionBarHandler.isMultiSelect()) {
					boolean checked = mActionBarHandler.isSelectedNullItem(position);
					holder.imgCheckBox.setSelected(checked);
					holder.imgCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
				}
			} else {
				convertView.setEnabled(true);
				assignItemImage(item, holder.imgThumbnail, position);
				if (mActionBarHandler.isMultiSelect()) {
					holder.imgCheckBox.setVisibility(View.VISIBLE);
					holder.imgCheckBox.setSelected(item.checked);
					// Avoid click event when multi select on
					holder.imgCloud.setClickable(false);
					holder.imgCloud.setEnabled(false);
					holder.imgWaiting.setClickable(false);
					holder.imgWaiting.setEnabled(false);
					holder.imgDownloading.setClickable(false);
					holder.imgDownloading.setEnabled(false);
				} else {
					holder.imgCheckBox.setVisibility(View.GONE);
					holder.imgCloud.setClickable(true);
					holder.imgCloud.setEnabled(true);
					holder.imgWaiting.setClickable(true);
					holder.imgWaiting.setEnabled(true);
					holder.imgDownloading.setClickable(true);
					holder.imgDownloading.setEnabled(true);
				}

				PCloudMusicFrag.updateListItemView(convertView, item,
						-1000, mIoacState);

				if (holder.title != null) {
					holder.title.setText(item.title);
				}
				if (holder.duration != null) {
					holder.duration.setText(item.durationText);
				}
				if (mListViewLayout == R.layout.song_list_item_port) {
					if (holder.albumName != null) {
						holder.albumName.setText(item.artistName);
					}
				} else {
					if (holder.albumName != null) {
						holder.albumName.setText(item.albumName);
					}
					if (holder.artistName != null) {
						holder.artistName.setText(item.artistName);
					}
				}
				showPlayingEffect(convertView, item, mActivity);
			}

			return convertView;
		}
	}

	private class PlaylistItemListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// In reorder mode rows show only the sort handle and skip the cloud icons and playing
			// effect; otherwise they bind like song rows.
			return (mPlaylistAdapterItems == null) ? 0 : mPlaylistAdapterItems.size();
		}

		@Override
		public Object getItem(int position) {
			return ((mPlaylistAdapterItems == null) || (position >= mPlaylistAdapterItems.size()))
					? null : mPlaylistAdapterItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if ((mPlaylistAdapterItems == null) || (position >= mPlaylistAdapterItems.size())) {
				return mInflater.inflate(mListViewLayout, null);
			}

			ItemHolder holder = null;
			if ((convertView == null)
					|| ((Integer) convertView.getTag(Def.TAG_LAYOUT_ID) != mListViewLayout)) {
				convertView = mInflater.inflate(mListViewLayout, null);
				convertView.setTag(Def.TAG_LAYOUT_ID, mListViewLayout);
			} else {
				holder = (ItemHolder) convertView.getTag(Def.TAG_ITEM_HOLDER);
			}
			RelativeLayout albumArtWrapper = (RelativeLayout) convertView.findViewById(R.id.albumArtWrapper);
			albumArtWrapper.setVisibility(View.VISIBLE);

			if (holder == null) {
				holder = new ItemHolder();
				holder.title = (TextView) convertView.findViewById(R.id.list_song_title);
				holder.duration = (TextView) convertView.findViewById(R.id.list_duration_info);
				holder.albumName = (TextView) convertView.findViewById(R.id.list_data1);
				holder.artistName = (TextView) convertView.findViewById(R.id.list_data2);
				holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.albumCover);
				holder.imgCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
				holder.imgSort = (ImageView) convertView.findViewById(R.id.list_song_sort);
				holder.imgCloud = (ImageView) convertView.findViewById(R.id.id_album_list_cloud);
				holder.imgCloud.setOnClickListener(mCloudIconClickListener);
				holder.imgWaiting = (ImageView) convertView.findViewById(R.id.image_item_wait);
				holder.imgWaiting.setOnClickListener(mCloudIconClickListener);
				holder.imgDownloading = (ImageView) convertView.findViewById(R.id.image_item_progressing);
				holder.imgDownloading.setOnClickListener(mCloudIconClickListener);
				holder.imgSyncing = (ImageView) convertView.findViewById(R.id.image_item_sync);
				convertView.setTag(Def.TAG_ITEM_HOLDER, holder);
			}

			holder.imgCloud.setTag(TAG_ITEM_POSITION, position);
			holder.imgWaiting.setTag(TAG_ITEM_POSITION, position);
			holder.imgDownloading.setTag(TAG_ITEM_POSITION, position);
			holder.imgCheckBox.setSelected(false);
			// The sort handle is hidden by default and shown only in reorder mode.
			holder.imgSort.setVisibility(View.GONE);

			PlayerAudioInfo item = mPlaylistAdapterItems.get(position);
			if (item == null) {
				holder.title.setText("");
				holder.duration.setText("");
				holder.albumName.setText("");
				if (holder.artistName != null) {
					holder.artistName.setText("");
				}
				holder.imgThumbnail.setImageResource(android.R.color.transparent);
				holder.imgCheckBox.setVisibility(View.GONE);
				holder.imgCloud.setVisibility(View.GONE);
				holder.imgSyncing.setVisibility(View.GONE);
				View imageProgressing = convertView.findViewById(R.id.image_item_progressing);
				ImageView imageWait = (ImageView) convertView.findViewById(R.id.image_item_wait);
				imageProgressing.setVisibility(View.GONE);
				imageWait.setVisibility(View.GONE);
				if (mActionBarHandler.isMultiSelect()) {
					boolean checked = mActionBarHandler.isSelectedNullItem(position);
					holder.imgCheckBox.setSelected(checked);
					holder.imgCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
				}
			} else {
				assignItemImage(item, holder.imgThumbnail, position);
				if (mActionBarHandler.isReorderMode()) {
					holder.imgCheckBox.setVisibility(View.GONE);
					holder.imgSort.setVisibility(View.VISIBLE);
					holder.imgCloud.setVisibility(View.GONE);
					holder.imgWaiting.setVisibility(View.GONE);
					holder.imgDownloading.setVisibility(View.GONE);
					holder.imgSyncing.setVisibility(View.GONE);
				} else {
					if (mActionBarHandler.isMultiSelect()) {
						holder.imgCheckBox.setVisibility(View.VISIBLE);
						holder.imgCheckBox.setSelected(item.checked);
						// Avoid click event when multi select on
						holder.imgCloud.setClickable(false);
						holder.imgCloud.setEnabled(false);
						holder.imgWaiting.setClickable(false);
						holder.imgWaiting.setEnabled(false);
						holder.imgDownloading.setClickable(false);
						holder.imgDownloading.setEnabled(false);
					} else {
						holder.imgCheckBox.setVisibility(View.GONE);
						holder.imgCloud.setClickable(true);
						holder.imgCloud.setEnabled(true);
						holder.imgWaiting.setClickable(true);
						holder.imgWaiting.setEnabled(true);
						holder.imgDownloading.setClickable(true);
						holder.imgDownloading.setEnabled(true);
					}
					PCloudMusicFrag.updateListItemView(convertView, item,
							-1000,
							mIoacState);
					showPlayingEffect(convertView, item, mActivity);
				}

				if (holder.title != null) {
					holder.title.setText(item.title);
				}
				if (holder.duration != null) {
					holder.duration.setText(item.durationText);
				}
				if (mListViewLayout == R.layout.song_list_item_port) {
					if (holder.albumName != null) {
						holder.albumName.setText(item.artistName);
					}
				} else {
					if (holder.albumName != null) {
						holder.albumName.setText(item.albumName);
					}
					if (holder.artistName != null) {
						holder.artistName.setText(item.artistName);
					}
				}
			}

			return convertView;
		}

	}

	public void addPullToRefreshView() {
		// Entering multi-select or reorder mode clears the refreshable views, so this is called
		// again when those modes end.
		if ((mPullToRefreshAttacher != null)
				&& (mActivity != null)
				&& (mListView != null)) {
			mPullToRefreshAttacher.addRefreshableView(mListView, mActivity.mOnPullToRefreshListener);
		}
	}

}
