/*
 * Android service that rebuilds the provider's recently added table from two sources: songs the
 * device media store added within the last 30 days, and songs in a paired cloud PC's media table
 * updated within the same window. A start intent with the prepare action and a scan-type bitmask
 * launches a local worker thread, a cloud worker thread, or the local one followed by the cloud
 * one from its finally block. Each worker first checks whether its stored rows are stale. If they
 * are, it deletes them, turns cursor rows into RecentlyAddedItem values and bulk-inserts them in
 * batches of 300, tagged with media source 1 (local) or 2 (cloud). Workers post a delayed stop
 * message, and the main-thread handler stops the service only once neither worker is alive.
 */
package com.galdador.c5music.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.provider.CloudMediaProvider;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.utility.Sys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * A started service: it is driven by intents and holds the cloud SDK client, the paired PC id and
 * the two worker threads that its methods share.
 */
public class PlaylistSyncService extends Service {
    private static final String TAG = "RecentlyAddedService";

    public static final String ACTION_PREPARE_RECENTLY_ADDED = "RecentlyAdded";
    public static final String INTENT_RECENTLY_ADDED_SERVICE = "com.galdador.c5music.PlaylistSyncService";
    public static final String EXTRA_WHAT_ACTION = "com.galdador.c5music.action.EXTRA_WHAT_ACTION";
    public static final String EXTRA_SCAN_TYPE = "com.galdador.c5music.action.EXTRA_SCAN_TYPE";
    public static final String BROADCAST_RECENTLY_SCAN_FINISH = "com.galdador.c5music.broadcast.BROADCAST_RECENTLY_SCAN_FINISH";

    /**
     * Bit flags read from EXTRA_SCAN_TYPE; ALL is LOCAL | CLOUD, so a value of 3 runs both scans
     * and 2 runs only the cloud scan.
     */
    public static final int SCAN_TYPE_LOCAL = 0x0001;
    public static final int SCAN_TYPE_CLOUD = 0x0002;
    public static final int SCAN_TYPE_ALL   = 0x0003;
    /**
     * Message code posted to mHandler by the workers and by the early exits of the cloud path;
     * handling it calls stopService on the main thread.
     */
    public static final int MSG_STOP_SELF = 2;
    
    private Context mContext;
    public SharedPreferences mSharedPreferences = null;
    
