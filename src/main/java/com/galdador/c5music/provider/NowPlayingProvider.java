/*
 * Serves one SQLite table of now-playing tracks through the Android content provider interface,
 * under one authority whose only registered path is the table name. onCreate builds the
 * DatabaseHelper and registers that path. Every CRUD method first rejects a URI the matcher does
 * not know, then takes the URI's last path segment as the table name and calls the matching
 * SQLiteDatabase method. Those methods are synchronized on the provider instance, so they run one
 * at a time, and a write that changes at least one row notifies observers of the URI.
 */
package com.galdador.c5music.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.provider.CloudMediaProviderBase;
import com.galdador.cloudbaselib.utility.Sys;

public class NowPlayingProvider extends ContentProvider {

    /**
     * Must match the authority registered with the matcher in onCreate and used to build
     * CONTENT_URI; a URI with any other authority gets NO_MATCH and an IllegalArgumentException.
     */
    private static final String AUTHORITY =
            "com.galdador.c5music.provider.NowPlayingProvider";

    private static final String TAG = "NowPlayingProvider";

    /**
     * Static, so it is shared by every instance of this provider; its entry is added in onCreate,
     * and the CRUD methods only test the result against NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Created in onCreate; each CRUD method opens the database through it.
     */
    private DatabaseHelper mDbHelper;

    /**
     * Holds the table name, content URI and schema SQL; DatabaseHelper builds the table from
     * createTableSql(TABLE_NAME).
     */
    public static class NowPlayingTable {

        // for each table, need to define these constants:
        public static String TABLE_NAME = "now_playing";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/" +  TABLE_NAME);

        // base column
        public static final String CREATE_BASE_COLUMN =
                "_id INTEGER PRIMARY KEY, "
                + "object_id TEXT, "
                + "cloud_pc_id_ref INTEGER, "
                + "collection_id_ref TEXT, "
                + "media_source INTEGER, "
                + "absolute_path TEXT, "
                + "title TEXT, "
                + "album_name TEXT, "
                + "file_size INTEGER, "
                + "date_time INTEGER, "
                + "file_format TEXT, "
                + "date_time_updated INTEGER, "
                + "total_size INTEGER, "
                + "local_copy_path TEXT, "
                + "direction INTEGER DEFAULT 0, "
                + "status INTEGER DEFAULT 33, "
                + "local_original_path TEXT, "
                + "hash_code TEXT, "
                + "download_order INTEGER DEFAULT 0, "
                + "is_deleted INTEGER DEFAULT 0, "
                + NowPlayingColumns.DEVICE_ID + " TEXT, "
                + "request_id TEXT,"
                + NowPlayingColumns.ID_IN_PLAYLIST + " INTEGER DEFAULT 0";

        /**
         * Returns an empty string for a null or empty name instead of SQL; otherwise yields CREATE
         * TABLE IF NOT EXISTS name (base columns, then the music columns ending in play_order), so
         * running it where the table already exists changes nothing.
         */
        public static String createTableSql(String tableName) {
            if (tableName == null || tableName.length() == 0) {
                return "";
            }

            return
                    "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                            + CREATE_BASE_COLUMN + ", "
                            + "artist TEXT, "
                            + "album_id_ref TEXT, "
                            + "album_artist TEXT, "
                            + "track_number INTEGER, "
                            + "genre TEXT, "
                            + "duration_sec INTEGER, "
                            + "checksum TEXT, "
                            + "length INTEGER, "
                            + "last_play_time INTEGER, "
                            + "play_count INTEGER, "
                            + NowPlayingColumns.ALBUM_ART_URL + " TEXT, "
                            + NowPlayingColumns.URL + " TEXT, "
                            + "year TEXT, "
                            + "composer TEXT, "
                            + "disc_number TEXT, "
                            + "play_order INTEGER DEFAULT 0"
                            + ")";
        }

        // each column name
        public static class NowPlayingColumns
                extends CloudMediaManager.MusicCloudMediaTable
                .MusicCloudMediaColumns {

            public static final String ALBUM_ART_URL = "album_art_url";

            public static final String URL = "url";

            /**
             * Used both in CREATE_BASE_COLUMN and in the version 1 upgrade step, so renaming it
             * changes the new schema and the column added to old databases alike.
             */
            public static final String DEVICE_ID = "_device_id";

            /**
             * Used in CREATE_BASE_COLUMN and in the version 2 upgrade step, which gives existing
             * rows the same default of 0 as new tables.
             */
            public static final String ID_IN_PLAYLIST = "id_in_playlist";
        }
    }

