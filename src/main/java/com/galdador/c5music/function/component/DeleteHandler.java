/*
 * Deletes songs, collections, playlists and playlist entries on background threads, and reports
 * each outcome as a text message sent to the shared Handler with what 1005. Item and collection
 * deletion both go through privateDeleteItemsOrError. It removes remote items through a
 * DatasetAccessHttpClient and local ones from the MediaStore and disk, cancels pending uploads and
 * queues unpin requests. It then deletes the collected ids from the cloud media table. The
 * activity's mIsDeleting flag is set during that work and cleared on every return path. Playlist
 * deletion works instead on PlayList objects obtained from the activity's database manager.
 */
package com.galdador.c5music.function.component;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.utility.SortTypeCache;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.component.uploader.UploadManager;
import com.galdador.cloudbaselib.httpclient.DatasetAccessHttpClient;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.cache.data.PlayList;

import java.io.File;
import java.util.ArrayList;

public class DeleteHandler {

    private static final String TAG = "DeleteHandler";

    /**
     * Application context, used for strings, preferences and the content resolver on the worker
     * threads.
     */
    private Context mContext;
    private Handler mHandler;
    private CcdiClient mCcdiClient;
    private PinHandler mPinHandler;
    private DataManager mDataManager;
    private MainActivity mActivity;

    /**
     * Created in the constructor and used only to cancel uploads of items that are still being
     * sent.
     */
    private UploadManager mUploadManager = null;

