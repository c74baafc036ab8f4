/*
 * Keeps list rows in step with transfer progress. onReceive reads the id, status and direction of
 * each broadcast and walks the list last given to setAdapterList. A song row that matches takes
 * the new values, and a container row that holds a finished download counts one more pinned song.
 * Only the range of changed positions is then checked against the screen. The setters share their
 * flags with onReceive, so nothing updates until setAdapterList has supplied a list.
 */
package com.galdador.c5music.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galdador.c5music.function.component.DataManager;
import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
import com.galdador.c5music.utility.ActionBarHandler;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.component.downloader.DownloadManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.uploader.UploadManager;

import java.util.ArrayList;

/**
 * Follows the pin-download and upload status broadcasts of the transfer managers: the rows of the
 * list it was given take the new status, direction and progress, and the visible ones are redrawn.
 * A finished download also posts 1016 (obj: the song) so a list that hides online content can
 * show it.
 */
public class ContentTransmissionReceiver extends BroadcastReceiver {
    private static final int MSG_TRANSMISSION_ITEM_CHANGED = 1016;

    private final Context mContext;
    private final ActionBarHandler mActionBarHandler;
    private final Handler mHandler;
    private final DataManager mDataManager;

    private ArrayList<? extends BaseListItem> mList;
    /**
     * This default matches none of the cases in inCollection, so container rows are not counted
     * until a real adapter type is set.
     */
    private int mAdapterType = -1000;
    private AbsListView mListView;
    private boolean mIsCollectionView;
    private boolean mIsReorderMode;

    public ContentTransmissionReceiver(Context context, PinManager pinManager, UploadManager uploadManager,
            ActionBarHandler actionBarHandler, Handler handler, DataManager dataManager) {
        mContext = context;
        mActionBarHandler = actionBarHandler;
        mHandler = handler;
        mDataManager = dataManager;
    }

