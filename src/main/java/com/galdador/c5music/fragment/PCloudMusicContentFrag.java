/*
 * Shows one list of songs, either a playlist or a group chosen by an argument mode
 * (mCurrentAdapter), and drives loading, thumbnails, selection, reordering, pinning and deletion
 * for it. Lifecycle order matters: onAttach takes the activity and its services, onCreate reads
 * the arguments before building DataManager, onCreateView shows the progress dialog,
 * onActivityCreated builds the list view and adapter, onStart creates the image downloader, and
 * onResume starts the fetch. DataManager and the playlist parser report back through AppHandler
 * messages. Those messages pad the list with null placeholders to the total count, then replace
 * pages of rows in place. The mode, the current row list and mView's tag, which holds a deferred
 * menu action, are shared by nearly every method.
 */
package com.galdador.c5music.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.adapter.ContentAdapter;
import com.galdador.c5music.adapter.PlaylistContentAdapter;
import com.galdador.c5music.contextmenu.DetailDialog;
import com.galdador.c5music.contextmenu.SelectPlaylistDialog;
import com.galdador.c5music.contextmenu.SelectPlaylistDialog.OnDialogResultListener;
import com.galdador.c5music.function.component.DataManager;
import com.galdador.c5music.function.component.DeleteHandler;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.function.component.MusicPlayerManager;
import com.galdador.c5music.function.component.PinHandler;
import com.galdador.c5music.function.component.PlayListContentParser;
import com.galdador.c5music.function.component.PlayListContentParser.ParseResultHolder;
import com.galdador.c5music.function.component.PlaylistHandler;
import com.galdador.c5music.function.component.SearchCore;
import com.galdador.c5music.receiver.ContentTransmissionReceiver;
import com.galdador.c5music.utility.ActionBarHandler;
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
import com.galdador.cloudmediacorelib.cache.data.PlayList;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

/**
 * Also acts as the FragUtils callback target, so the activity can attach it to cloud events and
 * report SD card changes. Most behaviour branches on mCurrentAdapter, which getIntent sets once in
 * onCreate from the argument bundle.
 */
public class PCloudMusicContentFrag extends Fragment implements FragUtils {
    // Debugging
    private static final String TAG = "CloudMusicContentFrag";

    /**
     * Set in onAttach by casting the host activity, so this fragment can only be hosted by
     * MainActivity.
     */
    private MainActivity mActivity = null;
    private CcdiClient mCcdiClient = null;

    // PIN Manager
    private PinManager mPinManager = null;

    // Playlist for mPlaylist mode
    private PlayList mPlaylist = null;

    private ImageDownloader mImageDownloader = null;

    /**
     * Priority of the UI thread when it is created. The scroll listener raises the priority while
     * a fling runs and restores this value when scrolling goes idle.
     */
    private int mUIThreadPriority;

    /**
     * Receives every asynchronous result: page data, total counts, thumbnails, cloud state and
     * menu actions. Several helpers take it, and all its work runs on the thread that created it
     * in onCreate.
     */
    private AppHandler mHandler;

    // Receive playback meta changed broadcast event
    private ContentRefreshReceiver mContentRefreshReceiver = null;

    // Intent Extra info from parent
    private int mInputedMediaSource = 0;
    /**
     * Last long-pressed row. The details menu action falls back to this index when it finds no
     * checked row.
     */
    private int mPos = -1;
    /**
     * Long.MAX_VALUE is the id used when no account is signed in. onResume and the handler compare
     * new ids against this value to decide whether the activity must restart.
     */
    private long mCloudPCId = Long.MAX_VALUE;
    /**
     * Taken from the clock on each onStart and handed both to ImageDLCallback.setToken and to
     * every callback made by triggerDownload.
     */
    private long mTimeToken = -1;
    private boolean mHasAccount = false;
    private String mInputedAlbumID = null;
    private String mInputedAlbumName = null;
    private String mInputedArtistName = null;
    private String mInputedGenreName = null;
    private String mInputedGenreId = null;
    private String mInputedPlaylistName = null;
    /**
     * Mode 5 only. getIntent loads mPlaylist from the database just for positive ids. The page
     * handler and the content receiver compare it against two sentinels just above Long.MIN_VALUE.
     */
    private long mInputedPlaylistId = -1L;

    // Main view
    private View mView = null;

    // Items View
    private ListView mListView = null;

    /**
     * Created in onCreateView. Mode 5 and multi-select waits reuse it, and its dismiss listener
     * drops any menu action deferred in mView's tag.
     */
    private Dialog mProgressDialog = null;

    private ContentAdapter mContentAdapter = null;
    private PlaylistContentAdapter mPlaylistContentAdapter = null;

    // For mPlaylist mode
    private ImageArrayList<PlayerAudioInfo> mPlaylistAdapterItems = null;

    private ArrayList<PlayerAudioInfo> mContentList = null;
    private ImageArrayList<PlayerAudioInfo> mAdapterList = null;

    // For pin items
    private PinHandler mPinHandler = null;

    /**
     * -1000 matches none of the modes, so until getIntent reads the argument every mode switch
     * falls to its default.
     */
    private int mCurrentAdapter = -1000;

    /**
     * Set first thing in onDestroy. AppHandler and ContentRefreshReceiver check it so late
     * messages and broadcasts don't touch released lists.
     */
    private boolean mIsResourceReleased = false;

    /**
     * Count of outstanding fetches. startDataFetcher sets it to 1 and updateListContent lowers it,
     * and the loading indicator hides only when it reaches zero or below.
     */
    private int mProgressCount = 0;

    /**
     * Written by OnMusicListScrollListener.onScroll and read by ensureDLVisibleItem to choose
     * which side of the screen to prefetch thumbnails on.
     */
    private int mScrollDirection = View.FOCUS_DOWN;
    private int mLastVisibleItem = 0;

    private UploadManager mUploadManager = null;
    private ContentTransmissionReceiver mTransmissionReceiver = null;

    /**
     * Static, so all instances share the last cloud state read from the activity. Adapters read it
     * through getIoacState, and a change triggers a redraw of the list.
     */
    private static int mIoacState = 2;

    private Menu mMenu = null;
    private ActionBarHandler mActionBarHandler = null;

    private DataManager mDataManager = null;

    private PullToRefreshAttacher mPullToRefreshAttacher = null;

