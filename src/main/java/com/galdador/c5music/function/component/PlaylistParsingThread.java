/*
 * Builds, on a background thread, the list of playlist rows shown to the user and posts it to the
 * given Handler as message 1006, with the list as the message object. The list starts with the
 * recently-added and recently-played items from MusicUtils. One row follows for each playlist
 * returned by the PlaylistHandler, with its song count, subtitle, source and thumbnail set.
 * Calling interrupt() sets a volatile flag, and run() then drops the finished list instead of
 * posting it.
 */
package com.galdador.c5music.function.component;

import android.os.Handler;
import android.os.Message;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudmediacorelib.cache.data.PlayList;

import java.util.ArrayList;

public class PlaylistParsingThread extends Thread {

    private static final String TAG = "PlaylistParsingThread";
    private Handler mHandler;
    private PlaylistHandler mPlaylistHandler;
    private MainActivity mActivity;
    private boolean mHasAccount;
    /**
     * Written by the caller's thread in interrupt() and read by run(). It is volatile so the
     * worker thread sees the change.
     */
    private volatile boolean mInterrupted = false;

    public PlaylistParsingThread(MainActivity activity, Handler handler, PlaylistHandler playlistHandler, boolean hasAccount) {
        mHandler = handler;
        mPlaylistHandler = playlistHandler;
        mActivity = activity;
        mHasAccount = hasAccount;
    }

    @Override
    public void run() {
        super.run();

        ArrayList<FragItemObj.BaseListItem> itemList = new ArrayList<FragItemObj.BaseListItem>();

        parsePlaylistData(itemList);

        // Checked only after all parsing is done, so an interrupted thread still does the full
        // work but sends nothing.
        if (mInterrupted) {
            return;
        }

        // The whole list is handed over as msg.obj, and both int arguments are 0.
        Message msg = mHandler.obtainMessage(1006, 0, 0, itemList);
        mHandler.sendMessage(msg);
    }

    @Override
    public void interrupt() {
        // run() checks this flag, not the thread's interrupt status.
        mInterrupted = true;
        super.interrupt();
    }

    private void parsePlaylistData(ArrayList<FragItemObj.BaseListItem> itemList) {
        FragItemObj.BaseListItem baseItem;
        baseItem = MusicUtils.getRecentlyAddedPlaylistItem(mActivity);
        itemList.add(baseItem);

        baseItem = MusicUtils.getRecentlyPlayedPlaylistItem(mActivity);
        itemList.add(baseItem);

        int songCount;
        // Defaults to -1 when the preference is absent. Only the five-argument song count below
        // uses it.
        long cloudPCId = GlobalPreferencesManager.getLong(mActivity.getApplicationContext(), "cloud_pc_device_id", -1L);
        ArrayList<PlayList> playlistArray = mPlaylistHandler.getPlaylists();
        for (PlayList item : playlistArray) {
            baseItem = new FragItemObj.BaseListItem();
            baseItem.category = 0;
            baseItem.id = item.SavedDBId;
            baseItem.title = item.Name;
            baseItem.displayName = baseItem.title;
            // When cloud content is hidden and an account is present, the overload that also takes
            // the cloud PC id and the hide flag is used. Otherwise the three-argument count is
            // used.
            if (MusicUtils.sHideCloudContent && mHasAccount) {
                songCount = item.getSongCount(MainActivity.sLocalDeviceId, MainActivity.sCloudDeviceId, cloudPCId, mHasAccount, MusicUtils.sHideCloudContent);
            } else {
                songCount = item.getSongCount(MainActivity.sLocalDeviceId, MainActivity.sCloudDeviceId, mHasAccount);
            }
            baseItem.calcSongsCount(mActivity, songCount);
            baseItem.subtitle = baseItem.songCountText;
            baseItem.source = item.albumArtSource;
            String deviceId = item.deviceId;
            // A playlist whose device id matches the cloud device id, ignoring case, gets source 2
            // in place of albumArtSource. The null check guards the receiver of equalsIgnoreCase,
            // while a null deviceId simply fails the match.
            if(null != MainActivity.sCloudDeviceId) {
                if (MainActivity.sCloudDeviceId.equalsIgnoreCase(deviceId)) {
                    baseItem.source = 2;
                }
            }
            // This reads baseItem.songCount, so calcSongsCount must run before it. A playlist with
            // no songs gets no thumbnail URL from the playlist.
            if (baseItem.songCount > 0) {
                baseItem.thumbUrl = item.albumArtUrl;
            } else {
                L.i(TAG, "song count is 0, do not need to parse thumb url.");
            }
            baseItem.genThumbHash();

            itemList.add(baseItem);
        }
    }
}
