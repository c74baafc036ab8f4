/*
 * Gathers track data for the music player from several places and hands it back as PlayerAudioInfo
 * objects, either returned directly or posted as Handler messages. The sources are DLNA tables and
 * search results through DBManager, playlist rows, content-provider queries, an in-memory list
 * filled by addAudioList, and NowPlayingDBManager. getPlayerAudioInfoByIndex picks one of three
 * providers for each call and falls back to the now-playing database when the chosen one has no
 * data. Requests built here go to the base class through addSpecialRequest, and parseData turns
 * returned cursors into messages on mHandler. The prepare methods post an early partial list and
 * then a final full list on a Handler the caller passes in, and isPreparePlaylist lets a caller
 * stop a playlist build between playlists.
 */
package com.galdador.c5music.function.component;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5music.utility.CustomComparator;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.c5music.utility.TimeFormatter;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.cache.data.DlnaSearchResult;
import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Builds on DataManager and uses its shared fields mContext, mHandler, mCloudPCId, mCloudPCIdHex,
 * mLocalDeviceId and mHasAccount, along with its query helpers getUri, getProjection, getSelection
 * and getOrder.
 */
public class PlayerDataManager extends DataManager {

    private static final String TAG = PlayerDataManager.class.getSimpleName() + "@MusicPlayer";

    /**
     * Stays null until the first addAudioList call. clearAudioList empties it but keeps the
     * object, and isAudioListEmpty treats null and empty alike.
     */
    private ArrayList<FragItemObj.PlayerAudioInfo> mAudioList = null;

    private DBManager mDBManager;

    private NowPlayingDBManager mNowPlayingDBManager;

    private PinManager mPinManager;

    /**
     * This is a cancel flag: preparePlaylistAudioList reads it before each playlist id, so setting
     * it to false, directly or through setIsPreparePlaylist, stops the build at the next id.
     */
    public boolean isPreparePlaylist = false;