    /**
     * Opens nowPlaying.db at version 3; SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "nowPlaying.db";
        private static final int DATABASE_VERSION = 3;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(NowPlayingTable.createTableSql(NowPlayingTable.TABLE_NAME));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // The cases have no break, so each step falls through to the later ones: from version
            // 1 both _device_id and id_in_playlist are added, from version 2 only id_in_playlist,
            // and version 3 or higher needs no change.
            switch (oldVersion) {
                case 1:
                    // No default is given, so existing rows hold NULL in the new column.
                    db.execSQL("ALTER TABLE " + NowPlayingTable.TABLE_NAME
                            + " ADD "
                            + NowPlayingTable.NowPlayingColumns.DEVICE_ID
                            + " TEXT");

                case 2:
                    db.execSQL("ALTER TABLE " + NowPlayingTable.TABLE_NAME
                            + " ADD "
                            + NowPlayingTable.NowPlayingColumns.ID_IN_PLAYLIST
                            + " INTEGER DEFAULT 0");

                case 3:

                case 4:
                default:
                    // do nothing since we don't distinct versions for now.
                    break;
            }
        }
    }

    /**
     * Deletes from the table named by the last URI segment with the caller's where and args as
     * given; an SQLException is logged and yields 0, and observers are notified only when at least
     * one row was removed.
     */
    @Override
    public synchronized int delete(Uri uri, String where, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int rowsAffected = 0;
        String table = uri.getLastPathSegment();
        try {
            rowsAffected = db.delete(table, where, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "delete SQLException! uri = " + uri);
            e.printStackTrace();
        }
        if (rowsAffected > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsAffected;
    }

    @Override
    public String getType(Uri uri) {
        String subType = "audio";
        return "vnd.android.cursor.dir/" + subType;
    }

    /**
     * Inserts all values in one transaction and returns how many inserts gave a row id of 0 or
     * more; null entries are logged and skipped. One change notification covers the whole batch,
     * sent only when the count is above zero.
     */
    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        L.i(TAG, "");

        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        String table = uri.getLastPathSegment();
        int rowsAffected = 0;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            for (ContentValues temp : values) {
                if (temp == null) {
                    L.e(TAG, "values is null");
                } else {
                    // SQLiteDatabase.insert reports a failed row as -1 instead of throwing, so
                    // such a row only leaves the count lower and the loop carries on.
                    long insertId = db.insert(table, null, temp);
                    if (insertId >= 0) {
                        rowsAffected++;
                    } else {
                        L.e(TAG, "bulkInsert() : Insert data to database failed.");
                    }
                }
            }

            // Reached only when the loop ends without an SQLException; otherwise the transaction
            // is ended without being marked successful, so its inserts are rolled back.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "bulkInsert SQLException! uri = " + uri);
            e.printStackTrace();
        } finally {
            // In finally, so it runs on both the success and the exception path.
            Sys.dbEndTransactionWithProtection(db);
        }
        if (rowsAffected > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        L.i(TAG, "result = " + rowsAffected);

        return rowsAffected;
    }

    /**
     * Inserts one row and returns the request URI with the new row id appended, e.g.
     * .../now_playing/12, or null on failure; the notification goes to that row URI, not the table
     * URI.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowID = -1;

        // A null ContentValues is swapped for an empty one before the insert.
        if (values == null) {
            values = new ContentValues();
        }

        String table = uri.getLastPathSegment();
        try {
            rowID = db.insert(table, null, values);
        } catch (SQLException e) {
            Log.e(TAG, "insert SQLException! uri = " + uri);
            e.printStackTrace();
        }
        if (rowID > 0) {
            insertUri = ContentUris.withAppendedId(uri, rowID);
            getContext().getContentResolver().notifyChange(insertUri, null);
        }
        return insertUri;
    }

    /**
     * Building the helper does not open the file; it is created or upgraded on the first
     * getWritableDatabase or getReadableDatabase call in a CRUD method.
     */
    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());

        // Registers only the bare path now_playing, so a URI with a further segment such as
        // .../now_playing/5 does not match and is rejected.
        sUriMatcher.addURI(AUTHORITY, NowPlayingTable.TABLE_NAME, 0);
        return true;
    }

    /**
     * Reads two optional URI query parameters, limit and groupBy, and picks a path from sortOrder:
     * one fixed marker runs where as raw SQL, anything else goes through SQLiteQueryBuilder. The
     * cursor is tied to the request URI so later notifyChange calls reach the caller; null is
     * returned if the query throws.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String where,
            String[] selectionArgs, String sortOrder) {
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        String table = uri.getLastPathSegment();
        Cursor c = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String limit = uri.getQueryParameter("limit");

        try {
            // With this marker, where holds a whole SQL statement, selectionArgs are not bound,
            // and a limit is appended as " limit N"; e.g. "SELECT title FROM now_playing" with
            // ?limit=5 runs "SELECT title FROM now_playing limit 5".
            if ("f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752".equals(sortOrder)) {
                c = db.rawQuery(limit != null ? where + " limit " + limit : where,
                        null);
                if (c == null) {
                    return c;
                }
            } else {
                String groupBy = uri.getQueryParameter("groupBy");

                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(table);
                // With this second marker sortOrder is cleared, so it is never used as ORDER BY,
                // and where is passed on without the genSelectionFilterDelete rewrite, as the log
                // line states.
                if ("e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8".equals(sortOrder)) {
                    L.i(TAG, "Querying cloud content skip is_delete column.");
                    sortOrder = null;
                } else {
                    // For any other sortOrder, where is passed through
                    // CloudMediaProviderBase.genSelectionFilterDelete unless the table is one of
                    // the three names listed.
                    if (!table.equals("psn_media_table")
                            && !table.equals("recently_added")
                            && !table.equals("recently_played")) {
                        where = CloudMediaProviderBase.genSelectionFilterDelete
                                (where);
                    }
                }

                // groupBy and limit come from the URI and may be null, in which case no GROUP BY
                // or LIMIT clause is added.
                c = qb.query(db, projection, where, selectionArgs, groupBy,
                        null, sortOrder, limit);
            }
        } catch (SQLException e) {
            Log.e(TAG, "query SQLException! uri = " + uri);
            e.printStackTrace();
        }

        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    /**
     * Updates rows matching selection in the table named by the last URI segment; an SQLException
     * is logged and counts as 0, and observers are notified only if a row changed.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int count = 0;

        String table = uri.getLastPathSegment();
        try {
            count = db.update(table, values, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "update SQLException! uri = " + uri);
            e.printStackTrace();
        }

        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }
}
