package com.galdador.c5music.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.contextmenu.QuickContextMenu;
import com.galdador.c5music.contextmenu.SelectPlaylistDialog;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
import com.galdador.c5music.function.component.FragItemObj.DlnaContentItem;
import com.galdador.c5music.function.component.MusicPlayerManager;
import com.galdador.c5music.function.component.PlaylistHandler;
import com.galdador.c5music.function.component.SearchCore;
import com.galdador.c5music.utility.ActionBarHandler;
import com.galdador.c5music.utility.CustomComparator;
import com.galdador.c5music.utility.DLNAContainerBrowser;
import com.galdador.c5music.utility.Def;
import com.galdador.c5music.utility.FragAction;
import com.galdador.c5music.utility.InfoGenerator;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.c5music.utility.TimeFormatter;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.fragment.FragComponent;
import com.galdador.cloudbaselib.component.fragment.FragUtils;
import com.galdador.cloudbaselib.component.imgcache.ImageArrayList;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.ui.QuickActionItem;
import com.galdador.cloudbaselib.ui.QuickActionPopupWindow;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudbaselib.utility.ThreadPool;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.PlayList;
import com.galdador.cloudmediacorelib.service.IDlnaService;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder.DetailDialogInfo;
import com.galdador.cloudmediacorelib.utility.DLNAContextMenuAct;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public class HomeSharedItemFrag extends Fragment implements FragUtils {
    /**
     * Besides tagging log lines, this constant is the monitor for every synchronized(TAG) block,
     * so the handler, triggerDownload, onStop and onDestroy never touch mAdapterList bitmaps or
     * mImageDownloader at the same time.
     */
    private static final String TAG = "HomeMusicItemFrag";

    private ActionBarHandler mActionBarHandler = null;
    private ImageDownloader mImageDownloader = null;
    /**
     * Each fetchData sets this to System.currentTimeMillis() and registers it through
     * ImageDLCallback.setToken; triggerDownload also passes it to every new callback, and onStart
     * registers it again after a restart.
     */
    private long mTimeToken = 0;
    /**
     * Handed to ThreadPool.destroyThread in onPause.
     */
    private final ArrayList<Thread> mThreadPool = new ArrayList<Thread>();
    private IDlnaService mDlnaService = null;
    private QuickActionPopupWindow mQPopupWindow;
    private AlertDialog mDetailDialog = null;

    /**
     * Comes from the fragment arguments and stays -1 when there are none; the value 8 turns off
     * the title row and album art, and 6, 7 and 8 choose which metadata the tablet song rows show.
     */
    private int mSortType = -1;
    /**
     * Each entry is {containerId, albumName} for the level that was left when a folder was opened;
     * onBackKey pops one and fetches that container again, so an empty stack means the top level.
     */
    private Stack<String[]> mPathHoderStack;
    /**
     * False from fetchData until message 4011 arrives; long-press menus and entering multi-select
     * are refused until then, and onResume only reuses cached items when it is true.
     */
    private boolean mBrowseComplete = false;
    // onDestory() has been called
    private boolean mResReleased = false;
    // status
    private ListView mListView;
    private GridView mGridView;
    /**
     * The view that gets listener swaps and invalidateViews calls: the grid or the list on a
     * tablet depending on mIsAllItem, and always the list on a phone.
     */
    private AbsListView mCurrentView;
    /**
     * Null until setupUIComponent first runs, which is why each notifyDataSetChanged call on it is
     * guarded.
     */
    protected BaseAdapter mCurrentAdapter;
    // data
    private ArrayList<DlnaContentItem> mDlnaList;
    /**
     * These three are static, so they outlive a recreated fragment and are shared by every
     * instance; getIntents compares the new container id with mCurContainerId to decide whether
     * the cached mDlnaList is still valid.
     */
    private static String mCurContainerId = "";
    private static String mCurDeviceId;
    private static String mCurAlbumName;

    private static final int MSG_REFRESH_UI = 0;

    /**
     * Sorted copy of mDlnaList that all adapters and click positions index directly; in tablet
     * list mode with sort type other than 8 it also holds a title row (type 1) at index 0.
     */
    private ImageArrayList<DlnaContentItem> mAdapterList;
    /**
     * True while the current container has no sub-containers: fetchData sets it and refreshList
     * clears it as soon as any container comes back; it chooses list versus grid, the title row
     * and the album-art views.
     */
    private boolean mIsAllItem;
    /**
     * Priority of the UI thread captured in onCreate; the scroll listener raises the thread to
     * THREAD_PRIORITY_DISPLAY while scrolling and restores this value when scrolling stops.
     */
    private int mUIThreadPriority;
    private DLNAContainerBrowser mDLNAContainerBrowser;
    private MainActivity mActivity;
    private boolean mIsTablet = false;
    private float mDensity;
    private Menu mMenu = null;
    private GridAdapter mGridItemAdapter;
    private BaseAdapter mListItemAdapter;
    /**
     * Row layout for tablet song rows; it is also stored as each row's view tag, so
     * TabletListAdapter can tell when a recycled row was built from another layout.
     */
    private int mSongListlayoutId;
    private RelativeLayout mSingleArtView;
    private RelativeLayout mSingleArtViewPort;
    private View mArtGroupWrapper;
    private PullToRefreshAttacher mPullToRefreshAttacher = null;
    private SelectPlaylistDialog mSelectPlaylistDialog;
    // context menu
    private QuickContextMenu mContextMenu;
    private Dialog mProgressDialog;
    /**
     * Action code waiting on a preview browse, read by the 4012 case: 14 shows details, 18 saves,
     * 13 plays and 3 adds to a playlist.
     */
    private int mPreviewAction;
    private PlaylistHandler mPlaylistHandler;
    private ArrayList<PlayList> mPlaylists;
    /**
     * Selected song rows (not folders, not the title row) gathered by prepareMenuAction; saveFrom
     * reads it, and copyItemToPreviewTbl copies it to the preview table and clears it.
     */
    private ArrayList<DlnaContentItem> mCheckedItemList;
    /**
     * Built by the 4012 case from the preview browse ids plus the copied songs' ids, then given to
     * the playlist, detail and save paths.
     */
    private long[] previewItemIds;
    private DLNAContextMenuAct mDLNAContextMenuAct = null;
    private View mAlbumInfoWrapper; 
    private ImageView mAlbumInfoThumb;
    private TextView mAlbumInfoTitle;
    private TextView mAlbumInfoArtist;
    private TextView mAlbumInfoSubtitle;
    private String mDetailTitle;
    /**
     * Sentinel position meaning the album-art image rather than a row; triggerDownload maps it to
     * the item at POS_FIRST_VALID_ITEM, and the 3003 case sends it to setAlbumArt.
     */
    private static final int POS_ALBUM_ART = -100;
    private static final int POS_FIRST_VALID_ITEM = 1; // first position is bypass (Title Item or Album info view)

    /**
     * On meta-changed or play-state-changed broadcasts the list rows are redrawn, so each getView
     * checks the now-playing url again and moves the playing indicator.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.i(TAG, "receive action: " + action);

            if (action.equals("com.galdador.android.clearfi.metachanged") || action.equals("com.galdador.android.clearfi.playstatechanged")) {
                mListView.invalidateViews();
            }
        }

    };

    /**
     * Tracks scroll direction and, once the first visible row has moved more than one screen from
     * the last cleanup, frees bitmaps outside the visible window; with 10 visible rows and the
     * last cleanup at 0, reaching row 11 gives |0 - 11| = 11 > 10, so a cleanup runs and
     * mLastCleanPos becomes 11.
     */
    private final OnScrollListener mListOnScrollListener = new OnScrollListener() {
        int mLastCleanPos = 0;
        int mLastVisibleItem = 0;
        int mScrollDirection = View.FOCUS_DOWN;

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mLastVisibleItem != firstVisibleItem) {
                mScrollDirection = (mLastVisibleItem < firstVisibleItem) ? View.FOCUS_DOWN : View.FOCUS_UP;
                if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
                    mLastCleanPos = firstVisibleItem;
                    ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mAdapterList);
                }
            }
            mLastVisibleItem = firstVisibleItem;
        }

        // Raises the UI thread priority while the user scrolls and restores the captured priority
        // when scrolling stops, then queues thumbnails for what is now on screen.
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                ensureDLVisibleItem(view);
                android.os.Process.setThreadPriority(mUIThreadPriority);
            } else {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            }
        }

        // After mImageDownloader.finish(), queues thumbnails for the visible rows plus a
        // look-ahead window in the scroll direction, about 150 rows in all; an empty list or a
        // null downloader does nothing.
        private void ensureDLVisibleItem(AbsListView v) {
            if (null == mAdapterList || mAdapterList.isEmpty()) {
                // empty
            } else if (null == mImageDownloader) {
                // invalid
            } else {
                mImageDownloader.finish();

                int begin = v.getFirstVisiblePosition();
                int end = v.getLastVisiblePosition();
                int max = mAdapterList.size() - 1;
                int maxItems = 150;
                // The window left over after the visible span is split in half; with rows 20 to 29
                // visible, incCnt = (150 - 9) / 2 = 70, so scrolling down requests rows 20 to 99
                // (capped at the last index) and scrolling up requests rows 29 down to 0.
                int incCnt = (maxItems - (end - begin)) / 2;

                if (View.FOCUS_DOWN == mScrollDirection) {
                    // getFirstVisiblePosition returns INVALID_POSITION (-1) when the view has no
                    // children, so begin is clamped before it is used as an index.
                    if (begin < 0) {
                        begin = 0;
                    }
                    end += incCnt;
                    if (end > max) {
                        end = max;
                    }
                    for (int i = begin; i <= end; i++) {
                        triggerDownload(i, false);
                    }
                } else {
                    if (end >= max) {
                        end = max;
                    }
                    begin -= incCnt;
                    if (begin < 0) {
                        begin = 0;
                    }
                    // When scrolling up the loop runs from the bottom row back to the top of the
                    // window, so rows near the visible area are requested before rows further off.
                    for (int i = end; i >= begin; i--) {
                        triggerDownload(i, false);
                    }
                }
            }
        }
    };

    /**
     * Opens a one-item popup on the selection counter that offers deselect-all when everything is
     * selected and select-all otherwise.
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

    private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
        @Override
        public void onClick(View view, int id, int decorPos) {
            mQPopupWindow.dismiss();

            switch (id) {
                // After a bulk selection change the menu is recomputed and the adapter redraws
                // every checkbox.
                case R.string.select_all:
                    mActionBarHandler.selectAll();
                    updateActionFunctions();
                    mCurrentAdapter.notifyDataSetChanged();
                    break;

                case R.string.deselect_all:
                    // When the handler reports isMultiSelectWithItem, clearing every check leaves
                    // multi-select mode entirely instead of staying in it with nothing checked.
                    if (mActionBarHandler.isMultiSelectWithItem()) {
                        leaveMultiSelect();
                    } else {
                        mActionBarHandler.deselectAll();
                        updateActionFunctions();
                        mCurrentAdapter.notifyDataSetChanged();
                    }
                    break;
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
     * A folder tap saves the current level on the path stack and browses into the folder; a
     * title-row tap (type 1) only logs; any other tap plays from that position.
     */
    public AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            DlnaContentItem curItem = mAdapterList.get(pos);
            if (curItem.isContainer) {

                // Saves the container id and title being left, so onBackKey can return to this
                // level.
                String[] backStatus = new String[2];
                backStatus[0] = mCurContainerId;
                backStatus[1] = mCurAlbumName;
                mPathHoderStack.push(backStatus);

                mCurAlbumName = curItem.title;
                fetchData(curItem.url);

            }else {

                if (curItem.type == 1) {

                    L.w(TAG, "title item is selected.");

                } else {
                    openMusicPlayer(pos, false);
                }
            }
        }
    };

    /**
     * Long press opens the context menu only after browsing has finished and not on the title row;
     * it returns true in every case, so no click event follows the long press.
     */
    private final AdapterView.OnItemLongClickListener mListOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
            if (mBrowseComplete == true) {
                DlnaContentItem item = mAdapterList.get(pos);
                if (item == null || item.type != 1) {
                    mContextMenu.show(view, pos, false, mSortType, mAdapterList.get(pos));
                }
            }
            return true;
        }
    };

    /**
     * In multi-select a tap flips the item's checked flag, keeps the action bar's count in step,
     * and swaps only the tapped row's checkbox image instead of redrawing the whole adapter.
     */
    private final AdapterView.OnItemClickListener mGridMultiSelectClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            if (null == mAdapterList) {
                // empty
            } else {
                DlnaContentItem item = mAdapterList.get(pos);
                if (item == null || item.type == 1) {

                } else {
                    item.checked = !item.checked;
                    if (item.checked) {
                        mActionBarHandler.incSelectedCount();
                    } else {
                        mActionBarHandler.decSelectedCount();
                    }

                    ImageView imgCheckBox = ((ImageView) view.findViewById(R.id.image_item_check_box));

                    // The list-style checkbox is used whenever rows come from a list (tablet list
                    // mode or any phone), and the grid-style one for tablet grid cells.
                    if (mIsAllItem || !mIsTablet) {
                        FragItemObj.changeListCheckBoxRes(imgCheckBox, item.checked);
                    } else {
                        FragItemObj.changeCheckBoxRes(imgCheckBox, item.checked);
                    }
                    updateActionFunctions();
                }
            }
        }
    };

    /**
     * When a playlist is chosen or named, the checked songs and previewItemIds are handed to
     * PlaylistHandler with mHandler, so its result comes back as a message; the progress dialog
     * stays up until then.
     */
    private final SelectPlaylistDialog.OnDialogResultListener mDialogResultListener = new SelectPlaylistDialog.OnDialogResultListener() {
        @Override
        public void onResult(int dlgType, String text) {
            mProgressDialog.show();

            mPlaylistHandler.startAddToPlaylist(
                    mHandler,
                    dlgType,
                    text,
                    mCheckedItemList,
                    mSortType,
                    previewItemIds,
                    mActivity.getDBManager(),
                    mCurDeviceId
            );

        }
    };

    /**
     * Receives every browse, thumbnail and action result on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!mResReleased) {
                switch (msg.what) {

                    // Rebuilds the display list from mDlnaList, picks the views for the new
                    // content, and then redraws.
                    case MSG_REFRESH_UI:

                        loadDataToAdapter(mDlnaList);
                        setupUIComponent();

                        if (null != mCurrentAdapter) {
                            mCurrentAdapter.notifyDataSetChanged();
                        }
                        break;

                    // A finished thumbnail: msg.obj is the item and arg1 its position. Positions
                    // are checked against the visible range, because the ImageView stored on the
                    // item may have been recycled to another row in the meantime.
                    case 3003:
                        if (mIsTablet) {
                            synchronized (TAG) {
                                DlnaContentItem item = (DlnaContentItem) msg.obj;
                                int dispPos = msg.arg1;

                                if (POS_ALBUM_ART == dispPos) {
                                    setAlbumArt();
                                    // This break leaves the switch and releases the lock; album
                                    // art needs no position check.
                                    break;
                                }

                                if ((null != mAdapterList) && (null != item)) {
                                    Bitmap bmp = item.bitmap;
                                    if ((null != bmp) && !bmp.isRecycled()) {
                                        if (!mIsAllItem) {
                                            // Only the tablet grid shows row thumbnails; the
                                            // visible range is clamped to the list size before
                                            // dispPos is tested against it.
                                            int beginPos = mGridView.getFirstVisiblePosition();
                                            if (beginPos < 0) {
                                                beginPos = 0;
                                            }
                                            int endPos = mGridView.getLastVisiblePosition();
                                            if (endPos >= mAdapterList.size()) {
                                                endPos = mAdapterList.size() - 1;
                                            }

                                            if ((dispPos >= beginPos) && (dispPos <= endPos) && (dispPos < mAdapterList.size())) {
                                                if ((null != item.imageThumbnail)) {

                                                    // For position 0 the ImageView is fetched again from
                                                    // the grid child at offset 0 - first visible, and
                                                    // stored back on the item before the bitmap is set.
                                                    if (dispPos != 0) {
                                                        item.imageThumbnail.setImageBitmap(bmp);
                                                    } else {
                                                        View child = mGridView.getChildAt(dispPos - mGridView.getFirstVisiblePosition());
                                                        if (child != null) {
                                                            item.imageThumbnail = (ImageView) child.findViewById(R.id.id_AlbumThumb);
                                                            item.imageThumbnail.setImageBitmap(bmp);
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // In tablet list mode a row bitmap that arrives is
                                            // recycled instead of being shown.
                                            bmp.recycle();
                                        }
                                    }
                                }
                            }
                        } else {
                            // On a phone in album mode with sort type other than 8, rows show no
                            // thumbnail, so any finished image refreshes the header art from the
                            // first item.
                            if (mIsAllItem && (mSortType != 8)) {
                                setAlbumArt();
                                break;
                            }
                            if (null == msg.obj || null == mListView || null == mAdapterList) {
                                break;
                            }
                            DlnaContentItem item = (DlnaContentItem)msg.obj;
                            synchronized (TAG) {
                                Bitmap bmp = item.bitmap;
                                if ((null != bmp) && !bmp.isRecycled()) {

                                    int beginPos = mListView.getFirstVisiblePosition();
                                    if (beginPos < 0) {
                                        beginPos = 0;
                                    }
                                    int endPos = mListView.getLastVisiblePosition();
                                    if (endPos >= mAdapterList.size()) {
                                        endPos = mAdapterList.size() - 1;
                                    }
                                    int dispPos = msg.arg1;
                                    if ((dispPos >= beginPos) && (dispPos <= endPos) && (dispPos < mAdapterList.size())) {
                                        if ((null != item.imageThumbnail)) {
                                            if (dispPos != 0) {
                                                item.imageThumbnail.setImageBitmap(bmp);
                                            } else {
                                                View child = mListView.getChildAt(dispPos - mListView.getFirstVisiblePosition());
                                                if (child != null) {
                                                    item.imageThumbnail = (ImageView) child.findViewById(R.id.id_AlbumThumb);
                                                    item.imageThumbnail.setImageBitmap(bmp);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        break;

                    // Redraws the current grid or list without rebuilding the data.
                    case 3002:
                        Log.i(TAG, "Config.MSG_IDR_VIEW_INVALIDATE");
                        mCurrentView.invalidateViews();
                        break;

                    // Browse data is in the database; refreshList reads it and queues
                    // MSG_REFRESH_UI.
                    case 4000:
                        refreshList();
                        break;

                    // Binds the browser to the activity's current DLNA client and puts the 4005
                    // device search at the front of the queue, ahead of anything already waiting.
                    case 4006:
                        mDlnaService = mActivity.getDlnaClient();
                        mDLNAContainerBrowser.setDlnaService(mDlnaService);
                        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(4005)); 
                        break;

                    case 4005:
                        mDLNAContainerBrowser.serchDevice(false);

                        break;

                    case 4007:
                        // Browse steps run on the UI thread with arguments chosen by the browser;
                        // 4008 is guarded because onDestroy sets mDLNAContainerBrowser to null.
                        mDLNAContainerBrowser.startBrowse(msg.arg1);
                        break;

                    case 4008:

                        if (null != mDLNAContainerBrowser) {
                            mDLNAContainerBrowser.continueBrowse(msg.arg1, msg.arg2);
                        }
                        break;

                    case 4009:

                        // Browse failure: hides the spinner and any progress dialog, shows a toast
                        // and ends the pull-to-refresh gesture.
                        mActionBarHandler.setLoadingVisible(false);
                        if ((mProgressDialog != null)
                                && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        Toast.makeText(mActivity,
                                R.string.fail_browse, Toast.LENGTH_LONG)
                                .show();
                        mActivity.setRullToRefreshComplete();
                        break;

                    case 4010:

                        // A container's album details were updated; when arg1 is non-zero its
                        // row's thumbnail is refreshed, and in every case the browser is told to
                        // continue with updateAlbum(true).
                        String updateContainerId = mDLNAContainerBrowser.getUpdatedAlbumId();

                        if (msg.arg1 != 0) {
                            updateItemThumb(updateContainerId);
                        }
                        mDLNAContainerBrowser.updateAlbum(true);
                        break;

                    case 4011:
                        // Browsing finished: long-press and multi-select become available and the
                        // pull-to-refresh indicator stops.
                        mActionBarHandler.setLoadingVisible(false);
                        mBrowseComplete = true;
                        mActivity.setRullToRefreshComplete();
                        break;

                    case 4012:

                        // msg.obj holds database ids of the preview copies made for the selected
                        // folders; if any single songs were selected too, their copies are
                        // appended to the same list first, so ids [5, 6] plus two songs copied as
                        // 9 and 10 become previewItemIds {5, 6, 9, 10}.
                        ArrayList<Long> ids = (ArrayList<Long>)msg.obj;

                        if (null != ids) {
                            // add checked item to preview table
                            if (mCheckedItemList != null && (mCheckedItemList.size() > 0)) {
                                copyItemToPreviewTbl(ids);
                            }

                            int len = ids.size();
                            previewItemIds = new long[len];
                            int x = 0;
                            for (Long value : ids) {
                                previewItemIds[x++] = value;
                            }

                            if (mPreviewAction == 14) {

                                // Details for a folder are built from every preview id, under
                                // mDetailTitle, with the list sort type mapped to the browse sort
                                // type.
                                int browseSortType = MusicUtils.getDlnaSortTypeMapping(mSortType);
                                DetailDialogInfo info = InfoGenerator.getDetailInfo(previewItemIds, mActivity.getDBManager(),
                                        mDetailTitle, browseSortType, mActivity);
                                if (null != info) {
                                    setDetailDialog(info);
                                }
                            } else if (mPreviewAction == 18) {

                                boolean result =
                                        mDLNAContextMenuAct.startDLNASaveFrom(previewItemIds, 0, mActivity.getDBManager());
                                if (!result) {
                                    Toast.makeText(mActivity, R.string.fail_save_from,
                                            Toast.LENGTH_SHORT).show();
                                }

                            } else if (mPreviewAction == 13) {// play

                                // Plays from the start of the preview table (mode 1 in
                                // openMusicPlayer).
                                openMusicPlayer(0, true);

                            } else if (mPreviewAction == 3) {

                                addToPlayList();

                            }

                            // Once the action is started, the progress dialog is closed and
                            // multi-select is left, so checks from this action do not carry over.
                            if (mProgressDialog != null
                                    && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            if (null != mActionBarHandler && mActionBarHandler.isMultiSelect()) {
                                // cancel multiselect
                                leaveMultiSelect();
                            }
                        }

                        break;

                    case 5003: {
                        // Passes the string in msg.obj to the activity's save-complete handler.
                        mActivity.handleDlnaSaveItemComplete((String) msg.obj);
                        break;
                    }

                    case 1010: {

                        // Shows the text from msg.obj, then leaves multi-select and closes the
                        // progress dialog.
                        String message = (String) msg.obj;
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

                        leaveMultiSelect();
                        mProgressDialog.dismiss();
                        break;
                    }

                    case 6001: {

                        // Only request code 9 is acted on, by starting a save of the current
                        // selection.
                        int requestCmd = msg.arg1;

                        if (9 == requestCmd) {
                            saveDlnaContents();
                        }
                        break;
                    }
                    case 3001: {
                        // Redraws the grid only; the tablet grid adapter is null on phones.
                        if (null != mGridItemAdapter) {
                            mGridItemAdapter.notifyDataSetChanged();
                        }
                        break;
                    }

                    default:
                        break;
                }
            }

        }
    };

    /**
     * Context-menu actions read the action bar's selection, so the long-pressed item is marked
     * checked and counted before the chosen action runs; the menu is then dismissed.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mContextMenuClickListener = new QuickActionPopupWindow.OnQuickItemClickListener() {
        @Override
        public void onClick(View view, int id, int decorPos) {

            mActionBarHandler.setItemList(mAdapterList);
            ((ImageDLItem)mAdapterList.get(decorPos)).checked = true;
            mActionBarHandler.incSelectedCount();

            switch (id) {
                case R.string.quick_item_play:
                    prepareMenuAction(13);
                    break;

                case R.string.menu_add_to_playlist:
                    prepareMenuAction(3);
                    break;

                case R.string.menu_view_details:
                    openDetail();
                    break;

                case R.string.menu_save:
                    saveDlnaContents();
                    break;
            }

            mContextMenu.dismiss();
        }
    };

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Takes density, tablet flag, action bar handler and pull-to-refresh attacher from the host;
     * mMenu is still null here, and onCreateOptionsMenu initializes the handler again with the
     * real menu.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if ((activity instanceof MainActivity)) {
            mActivity = ((MainActivity) activity);
        } else {
            mActivity = null;
        }
        mDensity = Graphic.getDensity(mActivity);

        mIsTablet = Sys.isTablet(mActivity);

        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);
        mPullToRefreshAttacher = mActivity.getPullToRefreshAttacher();

    }

    /**
     * Relies on mIsTablet from onAttach to pick the adapters; the browser and the context-menu
     * helper are given mHandler, so their results arrive as handler messages.
     */
    public void onCreate(Bundle savedInstanceState) {
        L.i(TAG);
        super.onCreate(savedInstanceState);

        mResReleased = false;
        mDlnaList = new ArrayList<DlnaContentItem>();
        mAdapterList = new ImageArrayList<DlnaContentItem>();
        mCheckedItemList = new ArrayList<DlnaContentItem>();

        if (mIsTablet) {
            mGridItemAdapter = new GridAdapter();
            mListItemAdapter = new TabletListAdapter();
        } else {
            mListItemAdapter = new PhoneListAdapter();
        }

        mPathHoderStack = new Stack<String[]>();
        mDLNAContainerBrowser =
                new DLNAContainerBrowser(mHandler, mActivity.getDBManager());

        mDLNAContextMenuAct = new DLNAContextMenuAct(mActivity);
        mDLNAContextMenuAct.setHandler(mHandler);

        mPlaylistHandler = new PlaylistHandler(
                mActivity,
                null, mActivity.getDBManager());

        mContextMenu = new QuickContextMenu(mActivity, mContextMenuClickListener);
        // Records the UI thread's priority so the scroll listener can restore it.
        mUIThreadPriority = android.os.Process
        		.getThreadPriority(android.os.Process.myTid());

        setHasOptionsMenu(true);
        // Runs after mDlnaList exists, because a changed container id clears that list.
        getIntents();

    }

    /**
     * Inflates the tablet or phone layout and wires the listeners; only the tablet grid gets the
     * scroll listener that prefetches and frees thumbnails, while the list is given none.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG);
        super.onCreateView(inflater, container, savedInstanceState);

        View view = null;
        if (mIsTablet) {
            view = inflater.inflate(R.layout.home_share_frag, container, false);
        } else {
            view = inflater.inflate(R.layout.main_home_shared, container, false);
        }

        mProgressDialog = Sys.showProgressDialog(mActivity, R.string.app_name, R.string.progress_msg, true);
        // Cancelling the progress dialog stops a running preview browse and cancels the
        // context-menu action, so a pending 4012 or save does not continue.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
                if (mDLNAContainerBrowser != null) {
                    mDLNAContainerBrowser.stopPreview();
                    mDLNAContainerBrowser.onPreviewFinish();
                }

                if (mDLNAContextMenuAct != null) {
                    mDLNAContextMenuAct.cancle();
                }
			}
        });

        mSelectPlaylistDialog = new SelectPlaylistDialog(mActivity);
        mSelectPlaylistDialog.setOnDialogResultListener(mDialogResultListener);

        if (mIsTablet) {
            mGridView = (GridView)view.findViewById(R.id.album_grid_view);
            mGridView.setOnItemClickListener(mListOnItemClickListener);
            mGridView.setOnScrollListener(mListOnScrollListener);
            mGridView.setOnItemLongClickListener(mListOnItemLongClickListener);
            mGridView.setAdapter(mGridItemAdapter);

            mListView = (ListView)view.findViewById(R.id.song_list_view);
            // The grid is current until setupUIComponent sees that the container holds only songs.
            mCurrentView = mGridView;
            mArtGroupWrapper = view.findViewById(R.id.album_art_view_wrapper);
            mSingleArtView = (RelativeLayout)view.findViewById(R.id.album_single_art_view);
            mSingleArtViewPort = (RelativeLayout)view.findViewById(R.id.album_single_art_view_port);
        } else {
            mListView = (ListView)view.findViewById(R.id.id_artistAlbumBrowserListView);
            mCurrentView = mListView;
            mAlbumInfoWrapper = view.findViewById(R.id.music_album_info);
            mAlbumInfoThumb = (ImageView)view.findViewById(R.id.album_info_thumbnail);
            mAlbumInfoTitle = (TextView)view.findViewById(R.id.album_info_albumName);
            mAlbumInfoArtist = (TextView)view.findViewById(R.id.album_info_artistName);
            mAlbumInfoSubtitle = (TextView)view.findViewById(R.id.album_info_subtitle);
        }
        mListView.setOnItemClickListener(mListOnItemClickListener);
        mListView.setOnScrollListener(null);
        mListView.setOnItemLongClickListener(mListOnItemLongClickListener);
        mListView.setAdapter(mListItemAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        L.i(TAG);

        if (mActionBarHandler != null) {
           if (mCurAlbumName != null) {
               mActionBarHandler.setTitle(mCurAlbumName);
           }
        }
        addPullToRefreshView();
    }

    @Override
    public void onStart() {
        L.i(TAG);
        super.onStart();

        mResReleased = false;
        // image
        mImageDownloader = new ImageDownloader(mActivity, true, 0);
        mImageDownloader.setThumbResolutionSize((int)(168 * mDensity), (int)(168 * mDensity));
        mImageDownloader.setThumbCropType(2);

        // Registers the current token again, so callbacks created before the stop keep the token
        // the downloader was restarted with.
        ImageDLCallback.setToken(mTimeToken);
        setActionBar();
        
        attachFragInfo(mActivity, mHandler);
        mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
        mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
    }

    @Override
    public void onPause() {
        L.i(TAG);
        super.onPause();
        if (null != mAdapterList) {
            mAdapterList.clear();
        }
        if (null != mCurrentAdapter) {
            mCurrentAdapter.notifyDataSetChanged();
        }
        unregisterMyReceiver();
        ThreadPool.destroyThread(mThreadPool);
    }

    @Override
    public void onResume() {
        L.i(TAG);
        super.onResume();
        mDlnaService = mActivity.getDlnaClient();
        mDLNAContainerBrowser.setDlnaService(mDlnaService);
        FragComponent.setTopFragment(this);

        mImageDownloader.finish();
        registerMyReceiver();

        if (!mDlnaList.isEmpty() && mBrowseComplete) {
            mHandler.sendEmptyMessage(MSG_REFRESH_UI);
        } else {
            fetchData(mCurContainerId);
        }

    }

    @Override
    public void onStop() {
        L.i(TAG);
        super.onStop();
        detachFragInfo(mActivity, mHandler);

        synchronized (TAG) {
            if (mImageDownloader != null) {
                mImageDownloader.finalize();
                mImageDownloader = null;
            }
            removeHandlerMsg();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        mMenu = menu;
        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);
        if (null != mActivity) {
            if (mIsTablet) {
                // MENU_ITEM_PLAY_TO is hidden on tablets and handed to setPlayToMenuItem on phones.
                menu.findItem(Def.MENU_ITEM_PLAY_TO).setVisible(false);
            } else {
                mActivity.setPlayToMenuItem(menu.findItem(Def.MENU_ITEM_PLAY_TO));
            }
        }
        updateActionFunctions();
        new PinManager(mActivity).getQueueSize();
        new UploadManager(mActivity).getQueueSize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        mMenu.close();
        switch (item.getItemId()) {

            case Def.MENU_ITEM_SLIDESHOW:
                prepareMenuAction(13);
                break;

            case Def.MENU_ITEM_ADD_TO_PLAYLIST:
                prepareMenuAction(3);
                break;

            case Def.MENU_ITEM_SELECT_ITEM:
                enterMultiSelectMode();
                break;

            case Def.MENU_ITEM_SAVE_FROM:
                saveDlnaContents();
                break;

            case Def.MENU_ITEM_REFRESH:
                fetchData(mCurContainerId);
                break;

            case Def.MENU_ITEM_SEARCH:
                SearchCore.sClearCache = true;
                mActivity.enterSearch(false);
                break;

            case Def.MENU_ITEM_SHOW_CLOUD:
                MusicUtils.sHideCloudContent = false;
                break;

            case Def.MENU_ITEM_HIDE_CLOUD:
                MusicUtils.sHideCloudContent = true;
                break;

            case Def.MENU_ITEM_SETTINGS:
                MusicUtils.startSettingsActivity(mActivity);
                break;

            case Def.MENU_ITEM_ADD_FILE:
                mActivity.launchAddFileFrag();
                break;

            case Def.MENU_ITEM_DOWNLOAD_QUEUE:
            // Both queue items share one branch; the transmission type follows the item id.
            case Def.MENU_ITEM_UPLOAD_QUEUE: {
                // MENU_ITEM_DOWNLOAD_QUEUE maps to transmission type 1, and MENU_ITEM_UPLOAD_QUEUE to type 2.
                int type = (item.getItemId() == Def.MENU_ITEM_DOWNLOAD_QUEUE) ? 1 : 2;
                mActivity.enterTransmissionActivity(type);
                break;
            }
            case android.R.id.home:
                mActivity.onBackPressed();
                break;
            case Def.MENU_ITEM_DETAILS:
                // Details use the first selected item, so multi-select is left only after
                // openDetail has read it.
                openDetail();
                leaveMultiSelect();
                break;
        }
        mActivity.refreshMenu(this, mMenu);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ignored until browsing finishes; clicks switch to checkbox toggling, long-press is turned
     * off and pull-to-refresh is removed until leaveMultiSelect puts them back.
     */
    private void enterMultiSelectMode() {
        if (mBrowseComplete) {
            mActionBarHandler.setItemList(mAdapterList);
            mActionBarHandler.enterMultiSelect();
            mActionBarHandler.computeSelectedCount();
            updateActionFunctions();

            mCurrentView.setOnItemClickListener(mGridMultiSelectClickListener);
            mCurrentView.setOnItemLongClickListener(null);
            mCurrentView.invalidateViews();

            if (mPullToRefreshAttacher != null) {
                mPullToRefreshAttacher.clearRefreshableViews();
            }
        }
    }

    /**
     * For a folder the details need its songs, so a preview browse is started with action 14 and
     * the title is kept for the 4012 reply; a single song's details are read straight from the
     * database by its id.
     */
    private void openDetail() {
        DlnaContentItem checkedItem =
                (DlnaContentItem) mActionBarHandler.getFirstSelectedItem();
        if (null != checkedItem && null != checkedItem.url) {
            if (checkedItem.isContainer) {

                startPreview(14, checkedItem.url);
                mDetailTitle = checkedItem.title;

            }  else {
                DetailDialogInfo info =
                        InfoGenerator.getDetailInfo(checkedItem.id, mActivity.getDBManager(),
                                mActivity);
                if (null != info) {
                    setDetailDialog(info);
                }
            }
        }
    }

    /**
     * Starts a save with action 18 only when MusicUtils.checkCanSaveFrom allows it.
     */
    private void saveDlnaContents() {
        if (MusicUtils.checkCanSaveFrom(mActivity)) {
            prepareMenuAction(18);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupUIComponent();
        mListView.invalidateViews();
    }

    /**
     * Splits the selection into songs and folders, skipping the title row. Songs only: action 3
     * opens the playlist picker, 18 saves them directly and 13 copies them to a cleared preview
     * table and plays. Any folder: a preview browse is started, and the 4012 reply finishes the
     * action together with the songs already collected.
     */
    private void prepareMenuAction(int action) {
        if ((mProgressDialog != null)
                && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        mPreviewAction = action;
        // Nothing selected leaves multi-select without running the action.
        if (mActionBarHandler.getSelectedCount() <= 0) {
            leaveMultiSelect();
        } else {
            mProgressDialog.show();

            ArrayList<BaseListItem> list = mActionBarHandler.getSelectedItems();

            if (list.size() <= 0) {
                Log.w(TAG, "selecting items are not available.");
                leaveMultiSelect();
                mProgressDialog.dismiss();
            } else {
                ArrayList<String> checkCntIdList = new ArrayList<String>();
                mCheckedItemList.clear();
                // Unlike the field of the same name, this local only records whether the selection
                // holds no folder.
                boolean isAllItem = true;

                for (BaseListItem baseItem : list) {

                    DlnaContentItem item = (DlnaContentItem) baseItem;

                    if (item.type != 1) {
                        if (item.isContainer) {
                            checkCntIdList.add(item.url);
                            isAllItem = false;
                        } else {

                            mCheckedItemList.add(item);
                        }
                    }
                }

                if (isAllItem) {
                    if (action == 3) {

                        mProgressDialog.dismiss();
                        addToPlayList();

                    } else if (action == 18) {

                        saveFrom();
                        if (null != mProgressDialog) {
                            mProgressDialog.dismiss();
                        }
                    } else if (action == 13) {
                        leaveMultiSelect();
                        mProgressDialog.dismiss();
                        // Play needs the preview table to hold exactly the selection, so it is
                        // cleared before the songs are copied; the new ids are not needed here,
                        // hence the null.
                        mActivity.getDBManager().clearContentTable(1);
                        copyItemToPreviewTbl(null);
                        openMusicPlayer(0, true);
                    }
                } else {
                    final int cntSize = checkCntIdList.size();
                    if (cntSize > 0) {
                        mDLNAContainerBrowser.preparePreviewBrowse(
                                mCurDeviceId, checkCntIdList.toArray(new String[cntSize]), "MediaType_Audio");
                    }
                    // Multi-select is left before the browse replies; the selected songs wait in
                    // mCheckedItemList for the 4012 case.
                    leaveMultiSelect();
                }
            }
        }

    }

    /**
     * Builds parallel url, name and format arrays and the total byte count for the save; two songs
     * of 3,000,000 and 4,500,000 bytes give totalSize 7,500,000. An empty list only leaves
     * multi-select.
     */
    private void saveFrom() {
        leaveMultiSelect();
        int leng = mCheckedItemList.size();
        if (leng > 0) {
            String[] urls = new String[leng];
            String[] names = new String[leng];
            String[] formats = new String[leng];
            long totalSize = 0;
            for (int x = 0; x < leng; x++) {
                DlnaContentItem item = mCheckedItemList.get(x);
                urls[x] = item.url;
                names[x] = item.title;
                formats[x] = item.format;
                totalSize += item.size;
            }

            mDLNAContextMenuAct.startDLNASaveFrom(urls, names, formats, totalSize, 0);
        }
    }

    /**
     * Offers every playlist name in the picker; its result goes to mDialogResultListener. When the
     * handler returns null, multi-select is left without a dialog.
     */
    private void addToPlayList() {
        mPlaylists = mPlaylistHandler.getPlaylists();

        if (null == mPlaylists) {
            leaveMultiSelect();
        } else {

            ArrayList<String> playlistName = new ArrayList<String>();

            for (PlayList item : mPlaylists) {
                playlistName.add(item.Name);
            }
            mSelectPlaylistDialog.setDialogType(0);
            mSelectPlaylistDialog.setPlaylist(playlistName);
            mSelectPlaylistDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        L.i(TAG);
        mResReleased = true;
        synchronized (TAG) {
            mHandler = null;
            if (mAdapterList != null) {
                mAdapterList.clear();
                if (mCurrentAdapter != null) {
                    mCurrentAdapter.notifyDataSetChanged();
                }
                mAdapterList = null;
            }
            if (mDlnaList != null) {
                mDlnaList.clear();
                mDlnaList = null;
            }
            if (mDLNAContainerBrowser != null) {
                mDLNAContainerBrowser.finalize();
                mDLNAContainerBrowser = null;
            }
            if (null != mPathHoderStack) {
                mPathHoderStack.clear();
                mPathHoderStack = null;
            }
            if (null != mCheckedItemList) {
                mCheckedItemList.clear();
                mCheckedItemList = null;
            }

            if (null != mDLNAContextMenuAct) {
                mDLNAContextMenuAct.finalize();
                mDLNAContextMenuAct = null;
            }

            if (null != mDetailDialog) {
                mDetailDialog = null;
            }

        }
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        L.i(TAG);
        super.onDestroyView();
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (!mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.prepareOptionMenu();
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the container, device, album name and sort type from the arguments; mDlnaList is
     * cleared only when the container differs from the static mCurContainerId, so returning to the
     * same container keeps the cached items.
     */
    private void getIntents() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String containerId = bundle.getString("intent_sel_container_id");
            mCurDeviceId = bundle.getString("com.galdador.android.clearfi.extra.DeviceID");
            mCurAlbumName = bundle.getString("intent_album_name");
            mSortType = bundle.getInt("intent_music_dlna_sort_type");
            if (mCurContainerId == null || !mCurContainerId.equals(containerId)) {
                mCurContainerId = containerId;
                mDlnaList.clear();
            }
        }
    }

    /**
     * Outside multi-select it restores the normal menu; inside it the selection-dependent options
     * are shown. With isMultiSelectWithItem and nothing checked it leaves multi-select and
     * returns, because leaveMultiSelect calls back here to refresh the menu.
     */
    private void updateActionFunctions() {

        if (!mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.resetFlag();
            mActionBarHandler.showSearch();
            mActionBarHandler.updateMenu();
        }else {
            if (mActionBarHandler.isMultiSelectWithItem()
                    && mActionBarHandler.getSelectedCount() == 0) {
                leaveMultiSelect();
                return;
            }
            MusicUtils.showMultiSelectOptions(mActionBarHandler, mAdapterList,
                    mSortType, false, Sys.isSignedInAcerCloud(mActivity));
        }
        mActivity.refreshMenu(this, mMenu);
    }

    /**
     * Does nothing outside multi-select; otherwise it puts back the normal click and long-press
     * listeners, redraws the rows without checkboxes and makes the views refreshable again.
     */
    public void leaveMultiSelect() {
        if (mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.leaveMultiSelect(true);
            mActionBarHandler.setBackKeyVisibility(true);
            mActionBarHandler.setSpinnerEnable(false);

            updateActionFunctions();

            mCurrentView.setOnItemClickListener(mListOnItemClickListener);
            mCurrentView.setOnItemLongClickListener(mListOnItemLongClickListener);
            mCurrentView.invalidateViews();

            addPullToRefreshView();
        }
    }

    /**
     * Puts the title, back key and disabled spinner back on the action bar, but leaves an active
     * multi-select bar unchanged.
     */
    private void setActionBar() {
        if (!mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.leaveMultiSelect(true);
            if (mCurAlbumName != null) {
                mActionBarHandler.setTitle(mCurAlbumName);
            }
            mActionBarHandler.setBackKeyVisibility(true);
            mActionBarHandler.setSpinnerEnable(false);
            mActivity.refreshMenu(this, mMenu);
        }
    }

    /**
     * Lets callers redraw the list rows.
     */
    public void invalideListView() {
        if (null != mListView) {
            mListView.invalidateViews();
        }
    }

    /**
     * The receiver is registered in onResume and unregistered in onPause, so it only runs while
     * the fragment is resumed.
     */
    private void registerMyReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.galdador.android.clearfi.metachanged");
        iFilter.addAction("com.galdador.android.clearfi.playstatechanged");
        iFilter.addAction("com.galdador.c5music.updateaudioinfo");
        mActivity.registerReceiver(mReceiver, iFilter);
    }

    private void unregisterMyReceiver() {
        mActivity.unregisterReceiver(mReceiver);
    }

    /**
     * The indicator is hidden unless this row's url is the one now playing; then it animates while
     * playback runs and shows without animating while paused. The animation is started in a post
     * so it begins once the view is laid out.
     */
    private void showPlayingEffect(View convertView, String url) {

        final ImageView pausePlaying = (ImageView) convertView.findViewById(R.id.now_playing_effect);
        pausePlaying.setVisibility(View.INVISIBLE);
        String nowPlayingUrl = MainActivity.getCurrentPlayingUrl();
        if (MainActivity.isPlaying()) {
            if (nowPlayingUrl != null && nowPlayingUrl.equals(url)) {
                pausePlaying.setVisibility(View.VISIBLE);
                final AnimationDrawable animation = (AnimationDrawable) pausePlaying.getBackground();
                animation.setCallback(pausePlaying);
                animation.setVisible(true, true);
                pausePlaying.post(new Runnable() {
                    @Override
                    public void run() {
                        animation.start();
                    }
                });
            }
        } else {
            if (nowPlayingUrl != null && nowPlayingUrl.equals(url)) {
                pausePlaying.setVisibility(View.VISIBLE);
                AnimationDrawable animation = (AnimationDrawable) pausePlaying.getBackground();
                animation.setVisible(false, false);
            }
        }
    }

    /**
     * Returns true when the position was accepted, even if its bitmap was already valid and no
     * download was queued. In title-row mode (album mode, sort type other than 8) the list must
     * hold more than the title row; a list holding only the title gives queueSize 1 <= minItem 1
     * and nothing happens.
     */
    public boolean triggerDownload(int position, boolean isUrgent) {
        boolean executed = false;
        synchronized (TAG) {
            if (null == mAdapterList) {
                // non-initialized, do nothing
            } else {
                int queueSize = mAdapterList.size();
                int minItem = (mIsAllItem && (mSortType != 8) ? POS_FIRST_VALID_ITEM : 0);
                if ( (null == mImageDownloader) || (position >= queueSize) || (queueSize <= minItem)) {
                    // non-initialized, do nothing
                } else {
                    DlnaContentItem item = null;
                    // POS_ALBUM_ART is negative, so it passes the bounds check above and is turned
                    // into the first song after the title row.
                    if (position != POS_ALBUM_ART) {
                        item = mAdapterList.get(position);
                    } else {
                        item = mAdapterList.get(POS_FIRST_VALID_ITEM); //give first valid item
                    }

                    if ((null == item.bitmap) || item.bitmap.isRecycled()) {
                        if (position < queueSize) {
                            // Tying the callback to the item, its position, the current token and
                            // mHandler lets the 3003 case place the bitmap later.
                            ImageDLCallback callback =
                                    new ImageDLCallback(item, position, mTimeToken, mHandler);
                            mImageDownloader.download(item.thumbUrl,
                                    null, 0, callback, 1);
                        }
                    }
                    executed = true;
                }
            }
        }
        return executed;
    }

    /**
     * Does nothing but update the action bar when the container id, browser, device id or
     * downloader is missing, for example before onStart has built the downloader.
     */
    private void fetchData(String containerId) {

        setActionBar();

        if (null == containerId || null == mDLNAContainerBrowser
                || null ==  mCurDeviceId || null == mImageDownloader) {

            //empty

        } else {
            // A new token under the downloader's monitor, plus finish(), separates this browse's
            // thumbnail requests from the previous one's.
            synchronized (mImageDownloader) {
                mTimeToken = System.currentTimeMillis();
                ImageDLCallback.setToken(mTimeToken);
                mImageDownloader.finish();
            }
            if (null != mDlnaList) {
                mDlnaList.clear();
            }
            if (null != mAdapterList) {
                mAdapterList.clear();
            }
            // Browsing is marked unfinished and the view is hidden until MSG_REFRESH_UI; album
            // mode is assumed until refreshList finds a sub-container.
            mBrowseComplete = false;
            mActionBarHandler.setLoadingVisible(true);
            mCurrentView.setVisibility(View.INVISIBLE);
            mIsAllItem = true;
            mCurContainerId = containerId;
            // The previous browse is finished before the new one is prepared; its results arrive
            // later as handler messages.
            mDLNAContainerBrowser.finish();
            mDLNAContainerBrowser.prepareBrowse(mCurDeviceId, containerId);
            if (!mIsTablet) {
                mAlbumInfoWrapper.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads every audio row and every container of the current browse from the database into
     * mDlnaList, audio first; any container switches to folder mode, and a refresh is then queued.
     */
    private boolean refreshList() {

        int itemCount = (int) mActivity.getDBManager().getAudioCount(0);

        int containerCount = (int) mActivity.getDBManager().getContainerCount(0);

        if (itemCount > 0) {
            DlnaAudio[] dlnaAudios = mActivity.getDBManager().getAudioByPos(
                    0, itemCount, 0);
            parseItem(dlnaAudios, mDlnaList);
        }

        if (containerCount > 0) {
            mIsAllItem = false;
            DlnaContainer[] dlnaContainers =
                    mActivity.getDBManager().getContainers(1L, containerCount, 0);
            parseContainer(dlnaContainers, mDlnaList);
        }
        sendRefreshAlbumListMsg();
        return true;
    }

    /**
     * Nothing is added while the fragment is not visible. Containers already present by database
     * id are skipped, and a container with no album url is queued for a later details update,
     * which arrives as message 4010.
     */
    private void parseContainer(final DlnaContainer[] containers, ArrayList<DlnaContentItem> list) {

        if (null == containers || null == list || !isVisible()) {
            Log.e(TAG, "parseData() error");
        } else {
            for (DlnaContainer dlnaContainer : containers) {

                long id = dlnaContainer.getDbId();
                boolean duplicate = false;

                // Duplicates are found by a linear scan, so each call costs containers times
                // current list size comparisons.
                for (DlnaContentItem item : list) {

                    if (item.id == id) {
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate) {

                    DlnaContentItem item = new DlnaContentItem();
                    item.thumbUrl = dlnaContainer.getAlbumUrl();
                    item.title = dlnaContainer.getTitle();

                    item.isContainer = true;
                    item.url = dlnaContainer.getContainerId(); // container ID
                    item.songCount = (int) dlnaContainer.getChildCount();
                    item.deviceId = mCurDeviceId;
                    item.id = id;
                    item.albumName = item.title;
                    list.add(item);

                    if (item.thumbUrl == null || item.thumbUrl.length() <= 0) {
                        mDLNAContainerBrowser.addToUpdateQueue(item.url);
                    }
                }
            }
        }
    }

    /**
     * Converts audio rows to list items as type 0 rows, skipping ids already present and skipping
     * all of them while the fragment is not visible.
     */
    private void parseItem(final DlnaAudio[] musics, ArrayList<DlnaContentItem> list) {

        if (null == musics || null == list || !isVisible()) {
            Log.e(TAG, "parseData() error");
        } else {

            for (DlnaAudio dlnaMusic : musics) {

                long id = dlnaMusic.getDbId();
                boolean duplicate = false;

                for (DlnaContentItem item : list) {

                    if (item.id == id) {
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate) {

                    DlnaContentItem item = new DlnaContentItem();
                    item.id = id;
                    item.thumbUrl = dlnaMusic.getAlbumUrl();
                    item.title = dlnaMusic.getTitle();
                    item.isContainer = false;
                    item.url = dlnaMusic.getUrl();
                    item.format = dlnaMusic.getFormat();
                    long duration = dlnaMusic.getDuration();
                    // values below one second are taken as seconds
                    if (duration < 1000) {
                        // For example, a stored 245 becomes 245000 ms.
                        duration = duration * 1000;
                    }
                    item.duration = duration;
                    item.albumName = dlnaMusic.getAlbum();
                    item.artistName = dlnaMusic.getArtist();
                    item.genreName = dlnaMusic.getGenre();
                    // A track number that cannot be parsed becomes 0.
                    item.trackNumber = Sys.strToIntDef(dlnaMusic.getTrackNo(), 0);
                    item.deviceId = mCurDeviceId;
                    item.source = 4;

                    item.size = dlnaMusic.getFileSize();

                    item.type = 0;
                    list.add(item);
                }
            }
        }
    }

    /**
     * Refreshes the first container row whose id matches and that still has no thumbnail URL. The
     * offset into the container query is the row's place among the containers of mDlnaList, which
     * holds them in the order that query gave them; only the first returned container is read.
     */
    private void updateItemThumb(String containerId) {

        // When no row matches, item still points at the last row examined, so position -1 is what
        // prevents an update.
        int position = -1;

        DlnaContentItem item = null;
        if (null != containerId) {

            int leng = mAdapterList.size();
            for (int x = 0; x < leng; x++) {

                item = mAdapterList.get(x);

                if (item.isContainer) {
                    if (item.url.equals(containerId)
                            && item.thumbUrl == null) {

                        position = x;
                        break;
                    }
                }

            }
        }

        if (position >= 0 && item != null) {

            // Counts only containers before the match; with mDlnaList = [song, song, c1, c2, c3]
            // and the match c3, containerPos is 2.
            int containerPos = 0;
            for (DlnaContentItem listed : mDlnaList) {
                if (listed == item) {
                    break;
                }
                if (listed.isContainer) {
                    containerPos++;
                }
            }
            DlnaContainer[] containers =
                    mActivity.getDBManager().getContainerPropByPos(
                            "MediaType_Audio",
                            containerPos, 1, 0);

            // A missing bitmap starts a download; otherwise the known bitmap is put back into the
            // row's ImageView; in both cases the grid is redrawn for the new song count.
            if (containers != null && containers[0] != null) {
                item.thumbUrl = containers[0].getAlbumUrl();
                item.songCount = (int)containers[0].getChildCount();
                if (null == item.bitmap || item.bitmap.isRecycled()) {

                    triggerDownload(position, false);
                } else if (null != item.imageThumbnail) {
                    item.imageThumbnail.setImageBitmap(item.bitmap);
                }
                if (null != mGridView) {
                    mGridView.invalidateViews();
                }
            }
        }
    }

    /**
     * The same DlnaContentItem objects are added back, so their bitmaps are kept rather than
     * cleaned; any title row is lost here and setupUIComponent inserts it again.
     */
    private void loadDataToAdapter(ArrayList<DlnaContentItem> sortedItems) {
        mAdapterList.clearWithoutCleanBitmap();
        mAdapterList.addAll(sortedItems);
        Collections.sort(mAdapterList, new CustomComparator.ContentListComparator());
        checkContentIsEmpty(mAdapterList.size());
    }

    /**
     * Lets the activity show or hide its empty-content view.
     */
    private void checkContentIsEmpty(int adapterCount) {
        if (adapterCount == 0) {

            mActivity.setupNoContent(true, false);

        } else {

            mActivity.setupNoContent(false, false);
        }
    }

    /**
     * The string resource id doubles as the item id that mQuickItemClickListener switches on.
     */
    private QuickActionItem createActionItem(int titleId) {
        QuickActionItem quickItem = new QuickActionItem();
        CharSequence title = mActivity.getText(titleId);
        quickItem.setTitle(title.toString());
        quickItem.setId(titleId);

        quickItem.setOnClickListener(mQuickItemClickListener);

        return quickItem;
    }

    /**
     * Stores the action for the 4012 reply and starts a preview browse of one container limited to
     * audio.
     */
    private void startPreview(int funcType, String containerId) {
        if ((mProgressDialog != null)
                && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }

        mPreviewAction = funcType;
        mDLNAContainerBrowser.preparePreviewBrowse(
                mCurDeviceId, containerId, "MediaType_Audio");
    }

    /**
     * A tap position is shifted past the title row, so the player gets an index among songs only;
     * with the title at 0, tapping row 3 plays index 2. Preview mode always starts at 0 of the
     * preview table.
     */
    private void openMusicPlayer(int position, boolean isPreview) {

        if (!isPreview) {

            DlnaContentItem curItem = mAdapterList
                    .get(position);
            if (curItem == null) {
                return;
            }

            if (mAdapterList.get(0).type == 1) {

                position--;
            }
        }

        MusicPlayerManager mgr = new MusicPlayerManager(mActivity);

        mgr.playDlnaMusic(mCurDeviceId, isPreview ? 1 : 0, position);
    }

    /**
     * Drops queued browse, image and refresh messages; 4011, 5003, 1010 and 6001 are not removed.
     */
    private void removeHandlerMsg() {
        if (null != mHandler) {
            mHandler.removeMessages(MSG_REFRESH_UI);
            mHandler.removeMessages(3001);
            mHandler.removeMessages(3002);
            mHandler.removeMessages(3003);
            mHandler.removeMessages(4006);
            mHandler.removeMessages(4004);
            mHandler.removeMessages(4005);
            mHandler.removeMessages(4007);
            mHandler.removeMessages(4009);
            mHandler.removeMessages(4008);
            mHandler.removeMessages(4000);
            mHandler.removeMessages(4010);
            mHandler.removeMessages(4012);
        }
    }

    /**
     * Removing pending messages first means a refresh also discards queued browse and thumbnail
     * messages from that list.
     */
    private void sendRefreshAlbumListMsg() {
        if (null != mHandler) {
            removeHandlerMsg();

            Message msg = mHandler.obtainMessage(MSG_REFRESH_UI);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Copies each selected song to the preview table one at a time and, when a list is given,
     * appends the new ids to it; mCheckedItemList is emptied either way.
     */
    private void copyItemToPreviewTbl(ArrayList<Long> lids) {

        for (DlnaContentItem item : mCheckedItemList) {

            ArrayList<Long> list = new ArrayList<Long>();
            list.add(item.id);
            ArrayList<Long> ids =
                    mActivity.getDBManager().copyAudioToPreview(list);
            if (null != ids && null != lids) {
                lids.addAll(ids);
            }
        }
        mCheckedItemList.clear();
    }

    /**
     * Tablet: album mode uses the list with title row and album art (unless sort type 8), drawn to
     * the side in landscape and on top in portrait, with a narrower row layout on 7-inch tablets
     * in portrait; folder mode uses the grid with 126 dp thumbnails. Phone: the list always, with
     * an album header in album mode.
     */
    private void setupUIComponent() {
        if (mIsTablet) {
            mArtGroupWrapper.setVisibility(View.GONE);
            mSingleArtView.setVisibility(View.GONE);
            mSingleArtViewPort.setVisibility(View.GONE);
            int orientation = getResources().getConfiguration().orientation;

            if (mIsAllItem) {

                mListView.setVisibility(View.VISIBLE);
                mGridView.setVisibility(View.GONE);
                mCurrentView = mListView;
                mCurrentAdapter = mListItemAdapter;
                mSongListlayoutId = R.layout.song_list_item;
                if (mSortType != 8) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mArtGroupWrapper.setVisibility(View.VISIBLE);
                        mSingleArtView.setVisibility(View.VISIBLE);
                    } else {
                        mSingleArtViewPort.setVisibility(View.VISIBLE);
                    }
                    insertTitleItem();
                    setAlbumArt();
                }
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (mActivity.is7InchTablet) {
                        mSongListlayoutId = R.layout.song_list_item_port;
                    }
                }
            } else {
                // Grid cells use smaller thumbnails than the 168 dp set in onStart; setAlbumArt
                // sets 168 dp again before requesting album art.
                mImageDownloader.setThumbResolutionSize((int)(126 * mDensity), (int)(126 * mDensity));
                mGridView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                mCurrentView = mGridView;
                mCurrentAdapter = mGridItemAdapter;
            }
        } else { // handset layout setup

            if (mIsAllItem && mSortType != 8) {
                mAlbumInfoWrapper.setVisibility(View.VISIBLE);
                mAlbumInfoTitle.setText(mCurAlbumName);
                if (null != mAdapterList && !mAdapterList.isEmpty()) {
                    String artistName = null;
                    long duration = 0;
                    // The header artist is the first non-null artist in the list, and the duration
                    // is the sum over every row.
                    for (DlnaContentItem item : mAdapterList) {
                        if (null == artistName) {
                            artistName = item.artistName;
                        }
                        duration += item.duration;
                    }
                    if (null != artistName) {
                        mAlbumInfoArtist.setText(artistName);
                    } else {
                        mAlbumInfoArtist.setText("");
                    }
                    String nos = mActivity.getResources().getString(R.string.number_of_song);
                    StringBuilder sb = new StringBuilder();
                    // For example, 12 songs give the formatted song-count text, then " , " and the
                    // short time string of the summed duration.
                    sb.append(MessageFormat.format(nos, mAdapterList.size()));
                    if (sb.length() > 0) {
                        sb.append(" , ");
                    }
                    sb.append(TimeFormatter.makeShortTimeString(duration));
                    mAlbumInfoSubtitle.setText(sb.toString());
                    setAlbumArt();
                } else {
                    mAlbumInfoArtist.setText("");
                    mAlbumInfoSubtitle.setText("");
                }
            } else {
                mAlbumInfoWrapper.setVisibility(View.GONE);
            }
            mListView.setVisibility(View.VISIBLE);
            mCurrentAdapter = mListItemAdapter;
        }
    }

    /**
     * Needs more than one row in both layouts, so a list holding one song leaves the art
     * unchanged. Tablets read the first song after the title row; when its bitmap is missing, a
     * 168 dp download is requested through POS_ALBUM_ART and the 3003 case calls back here.
     */
    private void setAlbumArt() {
        if (mAdapterList == null || mAdapterList.size() <= POS_FIRST_VALID_ITEM) {
            return;
        }
        if (mIsTablet) {
            DlnaContentItem item = mAdapterList.get(POS_FIRST_VALID_ITEM); //give first valid Item
            Bitmap bm = item.bitmap;
            if (bm != null && !bm.isRecycled()) {
                if (mSortType != 8) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        ImageView thumbView = (ImageView) mSingleArtView.findViewById(R.id.album_view_art);
                        thumbView.setImageBitmap(bm);
                    } else { //Potrait mode
                        ImageView thumbView = (ImageView) mSingleArtViewPort.findViewById(R.id.album_view_art_port);
                        thumbView.setImageBitmap(bm);
                    }
                }
            } else {
                mImageDownloader.setThumbResolutionSize((int)(168 * mDensity), (int)(168 * mDensity));
                triggerDownload(POS_ALBUM_ART, false);
            }
            
        } else { //Phone
            // When no header thumbnail view was found, one is taken from a freshly inflated copy
            // of the phone layout.
            if (mAlbumInfoThumb == null) {
                LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.main_home_shared, null, false);
                mAlbumInfoThumb = (ImageView)v.findViewById(R.id.album_info_thumbnail);
            }
            
            // Phones have no title row, so the art comes from row 0; when it is missing a default
            // image is shown and row 0 is downloaded.
            Bitmap bm = mAdapterList.get(0).bitmap;
            if (bm != null && !bm.isRecycled()) {
                mAlbumInfoThumb.setImageBitmap(bm);
            } else {
                mAlbumInfoThumb.setImageResource(R.drawable.ic_music_default);
                triggerDownload(0, false);
            }
        }
    }

    /**
     * Inserts the title row once, with text like "Album , N songs , total time" built from every
     * current row, and tells the action bar handler there is one fake item.
     */
    private void insertTitleItem() {
        
        if (mAdapterList.isEmpty() || mAdapterList.get(0).type != 1) {

            int count = mAdapterList.size();
            String nos = mActivity.getResources().getString(R.string.number_of_song);
            nos = MessageFormat.format(nos, count);

            long duration = 0;
            for (int i = 0; i < count; i++) {
                DlnaContentItem item = mAdapterList.get(i);
                if (null != item) {
                    duration += item.duration;
                }
            }

            DlnaContentItem titleItem = new DlnaContentItem();
            titleItem.type = 1;
            titleItem.title = mCurAlbumName + " , " + nos + " , "
                    + TimeFormatter.makeShortTimeString(duration);

            mAdapterList.add(0, titleItem);

            mActionBarHandler.setFakeItemCount(1);
        }

    }

    /**
     * Returns true when back was used here, either to leave multi-select or to go up one folder;
     * false at the top level lets the host handle it.
     */
    public boolean onBackKey() {

        boolean result = true;
        if (mActionBarHandler.isMultiSelect()) {
            leaveMultiSelect();
        }else if (mPathHoderStack != null && !mPathHoderStack.isEmpty()) {
            // The tablet album-art views are hidden before going up, because the parent level may
            // be in folder mode.
            if (mIsTablet) {
                if (mArtGroupWrapper != null) {
                    mArtGroupWrapper.setVisibility(View.GONE);
                }
                if (mSingleArtView != null) {
                    mSingleArtView.setVisibility(View.GONE);
                }
                if (null != mSingleArtViewPort) {
                    mSingleArtViewPort.setVisibility(View.GONE);
                }
            }
            String[] backStatus = mPathHoderStack.pop();
            mCurAlbumName = backStatus[1];
            fetchData(backStatus[0]);
        }else {
            result = false;
        }
        return result;
    }

    @Override
    public Long attachFragInfo(FragmentActivity activity, Handler handler) {
        // Registration with the host goes through FragAction; onStart attaches and onStop
        // detaches.
        return FragAction.attatchFragInfo(activity, handler);

    }

    @Override
    public Long detachFragInfo(FragmentActivity activity, Handler handler) {
        return FragAction.detachFragInfo(activity, handler);
    }

    /**
     * Builds and shows a new detail dialog on every call.
     */
    public void setDetailDialog(DetailDialogInfo info) {
        DetailDialogBuilder mDetailDialog = new DetailDialogBuilder(mActivity);
        mDetailDialog.setInfo(info);
        mDetailDialog.show();
    }

    @Override
    public void sdcardStatusChanged(String path) {
        // do nothing;
    }

    /**
     * The list is made refreshable on both layouts and the grid on tablets only; leaveMultiSelect
     * calls this again after enterMultiSelectMode cleared them.
     */
    public void addPullToRefreshView() {
        if (mPullToRefreshAttacher != null && mActivity != null) {
            if (null != mListView) {
                mPullToRefreshAttacher.addRefreshableView(mListView, mActivity.mOnPullToRefreshListener);
            }
            if (mIsTablet && null != mGridView) {
                mPullToRefreshAttacher.addRefreshableView(mGridView, mActivity.mOnPullToRefreshListener);
            }
        }
    }

    /**
     * Tablet grid cell for each folder, showing title, item count and thumbnail; getItem and
     * getItemId are stubs because clicks index mAdapterList directly.
     */
    public class GridAdapter extends BaseAdapter {

        private final LayoutInflater mInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        private Drawable mDefaultAlbum =
                mActivity.getResources().getDrawable(R.drawable.ic_music_albumview_default);

        /**
         * Caches a cell's views in its tag so a recycled cell skips findViewById.
         */
        private class ItemHolder {
            TextView albumName;
            TextView musicCounts;
            ImageView imgCheckBox;
            ImageView imageThumbnail;
        }

        public View getView(int position, View view, ViewGroup parent) {

            // Positions outside the list get an empty cell instead of an exception.
            if ((null == mAdapterList) || (position >= mAdapterList.size())) {
                view = mInflater.inflate(R.layout.grid_item_album, null);
                return view;
            }

            DlnaContentItem item = mAdapterList.get(position);

            if (null == item) {

                view = mInflater.inflate(R.layout.grid_item_album, null);

            } else {
                ItemHolder holder = null;
                if (view == null) {
                    view = mInflater.inflate(R.layout.grid_item_album, null);

                } else {
                    holder = (ItemHolder) view.getTag();

                }
                if (null == holder) {
                    holder = new ItemHolder();
                    holder.albumName = (TextView) view
                            .findViewById(R.id.id_AlbumName);
                    holder.musicCounts = (TextView) view
                            .findViewById(R.id.id_ArtistName);
                    holder.imgCheckBox = (ImageView) view
                            .findViewById(R.id.image_item_check_box);
                    holder.imageThumbnail = (ImageView) view
                            .findViewById(R.id.id_AlbumThumb);
                    view.setTag(holder);
                }

                // The cell's ImageView is stored on the item so the 3003 case can set the bitmap
                // once the download finishes.
                item.imageThumbnail = holder.imageThumbnail;

                if (mActionBarHandler.isMultiSelect()) {
                    holder.imgCheckBox.setVisibility(View.VISIBLE);
                    FragItemObj.changeCheckBoxRes(holder.imgCheckBox,
                            item.checked);
                } else {
                    holder.imgCheckBox.setVisibility(View.GONE);
                }
                if (null != holder.albumName) {
                    holder.albumName.setText(item.title);
                }

                if (null != holder.musicCounts) {
                    // A zero or unknown child count shows an empty label instead of zero items.
                    if (item.songCount > 0) {
                        String str =
                            mActivity.getResources().getString(R.string.number_of_item);
                            str = MessageFormat.format(str,item.songCount);
                        holder.musicCounts.setText(str);
                    } else {
                        holder.musicCounts.setText("");
                    }
                }
                Bitmap bitmap = item.bitmap;
                boolean invalidBitmap = (null == bitmap) || bitmap.isRecycled();
                // Until the bitmap exists the default album image is shown and a download
                // requested; the 3003 case fills it in later.
                if (invalidBitmap) {
                    holder.imageThumbnail.setImageDrawable(mDefaultAlbum);
                    triggerDownload(position, false);
                } else {
                    holder.imageThumbnail.setImageBitmap(bitmap);
                }

            }

            return view;
        }

        public int getCount() {
            return mAdapterList.size();
        }

        public Object getItem(int position) {

            return null;
        }

        public long getItemId(int position) {

            return 0;
        }

    }

    /**
     * Phone row for songs and folders; it keeps no view holder and finds each child view on every
     * call.
     */
    public class PhoneListAdapter extends BaseAdapter {
        private LayoutInflater mInflater =
                (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public int getCount() {
            return mAdapterList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if ((null == mAdapterList) || (position >= mAdapterList.size())) {
                convertView = mInflater.inflate(R.layout.list_item, null);
                return convertView;
            }

            DlnaContentItem item = mAdapterList.get(position);

            if (null == item) {

                convertView = mInflater.inflate(R.layout.list_item, null);

            } else {
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.list_item, null);
                }

                TextView titleStr = (TextView)convertView.findViewById(R.id.title);
                titleStr.setText(item.title);

                TextView timeViewCounts = (TextView)convertView.findViewById(R.id.subtitle);
                // Folders show their item count and songs their duration.
                if (item.isContainer) {
                    int count = item.songCount;
                    if (count > 0) {
                        String songQuantityString =
                                mActivity.getResources().getString(R.string.number_of_item);
                        timeViewCounts.setText(
                                MessageFormat.format(songQuantityString, count));
                    } else {
                        timeViewCounts.setText("");
                    }
                } else {
                    timeViewCounts.setText(TimeFormatter.makeShortTimeString(item.duration));
                }

                // In album mode the header carries the art, so the row's art frame is collapsed
                // and replaced by a margin; in folder mode each row shows and downloads its own
                // thumbnail.
                if (mIsAllItem) {
                    convertView.findViewById(R.id.album_art_frame).setVisibility(View.GONE);
                    convertView.findViewById(R.id.transparent_margin).setVisibility(View.VISIBLE);

                } else {
                    convertView.findViewById(R.id.album_art_frame).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.transparent_margin).setVisibility(View.GONE);
                    item.imageThumbnail = (ImageView) convertView.findViewById(R.id.id_AlbumThumb);

                    if (null == item.bitmap || item.bitmap.isRecycled()) {
                        item.imageThumbnail.setImageResource(R.drawable.ic_music_default);
                        triggerDownload(position, false);
                    } else {
                        item.imageThumbnail.setImageBitmap(item.bitmap);
                    }
                }

                // setup the playing icon
                ImageView flagIcon = (ImageView) convertView.findViewById(R.id.now_playing_effect);
                String url;
                if (flagIcon != null) {
                    // The indicator is reset for every row, then shown only on the row whose url
                    // matches the playing track while playback runs.
                    Sys.showProgressbar(flagIcon, false);
                    if (true == MainActivity.isPlaying()) {

                        url = MainActivity.getCurrentPlayingUrl();
                        if (url != null && url != null && url.equals(item.url)) {
                            Sys.showProgressbar(flagIcon, true);
                        }
                    }

                }

                // update checkbox
                ImageView imgCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);
                // Checkboxes are only visible in multi-select, drawn from each item's checked
                // flag.
                if (null == mActionBarHandler) {
                    // empty
                } else {
                    if (mActionBarHandler.isMultiSelect()) {
                        imgCheckBox.setVisibility(View.VISIBLE);
                        FragItemObj.changeListCheckBoxRes(imgCheckBox, item.checked);
                    } else {
                        imgCheckBox.setVisibility(View.GONE);
                    }
                }

            }

            return convertView;
        }
    }

    /**
     * Tablet song list that draws the title row from its own layout and song rows from
     * mSongListlayoutId.
     */
    public class TabletListAdapter extends BaseAdapter {
        private final LayoutInflater  mInflater =
                (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public int getCount() {
            return mAdapterList.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if ((null == mAdapterList) || (position >= mAdapterList.size())) {
                convertView = mInflater.inflate(mSongListlayoutId, null);
                return convertView;
            }

            DlnaContentItem item = mAdapterList.get(position);

            if (null == item) {

                convertView = mInflater.inflate(mSongListlayoutId, null);

            } else if (item.type == 1){

                // The title row is inflated fresh every time, tagged with its layout id and
                // disabled so it looks inert.
                convertView = mInflater.inflate(R.layout.song_list_album_title, null);
                convertView.setTag(R.layout.song_list_album_title);
                TextView viewTitle = (TextView) convertView.findViewById(R.id.album_title);
                if (null != viewTitle) {
                    viewTitle.setText(item.title);
                }
                convertView.setEnabled(false);

            }else {
               // A recycled row is reused only when its tag equals the current song layout, so a
               // title row or a row built before rotation is inflated again; a title row's tag
               // differs from mSongListlayoutId and always fails this test.
               if ((null == convertView)
                       || ((Integer) convertView.getTag()) != mSongListlayoutId) {
                   convertView = mInflater.inflate(mSongListlayoutId, null);
                   convertView.setTag(mSongListlayoutId);
                   convertView.setEnabled(true);
               }

               TextView titleStr = (TextView) convertView.findViewById(R.id.list_song_title);
               TextView timeViewCounts = (TextView) convertView.findViewById(R.id.list_duration_info);

               TextView data1 = (TextView) convertView.findViewById(R.id.list_data1);
               TextView data2 = (TextView) convertView.findViewById(R.id.list_data2);

               ImageView imgCheckBox = (ImageView) convertView.findViewById(R.id.image_item_check_box);

               // In multi-select the cloud and progress icons give way to the checkbox; otherwise
               // PCloudMusicFrag.updateListItemView sets up the row's status.
               if (mActionBarHandler.isMultiSelect()) {

                   ImageView imgCloud = (ImageView) convertView.findViewById(R.id.id_album_list_cloud);
                   View imageDownloading = convertView.findViewById(R.id.image_item_progressing);
                   imgCloud.setVisibility(View.GONE);
                   imageDownloading.setVisibility(View.GONE);
                   imgCheckBox.setVisibility(View.VISIBLE);
                   FragItemObj.changeListCheckBoxRes(imgCheckBox, item.checked);

               } else {
                   imgCheckBox.setVisibility(View.GONE);
                   PCloudMusicFrag.updateListItemView(convertView, item, -1000, 2);
               }
               if (titleStr != null) {
                   titleStr.setText(item.title);
               }
               if (timeViewCounts != null) {
                   timeViewCounts.setText(TimeFormatter.makeShortTimeString(item.duration));
               }

               // Sort types 6 and 8 show two metadata columns, and only artist in the narrow
               // portrait layout; type 7 shows genre and blanks the second column.
               if (mSortType == 6) {

                   if (mSongListlayoutId == R.layout.song_list_item_port) {

                       if (data1 != null) {
                           data1.setText(item.artistName);
                       }

                   } else {

                       if (data1 != null) {
                           data1.setText(item.artistName);
                       }
                       if (data2 != null) {
                           data2.setText(item.genreName);
                       }

                   }
               } else if (mSortType == 7) {

                   if (data1 != null) {
                       data1.setText(item.genreName);
                   }
                   if (data2 != null) {
                       data2.setText(null);
                   }

               } else if (mSortType == 8) {
                   if (mSongListlayoutId == R.layout.song_list_item_port) {

                       if (data1 != null) {
                           data1.setText(item.artistName);
                       }

                   } else {
                       if (data1 != null) {
                           data1.setText(item.albumName);
                       }
                       if (data2 != null) {
                           data2.setText(item.artistName);
                       }
                   }
               }

               // Updates the now-playing animation for this row's url.
               showPlayingEffect(convertView, item.url);
           }

           return convertView;
        }
    }
}
