package com.galdador.c5music.function.component;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Genres;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.galdador.aop.debug.L;
import com.galdador.aop.provider.MediaProvider;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5music.R;
import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
import com.galdador.c5music.function.component.FragItemObj.MusicSelectedList;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.c5music.utility.SortTypeCache;
import com.galdador.c5music.utility.TimeFormatter;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.utility.QueueItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBMusicPlaylist;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.utility.ProgressLoadingHelper;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DataManager extends ProgressLoadingHelper {

    private static final String TAG = "DataManager";

    // Media sources
    private static final int SOURCE_PLAYLIST = 0;
    /**
     * The value 1 is also compared with the cloud table's source column. A cloud-table row with
     * source 1 takes its playback url and art from local_original_path and local_art_path in
     * parseAudioInfo, and startFetchLocalData selects exactly those rows.
     */
    private static final int SOURCE_LOCAL = 1;
    /**
     * The value 2 also appears literally in PROJECTION_CLOUD_ALBUM's "source = 2" pin count, so
     * changing this constant means changing that SQL too.
     */
    private static final int SOURCE_CLOUD = 2;

    // Adapter types
    private static final int ALBUM_ADAPTER = 1;
    private static final int ARTIST_ADAPTER = 2;
    private static final int GENRE_ADAPTER = 3;
    private static final int SONG_ADAPTER = 4;
    private static final int PLAYLIST_CONTENT_ADAPTER = 5;
    /**
     * The preview adapters 6, 7 and 8 are the content views of albums 1, artists 2 and genres 3.
     * Adding CONTENT_QUERY_ADAPTER_OFFSET maps a collection to its preview, for example
     * ALBUM_ADAPTER 1 + 5 = PREVIEW_ALBUM_ADAPTER 6; SONG_ADAPTER 4 + 5 lands on
     * PLAYER_LIST_ADAPTER 9. getSongs and getDlnaAudioByCollectionId rely on this spacing.
     */
    private static final int PREVIEW_ALBUM_ADAPTER = 6;
    private static final int PREVIEW_ARTIST_ADAPTER = 7;
    private static final int PREVIEW_GENRE_ADAPTER = 8;
    /**
     * Every now-playing request built by getNowPlayingDataFetchRequest is keyed with this value,
     * whatever adapter the caller passed. The adapter argument still picks the uri, projection and
     * order.
     */
    private static final int PLAYER_LIST_ADAPTER = 9;
    /**
     * Used only to look up the projection and order for transfer-queue rows. The request itself is
     * keyed by TRANSMISSION_REQUEST_KEY, so parseData never sees this value as a key.
     */
    private static final int TRANSMISSION_QUEUE_ADAPTER = 10;
    // Offset from a collection adapter to its content adapter
    private static final int CONTENT_QUERY_ADAPTER_OFFSET = 5;
    /**
     * Kept well outside the adapter range 1..10 so that parseData can tell transfer-queue requests
     * from adapter-keyed ones by comparing request.key alone.
     */
    private static final int TRANSMISSION_REQUEST_KEY = 6072;

    // Item types of PlayerAudioInfo
    private static final int ITEM_TYPE_SONG = 0;
    /**
     * Group rows are the album header items that addPhoneTitleAndFakeItem and addTitleAndFakeItem
     * insert in front of each run of songs.
     */
    private static final int ITEM_TYPE_GROUP = 1;
    /**
     * Fake rows are empty padding entries that addTitleAndFakeItem appends so that a short album
     * fills four slots on tablets.
     */
    private static final int ITEM_TYPE_FAKE = 2;

    // Special playlist ids
    private static final long RECENTLY_ADDED_PLAYLIST_ID = -9223372036854775807L;
    /**
     * These equal Long.MIN_VALUE + 1 and Long.MIN_VALUE + 2. The playlist helpers compare a
     * playlist id against them to query the cloud table by date instead of the DBMusicPlaylist
     * table.
     */
    private static final long RECENTLY_PLAYED_PLAYLIST_ID = -9223372036854775806L;

    // Fetch request actions
    private static final int FETCH_ACTION_GET_ALL_COUNT = 0;
    /**
     * Requests start with GET_ALL_COUNT. parseData reads the row count on that pass, then switches
     * the request to GET_DATA and fills in queryCount for the paged passes that follow.
     */
    private static final int FETCH_ACTION_GET_DATA = 2;

    // Handler messages
    private static final int MSG_LOAD_CONTENT_ITEM_FINISHED = 1006;
    /**
     * LOAD_COLLECTION carries the total count in arg2 after the count pass, or 0 when the thread
     * is paused. LOAD_CONTENT carries the adapter in arg1, the page's start position in arg2 and
     * the parsed list in obj.
     */
    private static final int MSG_LOAD_COLLECTION_ITEM_FINISHED = 1009;
    /**
     * The preload messages come from PreloadDataThread: COLLECTION carries the capped item count
     * in arg2, and CONTENT carries the parsed items in obj.
     */
    private static final int MSG_PRELOAD_COLLECTION_ITEM_FINISHED = 1017;
    private static final int MSG_PRELOAD_CONTENT_ITEM_FINISHED = 1018;

    /**
     * Page sizes chosen in parseData: 30 rows for container adapters and the transfer queue, 60
     * for song lists. PRELOAD_ITEM_COUNT caps each preload cursor at 64 rows.
     */
    private static final int LOAD_COLLECTION_ITEM_COUNT = 30;
    private static final int LOAD_CONTENT_ITEM_COUNT = 60;
    private static final int PRELOAD_ITEM_COUNT = 64;

    // Cloud status and direction values
    private static final int DIRECTION_DOWNLOAD = 1;
    private static final int DIRECTION_UPLOAD = 2;
    /**
     * STATUS_DEFAULT's value 33 also appears literally as "status <> 33" in the pin-count SQL.
     * STATUS_LOCAL_CONTENT's value 8 appears as "status = 8" in the hide-online filters, so both
     * sides must change together.
     */
    private static final int STATUS_LOCAL_CONTENT = 8;
    private static final int STATUS_DEFAULT = 33;

    /**
     * Used when there is no account or the stored id is -1. In the 16-digit hex form built by
     * updateCloudPCId it becomes "7fffffffffffffff".
     */
    private static final long DEFAULT_DEVICE_ID = Long.MAX_VALUE;
    private static final String PREFS_CLOUD_PC_DEVICE_ID = "cloud_pc_device_id";

    /**
     * These aliases name the aggregate columns produced by QueryProjection and the raw artist and
     * genre statements. The parsers read columns back by these same names through
     * getColumnIndexOrThrow, so a rename must happen in both places.
     */
    public static final String ALBUM_COUNT = "album_count";
    public static final String SONG_COUNT = "song_count";
    public static final String UPLOAD_COUNT = "upload_count";
    public static final String PINED_COUNT = "pined_count";
    public static final String MAX_DISC = "max_disc";
    public static final String COLLECTION_SIZE = "collection_size";
    public static final String COLLECTION_DURATION = "collection_duration";
    public static final String CLOUD_ALBUM_ORDER = "lower(album_name)";
    public static final String CLOUD_ARTIST_ORDER = "lower(artist)";
    public static final String CLOUD_GENRE_ORDER = "lower(genre)";
    public static final String CLOUD_SONG_ORDER = "lower(title)";
    public static final String LOCAL_ALBUM_ORDER = "lower(album)";
    public static final String LOCAL_ARTIST_ORDER = "lower(artist)";
    /**
     * The trailing _id breaks ties between equal titles, so the row order stays stable from one
     * paged query to the next.
     */
    public static final String LOCAL_SONG_ORDER = "lower(title), _id";
    /**
     * Keeps only rows whose status is STATUS_LOCAL_CONTENT or whose source is SOURCE_LOCAL. It is
     * applied whenever MusicUtils.sHideCloudContent is set, either on its own or joined with AND
     * to an existing selection.
     */
    public static final String CLOUD_ADDITION_SELECTION_HIDE_ONLINE = "(status = 8 OR source = 1)";

    /**
     * A MediaStore row counts as local music only with a non-null, non-empty file path, a non-zero
     * IS_MUSIC flag and IS_PODCAST equal to 0. Every local count and item selection appends this
     * filter.
     */
    public static final String SELECTION_LOCAL_MUSIC_VALID = Media.DATA + " IS NOT NULL AND " +
                                                             Media.DATA + " <> '' AND " +
                                                             Media.IS_MUSIC + " <> 0 " + " AND " +
                                                             Media.IS_PODCAST + " = 0";

    protected Context mContext;
    /**
     * Receives every result and progress message posted by parseData and the preload thread. The
     * constructor sets it, and it must not be null before any fetch starts.
     */
    protected Handler mHandler = null;
    private PinHandler mPinHandler = null;
    /**
     * Cached Uri of the cloud media table. With an account, getPsnUri builds it once from
     * mCloudPCId; resetCloudQueryReady clears it so the next call rebuilds it.
     */
    private Uri mPsnUri = null;
    /**
     * -1 until an id is loaded. updateCloudPCId and initialCloudQuery replace a stored -1 with
     * DEFAULT_DEVICE_ID, and the raw artist and genre statements format this value into the
     * music_%d table name.
     */
    protected long mCloudPCId = -1L;
    /**
     * Zero-padded 16-digit lowercase hex of mCloudPCId, refreshed only by updateCloudPCId. Most
     * parsers format their own copy from mCloudPCId instead of reading this field.
     */
    protected String mCloudPCIdHex = "";
    protected String mLocalDeviceId = "";
    private SparseArray<String> mCloudGroupList = new SparseArray<String>();
    private SparseArray<String> mLocalGroupList = new SparseArray<String>();
    /**
     * Caches a successful initialCloudQuery so that isInitialized(SOURCE_CLOUD) doesn't redo it; a
     * false result is retried on the next call.
     */
    private boolean mIsCloudQueryReady = false;
    /**
     * Count of header and padding rows added by the last addTitleToList call. It is reset to 0 at
     * the start of every call, so it only describes the most recent list.
     */
    public int fakeItemCount = 0;
    private String mContainerId = null;
    /**
     * Snapshot of the keys or ids of every row in the view's cursor, filled by createPlayerIdList.
     * getCurrentViewIdList hands out this same instance, so callers see later refills.
     */
    private MusicSelectedList mCurrentViewIdList = new MusicSelectedList();
    /**
     * Counts data passes since the last count pass. It decides when createPlayerIdList runs in
     * parseData.
     */
    private int mParseCursorTimes = 0;
    /**
     * Set by startFetchPlaylistContentData and getNowPlayingDataFetchRequest. parseData and
     * createPlayerIdList read it later to tell the two date-based playlists apart from stored
     * ones.
     */
    private long mPlaylistDbId = -1L;
    private CcdiClient mCcdiClient;

    /**
     * Each %s placeholder is filled with a quoted, comma-separated list from genSelectionIdString.
     * For example, ids 12 and 15 give "collection_id_ref IN ('12','15')".
     */
    private static final String CLOUD_ALBUM_ITEM_SELECTION = "collection_id_ref IN (%s)";
    private static final String CLOUD_ARTIST_ITEM_SELECTION = "artist IN (%s)";
    private static final String CLOUD_GENRE_ITEM_SELECTION = "genre IN (%s)";

    /**
     * Matches song ids (Media._ID), not genre ids, so the caller must pass the ids of the songs
     * that belong to the genre.
     */
    private static final String LOCAL_GENRE_ITEM_SELECTION = Media._ID + " IN (%s)" +
                                                            " AND " + SELECTION_LOCAL_MUSIC_VALID;

    private static final String LOCAL_ALBUM_ITEM_SELECTION = Media.ALBUM_ID + " IN (%s)" +
                                                            " AND " + SELECTION_LOCAL_MUSIC_VALID;

    private static final String LOCAL_ARTIST_ITEM_SELECTION = Media.ARTIST + " IN (%s)" +
                                                            " AND " + SELECTION_LOCAL_MUSIC_VALID;
    private static final String LOCAL_NOW_PLAYING_SELECTION = Media._ID + " IN (%s)" +
                                                            " AND " + SELECTION_LOCAL_MUSIC_VALID;

    /**
     * The cutoff is formatted as yyyyMMddHHmmss and compared as a quoted string, so the comparison
     * is textual, not numeric.
     */
    private static final String CLOUD_RECENTLY_ADDED_SELECTION = "date_time_updated >= '%s'";
    private static final String CLOUD_RECENTLY_ADDED_SELECTION_HIDE_ONLINE = "date_time_updated >= '%s' AND " +
            CLOUD_ADDITION_SELECTION_HIDE_ONLINE;

    private static final String CLOUD_RECENTLY_ADDED_IDS_SELECTION = "_id IN (%s)";

    /**
     * Filled with a cutoff in epoch milliseconds through %d, so last_play_time is compared as a
     * number.
     */
    private static final String CLOUD_RECENTLY_PLAYED_SELECTION = "last_play_time >= %d";
    private static final String CLOUD_RECENTLY_PLAYED_SELECTION_HIDE_ONLINE = CLOUD_RECENTLY_PLAYED_SELECTION + " AND " +
            CLOUD_ADDITION_SELECTION_HIDE_ONLINE;

    private static final String CLOUD_RECENTLY_PLAYED_IDS_SELECTION = "_id IN (%s)";

    /**
     * Filled with the playlist id as a string and the caller's device id by
     * getPlaylistContentSelection.
     */
    private static final String PLAYLIST_CONTENT_SELECTION = "_playlist_id IN (%S) AND _is_playlist='false' AND _divice_id='%s'";

    private static final String CLOUD_NOW_PLAYING_SELECTION = "_id IN (%s)";

    /**
     * Filled with mDirection: 1 selects downloads and 2 selects uploads. The row must also have
     * status 16, 4 or 2.
     */
    private static final String CLOUD_TRANSMISSION_SELECTION = "direction = %s AND (status = 16 OR status = 4 OR status = 2)";

    /**
     * An empty disc_number is replaced by the text 'a' for sorting. In SQLite that sorts after
     * numbered discs, so tracks without a disc number follow the numbered ones inside each album.
     */
    private static final String CLOUD_ALBUM_ITEM_ORDER =
            "lower(album_name), case disc_number when '' then 'a' else disc_number end, track_number, lower(title), _id";

    private static final String CLOUD_ARTIST_ITEM_ORDER =
            "lower(artist), lower(album_name), collection_id_ref, track_number, lower(title), _id";

    private static final String CLOUD_GENRE_ITEM_ORDER =
            "lower(genre), track_number, lower(title), _id";

    private static final String CLOUD_RECENTLY_ADDED_ORDER = "date_time_updated DESC";

    private static final String CLOUD_RECENTLY_PLAYED_ORDER = "last_play_time DESC";

    private static final String CLOUD_TRANSMISSION_ORDER = "download_order";

    // Select artist and its album count
    private static final String CLOUD_ARTIST_SELECTION_HIDE_ONLINE =
            "select object_id, collection_id_ref, album_name, album_id_ref, artist, direction, "
            + "sum(file_size) as collection_size, count(_id) as song_count, "
            + "count(distinct collection_id_ref) as album_count, "
            + "sum(case when status <> 33 AND direction <> 2 then 1 else 0 end) as pined_count, "
            + "sum(case when direction = 2 then 1 else 0 end) as upload_count, local_art_path, source "
            + "from (select _id, object_id, collection_id_ref, album_name, album_id_ref, artist, file_format, "
            + "file_size, status, direction, local_art_path, source from music_%d "
            + "where (status = 8 OR source = 1) AND is_deleted = 0 order by album_name desc) "
            + "group by artist order by lower(artist)";

    /**
     * A full SELECT over the table music_<mCloudPCId>. It groups non-deleted rows by artist with
     * per-artist totals, distinct album count, pin count (status not STATUS_DEFAULT and not an
     * upload) and upload count. The HIDE_ONLINE variant above adds the status/source filter. Bare
     * columns such as album_id_ref are not aggregated, so SQLite chooses which row of each group
     * supplies them.
     */
    private static final String CLOUD_ARTIST_SELECTION =
            "select object_id, collection_id_ref, album_name, album_id_ref, artist, direction, "
            + "sum(file_size) as collection_size, count(_id) as song_count, "
            + "count(distinct collection_id_ref) as album_count, "
            + "sum(case when status <> 33 AND direction <> 2 then 1 else 0 end) as pined_count, "
            + "sum(case when direction = 2 then 1 else 0 end) as upload_count, local_art_path, source "
            + "from (select _id, object_id, collection_id_ref, album_name, album_id_ref, artist, file_format, "
            + "file_size, status, direction, local_art_path, source from music_%d "
            + "where is_deleted = 0 order by album_name desc) "
            + "group by artist order by lower(artist)";

    /**
     * Same shape as the artist statements but grouped by genre, with rows whose genre is null
     * excluded. The inner ORDER BY sets the order of rows feeding each group.
     */
    private static final String CLOUD_GENRE_SELECTION_HIDE_ONLINE =
            "select object_id, collection_id_ref, genre, album_id_ref, direction, "
            + "sum(file_size) as collection_size, count(_id) as song_count, "
            + "count(distinct collection_id_ref) as album_count, "
            + "sum(case when status <> 33 AND direction <> 2 then 1 else 0 end) as pined_count, "
            + "sum(case when direction = 2 then 1 else 0 end) as upload_count, local_art_path, source "
            + "from (select _id, object_id, collection_id_ref, album_name, album_id_ref, artist, genre, file_format, "
            + "file_size, status, direction, local_art_path, source from music_%d "
            + "where (status = 8 OR source = 1) AND is_deleted = 0 AND genre IS NOT NULL "
            + "order by track_number desc, lower(title) desc, _id desc) "
            + "group by genre order by lower(genre)";

    private static final String CLOUD_GENRE_SELECTION =
            "select object_id, collection_id_ref, genre, album_id_ref, direction, "
            + "sum(file_size) as collection_size, count(_id) as song_count, "
            + "count(distinct collection_id_ref) as album_count, "
            + "sum(case when status <> 33 AND direction <> 2 then 1 else 0 end) as pined_count, "
            + "sum(case when direction = 2 then 1 else 0 end) as upload_count, local_art_path, source "
            + "from (select _id, object_id, collection_id_ref, album_name, album_id_ref, artist, genre, file_format, "
            + "file_size, status, direction, local_art_path, source from music_%d "
            + "where is_deleted = 0 AND genre IS NOT NULL "
            + "order by track_number desc, lower(title) desc, _id desc) "
            + "group by genre order by lower(genre)";

    /**
     * Maps a MediaStore audio id to a genre name. parseLocalAlbumCursor builds it once through
     * getGenreMap, and parseLocalAudioInfo reads it; it stays null until an album cursor is
     * parsed.
     */
    public static HashMap<Long, String> sGenreMap = null;

    /**
     * Set by startFetchData(int direction) and read only by getTransmissionQueryRequest, so it
     * must be set before that request is built.
     */
    private int mDirection;

    /**
     * Decides how getPsnUri builds the table Uri and which playlist selection and order are used.
     * onStart, startFetchPlaylistContentData and getNowPlayingDataFetchRequest refresh it from the
     * account check.
     */
    protected boolean mHasAccount;

    public void setContainerId(String containerId) {
        mContainerId = containerId;
    }

    public void setHasAccount(boolean hasAccount) {
        mHasAccount = hasAccount;
    }

    /**
     * Clears the cached id and Uri so that the next isInitialized(SOURCE_CLOUD) runs
     * initialCloudQuery again and getPsnUri rebuilds the Uri.
     */
    public void resetCloudQueryReady() {
        mCloudPCId = -1L;
        mPsnUri = null;
        mIsCloudQueryReady = false;
    }

    /**
     * Loads the stored cloud PC id, defaulting to DEFAULT_DEVICE_ID. With an account and a stored
     * -1, it falls back to the default id and reports success without building the Uri. Without an
     * account it always uses the default id. Otherwise success means getPsnUri produced a non-null
     * Uri.
     */
    public boolean initialCloudQuery() {
        mCloudPCId = GlobalPreferencesManager.getLong(mContext, PREFS_CLOUD_PC_DEVICE_ID, DEFAULT_DEVICE_ID);
        if (mHasAccount) {
            if (mCloudPCId == -1) {
                mCloudPCId = DEFAULT_DEVICE_ID;
                return true;
            }
        } else {
            mCloudPCId = DEFAULT_DEVICE_ID;
        }
        return (getPsnUri() != null);
    }

    /**
     * Reloads the stored id, maps -1 to DEFAULT_DEVICE_ID and refreshes the hex form. For example,
     * an id of 255 gives "00000000000000ff".
     */
    private void updateCloudPCId() {
        mCloudPCId = GlobalPreferencesManager.getLong(mContext, PREFS_CLOUD_PC_DEVICE_ID, DEFAULT_DEVICE_ID);
        if (mCloudPCId == -1) {
            mCloudPCId = DEFAULT_DEVICE_ID;
        }
        mCloudPCIdHex = String.format("%016x", mCloudPCId);
        L.i(TAG, "mCloudPCId: " + mCloudPCId);
    }

    /**
     * Refreshes the sign-in flag and cloud PC id on every start, so queries built afterwards use
     * the current account state.
     */
    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG);
        mHasAccount = Sys.isSignedInAcerCloud(mContext);
        updateCloudPCId();
    }

    /**
     * Keeps the context, result handler and client, and creates the PinHandler used after
     * collection parsing. The base onCreate runs last, after the fields are set.
     */
    public DataManager(Context ctx, Handler handler, CcdiClient ccdiClient) {
        super(true);

        mContext = ctx;
        mHandler = handler;
        mCcdiClient = ccdiClient;
        mPinHandler = new PinHandler(ctx);
        // The device's ANDROID_ID, stamped as deviceId on every song parsed from MediaStore by
        // parseLocalAudioInfo.
        mLocalDeviceId = Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID);
        onCreate(ctx);
    }

    public boolean getIsPreloading() {
        // True only while the preload thread object exists and is still running. A finished thread
        // object stays referenced but counts as not preloading.
        return mPreloadDataThread != null && mPreloadDataThread.isAlive();
    }

    /**
     * Only SOURCE_CLOUD needs setup. Its first successful initialCloudQuery is cached in
     * mIsCloudQueryReady; a failure is retried on the next call. Other sources always report
     * ready.
     */
    public boolean isInitialized(int src) {
        if (src == SOURCE_CLOUD) {
            if (!mIsCloudQueryReady) {
                mIsCloudQueryReady = initialCloudQuery();
            }
            return mIsCloudQueryReady;
        } else
            // other src types don't need to initialize.
        {
            L.v(TAG, "do not need to initialize");
            return true;
        }
    }

    /**
     * Only sets the thread's stop flag. The thread checks it between steps, so a query already
     * running finishes first.
     */
    public void stopPreloadProcess() {
        if (getIsPreloading()) {
            mPreloadDataThread.stopPreload();
        }
    }

    /**
     * Does nothing when signed out or when no type is requested. Otherwise it starts a preload
     * thread, unless one is already running.
     */
    public void startPreloadData(int src,
                                 boolean album, boolean artist, boolean genre, boolean songs) {
        if (!mHasAccount) {
            L.v(TAG, "not signed in. do not preload");
            return ;
        } else {
            if (!album && !artist && !genre && !songs) {
                L.i(TAG, "No type needs to be preloaded.");
                return ;
            }

            // Index 0 is padding, so that indices 1 to 4 line up with ALBUM_ADAPTER through
            // SONG_ADAPTER.
            boolean[] needPreload = {
                false, album, artist, genre, songs
            };
            startPreloadDataThread(src, needPreload);
        }
    }

    /**
     * Queues a collection request. The result arrives later through parseData as a count message,
     * then page messages.
     */
    public void startFetchData(int src, int adapter) {
        if (!isInitialized(src)) {
            L.e(TAG, "initial query fail!");
            return ;
        }

        FetchRequest collectionRequest = getCollectionQueryRequest(src, adapter);
        addSpecialRequest(collectionRequest);
    }

    /**
     * Stores the direction for getTransmissionQueryRequest before building the request. Returns
     * false only when cloud setup fails, and true once the request is queued.
     */
    public boolean startFetchData(int direction) {
        boolean ret = false;
        mDirection = direction;
        if (!isInitialized(SOURCE_CLOUD)) {
            L.e(TAG, "initial query fail!");
            return ret;
        }
        FetchRequest collectionRequest = getTransmissionQueryRequest(TRANSMISSION_QUEUE_ADAPTER);
        addSpecialRequest(collectionRequest);
        ret = true;
        return ret;
    }

    public void startFetchData(int src, int adapter, ArrayList<String> idList) {
        if (!isInitialized(src)) {
            L.e(TAG, "initial query fail!");
            return ;
        }

        // Reloads the cloud PC id before building the request, so thumbnail and content URLs made
        // while parsing use the current id.
        updateCloudPCId();

        FetchRequest contentRequest = getContentQueryRequest(src, adapter, idList);
        addSpecialRequest(contentRequest);
    }

    /**
     * Runs synchronously on the calling thread, not through the request queue. It reuses the cloud
     * collection request for the uri and projection, then overrides the selection and order.
     * Returns an empty list when cloud setup fails.
     */
    public ArrayList<PlayerAudioInfo> startFetchLocalData(int adapter) {
        ArrayList<PlayerAudioInfo> result = new ArrayList<PlayerAudioInfo>();
        if (!isInitialized(SOURCE_CLOUD)) {
            L.e(TAG, "initial query fail!");
            return result;
        }
        FetchRequest localRequst = getCollectionQueryRequest(SOURCE_CLOUD, adapter);
        // Selects cloud-table rows with source SOURCE_LOCAL that have a positive local_id, ordered
        // by local_id. This replaces any selection set by getCollectionQueryRequest, including the
        // hide-online filter.
        localRequst.selection = "source = 1 AND local_id > 0";
        localRequst.orderBy = "local_id";
        Cursor cursor = mContext.getContentResolver().query(localRequst.uri,
                                        localRequst.projection, localRequst.selection, null, localRequst.orderBy);
        try {
            parseCloudContentCursor(cursor, result, adapter);
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Records the playlist id first, because parseData and createPlayerIdList read mPlaylistDbId
     * later to choose the parser, and the sign-in flag decides which selection and order are used.
     */
    public void startFetchPlaylistContentData(long playlistId, String deviceId) {
        mPlaylistDbId = playlistId;
        mHasAccount = Sys.isSignedInAcerCloud(mContext);

        FetchRequest contentRequest = getPlaylistContentQueryRequest(playlistId, deviceId);
        addSpecialRequest(contentRequest);
    }

    /**
     * Logs and returns when the request can't be built, which happens only when the source fails
     * to initialize.
     */
    public void startFetchNowPlayingData(int src, int adapter, ArrayList<String> idList) {
        FetchRequest contentRequest = getNowPlayingDataFetchRequest(src, adapter, idList);

        if (null == contentRequest) {
            L.e(TAG, "request is null!");
            return ;
        }

        addSpecialRequest(contentRequest);
    }

    /**
     * Builds a count-first request keyed by PLAYER_LIST_ADAPTER. Ordinary views select the given
     * ids with the now-playing "_id IN" selection. Playlist content instead uses the playlist id
     * held in MusicPlayerManager.sPlayerIdList and picks between the cloud id selections and a
     * MediaStore-style _id list, depending on sign-in.
     */
    public FetchRequest getNowPlayingDataFetchRequest(int src, int adapter, ArrayList<String> idList) {
        FetchRequest request = null;
        if (!isInitialized(src)) {
            L.e(TAG, "initial query fail!");
            return request;
        }
        mHasAccount = Sys.isSignedInAcerCloud(mContext);
        if (mHasAccount) {
            // Reads the cloud PC id with a default of -1, then calls getPsnUri so that mPsnUri is
            // set for the checks below.
            mCloudPCId = Sys.getCloudPCInfoInGlobalSP(mContext, PREFS_CLOUD_PC_DEVICE_ID, -1L);
            getPsnUri();
        }

        request = new FetchRequest();
        request.action = FETCH_ACTION_GET_ALL_COUNT;
        request.selectArgs = null;
        if (PLAYLIST_CONTENT_ADAPTER != adapter) {
            request.uri = getUri(src, adapter);
            request.projection = getProjection(src, adapter);
            // Uses PLAYER_LIST_ADAPTER rather than the caller's adapter, so the selection is
            // always "_id IN (...)" over the given ids.
            request.selection = getSelection(src, PLAYER_LIST_ADAPTER, idList);
            L.i(TAG, "selection: " + request.selection);
            request.orderBy = getOrder(src, adapter);
        } else {
            mPlaylistDbId = MusicPlayerManager.sPlayerIdList.playlistDbId;
            request.uri = getPlaylistContentUri(MusicPlayerManager.sPlayerIdList.playlistDbId);
            request.projection = getPlaylistContentProjection(MusicPlayerManager.sPlayerIdList.playlistDbId);
            String id = genSelectionIdString(idList);
            // The cloud table is used only when signed in and the Uri exists. In that branch only
            // the two date-based playlist ids get a selection.
            if (mHasAccount && mPsnUri != null) {
                if (MusicPlayerManager.sPlayerIdList.playlistDbId == RECENTLY_ADDED_PLAYLIST_ID) {
                    request.selection = String.format(CLOUD_RECENTLY_ADDED_IDS_SELECTION, id);
                } else if (MusicPlayerManager.sPlayerIdList.playlistDbId == RECENTLY_PLAYED_PLAYLIST_ID) {
                    request.selection = String.format(CLOUD_RECENTLY_PLAYED_IDS_SELECTION, id);
                }
            } else {
                // The unquoted _ID column name is joined with the quoted ids, for example "_id IN
                // ('3','9')".
                request.selection = Media._ID + " IN (" + id + ")";
            }
            request.orderBy = getPlaylistContentOrder(MusicPlayerManager.sPlayerIdList.playlistDbId);
        }
        request.source = src;
        request.key = PLAYER_LIST_ADAPTER;
        return request;
    }

    /**
     * Turns a collection adapter into its content adapter (album 1 to 6, and so on) and queries
     * synchronously. It parses every row in one pass with a count equal to cursor.getCount(). A
     * null cursor gives an empty list.
     */
    public ArrayList<PlayerAudioInfo> getSongs(int src, int adapter, ArrayList<String> idList) {
        adapter = CONTENT_QUERY_ADAPTER_OFFSET + adapter;
        ArrayList<PlayerAudioInfo> result = new ArrayList<PlayerAudioInfo>();
        if (!isInitialized(src)) {
            L.e(TAG, "initial query fail!");
            return result;
        }
        FetchRequest contentRequest = getContentQueryRequest(src, adapter, idList);
        Cursor cursor = mContext.getContentResolver().query(contentRequest.uri,
                                        contentRequest.projection, contentRequest.selection, contentRequest.selectArgs, contentRequest.orderBy);
        if (cursor != null) {
            try {
                // all items are needed. set queryCount as cursor.getCount();
                parseCloudContentCursor(cursor, result, adapter, 0, cursor.getCount());
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * True when the shared cache holds a non-empty list at this index. The adapter value must be a
     * valid index into SortTypeCache's array.
     */
    public boolean hasCloudContent(int adapter) {
        return ((SortTypeCache.sCloudListItemArray[adapter] != null) && SortTypeCache.sCloudListItemArray[adapter].size() > 0);
    }

    public boolean hasLocalContent(int adapter) {
        return ((SortTypeCache.sLocalListItemArray[adapter] != null) && SortTypeCache.sLocalListItemArray[adapter].size() > 0);
    }

    /**
     * Both SOURCE_LOCAL and SOURCE_CLOUD resolve to the cloud table Uri. Collection adapters add a
     * groupBy query parameter naming the grouping column. Content and preview adapters use the
     * plain table Uri. Any other adapter, or a failed initialization, gives null.
     */
    public Uri getUri(int src, int adapter) {
        Uri uri = null;
        if (!isInitialized(src)) {
            L.e(TAG, "initial query fail!");
            return uri;
        }
        switch (src) {
            case SOURCE_LOCAL:
            case SOURCE_CLOUD:
                switch (adapter) {
                    case ALBUM_ADAPTER:
                        // Albums group on collection_id_ref rather than on the album name, so two
                        // albums that share a name stay separate.
                        uri = getPsnUri().buildUpon().appendQueryParameter("groupBy", "collection_id_ref").build();
                        break;
                    case ARTIST_ADAPTER:
                        uri = getPsnUri().buildUpon().appendQueryParameter("groupBy", "artist").build();
                        break;
                    case GENRE_ADAPTER:
                        uri = getPsnUri().buildUpon().appendQueryParameter("groupBy", "genre").build();
                        break;
                    // content
                    case SONG_ADAPTER:
                    // for container adapters
                    case PREVIEW_ALBUM_ADAPTER:
                    case PREVIEW_ARTIST_ADAPTER:
                    case PREVIEW_GENRE_ADAPTER:
                        uri = getPsnUri();
                        break;
                    default:
                        L.w(TAG, "unexpected adapter: " + adapter);
                        break;
                }
                break;
            default:
                L.e(TAG, "unexpected source: " + src);
                break;
        }
        return uri;
    }

    /**
     * The two date-based playlists read the cloud table from getPsnUri. Every other id reads
     * DBMusicPlaylist's provider.
     */
    public Uri getPlaylistContentUri(long playlistDbId) {
        Uri uri = null;
        if (playlistDbId == RECENTLY_ADDED_PLAYLIST_ID) {
            uri = getPsnUri();
        } else if (playlistDbId == RECENTLY_PLAYED_PLAYLIST_ID) {
            uri = getPsnUri();
        } else {
            uri = DBMusicPlaylist.CONTENT_URI;
        }
        return uri;
    }

    /**
     * As with getUri, both sources map to cloud projections. The transfer queue shares the song
     * content projection, and unknown adapters give null.
     */
    public String[] getProjection(int src, int adapter) {
        String[] projection = null;
        if (!isInitialized(src)) {
            L.e(TAG, "initial query fail!");
            return projection;
        }
        switch (src) {
            case SOURCE_LOCAL:
            case SOURCE_CLOUD:
                switch (adapter) {
                    case ALBUM_ADAPTER:
                        projection = QueryProjection.PROJECTION_CLOUD_ALBUM;
                        break;
                    case ARTIST_ADAPTER:
                        projection = QueryProjection.PROJECTION_CLOUD_ARTIST;
                        break;
                    case GENRE_ADAPTER:
                        projection = QueryProjection.PROJECTION_CLOUD_GENRE;
                        break;
                    // content
                    case SONG_ADAPTER:
                    // for container adapters
                    case PREVIEW_ALBUM_ADAPTER:
                    case PREVIEW_ARTIST_ADAPTER:
                    case PREVIEW_GENRE_ADAPTER:
                    case TRANSMISSION_QUEUE_ADAPTER:
                        projection = QueryProjection.PROJECTION_CLOUD_CONTENT;
                        break;
                    default:
                        L.w(TAG, "unexpected adapter: " + adapter);
                        break;
                }
                break;
            default:
                L.e(TAG, "unexpected source: " + src);
                break;
        }
        return projection;
    }

    /**
     * Both date-based playlists use the same cloud projection. Stored playlists get null, so the
     * provider returns all of DBMusicPlaylist's columns, which parsePlaylistContentCurosr reads by
     * position.
     */
    public String[] getPlaylistContentProjection(long playlistDbId) {
        String[] projection = null;
        if (playlistDbId == RECENTLY_ADDED_PLAYLIST_ID) {
            projection = QueryProjection.PROJECTION_CLOUD_RECENTLY_ADDED;
        } else if (playlistDbId == RECENTLY_PLAYED_PLAYLIST_ID) {
            projection = QueryProjection.PROJECTION_CLOUD_RECENTLY_ADDED;
        } else {
            projection = null;
        }
        return projection;
    }

    /**
     * Returns null, with a warning, for a null or empty id list, a failed initialization, an
     * unknown source, or an adapter with no IN-list format such as SONG_ADAPTER. Otherwise it
     * fills the adapter's format with the quoted ids. For example, PREVIEW_GENRE_ADAPTER with
     * ["Rock"] gives "genre IN ('Rock')".
     */
    public String getSelection(int src, int adapter, ArrayList<String> idList) {
        String selection = null;
        if(idList == null || 0 == idList.size()){
            L.w(TAG, "idList is empty");
            return selection;
        }
        if (!isInitialized(src)) {
            L.e(TAG, "initial query fail!");
            return selection;
        }
        String selectionIds = genSelectionIdString(idList);
        String selectionFormat = null;
        switch (src) {
            case SOURCE_LOCAL:
            case SOURCE_CLOUD:
                switch (adapter) {
                    // for container adapters
                    case PREVIEW_ALBUM_ADAPTER:
                        selectionFormat = CLOUD_ALBUM_ITEM_SELECTION;
                        break;
                    case PREVIEW_ARTIST_ADAPTER:
                        selectionFormat = CLOUD_ARTIST_ITEM_SELECTION;
                        break;
                    case PREVIEW_GENRE_ADAPTER:
                        selectionFormat = CLOUD_GENRE_ITEM_SELECTION;
                        break;
                    case PLAYER_LIST_ADAPTER:
                        selectionFormat = CLOUD_NOW_PLAYING_SELECTION;
                        break;
                    default:
                        break;
                }
                break;
            default:
                L.e(TAG, "unexpected source: " + src);
                return selection;
        }

        if (selectionFormat == null) {
            L.w(TAG, "format is null for adapter: " + adapter + ", source: " + src);
            return selection;
        }

        selection = String.format(selectionFormat, selectionIds);
        return selection;
    }

    /**
     * Calls getPsnUri first so that the mPsnUri checks below see the current state. Date-based
     * playlists use a 30-day window on the cloud table, or device-scoped rows when not signed in.
     * Stored playlists match by playlist id and device id.
     */
    public String getPlaylistContentSelection(long playlistDbId, String deviceId) {
        String selection = null;
        getPsnUri();
        if (playlistDbId == RECENTLY_ADDED_PLAYLIST_ID) {
            long currentTime = System.currentTimeMillis();
            // Every factor before 1000l is an int, and 2,592,000 fits in an int. The last factor
            // is a long, so the full 2,592,000,000 ms product, which is larger than
            // Integer.MAX_VALUE, is computed as a long.
            long oneMonthInMs = 30 * 24 * 3600 * 1000l;
            long startCheckTime = currentTime - oneMonthInMs;
            // The cutoff is formatted in the default time zone. For example, 2 March 14:05:09
            // becomes "yyyyMMddHHmmss" digits such as ...0302140509, which the selection compares
            // as text.
            SimpleDateFormat fdate = new SimpleDateFormat("yyyyMMddHHmmss");
            String str = fdate.format(new Date(startCheckTime));
            if (mHasAccount && mPsnUri != null) {
                if (MusicUtils.sHideCloudContent) {
                    selection = String.format(CLOUD_RECENTLY_ADDED_SELECTION_HIDE_ONLINE, str);
                } else {
                    selection = String.format(CLOUD_RECENTLY_ADDED_SELECTION, str);
                }
            } else {
                // Without a signed-in cloud table, recently-added rows are only limited by device
                // id; the ordering from getPlaylistContentOrder then puts the newest first.
                selection = "_device_id = '" + deviceId + "'";
            }
        } else if (playlistDbId == RECENTLY_PLAYED_PLAYLIST_ID) {
            long currentTime = System.currentTimeMillis();
            long oneMonthInMs = 30 * 24 * 3600 * 1000l;
            long startCheckTime = currentTime - oneMonthInMs;
            if (mHasAccount && mPsnUri != null) {
                if (MusicUtils.sHideCloudContent) {
                    selection = String.format(CLOUD_RECENTLY_PLAYED_SELECTION_HIDE_ONLINE, startCheckTime);
                } else {
                    selection = String.format(CLOUD_RECENTLY_PLAYED_SELECTION, startCheckTime);
                }
            } else {
                // The signed-out variant compares _played_time in milliseconds against the same
                // 30-day cutoff and limits rows to the device.
                selection = "_played_time > " + startCheckTime
                              + " AND _device_id = '" + deviceId + "'";
            }
        } else {
            selection = String.format(PLAYLIST_CONTENT_SELECTION, String.valueOf(playlistDbId), deviceId);
        }
        return selection;
    }

    /**
     * Quotes each id and doubles any single quote inside it. For example, ["7", "O'Neil"] gives
     * "'7','O''Neil'". An empty list gives an empty string, and the list itself must not be null.
     */
    public static String genSelectionIdString(ArrayList<String> idList) {
        StringBuilder valueList = new StringBuilder();
        final int size = idList.size();
        for (int i = 0; i < size; i++) {
            String temp = idList.get(i);
            valueList.append("'");
            valueList.append(temp.replace("'", "''"));
            valueList.append("'");
            if (i < size - 1) {
                valueList.append(",");
            }
        }
        return valueList.toString();
    }

    /**
     * Picks the ORDER BY for an adapter. A failed initialization, SOURCE_PLAYLIST or an unknown
     * adapter gives null.
     */
    public String getOrder(int src,int adapter) {
        String order = null;
        if (!isInitialized(src)) {
            L.e(TAG, "initial query fail! src: " + src);
            return order;
        }
        switch (src) {
            case SOURCE_LOCAL:
            case SOURCE_CLOUD:
                switch (adapter) {
                    case ALBUM_ADAPTER:
                        order = CLOUD_ALBUM_ORDER;
                        break;
                    case ARTIST_ADAPTER:
                        order = CLOUD_ARTIST_ORDER;
                        break;
                    case GENRE_ADAPTER:
                        order = CLOUD_GENRE_ORDER;
                        break;
                    // content
                    case SONG_ADAPTER:
                        order = CLOUD_SONG_ORDER;
                        break;
                    // for container adapters
                    case PREVIEW_ALBUM_ADAPTER:
                        order = CLOUD_ALBUM_ITEM_ORDER;
                        break;
                    case PREVIEW_ARTIST_ADAPTER:
                        order = CLOUD_ARTIST_ITEM_ORDER;
                        break;
                    case PREVIEW_GENRE_ADAPTER:
                        order = CLOUD_GENRE_ITEM_ORDER;
                        break;
                    case TRANSMISSION_QUEUE_ADAPTER:
                        order = CLOUD_TRANSMISSION_ORDER;
                        break;
                    default:
                        L.w(TAG, "unexpected adapter: " + adapter);
                        break;
                }
                break;
            default:
                break;
        }
        return order;
    }

    /**
     * Signed in with a table Uri, the date-based playlists sort by the cloud date columns, newest
     * first. Otherwise they sort on the local _added_time or _played_time. Stored playlists get
     * null and keep the provider's order.
     */
    public String getPlaylistContentOrder(long playlistDbId) {
        String orderBy = null;
        if (playlistDbId == RECENTLY_ADDED_PLAYLIST_ID) {
            if (mHasAccount && mPsnUri != null) {
                orderBy = CLOUD_RECENTLY_ADDED_ORDER;
            } else {
                orderBy = "_added_time DESC, _title";
            }
        } else if (playlistDbId == RECENTLY_PLAYED_PLAYLIST_ID) {
            if (mHasAccount && mPsnUri != null) {
                orderBy = CLOUD_RECENTLY_PLAYED_ORDER;
            } else {
                orderBy = "_played_time DESC";
            }
        } else {
            orderBy = null;
        }
        return orderBy;
    }

    /**
     * Returns null for ids not above 0, for no matching row, or when the query throws.
     * initialCloudQuery runs first so that mPsnUri and mCloudPCId are set before the query uses
     * them.
     */
    public PlayerAudioInfo queryCloudSongInfo(long objectId) {
        PlayerAudioInfo playerAudioInfo = null;
        if (objectId > 0) {
            initialCloudQuery();

            Cursor discoverCursor = null;
            try {
                // Matches the row on _id, the table's row id, with the value quoted.
                discoverCursor = mContext.getContentResolver().query(mPsnUri, QueryProjection.PROJECTION_CLOUD_CONTENT,
                        "_id=\'" + String.valueOf(objectId) + "\'", null, null);

                if (discoverCursor != null && discoverCursor.moveToFirst()) {
                    String cloudPCId = String.format("%016x", mCloudPCId);
                    PlayerAudioInfo audioInfo = new PlayerAudioInfo();
                    boolean isParsable = parseAudioInfo(audioInfo, discoverCursor, cloudPCId, true);
                    playerAudioInfo = isParsable ? audioInfo : null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                playerAudioInfo = null;
            } finally {
                if (discoverCursor != null && !discoverCursor.isClosed()) {
                    discoverCursor.close();
                }
            }
        }
        return playerAudioInfo;
    }

    /**
     * Builds one album item per MediaStore album row. For each it runs the per-album aggregate
     * query, drops albums whose valid-song count is 0, and records non-empty art paths in
     * sAlbumArts under the album id. Returns true whenever the cursor has at least one row.
     */
    public boolean parseLocalAlbumCursor(Cursor cursor, ArrayList<BaseListItem> listItems) {
        boolean parseResult = false;
        if (MusicUtils.sAlbumArts == null) {
            MusicUtils.sAlbumArts = new HashMap<String, String>();
        }

        // The genre map is built lazily here, on the first album parse, because
        // parseLocalAudioInfo later reads genres from it.
        if (sGenreMap == null) {
            sGenreMap = getGenreMap();
        }

        if (cursor.moveToFirst()) {
            parseResult = true;
            do {
                BaseListItem listItem = new BaseListItem();
                listItem.category = ALBUM_ADAPTER;
                {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID));
                    listItem.objectId = String.valueOf(id);
                    if (listItem.objectId == null) {
                        L.w(TAG, "Skip the invalid item whose objecId is null.");
                        continue;
                    }

                    listItem.title = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(Albums.ALBUM)), "");
                    listItem.thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow("album_art"));
                    listItem.genThumbHash();
                    listItem.artistName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST)), "");
                    listItem.albumCount = 1;
                    // Fills songCount, size and duration from MediaStore before the text fields
                    // are built, because parseLocalCollectionCursorBase formats songCount into
                    // text.
                    getLocalCollectionTotalSize(listItem, ALBUM_ADAPTER);
                    parseLocalCollectionCursorBase(listItem, ALBUM_ADAPTER);
                }

                if (listItem.songCount > 0) {
                    listItems.add(listItem);
                    if (MusicUtils.sAlbumArts == null) {
                        break;
                    }

                    if (!TextUtils.isEmpty(listItem.thumbUrl)) {
                        MusicUtils.sAlbumArts.put(listItem.objectId, listItem.thumbUrl);
                    }
                } else {
                    L.w(TAG, "song count is 0. name: " + listItem.title);
                }
            } while (cursor.moveToNext());
        }
        return parseResult;
    }

    /**
     * Reads every artist row. Each item's song count comes from a separate MediaStore query, and
     * artists with no valid songs are left out.
     */
    public boolean parseLocalArtistCursor(Cursor cursor, ArrayList<BaseListItem> listItems) {
        boolean parseResult = false;
        if (cursor.moveToFirst()) {
            parseResult = true;
            do {
                BaseListItem listItem = new BaseListItem();
                listItem.category = ARTIST_ADAPTER;
                {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(Artists._ID));
                    listItem.objectId = String.valueOf(id);
                    listItem.title = cursor.getString(cursor.getColumnIndexOrThrow(Artists.ARTIST));
                    listItem.albumCount = cursor.getInt(cursor.getColumnIndexOrThrow(Artists.NUMBER_OF_ALBUMS));
                    getLocalCollectionTotalSize(listItem, ARTIST_ADAPTER);
                    listItem.genThumbHash();
                    parseLocalCollectionCursorBase(listItem, ARTIST_ADAPTER);
                }
                if (listItem.songCount > 0) {
                    listItems.add(listItem);
                } else {
                    L.w(TAG, "song count is 0. name: " + listItem.title);
                }
            } while (cursor.moveToNext());
        }
        return parseResult;
    }

    /**
     * Reads at most queryCount rows starting at pos. Advancing in the finally block means the
     * cursor moves even when a row throws, and the loop stops as soon as the cursor runs out.
     * Returns false only when pos is beyond the cursor.
     */
    public boolean parseLocalArtistCursor(Cursor cursor, ArrayList<BaseListItem> listItems, int pos, int queryCount) {
        boolean parseResult = false;
        if (cursor.moveToPosition(pos)) {
            parseResult = true;
            int end = pos + queryCount;
            for (int i = pos; i < end; i++) {
                try {
                    BaseListItem listItem = new BaseListItem();
                    listItem.category = ARTIST_ADAPTER;
                    {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(Artists._ID));
                        listItem.objectId = String.valueOf(id);
                        listItem.title = cursor.getString(cursor.getColumnIndexOrThrow(Artists.ARTIST));
                        listItem.albumCount = cursor.getInt(cursor.getColumnIndexOrThrow(Artists.NUMBER_OF_ALBUMS));
                        getLocalCollectionTotalSize(listItem, ARTIST_ADAPTER);
                        listItem.genThumbHash();
                        parseLocalCollectionCursorBase(listItem, ARTIST_ADAPTER);
                    }
                    listItems.add(listItem);
                } finally {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        }
        return parseResult;
    }

    /**
     * Genres whose valid-song count is 0 are skipped before their text fields are built. In this
     * do-while, continue jumps straight to moveToNext.
     */
    public boolean parseLocalGenreCursor(Cursor cursor, ArrayList<BaseListItem> listItems) {
        boolean parseResult = false;
        if (cursor.moveToFirst()) {
            parseResult = true;
            do {
                BaseListItem listItem = new BaseListItem();
                listItem.category = GENRE_ADAPTER;
                {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(Genres._ID));
                    listItem.objectId = String.valueOf(id);
                    listItem.title = cursor.getString(cursor.getColumnIndexOrThrow(Genres.NAME));
                    getLocalCollectionTotalSize(listItem, GENRE_ADAPTER);
                    if (listItem.songCount == 0) {
                        L.w(TAG, "Filter out the local genre whose song count is 0");
                        continue;
                    }
                    parseLocalCollectionCursorBase(listItem, GENRE_ADAPTER);
                }

                if (listItem.songCount > 0) {
                    listItems.add(listItem);
                } else {
                    L.w(TAG, "song count is 0. name: " + listItem.title);
                }
            } while (cursor.moveToNext());
        }
        return parseResult;
    }

    /**
     * Paged version of the genre parser. The continue for an empty genre still runs the finally
     * block, so the cursor advances and the skipped genre uses up one of the queryCount slots.
     */
    public boolean parseLocalGenreCursor(Cursor cursor, ArrayList<BaseListItem> listItems, int pos, int queryCount) {
        boolean parseResult = false;
        if (cursor.moveToPosition(pos)) {
            parseResult = true;
            int end = pos + queryCount;
            for (int i = pos; i < end; i++) {
                try {
                    BaseListItem listItem = new BaseListItem();
                    listItem.category = GENRE_ADAPTER;
                    {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(Genres._ID));
                        listItem.objectId = String.valueOf(id);
                        listItem.title = cursor.getString(cursor.getColumnIndexOrThrow(Genres.NAME));
                        getLocalCollectionTotalSize(listItem, GENRE_ADAPTER);
                        if (listItem.songCount == 0) {
                            L.w(TAG, "Filter out the local genre whose song count is 0");
                            continue;
                        }
                        parseLocalCollectionCursorBase(listItem, GENRE_ADAPTER);
                    }
                    listItems.add(listItem);
                } finally {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        }
        return parseResult;
    }

    /**
     * Runs one aggregate MediaStore query per item, always limited by SELECTION_LOCAL_MUSIC_VALID.
     * Albums get song count, size and duration. Artists get song count, size, one album id and
     * then that album's art. Genres get song and album counts and size. listItem.size is reset to
     * 0 first, so an item keeps 0 when the query returns nothing.
     */
    public void getLocalCollectionTotalSize(BaseListItem listItem, int localType) {
        String selection = null;
        String order = null;
        Cursor cursor = null;
        listItem.size = 0;
        String[] projection;
        switch (localType) {
            case ALBUM_ADAPTER:
                projection = new String[] {
                    "count(distinct " + Media._ID + ") as " + SONG_COUNT,
                    "sum(" + Media.SIZE + ") as " + COLLECTION_SIZE,
                    "sum(" + Media.DURATION + ") as " + COLLECTION_DURATION
                };

                // objectId is joined into the SQL unquoted. It holds the numeric album id written
                // by parseLocalAlbumCursor.
                selection = Media.ALBUM_ID + " = " + listItem.objectId
                            + " AND " + SELECTION_LOCAL_MUSIC_VALID;

                cursor = mContext.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                            projection, selection, null, order);

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            listItem.songCount
                                = cursor.getInt(cursor.getColumnIndexOrThrow(SONG_COUNT));
                            listItem.size
                                = cursor.getLong(cursor.getColumnIndexOrThrow(COLLECTION_SIZE));
                            listItem.duration
                                = cursor.getLong(cursor.getColumnIndexOrThrow(COLLECTION_DURATION));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                break;

            case ARTIST_ADAPTER:
                projection = new String[] {
                    "count(distinct " + Media._ID + ") as " + SONG_COUNT,
                    "sum(" + Media.SIZE + ") as " + COLLECTION_SIZE,
                    Media.ALBUM_ID
                };

                selection = Media.ARTIST_ID + " = " + listItem.objectId
                            + " AND " + SELECTION_LOCAL_MUSIC_VALID;
                order = getOrder(SOURCE_LOCAL, PREVIEW_ARTIST_ADAPTER);

                cursor = mContext.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                            projection, selection, null, order);

                // Stays 0 when the artist has no valid row, so the art query below then looks up
                // album id 0.
                long albumId = 0;
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            listItem.songCount
                                = cursor.getInt(cursor.getColumnIndexOrThrow(SONG_COUNT));
                            listItem.size
                                = cursor.getLong(cursor.getColumnIndexOrThrow(COLLECTION_SIZE));
                            albumId = cursor.getLong(cursor.getColumnIndexOrThrow(Media.ALBUM_ID));
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // Here we need to query album art again
                projection = new String[] {
                    Audio.AlbumColumns.ALBUM_ART
                };

                // A second query is needed because the album art path lives in the albums table,
                // not in the media rows counted above.
                selection
                    = Audio.Albums._ID + " = " + albumId;

                order = null;

                cursor = mContext.getContentResolver().query(Audio.Albums.EXTERNAL_CONTENT_URI,
                        projection, selection, null, order);

                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            listItem.thumbUrl
                                = cursor.getString(cursor.getColumnIndexOrThrow(Audio.AlbumColumns.ALBUM_ART));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                break;

            case GENRE_ADAPTER:
                // Genre members are queried through the genre's own members Uri, so no genre-id
                // condition is needed in the selection.
                Uri genreMusicsUri = makeGenreUri(listItem.objectId);
                projection = new String[] {
                    "count(distinct " + Media._ID + ") as " + SONG_COUNT,
                    "count(distinct " + Media.ALBUM_ID + ") as " + ALBUM_COUNT,
                    "sum(" + Media.SIZE + ") as " + COLLECTION_SIZE
                };

                selection = SELECTION_LOCAL_MUSIC_VALID;
                cursor = mContext.getContentResolver().query(genreMusicsUri,
                            projection, selection, null, order);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            listItem.songCount
                                = cursor.getInt(cursor.getColumnIndexOrThrow(SONG_COUNT));
                            listItem.albumCount
                                = cursor.getInt(cursor.getColumnIndexOrThrow(ALBUM_COUNT));
                            listItem.size
                                = cursor.getLong(cursor.getColumnIndexOrThrow(COLLECTION_SIZE));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Appends the genre id and "members" to the genres Uri. For example, id "5" gives
     * ".../audio/genres/5/members".
     */
    protected Uri makeGenreUri(String genreId){
        String CONTENTDIR = "members";
        return Uri.parse(Genres.EXTERNAL_CONTENT_URI.toString() + "/" + genreId + "/" + CONTENTDIR);
    }

    /**
     * Callers must set albumCount before calling, because it is formatted here into
     * albumCountText. Thumbnails come from local_art_path only for local or upload rows. A
     * positive upload count marks the whole collection as an upload with STATUS_LOCAL_CONTENT,
     * overriding the row's own direction.
     */
    private void parseCloudCollectionCursorBase(Cursor cursor, BaseListItem listItem, int listCategory) {
        listItem.songCount = cursor.getInt(cursor.getColumnIndexOrThrow(SONG_COUNT));
        String numberOfSongs = mContext.getResources().getString(R.string.number_of_song);
        listItem.songCountText = MessageFormat.format(numberOfSongs, listItem.songCount);

        numberOfSongs = mContext.getResources().getString(R.string.number_of_album);
        // Each count is formatted with MessageFormat against a resource pattern, so the pattern's
        // {0} receives the number.
        listItem.albumCountText = MessageFormat.format(numberOfSongs, listItem.albumCount);

        listItem.size = cursor.getLong(cursor.getColumnIndexOrThrow(COLLECTION_SIZE));
        listItem.updateDisplayName();
        listItem.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
        listItem.direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));

        if ((listItem.source == SOURCE_LOCAL) || (listItem.direction == DIRECTION_UPLOAD)) {
            listItem.thumbUrl = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("local_art_path")), "");
        }
        listItem.genThumbHash();
        listItem.status = STATUS_DEFAULT;
        listItem.uploadCount = cursor.getInt(cursor.getColumnIndexOrThrow(UPLOAD_COUNT));
        if (listItem.uploadCount > 0) {
            listItem.direction = DIRECTION_UPLOAD;
            listItem.status = STATUS_LOCAL_CONTENT;
        }

        listItem.subtitle
            = MusicUtils.createSubtitle(listCategory, null, listItem.artistName, null, listItem.albumCountText, listItem.songCountText);
    }

    /**
     * Local counterpart of parseCloudCollectionCursorBase. It only builds the text fields from
     * counts the caller already set, and always marks the item as SOURCE_LOCAL.
     */
    private void parseLocalCollectionCursorBase(BaseListItem listItem, int listCategory) {
        String numberOfSongs = mContext.getResources().getString(R.string.number_of_song);
        listItem.songCountText = MessageFormat.format(numberOfSongs, listItem.songCount);

        numberOfSongs = mContext.getResources().getString(R.string.number_of_album);
        listItem.albumCountText = MessageFormat.format(numberOfSongs, listItem.albumCount);

        listItem.updateDisplayName();
        listItem.source = SOURCE_LOCAL;

        // Uses duration as the caller left it. Only album items get a value from
        // getLocalCollectionTotalSize, so others format 0.
        listItem.durationText = TimeFormatter.makeShortTimeString(listItem.duration);
        listItem.subtitle
            = MusicUtils.createSubtitle(listCategory, null, listItem.artistName, null, listItem.albumCountText, listItem.songCountText);
    }

    /**
     * Reads up to queryCount rows from pos into transfer-queue items, stopping early when the
     * thread is paused or the cursor ends. Thumbnails come only from the sAlbumArts cache. Returns
     * false only when pos is beyond the cursor.
     */
    private boolean parseTransmissionCursor(Cursor cursor, ArrayList<QueueItem> queueItems, int pos, int queryCount) {
        boolean parseResult = false;
        if (cursor.moveToPosition(pos)) {
            parseResult = true;
            int end = pos + queryCount;
            for (int i = pos; (i < end) && !isThreadPaused(); i++) {
                QueueItem listItem = new QueueItem();
                listItem.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                listItem.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
                listItem.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                listItem.albumId = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_id_ref")), "");
                listItem.albumName = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
                listItem.albumArtist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));

                // Converts seconds to milliseconds. For example, 215 becomes 215000.
                listItem.duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration_sec")) * 1000;
                listItem.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
                listItem.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
                listItem.direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));
                // Only downloads get parseDownloadSize; uploads keep just the file size read
                // above.
                if (listItem.direction == DIRECTION_DOWNLOAD) {
                    listItem.parseDownloadSize();
                }
                listItem.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                listItem.source = SOURCE_CLOUD;
                getAlbumArtUrl(listItem, listItem.albumId);

                queueItems.add(listItem);

                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }

        return parseResult;
    }

    /**
     * Paged album parser, also used by preload. Rows with a null collection_id_ref are skipped,
     * but the finally block still advances the cursor. Each thumbnail URL is built from the Base64
     * form of album_id_ref and cached in sAlbumArts under that key, which is what
     * parseAudioInfo(DlnaAudio) looks up later.
     */
    public boolean parseCloudAlbumCursor(Cursor cursor, ArrayList<BaseListItem> listItems, int pos, int queryCount) {
        boolean parseResult = false;
        if (MusicUtils.sAlbumArts == null) {
            MusicUtils.sAlbumArts = new HashMap<String, String>();
        }

        if (cursor.moveToPosition(pos)) {
            parseResult = true;
            // The cloud PC id in the same zero-padded hex form that updateCloudPCId produces, used
            // as the device part of each thumbnail URL.
            String uuid = String.format("%016x", mCloudPCId);
            int end = pos + queryCount;
            for (int i = pos; (i < end) && !isThreadPaused(); i++) {
                try {
                    BaseListItem listItem = new BaseListItem();
                    listItem.category = ALBUM_ADAPTER;
                    listItem.objectId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
                    if (listItem.objectId == null) {
                        L.w(TAG, "Skip the invalid item whose objecId is null.");
                        continue;
                    }

                    String albumArtUrlKey = cursor.getString(cursor.getColumnIndexOrThrow("album_id_ref"));
                    listItem.title = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_name")), "");
                    // Without an album_id_ref the item keeps no thumbnail, and nothing is cached
                    // for it.
                    if (null != albumArtUrlKey) {
                        listItem.thumbUrl
                            = CloudMediaManager.getThumbUrl(uuid, 10000, Base64.encodeToString(albumArtUrlKey.getBytes(), Base64.NO_WRAP), listItem.objectId, "jpg");
                    }
                    listItem.genThumbHash();
                    listItem.artistName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_artist")), "");
                    // An album artist of "Others" is replaced by the row's artist column.
                    if (listItem.artistName == null || "Others".equals(listItem.artistName)) {
                        listItem.artistName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("artist")), "");
                    }
                    listItem.year = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("year")), "");
                    listItem.discNumber = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(MAX_DISC)), "");
                    // The COLLECTION_DURATION alias sums duration_sec, so the multiplication gives
                    // milliseconds. For example, a 3,000 second album becomes 3,000,000.
                    listItem.duration = cursor.getLong(cursor.getColumnIndexOrThrow(COLLECTION_DURATION)) * 1000;
                    listItem.durationText = TimeFormatter.makeShortTimeString(listItem.duration);
                    listItem.pinnedCount = cursor.getInt(cursor.getColumnIndexOrThrow(PINED_COUNT));
                    listItem.albumCount = 1;
                    parseCloudCollectionCursorBase(cursor, listItem, ALBUM_ADAPTER);

                    listItems.add(listItem);
                    if (MusicUtils.sAlbumArts == null) {
                        return true;
                    }
                    if (!TextUtils.isEmpty(listItem.thumbUrl)) {
                        MusicUtils.sAlbumArts.put(albumArtUrlKey, listItem.thumbUrl);
                    }
                } finally {
                    // Advancing in finally runs even after continue, so a skipped row never stalls
                    // the loop.
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        }
        return parseResult;
    }

    /**
     * Unpaged album parser. It doesn't move the cursor first, so the caller must leave it on a
     * valid row. It reads until the cursor ends or the thread pauses, and always returns true.
     */
    public boolean parseCloudAlbumCursor(Cursor cursor, ArrayList<BaseListItem> listItems) {
        if (MusicUtils.sAlbumArts == null) {
            MusicUtils.sAlbumArts = new HashMap<String, String>();
        }
        String uuid = String.format("%016x", mCloudPCId);
        while (!isThreadPaused()) {
            BaseListItem listItem = new BaseListItem();
            listItem.category = ALBUM_ADAPTER;
            listItem.objectId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
            if (listItem.objectId == null) {
                L.w(TAG, "Skip the invalid item whose objecId is null.");
            } else {
                String albumArtUrlKey = cursor.getString(cursor.getColumnIndexOrThrow("album_id_ref"));
                listItem.title = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_name")), "");
                if (null != albumArtUrlKey) {
                    listItem.thumbUrl
                        = CloudMediaManager.getThumbUrl(uuid, 10000, Base64.encodeToString(albumArtUrlKey.getBytes(), Base64.NO_WRAP), listItem.objectId, "jpg");
                }
                listItem.genThumbHash();
                listItem.artistName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_artist")), "");
                if (listItem.artistName == null || "Others".equals(listItem.artistName)) {
                    listItem.artistName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("artist")), "");
                }
                listItem.year = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("year")), "");
                listItem.discNumber = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(MAX_DISC)), "");
                listItem.duration = cursor.getLong(cursor.getColumnIndexOrThrow(COLLECTION_DURATION)) * 1000;
                listItem.durationText = TimeFormatter.makeShortTimeString(listItem.duration);
                listItem.pinnedCount = cursor.getInt(cursor.getColumnIndexOrThrow(PINED_COUNT));
                listItem.albumCount = 1;
                parseCloudCollectionCursorBase(cursor, listItem, ALBUM_ADAPTER);

                listItems.add(listItem);
                if (MusicUtils.sAlbumArts == null) {
                    return true;
                }
                if (!TextUtils.isEmpty(listItem.thumbUrl)) {
                    MusicUtils.sAlbumArts.put(albumArtUrlKey, listItem.thumbUrl);
                }
            }
            if (!cursor.moveToNext()) {
                break;
            }
        }
        return true;
    }

    /**
     * Paged artist parser. The artist name is the title and rows without one are skipped. Each
     * thumbnail comes from the album_id_ref of the grouped row, paired with that row's
     * collection_id_ref.
     */
    public boolean parseCloudArtistCursor(Cursor cursor, ArrayList<BaseListItem> listItems, int pos, int queryCount) {
        boolean parseResult = false;
        if (cursor.moveToPosition(pos)) {
            parseResult = true;
            String uuid = String.format("%016x", mCloudPCId);
            int end = pos + queryCount;
            for (int i = pos; (i < end) && !isThreadPaused(); i++) {
                try {
                    BaseListItem listItem = new BaseListItem();
                    listItem.category = ARTIST_ADAPTER;
                    {
                        // objectId holds one collection id from the grouped rows, not an artist
                        // id; createPlayerIdList uses the artist name as the key instead.
                        listItem.objectId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
                        listItem.title = cursor.getString(cursor.getColumnIndexOrThrow("artist"));

                        if (listItem.title == null) {
                            L.w(TAG, "Skip the invalid item whose title is null.");
                            continue;
                        }

                        listItem.albumCount = cursor.getInt(cursor.getColumnIndexOrThrow(ALBUM_COUNT));
                        String albumArtUrlKey = cursor.getString(cursor.getColumnIndexOrThrow("album_id_ref"));
                        if (null != albumArtUrlKey) {
                            listItem.thumbUrl
                                = CloudMediaManager.getThumbUrl(uuid, 10000, Base64.encodeToString(albumArtUrlKey.getBytes(), Base64.NO_WRAP), listItem.objectId, "jpg");
                        }
                        listItem.genThumbHash();
                        listItem.pinnedCount = cursor.getInt(cursor.getColumnIndexOrThrow(PINED_COUNT));
                        parseCloudCollectionCursorBase(cursor, listItem, ARTIST_ADAPTER);
                    }
                    listItems.add(listItem);
                } finally {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        }
        return parseResult;
    }

    /**
     * Unpaged artist parser. Like the album version, it starts from the cursor's current row and
     * always returns true.
     */
    public boolean parseCloudArtistCursor(Cursor cursor, ArrayList<BaseListItem> listItems) {
        String uuid = String.format("%016x", mCloudPCId);
        while (!isThreadPaused()) {
            BaseListItem listItem = new BaseListItem();
            listItem.category = ARTIST_ADAPTER;
            listItem.objectId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
            listItem.title = cursor.getString(cursor.getColumnIndexOrThrow("artist"));

            if (listItem.title == null) {
                L.w(TAG, "Skip the invalid item whose title is null.");
            } else {
                listItem.albumCount = cursor.getInt(cursor.getColumnIndexOrThrow(ALBUM_COUNT));
                String albumArtUrlKey = cursor.getString(cursor.getColumnIndexOrThrow("album_id_ref"));
                if (null != albumArtUrlKey) {
                    listItem.thumbUrl
                        = CloudMediaManager.getThumbUrl(uuid, 10000, Base64.encodeToString(albumArtUrlKey.getBytes(), Base64.NO_WRAP), listItem.objectId, "jpg");
                }
                listItem.genThumbHash();
                listItem.pinnedCount = cursor.getInt(cursor.getColumnIndexOrThrow(PINED_COUNT));
                parseCloudCollectionCursorBase(cursor, listItem, ARTIST_ADAPTER);
                listItems.add(listItem);
            }
            if (!cursor.moveToNext()) {
                break;
            }
        }
        return true;
    }

    /**
     * Paged genre parser. Rows with a null genre are skipped, and a thumbnail is built only when
     * album_id_ref is non-empty.
     */
    public boolean parseCloudGenreCursor(Cursor cursor, ArrayList<BaseListItem> listItems, int pos, int queryCount) {
        boolean parseResult = false;
        if (cursor.moveToPosition(pos)) {
            parseResult = true;
            String uuid = String.format("%016x", mCloudPCId);

            int end = pos + queryCount;
            for (int i = pos; (i < end) && !isThreadPaused(); i++) {
                try {
                    BaseListItem listItem = new BaseListItem();
                    listItem.objectId = cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref"));
                    listItem.category = GENRE_ADAPTER;
                    listItem.title = cursor.getString(cursor.getColumnIndexOrThrow("genre"));
                    if (listItem.title == null) {
                        L.w(TAG, "Skip the invalid item whose title is null, it should be a MediaStore error.");
                        continue;
                    }

                    String albumId = cursor.getString(cursor.getColumnIndexOrThrow("album_id_ref"));
                    if (!TextUtils.isEmpty(albumId)) {
                        listItem.thumbUrl
                            = CloudMediaManager.getThumbUrl(uuid, 10000, Base64.encodeToString(albumId.getBytes(), Base64.NO_WRAP), listItem.objectId, "jpg");
                    } else {
                        L.e(TAG, "albumId is null. " + listItem.title);
                    }
                    listItem.albumCount = cursor.getInt(cursor.getColumnIndexOrThrow(ALBUM_COUNT));
                    listItem.pinnedCount = cursor.getInt(cursor.getColumnIndexOrThrow(PINED_COUNT));
                    parseCloudCollectionCursorBase(cursor, listItem, GENRE_ADAPTER);
                    listItems.add(listItem);
                } finally {
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
        }
        return parseResult;
    }

    /**
     * Unpaged genre parser, starting from the current row. Unlike the paged version it sets no
     * objectId or thumbnail, only title, counts and the shared base fields.
     */
    public boolean parseCloudGenreCursor(Cursor cursor, ArrayList<BaseListItem> listItems) {
        while (!isThreadPaused()) {
            BaseListItem listItem = new BaseListItem();
            listItem.category = GENRE_ADAPTER;
            listItem.title = cursor.getString(cursor.getColumnIndexOrThrow("genre"));
            if (listItem.title == null) {
                L.w(TAG, "Skip the invalid item whose title is null, it should be a MediaStore error.");
            } else {
                listItem.albumCount = cursor.getInt(cursor.getColumnIndexOrThrow(ALBUM_COUNT));
                listItem.pinnedCount = cursor.getInt(cursor.getColumnIndexOrThrow(PINED_COUNT));
                parseCloudCollectionCursorBase(cursor, listItem, GENRE_ADAPTER);
                listItems.add(listItem);
            }
            if (!cursor.moveToNext()) {
                break;
            }
        }
        return true;
    }

    /**
     * Fills a player entry from one MediaStore row. url and absolutePath are both the file path,
     * album and collection ids are both the album id, and the genre comes from sGenreMap when it
     * exists. It always returns true.
     */
    public boolean parseLocalAudioInfo(PlayerAudioInfo playerAudioInfo, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID));
        playerAudioInfo.id = id;
        playerAudioInfo.objectId = String.valueOf(id);
        playerAudioInfo.type = ITEM_TYPE_SONG;
        playerAudioInfo.title = cursor.getString(cursor.getColumnIndexOrThrow(Media.TITLE));
        playerAudioInfo.url = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
        playerAudioInfo.albumName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(Media.ALBUM)), "");
        playerAudioInfo.albumId = String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(Media.ALBUM_ID)));
        playerAudioInfo.collectionId = playerAudioInfo.albumId;
        playerAudioInfo.artistName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST)), "");
        playerAudioInfo.composer = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow(Media.COMPOSER)), "");
        // A year of 0, which MediaStore uses for an unknown year, leaves year unset.
        int year = cursor.getInt(cursor.getColumnIndexOrThrow(Media.YEAR));
        if (year > 0) {
            playerAudioInfo.year = String.valueOf(year);
        }
        getAlbumArtUrl(playerAudioInfo, playerAudioInfo.albumId, playerAudioInfo.collectionId);

        playerAudioInfo.trackNumber = cursor.getInt(cursor.getColumnIndexOrThrow(Media.TRACK));
        // Looked up by MediaStore audio id. A song missing from the map gets a null genre.
        if (null != sGenreMap) {
            playerAudioInfo.genreName = sGenreMap.get(id);
        }
        playerAudioInfo.duration = cursor.getLong(cursor.getColumnIndexOrThrow(Media.DURATION));
        playerAudioInfo.durationText = TimeFormatter.makeShortTimeString(playerAudioInfo.duration);
        playerAudioInfo.size = cursor.getLong(cursor.getColumnIndexOrThrow(Media.SIZE));
        playerAudioInfo.absolutePath = playerAudioInfo.url;

        playerAudioInfo.deviceId = mLocalDeviceId;
        playerAudioInfo.source = SOURCE_LOCAL;
        return true;
    }

    /**
     * Returns false for rows without object_id and for uploads, so only items that can be played
     * from the cloud become DLNA entries. The URL is built from the Base64 of the object id and
     * the lowercased file format. The album URL is read only from sAlbumArts, so albums not parsed
     * yet get null.
     */
    public boolean parseAudioInfo(DlnaAudio dlnaAudio, Cursor cursor, String cloudPCId) {
        boolean parseResult = false;
        String guid = cursor.getString(cursor.getColumnIndex("object_id"));
        if (guid != null) {
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            if (direction != DIRECTION_UPLOAD) {
                dlnaAudio.setGUID(guid);
                dlnaAudio.setDescription(Sys.GenUID());
                dlnaAudio.setSource(cursor.getInt(cursor.getColumnIndexOrThrow("source")));
                dlnaAudio.setParentContainerId("0");
                dlnaAudio.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                String fileFormat = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("file_format")), "");
                // A null file_format becomes "" first, so toLowerCase can't be called on null.
                String url = CloudMediaManager.getContentUrl(cloudPCId, 10000, Base64.encodeToString(guid.getBytes(), Base64.NO_WRAP), fileFormat.toLowerCase());
                dlnaAudio.setUrl(url);

                dlnaAudio.setDateTaken("");
                dlnaAudio.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow("file_size")));
                dlnaAudio.setProtocolName("");
                dlnaAudio.setLocation(cursor.getString(cursor.getColumnIndexOrThrow("absolute_path")));
                dlnaAudio.setTrackNo(Sys.preventNullString(String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("track_number"))), "0"));

                dlnaAudio.setComposer(Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("composer")), ""));
                dlnaAudio.setDiscNumber(Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("disc_number")), ""));
                dlnaAudio.setYear(Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("year")), ""));
                String albumId = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_id_ref")), "");
                String albmUrl = null;
                if (MusicUtils.sAlbumArts != null) {
                    albmUrl = MusicUtils.sAlbumArts.get(albumId);
                }
                dlnaAudio.setAlbumUrl(albmUrl);
                dlnaAudio.setDeviceUuid(cloudPCId);
                dlnaAudio.setAlbum(Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_name")), ""));
                dlnaAudio.setArtist(Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("artist")), ""));
                dlnaAudio.setAlbumArtist(Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_artist")), ""));
                dlnaAudio.setGenre(Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("genre")), ""));
                // Unlike the PlayerAudioInfo parser, duration_sec is passed on without conversion
                // to milliseconds.
                dlnaAudio.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow("duration_sec")));

                parseResult = true;
            }
        }
        return parseResult;
    }

    /**
     * Maps one cloud-table row to a player entry and always returns true. The url depends on
     * source and direction: cloud uploads and local rows use local_original_path, while cloud
     * downloads get a built content URL. needChangeUrl=false leaves url untouched. deviceId is set
     * to the cloud id string passed in.
     */
    public boolean parseAudioInfo(PlayerAudioInfo playerAudioInfo, Cursor cursor, String cloudPCId, boolean needChangeUrl) {
        boolean idMismatch = false;
        playerAudioInfo.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        playerAudioInfo.objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));

        // Without object_id, the row id is used as objectId. idMismatch then stops a cloud content
        // URL from being built from that id.
        if (playerAudioInfo.objectId == null) {
            idMismatch = true;
            playerAudioInfo.objectId = String.valueOf(playerAudioInfo.id);
        }

        playerAudioInfo.type = ITEM_TYPE_SONG;
        playerAudioInfo.albumName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_name")), "");
        playerAudioInfo.albumId = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_id_ref")), "");
        playerAudioInfo.collectionId
            = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref")), "");
        playerAudioInfo.title = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("title")), "");
        playerAudioInfo.artistName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("artist")), "");
        playerAudioInfo.albumArtistName
            = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_artist")), "");
        playerAudioInfo.genreName = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("genre")), "");

        playerAudioInfo.trackNumber = cursor.getInt(cursor.getColumnIndexOrThrow("track_number"));

        playerAudioInfo.composer = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("composer")), "");
        playerAudioInfo.discNumber = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("disc_number")), "");
        playerAudioInfo.year = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("year")), "");
        playerAudioInfo.absolutePath = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("absolute_path")), "");
        playerAudioInfo.size = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
        playerAudioInfo.duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration_sec")) * 1000;
        playerAudioInfo.durationText = TimeFormatter.makeShortTimeString(playerAudioInfo.duration);

        playerAudioInfo.mimeType = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("file_format")), "");
        playerAudioInfo.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));
        playerAudioInfo.direction = cursor.getInt(cursor.getColumnIndexOrThrow("direction"));
        // The thumbnail follows the same split as the url. Upload and local rows use
        // local_art_path. Cloud downloads use a thumbnail URL built from the Base64 album id
        // together with the collection id.
        if (playerAudioInfo.source == SOURCE_CLOUD) {
            if (playerAudioInfo.direction == DIRECTION_UPLOAD) {
                if (needChangeUrl) {
                    playerAudioInfo.url = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("local_original_path")), "");
                }
                playerAudioInfo.thumbUrl = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("local_art_path")), "");
            } else {
                if (needChangeUrl && !idMismatch) {
                    playerAudioInfo.url = CloudMediaManager.getContentUrl(cloudPCId, 10000, Base64.encodeToString(playerAudioInfo.objectId.getBytes(), Base64.NO_WRAP), playerAudioInfo.mimeType.toLowerCase());
                }
                playerAudioInfo.thumbUrl
                    = CloudMediaManager.getThumbUrl(cloudPCId, 10000, Base64.encodeToString(playerAudioInfo.albumId.getBytes(), Base64.NO_WRAP), playerAudioInfo.collectionId, "jpg");
            }
        } else if (playerAudioInfo.source == SOURCE_LOCAL) {
            if (needChangeUrl) {
                playerAudioInfo.url = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("local_original_path")), "");
            }
            playerAudioInfo.thumbUrl = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("local_art_path")), "");
        }

        playerAudioInfo.localId = cursor.getLong(cursor.getColumnIndexOrThrow("local_id"));

        playerAudioInfo.genThumbHash();
        playerAudioInfo.deviceId = cloudPCId;

        playerAudioInfo.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        playerAudioInfo.localOriginalPath
            = Sys.preventNullString((cursor.getString(cursor.getColumnIndexOrThrow("local_original_path"))), "");
        playerAudioInfo.localCopyPath = cursor.getString(cursor.getColumnIndexOrThrow("local_copy_path"));
        // Runs after status and the local paths are set, since those are the fields read just
        // before it.
        playerAudioInfo.updatePined();

        playerAudioInfo.type = ITEM_TYPE_SONG;
        return true;
    }

    /**
     * Paged song parser, also used for preload. Phones get a subtitle, tablets don't. Every
     * non-empty thumbnail is cached in sAlbumArts under the album id, so later lookups by album id
     * find it.
     */
    public void parseCloudContentCursor(Cursor cursor, ArrayList<PlayerAudioInfo> listItems, int adapter, int pos, int queryCount) {
        String uuid = String.format("%016x", mCloudPCId);
        boolean isTablet = Sys.isTablet(mContext);

        if (MusicUtils.sAlbumArts == null) {
            MusicUtils.sAlbumArts = new HashMap<String, String>();
        }

        if (cursor.moveToPosition(pos)) {
            int end = pos + queryCount;
            for (int i = pos; (i < end) && !isThreadPaused(); i++) {
                PlayerAudioInfo audioInfo = new PlayerAudioInfo();
                audioInfo.category = adapter;
                boolean isParsable = parseAudioInfo(audioInfo, cursor, uuid, true);
                if (!isParsable) {
                    L.w(TAG, "Skip the invalid item whose title or objectId is null, it should be a MediaStore error.");
                    continue;
                }

                // Checked once per call instead of per row, because the device type doesn't change
                // during a parse.
                if (!isTablet) {
                    audioInfo.subtitle = MusicUtils.createSubtitle(adapter, audioInfo.albumName, audioInfo.artistName, audioInfo.durationText, null, null);
                }

                listItems.add(audioInfo);

                if (null == MusicUtils.sAlbumArts) {
                    break;
                }

                if (!TextUtils.isEmpty(audioInfo.thumbUrl)) {
                    MusicUtils.sAlbumArts.put(audioInfo.albumId, audioInfo.thumbUrl);
                }

                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
    }

    /**
     * Unpaged song parser that starts with moveToFirst and stops when the thread pauses. Unlike
     * the paged version, it builds a subtitle on every device and doesn't touch sAlbumArts.
     */
    public void parseCloudContentCursor(Cursor cursor, ArrayList<PlayerAudioInfo> listItems, int adapter) {
        String uuid = String.format("%016x", mCloudPCId);
        if (cursor.moveToFirst()) {
            do {
                if (isThreadPaused()) {
                    break;
                }
                PlayerAudioInfo audioInfo = new PlayerAudioInfo();
                audioInfo.category = adapter;
                boolean isParsable = parseAudioInfo(audioInfo, cursor, uuid, true);

                if (!isParsable) {
                    L.w(TAG, "Skip the invalid item whose title or objectId is null, it should be a MediaStore error.");
                    continue;
                }

                audioInfo.subtitle = MusicUtils.createSubtitle(adapter, audioInfo.albumName, audioInfo.artistName, audioInfo.durationText, null, null);
                listItems.add(audioInfo);
            } while (cursor.moveToNext());
        }
    }

    /**
     * Reads the now-playing columns directly, not through parseAudioInfo, since this cursor has
     * its own column names such as media_source, url and total_size. For cloud rows the thumbnail
     * is rebuilt from the album and collection ids instead of album_art_url.
     */
    public void parseNowPlayingCursor(Cursor cursor, ArrayList<PlayerAudioInfo> listItems, int pos, int queryCount) {
        boolean isTablet = Sys.isTablet(mContext);

        if (cursor.moveToPosition(pos)) {
            int end = pos + queryCount;
            for (int i = pos; (i < end) && !isThreadPaused(); i++) {
                PlayerAudioInfo audioInfo = new PlayerAudioInfo();
                audioInfo.category = PLAYER_LIST_ADAPTER;

                audioInfo.id            = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                audioInfo.objectId      = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
                audioInfo.source        = cursor.getInt(cursor.getColumnIndexOrThrow("media_source"));
                audioInfo.title         = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                audioInfo.albumName     = cursor.getString(cursor.getColumnIndexOrThrow("album_name"));
                audioInfo.artistName    = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                audioInfo.url           = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                audioInfo.thumbUrl      = cursor.getString(cursor.getColumnIndexOrThrow("album_art_url"));
                audioInfo.genThumbHash();
                audioInfo.genreName     = cursor.getString(cursor.getColumnIndexOrThrow("genre"));
                audioInfo.size          = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
                audioInfo.trackNumber   = cursor.getInt(cursor.getColumnIndexOrThrow("track_number"));
                audioInfo.duration      = cursor.getLong(cursor.getColumnIndexOrThrow("duration_sec"))*1000;
                audioInfo.mimeType      = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("file_format")), "");
                audioInfo.albumId     = Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("album_id_ref")), "");
                audioInfo.collectionId= Sys.preventNullString(cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref")), "");
                // The rebuilt thumbnail replaces the one read from album_art_url, while thumbHash
                // still holds the hash of the first URL.
                if (SOURCE_CLOUD == audioInfo.source) {
                    String uuid = String.format("%016x", mCloudPCId);
                    audioInfo.thumbUrl
                        = CloudMediaManager.getThumbUrl(uuid, 10000, Base64.encodeToString(audioInfo.albumId.getBytes(), Base64.NO_WRAP), audioInfo.collectionId, "jpg");
                }

                if (!isTablet) {
                    audioInfo.subtitle = MusicUtils.createSubtitle(PLAYER_LIST_ADAPTER,
                            audioInfo.albumName, audioInfo.artistName, audioInfo.durationText, null, null);
                }

                listItems.add(audioInfo);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
    }

    /**
     * Parses date-based playlist rows through parseAudioInfo and tags each with playlistDbId, so
     * later actions know which playlist the entry came from. Returns false only when pos is beyond
     * the cursor.
     */
    protected boolean parseRecentlyPlaylistCursor(Cursor cursor, ArrayList<PlayerAudioInfo> listItems, int pos, int queryCount, long playlistDbId) {
        boolean parseResult = false;
        if (cursor.moveToPosition(pos)) {
            parseResult = true;
            String uuid = String.format("%016x", mCloudPCId);
            int end = pos + queryCount;
            for (int i = pos; (i < end) && !isThreadPaused(); i++) {
                PlayerAudioInfo playerAudioInfo = new PlayerAudioInfo();
                boolean isParsable = parseAudioInfo(playerAudioInfo, cursor, uuid, true);
                if (isParsable) {
                    playerAudioInfo.playlistDbId = playlistDbId;
                    playerAudioInfo.subtitle = MusicUtils.createSubtitle(PLAYLIST_CONTENT_ADAPTER,
                            playerAudioInfo.albumName, playerAudioInfo.artistName, playerAudioInfo.durationText, null, null);
                    listItems.add(playerAudioInfo);
                } else {
                    L.w(TAG, "parse error!");
                }
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        return parseResult;
    }

    /**
     * Columns are read by the ordinal of DBMusicPlaylist.ColumnName, so the cursor's column order
     * must match that enum's order; the null projection for stored playlists returns the table's
     * full column set. Rows with a null object id are skipped.
     */
    protected boolean parsePlaylistContentCurosr(Cursor cursor, ArrayList<PlayerAudioInfo> playingItemList, int pos, int queryCount) {
        boolean parseResult = false;
        if (cursor.moveToPosition(pos)) {
            parseResult = true;
            int end = pos + queryCount;
            for (int i = pos; i < end && !isThreadPaused(); i++) {
                PlayerAudioInfo playerAudioInfo = new PlayerAudioInfo();

                playerAudioInfo.category = PLAYLIST_CONTENT_ADAPTER;

                playerAudioInfo.objectId
                    = cursor.getString(DBMusicPlaylist.ColumnName.COL_GUID.ordinal());
                playerAudioInfo.idInPlaylistDB
                    = cursor.getLong(DBMusicPlaylist.ColumnName.COL_ID.ordinal());

                // The for loop doesn't advance the cursor itself, so a skipped row must call
                // moveToNext before continue, or the same row would be read again.
                if (playerAudioInfo.objectId == null) {
                    L.w(TAG, "Skip the invalid item, it should be a MediaStore error.");
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    continue;
                }

                playerAudioInfo.title
                    = cursor.getString(DBMusicPlaylist.ColumnName.COL_TITLE.ordinal());

                playerAudioInfo.albumName
                    = Sys.preventNullString(cursor.getString(DBMusicPlaylist.ColumnName.COL_ALBUM_NAME.ordinal()), "");

                playerAudioInfo.artistName
                    = Sys.preventNullString(cursor.getString(DBMusicPlaylist.ColumnName.COL_ARTIST.ordinal()), "");
                playerAudioInfo.duration = cursor.getLong(DBMusicPlaylist.ColumnName.COL_DURATION.ordinal()) * 1000;

                playerAudioInfo.source = cursor.getInt(DBMusicPlaylist.ColumnName.COL_SOURCE.ordinal());
                playerAudioInfo.url = cursor.getString(DBMusicPlaylist.ColumnName.COL_URL.ordinal());
                playerAudioInfo.deviceId = cursor.getString(DBMusicPlaylist.ColumnName.COL_DEVICE_ID.ordinal());
                playerAudioInfo.size = cursor.getLong(DBMusicPlaylist.ColumnName.COL_FILESIZE.ordinal());
                playerAudioInfo.absolutePath = cursor.getString(DBMusicPlaylist.ColumnName.COL_LOCATION.ordinal());
                playerAudioInfo.thumbUrl = cursor.getString(DBMusicPlaylist.ColumnName.COL_ALBUMURL.ordinal());

                playerAudioInfo.source = cursor.getInt(DBMusicPlaylist.ColumnName.COL_SOURCE.ordinal());
                playerAudioInfo.genreName = cursor.getString(DBMusicPlaylist.ColumnName.COL_GENRE.ordinal());
                playerAudioInfo.genThumbHash();

                // Stores the absolute cursor position, not the index in this page, so it stays
                // correct across pages.
                playerAudioInfo.posInList = i;
                playerAudioInfo.playlistDbId = cursor.getLong(DBMusicPlaylist.ColumnName.COL_PLAYLIST_ID.ordinal());

                playerAudioInfo.durationText = TimeFormatter.makeShortTimeString(playerAudioInfo.duration);
                playerAudioInfo.subtitle = MusicUtils.createSubtitle(PLAYLIST_CONTENT_ADAPTER,
                        playerAudioInfo.albumName, playerAudioInfo.artistName, playerAudioInfo.durationText, null, null);
                playerAudioInfo.source = cursor.getInt(DBMusicPlaylist.ColumnName.COL_SOURCE.ordinal());
                playingItemList.add(playerAudioInfo);

                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        return parseResult;
    }

    /**
     * Adds one header per run of consecutive songs sharing a collectionId, placed just before that
     * run, and counts headers and padding in fakeItemCount. For example, A1, A2, B1 on a phone
     * gives H(A), A1, A2, H(B), B1 and a count of 2. songList must not be empty, because get(0) is
     * read first.
     */
    public void addTitleToList(ArrayList<PlayerAudioInfo> resultList, ArrayList<PlayerAudioInfo> songList, boolean needFillItem) {
        fakeItemCount = 0;
        int size = songList.size();
        int num = 0;
        long albumDuration = 0;
        boolean isTablet = Sys.isTablet(mContext);

        PlayerAudioInfo playerAudioInfo = songList.get(0);
        if (playerAudioInfo == null) {
            return ;
        }

        String collectionId = playerAudioInfo.collectionId;
        String albumName = playerAudioInfo.albumName;
        // The first group's header prefers the album artist and falls back to the artist when it's
        // empty or "Others". Later groups use the song's artist only.
        String artistName = playerAudioInfo.albumArtistName;
        if (TextUtils.isEmpty(artistName) || artistName.equals("Others")) {
            artistName = playerAudioInfo.artistName;
        }
        String albumId = playerAudioInfo.albumId;
        int source = playerAudioInfo.source;

        for (int i = 0; i < size; i++) {
            playerAudioInfo = songList.get(i);
            // Null entries are copied through and counted in the current group's num, so the
            // header lands before them as well.
            if (playerAudioInfo == null) {
                resultList.add(playerAudioInfo);
                num++;
                continue;
            }
            if (playerAudioInfo.collectionId.equals(collectionId)) {
                num++;
                albumDuration += playerAudioInfo.duration;
                playerAudioInfo.type = ITEM_TYPE_SONG;
                resultList.add(playerAudioInfo);
            } else {
                if (isTablet) {
                    addTitleAndFakeItem(resultList, albumName, num, albumDuration, albumId, collectionId, source, needFillItem);
                } else {
                    addPhoneTitleAndFakeItem(resultList, albumName, artistName, num, albumDuration, albumId, collectionId, source);
                }
                resultList.add(playerAudioInfo);
                num = 1;
                albumDuration = playerAudioInfo.duration;
                collectionId = playerAudioInfo.collectionId;
                albumName = playerAudioInfo.albumName;
                albumId = playerAudioInfo.albumId;
                source = playerAudioInfo.source;

                artistName = playerAudioInfo.artistName;
            }
        }

        // Closes the last group, which the loop never ends because no later song has a different
        // collection.
        if (isTablet) {
            addTitleAndFakeItem(resultList, albumName, num, albumDuration, albumId, collectionId, source, needFillItem);
        } else {
            addPhoneTitleAndFakeItem(resultList, albumName, artistName, num, albumDuration, albumId, collectionId, source);
        }
    }

    /**
     * The header carries album name, artist, song count text, total duration and source. Its id
     * Long.MIN_VALUE and objectId "fakeItem_objectId" set it apart from real songs. getAlbumArtUrl
     * uses the header's source to decide whether to build a cloud thumbnail.
     */
    private void addPhoneTitleAndFakeItem(ArrayList<PlayerAudioInfo> resultList,
                                          String albumName, String artistName, int songNum, long albumDuration, String albumId, String collectionId, int source) {
        String songsStr = mContext.getResources().getString(R.string.number_of_song);
        String songQuantityString = MessageFormat.format(songsStr, songNum);
        PlayerAudioInfo playerAudioInfo = new PlayerAudioInfo();
        playerAudioInfo.type = ITEM_TYPE_GROUP;
        playerAudioInfo.objectId = "fakeItem_objectId";
        playerAudioInfo.id = Long.MIN_VALUE;
        playerAudioInfo.albumName = albumName;
        playerAudioInfo.artistName = artistName;
        playerAudioInfo.songCountText = songQuantityString;
        playerAudioInfo.duration = albumDuration;
        playerAudioInfo.source = source;

        StringBuilder subTitle = new StringBuilder(playerAudioInfo.songCountText);
        String durationString = TimeFormatter.makeShortTimeString(playerAudioInfo.duration);
        // The duration part is added only when the count text is non-empty and the duration text
        // exists; the two are joined with " , ".
        if (subTitle.length() > 0 && durationString != null) {
            subTitle.append(" , ").append(durationString);
        }
        playerAudioInfo.subtitle = subTitle.toString();
        getAlbumArtUrl(playerAudioInfo, albumId, collectionId);

        // The title item goes in front of the songs of its album
        resultList.add(resultList.size() - songNum, playerAudioInfo);
        fakeItemCount++;
    }

    /**
     * Tablet headers put name, count and duration into albumName as one string. With needFillItem,
     * groups under four songs are padded with ITEM_TYPE_FAKE rows appended after the group. For
     * example, A1, A2, B1 gives H(A), A1, A2, F, F, H(B), B1, F, F, F, and fakeItemCount ends at
     * 7.
     */
    private void addTitleAndFakeItem(ArrayList<PlayerAudioInfo> resultList,
                                     String albumName, int songNum, long albumDuration, String albumId, String collectionId, int source, boolean needFillItem) {
        String songsStr = mContext.getResources().getString(R.string.number_of_song);
        String songQuantityString = MessageFormat.format(songsStr, songNum);
        String temp = albumName + " , "
                      + songQuantityString + " , "
                      + TimeFormatter.makeShortTimeString(albumDuration);
        PlayerAudioInfo playerAudioInfo = new PlayerAudioInfo();
        playerAudioInfo.type = ITEM_TYPE_GROUP;
        playerAudioInfo.objectId = "fakeItem_objectId";
        playerAudioInfo.id = Long.MIN_VALUE;
        playerAudioInfo.albumName = temp;
        playerAudioInfo.source = source;
        getAlbumArtUrl(playerAudioInfo, albumId, collectionId);
        resultList.add(resultList.size() - songNum, playerAudioInfo);
        fakeItemCount++;
        // Pad short albums up to 4 items
        if (needFillItem && songNum < 4) {
            // Padding is appended at the current end, which is right after the group's songs,
            // because the next group's songs haven't been added yet.
            int fakeItemNum = 4 - songNum;
            for (int i = 0; i < fakeItemNum; i++) {
                playerAudioInfo = new PlayerAudioInfo();
                playerAudioInfo.type = ITEM_TYPE_FAKE;
                playerAudioInfo.objectId = "fakeItem_objectId";
                playerAudioInfo.id = Long.MIN_VALUE;
                resultList.add(playerAudioInfo);
                fakeItemCount++;
            }
        }
    }

    /**
     * Paged MediaStore song parser. Phones get a subtitle built from the album, artist and
     * duration. Returns false only when pos is beyond the cursor.
     */
    protected boolean parseLocalContentCursor(Cursor cursor, ArrayList<PlayerAudioInfo> listItems, int adapter, int pos, int queryCount) {
        boolean parseResult = false;
        boolean isTablet = Sys.isTablet(mContext);
        if (cursor.moveToPosition(pos)) {
            parseResult = true;
            int end = pos + queryCount;
            for (int i = pos; (i < end) && !isThreadPaused(); i++) {
                PlayerAudioInfo audioInfo = new PlayerAudioInfo();
                audioInfo.category = adapter;
                if (!parseLocalAudioInfo(audioInfo, cursor)) {
                    L.w(TAG, "Skip the invalid item whose title or objectId is null, it should be a MediaStore error.");
                    continue;
                }

                if (!isTablet) {
                    audioInfo.subtitle = MusicUtils.createSubtitle(adapter, audioInfo.albumName, audioInfo.artistName, audioInfo.durationText, audioInfo.albumCountText, audioInfo.songCountText);
                }

                listItems.add(audioInfo);
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        return parseResult;
    }

    /**
     * An uninitialized source returns an empty request whose uri is null. Local requests get no
     * selection and keep the action they were created with. Cloud requests start as count passes,
     * artist and genre carry the full raw SELECT as their selection, and other cloud adapters take
     * the hide-online filter when it is enabled.
     */
    public FetchRequest getCollectionQueryRequest(int source, int adapter) {
        FetchRequest r = new FetchRequest();
        if (!isInitialized(source)) {
            L.e(TAG, "initial query fail!");
            return r;
        }

        r.uri = getUri(source, adapter);
        r.projection = getProjection(source, adapter);
        r.orderBy = getOrder(source, adapter);
        r.source = source;
        r.key = adapter;
        if (source == SOURCE_CLOUD) {
            r.action = FETCH_ACTION_GET_ALL_COUNT;
            if (adapter == ARTIST_ADAPTER) {
                // The order set by getOrder is replaced with a fixed string constant. The raw
                // statement in selection already ends with its own ORDER BY.
                r.orderBy = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
                r.selection
                    = (MusicUtils.sHideCloudContent)
                    ? String.format(CLOUD_ARTIST_SELECTION_HIDE_ONLINE, mCloudPCId)
                    : String.format(CLOUD_ARTIST_SELECTION, mCloudPCId);
            } else if (adapter == GENRE_ADAPTER) {
                r.orderBy = "f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752";
                r.selection
                    = (MusicUtils.sHideCloudContent)
                    ? String.format(CLOUD_GENRE_SELECTION_HIDE_ONLINE, mCloudPCId)
                    : String.format(CLOUD_GENRE_SELECTION, mCloudPCId);
            } else if (MusicUtils.sHideCloudContent) {
                r.selection = CLOUD_ADDITION_SELECTION_HIDE_ONLINE;
            }
        }
        return r;
    }

    /**
     * Builds a count-first request for a content adapter, selecting the given ids when a list is
     * passed. With hide-online set, cloud requests add the status/source filter, either alone or
     * joined with AND. PREVIEW_ARTIST_ADAPTER skips the count pass and is fetched in a single data
     * pass.
     */
    public FetchRequest getContentQueryRequest(int source, int adapter, ArrayList<String> idList) {
        FetchRequest r = new FetchRequest();
        if (!isInitialized(source)) {
            L.e(TAG, "initial query fail!");
            return r;
        }

        r.uri = getUri(source, adapter);

        r.action = FETCH_ACTION_GET_ALL_COUNT;
        r.projection = getProjection(source, adapter);

        // A null idList leaves selection null, so the query covers the whole table unless the
        // hide-online filter is added below.
        if (null != idList) {
            r.selection = getSelection(source, adapter, idList);
            r.selectArgs = null;
        }

        if (source == SOURCE_CLOUD && MusicUtils.sHideCloudContent) {
            if (null == r.selection) {
                r.selection = CLOUD_ADDITION_SELECTION_HIDE_ONLINE;
            } else {
                r.selection += " AND " + CLOUD_ADDITION_SELECTION_HIDE_ONLINE;
            }
        }

        r.orderBy = getOrder(source, adapter);
        r.source = source;
        r.key = adapter;

        // parseData fetches artist previews in one pass by using cursor.getCount() as the count,
        // which is why queryCount here is 0.
        if (adapter == PREVIEW_ARTIST_ADAPTER) {
            // reset queryCount to zero, using cursor.getCount() as queryCount
            r.queryCount = 0;
            // we need query all item at once time
            r.action = FETCH_ACTION_GET_DATA;
        }
        return r;
    }

    /**
     * Keyed by TRANSMISSION_REQUEST_KEY rather than by the adapter argument, and with no source
     * set. The selection depends on mDirection, so startFetchData(int direction) must set it
     * first.
     */
    public FetchRequest getTransmissionQueryRequest(int adapter) {
        FetchRequest r = new FetchRequest();
        r.uri = getPsnUri();
        r.action = FETCH_ACTION_GET_ALL_COUNT;
        r.key = TRANSMISSION_REQUEST_KEY;
        r.projection = QueryProjection.PROJECTION_CLOUD_CONTENT;
        r.selection = String.format(CLOUD_TRANSMISSION_SELECTION,
                                    String.valueOf(mDirection)
                                   );
        r.orderBy = CLOUD_TRANSMISSION_ORDER;
        return r;
    }

    /**
     * initialCloudQuery runs first so that mPsnUri and the sign-in state are current before the
     * selection and order helpers check them. Every playlist request uses SOURCE_PLAYLIST, which
     * routes it to the playlist branch of parseData.
     */
    public FetchRequest getPlaylistContentQueryRequest(long playlistDbId, String deviceId) {
        initialCloudQuery();
        FetchRequest r = new FetchRequest();
        r.uri = getPlaylistContentUri(playlistDbId);
        r.action = FETCH_ACTION_GET_ALL_COUNT;
        r.projection = getPlaylistContentProjection(playlistDbId);
        r.selection = getPlaylistContentSelection(playlistDbId, deviceId);
        r.orderBy = getPlaylistContentOrder(playlistDbId);
        r.source = SOURCE_PLAYLIST;
        r.key = PLAYLIST_CONTENT_ADAPTER;
        return r;
    }

    /**
     * Count pass: when not paused, it reads the total, switches the action to GET_DATA (except for
     * the transfer queue), sets the page size, calls prepareProgress and posts the count. Data
     * pass: it parses one page from startPos with the parser that fits the key and source, and
     * posts the list. The full id snapshot is taken once per view, as the mParseCursorTimes rule
     * below describes.
     */
    @Override
    public void parseData(Cursor cursor, FetchRequest request) {
        if (request.action == FETCH_ACTION_GET_ALL_COUNT) {
            // A paused thread still gets a finished message with count 0, so the UI isn't left
            // waiting.
            if (isThreadPaused()) {
                L.w(TAG, "");
                Message msg
                    = mHandler.obtainMessage(MSG_LOAD_COLLECTION_ITEM_FINISHED,
                    (Integer) request.key, 0, null);
                mHandler.sendMessage(msg);
                return ;
            }

            if (cursor == null || cursor.isClosed()) {
                L.w(TAG, "ACTION_GET_ALL_COUNT cursor is null.");
                return ;
            }

            int count = cursor.getCount();
            L.i(TAG, "total count: " + count);
            if (request.key != null) {
                // The transfer queue keeps its count action and only gets a page size. Every other
                // key moves on to data passes of 30 or 60 rows.
                if ((Integer) request.key == TRANSMISSION_REQUEST_KEY) {
                    request.queryCount = LOAD_COLLECTION_ITEM_COUNT;
                } else {
                    request.action = FETCH_ACTION_GET_DATA;
                    if (MusicUtils.isContainerType((Integer) request.key)) {
                        request.queryCount = LOAD_COLLECTION_ITEM_COUNT;
                    } else {
                        request.queryCount = LOAD_CONTENT_ITEM_COUNT;
                    }
                }
            }

            // Resets the pass counter so that the id snapshot for this view is taken afresh.
            mParseCursorTimes = 0;
            prepareProgress(request.queryCount,
                            130,
                            count,
                            request.uri, request.selection, request.projection, request.selectArgs, request.orderBy, request.source, request.key);
            Message msg
                = mHandler.obtainMessage(MSG_LOAD_COLLECTION_ITEM_FINISHED,
                (Integer) request.key, count, null);
            mHandler.sendMessage(msg);
        } else if (request.action == FETCH_ACTION_GET_DATA) {
            if (cursor == null || cursor.isClosed()) {
                L.v(TAG, "cursor is null or closed.");
                return ;
            }

            // The key is cast to Integer, so every request reaching this pass must carry an
            // Integer key.
            int adapter = (Integer) request.key;
            if (adapter == TRANSMISSION_REQUEST_KEY) {
                ArrayList<QueueItem> listItems = new ArrayList<QueueItem>();
                parseTransmissionCursor(cursor, listItems,
                                        request.startPos, request.queryCount);
                Message msg = mHandler.obtainMessage(MSG_LOAD_CONTENT_ITEM_FINISHED,
                                                     request.action, request.startPos, listItems);
                mHandler.sendMessage(msg);
            } else {
                // After this block the counter reaches 2 on the pass that should snapshot ids: the
                // first page when it already covers the whole cursor, otherwise the second page.
                // Artist previews reach 2 at once. For example, 100 rows in pages of 60 give 1,
                // then 2 at startPos 60; 40 rows give 2 on the first page. Later pages push it
                // past 2, so the snapshot is never repeated.
                mParseCursorTimes++;
                if (adapter == PREVIEW_ARTIST_ADAPTER) {
                    mParseCursorTimes++;
                }

                if (mParseCursorTimes < 2 && (cursor.getCount() <= (request.startPos + request.queryCount))) {
                    mParseCursorTimes++;
                }

                if (request.source == SOURCE_LOCAL || request.source == SOURCE_CLOUD) {
                    int startPos = request.startPos;
                    int queryCount = request.queryCount;
                    // Both local and cloud sources parse container pages with the cloud collection
                    // parsers, and pin status is loaded before the list is posted.
                    if (MusicUtils.isContainerType(adapter)) {
                        ArrayList<BaseListItem> listItems = new ArrayList<BaseListItem>();
                        switch (adapter) {
                            case ALBUM_ADAPTER:
                                parseCloudAlbumCursor(cursor, listItems, startPos, queryCount);
                                break;
                            case ARTIST_ADAPTER:
                                parseCloudArtistCursor(cursor, listItems, startPos, queryCount);
                                break;
                            case GENRE_ADAPTER:
                                parseCloudGenreCursor(cursor, listItems, startPos, queryCount);
                                break;
                            default:
                                break;
                        }

                        mPinHandler.loadCollectionPinStatus(listItems, adapter);
                        Message msg
                            = mHandler.obtainMessage(MSG_LOAD_CONTENT_ITEM_FINISHED,
                            adapter, startPos, listItems);
                        mHandler.sendMessage(msg);
                    } else {
                        mCurrentViewIdList.adapter = adapter;
                        ArrayList<PlayerAudioInfo> listItems = new ArrayList<PlayerAudioInfo>();
                        // Artist previews parse every row from startPos in one pass, matching the
                        // single-pass request built by getContentQueryRequest.
                        if (adapter == PREVIEW_ARTIST_ADAPTER) {
                            parseCloudContentCursor(cursor, listItems, adapter, startPos, cursor.getCount());
                        } else {
                            parseCloudContentCursor(cursor, listItems, adapter, startPos, queryCount);
                        }
                        Message msg
                            = mHandler.obtainMessage(MSG_LOAD_CONTENT_ITEM_FINISHED,
                            adapter, startPos, listItems);
                        mHandler.sendMessage(msg);
                    }

                    // The snapshot walks the whole cursor from the first row, so it also covers
                    // rows from pages not parsed yet.
                    if (mParseCursorTimes == 2) {
                        createPlayerIdList(adapter, request.source, cursor);
                    }
                } else if (request.source == SOURCE_PLAYLIST) {
                    ArrayList<PlayerAudioInfo> listItems = new ArrayList<PlayerAudioInfo>();
                    // Only the date-based playlists take an id snapshot, since createPlayerIdList
                    // collects ids for nothing else under SOURCE_PLAYLIST.
                    if ((mPlaylistDbId == RECENTLY_ADDED_PLAYLIST_ID)
                            || (mPlaylistDbId == RECENTLY_PLAYED_PLAYLIST_ID)) {
                        parseRecentlyPlaylistCursor(cursor, listItems, request.startPos, request.queryCount, mPlaylistDbId);
                        if (mParseCursorTimes == 2) {
                            createPlayerIdList(adapter, request.source, cursor);
                        }
                    } else {
                        parsePlaylistContentCurosr(cursor, listItems, request.startPos, request.queryCount);
                    }
                    Message msg
                        = mHandler.obtainMessage(MSG_LOAD_CONTENT_ITEM_FINISHED,
                        PLAYLIST_CONTENT_ADAPTER, request.startPos, listItems);
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * With an account, the Uri is built once from mCloudPCId and cached until resetCloudQueryReady
     * clears it. Without an account, it is rebuilt on every call from DEFAULT_DEVICE_ID. Callers
     * must treat a null result as not ready.
     */
    public Uri getPsnUri() {
        if (mHasAccount) {
            if (mPsnUri == null) {
                mPsnUri = CloudMediaManager.getMediaTableUri(mContext, mCloudPCId);
            }
        } else {
            mPsnUri = CloudMediaManager.getMediaTableUri(mContext, DEFAULT_DEVICE_ID);
        }
        return mPsnUri;
    }

    /**
     * Runs one members query per genre and maps each member's audio id to the genre name. A song
     * in several genres keeps whichever genre was visited last. Both cursors are closed in finally
     * blocks even if a query step throws.
     */
    private HashMap<Long, String> getGenreMap() {
        HashMap<Long, String> map = new HashMap<Long, String>();
        Cursor cursorGenre = null;
        Cursor cursorMusic = null;

        final ContentResolver resolver = mContext.getContentResolver();
        final String[] genreProjection = {
            MediaStore.Audio.Genres._ID,
            MediaStore.Audio.Genres.NAME
        };
        final String[] projection = {
            MediaStore.Audio.Media._ID,
        };

        cursorGenre
            = resolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                genreProjection, null, null, null);

        try {
            if (null != cursorGenre && cursorGenre.moveToFirst()) {
                do {
                    int idIndex = cursorGenre.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                    int nameIndex = cursorGenre.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);

                    String id = cursorGenre.getString(idIndex);

                    Uri uri = null;
                    if (id != null) {
                        // Genres whose id is null get no Uri and add nothing to the map.
                        uri = Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/" + id + "/members");
                    }

                    if (null != uri) {
                        cursorMusic = resolver.query(
                                          uri, projection, null, null, null);

                        try {
                            if (null != cursorMusic && cursorMusic.moveToFirst()) {
                                do {
                                    int musicIdIndex = cursorMusic.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                                    long musicId = cursorMusic.getLong(musicIdIndex);
                                    map.put(musicId, cursorGenre.getString(nameIndex));
                                } while (cursorMusic.moveToNext());
                            }
                        } finally {
                            if (null != cursorMusic) {
                                cursorMusic.close();
                                cursorMusic = null;
                            }
                        }
                    }
                } while (cursorGenre.moveToNext());
            }
        } finally {
            if (null != cursorGenre) {
                cursorGenre.close();
                cursorGenre = null;
            }
        }
        return map;
    }

    /**
     * Turns the collection adapter into its preview adapter and queries every song of the listed
     * collections in one synchronous pass. Upload rows are skipped by parseAudioInfo, so the
     * output may hold fewer songs than the collections contain. An empty id list returns at once
     * and leaves dlnaAudios unchanged.
     */
    public void getDlnaAudioByCollectionId(ArrayList<DlnaAudio> dlnaAudios, ArrayList<String> idList, int adapter) {
        if (idList.size() <= 0) {
            return ;
        }

        // Transform to content adapter
        adapter = CONTENT_QUERY_ADAPTER_OFFSET + adapter;

        String[] projection = getProjection(SOURCE_CLOUD, adapter);
        String selection = getSelection(SOURCE_CLOUD, adapter, idList);
        String sortOrder = getOrder(SOURCE_CLOUD, adapter);

        Cursor cursor = mContext.getContentResolver().query(getPsnUri(), projection, selection, null, sortOrder);

        // Every DLNA entry gets the same device id, the hex form of the current cloud PC id.
        String uuid = String.format("%016x", mCloudPCId);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        DlnaAudio dlnaAudio = new DlnaAudio();
                        if (parseAudioInfo(dlnaAudio, cursor, uuid)) {
                            dlnaAudios.add(dlnaAudio);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * get song hashMap
     * @param query the collection item to query
     * @param projection projection
     * @param source media source
     * @param adapter media adapter
     * @param deviceId cloud PC device id
     * @return a list of song hashmaps
     */
    public ArrayList<HashMap<String, String>> getSongHashMap(BaseListItem query, String[] projection, MediaProvider.MediaSource source, int adapter, long deviceId) {
        ArrayList<HashMap<String, String>> list = null;
        MediaProvider mediaProvider = new MediaProvider(mCcdiClient, mContext.getContentResolver());

        // Genre queries match by name for the cloud source and by genre id for the local source.
        // Each value is quoted with its single quotes doubled, so a title like O'Neil becomes
        // 'O''Neil'.
        if (adapter == GENRE_ADAPTER) {
            String selection = "";
            if (source == MediaProvider.MediaSource.CLOUD) {
                selection = Genres.NAME + "=" + "\'" + query.title.replace("'", "''") + "\'";
            } else if (source == MediaProvider.MediaSource.LOCAL) {
                selection = Genres._ID + "=" + "\'" + query.objectId.replace("'", "''") + "\'";
            }
            list = mediaProvider.query(
                source,
                Genres.EXTERNAL_CONTENT_URI,
                deviceId,
                projection,
                selection,
                null,
                0);
        } else if (adapter == ALBUM_ADAPTER) {
            // Albums match on ALBUM_ID using the item's objectId.
            list = mediaProvider.query(
                source,
                Media.EXTERNAL_CONTENT_URI,
                deviceId,
                projection,
                Media.ALBUM_ID + "=" + "\'" + query.objectId.replace("'", "''") + "\'",
                null,
                0);
        } else {
            // Any adapter other than genre or album matches songs by artist name, taken from the
            // item's title.
            list = mediaProvider.query(
                source,
                Media.EXTERNAL_CONTENT_URI,
                deviceId,
                projection,
                Media.ARTIST + "=" + "\'" + query.title.replace("'", "''") + "\'",
                null,
                0);
        }
        return list;
    }

    /**
     * Rebuilds mCurrentViewIdList from every row of the cursor. Container views store grouping
     * keys in queryKeys: collection id, artist or genre for cloud, and MediaStore id or artist for
     * local. Content views store row ids in idList. Stored playlists leave both lists empty.
     */
    private void createPlayerIdList(int adapter, int source, Cursor cursor) {
        if (null == cursor) {
            L.e(TAG, "cursor is null!");
            return ;
        }

        if (!cursor.moveToFirst()) {
            L.e(TAG, "cursor moveToFirst fail!");
            return ;
        }

        mCurrentViewIdList.source = source;
        mCurrentViewIdList.adapter = adapter;
        // Both lists are cleared before refilling, so the snapshot never mixes keys from an
        // earlier view.
        mCurrentViewIdList.queryKeys.clear();
        mCurrentViewIdList.idList.clear();

        // Records the playlist id that was current when the snapshot was taken, alongside the
        // source and adapter.
        mCurrentViewIdList.playlistDbId = mPlaylistDbId;

        if (!cursor.moveToFirst()) {
            L.e(TAG, "cursor moveToFirst fail!");
            return ;
        }

        do {
            if (source == SOURCE_CLOUD) {
                if (MusicUtils.isContainerType(adapter)) {
                    switch (adapter) {
                        case ALBUM_ADAPTER:
                            mCurrentViewIdList.queryKeys.add(
                                cursor.getString(cursor.getColumnIndexOrThrow("collection_id_ref")));
                            break;
                        case ARTIST_ADAPTER:
                            mCurrentViewIdList.queryKeys.add(
                                cursor.getString(cursor.getColumnIndexOrThrow("artist")));
                            break;
                        case GENRE_ADAPTER:
                            mCurrentViewIdList.queryKeys.add(
                                cursor.getString(cursor.getColumnIndexOrThrow("genre")));
                            break;
                        default:
                            break;
                    }
                } else {
                    mCurrentViewIdList.idList.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                }
            } else if (source == SOURCE_LOCAL) {
                if (MusicUtils.isContainerType(adapter)) {
                    switch (adapter) {
                        case ALBUM_ADAPTER:
                            mCurrentViewIdList.queryKeys.add(
                                String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID))));
                            break;
                        case ARTIST_ADAPTER:
                            mCurrentViewIdList.queryKeys.add(
                                cursor.getString(cursor.getColumnIndexOrThrow(Media.ARTIST)));
                            break;
                        case GENRE_ADAPTER:
                            mCurrentViewIdList.queryKeys.add(
                                String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID))));
                            break;
                        default:
                            break;
                    }
                } else {
                    mCurrentViewIdList.idList.add(cursor.getLong(cursor.getColumnIndexOrThrow(Media._ID)));
                }
            } else if (source == SOURCE_PLAYLIST) {
                if ((mPlaylistDbId == RECENTLY_ADDED_PLAYLIST_ID)
                        || (mPlaylistDbId == RECENTLY_PLAYED_PLAYLIST_ID)) {
                    mCurrentViewIdList.idList.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                }
            }
        } while (cursor.moveToNext());
        L.i(TAG, "idList size: " + mCurrentViewIdList.idList.size() + ", query keys: " + mCurrentViewIdList.queryKeys.size());
    }

    /**
     * Returns the live shared instance, not a copy; the next createPlayerIdList call clears and
     * refills it.
     */
    public MusicSelectedList getCurrentViewIdList() {
        return mCurrentViewIdList;
    }

    /**
     * Looks the album id up in sAlbumArts first. A missing entry sets thumbUrl to null, because
     * the lookup overwrites any earlier value. Cloud items without a cached URL get one built from
     * the Base64 album id and collection id, which is then cached. The thumb hash is always
     * regenerated at the end.
     */
    private void getAlbumArtUrl(BaseListItem listItem, String albumId, String collectionId) {
        if (MusicUtils.sAlbumArts != null) {
            listItem.thumbUrl = MusicUtils.sAlbumArts.get(albumId);
        }
        if (listItem.source == SOURCE_CLOUD
                && (listItem.thumbUrl == null || listItem.thumbUrl.equals(""))) {
            String uuid = String.format("%016x", mCloudPCId);

            listItem.thumbUrl = CloudMediaManager.getThumbUrl(uuid, 10000, Base64.encodeToString(albumId.getBytes(), Base64.NO_WRAP), collectionId, "jpg");
            if (MusicUtils.sAlbumArts != null && !TextUtils.isEmpty(listItem.thumbUrl)) {
                MusicUtils.sAlbumArts.put(albumId, listItem.thumbUrl);
            }
        }
        listItem.genThumbHash();
    }

    private void getAlbumArtUrl(QueueItem queueItem, String albumId) {
        if (MusicUtils.sAlbumArts != null) {
            queueItem.thumbUrl = MusicUtils.sAlbumArts.get(albumId);
        }

        // An empty or null URL gives an empty hash; otherwise the hash is Sys.md5 over the value
        // of Sys.parseCloudKeyFromUrl for the URL.
        queueItem.thumbHash = ((queueItem.thumbUrl == null) || queueItem.thumbUrl.equals(""))
                ? "" : Sys.md5(Sys.parseCloudKeyFromUrl(queueItem.thumbUrl));
    }

    /**
     * Only one preload thread runs at a time: while one is alive, a new request is ignored rather
     * than queued, so its flags are lost.
     */
    private void startPreloadDataThread(int src, boolean[] needPreload) {
        if (!isInitialized(src)) {
            L.e(TAG, "initial query fail!");
            return ;
        }
        if (!getIsPreloading()) {
            mPreloadDataThread = new PreloadDataThread(src, needPreload);
            mPreloadDataThread.start();
        }
    }

    /**
     * Replaced each time a new preload starts. stopPreloadProcess only reaches the thread held
     * here.
     */
    private PreloadDataThread mPreloadDataThread;

    /**
     * Preloads album, artist and genre collections in that order, then songs when mNeedPreload[4]
     * is set, posting a count message and an item message for each. The stop flag is checked after
     * each collection type and before each message is sent.
     */
    private class PreloadDataThread extends Thread {
        int mSrc;
        boolean mStopPreload = false;
        boolean[] mNeedPreload;

        public PreloadDataThread(int src, boolean[] needPreload) {
            mSrc = src;
            mNeedPreload = needPreload;
        }

        public void stopPreload() {
            mStopPreload = true;
        }

        @Override
        public void run() {
            // The loop visits all three collection types without checking their mNeedPreload
            // flags. Only the songs step reads its flag.
            for (int i = ALBUM_ADAPTER; i <= GENRE_ADAPTER; i++) {
                preloadByType(mSrc, i);
                if (mStopPreload) {
                    return ;
                }
            }
            if (mNeedPreload[4]) {
                preloadSongs(mSrc);
            }
        }

        private void preloadSongs(int src) {
            FetchRequest collectionRequest = getCollectionQueryRequest(src, SONG_ADAPTER);

            // Adds a "limit" query parameter of "0,64", so the song query itself is bounded to the
            // first 64 rows.
            Cursor cursor = mContext.getContentResolver().query(collectionRequest.uri.buildUpon()
                                                                .appendQueryParameter("limit", "0," + PRELOAD_ITEM_COUNT).build(),
                                                                collectionRequest.projection, collectionRequest.selection,
                                                                collectionRequest.selectArgs, collectionRequest.orderBy);
            int count = 0;
            try {
                if (null != cursor) {
                    count = getPreloadCount(cursor);
                    // An empty or capped-to-zero cursor returns without posting any message for
                    // this type.
                    if (count <= 0) {
                        return ;
                    }

                    if (collectionRequest.action == FETCH_ACTION_GET_ALL_COUNT) {
                        // After querying count, go to querying data.
                        if (mStopPreload) {
                            return ;
                        }

                        Message msg
                            = mHandler.obtainMessage(MSG_PRELOAD_COLLECTION_ITEM_FINISHED,
                            (Integer) collectionRequest.key, count, null);
                        mHandler.sendMessage(msg);
                    }

                    // parse the preloaded songs
                    ArrayList<PlayerAudioInfo> listItems = new ArrayList<PlayerAudioInfo>();
                    // Only cloud songs are parsed. A local source still posts the content message,
                    // with an empty list.
                    if (src == SOURCE_CLOUD) {
                        parseCloudContentCursor(cursor, listItems, (Integer) collectionRequest.key, 0, count);
                    }

                    if (!mStopPreload) {
                        // After querying data, send data loaded msg.
                        Message msg
                            = mHandler.obtainMessage(MSG_PRELOAD_CONTENT_ITEM_FINISHED,
                            (Integer) collectionRequest.key, 0, listItems);
                        mHandler.sendMessage(msg);
                    }
                }
            } finally {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * This collection query has no limit parameter, so the cursor may hold every group; only
         * the first 64 rows (getPreloadCount) are parsed, starting at position 0.
         */
        private void preloadByType(int src, int type) {
            FetchRequest collectionRequest = getCollectionQueryRequest(src, type);
            Cursor cursor = mContext.getContentResolver().query(collectionRequest.uri,
                                                                collectionRequest.projection, collectionRequest.selection,
                                                                collectionRequest.selectArgs, collectionRequest.orderBy);
            int count = 0;
            try {
                if (null != cursor) {
                    count = getPreloadCount(cursor);
                    if (count <= 0) {
                        return ;
                    }

                    if (collectionRequest.action == FETCH_ACTION_GET_ALL_COUNT) {
                        // After querying count, go to querying data.
                        if (mStopPreload) {
                            return ;
                        }

                        Message msg
                            = mHandler.obtainMessage(MSG_PRELOAD_COLLECTION_ITEM_FINISHED,
                            (Integer) collectionRequest.key, count, null);
                        mHandler.sendMessage(msg);
                    }

                    // parse the preloaded collections
                    ArrayList<BaseListItem> listItems = new ArrayList<BaseListItem>();
                    if (src == SOURCE_CLOUD) {
                        switch (type) {
                            case ALBUM_ADAPTER:
                                parseCloudAlbumCursor(cursor, listItems, 0, count);
                                break;
                            case ARTIST_ADAPTER:
                                parseCloudArtistCursor(cursor, listItems, 0, count);
                                break;
                            case GENRE_ADAPTER:
                                parseCloudGenreCursor(cursor, listItems, 0, count);
                                break;
                            default:
                                L.w(TAG, "The type does not need to be preloaded. type: " + type);
                                break;
                        }

                        // Pin status is loaded only for cloud collections, after parsing and
                        // before the items are posted.
                        mPinHandler.loadCollectionPinStatus(listItems, type);
                    }

                    if (!mStopPreload) {
                        // After querying data, send data loaded msg.
                        Message msg
                            = mHandler.obtainMessage(MSG_PRELOAD_CONTENT_ITEM_FINISHED,
                            (Integer) collectionRequest.key, 0, listItems);
                        mHandler.sendMessage(msg);
                    }
                }
            } finally {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        /**
         * Caps the count at PRELOAD_ITEM_COUNT. For example, 200 rows give 64 and 40 rows give 40.
         */
        private int getPreloadCount(Cursor cursor) {
            // load 64 items at most
            return (cursor.getCount() <= PRELOAD_ITEM_COUNT) ? cursor.getCount() : PRELOAD_ITEM_COUNT;
        }
    }

    /**
     * Column lists shared by the query builders. The aggregate aliases must match the names the
     * parsers read with getColumnIndexOrThrow.
     */
    public static class QueryProjection {
        /**
         * Every column parseAudioInfo reads for a cloud song row. Song, preview and transfer-queue
         * requests all use it, and queryCloudSongInfo uses it too.
         */
        public static final String[] PROJECTION_CLOUD_CONTENT = new String[] {
            "_id",
            "object_id",
            "title",
            "album_name",
            "album_id_ref",
            "artist",
            "album_artist",
            "genre",
            "collection_id_ref",
            "file_format",
            "track_number",
            "composer",
            "disc_number",
            "year",
            "status",
            "local_copy_path",
            "direction",
            "duration_sec",
            "file_size",
            "file_format",
            "absolute_path",
            "source",
            "local_id",
            "local_art_path",
            "local_original_path",
        };

        /**
         * MediaStore song columns with DISTINCT on _id, so a song joined to several rows is
         * returned once.
         */
        public static final String[] PROJECTION_LOCAL_CONTENT = new String[] {
            "DISTINCT " + android.provider.MediaStore.Audio.Media._ID,
            android.provider.MediaStore.Audio.Media.ALBUM,
            android.provider.MediaStore.Audio.Media.ALBUM_ID,
            android.provider.MediaStore.Audio.Media.ARTIST,
            android.provider.MediaStore.Audio.Media.TITLE,
            android.provider.MediaStore.Audio.Media.COMPOSER,
            android.provider.MediaStore.Audio.Media.YEAR,
            android.provider.MediaStore.Audio.Media.DATA,
            android.provider.MediaStore.Audio.Media.DURATION,
            android.provider.MediaStore.Audio.Media.TRACK,
            android.provider.MediaStore.Audio.Media.SIZE,
        };

        // For adapters
        // There are some special project for Cloud query
        public static final String[] PROJECTION_CLOUD_ALBUM = new String[] {
            "object_id",
            "collection_id_ref",
            "album_name",
            "album_id_ref",
            "album_artist",
            "artist",
            "file_format",
            "year",
            "max(disc_number) as " + MAX_DISC,
            "sum(case when status <> 33 AND source = 2 AND direction <> 2 then 1 else 0 end) as " + PINED_COUNT,
            "sum(file_size) as " + COLLECTION_SIZE,
            "sum(duration_sec) as " + COLLECTION_DURATION,
            "count(_id) as " + SONG_COUNT,
            "sum(case when direction = 2 then 1 else 0 end) as " + UPLOAD_COUNT,
            "direction",
            "local_art_path",
            "source",
        };

        /**
         * MediaStore album columns, including the album art path and the number of songs.
         */
        public static final String[] PROJECTION_LOCAL_ALBUM = new String[] {
            android.provider.MediaStore.Audio.Albums._ID,
            android.provider.MediaStore.Audio.AlbumColumns.ALBUM_ART,
            android.provider.MediaStore.Audio.AlbumColumns.ALBUM,
            android.provider.MediaStore.Audio.AlbumColumns.ARTIST,
            android.provider.MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS,
        };

        // For GridView
        public static final String[] PROJECTION_LOCAL_ALBUM_ART = new String[] {
            android.provider.MediaStore.Audio.Albums._ID,
            android.provider.MediaStore.Audio.AlbumColumns.ALBUM_ART,
        };

        /**
         * Aggregate artist columns, used with the groupBy=artist parameter that getUri adds. Cloud
         * artist requests override the selection with the raw statement, which produces the same
         * aliases.
         */
        public static final String[] PROJECTION_CLOUD_ARTIST = new String[] {
            "object_id",
            "collection_id_ref",
            "album_name",
            "album_id_ref",
            "artist",
            "file_format",
            "sum(case when status <> 33 AND direction <> 2 then 1 else 0 end) as " + PINED_COUNT,
            "sum(file_size) as " + COLLECTION_SIZE,
            "count(_id) as " + SONG_COUNT,
            // When we query local and cloud items together, we need indicate the album count.
            "count(distinct collection_id_ref) as " + ALBUM_COUNT,
            "sum(case when direction = 2 then 1 else 0 end) as " + UPLOAD_COUNT,
            "local_art_path",
            "source",
        };

        public static final String[] PROJECTION_LOCAL_ARTIST = new String[] {
            android.provider.MediaStore.Audio.Artists._ID,
            android.provider.MediaStore.Audio.ArtistColumns.ARTIST,
            android.provider.MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS,
            android.provider.MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS,
        };

        /**
         * Aggregate genre columns. Unlike the album and artist pin counts, this pin count doesn't
         * exclude upload rows.
         */
        public static final String[] PROJECTION_CLOUD_GENRE = new String[] {
            "object_id",
            "collection_id_ref",
            "genre",
            "file_format",
            "sum(case when status <> 33 then 1 else 0 end) as " + PINED_COUNT,
            "sum(file_size) as " + COLLECTION_SIZE,
            "count(_id) as " + SONG_COUNT,
            // When we query local and cloud items together, we need indicate the album count.
            "count(distinct collection_id_ref) as " + ALBUM_COUNT,
            "sum(case when direction = 2 then 1 else 0 end) as " + UPLOAD_COUNT,
            "local_art_path",
            "source",
        };

        public static final String[] PROJECTION_LOCAL_GENRE = new String[] {
            android.provider.MediaStore.Audio.Genres._ID,
            android.provider.MediaStore.Audio.Genres.NAME,
        };

        /**
         * The cloud song columns plus last_play_time and date_time_updated, which the date-based
         * playlist selections and orders need.
         */
        public static final String[] PROJECTION_CLOUD_RECENTLY_ADDED = new String[] {
            "_id",
            "object_id",
            "title",
            "album_name",
            "album_id_ref",
            "artist",
            "album_artist",
            "genre",
            "collection_id_ref",
            "file_format",
            "track_number",
            "composer",
            "disc_number",
            "year",
            "status",
            "local_copy_path",
            "direction",
            "duration_sec",
            "file_size",
            "file_format",
            "absolute_path",
            "source",
            "local_id",
            "local_art_path",
            "local_original_path",
            "last_play_time",
            "date_time_updated"
        };

        /**
         * Column names with a leading underscore, matching the local-table columns such as
         * _device_id and _played_time used by the signed-out playlist selections.
         */
        public static final String[] PROJECTION_RECENTLY_ADDED = new String[] {
            "_id",
            "_object_id",
            "_data",
            "_size",
            "_title",
            "_duration",
            "_album",
            "_album_art",
            "_album_artist",
            "_artist",
            "_genre",
            "_track",
            "_media_source",
            "_device_id",
            "_absolute_path",
            "_album_id",
            "_year",
            "_composer",
            "_disc_number"
        };

        /**
         * Same underscore-prefixed columns as PROJECTION_RECENTLY_ADDED, plus direction and
         * status.
         */
        public static final String[] PROJECTION_CLOUD_RECENTLY_PLAYED = new String[] {
            "_id",
            "_object_id",
            "_data",
            "_size",
            "_title",
            "_duration",
            "_album",
            "_album_art",
            "_album_artist",
            "_artist",
            "_genre",
            "_track",
            "_media_source",
            "_device_id",
            "_absolute_path",
            "_album_id",
            "_year",
            "_composer",
            "_disc_number",
            "direction",
            "status"
        };

        public static final String[] PROJECTION_RECENTLY_PLAYED = new String[] {
            "_id",
            "_object_id",
            "_data",
            "_size",
            "_title",
            "_duration",
            "_album",
            "_album_art",
            "_album_artist",
            "_artist",
            "_genre",
            "_track",
            "_media_source",
            "_device_id",
            "_absolute_path",
            "_album_id",
            "_year",
            "_composer",
            "_disc_number",
        };
    }
}