    /**
     * All three helpers are built from the same context. onDestroy releases only the now-playing
     * manager.
     */
    public PlayerDataManager(Context context, Handler handler, CcdiClient ccdiClient) {
        super(context, handler, ccdiClient);

        mDBManager = new DBManager(context);
        mNowPlayingDBManager = new NowPlayingDBManager(context);
        mPinManager = new PinManager(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the now-playing database first, then empties the in-memory list without setting
        // it to null.
        mNowPlayingDBManager.release();
        clearAudioList();
    }

    /**
     * The playlist is parsed with this manager and the shared DBManager, and getCurrentResult is
     * read as soon as startParseTask returns, so the caller gets whatever the parser holds at that
     * moment.
     */
    public ArrayList<FragItemObj.PlayerAudioInfo> getPlaylistContents(long playlistDbId) {
        PlayListContentParser parser = new PlayListContentParser();
        parser.startParseTask(mContext, null, playlistDbId, this, mDBManager, true);

        return parser.getCurrentResult();
    }

    /**
     * Chooses the lookup by id range: positive ids are regular playlists read through DBManager,
     * the two reserved negative ids are read from the content provider, and any other value,
     * including 0, returns null.
     */
    public ArrayList<FragItemObj.PlayerAudioInfo> getSelectedPlaylistContents(long playlistDbId, long[] idArray) {
        ArrayList<FragItemObj.PlayerAudioInfo> audioInfoList = null;

        if (playlistDbId > 0) {
            audioInfoList = genPlayerAudioInfoOfPlaylist(playlistDbId, idArray);
        } else if (playlistDbId == -9223372036854775807L ||
                       playlistDbId == -9223372036854775806L) {
            // special (recently) playlists
            audioInfoList = genPlayerAudioInfoOfRecentlyPlaylist(playlistDbId, idArray);
        } else {
            L.w(TAG, "invalid playlistDbId: " + playlistDbId);
        }

        return audioInfoList;
    }

    /**
     * Appends to the caller's audioList rather than returning a new list. A tableId of -1 adds
     * nothing, table 4 reads DLNA search results, and every other table reads DlnaAudio rows.
     */
    public void prepareDlnaData(String dmsUuid, int tableId, ArrayList<FragItemObj.PlayerAudioInfo> audioList) {
        L.i(TAG, "dms: " + dmsUuid + ", table id: " + tableId);

        if (tableId != -1) {
            if (tableId != 4) {
                DlnaAudio[] dlnaAudios = mDBManager.getAudio(1L, -100L, tableId);
                if (dlnaAudios == null) {
                    L.e(TAG, "dlnaAudios are null");
                    return;
                }

                // The server uuid is written onto every DlnaAudio before parseFromDlnaAudio reads
                // it in the next loop. Null entries are skipped in both loops.
                for (DlnaAudio audio : dlnaAudios) {
                    if (audio != null) {
                        audio.setDeviceUuid(dmsUuid);
                    }
                }

                L.i(TAG, "dlna audio size: " + dlnaAudios.length);
                for (DlnaAudio dlnaAudio : dlnaAudios) {
                    if (dlnaAudio != null) {
                        FragItemObj.PlayerAudioInfo audio = new FragItemObj.PlayerAudioInfo();
                        // Only entries that parseFromDlnaAudio accepts are added, each with a
                        // category-4 subtitle built from album, artist and duration.
                        if (audio.parseFromDlnaAudio(dlnaAudio)) {
                            audio.subtitle = MusicUtils.createSubtitle(4,
                                    audio.albumName, audio.artistName, audio.durationText,
                                    null, null);

                            audioList.add(audio);
                        } else {
                            L.w(TAG, "parse error!");
                        }
                    } else {
                        L.w(TAG, "dlna audio is null!!");
                    }
                }

                // The sort covers the whole audioList, including any entries that were already in
                // it before this call.
                Collections.sort(audioList, new CustomComparator.ContentListComparator());
            } else {
                // The search covers the range 1 to Integer.MAX_VALUE, widened to long, and is
                // limited to audio results. A null result adds nothing and skips the sort.
                ArrayList<DlnaSearchResult> searchResultlist = mDBManager.getSearchResultsByMediaType(
                        1L, 2147483647L,
                        "MediaType_Audio");
                if (searchResultlist != null) {
                    for (DlnaSearchResult searchResult : searchResultlist) {
                        int groupId = -1;

                        try {
                            // A group id that is not numeric skips that result, and only results
                            // whose group matches the MUSIC ordinal become items.
                            groupId = Integer.parseInt(searchResult.getGroupId());
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        if (groupId == DlnaSearchResult.GroupId.MUSIC.ordinal()) {
                            FragItemObj.PlayerAudioInfo item = new FragItemObj.PlayerAudioInfo();
                            item.category = 4;
                            item.id = searchResult.getDbId();
                            item.source = 4;
                            item.type = 0;
                            item.title = searchResult.getItemName();
                            item.albumName = searchResult.getMusicAlbum();
                            item.artistName = searchResult.getArtist();
                            item.objectId = String.valueOf(searchResult.getDbId());
                            item.url = searchResult.getUrl();

                            // durations below one second are treated as given in seconds
                            long duration = searchResult.getMusicDuration();
                            // For example, 245 becomes 245000 and 999 becomes 999000, while 1000
                            // and above are kept unchanged as milliseconds.
                            if (duration < 1000) {
                                duration *= 1000;
                            }

                            item.duration = duration;
                            item.durationText = TimeFormatter.makeShortTimeString(item.duration);
                            item.thumbUrl = searchResult.getAlbumUrl();
                            item.mimeType = searchResult.getFormat();
                            // Sys.strToIntDef is given 0 as the default value for the track
                            // number.
                            item.trackNumber = Sys.strToIntDef(searchResult.getTrackNo(), 0);
                            item.size = searchResult.getFileSize();

                            item.subtitle = MusicUtils.createSubtitle(item.category,
                                    item.albumName, item.artistName, item.durationText,
                                    item.albumCountText, item.songCountText);

                            audioList.add(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * providerType 1 reads the id at index from the selected list and queries it, 2 reads
     * mAudioList, and 3 reads the now-playing database. Any other type, an index at or past the
     * end of mAudioList, or a failed lookup returns null.
     */
    public FragItemObj.PlayerAudioInfo getPlayerAudioInfoByIndex(int index, int providerType,
            FragItemObj.MusicSelectedList list) {
        FragItemObj.PlayerAudioInfo tempInfo = null;

        // A type-1 call with no list, or a type-2 call with an empty mAudioList, is redirected to
        // the now-playing database (type 3) rather than failing.
        if ((providerType == 1 && list == null) ||
                (providerType == 2 && isAudioListEmpty())) {
            L.w(TAG, "list is null, change provider type to NowPlayingDB");
            providerType = 3;
        }

        switch (providerType) {
            case 1:
                int adapter = list.adapter;
                long currentId;
                // The cloud PC id is read again (it is stored after the first sign-in, while
                // the service may already run) as 16 zero-padded hex digits; 255 becomes
                // "00000000000000ff", and the default Long.MAX_VALUE becomes "7fffffffffffffff".
                mCloudPCId = GlobalPreferencesManager.getLong(mContext,
                        "cloud_pc_device_id", Long.MAX_VALUE);
                mCloudPCIdHex = String.format("%016x", mCloudPCId);

                // The id has to be refreshed before this branch because the playlist helpers read
                // the mCloudPCIdHex field, while genPlayerAudioInfo receives it as an argument.
                if (adapter == 5) {
                    // For case 1, index must be a valid position in list.idList, since get is
                    // called without a bounds check.
                    currentId = list.idList.get(index);
                    if (list.playlistDbId == -9223372036854775807L
                            || list.playlistDbId == -9223372036854775806L) {
                        tempInfo = genPlayerAudioInfoOfRecentlyPlaylist(currentId, list.playlistDbId);
                    } else {
                        tempInfo = genPlayerAudioInfoOfPlaylist(currentId);
                    }
                    // Pin status is refreshed only for source-2 items and only when a result was
                    // found.
                    if (tempInfo != null && tempInfo.source == 2 && mPinManager != null) {
                        mPinManager.checkItemPinStatusByObjectId(tempInfo);
                    }
                } else {
                    currentId = list.idList.get(index);
                    // The adapter is remapped before the query. For example, adapter 3 from source
                    // 1 is queried as 8, adapter 0 is queried as 4, and other values pass through
                    // unchanged.
                    if (adapter == 3 && list.source == 1) {
                        adapter = 8;
                    }

                    if ((adapter == 5) || (adapter == 0)) {
                        adapter = 4;
                    }

                    // needUrl is true, so parseAudioInfo is asked to fill in the URL as well.
                    tempInfo = genPlayerAudioInfo(currentId, adapter, list.source, true, mCloudPCIdHex);
                }
                break;
            case 2:
                if (isAudioListEmpty()) {
                    L.w(TAG, "mAudioList is empty");
                } else {
                    int size = mAudioList.size();
                    if (index < size) {
                        tempInfo = mAudioList.get(index);
                    } else {
                        L.w(TAG, "index is invalid. index: " + index + ", mAudioList.size: " + size);
                    }
                }
                break;
            case 3:
                // A null result here means the row at index is not yet in the now-playing
                // database.
                tempInfo = mNowPlayingDBManager.getPlayerAudioByIndex(index);
                if (tempInfo == null) {
                    L.w(TAG, "audio is not ready. index: " + index);
                } else {
                    if (tempInfo.source == 2 && mPinManager != null) {
                        mPinManager.checkItemPinStatusByObjectId(tempInfo);
                    }
                }
                break;
            default:
                L.w(TAG, "invalid type: " + providerType);
                break;
        }

        return tempInfo;
    }

    @Override
    public void startFetchNowPlayingData(int src, int adapter, ArrayList<String> idList) {
        ProgressLoadingHelper.FetchRequest request = getNowPlayingDataFetchRequest(src, adapter, idList);
        if (request == null) {
            L.e(TAG, "request is null!");
            return;
        }

        addSpecialRequest(request);
    }

    @Override
    public void parseData(Cursor cursor, ProgressLoadingHelper.FetchRequest request) {
        // Action 0 is the counting stage. It reads the total, picks a page size, turns the request
        // into action 2, and starts progressive loading. Action 2 turns a page of rows into data
        // messages.
        if (request.action == 0) {
            // When the thread is paused, a 1009 message with arg2 0 is sent first, and the count
            // still proceeds below.
            if (isThreadPaused()) {
                L.w(TAG, "");
                Message message = mHandler.obtainMessage(1009, (int) request.key, 0, null);
                mHandler.sendMessage(message);
            }

            if (cursor == null) {
                L.w(TAG, "ACTION_GET_ALL_COUNT cursor is null.");
                return;
            }

            int totalCount = cursor.getCount();
            L.i(TAG, "total count: " + totalCount);

            // Picks the page size from request.key. Key 6072 gets 30 and keeps action 0. Any other
            // key is switched to action 2 and gets 30 when MusicUtils.isContainerType accepts it,
            // or 60 otherwise. For example, key 9 from getNowPlayingDataFetchRequest becomes
            // action 2.
            if (request.key != null || cursor.isClosed()) {
                if ((int) request.key == 6072) {
                    request.queryCount = 30;
                } else {
                    request.action = 2;

                    if (MusicUtils.isContainerType((int) request.key)) {
                        request.queryCount = 30;
                    } else {
                        request.queryCount = 60;
                    }
                }
            }

            // The page size chosen above, the total from the cursor, and every query part of the
            // request are passed on, so later pages repeat the same query.
            prepareProgress(
                    request.queryCount,
                    130,
                    totalCount,
                    request.uri,
                    request.selection,
                    request.projection,
                    request.selectArgs,
                    request.orderBy,
                    request.source,
                    request.key);

            // arg1 carries the request key and arg2 carries the total row count.
            Message message = mHandler.obtainMessage(1009, (int) request.key, totalCount, null);

            mHandler.sendMessage(message);
        } else if (request.action == 2) {
            // A page cursor that is null or already closed ends the call without any message.
            if (cursor == null || cursor.isClosed()) {
                L.v(TAG, "cursor is null or closed.");
                return;
            }

            int adapter = (int) request.key;

            // Key 11 is the album-art request from startFetchLocalAlbumArt. Its rows become an
            // album-id to art-path map sent as message 1023, whatever the source.
            if (adapter == 11) {
                if (cursor != null) {
                    HashMap<String, String> tempList = new HashMap<>();
                    parseLocalAlbumArtCursor(cursor, tempList);
                    mHandler.sendMessage(mHandler.obtainMessage(1023, tempList));
                }
                return;
            }

            // Only source-2 pages are parsed in this branch. Pages from other sources send no
            // message.
            if (request.source == 2) {
                if (cursor != null) {
                    ArrayList<FragItemObj.PlayerAudioInfo> tempList = new ArrayList<>();

                    // Adapter 7 parses every row in the cursor, while other adapters parse
                    // queryCount rows starting at startPos.
                    if (adapter == 7) {
                        parseCloudContentCursor(cursor, tempList, adapter,
                                request.startPos, cursor.getCount());
                    } else {
                        parseCloudContentCursor(cursor, tempList, adapter,
                                request.startPos, request.queryCount);
                    }

                    // arg1 is the adapter and arg2 the page start, so the receiver can place the
                    // rows. obj holds the parsed list.
                    Message message = mHandler.obtainMessage(1006,
                            adapter, request.startPos, tempList);
                    mHandler.sendMessage(message);
                } else {
                    L.w(TAG, "MEDIA_SOURCE_CLOUD cursor is null.");
                }
            }
        }
    }

    /**
     * Keys are album ids written as decimal strings, and values come from the ALBUM_ART column. A
     * repeated id overwrites the earlier entry, and an empty cursor leaves the map empty.
     */
    private void parseLocalAlbumArtCursor(Cursor cursor, HashMap<String, String> list) {
        if (!cursor.moveToFirst()) {
            L.w(TAG, "cursor cannot moveToFirst");
            return;
        }

        do {
            long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
            String strAlbumId = String.valueOf(albumId);

            if (strAlbumId == null) {
                L.w(TAG, "Skip the invalid item whose objecId is null.");
                continue;
            }

            String thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));

            list.put(strAlbumId, thumbUrl);
        } while (cursor.moveToNext());
    }

    /**
     * Runs on one new thread and sends one 1006 message per playlist id, in list order, each with
     * arg1 5 and arg2 0. The messages go to the handler passed in, not mHandler.
     */
    public void startFetchNowPlayingPlaylistData(final Handler handler, final ArrayList<Long> playlistDbIdList) {
        new Thread() {
            @Override
            public void run() {
                for (Long id : playlistDbIdList) {
                    ArrayList<FragItemObj.PlayerAudioInfo> list = getPlaylistContents(id);
                    Message message = handler.obtainMessage(1006,
                            5, 0, list);
                    handler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Builds the selected items of a single playlist on a new thread and sends one 1006 message.
     * obj may be null when getSelectedPlaylistContents rejects the playlist id.
     */
    public void startFetchNowPlayingPlaylistData(final Handler handler, final long playlistDbId,
            final ArrayList<Long> idList) {
        new Thread() {
            @Override
            public void run() {
                ArrayList<FragItemObj.PlayerAudioInfo> list = getSelectedPlaylistContents(playlistDbId,
                        MusicUtils.getIdArrayFromIdList(idList));
                Message message = handler.obtainMessage(1006,
                        5, 0, list);
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Starts directly at action 2, skipping the counting stage. Key 11 sends the cursor to the
     * album-art branch of parseData.
     */
    public void startFetchLocalAlbumArt() {
        ProgressLoadingHelper.FetchRequest request = new ProgressLoadingHelper.FetchRequest();

        request.uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        request.action = 2;
        request.projection = QueryProjection.PROJECTION_LOCAL_ALBUM_ART;
        request.orderBy = null;
        request.source = 1;
        request.key = 11;

        addSpecialRequest(request);
    }

    @Override
    public ProgressLoadingHelper.FetchRequest getNowPlayingDataFetchRequest(int src, int adapter,
            ArrayList<String> idList) {
        ProgressLoadingHelper.FetchRequest request = new ProgressLoadingHelper.FetchRequest();
        request.action = 0;
        request.selectArgs = null;
        request.uri = getUri(src, adapter);
        request.projection = getProjection(src, adapter);
        request.selection = getSelection(src, 9, idList);

        request.orderBy = getOrder(src, adapter);

        request.source = src;
        request.key = 9;

        return request;
    }

    /**
     * Reads one playlist row by its database id and loads its pin status through a one-item list.
     * It relies on mCloudPCIdHex having been refreshed first, as getPlayerAudioInfoByIndex does.
     */
    private FragItemObj.PlayerAudioInfo genPlayerAudioInfoOfPlaylist(long dbId) {
        FragItemObj.PlayerAudioInfo audioInfo = new FragItemObj.PlayerAudioInfo();
        DlnaAudio audio = mDBManager.getPlaylistContentById(dbId);
        audioInfo.parseFromDlnaAudio(audio, mCloudPCIdHex, mLocalDeviceId, mHasAccount);

        ArrayList<FragItemObj.PlayerAudioInfo> list = new ArrayList<>();
        list.add(audioInfo);

        PinHandler pinHandler = new PinHandler(mContext);
        pinHandler.loadContentPinStatus(false, true,
                list, 5, null);

        return audioInfo;
    }

    /**
     * Returns exactly dbIds.length slots in the order the ids were requested. For example, dbIds
     * {40, 12, 7} with rows found for 12 and 40 gives [info for 40, info for 12, null].
     */
    private ArrayList<FragItemObj.PlayerAudioInfo> genPlayerAudioInfoOfPlaylist(long playlistDbId, long[] dbIds) {
        ArrayList<FragItemObj.PlayerAudioInfo> list = new ArrayList<>();

        int size = dbIds.length;
        for (int i = 0; i < size; i++) {
            list.add(null);
        }

        DlnaAudio[] audioArray = mDBManager.getPlaylistContentsByIds(dbIds);
        for (DlnaAudio audio : audioArray) {
            FragItemObj.PlayerAudioInfo audioInfo = new FragItemObj.PlayerAudioInfo();
            audioInfo.parseFromDlnaAudio(audio, mCloudPCIdHex, mLocalDeviceId, mHasAccount);
            audioInfo.playlistDbId = playlistDbId;
            audioInfo.subtitle = MusicUtils.createSubtitle(5,
                    audioInfo.albumName, audioInfo.artistName, audioInfo.durationText,
                    null, null);

            // prepare replacing index
            int position = MusicUtils.getIndexOfArray(audioInfo.idInPlaylistDB, dbIds);
            // getIndexOfArray returns -1 when the row's idInPlaylistDB is not among the requested
            // ids. Such a row is not placed in the list.
            if (position != -1) {
                list.set(position, audioInfo);
            } else {
                L.w(TAG, "position is -1, id: " + audioInfo.idInPlaylistDB);
            }
        }

        // Pin status is loaded for the whole list, null slots included.
        PinHandler pinHandler = new PinHandler(mContext);
        pinHandler.loadContentPinStatus(false, true,
                list, 5, null);

        return list;
    }

    /**
     * Reads one row of a reserved playlist from the content provider. It returns null when the
     * query gives no cursor or no row, and the cursor is closed on every path.
     */
    private FragItemObj.PlayerAudioInfo genPlayerAudioInfoOfRecentlyPlaylist(long dbId, long playlistDbId) {
        FragItemObj.PlayerAudioInfo audioInfo = new FragItemObj.PlayerAudioInfo();
        Uri uri = getPlaylistContentUri(playlistDbId);
        String[] projection = getPlaylistContentProjection(playlistDbId);

        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, "_id=" + dbId,
                null, null);
        if (cursor == null) {
            L.e(TAG, "cursor is null!");
            return null;
        }

        if (!cursor.moveToFirst()) {
            L.e(TAG, "cursor moveToFirst() fail!");
            cursor.close();
            return null;
        }

        try {
            audioInfo.category = 5;
            // Both branches parse the same way and differ only in which reserved id is stored. Any
            // other playlistDbId is stored as -9223372036854775806L.
            if (playlistDbId == -9223372036854775807L) {
                parseAudioInfo(audioInfo, cursor, mCloudPCIdHex, true);
                audioInfo.playlistDbId = -9223372036854775807L;
            } else {
                parseAudioInfo(audioInfo, cursor, mCloudPCIdHex, true);
                audioInfo.playlistDbId = -9223372036854775806L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return audioInfo;
    }

    private ArrayList<FragItemObj.PlayerAudioInfo> genPlayerAudioInfoOfRecentlyPlaylist(long playlistDbId,
            long[] dbIds) {
        ArrayList<FragItemObj.PlayerAudioInfo> list = new ArrayList<>();
        Uri uri = getPlaylistContentUri(playlistDbId);
        String[] projection = getPlaylistContentProjection(playlistDbId);

        // Builds a quoted id list. For example, dbIds {3, 8} produces the selection "_id in (
        // '3','8')".
        StringBuilder selectionIDs = new StringBuilder();
        int length = dbIds.length;
        for (int i = 0; i < length; i++) {
            selectionIDs.append("'");
            selectionIDs.append(dbIds[i]);
            selectionIDs.append("'");

            if (i < length - 1) {
                selectionIDs.append(",");
            }
        }

        ContentResolver resolver = mContext.getContentResolver();
        // Rows come back in the provider's order from getPlaylistContentOrder, not in the order of
        // dbIds, unlike the regular-playlist version.
        Cursor cursor = resolver.query(uri, projection,
                "_id in ( " + selectionIDs.toString() + ")",
                null, getPlaylistContentOrder(playlistDbId));
        if (cursor == null) {
            L.e(TAG, "cursor is null!");
            return null;
        }

        // No matching rows gives null rather than an empty list.
        if (!cursor.moveToFirst()) {
            L.e(TAG, "cursor moveToFirst() fail!");
            cursor.close();
            return null;
        }

        L.i(TAG, "cursor count: " + cursor.getCount());

        try {
            do {
                FragItemObj.PlayerAudioInfo audioInfo = new FragItemObj.PlayerAudioInfo();
                audioInfo.category = 5;
                if (playlistDbId == -9223372036854775807L) {
                    parseAudioInfo(audioInfo, cursor, mCloudPCIdHex, true);
                    audioInfo.playlistDbId = -9223372036854775807L;
                } else {
                    parseAudioInfo(audioInfo, cursor, mCloudPCIdHex, true);
                    audioInfo.playlistDbId = -9223372036854775806L;
                }

                list.add(audioInfo);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * Queries one row by _id from the uri and projection chosen for source and adapter. It returns
     * null when there is no cursor or no row, and closes the cursor whenever one was returned.
     */
    private FragItemObj.PlayerAudioInfo genPlayerAudioInfo(long id, int adapter, int source, boolean needUrl,
            String cloudPCIdHex) {
        FragItemObj.PlayerAudioInfo audioInfo = null;
        Uri uri = getUri(source, adapter);
        String[] projection = getProjection(source, adapter);
        String selection = "_id = " + id;

        L.i(TAG, "uri: " + uri + ", adapter: " + adapter + ", selection: " + selection);
        Cursor cursor = mContext.getContentResolver().query(uri,
                projection,
                selection,
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                audioInfo = new FragItemObj.PlayerAudioInfo();
                parseAudioInfo(audioInfo, cursor, cloudPCIdHex, needUrl);
            } else {
                L.e(TAG, "cursor cannot move to first");
            }

            cursor.close();
        } else {
            L.i(TAG, "cursor is null");
        }

        return audioInfo;
    }

    /**
     * Only sources 1 and 2 are handled, and both query just the _id column. Any other source
     * returns without sending a message. When at least one row is found, message 1002 is sent
     * twice, as described below.
     */
    public void preparePlayerIdList(final FragItemObj.MusicSelectedList list, final Handler handler) {
        String[] projection;

        if (list.source == 2) {
            projection = new String[] {  MediaStore.Audio.Media._ID };

        } else if (list.source == 1) {
            projection = new String[] {
                    MediaStore.Audio.Media._ID
            };
        } else {
            L.e(TAG, "unexpected source: " + list.source);
            return;
        }

        // The uri always uses adapter 4, while the selection and order use list.adapter.
        Uri uri = getUri(list.source, 4);
        String selection = null;
        if (list.queryKeys != null && list.queryKeys.size() > 0) {
            selection = getSelection(list.source, list.adapter, list.queryKeys);
        }

        // only pinned cloud content when cloud content is hidden
        if (list.source == 2 && MusicUtils.sHideCloudContent) {
            // For example, a selection "x" becomes "x AND status=8", and no selection becomes
            // "status=8".
            if (selection == null) {
                selection = "status=8";
            } else {
                selection += " AND status=8";
            }
        }

        String order = getOrder(list.source, list.adapter);

        ArrayList<Long> tempList = new ArrayList<Long>();

        Cursor cursor = null;
        cursor = mContext.getContentResolver().query(uri, projection, selection, null, order);

        if (cursor != null) {
            try {
                cursor.getCount();

                if (cursor.moveToFirst()) {
                    do {
                        tempList.add(cursor.getLong(0));

                        // The first id triggers an early message so playback can start before the
                        // whole cursor is read. That message carries a copy of the list so far,
                        // and the final message below sends the whole list.
                        if (tempList.size() == 1) {
                            handler.sendMessage(handler.obtainMessage(1002, new ArrayList<Long>(tempList)));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // Sent even when the query found nothing, so the handler always gets a final list,
        // possibly empty.
        handler.sendMessage(handler.obtainMessage(1002, tempList));
    }

    /**
     * Runs one query per genre key and joins the ids in key order. Ids repeated across genres are
     * kept, and the early message goes out only once in total because of alreadySendMessage.
     */
    public void prepareLocalGenreIdList(final FragItemObj.MusicSelectedList list, final Handler handler) {
        ArrayList<Long> tempList = new ArrayList<Long>();

        boolean alreadySendMessage = false;
        int size = list.queryKeys.size();
        for (int i = 0; i < size; i++) {
            String id = list.queryKeys.get(i);

            Uri uri = makeGenreUri(id);
            // DISTINCT removes duplicate ids within one genre only, not across genres.
            String[] projection = new String[] {"DISTINCT _id"};
            String order = getOrder(list.source, 8);
            Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, order);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            tempList.add(cursor.getLong(0));

                            if (tempList.size() == 1) {
                                if (!alreadySendMessage) {
                                    handler.sendMessage(handler.obtainMessage(1002, 0, 0, new ArrayList<Long>(tempList)));
                                    alreadySendMessage = true;
                                }
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        handler.sendMessage(handler.obtainMessage(1002, 0, 0, tempList));
    }

    /**
     * Runs on the caller's thread and joins the contents of each playlist in idList order. If it
     * is cancelled through isPreparePlaylist, it returns without the final message, and a null
     * handler builds the list without sending anything.
     */
    public void preparePlaylistAudioList(ArrayList<Long> idList, Handler handler) {
        boolean alreadySendMessage = false;
        ArrayList<FragItemObj.PlayerAudioInfo> list = new ArrayList<>();

        int size = idList.size();
        for (int i = 0; i < size; i++) {
            // stop when preparing the playlist has been cancelled
            if (!isPreparePlaylist) {
                L.w(TAG, "idList has been clear, don't to preparePlaylist AudioList.");
                return;
            }

            long id = idList.get(i);
            ArrayList<FragItemObj.PlayerAudioInfo> tempList = getPlaylistContents(id);
            list.addAll(tempList);

            // send the first part of the list as soon as it is available
            if (null != handler && !alreadySendMessage) {
                L.v(TAG, "list size: " + list.size());
                handler.sendMessage(handler.obtainMessage(1002, new ArrayList<>(list)));
                alreadySendMessage = true;
            }

            // The items were already copied into list by addAll, so clearing tempList leaves list
            // intact.
            tempList.clear();
        }

        if (null != handler) {
            L.v(TAG, "list size: " + list.size());
            handler.sendMessage(handler.obtainMessage(1002, list));
        }
    }

    /**
     * Replaces the contents instead of appending. The elements are copied into this object's own
     * list, so later changes to the caller's list do not show up here.
     */
    public void addAudioList(ArrayList<FragItemObj.PlayerAudioInfo> list) {
        if (mAudioList == null) {
            mAudioList = new ArrayList<>();
        } else {
            mAudioList.clear();
        }

        mAudioList.addAll(list);
    }

    /**
     * Returns the live list, not a copy. It may be null before the first addAudioList call.
     */
    public ArrayList<FragItemObj.PlayerAudioInfo> getAudioList() {
        return mAudioList;
    }

    public boolean isAudioListEmpty() {
        return (mAudioList == null) || (mAudioList.size() <= 0);
    }

    /**
     * Builds full items for each genre key using the source-1 projection for adapter 8. Rows that
     * parseLocalAudioInfo rejects are skipped, and the continue still moves the cursor forward
     * through the loop condition.
     */
    public ArrayList<FragItemObj.PlayerAudioInfo> getNowPlayingLocalGenre(FragItemObj.MusicSelectedList list) {
        boolean isTablet = Sys.isTablet(mContext);
        ArrayList<FragItemObj.PlayerAudioInfo> tempList = new ArrayList<>();

        for (String id : list.queryKeys) {
            Uri uri = makeGenreUri(id);
            String[] projection = getProjection(1, 8);
            String order = getOrder(list.source, 8);
            Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, order);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            FragItemObj.PlayerAudioInfo item = new FragItemObj.PlayerAudioInfo();
                            item.category = 4;

                            // if title or objectId is null, use as error situation will not be able to correspond
                            if (!parseLocalAudioInfo(item, cursor)) {
                                L.w(TAG, "Skip the invalid item whose title or objectId is null, it should be a MediaStore error.");
                                continue;
                            }

                            // Subtitles are set only when Sys.isTablet returns false, so on
                            // tablets they stay unset.
                            if (!isTablet) { // phone mode only
                                item.subtitle = MusicUtils.createSubtitle(4,
                                        item.albumName, item.artistName, item.durationText,
                                        item.albumCountText, item.songCountText);
                            }

                            tempList.add(item);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return tempList;
    }

    public int getTotalCountInNowPlayingDB() {
        return mNowPlayingDBManager.getTotalCountInDB();
    }

    /**
     * Keeps the list object, so the next addAudioList reuses it.
     */
    public void clearAudioList() {
        if (mAudioList != null) {
            mAudioList.clear();
        }
    }

    public void setIsPreparePlaylist(boolean isPrepareList) {
        this.isPreparePlaylist = isPrepareList;
    }
}