    /**
     * Runs on the thread that built it in onCreate. Every branch reads or writes the list fields
     * without locking, so messages must be posted to this handler rather than handled directly.
     */
    private class AppHandler extends Handler {
        @SuppressWarnings({
                "rawtypes", "unchecked"
        })
        @Override
        public void handleMessage(Message msg) {
            // After onDestroy the lists may be cleared or nulled, so every message is ignored from
            // then on.
            if (mIsResourceReleased) {
                return;
            }
            // Each message code is matched as a bare number. Senders such as DataManager,
            // ImageDLCallback and the receivers must use the same values.
            switch (msg.what) {
                // Refreshes only in mode 5, and other modes ignore this code.
                case 1004: {
                    if (mCurrentAdapter == 5) {
                        refresh(true);
                    }
                    break;
                }
                // Reports a finished operation that carries a text message. The progress dialog
                // started by confirmDelete or the add-to-playlist listener is dismissed here. In
                // mode 5 the id is first copied from the playlist's saved DB id, so the refresh
                // reparses the stored playlist.
                case 1005: {
                    if (mCurrentAdapter == 5) {
                        mInputedPlaylistId = mPlaylist.SavedDBId;
                    }
                    String message = (String) msg.obj;
                    refresh(true);

                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog.setCancelable(false);
                    }
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    break;
                }
                case 1006: {
                    // arg2 is the index of the page's first row. Rows page_no to page_no+size-1
                    // are replaced; for example page_no 40 with 20 items rewrites slots 40 to 59.
                    int page_no = msg.arg2;
                    // The in-place replacement below indexes into slots that message 1009 padded
                    // with nulls. A page for any mode other than 5 or 7 that arrives while the
                    // list has no slots is dropped.
                    if (mCurrentAdapter != 5 && mCurrentAdapter != 7
                            && (mAdapterList == null || mAdapterList.size() == 0)) {
                        break;
                    }
                    Bitmap ab_bitmap = null;
                    // Whether the received page replaces items of mAdapterList.
                    boolean replaceItems = false;
                    // Modes 4, 6 and 8 replace rows in place. Mode 5 has its own path. Mode 7
                    // swaps the whole list, and any other mode only reloads the list.
                    switch (mCurrentAdapter) {
                        case 4:
                        case 8:
                            replaceItems = true;
                            break;
                        // Playlist results arrive either as a ParseResultHolder carrying a freshly
                        // built PlayList, which replaces mPlaylist, or as a bare item list.
                        case 5: {
                            ArrayList<PlayerAudioInfo> items;
                            if (msg.obj instanceof ParseResultHolder) {
                                ParseResultHolder holder = (ParseResultHolder) msg.obj;
                                items = holder.items;
                                if (mPlaylist != null) {
                                    // Since to construct mPlaylist is expensive, release
                                    // the
                                    // mPlaylist instance first if need.
                                    mPlaylist.release();
                                }
                                mPlaylist = holder.playlist;
                            } else {
                                items = (ArrayList<PlayerAudioInfo>) msg.obj;
                            }
                            int count = items.size();
                            // For any id other than the two sentinels, the result is the whole
                            // playlist. The list is resized to match, and every row is replaced
                            // while keeping bitmap and check state for rows whose objectId did not
                            // change. The break then drops to updateListContent(true).
                            if (mInputedPlaylistId != -9223372036854775807L
                                    && mInputedPlaylistId != -9223372036854775806L) {
                                int listsize = mPlaylistAdapterItems.size();
                                int dataCount = count;
                                if (dataCount != listsize) {
                                    int delta = dataCount - listsize;
                                    if (delta > 0) {
                                        for (int i = 0; i < delta; ++i)
                                            mPlaylistAdapterItems.add(null);
                                    } else {
                                        for (int i = delta; i < 0; ++i)
                                            mPlaylistAdapterItems.remove(mPlaylistAdapterItems.size() - 1);
                                    }
                                }
                                for (int i = 0; i < dataCount; i++) {
                                    PlayerAudioInfo newItem = items.get(i);
                                    PlayerAudioInfo oldItem = mPlaylistAdapterItems.get(i);
                                    if (oldItem != null) {
                                        if (newItem.objectId != null && newItem.objectId.equals(oldItem.objectId)) {
                                            newItem.bitmap = oldItem.bitmap;
                                            newItem.checked = oldItem.checked;
                                        }
                                    }
                                    mPlaylistAdapterItems.set(i, newItem);
                                }
                                break;
                            }
                            // Sentinel playlists are filled page by page, which needs slots
                            // already made by message 1009. With none, the page is dropped.
                            if (mPlaylistAdapterItems == null || mPlaylistAdapterItems.size() == 0) {
                                break;
                            }
                            for (int i = 0; i < count; i++) {
                                int replacePos = i + page_no;
                                PlayerAudioInfo newItem = items.get(i);
                                PlayerAudioInfo oldItem = mPlaylistAdapterItems.get(replacePos);
                                if (oldItem != null && newItem.objectId != null
                                        && newItem.objectId.equals(oldItem.objectId)) {
                                    // Same data, keep previous bitmap and check state.
                                    newItem.bitmap = oldItem.bitmap;
                                    newItem.checked = oldItem.checked;
                                    mPlaylistAdapterItems.set(replacePos, newItem);
                                } else {
                                    // Renew data, and recycle old item bitmap.
                                    if (mActionBarHandler.isMultiSelect()) {
                                        // While selecting, a row that was an unloaded null may
                                        // already be selected. removeSelectedNullItem returns that
                                        // state so the real item stays checked.
                                        newItem.checked = mActionBarHandler.removeSelectedNullItem(replacePos);
                                    }
                                    if (oldItem != null && oldItem.bitmap != null
                                            && oldItem.bitmap.isRecycled() == false) {
                                        oldItem.bitmap.recycle();
                                    }
                                    mPlaylistAdapterItems.set(replacePos, newItem);
                                }
                            }
                            // Mode 5 returns here, skipping the pin status load that the shared
                            // path below does.
                            updateListView(page_no, page_no + items.size());
                            return;
                        }
                        case 6: {
                            // Removes the leading title row without recycling its bitmap, so page
                            // indexes line up with data rows. The bitmap is saved in ab_bitmap and
                            // put back once addTitleToList rebuilds the title.
                            if (mAdapterList.size() > 0) {
                                PlayerAudioInfo audioInfo = mAdapterList.get(0);
                                if (audioInfo != null && audioInfo.type == 1) {
                                    ab_bitmap = audioInfo.bitmap;
                                    mAdapterList.removeWithoutCleanBitmap(0);
                                }
                            }
                            replaceItems = true;
                            break;
                        }
                        // Mode 7 gets its whole list in one message. It is copied into
                        // mAdapterList, gets a title row added, and the source list is cleared.
                        case 7: {
                            ArrayList<PlayerAudioInfo> tempList = (ArrayList<PlayerAudioInfo>) msg.obj;
                            if (tempList != null) {
                                mAdapterList.clear();
                                mAdapterList.addAll(tempList);
                                addTitleToList(mAdapterList);
                                tempList.clear();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Modes 5 (non-sentinel), 7 and any other mode finish by reloading the list,
                    // which also hides the loader and loads pin status.
                    if (!replaceItems) {
                        updateListContent(true);
                        break;
                    }

                    // Same replacement rule as mode 5: rows whose objectId matches keep their
                    // bitmap and checked flag, and otherwise the old row's bitmap is recycled
                    // before the new row takes its slot.
                    List<PlayerAudioInfo> items = (List<PlayerAudioInfo>) msg.obj;
                    int size = items.size();
                    for (int i = 0; i < size; i++) {
                        int replacePos = i + page_no;
                        PlayerAudioInfo newItem = items.get(i);
                        PlayerAudioInfo oldItem = mAdapterList.get(replacePos);
                        if (mActionBarHandler.isMultiSelect()) {
                            newItem.checked = mActionBarHandler.removeSelectedNullItem(replacePos);
                        }
                        if (oldItem != null && newItem.objectId != null
                                && newItem.objectId.equals(oldItem.objectId)) {
                            // Same data, keep previous bitmap and check state.
                            newItem.bitmap = oldItem.bitmap;
                            newItem.checked = oldItem.checked;
                            mAdapterList.set(replacePos, newItem);
                        } else {
                            // Renew data, and recycle old item bitmap.
                            if (oldItem != null && oldItem.bitmap != null && !oldItem.bitmap.isRecycled()) {
                                oldItem.bitmap.recycle();
                            }
                            mAdapterList.set(replacePos, newItem);
                        }
                    }
                    // After rows 0..n are replaced in mode 6, the title row is rebuilt at index 0
                    // and its saved bitmap restored. The whole adapter is then notified because
                    // every index shifted by one.
                    if (mCurrentAdapter == 6) {
                        addTitleToList(mAdapterList);
                        if (ab_bitmap != null && !ab_bitmap.isRecycled() && mAdapterList.size() > 0) {
                            PlayerAudioInfo titleItem = mAdapterList.get(0);
                            if (titleItem != null && titleItem.type == 1) {
                                titleItem.bitmap = ab_bitmap;
                            }
                        }
                        notifyAdapterChange();
                    } else {
                        updateListView(page_no, page_no + items.size());
                    }

                    // Pin status is loaded only for the rows of this page, and not at all in mode
                    // 4 or without an account.
                    if (mHasAccount && 4 != mCurrentAdapter) {
                        mPinHandler
                                .loadContentPinStatus(false, false, (ArrayList) items, mCurrentAdapter, getCurrentInputedId());
                    }
                    break;
                }
                // Sets the list length to arg2 before any pages arrive, by appending nulls or
                // trimming from the end. For example, a list of 10 with total 14 gains four null
                // rows that later 1006 pages fill.
                case 1009: {
                    int total_count = msg.arg2;
                    switch (mCurrentAdapter) {
                        case 5: {
                            int listsize = mPlaylistAdapterItems.size();
                            if (listsize != total_count) {
                                int delta = total_count - listsize;
                                if (delta > 0) {
                                    for (int i = 0; i < delta; ++i)
                                        mPlaylistAdapterItems.add(null);
                                } else {
                                    for (int i = delta; i < 0; ++i)
                                        mPlaylistAdapterItems.remove(mPlaylistAdapterItems.size() - 1);
                                }
                            }
                            break;
                        }
                        default: {
                            int listsize = mAdapterList.size();
                            // In mode 6 the first row is the title, so it is left out of the
                            // count. A list of title plus 10 rows with total 12 gives listsize 10
                            // and adds two nulls, 13 entries in all.
                            if (mCurrentAdapter == 6 && listsize > 0 && total_count != 0) {
                                // Substract real data count from mAdapterList without
                                // Title item.
                                --listsize;
                            }
                            if (listsize != total_count) {
                                int delta = total_count - listsize;
                                if (delta > 0) {
                                    for (int i = 0; i < delta; ++i)
                                        mAdapterList.add(null);
                                } else {
                                    for (int i = delta; i < 0; ++i)
                                        mAdapterList.remove(mAdapterList.size() - 1);
                                }
                            }
                            break;
                        }
                    }

                    // Source 2 is the only source whose cloud state is refreshed on a count
                    // update.
                    if (mInputedMediaSource == 2) {
                        mIoacState = mActivity.getCloudState();
                    }
                    updateListContent(false);
                    break;
                }
                // Reports a failure: selection is dropped, the message text is shown, and any
                // waiting progress dialog is closed.
                case 1010: {
                    if (mActionBarHandler.isMultiSelect()) {
                        leaveMultiSelect();
                    }
                    String errorMsg = (String) msg.obj;
                    Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    break;
                }
                // A thumbnail finished for row arg1, with the item in obj. Only a row still on
                // screen is updated, and its ImageView is set directly instead of notifying the
                // adapter.
                case 3003: {
                    int pos = msg.arg1;
                    ArrayList<? extends BaseListItem> currentList = getCurrentAdapterList();
                    if (currentList == null) {
                        L.w(TAG, "MSG_IDR_DOWNLOADED_NOTIFIED: current item list is null");
                        return;
                    }
                    // The check against currentList.size() guards against the list having shrunk
                    // since the download started.
                    if ((pos >= mListView.getFirstVisiblePosition())
                            && (pos <= mListView.getLastVisiblePosition()) && (pos < currentList.size())) {
                        BaseListItem item = (BaseListItem) msg.obj;
                        if (item.bitmap != null && (!item.bitmap.isRecycled())) {
                            ImageView titleAlbumArt = null;
                            ImageView itemAlbumArt = null;
                            // getChildAt counts from the first visible row, so position 25 with
                            // first visible 20 is child 4.
                            View view = mListView.getChildAt(pos - mListView.getFirstVisiblePosition());
                            if (view == null) {
                                L.w(TAG, "view can't be found at pos: " + pos + ", adapter: "
                                        + mCurrentAdapter);
                                return;
                            }
                            // In modes 6 and 7 only the view that holds album_info_thumbnail gets
                            // the image. In other modes the row thumbnail does.
                            if (mCurrentAdapter != 6
                                    && mCurrentAdapter != 7) {
                                itemAlbumArt = (ImageView) view.findViewById(R.id.id_AlbumThumb);
                            } else {
                                titleAlbumArt = (ImageView) view.findViewById(R.id.album_info_thumbnail);
                            }
                            if (titleAlbumArt != null) {
                                titleAlbumArt.setImageBitmap(item.bitmap);
                            }
                            if (itemAlbumArt != null) {
                                itemAlbumArt.setImageBitmap(item.bitmap);
                            }
                        } else {
                            L.w(TAG, "item bitmap is invalid, pos: " + pos);
                        }
                    }
                    break;
                }
                // Cloud state changed. The new value is stored and visible rows are redrawn so
                // adapters pick it up through getIoacState.
                case 6200: {
                    mIoacState = mActivity.getCloudState();
                    mListView.invalidateViews();
                    break;
                }
                // Both codes carry the new cloud PC id as a Long. Only sources 0 and 2 react, and
                // only when the id really changed, by clearing cached cloud data and restarting
                // the activity.
                case 6300:
                case 6301: {
                    long cloudPCId = (Long) msg.obj;
                    if ((mInputedMediaSource != 2 && mInputedMediaSource != 0)
                            || mCloudPCId == cloudPCId) {
                        // return directly if CloudPC ID is not changed.
                        break;
                    }
                    mCloudPCId = (Long) msg.obj;
                    SortTypeCache.clearCachedCloudData();
                    mActivity.restartActivity();
                    break;
                }
                // Ends a sync started by refresh(false). The loader is hidden and the PC id is
                // reread. When arg1 is 1 and the mode is not 5, the list is refetched, and that
                // path completes pull-to-refresh later in loadListItem; every other case completes
                // it here.
                case 6102: {
                    int cloud_pc_stat = msg.arg1;
                    mActionBarHandler.setLoadingVisible(false);
                    mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mActivity,
                            "cloud_pc_device_id", Long.MAX_VALUE);
                    if (cloud_pc_stat == 1) {
                        if (mCurrentAdapter != 5) {
                            refresh(true);
                            break;
                        }
                    }
                    mActivity.setRullToRefreshComplete();
                    break;
                }
                // Menu actions posted to the handler: code 1 plays row arg2, code 2 pins row arg2
                // or, with arg2 -1, pins or unpins all selected rows per the Boolean in obj, and
                // code 3 deletes. Multi-select ends afterwards in every case.
                case 6001: {
                    int code = msg.arg1;
                    int pos = msg.arg2;
                    if (1 == code) {
                        openPlayerBySong(pos);
                    } else if (2 == code) {
                        if (pos != -1) {
                            makeAvailableOffline(pos, true);
                        } else {
                            Boolean pin = (Boolean) msg.obj;
                            mPinHandler.pinItems(getAlbumIdentifier(), getCurrentAdapterList(), pin);
                        }
                    } else if (3 == code) {
                        confirmDelete();
                    }
                    if (mActionBarHandler.isMultiSelect()) {
                        leaveMultiSelect();
                    }
                    break;
                }
                // Only acts while cloud content is hidden. It refreshes when the changed song
                // belongs to this view: same album id, artist or genre name, in the playlist, or
                // always in mode 4.
                case 1016:
                    if (MusicUtils.sHideCloudContent) {
                        PlayerAudioInfo audio = (PlayerAudioInfo) msg.obj;
                        if (audio != null) {
                            boolean needRefresh = false;
                            switch (mCurrentAdapter) {
                                case 6:
                                    needRefresh = mInputedAlbumID.equals(audio.collectionId);
                                    break;
                                case 7:
                                    needRefresh = mInputedArtistName.equals(audio.artistName);
                                    break;
                                case 8:
                                    needRefresh = mInputedGenreName.equals(audio.genreName);
                                    break;
                                case 5:
                                    needRefresh = MusicUtils.objectIdInPlaylist(audio.objectId, mPlaylist);
                                    break;
                                case 4:
                                    needRefresh = true;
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
                default:
                    break;
            }
        }
    }

    /**
     * Redraws the list unless the range lies wholly above or wholly below the visible window. With
     * rows 10 to 20 visible, a page 30 to 50 is skipped and a page 15 to 35 redraws. Either way a
     * deferred menu action is checked afterwards.
     */
    private void updateListView(int firstIndex, int lastIndex) {
        int fv = mListView.getFirstVisiblePosition();
        int lv = mListView.getLastVisiblePosition();
        if (!(((firstIndex < fv) && (lastIndex < fv)) || ((firstIndex > lv) && (lastIndex > lv)))) {
            mListView.invalidateViews();
        }
        checkIfMultiSelectFunctionContinue();
    }

    /**
     * Replays a menu action that onOptionsItemSelected deferred because the selection still held
     * unloaded rows. It runs once the action bar handler reports no selected nulls.
     */
    private void checkIfMultiSelectFunctionContinue() {
        if (!mActionBarHandler.hasSelectedNullItem() && mView.getTag() != null) {
            MenuItem item = (MenuItem) mView.getTag();
            // The tag is cleared before replaying, so the action runs once even if
            // onOptionsItemSelected stores a new one.
            mView.setTag(null);
            onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * mMenu is still null this early. onCreateOptionsMenu calls initActionBarMenu again once the
     * menu exists.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
        mCcdiClient = mActivity.getCcdiClient();
        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);
        mPullToRefreshAttacher = mActivity.getPullToRefreshAttacher();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.i(TAG, "onCreate()");

        // Must run before DataManager is built, because setContainerId reads getAlbumIdentifier,
        // which depends on the mode and input fields set here.
        getIntent();

        mHandler = new AppHandler();
        mPinHandler = new PinHandler(mActivity);
        mPinManager = mPinHandler.getPinManager();

        // DataManager posts its results to mHandler, so the handler has to exist first.
        mDataManager = new DataManager(mActivity, mHandler, mCcdiClient);
        mDataManager.setContainerId(getAlbumIdentifier());

        mPlaylistHandler = new PlaylistHandler(mActivity, mDataManager, mActivity.getDBManager());
        mDeleteHandler = new DeleteHandler(mActivity, mHandler, mCcdiClient, mDataManager, mPinHandler);

        // Saved so the scroll listener can restore it after raising the priority during scrolling.
        mUIThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());

        mUploadManager = new UploadManager(mActivity);

        mHasAccount = Sys.isSignedInAcerCloud(mActivity);
        mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mActivity,
                "cloud_pc_device_id", Long.MAX_VALUE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        L.i(TAG);
        mMenu = menu;
        // Rebuilds the action bar handler now that the menu exists, then updateActionFunctions
        // sets which items show for the current mode.
        mActionBarHandler = MusicUtils.initActionBarMenu(mActivity, mActionBarHandler, mMenu);

        if (mActivity != null) {
            mActivity.setPlayToMenuItem(menu.findItem(Def.MENU_ITEM_PLAY_TO));
        }

        updateActionFunctions();

        mPinManager.getQueueSize();
        mUploadManager.getQueueSize();

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * In multi-select or reorder mode the menu set by updateActionFunctions is kept. Only the
     * normal menu is reprepared here.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mActionBarHandler == null) {
            L.w(TAG, "ActionBar handler is null");
        } else {
            if (mActionBarHandler.isMultiSelect() == false && mActionBarHandler.isReorderMode() == false) {
                mActionBarHandler.prepareOptionMenu();
                updateDeleteStringResource();
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The progress dialog is shown right away and closed by the first updateListContent. The
     * transmission receiver is registered only for a signed-in account and unregistered in
     * onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i(TAG, "");
        mProgressDialog = Sys.showProgressDialog(mActivity, R.string.app_name,
                R.string.progress_msg, false);
        // Any dismissal, including one from the handler, drops a menu action deferred in mView's
        // tag, so it won't be replayed later.
        mProgressDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mView.setTag(null);
            }
        });

        mSelectPlaylistDialog = new SelectPlaylistDialog(mActivity);
        mSelectPlaylistDialog.setOnDialogResultListener(mDialogResultListener);

        if (Sys.isSignedInAcerCloud(mActivity)) {
            registerTransmissionReceiver();
        }
        // Inflate the music content layout
        mView = inflater.inflate(R.layout.main_music_content_frag, container, false);
        return mView;
    }

