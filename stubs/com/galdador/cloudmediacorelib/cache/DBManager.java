/*
 * Stand-in for the maker's media library class DBManager: the library's SQLite database. It holds
 * the DLNA cache (containers and songs per table: 0 browse, 1 preview, 4 search results), the DLNA
 * devices found, and the playlists (DBMusicPlaylist).
 */
package com.galdador.cloudmediacorelib.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.galdador.cloudmediacorelib.cache.DBMusicPlaylist.ColumnName;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.galdador.cloudmediacorelib.cache.data.DlnaSearchResult;
import com.galdador.cloudmediacorelib.cache.data.PlayList;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    public static final int TABLE_BROWSE = 0;
    public static final int TABLE_PREVIEW = 1;
    public static final int TABLE_SEARCH = 4;
    public static final String MEDIA_TYPE_AUDIO = "MediaType_Audio";

    private static final String DB_NAME = "cloudmediacore.db";
    private static final String T_AUDIO = "dlna_audio";
    private static final String T_CONTAINER = "dlna_container";
    private static final String T_DEVICE = "dlna_device";
    private static final String[] AUDIO_COLUMNS = {"_guid", "_parent_id", "_title", "_album", "_artist",
            "_album_artist", "_genre", "_composer", "_year", "_disc", "_track", "_duration", "_url", "_size",
            "_format", "_protocol", "_album_url", "_location", "_device_uuid", "_date_taken"};

    private static Helper sHelper;

    private final Context mContext;

    public DBManager(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    private SQLiteDatabase db() {
        String path = mContext.getDatabasePath(DB_NAME).getPath();
        synchronized (DBManager.class) {
            // one helper per database file, shared by every DBManager of the process
            if (sHelper == null || !sHelper.path.equals(path)) {
                if (sHelper != null) {
                    sHelper.close();
                }
                sHelper = new Helper(mContext, path);
            }
            return sHelper.getWritableDatabase();
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        final String path;

        Helper(Context context, String path) {
            super(context, DB_NAME, null, 1);
            this.path = path;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder audio = new StringBuilder("CREATE TABLE " + T_AUDIO
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _table INTEGER");
            for (String c : AUDIO_COLUMNS) {
                audio.append(", ").append(c).append(c.equals("_duration") || c.equals("_size") ? " INTEGER" : " TEXT");
            }
            db.execSQL(audio.append(')').toString());
            db.execSQL("CREATE TABLE " + T_CONTAINER + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _table INTEGER,"
                    + " _container_id TEXT, _title TEXT, _album_url TEXT, _child_count INTEGER, _media_type TEXT)");
            db.execSQL("CREATE TABLE " + T_DEVICE + " (_uuid TEXT PRIMARY KEY, _name TEXT, _type INTEGER,"
                    + " _maker_server INTEGER)");
            db.execSQL(DBMusicPlaylist.createSql());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // ---- DLNA cache -------------------------------------------------------------------------

    public long getAudioCount(int table) {
        return count(T_AUDIO, table);
    }

    public long getContainerCount(int table) {
        return count(T_CONTAINER, table);
    }

    private long count(String t, int table) {
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM " + t + " WHERE _table = ?", args(table));
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** count songs of the table from position pos (0-based); null when there are none. */
    public DlnaAudio[] getAudioByPos(int pos, int count, int table) {
        return audioArray(queryAudio(table, pos, count));
    }

    /** count (negative: all) songs of the table from position start (1-based); null when none. */
    public DlnaAudio[] getAudio(long start, long count, int table) {
        return audioArray(queryAudio(table, Math.max(0, start - 1), count));
    }

    /** The songs of the table with these database ids, in the order of the ids; null when none. */
    public DlnaAudio[] getAudio(long[] ids, int table) {
        ArrayList<DlnaAudio> list = new ArrayList<>();
        if (ids != null) {
            for (long id : ids) {
                Cursor c = db().query(T_AUDIO, null, "_id = ? AND _table = ?", args(id, table), null, null, null);
                list.addAll(readAudio(c));
            }
        }
        return audioArray(list);
    }

    public ArrayList<Long> getAudioIds(int table) {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = db().query(T_AUDIO, new String[] {"_id"}, "_table = ?", args(table), null, null, "_id");
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    public void addAudio(int table, List<DlnaAudio> songs) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (DlnaAudio a : songs) {
                ContentValues v = audioValues(a);
                v.put("_table", table);
                a.setDbId(db.insert(T_AUDIO, null, v));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Copies songs (by database id) into the preview table and returns the ids of the copies. */
    public ArrayList<Long> copyAudioToPreview(ArrayList<Long> ids) {
        ArrayList<Long> copies = new ArrayList<>();
        if (ids == null) {
            return copies;
        }
        String cols = String.join(", ", AUDIO_COLUMNS);
        SQLiteStatement st = db().compileStatement("INSERT INTO " + T_AUDIO + " (_table, " + cols + ") SELECT "
                + TABLE_PREVIEW + ", " + cols + " FROM " + T_AUDIO + " WHERE _id = ?");
        try {
            for (Long id : ids) {
                st.bindLong(1, id);
                long newId = st.executeInsert();
                if (newId > 0) {
                    copies.add(newId);
                }
            }
        } finally {
            st.close();
        }
        return copies;
    }

    public void clearContentTable(int table) {
        db().delete(T_AUDIO, "_table = ?", args(table));
        db().delete(T_CONTAINER, "_table = ?", args(table));
    }

    public void addContainers(int table, String mediaType, List<DlnaContainer> containers) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (DlnaContainer c : containers) {
                ContentValues v = new ContentValues();
                v.put("_table", table);
                v.put("_container_id", c.getContainerId());
                v.put("_title", c.getTitle());
                v.put("_album_url", c.getAlbumUrl());
                v.put("_child_count", c.getChildCount());
                v.put("_media_type", mediaType);
                db.insert(T_CONTAINER, null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** count (negative: all) containers of the table from position start (1-based); null when none. */
    public DlnaContainer[] getContainers(long start, long count, int table) {
        return containers(db().query(T_CONTAINER, null, "_table = ?", args(table), null, null, "_id",
                limit(Math.max(0, start - 1), count)));
    }

    /** count containers of that media type from position pos (0-based); null when there are none. */
    public DlnaContainer[] getContainerPropByPos(String mediaType, int pos, int count, int table) {
        return containers(db().query(T_CONTAINER, null, "_table = ? AND _media_type = ?",
                new String[] {String.valueOf(table), mediaType}, null, null, "_id", limit(pos, count)));
    }

    public ArrayList<DlnaSearchResult> getSearchResultsByMediaType(long start, long count, String mediaType) {
        ArrayList<DlnaSearchResult> results = new ArrayList<>();
        if (MEDIA_TYPE_AUDIO.equals(mediaType)) {
            for (DlnaAudio a : readAudio(queryAudio(TABLE_SEARCH, Math.max(0, start - 1), count))) {
                results.add(new DlnaSearchResult(a, DlnaSearchResult.GroupId.MUSIC));
            }
        }
        return results;
    }

    private Cursor queryAudio(int table, long offset, long count) {
        return db().query(T_AUDIO, null, "_table = ?", args(table), null, null, "_id", limit(offset, count));
    }

    private static String limit(long offset, long count) {
        return offset + "," + (count < 0 ? Long.MAX_VALUE : count);
    }

    private static DlnaAudio[] audioArray(Cursor c) {
        return audioArray(readAudio(c));
    }

    private static DlnaAudio[] audioArray(List<DlnaAudio> list) {
        return list.isEmpty() ? null : list.toArray(new DlnaAudio[0]);
    }

    private static List<DlnaAudio> readAudio(Cursor c) {
        List<DlnaAudio> list = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                DlnaAudio a = new DlnaAudio();
                a.setDbId(c.getLong(c.getColumnIndexOrThrow("_id")));
                a.setGUID(str(c, "_guid"));
                a.setParentContainerId(str(c, "_parent_id"));
                a.setTitle(str(c, "_title"));
                a.setAlbum(str(c, "_album"));
                a.setArtist(str(c, "_artist"));
                a.setAlbumArtist(str(c, "_album_artist"));
                a.setGenre(str(c, "_genre"));
                a.setComposer(str(c, "_composer"));
                a.setYear(str(c, "_year"));
                a.setDiscNumber(str(c, "_disc"));
                a.setTrackNo(str(c, "_track"));
                a.setDuration(c.getLong(c.getColumnIndexOrThrow("_duration")));
                a.setUrl(str(c, "_url"));
                a.setFileSize(c.getLong(c.getColumnIndexOrThrow("_size")));
                a.setFormat(str(c, "_format"));
                a.setProtocolName(str(c, "_protocol"));
                a.setAlbumUrl(str(c, "_album_url"));
                a.setLocation(str(c, "_location"));
                a.setDeviceUuid(str(c, "_device_uuid"));
                a.setDateTaken(str(c, "_date_taken"));
                a.setSource(4);
                list.add(a);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static ContentValues audioValues(DlnaAudio a) {
        ContentValues v = new ContentValues();
        v.put("_guid", a.getGUID());
        v.put("_parent_id", a.getParentContainerId());
        v.put("_title", a.getTitle());
        v.put("_album", a.getAlbum());
        v.put("_artist", a.getArtist());
        v.put("_album_artist", a.getAlbumArtist());
        v.put("_genre", a.getGenre());
        v.put("_composer", a.getComposer());
        v.put("_year", a.getYear());
        v.put("_disc", a.getDiscNumber());
        v.put("_track", a.getTrackNo());
        v.put("_duration", a.getDuration());
        v.put("_url", a.getUrl());
        v.put("_size", a.getFileSize());
        v.put("_format", a.getFormat());
        v.put("_protocol", a.getProtocolName());
        v.put("_album_url", a.getAlbumUrl());
        v.put("_location", a.getLocation());
        v.put("_device_uuid", a.getDeviceUuid());
        v.put("_date_taken", a.getDateTaken());
        return v;
    }

    private static DlnaContainer[] containers(Cursor c) {
        List<DlnaContainer> list = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                list.add(new DlnaContainer(c.getLong(c.getColumnIndexOrThrow("_id")), str(c, "_container_id"),
                        str(c, "_title"), str(c, "_album_url"), c.getLong(c.getColumnIndexOrThrow("_child_count"))));
            }
        } finally {
            c.close();
        }
        return list.isEmpty() ? null : list.toArray(new DlnaContainer[0]);
    }

    // ---- devices ----------------------------------------------------------------------------

    public void putDevice(DlnaDevice device) {
        ContentValues v = new ContentValues();
        v.put("_uuid", device.getUuid());
        v.put("_name", device.getDeviceName());
        v.put("_type", device.getType());
        v.put("_maker_server", device.isAcerDevice());
        db().insertWithOnConflict(T_DEVICE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearDevices() {
        db().delete(T_DEVICE, null, null);
    }

    /** The devices found of one type (DlnaDevice.TYPE_SERVER or TYPE_RENDERER), by name. */
    public ArrayList<DlnaDevice> getDevices(int type) {
        ArrayList<DlnaDevice> list = new ArrayList<>();
        Cursor c = db().query(T_DEVICE, null, "_type = ?", args(type), null, null, "_name");
        try {
            while (c.moveToNext()) {
                list.add(new DlnaDevice(str(c, "_uuid"), str(c, "_name"), type,
                        c.getInt(c.getColumnIndexOrThrow("_maker_server"))));
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---- playlists --------------------------------------------------------------------------

    private static final String PL = DBMusicPlaylist.TABLE;
    private static final String IS_PL = ColumnName.COL_IS_PLAYLIST.column;
    private static final String PL_ID = ColumnName.COL_PLAYLIST_ID.column;
    private static final String ORDER = ColumnName.COL_ORDER.column;

    /** The playlists' database ids, oldest first. */
    public ArrayList<Long> getPlaylists() {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = db().query(PL, new String[] {"_id"}, IS_PL + " = 'true'", null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** The playlist with its songs in order, or null. */
    public PlayList getPlaylist(long id) {
        Cursor c = db().query(PL, null, "_id = ? AND " + IS_PL + " = 'true'", args(id), null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new PlayList(mContext, str(c, ColumnName.COL_GUID.column), id, str(c, ColumnName.COL_TITLE.column),
                    c.getLong(ColumnName.COL_LAST_MODIFY.ordinal()), playlistSongs(PL_ID + " = ?", args(id)));
        } finally {
            c.close();
        }
    }

    public DlnaAudio getPlaylistContentById(long dbId) {
        List<DlnaAudio> list = playlistSongs("_id = ? AND " + IS_PL + " = 'false'", args(dbId));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The playlist songs with these row ids (those that exist). */
    public DlnaAudio[] getPlaylistContentsByIds(long[] dbIds) {
        ArrayList<DlnaAudio> list = new ArrayList<>();
        for (long id : dbIds) {
            DlnaAudio a = getPlaylistContentById(id);
            if (a != null) {
                list.add(a);
            }
        }
        return list.toArray(new DlnaAudio[0]);
    }

    public void setPlaylistInfo(long id, String name, long lastModify) {
        ContentValues v = new ContentValues();
        v.put(ColumnName.COL_TITLE.column, name);
        v.put(ColumnName.COL_LAST_MODIFY.column, lastModify);
        db().update(PL, v, "_id = ? AND " + IS_PL + " = 'true'", args(id));
    }

    /** Removes every playlist and its songs. */
    public void clearPlaylist() {
        db().delete(PL, null, null);
    }

    /** Stores a new playlist row; returns its id, or -1. */
    public long insertPlaylist(String guid, String name, long lastModify) {
        ContentValues v = new ContentValues();
        v.put(ColumnName.COL_GUID.column, guid);
        v.put(ColumnName.COL_TITLE.column, name);
        v.put(ColumnName.COL_LAST_MODIFY.column, lastModify);
        v.put(IS_PL, "true");
        return db().insert(PL, null, v);
    }

    /** Removes a playlist with its songs; false when there was none. */
    public boolean deletePlaylist(long id) {
        SQLiteDatabase db = db();
        db.delete(PL, PL_ID + " = ? AND " + IS_PL + " = 'false'", args(id));
        return db.delete(PL, "_id = ? AND " + IS_PL + " = 'true'", args(id)) > 0;
    }

    /** Appends songs to a playlist from place firstOrder on; sets each song's row id. */
    public boolean addPlaylistSongs(long playlistId, List<DlnaAudio> songs, int firstOrder) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            int order = firstOrder;
            for (DlnaAudio a : songs) {
                ContentValues v = new ContentValues();
                v.put(ColumnName.COL_GUID.column, a.getGUID());
                v.put(ColumnName.COL_TITLE.column, a.getTitle());
                v.put(ColumnName.COL_ALBUM_NAME.column, a.getAlbum());
                v.put(ColumnName.COL_ARTIST.column, a.getArtist());
                v.put(ColumnName.COL_DURATION.column, a.getDuration());
                v.put(ColumnName.COL_SOURCE.column, a.getSource());
                v.put(ColumnName.COL_URL.column, a.getUrl());
                v.put(ColumnName.COL_DEVICE_ID.column, a.getDeviceUuid());
                v.put(ColumnName.COL_FILESIZE.column, a.getFileSize());
                v.put(ColumnName.COL_LOCATION.column, a.getLocation());
                v.put(ColumnName.COL_ALBUMURL.column, a.getAlbumUrl());
                v.put(ColumnName.COL_GENRE.column, a.getGenre());
                v.put(PL_ID, playlistId);
                v.put(IS_PL, "false");
                v.put(ORDER, order++);
                v.put(ColumnName.COL_ALBUM_ARTIST.column, a.getAlbumArtist());
                v.put(ColumnName.COL_YEAR.column, a.getYear());
                v.put(ColumnName.COL_COMPOSER.column, a.getComposer());
                v.put(ColumnName.COL_DISC.column, a.getDiscNumber());
                v.put(ColumnName.COL_TRACK.column, a.getTrackNo());
                v.put(ColumnName.COL_DESCRIPTION.column, a.getDescription());
                v.put(ColumnName.COL_PROTOCOL.column, a.getProtocolName());
                v.put(ColumnName.COL_FORMAT.column, a.getFormat());
                v.put(ColumnName.COL_SOURCE_DMS_ID.column, a.getSourceDMSId());
                long id = db.insert(PL, null, v);
                if (id < 0) {
                    return false;
                }
                a.setDbId(id);
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    public boolean deletePlaylistSongs(long playlistId, List<DlnaAudio> songs) {
        int n = 0;
        for (DlnaAudio a : songs) {
            n += db().delete(PL, "_id = ? AND " + PL_ID + " = ? AND " + IS_PL + " = 'false'", args(a.getDbId(), playlistId));
        }
        return n == songs.size();
    }

    /** Stores each song's place as its index in the list; returns how many places changed. */
    public int setPlaylistOrder(List<DlnaAudio> songs) {
        int changed = 0;
        for (int i = 0; i < songs.size(); i++) {
            ContentValues v = new ContentValues();
            v.put(ORDER, i);
            changed += db().update(PL, v, "_id = ? AND " + ORDER + " <> ?", args(songs.get(i).getDbId(), i));
        }
        return changed;
    }

    private ArrayList<DlnaAudio> playlistSongs(String selection, String[] selectionArgs) {
        ArrayList<DlnaAudio> list = new ArrayList<>();
        Cursor c = db().query(PL, null, selection + " AND " + IS_PL + " = 'false'", selectionArgs, null, null,
                ORDER + ", _id");
        try {
            while (c.moveToNext()) {
                DlnaAudio a = new DlnaAudio();
                a.setDbId(c.getLong(ColumnName.COL_ID.ordinal()));
                a.setGUID(c.getString(ColumnName.COL_GUID.ordinal()));
                a.setTitle(c.getString(ColumnName.COL_TITLE.ordinal()));
                a.setAlbum(c.getString(ColumnName.COL_ALBUM_NAME.ordinal()));
                a.setArtist(c.getString(ColumnName.COL_ARTIST.ordinal()));
                a.setDuration(c.getLong(ColumnName.COL_DURATION.ordinal()));
                a.setSource(c.getInt(ColumnName.COL_SOURCE.ordinal()));
                a.setUrl(c.getString(ColumnName.COL_URL.ordinal()));
                a.setDeviceUuid(c.getString(ColumnName.COL_DEVICE_ID.ordinal()));
                a.setFileSize(c.getLong(ColumnName.COL_FILESIZE.ordinal()));
                a.setLocation(c.getString(ColumnName.COL_LOCATION.ordinal()));
                a.setAlbumUrl(c.getString(ColumnName.COL_ALBUMURL.ordinal()));
                a.setGenre(c.getString(ColumnName.COL_GENRE.ordinal()));
                a.setAlbumArtist(c.getString(ColumnName.COL_ALBUM_ARTIST.ordinal()));
                a.setYear(c.getString(ColumnName.COL_YEAR.ordinal()));
                a.setComposer(c.getString(ColumnName.COL_COMPOSER.ordinal()));
                a.setDiscNumber(c.getString(ColumnName.COL_DISC.ordinal()));
                a.setTrackNo(c.getString(ColumnName.COL_TRACK.ordinal()));
                a.setDescription(c.getString(ColumnName.COL_DESCRIPTION.ordinal()));
                a.setProtocolName(c.getString(ColumnName.COL_PROTOCOL.ordinal()));
                a.setFormat(c.getString(ColumnName.COL_FORMAT.ordinal()));
                a.setSourceDMSId(c.getString(ColumnName.COL_SOURCE_DMS_ID.ordinal()));
                list.add(a);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            a[i] = String.valueOf(values[i]);
        }
        return a;
    }
}
