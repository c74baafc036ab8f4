/*
 * Stand-in for the maker's base library class ThumbsDBManager: encoded thumbnails kept in the
 * app's ThumbnailProvider, one table per origin (device, cloud PC, home-network server), keyed by
 * a string key and the size/crop name ("WxH_crop").
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ThumbsDBManager {
    public static final String AUTHORITY = "com.galdador.c5music.ThumbnailProvider";

    /** Origins, as ImageDownloader numbers them. */
    public static final int TYPE_DLNA = 1;
    public static final int TYPE_CLOUD = 2;
    public static final int TYPE_LOCAL = 3;

    private final ContentResolver mResolver;

    public ThumbsDBManager(Context context, int appType) {
        mResolver = context.getContentResolver();
    }

    public static Uri tableUri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    private static Uri uriOf(int type) {
        switch (type) {
        case TYPE_DLNA:
            return tableUri(DBThumbs.TABLE_MUSIC_DLNA);
        case TYPE_CLOUD:
            return tableUri(DBThumbs.TABLE_MUSIC_CLOUD);
        default:
            return tableUri(DBThumbs.TABLE_MUSIC);
        }
    }

    /** Thumbnails of the device's own music. */
    public ThumbItem getCRSThumbnail(String key, String dataName) {
        return getThumbnail(TYPE_LOCAL, key, dataName);
    }

    public ThumbItem getCloudThumbnail(String key, String dataName) {
        return getThumbnail(TYPE_CLOUD, key, dataName);
    }

    public ThumbItem getDlnaThumbnails(String key, String dataName) {
        return getThumbnail(TYPE_DLNA, key, dataName);
    }

    public ThumbItem getThumbnail(int type, String key, String dataName) {
        if (key == null || dataName == null) {
            return null;
        }
        Cursor c = mResolver.query(uriOf(type), new String[] { DBThumbs.DATA },
                DBThumbs.KEY + " = ? AND " + DBThumbs.DATA_NAME + " = ?", new String[] { key, dataName },
                DBThumbs.ID + " DESC");
        if (c == null) {
            return null;
        }
        try {
            if (c.moveToFirst() && c.getBlob(0) != null) {
                return new ThumbItem(key, dataName, c.getBlob(0));
            }
            return null;
        } finally {
            c.close();
        }
    }

    public boolean putThumbnail(int type, String key, String dataName, byte[] data) {
        if (key == null || dataName == null || data == null) {
            return false;
        }
        String[] args = { key, dataName };
        mResolver.delete(uriOf(type), DBThumbs.KEY + " = ? AND " + DBThumbs.DATA_NAME + " = ?", args);
        ContentValues values = new ContentValues();
        values.put(DBThumbs.KEY, key);
        values.put(DBThumbs.DATA_NAME, dataName);
        values.put(DBThumbs.DATA, data);
        values.put(DBThumbs.TIME, System.currentTimeMillis());
        return mResolver.insert(uriOf(type), values) != null;
    }

    /** Deletes every size of one thumbnail (cloud tables and the device table share the key form). */
    public int deleteCloudthumbnail(String key) {
        if (key == null) {
            return 0;
        }
        String[] args = { key };
        String where = DBThumbs.KEY + " = ?";
        return mResolver.delete(tableUri(DBThumbs.TABLE_MUSIC_CLOUD), where, args)
                + mResolver.delete(tableUri(DBThumbs.TABLE_MUSIC_CLOUD_ORIGIN), where, args)
                + mResolver.delete(tableUri(DBThumbs.TABLE_MUSIC), where, args);
    }

    /** Keeps only the newest row of each key and size in the cloud table; returns the rows deleted. */
    public int deleteDuplicateCloudThumbs() {
        return mResolver.delete(tableUri(DBThumbs.TABLE_MUSIC_CLOUD),
                DBThumbs.ID + " NOT IN (SELECT max(" + DBThumbs.ID + ") FROM " + DBThumbs.TABLE_MUSIC_CLOUD
                        + " GROUP BY " + DBThumbs.KEY + ", " + DBThumbs.DATA_NAME + ")", null);
    }

    public static int deleteAllCloudThumbs(ContentResolver resolver, int appType) {
        return resolver.delete(tableUri(DBThumbs.TABLE_MUSIC_CLOUD), null, null)
                + resolver.delete(tableUri(DBThumbs.TABLE_MUSIC_CLOUD_ORIGIN), null, null);
    }

    public static class ThumbItem {
        private final String mKey;
        private final String mDataName;
        private final byte[] mData;

        public ThumbItem(String key, String dataName, byte[] data) {
            mKey = key;
            mDataName = dataName;
            mData = data;
        }

        public String getKey() {
            return mKey;
        }

        public String getDataName() {
            return mDataName;
        }

        public byte[] getData() {
            return mData;
        }
    }

    /** The thumbnail tables of the ThumbnailProvider. */
    public static final class DBThumbs {
        public static final String TABLE_MUSIC = "DBThumbs_music";
        public static final String TABLE_MUSIC_CLOUD = "DBThumbs_musiccloud";
        public static final String TABLE_MUSIC_CLOUD_ORIGIN = "DBThumbs_musiccloud_origin";
        public static final String TABLE_MUSIC_DLNA = "DBThumbs_musicdlna";
        public static final String TABLE_MUSIC_DLNA_ORIGIN = "DBThumbs_musicdlna_origin";

        public static final String ID = "_id";
        public static final String KEY = "_key";
        /** Size and crop of the stored image, "WxH_crop". */
        public static final String DATA_NAME = "_data_name";
        public static final String DATA = "_data";
        public static final String TIME = "_time";
        /** Device table only: the MediaStore id the thumbnail belongs to. */
        public static final String LOCAL_ID_LONG = "_local_id_long";

        private static final String COMMON_COLUMNS = ID + " INTEGER PRIMARY KEY, "
                + KEY + " TEXT, " + DATA_NAME + " TEXT, " + DATA + " BLOB, " + TIME + " INTEGER";

        public static final String CREATE_TABLE_SQL_MUSIC = "CREATE TABLE IF NOT EXISTS " + TABLE_MUSIC
                + " (" + COMMON_COLUMNS + ", " + LOCAL_ID_LONG + " INTEGER DEFAULT 0)";
        public static final String CREATE_TABLE_SQL_MUSIC_CLOUD = createTable(TABLE_MUSIC_CLOUD);
        public static final String CREATE_TABLE_SQL_MUSIC_CLOUD_ORIGIN = createTable(TABLE_MUSIC_CLOUD_ORIGIN);
        public static final String CREATE_TABLE_SQL_MUSIC_DLNA = createTable(TABLE_MUSIC_DLNA);
        public static final String CREATE_TABLE_SQL_MUSIC_DLNA_ORIGIN = createTable(TABLE_MUSIC_DLNA_ORIGIN);

        private static final String[] INDEX_SUFFIXES = {
            "_local_id_long", "_local_id", "_cloud_id", "_cloud_origin_id", "_dlna_id", "_dlna_origin_id" };
        private static final String[] TABLES = {
            TABLE_MUSIC, TABLE_MUSIC, TABLE_MUSIC_CLOUD, TABLE_MUSIC_CLOUD_ORIGIN, TABLE_MUSIC_DLNA,
            TABLE_MUSIC_DLNA_ORIGIN };

        private DBThumbs() {
        }

        private static String createTable(String table) {
            return "CREATE TABLE IF NOT EXISTS " + table + " (" + COMMON_COLUMNS + ")";
        }

        private static String createIndex(String table, String suffix, String columns) {
            return "CREATE INDEX IF NOT EXISTS idx_" + table + suffix + " ON " + table + " (" + columns + ")";
        }

        private static String keyColumns() {
            return KEY + ", " + DATA_NAME;
        }

        public static String createIndexLocalIDLong(String table) {
            return createIndex(table, "_local_id_long", LOCAL_ID_LONG);
        }

        public static String createIndexLocalID(String table) {
            return createIndex(table, "_local_id", keyColumns());
        }

        public static String createIndexCloudID(String table) {
            return createIndex(table, "_cloud_id", keyColumns());
        }

        public static String createIndexCloudOriginID(String table) {
            return createIndex(table, "_cloud_origin_id", keyColumns());
        }

        public static String createIndexDlnaID(String table) {
            return createIndex(table, "_dlna_id", keyColumns());
        }

        public static String createIndexDlnaOriginaID(String table) {
            return createIndex(table, "_dlna_origin_id", keyColumns());
        }

        public static void dropIndex(SQLiteDatabase db) {
            for (int i = 0; i < TABLES.length; i++) {
                db.execSQL("DROP INDEX IF EXISTS idx_" + TABLES[i] + INDEX_SUFFIXES[i]);
            }
        }
    }
}
