/*
 * Stores pinned items and pinned albums in two SQLite tables and serves them through the content
 * provider interface. attachInfo registers, for each table, a plain path and a path ending in a
 * numeric id, and stores one Mapping per registration whose list index equals the matcher code.
 * Each CRUD method looks up that Mapping to get the table name and, for an id path, adds an _id =
 * ? condition built from the last segment. PinDatabase creates both tables from the DBPinItem and
 * DBPinAlbum SQL and handles version changes; the CRUD methods are synchronized, so they run one
 * at a time per instance.
 */
package com.galdador.c5music.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class PinDbProvider extends ContentProvider {
    public static final String PIN_AUTHORITY = "com.galdador.c5music.PinDbProvider";
    public static final String TAG = "PinDbProvider";
    public static final Uri BASE_URI = Uri.parse("content://" + PIN_AUTHORITY);

    /**
     * Its codes are indexes into mMappings; addMapping keeps the two in step, and each CRUD method
     * passes the code straight to mMappings.get.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private PinDatabase mPinDatabase;

    private final ArrayList<Mapping> mMappings = new ArrayList<Mapping>();

    /**
     * When a query's sortOrder equals this string, the selection is run as raw SQL rather than
     * used as a WHERE clause.
     */
    public static final String SQL_SYNTAX = "sql_sytax";

    /**
     * super.attachInfo runs onCreate, which needs nothing here, so the mappings and helper are set
     * up afterwards; DBItem gets codes 0 and 1, DBAlbum codes 2 and 3.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);

        addMapping(PIN_AUTHORITY, "DBItem", "vnd.com.cursor.MyProvider.DBItem", "DBItem");
        addMapping(PIN_AUTHORITY, "DBAlbum", "vnd.com.cursor.MyProvider.DBAlbum", "DBAlbum");

        mPinDatabase = new PinDatabase(context);
    }

    /**
     * For an id path such as .../DBItem/7, where becomes (where) AND (_id = ?) with "7" appended
     * to the args. The URI is notified even when no row was deleted or the delete threw.
     */
    @Override
    public synchronized int delete(Uri uri, String where, String[] whereArgs) {
        final int code = mUriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        Mapping mapping = mMappings.get(code);
        if (mapping.hasId) {
            where = DatabaseUtils.concatenateWhere(where, "_id = ?");
            whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getLastPathSegment() });
        }

        String table = mapping.tablename;
        int result = 0;

        try {
            SQLiteDatabase db = mPinDatabase.getWritableDatabase();
            result = db.delete(table, where, whereArgs);
        } catch (SQLException e) {
            Log.e(TAG, "delete SQLException! uri = " + uri);
            e.printStackTrace();
        }

        notifyChange(uri);
        return result;
    }

    /**
     * An id path yields an item type and a plain path a dir type, e.g. .../DBAlbum/3 gives
     * vnd.android.cursor.item/vnd.com.cursor.MyProvider.DBAlbum.
     */
    @Override
    public synchronized String getType(Uri uri) {
        final int code = mUriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        final Mapping mapping = mMappings.get(code);
        return (mapping.hasId ? "vnd.android.cursor.item" : "vnd.android.cursor.dir")
                + "/" + mapping.mimeSubtype;
    }

    /**
     * Accepts only plain table paths; an id path throws just like an unknown URI. On success the
     * row id is appended to the request URI, e.g. .../DBItem with id 4 gives .../DBItem/4, and the
     * table URI is notified; otherwise null is returned.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        final int code = mUriMatcher.match(uri);
        final Mapping mapping = code != UriMatcher.NO_MATCH ? mMappings.get(code) : null;

        if (mapping == null || mapping.hasId) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        String table = mapping.tablename;
        long id = -1;

        try {
            SQLiteDatabase db = mPinDatabase.getWritableDatabase();
            id = db.insert(table, null, values);
        } catch (SQLException e) {
            Log.e(TAG, "insert SQLException! uri = " + uri);
            e.printStackTrace();
        }

        if (id > 0) {
            notifyChange(uri);
            // Give the caller a URI for the newly inserted row
            return Uri.withAppendedPath(uri, Long.toString(id));
        }
        return null;
    }

    /**
     * Does no work; attachInfo prepares the mappings and the database helper.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Resolves the table from the Mapping for the URI; the returned cursor is tied to the request
     * URI, and null comes back if the query throws.
     */
    @Override
    public synchronized Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        final int code = mUriMatcher.match(uri);

        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        final Mapping mapping = mMappings.get(code);

        final String table = mapping.tablename;
        Cursor c = null;

        try {
            // In this mode selectionArgs, projection and the id of an id path are all ignored; the
            // selection must be a complete SQL statement.
            if (SQL_SYNTAX.equals(sortOrder)) {
                c = mPinDatabase.getReadableDatabase().rawQuery(selection, null);
            }
            else {
                // An id path limits the result to the row whose _id is the last URI segment, added
                // to any caller selection with AND.
                if (mapping.hasId) {
                    selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                    selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
                }
                SQLiteDatabase db = mPinDatabase.getReadableDatabase();
                c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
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
     * As in delete, an id path narrows the selection to that _id, and the URI is notified even
     * when nothing changed or the update threw.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        final int code = mUriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        final Mapping mapping = mMappings.get(code);
        final String table = mapping.tablename;
        if (mapping.hasId) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }

        int result = 0;
        try {
            SQLiteDatabase db = mPinDatabase.getWritableDatabase();
            result = db.update(table, values, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "update SQLException! uri = " + uri);
            e.printStackTrace();
        }
        notifyChange(uri);
        return result;
    }

    /**
     * Inserts every value in one transaction, counting inserts that return a row id of 0 or more;
     * only a count above zero triggers a notification.
     */
    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        int result = 0;
        final int code = mUriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        final Mapping mapping = mMappings.get(code);
        final String table = mapping.tablename;
        // Declared outside the try so the finally block can hand it on.
        SQLiteDatabase db = null;

        try {
            db = mPinDatabase.getWritableDatabase();
            db.beginTransaction();
            for (ContentValues temp : values) {
                long insertId = db.insert(table, null, temp);
                if (insertId >= 0) {
                    result++;
                } else {
                    Log.e(TAG, "bulkInsert() : Insert data to database failed.");
                }
            }
            // Reached only if no SQLException interrupts the loop; otherwise the transaction ends
            // without being marked successful and its inserts are rolled back.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "bulkInsert SQLException! uri = " + uri);
            e.printStackTrace();
        } finally {
            Sys.dbEndTransactionWithProtection(db);
        }
        if (result > 0) {
            notifyChange(uri);
        }
        return result;
    }

    /**
     * The class simple name, DBItem, is also the table name and URI path through DBPinItem, so
     * renaming the class renames both.
     */
    public static class DBItem {
        public String objectId;
        public long downloadId;
        public String itemName;
        public String srcUrl;
        public int appType;
    }

    /**
     * Its simple name, DBAlbum, is used as the album table name and URI path by DBPinAlbum and
     * PinDatabase.
     */
    public static class DBAlbum {
        public String objectId;
    }

    public static class DBPinItem {
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, DBItem.class.getSimpleName());
        public static final String TABLE_NAME = DBItem.class.getSimpleName();

        public static final String ID = "_id";
        public static final String OBJECT_ID = "_object_id";
        public static final String DOWNLOAD_ID = "_download_id";
        public static final String ITEM_NAME = "_item_name";
        public static final String SRC_URL = "_src_url";
        public static final String APP_TYPE = "_app_type";

        /**
         * Expands to CREATE TABLE DBItem (_id INTEGER PRIMARY KEY, _object_id text, _download_id
         * INTEGER, _item_name text, _src_url text, _app_type INTEGER); having no IF NOT EXISTS, it
         * runs only where the table is absent, as after the drops in PinDatabase.
         */
        public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s " +
                "(%s INTEGER PRIMARY KEY, %s text, %s INTEGER, %s text, %s text, %s INTEGER)",
                TABLE_NAME, ID, OBJECT_ID, DOWNLOAD_ID, ITEM_NAME, SRC_URL, APP_TYPE);
    }

    public static class DBPinAlbum {
        public static final Uri URI = Uri.withAppendedPath(BASE_URI, DBAlbum.class.getSimpleName());
        public static final String TABLE_NAME = DBAlbum.class.getSimpleName();

        public static final String ID = "_id";
        public static final String OBJECT_ID = "_object_id";

        /**
         * Expands to CREATE TABLE DBAlbum (_id INTEGER PRIMARY KEY, _object_id TEXT).
         */
        public static final String CREATE_TABLE_SQL = String.format("CREATE TABLE %s " +
                "(%s INTEGER PRIMARY KEY, %s TEXT)",
                TABLE_NAME, ID, OBJECT_ID);
    }

    /**
     * Opens PinDatabase at version 2; SQLiteOpenHelper picks onCreate, onUpgrade or onDowngrade
     * from the stored version.
     */
    private class PinDatabase extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "PinDatabase";
        private static final int DATABASE_VERSION = 2;

        public PinDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * Only the 1 to 2 step keeps data, and then only album object ids; any other version pair
         * drops and recreates both tables, losing all rows.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 1 && newVersion == 2) {
                upgradeDB1To2(db);
            }
            else {
                db.execSQL("DROP TABLE IF EXISTS " + DBItem.class.getSimpleName());
                db.execSQL("DROP TABLE IF EXISTS " + DBAlbum.class.getSimpleName());
                createTables(db);
            }
        }

        /**
         * Moving to a lower version drops and recreates both tables, so every pinned row is lost.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + DBItem.class.getSimpleName());
            db.execSQL("DROP TABLE IF EXISTS " + DBAlbum.class.getSimpleName());
            createTables(db);
        }

        private void createTables(SQLiteDatabase db) {
            db.execSQL(DBPinItem.CREATE_TABLE_SQL);
            db.execSQL(DBPinAlbum.CREATE_TABLE_SQL);
        }

        /**
         * Reads every non-null object id from the old DBAlbum table first, because the drop below
         * destroys it; pinned items are not carried over. Duplicate ids are reinserted as found,
         * since the new table has no unique constraint.
         */
        private void upgradeDB1To2(SQLiteDatabase db) {
            //change to remember all object_ids in the pinned album list
            ArrayList<String> albumList = new ArrayList<String>();
            Cursor cursor = db.query(DBAlbum.class.getSimpleName(),
                    new String[] { DBPinAlbum.OBJECT_ID },
                    null, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String object_id = cursor.getString(0);
                        if (object_id != null) {
                            albumList.add(object_id);
                        }
                    } while (cursor.moveToNext());
                }
            }
            finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            //re-create pin ablum list
            db.execSQL("DROP TABLE IF EXISTS " + DBItem.class.getSimpleName());
            db.execSQL("DROP TABLE IF EXISTS " + DBAlbum.class.getSimpleName());
            createTables(db);
            //insert ids into pinning album table
            if (albumList.size() > 0) {
                for (String object_id: albumList) {
                    ContentValues cv= new ContentValues();
                    cv.put(DBPinAlbum.OBJECT_ID, object_id);
                    // Each id is inserted as a new row, so _id values are assigned anew rather
                    // than kept.
                    db.insert(DBAlbum.class.getSimpleName(), null, cv);
                }
            }
        }
    }

    /**
     * Registers path with code equal to the current list size and path/# with the next code,
     * adding a Mapping after each, so every code is the index of its Mapping; e.g. a first call
     * gives codes 0 and 1. mimeType becomes the subtype that getType returns.
     */
    public void addMapping(String authority, String path, String mimeType, String table) {
        final ArrayList<Mapping> mappings = mMappings;
        final UriMatcher matcher = mUriMatcher;

        matcher.addURI(authority, path, mappings.size());
        mappings.add(new Mapping(table, mimeType, false));
        matcher.addURI(authority, path + "/#", mappings.size());
        mappings.add(new Mapping(table, mimeType, true));
    }

    /**
     * hasId marks the path/# variant, whose last URI segment is taken as the row _id.
     */
    private static final class Mapping {
        public String tablename;
        public String mimeSubtype;
        public boolean hasId;

        public Mapping(String table, String mimeType, boolean flags) {
            tablename = table;
            mimeSubtype = mimeType;
            hasId = flags;
        }
    }

    /**
     * Passes null as the observer, so no registered observer is left out of the notification.
     */
    private final void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
