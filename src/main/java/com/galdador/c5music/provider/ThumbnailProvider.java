/*
 * Serves music thumbnail rows from one SQLite file through a ContentProvider, giving each of five
 * tables a collection URI and a "/#" single-row URI. attachInfo chooses the directory for the
 * file, opens a ThumbsDatabase there, builds the URI table and registers receivers for media
 * mount/eject and account changes. When another location should be used, a MoveDBThread copies the
 * file there (or the receivers pick internal storage), the directory is stored through
 * Sys.setCurrentThumbDBPath, and MESSAGE_CURRENT_DB_PATH_CHANGED makes mHandler reopen mDb at the
 * stored path. The delete, insert, query and update methods lock the provider, as does the swap,
 * so mDb is not replaced during one of those calls.
 */
package com.galdador.c5music.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ThumbnailProvider extends ContentProvider {
    private static final String TAG = "ThumbnailProvider";

    /**
     * File name appended to a directory that already ends in a delimiter, e.g. "/x/cache/" + this
     * gives "/x/cache/ThumbsDatabases"; MoveDBThread also adds "-journal" to it for SQLite's
     * journal file.
     */
    private static final String DATABASE_NAME = "ThumbsDatabases";

    private Context mContext;
    private ThumbsDatabase mDb;

    /**
     * Sent by the receivers and by MoveDBThread only after the new directory has been stored,
     * because the handler reads the stored value rather than a message argument.
     */
    private static final int MESSAGE_CURRENT_DB_PATH_CHANGED = 0;

    /**
     * Each code returned by this matcher is an index into mMappings; addMapping adds a pattern and
     * its Mapping together so the two stay in step.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final ArrayList<Mapping> mMappings = new ArrayList<Mapping>();

    private MoveDBThread mMoveDBThread = null;
    private MountPointChangingReceiver mMountPointChangingReceiver = null;
    private CCDEventReceiver mCCDEventReceiver = null;

    /**
     * Directory of the open database, with a trailing delimiter; the receivers compare against it,
     * and the handler updates it when it swaps mDb.
     */
    private String mCurrentDBPath = null;
    /**
     * Last account state seen, so CCDEventReceiver only acts when the state flips.
     */
    private boolean mHasAccount = false;

    public ThumbnailProvider() {
    }

    /**
     * super.attachInfo supplies the context (and calls onCreate, which does nothing here), so all
     * setup happens after it. The directory must be resolved before the helper is built;
     * prepareCurrentDBPath may start a move whose completion replaces this helper soon after.
     */
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        mContext = getContext();
        mHasAccount = Sys.isSignedInAcerCloud(mContext);

        prepareCurrentDBPath();
        mDb = new ThumbsDatabase(mContext, mCurrentDBPath);

        // source/local
        addMapping("com.galdador.c5music.ThumbnailProvider",
                "DBThumbs_music",
                "vnd.com.cursor.MyProvider.DBThumbs_music",
                "DBThumbs_music");

        // cloud
        addMapping("com.galdador.c5music.ThumbnailProvider",
                "DBThumbs_musiccloud",
                "vnd.com.cursor.MyProvider.DBThumbs_musiccloud",
                "DBThumbs_musiccloud");
        // Codes follow call order: DBThumbs_music takes 0 and 1, DBThumbs_musiccloud 2 and 3, so
        // this table gets 4 for its collection URI and 5 for a row URI.
        addMapping("com.galdador.c5music.ThumbnailProvider",
                "DBThumbs_musiccloud_origin",
                "vnd.com.cursor.MyProvider.DBThumbs_musiccloud_origin",
                "DBThumbs_musiccloud_origin");

        // DLNA
        addMapping("com.galdador.c5music.ThumbnailProvider",
                "DBThumbs_musicdlna",
                "vnd.com.cursor.MyProvider.DBThumbs_musicdlna",
                "DBThumbs_musicdlna");
        // Last pair of codes, 8 and 9, so mMappings holds ten entries once attachInfo finishes.
        addMapping("com.galdador.c5music.ThumbnailProvider",
                "DBThumbs_musicdlna_origin",
                "vnd.com.cursor.MyProvider.DBThumbs_musicdlna_origin",
                "DBThumbs_musicdlna_origin");

        // Receivers are registered last, after mDb and the mappings exist, because their handlers
        // use both.
        registerReceiver();
    }

    /**
     * The null checks keep each receiver from being registered twice on this instance. The mount
     * filter needs the "file" scheme because media broadcasts carry the mount point as file data,
     * and a filter with no scheme does not match intents that have data.
     */
    private void registerReceiver() {
        if (mMountPointChangingReceiver == null) {
            mMountPointChangingReceiver = new MountPointChangingReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addDataScheme("file");
            mContext.registerReceiver(mMountPointChangingReceiver, intentFilter);
        }
        if (mCCDEventReceiver == null) {
            mCCDEventReceiver = new CCDEventReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
            mContext.registerReceiver(mCCDEventReceiver, intentFilter);
        }
    }

    /**
     * Prefers the app's external cache and falls back to the internal cache when that returns
     * null. The trailing delimiter lets DATABASE_NAME be appended directly and makes string
     * comparisons with mCurrentDBPath line up.
     */
    private String getInternalStorageCache() {
        File internalcachedir = mContext.getExternalCacheDir();
        if (internalcachedir == null) {
            internalcachedir = mContext.getCacheDir();
        }

        return Sys.includeTrailingPathDelimitor(internalcachedir.getAbsolutePath());
    }

    /**
     * Reads the stored directory, defaulting to the internal cache. With no external thumbnail
     * location it forces the internal cache and stores that. Otherwise it starts a move to the
     * external location if the stored directory differs; mCurrentDBPath keeps the old directory
     * until the handler applies the move.
     */
    private void prepareCurrentDBPath() {
        String _internalcachedir = getInternalStorageCache();
        String _externaldir = Sys.getExternalStorageDirectory(mContext);
        String _externalcachedirectory = Sys.getExternalThumbDBLocationPath(mContext, _externaldir);

        mCurrentDBPath = Sys.getCurrentThumbDBPath(mContext, _internalcachedir);
        if (_externalcachedirectory == null) {
            if (!mCurrentDBPath.equals(_internalcachedir)) {
                Sys.setCurrentThumbDBPath(mContext, _internalcachedir);
                mCurrentDBPath = _internalcachedir;
            }
        } else {
            // When the parent of the stored directory is missing, mkdirs creates the whole chain
            // so the helper can open a file under it.
            File f = new File(mCurrentDBPath);
            if (!f.getParentFile().exists()) {
                f.mkdirs();
            }

            // Normalised before comparing, since "/sdcard/x" and "/sdcard/x/" would otherwise
            // count as different and start a needless move.
            _externalcachedirectory = Sys.includeTrailingPathDelimitor(_externalcachedirectory);
            if (!mCurrentDBPath.equals(_externalcachedirectory)) {
                // move database
                startMoveDBThread(mCurrentDBPath + DATABASE_NAME, _externalcachedirectory + DATABASE_NAME);
            }
        }
    }

    /**
     * Only one move runs at a time; a request that arrives while a move is still alive is dropped,
     * not queued.
     */
    private void startMoveDBThread(String sourcepath, String destpath) {
        if (mMoveDBThread == null || !mMoveDBThread.isAlive()) {
            mMoveDBThread = new MoveDBThread(sourcepath, destpath);
            mMoveDBThread.start();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.content.ContentProvider#delete(android.net.Uri,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // The match code indexes mMappings directly, so an unmatched URI must be rejected before
        // the list lookup.
        final int match = mUriMatcher.match(uri);

        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        Mapping mapping = mMappings.get(match);
        String table = mapping.tablename;
        // For a row URI the id from the last path segment is ANDed into the filter, e.g.
        // ".../DBThumbs_music/42" with selection "a=?" and args ["x"] becomes "(a=?) AND (_id =
        // ?)" with ["x", "42"].
        if (mapping.hasId) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }
        // An SQLException is logged and reported as zero deleted rows instead of reaching the
        // caller.
        int rowCount = 0;
        try {
            SQLiteDatabase db = mDb.getWritableDatabase();
            rowCount = db.delete(table, selection, selectionArgs);
        } catch (SQLException e) {
            Log.e(TAG, "delete SQLException! uri = " + uri);
            e.printStackTrace();
        }

        // Observers are notified even when nothing was deleted or the delete failed.
        notifyChange(uri);
        return rowCount;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        final int match = mUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Invalid URI: " + uri);

        Mapping mapping = mMappings.get(match);

        // e.g. ".../DBThumbs_music/7" gives
        // "vnd.android.cursor.item/vnd.com.cursor.MyProvider.DBThumbs_music"; without the id the
        // prefix is "vnd.android.cursor.dir".
        return (mapping.hasId ? "vnd.android.cursor.item"
                : "vnd.android.cursor.dir")
                + "/" + mapping.mimeSubtype;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        final int match = mUriMatcher.match(uri);
        Mapping mapping = (match != UriMatcher.NO_MATCH) ? mMappings
                .get(match) : null;
        // Only collection URIs are accepted, because the new row's id comes from the insert
        // itself.
        if (mapping == null || mapping.hasId)
            throw new IllegalArgumentException("Invalid URI: " + uri);

        String table = mapping.tablename;
        // SQLiteDatabase.insert returns -1 on failure, and the value also stays -1 after an
        // exception, so only a real row id reaches the check below.
        long rowId = -1;
        try {
            SQLiteDatabase db = mDb.getWritableDatabase();
            rowId = db.insert(table, null, initialValues);
        } catch (SQLException e) {
            Log.e(TAG, "insert SQLException! uri = " + uri);
            e.printStackTrace();
        }

        // On success the caller gets the row URI, e.g. ".../DBThumbs_musiccloud" and id 15 give
        // ".../DBThumbs_musiccloud/15"; on failure null is returned and nobody is notified.
        if (rowId > 0) {
            notifyChange(uri);
            return ContentUris.withAppendedId(uri, rowId);
        }

        return null;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Returns true with no setup; the work is done in attachInfo after super.attachInfo
        // returns.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri,
     * java.lang.String[], java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {

        final int match = mUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Invalid URI: " + uri);

        Mapping mapping = mMappings.get(match);
        String table = mapping.tablename;
        // Same id filtering as delete, so a row URI limits the result to that row plus any caller
        // selection.
        if (mapping.hasId) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() });
        }

        // If the query throws, the exception is logged and null is returned to the caller.
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = mDb.getReadableDatabase();
            c = db.query(table, projection, selection,
                    selectionArgs, null, null, sortOrder);
        } catch (SQLException e) {
            Log.e(TAG, "query SQLException! uri = " + uri);
            e.printStackTrace();
        }

        if (c != null) {
            // Registering the URI lets observers of this cursor hear the notifyChange calls made
            // by the write methods.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        final int match = mUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        Mapping mapping = mMappings.get(match);
        String table = mapping.tablename;
        // Same id filtering as delete, applied to the where clause.
        if (mapping.hasId) {
            where = DatabaseUtils.concatenateWhere(where, "_id = ?");
            whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getLastPathSegment() });
        }
        int count = 0;
        try {
            SQLiteDatabase db = mDb.getWritableDatabase();
            count = db.update(table, values, where, whereArgs);
        } catch (SQLException e) {
            Log.e(TAG, "update SQLException! uri = " + uri);
            e.printStackTrace();
        }

        // As in delete, observers are notified whatever the count, including after a failed
        // update.
        notifyChange(uri);

        return count;
    }

    /**
     * Registers the path and "path/#" (numeric last segment only) under codes equal to
     * mMappings.size() at the time of each add, so each code is the index of its Mapping; the same
     * table and MIME subtype serve both patterns.
     */
    public void addMapping(String authority, String path, String mimeSubtype, String tablename) {
        mUriMatcher.addURI(authority, path, mMappings.size());
        mMappings.add(new Mapping(tablename, mimeSubtype, false));
        mUriMatcher.addURI(authority, path + "/#", mMappings.size());
        mMappings.add(new Mapping(tablename, mimeSubtype, true));
    }

    /**
     * @param uri
     *            data that has been modified, so listeners can be notified.
     */
    private final void notifyChange(Uri uri) {
        // A null observer means no registered observer is skipped.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * One entry per URI code; hasId marks the "/#" pattern whose last segment is a row id.
     */
    private static final class Mapping {
        public String tablename;
        public String mimeSubtype;
        public boolean hasId;

        public Mapping(String table, String type, boolean id) {
            this.tablename = table;
            this.mimeSubtype = type;
            this.hasId = id;
        }
    }

    /**
     * Opens the file at dbLocation + DATABASE_NAME at schema version 8; mDBFilePath keeps that
     * full path for deleteDBFile after the helper is replaced.
     */
    private class ThumbsDatabase extends SQLiteOpenHelper {
        private static final int SINGLE_DB_VERSION = 1;
        private String mDBFilePath;
        private static final int NO_LONG_KEY_DB_VERSION = 2;
        private static final int TWO_TABLES_DB_VERSION = 3;
        /**
         * An upgrade that crosses this version also updates a preference and sends a broadcast
         * through Sys.
         */
        private static final int UPDATE_DATABASE_VERSION_FROM_2_1_TO_2_2 = 7;
        private static final int CURRENT_DB_VERSION = 8;
        private static final String SINGLE_TABLE_NAME = "DBThumbs";

        public ThumbsDatabase(Context context, String dbLocation) {
            super(context, dbLocation + DATABASE_NAME, null, CURRENT_DB_VERSION);
            mDBFilePath = dbLocation + DATABASE_NAME;
        }

        /**
         * A new file gets its tables first and then the indexes, which are built on those tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
            createIndex(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // From version 1 only the legacy single table is dropped before the current schema is
            // built. Any other upgrade drops all five tables and their indexes, so stored
            // thumbnail rows are discarded and rebuilt empty.
            if (oldVersion == SINGLE_DB_VERSION && newVersion > oldVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + SINGLE_TABLE_NAME);
                createTables(db);
                createIndex(db);
            } else if (newVersion > oldVersion){
                db.execSQL("DROP TABLE IF EXISTS DBThumbs_music");
                db.execSQL("DROP TABLE IF EXISTS DBThumbs_musiccloud");
                db.execSQL("DROP TABLE IF EXISTS DBThumbs_musiccloud_origin");
                db.execSQL("DROP TABLE IF EXISTS DBThumbs_musicdlna");
                db.execSQL("DROP TABLE IF EXISTS DBThumbs_musicdlna_origin");
                ThumbsDBManager.DBThumbs.dropIndex(db);
                createTables(db);
                createIndex(db);
            }
            // Checked separately from the rebuild, e.g. 3 to 8 rebuilds and then calls Sys because
            // 3 < 7 <= 8, while 7 to 8 only rebuilds.
            if (oldVersion < UPDATE_DATABASE_VERSION_FROM_2_1_TO_2_2
                    && newVersion >= UPDATE_DATABASE_VERSION_FROM_2_1_TO_2_2) {
                Sys.editUpdateVersionSharedPreferenceAndSendBroadcast(mContext);
            }
        }

        /**
         * SQLiteOpenHelper's default downgrade throws; here a file from a newer schema is dropped
         * and rebuilt the same way as an upgrade.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS DBThumbs_music");
            db.execSQL("DROP TABLE IF EXISTS DBThumbs_musiccloud");
            db.execSQL("DROP TABLE IF EXISTS DBThumbs_musiccloud_origin");
            db.execSQL("DROP TABLE IF EXISTS DBThumbs_musicdlna");
            db.execSQL("DROP TABLE IF EXISTS DBThumbs_musicdlna_origin");
            ThumbsDBManager.DBThumbs.dropIndex(db);
            createTables(db);
            createIndex(db);
        }

        /**
         * Builds the same five tables that attachInfo maps and that the upgrade paths drop.
         */
        private void createTables(SQLiteDatabase db) {
            // local
            db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_MUSIC);
            // Cloud
            db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_MUSIC_CLOUD);
            db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_MUSIC_CLOUD_ORIGIN);
            // DLNA
            db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_MUSIC_DLNA);
            db.execSQL(ThumbsDBManager.DBThumbs.CREATE_TABLE_SQL_MUSIC_DLNA_ORIGIN);
        }

        /**
         * The table names passed here must match the tables created above, or execSQL fails when
         * building the index.
         */
        private void createIndex(SQLiteDatabase db) {
            String musicTableName = "DBThumbs_music";
            db.execSQL(ThumbsDBManager.DBThumbs.createIndexLocalIDLong(musicTableName));
            db.execSQL(ThumbsDBManager.DBThumbs.createIndexLocalID(musicTableName));

            // Cloud
            String cloudTableName = "DBThumbs_musiccloud";
            db.execSQL(ThumbsDBManager.DBThumbs.createIndexCloudID(cloudTableName));
            String cloudOriginTableName = "DBThumbs_musiccloud_origin";
            db.execSQL(ThumbsDBManager.DBThumbs.createIndexCloudOriginID(cloudOriginTableName));
            // DLNA
            String dlnaTableName = "DBThumbs_musicdlna";
            db.execSQL(ThumbsDBManager.DBThumbs.createIndexDlnaID(dlnaTableName));
            String dlnaOriginTableName = "DBThumbs_musicdlna_origin";
            db.execSQL(ThumbsDBManager.DBThumbs.createIndexDlnaOriginaID(dlnaOriginTableName));
        }

        /**
         * Deletes the old file only when its path starts with the primary external storage
         * directory; a path anywhere else is just logged and left in place.
         */
        public void deleteDBFile() {
            if (mDBFilePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                File f = new File(mDBFilePath);
                if (f.exists()) {
                    f.delete();
                }
            } else {
                L.i(TAG, "do not delete external thumb db: " + mDBFilePath);
            }
        }
    }

    /**
     * On mount, a current path that does not contain the mount point triggers a move to that
     * volume's thumbnail location, if it has one. On eject, a running move headed for that volume
     * is flagged, and a current path under the mount point is switched to the internal cache.
     */
    private class MountPointChangingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            Log.i(TAG, intent.getAction());

            if (Intent.ACTION_MEDIA_MOUNTED.equalsIgnoreCase(intent.getAction())) {
                // The data is the mount point as a file URI, which the "file" scheme in the filter
                // guarantees.
                String mountpath = intent.getData().getPath();
                // e.g. current "/data/app/cache/" and mount "/storage/sd1" gives -1, so a move
                // toward "/storage/sd1" is considered.
                if (mCurrentDBPath.indexOf(mountpath) == -1) {
                    L.i(TAG, "mounted external storage doesn't equal current db path, prepare to move thumbnail database to external storage.");
                    String _externaldir = Sys.getExternalThumbDBLocationPath(mContext, mountpath);
                    if (_externaldir != null) {
                        _externaldir = Sys.includeTrailingPathDelimitor(_externaldir);
                        startMoveDBThread(mCurrentDBPath + DATABASE_NAME, _externaldir + DATABASE_NAME);
                    }
                }
            } else if (Intent.ACTION_MEDIA_EJECT.equalsIgnoreCase(intent.getAction())) {
                String mountpath = intent.getData().getPath();
                // Flagging the thread stops its finally block from storing and applying a
                // directory on the removed volume.
                if (mMoveDBThread != null && mMoveDBThread.isAlive()) {
                    mMoveDBThread.checkDestinationPathRemoved(mountpath);
                }
                // Index 0 means the current directory lies under the ejected mount point, so the
                // database must leave it.
                if (mCurrentDBPath.indexOf(mountpath) == 0) {
                    L.i(TAG, "The umounted path is current db path, prepare to set current db path to internal storage.");
                    Sys.setCurrentThumbDBPath(mContext, getInternalStorageCache());
                    mHandler.sendEmptyMessage(MESSAGE_CURRENT_DB_PATH_CHANGED);
                }
            }
        }
    };

    /**
     * Runs only when the account state differs from mHasAccount. If the stored directory is the
     * internal cache it does nothing. Otherwise it looks up the external thumbnail location again:
     * it moves there if that differs from mCurrentDBPath, and falls back to the internal cache
     * when there is no location or no external storage.
     */
    private class CCDEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                L.e(TAG, "intent is null");
            } else {
                L.i(TAG, "action: " + intent.getAction());
                if ("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(intent.getAction())) {
                    boolean hasAccount = Sys.isSignedInAcerCloud(mContext);
                    if (hasAccount != mHasAccount) {
                        L.i(TAG, "AcerCloud account state is changed, hasAccount: " + hasAccount);
                        mHasAccount = hasAccount;

                        String _internalcachedir = getInternalStorageCache();
                        // This check uses the stored directory while the move check below uses
                        // mCurrentDBPath; the two differ until the handler applies a change.
                        String _currentDBPath = Sys.getCurrentThumbDBPath(context, _internalcachedir);
                        if (!_currentDBPath.equals(_internalcachedir)) {
                            String _externaldir = Sys.getExternalStorageDirectory(context);
                            if (_externaldir != null) {
                                String _externalcachedirectory = Sys.getExternalThumbDBLocationPath(mContext,
                                        _externaldir);
                                if (_externalcachedirectory != null) {
                                    _externalcachedirectory = Sys.includeTrailingPathDelimitor(_externalcachedirectory);
                                    if (!mCurrentDBPath.equals(_externalcachedirectory)) {
                                        startMoveDBThread(mCurrentDBPath + DATABASE_NAME,
                                                _externalcachedirectory + DATABASE_NAME);
                                    }
                                } else {
                                    Sys.setCurrentThumbDBPath(mContext, _internalcachedir);
                                    mHandler.sendEmptyMessage(MESSAGE_CURRENT_DB_PATH_CHANGED);
                                }
                            } else {
                                L.w(TAG, "external storage is missing, current thumb db path set to internal storage.");
                                Sys.setCurrentThumbDBPath(mContext, _internalcachedir);
                                mHandler.sendEmptyMessage(MESSAGE_CURRENT_DB_PATH_CHANGED);
                            }
                        } else {
                            L.i(TAG, "thumbnail db file path is in internal storage, nothing to do");
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the database into a temporary file and renames it to the final name, so a partial
     * copy sits under the temporary name. A destination that exists and is not empty is used as it
     * is. The finally block stores the destination directory and posts the swap whenever that
     * directory exists and no eject was flagged.
     */
    private class MoveDBThread extends Thread {
        private String mSrcPath;
        private String mDstPath;
        private static final String TEMP_FILE_NAME = "__TEMPFILE__";
        /**
         * Set from the receiver's thread by checkDestinationPathRemoved and read by this thread in
         * its finally block.
         */
        private boolean mDstPathRemoved = false;

        public MoveDBThread(String srcPath, String dstPath) {
            mSrcPath = srcPath;
            mDstPath = dstPath;
        }

        /**
         * Prefix match, e.g. destination "/storage/sd/x/ThumbsDatabases" and path "/storage/sd"
         * gives 0 and sets the flag.
         */
        public void checkDestinationPathRemoved(String path) {
            if (path != null && mDstPath.indexOf(path) == 0) {
                mDstPathRemoved = true;
            }
        }

        @Override
        public void run() {
            File srcfile = new File(mSrcPath);
            File dstfile = new File(mDstPath);
            File dstfilePatent = dstfile.getParentFile();

            try {
                if (dstfilePatent != null && !dstfilePatent.exists()) {
                    dstfilePatent.mkdirs();
                }

                // Returning here still runs the finally block, so the destination directory can
                // become current even with nothing copied.
                if (!srcfile.exists()) {
                    L.w(TAG, "source database file doesn't exists.");
                    return;
                }

                if (!dstfile.exists() || dstfile.length() == 0) {
                    // journal file
                    File journalfile = new File(mDstPath + "-journal");
                    if (journalfile.exists()) {
                        if (!journalfile.delete()) {
                            L.w(TAG, "Failure delete ext db journal file.");
                        }
                    }

                    // The temporary file sits in the destination's own directory, so renameTo
                    // stays on one volume.
                    String tempPath = Sys.includeTrailingPathDelimitor(dstfile.getParent()) + TEMP_FILE_NAME;
                    L.i(TAG, "tempPath: " + tempPath);
                    File tempfile = new File(tempPath);
                    if (tempfile.exists()) {
                        L.i(TAG, "target temp path already exists.");
                        if (!tempfile.delete()) {
                            L.w(TAG, "Failure delete temp file.");
                        }
                    }

                    Sys.copy(srcfile, tempfile);
                    if (dstfile.exists()) {
                        dstfile.delete();
                    }
                    tempfile.renameTo(dstfile);

                    // The source journal is copied after the main file so the destination pair
                    // matches the source pair.
                    File srcJournalFile = new File(mSrcPath + "-journal");
                    if (srcJournalFile.exists()) {
                        Sys.copy(srcJournalFile, journalfile);
                    }
                } else {
                    L.w(TAG, "destination db file already exists, apply the path directly.");
                }
            } catch (IOException e) {
                // A destination left behind by a failed copy is deleted; the finally block still
                // switches to this directory, so the helper there creates fresh tables.
                if (dstfile.exists()) {
                    dstfile.delete();
                }
                e.printStackTrace();
                L.e(TAG, "Copy db file failure.");
            } finally {
                if (!mDstPathRemoved && dstfilePatent != null && dstfilePatent.exists()) {
                    Sys.setCurrentThumbDBPath(mContext,
                            Sys.includeTrailingPathDelimitor(dstfilePatent.getAbsolutePath()));
                    mHandler.sendEmptyMessage(MESSAGE_CURRENT_DB_PATH_CHANGED);
                }
            }
            super.run();
        }
    }

    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * constructs the provider.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_CURRENT_DB_PATH_CHANGED:
                // A null default means a message that finds no stored directory is ignored.
                String _path = Sys.getCurrentThumbDBPath(mContext, null);
                if (_path != null) {
                    L.i(TAG, "MESSAGE_CURRENT_DB_PATH_CHANGED, use db path: " + _path);
                    File f = new File(_path);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    mCurrentDBPath = _path;

                    ThumbsDatabase _oldDb;
                    // mDb is replaced and the old helper closed under the provider's lock, which
                    // the delete, insert, query and update methods also hold.
                    synchronized (ThumbnailProvider.this) {
                        _oldDb = mDb;
                        mDb = new ThumbsDatabase(mContext, mCurrentDBPath);
                        _oldDb.close();
                    }

                    // Together with the check inside deleteDBFile, the old file is removed only
                    // when both the new and the old paths lie under the primary external storage
                    // directory, so an old file in the internal cache is kept.
                    if (mCurrentDBPath.indexOf(Environment.getExternalStorageDirectory().getAbsolutePath()) == 0) {
                        _oldDb.deleteDBFile();
                    }
                }
                break;
            default:
                L.w(TAG, "nothing to do, msg.what: " + msg.what);
                break;
            }
            super.handleMessage(msg);
        }
    };
}
