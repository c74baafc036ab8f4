/*
 * Static helpers for the music screens, most of them stateless searches and mappings over list
 * items and numeric list, sort and source codes. A two-row table of DlnaAudio arrays, indexed by
 * playlist type, backs the getMusicPlaylist* lookups, and public static fields such as the art
 * maps and now-playing playlist id are shared with callers without any locking. Playlist content
 * is read through DataManager into PlayerAudioInfo items, which also feed the subtitle builder and
 * the multi-select action bar setup. The playing song is saved to preferences by
 * updatePlayingInfoToPreference and restored by getPlayerAudioInfoFromPreferece and
 * getPlayProgressFromPreference, so those methods must keep using the same keys.
 */
package com.galdador.c5music.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Menu;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.function.component.DataManager;
import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
import com.galdador.c5music.function.component.FragItemObj.MusicSelectedList;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.service.NowPlayingProviderService;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.cache.data.PlayList;
import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper.FetchRequest;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicUtils {
    private static final String TAG = "MusicUtils";
    /**
     * Progress is kept on a 0..1000 scale; the int copy serves APIs that take an int maximum.
     */
    public static final long PROGRESS_MAX_VALUE_L = 1000; // 1000 units
    public static final int PROGRESS_MAX_VALUE = (int) PROGRESS_MAX_VALUE_L;
    public static final int VOLUME_PROGRESS_UNIT = 1; // 1 unit
    public static final int MUSIC_DURATION_RESET_BOUNDARY = 2000; // millisecond
    public static final int MUSIC_POSITION_UPDATE_FREQUENCY = 500; // millisecond
    public static final String POSITION_UPDATE = "com.galdador.android.clearfi.music.positionupdated";

    /**
     * Message codes for one handler; they must stay distinct, since a handler switches on them.
     */
    public static final int MSG_MUSICPLAYERSERVICE_CONNECTED = 1;
    public static final int MSG_DLNASERVICE_CONNECTED = 2;
    public static final int MSG_QUIT = 3;
    public static final int MSG_POSITION_REFRESH = 4;
    public static final int MSG_VOLUME_CHANGE = 5;

    public interface MusicPlaylistType {
        int TYPE_MUSIC_PLAYER = 1; // play NowPlaying DB from music player
    }

    /**
     * According to "action" in NowPlaying play list activity to indicate the repeat mode
     */
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;
    /**
     * SHUFFLE_NONE and REPEAT_NONE share the value 0, so repeat and shuffle modes must be stored
     * in separate fields.
     */
    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;

    /**
     * One row per playlist type, so only types 0 and 1 are valid;
     * MusicPlaylistType.TYPE_MUSIC_PLAYER uses row 1.
     */
    private static final int MAX_PLAYLIST_ARRAY_SIZE = 2;
    /**
     * Rows start null, and every lookup below treats a null row as an empty playlist.
     */
    private static DlnaAudio[][] mMusicItems  = new DlnaAudio[MAX_PLAYLIST_ARRAY_SIZE][];

    /**
     * Returns -1 for a null row or a type of 2 or more. Only the upper bound is checked, so
     * callers must pass a non-negative type.
     */
    public static int getMusicPlaylistLength(int type) {
        if (type >= MAX_PLAYLIST_ARRAY_SIZE || mMusicItems[type] == null) {
            L.e(TAG, "getMusicPlaylistLength() error. mMusicItems is null");
            return -1;
        }
        return mMusicItems[type].length;
    }

    /**
     * Validates through getMusicPlaylistLength, so an unset row yields null for any index. For
     * example, index 0 is not below a length of -1.
     */
    public static DlnaAudio getMusicPlaylistItem(int index, int type) {
        if (type >= MAX_PLAYLIST_ARRAY_SIZE || index < 0 || index >= getMusicPlaylistLength(type)) {
            L.e(TAG, "getMusicPlaylistItem() error. invalid param, type=[%d] index=[%d]", type, index);
            return null;
        }
        return mMusicItems[type][index];
    }

    // get DlnaAudio from mMusicItems by its dbId
    public static DlnaAudio getMusicPlaylistItem(long db_id, int type) {
        if (type >= MAX_PLAYLIST_ARRAY_SIZE) {
            L.e(TAG, "getMusicPlaylistItem() error. invalid type=[%d]", type);
            return null;
        }

        int len = getMusicPlaylistLength(type);
        for (int i = 0; i < len; i++) {
            if (mMusicItems[type][i].getDbId() == db_id) {
                return mMusicItems[type][i];
            }
        }

        L.e(TAG, "getMusicPlaylistItem() error. can't find match music item. db_id=[%d]", db_id);
        return null;
    }

    // get DlnaAudio position by its dbId in mMusicItems
    public static int getMusicPlaylistItemPos(long db_id, int type) {
        if (type >= MAX_PLAYLIST_ARRAY_SIZE) {
            L.e(TAG, "getMusicPlaylistItemPos() error. invalid type=[%d]", type);
            return 0;
        }

        int len = getMusicPlaylistLength(type);
        for (int i = 0; i < len; i++) {
            if (mMusicItems[type][i].getDbId() == db_id) {
                return i;
            }
        }

        L.e(TAG, "getMusicPlaylistItemPos() error. can't find match music item. db_id=[%d]", db_id);
        return 0;
    }

    /**
     * Get item position by its database _id
     * @param id The id of the item stored in database
     * @param list The list which is going be find in
     * @return The position of item in the list
     */
    public static int getPositionByDbId(long id, ArrayList<? extends BaseListItem> list) {
        int length = list.size();
        for (int i = 0; i < length; i++) {
            BaseListItem temp = list.get(i);
            if (temp == null) {
                continue;
            }
            if (temp.id == id) {
                return i;
            }
        }
        L.w(TAG, "cannot find the item whose id is: " + id);
        return 0;
    }

    /**
     * Matches on idInPlaylistDB, not on id, so it finds an entry by its row in the playlist table
     * even when the same song appears twice. A miss returns 0.
     */
    public static int getPositionByPlaylistDbId(long id,
            ArrayList<? extends PlayerAudioInfo> arrayList) {
        int length = arrayList.size();
        for (int i = 0; i < length; i++) {
            PlayerAudioInfo temp = arrayList.get(i);
            if (temp == null) {
                continue;
            }
            if (temp.idInPlaylistDB == id) {
                return i;
            }
        }
        L.w(TAG, "cannot find the item whose dbId is: " + id);
        return 0;
    }
    /**
     * Get item position by its object _id
     * @param objectId The object id of the item stored in database
     * @param list The list which is going be find in
     * @return The position of item in the list
     */
    public static int getPositionByObjectId(String objectId,
            ArrayList<? extends BaseListItem> list) {
        int length = list.size();
        for (int i = 0; i < length; i++) {
            BaseListItem temp = list.get(i);
            if (temp == null) {
                continue;
            }
            if (temp.objectId.equals(objectId)) {
                return i;
            }
        }
        L.w(TAG, "cannot find the item whose objectId is: " + objectId);
        return 0;
    }

    /**
     * Both maps start null, and nothing here allocates them, so readers must check for null first.
     */
    public static HashMap<String, String> sAlbumArts = null;
    public static HashMap<String, String> sArtistArts = null;

    /**
     * Unlike the position helpers, this tolerates a null list, and it returns null when nothing
     * matches, so a miss can be told apart from a hit.
     */
    public static BaseListItem getItemById(long id, ArrayList<? extends BaseListItem> list) {
        if (list == null) {
            L.w(TAG, "list is null!");
            return null;
        }

        int length = list.size();
        for (int i = 0; i < length; i++) {
            BaseListItem temp = list.get(i);
            if (temp == null) {
                continue;
            }
            if (temp.id == id) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Collects every item with the id, duplicates included, in list order. It never returns null;
     * a null list gives an empty list.
     */
    public static ArrayList<BaseListItem> getItemsById(long id,
            ArrayList<? extends BaseListItem> list) {
        ArrayList<BaseListItem> selectedItems = new ArrayList<BaseListItem>();
        if (list == null) {
            L.w(TAG, "list is null!");
            return selectedItems;
        }

        for (BaseListItem temp : list) {
            if (temp == null) {
                continue;
            }
            if (temp.id == id) {
                selectedItems.add(temp);
            }
        }
        return selectedItems;
    }

    /**
     * Maps one source code set onto another. For example, 1 and 6 give 3, 2 gives 2, 4 gives 1,
     * and any other value gives 0.
     */
    public static int transferSource(int DefSource) {
        int source = 0;
        switch (DefSource) {
        case 1:
        case 6:
            source = 3;
            break;
        case 2:
            source = 2;
            break;
        case 4:
            source = 1;
            break;
        default:
            break;
        }
        return source;
    }

    /**
     * Builds an in-memory playlist entry whose id is the sentinel Long.MIN_VALUE + 1. Because it
     * is not positive, showMultiSelectOptions never enables delete or rename for it.
     */
    public static BaseListItem getRecentlyAddedPlaylistItem(MainActivity activity) {
        BaseListItem playlistItem = new BaseListItem();
        playlistItem.category = 0;
        playlistItem.title = activity.getString(R.string.recently_added);
        playlistItem.displayName = playlistItem.title;
        playlistItem.id = -9223372036854775807L;

        // The activity fills extra fields on the item and returns its song count. The subtitle is
        // copied only after calcSongsCount has produced songCountText.
        int songCount = activity.getRecentlyPlaylistExtraInfo(playlistItem.id, playlistItem);
        playlistItem.calcSongsCount(activity, songCount);
        playlistItem.subtitle = playlistItem.songCountText;
        return playlistItem;
    }

    /**
     * Same construction as the recently added entry, with the sentinel Long.MIN_VALUE + 2 so the
     * two entries keep distinct ids.
     */
    public static BaseListItem getRecentlyPlayedPlaylistItem(MainActivity activity) {
        BaseListItem playlistItem = new BaseListItem();
        playlistItem.category = 0;
        playlistItem.title = activity.getString(R.string.recently_played);
        playlistItem.displayName = playlistItem.title;
        playlistItem.id = -9223372036854775806L;

        int songCount = activity.getRecentlyPlaylistExtraInfo(playlistItem.id, playlistItem);
        playlistItem.calcSongsCount(activity, songCount);
        playlistItem.subtitle = playlistItem.songCountText;
        return playlistItem;
    }

    /**
     * Returns an empty list, never null, when the context is null, the query returns no cursor, or
     * no row parses.
     */
    public static ArrayList<PlayerAudioInfo> queryRecentlyContent(Context context,
            String sdDevId, long playlistId) {
        ArrayList<PlayerAudioInfo> selectedItems = new ArrayList<PlayerAudioInfo>();
        if (context != null) {
            ContentResolver cr = context.getContentResolver();
            DataManager dataManager = new DataManager(context, null, null);
            // The account flag is set on the DataManager before the query request is built from
            // it.
            boolean hasAccount = Sys.isSignedInAcerCloud(context);
            dataManager.setHasAccount(hasAccount);
            FetchRequest fetchRequest = dataManager.getPlaylistContentQueryRequest(playlistId, sdDevId);
            // No selection arguments are passed, so the request's selection must be a complete
            // clause.
            Cursor c = cr.query(fetchRequest.uri, fetchRequest.projection,
                    fetchRequest.selection, null, fetchRequest.orderBy);
            if (c != null) {
                // The finally block closes the cursor even if parsing throws partway through the
                // rows.
                try {
                    if (c.moveToFirst()) {
                        do {
                            PlayerAudioInfo tempAudio = new PlayerAudioInfo();
                            // Rows that fail to parse are logged and dropped, so the result can be
                            // shorter than the cursor.
                            boolean ret = dataManager.parseAudioInfo(tempAudio, c, sdDevId, true);
                            if (ret) {
                                // Each parsed item is tagged with the playlist it came from. The
                                // subtitle uses list type 5, which gives "album , artist ,
                                // duration".
                                tempAudio.playlistDbId = playlistId;
                                tempAudio.subtitle = MusicUtils.createSubtitle(5,
                                        tempAudio.albumName, tempAudio.artistName,
                                        tempAudio.durationText, null, null);
                                selectedItems.add(tempAudio);
                            } else {
                                L.w(TAG, "parse error.");
                            }
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
        }
        return selectedItems;
    }

    /**
     * Uses the current time in milliseconds as a token, publishes it to ImageDLCallback and
     * returns it so the caller can keep the same value.
     */
    public static long setImageDLCallbackTimeToken() {
        long callbackToken = System.currentTimeMillis();
        ImageDLCallback.setToken(callbackToken);
        return callbackToken;
    }

    /**
     * Rebuilds the multi-select action bar from scratch for a list type code from 0 to 8. Only
     * checked items are considered, and nothing happens for a null selection.
     */
    public static void showMultiSelectOptions(ActionBarHandler actionBarHandler,
            ArrayList<? extends BaseListItem> selectedItems, int listType, boolean isLibMode,
            boolean isAcerCloudSignedIn) {
        if (selectedItems == null) {
            return;
        }

        int songCount = 0;
        boolean showDownload = false;
        boolean showRemoveCache = false;
        boolean isUploadItem = false;
        // The upload state can only start true, in library mode while signed in; the item loop can
        // clear it but never set it again.
        if (isLibMode && isAcerCloudSignedIn) {
            isUploadItem = true;
        }
        // Computed once for the list type and used later against each item's own category.
        boolean isContainer = isContainerType(listType);
        int numOfSelectedItems = selectedItems.size();
        // Clears the previous menu flags before any show call, so earlier selections leave no
        // options behind.
        actionBarHandler.resetFlag();
        switch (listType) {
        case 0:
            actionBarHandler.setSelectedTitle(R.string.number_of_playlists_selected,
                    actionBarHandler.getSelectedCount());
            break;
        case 1:
            actionBarHandler.setSelectedTitle(R.string.number_of_albums_selected,
                    actionBarHandler.getSelectedCount());
            break;
        case 2:
            actionBarHandler.setSelectedTitle(R.string.number_of_artists_selected,
                    actionBarHandler.getSelectedCount());
            break;
        case 3:
            actionBarHandler.setSelectedTitle(R.string.number_of_genres_selected,
                    actionBarHandler.getSelectedCount());
            break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            actionBarHandler.setSelectedTitle(R.string.number_of_songs_selected,
                    actionBarHandler.getSelectedCount());
            break;
        default:
            break;
        }

        boolean isDeletion = false;
        if (listType == 0) {
            actionBarHandler.showDelete();
        } else if (listType == 5) {
            if (selectedItems.size() > 0) {
                PlayerAudioInfo pItem = (PlayerAudioInfo) selectedItems.get(0);
                if (pItem.playlistDbId > 0) {
                    isDeletion = true;
                    actionBarHandler.showDelete();
                }
            }
        } else if (isLibMode) {
            isDeletion = true;
            actionBarHandler.showDelete();
        }

        // With nothing selected, only the delete state chosen above is applied, then the method
        // returns before any other option is added.
        if (actionBarHandler.getSelectedCount() == 0) {
            actionBarHandler.updateMenu();
            return;
        } else {
            actionBarHandler.enableSlideShow();
        }

        // When there is exactly 1 item selected, the Details Menu item should
        // be displayed.
        if (actionBarHandler.getSelectedCount() == 1) {
            // Traced cases: outside library mode details always show; in library mode, list type 1
            // and non-container types such as 4 show it, while types 0, 2 and 3 do not.
            boolean detailsflag = true;
            if (!isLibMode) {
                detailsflag = true;
            } else if (!isContainerType(listType) || listType == 1) {
                detailsflag = true;
            } else {
                detailsflag = false;
            }
            if (detailsflag) {
                actionBarHandler.showDetails();
            }
        }

        if (!isLibMode) {
            actionBarHandler.showSaveFrom();
        }

        // A single pass over the selection decides the song total, deletion, upload, download and
        // remove-cache flags.
        for (int i = 0; i < numOfSelectedItems; i++) {
            BaseListItem mListItem = selectedItems.get(i);
            if (mListItem == null) {
                continue;
            }
            if (mListItem.checked) {
                if (listType == 0) {
                    // For playlists, checked song counts are summed for the slide show rule below,
                    // and only positive real ids allow deletion or rename.
                    songCount += mListItem.songCount;
                    if (mListItem.id > 0) {
                        isDeletion = true;
                        if (actionBarHandler.getSelectedCount() == 1) {
                            actionBarHandler.showRename();
                        }
                    }
                } else {
                    // Only items with source 2 affect the upload, download and remove-cache flags.
                    if (mListItem.source == 2) {
                        if (isUploadItem) {
                            // In container lists, a container item clears the upload state unless
                            // hasUploadItem() is true. In song lists, any direction other than 2
                            // clears it.
                            if (isContainer) {
                                if (isContainerType(mListItem.category) && !mListItem.hasUploadItem())
                                    isUploadItem = false;
                            } else {
                                if (mListItem.direction != 2)
                                    isUploadItem = false;
                            }
                        }
                        // Results depend on order, because items checked while the upload state is
                        // still true add nothing. Example: item A passes the check and is
                        // unpinned, so nothing is added; item B fails and is pinned, so only
                        // remove-cache shows.
                        if (!isUploadItem) {
                            if (mListItem.pined) {
                                showRemoveCache = true;
                            } else {
                                showDownload = true;
                            }
                        }
                    }
                }
            }

            // Stops early once both flags are set, since later items cannot change the result.
            if (showDownload && showRemoveCache) {
                break;
            }
        }

        // Add Slide Show transit option
        if (listType != 0 || songCount > 0) {
            actionBarHandler.showSlideShow();
        }

        if (listType != 0) {
            // Add-to-playlist needs library mode and a selection that is not entirely upload
            // items.
            if (!isUploadItem && isLibMode) {
                actionBarHandler.showAddToPlayList();
            }
        }

        if (showDownload) {
            actionBarHandler.showDownload();
        }
        if (showRemoveCache) {
            actionBarHandler.showRemoveCache();
        }

        // Deletion may be enabled here by the loop, e.g. for a real playlist id, and not only by
        // the earlier showDelete branches.
        if (isDeletion) {
            actionBarHandler.enableDelete();
        }
        actionBarHandler.updateMenu();
    }

    /**
     * Codes 0 to 3 are the list types whose selection titles name playlists, albums, artists and
     * genres.
     */
    public static boolean isContainerType(int type) {
        if (type == 1 || type == 2 || type == 3 || type == 0) {
            return true;
        }
        return false;
    }

    /**
     * Unboxes each element, so a null entry throws NullPointerException. The list must be
     * non-null.
     */
    public static long[] getIdArrayFromIdList(ArrayList<Long> idList) {
        int length = idList.size();
        long[] idArray = new long[length];

        for (int i = 0; i < length; i++) {
            idArray[i] = idList.get(i).longValue();
        }
        return idArray;
    }

    /**
     * Get the position of given value in the array.
     *
     * @param value the value you wants to find
     * @param array the array you wants to operate
     * @return -1 if the array doesn't contain the value or the correct position.
     */
    public static int getIndexOfArray(long value, long[] array) {
        // Returns the first occurrence when the value is repeated.
        int length = array.length;
        for (int i = 0; i < length; i++) {
            if (value == array[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Example: with an idList of size 3, index 2 passes, while index 3 or -1 fails and logs an
     * error.
     */
    public static boolean isPlayerIdListReady(int index, MusicSelectedList list) {
        boolean isSuccess = true;
        if (list == null) {
            L.e(TAG, "list is null!!");
            isSuccess = false;
        } else if (index < 0) {
            L.e(TAG, "index: " + index);
            isSuccess = false;
        } else if (list.idList.size() <= index) {
            L.e(TAG, "list.size() = " + list.idList.size() + ", and the wanted index is: " + index);
            isSuccess = false;
        }
        return isSuccess;
    }

    public static void startSettingsActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingsDashboardActivity.class);
        // Opens settings with request code 701, which the caller's result handling must match.
        activity.startActivityForResult(intent, 701);
    }

    public static final int LISTVIEW_OFF = 10;
    public static final int LISTVIEW_ON = 11;

    public static final int REPLACE_CONTENT_URL = 1;
    public static final int REPLACE_THUMBNAIL_URL = 2;

    /**
     * Pairs an item's database id with a package-private played flag that defaults to false.
     */
    public static class TrackList {
        public long mItemDbId;
        boolean mIsPlayed;

        public TrackList() {
        }

        public TrackList(long item_id) {
            this.mItemDbId = item_id;
        }
    }

    public static boolean sHideCloudContent = false;

    /**
     * Starts at -1 until a caller assigns a playlist id.
     */
    public static long sNowPlayingPlaylistId = -1;
    public static ArrayList<Long> sSelectedPlaylistId = null;

    /**
     * Rearrange the list whose order of items is arbitrary and whose item has "posInList"
     * 
     * @param list
     * @param from the position of item is going to be moved
     * @param to the position which item is going to move
     */
    public static void rearrangePlaylistContentList(
            ArrayList<PlayerAudioInfo> list,
            int from,
            int to) {
        // Nothing changes for a null list or a no-op move. Both indices must be valid, since
        // list.get is called on each.
        if (list == null || to == from) {
            return;
        }

        int minPos = Math.min(from, to);
        int maxPos = Math.max(from, to);
        int newPos = to;
        int prevPos = from;
        PlayerAudioInfo tempAudio = list.get(from);
        // Read before the shift, because the loop below overwrites posInList at the target.
        int tempPos = list.get(to).posInList;
        // shift
        int i = 0;
        // The items keep their ascending posInList slot values while the elements move. Example
        // with from=3, to=1 and slots p0 to p4: items 1 and 2 take p2 and p3, the moved item takes
        // p1, and the order becomes 0,3,1,2,4.
        if (from > to) {
            prevPos++;
            for (i = minPos; i < maxPos; i++) {
                list.get(i).posInList = list.get(i + 1).posInList;
            }
        } else {
            // Moving toward the end inserts before the original is removed, so the insert index is
            // one past to. Example with from=1, to=3: items 2 and 3 take p1 and p2, the moved item
            // takes p3, and the order becomes 0,2,3,1,4.
            newPos++;
            for (i = maxPos - 1; i >= minPos; i--) {
                list.get(i + 1).posInList = list.get(i).posInList;
            }
        }
        tempAudio.posInList = tempPos;
        list.add(newPos, tempAudio);
        // When moving toward the front, the insert has already shifted the original one place
        // right, which is why prevPos was incremented.
        list.remove(prevPos);
    }

    /**
     * Traced: 6 gives 4, 7 gives 5, 8 gives 6, and any other value falls back to 4.
     */
    public static int getDlnaSortTypeMapping(int sortOrderType) {
        int DlnaOrder = 4;
        switch (sortOrderType) {
        case 6:
            DlnaOrder = 4;
            break;
        case 7:
            DlnaOrder = 5;
            break;
        case 8:
            DlnaOrder = 6;
            break;
        default:
            break;
        }

        return DlnaOrder;
    }

    /**
     * Null parts become empty strings, and each " , " separator is added only when text came
     * before it. Example for type 4 with album "A", a null artist and duration "3:20": the result
     * is "A ,  , 3:20".
     */
    public static String createSubtitle(int listType, String album, String artist, String duration,
            String albumCount, String songCount) {
        String subtitle = "";
        switch (listType) {
        case 0:
            break;
        case 1: {
            StringBuilder builder = new StringBuilder(Sys.preventNullString(artist, ""));
            if (builder.length() > 0) {
                builder.append(" , ");
            }
            builder.append(Sys.preventNullString(songCount, ""));
            subtitle = builder.toString();
            break;
        }
        case 2:
        case 3: {
            StringBuilder builder = new StringBuilder(Sys.preventNullString(albumCount, ""));
            if (builder.length() > 0) {
                builder.append(" , ");
            }
            builder.append(Sys.preventNullString(songCount, ""));
            subtitle = builder.toString();
            break;
        }
        case 4:
        case 5:
        case 8:
        case 9: {
            StringBuilder builder = new StringBuilder(Sys.preventNullString(album, ""));
            if (builder.length() > 0) {
                builder.append(" , ");
            }
            builder.append(Sys.preventNullString(artist, ""));
            if (builder.length() > 0) {
                builder.append(" , ");
            }
            builder.append(Sys.preventNullString(duration, ""));
            subtitle = builder.toString();
            break;
        }
        case 6:
        case 7:
            // Types 6 and 7 return the duration unchanged, so unlike the other branches this can
            // return null.
            subtitle = duration;
            break;
        default:
            L.w(TAG, "invalide type: " + listType);
            break;
        }
        return subtitle;
    }

    // Signed-in users need a connected PC device before saving from other sources
    public static boolean checkCanSaveFrom(MainActivity activity) {
        // Users who are not signed in are always allowed, with no prompt or network check.
        if (!Sys.isSignedInAcerCloud(activity)) {
            return true;
        }
        // A missing stored device id reads as the default -1, which shows a dialog and refuses.
        if (GlobalPreferencesManager.getLong(activity, "cloud_pc_device_id", -1L) == -1L) {
            Sys.showQuestionDialog(activity, android.R.string.dialog_alert_title,
                    R.string.connect_device_before_listen, android.R.string.ok, null);
            return false;
        }
        return activity.checkNetworkIoac(9, -1, null);
    }

    /**
     * Walks backwards so each removal shifts only positions already visited. A null entry would
     * throw, because checked is read without a check.
     */
    public static void removeSelectedItems(ArrayList<? extends BaseListItem> items) {
        if (items == null) {
            return;
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            BaseListItem temp = items.get(i);
            if (temp.checked) {
                items.remove(i);
            }
        }
    }

    /**
     * Compares the id against each song's GUID and logs every comparison, so large playlists
     * produce many log lines.
     */
    public static boolean objectIdInPlaylist(String objectId, PlayList playlist) {
        if (objectId == null || playlist == null) {
            return false;
        }
        ArrayList<DlnaAudio> songs = playlist.GetSongs();
        for (DlnaAudio audio : songs) {
            L.i(TAG, "objectId: " + objectId + ", audio.objectId: " + audio.getGUID());
            if (objectId.equals(audio.getGUID())) {
                return true;
            }
        }
        return false;
    }

    public static void startNowPlayingDBService(Context context, String action) {
        Intent intent = new Intent(context, NowPlayingProviderService.class);
        intent.setAction(action);
        // The action string tells the service what to do; this helper only delivers it.
        context.startService(intent);
    }

    // a null info clears the stored playing info
    public static void updatePlayingInfoToPreference(Context context, PlayerAudioInfo info,
            long currentProgress, int trackIndex, boolean hasAccount) {
        // Every key written here must match the keys read back in getPlayerAudioInfoFromPreferece
        // and getPlayProgressFromPreference.
        if (info != null) {
            PreferencesManager.putString(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_TITLE", info.title);
            PreferencesManager.putString(context, "com.galdador.c5music.preferences.PREF_CURRENT_ARTIST", info.artistName);
            PreferencesManager.putLong(context, "com.galdador.c5music.preferences.PREF_CURRENT_PROGRESS", currentProgress);
            PreferencesManager.putInt(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_INDEX", trackIndex);
            PreferencesManager.putLong(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_DURATION",
                    info.duration);
            PreferencesManager.putInt(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_SOURCE", info.source);
            PreferencesManager.putString(context, "com.galdador.c5music.preferences.PREF_CURRENT_ALBUM_ART", info.thumbUrl);
            PreferencesManager.putString(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_URL", info.url);
            PreferencesManager.putString(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_OBJECT_ID",
                    info.objectId);
            PreferencesManager.putString(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_COLLECTION_ID",
                    info.collectionId);
            // The shared-mode flag is derived from source 4 rather than passed in by the caller.
            PreferencesManager.putBoolean(context, "com.galdador.c5music.preferences.PREF_IS_HOME_SHARED_MODE",
                    info.source == 4);
        } else {
            PreferencesManager.remove(context, "com.galdador.c5music.preferences.PREF_CURRENT_ALBUM_ART");
            PreferencesManager.remove(context, "com.galdador.c5music.preferences.PREF_CURRENT_ARTIST");
            PreferencesManager.remove(context, "com.galdador.c5music.preferences.PREF_CURRENT_PROGRESS");
            PreferencesManager.remove(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_COLLECTION_ID");
            PreferencesManager.remove(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_DURATION");
            PreferencesManager.remove(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_INDEX");
            PreferencesManager.remove(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_OBJECT_ID");
            PreferencesManager.remove(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_SOURCE");
            PreferencesManager.remove(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_TITLE");
            PreferencesManager.remove(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_URL");
            PreferencesManager.remove(context, "com.galdador.c5music.preferences.PREF_IS_HOME_SHARED_MODE");
        }
        // The account flag is written in both branches, so clearing the song still records it.
        PreferencesManager.putBoolean(context, "com.galdador.c5music.preferences.PREF_HAS_ACCOUNT", hasAccount);
    }

    public static void clearPlayingInfoInPreference(Context context, boolean hasAccount) {
        // Passing null selects the removal branch; the 0 progress and index are ignored there.
        updatePlayingInfoToPreference(context, null, 0L, 0, hasAccount);
    }

    // returns null when no song url is stored
    public static PlayerAudioInfo getPlayerAudioInfoFromPreferece(Context context) {
        // Title and artist fall back to the localized unknown label, and the other text fields
        // fall back to empty strings.
        PlayerAudioInfo info = new PlayerAudioInfo();
        String unknown = context.getResources().getString(R.string.dialog_detail_unknown);
        info.title = PreferencesManager.getString(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_TITLE",
                unknown);
        info.artistName = PreferencesManager.getString(context, "com.galdador.c5music.preferences.PREF_CURRENT_ARTIST",
                context.getResources().getString(R.string.dialog_detail_unknown));
        info.duration = PreferencesManager.getLong(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_DURATION",
                0L);
        info.source = PreferencesManager.getInt(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_SOURCE", 0);
        info.url = PreferencesManager.getString(context, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_URL", "");
        info.thumbUrl = PreferencesManager.getString(context, "com.galdador.c5music.preferences.PREF_CURRENT_ALBUM_ART",
                "");
        // Must run after thumbUrl is assigned, since the hash is generated from the item's current
        // fields.
        info.genThumbHash();
        info.objectId = PreferencesManager.getString(context,
                "com.galdador.c5music.preferences.PREF_CURRENT_SONG_OBJECT_ID", "");
        info.collectionId = PreferencesManager.getString(context,
                "com.galdador.c5music.preferences.PREF_CURRENT_SONG_COLLECTION_ID", "");
        // The URL alone decides validity, so a stored song without a URL reads as nothing saved.
        // Progress and track index are not restored here.
        if (TextUtils.isEmpty(info.url)) {
            L.i(TAG, "url is null.");
            return null;
        }
        return info;
    }

    public static long getPlayProgressFromPreference(Context context) {
        // Returns 0 when no progress was saved or after the info was cleared.
        return PreferencesManager.getLong(context, "com.galdador.c5music.preferences.PREF_CURRENT_PROGRESS", 0L);
    }

    /**
     * Reads the cursor's current row, so the caller must position it first. getColumnIndexOrThrow
     * throws IllegalArgumentException if any listed column is missing.
     */
    public static PlayerAudioInfo parseAudioFromNowPlayingDBCursor(Cursor c) {
        PlayerAudioInfo info = new PlayerAudioInfo();
        info.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        info.objectId = c.getString(c.getColumnIndexOrThrow("object_id"));
        info.source = c.getInt(c.getColumnIndexOrThrow("media_source"));
        info.title = c.getString(c.getColumnIndexOrThrow("title"));
        info.albumName = c.getString(c.getColumnIndexOrThrow("album_name"));
        info.artistName = c.getString(c.getColumnIndexOrThrow("artist"));
        info.url = c.getString(c.getColumnIndexOrThrow("url"));
        info.thumbUrl = c.getString(c.getColumnIndexOrThrow("album_art_url"));
        // Called after thumbUrl is set so the hash reflects the stored art URL.
        info.genThumbHash();
        info.genreName = c.getString(c.getColumnIndexOrThrow("genre"));
        info.size = c.getLong(c.getColumnIndexOrThrow("total_size"));
        info.trackNumber = c.getInt(c.getColumnIndexOrThrow("track_number"));
        // stored in seconds, kept in milliseconds
        info.duration = c.getLong(c.getColumnIndexOrThrow("duration_sec")) * 1000L;
        info.durationText = TimeFormatter.makeShortTimeString(info.duration);
        info.mimeType = Sys.preventNullString(c.getString(c.getColumnIndexOrThrow("file_format")), "");
        info.albumId = Sys.preventNullString(c.getString(c.getColumnIndexOrThrow("album_id_ref")), "");
        info.collectionId = Sys.preventNullString(c.getString(c.getColumnIndexOrThrow("collection_id_ref")), "");
        info.deviceId = Sys.preventNullString(c.getString(c.getColumnIndexOrThrow("_device_id")), "");
        info.idInPlaylistDB = c.getLong(c.getColumnIndexOrThrow("id_in_playlist"));
        return info;
    }

    // for Alarm and Sleep mode
    public static void freeMusicSelectedList(MusicSelectedList selectedList) {
        // Empties both lists in place, so the same object can be filled again.
        if (selectedList != null) {
            selectedList.queryKeys.clear();
            selectedList.idList.clear();
        }
    }

    public static String replaceLocalHostIpAddress(String mediaUrl, String IpAddress) {
        String LocalHostIpAddress = "http://127.0.0.1";
        // Only URLs starting with the loopback prefix are rewritten, and only when an address is
        // given. String.replace rewrites every occurrence of the prefix, not only the first.
        if (!TextUtils.isEmpty(IpAddress) && mediaUrl.startsWith(LocalHostIpAddress)) {
            mediaUrl = mediaUrl.replace(LocalHostIpAddress, "http://" + IpAddress);
        }
        return mediaUrl;
    }

    public static ActionBarHandler initActionBarMenu(MainActivity activity, ActionBarHandler handle, Menu menu) {
        // Falls back to the activity's handler, and returns it even when the menu is not ready so
        // the caller can keep it and retry later.
        if (handle == null) {
            handle = activity.getActionBarHandler();
        }
        if (handle == null || menu == null) {
            L.w(TAG, "mActionBarHandler or mMenu is null, wait for onAttach() is called.");
        } else {
            handle.setMenu(menu);
            handle.createActionMenu();
        }

        return handle;
    }

    /**
     * Types 0 to 3 and 5 to 8 pair up by category, and anything else stays a song play. Example:
     * (6, true) gives "play_via_album_login".
     */
    public static String getPlayActionForGA(int playlistType, boolean sOnLine) {
        String playAction = "play_via_song";

        switch (playlistType) {
        case 0:
        case 5:
            playAction = "play_via_playlist";
            break;
        case 1:
        case 6:
            playAction = "play_via_album";
            break;
        case 2:
        case 7:
            playAction = "play_via_artist";
            break;
        case 3:
        case 8:
            playAction = "play_via_genre";
            break;
        default:
            break;
        }

        if (sOnLine) {
            playAction += "_login";
        } else {
            playAction += "_not_login";
        }

        return playAction;
    }

    public static void sendLibraryAmountForGA(ArrayList<PlayerAudioInfo> songItemList, ActionBarHandler handle) {
        // Sending is skipped entirely when the handler reports selected positions with null ids.
        final ArrayList<Integer> nullIdPositionList = handle.getSelectedNullPos();
        final boolean isSendLibAmount = (nullIdPositionList == null || nullIdPositionList.isEmpty());
        if (!isSendLibAmount) {
            return;
        }
        int cloudSize = 0;
        int localSize = 0;
        for (PlayerAudioInfo nowItem : songItemList) {
            if (nowItem == null) {
                continue;
            }
            int itemSource = nowItem.source;
            // Source 2 counts as cloud and source 1 as local; other sources and null items are
            // ignored.
            if (itemSource == 2) {
                ++cloudSize;
            } else if (itemSource == 1) {
                ++localSize;
            }
        }

        // for google analytics amount
        AnalyticsUtil.getInstance().sendEvent("library_amount_cloud", null, cloudSize);
        // Both events are sent even when a count is zero.
        AnalyticsUtil.getInstance().sendEvent("library_amount_local", null, localSize);
    }
}