    /**
     * Views and adapter need the activity's views to be ready, so the list is built here, and
     * pull-to-refresh is attached only after the list view exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.i(TAG, "");
        Initial();
        addPullToRefreshView();
    }

    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG, "");

        // A new downloader on every start, finished in onPause and again before each prefetch in
        // ensureDLVisibleItem.
        mImageDownloader = new ImageDownloader(mActivity, true, 0, 1, 1);
        mImageDownloader.setCcdiClient(mCcdiClient);
        mImageDownloader.setThumbCropType(2);
        // Thumbnails are 108 density-independent pixels square. On a screen with density 2.0 that
        // is 216 by 216 pixels.
        mImageDownloader.setThumbResolutionSize((int) (108 * Graphic.getDensity(mActivity)),
                (int) (108 * Graphic.getDensity(mActivity)));

        mTimeToken = System.currentTimeMillis();
        ImageDLCallback.setToken(mTimeToken);
        mDataManager.onStart();
        registerContentRefreshReceiver();
        mActionBarHandler.setOnSelectedClickListener(mSelectedClickListener);
        mActionBarHandler.setOnCancelClickListener(mCancelClickListener);
    }

    /**
     * Only in normal mode: resets the action bar and sets the title for the mode. An empty or
     * blank album, artist or genre name shows "Others", and mode 9 uses the now-playing string.
     */
    private void setActionBar() {
        if (mActionBarHandler != null && !mActionBarHandler.isMultiSelect() && !mActionBarHandler.isReorderMode()) {
            mActionBarHandler.leaveMultiSelect();
            mActionBarHandler.setBackKeyVisibility(true);
            mActionBarHandler.setSpinnerEnable(false);
            switch (mCurrentAdapter) {
                case 4:
                    mActionBarHandler.setTitle(R.string.my_library);
                    break;
                case 5:
                    mActionBarHandler.setTitle(mInputedPlaylistName);
                    break;
                case 6:
                    if (!mInputedAlbumName.trim().equals("")) {
                        mActionBarHandler.setTitle(mInputedAlbumName);
                    } else {
                        mActionBarHandler.setTitle("Others");
                    }
                    break;
                case 7:
                    if (!mInputedArtistName.trim().equals("")) {
                        mActionBarHandler.setTitle(mInputedArtistName);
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
                case 9:
                    mActionBarHandler.setTitle(R.string.bgp_now_playing);
                    break;
                default:
                    break;
            }
            mActivity.refreshMenu(this, mMenu);
        }
    }

    /**
     * The quick-action id is the string resource id itself, which mQuickItemClickListener switches
     * on.
     */
    private final QuickActionItem createActionItem(int menuId) {
        QuickActionItem quickItem = new QuickActionItem();
        CharSequence itemName = mActivity.getText(menuId);
        quickItem.setTitle(itemName.toString());
        quickItem.setId(menuId);
        quickItem.setOnClickListener(mQuickItemClickListener);
        return quickItem;
    }

    private QuickActionPopupWindow mQPopupWindow;

    /**
     * If the sign-in state changed since onCreate, it returns at once and leaves the activity to
     * react. Otherwise it attaches to cloud events, checks the PC id, reads the cloud state and
     * refetches.
     */
    @Override
    public void onResume() {
        L.i(TAG, "");
        super.onResume();

        if (mActivity.isSignInStatusChanged(mHasAccount)) {
            return;
        }
        FragComponent.setTopFragment(this);

        if (!mActionBarHandler.isMultiSelect()) {
            setActionBar();
        }

        // The attach call returns the current cloud PC id, which is compared with the one stored
        // at creation.
        long cloudPCId = attachFragInfo(mActivity, mHandler);

        // With an account, a changed id restarts the activity, but the rest of this method still
        // runs with the new id.
        if (!mHasAccount) {
            // no account sign-in, build the content with My Storage
            // device id of My Storage is "MAX_VALUE"
            cloudPCId = Long.MAX_VALUE;
        } else if (cloudPCId != mCloudPCId) {
            L.w(TAG, "cloudPCId is changed, original: " + mCloudPCId + ", new: " + cloudPCId);
            mActivity.restartActivity();
        }

        mCloudPCId = cloudPCId;

        mActivity.setActionNowPlaying();

        // invalidate list view to update ioac state if needed.
        int prevState = mIoacState;
        // Visible rows are redrawn only when the shared cloud state actually changed.
        mIoacState = mActivity.getCloudState();
        if (prevState != mIoacState) {
            mListView.invalidateViews();
        }
        updateDeleteStringResource();
        // Refetching during multi-select would replace rows and lose checked flags, so it is
        // skipped. Mode 5 reparses the playlist and other modes start DataManager.
        if (!mActionBarHandler.isMultiSelect()) {
            // don't refresh the content if user is in multi-select mode.
            if  (mCurrentAdapter == 5) {
                parsePlaylistData(false);
            } else {
                startDataFetcher();
            }
        }
    }

    /**
     * Detaches from cloud events and stops thumbnail work while hidden. Both are rebuilt on resume
     * or start.
     */
    @Override
    public void onPause() {
        L.i(TAG, "");
        detachFragInfo(mActivity, mHandler);
        if (mImageDownloader != null) {
            mImageDownloader.finish();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        L.i(TAG, "");
        unregisterContentRefreshReceiver();
        mDataManager.onStop();
        if(mHandler != null) {
            // Drops pending count, page, menu-action and thumbnail messages. Other codes, such as
            // operation results, are still delivered.
            removeHandlerMsg();
        }
        super.onStop();
    }

    /**
     * The transmission receiver is unregistered together with the view that onCreateView
     * registered it for.
     */
    @Override
    public void onDestroyView() {
        L.i(TAG, "");
        unregisterTransmissionReceiver();
        mActivity.setupNoContent(false, false);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        L.i(TAG, "");
        // Set before releasing lists, so any handler message or broadcast that comes later returns
        // early.
        mIsResourceReleased = true;

        if (mDataManager != null) {
            mDataManager.onDestroy();
        }

        // Rows are cleared and the adapter notified before releaseRes drops the playlist list.
        ArrayList<? extends BaseListItem> list = getCurrentAdapterList();
        if (list != null) {
            list.clear();
            notifyAdapterChange();
        }

        releaseRes();
        super.onDestroy();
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
     * On eject, pending loads are dropped, sort caches released and the mode's backing list
     * emptied. When the media scanner finishes, data is refetched only if the current list exists
     * and is empty.
     */
    @Override
    public void sdcardStatusChanged(String action) {
        if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            Log.i(TAG, "android.intent.action.MEDIA_EJECT");
            mActivity.showNoSdcardWrapper();
            removeHandlerMsg();
            SortTypeCache.clearDlnaCache();
            SortTypeCache.ReleaseSortTypeCache();

            cleanListItems();
            notifyAdapterChange();
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            Log.i(TAG, "android.intent.action.MEDIA_SCANNER_FINISHED");
            if (getCurrentAdapterList() != null && getCurrentAdapterList().size() == 0)
                startDataFetcher();
            mActivity.hideNoSdcardWrapper();
        }
    }

    /**
     * Starts a thumbnail download for one row if it has a thumbHash and no usable bitmap. The
     * result comes back to mHandler as message 3003 through ImageDLCallback. Every path returns
     * false.
     */
    public boolean triggerDownload(int position) {
        // Locks on the TAG string constant, so all instances of this class share the one lock.
        synchronized (TAG) {
            ArrayList<? extends BaseListItem> list = getCurrentAdapterList();
            if (list == null) {
                L.e(TAG, "current adapter list is null.");
                return false;
            }
            int listSize = 0;
            if (list != null) {
                listSize = list.size();
            }
            // Out-of-range positions are ignored, as happens when the prefetch window reaches past
            // a list that shrank.
            if (mImageDownloader == null || position >= listSize) {
                return false;
            }
            BaseListItem item = list.get(position);
            if (item == null || item.thumbHash == null || item.thumbHash.equals("")) {
                L.w(TAG, "item or thumbHash is invalid, skip download. pos: " + position);
                return false;
            }

            // A bitmap recycled by the scroll cleanup counts as missing and is fetched again.
            if ((item.bitmap == null) || (item.bitmap.isRecycled())) {
                int mediaSource = MusicUtils.transferSource(item.source);
                // Rows with direction 2 use media source 3 instead of the one mapped from
                // item.source; the cloud icon listener treats the same rows as uploads.
                if (item.direction == 2) {
                    mediaSource = 3;
                }
                ImageDLCallback cb = new ImageDLCallback(item, position, mTimeToken, mHandler);
                mImageDownloader.download(item.thumbUrl, item.thumbHash, 0L, cb, mediaSource);
            }
        }
        return false;
    }

    /**
     * Runs from onCreate. The argument bundle is kept, so the values read here are read again when
     * the fragment is recreated.
     */
    private void getIntent() {
        // Without an argument bundle the mode stays -1000 and no input fields are set.
        Bundle extras = getArguments();
        if (extras == null) {
            return;
        }
        if (mActionBarHandler != null) {
            mActionBarHandler.setIsPlaylistContent(false);
        }
        // Main intent.
        mCurrentAdapter = extras.getInt("com.galdador.c5music.extra.LISTVIEW_ADAPTER");
        // getInt returns 0 when the mode extra is absent. Each mode reads only its own keys: 5 the
        // playlist id and name, 6 album id, name and source, 7 artist and source, 8 genre name, id
        // and source.
        switch (mCurrentAdapter) {
            case 5:
                mInputedPlaylistId = extras.getLong("com.galdador.c5music.extra.EXTRA_PLAYLIST_DBID", -1L);
                // Only positive ids are loaded from the database. Non-positive ids, including the
                // sentinels, leave mPlaylist null until a ParseResultHolder arrives in the page
                // handler.
                if (mInputedPlaylistId > 0) {
                    mPlaylist = mActivity.getDBManager().getPlaylist(mInputedPlaylistId);
                }
                mInputedPlaylistName = extras.getString("PlaylistName");
                mInputedMediaSource = 0;
                mActionBarHandler.setIsPlaylistContent(mInputedPlaylistId >= 0 ? true : false);
                break;
            case 6:
                mInputedAlbumID = extras.getString("AlbumId");
                mInputedAlbumName = extras.getString("AlbumName");
                mInputedMediaSource = extras.getInt("intent_album_source");
                break;
            case 7:
                mInputedArtistName = extras.getString("AlbumArtist");
                mInputedMediaSource = extras.getInt("com.galdador.c5music.extra.MEDIA_SOURCE");
                break;
            case 8:
                mInputedGenreName = extras.getString("GenreName");
                mInputedGenreId = extras.getString("com.galdador.c5music.extra.GENRE_ID");
                mInputedMediaSource = extras.getInt("intent_album_source");
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: setupAdapter sets the scroll listener last and needs mListView from
     * setupListView.
     */
    private void Initial() {
        setupListView();
        setupTitleLayout();
        setupAdapter();
        setHasOptionsMenu(true);
    }

    /**
     * Mode 5 labels the delete action as removing from the playlist; every other mode uses the
     * plain delete string.
     */
    private void updateDeleteStringResource() {
        if (mCurrentAdapter != 5) {
            mActionBarHandler.setDeleteStrintResource(R.string.dialog_delete);
        } else {
            mActionBarHandler.setDeleteStrintResource(R.string.menu_rm_from_playlist);
        }
    }

    /**
     * Mode 5 uses a separate list view; enterRearrangeMode casts mListView to TouchInterceptor,
     * which only works if this view is one.
     */
    private void setupListView() {
        if (mCurrentAdapter == 5) {
            mListView = (ListView) mView.findViewById(R.id.playlistContentListView);
        } else {
            mListView = (ListView) mView.findViewById(R.id.id_music_content_listView);
        }
        mListView.setVisibility(View.VISIBLE);
        mListView.setOnItemClickListener(mListOnItemClickListener);
        mListView.setOnItemLongClickListener(mListOnItemLongClickListener);
        // For modes 5 to 8, setupAdapter replaces whatever scroll listener is set here with
        // OnMusicListScrollListener.
        if(mCurrentAdapter == 7) {
            mListView.setOnScrollListener(new ListOnScrollListener());
        } else {
            mListView.setOnScrollListener(null);
        }
        mDataManager.setAbsListView(mListView);
    }

    private void setupTitleLayout() {
        switch (mCurrentAdapter) {
            case 5:
                mActionBarHandler.setTitle(mInputedPlaylistName);
                break;
            case 6:
                if (!mInputedAlbumName.trim().equals("")) {
                    mActionBarHandler.setTitle(mInputedAlbumName);
                } else {
                    mActionBarHandler.setTitle("Others");
                }
                break;
            case 7:
                if (!mInputedArtistName.trim().equals("")) {
                    mActionBarHandler.setTitle(mInputedArtistName);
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
        }
    }

    /**
     * Mode 5 gets PlaylistContentAdapter over mPlaylistAdapterItems, and modes 6 to 8 get
     * ContentAdapter over mAdapterList. Other modes get no adapter, and getCurrentAdapterList
     * returns null for them.
     */
    private void setupAdapter() {
        switch (mCurrentAdapter) {
            case 5: // mPlaylist content
                mPlaylistAdapterItems = new ImageArrayList<PlayerAudioInfo>();
                mPlaylistContentAdapter = new PlaylistContentAdapter(mActivity,
                        mPlaylistAdapterItems, this, mActionBarHandler);
                mListView.setAdapter(mPlaylistContentAdapter);
                mListView.setOnScrollListener(new OnMusicListScrollListener(mPlaylistAdapterItems));
                break;
            case 6:
            case 7:
            case 8:
                mContentList = new ArrayList<PlayerAudioInfo>();
                mAdapterList = new ImageArrayList<PlayerAudioInfo>();
                mContentAdapter = new ContentAdapter(mActivity, mAdapterList, this, mCurrentAdapter);
                mContentAdapter.setActionBarHandler(mActionBarHandler);
                mListView.setAdapter(mContentAdapter);
                mListView.setOnScrollListener(new OnMusicListScrollListener(mAdapterList));
                break;
            default:
                break;
        }
        // onCreateView registered the receiver before the list existed, so it is given the list,
        // mode and view now.
        if (mTransmissionReceiver != null) {
            mTransmissionReceiver.setAdapterList(getCurrentAdapterList(), mCurrentAdapter, mListView);
        }
    }

    public void invalideListView() {
        if (mListView != null) {
            mListView.invalidateViews();
        }
    }

    /**
     * Modes 5 to 8 only: the backing list is emptied, or created if still null.
     */
    private void cleanListItems() {
        switch (mCurrentAdapter) {
            case 5:
                if (mPlaylistAdapterItems != null) {
                    mPlaylistAdapterItems.clear();
                } else {
                    mPlaylistAdapterItems = new ImageArrayList<PlayerAudioInfo>();
                }
                break;
            case 6:
            case 7:
            case 8:
                if (mContentList != null) {
                    mContentList.clear();
                } else {
                    mContentList = new ArrayList<PlayerAudioInfo>();
                }
                break;
        }
    }

    private void notifyAdapterChange() {
        switch (mCurrentAdapter) {
            case 5:
                if (mPlaylistContentAdapter != null) {
                    mPlaylistContentAdapter.notifyDataSetChanged();
                }
                break;
            case 6:
            case 7:
            case 8:
                if (mContentAdapter != null) {
                    mContentAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    // Add top item in list for show album information.
    private void addTitleToList(ImageArrayList<PlayerAudioInfo> destList) {
        // A non-empty list is copied aside and cleared, and DataManager refills it with a title
        // row at index 0. Its fake item count is passed to the action bar handler so selection
        // counts can account for it.
        if(destList != null && destList.size() > 0) {
            ImageArrayList<PlayerAudioInfo> sourceList = new ImageArrayList<PlayerAudioInfo>();
            sourceList.addAll(destList);
            destList.clear();
            mDataManager.addTitleToList(destList, sourceList, false);
            mActionBarHandler.setFakeItemCount(mDataManager.fakeItemCount);
        }
    }

    /**
     * Called once per completed fetch. Downloading and uploading markers are cleared before rows
     * reload, and the progress dialog shown in onCreateView is closed here.
     */
    private void updateListContent(boolean checkPinStatus) {
        // Reaches zero after the single fetch startDataFetcher counted; more completions push it
        // negative, which still hides the loader.
        mProgressCount--;
        if (mProgressCount <= 0) {
            mActionBarHandler.setLoadingVisible(false);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mPinManager.clearDownloadingItem();
        mUploadManager.clearUploadingItem();

        loadListItem(checkPinStatus);
    }

    private void loadListItem(boolean checkPinStatus) {
        // The empty screen shows only when nothing is pending. Its second flag is true only with
        // an account outside mode 5.
        if (getCurrentAdapterList().size() == 0 && mProgressCount <= 0) {
            mActivity.setupNoContent(true, mHasAccount && mCurrentAdapter != 5);
        } else {
            // Pin status for the full list loads only with an account, when asked, and not in mode
            // 4.
            if (mHasAccount && checkPinStatus && mCurrentAdapter != 4) {
                mPinHandler.loadContentPinStatus(true, false, getCurrentAdapterList(), mCurrentAdapter,
                        getCurrentInputedId());
            }
            mActivity.setupNoContent(false, false);
        }
        notifyAdapterChange();
        mActivity.setRullToRefreshComplete();
    }

    /**
     * Uses getCurrentAdapterListSize so title and non-song rows don't count. A mode 6 list holding
     * only the title counts as 0, and the list is cleared so the title goes too.
     */
    private void checkContentIsEmpty() {
        if (getCurrentAdapterListSize() == 0 && mProgressCount <= 0) {
            mActivity.setupNoContent(true, mHasAccount && mCurrentAdapter != 5);
            getCurrentAdapterList().clear();
        } else {
            mActivity.setupNoContent(false, false);
        }
    }

    // List-View item click to start player
    public void openPlayerBySong(int position) {
        // position -1 plays the multi-selected rows, passing whether all are selected. Any other
        // value plays the list starting from that row.
        AnalyticsUtil.getInstance().sendEvent(
                MusicUtils.getPlayActionForGA(mCurrentAdapter, mHasAccount), "null", 0L);
        MusicPlayerManager mgr = new MusicPlayerManager(mActivity);
        if (position == -1) {
            mgr.playMultiSelectItems(mDataManager.getCurrentViewIdList(),
                    (ArrayList<PlayerAudioInfo>)getCurrentAdapterList(), mActionBarHandler.isSelectAll());
        } else {
            mgr.playContents(mCurrentAdapter, position, mDataManager.getCurrentViewIdList(),
                    (ArrayList<PlayerAudioInfo>)getCurrentAdapterList());
        }
    }

    private void openDetailDialog(BaseListItem Item) {
        DetailDialog appinfoDialog = new DetailDialog(mActivity, 4);
        appinfoDialog.setItem(Item);
        appinfoDialog.show();
    }

    /**
     * Pins or unpins one row. pos must be within the current list, and mode 5 uses the playlist
     * form of the call.
     */
    private void makeAvailableOffline(int pos, boolean pin) {
        ArrayList<? extends BaseListItem> currentList = getCurrentAdapterList();
        if (currentList == null) {
            L.w(TAG, "currentList is null!");
            return;
        }
        BaseListItem item = currentList.get(pos);
        boolean needRefreshUI;
        if (mCurrentAdapter == 5) {
            needRefreshUI = mPinHandler.pinPlaylistItem(getAlbumIdentifier(), currentList, item, pos, pin);
        } else {
            needRefreshUI = mPinHandler.pinItem(getAlbumIdentifier(), currentList, item, pos, pin);
        }
        // When cloud content is hidden, an unpinned row is removed from the list at once and the
        // empty state is rechecked; otherwise visible rows are just redrawn.
        if (needRefreshUI) {
            if (!pin && MusicUtils.sHideCloudContent) {
                // Hide cloud content.
                currentList.remove(item);
                checkContentIsEmpty();
                notifyAdapterChange();
            } else {
                mListView.invalidateViews();
            }
        }
    }

    /**
     * The receiver is built once and kept, but registered again each call;
     * unregisterTransmissionReceiver drops it so the next call builds a new one.
     */
    private void registerTransmissionReceiver() {
        if (mTransmissionReceiver == null) {
            mTransmissionReceiver = new ContentTransmissionReceiver(mActivity, mPinManager,
                    mUploadManager, mActionBarHandler, mHandler, mDataManager);
        }
        mActivity.registerReceiver(mTransmissionReceiver, mTransmissionReceiver.getIntentFilter());
    }

    private void unregisterTransmissionReceiver() {
        if (mTransmissionReceiver != null) {
            mActivity.unregisterReceiver(mTransmissionReceiver);
            mTransmissionReceiver = null;
        }
    }

    /**
     * The null check makes repeated onStart calls register only once; onStop unregisters and
     * clears it.
     */
    private void registerContentRefreshReceiver() {
        if (mContentRefreshReceiver == null) {
            mContentRefreshReceiver = new ContentRefreshReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.galdador.android.clearfi.metachanged");
            mActivity.registerReceiver(mContentRefreshReceiver, intentFilter);
        }
    }

    private void unregisterContentRefreshReceiver() {
        if (mContentRefreshReceiver != null) {
            mActivity.unregisterReceiver(mContentRefreshReceiver);
            mContentRefreshReceiver = null;
        }
    }

    /**
     * Maps the mode to the list the adapter shows: mPlaylistAdapterItems in mode 5, mAdapterList
     * in modes 6 to 8, and null for any other mode, which callers must check.
     */
    private ArrayList<? extends BaseListItem> getCurrentAdapterList() {
        Log.i(TAG, "getCurrentListItems() PCloudMusicFrag.mCurrentAdapter = " + mCurrentAdapter);
        ArrayList<? extends BaseListItem> list;
        switch (mCurrentAdapter) {
            case 5:
                list = mPlaylistAdapterItems;
                break;
            case 6:
            case 7:
            case 8:
                list = mAdapterList;
                break;
            default:
                L.e(TAG, "invalid adapter type: " + mCurrentAdapter);
                list = null;
                break;
        }
        return list;
    }

    /**
     * Counts rows that are real songs. Modes 4, 8 and 9 count mAdapterList, and mode 5 counts the
     * playlist list.
     */
    private int getCurrentAdapterListSize() {
        int size = 0;
        switch (mCurrentAdapter) {
            case 4:
            case 8:
            case 9:
                size = mAdapterList.size();
                break;
            case 5:
                size = mPlaylistAdapterItems.size();
                break;
            // A mode 6 list of title plus 10 rows gives 10.
            case 6:
                // Exclude the title item.
                size = mAdapterList.size() - 1;
                break;
            // Mode 7 counts only unloaded null rows and rows of type 0. Title rows and any other
            // type are left out.
            case 7:
                for (PlayerAudioInfo audio : mAdapterList) {
                    if (audio == null || audio.type == 0) {
                        size++;
                    }
                }
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * Same mapping as getAlbumIdentifier, but it logs an error for modes other than 5 to 8.
     */
    private String getCurrentInputedId() {
        String ret = null;
        switch (mCurrentAdapter) {
            case 5:
                break;
            case 6:
                ret = mInputedAlbumID;
                break;
            case 7:
                ret = mInputedArtistName;
                break;
            case 8:
                ret = mInputedGenreName;
                break;
            default:
                Log.e(TAG, "getCurrentListItems() ERROR! invalid adapter type = " + mCurrentAdapter);
                break;
        }
        return ret;
    }

    // ////////////////////////////////////////////////////////////
    // Inner class.
    private class ContentRefreshReceiver extends BroadcastReceiver {
        /**
         * Only the meta-changed action is handled. Visible rows are redrawn, and the playlist is
         * reparsed only for mode 5 with the second sentinel id.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsResourceReleased) {
                return;
            }
            final String action = intent.getAction();
            Log.i(TAG, "receive action: " + action);
            if (action.equals("com.galdador.android.clearfi.metachanged")) {
                mListView.invalidateViews();
                if (mCurrentAdapter == 5
                        && mInputedPlaylistId == -9223372036854775806L) {
                    parsePlaylistData(false);
                }
            }
        }
    }

    /**
     * Attached to the list the adapter shows. onScroll records direction and frees far-away
     * bitmaps, and onScrollStateChanged fetches thumbnails once scrolling stops.
     */
    private class OnMusicListScrollListener implements OnScrollListener {
        /**
         * First visible row at the last bitmap cleanup, compared with the current one to decide
         * when to clean again.
         */
        private int mLastCleanPos = 0;
        private ImageArrayList<? extends BaseListItem> mHandleList;

        public OnMusicListScrollListener(ImageArrayList<? extends BaseListItem> itemList) {
            mHandleList = itemList;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (mHandleList == null || mHandleList.isEmpty()) {
                return;
            }
            // Direction updates only when the first visible row moved: a higher index means down,
            // a lower one up.
            if (PCloudMusicContentFrag.this.mLastVisibleItem != firstVisibleItem) {
                PCloudMusicContentFrag.this.mScrollDirection = PCloudMusicContentFrag.this.mLastVisibleItem < firstVisibleItem ? View.FOCUS_DOWN : View.FOCUS_UP;
                // Release bitmaps that scrolled far out of view.
                if (Math.abs(mLastCleanPos - firstVisibleItem) > visibleItemCount) {
                    // Cleanup runs after scrolling more than a screen since the last one. With 10
                    // visible rows and a last clean at 0, reaching row 11 triggers it.
                    mLastCleanPos = firstVisibleItem;
                    ImageDLItem.clearOutBoundBitmap(firstVisibleItem, visibleItemCount, mHandleList);
                }
            }
            PCloudMusicContentFrag.this.mLastVisibleItem = firstVisibleItem;
        }

        /**
         * Thumbnails are requested only when scrolling goes idle, so a fling does not queue
         * downloads for rows it passes.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                ensureDLVisibleItem(view);
                // Restore the UI thread priority
                android.os.Process.setThreadPriority(mUIThreadPriority);
            } else {
                // Raise the UI thread priority while scrolling.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            }
        }

        /**
         * Restarts thumbnail loading around the visible rows, extended in the scroll direction.
         */
        private void ensureDLVisibleItem(AbsListView view) {
            ArrayList<? extends BaseListItem> list = getCurrentAdapterList();
            if (list == null || list.isEmpty()) {
                return;
            }
            if (mImageDownloader != null) {
                // Stops queued work before queueing the new window.
                mImageDownloader.finish();
                int vsFirst = view.getFirstVisiblePosition();
                int vsLast = view.getLastVisiblePosition();
                int listCapacity = list.size() - 1;
                 // About 150 rows are covered in total. With rows 10 to 20 visible, 70 extra rows
                 // are added.
                 int maxDLBitmapLater = (150 - (vsLast-vsFirst))/2;
                 // Scrolling down requests from the first visible row forward, for example 10 to
                 // 90, capped at the last index.
                 if(mScrollDirection == View.FOCUS_DOWN){
                 if(vsFirst < 0) { vsFirst = 0; }
                 vsLast += maxDLBitmapLater;
                 if(vsLast > listCapacity) { vsLast = listCapacity; }
                 for (int i = vsFirst; i <= vsLast; i++) { triggerDownload(i); }
                 } else {
                 // Scrolling up requests from the last visible row backward, for example 20 down
                 // to 0, so the rows nearest the screen start first.
                 if (vsLast >= listCapacity) { vsLast = listCapacity; }
                 vsFirst -= maxDLBitmapLater;
                 if (vsFirst < 0) { vsFirst = 0; }
                 for (int i = vsLast; i >= vsFirst; i--) { triggerDownload(i); }
                 }
            }
        }
    }

    /**
     * Set on the mode 7 list view in setupListView; setupAdapter replaces it with
     * OnMusicListScrollListener.
     */
    class ListOnScrollListener implements OnScrollListener {
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        }

        @Override
        public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    }

    /**
     * Handed to adapters through getCloudIconClickListener. The clicked view's tag must hold the
     * row position as an Integer.
     */
    private OnClickListener mCloudIconClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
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
            // Rows with direction 2 are uploads, so the icon cancels the upload. Otherwise the
            // view id chooses: id_album_list_cloud pins, and any other icon unpins.
            if (item.direction == 2) {
                mUploadManager.cancelUploadItem(item);
            } else {
                boolean pin = view.getId() == R.id.id_album_list_cloud;
                makeAvailableOffline(position, pin);
            }
        }
    };

    public OnClickListener getCloudIconClickListener() {
        return mCloudIconClickListener;
    }

    public int getIoacState() {
        return mIoacState;
    }

    /**
     * Plays from the clicked row unless reorder mode is on. Clicks during multi-select go to
     * mListMultiSelectClickListener instead.
     */
    private OnItemClickListener mListOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mActionBarHandler == null) {
                L.w(TAG, "ActionBar handler is null.");
            } else if (mActionBarHandler.isReorderMode() == false) {
                // In modes 6 and 7, rows not yet loaded (null) and rows whose objectId is the fake
                // marker are skipped.
                if (mCurrentAdapter == 7
                        || mCurrentAdapter == 6) {
                    PlayerAudioInfo item = mAdapterList.get(position);
                    if (item == null
                            || "fakeItem_objectId".equals(item.objectId)) {
                        // Do not play an empty or fake item.
                        return;
                    }
                }
                openPlayerBySong(position);
            }
        }
    };

    /**
     * Starts multi-select with one row checked, or none for a negative position. The list goes to
     * the action bar handler first, so it can count and select against the same rows.
     */
    private void enterMultiSelectWithSelectedPosition(int selectedPos) {
        mActionBarHandler.setItemList(getCurrentAdapterList());
        mActionBarHandler.enterMultiSelect();
        if (selectedPos >= 0) {
            BaseListItem item = getCurrentAdapterList().get(selectedPos);
            if (item != null) {
                item.checked = true;
            }
        }
        mActionBarHandler.computeSelectedCount();
        mActivity.setMenuViewHide(true);
        updateActionFunctions();
        // Clicks now toggle rows and long presses are disabled; leaveMultiSelect restores both
        // listeners.
        mListView.setOnItemClickListener(mListMultiSelectClickListener);
        mListView.setOnItemLongClickListener(null);
        notifyAdapterChange();

        // Pull-to-refresh is removed during selection, so a pull won't refetch and lose checked
        // flags. leaveMultiSelect adds it back.
        if (mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.clearRefreshableViews();
        }
    }

    private void enterMultiSelect() {
        enterMultiSelectWithSelectedPosition(-1);
    }

    // LongPress to select item
    private OnItemLongClickListener mListOnItemLongClickListener = new OnItemLongClickListener() {
        // Returns true only when multi-select actually started. A long press in multi-select or
        // reorder mode still records mPos.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (mActionBarHandler == null) {
                L.w(TAG, "ActionBar handler is null.");
                return false;
            }
            mPos = position;
            if (mActionBarHandler.isMultiSelect() == false && mActionBarHandler.isReorderMode() == false) {
                enterMultiSelectWithSelectedPosition(position);
                return true;
            }
            return false;
        }
    };

    /**
     * Does nothing outside multi-select. Otherwise it restores the title, menu, click listeners
     * and pull-to-refresh, and notifies the adapter so check boxes disappear.
     */
    public void leaveMultiSelect() {
        if (mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.leaveMultiSelect();
            setupTitleLayout();
            mActivity.setActionNowPlaying();
            mActivity.setMenuViewHide(false);
            updateActionFunctions();
            mListView.setOnItemClickListener(mListOnItemClickListener);
            mListView.setOnItemLongClickListener(mListOnItemLongClickListener);
            notifyAdapterChange();

            addPullToRefreshView();
        }
    }

    /**
     * Toggles a row and adjusts the selected count. The check box image is updated directly
     * instead of redrawing the list, and unloaded null rows ignore clicks.
     */
    private final OnItemClickListener mListMultiSelectClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ArrayList<? extends BaseListItem> list = getCurrentAdapterList();
            if (list == null) {
                return;
            }
            BaseListItem item = list.get(position);
            if (item != null) {
                item.checked = !item.checked;
                if (item.checked) {
                    mActionBarHandler.incSelectedCount();
                } else {
                    mActionBarHandler.decSelectedCount();
                }
                ImageView imgCheckBox = (ImageView) view
                        .findViewById(R.id.image_item_check_box);
                // updateActionFunctions may leave multi-select when the last checked row was
                // unchecked.
                FragItemObj.changeListCheckBoxRes(imgCheckBox, item.checked);
                updateActionFunctions();
            }
        }
    };

    /**
     * Called by TouchInterceptor when a dragged row drops; the list is redrawn only when
     * moveItemPosition accepted the move.
     */
    private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (moveItemPosition(from, to)) {
                mListView.invalidateViews();
            }
        }
    };