    private PrepareRecentlyAddedThread mThread;
    private PrepareCloudRecentlyAddedThread mCloudThread;
    private CcdiClient mCcdClient;
    /**
     * Paired cloud PC id, read in prepareCloudRecentlyAddedThread and used by the cloud worker; -1
     * means no PC is paired, which ends the cloud path before a thread starts.
     */
    private long mCloudPCId = -1;
    /**
     * The MediaStore variant of parseFromCursor reads these columns by position, so this order and
     * that method's reads must stay in step.
     */
    private String[] mAudioProjection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATA, 
            MediaStore.Audio.Media.DISPLAY_NAME, 
            MediaStore.Audio.Media.SIZE, 
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.TITLE, 
            MediaStore.Audio.Media.DURATION, 
            MediaStore.Audio.Media.ALBUM, 
            MediaStore.Audio.Media.ALBUM_ID, 
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.COMPOSER
    };
    /**
     * The cloud variant of parseFromCursor reads these columns by position, so this order and that
     * method's reads must stay in step.
     */
    private String[] mCloudAudioProjection = {
            "object_id",
            "date_time_updated",
            "title",
            "file_size",
            "file_format",
            "duration_sec",
            "album_name",
            "album_id_ref",
            "collection_id_ref",
            "album_artist",
            "artist",
            "genre",
            "year",
            "composer",
            "disc_number",
            "track_number",
            "absolute_path"
    };
    /**
     * getLocalAlbumArt reads column 0 as the album id and column 1 as the art path.
     */
    private String[] mAlbumProjection = {
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM_ART
    };
    
    
    /**
     * Returning null means the service cannot be bound; it is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        mContext = this;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      //init CCDI
        mCcdClient = new CcdiClient(mContext, "YOUR_CCDI_APP_ID");
        // SDK init failures are only logged and the service keeps running; the cloud path calls
        // initSDK again before each cloud scan.
        try {
            mCcdClient.initSDK(mSDKIniListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            L.e(TAG, "CcdiClient initial error AcerCloudIllegalArgumentException!");
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            L.e(TAG, "CcdiClient initial error AcerCloudIllegalStateException!");
            e.printStackTrace();
        }
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY is returned for any request with a non-null action, including actions other
        // than the prepare action, which start no work.
        int startMode = START_STICKY;
        
        // A null intent, as the system delivers when it restarts a sticky service, stops the
        // service if no worker is alive and asks not to be restarted again.
        if (intent == null) {
            L.i(TAG, "onStartCommand, intent is null");
            stopService();
            startMode = START_NOT_STICKY;
            return startMode;
        }
        
        String what = intent.getStringExtra(EXTRA_WHAT_ACTION);
        if (what == null) {
            L.i(TAG, "onStartCommand, action is null");
            stopService();
            startMode = START_NOT_STICKY;
            return startMode;
        }
        
        // A missing scan type defaults to SCAN_TYPE_ALL, so both sources are scanned.
        if (what.equals(ACTION_PREPARE_RECENTLY_ADDED)) {
            int scanType = intent.getIntExtra(EXTRA_SCAN_TYPE, SCAN_TYPE_ALL);
            
            L.i(TAG, "onStartCommand: scan type = " + scanType);
            
            // Each bit is tested separately: scanType 3 gives local and cloud both true, 1 gives
            // local only, 2 gives cloud only.
            boolean needScanLocal = ((scanType & SCAN_TYPE_LOCAL) == SCAN_TYPE_LOCAL);
            boolean needScanCloud = ((scanType & SCAN_TYPE_CLOUD) == SCAN_TYPE_CLOUD);
            // With local requested, the cloud scan is chained: the local thread calls
            // prepareCloudRecentlyAddedThread from its finally block. If a local thread is still
            // running, the whole request is dropped, including its cloud bit.
            if (needScanLocal) {
                if (mThread == null || (!mThread.isAlive())) {
                    mThread = new PrepareRecentlyAddedThread(needScanCloud);
                    mThread.start();
                }
            } else {
                // Cloud only: the sign-in and pairing checks in prepareCloudRecentlyAddedThread
                // run here on the main thread.
                if (needScanCloud) {
                    prepareCloudRecentlyAddedThread();
                }
            }
        }
        
        return startMode;
    }
    
    @Override
    public void onDestroy() {
        try {
            // Releases the SDK client set up in onCreate; an illegal-state failure is only logged
            // before the service is torn down.
            mCcdClient.deInitSDK();
        } catch (AcerCloudIllegalStateException e) {
            L.e(TAG, "CcdiClient deInitSDK has AcerCloudIllegalStateException!");
            e.printStackTrace();
        }
        super.onDestroy();
    }
    
    /**
     * Only logs the init status; nothing waits on this callback before cloud calls are made.
     */
    private CcdiClient.OnSDKInitListener mSDKIniListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int status) {
            L.i(TAG, "initial ccdiclient result:"+status);
        }
        
    };
    
    /**
     * Gatekeeper for the cloud scan, called on the main thread from onStartCommand or on the local
     * worker from its finally block. When the user is not signed in or no PC id is stored, it
     * posts a delayed stop message instead of starting a thread, so the service can still shut
     * down.
     */
    private void prepareCloudRecentlyAddedThread() {
        if (!Sys.isSignedInAcerCloud(this)) {
            //Not sign in acer cloud service, do nothing.
            mHandler.sendEmptyMessageDelayed(MSG_STOP_SELF, 50);
            return;
        }
        
        try {
            mCcdClient.initSDK(mSDKIniListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            L.e(TAG, "CcdiClient initSDK has AcerCloudIllegalArgumentException!");
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            L.e(TAG, "CcdiClient initSDK has AcerCloudIllegalStateException!");
            e.printStackTrace();
        }

        // Reads the paired device id from the global shared preferences, with -1 as the default
        // when the key is absent.
        mCloudPCId = Sys.getCloudPCInfoInGlobalSP(PlaylistSyncService.this, "cloud_pc_device_id", -1L);

        if (mCloudPCId == -1) {
            //Cant find any paired CloudPC, do nothing.
            mHandler.sendEmptyMessageDelayed(MSG_STOP_SELF, 50);
            return;
        }

        // A new cloud worker starts only when none is running; a request that arrives during a
        // running cloud scan does nothing more.
        if (mCloudThread == null || (!mCloudThread.isAlive())) {
            mCloudThread = new PrepareCloudRecentlyAddedThread();
            mCloudThread.start();
        }
    }
    
    /**
     * Stops only when neither worker thread is alive; otherwise the call does nothing, and the
     * still-running worker posts its own MSG_STOP_SELF later to retry.
     */
    private void stopService() {
        L.i(TAG, "stopService()");
        if ((mCloudThread == null || (!mCloudThread.isAlive())) && 
                (mThread == null || (!mThread.isAlive()))) {
            L.i(TAG, "stopSelf()");
            stopSelf();
        }
    }
    
    /**
     * Listeners receive BROADCAST_RECENTLY_SCAN_FINISH with no extras.
     */
    private void sendScanFinishBroadcast() {
        L.i(TAG, "Scan music finished, send broadcast.");
        Intent intent = new Intent(BROADCAST_RECENTLY_SCAN_FINISH);
        sendBroadcast(intent);
    }
    
    /**
     * Clears rows whose _media_source is 1, the value the local worker writes.
     */
    private void deleteLocalRecentlyAddedData() {
        ContentResolver cr = mContext.getContentResolver();
        cr.delete(CloudMediaProvider.RecentlyAdded.CONTENT_URI, "_media_source = 1", null);
    }
    
    /**
     * Static so that any Context can clear the cloud rows; 2 is the _media_source value the cloud
     * worker writes.
     */
    public static void deleteCloudRecentlyAddedData(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(CloudMediaProvider.RecentlyAdded.CONTENT_URI, "_media_source = 2", null);
    }
    
    /**
     * Base for both workers, holding the time window and the staleness checks and queries they
     * share. The window is fixed when the thread object is constructed, so every check and query
     * made by one thread uses the same now and the same 30-day bound.
     */
    private class AbstractRecentlyAddedThread extends Thread {
        private static final String COLUMN_LATEST_TIME = "_latest_time";
        private static final String COLUMN_EARLIEST_TIME = "_earliest_time";
        /**
         * Set by interrupt() and returned by isInterrupted() in place of Thread's own interrupted
         * status.
         */
        private boolean isInterrupt = false;
        private long mNowTime = System.currentTimeMillis();
        /**
         * 30 days is 1000 * 60 * 60 * 24 * 30 = 2,592,000,000 ms; the 1000L literal makes the
         * product a long, since the value is larger than an int can hold.
         */
        private long m30DayAgo = mNowTime - (1000L * 60 * 60 * 24 * 30) ; // 30 days ago

        /**
         * One row for the recently added table. It is filled by one of the parse methods and
         * turned into ContentValues by getInsertContentValues. A parse method returns false when
         * the row must be skipped.
         */
        protected class RecentlyAddedItem {
            public String id = null;
            public long addedTime;
            public String displayName = null;
            public String mimeType = null;
            public String title = null;
            public String url = null;
            public long size = 0;
            public long duration = 0;
            public String album = null;
            public String albumArt = null;
            public String albumId = null;
            public String artist = null;
            public String albumArtist = null;
            public String genre = null;
            public String year = null;
            public String composer = null;
            public String discNumber = null;
            public int track = 0;
            public String deviceId = null;
            /**
             * mediaSource is 1 for local rows and 2 for cloud rows, matching the _media_source
             * filters used for deletes and staleness checks.
             */
            public String absolutePath = "";
            public int mediaSource = 0;
            
            
            /**
             * Fills the item from a row shaped by mAudioProjection, reading strictly by position,
             * and always returns true. DATE_ADDED is in seconds and is multiplied by 1000 into
             * addedTime in ms. albumArts maps album id to art path and genres maps song id to
             * genre name; a missing key leaves albumArt or genre null.
             */
            public boolean parseFromCursor(Cursor cursor, int mediaSource, HashMap<Long, String> albumArts, HashMap<Long, String> genres) {
                int index = 0;
                //MediaStore.Audio.Media._ID
                long tempId = cursor.getLong(index++);
                this.id = String.valueOf(tempId);
                //MediaStore.Audio.Media.DATE_ADDED
                addedTime = cursor.getLong(index++) * 1000;
                //MediaStore.Audio.Media.DATA
                url = cursor.getString(index++);
                //MediaStore.Audio.Media.DISPLAY_NAME
                displayName = cursor.getString(index++);
                //MediaStore.Audio.Media.SIZE
                size = cursor.getLong(index++);
                //MediaStore.Audio.Media.MIME_TYPE
                mimeType = cursor.getString(index++);
                //MediaStore.Audio.Media.TITLE
                title = cursor.getString(index++);
                //MediaStore.Audio.Media.DURATION
                duration = cursor.getLong(index++);
                //MediaStore.Audio.Media.ALBUM
                album = cursor.getString(index++);
                //MediaStore.Audio.Media.ALBUM_ID
                long tempAlbumId = cursor.getLong(index++);
                this.albumId = String.valueOf(tempAlbumId);
                //MediaStore.Audio.Media.ARTIST
                artist = cursor.getString(index++);
                //MediaStore.Audio.Media.TRACK
                track = cursor.getInt(index++);
                //MediaStore.Audio.Media.YEAR
                int intYear = cursor.getInt(index++);
                // A year of zero or below leaves year null, so the _year column is written as
                // null.
                if (intYear > 0) {
                    year = String.valueOf(intYear);
                }
                //MediaStore.Audio.Media.COMPOSER
                composer = cursor.getString(index++);
                
                // The lookups use the raw long ids rather than the strings stored above, because
                // both maps are keyed by Long.
                if (albumArts.containsKey(tempAlbumId)) {
                    albumArt = albumArts.get(tempAlbumId);
                }
                if (genres.containsKey(tempId)) {
                    genre = genres.get(tempId);
                }
                
                this.mediaSource = mediaSource;
                return true;
            }
            
            /**
             * Fills the item from a row shaped by mCloudAudioProjection, reading by position;
             * deviceId must already be set because the content and thumbnail URLs are built from
             * it. Returns false, so the row is skipped, when object_id is null or when
             * date_time_updated fails to parse or falls outside the 30-day window. duration_sec is
             * multiplied by 1000, e.g. 215 s becomes 215,000 ms.
             */
            public boolean parseFromCursor(Cursor cursor, int mediaSource, int proxyAgentPort) {
                int dataIdx = 0;
                //object_id
                id = cursor.getString(dataIdx++);
                if (id == null) {
                    L.w(TAG, "objectId is null, skip parsing.");
                    return false;
                }
                //date_time_updated
                String tempTimeStateString = String.valueOf(cursor.getLong(dataIdx++));
                // date_time_updated holds the digits of a yyyyMMddHHmmss timestamp stored in a
                // long, so it is turned back into a string and parsed with SimpleDateFormat in the
                // device's default time zone.
                if (!tempTimeStateString.equals("")) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    try {
                        Date date = simpleDateFormat.parse(tempTimeStateString);
                        addedTime = date.getTime();

                        if (!isWithin30Days(addedTime)) return false;

                    } catch (ParseException e) {
                        return false;
                    }
                }
                // title
                title = cursor.getString(dataIdx++);
                // file_size
                size = cursor.getLong(dataIdx++);
                
                //file extension
                String extension = cursor.getString(dataIdx++);
                // The MIME lookup receives the lowercased extension, e.g. MP3 is looked up as mp3;
                // an extension the map does not know leaves mimeType null.
                if (extension != null) {
                    extension = extension.toLowerCase();
                }
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                mimeType = mime;
                // file name = file title + . + file extension
                if (title != null && extension != null) {
                    displayName = title + "." + extension;
                }
                // duration_sec
                duration = cursor.getLong(dataIdx++) * 1000;
                // album_name
                album = cursor.getString(dataIdx++);
                // album_id_ref
                String collectionId = cursor.getString(dataIdx++);
                // collection_id_ref
                albumId = cursor.getString(dataIdx++);
                // album_artist
                albumArtist = cursor.getString(dataIdx++);
                // artist
                artist = cursor.getString(dataIdx++);
                // genre
                genre = cursor.getString(dataIdx++);
                // year
                year = cursor.getString(dataIdx++);
                // composer
                composer = cursor.getString(dataIdx++);
                // disc number
                discNumber = cursor.getString(dataIdx++);
                // track number
                track = cursor.getInt(dataIdx++);
                // absolute path
                absolutePath = cursor.getString(dataIdx++);
                
                // Both URLs carry the proxy agent port, which is -1 if the port lookup failed. The
                // object id is Base64 encoded with NO_WRAP, so the encoded text contains no line
                // breaks.
                url = CloudMediaManager.getContentUrl(deviceId, proxyAgentPort,
                                Base64.encodeToString(id.getBytes(), Base64.NO_WRAP), extension);

                // The value read from the album_id_ref column, held in collectionId, is Base64
                // encoded for the thumbnail URL. The value read from collection_id_ref, held in
                // albumId, is passed beside it with a jpg extension.
                albumArt = CloudMediaManager.getThumbUrl(deviceId, proxyAgentPort,
                                Base64.encodeToString(collectionId.getBytes(), Base64.NO_WRAP), albumId, "jpg");

                this.mediaSource = mediaSource;
                return true;
            }

            /**
             * Fills the item from a map keyed by MediaStore column names, with albumArts keyed by
             * album id string. Absent values go through Sys.preventNullString with a default such
             * as "" or "0", but a non-numeric size, duration or track makes parseLong or parseInt
             * throw NumberFormatException.
             */
            public boolean parseFromMap(HashMap<String, String> map, HashMap<String, String> albumArts, int mediaSource) {
                //MediaStore.Audio.Media._ID
                this.id = map.get(MediaStore.Audio.Media._ID);
                // Without an _ID the row cannot be stored, so it is rejected before any other
                // field is read.
                if (this.id == null) {
                    return false;
                }

                //MediaStore.Audio.Media.DATE_MODIFIED
                String tempTimeStateString = Sys.preventNullString(map.get(MediaStore.Audio.Media.DATE_MODIFIED), "");

                // An empty date string skips the window check and leaves addedTime at 0; a
                // non-empty one must parse as yyyyMMddHHmmss and fall inside the window.
                if (!tempTimeStateString.equals("")) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

                    try {
                        Date date = simpleDateFormat.parse(tempTimeStateString);
                        addedTime = date.getTime();

                        if (!isWithin30Days(addedTime)) return false;

                    } catch (ParseException e) {
                        return false;
                    }
                }

                //MediaStore.Audio.Media.DATA
                url = Sys.preventNullString(map.get(MediaStore.Audio.Media.DATA), "");
                //MediaStore.Audio.Media.DISPLAY_NAME
                displayName = Sys.preventNullString(map.get(MediaStore.Audio.Media.DISPLAY_NAME), "");
                //MediaStore.Audio.Media.SIZE
                size = Long.parseLong(Sys.preventNullString(map.get(MediaStore.Audio.Media.SIZE), "0"));
                //MediaStore.Audio.Media.MIME_TYPE
                mimeType = Sys.preventNullString(map.get(MediaStore.Audio.Media.MIME_TYPE), "");
                //MediaStore.Audio.Media.TITLE
                title = map.get(MediaStore.Audio.Media.TITLE);
                // A missing title rejects the row even though the earlier fields are already
                // filled.
                if (title == null) {
                    return false;
                }
                //MediaStore.Audio.Media.DURATION
                duration = Long.parseLong(Sys.preventNullString(map.get(MediaStore.Audio.Media.DURATION), "0"));
                //MediaStore.Audio.Media.ALBUM
                album = Sys.preventNullString(map.get(MediaStore.Audio.Media.ALBUM), "");
                //MediaStore.Audio.Media.ALBUM_ID
                albumId = Sys.preventNullString(map.get(MediaStore.Audio.Media.ALBUM_ID), "");
                // albumArt defaults to "" and is looked up only for a non-empty album id.
                albumArt = "";
                if (!albumId.equals("") && albumArts.containsKey(albumId)) {
                    albumArt = albumArts.get(albumId);
                }
                //MediaStore.Audio.Media.ARTIST
                artist = Sys.preventNullString(map.get(MediaStore.Audio.Media.ARTIST), "");
                //MediaStore.Audio.Genres.NAME
                genre = Sys.preventNullString(map.get(MediaStore.Audio.Genres.NAME), "");
                //MediaStore.Audio.Media.TRACK
                track = Integer.parseInt(Sys.preventNullString(map.get(MediaStore.Audio.Media.TRACK), "0"));

                // absolutePath repeats the DATA value, so url and absolutePath hold the same path
                // in this variant.
                absolutePath = Sys.preventNullString(map.get(MediaStore.Audio.Media.DATA), "");

                this.mediaSource = mediaSource;
                return true;
            }
            
            /**
             * Inserts this item alone through the provider and reports success when the returned
             * URI's last segment parses to an id above 0. It writes fewer columns than
             * getInsertContentValues (no album artist, year, composer or disc number), and the
             * workers shown use the batched path instead.
             */
            @Deprecated
            public boolean saveToDB() {
                boolean result = false;
                ContentResolver cr = mContext.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("_object_id", id);
                values.put("_data", url);
                values.put("_added_time", addedTime);
                values.put("_display_name", displayName);
                values.put("_size", size);
                values.put("_mime_type", mimeType);
                values.put("_title", title);
                values.put("_duration", duration);
                values.put("_album", album);
                values.put("_album_art", albumArt);
                values.put("_artist", artist);
                values.put("_genre", genre);
                values.put("_track", track);
                values.put("_media_source", mediaSource);
                values.put("_device_id", deviceId);
                values.put("_absolute_path", absolutePath);
                values.put("_album_id", albumId);
                Uri uri = cr.insert(CloudMediaProvider.RecentlyAdded.CONTENT_URI, values);
                if (uri != null) {
                    long raId = Long.parseLong(uri.getLastPathSegment());
                    if (raId > 0) {
                        result = true;
                    }
                }
                return result;
            }

            /**
             * Maps the fields onto the recently added table's column names; the workers collect
             * these values and hand them to bulkInsert in batches.
             */
            public ContentValues getInsertContentValues() {
                ContentValues values = new ContentValues();
                values.put("_object_id", id);
                values.put("_data", url);
                values.put("_added_time", addedTime);
                values.put("_display_name", displayName);
                values.put("_size", size);
                values.put("_mime_type", mimeType);
                values.put("_title", title);
                values.put("_duration", duration);
                values.put("_album", album);
                values.put("_album_art", albumArt);
                values.put("_album_artist", albumArtist);
                values.put("_artist", artist);
                values.put("_genre", genre);
                values.put("_track", track);
                values.put("_media_source", mediaSource);
                values.put("_device_id", deviceId);
                values.put("_absolute_path", absolutePath);
                values.put("_album_id", albumId);
                values.put("_year", year);
                values.put("_composer", composer);
                values.put("_disc_number", discNumber);
                return values;
            }
        }
        
        /**
         * The field initializers run here, capturing mNowTime and m30DayAgo for the life of this
         * thread object.
         */
        public AbstractRecentlyAddedThread() {
            super();
        }
        
        @Override
        public void interrupt() {
            this.isInterrupt = true;
            super.interrupt();
        }

        @Override
        public boolean isInterrupted() {
            return isInterrupt;
        }

        /**
         * Both ends are inclusive: with mNowTime N, a value of N - 2,592,000,000 passes and one
         * millisecond earlier fails.
         */
        protected boolean isWithin30Days(long value) {
            return value >= m30DayAgo && value <= mNowTime;
        }
        
        /**
         * Returns true, meaning rebuild, when no local rows are stored, when the newest media
         * store DATE_ADDED reads as 0, when the oldest stored row has left the window, when the
         * newest stored row is later than the clock, or when the newest stored time differs from
         * the newest DATE_ADDED in ms. Example: a newest stored time of 7,000 ms and a newest
         * DATE_ADDED of 7 s compare equal, so with the other checks passing the result is false.
         */
        protected boolean isNeedSyncLocalRecentlyAdded() {
            boolean result = false;
            Cursor c = null;
            long localTime = 0;
            // Recently added times are stored in milliseconds
            long localEarliestTime = 0;
            long mediaTime = 0;
            // Find the latest and earliest added time in the recently added table
            c = getContentResolver().query(CloudMediaProvider.RecentlyAdded.CONTENT_URI, 
                    new String[]{"max(_added_time) as '" + COLUMN_LATEST_TIME + "'",
                                 "min(_added_time) as '" + COLUMN_EARLIEST_TIME + "'"},
                    "_media_source=1",
                    null, null);
            // The aggregate query yields at most one row, so only the first row is read; the
            // cursor is closed before the second query.
            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        localTime = c.getLong(c.getColumnIndexOrThrow(COLUMN_LATEST_TIME));
                        localEarliestTime = c.getLong(c.getColumnIndexOrThrow(COLUMN_EARLIEST_TIME));
                    }
                }
                c.close();
                c = null;
            }
            
            // A latest time of 0 means there are no local rows to trust, so a rebuild is needed.
            if (localTime == 0) {
                // The corresponding table has no data, or invalid data.
                result = true;
                return result;
            }

            // Find the song that has latest date_added value in the Media table
            c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"max(" + MediaStore.Audio.Media.DATE_ADDED + ") as '" + COLUMN_LATEST_TIME + "'"}, null, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        mediaTime = c.getLong(c.getColumnIndexOrThrow(COLUMN_LATEST_TIME));
                    }
                }
                c.close();
                c = null;
            }
            
            // With no media store time to compare against, a rebuild is chosen.
            if (mediaTime == 0) {
                // The corresponding table has no data, or invalid data.
                result = true;
                return result;
            }

            // DATE_ADDED is in seconds while stored times are in ms, e.g. 7 becomes 7,000.
            mediaTime = mediaTime * 1000;
            L.i(TAG, "compare localTime & mediaTime, " +
                    "localTime = " + localTime + ", mediaTime = " + mediaTime);

            // The values check with 30 days ago.
            if (localEarliestTime < m30DayAgo) return true;

            // Stored time is in the future, e.g. the device clock changed.
            if (localTime > System.currentTimeMillis()) return true;

            // Any difference, newer or older, triggers a rebuild; the media store side is not
            // limited to the window.
            if (mediaTime != localTime) result = true;

            return result;
        }
        
        /**
         * Applies the same staleness rules as the local check to rows with _media_source 2,
         * comparing them against the newest date_time_updated in the paired PC's table at psnUri.
         * That value is in yyyyMMddHHmmss digit form, so it is parsed to ms before the comparison,
         * and a parse failure counts as stale.
         */
        protected boolean isNeedSyncCloudRecentlyAdded(Uri psnUri) {
            boolean result = false;
            Cursor c = null;
            long localTime = 0;
            // Recently added times are stored in milliseconds
            long localEarliestTime = 0;
            long cloudTime = 0;
            // Find the latest and earliest added time in the recently added table
            c = getContentResolver().query(CloudMediaProvider.RecentlyAdded.CONTENT_URI, 
                    new String[]{"max(_added_time) as '" + COLUMN_LATEST_TIME + "'",
                                 "min(_added_time) as '" + COLUMN_EARLIEST_TIME + "'"},
                    "_media_source=2",
                    null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        localTime = c.getLong(c.getColumnIndexOrThrow(COLUMN_LATEST_TIME));
                        localEarliestTime = c.getLong(c.getColumnIndexOrThrow(COLUMN_EARLIEST_TIME));
                    }
                }
                c.close();
                c = null;
            }
            
            if (localTime == 0) {
                // The corresponding table has no data, or invalid data.
                result = true;
                return result;
            }
            
            // Find the song that has latest date_time_updated value in the cloud media table
            c = getContentResolver().query(psnUri,
                    new String[]{"max(date_time_updated) as '" + COLUMN_LATEST_TIME + "'"}, null, null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    if (c.moveToFirst()) {
                        cloudTime = c.getLong(c.getColumnIndexOrThrow(COLUMN_LATEST_TIME));
                    }
                }
                c.close();
                c = null;
            }
            
            if (cloudTime == 0) {
                // The corresponding table has no data, or invalid data.
                result = true;
                return result;
            }
            
            // Converts the digit-form timestamp to ms in the default time zone, so it can be
            // compared with stored _added_time values.
            String tempTimeStateString = String.valueOf(cloudTime);
            if (!tempTimeStateString.equals("")) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                try {
                    Date date = simpleDateFormat.parse(tempTimeStateString);
                    cloudTime = date.getTime();
                } catch (ParseException e) {
                    L.w(TAG, "Parse string to dateTime failed, mediaTime = " + cloudTime);
                    return true;
                }
            }

            L.i(TAG, "compare localTime & mediaTime, " +
                    "localTime = " + localTime + ", mediaTime = " + cloudTime);

            // The values check with 30 days ago.
            if (localEarliestTime < m30DayAgo) return true;

            // Stored time is in the future, e.g. the device clock changed.
            if (localTime > System.currentTimeMillis()) return true;

            // Any difference, newer or older, triggers a rebuild.
            if (cloudTime != localTime) result = true;

            return result;
        }
        
        /**
         * DATE_ADDED is in seconds, so both window bounds are divided by 1000, and integer
         * division truncates, e.g. 12,345 ms becomes 12 s. Returns null when no resolver is
         * available.
         */
        protected Cursor queryAllSongsFromMediaStore() {
            // Query songs from media store: they are current songs in the device.
            Cursor mediaCursor = null;
            ContentResolver resolver = mContext.getContentResolver();
            if (resolver != null) {
                mediaCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                        mAudioProjection, MediaStore.Audio.Media.DATE_ADDED + " >= " + m30DayAgo/1000 +
                                " AND " + MediaStore.Audio.Media.DATE_ADDED + " <= " + mNowTime/1000, null, null);
            }
            return mediaCursor;
        }
        
        protected void deleteRecentlyPlayedData() {
            ContentResolver cr = mContext.getContentResolver();
            // _played_time is compared in ms against the window start, removing recently played
            // rows older than 30 days.
            cr.delete(CloudMediaProvider.RecentlyPlayed.CONTENT_URI, "_played_time < " + m30DayAgo, null);
        }
        
        /**
         * Builds an album id to art path map over every album. The map may hold null paths, and
         * the cursor is closed in finally even if reading fails.
         */
        protected HashMap<Long, String> getLocalAlbumArt() {
            HashMap<Long, String> result = new HashMap<Long, String>();
            ContentResolver resolver = mContext.getContentResolver();
            if (resolver != null) {
                Cursor cursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
                        mAlbumProjection, null, null, null);
                if (cursor != null) {

                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                long albumId = cursor.getLong(0);
                                String path = cursor.getString(1);
                                result.put(albumId, path);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
            return result;
        }
    }
    
    /**
     * Worker that rebuilds the cloud rows. It reads mCloudPCId from the service, so
     * prepareCloudRecentlyAddedThread must have stored a valid id before starting it.
     */
    private class PrepareCloudRecentlyAddedThread extends AbstractRecentlyAddedThread {
        
        /**
         * -1 until getProxyAgentPort succeeds; if that call fails, it stays -1 and still goes into
         * the built URLs.
         */
        private int mProxyAgentPort = -1;
        private Uri mPsnUri = null;
        
        @Override
        public void run() {
            // No Runnable is passed to this thread, so super.run() does nothing.
            super.run();
            try {
                mProxyAgentPort = mCcdClient.getProxyAgentPort();
            } catch (AcerCloudException e1) {
                L.e(TAG, "getProxyAgentPort has AcerCloudException!!");
                e1.printStackTrace();
            }
            mPsnUri = CloudMediaManager.getMediaTableUri(PlaylistSyncService.this, mCloudPCId);
            Cursor audioCursor = null;

            try {
                // When the rows are up to date, returning skips the broadcast, but the finally
                // block still posts the stop message.
                boolean needSync = isNeedSyncCloudRecentlyAdded(mPsnUri);
                if (!needSync) {
                    // Data is already up-to-date. Do nothing.
                    return;
                }

                // Cloud rows are cleared before the fresh ones are inserted, so the table is
                // rebuilt rather than merged.
                deleteCloudRecentlyAddedData(mContext);
                
                // No selection is given: every row is read, and parseFromCursor drops those
                // outside the window.
                audioCursor = getContentResolver()
                        .query(mPsnUri,
                                mCloudAudioProjection, null, null, null);

                ArrayList<ContentValues> entries = new ArrayList<ContentValues>();
                if (audioCursor != null) {
                    L.i(TAG, "cloud media cursor size: " + audioCursor.getCount());
                    if (audioCursor.moveToFirst()) {
                        do {
                            RecentlyAddedItem tempItem = new RecentlyAddedItem();
                            // The PC id is written as 16 zero-padded hex digits, e.g. 255 becomes
                            // 00000000000000ff; it must be set before parsing because the URLs use
                            // it.
                            tempItem.deviceId = String.format("%016x", mCloudPCId);

                            // Rows that parse rejects are skipped. Batches of 300 keep each
                            // bulkInsert bounded, e.g. 650 kept rows go in as 300, 300, then 50
                            // after the loop.
                            if (tempItem.parseFromCursor(audioCursor, 2, mProxyAgentPort)) {
                                entries.add(tempItem.getInsertContentValues());
                                if (entries.size() >= 300) { 
                                    L.i(TAG, "valuesList size: " + entries.size());
                                    mContext.getContentResolver().bulkInsert(CloudMediaProvider.RecentlyAdded.CONTENT_URI,
                                            entries.toArray(new ContentValues[entries.size()]));
                                    entries.clear();
                                }
                            }
                        } while (audioCursor.moveToNext());
                    }
                    if (!audioCursor.isClosed()) {
                        audioCursor.close();
                        audioCursor = null;
                    }
                }
                // Inserts the remainder smaller than 300 left after the last full batch.
                if (entries.size() > 0) {
                    mContext.getContentResolver().bulkInsert(CloudMediaProvider.RecentlyAdded.CONTENT_URI,
                            entries.toArray(new ContentValues[entries.size()]));
                }
                // Reached only when the whole scan ran without an exception.
                sendScanFinishBroadcast();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (audioCursor != null && (!audioCursor.isClosed())) {
                    audioCursor.close();
                }
                // The delay gives this thread time to return from run() before stopService checks
                // isAlive.
                mHandler.sendEmptyMessageDelayed(MSG_STOP_SELF, 50);
            }
        }
    }

    /**
     * Worker that rebuilds the local rows and, when built with scanCloud true, hands off to the
     * cloud path when it ends.
     */
    private class PrepareRecentlyAddedThread extends AbstractRecentlyAddedThread {
        
        private boolean mScanCloud = false;
        
        public PrepareRecentlyAddedThread(boolean scanCloud) {
            super();
            mScanCloud = scanCloud;
        }
        
        @Override
        public void run() {
            super.run();
            Cursor mediaCursor = null;
            try {
                // Skipping here still runs the finally block, so the cloud hand-off or the
                // broadcast happens regardless.
                boolean needSync = isNeedSyncLocalRecentlyAdded();
                if (!needSync) {
                    // Data is already up-to-date. Do nothing.
                    return;
                }

                // Both deletions happen only when a rebuild is needed, and recently played rows
                // older than the window are pruned along with them.
                deleteLocalRecentlyAddedData();
                deleteRecentlyPlayedData();
                
                // Get all album art. Store to local HashMap.
                // Find the correct album art from this HashMap in case need.
                HashMap<Long, String> albumArts = getLocalAlbumArt();
                // Get all genres from media store.
                HashMap<Long, String> genres = getGenreMap();
                
                // Get all audio within 30 days.
                mediaCursor = queryAllSongsFromMediaStore();
                if (mediaCursor != null) {
                    if (mediaCursor.moveToFirst()) {
                        ArrayList<ContentValues> entries = new ArrayList<ContentValues>();
                        // android_id from Settings.Secure is read once and stamped on every local
                        // row as its device id.
                        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), "android_id");
                        do {
                            RecentlyAddedItem tempItem = new RecentlyAddedItem();
                            tempItem.deviceId = deviceId;
                            // Batches of 300 work as in the cloud worker, with the remainder
                            // inserted after the loop.
                            if (tempItem.parseFromCursor(mediaCursor, 1, albumArts, genres)) {
                                entries.add(tempItem.getInsertContentValues());
                                if (entries.size() >= 300) {
                                    mContext.getContentResolver().bulkInsert(CloudMediaProvider.RecentlyAdded.CONTENT_URI,
                                            entries.toArray(new ContentValues[entries.size()]));
                                    entries.clear();
                                }
                            }
                        } while (mediaCursor.moveToNext());
                        if (entries.size() > 0) {
                            mContext.getContentResolver().bulkInsert(CloudMediaProvider.RecentlyAdded.CONTENT_URI,
                                    entries.toArray(new ContentValues[entries.size()]));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether the scan succeeded, failed or was skipped. With a cloud scan
                // pending the finish broadcast is left to the cloud path; otherwise it is sent
                // here.
                if (mScanCloud) {
                    prepareCloudRecentlyAddedThread();
                } else {
                    sendScanFinishBroadcast();
                }
                if (mediaCursor != null && (!mediaCursor.isClosed())) {
                    mediaCursor.close();
                    mediaCursor = null;
                }
                // Posted after any cloud thread has been started, so stopService still sees that
                // thread alive and leaves the service running.
                mHandler.sendEmptyMessageDelayed(MSG_STOP_SELF, 50);
            }
        }
    }
    
    /**
     * Builds a song id to genre name map by reading each genre's members URI. A song in several
     * genres keeps the name of the last genre visited, because later puts overwrite earlier ones.
     * Any exception is printed and the map built so far is returned.
     */
    private HashMap<Long, String> getGenreMap() {
        final String[] GENRE_PROJECTION = new String[] {
                MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME
        };
        HashMap<Long, String> result = new HashMap<Long, String>();
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;
        try {
            // Get genre list.
            c = cr.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, GENRE_PROJECTION,
                    null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        int idCol = c.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);
                        int nameCol = c.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
                        
                        String genreId = c.getString(idCol);
                        Uri uri = null;
                        // The members URI appends the genre id and /members to the genres URI,
                        // e.g. id 4 gives .../4/members; a null id yields no query.
                        if (genreId != null) {
                            // Get all songs in corresponding genre: we only care for their ID.
                            uri = Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/" + genreId + "/members");
                        }
                        
                        Cursor cc = null;
                        if (uri != null) {
                            cc = cr.query(uri, new String[] {
                                    MediaStore.Audio.Media._ID
                            }, null, null, null);
                        }
                        if (cc != null) {
                            try {
                                if (cc.moveToFirst()) {
                                    do {
                                        int songIdCol = cc.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                                        long songId = cc.getLong(songIdCol);
                                        result.put(songId, c.getString(nameCol));
                                    } while (cc.moveToNext());
                                }
                            } finally {
                                // Each members cursor is closed before the next genre is visited.
                                cc.close();
                                cc = null;
                            }
                        }
                    } while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }
    
    /**
     * Created during service construction on the main thread, so messages posted by worker threads
     * are handled there and stopService runs on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Other message codes are ignored.
            if (msg.what == MSG_STOP_SELF) {
                stopService();
            }
        }
    };
}
