/*
 * Shows the music library as one of five lists (playlist 0, album 1, artist 2, genre 3, song 4) in
 * a single ListView, swapping in a lazily built adapter for whichever index mCurrentAdapter holds.
 * Data arrives asynchronously: DataManager, PlaylistParsingThread and DLNAContainerBrowser are all
 * given mHandler, and AppHandler sizes lists with null placeholders, fills them batch by batch and
 * notifies the adapters. Content comes either from the user's own library (mIsMyLib) or from a
 * DLNA media server browsed one root container per list type, with finished browses recorded in
 * mDLNACompleteList. The lifecycle methods build helpers in onCreate, pick a list and start
 * fetching in onResume, and stop threads, receivers and the image downloader in onStop and
 * onDestroy. Multi-select mode swaps the list's click listeners so menu actions act on checked
 * rows, and an action chosen while a placeholder is selected is parked in the root view's tag.
 */
package com.galdador.c5music.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.adapter.CollectionAdapter;
import com.galdador.c5music.adapter.SongListAdapter;
import com.galdador.c5music.contextmenu.DetailDialog;
import com.galdador.c5music.contextmenu.SelectPlaylistDialog;
import com.galdador.c5music.function.component.DataManager;
import com.galdador.c5music.function.component.DeleteHandler;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.function.component.MusicPlayerManager;
import com.galdador.c5music.function.component.PinHandler;
import com.galdador.c5music.function.component.PlaylistHandler;
import com.galdador.c5music.function.component.PlaylistParsingThread;
import com.galdador.c5music.receiver.ContentTransmissionReceiver;
import com.galdador.c5music.utility.ActionBarHandler;
import com.galdador.c5music.utility.Def;
import com.galdador.c5music.utility.DLNAContainerBrowser;
import com.galdador.c5music.utility.FragAction;
import com.galdador.c5music.utility.InfoGenerator;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.c5music.utility.SortTypeCache;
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
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.galdador.cloudmediacorelib.cache.data.PlayList;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.ui.DLNAPopupWindow;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;
import com.galdador.cloudmediacorelib.utility.DLNASearchParam;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

/**
 * The FragUtils overrides are attachFragInfo, detachFragInfo and sdcardStatusChanged; the host
 * activity reaches this fragment through the public methods such as onBackKey, onMenuKey,
 * updateGridView and changeAdapter.
 */
public class PCloudMusicFrag extends Fragment implements FragUtils{
    private static final String TAG = "CloudMusicFrag";
    /**
     * Static, so the value is shared by every instance; it holds the activity's cloud state and is
     * passed to Sys.getCloudImgRes when rows draw their cloud icon, and onResume invalidates all
     * rows when the value it reads differs from the stored one.
     */
    private static int mIoacState = 2;
    private DLNAPopupWindow mDMSPopupWindow;
    private MainActivity mActivity = null;
    private View mView = null;
    private CcdiClient mCcdiClient = null;
    /**
     * Long.MAX_VALUE is the no-cloud-PC value: checkContentIsEmpty, launchFetchPlaylistTask,
     * addPlaylist and setupNoContent all treat it as a request to connect a device, while -1 makes
     * startDataFetcher clear the lists instead of fetching.
     */
    private long mCloudPCId = Long.MAX_VALUE;
    protected ImageArrayList<FragItemObj.BaseListItem> mAlbumListItems = null;
    protected ImageArrayList<FragItemObj.BaseListItem> mArtistListItems = null;
    protected ImageArrayList<FragItemObj.BaseListItem> mPlaylistItems = null;
    protected ImageArrayList<FragItemObj.BaseListItem> mGenreListItems = null;
    protected ImageArrayList<FragItemObj.PlayerAudioInfo> mSongListItems = null;
    protected CollectionAdapter mAlbumListAdapter = null;
    protected CollectionAdapter mArtistListAdapter = null;
    protected SongListAdapter mSongListAdapter = null;
    protected CollectionAdapter mPlayListAdapter = null;
    protected CollectionAdapter mGenreListAdapter = null;

    private ListViewOnItemClickListener mListViewOnItemClickListener = null;
    private ListViewOnItemLongClickListener mListViewOnItemLongClickListener;
    private PinManager mPinManager = null;
    private PinHandler mPinHandler = null;
    private ImageDownloader mImageDownloader = null;

    /**
     * Static, so the chosen server id and name outlive a single fragment instance; the uuid is
     * passed to every DLNA browse and preview, and the name replaces the list title while browsing
     * a server.
     */
    private static String mCurrentDmsUuid = null;
    private static String mCurrentDmsName = null;
    private int mUIThreadPriority;
    /**
     * Each ImageDLCallback is built with the token current at request time, and the static token
     * in ImageDLCallback is replaced whenever downloads are restarted, so callbacks can be matched
     * against the latest batch.
     */
    private long mTimeToken;
    /**
     * Written by the scroll listener and read by ensureDLVisibleItem to choose whether thumbnails
     * are requested ahead of or behind the visible rows.
     */
    private int mScrollDirection = View.FOCUS_DOWN;
    private int mLastVisibleItem = 0;
    /**
     * Position of the last long-pressed row; the details menu action overwrites it with the first
     * checked row and falls back to it when nothing is checked.
     */
    private int mPos = AdapterView.INVALID_POSITION;

    // Dlna variables
    private int mCurrentAdapter = 4;
    /**
     * Adapter index of the DLNA browse in progress; message 4011 appends it to mDLNACompleteList
     * when the browse finishes.
     */
    private int mDLNABrowseType = 1;
    /**
     * Holds adapter indexes whose DLNA browse has finished, so a later switch to that list reuses
     * SortTypeCache instead of browsing again, and long-press multi-select is allowed only for
     * indexes listed here.
     */
    private ArrayList<Integer> mDLNACompleteList = new ArrayList<Integer>();
    private DBManager mDBManager;
    private DLNAContainerBrowser mDLNAContainerBrowser;
    private IDlnaService mDlnaService;
    /**
     * True while showing the user's own library; false while browsing a DLNA server, which changes
     * how nearly every fetch, click and menu action is routed.
     */
    private boolean mIsMyLib = true;
    /**
     * When true, getDlnaRootCtnId returns container "0" for every list type instead of a per-type
     * container.
     */
    private boolean mIsOtherDMS = false;
    private boolean mHasAccount = false;
    /**
     * Cleared at the start of each DLNA fetch and set when message 4000 parses containers; message
     * 4011 runs the empty-content check only while it is still false.
     */
    private boolean mHasDlnaData = false;
    private DLNAContextMenuAct mDLNAContextMenuAct = null;
    /**
     * Follow-up to run when message 4012 delivers the database ids of a DLNA preview: details,
     * save, play (13) or add to playlist.
     */
    private int mPreviewAction;
    /**
     * Filled by message 4012 from the preview result and consumed by the DLNA add-to-playlist
     * path, which resets it to null afterwards.
     */
    private long[] previewItemIds;
    private String mDetailTitle;


    private QuickActionPopupWindow mOptionMenuItem = null;
    /**
     * Count of fetches still outstanding: loadListItem decrements it, and notifyAdapterChange
     * hides the loading indicator and checkContentIsEmpty shows the empty view only when it is
     * zero or less. DLNA browsing sets it to Integer.MAX_VALUE so batch decrements never reach
     * zero before a completion or failure message resets it to 0.
     */
    private int mProgressCount = 0;
    /**
     * First visible row and its pixel offset, saved in onPause and restored at the end of
     * onResume.
     */
    private int mListViewIndex = 0;
    private int mListViewTop = 0;
    private ListView mListView = null;
    private View mNoContentView = null;

    /**
     * Indexed by adapter id 0 to 4; each slot points at the same list as mPlaylistItems,
     * mAlbumListItems and so on, and stays null until setupAdapter first builds that list.
     */
    private ArrayList<? extends FragItemObj.BaseListItem>[] mListItemsArray = null;
    /**
     * Set by releaseRes; after that AppHandler and ContentRefreshReceiver ignore every message, so
     * late callbacks cannot touch released state.
     */
    private boolean mIsResourceReleased = false;
    private ContentRefreshReceiver mContentRefreshReceiver = null;