    private TouchInterceptor.RemoveListener mRemoveListener = new TouchInterceptor.RemoveListener() {
        @Override
        public void remove(int which) {
        }
    };

    /**
     * Requires a loaded playlist. It hides the menu, shows Cancel and Done buttons, and installs
     * the drag listeners. Pull-to-refresh is removed in both branches.
     */
    protected void enterRearrangeMode() {
        if (mPlaylist != null) {
            mListView.setSelector(android.R.color.transparent);
            mActivity.setMenuViewHide(true);
            mActivity.showButtonPanelVisible(R.string.select_rename_cancel, R.string.done,
                    mReorderCancelClickListener, mReorderDoneClickListener);

            // The three casts below work only while mListView is the TouchInterceptor found in
            // mode 5.
            mActionBarHandler.enterReorderMode();

            ((TouchInterceptor) mListView).setDropListener(mDropListener);
            ((TouchInterceptor) mListView).setRemoveListener(mRemoveListener);
            ((TouchInterceptor) mListView).setDraggerResId(R.id.layout_function_icon_wrapper);

            if (mHasAccount && mTransmissionReceiver != null) {
                mTransmissionReceiver.setIsReorderMode(true);
            }
            notifyAdapterChange();
            updateActionFunctions();
        } else {
            Toast.makeText(mActivity.getApplicationContext(), R.string.title_no_items,
                    Toast.LENGTH_SHORT).show();
            L.w(TAG, "Can't enter REORDER mode, mPlaylist is null.");
        }
        if (mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.clearRefreshableViews();
        }
    }