    public DeleteHandler(MainActivity activity, Handler handler, CcdiClient ccdiClient,
            DataManager dataManager, PinHandler pinHandler) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mHandler = handler;
        mCcdiClient = ccdiClient;
        mDataManager = dataManager;
        mPinHandler = pinHandler;
        mUploadManager = new UploadManager(mActivity);
    }

    /**
     * A runtime exception while deleting clears the deleting flag and yields the generic error
     * text, so the result message is still sent.
     */
    private String privateDeleteItemsOrError(ArrayList<? extends FragItemObj.BaseListItem> deletedList) {
        try {
            return privateDeleteItems(deletedList);
        } catch (RuntimeException e) {
            L.e(TAG, "privateDeleteItems has RuntimeException!!");
            e.printStackTrace();
            mActivity.mIsDeleting = false;
            return mContext.getString(R.string.error);
        }
    }

    private String privateDeleteItems(ArrayList<? extends FragItemObj.BaseListItem> deletedList) {
        // Set before any work starts and cleared again just before the message is returned below.
        mActivity.mIsDeleting = true;

        int error_code = 0;
        boolean deleted = false;
        boolean has_account = Sys.isSignedInAcerCloud(mContext);
        CcdiClient.LocalHttpInfo http_info = new CcdiClient.LocalHttpInfo();
        // Stays -1 when signed out or when fetching the local HTTP info fails, which keeps the
        // remote branch below from running.
        int result_code = -1;

        // Falls back to Long.MAX_VALUE when no device id is stored. It is passed to
        // deleteMediaFile as a string and used to find the media table URI.
        long pcdevId = GlobalPreferencesManager.getLong(mContext, "cloud_pc_device_id", Long.MAX_VALUE);

        DatasetAccessHttpClient deletePSNClient = null;
        if (has_account) {
            try {
                result_code = mCcdiClient.getLocalHttpInfo(http_info);
                String userId = String.valueOf(GlobalPreferencesManager.getLong(
                        mContext, "cloud_user_id", -32238L));
                deletePSNClient = new DatasetAccessHttpClient(http_info,
                        userId, "/media_rf");
            } catch (AcerCloudException e) {
                L.e(TAG, "getLocalHttpInfo has AcerCloudException!!");
                e.printStackTrace();
            }
        }

        // idList holds row ids to remove from the cloud media table, tempFakeIdList holds remote
        // items deleted on the server that must be unpinned, and uploadList holds items whose
        // upload is cancelled.
        ArrayList<Long> idList = new ArrayList<Long>();
        ArrayList<FragItemObj.BaseListItem> tempFakeIdList = new ArrayList<FragItemObj.BaseListItem>();
        ArrayList<FragItemObj.BaseListItem> uploadList = new ArrayList<FragItemObj.BaseListItem>();

        int length = deletedList.size();
        for (int i = 0; i < length; i++) {
            FragItemObj.BaseListItem item = deletedList.get(i);
            // Null entries and the placeholder with objectId "fakeItem_objectId" are skipped and
            // counted nowhere.
            if ((item == null) || (item.objectId.equals("fakeItem_objectId"))) {
                continue;
            }
            if (item.source == 2) {
                // Remote items are skipped without an error when the local HTTP info is invalid, and
                // with an error when it could not be fetched.
                if ((deletePSNClient != null) && (result_code == 0)
                        && (http_info.isValid())) {
                    if (item.direction == 2) {
                        // items still being uploaded get their upload cancelled instead
                        uploadList.add(item);
                    } else {
                        if (deletePSNClient.deleteMediaFile(item.objectId, String.valueOf(pcdevId),
                                "music")) {
                            idList.add(Long.valueOf(item.id));
                            tempFakeIdList.add(item);
                        } else {
                            // Only the error is recorded; the remaining items are still processed,
                            // and the success message is replaced by this error text.
                            error_code = R.string.psn_action_error;
                        }
                    }
                } else if (has_account && (deletePSNClient == null)) {
                    error_code = R.string.psn_action_error;
                }
            } else if (item.source == 1) {
                idList.add(Long.valueOf(item.id));
            }

            // Any item with a positive localId, whatever its source, is also removed from the
            // MediaStore. The file on disk is deleted only when that row was actually removed and
            // a path is known.
            if (item.localId > 0) {
                deleted = (mContext.getContentResolver().delete(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.AudioColumns._ID + "=" + item.localId,
                        null) > 0);
                if (deleted && !TextUtils.isEmpty(item.localOriginalPath)) {
                    File file = new File(item.localOriginalPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        /* remove from Pin table for PSN song */
        if (tempFakeIdList.size() > 0) {
            // Only items the server confirmed as deleted are unpinned.
            mPinHandler.getPinManager().addItemUnpinRequest(tempFakeIdList);
        }

        if (uploadList.size() > 0) {
            for(ImageDLItem uploadItem : uploadList) {
                mUploadManager.cancelUploadItem(uploadItem);
            }
        }

        // Cancelled uploads and ids queued for table deletion are counted; for example, 2
        // cancelled uploads plus 3 deleted ids gives 5 in the plural success message.
        int uploadItemAmount = uploadList.size();
        int deleteItemAmount = idList.size();
        int amount = uploadItemAmount + deleteItemAmount;

        // remove actual items
        if (deleteItemAmount > 0) {
            // Prefers the DataManager's URI and otherwise looks up the media table for pcdevId.
            // With neither available, the rows stay in the table and only a warning is logged.
            Uri psnUri = mDataManager.getPsnUri();
            if (psnUri == null) {
                psnUri = CloudMediaManager.getMediaTableUri(mContext, pcdevId);
            }

            if (psnUri != null) {
                int count = CloudMediaManager.deleteCloudDataByIds(mContext, idList, psnUri);
                L.i(TAG, "idList size: " +  idList.size() + ", deleted count: " + count);
            } else {
                L.w(TAG, "psnUri is null.");
            }
        }

        String message = null;
        // Any recorded error replaces the success text and skips the analytics event, even if
        // other items were deleted.
        switch (error_code) {
        case 0:
            AnalyticsUtil.getInstance().sendEvent(
                    "delete",
                    null, amount);
            // Exactly one item gives the singular text; zero or more than one uses the plural
            // format with the count.
            if (amount == 1) {
                message = mContext.getString(R.string.message_song_deleted_successful);
            } else {
                message = mContext.getString(R.string.message_songs_deleted_successful, amount);
            }
            break;
        default:
            message = mContext.getString(error_code);
            break;
        }

        mActivity.mIsDeleting = false;

        return message;
    }

    /**
     * Runs only when signed out, or when signed in and checkNetworkIoac(3, -1, null) returns true.
     * In that case it starts a thread and returns true at once; otherwise it returns false and
     * does nothing. The result text later reaches mHandler as obj of a message with what 1005.
     */
    public boolean deleteItems(final ArrayList<? extends FragItemObj.BaseListItem> deletedList) {
        boolean has_account = Sys.isSignedInAcerCloud(mContext);
        if (!has_account || mActivity.checkNetworkIoac(3, -1, null)) {
            new Thread() {
                @Override
                public void run() {
                    // An empty list is only logged; processing continues and produces a success
                    // message with a count of 0.
                    if (deletedList.size() == 0) {
                        L.w(TAG, "deletedList is empty!");
                    }

                    String msg = privateDeleteItemsOrError(deletedList);
                    if (mHandler != null) {
                        mHandler.sendMessage(mHandler.obtainMessage(1005, msg));
                    }
                }
            }.start();
            return true;
        }
        return false;
    }

    /**
     *  Delete individual collections.
     *  */
    public boolean deleteCollections(final int collectionType, final ArrayList<? extends FragItemObj.BaseListItem> deletedList) {
        // Uses the same gate as deleteItems. The thread collects each collection's key, queues
        // unpin requests for remote collections, asks DataManager for their songs (mode 2 when
        // signed in, 1 otherwise) and deletes those songs like single items.
        final boolean has_account = Sys.isSignedInAcerCloud(mContext);
        if (!has_account || mActivity.checkNetworkIoac(3, -1, null)) {
            new Thread() {
                @Override
                public void run() {
                    String msg = null;
                    ArrayList<FragItemObj.BaseListItem> unpinList = new ArrayList<FragItemObj.BaseListItem>();
                    ArrayList<String> idList = new ArrayList<String>();
                    for (FragItemObj.BaseListItem item : deletedList) {
                        // type 1 collections are looked up by object id, the others by title
                        if (collectionType == 1) {
                            idList.add(item.objectId);
                        } else {
                            idList.add(item.title);
                        }
                        if (item.source == 2) {
                            unpinList.add(item);
                        }
                    }

                    // remove from the pin table
                    if (has_account && unpinList.size() > 0) {
                        // Unpinning is skipped when signed out, even if some items have source 2.
                        mPinHandler.getPinManager().addAlbumUnpinRequest(unpinList);
                    }

                    if (idList.size() == 0) {
                        L.w(TAG, "idList is empty!");
                    }

                    ArrayList<FragItemObj.PlayerAudioInfo> toDeleteItemList = mDataManager.getSongs(has_account ? 2 : 1,
                            collectionType, idList);
                    if (toDeleteItemList != null) {
                        msg = privateDeleteItemsOrError(toDeleteItemList);
                    }

                    if (mHandler != null) {
                        // msg is still null only when getSongs returned null, so the generic error
                        // is sent.
                        if (msg == null) {
                            msg = mContext.getString(R.string.error);
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(1005, msg));
                    }
                }
            }.start();
            return true;
        }
        return false;
    }

    /**
     * Always starts a thread and returns true, with no account or network check. Success counts
     * only database deletions. The XML copy is removed as well only when signed in.
     */
    public boolean deletePlaylist(final ArrayList<? extends ImageDLItem> deletedList) {
        Thread deletePlaylistThread = new Thread() {
            @Override
            public void run() {
                 int success = 0;
                 String message = null;
                try {
                    int length = deletedList.size();
                    if (length == 0) {
                        L.w(TAG, "deletedList is empty!");
                        // This early return still passes through finally, so an empty list sends
                        // the generic error message.
                        return;
                    }

                    for (int i = 0; i < length; i++) {
                        // Elements must be BaseListItem; a failed cast exits through finally,
                        // which sends the error message.
                        FragItemObj.BaseListItem item = (FragItemObj.BaseListItem) deletedList.get(i);

                        // reserved playlist ids are never deleted
                        if ((item.id == -9223372036854775806L)
                                || (item.id == -9223372036854775807L)) {
                            continue;
                        }

                        PlayList playList = mActivity.getDBManager().getPlaylist(item.id);
                        if (playList != null) {
                            if (playList.DeleteFromDB()) {
                                ++success;
                                SortTypeCache.sPlaylistListItems.remove(item);
                                if (Sys.isSignedInAcerCloud(mContext)) {
                                    playList.DeleteFromXML(mContext, -1, null);
                                }
                            }
                        }
                        SortTypeCache.sPlaylistListItems.remove(item);
                    }

                    AnalyticsUtil.getInstance().sendEvent(
                            "delete_playlist",
                            null, success);
                    // One deletion gives the singular text; zero or several use the plural format
                    // with the count.
                    if (success == 1) {
                        message = mContext.getString(R.string.message_playlist_deleted_successful);
                    } else {
                        message = mContext.getString(R.string.message_playlists_deleted_successful, success);
                    }
                } finally {
                    if (message == null) {
                        message = mContext.getString(R.string.error);
                    }
                    if (mHandler != null) {
                        mHandler.sendMessage(mHandler.obtainMessage(1005, message));
                    }
                }
            }
        };
        deletePlaylistThread.start();
        return true;
    }

    /**
     * Each item's posInList indexes playList.GetSongs(), so the positions must match the
     * playlist's current song order. The last-modified time is updated, the songs are removed from
     * the database and, when signed in, the XML is saved regardless of the database result. Always
     * returns true.
     */
    public boolean deletePlaylistContents(
            final ArrayList<FragItemObj.PlayerAudioInfo> deletedList,
            final PlayList playList) {
        Thread deletePlaylistThread = new Thread() {
            @Override
            public void run() {
                String message = null;
                try {
                    ArrayList<DlnaAudio> deletedSongs = new ArrayList<DlnaAudio>();
                    int length = deletedList.size();
                    if (length == 0) {
                        L.w(TAG, "deletedList is empty!");
                        // The early return still runs finally, which clears the list and sends the
                        // generic error.
                        return;
                    }

                    for (int i=0 ; i<length ; ++i) {
                        FragItemObj.PlayerAudioInfo item = deletedList.get(i);
                        // Null entries are skipped, so amount counts only the non-null positions.
                        if (item != null) {
                            deletedSongs.add(playList.GetSongs().get(item.posInList));
                        }
                    }

                    int amount = deletedSongs.size();
                    playList.UpdateLastModify();
                    boolean deleted = playList.DeleteSongsFromDB(deletedSongs);
                    if (Sys.isSignedInAcerCloud(mContext)) {
                        playList.SaveToXML(mContext, -1, null);
                    }
                    deletedSongs.clear();

                    // When the database delete fails, message stays null and the generic error is
                    // sent.
                    if (deleted) {
                        AnalyticsUtil.getInstance().sendEvent(
                                "delete_from_playlist",
                                null,
                                amount);
                        if (amount == 1) {
                            message = mContext.getString(R.string.message_song_removed_successful);
                        } else {
                            message = mContext.getString(R.string.message_songs_removed_successful, amount);
                        }
                    }
                } finally {
                    // The caller's list is emptied in every outcome, including an early return or
                    // an exception.
                    deletedList.clear();
                    if (mHandler != null) {
                        if (message == null) {
                            message = mContext.getString(R.string.error);
                        }
                        mHandler.sendMessage(mHandler.obtainMessage(1005, message));
                    }
                }
            }
        };
        deletePlaylistThread.start();
        return true;
    }
}
