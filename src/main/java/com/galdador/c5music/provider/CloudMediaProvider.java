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
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.provider.CloudMediaProviderBase;
import com.galdador.cloudbaselib.utility.Sys;

public class CloudMediaProvider extends ContentProvider {
    private static final String TAG = "CloudMediaProvider";
    
    private DatabaseHelper mDbHelper;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int PSN_TABLE = 1;
    private static final int RECENTLY_PLAYED_TABLE = 3;
    private static final int RECENTLY_ADDED_TABLE = 2;
    private static final String TABLE_PREFIX = "music_";
    private static String sTablePrefix = null;
    private static String sContentType = null;
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/audio";
   
    private static String mAuthority = null;

    /**
     * Database helper class that creates and upgrades the cloud media database.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "cloudMedia.db";
        private static final int DATABASE_VERSION = 10;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL( "CREATE TABLE IF NOT EXISTS psn_media_table ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "psn_id INTEGER, "
                    + "media_table_name TEXT, "
                    + "category INTEGER DEFAULT 0"
                    + ")");
            
            createRecentlyPlaylistTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion >= 6) {
                // Keep the existing tables and add the missing columns step by step.
                switch (oldVersion) {
                case 6:
                    addIsDeletedColumn(db);
                case 7:
                    addCategoryColumn(db);               
                case 8:
                    addYearComposerDiscColumns(db);
                    addYearComposerDiscColumnsToRecentlyTables(db);
                    addAlbumArtistColumnToRecentlyTables(db);
                case 9:
                    addLocalRelatedColumns(db);
                }
            } else {
                // Below version 6, the cloud tables and the psn_media_table are recreated if the version changed.
                if (oldVersion == 1 && newVersion == 2) {
                    upgradeCloudTableVersion1to2(db);
                } else if (oldVersion != newVersion) {
                    deleteAllPsnTables(db);
                    upgradePsnIndexTable(db);
                    upgradeRecentlyPlaylistTables(db);
                }
            }
        }
        
        @Override
        public void onDowngrade (SQLiteDatabase db, int oldVersion, int newVersion) {
            deleteAllPsnTables(db);
            upgradePsnIndexTable(db);
            upgradeRecentlyPlaylistTables(db);
        }
        
        private void upgradePsnIndexTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS psn_media_table");

            db.execSQL( "CREATE TABLE IF NOT EXISTS psn_media_table ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "psn_id INTEGER, "
                    + "media_table_name TEXT, "
                    + "category INTEGER DEFAULT 0"
                    + ")");
        }
        
        private void upgradeCloudTableVersion1to2(SQLiteDatabase db) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");
            
            Cursor c = null;
            try {
                c = qb.query(db, new String[] { "media_table_name" }, null, null, null, null, null);
                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }
                
                if (c.moveToFirst()) {
                    do {
                        String tableName = c.getString(0);
                        if (tableName == null || tableName.length() == 0) {
                            continue;
                        }
                        
                        L.i(TAG, "upgrade cloud table: " + tableName);
                        db.execSQL("ALTER TABLE " + tableName + " ADD download_order INTEGER DEFAULT 0");
                        CloudMediaManager.CloudMediaColumnsBase.createIndexSql(db, tableName);
                        db.execSQL("ALTER TABLE " + tableName + " ADD play_order INTEGER DEFAULT 0");
                        CloudMediaManager.MusicCloudMediaTable.createIndexSql(db, tableName);
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        
        private void addCategoryColumn(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE psn_media_table ADD category INTEGER DEFAULT 0");
        }
        
        private void addIsDeletedColumn(SQLiteDatabase db) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");
            
            Cursor c = null;
            try {
                c = qb.query(db, new String[] { "media_table_name" }, null, null, null, null, null);
                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }
                
                if (c.moveToFirst()) {
                    do {
                        String tableName = c.getString(0);
                        if (tableName == null || tableName.length() == 0) {
                            continue;
                        }
                        
                        L.i(TAG, "add is_deleted column to cloud table: " + tableName);
                        db.execSQL("ALTER TABLE " + tableName + " ADD is_deleted INTEGER DEFAULT 0");
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        
        private void addYearComposerDiscColumns(SQLiteDatabase db) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");
            
            Cursor c = null;
            try {
                c = qb.query(db, new String[] { "media_table_name" }, null, null, null, null, null);
                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }
                
                if (c.moveToFirst()) {
                    do {
                        String tableName = c.getString(0);
                        if (tableName == null || tableName.length() == 0) {
                            continue;
                        }
                        
                        L.i(TAG, "add composer column to cloud table: " + tableName);
                        db.execSQL("ALTER TABLE " + tableName + " ADD composer TEXT");
                        
                        L.i(TAG, "add disc_number column to cloud table: " + tableName);
                        db.execSQL("ALTER TABLE " + tableName + " ADD disc_number TEXT");
                        
                        L.i(TAG, "add year column to cloud table: " + tableName);
                        db.execSQL("ALTER TABLE " + tableName + " ADD year TEXT");
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        
        private void addLocalRelatedColumns(SQLiteDatabase db) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");
            
            Cursor c = null;
            try {
                c = qb.query(db, new String[] { "media_table_name" }, null, null, null, null, null);
                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }
                
                if (c.moveToFirst()) {
                    do {
                        String tableName = c.getString(0);
                        if (tableName == null || tableName.length() == 0) {
                            continue;
                        }
                        
                        L.i(TAG, "add local_id column to cloud table: " + tableName);
                        db.execSQL("ALTER TABLE " + tableName + " ADD local_id INTEGER DEFAULT 0");
                        
                        L.i(TAG, "add source column to cloud table: " + tableName);
                        db.execSQL("ALTER TABLE " + tableName + " ADD source INTEGER");
                        db.execSQL("UPDATE " + tableName + " SET source=2");
                        
                        L.i(TAG, "add local_art_path column to cloud table: " + tableName);
                        db.execSQL("ALTER TABLE " + tableName + " ADD local_art_path TEXT");
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        
        private void deleteAllPsnTables(SQLiteDatabase db) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("psn_media_table");
            
            Cursor c = null;
            try {
                c = qb.query(db, new String[] { "media_table_name" }, null, null, null, null, null);
                if (c == null) {
                    L.w(TAG, "cursor is null!");
                    return;
                }
                
                if (c.moveToFirst()) {
                    do {
                        String tableName = c.getString(0);
                        if (tableName == null || tableName.length() == 0) {
                            continue;
                        }
                        
                        L.i(TAG, "upgrade cloud table: " + tableName);
                        db.execSQL("DROP TABLE IF EXISTS " + tableName);
                        CloudMediaManager.CloudMediaColumnsBase.deleteIndexSql(db, tableName);
                    } while (c.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
        
        private void addYearComposerDiscColumnsToRecentlyTables(SQLiteDatabase db) {
            L.i(TAG);
            
            db.execSQL("ALTER TABLE " + RecentlyPlayed.TABLE_NAME + " ADD " 
                    + RecentlyPlayed.YEAR
                    + " TEXT");
            db.execSQL("ALTER TABLE " + RecentlyPlayed.TABLE_NAME + " ADD " 
                    + RecentlyPlayed.COMPOSER
                    + " TEXT");
            db.execSQL("ALTER TABLE " + RecentlyPlayed.TABLE_NAME + " ADD " 
                    + RecentlyPlayed.DISC_NUMBER
                    + " TEXT");
            db.execSQL("ALTER TABLE " + RecentlyAdded.TABLE_NAME + " ADD " 
                    + RecentlyAdded.YEAR
                    + " TEXT");
            db.execSQL("ALTER TABLE " + RecentlyAdded.TABLE_NAME + " ADD " 
                    + RecentlyAdded.COMPOSER
                    + " TEXT");
            db.execSQL("ALTER TABLE " + RecentlyAdded.TABLE_NAME + " ADD " 
                    + RecentlyAdded.DISC_NUMBER
                    + " TEXT");
        }
        
        private void addAlbumArtistColumnToRecentlyTables(SQLiteDatabase db) {
            L.i(TAG);
            
            db.execSQL("ALTER TABLE " + RecentlyPlayed.TABLE_NAME + " ADD " 
                    + RecentlyPlayed.ALBUM_ARTIST
                    + " TEXT");
            db.execSQL("ALTER TABLE " + RecentlyAdded.TABLE_NAME + " ADD " 
                    + RecentlyAdded.ALBUM_ARTIST
                    + " TEXT");
        }
        
        /**
         * Recreates the recently played/added tables and clears the last
         * local and cloud sync times.
         */
        private void upgradeRecentlyPlaylistTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + RecentlyPlayed.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + RecentlyAdded.TABLE_NAME);

            createRecentlyPlaylistTables(db);

            // Clear the last local and cloud sync times.
            PreferenceManager.getDefaultSharedPreferences(CloudMediaProvider.this.getContext()).edit()
                    .remove("com.galdador.c5music.preferences.PREF_LAST_LOCAL_SYNC_TIME").commit();
            PreferenceManager.getDefaultSharedPreferences(CloudMediaProvider.this.getContext()).edit()
                    .remove("com.galdador.c5music.preferences.PREF_LAST_CLOUD_SYNC_TIME").commit();
        }
        
        private void createRecentlyPlaylistTables(SQLiteDatabase db){
            db.execSQL(RecentlyPlayed.CREATE_TABLE_SQL);
            db.execSQL(RecentlyAdded.CREATE_TABLE_SQL);
        }
    }

   
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (isUnknownUri(uri)) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        
        String tableName = uri.getLastPathSegment();
        int result = 0;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            result = db.delete(tableName, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "delete SQLException! uri = " + uri);
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return sContentType;
    }

    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        L.i(TAG,"");
        if (isUnknownUri(uri)) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        String tableName = uri.getLastPathSegment();
        int result = 0;
        SQLiteDatabase db = null;
        try {
            db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            for(ContentValues temp : values){
                if(temp == null){
                    L.e(TAG, "values is null");
                    continue;
                }

                long ret = db.insert(tableName, null, temp);
                if(ret >= 0){
                    result++;
                }else{
                    L.e(TAG, "bulkInsert() : Insert data to database failed.");
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "bulkInsert SQLException! uri = " + uri);
            e.printStackTrace();
        } finally {
            Sys.dbEndTransactionWithProtection(db);
        }
        L.i(TAG,"result = " + result);
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        if (isUnknownUri(uri)) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        } else {
            if (values == null) {
                values = new ContentValues();
            }

            long rowId = -1; 
            String tableName = uri.getLastPathSegment();
            try {
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                rowId = db.insert(tableName, null, values);
            } catch (SQLException e) {
                Log.e(TAG, "insert SQLException! uri = " + uri);
                e.printStackTrace();
            }
            if (rowId > 0) {
                result = ContentUris.withAppendedId(uri, rowId);
                getContext().getContentResolver().notifyChange(result, null);
            }
        }

        return result;
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        
        mAuthority = "com.galdador.c5music.provider.CloudMediaProvider";
        sUriMatcher.addURI(mAuthority, "psn_media_table", PSN_TABLE);
        sUriMatcher.addURI(mAuthority, "recently_played", RECENTLY_PLAYED_TABLE);
        sUriMatcher.addURI(mAuthority, "recently_added", RECENTLY_ADDED_TABLE);
        
        sTablePrefix = TABLE_PREFIX;
        sContentType = CONTENT_TYPE;
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (isUnknownUri(uri)) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        String tableName = uri.getLastPathSegment();
        Cursor cursor = null;
        
        String limit = uri.getQueryParameter("limit");
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            
            //magic number for substitute raw query
            if("f4c08d307f46b84767caa92b81dd6b154aeb5860587c4d67aa45bd0d1d213752".equals(sortOrder)){
                if(limit != null){
                    selection = selection + " limit " + limit;
                }
                cursor = db.rawQuery(selection, null);
                if (cursor == null) {
                    return cursor;
                }
            //magic number for executing the selection as SQL
            }else if("4aeb5860587c4d67aa45bd0d1d213752f4c08d307f46b84767caa92b81dd6b15".equals(sortOrder)){
                //TODO execSQL will drop the table which cause security issue need to consider better way.
                db.execSQL(selection);
            }else{
                String groupBy = uri.getQueryParameter("groupBy");
                L.i(TAG, "tableName: " + tableName);
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(tableName);
                //magic number for skipping the is_deleted filter
                if ("e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8".equals(sortOrder)) {
                    L.i(TAG, "Querying cloud content skip is_delete column.");
                    sortOrder = null;
                } else if(!tableName.equals("psn_media_table")
                        && !tableName.equals(RecentlyAdded.TABLE_NAME)                 
                        && !tableName.equals(RecentlyPlayed.TABLE_NAME)){
                    selection = CloudMediaProviderBase.genSelectionFilterDelete(selection);
                }

                cursor = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
                L.i(TAG, "cursor: " + cursor);
                if (cursor == null) {
                    return cursor;
                }
                
                if(tableName.equals("psn_media_table")) {
                    if(cursor.getCount() == 0) {
                        // If the cloud table has not been created, we will create here.
                        if (selectionArgs == null || selectionArgs.length == 0) {
                            // no psn_id arguments, exit this function
                            return cursor;
                        }
                        
                        String psnId = selectionArgs[0];
                        if(psnId != null && psnId.matches("[A-Za-z0-9_]*")){
                            String dbTable = sTablePrefix + psnId;
                            SQLiteDatabase insertDatabase = mDbHelper.getWritableDatabase();
                            insertDatabase.execSQL(CloudMediaManager.MusicCloudMediaTable.createTableSql(dbTable));
                            CloudMediaManager.CloudMediaColumnsBase.createIndexSql(db, dbTable);
                            ContentValues value = new ContentValues();
                            value.put("psn_id", psnId);
                            value.put("media_table_name", dbTable);
                            long rowId = insertDatabase.insert("psn_media_table", null, value);
                            if (rowId > 0) {
                                sUriMatcher.addURI(mAuthority, dbTable, 0);
                                cursor.close();
                                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                            } else {
                                L.e(TAG, "insert PsnMediaTable failed");
                            }
                        } else {
                            L.e(TAG, "psnId: " + psnId);
                        }
                    } else {
                        // Query success, we will add all done tables into the UriMatcher if needed.
                        if (cursor.moveToFirst()) {
                            do {
                                int columnIndex = cursor.getColumnIndex("media_table_name");
                                String tempTableName = cursor.getString(columnIndex);
                                if (tempTableName == null || tempTableName.length() == 0) {
                                    continue;
                                }
                                sUriMatcher.addURI(mAuthority, tempTableName, 0);
                            } while (cursor.moveToNext());
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "query SQLException! uri = " + uri);
            e.printStackTrace();
        }
        
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
       
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (isUnknownUri(uri)) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }
        
        String tableName = uri.getLastPathSegment();
        int result = 0;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            result = db.update(tableName, values, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "update SQLException! uri = " + uri);
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * True when the URI matches no table, even after the matcher is refreshed from
     * psn_media_table.
     */
    private boolean isUnknownUri(Uri uri) {
        return sUriMatcher.match(uri) == UriMatcher.NO_MATCH
                && (updateUriMatcher() == false || sUriMatcher.match(uri) == UriMatcher.NO_MATCH);
    }

    private boolean updateUriMatcher() {
        boolean result = false;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            qb.setTables("psn_media_table");
            cursor = qb.query(db, new String[] { "media_table_name" }, null, null, null, null, null);
            if (cursor == null) {
                L.e(TAG, "cursor is null!");
            } else {
                if (cursor.moveToFirst()) {
                    do {
                        String tempTableName = cursor.getString(0);
                        if (tempTableName == null || tempTableName.length() == 0) {
                            continue;
                        }
                        sUriMatcher.addURI(mAuthority, tempTableName, 0);
                        result = true;
                        L.i(TAG, "add uri: " + tempTableName);
                    } while (cursor.moveToNext());
                } else {
                    L.e(TAG, "cursor moveToFirst fail!");
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "updateUriMatcher SQLException!");
            e.printStackTrace();
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
        
        return result;
    }

    public static class RecentlyPlaylistBaseColumns {
        public static final String ID = "_id";
        public static final String OBJECT_ID = "_object_id";
        public static final String DATA = "_data";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String SIZE = "_size";
        public static final String MIME_TYPE = "_mime_type";
        public static final String TITLE = "_title";
        public static final String ALBUM = "_album";
        public static final String ALBUM_ARTIST = "_album_artist";
        public static final String ARTIST = "_artist";
        public static final String DURATION = "_duration";
        public static final String TRACK = "_track";
        public static final String ALBUM_ART = "_album_art";
        public static final String MEDIA_SOURCE = "_media_source";
        public static final String GENRE = "_genre";
        
        public static final String YEAR = "_year";
        public static final String COMPOSER = "_composer";
        public static final String DISC_NUMBER = "_disc_number";
        public static final String DEVICE_ID = "_device_id";
        public static final String ABSOLUTE_PATH = "_absolute_path";
        public static final String ALBUM_ID = "_album_id";
    }
    
    public static class RecentlyAdded extends RecentlyPlaylistBaseColumns {
        public static final String TABLE_NAME = "recently_added";
        public static final Uri CONTENT_URI = Uri.parse("content://com.galdador.c5music.provider.CloudMediaProvider/recently_added");
        public static final String COLUMN_ADDED_TIME = "_added_time";

        /**
         * _object_id is unique and required; _media_source defaults to 0.
         */
        public static final String CREATE_TABLE_SQL = String.format(
                "CREATE TABLE IF NOT EXISTS %s " +
                "(" +
                "%s INTEGER PRIMARY KEY, " +
                "%s TEXT UNIQUE NOT NULL, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s INTEGER, " +
                "%s TEXT, " +
                "%s TEXT NOT NULL, " +
                "%s INTEGER, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s INTEGER, " +
                "%s TEXT, " +
                "%s INTEGER DEFAULT %d, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s INTEGER, " +
                "%s TEXT, " +
                "%s TEXT" +
                ")",
                TABLE_NAME,
                ID,
                OBJECT_ID,
                DATA,
                DISPLAY_NAME,
                SIZE,
                MIME_TYPE,
                TITLE,
                DURATION,
                ALBUM,
                ALBUM_ARTIST,
                ARTIST,
                TRACK,
                ALBUM_ART,
                MEDIA_SOURCE, 0,
                GENRE,
                YEAR,
                COMPOSER,
                DISC_NUMBER,
                DEVICE_ID,
                COLUMN_ADDED_TIME,
                ABSOLUTE_PATH,
                ALBUM_ID);
    }
    
    public static class RecentlyPlayed extends RecentlyPlaylistBaseColumns {
        public static final String TABLE_NAME = "recently_played";
        public static final Uri CONTENT_URI = Uri.parse("content://com.galdador.c5music.provider.CloudMediaProvider/recently_played");
        public static final String COLUMN_PLAYED_TIME = "_played_time";

        /**
         * _object_id is unique and required; _media_source defaults to 0.
         */
        public static final String CREATE_TABLE_SQL = String.format(
                "CREATE TABLE IF NOT EXISTS %s " +
                "(" +
                "%s INTEGER PRIMARY KEY, " +
                "%s TEXT UNIQUE NOT NULL, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s INTEGER, " +
                "%s TEXT, " +
                "%s TEXT NOT NULL, " +
                "%s INTEGER, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s INTEGER, " +
                "%s INTEGER DEFAULT %d, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s TEXT, " +
                "%s INTEGER, " +
                "%s TEXT, " +
                "%s TEXT" +
                ")",
                TABLE_NAME,
                ID,
                OBJECT_ID,
                DATA,
                DISPLAY_NAME,
                SIZE,
                MIME_TYPE,
                TITLE,
                DURATION,
                ALBUM,
                ALBUM_ARTIST,
                ARTIST,
                TRACK,
                MEDIA_SOURCE, 0,
                ALBUM_ART,
                GENRE,
                YEAR,
                COMPOSER,
                DISC_NUMBER,
                DEVICE_ID,
                COLUMN_PLAYED_TIME,
                ABSOLUTE_PATH,
                ALBUM_ID);
    }
}
