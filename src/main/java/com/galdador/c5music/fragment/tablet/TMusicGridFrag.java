/*
 * Shows music collections in a tablet grid, either from the local and cloud library or from a DLNA
 * media server, with one grid per kind selected by mCurrentAdapter (0 playlists, 1 albums, 2
 * artists, 3 genres, as the title mapping shows). The lifecycle runs onAttach, onCreate,
 * onCreateView, onActivityCreated, then onStart calls setupAdapter and onResume calls
 * startDataFetcher, so the grid and adapters exist before any data is requested. Data comes back
 * as messages to AppHandler: 1009 sizes a list with null placeholders, 1006 fills real items, and
 * updateListContent then decrements mProgressCount and loadListItem refreshes the adapter.
 * mCurrentAdapter indexes mListItemsArray, mAdapterArray, the SortTypeCache arrays and
 * mDlnaBrowseComplete.status, so all of them must agree. Multi-select swaps the grid click
 * listeners, and a menu action chosen while placeholders are selected is parked in mView's tag and
 * resumed once they load.
 */
package com.galdador.c5music.fragment.tablet;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.provider.MediaProvider;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.contextmenu.DetailDialog;
import com.galdador.c5music.contextmenu.SelectPlaylistDialog;
import com.galdador.c5music.contextmenu.SelectPlaylistDialog.OnDialogResultListener;
import com.galdador.c5music.fragment.HomeSharedItemFrag;
import com.galdador.c5music.fragment.MusicAddFileFrag;
import com.galdador.c5music.function.component.DataManager;
import com.galdador.c5music.function.component.DeleteHandler;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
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
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.galdador.cloudmediacorelib.cache.data.PlayList;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.ui.DLNAPopupWindow;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;
import com.galdador.cloudmediacorelib.utility.DLNASearchParam;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

/**
 * Implements FragUtils, so attachFragInfo, detachFragInfo and sdcardStatusChanged are part of the
 * contract, and onResume uses the id returned by attachFragInfo as the cloud PC id.
 */
public class TMusicGridFrag extends Fragment implements FragUtils {
    private final static String TAG = "TMusicGridFrag";
    
    /**
     * Set in onAttach and null when the host is not a MainActivity; almost every method
     * dereferences it without a check.
     */
    private MainActivity mActivity;
    /**
     * Created in onCreate on the main thread and handed to DataManager, DeleteHandler,
     * DLNAContainerBrowser, DLNAContextMenuAct and the image callbacks, so all their results are
     * handled on the UI thread in AppHandler.handleMessage.
     */
    private AppHandler mHandler;
    /**
     * Created in onCreateView; its dismiss listener clears the deferred menu action stored in
     * mView's tag, so dismissing it also drops any pending action.
     */
    private Dialog mProgressDialog;
    /**
     * Replaced on each playlist fetch; startDataFetcher interrupts the previous thread if it is
     * still alive before starting a new one.
     */
    private PlaylistParsingThread mPlaylistParsingThread = null;
    private ActionBarHandler mActionBarHandler = null;
    private PinHandler mPinHandler = null;
    private LayoutInflater mInflater;
    private PlaylistHandler mPlaylistHandler;
    private DataManager mDataManager;
    private PinManager mPinManager;
    private DeleteHandler mDeleteHandler = null;
    private ContentTransmissionReceiver mTransmissionReceiver = null;

    private TabletCollectionAdapter mAlbumListAdapter = null;
    private TabletCollectionAdapter mArtistListAdapter = null;
    private TabletCollectionAdapter mGenreListAdapter = null;
    private PlaylistListAdapter mPlaylistListAdapter = null;
    /**
     * Indexed by mCurrentAdapter and filled by setupAdapter only for 1 to 3; slot 0 stays null
     * because playlists use mPlaylistListAdapter instead.
     */
    private TabletCollectionAdapter[] mAdapterArray = new TabletCollectionAdapter[4];
    @SuppressWarnings("unchecked")
    private ArrayList<BaseListItem>[] mListItemsArray = new ArrayList[4];
    private View mView;
    private GridView mGridView;
    private ImageDownloader mImageDownloader = null;
    /**
     * Copied into every ImageDLCallback and renewed through ImageDLCallback.setToken whenever the
     * list is rebuilt, so callbacks created for an earlier list carry a different token than the
     * current one.
     */
    private long mTimeToken;
    /**
     * Loaded lazily by getDefaultAlbumDrawable and shared by every cell that has no thumbnail yet.
     */
    private Drawable defaultAlbum;
    
    protected ImageArrayList<BaseListItem> mAlbumListItems;
    protected ImageArrayList<BaseListItem> mArtistListItems;
    protected ArrayList<BaseListItem> mGenreListItems;
    protected ImageArrayList<BaseListItem> mPlaylistListItems;
    /**
     * Long.MAX_VALUE means no cloud PC: onResume forces it when there is no account, and playlist
     * view then shows the connect-device screen; -1L makes startDataFetcher skip the library
     * fetch.
     */
    private long mCloudPCId = Long.MAX_VALUE;
    /**
     * Also used as the array index for the list, adapter, cache and browse-complete arrays, so it
     * must stay in 0 to 3 while those are read; enterDlnaBrowsing maps 0 and 4 to 1.
     */
    private int mCurrentAdapter = 1;
    private boolean mIsMyLib = true;
    /**
     * Set when the chosen device's isAcerDevice() returns 2; such servers are browsed from
     * container id "0" instead of the per-type root ids.
     */
    private boolean mIsOtherDMS = false;
    /**
     * Updated in onScroll and read by ensureDLVisibleItem to decide which side of the visible
     * range gets thumbnails first.
     */
    private int mScrollDirection = View.FOCUS_DOWN; 
    private int mLastVisibleItem = 0;
    /**
     * Supplied through setExtraBundle; getIntent reads the adapter id from it, and changeAdapter
     * writes the new id back so a recreated view reopens the same grid.
     */
    private Bundle mBundle = null;
    private DlnaBrowseComplete mDlnaBrowseComplete = new DlnaBrowseComplete();
    private boolean mHasDlnaData = false;
    
    /**
     * Static, so the last cloud state survives across instances; onResume compares it with the
     * activity's current state and redraws the grid only when it changed, and getView passes it to
     * Sys.getCloudImgRes.
     */
    private static int mIoacState = 2;
    /**
     * A view-tag key that reuses an existing resource id; getView stores the cell position on the
     * cloud icon under it and mCloudIconClickListener reads it back.
     */
    private static final int TAG_ITEM_POSITION = R.id.action_button_back;

    private QuickActionPopupWindow mQPopupWindow;
    private DLNAPopupWindow mDMSPopupWindow;
    
    
    /**
     * Captured in onCreate so the scroll listener can restore the normal priority after raising it
     * to display priority while scrolling.
     */
    private int mUIThreadPriority;
    /**
     * Counts outstanding loads; the loading indicator hides and the no-content view may show only
     * when it is 0 or less. DLNA browsing sets it to Integer.MAX_VALUE so no decrement can reach 0
     * until a completion or failure message resets it.
     */
    private int mProgressCount = 0;
    private boolean mHasAccount = false;
    /**
     * Set in onDestroy and cleared in onStart; AppHandler and mReceiver return immediately while
     * it is true, so late messages cannot touch released lists.
     */
    private boolean mResReleased = false;  
    private SelectPlaylistDialog mSelectPlaylistDialog;
    /**
     * Captured in onCreateOptionsMenu and passed to refreshMenu and initActionBarMenu; it is still
     * null during the first onAttach.
     */
    private Menu mMenu = null;
    private boolean mOpenedDeleteMenu = false;

    private IDlnaService mDlnaService;
    private DLNAContainerBrowser mDLNAContainerBrowser;
    private DLNAContextMenuAct mDLNAContextMenuAct = null;
    /**
     * Chooses what the 4012 handler does once preview ids arrive: 14 details, 18 save, 13 play, 3
     * add to playlist.
     */
    private int mPreviewAction;
    /**
     * Database ids from the last preview; the add-to-playlist dialog result uses them for DLNA
     * items and then sets this back to null.
     */
    private long[] previewItemIds;
    /**
     * Title of the single item whose details were requested, kept until the 4012 preview result
     * builds the detail dialog.
     */
    private String mDetailTitle;
    private PullToRefreshAttacher mPullToRefreshAttacher = null;
    
    /**
     * UUID of the DLNA server being browsed; every browse, preview and shared-item fragment is
     * keyed by it.
     */
    private String mCurrentDmsUuid;
    private String mCurrentDmsName;
    private static final int MSG_DELETE_ADAPTER_ITEM = 7;
    private static final int MSG_DELETE_PHOTO_COMPLETE = 30;
    