    private PlaylistHandler mPlaylistHandler;
    private PlaylistParsingThread mPlaylistParsingThread;
    private DeleteHandler mDeleteHandler = null;
    private UploadManager mUploadManager = null;
    private ContentTransmissionReceiver mTransmissionReceiver = null;
    private Dialog mProgressDialog;
    private Menu mMenu = null;
    private ActionBarHandler mActionBarHandler = null;
    private QuickActionPopupWindow mQPopupWindow = null;
    private SelectPlaylistDialog mSelectPlaylistDialog;
    private AppHandler mHandler;
    private PullToRefreshAttacher mPullToRefreshAttacher = null;
    private DataManager mDataManager;
    /**
     * Nothing is stored; scroll position and the current list live in fields and static caches
     * instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The fragment expects a MainActivity host; any other host is only logged, and the
        // following calls use mActivity directly.
        mActivity = (activity instanceof MainActivity) ? (MainActivity) activity : null;
        if(mActivity == null) {
            L.e(TAG, "mActivity is null.");
        }

        mCcdiClient = mActivity.getCcdiClient();

        // Built here so onActivityCreated finds a handler and runs Initial; on first attach mMenu
        // is still null, so onCreateOptionsMenu builds it again with the real Menu.
        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);
        mPullToRefreshAttacher = mActivity.getPullToRefreshAttacher();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        L.i(TAG);
        mMenu = menu;
        // Rebuilds the handler now that the Menu exists, then hands the play-to item to the
        // activity before the action set is refreshed.
        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);
        if (null != mActivity) {
            mActivity.setPlayToMenuItem(menu.findItem(Def.MENU_ITEM_PLAY_TO));
        }

        // Sets the default or multi-select action items for the current list before the menu is
        // shown.
        updateActionFunctions();
        mPinManager.getQueueSize();
        mUploadManager.getQueueSize();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // In multi-select the handler keeps its selection actions, so the default option menu is
        // prepared only outside it.
        if (!mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.prepareOptionMenu();
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // The handler must exist first because DLNAContainerBrowser, DLNAContextMenuAct,
        // DataManager and DeleteHandler are all given it to post their results back.
        mHandler = new AppHandler();

        // Every new instance starts on the song list (4); onResume then fetches whatever this
        // index names.
        mCurrentAdapter = 4;
        mDBManager = new DBManager(mActivity);
        mDLNAContainerBrowser = new DLNAContainerBrowser(mHandler, mDBManager);

        mDLNAContextMenuAct = new DLNAContextMenuAct(mActivity);
        mDLNAContextMenuAct.setHandler(mHandler);
        mPinHandler = new PinHandler(mActivity);
        mPinManager = mPinHandler.getPinManager();

        // DataManager, PlaylistHandler and DeleteHandler share the CCDI client and handler, so
        // fetches, playlist edits and deletes all report back through AppHandler.
        mDataManager = new DataManager(mActivity, mHandler, mCcdiClient);
        mPlaylistHandler = new PlaylistHandler(mActivity, mDataManager, mActivity.getDBManager());
        mDeleteHandler = new DeleteHandler(mActivity, mHandler, mActivity.getCcdiClient(), mDataManager, mPinHandler);

        // Saved so the scroll listener can restore the UI thread's own priority after raising it
        // to display priority while the list moves.
        mUIThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        mUploadManager = new UploadManager(mActivity);

        // Initial sign-in state; onResume compares the current state with it through
        // updateCacheByAccountChanged and clears all cached data when it differs.
        mHasAccount = Sys.isSignedInAcerCloud(mActivity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i("CloudMusicFrag", "onCreateView");
        // Shows the activity's menu view; enterMultiSelectWithSelectedPosition hides it again
        // while selecting.
        mActivity.setMenuViewHide(false);
        mView = inflater.inflate(R.layout.main_cloud_music_frag, container, false);
        // One progress dialog serves previews, deletes and playlist operations; cancelling it
        // stops any DLNA preview and pending context action, and dismissing it clears the view tag
        // so a parked menu action is not replayed.
        mProgressDialog = Sys.showProgressDialog(mActivity, R.string.app_name, R.string.progress_msg, true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                if (mDLNAContainerBrowser != null) {
                    mDLNAContainerBrowser.stopPreview();
                    mDLNAContainerBrowser.onPreviewFinish();
                }

                if (mDLNAContextMenuAct != null) {
                    mDLNAContextMenuAct.cancle();
                }
            }
        });
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // ignore previous action
                mView.setTag(null);
            }
        });

        // The result listener dispatches on the dialog type set just before each show: 0 add to
        // playlist, 1 create, 2 rename.
        mSelectPlaylistDialog = new SelectPlaylistDialog(mActivity);
        mSelectPlaylistDialog.setOnDialogResultListener(mDialogResultListener);

        // The transmission receiver is registered only when signed in; onDestroyView unregisters
        // it, and it is null otherwise, so later calls to it are guarded.
        if (Sys.isSignedInAcerCloud(mActivity)) {
            registerTransmissionReceiver();
        }

        // The layout holds one ListView shared by all five lists, and a no-content view that
        // overlays it.
        mListView = (ListView) mView.findViewById(R.id.id_albumListView);
        mNoContentView = mView.findViewById(R.id.no_content_wrapper);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.i(TAG, "");
        // Initial needs the action bar handler built in onAttach, because setupAdapter hands it to
        // every adapter.
        if (null != mActionBarHandler) {
            Initial();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG,"");

        // Paired with unregisterContentRefreshReceiver in onStop, so playlist refresh broadcasts
        // are only handled while started.
        registerContentRefreshReceiver();
        mDataManager.onStart();

        if(mActionBarHandler != null){
            // Rebound on every start so the title, selected-count and cancel buttons of the shared
            // action bar act on this fragment.
            mActionBarHandler.setOnTitleClickListener(mTitleClickListener);
            mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
            mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        // Scroll position is stored before the view pauses so onResume can restore it after the
        // list is reloaded.
        detachFragInfo(mActivity, mHandler);
        handleLastScrollPosition(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i(TAG);
        // Runs first so that an account change clears lists and caches before the fetch below
        // starts.
        updateCacheByAccountChanged(Sys.isSignedInAcerCloud(mActivity));
        FragComponent.setTopFragment(this);

        resetActionBarHandler();

        //update pin request result if any
        if (MainActivity.sUpdatePinOnResume) {
            // A null list makes loadPinStatus read the cached cloud list of the current type; the
            // flag is cleared next so the reload happens once per request.
            loadPinStatus(null);
            MainActivity.sUpdatePinOnResume =false;
        }
        // onStop releases the downloader, so after a stop it is rebuilt; after a pause without
        // stop only the token is renewed.
        if (mImageDownloader != null) {
            resetImageDownloadToken();
        } else {
            createImageDownloader();
        }

        // Cloud PC id from FragAction; without an account it is forced to Long.MAX_VALUE so every
        // view shows the connect-device state.
        long cloudPC = attachFragInfo(mActivity, mHandler);
        if (!mHasAccount) {
            L.i(TAG, "AcerCloud account does not exist, cloudPC value set to CLOUD_INVALID_MEDIA_SERVER_ID");
            cloudPC = Long.MAX_VALUE;
        }

        mDataManager.resetCloudQueryReady();
        // For example moving from PC id 5 to Long.MAX_VALUE clears the cached cloud lists, so rows
        // of the old PC are not shown against the new one.
        if (cloudPC != mCloudPCId) {
            SortTypeCache.clearCachedCloudData();
        }
        mCloudPCId = cloudPC;

        // Because mIoacState is static, oldState may have been written by another instance; only a
        // change triggers invalidating the rows.
        int oldState = mIoacState;
        mIoacState = mActivity.getCloudState();
        if (oldState != mIoacState) {
            invalidateAllListViews();
        }

        // Playlists are fetched by a parsing thread; the own library goes through goSortingType,
        // which is changeAdapter; a DLNA server first restores its name as the title.
        if (mCurrentAdapter == 0) {
            launchFetchPlaylistTask();
        } else {
            if (mIsMyLib) {
                goSortingType(mCurrentAdapter);
            } else {
                if (mCurrentDmsName != null) {
                    mActionBarHandler.setTitle(mCurrentDmsName);
                }
                changeAdapter(mCurrentAdapter);
            }
        }

        mActivity.setActionNowPlaying();
        // Restores the saved row only if it still lies inside the current list, otherwise it just
        // logs.
        handleLastScrollPosition(false);
        setActionBar();
    }

    /**
     * Resets the action bar to the default browsing state only outside multi-select; the server
     * picker popup is created once, as soon as the title view exists in the activity.
     */
    private void setActionBar() {
        if (!mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.leaveMultiSelect();
            setActionBarTitle();
            mActionBarHandler.setIsPlaylistContent(false);
            mActionBarHandler.setBackKeyVisibility(false);
            mActionBarHandler.setSpinnerEnable(false);
            mActivity.refreshMenu(this, mMenu);
            if (null == mDMSPopupWindow) {
                View spinnerLayout = mActivity.findViewById(R.id.action_button_title);
                if (null != spinnerLayout) {
                    mDMSPopupWindow = new DLNAPopupWindow(spinnerLayout, mDBManager, R.string.my_library,
                            R.drawable.ic_library, true, 2);
                    mDMSPopupWindow.setOnDeviceItemClickListener(mOnDmsItemClickListener);
                    mDMSPopupWindow.setImageDownload(mImageDownloader);
                }
            }
        }
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        // Teardown order: stop receiving refresh broadcasts, stop DataManager work, interrupt the
        // playlist thread, then drop the downloader and any queued messages so nothing updates the
        // stopped view.
        unregisterContentRefreshReceiver();

        mDataManager.stopPreloadProcess();
        mDataManager.onStop();

        stopThread();
        // Reset so a fetch that never reported back cannot keep the loading indicator on after
        // restart.
        mProgressCount = 0;
        releaseImageDownlaoder();
        if (mHandler != null) {
            removeHandlerMsg();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // clearListItems runs before releaseRes sets mIsResourceReleased, and releaseRes also
        // releases the shared SortTypeCache.
        Log.i(TAG, "onDestroy");
        if(mDataManager != null) {
            mDataManager.onDestroy();
        }

        clearListItems(true);
        releaseRes();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        L.i(TAG, "");
        // Bitmaps in the static local album and artist caches are cleared too, since those lists
        // outlive this view.
        clearBitmapInList();
        unregisterTransmissionReceiver();
        super.onDestroyView();
    }

    /**
     * On a sign-in change the lists, local cache and adapters are cleared, then refresh(false)
     * either refetches playlists or, on another list in the own library, starts a cloud database
     * sync unless no-sync mode is on.
     */
    private void updateCacheByAccountChanged(boolean hasAccount) {
        if (hasAccount != mHasAccount) {
            mHasAccount = hasAccount;
            L.i(TAG, "login state is changed, clear current data.");
            clearListItems(true);
            SortTypeCache.clearCachedLocalData();
            notifyAllAdapterChange();
            refresh(false);
        }
    }

    /**
     * Each new downloader gets a fresh token; thumbnails are cropped to 62 dp squares, for example
     * 124 by 124 pixels at density 2.0.
     */
    private void createImageDownloader() {
        // image download task
        mTimeToken = System.currentTimeMillis();
        ImageDLCallback.setToken(mTimeToken);
        mImageDownloader = new ImageDownloader(mActivity, true, 0, 1, 1);
        mImageDownloader.setCcdiClient(mCcdiClient);
        mImageDownloader.setThumbCropType(2);
        mImageDownloader.setThumbResolutionSize((int) (Graphic.getDensity(mActivity) * 62), (int) (Graphic.getDensity(mActivity) * 62));
        // The server popup shows device icons with the same downloader, so it must be handed the
        // new one.
        if(mDMSPopupWindow != null) {
            mDMSPopupWindow.setImageDownload(mImageDownloader);
        }
    }

    private void clearBitmapInList() {
        if(mAlbumListItems != null) mAlbumListItems.clearBitmapInItem();
        if(mArtistListItems != null) mArtistListItems.clearBitmapInItem();
        if(mPlaylistItems != null) mPlaylistItems.clearBitmapInItem();
        if(mSongListItems != null) mSongListItems.clearBitmapInItem();
        ImageDLItem.clearAllBitmap(SortTypeCache.sAlbumLocalListItems);
        ImageDLItem.clearAllBitmap(SortTypeCache.sArtistLocalListItems);
    }

    public void invalidateAllListViews() {
        if(mListView != null) {
            mListView.invalidateViews();
        }
    }

    private ListView getCurrentListView() {
        return mListView;
    }

    /**
     * Returns null when setupAdapter has not yet built the list for the current index.
     */
    private ArrayList<? extends FragItemObj.BaseListItem> getCurrentAdapterList() {
        return mListItemsArray[mCurrentAdapter];
    }

    /**
     * Static cloud cache for the current index, used by loadPinStatus when no list is passed.
     */
    private List<? extends FragItemObj.BaseListItem> getCurrentCacheCloudList() {
        return SortTypeCache.sCloudListItemArray[mCurrentAdapter];
    }

    /**
     * Asks DataManager for cloud data (source 2) only when it holds none for this list, counting
     * the request in mProgressCount. With cached content nothing is fetched, the count stays 0 and
     * the loading indicator is not shown.
     */
    private void startDataFetcher() {
        if (!mActionBarHandler.isMultiSelect()) {
            // Outside multi-select the handler's fake item count is reset before new data arrives.
            mActionBarHandler.setFakeItemCount(0);
        }
        hideNoContentView(mCurrentAdapter);
        mProgressCount = 0;

        boolean fetchCloud = !mDataManager.hasCloudContent(mCurrentAdapter);

        if (fetchCloud) {
            L.d(TAG, "fetch data mCloudPCId:" + mCloudPCId);
            // A cloud PC id of -1 clears every list and shows the empty state instead of fetching.
            if (mCloudPCId != -1L) {
                L.i(TAG, "adapter: " + mCurrentAdapter + ", source: " + 2);
                //request fetching cloud data
                mDataManager.startFetchData(2, mCurrentAdapter);
                mProgressCount++;
            } else {
                clearListItems(true);

                notifyAdapterChange(mCurrentAdapter);
                checkContentIsEmpty(0, mCurrentAdapter);
            }
        }
        if (mProgressCount > 0) {
            mActionBarHandler.setLoadingVisible(true);
        }
    }

    /**
     * With forceRreshUi false in the own library a cloud database sync is started and its
     * completion message 6102 calls refresh(true); with true the local cache for this list is
     * dropped and the list reloaded. Playlists are always reloaded through changeAdapter, and a
     * DLNA list is forgotten as complete and browsed again.
     */
    private void refresh(boolean forceRreshUi) {
        if (mCurrentAdapter == 0) {
            mDataManager.clearRequestQueue();
            changeAdapter(mCurrentAdapter);
        } else {
            if (mIsMyLib) {
                if (!forceRreshUi) {
                    if (!Sys.checkNoSyncModeAndShowDialog(mActivity, false)) {
                        Sys.startCloudMediaDbSync(mActivity);
                        mActionBarHandler.setLoadingVisible(true);
                    }
                } else {
                    mDataManager.clearRequestQueue();
                    // Clearing this list's local cache makes changeAdapter fetch it anew instead
                    // of showing stale entries.
                    SortTypeCache.sLocalListItemArray[mCurrentAdapter].clear();
                    changeAdapter(mCurrentAdapter);
                }
            } else {
                // Boxed so remove(Object) deletes the value; with list [1, 2] and adapter 2,
                // remove(int) would throw for index 2, while remove(Integer 2) leaves [1].
                Integer curAdapter = mCurrentAdapter;
                mDLNACompleteList.remove(curAdapter);
                clearListItems(false);
                notifyAdapterChange(mCurrentAdapter);
                changeAdapter(mCurrentAdapter);
            }
        }
    }

    /**
     * Finishes the downloader's pending work and installs a new token.
     */
    private void resetImageDownloadToken() {
        if (null != mImageDownloader) {
            mImageDownloader.finish();
        }
        mTimeToken = System.currentTimeMillis();
        ImageDLCallback.setToken(mTimeToken);
    }

    /**
     * Decrements the outstanding-fetch count first, because every result reaching here ends one
     * fetch. Playlists copy the static cache into the visible list without freeing bitmaps, which
     * the cache still uses; other DLNA lists return early because message 204 fills them. The rest
     * runs the empty check, notifies the adapter, ends pull-to-refresh, and for songs reports the
     * library size to analytics.
     */
    private void loadListItem(int type) {
        mProgressCount--;
        if (type == 0) {
            if (mPlaylistItems != null) {
                mPlaylistItems.clearWithoutCleanBitmap();
                mPlaylistItems.addAll(SortTypeCache.sPlaylistListItems);
            }
        } else {
            if (!mIsMyLib)
            {
                return;
            }
        }

        // Pin and upload progress markers are reset whenever a list is reloaded.
        mPinManager.clearDownloadingItem();
        mUploadManager.clearUploadingItem();

        if (null != getCurrentAdapterList()) {
            checkContentIsEmpty(mListItemsArray[type].size(), type);
        }
        notifyAdapterChange(type);

        mActivity.setRullToRefreshComplete();

        if (type == 4) {
            MusicUtils.sendLibraryAmountForGA(mSongListItems, mActionBarHandler);
        }
    }

    /**
     * A DLNA playlist view is skipped; a playlist view without a cloud PC is emptied and shows the
     * connect-device view. Otherwise the empty view appears only when the list is empty and no
     * fetch is pending, so with size 0 and mProgressCount 1 nothing is shown until the last fetch
     * returns; its subtitle appears only for a signed-in own library.
     */
    private void checkContentIsEmpty(int size, int type) {
        if (!mIsMyLib && (type == 0)) {
            L.w(TAG, "type is 0 and in dlna, skip this!");
        } else if ((type == 0)
                && (mCloudPCId == Long.MAX_VALUE)) {
            getCurrentAdapterList().clear();
            showConnectDeviceView(type, true);
            mProgressCount = 0;
        } else {
            int dlnaType = (mIsMyLib) ? 0 : type - 1;
            if ((size == 0)
                    && (mProgressCount <= 0)) {
                // Clamped to 0 because DLNA browsing may have left it at Integer.MAX_VALUE.
                mProgressCount = 0;
                setupNoContent(true, (mHasAccount && mIsMyLib));
                Sys.checkNoSyncModeAndShowDialog(mActivity, true);
            } else {
                setupNoContent(false, false);
            }

            // The activity-level empty view is kept hidden since this fragment draws its own.
            mActivity.setupNoContent(false, false);
        }
    }

    /**
     * Hides both the empty view and the connect-device view so the list shows while a fetch runs.
     */
    private void hideNoContentView(int type) {
        setupNoContent(false, false);
        setupConnectDeviceView(false);

        mActivity.setupNoContent(false, false);
    }

    private void showConnectDeviceView(int type, boolean show) {
        setupNoContent(false, false);
        setupConnectDeviceView(show);
        mActivity.setupNoContent(false, false);
    }

    /**
     * Stores the index of the first visible row and its top offset, for example index 40 and -12,
     * which setSelectionFromTop(40, -12) later restores with that row 12 pixels above the top
     * edge.
     */
    private void handleLastScrollPosition(boolean isStorePos) {
        ListView currentListView = getCurrentListView();
        if (currentListView != null) {
            if (isStorePos) {
                View firstView = currentListView.getChildAt(0);
                mListViewIndex = currentListView.getFirstVisiblePosition();
                // Reset to 0 so an empty list does not restore an offset saved for other rows.
                mListViewTop = 0;
                if (firstView != null) {
                    mListViewTop = firstView.getTop();
                }
            } else {
                if ((null != getCurrentAdapterList()) && (mListViewIndex < getCurrentAdapterList().size())) {
                    currentListView.setSelectionFromTop(mListViewIndex, mListViewTop);
                } else {
                    Log.e(TAG, "getCurrentAdapterList() == null or mListViewIndex > getCurrentItemList().size() : " + mListViewIndex);
                }
            }
        }
    }

    private void confirmDelete() {
        ArrayList<FragItemObj.BaseListItem> list = mActionBarHandler.getSelectedItems();
        deleteItems(list);
    }

    /**
     * Playlists, songs and collections each have their own delete path; when the handler reports
     * that work has started, the progress dialog is shown non-cancelable and message 1005
     * dismisses it and shows the result text.
     */
    private void deleteItems(ArrayList<FragItemObj.BaseListItem> deletedList) {
        boolean showDialog = false;
        if (mCurrentAdapter == 0) {
            showDialog = mDeleteHandler.deletePlaylist(deletedList);
        } else if (mCurrentAdapter == 4) {
            showDialog = mDeleteHandler.deleteItems(deletedList);
        } else {
            showDialog = mDeleteHandler.deleteCollections(mCurrentAdapter, deletedList);
        }
        if (showDialog && mProgressDialog != null) {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }
    }

    /**
     * Listeners are created before setupAdapter, which attaches them to the list view.
     */
    private void Initial() {
        mListViewOnItemClickListener = new ListViewOnItemClickListener();
        mListViewOnItemLongClickListener = new ListViewOnItemLongClickListener();

        setupAdapter(true);

        setHasOptionsMenu(true);
    }

    /**
     * The own library, or a server with no known name, shows the list type as title; a named
     * server shows its name.
     */
    private void setActionBarTitle() {
        if(null != mActionBarHandler) {
            if (mIsMyLib || mCurrentDmsName == null) {
                int resource = R.string.my_library;
                switch (mCurrentAdapter) {
                case 1:
                    resource = R.string.album;
                    break;
                case 4:
                    resource = R.string.song;
                    break;
                case 2:
                    resource = R.string.artist;
                    break;
                case 0:
                    resource = R.string.playlist;
                    break;
                case 3:
                    resource = R.string.genre;
                    break;
                default:
                    break;
                }
                mActionBarHandler.setTitle(resource);
            } else {
                mActionBarHandler.setTitle(mCurrentDmsName);
            }
        }
    }

    /**
     * Builds the list and adapter for the current index only the first time that index is shown
     * and registers the list in mListItemsArray. The ListView's adapter and scroll listener are
     * swapped only when resetAdapter is true and multi-select is off, so a selection in progress
     * keeps its list. The transmission receiver is then pointed at the current list and
     * pull-to-refresh re-attached.
     */
    private void setupAdapter(boolean resetAdapter) {
        if (null == mListItemsArray) {
            // Five slots for indexes 0 to 4; a raw array because Java cannot create arrays of a
            // generic type.
            mListItemsArray = new ArrayList[5];
        }

        switch (mCurrentAdapter) {
        case 0:
            if (mPlaylistItems == null) {
                mPlaylistItems = new ImageArrayList<FragItemObj.BaseListItem>();
                mPlayListAdapter = new CollectionAdapter(mActivity, mPlaylistItems, this, 0);
                mPlayListAdapter.setActionBarHandler(mActionBarHandler);
                mListItemsArray[0] = mPlaylistItems;
            }
            break;
        case 1:
            if (mAlbumListItems == null) {
                mAlbumListItems = new ImageArrayList<FragItemObj.BaseListItem>();
                mAlbumListAdapter = new CollectionAdapter(mActivity,
                        mAlbumListItems, this, 1);
                mAlbumListAdapter.setActionBarHandler(mActionBarHandler);
                mListItemsArray[1] = mAlbumListItems;
            }
            break;
        case 2:
            if (mArtistListItems == null) {
                mArtistListItems = new ImageArrayList<FragItemObj.BaseListItem>();
                mArtistListAdapter = new CollectionAdapter(mActivity,
                        mArtistListItems, this, 2);
                mArtistListAdapter.setActionBarHandler(mActionBarHandler);
                mListItemsArray[2] = mArtistListItems;
            }
            break;
        case 3:
            if (mGenreListItems == null) {
                mGenreListItems = new ImageArrayList<FragItemObj.BaseListItem>();
                mGenreListAdapter = new CollectionAdapter(mActivity,
                        mGenreListItems, this, 3);
                mGenreListAdapter.setActionBarHandler(mActionBarHandler);
                mListItemsArray[3] = mGenreListItems;
            }
            break;
        case 4:
            if (mSongListItems == null) {
                mSongListItems = new ImageArrayList<FragItemObj.PlayerAudioInfo>();
                mSongListAdapter = new SongListAdapter(mActivity, mSongListItems, this);
                mSongListAdapter.setActionBarHandler(mActionBarHandler);
                mListItemsArray[4] = mSongListItems;
            }
            break;
            default:
                break;
        }
        if (resetAdapter
                && !mActionBarHandler.isMultiSelect()) {
            if(mListView != null) {
                switch (mCurrentAdapter) {
                case 0:
                    mListView.setAdapter(mPlayListAdapter);
                    // Each list gets its own scroll listener, so the last bitmap-clean position is
                    // tracked per list.
                    mListView.setOnScrollListener(new OnMusicListScrollListener(mPlaylistItems));
                    break;
                case 1:
                    mListView.setAdapter(mAlbumListAdapter);
                    mListView.setOnScrollListener(new OnMusicListScrollListener(mAlbumListItems));
                    break;

                case 2:
                    mListView.setAdapter(mArtistListAdapter);
                    mListView.setOnScrollListener(new OnMusicListScrollListener(mArtistListItems));
                    break;

                case 3:
                    mListView.setAdapter(mGenreListAdapter);
                    mListView.setOnScrollListener(new OnMusicListScrollListener(mGenreListItems));
                    break;

                case 4:
                    mListView.setAdapter(mSongListAdapter);
                    mListView.setOnScrollListener(new OnMusicListScrollListener(mSongListItems));
                    break;
                default:
                    break;
                }
            }
            if(mListView != null) {
                // Click and long-click listeners are set here again because leaving or entering
                // multi-select replaces them.
                mListView.setOnTouchListener(mListViewTouchListener);
                mListView.setOnItemClickListener(mListViewOnItemClickListener);
                mListView.setOnItemLongClickListener(mListViewOnItemLongClickListener);
            }
        }

        // Lets transmission broadcasts update rows of the list now on screen.
        if(mTransmissionReceiver !=  null) {
            mTransmissionReceiver.setAdapterList(getCurrentAdapterList(), mCurrentAdapter, getCurrentListView());
        }

        // set on refresh listener
        addPullToRefreshView();
    }

    /**
     * Adapters hold the action bar handler for drawing selection state, so each existing adapter
     * is handed the current one on resume.
     */
    private void resetActionBarHandler() {
        if (null != mPlayListAdapter) {
            mPlayListAdapter.setActionBarHandler(mActionBarHandler);
        }
        if (null != mAlbumListAdapter) {
            mAlbumListAdapter.setActionBarHandler(mActionBarHandler);
        }
        if (null != mArtistListAdapter) {
            mArtistListAdapter.setActionBarHandler(mActionBarHandler);
        }
        if (null != mGenreListAdapter) {
            mGenreListAdapter.setActionBarHandler(mActionBarHandler);
        }
        if (null != mSongListAdapter) {
            mSongListAdapter.setActionBarHandler(mActionBarHandler);
        }
    }

    /**
     * With isClearAll every built list is emptied, otherwise only the current one; either way
     * thumbnail views held by album and artist items are released.
     */
    private void clearListItems(boolean isClearAll) {
        if (isClearAll) {
            if (mListItemsArray != null) {
                int size = mListItemsArray.length;

                for (int i = 0; i < size; i++) {
                    if (mListItemsArray[i] != null) {
                        mListItemsArray[i].clear();
                    }
                }
            } else {
                // A null array means Initial never ran for this instance.
                L.w(TAG, "mListItemsArray is null, current fragment might be a obsolete instance.");
            }

            cleanImageViewBmp();
        } else {
            if (getCurrentAdapterList() != null) {
                getCurrentAdapterList().clear();
                cleanImageViewBmp();
            }
        }
    }

    private void stopThread() {
        if (mPlaylistParsingThread != null
                && mPlaylistParsingThread.isAlive()) {
            mPlaylistParsingThread.interrupt();
            mPlaylistParsingThread = null;
        }
    }

    private void releaseImageDownlaoder() {
        if (null != mImageDownloader) {
            mImageDownloader.finalize();
            mImageDownloader = null;
        }
    }

    private void releaseRes() {
        // Set first so messages and broadcasts arriving during teardown are ignored.
        mIsResourceReleased = true;
        SortTypeCache.ReleaseSortTypeCache();
        if (null != mDLNAContextMenuAct) {
            mDLNAContextMenuAct.finalize();
            mDLNAContextMenuAct = null;
        }
        // Static DLNA search target is cleared so a later instance does not reuse this server.
        DLNASearchParam.DEVICE_ID = null;
        DLNASearchParam.DEVICE_NAME = null;
    }

    /**
     * Drops queued messages that would touch lists or views of a stopped fragment: thumbnail
     * arrivals, content batches, list resizing and DLNA refresh among them.
     */
    private void removeHandlerMsg() {
        if(null != mHandler) {
            mHandler.removeMessages(201);
            mHandler.removeMessages(204);
            mHandler.removeMessages(3002);
            mHandler.removeMessages(3003);
            mHandler.removeMessages(6001);
            mHandler.removeMessages(1006);
            mHandler.removeMessages(1009);
            mHandler.removeMessages(1018);
            mHandler.removeMessages(1017);
        }
    }

    /**
     * Without a cloud PC the playlist view is emptied and shows the connect-device view with
     * loading stopped; otherwise one fetch is counted and a new parsing thread started, after
     * interrupting any still running so only one reports back.
     */
    private void launchFetchPlaylistTask() {
        mProgressCount = 0;

        if (mCloudPCId == Long.MAX_VALUE) {
            getCurrentAdapterList().clear();
            notifyAdapterChange(mCurrentAdapter);
            showConnectDeviceView(0, true);
            mActionBarHandler.setLoadingVisible(false);
            mActivity.setRullToRefreshComplete();
        } else {
            hideNoContentView(0);
            mActionBarHandler.setLoadingVisible(true);
            mProgressCount++;
            if (mPlaylistParsingThread != null && mPlaylistParsingThread.isAlive()) {
                mPlaylistParsingThread.interrupt();
            }
            mPlaylistParsingThread = new PlaylistParsingThread(mActivity, mHandler, mPlaylistHandler, mHasAccount);
            mPlaylistParsingThread.start();
        }
    }

    /**
     * Clears the bitmap from each album and artist row's ImageView and drops the view reference,
     * so items do not keep views of a discarded layout alive.
     */
    private void cleanImageViewBmp() {
        if (null != mAlbumListItems) {
            for (FragItemObj.BaseListItem item : mAlbumListItems) {
                if (item != null && item.imageThumbnail != null)
                {
                    item.imageThumbnail.setImageBitmap(null);
                    item.imageThumbnail = null;
                }
            }
        }
        if (null != mArtistListItems) {
            for (FragItemObj.BaseListItem item : mArtistListItems) {
                if (item != null && item.imageThumbnail != null)
                {
                    item.imageThumbnail.setImageBitmap(null);
                    item.imageThumbnail = null;
                }
            }
        }
    }

    /**
     * Shows the server picker under the title, handing it the current downloader since that may
     * have been rebuilt since the popup was made.
     */
    private final View.OnClickListener mTitleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!mDMSPopupWindow.isShowing()) {
                mDMSPopupWindow.setImageDownload(mImageDownloader);
                mDMSPopupWindow.show(v);
            }
        }
    };

    private final View.OnClickListener mCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            leaveMultiSelect();
        }
    };

    /**
     * Offers a single toggle, select all or deselect all, depending on whether every item is
     * already selected.
     */
    private final View.OnClickListener mSelectedClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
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

    /**
     * The string resource id doubles as the item id, so mQuickItemClickListener can switch on it.
     */
    private QuickActionItem createActionItem(int textResId) {
        QuickActionItem quickItem = new QuickActionItem();
        CharSequence text = mActivity.getText(textResId);

        quickItem.setTitle(text.toString());
        quickItem.setId(textResId);
        quickItem.setOnClickListener(mQuickItemClickListener);
        return quickItem;
    }

    /**
     * Selecting or deselecting all refreshes the actions and the list; if isMultiSelectWithItem is
     * true, deselect all ends multi-select instead.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {

        @Override
        public void onClick(View view, int id, int position) {
            mQPopupWindow.dismiss();
            switch (id) {
            case R.string.select_all:
                mActionBarHandler.selectAll();
                updateActionFunctions();
                notifyAdapterChange(mCurrentAdapter);
                break;
            case R.string.deselect_all:
                if (!mActionBarHandler.isMultiSelectWithItem()) {
                    mActionBarHandler.deselectAll();
                    updateActionFunctions();
                    notifyAdapterChange(mCurrentAdapter);
                } else {
                    leaveMultiSelect();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Root container to browse on a DLNA server: "0" for every type when mIsOtherDMS, otherwise 5
     * for genre, 6 for artist and 7 for playlist, album and song. isBrowseCurrentType compares
     * this value with the browser's current one to ignore results of another list.
     */
    private String getDlnaRootCtnId() {
        String result = null;
        if (mIsOtherDMS) {
            result = "0";
        } else {
            switch (mCurrentAdapter) {
            case 3:
                result = "5";
                break;
            case 2:
                result = "6";
                break;
            case 0:
            case 1:
            case 4:
                result = "7";
                break;
            default:
                break;
            }
        }
        return result;
    }

    /**
     * Pins or unpins the item at pos, per song or per collection; when an unpin succeeds while
     * cloud content is hidden the row is removed and the empty check runs, otherwise the rows are
     * only redrawn.
     */
    private void makeAvailableOffline(boolean pin, int pos) {
        ArrayList<? extends FragItemObj.BaseListItem> currentList = getCurrentAdapterList();
        if (currentList == null) {
            L.w(TAG, "currentList is null!");
        } else {
            FragItemObj.BaseListItem item = currentList.get(pos);
            boolean needRefreshUI = false;
            if (mCurrentAdapter == 4) {
                needRefreshUI = mPinHandler.pinItem(null, currentList, item, pos, pin);
            } else {
                needRefreshUI = mPinHandler.pinCollection(mCurrentAdapter, item, pos, pin);
            }

            if (needRefreshUI) {
                if (!pin && MusicUtils.sHideCloudContent) {
                    currentList.remove(item);
                    checkContentIsEmpty(getCurrentAdapterList().size(), mCurrentAdapter);
                    notifyAdapterChange(mCurrentAdapter);
                } else {
                    invalidateAllListViews();
                }
            }
        }
    }

    private DLNAPopupWindow.OnDeviceItemClickListener mOnDmsItemClickListener = new DLNAPopupWindow.OnDeviceItemClickListener() {

        @Override
        public void onClick(View view, DlnaDevice device, int pos) {
            // do nothing
        }
    };

    /**
     * Starts a thumbnail download for one row of list type; rows beyond the list, null
     * placeholders and items without a thumb hash are skipped. The callback carries the position
     * and current token and reports through mHandler, which message 3003 uses to set the image.
     * Returns false in every case.
     */
    public boolean triggerDownload(int pos, int type) {
        if (mImageDownloader == null) {
            L.w(TAG, "ImageDownload is null, skip triggering download.");
        } else {
            ArrayList<? extends FragItemObj.BaseListItem> currentList = mListItemsArray[type];
            if (pos < currentList.size()) {
                FragItemObj.BaseListItem item = currentList.get(pos);
                if( (item == null) || (item.thumbHash == null) || (item.thumbHash.equals("")) ) {
                    L.w(TAG, "item or thumbHash is invalid, skip download. pos: " + pos);
                } else {
                    int src = MusicUtils.transferSource(item.source);
                    // uploading item
                    if (item.direction == 2) {
                        src = 3;
                    }
                    ImageDLCallback callback = new ImageDLCallback(item, pos, mTimeToken, mHandler);
                    mImageDownloader.download(item.thumbUrl, item.thumbHash, 0, callback, src);
                }
            }
        }
        return false;
    }

    public View.OnClickListener getCloudIconClickListener() {
        return mCloudIconClickListener;
    }

    /**
     * The row position is kept in the icon's tag; a click on the cloud icon pins, a click on any
     * other view using this listener unpins, and playlist rows are ignored.
     */
    private View.OnClickListener mCloudIconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // ignore click for playlist
            if (mCurrentAdapter != 0) {
                int position = (Integer) v.getTag();
                cloudIconClickHandler(position, (v.getId() == R.id.id_album_list_cloud));
            }
        }
    };

    /**
     * Checks bounds first, then either cancels the upload of a song with direction 2 or toggles
     * the item's check state and pins or unpins it.
     */
    public void cloudIconClickHandler(int position, boolean pin) {
        ArrayList<? extends FragItemObj.BaseListItem> currentList = getCurrentAdapterList();
        if (currentList != null) {
            if (position >= currentList.size()) {
                L.w(TAG, "index out of bound: " + position
                        + ", size: " + currentList.size());
            } else {
                FragItemObj.BaseListItem item = currentList.get(position);
                if (item == null) {
                    L.w(TAG, "adapterItem is null, position = " + position);
                } else if (mCurrentAdapter == 4
                        && item.direction == 2) {
                    mUploadManager.cancelUploadItem(item);
                } else {
                    item.changeCheckStatus();
                    makeAvailableOffline(pin, position);
                }
            }
        }
    }

    /**
     * On a DLNA server the details are built after a preview query, in message 4012, using the
     * title stored here; the own library shows DetailDialog directly.
     */
    public void openDetailDialog(int position) {
        if (!mIsMyLib) {
            FragItemObj.BaseListItem item = getCurrentAdapterList().get(position);
            String[] ids = new String[] { item.objectId};
            mDetailTitle = item.title;

            startPreview(R.string.menu_view_details, ids);
        } else {
            DetailDialog detailDialog = new DetailDialog(mActivity, mCurrentAdapter);
            detailDialog.setItem(getCurrentAdapterList().get(position));
            detailDialog.show();
        }
    }

    /**
     * Position -1 plays every multi-selected song and leaves multi-select; any other position
     * plays from that row of the current view's id list.
     */
    public void openPlayerBySong(int position) {
        MusicPlayerManager mgr = new MusicPlayerManager(mActivity);
        if (position == -1) {
            mgr.playMultiSelectItems(mDataManager.getCurrentViewIdList(), mSongListItems, mActionBarHandler.isSelectAll());
            leaveMultiSelect();
        } else {
            mgr.playContents(mCurrentAdapter, position, mDataManager.getCurrentViewIdList(), mSongListItems);
        }
    }

    /**
     * Collects object ids of checked items and starts a preview with action 13; message 4012 then
     * calls playByAlbum. An empty or missing list only logs.
     */
    public void playByDLNAAlbum() {
        ArrayList<String> idList = new ArrayList<String>();
        ArrayList<? extends FragItemObj.BaseListItem> currentList = getCurrentAdapterList();
        if (currentList != null) {
            if (currentList.size() > 0) {
                for (FragItemObj.BaseListItem item : currentList) {
                    if (item != null && item.checked) {
                        idList.add(item.objectId);
                    }
                }

                startPreview(13, idList.toArray(new String[idList.size()]));
                return;
            }
        }
        L.w(TAG, "threre are no selected item or item list is invalid, skip playing album");
    }

    /**
     * The first item's source decides: 4, set on every item built by parseData, plays the whole
     * DLNA server; other sources play the selected collections. The selected playlist ids are
     * cleared first so playback does not use a stale playlist selection.
     */
    public void playByAlbum() {
        boolean ready = true;
        ArrayList<? extends FragItemObj.BaseListItem> currentList = getCurrentAdapterList();
        if (currentList != null) {
            if (currentList.size() > 0) {
                int source = currentList.get(0).source;
                if (true == ready) {
                    if (MusicUtils.sSelectedPlaylistId != null) {
                        MusicUtils.sSelectedPlaylistId.clear();
                    }
                    MusicPlayerManager mgr = new MusicPlayerManager(mActivity);
                    if (4 == source) {
                        mgr.playDlnaMusic(mCurrentDmsUuid, 1, 0);
                    } else {
                        mgr.playMultiSelectCollections(mDataManager.getCurrentViewIdList(), getCurrentAdapterList(), mActionBarHandler.isSelectAll());
                    }
                    leaveMultiSelect();
                }
                return;
            }
        }
        L.w(TAG, "threre are no selected item or item list is invalid, skip playing album");
    }

    /**
     * Stores the new cloud state, redraws rows and replays a parked menu action once no
     * placeholder is selected.
     */
    public void updateGridView(int ioacState) {
        mIoacState = ioacState;
        if (null != mListView) {
            mListView.invalidateViews();
            checkIfMultiSelectFunctionContinue();
        }
    }

    /**
     * Redraws only when the changed range overlaps the visible rows; with rows 10 to 20 visible,
     * an update of 25 to 30 is skipped while 15 to 30 redraws.
     */
    public void updateGridView(int start, int end, int type) {
        int fv = mListView.getFirstVisiblePosition();
        int lv = mListView.getLastVisiblePosition();
        if ((start < fv && end < fv) || ((start > lv) && (end > lv))) {
            // don't refresh the view when all items outside the view range
        }else
        {
            mListView.invalidateViews();
        }
        checkIfMultiSelectFunctionContinue();
    }

    /**
     * This re-runs the menu action parked in the view tag once no selected row is a null
     * placeholder. The tag is cleared before the replay, as the progress dialog's dismiss listener
     * runs only later.
     */
    private void checkIfMultiSelectFunctionContinue() {
        // means requesting pin status complete
        if (!mActionBarHandler.hasSelectedNullItem()
                && mView.getTag() != null) {
            MenuItem item = (MenuItem) mView.getTag();
            mView.setTag(null);
            onOptionsItemSelected(item);
        }
    }

    /**
     * Returning false lets every touch reach the list's own handling.
     */
    private final View.OnTouchListener mListViewTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };

    /**
     * arg1 is the list type and arg2 the final item count; the list is padded with null
     * placeholders or trimmed from the end to that size, and a preload result is ignored once the
     * list already holds at least that many. Placeholders are later replaced by batches in
     * updateListContent.
     */
    private void createListDummy(Message msg, boolean isPreload) {
        if (!mIsMyLib) {
            L.i(TAG, "It's DLNA now, skip query result.");
        } else {
            // skip a preload result when the list is already loaded
            int type = msg.arg1;
            int count = msg.arg2;
            int listsize = mListItemsArray[type].size();
            if (isPreload && listsize >= count) {
                L.i(TAG, "Content is loaded, skip preload result.");
            } else {
                if (count != listsize) {
                    // For example 3 items and a count of 5 add two nulls; 7 items and a count of 5
                    // give delta -2, and the loop removes the last item twice.
                    int delta = count - listsize;
                    if (delta > 0) {
                        for (int i = 0; i < delta; i++) {
                            mListItemsArray[type].add(null);
                        }
                    } else {
                        for (int i = delta; i < 0; i++) {
                            mListItemsArray[type].remove(mListItemsArray[type].size() - 1);
                        }
                    }
                }
                L.i(TAG, "MSG_CREATE_LIST_DUMMY, type: " + type + ", isMyLib: " + mIsMyLib);
                mIoacState = mActivity.getCloudState();
                // A full load cancels thumbnail requests for the old positions; a preload keeps
                // them.
                if (!isPreload) {
                    resetImageDownloadToken();
                }
                loadListItem(type);
            }
        }
    }

    /**
     * Update music information (modify)
     * @param msg
     */
    private void updateListContent(Message msg){
        // arg1 is the list type and arg2 the first position of the batch in msg.obj.
        int type = msg.arg1;
        int start = msg.arg2;
        // Playlists arrive as a whole list: the static cache is resized to its count, then each
        // new item inherits the checked flag of an old one with the same id and its bitmap when
        // the thumb URL matches, otherwise the old bitmap is recycled. loadListItem then copies
        // the cache into the visible list.
        if (type == 0) {
            ArrayList<FragItemObj.BaseListItem> playListItems = (ArrayList<FragItemObj.BaseListItem>) msg.obj;
            if (playListItems != null) {
                int listsize = SortTypeCache.sPlaylistListItems.size();
                int count = playListItems.size();
                if (count != listsize) {
                    int delta = count - listsize;
                    if (delta > 0) {
                        for (int i = 0; i < delta; i++) {
                            SortTypeCache.sPlaylistListItems.add(null);
                        }
                    } else {
                        for (int i = delta; i < 0; i++) {
                            SortTypeCache.sPlaylistListItems.remove(SortTypeCache.sPlaylistListItems.size() - 1);
                        }
                    }
                }
                //update the orignal list
                for (int i = 0; i < count; i++) {
                    FragItemObj.BaseListItem newItem = playListItems.get(i);
                    FragItemObj.BaseListItem oldItem = SortTypeCache.sPlaylistListItems.get(i);
                    if (oldItem != null) {
                        if (newItem.id == oldItem.id) {
                            newItem.checked = oldItem.checked;
                        }
                        if (oldItem.thumbUrl != null && oldItem.thumbUrl.equals(newItem.thumbUrl)) {
                            newItem.bitmap = oldItem.bitmap;
                        } else {
                            if (null != oldItem.bitmap && !oldItem.bitmap.isRecycled()) {
                                //recycle the old bitmap
                                oldItem.bitmap.recycle();
                            }
                        }
                    }
                    SortTypeCache.sPlaylistListItems.set(i, newItem);
                }
                // The message's list is emptied after its items were moved into the cache.
                playListItems.clear();
            }
            loadListItem(type);
        }else{
            // The own library replaces a range: batch item i goes to position start + i, so a
            // batch of 20 with start 40 fills positions 40 to 59.
            if (mIsMyLib) {
                List<FragItemObj.BaseListItem> items = (List<FragItemObj.BaseListItem>) msg.obj;

                // A list cleared meanwhile, for example after an account change, drops the batch
                // instead of writing into missing positions.
                if(mListItemsArray[type] == null || mListItemsArray[type].size() == 0){
                    items.clear();
                    return;
                }

                int size = items.size();
                for (int i = 0; i < size; i++) {
                    //update the orignal list
                    int replacePos = i + start;

                    FragItemObj.BaseListItem newItem = items.get(i);
                    FragItemObj.BaseListItem oldItem =  mListItemsArray[type].get(replacePos);
                    String oldIdentity = null;
                    String newIdentity = null;
                    // Albums and songs are matched by object id, artists and genres by title.
                    if (type == 1 || type == 4) {
                        oldIdentity = oldItem == null ? null : oldItem.objectId;
                        newIdentity = newItem.objectId;
                    } else {
                        oldIdentity = oldItem == null ? null : oldItem.title;
                        newIdentity = newItem.title;
                    }
                    // modify it
                    if (newIdentity.equals(oldIdentity)) {
                        newItem.bitmap = oldItem.bitmap;
                        newItem.checked = oldItem.checked;
                        ((List) mListItemsArray[type]).set(replacePos, newItem);
                    }
                    // add new one
                    else {
                        if (null != oldItem) {
                            if (null != oldItem.bitmap && !oldItem.bitmap.isRecycled()) {
                                //recycle the old bitmap
                                oldItem.bitmap.recycle();
                            }
                        }
                        // In multi-select, whether the placeholder at this position was selected
                        // is taken over by the real item.
                        if (mActionBarHandler.isMultiSelect()) {
                            newItem.checked = mActionBarHandler.removeSelectedNullItem(replacePos);
                        }
                        ((List) mListItemsArray[type]).set(replacePos, newItem);
                    }
                }
                updateGridView(start, items.size() + start, type);
                items.clear();
            }else{
                // DLNA lists only end one fetch here, since loadListItem returns early for them.
                loadListItem(type);
            }
        }
    }

    /**
     * False when no browser exists.
     */
    private boolean isBrowseCurrentType() {
        return (mDLNAContainerBrowser == null) ? false : mDLNAContainerBrowser
                .isCurrentBrowse(getDlnaRootCtnId());
    }

    /**
     * Sets the status icons of a row: only items with source 2 and a category other than 0 show
     * one. With direction 2, status 8 shows the sync icon, 2 the progress icon and anything else
     * the wait icon; otherwise 8 shows none, 2 progress, 33 the cloud icon and the rest the wait
     * icon.
     */
    public static void updateListItemView(final View view,
            final FragItemObj.BaseListItem item, final int ioacState) {
        ImageView imageCloud = (ImageView) view.findViewById(R.id.id_album_list_cloud);
        ImageView imageDownloading = (ImageView) view.findViewById(R.id.image_item_progressing);
        ImageView imageWaiting = (ImageView) view.findViewById(R.id.image_item_wait);
        ImageView imageSync = (ImageView) view.findViewById(R.id.image_item_sync);

        // Every icon starts hidden because rows are recycled and may still show an earlier item's
        // icon.
        int cloudVisibility = View.GONE;
        int downloadVisibility = View.GONE;
        int waitVisibility = View.GONE;
        int syncVisibility = View.GONE;

        if (item.source == 2) {
            if (item.category != 0) {
                if (item.direction == 2) {
                    if (item.status == 8) {
                        syncVisibility = View.VISIBLE;
                    } else if (item.status == 2) {
                        downloadVisibility = View.VISIBLE;
                    }else {
                        waitVisibility = View.VISIBLE;
                    }
                } else {
                    if (item.status != 8) {
                        if (item.status == 2) {
                            downloadVisibility = View.VISIBLE;
                        } else if (item.status == 33) {
                            cloudVisibility = View.VISIBLE;
                        } else {
                            waitVisibility = View.VISIBLE;
                        }
                    }
                }
            }
        }

        if (imageCloud != null) {
            imageCloud.setImageResource(Sys.getCloudImgRes(true, false, ioacState));
            imageCloud.setVisibility(cloudVisibility);
        }
        if (imageWaiting != null) {
            imageWaiting.setVisibility(waitVisibility);
        }
        if (imageDownloading != null) {
            if (downloadVisibility == View.VISIBLE) {
                // The progress image is picked from the item's percentage and direction only when
                // it is shown.
                imageDownloading.setImageResource(Sys.getProgressResource(
                        item.percentage,
                        false,
                        item.direction));
            }
            imageDownloading.setVisibility(downloadVisibility);
        }

        if (imageSync != null) {
            imageSync.setVisibility(syncVisibility);
        }
    }

    /**
     * Adapter -1000 uses the plain variant above. Otherwise a now-playing marker is shown first,
     * matched by the field the view type identifies items by, and status icons are drawn only when
     * that marker is not visible.
     */
    public static void updateListItemView(final View view,
            final FragItemObj.BaseListItem item, final int adapter, final int ioacState) {

        if (adapter == -1000) {
            updateListItemView(view, item, ioacState);
        } else {
            ImageView imageCloud = (ImageView) view.findViewById(R.id.id_album_list_cloud);
            ImageView imageDownloading = (ImageView) view.findViewById(R.id.image_item_progressing);
            ImageView imageWaiting = (ImageView) view.findViewById(R.id.image_item_wait);
            ImageView imageSync = (ImageView) view.findViewById(R.id.image_item_sync);

            int cloudVisibility = View.GONE;
            int downloadVisibility = View.GONE;
            int waitVisibility = View.GONE;
            int syncVisibility = View.GONE;

            // now playing
            ImageView nowPlayingEffect = (ImageView) view.findViewById(R.id.now_playing_effect);
            // Reset for recycled rows before deciding whether this item is playing.
            nowPlayingEffect.setVisibility(View.GONE);

            boolean isPlaying = MainActivity.isPlaying();
            if (true == isPlaying) {
                int source = MainActivity.getCurrentPlayingSource();
                switch (adapter) {
                case 1:
                    // DLNA albums (source 4) are matched by name, others by collection id, and in
                    // both cases the sources must be equal.
                    if (4 == source) {
                        String albumName = MainActivity.getCurrentPlayingAlbumName();
                        if (albumName != null
                                && albumName.equals(item.title)
                                && source == item.source) {
                            Sys.showProgressbar(nowPlayingEffect, true);
                        }
                    } else {
                        String collectionId = MainActivity.getCurrentPlayingCollectionId();
                        if (collectionId != null
                                && collectionId.equals(item.objectId)
                                && source == item.source) {
                            Sys.showProgressbar(nowPlayingEffect, true);
                        }
                    }
                    break;
                case 2:
                    String artistName = MainActivity.getCurrentPlayingArtistName();
                    if (artistName != null
                            && artistName.equals(item.title)
                            && source == item.source) {
                        Sys.showProgressbar(nowPlayingEffect, true);
                    }
                    break;
                case 3:
                    String genreName = MainActivity.getCurrentPlayingGenreName();
                    if (genreName != null
                            && genreName.equals(item.title)
                            && source == item.source) {
                        Sys.showProgressbar(nowPlayingEffect, true);
                    }
                    break;

                case 4:
                case 6:
                case 7:
                case 8:
                    String objectId = MainActivity.getCurrentPlayingObjectId();
                    if (objectId.equals(item.objectId)) {
                        Sys.showProgressbar(nowPlayingEffect, true);
                    }
                    break;

                // Adapter 5 rows must be PlayerAudioInfo; items belonging to a playlist are
                // matched by their id in the playlist database, others by object id.
                case 5:
                    FragItemObj.PlayerAudioInfo playInfo = (FragItemObj.PlayerAudioInfo) item;
                    if (playInfo.playlistDbId > 0) {
                        long idInPlaylist = MainActivity.getCurrentPlayingIdInPlaylist();
                        if (playInfo.idInPlaylistDB == idInPlaylist) {
                            Sys.showProgressbar(nowPlayingEffect, true);
                        }
                    } else {
                        String itemObjectId = MainActivity.getCurrentPlayingObjectId();
                        if (itemObjectId.equals(item.objectId)) {
                            Sys.showProgressbar(nowPlayingEffect, true);
                        }
                    }
                    break;
                default:
                    break;
                }
            }

            if (item.source == 2
                    && nowPlayingEffect.getVisibility() != View.VISIBLE) {
                if (item.category != 0) {
                    if (item.direction == 2) {
                        if (item.status == 8) {
                            syncVisibility = View.VISIBLE;
                        } else if (item.status == 2) {
                            downloadVisibility = View.VISIBLE;
                        }else {
                            waitVisibility = View.VISIBLE;
                        }
                    } else {
                        if (item.status != 8) {
                            if (item.status == 2) {
                                downloadVisibility = View.VISIBLE;
                            } else if (item.status == 33) {
                                cloudVisibility = View.VISIBLE;
                            } else {
                                waitVisibility = View.VISIBLE;
                            }
                        }
                    }
                }
            }

            if (imageCloud != null) {
                imageCloud.setImageResource(Sys.getCloudImgRes(false, false, ioacState));
                imageCloud.setVisibility(cloudVisibility);
            }
            if (imageWaiting != null) {
                imageWaiting.setVisibility(waitVisibility);
            }
            if (imageDownloading != null) {
                if (downloadVisibility == View.VISIBLE) {
                    imageDownloading.setImageResource(Sys.getProgressResource(
                            item.percentage, false,
                            item.direction));
                }
                imageDownloading.setVisibility(downloadVisibility);
            }

            if (imageSync != null) {
                imageSync.setVisibility(syncVisibility);
            }
        }
    }

    /**
     * Notifies the adapter of type, then hides the loading indicator if no fetch is outstanding;
     * an index outside 0 to 4 only logs.
     */
    private void notifyAdapterChange(int type) {
        switch (type) {
        case 0:
            if (mPlayListAdapter != null) {
                mPlayListAdapter.notifyDataSetChanged();
            }
            break;
        case 1:
            if (mAlbumListAdapter != null) {
                mAlbumListAdapter.notifyDataSetChanged();
            }
            break;
        case 2:
            if (mArtistListAdapter != null) {
                mArtistListAdapter.notifyDataSetChanged();
            }
            break;

        case 3:
            if (mGenreListAdapter != null) {
                mGenreListAdapter.notifyDataSetChanged();
            }
            break;

        case 4:
            if (mSongListAdapter != null) {
                mSongListAdapter.notifyDataSetChanged();
            }
            break;
        default:
            L.e(TAG, "mCurrentAdapter is invalided!!");
            break;
        }

        if (mProgressCount <= 0) {
            mActionBarHandler.setLoadingVisible(false);
        }
    }

    private void notifyAllAdapterChange() {
        if (mAlbumListAdapter != null) {
            mAlbumListAdapter.notifyDataSetChanged();
        }
        if (mArtistListAdapter != null) {
            mArtistListAdapter.notifyDataSetChanged();
        }

        if (mGenreListAdapter != null) {
            mGenreListAdapter.notifyDataSetChanged();
        }

        if (mPlayListAdapter != null) {
            mPlayListAdapter.notifyDataSetChanged();
        }

        if (mSongListAdapter != null) {
            mSongListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The adapter is swapped on the view only when the index changes; on the first resume the
     * index already equals 4, and Initial had set that adapter. Pending thumbnail (3003) and
     * content (1006) messages are removed because their positions refer to the previous list. Then
     * playlists launch the parsing thread, the own library fetches through DataManager, and a DLNA
     * server browses album, artist or genre.
     */
    public void changeAdapter(int adapterId) {
        Log.i(TAG, "changeAdapter to: " + adapterId);
        boolean sortTypeChanged = false;
        if (adapterId != mCurrentAdapter) {
            sortTypeChanged = true;
        }

        mCurrentAdapter = adapterId;
        setActionBarTitle();
        mDataManager.setAbsListView(mListView);
        // Stale messages would write positions of the previous list into the new one.
        mHandler.removeMessages(3003);
        mHandler.removeMessages(1006);
        if (mImageDownloader == null)
        {
            createImageDownloader();
        }
        else
        {
            resetImageDownloadToken();
        }

        setupAdapter(sortTypeChanged);

        if (mTransmissionReceiver != null) {
            mTransmissionReceiver.setIsCollectionView(MusicUtils
                    .isContainerType(mCurrentAdapter));
        }

        // Leaving a DLNA list for playlists finishes the running browse first.
        if (adapterId == 0) {
            if (!mIsMyLib) {
                mDLNAContainerBrowser.finish();
            }

            launchFetchPlaylistTask();
        } else if (mIsMyLib) {
            startDataFetcher();
        } else {
            switch (adapterId) {
            case 1:
                fetchDlnaData(SortTypeCache.sAlbumDlnaAlbumListItems.size(),
                        1);
                break;
            case 2:
                fetchDlnaData(SortTypeCache.sArtistDlnaListItems.size(), 2);
                break;
            case 3:
                fetchDlnaData(SortTypeCache.sGenreDlnaListItems.size(), 3);
                break;
            default:
                break;
            }
        }

        // Action items depend on the new index and on multi-select state.
        updateActionFunctions();
    }

    /**
     * If this type's browse already finished, the list is rebuilt from cache by message 204;
     * otherwise any running browse is finished, a new one is prepared at this type's root
     * container and the fetch count is pinned at Integer.MAX_VALUE until completion. The flag is
     * recorded so message 4011 can mark the type complete.
     */
    private void fetchDlnaData(int size, int flag) {
        mActionBarHandler.setLoadingVisible(true);
        mHasDlnaData = false;
        hideNoContentView(mCurrentAdapter);
        int completeSize = mDLNACompleteList.size();
        for (int i = 0; i < completeSize; i++) {
            // The Integer is unboxed, so this compares values.
            if (mDLNACompleteList.get(i) == mCurrentAdapter) {
                setupAdapter(false);
                mHandler.sendEmptyMessage(204);
                return;
            }
        }
        mProgressCount = Integer.MAX_VALUE;
        mDLNAContainerBrowser.finish();
        mDLNAContainerBrowser.prepareBrowse(mCurrentDmsUuid, getDlnaRootCtnId());
        mDLNABrowseType = flag;
    }

    private boolean isDlnaBrowseComplete() {
        boolean complete = false;
        int completeSize = mDLNACompleteList.size();
        for (int i = 0; i < completeSize; i++) {
            if (mDLNACompleteList.get(i) == mCurrentAdapter) {
                complete = true;
                break;
            }
        }
        return complete;
    }

    /**
     * A null list means the static cloud cache of the current type. Albums are queried by object
     * id, artists and genres by title; every queried item is first set to 33 and then to 8 where
     * the pin manager returns true, with results matched to items by index. Songs are checked by
     * the pin manager, and any status outside 8, 2, 4 and 33 gets an unpin and a pin request
     * queued again. In every case checked mirrors the pinned flag.
     */
    private void loadPinStatus(List<? extends FragItemObj.BaseListItem> list) {
        if (list == null) {
            list = getCurrentCacheCloudList();
            if (list == null) {
                return;
            }
        }

        long start = System.currentTimeMillis();
        ArrayList<String> objectList = new ArrayList<String>();
        ArrayList<FragItemObj.BaseListItem> tempList = new ArrayList<FragItemObj.BaseListItem>();
        switch (mCurrentAdapter) {
        case 1: {
            for (FragItemObj.BaseListItem item : list) {
                if (item.objectId != null) {
                    objectList.add(item.objectId);
                    tempList.add(item);
                    // Set before the query so items without a result keep 33.
                    item.status = 33;
                }
            }
            Boolean[] result = mPinManager.getAlbumPinStatusById(objectList);
            if (result != null) {
                for (int i = 0; i < result.length; i++) {
                    FragItemObj.BaseListItem item = tempList.get(i);
                    if (item != null && result[i] != null) {
                        item.status = result[i].booleanValue() ? 8 : 33;
                    }
                    item.updatePined();
                    item.checked = item.pined;
                }
            }
            break;
        }
        case 2: {
            for (FragItemObj.BaseListItem item : list) {
                if (item != null) {
                    objectList.add(item.title);
                    tempList.add(item);
                    item.status = 33;
                }
            }
            Boolean[] result = mPinManager.getAlbumPinStatusById(objectList);
            if (result != null) {
                for (int i = 0; i < result.length; i++) {
                    FragItemObj.BaseListItem item = tempList.get(i);
                    if (item != null && result[i] != null) {
                        item.status = result[i].booleanValue() ? 8 : 33;
                    }
                    item.updatePined();
                    item.checked = item.pined;
                }
            }
            break;
        }
        case 3: {
            for (FragItemObj.BaseListItem item : list) {
                if (item != null) {
                    objectList.add(item.title);
                    tempList.add(item);
                    item.status = 33;
                }
            }
            Boolean[] result = mPinManager.getAlbumPinStatusById(objectList);
            if (result != null) {
                for (int i = 0; i < result.length; i++) {
                    FragItemObj.BaseListItem item = tempList.get(i);
                    if (item != null && result[i] != null) {
                        item.status = result[i].booleanValue() ? 8 : 33;
                    }
                    item.updatePined();
                    item.checked = item.pined;
                }
            }
            break;
        }
        case 4: {
            mPinManager.checkItemPinStatus(list);
            tempList.addAll(list);
            ArrayList<FragItemObj.BaseListItem> repinList = new ArrayList<FragItemObj.BaseListItem>();
            int size = tempList.size();
            for (int i = 0; i < size; i++) {
                FragItemObj.BaseListItem item = tempList.get(i);
                if (item != null) {
                    // For example a song whose status is 1 is queued for unpin then pin, while one
                    // at 8 is left alone.
                    if (item.status != 8 && item.status != 2 && item.status != 4 && item.status != 33) {
                        Log.i(TAG, "status[i].getStatus() = " + item.status + ", request pin request");
                        repinList.add(item);
                    }
                    item.updatePined();
                    item.checked = item.pined;
                }
            }
            if (repinList.size() > 0) {
                mPinManager.addItemUnpinRequest(repinList);
                mPinManager.addItemPinRequest(repinList);
            }
            break;
        }
        default:
            break;
        }
        tempList.clear();
        long time = System.currentTimeMillis() - start;
        Log.i(TAG, "load pin status in UI thread time: " + time);
    }

    /**
     * Fills the missing thumbnail of one DLNA album, artist or genre: the first cached item with
     * this container id and no thumb URL is found, and the database container at the same position
     * supplies its URL, hash and child count. This relies on the cache keeping the order of the
     * database query parseData was fed from. A download starts unless a live bitmap is already
     * present.
     */
    private void updateItemThumb(String containerId) {
        if (mDBManager != null && containerId != null
                && (mCurrentAdapter == 1 || mCurrentAdapter == 2 || mCurrentAdapter == 3)) {
            int pos = -1;
            FragItemObj.BaseListItem item = null;
            List<? extends FragItemObj.BaseListItem> curDlnaCache = SortTypeCache.sDlnaListItemArray[mCurrentAdapter];
            int leng = curDlnaCache.size();
            for (int i = 0; i < leng; i++) {
                item = curDlnaCache.get(i);
                if (item.objectId.equals(containerId) && item.thumbUrl == null) {
                    pos = i;
                    break;
                }
            }

            if (pos >= 0 && item != null) {
                DlnaContainer[] dlnaAlbums = mDBManager.getContainerPropByPos("MediaType_Audio", pos, 1, 0);
                if (dlnaAlbums != null) {
                    item.thumbUrl = dlnaAlbums[0].getAlbumUrl();
                    item.genThumbHash();
                    item.songCount = (int) dlnaAlbums[0].getChildCount();
                    if (item.songCount > 0) {
                        // The subtitle shows the item count only when it is above 0.
                        item.subtitle = MessageFormat.format(mActivity.getString(R.string.number_of_item),
                                Integer.valueOf(item.songCount));
                        if (mListView != null) {
                            mListView.invalidateViews();
                        }
                    }
                }
                if (item.bitmap != null && !item.bitmap.isRecycled()) {
                    return;
                }
                triggerDownload(pos, mCurrentAdapter);
            }
        }
    }

    public void goSortingType(int sortingType) {
        changeAdapter(sortingType);
    }

    /**
     * Tracks scroll direction, frees bitmaps of rows far off screen, and on stop requests
     * thumbnails around the visible rows.
     */
    private class OnMusicListScrollListener implements AbsListView.OnScrollListener {
        private ImageArrayList<? extends FragItemObj.BaseListItem> mHandleList;
        private int mLastCleanPos = 0;

        public OnMusicListScrollListener(ImageArrayList<? extends FragItemObj.BaseListItem> itemList) {
            mHandleList = itemList;
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            if(mHandleList != null && !mHandleList.isEmpty()){
                if (mLastVisibleItem != firstVisibleItem) {
                    mScrollDirection = (mLastVisibleItem < firstVisibleItem ? View.FOCUS_DOWN
                            : View.FOCUS_UP);
                    // Cleans only after moving more than a screenful since the last clean; with 10
                    // visible rows and the last clean at 0, reaching first row 11 cleans and
                    // records 11.
                    if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
                        mLastCleanPos = firstVisibleItem;
                        ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mHandleList);
                    }
                }
                mLastVisibleItem = firstVisibleItem;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Idle: cancel pending downloads, request the current neighbourhood and restore the
            // saved priority; while moving the UI thread runs at display priority.
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if(mImageDownloader != null){
                    mImageDownloader.finish();
                }
                ensureDLVisibleItem(mCurrentAdapter);
                // restore the default thread priority
                android.os.Process.setThreadPriority(mUIThreadPriority);
            } else {
                // raise the ui thread priority while scrolling
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            }
        }
    }

    /**
     * Requests thumbnails for the visible rows plus rows in the scroll direction. With rows 20 to
     * 29 visible, range is (150 - 9) / 2 = 70, so scrolling down asks for 20 to 99 and scrolling
     * up for 29 down to 0, both clamped to the list's bounds.
     */
    private void ensureDLVisibleItem(int type) {
        ArrayList<? extends FragItemObj.BaseListItem> list = mListItemsArray[type];
        if(list == null || list.isEmpty() || mImageDownloader == null) {
            L.e(TAG, "type " + type + " content is null.");
            return;
        }

        if(mListView != null) {
            int front = mListView.getFirstVisiblePosition();
            int rear = mListView.getLastVisiblePosition();
            int lastPos = list.size()-1;
            final int FOLLOWING_ITEM_COUNT = 150;
            int range = (FOLLOWING_ITEM_COUNT-(rear-front))/2;
            if(mScrollDirection == View.FOCUS_DOWN) {
                if(front < 0){
                    front = 0;
                }
                rear += range;
                if(rear > lastPos){
                    rear = lastPos;
                }
                for(int i = front;i <= rear;i++){
                    triggerDownload(i, type);
                }
            } else {
                if(rear >= lastPos) {
                    rear = lastPos;
                }
                front -= range;
                if(front < 0){
                    front = 0;
                }
                for(int i = rear;i >= front;i--){
                    triggerDownload(i, type);
                }
            }
        }
    }

    /**
     * Opens the detail fragment for a collection row, with arguments for the own library or for a
     * DLNA server; a song row starts playback, and a null placeholder row does nothing.
     */
    class ListViewOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view,
                int position, long id) {
            Bundle bundle = null;
            Fragment frag = null;
            int source;
            switch (mCurrentAdapter) {
            case 1:
                FragItemObj.BaseListItem albumItem = mAlbumListItems.get(position);
                if (albumItem != null) {
                    bundle = new Bundle();
                    if (mIsMyLib) {
                        frag = new PCloudMusicContentFrag();
                        source = albumItem.source;
                        bundle.putString("AlbumId", albumItem.objectId);
                        bundle.putString("AlbumThumbnail", albumItem.thumbUrl);
                        bundle.putString("AlbumThumbnailHash", albumItem.thumbHash);
                        bundle.putString("AlbumName", albumItem.title);
                        bundle.putString("AlbumArtist", albumItem.artistName);
                        bundle.putInt("AlbumMusicCounts", albumItem.songCount);
                        bundle.putInt("intent_album_source", source);
                        bundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 6);
                    } else {
                        frag = new HomeSharedItemFrag();
                        bundle.putString("intent_sel_container_id", albumItem.objectId);
                        bundle.putString("com.galdador.android.clearfi.extra.DeviceID", mCurrentDmsUuid);
                        bundle.putString("intent_album_name", albumItem.title);
                        bundle.putInt("intent_music_dlna_sort_type", 6);
                    }
                } else {
                    return;
                }
                break;

            case 0:
                FragItemObj.BaseListItem playlistItem = mPlaylistItems.get(position);
                bundle = new Bundle();
                frag = new PCloudMusicContentFrag();
                bundle.putLong("com.galdador.c5music.extra.EXTRA_PLAYLIST_DBID", playlistItem.id);
                bundle.putString("PlaylistName", playlistItem.title);
                bundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 5);
                break;

            case 4:
                openPlayerBySong(position);
                break;

            case 2:
                FragItemObj.BaseListItem artistItem = mArtistListItems.get(position);
                if (artistItem != null) {
                    bundle = new Bundle();
                    if (mIsMyLib) {
                        frag = new PCloudMusicContentFrag();
                        bundle.putString("AlbumArtist", artistItem.title);
                        bundle.putInt("com.galdador.c5music.extra.MEDIA_SOURCE", artistItem.source);
                        bundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 7);
                    } else {
                        frag = new HomeSharedItemFrag();
                        bundle.putString("intent_sel_container_id", artistItem.objectId);
                        bundle.putString("com.galdador.android.clearfi.extra.DeviceID", mCurrentDmsUuid);
                        bundle.putString("intent_album_name", artistItem.title);
                        bundle.putInt("intent_music_dlna_sort_type", 7);
                    }
                } else {
                    return;
                }
                break;

            case 3:
                FragItemObj.BaseListItem genreItem = mGenreListItems.get(position);
                if (genreItem != null) {
                    bundle = new Bundle();
                    if (mIsMyLib) {
                        frag = new PCloudMusicContentFrag();
                        source = genreItem.source;
                        bundle.putString("GenreName", genreItem.title);
                        bundle.putString("com.galdador.c5music.extra.GENRE_ID", genreItem.objectId);
                        bundle.putInt("intent_album_source", source);
                        bundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 8);
                    } else {
                        frag = new HomeSharedItemFrag();
                        bundle.putString("intent_sel_container_id", genreItem.objectId);
                        bundle.putString("com.galdador.android.clearfi.extra.DeviceID", mCurrentDmsUuid);
                        bundle.putString("intent_album_name", genreItem.title);
                        bundle.putInt("intent_music_dlna_sort_type", 8);
                    }
                } else {
                    return;
                }
                break;

            default:
                break;
            }
            // Songs play in place; every other list switches to the built fragment in the details
            // container.
            if (mCurrentAdapter != 4) {
                frag.setArguments(bundle);
                FragComponent.switchFragment(R.id.details,
                        mActivity.getSupportFragmentManager(), frag, true);
            }
        }
    }

    /**
     * Enters multi-select with the pressed row checked, but on a DLNA server only after the browse
     * of this list is complete; returns whether the press was consumed.
     */
    class ListViewOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            boolean handled = false;
            mPos = position;

            if (!mActionBarHandler.isMultiSelect()) {
                if (mIsMyLib || isDlnaBrowseComplete()) {
                    enterMultiSelectWithSelectedPosition(position);
                    handled = true;
                }
            }
            return handled;
        }
    }

    /**
     * Reloads the playlist view when the metadata-changed broadcast arrives; other lists ignore
     * it.
     */
    private class ContentRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mIsResourceReleased) {
                String action = intent.getAction();
                Log.i(TAG, "receive action: " + action);
                if (action.equals("com.galdador.android.clearfi.metachanged")
                        && mCurrentAdapter == 0) {
                    loadListItem(mCurrentAdapter);
                }
            }
        }
    }

    /**
     * Runs on the main thread and is the single place where fetch, browse, thumbnail and operation
     * results touch lists and views; nothing runs after releaseRes.
     */
    private class AppHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            if (!mIsResourceReleased) {
                switch (msg.what) {
                // Shows the result text of an operation after leaving multi-select and reloading
                // the current list.
                case 1005: {
                    leaveMultiSelect();
                    String message = (String) msg.obj;
                    if (mCurrentAdapter == 0) {
                        changeAdapter(0);
                    } else {
                        refresh(true);
                    }

                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog.setCancelable(false);
                    }
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
                    break;
                // The own library only stops the loading indicator; a DLNA list copies its cached
                // containers into the visible list and runs the empty check.
                case 204: {
                    if (mIsMyLib) {
                        mActionBarHandler.setLoadingVisible(false);
                        mProgressCount = 0;
                    } else
                    {
                        Log.i(TAG, "ACTION_REFRESH_DLNA_ALBUM");
                        if (mCurrentAdapter == 1) {
                            mAlbumListItems.clear();
                            mAlbumListItems.addAll(SortTypeCache.sAlbumDlnaAlbumListItems);
                        } else if (mCurrentAdapter == 2) {
                            mArtistListItems.clear();
                            mArtistListItems.addAll(SortTypeCache.sArtistDlnaListItems);
                        } else if (mCurrentAdapter == 3) {
                            mGenreListItems.clear();
                            mGenreListItems.addAll(SortTypeCache.sGenreDlnaListItems);
                        }

                        if (null != getCurrentAdapterList()) {
                            checkContentIsEmpty(getCurrentAdapterList().size(), mCurrentAdapter);
                        }

                        notifyAdapterChange(mCurrentAdapter);
                    }
                    break;
                }
                // A full list size; 1017 below is the same as a preload that is ignored if already
                // loaded.
                case 1009: {
                    createListDummy(msg, false);
                    break;
                }
                case 1017: {
                    createListDummy(msg, true);
                    break;
                }
                case 1006: {
                    updateListContent(msg);
                    break;
                }
                // 1018 batches are ignored while browsing a server.
                case 1018: {
                    if (!mIsMyLib) {
                        L.i(TAG, "It's DLNA now, skip query result.");
                    } else {
                        updateListContent(msg);
                    }
                    break;
                }

                case 3002: {
                    Log.v(TAG, "mHandler.msg = HANDLER_MSG_VIEW_INVALIDATE");
                    if(getCurrentListView() != null) {
                        getCurrentListView().invalidateViews();
                    }
                    break;
                }

                // Sets a downloaded thumbnail only if its row is visible; the child index is the
                // position minus the first visible row, so position 15 with row 12 first is child
                // 3.
                case 3003: {
                    // update downloaded thumbnail
                    FragItemObj.BaseListItem item = (FragItemObj.BaseListItem) msg.obj;
                    if (mListView == null) {
                        L.w(TAG,"MSG_IDR_DOWNLOADED_NOTIFIED: current item list is null");
                    } else {
                        int pos = msg.arg1;
                        if (pos >= mListView.getFirstVisiblePosition()
                                && pos <= mListView.getLastVisiblePosition()
                                && pos < getCurrentAdapterList().size()) {
                            if (item.bitmap == null || item.bitmap.isRecycled()) {
                                L.w(TAG,"item bitmap is invalid, pos: " + pos);
                            } else {
                                View view = mListView.getChildAt(pos
                                        - mListView.getFirstVisiblePosition());
                                if (view == null) {
                                    L.w(TAG,"view can't be found at pos: "+ pos
                                            + ", adapter: " + mCurrentAdapter);
                                    break;
                                }
                                ImageView image = (ImageView) view.findViewById(R.id.id_AlbumThumb);
                                if (image == null) {
                                    L.w(TAG,"thumb image can't be found at pos: " + pos
                                            + ", adapter: " + mCurrentAdapter);
                                    break;
                                }
                                image.setImageBitmap(item.bitmap);
                            }
                        }
                    }
                    break;
                }
                // A non-zero arg1 means the browser has details for one container, then the
                // browser moves on to the next queued update.
                case 4010: {
                    String containerId = mDLNAContainerBrowser.getUpdatedAlbumId();
                    if (msg.arg1 != 0) {
                        updateItemThumb(containerId);
                    }
                    mDLNAContainerBrowser.updateAlbum(true);
                    break;
                }
                // When the browser finished the root of the current list, all its containers are
                // read from the database and parsed; results for another list only stop loading.
                case 4000: {
                    if (!mIsMyLib && isBrowseCurrentType())
                    {
                        setupAdapter(false);
                        mHasDlnaData = true;
                        int imageCount = (int) mDBManager.getContainerCount(0);
                        DlnaContainer[] dlnaAlbums = mDBManager.getContainerPropByPos("MediaType_Audio",
                                0, imageCount, 0);
                        parseData(dlnaAlbums, 4, imageCount, mCurrentAdapter);
                    } else {
                        mActionBarHandler.setLoadingVisible(false);
                        mProgressCount = 0;
                    }
                    break;
                }
                case 4005: {
                    mDLNAContainerBrowser.serchDevice(false);
                    break;
                }

                // Takes the activity's DLNA client and queues device search at the front, ahead of
                // messages already waiting.
                case 4006: {
                    mDlnaService = mActivity.getDlnaClient();
                    mDLNAContainerBrowser.setDlnaService(mDlnaService);
                    mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(4005));
                    break;
                }

                case 4007: {
                    if (!mIsMyLib && isBrowseCurrentType()) {
                        mDLNAContainerBrowser.startBrowse(msg.arg1);
                    }
                    break;
                }

                // Continues browsing the current root; a first batch (arg1 above 0, arg2 0) pins
                // the fetch count so the indicator stays on. A browse of another list stops
                // loading.
                case 4008: {
                    if (!mIsMyLib) {
                        if (isBrowseCurrentType()) {
                            if (msg.arg1 > 0 && msg.arg2 == 0) {
                                mProgressCount = Integer.MAX_VALUE;
                                mActionBarHandler.setLoadingVisible(true);
                            }
                            mDLNAContainerBrowser.continueBrowse(msg.arg1, msg.arg2);
                        } else {
                            mProgressCount = 0;
                            mActionBarHandler.setLoadingVisible(false);
                        }
                    }
                    break;
                }
                // Browse failure: dismiss the dialog, run the empty check, tell the user and reset
                // the fetch count and indicators.
                case 4009: {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    if (null != getCurrentAdapterList()) {
                        checkContentIsEmpty(getCurrentAdapterList().size(), mCurrentAdapter);
                    }
                    Toast.makeText(mActivity, R.string.fail_browse, Toast.LENGTH_LONG).show();
                    mProgressCount = 0;
                    mActionBarHandler.setLoadingVisible(false);
                    mActivity.setRullToRefreshComplete();
                    break;
                }
                // Delivers the database ids of the previewed DLNA items, then runs the action
                // recorded by startPreview and closes the progress dialog.
                case 4012: {
                    @SuppressWarnings("unchecked")
                    ArrayList<Long> dbIds = (ArrayList<Long>) msg.obj;
                    if (dbIds != null) {
                        int leng = dbIds.size();
                        previewItemIds = new long[leng];
                        int i = 0;
                        for (Long dbId : dbIds) {
                            previewItemIds[i++] = dbId.longValue();
                        }

                        if (mPreviewAction == R.string.menu_view_details) {
                            DetailDialogBuilder.DetailDialogInfo detailInfo = InfoGenerator.getDetailInfo(
                                    previewItemIds, mDBManager, mDetailTitle,
                                    InfoGenerator.getMappedSortType(mCurrentAdapter), mActivity);
                            if (null != detailInfo) {
                                DetailDialogBuilder builder = new DetailDialogBuilder(mActivity);
                                builder.setInfo(detailInfo);
                                builder.show();
                            }
                        } else if (mPreviewAction == R.string.menu_save) {
                            boolean result = mDLNAContextMenuAct.startDLNASaveFrom(
                                    previewItemIds, 0, mDBManager);
                            if (!result) {
                                Toast.makeText(mActivity, R.string.fail_save_from, Toast.LENGTH_SHORT).show();
                            } else {
                                leaveMultiSelect();
                            }
                        } else if (mPreviewAction == 13) {
                            playByAlbum();
                        } else if (mPreviewAction == R.string.menu_add_to_playlist) {
                            addToPlayList();
                        }
                        if (null != mProgressDialog
                                && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                    break;
                }
                // The browse of the recorded type finished; the empty check runs only if no
                // container list was parsed.
                case 4011: {
                    mDLNACompleteList.add(mDLNABrowseType); // add current tag
                    mProgressCount = 0;
                    if (!mHasDlnaData) {
                        if (null != getCurrentAdapterList()) {
                            checkContentIsEmpty(getCurrentAdapterList().size(), mCurrentAdapter);
                        }
                    }
                    mActionBarHandler.setLoadingVisible(false);
                    mActivity.setRullToRefreshComplete();
                    break;
                }

                // Reloads only when the playlist view is shown; 1020 below does a forced refresh
                // under the same condition.
                case 1004: {
                    if (mCurrentAdapter == 0) {
                        changeAdapter(0);
                    }
                    break;
                }

                case 1020: {
                    if (mCurrentAdapter == 0) {
                        refresh(true);
                    }
                    break;
                }

                case 1010: {
                    String result = (String) msg.obj;
                    savePlaylistComplete(result);
                    break;
                }
                case 1016: {
                    if (MusicUtils.sHideCloudContent) {
                        refresh(true);
                    }
                    break;
                }

                case 5003: {
                    mActivity.handleDlnaSaveItemComplete((String) msg.obj);
                    break;
                }

                // After a dataset sync the cloud PC id is reread from shared preferences; a type 1
                // sync reloads a non-playlist own-library list, anything else just ends
                // pull-to-refresh.
                case 6102: {
                    L.i(TAG, "message: Config.MSG_CLOUD_EVENT_DATASET_SYNC_COMPLETE");
                    int type = msg.arg1;
                    mActionBarHandler.setLoadingVisible(false);

                    mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mActivity,
                            "cloud_pc_device_id", Long.MAX_VALUE);
                    if (type == 1
                            && mIsMyLib && (mCurrentAdapter != 0)) {
                        refresh(true);
                    } else {
                        mActivity.setRullToRefreshComplete();
                    }
                    break;
                }
                case 6200: {
                    mIoacState = mActivity.getCloudState();
                    invalidateAllListViews();
                    break;
                }
                // msg.obj is the new cloud PC id, unboxed for the comparison; on a change the
                // cloud query state and cache are reset and the own library refetches the current
                // list.
                case 6300:
                case 6301:

                    if (mCloudPCId != (Long) msg.obj) {
                        mCloudPCId = (Long) msg.obj;
                        if(mDataManager != null) {
                            mDataManager.resetCloudQueryReady();
                        }
                        SortTypeCache.clearCachedCloudData();
                        if (mIsMyLib) {
                            leaveMultiSelect();
                            if (mCurrentAdapter == 0) {
                                changeAdapter(0);
                            } else {
                                startDataFetcher();
                            }
                        }
                    }

                    break;

                case 6001: {
                    // action 1: play, 2: keep offline, 3: delete, 9: save
                    int action = msg.arg1;
                    int position = msg.arg2;

                    if (1 == action) {
                        if (mCurrentAdapter == 4) {
                            openPlayerBySong(position);
                        } else {
                            playByAlbum();
                        }
                    } else if (2 == action) {
                        // Position -1 pins every item of the current list as collections.
                        if (position == -1) {
                            ArrayList<? extends FragItemObj.BaseListItem> list = getCurrentAdapterList();
                            if (mPinHandler.pinCollections(mCurrentAdapter, list, true)) {
                                invalidateAllListViews();
                            }
                        } else {
                            makeAvailableOffline(true, position);
                        }
                    } else if (3 == action) {
                        confirmDelete();
                    } else if (9 == action) {
                        saveDlnaContents();
                    }

                    // Every action ends multi-select.
                    if (mActionBarHandler.isMultiSelect()) {
                        leaveMultiSelect();
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * Only accepts containers for the list currently shown; null or zero-size results return
     * false. Each container becomes a cache item with source 4 and the list's category, items
     * without a thumb URL are queued for a detail update, and message 204 copies the cache into
     * the visible list. Artist and genre items get no thumb URL here, so each one is queued.
     */
    public boolean parseData(DlnaContainer[] containers, int source,
            int totalsize, Object key) {
        int adapterId = (Integer) key;
        if (adapterId != mCurrentAdapter) {
            L.e(TAG, "not current sort type");
            return false;
        }

        if (containers == null) {
            L.e(TAG, "container is null");
            return false;
        } else if (totalsize == 0) {
            L.e(TAG, "totalsize is " + totalsize);
            return false;
        }

        if (mCurrentAdapter == 1) {
            SortTypeCache.sAlbumDlnaAlbumListItems.clear();
            for (DlnaContainer container : containers) {
                FragItemObj.BaseListItem item = new FragItemObj.BaseListItem();
                item.category = 1;
                item.objectId = container.getContainerId();
                item.title = container.getTitle();
                item.thumbUrl = container.getAlbumUrl();
                item.genThumbHash();
                item.songCount = (int) container.getChildCount();
                item.source = 4;
                item.updateDisplayName();
                SortTypeCache.sAlbumDlnaAlbumListItems.add(item);
                if (item.thumbUrl == null || item.thumbUrl.length() <= 0) {
                    mDLNAContainerBrowser.addToUpdateQueue(item.objectId);
                }
            }
        } else if (mCurrentAdapter == 2) {
            SortTypeCache.sArtistDlnaListItems.clear();
            for (DlnaContainer container : containers) {
                FragItemObj.BaseListItem item = new FragItemObj.BaseListItem();
                item.category = 2;
                item.objectId = container.getContainerId();
                item.title = container.getTitle();
                item.albumCount = (int) container.getChildCount();
                item.source = 4;
                item.updateDisplayName();
                SortTypeCache.sArtistDlnaListItems.add(item);
                if (item.thumbUrl == null || item.thumbUrl.length() <= 0) {
                    mDLNAContainerBrowser.addToUpdateQueue(item.objectId);
                }
            }
        } else if (mCurrentAdapter == 3) {
            SortTypeCache.sGenreDlnaListItems.clear();
            for (DlnaContainer container : containers) {
                FragItemObj.BaseListItem item = new FragItemObj.BaseListItem();
                item.category = 3;
                item.title = container.getTitle();
                item.albumCount = (int) container.getChildCount();
                item.objectId = container.getContainerId();
                item.source = 4;
                item.updateDisplayName();
                SortTypeCache.sGenreDlnaListItems.add(item);
                if (item.thumbUrl == null || item.thumbUrl.length() <= 0) {
                    mDLNAContainerBrowser.addToUpdateQueue(item.objectId);
                }
            }
        }

        mHandler.sendMessage(mHandler.obtainMessage(204, mCurrentAdapter, 0));
        return true;
    }

    @Override
    public  Long attachFragInfo(FragmentActivity activity, Handler handler){
        return FragAction.attatchFragInfo(activity, handler);
    }

    @Override
    public  Long detachFragInfo(FragmentActivity activity, Handler handler){
        return FragAction.detachFragInfo(activity, handler);
    }

    /**
     * The receiver is created once and registered on each call; onCreateView calls this once per
     * view.
     */
    private void registerTransmissionReceiver() {
        if (null == mTransmissionReceiver) {
            mTransmissionReceiver = new ContentTransmissionReceiver(
                    mActivity, mPinManager,
                    mUploadManager, mActionBarHandler, mHandler, mDataManager);
        }
        mActivity.registerReceiver(mTransmissionReceiver,
                mTransmissionReceiver.getIntentFilter());
    }

    private void unregisterTransmissionReceiver() {
        if (null != mTransmissionReceiver) {
            mActivity.unregisterReceiver(mTransmissionReceiver);
            mTransmissionReceiver = null;
        }
    }

    /**
     * Registers only if not already registered, listening for the single metadata-changed action.
     */
    private void registerContentRefreshReceiver() {
        if (mContentRefreshReceiver == null) {
            mContentRefreshReceiver = new ContentRefreshReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.galdador.android.clearfi.metachanged");
            mActivity.registerReceiver(mContentRefreshReceiver,
                    intentFilter);
        }
    }

    private void unregisterContentRefreshReceiver() {
        if (null != mContentRefreshReceiver) {
            mActivity.unregisterReceiver(mContentRefreshReceiver);
            mContentRefreshReceiver = null;
        }
    }

    /**
     * Back is consumed only to leave multi-select.
     */
    public boolean onBackKey() {
        boolean handled = false;
        if (mActionBarHandler.isMultiSelect()) {
            leaveMultiSelect();
            handled = true;
        }
        return handled;
    }

    /**
     * Always reports the key as handled; outside multi-select it closes the option popup if open.
     */
    public boolean onMenuKey() {
        boolean handled = true;
        if (!mActionBarHandler.isMultiSelect()) {
            if (mOptionMenuItem != null) {
                if (mOptionMenuItem.isShowing()) {
                    mOptionMenuItem.dismiss();
                }
            }
        }
        return handled;
    }

    /**
     * After rotation an open option popup is closed and repositioned.
     */
    public void ChangeOptionMenuPos() {
        if (mOptionMenuItem != null) {
            if (mOptionMenuItem.isShowing()) {
                mOptionMenuItem.dismiss();
                mOptionMenuItem.updateWindowForRotation();
            }
        }
    }


    /**
     * Opens the add-file fragment in the details container.
     */
    private DialogInterface.OnClickListener mAddFiletoLibClickListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whitch) {
            Fragment frag = null;
            frag = new MusicAddFileFrag();
            FragComponent.switchFragment(R.id.details, mActivity.getSupportFragmentManager(), frag, true);
        }
    };

    /**
     * On eject, queued messages, the DLNA and sort caches and the current list are dropped; when
     * the scanner finishes, the list reloads only if it is empty.
     */
    @Override
    public void sdcardStatusChanged(String message) {
        if(message.equals(Intent.ACTION_MEDIA_EJECT)){
            Log.i(TAG, Intent.ACTION_MEDIA_EJECT);
            mActivity.showNoSdcardWrapper();
            removeHandlerMsg();
            SortTypeCache.clearDlnaCache();
            SortTypeCache.ReleaseSortTypeCache();
            clearListItems(false);
            notifyAdapterChange(mCurrentAdapter);
        }else if(message.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)){
            Log.i(TAG, Intent.ACTION_MEDIA_SCANNER_FINISHED);
            //force to refresh ui
            if (null != getCurrentAdapterList() && getCurrentAdapterList().size() == 0) {
                changeAdapter(mCurrentAdapter);
            }
            mActivity.hideNoSdcardWrapper();
        }
    }

    public int getIoacState() {
        return mIoacState;
    }

    /**
     * Returns 0 for an index outside 0 to 4.
     */
    private int getCurrentUnitName() {
        int unitName = 0;
        switch (mCurrentAdapter) {
        case 0:
            unitName = R.string.number_of_playlists_selected;
            break;
        case 1:
            unitName = R.string.number_of_albums_selected;
            break;
        case 2:
            unitName = R.string.number_of_artists_selected;
            break;
        case 3:
            unitName = R.string.number_of_genres_selected;
            break;
        case 4:
            unitName = R.string.number_of_songs_selected;
            break;
        }
        return unitName;
    }

    /**
     * Hands the current list to the action bar, checks the pressed row (none for -1), swaps to the
     * selection click listener with long press off, hides the menu view and disables
     * pull-to-refresh. On a DLNA server nothing happens until the browse is complete.
     */
    private void enterMultiSelectWithSelectedPosition(int position) {
        if (mIsMyLib || isDlnaBrowseComplete()) {
            mActionBarHandler.setItemList(getCurrentAdapterList());
            mActionBarHandler.enterMultiSelect();

            if (position >= 0) {
                FragItemObj.BaseListItem item = getCurrentAdapterList().get(position);
                if (null != item) {
                    item.checked = true;
                }
            }
            mActionBarHandler.computeSelectedCount();
            getCurrentListView().setOnItemClickListener(mListMultiSelectClickListener);
            getCurrentListView().setOnItemLongClickListener(null);
            mActivity.setMenuViewHide(true);
            notifyAdapterChange(mCurrentAdapter);
            updateActionFunctions();
            if (mPullToRefreshAttacher != null) {
                mPullToRefreshAttacher.clearRefreshableViews();
            }
        }
    }

    private void enterMultiSelect() {
        enterMultiSelectWithSelectedPosition(-1);
    }

    /**
     * Restores the browsing listeners and pull-to-refresh that multi-select replaced; does nothing
     * when not selecting.
     */
    public void leaveMultiSelect() {
        if (mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.leaveMultiSelect();
            getCurrentListView().setOnItemClickListener(mListViewOnItemClickListener);
            getCurrentListView().setOnItemLongClickListener(mListViewOnItemLongClickListener);
            mActivity.setMenuViewHide(false);
            updateActionFunctions();
            mActivity.setActionNowPlaying();
            addPullToRefreshView();
        }
    }

    /**
     * Toggles the tapped row and its checkbox image directly, adjusting the selected count; null
     * placeholder rows do nothing.
     */
    private final AdapterView.OnItemClickListener mListMultiSelectClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            ArrayList<? extends  FragItemObj.BaseListItem> list = getCurrentAdapterList();
            if(list != null) {
                FragItemObj.BaseListItem item = list.get(pos);
                if (item != null) {
                    item.checked = !item.checked;
                    if (item.checked) {
                        mActionBarHandler.incSelectedCount();
                    } else {
                        mActionBarHandler.decSelectedCount();
                    }
                    final ImageView imgCheckBox = (ImageView) view.findViewById(R.id.image_item_check_box);
                    FragItemObj.changeListCheckBoxRes(imgCheckBox, item.checked);
                    updateActionFunctions();
                }
            }
        }
    };

    /**
     * Outside multi-select shows the default actions: search, add playlist on the playlist view,
     * refresh on a DLNA list. In multi-select, when isMultiSelectWithItem is true and the count
     * drops to 0, for example after unchecking the only row, selection ends.
     */
    private void updateActionFunctions() {
        if (!mActionBarHandler.isMultiSelect()) {
            // set flag to invisible
            mActionBarHandler.resetFlag();

            // turn on default functions
            mActionBarHandler.showSearch();
            if (mCurrentAdapter == 0) {
                mActivity.setupNoContent(false, false);
                mActionBarHandler.showAddPlayList();
            }

            if (!mIsMyLib
                    && mCurrentAdapter != 0) {
                mActionBarHandler.showRefresh();
            }

            mActionBarHandler.updateMenu();
        } else {
            if (mActionBarHandler.isMultiSelectWithItem()) {
                if (mActionBarHandler.getSelectedCount() == 0) {
                    leaveMultiSelect();
                    return;
                }
            }

            MusicUtils.showMultiSelectOptions(mActionBarHandler, getCurrentAdapterList(), mCurrentAdapter, mIsMyLib, mHasAccount);
        }
        mActivity.refreshMenu(this, mMenu);
    }

    /**
     * The own library and the playlist view log the play event and play songs or collections; a
     * DLNA list goes through a preview first.
     */
    private void playMusic() {
        if (mIsMyLib
                || mCurrentAdapter == 0) {
            AnalyticsUtil.getInstance().sendEvent(MusicUtils
                    .getPlayActionForGA(mCurrentAdapter, mHasAccount),
                    null, 0);
            if (mCurrentAdapter == 4) {
                openPlayerBySong(-1);
            } else {
                playByAlbum();
            }
        } else {
            playByDLNAAlbum();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the menu first so the dialogs below are not shown under it.
        mMenu.close();

        boolean result = false;
        int id = item.getItemId();
        // While any selected row is still a null placeholder the item is parked in the view tag
        // with the progress dialog shown, and false is returned until the placeholders are filled.
        if (mActionBarHandler.isMultiSelect() && id != Def.MENU_ITEM_SLIDESHOW) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (mActionBarHandler.hasSelectedNullItem()) {
                mView.setTag(item);
                mProgressDialog.show();
                return false;
            }
        }
        switch (id) {
        case Def.MENU_ITEM_OFFLINE:
            //fall through
            AnalyticsUtil.getInstance().sendEvent("download", "cloud", 0);
        // MENU_ITEM_OFFLINE logs its event and runs this branch with pin true; removal with cloud
        // content hidden also drops the unpinned rows.
        case Def.MENU_ITEM_REMOVE_CACHE:
            boolean pin = (id == Def.MENU_ITEM_OFFLINE);
            ArrayList<? extends  FragItemObj.BaseListItem> list = getCurrentAdapterList();
            if (mPinHandler.pinCollections(mCurrentAdapter, list, pin)) {
                if (!pin && MusicUtils.sHideCloudContent) {
                    MusicUtils.removeSelectedItems(list);
                    checkContentIsEmpty(list.size(), mCurrentAdapter);
                    notifyAdapterChange(mCurrentAdapter);
                }
                leaveMultiSelect();
            }
            break;
        case Def.MENU_ITEM_ADD_PLAYLIST:
            addPlaylist();
            result = true;
            break;
        case Def.MENU_ITEM_ADD_TO_PLAYLIST:
            if (mIsMyLib) {
                addToPlayList();
            } else {
                prepareMenuAction(R.string.menu_add_to_playlist);
            }
            result = true;
            break;
        // The flag is static, so it applies to every list; only the own library is reloaded.
        case Def.MENU_ITEM_SHOW_CLOUD:
            MusicUtils.sHideCloudContent = false;
            if (mIsMyLib) {
                refresh(true);
            }
            result = true;
            break;
        case Def.MENU_ITEM_HIDE_CLOUD:
            MusicUtils.sHideCloudContent = true;
            if (mIsMyLib) {
                refresh(true);
            }
            result = true;
            break;
        case Def.MENU_ITEM_SETTINGS:
            MusicUtils.startSettingsActivity(mActivity);
            result = true;
            break;
        case Def.MENU_ITEM_REFRESH:
            refresh(false);
            break;
        case Def.MENU_ITEM_CONFIRM_DELETE:
            confirmDelete();
            result = true;
            break;
        case R.id.action_conplete_actionmode_add_to_playlist:
            result = true;
            break;
        case Def.MENU_ITEM_SEARCH:
            mActivity.enterSearch(true);
            break;
        case Def.MENU_ITEM_SLIDESHOW:
            playMusic();
            leaveMultiSelect();
            result = true;
            break;
        case Def.MENU_ITEM_DETAILS:
            // mPos becomes the first checked row; if none is checked it keeps the last
            // long-pressed position.
            for (int i = 0; i < getCurrentAdapterList().size(); i++) {
                if (getCurrentAdapterList().get(i) != null && getCurrentAdapterList().get(i).checked) {
                    mPos = i;
                    break;
                }
            }
            openDetailDialog(mPos);
            leaveMultiSelect();
            result = true;
            break;
        case Def.MENU_ITEM_DELETE:
            mActionBarHandler.showConfirmDeleteDialog(mCurrentAdapter);
            break;
        case Def.MENU_ITEM_RENAME_PLAYLIST:
            renamePlaylist();
            result = true;
            break;
        case Def.MENU_ITEM_SAVE_FROM:
            saveDlnaContents();
            result = true;
            break;
        case Def.MENU_ITEM_SELECT_ITEM:
            enterMultiSelect();
            result = true;
            break;
        case Def.MENU_ITEM_ADD_FILE:
            mActivity.launchAddFileFrag();
            break;
        case Def.MENU_ITEM_DOWNLOAD_QUEUE:
        case Def.MENU_ITEM_UPLOAD_QUEUE:
            result = false;
            // The download queue opens with 1, the upload queue with 2.
            int fileAction = (id == Def.MENU_ITEM_DOWNLOAD_QUEUE) ? 1 : 2;
            mActivity.enterTransmissionActivity(fileAction);
            break;
        case android.R.id.home:
            mActivity.onBackPressed();
            break;
        default:
            break;
        }

        mActivity.refreshMenu(this, mMenu);
        return result;
    }

    /**
     * Creating a playlist needs an account and a cloud PC; otherwise the activity asks the user to
     * connect a device.
     */
    private void addPlaylist() {
        if (mHasAccount && mCloudPCId != Long.MAX_VALUE) {
            mSelectPlaylistDialog.setDialogType(1);
            mSelectPlaylistDialog.show();
        } else {
            mActivity.showConnectToDevice();
        }
    }

    /**
     * A null playlist list only leaves multi-select; otherwise the dialog lists the playlist
     * names.
     */
    private void addToPlayList() {
        ArrayList<PlayList> playlists = mPlaylistHandler.getPlaylists();
        if (null == playlists) {
            leaveMultiSelect();
        } else {
            ArrayList<String> playListNames = new ArrayList<String>();
            for (PlayList item : playlists) {
                playListNames.add(item.Name);
            }
            mSelectPlaylistDialog.setDialogType(0);
            mSelectPlaylistDialog.setPlaylist(playListNames);
            mSelectPlaylistDialog.show();
        }
    }

    /**
     * Renames the first selected playlist.
     */
    private void renamePlaylist() {
        FragItemObj.BaseListItem item = mActionBarHandler.getSelectedItems().get(0);
        if (item != null) {
            mSelectPlaylistDialog.setDialogType(2);
            mSelectPlaylistDialog.setNewPlaylistName(item.title);
            mSelectPlaylistDialog.show();
        } else {
            Log.w(TAG, "renamePlaylist: selected item is null");
        }
    }

    private void saveDlnaContents() {
        if (MusicUtils.checkCanSaveFrom(mActivity)) {
            prepareMenuAction(R.string.menu_save);
        }
    }

    /**
     * Leaves multi-select, shows the result, reloads the playlist view and closes the progress
     * dialog.
     */
    private void savePlaylistComplete(String result) {
        leaveMultiSelect();
        Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
        if(mCurrentAdapter == 0) {
            refresh(true);
        }
        if(null != mProgressDialog) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Collects the object ids of the selected items and starts a preview for action; no selection
     * just leaves multi-select.
     */
    private void prepareMenuAction(int action) {
        ArrayList<FragItemObj.BaseListItem> selectItem = mActionBarHandler.getSelectedItems();
        if (null == selectItem) {
            leaveMultiSelect();
        } else {
            int leng = selectItem.size();
            if (leng <= 0) {
                leaveMultiSelect();
            } else {
                String[] ids = new String[leng];
                for (int i = 0; i < leng; i++) {
                    FragItemObj.BaseListItem item = selectItem.get(i);
                    ids[i] = item.objectId;
                }

                startPreview(action, ids);
            }
        }
    }

    /**
     * Shows the progress dialog, then runs the operation for the dialog type: add to playlist
     * (DLNA items use the ids from the last preview, then drop them), create with the cloud PC id,
     * or rename with the playlist's id.
     */
    private SelectPlaylistDialog.OnDialogResultListener mDialogResultListener = new SelectPlaylistDialog.OnDialogResultListener() {
        @Override
        public void onResult(int pos, String playlistName) {
            mProgressDialog.show();
            switch(mSelectPlaylistDialog.getDialogType()) {
            case 0 :
                if (mIsMyLib) {
                    mPlaylistHandler.startAddToPlaylist(mHandler, pos,
                            playlistName, mActionBarHandler.getSelectedItems(),
                            mCurrentAdapter, mCloudPCId);
                } else {
                    mPlaylistHandler.startAddToPlaylist(mHandler, pos,
                            playlistName, mActionBarHandler.getSelectedItems(),
                            mCurrentAdapter, mCloudPCId, previewItemIds, mDBManager);
                    previewItemIds = null;
                }
                break;
            case 1:
                mPlaylistHandler.startHandlePlaylistOperation(
                        mCloudPCId, playlistName, mHandler, 1);
                break;
            case 2:
                FragItemObj.BaseListItem item = mActionBarHandler.getSelectedItems().get(0);
                mPlaylistHandler.startHandlePlaylistOperation(
                        item.id, playlistName, mHandler, 2);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Records the follow-up action and starts a preview browse; message 4012 delivers the ids and
     * runs it.
     */
    public void startPreview(int previewAction, String[] cntId) {
        if (null != mProgressDialog && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        mPreviewAction = previewAction;
        mDLNAContainerBrowser.preparePreviewBrowse(mCurrentDmsUuid, cntId, "MediaType_Audio");
    }

    /**
     * Keeps the list visible and toggles the empty view; the subtitle asks to connect a device
     * when there is no cloud PC.
     */
    public void setupNoContent(boolean show, boolean showSubtitle) {
        if (mNoContentView != null) {
            if(mListView != null) {
                mListView.setVisibility(View.VISIBLE);
            }
            if (show) {
                boolean noCloudPC = (
                        (mCloudPCId == Long.MAX_VALUE));
                    mNoContentView.setVisibility(View.VISIBLE);
                    TextView titleTextView = (TextView)mNoContentView.findViewById(R.id.no_items_title);
                    TextView textview = (TextView)mNoContentView.findViewById(R.id.no_items_message);
                    titleTextView.setText(R.string.title_no_items);
                    if (showSubtitle) {
                        textview.setText(noCloudPC ? R.string.connect_device_before_listen : R.string.message_no_item);
                        textview.setVisibility(View.VISIBLE);
                    } else {
                        textview.setVisibility(View.GONE);
                    }
            } else {
                mNoContentView.setVisibility(View.GONE);

            }
        }
    }

    /**
     * The list is made INVISIBLE rather than GONE while the connect-device message shows, and
     * visible again when hidden.
     */
    public void setupConnectDeviceView(boolean show) {
        if (mNoContentView != null) {
            if (show) {
                if(mListView != null) {
                    mListView.setVisibility(View.INVISIBLE);
                }
                mNoContentView.setVisibility(View.VISIBLE);
                TextView titleTextView = (TextView)mNoContentView.findViewById(R.id.no_items_title);
                TextView textview = (TextView)mNoContentView.findViewById(R.id.no_items_message);
                titleTextView.setText(R.string.connect_device_before_listen);
                textview.setVisibility(View.GONE);
            } else {
                mNoContentView.setVisibility(View.GONE);
                if(mListView != null) {
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Attaches pull-to-refresh to the list only when the attacher, activity and list all exist.
     */
    public void addPullToRefreshView() {
        if ((mPullToRefreshAttacher != null) && (mActivity != null) && (mListView != null)) {
            mPullToRefreshAttacher.addRefreshableView(mListView, mActivity.mOnPullToRefreshListener);
        }
    }
}