    public ContentTransmissionReceiver(Context context, Handler handler, DataManager dataManager) {
        // With no action bar handler, a finished or failed transfer refreshes no count here.
        this(context, null, null, null, handler, dataManager);
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_STATUS);
        filter.addAction(UploadManager.ACTION_UPLOAD_STATUS);
        return filter;
    }

    /**
     * The list is stored by reference and its rows are changed in place, so the adapter that shows
     * them sees the new values.
     */
    public void setAdapterList(ArrayList<? extends BaseListItem> list, int adapterType, AbsListView listView) {
        mList = list;
        mAdapterType = adapterType;
        mListView = listView;
    }

    public void setIsCollectionView(boolean isCollectionView) {
        mIsCollectionView = isCollectionView;
    }

    public void setIsReorderMode(boolean isReorderMode) {
        mIsReorderMode = isReorderMode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which fails both checks and returns early.
        String action = intent == null ? null : intent.getAction();
        if (!DownloadManager.ACTION_DOWNLOAD_STATUS.equals(action) && !UploadManager.ACTION_UPLOAD_STATUS.equals(action)) {
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_ID, -1);
        String objectId = intent.getStringExtra(DownloadManager.EXTRA_OBJECT_ID);
        int status = intent.getIntExtra(DownloadManager.EXTRA_STATUS, DownloadManager.STATUS_DEFAULT);
        int direction = intent.getIntExtra(DownloadManager.EXTRA_DIRECTION, DownloadManager.DIRECTION_NONE);
        boolean done = status == DownloadManager.STATUS_DONE;
        // Failed and default also count as final, because they too end a transfer for the action
        // bar count.
        boolean finalState = done || status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_DEFAULT;

        int first = -1;
        int last = -1;
        ArrayList<? extends BaseListItem> list = mList;
        // With no object id and an id that is not positive (the default is -1), no row can match,
        // so the scan is skipped.
        if (list != null && (objectId != null || id > 0)) {
            for (int i = 0; i < list.size(); i++) {
                BaseListItem item = list.get(i);
                if (item == null) {
                    continue;
                }
                boolean changed;
                // In a collection view every row is handled as a container. A container row
                // changes only when a download finishes for a song that belongs to it.
                if (mIsCollectionView || MusicUtils.isContainerType(item.category)) {
                    changed = done && direction == DownloadManager.DIRECTION_DOWNLOAD && inCollection(item, intent)
                            && countPinned(item);
                } else {
                    changed = isSong(item, objectId, id) && updateSong(item, intent);
                }
                if (changed) {
                    // The first and last changed indexes bound the range that is checked; for
                    // example, changes at 3 and 7 give 3..7.
                    first = first < 0 ? i : first;
                    last = i;
                }
            }
        }
        // In reorder mode rows still take their new values but are not redrawn.
        if (first >= 0 && !mIsReorderMode) {
            redraw(first, last);
        }

        if (finalState && mActionBarHandler != null) {
            // A broadcast without a direction is counted as a download.
            mActionBarHandler.updateCount(0, direction == DownloadManager.DIRECTION_NONE
                    ? DownloadManager.DIRECTION_DOWNLOAD : direction);
        }
        if (done && direction == DownloadManager.DIRECTION_DOWNLOAD && mHandler != null && MusicUtils.sHideCloudContent) {
            // The song is null when there is no data manager or no positive id, and the message is
            // still sent with that null.
            Object song = mDataManager != null && id > 0 ? mDataManager.queryCloudSongInfo(id) : null;
            mHandler.sendMessage(mHandler.obtainMessage(MSG_TRANSMISSION_ITEM_CHANGED, song));
        }
    }

    private static boolean isSong(BaseListItem item, String objectId, long id) {
        if (objectId != null) {
            // An object id takes precedence: when the broadcast has one, the numeric id is
            // ignored.
            return objectId.equals(item.objectId);
        }
        return item.id == id;
    }

    private static boolean updateSong(BaseListItem item, Intent intent) {
        // Each missing extra defaults to the row's own value, so an absent extra never counts as a
        // change.
        int status = intent.getIntExtra(DownloadManager.EXTRA_STATUS, item.status);
        int direction = intent.getIntExtra(DownloadManager.EXTRA_DIRECTION, item.direction);
        int source = intent.getIntExtra(DownloadManager.EXTRA_SOURCE, item.source);
        int percentage = intent.getIntExtra(DownloadManager.EXTRA_PERCENTAGE, item.percentage);
        String copy = intent.getStringExtra(DownloadManager.EXTRA_LOCAL_COPY_PATH);
        // The local copy path is not compared, so a broadcast that differs only in that path
        // returns false and the row keeps its old path.
        if (item.status == status && item.direction == direction && item.source == source
                && item.percentage == percentage) {
            return false;
        }
        item.status = status;
        item.direction = direction;
        item.source = source;
        item.percentage = percentage;
        item.localCopyPath = copy;
        item.updatePined();
        return true;
    }

    /** Whether the song of the broadcast is in this album (by collection id), artist or genre row. */
    private boolean inCollection(BaseListItem item, Intent intent) {
        // A row's own category wins when it is a container type; otherwise the list's adapter type
        // decides.
        int type = MusicUtils.isContainerType(item.category) ? item.category : mAdapterType;
        switch (type) {
        case 1:
            return item.objectId != null && item.objectId.equals(intent.getStringExtra(DownloadManager.EXTRA_COLLECTION_ID));
        case 2:
            return item.title != null && item.title.equals(intent.getStringExtra(DownloadManager.EXTRA_ARTIST));
        case 3:
            return item.title != null && item.title.equals(intent.getStringExtra(DownloadManager.EXTRA_GENRE));
        default:
            return false;
        }
    }

    private static boolean countPinned(BaseListItem item) {
        // The count is capped at songCount: with 5 of 5 pinned it stays 5 and the row is not
        // marked changed.
        if (item.pinnedCount >= item.songCount) {
            return false;
        }
        item.pinnedCount++;
        return true;
    }

    /** Redraws the list rows of these list positions if any of them is on screen. */
    private void redraw(int first, int last) {
        AbsListView view = mListView;
        if (view == null) {
            return;
        }
        // Header views shift adapter positions: with 1 header, rows 3..7 sit at view positions
        // 4..8 and are redrawn when the visible range 0..5 overlaps them.
        int headers = view instanceof ListView ? ((ListView) view).getHeaderViewsCount() : 0;
        int firstVisible = view.getFirstVisiblePosition();
        int lastVisible = view.getLastVisiblePosition();
        if (first + headers <= lastVisible && last + headers >= firstVisible) {
            // This redraws every visible child, not just the changed rows.
            view.invalidateViews();
        }
    }
}