    /**
     * Runs even without a playlist: it only removes drag listeners and restores the selector,
     * buttons, title, menu and pull-to-refresh.
     */
    protected void leaveRearrangeMode() {
        if (mPlaylist == null) {
            L.w(TAG, "Can't enter REORDER mode, mPlaylist is null.");
        }
        mListView.setSelector(R.drawable.sel_new_playlist);
        ((TouchInterceptor) mListView).setDropListener(null);
        ((TouchInterceptor) mListView).setRemoveListener(null);

        if (mHasAccount && mTransmissionReceiver != null) {
            mTransmissionReceiver.setIsReorderMode(false);
        }
        mActivity.setMenuViewHide(false);
        mActivity.hideButtonPanelVisible();

        mActionBarHandler.leaveReorderMode();
        setupTitleLayout();
        mActivity.setActionNowPlaying();

        notifyAdapterChange();
        updateActionFunctions();
        addPullToRefreshView();
    }

    /**
     * Moves made by dragging are held in the playlist until Done. applyUnsavedReorderAction
     * returns how many rows changed position, and only a positive count saves them.
     */
    private OnClickListener mReorderDoneClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPlaylist == null) {
                L.w(TAG, "mPlaylist is null. The current playlist might be deleted by other device.");
                leaveRearrangeMode();
                Toast.makeText(mActivity.getApplicationContext(), R.string.title_no_items,
                        Toast.LENGTH_SHORT).show();
            } else {
                // When the count is positive, the last-modified time is updated and written to the
                // database. With an account, the playlist is also saved to XML.
                int updateCount = mPlaylist.applyUnsavedReorderAction();
                if (updateCount > 0) {
                    // reorder completed, updateCount represent items' count that's position are updated.
                    mPlaylist.UpdateLastModify();
                    mActivity.getDBManager().setPlaylistInfo(mPlaylist.SavedDBId, mPlaylist.Name,
                            mPlaylist.LastModify);
                    if (mHasAccount) {
                        mPlaylist.SaveToXML(mActivity, -1, null);
                    }
                }
                // Reorder mode is left before refreshing, so the reparsed list is shown in normal
                // mode.
                leaveRearrangeMode();
                if (updateCount > 0) {
                    refresh(true);
                }
            }
        }
    };

    private OnClickListener mReorderCancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            leaveRearrangeMode();
            // When the order changed, refresh reparses the playlist and rebuilds the rows from the
            // parsed data.
            if (mPlaylist == null) {
                L.w(TAG, "mPlaylist is null. The current playlist might be deleted by other device.");
            } else if (mPlaylist.IsOrderChanged()) {
                refresh(true);
            }
        }
    };

    /**
     * Updates menu flags for the current state: reorder mode and mode 9 show only the reset menu,
     * normal mode adds search, and multi-select shows options for the selection.
     */
    private void updateActionFunctions() {
        if (null == mActionBarHandler) {
            L.e(TAG, "ActionBar handler is null");
            return;
        }
        if (mActionBarHandler.isReorderMode()) {
            mActionBarHandler.resetFlag();
            mActionBarHandler.updateMenu();
        } else if (mCurrentAdapter == 9) {
            mActionBarHandler.resetFlag();
            mActionBarHandler.updateMenu();
        } else if (!mActionBarHandler.isMultiSelect()) {
            mActionBarHandler.resetFlag();
            mActionBarHandler.showSearch();
            mActionBarHandler.updateMenu();
        } else {
            // When multi-select was entered with a row and the count has dropped to zero, it
            // leaves multi-select. That call runs this method again, which refreshes the menu, so
            // the return skips a second refresh.
            if (mActionBarHandler.isMultiSelectWithItem() && mActionBarHandler.getSelectedCount() == 0) {
                leaveMultiSelect();
                return;
            }
            MusicUtils.showMultiSelectOptions(mActionBarHandler, getCurrentAdapterList(), mCurrentAdapter, true,
                    mHasAccount);
        }
        mActivity.refreshMenu(this, mMenu);
    }

    /**
     * With false in any mode but 5, it starts a cloud database sync, unless the no-sync dialog is
     * shown. The list reloads later through message 6102. Otherwise it clears queued requests and
     * refetches now.
     */
    private void refresh(boolean forceRreshUi) {
        if (mCurrentAdapter != 5 && !forceRreshUi) {
            if (!Sys.checkNoSyncModeAndShowDialog(mActivity, false)) {
                Sys.startCloudMediaDbSync(mActivity);
                mActionBarHandler.setLoadingVisible(true);
            }
        } else {
            // Clearing the queue keeps older pending requests from landing after the new fetch.
            mDataManager.clearRequestQueue();
            if (mCurrentAdapter == 5) {
                parsePlaylistData(false);
            } else {
                startDataFetcher();
                updateActionFunctions();
            }
        }
    }

    /**
     * Leaves multi-select before deleting. Mode 5 collects checked playlist rows and removes them
     * from mPlaylist, and other modes delete the handler's selected items.
     */
    private void confirmDelete() {
        if (mActionBarHandler.isMultiSelect()) {
            leaveMultiSelect();
        }
        boolean showDialog;
        if (mCurrentAdapter == 5) {
            ArrayList<PlayerAudioInfo> deletedList = new ArrayList<PlayerAudioInfo>();
            for (PlayerAudioInfo item : mPlaylistAdapterItems) {
                if (item != null && item.checked) {
                    deletedList.add(item);
                }
            }
            showDialog = mDeleteHandler.deletePlaylistContents(deletedList, mPlaylist);
        } else {
            showDialog = mDeleteHandler.deleteItems(mActionBarHandler.getSelectedItems());
        }
        // The non-cancelable dialog is closed when the handler gets the success or error message.
        if (showDialog && mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    private DeleteHandler mDeleteHandler;


    // Release resource for Java heap
    private void releaseRes() {
        if (mPlaylistContentAdapter != null) {
            mPlaylistContentAdapter = null;
        }

        if (mPlaylistAdapterItems != null) {
            mPlaylistAdapterItems.clear();
            mPlaylistAdapterItems = null;
        }
    }

    /**
     * Only list-related messages are removed, matching those that would index into lists that are
     * about to change.
     */
    private void removeHandlerMsg() {
        if(mHandler != null) {
            mHandler.removeMessages(1009);
            mHandler.removeMessages(1006);
            mHandler.removeMessages(6001);
            mHandler.removeMessages(3003);
        }
    }

    /**
     * Source 2 with PC id -1 has nothing to fetch, so the loader is not started.
     */
    private void startDataFetcher() {
        if (mInputedMediaSource == 2 && mCloudPCId == -1L) {
            return;
        }
        // Resetting to zero before counting one fetch means only one completion is expected, even
        // if a previous fetch was still pending.
        mProgressCount = 0;
        mActionBarHandler.setLoadingVisible(true);
        mProgressCount++;
        // Modes 6 to 8 pass a single key: album id, artist name or genre name. Other modes pass an
        // empty list.
        ArrayList<String> idList = new ArrayList<String>();
        if (mCurrentAdapter == 6) {
            idList.add(mInputedAlbumID);
        } else if (mCurrentAdapter == 7) {
            idList.add(mInputedArtistName);
        } else if (mCurrentAdapter == 8) {
            idList.add(mInputedGenreName);
        }
        mDataManager.startFetchData(mInputedMediaSource, mCurrentAdapter, idList);
    }

    // Parse playlist data if adapter type is LST_PLAYLISTS
    private void parsePlaylistData(boolean runOnUIThread) {
        // The parser gets mHandler, so its results come back on the same handler thread as other
        // fetches.
        mActionBarHandler.setLoadingVisible(true);
        PlayListContentParser p = new PlayListContentParser();
        p.startParseTask(mActivity, mHandler, mInputedPlaylistId, mDataManager,
                mActivity.getDBManager(),
                runOnUIThread);
    }

    /**
     * Both indexes must be distinct and within the playlist list. For example, 2 to 5 in an 8-row
     * list is accepted, and 3 to 8 is not. The move is recorded in mPlaylist by each row's
     * posInList and mirrored in the adapter rows.
     */
    public boolean moveItemPosition(int from, int to) {
        int listSize = mPlaylistAdapterItems.size();
        // The result reports only whether the indexes were valid, even when mPlaylist is null and
        // nothing moved.
        boolean b = from != to && from >= 0 && to >= 0 && from < listSize && to < listSize;
        if (b) {
            if (mPlaylist != null) {
                mPlaylist.MoveSongsInList(mPlaylistAdapterItems.get(from).posInList,
                        mPlaylistAdapterItems.get(to).posInList);
                MusicUtils.rearrangePlaylistContentList(mPlaylistAdapterItems, from, to);
            } else {
                Log.e(TAG, "playlist is null");
            }
        }

        return b;
    }

    /**
     * Returns true when Back only left multi-select or reorder mode, so the activity should not
     * handle it.
     */
    public boolean onBackKey() {
        if (mActionBarHandler != null) {
            if (mActionBarHandler.isMultiSelect()) {
                leaveMultiSelect();
                return true;
            } else if (mActionBarHandler.isReorderMode()) {
                leaveRearrangeMode();
                return true;
            }
        }

        return false;
    }

    /**
     * Key used for DataManager's container and for pin calls: album id in mode 6, artist name in
     * 7, genre name in 8, else null.
     */
    private String getAlbumIdentifier() {
        String ret = null;
        switch (mCurrentAdapter) {
            case 6:
                ret = mInputedAlbumID;
                break;
            case 7:
                ret = mInputedArtistName;
                break;
            case 8:
                ret = mInputedGenreName;
                break;
            default:
                break;
        }
        return ret;
    }

    private PlaylistHandler mPlaylistHandler;

    private SelectPlaylistDialog mSelectPlaylistDialog;

    /**
     * Called when the user picks a playlist. It shows the progress dialog and adds the selected
     * items, and the handler closes the dialog with the result message.
     */
    private final OnDialogResultListener mDialogResultListener = new OnDialogResultListener() {
        @Override
        public void onResult(int button, String value) {
            mProgressDialog.show();
            mPlaylistHandler.startAddToPlaylist(mHandler, button, value,
                    mActionBarHandler.getSelectedItems(), mCurrentAdapter, mCloudPCId);
        }
    };

    /**
     * Only works once the list view and activity exist. It is called again after leaving
     * multi-select or reorder mode, which remove the view.
     */
    public void addPullToRefreshView() {
        if (mPullToRefreshAttacher != null && mActivity != null && mListView != null) {
            mPullToRefreshAttacher.addRefreshableView(mListView, mActivity.mOnPullToRefreshListener);
        }
    }

    /**
     * Offers one choice, select all or deselect all, depending on whether everything is already
     * selected.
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
     * In with-item mode, deselect all leaves multi-select completely; otherwise it unchecks rows
     * and stays in selection.
     */
    private QuickActionPopupWindow.OnQuickItemClickListener mQuickItemClickListener =
            new QuickActionPopupWindow.OnQuickItemClickListener() {
                @Override
                public void onClick(View widget, int id, int position) {
                    mQPopupWindow.dismiss();
                    switch (id) {
                        case R.string.deselect_all:
                            if (mActionBarHandler.isMultiSelectWithItem()) {
                                leaveMultiSelect();
                            } else {
                                mActionBarHandler.deselectAll();
                                updateActionFunctions();
                                notifyAdapterChange();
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

    private final OnClickListener mCancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            leaveMultiSelect();
        }
    };

    /**
     * With no playlists available, it leaves multi-select instead of showing an empty dialog.
     */
    private void addToPlayList() {
        final ArrayList<PlayList> playlists = mPlaylistHandler.getPlaylists();
        if (playlists == null) {
            leaveMultiSelect();
            return;
        }
        ArrayList<String> playlistNames = new ArrayList<String>();
        for (final PlayList item : playlists) {
            playlistNames.add(item.Name);
        }
        mSelectPlaylistDialog.setDialogType(0);
        mSelectPlaylistDialog.setPlaylist(playlistNames);
        mSelectPlaylistDialog.show();
    }

    /**
     * Every handled action ends with refreshMenu, except one deferred for unloaded rows, which
     * returns false at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        mMenu.close();
        int id = item.getItemId();
        // In multi-select (except MENU_ITEM_SLIDESHOW), if the selection still holds unloaded null
        // rows, the action is stored in mView's tag and a progress dialog is shown.
        // checkIfMultiSelectFunctionContinue replays it after the pages arrive.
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
            case Def.MENU_ITEM_SEARCH:
                SearchCore.sClearCache = true;
                mActivity.enterSearch(false);
                break;
            case Def.MENU_ITEM_SHOW_CLOUD:
                MusicUtils.sHideCloudContent = false;
                refresh(true);
                result = true;
                break;
            case Def.MENU_ITEM_HIDE_CLOUD:
                MusicUtils.sHideCloudContent = true;
                refresh(true);
                result = true;
                break;
            case Def.MENU_ITEM_ADD_FILE: // Launch add local file activity.
                mActivity.launchAddFileFrag();
                break;
            case Def.MENU_ITEM_DOWNLOAD_QUEUE:
            case Def.MENU_ITEM_UPLOAD_QUEUE: {
                // MENU_ITEM_DOWNLOAD_QUEUE opens mode 1; MENU_ITEM_UPLOAD_QUEUE opens mode 2.
                int mode = id == Def.MENU_ITEM_DOWNLOAD_QUEUE ? 1 : 2;
                mActivity.enterTransmissionActivity(mode);
                break;
            }

            case Def.MENU_ITEM_DETAILS:
                // Uses the first checked row. If none is checked, mPos keeps the last long-pressed
                // index.
                int multiSelectPos = 0;
                for (int i = 0; i < getCurrentAdapterList().size(); i++) {
                    if (getCurrentAdapterList().get(i) != null && getCurrentAdapterList().get(i).checked) {
                        multiSelectPos = i;
                        mPos = multiSelectPos;
                        break;
                    }
                }

                openDetailDialog(getCurrentAdapterList().get(mPos));
                leaveMultiSelect();
                result = true;
                break;
            // Falls through to MENU_ITEM_REMOVE_CACHE with pin set to true.
            case Def.MENU_ITEM_OFFLINE:
                AnalyticsUtil.getInstance().sendEvent("download", "cloud", 0L);
                // fall through
            case Def.MENU_ITEM_REMOVE_CACHE: {
                // OFFLINE pins and REMOVE_CACHE unpins. With cloud content hidden, unpinned rows
                // are removed from the list.
                boolean pin = id == Def.MENU_ITEM_OFFLINE;
                boolean needRefresh;
                if (mCurrentAdapter == 5) {
                    needRefresh = mPinHandler.pinPlaylistItems(getAlbumIdentifier(),
                            getCurrentAdapterList(), pin);
                } else {
                    needRefresh = mPinHandler.pinItems(getAlbumIdentifier(), getCurrentAdapterList(),
                            pin);
                }
                if (needRefresh) {
                    if (!pin && MusicUtils.sHideCloudContent) {
                        // Hide cloud content.
                        MusicUtils.removeSelectedItems(getCurrentAdapterList());
                        checkContentIsEmpty();
                        notifyAdapterChange();
                    }
                    leaveMultiSelect();
                }
                break;
            }
            case Def.MENU_ITEM_REMOVE_FROM_PLAYLIST:
            case Def.MENU_ITEM_CONFIRM_DELETE: {
                confirmDelete();
                result = true;
                break;
            }
            case Def.MENU_ITEM_CANCEL_DELETE:
                result = true;
                break;
            // Plays every selected row through openPlayerBySong(-1), then leaves multi-select.
            case Def.MENU_ITEM_SLIDESHOW: {
                openPlayerBySong(-1);
                leaveMultiSelect();
                result = true;
                break;
            }
            case Def.MENU_ITEM_DELETE:
                mActionBarHandler.showConfirmDeleteDialog(mCurrentAdapter);
                break;
            case Def.MENU_ITEM_SELECT_ITEM:
                enterMultiSelect();
                result = true;
                break;
            case Def.MENU_ITEM_ADD_TO_PLAYLIST: {
                addToPlayList();
                result = true;
                break;
            }
            case Def.MENU_ITEM_PLAYLIST_REORDER:
                enterRearrangeMode();
                break;
            // false takes the sync path in refresh for every mode except 5.
            case Def.MENU_ITEM_REFRESH:
                refresh(false);
                break;
            case android.R.id.home:
                mActivity.onBackPressed();
                break;
            // Menu id 6200 is handled like handler message 6200: the cloud state is reread and
            // rows redrawn.
            case 6200:
                mIoacState = mActivity.getCloudState();
                mListView.invalidateViews();
                break;
            case Def.MENU_ITEM_SETTINGS:
                MusicUtils.startSettingsActivity(mActivity);
                result = true;
                break;
            default:
                break;
        }
        // Updates the menu after each action, since many actions change mode or selection.
        mActivity.refreshMenu(this, mMenu);
        return result;
    }


}
