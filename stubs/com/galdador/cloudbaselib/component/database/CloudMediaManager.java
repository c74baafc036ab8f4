/*
 * Stand-in for the maker's base library class CloudMediaManager: the per-cloud-PC music table
 * (music_<pcId>) of the app's CloudMediaProvider, its rows as items mapped from MediaStore and
 * from the cloud PC's metadata, and the proxy-agent URLs of the cloud PC's songs and album art.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.utility.Sys;

import igware.cloud.media_metadata.pb.MediaMetadata.ContentDirectoryObject;
import igware.cloud.media_metadata.pb.MediaMetadata.MCAMetadataQueryObject;
import igware.cloud.media_metadata.pb.MediaMetadata.MusicTrack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudMediaManager {
    private static final String TAG = "CloudMediaManager";

    public static final String AUTHORITY = "com.galdador.c5music.provider.CloudMediaProvider";
    public static final Uri PSN_TABLE_URI = Uri.parse("content://" + AUTHORITY + "/psn_media_table");
    /** CloudMediaProvider runs a query's selection as SQL when given this sort order. */
    private static final String EXEC_SQL_TOKEN = "4aeb5860587c4d67aa45bd0d1d213752f4c08d307f46b84767caa92b81dd6b15";

    public static final String PROXY_HOST = "127.0.0.1";
    private static final Pattern PROXY_URL = Pattern.compile("^(http://127\\.0\\.0\\.1:)\\d+(/cloudpc/.*)$");

    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_DOWNLOAD = 1;
    public static final int DIRECTION_UPLOAD = 2;
    public static final int STATUS_DONE = 8;
    public static final int STATUS_DEFAULT = 33;
    public static final int SOURCE_LOCAL = 1;
    public static final int SOURCE_CLOUD = 2;

    private static final int SYNC_RESULT_NO_CHANGE = 2;

    public static String getCloudMediaProviderAuthority(Context context) {
        return AUTHORITY;
    }

    /** The media table of a cloud PC (Long.MAX_VALUE: none), created by the provider on first use. */
    public static Uri getMediaTableUri(Context context, long pcId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(PSN_TABLE_URI, new String[] { "media_table_name" },
                    "psn_id = ?", new String[] { String.valueOf(pcId) }, null);
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return Uri.parse("content://" + AUTHORITY + "/" + c.getString(0));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "no media table for " + pcId + ": " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /** A song of the cloud PC on the proxy agent. */
    public static String getContentUrl(String pcHex, int port, String b64ObjectId, String ext) {
        return "http://" + PROXY_HOST + ":" + port + "/cloudpc/" + Uri.encode(pcHex) + "/content/"
                + Uri.encode(b64ObjectId) + "." + Uri.encode(Sys.preventNullString(ext, ""));
    }

    /** The art of an album of the cloud PC on the proxy agent. */
    public static String getThumbUrl(String pcHex, int port, String b64AlbumId, String collectionId, String ext) {
        return "http://" + PROXY_HOST + ":" + port + "/cloudpc/" + Uri.encode(pcHex) + "/thumb/"
                + Uri.encode(b64AlbumId) + "/" + Uri.encode(collectionId) + "."
                + Uri.encode(Sys.preventNullString(ext, ""));
    }

    /** The same proxy-agent URL on another port; any other URL is returned unchanged. */
    public static String replaceProxyAgentPort(String url, int port) {
        if (url == null) {
            return null;
        }
        Matcher m = PROXY_URL.matcher(url);
        return m.matches() ? m.group(1) + port + m.group(2) : url;
    }

    public static int deleteCloudDataByIds(Context context, ArrayList<Long> ids, Uri tableUri) {
        if (ids == null || ids.isEmpty() || tableUri == null) {
            return 0;
        }
        ContentResolver cr = context.getContentResolver();
        int deleted = 0;
        for (int from = 0; from < ids.size(); from += 500) {
            List<Long> part = ids.subList(from, Math.min(ids.size(), from + 500));
            StringBuilder where = new StringBuilder("_id IN (");
            String[] args = new String[part.size()];
            for (int i = 0; i < args.length; i++) {
                where.append(i == 0 ? "?" : ", ?");
                args[i] = String.valueOf(part.get(i));
            }
            deleted += cr.delete(tableUri, where.append(")").toString(), args);
        }
        return deleted;
    }

    /**
     * Drops the media tables of cloud PCs that are not the signed-in user's current one. The
     * table of the device's own library (no cloud PC) stays.
     */
    public static void cleanUpCloudMediaDB(Context context) {
        long current = Sys.isSignedInAcerCloud(context)
                ? GlobalPreferencesManager.getLong(context, "cloud_pc_device_id", -1L) : -1L;
        ContentResolver cr = context.getContentResolver();
        ArrayList<String[]> obsolete = new ArrayList<String[]>();
        Cursor c = cr.query(PSN_TABLE_URI, new String[] { "psn_id", "media_table_name" }, null, null, null);
        if (c == null) {
            return;
        }
        try {
            c.moveToPosition(-1); // the provider hands the cursor back after walking it
            while (c.moveToNext()) {
                long psnId = c.getLong(0);
                String table = c.getString(1);
                if (psnId != Long.MAX_VALUE && psnId != current && table != null && table.matches("music_\\d+")) {
                    obsolete.add(new String[] { String.valueOf(psnId), table });
                }
            }
        } finally {
            c.close();
        }
        for (String[] row : obsolete) {
            cr.delete(PSN_TABLE_URI, "psn_id = ?", new String[] { row[0] });
            Cursor none = cr.query(PSN_TABLE_URI, null, "DROP TABLE IF EXISTS " + row[1], null, EXEC_SQL_TOKEN);
            if (none != null) {
                none.close();
            }
        }
    }

    /** The music app keeps no collection table: nothing to sync. */
    public static int syncCollectionTable(Context context, long pcId, int appType,
            List<MCAMetadataQueryObject> metadata, HashMap<String, String> thumbRefs, CcdiClient client) {
        return SYNC_RESULT_NO_CHANGE;
    }

    static String toDigits(long ms) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(ms));
    }

    // ---- table

    /** Columns every media table has. */
    public static class CloudMediaColumnsBase {
        public static final String ID = "_id";
        public static final String OBJECT_ID = "object_id";
        public static final String CLOUD_PC_ID_REF = "cloud_pc_id_ref";
        public static final String COLLECTION_ID_REF = "collection_id_ref";
        /** 1 the device, 2 the cloud PC. */
        public static final String MEDIA_SOURCE = "media_source";
        public static final String ABSOLUTE_PATH = "absolute_path";
        public static final String TITLE = "title";
        public static final String ALBUM_NAME = "album_name";
        public static final String FILE_SIZE = "file_size";
        /** yyyyMMddHHmmss digits. */
        public static final String DATE_TIME = "date_time";
        /** Lower-case extension, such as "mp3". */
        public static final String FILE_FORMAT = "file_format";
        /** yyyyMMddHHmmss digits. */
        public static final String DATE_TIME_UPDATED = "date_time_updated";
        public static final String TOTAL_SIZE = "total_size";
        public static final String LOCAL_COPY_PATH = "local_copy_path";
        /** 0 none, 1 copy on the device, 2 upload. */
        public static final String DIRECTION = "direction";
        /** 33 not on the device, 8 done; 2/4/16 queued, running, paused. */
        public static final String STATUS = "status";
        public static final String LOCAL_ORIGINAL_PATH = "local_original_path";
        public static final String HASH_CODE = "hash_code";
        public static final String DOWNLOAD_ORDER = "download_order";
        public static final String IS_DELETED = "is_deleted";
        public static final String REQUEST_ID = "request_id";

        public static final String CREATE_BASE_COLUMNS = ID + " INTEGER PRIMARY KEY, "
                + OBJECT_ID + " TEXT, "
                + CLOUD_PC_ID_REF + " INTEGER, "
                + COLLECTION_ID_REF + " TEXT, "
                + MEDIA_SOURCE + " INTEGER, "
                + ABSOLUTE_PATH + " TEXT, "
                + TITLE + " TEXT, "
                + ALBUM_NAME + " TEXT, "
                + FILE_SIZE + " INTEGER, "
                + DATE_TIME + " INTEGER, "
                + FILE_FORMAT + " TEXT, "
                + DATE_TIME_UPDATED + " INTEGER, "
                + TOTAL_SIZE + " INTEGER, "
                + LOCAL_COPY_PATH + " TEXT, "
                + DIRECTION + " INTEGER DEFAULT 0, "
                + STATUS + " INTEGER DEFAULT 33, "
                + LOCAL_ORIGINAL_PATH + " TEXT, "
                + HASH_CODE + " TEXT, "
                + DOWNLOAD_ORDER + " INTEGER DEFAULT 0, "
                + IS_DELETED + " INTEGER DEFAULT 0, "
                + REQUEST_ID + " TEXT";

        private static final String[][] INDEXES = {
            { "_object_id", OBJECT_ID },
            { "_transfer", DIRECTION + ", " + STATUS },
            { "_download_order", DOWNLOAD_ORDER },
        };

        public static void createIndexSql(SQLiteDatabase db, String table) {
            for (String[] index : INDEXES) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_" + table + index[0] + " ON " + table + " (" + index[1] + ")");
            }
        }

        public static void deleteIndexSql(SQLiteDatabase db, String table) {
            for (String[] index : INDEXES) {
                db.execSQL("DROP INDEX IF EXISTS idx_" + table + index[0]);
            }
            MusicCloudMediaTable.deleteIndexSql(db, table);
        }
    }

    public static class MusicCloudMediaTable {

        public static class MusicCloudMediaColumns extends CloudMediaColumnsBase {
            public static final String ARTIST = "artist";
            /** The album's object id on the cloud PC (its art is fetched by it). */
            public static final String ALBUM_ID_REF = "album_id_ref";
            public static final String ALBUM_ARTIST = "album_artist";
            public static final String TRACK_NUMBER = "track_number";
            public static final String GENRE = "genre";
            public static final String DURATION_SEC = "duration_sec";
            public static final String CHECKSUM = "checksum";
            public static final String LENGTH = "length";
            /** ms since 1970. */
            public static final String LAST_PLAY_TIME = "last_play_time";
            public static final String PLAY_COUNT = "play_count";
            public static final String YEAR = "year";
            public static final String COMPOSER = "composer";
            public static final String DISC_NUMBER = "disc_number";
            public static final String PLAY_ORDER = "play_order";
            /** The MediaStore id of the copy on the device. */
            public static final String LOCAL_ID = "local_id";
            /** 1 found in MediaStore, 2 from the cloud PC. */
            public static final String SOURCE = "source";
            public static final String LOCAL_ART_PATH = "local_art_path";
        }

        private static final String[][] INDEXES = {
            { "_collection", MusicCloudMediaColumns.COLLECTION_ID_REF },
            { "_artist", MusicCloudMediaColumns.ARTIST },
            { "_genre", MusicCloudMediaColumns.GENRE },
            { "_play_order", MusicCloudMediaColumns.PLAY_ORDER },
        };

        public static String createTableSql(String table) {
            if (table == null || table.length() == 0) {
                return "";
            }
            return "CREATE TABLE IF NOT EXISTS " + table + " ("
                    + CloudMediaColumnsBase.CREATE_BASE_COLUMNS + ", "
                    + MusicCloudMediaColumns.ARTIST + " TEXT, "
                    + MusicCloudMediaColumns.ALBUM_ID_REF + " TEXT, "
                    + MusicCloudMediaColumns.ALBUM_ARTIST + " TEXT, "
                    + MusicCloudMediaColumns.TRACK_NUMBER + " INTEGER, "
                    + MusicCloudMediaColumns.GENRE + " TEXT, "
                    + MusicCloudMediaColumns.DURATION_SEC + " INTEGER, "
                    + MusicCloudMediaColumns.CHECKSUM + " TEXT, "
                    + MusicCloudMediaColumns.LENGTH + " INTEGER, "
                    + MusicCloudMediaColumns.LAST_PLAY_TIME + " INTEGER, "
                    + MusicCloudMediaColumns.PLAY_COUNT + " INTEGER, "
                    + MusicCloudMediaColumns.YEAR + " TEXT, "
                    + MusicCloudMediaColumns.COMPOSER + " TEXT, "
                    + MusicCloudMediaColumns.DISC_NUMBER + " TEXT, "
                    + MusicCloudMediaColumns.PLAY_ORDER + " INTEGER DEFAULT 0, "
                    + MusicCloudMediaColumns.LOCAL_ID + " INTEGER DEFAULT 0, "
                    + MusicCloudMediaColumns.SOURCE + " INTEGER, "
                    + MusicCloudMediaColumns.LOCAL_ART_PATH + " TEXT"
                    + ")";
        }

        public static void createIndexSql(SQLiteDatabase db, String table) {
            for (String[] index : INDEXES) {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_" + table + index[0] + " ON " + table + " (" + index[1] + ")");
            }
        }

        static void deleteIndexSql(SQLiteDatabase db, String table) {
            for (String[] index : INDEXES) {
                db.execSQL("DROP INDEX IF EXISTS idx_" + table + index[0]);
            }
        }
    }

    // ---- rows

    private static String str(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    private static long num(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** One row of a media table. */
    public static class BaseCloudMediaItem {
        public long id;
        public String objectId;
        public long cloudPcIdRef;
        public String collectionId;
        public int mediaSource;
        public String absolutePath;
        public String title;
        public String albumName;
        public long fileSize;
        public long dateTime;
        public String fileFormat;
        public long dateTimeUpdated;
        public long totalSize;
        public String localCopyPath;
        public int direction;
        public int status = STATUS_DEFAULT;
        public String localOriginalPath;
        public String hashCode;
        public boolean deleted;
        /** Set by the sync when the row was seen in the cloud PC's list / in MediaStore. */
        public boolean traverseBit;
        public boolean localTraverseBit;

        public boolean parseFromCursor(Cursor c) {
            id = num(c, CloudMediaColumnsBase.ID);
            objectId = str(c, CloudMediaColumnsBase.OBJECT_ID);
            cloudPcIdRef = num(c, CloudMediaColumnsBase.CLOUD_PC_ID_REF);
            collectionId = str(c, CloudMediaColumnsBase.COLLECTION_ID_REF);
            mediaSource = (int) num(c, CloudMediaColumnsBase.MEDIA_SOURCE);
            absolutePath = str(c, CloudMediaColumnsBase.ABSOLUTE_PATH);
            title = str(c, CloudMediaColumnsBase.TITLE);
            albumName = str(c, CloudMediaColumnsBase.ALBUM_NAME);
            fileSize = num(c, CloudMediaColumnsBase.FILE_SIZE);
            dateTime = num(c, CloudMediaColumnsBase.DATE_TIME);
            fileFormat = str(c, CloudMediaColumnsBase.FILE_FORMAT);
            dateTimeUpdated = num(c, CloudMediaColumnsBase.DATE_TIME_UPDATED);
            totalSize = num(c, CloudMediaColumnsBase.TOTAL_SIZE);
            localCopyPath = str(c, CloudMediaColumnsBase.LOCAL_COPY_PATH);
            direction = (int) num(c, CloudMediaColumnsBase.DIRECTION);
            status = (int) num(c, CloudMediaColumnsBase.STATUS);
            localOriginalPath = str(c, CloudMediaColumnsBase.LOCAL_ORIGINAL_PATH);
            hashCode = str(c, CloudMediaColumnsBase.HASH_CODE);
            deleted = num(c, CloudMediaColumnsBase.IS_DELETED) != 0;
            return objectId != null;
        }

        /** Takes over what the cloud PC reports of the object. */
        public void cloneFromMetadata(MCAMetadataQueryObject obj, long pcId) {
            ContentDirectoryObject cdo = obj.getCdo();
            objectId = cdo.getObjectId();
            collectionId = obj.getCollectionId();
            cloudPcIdRef = pcId;
            mediaSource = SOURCE_CLOUD;
            absolutePath = cdo.getAbsolutePath();
            fileFormat = cdo.getFileFormat();
            fileSize = cdo.getFileSize();
            totalSize = cdo.getFileSize();
            dateTime = Long.parseLong(toDigits(cdo.getDateTime()));
            dateTimeUpdated = dateTime;
        }

        /** The columns that come from the cloud PC's metadata. */
        public ContentValues getUpdateContentValues() {
            ContentValues v = new ContentValues();
            v.put(CloudMediaColumnsBase.CLOUD_PC_ID_REF, cloudPcIdRef);
            v.put(CloudMediaColumnsBase.COLLECTION_ID_REF, collectionId);
            v.put(CloudMediaColumnsBase.MEDIA_SOURCE, mediaSource);
            v.put(CloudMediaColumnsBase.ABSOLUTE_PATH, absolutePath);
            v.put(CloudMediaColumnsBase.TITLE, title);
            v.put(CloudMediaColumnsBase.ALBUM_NAME, albumName);
            v.put(CloudMediaColumnsBase.FILE_SIZE, fileSize);
            v.put(CloudMediaColumnsBase.DATE_TIME, dateTime);
            v.put(CloudMediaColumnsBase.FILE_FORMAT, fileFormat);
            v.put(CloudMediaColumnsBase.DATE_TIME_UPDATED, dateTimeUpdated);
            v.put(CloudMediaColumnsBase.TOTAL_SIZE, totalSize);
            return v;
        }

        public ContentValues getInsertContentValues() {
            ContentValues v = getUpdateContentValues();
            v.put(CloudMediaColumnsBase.OBJECT_ID, objectId);
            v.put(CloudMediaColumnsBase.LOCAL_COPY_PATH, localCopyPath);
            v.put(CloudMediaColumnsBase.DIRECTION, direction);
            v.put(CloudMediaColumnsBase.STATUS, status);
            v.put(CloudMediaColumnsBase.LOCAL_ORIGINAL_PATH, localOriginalPath);
            v.put(CloudMediaColumnsBase.HASH_CODE, hashCode);
            v.put(CloudMediaColumnsBase.IS_DELETED, deleted ? 1 : 0);
            return v;
        }

        /** True when the row differs from what the cloud PC reports now. */
        public boolean needUpdate(MCAMetadataQueryObject obj) {
            BaseCloudMediaItem fresh = newEmpty();
            fresh.copyKeptFields(this);
            fresh.cloneFromMetadata(obj, cloudPcIdRef);
            return !fresh.getUpdateContentValues().equals(getUpdateContentValues());
        }

        BaseCloudMediaItem newEmpty() {
            return new BaseCloudMediaItem();
        }

        /** Fields cloneFromMetadata leaves alone, copied before comparing. */
        void copyKeptFields(BaseCloudMediaItem from) {
        }
    }

    public static class MusicCloudMediaItem extends BaseCloudMediaItem {
        public String artist;
        public String albumId;
        public String albumArtist;
        public int trackNumber;
        public String genre;
        public long durationSec;
        public long lastPlayTime;
        public int playCount;
        public String year;
        public String composer;
        public String discNumber;
        public long localId;
        public int source;
        public String localArtPath;

        @Override
        public boolean parseFromCursor(Cursor c) {
            boolean ok = super.parseFromCursor(c);
            artist = str(c, MusicCloudMediaTable.MusicCloudMediaColumns.ARTIST);
            albumId = str(c, MusicCloudMediaTable.MusicCloudMediaColumns.ALBUM_ID_REF);
            albumArtist = str(c, MusicCloudMediaTable.MusicCloudMediaColumns.ALBUM_ARTIST);
            trackNumber = (int) num(c, MusicCloudMediaTable.MusicCloudMediaColumns.TRACK_NUMBER);
            genre = str(c, MusicCloudMediaTable.MusicCloudMediaColumns.GENRE);
            durationSec = num(c, MusicCloudMediaTable.MusicCloudMediaColumns.DURATION_SEC);
            lastPlayTime = num(c, MusicCloudMediaTable.MusicCloudMediaColumns.LAST_PLAY_TIME);
            playCount = (int) num(c, MusicCloudMediaTable.MusicCloudMediaColumns.PLAY_COUNT);
            year = str(c, MusicCloudMediaTable.MusicCloudMediaColumns.YEAR);
            composer = str(c, MusicCloudMediaTable.MusicCloudMediaColumns.COMPOSER);
            discNumber = str(c, MusicCloudMediaTable.MusicCloudMediaColumns.DISC_NUMBER);
            localId = num(c, MusicCloudMediaTable.MusicCloudMediaColumns.LOCAL_ID);
            source = (int) num(c, MusicCloudMediaTable.MusicCloudMediaColumns.SOURCE);
            localArtPath = str(c, MusicCloudMediaTable.MusicCloudMediaColumns.LOCAL_ART_PATH);
            return ok;
        }

        /**
         * A MediaStore audio row (projection of the sync service). The object id is the file's
         * name, the one the cloud PC gives the same song, so the two rows meet; songs group into
         * albums by "album:" + album name, as on the cloud PC.
         */
        public void parseLocalFromCursor(Cursor c, long pcId, HashMap<Long, String> albumArts,
                HashMap<Long, String> genres) {
            localId = num(c, "_id");
            String data = str(c, "_data");
            String name = str(c, "_display_name");
            if (name == null && data != null) {
                name = data.substring(data.lastIndexOf('/') + 1);
            }
            objectId = name;
            cloudPcIdRef = pcId;
            source = SOURCE_LOCAL;
            mediaSource = SOURCE_LOCAL;
            direction = DIRECTION_NONE;
            status = STATUS_DEFAULT;
            absolutePath = data;
            localOriginalPath = data;
            localCopyPath = data;
            title = str(c, "title");
            if (title == null || title.trim().isEmpty()) {
                title = name;
            }
            albumName = str(c, "album");
            collectionId = "album:" + Sys.preventNullString(albumName, "");
            albumId = albumName;
            artist = str(c, "artist");
            albumArtist = artist;
            long track = num(c, "track");
            trackNumber = (int) (track % 1000);
            discNumber = track >= 1000 ? String.valueOf(track / 1000) : "";
            year = num(c, "year") > 0 ? String.valueOf(num(c, "year")) : "";
            composer = Sys.preventNullString(str(c, "composer"), "");
            durationSec = num(c, "duration") / 1000;
            fileSize = num(c, "_size");
            totalSize = fileSize;
            int dot = name == null ? -1 : name.lastIndexOf('.');
            fileFormat = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
            dateTimeUpdated = Long.parseLong(toDigits(num(c, "date_added") * 1000));
            dateTime = Long.parseLong(toDigits(num(c, "date_modified") * 1000));
            long albumKey = num(c, "album_id");
            localArtPath = albumArts == null ? null : albumArts.get(albumKey);
            genre = genres == null ? null : genres.get(localId);
        }

        @Override
        public void cloneFromMetadata(MCAMetadataQueryObject obj, long pcId) {
            super.cloneFromMetadata(obj, pcId);
            MusicTrack t = obj.getMusicTrack();
            if (t == null) {
                return;
            }
            title = t.getTitle();
            albumName = t.getAlbumName();
            artist = t.getArtist();
            albumArtist = t.getAlbumArtist();
            genre = t.getGenre();
            composer = t.getComposer();
            year = t.getYear();
            trackNumber = t.getTrackNumber();
            durationSec = t.getDurationSec();
            if (discNumber == null) {
                discNumber = "";
            }
        }

        /** album_id_ref from the cloud PC's album list (collection id -> album object id). */
        public void appendAlbumId(HashMap<String, String> albumIds) {
            if (albumIds != null && albumIds.containsKey(collectionId)) {
                albumId = albumIds.get(collectionId);
            }
        }

        @Override
        public ContentValues getUpdateContentValues() {
            ContentValues v = super.getUpdateContentValues();
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.ARTIST, artist);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.ALBUM_ID_REF, albumId);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.ALBUM_ARTIST, albumArtist);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.TRACK_NUMBER, trackNumber);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.GENRE, genre);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.DURATION_SEC, durationSec);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.YEAR, year);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.COMPOSER, composer);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.DISC_NUMBER, discNumber);
            return v;
        }

        @Override
        public ContentValues getInsertContentValues() {
            ContentValues v = super.getInsertContentValues();
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.LOCAL_ID, localId);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.SOURCE, source);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.LOCAL_ART_PATH, localArtPath);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.LAST_PLAY_TIME, lastPlayTime);
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.PLAY_COUNT, playCount);
            return v;
        }

        /** Where the device's copy is, and the transfer state. */
        public ContentValues getLocalInfoUpdateValues() {
            ContentValues v = new ContentValues();
            v.put(MusicCloudMediaTable.MusicCloudMediaColumns.LOCAL_ID, localId);
            v.put(CloudMediaColumnsBase.LOCAL_ORIGINAL_PATH, localOriginalPath);
            v.put(CloudMediaColumnsBase.LOCAL_COPY_PATH, localCopyPath);
            v.put(CloudMediaColumnsBase.DIRECTION, direction);
            v.put(CloudMediaColumnsBase.STATUS, status);
            return v;
        }

        /** True when the device's copy (as MediaStore now has it) differs from this row. */
        public boolean needUpdate(MusicCloudMediaItem local) {
            return localId != local.localId || !same(localOriginalPath, local.localOriginalPath)
                    || !same(localCopyPath, local.localCopyPath);
        }

        /** A row found only on the device takes the cloud PC's metadata too. */
        @Override
        public boolean needUpdate(MCAMetadataQueryObject obj) {
            return source != SOURCE_CLOUD || super.needUpdate(obj);
        }

        @Override
        BaseCloudMediaItem newEmpty() {
            return new MusicCloudMediaItem();
        }

        @Override
        void copyKeptFields(BaseCloudMediaItem from) {
            MusicCloudMediaItem m = (MusicCloudMediaItem) from;
            albumId = m.albumId;
            discNumber = m.discNumber;
        }
    }

    public static class VideoCloudMediaItem extends BaseCloudMediaItem {
        @Override
        BaseCloudMediaItem newEmpty() {
            return new VideoCloudMediaItem();
        }
    }

    public static class PhotoCloudMediaItem extends BaseCloudMediaItem {
        public long date_filter;

        @Override
        public boolean parseFromCursor(Cursor c) {
            boolean ok = super.parseFromCursor(c);
            date_filter = num(c, "date_filter");
            return ok;
        }

        @Override
        public ContentValues getInsertContentValues() {
            ContentValues v = super.getInsertContentValues();
            v.put("date_filter", date_filter);
            return v;
        }

        @Override
        BaseCloudMediaItem newEmpty() {
            return new PhotoCloudMediaItem();
        }
    }
}