    /**
     * Replaces the details pane with MusicAddFileFrag.
     */
    private OnClickListener mAddFiletoLibClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment frag = new MusicAddFileFrag();
            FragComponent.switchFragment(R.id.details, mActivity.getSupportFragmentManager(), frag, true);
        }
    };

    /**
     * Entry 0 is the "My Library" row the popup is built with in setActionBar; it clears the
     * static DLNA search parameters and reloads the current type, while any other row starts
     * browsing that device.
     */
    private final DLNAPopupWindow.OnDeviceItemClickListener mOnDmsItemClickListener = new DLNAPopupWindow.OnDeviceItemClickListener() {
        @Override
        public void onClick(View view, DlnaDevice device, int position) {
            mActivity.setupNoContent(false, false);
            if (position == 0) {
                MainActivity.mIsDlnaBrowse = false;
                mActionBarHandler.setTitle(R.string.my_library);
                mIsMyLib = true;
                DLNASearchParam.DEVICE_ID = null;
                DLNASearchParam.DEVICE_NAME = null;
                changeAdapter(mCurrentAdapter, true);
            } else {
                enterDlnaBrowsing(device, mCurrentAdapter, true);
            }
        }
    };

    /**
     * Raises the UI thread to display priority while the grid moves and restores the saved
     * priority when it stops, then requests thumbnails for the region the user came to rest on.
     */
    private final OnScrollListener mGridScrollListener = new OnScrollListener() {
        // First visible position at the last bitmap cleanup; cleanup runs again only after the
        // grid moves more than one screen away from it.
        private int mLastCleanPos = 0;
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                ensureDLVisibleItem(view);
                Process.setThreadPriority(mUIThreadPriority);
            } else {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            ArrayList<? extends BaseListItem> list = getCurrentItemList();
            if (list == null || list.isEmpty()) {
                return;
            }
            
            // onScroll fires for each frame, so direction and cleanup are evaluated only when the
            // first visible position actually changes.
            if (mLastVisibleItem != firstVisibleItem) {
                mScrollDirection = mLastVisibleItem < firstVisibleItem ? 
                        View.FOCUS_DOWN : View.FOCUS_UP;
                        
                // Example: 12 cells visible, last cleanup at 0, first visible now 13; 13 is more
                // than 12, so bitmaps outside the new window are released and 13 becomes the
                // cleanup mark.
                if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
                    mLastCleanPos = firstVisibleItem;
                    ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, list);
                }
            }
            mLastVisibleItem = firstVisibleItem;
        }

        // Cancels pending downloads with finish, then queues thumbnails from the visible cells
        // outward in the scroll direction, nearest first, up to a window of about 150 positions.
        private void ensureDLVisibleItem(AbsListView view) {
            ArrayList<? extends BaseListItem> list = getCurrentItemList();
            if (list == null || list.isEmpty() || mImageDownloader == null) {
                return;
            }
            mImageDownloader.finish();

            int front = view.getFirstVisiblePosition();
            int rear = view.getLastVisiblePosition();
            int lastPos = list.size() - 1;
            
            // Half of what is left of a 150-position window after the visible span. Example: front
            // 20, rear 31 gives (150 - 11) / 2 = 69; scrolling down queues 20 to 100, scrolling up
            // queues 31 down to 0 because 20 - 69 is clamped to 0.
            int spacing = (150 - (rear - front)) / 2;        
            if (mScrollDirection == View.FOCUS_DOWN) {
                front = front < 0 ? 0 : front;
                rear = (rear + spacing) > lastPos ? lastPos : rear + spacing;
                for (int i = front; i <= rear; i++) {
                    triggerDownload(i);
                }
            } else {
                rear = rear >= lastPos ? lastPos : rear;
                front = (front - spacing) < 0 ? 0 : front - spacing; 
                for (int i = rear; i >= front; i--) {
                    triggerDownload(i);
                }
            }
        }
    };

    /**
     * The title acts as a spinner that opens the server popup; the isShowing check keeps a second
     * tap from showing it again.
     */
    private final OnClickListener mTitleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDMSPopupWindow.isShowing()) {
                mDMSPopupWindow.show(v);
            }
        }
    };
    
    private final OnClickListener mCancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            leaveMultiSelect();
        }
    };
    
    /**
     * Builds a fresh one-item popup on each tap, offering "deselect all" when everything is
     * selected and "select all" otherwise.
     */
    private final OnClickListener mSelectedClickListener = new OnClickListener() {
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
     * The item id is the string resource id set by createActionItem, which is why the switch can
     * match string ids.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
        @Override
        public void onClick(View view, int id, int position) {
            mQPopupWindow.dismiss();
            switch (id) {
            case R.string.deselect_all:
                // Multi-select entered from a long press is left entirely, since an empty
                // selection would end it anyway; otherwise the mode stays and only the checks are
                // cleared.
                if (!mActionBarHandler.isMultiSelectWithItem()) {
                    mActionBarHandler.deselectAll();
                    updateActionFunctions();
                    notifyAdapterChange();
                } else {
                    leaveMultiSelect();
                }
                break;
            case R.string.select_all:
                mActionBarHandler.selectAll();
                updateActionFunctions();
                notifyAdapterChange();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Dispatches on mCurrentAdapter because one grid shows whichever collection type is active.
     */
    private final OnItemClickListener mGridItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            switch (mCurrentAdapter) {
            case 1:
                albumItemClick(view, pos);
                break;
            case 2:
                artistItemClick(view, pos);
                break;
            case 3:
                genreItemClick(view, pos);
                break;
            case 0:
                playlistItemClick(view, pos);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Installed only while multi-select is active; it toggles the tapped item, keeps the action
     * bar's count in step, and redraws just that cell's checkbox instead of the whole grid. Null
     * placeholders are ignored.
     */
    private final OnItemClickListener mGridMultiSelectClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            ArrayList<? extends BaseListItem> list = getCurrentItemList();
            if (list != null) {
                BaseListItem item = list.get(pos);
                if (item != null) {
                    item.checked = !item.checked;
                    if (item.checked) {
                        mActionBarHandler.incSelectedCount();
                    } else {
                        mActionBarHandler.decSelectedCount();
                    }
                    ImageView imgCheckBox = (ImageView) view.findViewById(R.id.image_item_check_box);
                    FragItemObj.changeCheckBoxRes(imgCheckBox, item.checked);
                    // May leave multi-select at once: updateActionFunctions ends long-press
                    // multi-select when the count drops to 0.
                    updateActionFunctions();
                }
            }
        }
    };

    /**
     * Returns true to consume the press so a normal item click does not also fire.
     */
    private final OnItemLongClickListener mGridItemLongClickListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
            enterMultiSelectWithSelectedPosition(pos);
            return true;
        }
    };

    /**
     * The position comes from the tag getView sets on every bind, so it follows view recycling.
     */
    private final OnClickListener mCloudIconClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag(TAG_ITEM_POSITION);
            makeAvailableOffline(true, position);
        }
    };
    
    /**
     * The dialog type was set by whoever opened it: 0 from addToPlayList, 1 from addPlaylist, 2
     * from renamePlaylist. The progress dialog shown first is dismissed by the handler messages
     * that call dismissProgressDialog.
     */
    private final OnDialogResultListener mDialogResultListener = new OnDialogResultListener() {
        @Override
        public void onResult(int pos, String playlistName) {
            mProgressDialog.show();
            switch (mSelectPlaylistDialog.getDialogType()) {
            case 0:
                if (mIsMyLib) {
                    /*
                     * My Library
                     */                    
                    mPlaylistHandler.startAddToPlaylist(mHandler, pos, playlistName,
                            mActionBarHandler.getSelectedItems(),
                            mCurrentAdapter, mCloudPCId);
                } else {
                    /*
                     * DLNA
                     */
                    mPlaylistHandler.startAddToPlaylist(mHandler, pos, playlistName,
                            mActionBarHandler.getSelectedItems(),
                            mCurrentAdapter, mCloudPCId, previewItemIds, mActivity.getDBManager());
                    // Preview ids belong to one request only, so they are dropped once handed
                    // over.
                    previewItemIds = null;
                }
                break;
            case 1:
                // Creating a playlist is keyed by the cloud PC id, while renaming below is keyed
                // by the selected playlist's own id.
                mPlaylistHandler.startHandlePlaylistOperation(mCloudPCId, playlistName,
                        mHandler, 1);
                break;
            case 2: {
                // Rename works on the first selected playlist only.
                BaseListItem item = mActionBarHandler.getFirstSelectedItem();
                mPlaylistHandler.startHandlePlaylistOperation(item.id, playlistName,
                        mHandler, 2);
                break;
            }
            default:
                break;
            }
        }
    };
    
    /**
     * Registered in onResume and unregistered in onPause; it reloads the playlist grid when the
     * player reports a metadata change.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive after onDestroy has cleared the lists.
            if (mResReleased) {
                return;
            }
            String action = intent.getAction();
            Log.i(TAG, "receive action: " + action);
            if (action.equals("com.galdador.android.clearfi.metachanged")) {
                if (mCurrentAdapter == 0) {
                    // updateListContent also decrements mProgressCount, so an unrequested reload
                    // can push the count below 0, which still counts as not loading.
                    updateListContent();
                }
            }
        }
    };

    /**
     * Registers the transmission receiver only when signed in; onDestroyView unregisters it, and
     * that method does nothing when none was created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Sys.isSignedInAcerCloud(mActivity)) {
            registerTransmissionReceiver();
        }
        mView = inflater.inflate(R.layout.album_grid_frag, container, false);
        mProgressDialog = Sys.showProgressDialog(mActivity, R.string.app_name, R.string.progress_msg, false);
        // Cancelling a DLNA preview or context action stops it, then makes the dialog
        // non-cancelable again because startPreview is the only caller that enables cancelling.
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

                mProgressDialog.setCancelable(false);
            }  
        });
        
        // Clears any deferred menu action, so dismissing the progress dialog abandons an action
        // waiting for placeholders.
        mProgressDialog.setOnDismissListener(new OnDismissListener() {            
            @Override
            public void onDismiss(DialogInterface dialog) {
                mView.setTag(null);
            }
        });
        mSelectPlaylistDialog = new SelectPlaylistDialog(mActivity);
        mSelectPlaylistDialog.setOnDialogResultListener(mDialogResultListener);
        return mView;
    }

    /**
     * Looks up the grid and attaches listeners; getIntent must run here, before onStart calls
     * setupAdapter, so the right collection type is built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        
        // If the view was recreated, the adapter from the old grid is reattached to the new one so
        // its list is not lost.
        ListAdapter adapter = null;
        if (mGridView != null) {
            adapter = mGridView.getAdapter();
        }
        mGridView = (GridView) mView.findViewById(R.id.album_grid_view);
        mGridView.setOnItemClickListener(mGridItemClickListener);
        mGridView.setOnItemLongClickListener(mGridItemLongClickListener);
        
        if (adapter != null) {
            mGridView.setAdapter(adapter);
        }
        getIntent();
        setHasOptionsMenu(true);
        addPullToRefreshView();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView.
        unregisterTransmissionReceiver();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        L.i(TAG);
        if (mDataManager != null) {
            mDataManager.onDestroy();
        }
        // Set before the lists are cleared so handler messages and broadcasts arriving during
        // teardown are ignored.
        mResReleased = true;
        clearAllItemList(true);
        releaseRes();
        super.onDestroy();
    }

    /**
     * Unregisters the receiver added in onResume and drops the image downloader;
     * notifyAdapterChange creates a new one after the next data change.
     */
    @Override
    public void onPause() {
        L.i(TAG);
        mActivity.unregisterReceiver(mReceiver);
        detachFragInfo(mActivity, mHandler);
        releaseImageDownloader();
        super.onPause();
    }
    
    /**
     * The account check runs first so stale lists are cleared before the fetch, and cached cloud
     * data is cleared only when the cloud PC id changed.
     */
    @Override
    public void onResume() {        
        L.i(TAG);
        super.onResume();
        
        updateCacheByAccountChanged(Sys.isSignedInAcerCloud(mActivity));
        FragComponent.setTopFragment(this);
        registerMyReceiver();
        setActionBar();
        
        long cloudPCId = attachFragInfo(mActivity, mHandler);
        // Without an account the id is forced to Long.MAX_VALUE, which makes the playlist view
        // show the connect-device screen.
        cloudPCId = mHasAccount ? cloudPCId : Long.MAX_VALUE;
        mDataManager.resetCloudQueryReady();
        if (cloudPCId != mCloudPCId) {
            SortTypeCache.clearCachedCloudData();
        }
        mCloudPCId = cloudPCId;
        startDataFetcher();
        
        // Swaps in the activity's cloud state and redraws every cell only when it changed, since
        // the cloud icons depend on it.
        int ioacState = mIoacState;
        mIoacState = mActivity.getCloudState();
        if (ioacState != mIoacState) {
            mGridView.invalidateViews();
        }
    }
        
    /**
     * On a sign-in or sign-out all lists and the local cache are emptied before refresh, so items
     * from the previous account are not shown.
     */
    private void updateCacheByAccountChanged(boolean hasAccount) {
        if (hasAccount != mHasAccount) {
            L.i(TAG, "login state is changed, clear current data.");
            
            mHasAccount = hasAccount;
            clearAllItemList(true);
            SortTypeCache.clearCachedLocalData();
            notifyAdapterChange();
            refresh(false);
        }
    }
    
    /**
     * setupAdapter needs mGridView, which onActivityCreated set up; clearing mResReleased here
     * re-enables the handler after a stop and restart.
     */
    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG);
        mDataManager.onStart();
        mResReleased = false;
        setupAdapter();
        if (mActionBarHandler != null) {
            mActionBarHandler.setOnTitleClickListener(mTitleClickListener);
            mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
            mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
        }
    }
    
    /**
     * Pending list and delete messages are removed so they are not applied after the fragment
     * comes back with a different list.
     */
    @Override
    public void onStop() { 
        L.i(TAG);
        mProgressCount = 0;        
        mDataManager.onStop();
        removeAllMessage();
        super.onStop();
    }
    
    /**
     * Runs after onAttach, so mActivity is available for building the helpers that share mHandler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.i(TAG);
        mHandler = new AppHandler();
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDLNAContainerBrowser = new DLNAContainerBrowser(mHandler, mActivity.getDBManager());
        setupDlnaService();
        mPinManager = new PinManager(mActivity);
        mPinHandler = new PinHandler(mActivity);
        mDLNAContextMenuAct = new DLNAContextMenuAct(mActivity);
        mDLNAContextMenuAct.setHandler(mHandler);
        
        // Saved so the scroll listener can return to this priority after scrolling.
        mUIThreadPriority = Process.getThreadPriority(Process.myTid());
        mDataManager = new DataManager(mActivity, mHandler, mActivity.getCcdiClient());
        mPlaylistHandler = new PlaylistHandler(mActivity, mDataManager, mActivity.getDBManager());
        mDeleteHandler = new DeleteHandler(mActivity, 
                mHandler, 
                mActivity.getCcdiClient(), 
                mDataManager, 
                mPinHandler);
        mHasAccount = Sys.isSignedInAcerCloud(mActivity);
    }
    
    /**
     * initActionBarMenu is called here with mMenu still null and again in onCreateOptionsMenu with
     * the real menu.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = context instanceof MainActivity ? (MainActivity) context : null;
        if (mActivity == null) {
            L.e(TAG, "mActivity is null.");
        }
        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);
        mPullToRefreshAttacher = mActivity.getPullToRefreshAttacher();
    }
    
    /**
     * Hides the "play to" item, then updates the visible actions for the current mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        L.i(TAG);
        mMenu = menu;
        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);
        menu.findItem(Def.MENU_ITEM_PLAY_TO).setVisible(false);
        updateActionFunctions();

        // Return values are ignored; the calls only ask the pin and upload queues for their sizes.
        mPinManager.getQueueSize();
        new UploadManager(mActivity).getQueueSize();
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closing the menu first keeps it from staying open over dialogs the action may show.
        mMenu.close();
        
        boolean result = false;
        int id = item.getItemId();
        // In multi-select, every action except MENU_ITEM_SLIDESHOW (which runs openPlayerWithSelected)
        // waits until the selected placeholder items have loaded.
        if (mActionBarHandler.isMultiSelect() && id != Def.MENU_ITEM_SLIDESHOW) {
            // Dismissing here also clears any earlier deferred action through the dismiss
            // listener, so only the newest action can be parked.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }

            // Defer the action until the selected placeholder items are loaded.
            if (mActionBarHandler.hasSelectedNullItem()) {
                // checkIfMultiSelectFunctionContinue reads this tag once the placeholders have
                // loaded and calls this method again with the same item.
                mView.setTag(item);
                mProgressDialog.show();
                return result;
            }
        }
        switch (id) {
        case android.R.id.home:
            mActivity.onBackPressed();
            break;
        case Def.MENU_ITEM_ADD_FILE:
            mActivity.launchAddFileFrag();
            break;
        case Def.MENU_ITEM_SEARCH:
            mActivity.enterSearch(true);
            break;
        case Def.MENU_ITEM_SETTINGS:
            MusicUtils.startSettingsActivity(mActivity);
            result = true;
            break;
        case Def.MENU_ITEM_REFRESH:
            refresh(false);
            break;
        // MENU_ITEM_OFFLINE sends an analytics event and falls through to MENU_ITEM_REMOVE_CACHE.
        // Both call pinCollections, with pinFlag true only for MENU_ITEM_OFFLINE.
        case Def.MENU_ITEM_OFFLINE:
            AnalyticsUtil.getInstance().sendEvent("download", "cloud", 0L);
        case Def.MENU_ITEM_REMOVE_CACHE:
            boolean pinFlag = Def.MENU_ITEM_OFFLINE == id ? true : false;
            // pinCollections takes the whole current list and returns true when it acted; when
            // content was unpinned while cloud content is hidden, the selected items are also
            // removed from view.
            if (mPinHandler.pinCollections(mCurrentAdapter, getCurrentItemList(), pinFlag)) {
                if (!pinFlag && MusicUtils.sHideCloudContent) {
                    MusicUtils.removeSelectedItems(getCurrentItemList());
                    checkContentIsEmpty(getCurrentItemList().size());
                    notifyAdapterChange();
                }
                leaveMultiSelect();
            }
            break;
        case Def.MENU_ITEM_ADD_TO_PLAYLIST:
            // DLNA items have no database ids until previewed, so the add goes through preview
            // action 3 and the 4012 handler opens the playlist dialog afterwards.
            if (mIsMyLib) {
                addToPlayList();
            } else {
                prepareMenuAction(3);
            }
            result = true;
            break;
        case Def.MENU_ITEM_CONFIRM_DELETE:
            prepareDelete();
            result = true;
            break;
        case Def.MENU_ITEM_CANCEL_DELETE:
            result = true;
            break;
        case Def.MENU_ITEM_SLIDESHOW:
            openPlayerWithSelected();
            leaveMultiSelect();
            result = true;
            break;
        case Def.MENU_ITEM_RENAME_PLAYLIST:
            renamePlaylist();
            result = true;
            break;
        case Def.MENU_ITEM_DETAILS:
            openDetailDialog();
            leaveMultiSelect();
            result = true;
            break;
        case Def.MENU_ITEM_SELECT_ITEM:
            enterMultiSelect();
            result = true;
            break;
        case Def.MENU_ITEM_SAVE_FROM:
            saveDlnaContents();
            result = true;
            break;
        case Def.MENU_ITEM_DELETE:
            // Only asks for confirmation; the confirm item then calls prepareDelete.
            mActionBarHandler.showConfirmDeleteDialog(mCurrentAdapter);
            break;
        case Def.MENU_ITEM_SHOW_CLOUD:
            // Changing the static flag affects every view that reads it; only library content is
            // reloaded here.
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
        case Def.MENU_ITEM_DOWNLOAD_QUEUE:
        case Def.MENU_ITEM_UPLOAD_QUEUE:
            // MENU_ITEM_DOWNLOAD_QUEUE opens transmission type 1 and MENU_ITEM_UPLOAD_QUEUE type 2.
            int type = (id == Def.MENU_ITEM_DOWNLOAD_QUEUE) ? 1 : 2; 
            mActivity.enterTransmissionActivity(type);
            break;
        case Def.MENU_ITEM_ADD_PLAYLIST:
            addPlaylist();
            result = true;
            break;
        default:
            break;
        }        
        // Deferred actions return before this line, so the menu is refreshed only for actions that
        // actually ran.
        mActivity.refreshMenu(this, mMenu);
        return result;
    }

    /**
     * In multi-select the menu is driven by showMultiSelectOptions, so the normal option setup is
     * skipped.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.prepareOptionMenu();
            updateDeleteStringResource();
        }
        super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Bundle.getInt returns 0 when the key is missing, so a bundle without it opens the playlist
     * grid.
     */
    private void getIntent() {
        if (mBundle != null) {
            mCurrentAdapter = mBundle.getInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER");
        }
    }
    
    public void setExtraBundle(Bundle bundle) {
        mBundle = bundle;
    }
    
    /**
     * Restores the normal click listeners without a redraw, unlike leaveMultiSelect, because
     * changeAdapter reloads the grid right after.
     */
    private void leaveMultiselectModeBeforeQuit() {
        if (mActionBarHandler != null) {
            if (mActionBarHandler.isMultiSelect()) {
                mActionBarHandler.leaveMultiSelect();
                mGridView.setOnItemClickListener(mGridItemClickListener);
                mGridView.setOnItemLongClickListener(mGridItemLongClickListener);
                updateActionFunctions();
            }
        }
    }

    /**
     * The dialog is made cancelable so the user can abort; its cancel listener stops the preview.
     * The ids are copied before multi-select ends, and the result comes back as message 4012.
     */
    private void startPreview(int previewAction, String[] cntIds) {
        if (mProgressDialog != null) {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.setCancelable(true);
                mProgressDialog.show();
            }
        }

        if (mActionBarHandler != null) {
            if (mActionBarHandler.isMultiSelect()) {
                leaveMultiSelect();
            }
        }

        mPreviewAction = previewAction;

        mDLNAContainerBrowser.preparePreviewBrowse(mCurrentDmsUuid, cntIds, "MediaType_Audio");
    }

    /**
     * Empties the album, artist and genre lists, switches the static search parameters to the
     * device and clears the DLNA cache so nothing from another server is reused.
     */
    public void enterDlnaBrowsing(DlnaDevice device, int currentAdapter, boolean changeAdapter) {
        Log.i(TAG, "enterDlnaBrowsing");
        clearAllitemListForEnteringDLNA();
        notifyAdapterChange();
        mCurrentAdapter = currentAdapter;
        MainActivity.mIsDlnaBrowse = true;
        mActionBarHandler.setTitle(device.getDeviceName());
        mDlnaBrowseComplete.resetCompleteStatus();
        SortTypeCache.clearDlnaCache();

        // Only album, artist and genre have DLNA root containers, so the playlist view (0) and
        // type 4 fall back to albums.
        if (mCurrentAdapter == 0
                || mCurrentAdapter == 4) {
            mCurrentAdapter = 1;
        }
        
        mIsMyLib = false;
        mCurrentDmsUuid = device.getUuid();
        mCurrentDmsName = device.getDeviceName();
        mIsOtherDMS = (device.isAcerDevice() == 2);
        DLNASearchParam.DEVICE_ID = mCurrentDmsUuid;
        // Device type 1 sets MS_DEVICE, while type 2 marks it as another server in mIsOtherDMS
        // above.
        DLNASearchParam.MS_DEVICE = device.isAcerDevice() == 1 ? true : false;
        DLNASearchParam.DEVICE_NAME = mCurrentDmsName;
        
        if (changeAdapter) {
            changeAdapter(mCurrentAdapter,true);
        }
    }

    /**
     * Outside multi-select, rebuilds the menu from the base flags for the current type and source;
     * inside multi-select, shows the options that fit the current selection.
     */
    private void updateActionFunctions() {
        if (!mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.resetFlag();
            mActionBarHandler.showSearch();

            if (mCurrentAdapter == 0) {
                mActionBarHandler.showAddPlayList();
            }

            if (!mIsMyLib && mCurrentAdapter != 0) {
                mActionBarHandler.showRefresh();
            }
            mActionBarHandler.updateMenu();
            
        } else {
            // In multi-select mode
            if (mActionBarHandler.isMultiSelectWithItem() && mActionBarHandler.getSelectedCount() == 0) {
                leaveMultiSelect();
                return;
            } else {
                MusicUtils.showMultiSelectOptions(mActionBarHandler, getCurrentItemList(), mCurrentAdapter, mIsMyLib, mHasAccount);
            }
        }
        mActivity.refreshMenu(this, mMenu);
    }

    /**
     * Both branches set the same string resource.
     */
    private void updateDeleteStringResource() {
        if (mHasAccount) {
            mActionBarHandler.setDeleteStrintResource(R.string.dialog_delete);
        } else {
            mActionBarHandler.setDeleteStrintResource(R.string.dialog_delete);
        }
    }

    public Handler getHandler() {
        return mHandler;
    }
    
    private Drawable getDefaultAlbumDrawable() {
        if (defaultAlbum == null) {
            defaultAlbum = mActivity.getResources().getDrawable(
                    R.drawable.ic_music_albumview_default);
        }
        return defaultAlbum;
    }
    
    /**
     * Starts a new token so callbacks for earlier lists no longer match, and sizes thumbnails to
     * 126 dp: at density 2.0 that is 252 by 252 pixels.
     */
    private void createImageDownloader() {
        if (mImageDownloader == null) {
            mTimeToken = System.currentTimeMillis();
            ImageDLCallback.setToken(mTimeToken);
            mImageDownloader = new ImageDownloader(mActivity,
                                                      true,
                                                      0,
                                                      1,
                                                      1);
            mImageDownloader.setCcdiClient(mActivity.getCcdiClient());
            mImageDownloader.setThumbResolutionSize(
                    (int)(126 * Graphic.getDensity(mActivity)),
                    (int)(126 * Graphic.getDensity(mActivity)));
            mImageDownloader.setThumbCropType(2);
        }
    }
    
    /**
     * Clears the static DLNA search parameters so other screens do not keep browsing this device,
     * then empties every list.
     */
    private void releaseRes() {
        synchronized (TAG) {
            if (mDLNAContextMenuAct != null) {
                mDLNAContextMenuAct.finalize();
            }
            DLNASearchParam.DEVICE_ID = null;
            DLNASearchParam.DEVICE_NAME = null;
        }
        clearAllItemList(true);
    }
    
    /**
     * notifyAdapterChange calls createImageDownloader, which builds a new downloader whenever this
     * field is null.
     */
    private void releaseImageDownloader() {
        if (mImageDownloader != null) {
            mImageDownloader.finalize();
            mImageDownloader = null;
        }
    }
    
    /**
     * Playlists come from PlaylistParsingThread, library collections from DataManager, and DLNA
     * collections from the cache or a fresh browse; each branch raises mProgressCount for the
     * answer it expects.
     */
    private void startDataFetcher() {
        if (!mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.setFakeItemCount(0);
        }
        mActivity.setupNoContent(false, false);
        
        mProgressCount = 0;
        mActionBarHandler.setLoadingVisible(true);
        if (mCurrentAdapter == 0) {
            if (!mIsMyLib) {
                mDLNAContainerBrowser.finish();
            }
            
            // Without a cloud PC the playlist view is emptied and replaced by the connect-device
            // screen, and loading and pull-to-refresh are ended at once because no answer is
            // coming.
            if (mCloudPCId == Long.MAX_VALUE) {
                getCurrentItemList().clear();
                notifyAdapterChange();
                mActivity.setupConnectDeviceView(true);
                mActionBarHandler.setLoadingVisible(false);
                mActivity.setRullToRefreshComplete();
            } else {
                if (mPlaylistListItems == null) {
                    mPlaylistListItems = new ImageArrayList<BaseListItem>();
                }
                mProgressCount++;
                mActionBarHandler.setLoadingVisible(true);

                if (mPlaylistParsingThread != null) {
                    if (mPlaylistParsingThread.isAlive()) {
                        mPlaylistParsingThread.interrupt();
                    }
                }
                mPlaylistParsingThread = new PlaylistParsingThread(mActivity, 
                        mHandler, mPlaylistHandler, mHasAccount);
                mPlaylistParsingThread.start();
            }
        } else {
            if (mIsMyLib) {
                // An id of -1L starts no fetch and leaves mProgressCount unchanged.
                if (mCloudPCId != -1L) {
                    L.i(TAG, "adapter: " + mCurrentAdapter + ", source: 2");
                    mDataManager.startFetchData(2, mCurrentAdapter);
                    mProgressCount++;
                }
            } else {
                // Reuse the cached DLNA data only if the browse of this type has completed.
                boolean hasDlna = SortTypeCache.sDlnaListItemArray[mCurrentAdapter].size() > 0 
                        && mDlnaBrowseComplete.status[mCurrentAdapter];
                fetchDlnaData(hasDlna);
            }
        }
    }
    
    /**
     * Cached data is applied at once: the count goes up by one and updateListContent brings it
     * straight back down. A fresh browse pins the count to Integer.MAX_VALUE until 4011 or 4009
     * reset it to 0.
     */
    private void fetchDlnaData(boolean hasDlna) {
        if (hasDlna) {
            mProgressCount++;
            updateListContent();
        } else {
            mProgressCount = Integer.MAX_VALUE;            
            mDLNAContainerBrowser.finish();
            mDLNAContainerBrowser.prepareBrowse(mCurrentDmsUuid, getDlnaRootCtnId());
        }        
    }

    /**
     * Picks the DLNA container id for the current type; other servers always use "0", and an
     * adapter id outside 0 to 4 yields null.
     */
    private String getDlnaRootCtnId() {
        String result = null;
        if (mIsOtherDMS) {
            result = "0";
        } else {
            switch (mCurrentAdapter) {
            case 0:
            case 4:
            case 1:
                result = "7";
                break;
            case 2:
                result = "6";
                break;
            case 3:
                result = "5";
                break;
            default:
                break;
            }
        }
        return result;
    }
    
    /**
     * Renewing the token and cancelling downloads keeps thumbnails meant for the old type from
     * landing in the new one; queued messages are removed for the same reason before
     * mCurrentAdapter changes.
     */
    public void changeAdapter(int adapterId, boolean startFetcher) {
        if (mImageDownloader != null) {
            mTimeToken = System.currentTimeMillis();
            ImageDLCallback.setToken(mTimeToken);
            mImageDownloader.finish();
        }
        leaveMultiselectModeBeforeQuit();
        removeAllMessage();
        mCurrentAdapter = adapterId;

        // Written back so a recreated view restores this type through getIntent.
        if (mBundle != null) {
            mBundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", mCurrentAdapter);
        }
        setActionBarTitle();
        mDataManager.setAbsListView(mGridView);
        updateDeleteStringResource();
        updateActionFunctions();
        SortTypeCache.clearCachedCloudData(); 
        SortTypeCache.clearCachedLocalData();
        // The downloader is dropped here and rebuilt by notifyAdapterChange once the new list is
        // shown.
        if (startFetcher) {
            releaseImageDownloader();
            setupAdapter();
            startDataFetcher();
        }
    }

    /**
     * Does nothing in multi-select so the selection bar stays; the server popup is built once and
     * anchored to the action bar title view, if it exists yet.
     */
    private void setActionBar() {
        if (!mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.leaveMultiSelect();
            setActionBarTitle();
            mActionBarHandler.setBackKeyVisibility(false);
            mActionBarHandler.setSpinnerEnable(true);
            mActionBarHandler.setIsPlaylistContent(false);
            mActivity.refreshMenu(this, mMenu);
            if (mDMSPopupWindow == null) {
                View spinnerLayout = mActivity.findViewById(R.id.action_button_title);
                if (spinnerLayout != null) {
                    mDMSPopupWindow = new DLNAPopupWindow(
                            spinnerLayout,
                            mActivity.getDBManager(),
                            R.string.my_library,
                            R.drawable.ic_library,
                            true,
                            2);
                    mDMSPopupWindow.setOnDeviceItemClickListener(mOnDmsItemClickListener);
                    mDMSPopupWindow.setImageDownload(null);
                }
            }
        }
    }
    
    /**
     * Shows the collection type in the library, or the server's name while browsing DLNA.
     */
    private void setActionBarTitle() {
        if (mActionBarHandler != null) {
            if (mIsMyLib || mCurrentDmsName == null) {
                int resource = R.string.my_library;
                switch (mCurrentAdapter) {
                case 1:
                    resource = R.string.album;
                    break;
                case 2:
                    resource = R.string.artist;
                    break;
                case 3:
                    resource = R.string.genre;
                    break;
                case 0:
                    resource = R.string.playlist;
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
     * Detaches the scroll listener first, since genres and playlists never get it and must not
     * inherit the album or artist one. Reusing the same list objects lets adapters and message
     * handlers share them.
     */
    private void setupAdapter() {
        mGridView.setOnScrollListener(null);
        switch (mCurrentAdapter) {
        case 1:
            if (mAlbumListItems == null) {
                mAlbumListItems = new ImageArrayList<BaseListItem>();
            }
            
            if (mAlbumListAdapter == null) {
                mAlbumListAdapter = new TabletCollectionAdapter(mAlbumListItems, mCurrentAdapter);
            } else {
                mAlbumListAdapter.setItemList(mAlbumListItems);
            }

            // Setting an adapter the grid already has would rebuild its views for nothing, so it
            // is skipped.
            if (!mAlbumListAdapter.isCurrentAdapter(mGridView)) {
                mGridView.setAdapter(mAlbumListAdapter);
            }
            mGridView.setOnScrollListener(mGridScrollListener);
            mListItemsArray[mCurrentAdapter] = mAlbumListItems;
            mAdapterArray[mCurrentAdapter] = mAlbumListAdapter;
            
            break;
        case 2:
            if (mArtistListItems == null) {
                mArtistListItems = new ImageArrayList<BaseListItem>();
            }

            if (mArtistListAdapter == null) {
                mArtistListAdapter = new TabletCollectionAdapter(mArtistListItems, mCurrentAdapter);
            } else {
                mArtistListAdapter.setItemList(mArtistListItems);
            }

            if (!mArtistListAdapter.isCurrentAdapter(mGridView)) {
                mGridView.setAdapter(mArtistListAdapter);
            }
            mGridView.setOnScrollListener(mGridScrollListener);
            mListItemsArray[mCurrentAdapter] = mArtistListItems;
            mAdapterArray[mCurrentAdapter] = mArtistListAdapter;
            break;
            
        case 3:
            if (mGenreListItems == null) {
                mGenreListItems = new ArrayList<BaseListItem>();
            }

            if (mGenreListAdapter == null) {
                mGenreListAdapter = new TabletCollectionAdapter(mGenreListItems, mCurrentAdapter);
            } else {
                mGenreListAdapter.setItemList(mGenreListItems);
            }

            if (!mGenreListAdapter.isCurrentAdapter(mGridView)) {
                mGridView.setAdapter(mGenreListAdapter);
            }
            mListItemsArray[mCurrentAdapter] = mGenreListItems;
            mAdapterArray[mCurrentAdapter] = mGenreListAdapter;
            break;
            
        case 0:
            if (mPlaylistListItems == null) {
                mPlaylistListItems = new ImageArrayList<BaseListItem>();
            }

            if (mPlaylistListAdapter == null) {
                mPlaylistListAdapter = new PlaylistListAdapter();
            }
            
            if (!mPlaylistListAdapter.isCurrentAdapter(mGridView)) {
                mGridView.setAdapter(mPlaylistListAdapter);
            }
            break;
        default:
            break;
        }
    }
        
    /**
     * With cleanBitmap false, ImageArrayList lists are emptied through clearWithoutCleanBitmap;
     * genres use a plain ArrayList and always use clear.
     */
    private void clearAllItemList(boolean cleanBitmap) {
        if (mAlbumListItems != null) {
            if (cleanBitmap) {
                mAlbumListItems.clear();
            } else {
                mAlbumListItems.clearWithoutCleanBitmap();
            }
        }
        if (mArtistListItems != null) {
            if (cleanBitmap) {
                mArtistListItems.clear();
            } else {
                mArtistListItems.clearWithoutCleanBitmap();
            }
        }
        if (mGenreListItems != null) {
            mGenreListItems.clear();
        }
        if (mPlaylistListItems != null) {
            if (cleanBitmap) {
                mPlaylistListItems.clear();
            } else {
                mPlaylistListItems.clearWithoutCleanBitmap();
            }
        }
    }
    
    /**
     * Playlists are left as they are, since DLNA browsing shows only albums, artists and genres.
     */
    private void clearAllitemListForEnteringDLNA() {
        if (mAlbumListItems != null) {
            mAlbumListItems.clear();
        }
        if (mArtistListItems != null) {
            mArtistListItems.clear();
        }
        if (mGenreListItems != null) {
            mGenreListItems.clear();
        }
    }
    
    private void cleanImageViewBmp() {
        for (BaseListItem item : mAlbumListItems) {
            if (item != null && item.imageThumbnail != null) {
                item.imageThumbnail.setImageBitmap(null);
                item.imageThumbnail = null;
            }
        }
    }
    
    /**
     * Playlists are refetched directly. In the library a plain refresh starts a cloud media sync
     * unless no-sync mode blocks it, while a forced refresh drops the local cache and refetches.
     * DLNA marks the browse incomplete so startDataFetcher browses again.
     */
    private void refresh(boolean forceRreshUi) {
        if (mCurrentAdapter == 0) {
            mDataManager.clearRequestQueue();
            startDataFetcher();
        } else if (mIsMyLib) {            
            if (!forceRreshUi) {
                if (!Sys.checkNoSyncModeAndShowDialog(mActivity, false)){
                    Sys.startCloudMediaDbSync(mActivity);
                    mActionBarHandler.setLoadingVisible(true);
                }
            } else {
                mDataManager.clearRequestQueue();
                SortTypeCache.sLocalListItemArray[mCurrentAdapter].clear();
                startDataFetcher();
            }
        } else {
            if (mListItemsArray[mCurrentAdapter] != null) {
                mListItemsArray[mCurrentAdapter].clear();
            }
            mDlnaBrowseComplete.status[mCurrentAdapter] = false;
            notifyAdapterChange();
            changeAdapter(mCurrentAdapter, true);
        }
    }
       
    /**
     * Playlists and DLNA lists are copied from SortTypeCache; library lists are filled in place by
     * the 1006 handler, so nothing is copied for them here.
     */
    private void loadListItem() {
        if (mCurrentAdapter == 0) {
            if (mPlaylistListItems != null) {
                mPlaylistListItems.clear();
                mPlaylistListItems.addAll(SortTypeCache.sPlaylistListItems);
            }
        } else {
            if (mListItemsArray[mCurrentAdapter] != null) {
                if (mIsMyLib) {
                    if (mHasAccount) {
                    }
                } else  {
                    mListItemsArray[mCurrentAdapter].clear();
                    mListItemsArray[mCurrentAdapter].addAll(SortTypeCache.sDlnaListItemArray[mCurrentAdapter]);
                }
            }
        }
        if (getCurrentItemList() != null) {
            checkContentIsEmpty(getCurrentItemList().size());
        }
        notifyAdapterChange();
        mActivity.setRullToRefreshComplete();
    }

    /**
     * Without a cloud PC the playlist view shows the connect-device screen. Otherwise the
     * no-content view appears only when the list is empty and nothing is still loading: size 0
     * with mProgressCount 1 keeps it hidden.
     */
    private void checkContentIsEmpty(int size) {
        if (mCurrentAdapter == 0 && 
                mCloudPCId == Long.MAX_VALUE) {
            getCurrentItemList().clear();
            mActivity.setupConnectDeviceView(true);
        } else if (size == 0 && mProgressCount <= 0) {
            mActivity.setupNoContent(true, mHasAccount & mIsMyLib);
            Sys.checkNoSyncModeAndShowDialog(mActivity, true);
        } else {
            mActivity.setupNoContent(false, false);
        }
    }

    /**
     * Also creates the image downloader if there is none, so every data change leaves the grid
     * able to load thumbnails.
     */
    private void notifyAdapterChange() {
        if (mCurrentAdapter == 0) {
            mPlaylistListAdapter.notifyDataSetChanged();
        } else {
            if (mAdapterArray[mCurrentAdapter] != null) {
                mAdapterArray[mCurrentAdapter].notifyDataSetChanged();
            }
        }
        createImageDownloader();
    }
    
    /**
     * A library album opens TMusicListFrag with list type 6 and the album's metadata; a DLNA album
     * opens HomeSharedItemFrag with its container id and sort type 6. Null placeholders do
     * nothing.
     */
    private void albumItemClick(View view, int pos) {
        BaseListItem item = mAlbumListItems.get(pos);
        if (item != null) {
            Bundle bundle = new Bundle();
            Fragment frag = null;
            if (mIsMyLib) {
                frag = new TMusicListFrag();
                int source = item.source;
                bundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 6);
                bundle.putString("AlbumId", item.objectId);
                bundle.putString("AlbumThumbnail", item.thumbUrl);
                bundle.putString("AlbumThumbnailHash", item.thumbHash);
                bundle.putString("AlbumName", item.title);
                bundle.putString("AlbumArtist", item.artistName);
                bundle.putInt("AlbumMusicCounts", item.songCount);
                bundle.putInt("intent_album_source", source);
                ((TMusicListFrag)frag).setExtraBundle(bundle);
            } else {
                frag = new HomeSharedItemFrag();
                bundle.putString("intent_sel_container_id", item.objectId);
                bundle.putString("com.galdador.android.clearfi.extra.DeviceID", mCurrentDmsUuid);
                bundle.putString("intent_album_name", item.title);
                bundle.putInt("intent_music_dlna_sort_type", 6);
                frag.setArguments(bundle);
            }
            FragComponent.switchFragment(R.id.details, mActivity.getSupportFragmentManager(), frag, true);
        }
    }
    
    /**
     * Same pattern as albumItemClick with list and sort type 7; library artists are identified by
     * title and source instead of an object id.
     */
    private void artistItemClick(View view, int pos) {
        BaseListItem item = mArtistListItems.get(pos);
        if (item != null) {
            Bundle bundle = new Bundle();
            Fragment frag = null;
            if (mIsMyLib) {
                frag = new TMusicListFrag();
                bundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 7);
                bundle.putString("AlbumArtist", item.title);
                bundle.putInt("com.galdador.c5music.extra.MEDIA_SOURCE", item.source);
                ((TMusicListFrag)frag).setExtraBundle(bundle);
            } else {
                frag = new HomeSharedItemFrag();
                bundle.putString("intent_sel_container_id", item.objectId);
                bundle.putString("com.galdador.android.clearfi.extra.DeviceID", mCurrentDmsUuid);
                bundle.putString("intent_album_name", item.title);
                bundle.putInt("intent_music_dlna_sort_type", 7);
                frag.setArguments(bundle);
            }
            FragComponent.switchFragment(R.id.details, mActivity.getSupportFragmentManager(), frag, true);
        }
    }
    
    /**
     * Same pattern with list and sort type 8; library genres pass both name and object id.
     */
    private void genreItemClick(View view, int pos) {
        BaseListItem item = mGenreListItems.get(pos);
        if (item != null) {
            Bundle bundle = new Bundle();
            Fragment fragment = null;
            if (mIsMyLib) {
                fragment = new TMusicListFrag();
                int source = item.source;
                bundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 8);
                bundle.putString("GenreName", item.title);
                bundle.putString("com.galdador.c5music.extra.GENRE_ID", item.objectId);
                bundle.putInt("intent_album_source", source);
                ((TMusicListFrag)fragment).setExtraBundle(bundle);
            } else {
                fragment = new HomeSharedItemFrag();
                bundle.putString("intent_sel_container_id", item.objectId);
                bundle.putString("com.galdador.android.clearfi.extra.DeviceID", mCurrentDmsUuid);
                bundle.putString("intent_album_name", item.title);
                bundle.putInt("intent_music_dlna_sort_type", 8);
                fragment.setArguments(bundle);
            }
            FragComponent.switchFragment(R.id.details, mActivity.getSupportFragmentManager(), fragment, true);
        }
    }
    
    /**
     * Playlists exist only in the library, so they always open TMusicListFrag with list type 5 and
     * the playlist's database id.
     */
    private void playlistItemClick(View view, int pos) {
        BaseListItem item = mPlaylistListItems.get(pos);
        if (item != null) {
            TMusicListFrag fragment = new TMusicListFrag();
            Bundle bundle = new Bundle();
            bundle.putInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER", 5);
            bundle.putLong("com.galdador.c5music.extra.EXTRA_PLAYLIST_DBID", item.id);
            bundle.putString("PlaylistName", item.title);
            fragment.setExtraBundle(bundle);
            FragComponent.switchFragment(R.id.details, mActivity.getSupportFragmentManager(), fragment, true);
        }
    }

    /**
     * Restores the normal click listeners, redraws to hide the checkboxes, and re-registers the
     * grid for pull-to-refresh, which enterMultiSelectWithSelectedPosition removed.
     */
    public void leaveMultiSelect() {
        if (mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.leaveMultiSelect();
            updateActionFunctions();
            mGridView.setOnItemClickListener(mGridItemClickListener);
            mGridView.setOnItemLongClickListener(mGridItemLongClickListener);
            notifyAdapterChange();
            addPullToRefreshView();
        }
    }
    
    /**
     * DeleteHandler decides whether a dialog is needed; a true result shows the progress dialog,
     * which a later handler message dismisses.
     */
    private void prepareDelete() {
        ArrayList<BaseListItem> list = mActionBarHandler.getSelectedItems();
        if (list == null || list.size() == 0) {
            return;
        }
        boolean showDialog = false;
        if (mCurrentAdapter == 0) {
            showDialog = mDeleteHandler.deletePlaylist(list);
        } else {
            showDialog = mDeleteHandler.deleteCollections(mCurrentAdapter, list);
        }
        if (showDialog) {
            mProgressDialog.show();
        }
    }

    /**
     * DLNA items are previewed first (action 13) and played from the 4012 handler; library items
     * are played directly with the current view's id list and the select-all flag.
     */
    private void openPlayerWithSelected() {
        if (!mIsMyLib) {
            ArrayList<BaseListItem> selectedList = mActionBarHandler.getSelectedItems();
            if (selectedList != null) {
                int leng = selectedList.size();
                String[] ids = new String[leng];
                for (int i = 0; i < leng; i++) {
                    BaseListItem item = selectedList.get(i);
                    ids[i] = item.objectId;
                }
                startPreview(13, ids);
            }
        }else {
            // Play in my library
            AnalyticsUtil.getInstance().sendEvent(MusicUtils.getPlayActionForGA(mCurrentAdapter, mHasAccount), null, 0L);
            MusicPlayerManager mgr = new MusicPlayerManager(mActivity);
            mgr.playMultiSelectCollections(mDataManager.getCurrentViewIdList(),
                                           getCurrentItemList(),
                                           mActionBarHandler.isSelectAll());
        }
    }

    /**
     * Uses the first selected item; DLNA details need a preview (action 14), library details open
     * at once.
     */
    private void openDetailDialog() {
        BaseListItem item = mActionBarHandler.getFirstSelectedItem();
        if (item != null) {
            String mediaId = item.objectId;
            if (!mIsMyLib) {
                String[] ids = {mediaId};
                mDetailTitle = item.title;
                startPreview(14, ids);
            } else {
                DetailDialog detailDialog = new DetailDialog(mActivity, mCurrentAdapter);
                detailDialog.setItem(item);
                detailDialog.show();
            }
        }
    }
    
    /**
     * Removes only the first cached local item whose title matches, so two same-named items need
     * two delete messages.
     */
    @SuppressWarnings("unchecked")
    private void removeLocalItemByItemName(String name) {
        List<BaseListItem> list = (List<BaseListItem>) SortTypeCache.sLocalListItemArray[mCurrentAdapter];
        if (list != null && list.size() != 0) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                BaseListItem item = list.get(i);
                if (item != null && item.title.equals(name)) {
                    list.remove(i);
                    break;
                }
            }
        }        
    }
    
    /**
     * DLNA lists can be selected only after their browse completed. A position of -1 enters the
     * mode with nothing checked, and the grid is removed from pull-to-refresh while selecting.
     */
    private void enterMultiSelectWithSelectedPosition(int position) {
        if (mIsMyLib || mDlnaBrowseComplete.status[mCurrentAdapter]) {
            mActionBarHandler.setItemList(getCurrentItemList());
            mActionBarHandler.enterMultiSelect();
            if (position >= 0) {
                BaseListItem item = getCurrentItemList().get(position);
                if (item != null) {
                    item.checked = true;
                }
            }
            mActionBarHandler.computeSelectedCount();
            updateActionFunctions();
            mGridView.setOnItemClickListener(mGridMultiSelectClickListener);
            mGridView.setOnItemLongClickListener(null);
            notifyAdapterChange();
            if (mPullToRefreshAttacher != null) {
                mPullToRefreshAttacher.clearRefreshableViews();
            }
        }
    }
     
    private void enterMultiSelect() {
        enterMultiSelectWithSelectedPosition(-1);
    }

    /**
     * With no playlists available, multi-select is simply left.
     */
    private void addToPlayList() {
        ArrayList<PlayList> playlists = mPlaylistHandler.getPlaylists();
        if (playlists == null) {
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
    
    private void renamePlaylist() {
        BaseListItem item = mActionBarHandler.getFirstSelectedItem();
        if (item == null) {
            Log.w(TAG, "renamePlaylist: selected item is null");
        } else {
            mSelectPlaylistDialog.setDialogType(2);
            mSelectPlaylistDialog.setNewPlaylistName(item.title);
            mSelectPlaylistDialog.show();
        }
    }
    
    /**
     * The condition holds only when signed in and a cloud PC id is known; otherwise the user is
     * asked to connect a device.
     */
    private void addPlaylist() {
        if (mHasAccount && (!mHasAccount || mCloudPCId != Long.MAX_VALUE)) {
            mSelectPlaylistDialog.setDialogType(1);
            mSelectPlaylistDialog.show();
        } else {
            mActivity.showConnectToDevice();
        }
    }
    
    /**
     * Saving goes through preview action 18 once MusicUtils allows it.
     */
    private void saveDlnaContents() {
        if (MusicUtils.checkCanSaveFrom(mActivity)) {
            prepareMenuAction(18);
        }
    }
    
    /**
     * Collects the object ids of the selection and previews them; an empty or null selection just
     * leaves multi-select.
     */
    private void prepareMenuAction(int action) {
        ArrayList<BaseListItem> selectItem = mActionBarHandler.getSelectedItems();
        if (selectItem == null) {
            leaveMultiSelect();
        } else {
            int leng = selectItem.size();
            if (leng <= 0) {
                leaveMultiSelect();
            } else {
                String[] ids = new String[leng];
                for (int i = 0; i < leng; i++) {
                    BaseListItem item = selectItem.get(i);
                    ids[i] = item.objectId;
                }
                startPreview(action, ids);
            }
        }
    }

    /**
     * Slots 1 to 3 may still be null before setupAdapter has run for that type, so callers check
     * the result.
     */
    private ArrayList<? extends BaseListItem> getCurrentItemList() {
        return (mCurrentAdapter == 0) ?
                mPlaylistListItems : mListItemsArray[mCurrentAdapter];
    }
    
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Asks DataManager for the songs of a collection and keeps only the paths whose file exists on
     * disk.
     */
    private ArrayList<String> getSongList(BaseListItem item, MediaProvider.MediaSource source) {
        ArrayList<String> result = new ArrayList<String>();
        ArrayList<HashMap<String, String>> list = mDataManager.getSongHashMap(
                item, new String[] { "_id", 
                        "_data" }, source,
                        mCurrentAdapter, mCloudPCId);

        for (HashMap<String, String> map : list) {
            String url = map.get("_data");
            File file = new File(url);
            if (file.exists()) {
                result.add(url);
            }
        }
        return result;
    }

    /**
     * Each finished load decrements the count; example: two loads started gives 2, the first
     * answer leaves 1 and the indicator stays, the second reaches 0 and hides it.
     */
    private void updateListContent() {
        mProgressCount--;
        L.e(TAG, "progressCount: " + mProgressCount);
        if (mProgressCount <= 0) {
            mActionBarHandler.setLoadingVisible(false);
        }
        mPinManager.clearDownloadingItem();
        loadListItem();
    }

    /**
     * Uses the string resource id as the item id so mQuickItemClickListener can switch on it.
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
     * Reads mPlaylistListItems directly instead of holding its own list, so it always shows
     * whatever that field refers to.
     */
    private class PlaylistListAdapter extends BaseAdapter {
        private class Holder {
            public TextView playlistName;
            public TextView listSongCount;
            public ImageView imgCheckBox;
            public ImageView imageThumbnail;
        }
        
        public boolean isCurrentAdapter(AbsListView listview) {
            ListAdapter adapter = listview.getAdapter();
            return adapter == this;
        }
        
        @Override
        public int getCount() {
            return (mPlaylistListItems == null) ? 0 : mPlaylistListItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mPlaylistListItems != null && position < mPlaylistListItems.size() ? mPlaylistListItems
                    .get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A null placeholder gets a fresh cell with no holder; when that view is recycled the
         * holder is built then.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mPlaylistListItems != null && position < mPlaylistListItems.size()) {
                BaseListItem item = mPlaylistListItems.get(position);
                if (item == null) {
                    convertView = mInflater.inflate(R.layout.grid_item_album, null);
                } else {
                    Holder holder = null;
                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.grid_item_album, null);
                    } else {
                        holder = (Holder) convertView.getTag();
                    }

                    if (holder == null) {
                        holder = new Holder();
                        holder.playlistName = (TextView) convertView.findViewById(R.id.id_AlbumName);
                        holder.listSongCount = (TextView) convertView.findViewById(R.id.id_ArtistName);
                        holder.imgCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
                        holder.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_AlbumThumb);
                        convertView.setTag(holder);
                    }
                    
                    if (mActionBarHandler.isMultiSelect()) {
                        holder.imgCheckBox.setVisibility(View.VISIBLE);
                        FragItemObj.changeCheckBoxRes(holder.imgCheckBox, item.checked);
                    } else {
                        holder.imgCheckBox.setVisibility(View.GONE);
                    }
                    
                    holder.playlistName.setText(item.title);
                    if (holder.listSongCount != null) {
                        holder.listSongCount.setText(item.songCountText);
                    }
                    assignItemImage(item.bitmap, holder.imageThumbnail, position);
                }
            } else {
                convertView = mInflater.inflate(R.layout.grid_item_album, null);
            }
            return convertView;
        }

        /**
         * A missing or recycled bitmap shows the default art and requests the thumbnail; the 3003
         * message later puts it into the visible cell.
         */
        private void assignItemImage(Bitmap bitmap, ImageView imageView, int position) {
            if (bitmap == null || bitmap.isRecycled()) {
                imageView.setImageDrawable(getDefaultAlbumDrawable());
                triggerDownload(position);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }

    }
 
    /**
     * Holds the same list object as mListItemsArray, so in-place changes by the handler appear
     * after notifyDataSetChanged. mSortingType is fixed at construction and chooses which fields
     * each cell shows.
     */
    private class TabletCollectionAdapter extends BaseAdapter {
        private ArrayList<BaseListItem> mItemList;
        private int mSortingType;

        public TabletCollectionAdapter(ArrayList<BaseListItem> itemList, int sortingType) {
            mItemList = itemList;
            mSortingType = sortingType;
        }
        
        public boolean isCurrentAdapter(AbsListView listview) {
            ListAdapter adapter = listview.getAdapter();
            return adapter == this;
        }
        
        @Override
        public int getCount() {
            return (mItemList == null) ? 0 : mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList != null && mItemList.size() > position ? mItemList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setItemList(ArrayList<BaseListItem> itemList) {
            mItemList = itemList;
        }

        private void assignItemImage(Bitmap bitmap, ImageView imageView, int position) {
            if (bitmap == null || bitmap.isRecycled()) {
                imageView.setImageDrawable(getDefaultAlbumDrawable());
                triggerDownload(position);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * DLNA collections get an empty song count.
         */
        private void assignCountsInfo(TextView artistCount, TextView songCount,
                String artistCountText, String songCountText) {
            if (artistCount != null) {
                artistCount.setText(artistCountText);
            }
            if (songCount != null) {
                if (!mIsMyLib) {
                    songCount.setText("");
                } else {
                    songCount.setText(songCountText);
                }
            }
        }

        /**
         * Listeners and the position tag are set on every bind because recycled cells move between
         * positions.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mItemList != null && position < mItemList.size()) {
                ItemHolder holder = null;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.grid_item_album, null);
                } else {
                    holder = (ItemHolder) convertView.getTag();
                }
                if (holder == null) {
                    holder = new ItemHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.id_AlbumName);
                    holder.albumArtist = (TextView) convertView.findViewById(R.id.id_ArtistName);
                    holder.musicCounts = (TextView) convertView.findViewById(R.id.id_AlbumMusicCounts);
                    holder.imgCloud = (ImageView) convertView.findViewById(R.id.id_album_list_cloud);
                    holder.imgCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
                    holder.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_AlbumThumb);
                    holder.imageSync = (ImageView) convertView.findViewById(R.id.image_item_sync);
                    convertView.setTag(holder);
                }
                holder.imgCloud.setOnClickListener(mCloudIconClickListener);
                holder.imgCloud.setTag(TAG_ITEM_POSITION, position);
                BaseListItem item = mItemList.get(position);
                // Placeholders are blanked and lose the cloud click; in multi-select the checkbox
                // shows only if the action bar recorded that placeholder position as selected.
                if (item == null) {
                    holder.title.setText("");
                    holder.albumArtist.setText("");
                    holder.musicCounts.setText("");
                    holder.imgCloud.setImageResource(android.R.color.transparent);
                    holder.imgCloud.setOnClickListener(null);
                    holder.imgCheckBox.setVisibility(View.GONE);
                    holder.imageThumbnail.setImageDrawable(getDefaultAlbumDrawable());
                    if (mActionBarHandler.isMultiSelect()) {
                        boolean checked = mActionBarHandler.isSelectedNullItem(position);
                        holder.imgCheckBox.setSelected(checked);
                        holder.imgCheckBox.setVisibility(checked ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // The cloud icon is disabled in multi-select so taps only toggle selection.
                    if (mActionBarHandler.isMultiSelect()) {
                        holder.imgCheckBox.setVisibility(View.VISIBLE);
                        FragItemObj.changeCheckBoxRes(holder.imgCheckBox, item.checked);
                        holder.imgCloud.setClickable(false);
                        holder.imgCloud.setEnabled(false);
                    } else {
                        holder.imgCheckBox.setVisibility(View.GONE);
                        holder.imgCloud.setClickable(true);
                        holder.imgCloud.setEnabled(true);
                    }
                    if (holder.imgCloud != null) {
                        if (holder.imageSync != null) {
                            holder.imageSync.setVisibility(View.GONE);
                        }
                        holder.imgCloud.setImageResource(Sys.getCloudImgRes(true, true, mIoacState));
                        // Only source 2 items show status: a pending upload shows the sync icon
                        // instead of the cloud, a pinned item shows neither, and any other shows
                        // the cloud icon for pinning.
                        if (item.source == 2) {
                            int uploadCount = item.uploadCount;
                            if (uploadCount > 0) {
                                if (holder.imageSync != null) { 
                                    holder.imageSync.setVisibility(View.VISIBLE);
                                    holder.imgCloud.setVisibility(View.GONE);
                                }
                            } else {
                                if (item.pined) {
                                    holder.imgCloud.setVisibility(View.GONE);
                                } else {
                                    holder.imgCloud.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            holder.imgCloud.setVisibility(View.GONE);
                        }
                    }
                    
                    if (holder.title != null) {
                        holder.title.setText(item.displayName);
                    }

                    // Albums show artist and song count; artists and genres show album count and
                    // song count; other types get no thumbnail.
                    switch (mSortingType) {
                    case 1:
                        if (holder.albumArtist != null) {
                            holder.albumArtist.setText(item.artistName);
                        }
                        if (holder.musicCounts != null) {
                            holder.musicCounts.setText(item.songCountText);
                        }
                        assignItemImage(item.bitmap, holder.imageThumbnail, position);
                        break;
                    case 2:
                        assignCountsInfo(holder.albumArtist, holder.musicCounts,
                                item.albumCountText, item.songCountText);
                        assignItemImage(item.bitmap, holder.imageThumbnail, position);
                        break;
                    case 3:
                        assignCountsInfo(holder.albumArtist, holder.musicCounts,
                                item.albumCountText, item.songCountText);
                        assignItemImage(item.bitmap, holder.imageThumbnail, position);
                        break;
                    default:
                        break;
                    }
                }
            } else {
                convertView = mInflater.inflate(R.layout.grid_item_album, null);
            }

            return convertView;
        }
    }

    /**
     * Cached in each grid cell's tag so views are looked up once per cell.
     */
    private class ItemHolder {
        TextView title;
        TextView albumArtist;
        TextView musicCounts;
        ImageView imgCloud;
        ImageView imgCheckBox;
        ImageView imageThumbnail;
        ImageView imageSync;
    }
    
    /**
     * Every background result arrives here on the main thread; after onDestroy all messages are
     * ignored.
     */
    private class AppHandler extends Handler {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (mResReleased) {
                return;
            }
            switch (msg.what) {
            // arg1 is the collection type and arg2 the position of the first item in the batch.
            case 1006: {
                int type = msg.arg1;
                int start = msg.arg2;
                L.i(TAG, "MSG_UPDATE_LIST_CONTENT, type: " + type + ", isMyLib: " + mIsMyLib);
                if (type == 0) {
                    ArrayList<BaseListItem> playListItems = (ArrayList<BaseListItem>) msg.obj;
                    if (playListItems == null) {
                        L.i(TAG, "playlistItems is null or empty");
                    } else {
                        // The playlist cache is first resized to the new count. Example: 5 cached,
                        // 3 new, so the last 2 are removed; then each slot keeps its checked state
                        // when the id matches and its bitmap when the thumbnail URL matches,
                        // otherwise the old bitmap is recycled.
                        int listsize = SortTypeCache.sPlaylistListItems.size();
                        int count = playListItems.size();
                        if (count != listsize) {
                            int delta =  count - listsize;
                            if (delta > 0) {
                                for (int i = 0; i < delta; i++) {
                                    SortTypeCache.sPlaylistListItems.add(null);
                                }
                            } else {
                                for (int i = delta; i < 0; i++) {
                                    SortTypeCache.sPlaylistListItems.remove(
                                            SortTypeCache.sPlaylistListItems.size() - 1);
                                }
                            }
                        }
                        for (int i = 0; i < count; i++) {
                            BaseListItem newItem = playListItems.get(i);
                            BaseListItem oldItem = SortTypeCache.sPlaylistListItems.get(i);
                            if (oldItem != null) {
                                if (newItem.id == oldItem.id) {
                                    newItem.checked = oldItem.checked;
                                }
                                
                                if (oldItem.thumbUrl != null && oldItem.thumbUrl.equals(newItem.thumbUrl)) {
                                    newItem.bitmap = oldItem.bitmap;
                                } else {
                                    if (oldItem.bitmap != null && !oldItem.bitmap.isRecycled()) {
                                        oldItem.bitmap.recycle();
                                    }
                                }
                            }
                            
                            SortTypeCache.sPlaylistListItems.set(i, newItem);
                        }
                        playListItems.clear();
                    }
                } else {
                    List<BaseListItem> items = (List<BaseListItem>) msg.obj;
                    if (mIsMyLib) {
                        if (mListItemsArray[type] != null) {
                            // An empty list means it was cleared after the fetch began, so the
                            // batch is dropped.
                            if (mListItemsArray[type].size() == 0) {
                                items.clear();
                                break;
                            }
                            
                            // Items replace placeholders in place starting at arg2. Example: start
                            // 40 with 10 items fills 40 to 49. Albums match by object id, others
                            // by title; a match keeps bitmap and checked state, otherwise the old
                            // bitmap is recycled and a selected placeholder passes its selection
                            // on.
                            int size = items.size();
                            for (int i = 0; i < size; i++) {
                                int replacePos = i + start;
                                BaseListItem oldItem = mListItemsArray[type].get(replacePos);
                                BaseListItem newItem = items.get(i);
                                String oldIdentity = null;
                                String newIdentity = null;
                                if (type == 1) {
                                    oldIdentity = (oldItem == null) ? null : oldItem.objectId;
                                    newIdentity = newItem.objectId;
                                } else {
                                    oldIdentity = (oldItem == null) ? null : oldItem.title;
                                    newIdentity = newItem.title;
                                }
                                if (newIdentity.equals(oldIdentity)) {
                                    newItem.bitmap = oldItem.bitmap;
                                    newItem.checked = oldItem.checked;
                                    mListItemsArray[type].set(replacePos, newItem);
                                } else {
                                    if (oldItem != null && oldItem.bitmap != null && !oldItem.bitmap.isRecycled()) {
                                        oldItem.bitmap.recycle();
                                    }
                                    if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
                                        newItem.checked = mActionBarHandler.removeSelectedNullItem(replacePos);
                                    }
                                    mListItemsArray[type].set(replacePos, newItem);
                                }
                            }                            
                            // Library batches leave through these breaks, so they only redraw and
                            // do not call updateListContent; the progress count is settled by the
                            // 1009 message.
                            updateGridView(start, start + items.size());
                            items.clear();
                            break;
                        } else {
                            items.clear();
                            break;
                        }
                    } else {
                        // DLNA batches replace the whole cache; updateListContent below copies it
                        // into the shown list.
                        List<BaseListItem> cacheList = 
                                (List<BaseListItem>) SortTypeCache.sDlnaListItemArray[type];
                        cacheList.clear();
                        cacheList.addAll(items);
                        items.clear();
                    }
                }
                updateListContent();
                break;
            }
            // For source 1 the item is also removed from the local cache, by title, so a later
            // reload does not bring it back.
            case MSG_DELETE_ADAPTER_ITEM: {
                int source = msg.arg2;
                BaseListItem item = (BaseListItem) msg.obj;
                ArrayList<? extends BaseListItem> list = getCurrentItemList();
                if (list != null && item != null) {
                    if (item != null) {
                        if (source == 1) {
                            removeLocalItemByItemName(item.title);
                        }
                        list.remove(item);
                    }
                }
                break;
            }
            // Sizes the list to arg2 with null placeholders before the 1006 batches arrive.
            // Example: 0 items and a count of 120 adds 120 nulls. The new token makes older
            // thumbnail callbacks stale.
            case 1009: {
                int type = msg.arg1;
                int count = msg.arg2;
                int listsize = mListItemsArray[type].size();
                if (count != listsize) {
                    int delta =  count - listsize;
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
                mTimeToken = System.currentTimeMillis();
                ImageDLCallback.setToken(mTimeToken);
                updateListContent();
                break;
            }
                
            // Reports a finished operation with a toast and reloads the current type.
            case 1005: {
                if (mActionBarHandler.isMultiSelect()) {
                    leaveMultiSelect();
                }
                String result = (String) msg.obj;
                Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
                if (mCurrentAdapter == 0) {
                    startDataFetcher();
                } else {
                    refresh(true);
                }
                dismissProgressDialog();
                break;
            }
            // Rereads the cloud PC id from global preferences; reason 1 in a library collection
            // view refreshes, otherwise pull-to-refresh is just ended.
            case 6102: {
                int reason = msg.arg1;
                mActionBarHandler.setLoadingVisible(false);
                mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mActivity, 
                        "cloud_pc_device_id", Long.MAX_VALUE);
                if (reason == 1 && mIsMyLib && 
                        mCurrentAdapter != 0) {
                    refresh(true);
                } else {
                    mActivity.setRullToRefreshComplete();
                }
                break;
            }
            // Same pattern as 1005, but only the playlist view reloads.
            case 1010: {
                String msgInfo = (String) msg.obj;
                leaveMultiSelect();
                Toast.makeText(mActivity, msgInfo, Toast.LENGTH_SHORT).show();
                if (mCurrentAdapter == 0) {
                    startDataFetcher();
                }
                dismissProgressDialog();
                break;
            }
            case 1004:
                if (mCurrentAdapter == 0) {
                    updateListContent();
                }
                break;
            case 1016:
                if (MusicUtils.sHideCloudContent) {
                    refresh(true);
                }
                break;
            case 1020:
                if (mCurrentAdapter == 0) {
                    refresh(true);
                }
                break;
            // A thumbnail arrived for position arg1; only a visible cell is updated. Example:
            // position 25 with first visible 20 updates child 5.
            case 3003: {
                int pos = msg.arg1;
                BaseListItem targetItem = (BaseListItem) msg.obj;
                                
                if (pos >= mGridView.getFirstVisiblePosition()
                        && pos <= mGridView.getLastVisiblePosition()) {
                    if (targetItem.bitmap != null && !targetItem.bitmap.isRecycled()) {
                        View view = mGridView.getChildAt(pos - mGridView.getFirstVisiblePosition());
                        if (view != null) {
                            ImageView image = (ImageView)view.findViewById(R.id.id_AlbumThumb);
                            image.setImageBitmap(targetItem.bitmap);
                        }
                    }
                }
                break;
            }
            // Falls through on purpose: after reconnecting the DLNA service it also searches for
            // devices.
            case 4006:
                setupDlnaService();
            case 4005:
                dlnaSearchDevice();
            break;
            // Reads all stored containers of the browsed type and parses them with the current
            // type as key; ignored in the library or when the browse belongs to another type.
            case 4000:
                if (mIsMyLib || !isBrowseCurrentType()) {
                    break;
                }
                
                {
                    int imageCount = (int)mActivity.getDBManager().getContainerCount(0);
                    DlnaContainer[] dlnaAlbums = 
                            mActivity.getDBManager().getContainerPropByPos("MediaType_Audio",
                            0, imageCount, 0);
                    parseData(dlnaAlbums, 4, imageCount, mCurrentAdapter);
                }
                    
                break;
            // Starts the browse at arg1, only if it still belongs to the current type.
            case 4007:
                if (!mIsMyLib && isBrowseCurrentType()) {
                    mDLNAContainerBrowser.startBrowse(msg.arg1);
                }
                break;
            // Marking the type complete lets multi-select start and makes startDataFetcher reuse
            // the cache.
            case 4011:
                mDlnaBrowseComplete.status[mCurrentAdapter] = true;
                mActionBarHandler.setLoadingVisible(false);
                mProgressCount = 0;
                if (!mHasDlnaData) {
                    if (getCurrentItemList() != null) {
                        checkContentIsEmpty(getCurrentItemList().size());
                    }
                }
                mActivity.setRullToRefreshComplete();
                break;
            // With a positive arg1 and arg2 of 0, the loading state is pinned before browsing
            // continues; a browse for another type stops showing loading instead.
            case 4008:
                if (mIsMyLib) {
                    break;
                }
                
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
                break;
                
            // Browse failure ends loading and resets the count so the empty view can show, then
            // reports the failure.
            case 4009:
                mActionBarHandler.setLoadingVisible(false);
                mProgressCount = 0;
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (getCurrentItemList() != null) {
                    checkContentIsEmpty(getCurrentItemList().size());
                }

                Toast.makeText(mActivity, R.string.fail_browse, Toast.LENGTH_SHORT).show();
                mActivity.setRullToRefreshComplete();
                
                break;
            // A nonzero arg1 updates the thumbnail of the changed container; updateAlbum(true) is
            // called either way.
            case 4010: {
                String containerId = mDLNAContainerBrowser.getUpdatedAlbumId();
                
                if (msg.arg1 != 0) {
                    updateItemThumb(containerId);
                }
                
                mDLNAContainerBrowser.updateAlbum(true);
                break;
            }
            // Turns the preview's database ids into an array and runs the action recorded in
            // mPreviewAction; for action 3 the ids are used later by the playlist dialog.
            case 4012: {
                ArrayList<Long> dbIds = (ArrayList<Long>)msg.obj;
                if (dbIds != null) {
                    int leng = dbIds.size();
                    previewItemIds = new long[leng];
                    int i = 0;
                    for (long id : dbIds) {
                        previewItemIds[i] = id;
                        i++;
                    }
                    
                    if (mPreviewAction == 14) {
                        DetailDialogBuilder.DetailDialogInfo detailInfo = InfoGenerator.getDetailInfo(previewItemIds,
                                mActivity.getDBManager(), mDetailTitle, InfoGenerator.getMappedSortType(mCurrentAdapter),
                                mActivity);
                        if (detailInfo != null) {
                            setDetailDialog(detailInfo);
                        }
                    } else if (mPreviewAction == 18) {
                        boolean result = mDLNAContextMenuAct.startDLNASaveFrom(previewItemIds, 0, mActivity.getDBManager());
                        if (!result) {
                            Toast.makeText(mActivity, R.string.fail_save_from, Toast.LENGTH_SHORT).show();
                        }
                    } else if (mPreviewAction == 13) {
                        MusicPlayerManager mgr = new MusicPlayerManager(mActivity);
                        mgr.playDlnaMusic(mCurrentDmsUuid, 1, 0);
                    } else if (mPreviewAction == 3) {
                        addToPlayList();
                    }
                    
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        // Cancelling is allowed only while a preview runs, so it is switched off
                        // again here.
                        mProgressDialog.setCancelable(false);
                    }
                    if (mActionBarHandler != null && mActionBarHandler.isMultiSelect()) {
                        leaveMultiSelect();
                    }
                }
                break;
            }
            case 5003: {
                String parent = (String) msg.obj;
                mActivity.handleDlnaSaveItemComplete(parent);
                break;
            }
            // Cloud state changed, so every cell is redrawn with the new cloud icon.
            case 6200:
                mIoacState = mActivity.getCloudState();
                mGridView.invalidateViews();
                break;
            // A new cloud PC id invalidates cached cloud data; only the library view reloads,
            // after leaving multi-select.
            case 6300:
            case 6301:
                if (mCloudPCId != (Long)msg.obj) {
                    mCloudPCId = (Long) msg.obj;                   
                    if (mDataManager != null) {
                        mDataManager.resetCloudQueryReady();
                    }
                    SortTypeCache.clearCachedCloudData();
                    if (mIsMyLib) {
                        // This restores the normal grid state. startDataFetcher then reloads the
                        // list.
                        if (mActionBarHandler.isMultiSelect()) {
                            leaveMultiSelect();
                        }
                        startDataFetcher();                       
                    }
                }
                break;
            
            // Actions from outside this fragment: 2 pins, with position -1 meaning the whole
            // current list; 3 deletes; 1 plays; 9 saves from DLNA.
            case 6001: {
                int action = msg.arg1;
                int position = msg.arg2;
                
                if (2 == action) {
                    if (position == -1) {
                        ArrayList<? extends BaseListItem> list = 
                                getCurrentItemList();
                        if (mPinHandler.pinCollections(mCurrentAdapter, list, 
                                true)) {
                            mGridView.invalidateViews();
                        }
                    } else {
                        makeAvailableOffline(true, position);
                    }
                } else if (3 == action) {
                    prepareDelete();
                } else if (1 == action) {
                    openPlayerWithSelected();
                } else if (9 == action) {
                    saveDlnaContents();
                }
                
                break;
            }
            default:
                break;
            }
        }
    }
    
    /**
     * Returns true when PinHandler acted; unpinning while cloud content is hidden removes the item
     * from the grid, any other success redraws it.
     */
    private boolean makeAvailableOffline(boolean pin, int pos) {
        boolean result = false;
        ArrayList<? extends BaseListItem> currentList = getCurrentItemList();
        if (currentList == null) {
            L.w(TAG, "currentList is null!");
        } else {
            BaseListItem item = currentList.get(pos);
            if (mPinHandler.pinCollection(mCurrentAdapter, item, pos, pin)) {
                if (!pin && MusicUtils.sHideCloudContent) {
                    currentList.remove(item);
                    checkContentIsEmpty(getCurrentItemList().size());
                    notifyAdapterChange();
                } else {
                    mGridView.invalidateViews();
                }
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Only list, thumbnail, delete and result messages are removed; DLNA browse messages and 1009
     * are not in the list and stay queued.
     */
    private void removeAllMessage() {
        mHandler.removeMessages(1006);
        mHandler.removeMessages(3003);
        mHandler.removeMessages(MSG_DELETE_PHOTO_COMPLETE);
        mHandler.removeMessages(MSG_DELETE_ADAPTER_ITEM);
        mHandler.removeMessages(1010);
    }

    /**
     * Example: cells 10 to 30 visible and an update of 40 to 50 skips the redraw.
     */
    private void updateGridView(int start, int end) {
        int fv = mGridView.getFirstVisiblePosition();
        int lv = mGridView.getLastVisiblePosition();
        // Off-screen updates do not redraw the grid, so only check whether a
        // deferred multi-select action can continue.
        if ((start < fv && end < fv) || (start > lv && end > lv)) {
            checkIfMultiSelectFunctionContinue();
        } else {
            mGridView.invalidateViews();
            checkIfMultiSelectFunctionContinue();
        }
    }
    
    /**
     * Called from outside with a new cloud state; the grid may not exist yet.
     */
    public void updateGridView(int ioacState) {
        mIoacState = ioacState;
        if (mGridView != null) {
            mGridView.invalidateViews();
            checkIfMultiSelectFunctionContinue();
        }
    }

    private void checkIfMultiSelectFunctionContinue() {
        // Resume a menu action that was deferred while placeholder items were selected.
        if (!mActionBarHandler.hasSelectedNullItem() && mView.getTag() != null) {
            MenuItem item = (MenuItem) mView.getTag();
            // Cleared before the call so the re-run cannot park the same item again.
            mView.setTag(null);
            onOptionsItemSelected(item);
        }
    }

    /**
     * False when there is no browser, so DLNA messages are ignored.
     */
    private boolean isBrowseCurrentType() {
        return mDLNAContainerBrowser == null ? false :
            mDLNAContainerBrowser.isCurrentBrowse(getDlnaRootCtnId());
    }
    
    /**
     * Finds the first cached DLNA item with this container id and no thumbnail URL, rereads that
     * one container from the database, and fills in thumbnail, counts and text; if no item
     * matches, pos stays -1 and nothing is updated.
     */
    private void updateItemThumb(String containerId) {
        if (containerId == null) {
            return;
        }
        
        if (mCurrentAdapter != 1 &&
            mCurrentAdapter != 2 &&
            mCurrentAdapter != 3) {
            return;
        }

        BaseListItem item = null;
        int pos = -1;
        List<? extends BaseListItem> curDlnaCache = 
                SortTypeCache.sDlnaListItemArray[mCurrentAdapter];
        int leng = curDlnaCache.size();
        for (int i = 0; i < leng; i++) {
            item = curDlnaCache.get(i);
            if (item.objectId.equals(containerId) && item.thumbUrl == null) {
                pos = i;
                break;
            }
        }                
        
        if (pos >= 0 && item != null) {
            DlnaContainer[] dlnaAlbums = mActivity.getDBManager().getContainerPropByPos("MediaType_Audio",
                    pos, 1, 0);
            
            if (dlnaAlbums != null) {
                item.thumbUrl = dlnaAlbums[0].getAlbumUrl();
                item.genThumbHash();
                item.songCount = (int)dlnaAlbums[0].getChildCount();
                if (item.songCount > 0) {
                    item.albumCountText = MessageFormat.format(
                            mActivity.getString(R.string.number_of_item), item.songCount);
                    // The count text is also written to artistName, which album cells show in the
                    // artist line.
                    item.artistName = item.albumCountText;
                    if (mGridView != null) {
                        mGridView.invalidateViews();
                    }
                }
            }
            
            if (item.bitmap == null || item.bitmap.isRecycled()) {
                triggerDownload(pos);
            }
        }
    }

    public void setDetailDialog(DetailDialogBuilder.DetailDialogInfo info) {
        DetailDialogBuilder mDetailDialog = new DetailDialogBuilder(mActivity);
        mDetailDialog.setInfo(info);
        mDetailDialog.show();
    }
    
    /**
     * Called from onCreate and again on message 4006 to pick up the activity's current DLNA
     * client.
     */
    protected void setupDlnaService() {
        mDlnaService = mActivity.getDlnaClient();
        mDLNAContainerBrowser.setDlnaService(mDlnaService);
    }

    private void dlnaSearchDevice() {
        mDLNAContainerBrowser.serchDevice(false);
    }
    
    private void registerMyReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galdador.android.clearfi.metachanged");
        mActivity.registerReceiver(mReceiver, intentFilter);
    }
    
    /**
     * Reuses one receiver instance; it is set to show collection views.
     */
    private void registerTransmissionReceiver() {
        if (mTransmissionReceiver == null) {
            mTransmissionReceiver = new ContentTransmissionReceiver(mActivity, mHandler, mDataManager);
            mTransmissionReceiver.setIsCollectionView(true);
        }
        mActivity.registerReceiver(mTransmissionReceiver, mTransmissionReceiver.getIntentFilter());
    }
    
    /**
     * Nulling the field lets the next registration create a fresh receiver.
     */
    private void unregisterTransmissionReceiver() {
        if (mTransmissionReceiver != null) {
            mActivity.unregisterReceiver(mTransmissionReceiver);
            mTransmissionReceiver = null;
        }
    }
    
    /**
     * Returns true only when multi-select was active and has been left.
     */
    public boolean onBackKey() {
        boolean handled = false;
        if (mActionBarHandler != null) {
            if (mActionBarHandler.isMultiSelect()) {
                leaveMultiSelect();
                handled = true;
            }
        }
        
        return handled;
    }
    
    /**
     * key must be an Integer type id; parsing is refused for another type, a null array or a total
     * size of 0. Containers without a thumbnail URL are queued for later updates, and the items
     * are posted as message 1006 with start 0.
     */
    public boolean parseData(DlnaContainer[] container, int src, int totalsize, Object key) {
        boolean parsed = false;
        int adapterId = (Integer) key;
        if (adapterId != mCurrentAdapter) {
            L.e(TAG, "not current sort type");
        } else if (container == null) {
            L.e(TAG, "container is null");
        } else if (totalsize == 0) {
            L.e(TAG, "totalsize is " + totalsize);
        } else {
            List<BaseListItem> items = new ArrayList<BaseListItem>();
            
            for (DlnaContainer ctn : container) {
                BaseListItem item = new BaseListItem();
                item.category = mCurrentAdapter;
                item.objectId = ctn.getContainerId();
                item.title = ctn.getTitle();
                item.thumbUrl = ctn.getAlbumUrl();
                item.genThumbHash();
                // Albums count songs, while artists and genres count albums, which matches what
                // assignCountsInfo shows.
                if (mCurrentAdapter == 1) {
                    item.songCount = (int)ctn.getChildCount();
                } else if (mCurrentAdapter == 2 || 
                        mCurrentAdapter == 3) {
                    item.albumCount = (int)ctn.getChildCount();
                }
                item.source = 4;
                item.updateDisplayName();
                items.add(item);
                if (item.thumbUrl == null 
                        || item.thumbUrl.length() <= 0) {
                    mDLNAContainerBrowser.addToUpdateQueue(item.objectId);
                }
            }
            mHandler.sendMessage(mHandler.obtainMessage(1006, 
                    mCurrentAdapter, 0, items));
            parsed = true;
        }
        return parsed;
    }

    @Override
    public Long attachFragInfo(FragmentActivity activity, Handler handler) {
        return FragAction.attatchFragInfo(activity, handler);
    }

    @Override
    public Long detachFragInfo(FragmentActivity activity, Handler handler) {
        return FragAction.detachFragInfo(activity, handler);
    }

    /**
     * Skips placeholders, positions past the list and items without a thumbnail hash; the callback
     * carries the current token and position so the 3003 message can update the right cell.
     */
    public boolean triggerDownload(int pos) {
        boolean started = false;        
        if (mImageDownloader != null) {
            ArrayList<? extends BaseListItem> currentList = getCurrentItemList();
            if (currentList != null && pos < currentList.size()) {
                BaseListItem item = currentList.get(pos);
                if (item != null 
                        && item.thumbHash != null
                        && !item.thumbHash.equals("")) {
                    int src = MusicUtils.transferSource(item.source);
                    // Items with direction 2 always download as source 3, whatever their own
                    // source maps to.
                    if (item.direction == 2) {
                        src = 3;
                    }
                    ImageDLCallback callback = 
                            new ImageDLCallback(item, pos, mTimeToken, mHandler);
                    mImageDownloader.download(item.thumbUrl, item.thumbHash, 0L, callback, src);
                    started = true;
                }
            }
        }
        return started;
    }

    /**
     * Only logs media eject and scanner-finished events.
     */
    @Override
    public void sdcardStatusChanged(String message) {
        if(message.equals(Intent.ACTION_MEDIA_EJECT)){
            Log.i(TAG, Intent.ACTION_MEDIA_EJECT);
        }else if(message.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)){
            Log.i(TAG, Intent.ACTION_MEDIA_SCANNER_FINISHED);
        }
    }
    
    /**
     * One flag per collection type 0 to 3; reset on entering DLNA, set by message 4011 and cleared
     * by refresh.
     */
    private class DlnaBrowseComplete {
        public boolean[] status = {false, false, false, false};
        
        public DlnaBrowseComplete() {
            resetCompleteStatus();
        }
        
        public void resetCompleteStatus() {
            for (int i = 0; i < status.length; i++) {
                status[i] = false;
            }
        }
    }
    
    /**
     * Needs the attacher, activity and grid together; leaveMultiSelect calls it to undo the
     * removal done on entering multi-select.
     */
    public void addPullToRefreshView() {
        if (mPullToRefreshAttacher != null && mActivity != null && mGridView != null) {
            mPullToRefreshAttacher.addRefreshableView(mGridView,
                    mActivity.mOnPullToRefreshListener);
        }
    }

}
