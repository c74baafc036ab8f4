/*
 * Stand-in for the maker's base library class DownloadManager: the download queue of pinned
 * cloud-PC tracks. The queue is the rows of the app's cloud media table (music_<pcId>) with
 * direction 1 and status 4 (waiting); one worker thread fetches each track over HTTP from the
 * proxy agent's content URL into the download location (status 2, then 8 done or 16 failed),
 * keeps the track's record of the download table (DMProvider) in step, and broadcasts
 * ACTION_DOWNLOAD_STATUS as it goes and the queue count for TransmissionCountReceiver.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5music.provider.PinDbProvider;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.utility.DownloadDefines.DBDownload;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.receiver.TransmissionCountReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager {
    private static final String TAG = "DownloadManager";

    /** A transfer row changed: extras below; UploadManager sends the same extras for uploads. */
    public static final String ACTION_DOWNLOAD_STATUS = "com.galdador.cloudbaselib.action.DOWNLOAD_STATUS";
    public static final String EXTRA_ID = "com.galdador.cloudbaselib.extra.ID";
    public static final String EXTRA_OBJECT_ID = "com.galdador.cloudbaselib.extra.OBJECT_ID";
    public static final String EXTRA_STATUS = "com.galdador.cloudbaselib.extra.STATUS";
    public static final String EXTRA_DIRECTION = "com.galdador.cloudbaselib.extra.DIRECTION";
    public static final String EXTRA_SOURCE = "com.galdador.cloudbaselib.extra.SOURCE";
    public static final String EXTRA_PERCENTAGE = "com.galdador.cloudbaselib.extra.PERCENTAGE";
    public static final String EXTRA_LOCAL_COPY_PATH = "com.galdador.cloudbaselib.extra.LOCAL_COPY_PATH";
    public static final String EXTRA_COLLECTION_ID = "com.galdador.cloudbaselib.extra.COLLECTION_ID";
    public static final String EXTRA_ARTIST = "com.galdador.cloudbaselib.extra.ARTIST";
    public static final String EXTRA_GENRE = "com.galdador.cloudbaselib.extra.GENRE";

    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_DOWNLOAD = 1;
    public static final int DIRECTION_UPLOAD = 2;
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int STATUS_WAITING = 4;
    public static final int STATUS_DONE = 8;
    public static final int STATUS_FAILED = 16;
    public static final int STATUS_DEFAULT = 33;

    static final String[] ROW_PROJECTION = {
        "_id", "object_id", "file_format", "file_size", "local_copy_path", "status", "direction",
        "collection_id_ref", "artist", "genre", "source"
    };
    private static final String DOWNLOAD_FOLDER = "CloudMusic";

    private static final Object sLock = new Object();
    private static Thread sWorker;
    private static boolean sKicked;
    private static volatile String sCurrentObjectId;
    private static volatile boolean sCancelCurrent;
    private static volatile int sCurrentPercent;

    private final Context mContext;

    public DownloadManager(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    /** One row of the cloud media table, as the transfer managers read it. */
    public static class Row {
        public long id;
        public String objectId;
        public String fileFormat;
        public long fileSize;
        public String localCopyPath;
        public int status;
        public int direction;
        public int source;
        public String collectionId;
        public String artist;
        public String genre;

        public static Row from(Cursor c) {
            Row r = new Row();
            r.id = c.getLong(c.getColumnIndexOrThrow("_id"));
            r.objectId = c.getString(c.getColumnIndexOrThrow("object_id"));
            r.fileFormat = c.getString(c.getColumnIndexOrThrow("file_format"));
            r.fileSize = c.getLong(c.getColumnIndexOrThrow("file_size"));
            r.localCopyPath = c.getString(c.getColumnIndexOrThrow("local_copy_path"));
            r.status = c.getInt(c.getColumnIndexOrThrow("status"));
            r.direction = c.getInt(c.getColumnIndexOrThrow("direction"));
            r.source = c.getInt(c.getColumnIndexOrThrow("source"));
            r.collectionId = c.getString(c.getColumnIndexOrThrow("collection_id_ref"));
            r.artist = c.getString(c.getColumnIndexOrThrow("artist"));
            r.genre = c.getString(c.getColumnIndexOrThrow("genre"));
            return r;
        }
    }

    // ---- called by the app and the library's screens ----

    /** The storage went away: the track being fetched goes back to failed (16) and the worker stops. */
    public void actionSdcardRemoved() {
        stopCurrent(STATUS_FAILED);
    }

    public void pauseAllDownload() {
        setPausedByUser(mContext, true);
        stopCurrent(STATUS_WAITING);
    }

    // the track being fetched is cancelled and its row gets this status
    private void stopCurrent(int status) {
        String current = sCurrentObjectId;
        if (current != null) {
            sCancelCurrent = true;
            resetRow(mContext, current, STATUS_IN_PROGRESS, status);
        }
        sendCount(mContext, DIRECTION_DOWNLOAD);
    }

    /** Clears the pause; failed and stale tracks wait again and the worker starts. */
    public void resumeAllDownload() {
        setPausedByUser(mContext, false);
        requeueUnfinished(mContext);
        startQueue(mContext);
    }

    /** Drops the whole queue: every unfinished track is unpinned, and so are the collections they are in. */
    public void stopAllDownload() {
        if (sCurrentObjectId != null) {
            sCancelCurrent = true;
        }
        Uri table = mediaTableUri(mContext);
        if (table == null) {
            return;
        }
        PinManager pins = new PinManager(mContext);
        for (Row r : rows(mContext, table, "direction = ? AND status IN (2, 4, 16)",
                new String[] {String.valueOf(DIRECTION_DOWNLOAD)})) {
            pins.removeAlbumKey(r.collectionId);
            pins.removeAlbumKey(r.artist);
            pins.removeAlbumKey(r.genre);
            unpin(mContext, r.objectId);
        }
        sendCount(mContext, DIRECTION_DOWNLOAD);
    }

    /** The user's pause, kept where Sys.isDownloadPausedByUser reads it. */
    public static boolean isPausedByUser(Context context) {
        return Sys.isDownloadPausedByUser(context);
    }

    private static void setPausedByUser(Context context, boolean paused) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(Sys.PREF_DOWNLOAD_PAUSED_BY_USER, paused).commit();
    }

    // ---- shared with PinManager, UploadManager, DownloadStorageHandler and DownloadService ----

    /** The signed-in user's cloud media table, or null when there is no cloud PC. */
    public static Uri mediaTableUri(Context context) {
        long pcId = GlobalPreferencesManager.getLong(context, "cloud_pc_device_id", -1);
        if (pcId == -1 || pcId == Long.MAX_VALUE) {
            return null;
        }
        return CloudMediaManager.getMediaTableUri(context, pcId);
    }

    static Cursor query(Context context, Uri table, String selection, String[] args) {
        try {
            return context.getContentResolver().query(table, ROW_PROJECTION, selection, args, "download_order, _id");
        } catch (RuntimeException e) {
            L.e(TAG, "query failed: " + e.getMessage());
            return null;
        }
    }

    /** The rows of a selection, read before the caller changes any of them. */
    static List<Row> rows(Context context, Uri table, String selection, String[] args) {
        List<Row> rows = new ArrayList<Row>();
        Cursor c = query(context, table, selection, args);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    rows.add(Row.from(c));
                }
            } finally {
                c.close();
            }
        }
        return rows;
    }

    static Row findRow(Context context, Uri table, String objectId) {
        if (table == null || objectId == null) {
            return null;
        }
        return firstRow(context, table, "object_id = ?", new String[] {objectId});
    }

    private static Row firstRow(Context context, Uri table, String selection, String[] args) {
        Cursor c = query(context, table, selection, args);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? Row.from(c) : null;
        } finally {
            c.close();
        }
    }

    static int update(Context context, Uri table, ContentValues values, String selection, String[] args) {
        try {
            return context.getContentResolver().update(table, values, selection, args);
        } catch (RuntimeException e) {
            L.e(TAG, "update failed: " + e.getMessage());
            return 0;
        }
    }

    public static void sendStatus(Context context, String action, Row r, int percentage) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ID, r.id);
        intent.putExtra(EXTRA_OBJECT_ID, r.objectId);
        intent.putExtra(EXTRA_STATUS, r.status);
        intent.putExtra(EXTRA_DIRECTION, r.direction);
        intent.putExtra(EXTRA_SOURCE, r.source);
        intent.putExtra(EXTRA_PERCENTAGE, percentage);
        intent.putExtra(EXTRA_LOCAL_COPY_PATH, r.localCopyPath);
        intent.putExtra(EXTRA_COLLECTION_ID, r.collectionId);
        intent.putExtra(EXTRA_ARTIST, r.artist);
        intent.putExtra(EXTRA_GENRE, r.genre);
        context.sendBroadcast(intent);
    }

    /** Broadcasts the queue size of this direction for TransmissionCountReceiver; returns it. */
    public static int sendCount(Context context, int direction) {
        int count = Sys.getTransmissionCount(context, direction);
        Intent intent = new Intent(TransmissionCountReceiver.ACTION_TRANSMISSION_COUNT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(TransmissionCountReceiver.EXTRA_DIRECTION, direction);
        intent.putExtra(TransmissionCountReceiver.EXTRA_COUNT, count);
        context.sendBroadcast(intent);
        return count;
    }

    /** The folder pinned tracks go to, created if needed; null when the storage is not writable. */
    static File downloadDir(Context context) {
        String root = Sys.getDownloadStorageLocation(context);
        if (root == null || root.isEmpty()) {
            return null;
        }
        File dir = new File(root, DOWNLOAD_FOLDER);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir.canWrite() ? dir : null;
    }

    static boolean isOwnCopy(Context context, String path) {
        String root = Sys.getDownloadStorageLocation(context);
        if (path == null || root == null || root.isEmpty()) {
            return false;
        }
        try {
            String dir = new File(root, DOWNLOAD_FOLDER).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(dir);
        } catch (IOException e) {
            return false;
        }
    }

    static int currentPercent(String objectId) {
        return objectId != null && objectId.equals(sCurrentObjectId) ? sCurrentPercent : -1;
    }

    /** Starts the worker unless the user paused downloads; it stops by itself when the queue is empty. */
    public static void startQueue(Context context) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (isPausedByUser(app)) {
            return;
        }
        synchronized (sLock) {
            sKicked = true;
            if (sWorker != null) {
                return;
            }
            sWorker = new Thread("PinDownload") {
                @Override
                public void run() {
                    work(app);
                }
            };
            sWorker.start();
        }
    }

    /** Failed tracks, and moving ones no worker is fetching, wait again. */
    static void requeueUnfinished(Context context) {
        Uri table = mediaTableUri(context);
        if (table == null) {
            return;
        }
        for (Row r : rows(context, table, "direction = ? AND status IN (2, 16)",
                new String[] {String.valueOf(DIRECTION_DOWNLOAD)})) {
            if (r.objectId != null && !r.objectId.equals(sCurrentObjectId)) {
                if (isOwnCopy(context, r.localCopyPath)) {
                    new File(r.localCopyPath).delete();
                }
                resetRow(context, r.objectId, r.status, STATUS_WAITING);
            }
        }
        sendCount(context, DIRECTION_DOWNLOAD);
    }

    /** Sets a download row from status `from` to `to` (clearing its copy path) and tells the lists. */
    static void resetRow(Context context, String objectId, int from, int to) {
        Uri table = mediaTableUri(context);
        if (table == null) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("status", to);
        v.putNull("local_copy_path");
        if (update(context, table, v, "object_id = ? AND direction = 1 AND status = ?",
                new String[] {objectId, String.valueOf(from)}) > 0) {
            setDownloadRecord(context, objectId, to == STATUS_WAITING ? DBDownload.STATUS_PENDING : DBDownload.STATUS_FAILED, 0);
            Row r = findRow(context, table, objectId);
            if (r != null) {
                sendStatus(context, ACTION_DOWNLOAD_STATUS, r, 0);
            }
        }
    }

    /**
     * Drops a track's pin: stops its download, deletes the copy this library made (a copy that is
     * the device's own file stays, with its row) and sets the row back to 33.
     */
    static boolean unpin(Context context, String objectId) {
        Uri table = mediaTableUri(context);
        Row r = findRow(context, table, objectId);
        if (r == null || r.source != 2 || r.direction == DIRECTION_UPLOAD) {
            return false;
        }
        if (objectId.equals(sCurrentObjectId)) {
            sCancelCurrent = true;
        }
        boolean own = isOwnCopy(context, r.localCopyPath);
        if (!own && r.localCopyPath != null && new File(r.localCopyPath).exists()) {
            return false;
        }
        if (own) {
            new File(r.localCopyPath).delete();
        }
        ContentValues v = new ContentValues();
        v.put("status", STATUS_DEFAULT);
        v.put("direction", DIRECTION_NONE);
        v.putNull("local_copy_path");
        update(context, table, v, "object_id = ?", new String[] {objectId});
        forgetPin(context, objectId);
        r.status = STATUS_DEFAULT;
        r.direction = DIRECTION_NONE;
        r.localCopyPath = null;
        sendStatus(context, ACTION_DOWNLOAD_STATUS, r, 0);
        return true;
    }

    /** The track's record in the download table (DMProvider), which its DBItem names; -1 if none. */
    static long downloadRecordId(Context context, String objectId) {
        Cursor c = context.getContentResolver().query(PinDbProvider.DBPinItem.URI,
                new String[] {PinDbProvider.DBPinItem.DOWNLOAD_ID}, PinDbProvider.DBPinItem.OBJECT_ID + " = ?",
                new String[] {objectId}, null);
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private static void setDownloadRecord(Context context, String objectId, int status, long downloaded) {
        long id = downloadRecordId(context, objectId);
        if (id > 0) {
            ContentValues v = new ContentValues();
            v.put(DBDownload.STATUS, status);
            v.put(DBDownload.DOWNLOADED_SIZE, downloaded);
            v.put(DBDownload.TIME, System.currentTimeMillis());
            context.getContentResolver().update(DBDownload.CONTENT_URI, v, DBDownload.ID + " = ?",
                    new String[] {String.valueOf(id)});
        }
    }

    /** Removes the track's DBItem and its download-table record. */
    static void forgetPin(Context context, String objectId) {
        long id = downloadRecordId(context, objectId);
        if (id > 0) {
            context.getContentResolver().delete(DBDownload.CONTENT_URI, DBDownload.ID + " = ?",
                    new String[] {String.valueOf(id)});
        }
        context.getContentResolver().delete(PinDbProvider.DBPinItem.URI,
                PinDbProvider.DBPinItem.OBJECT_ID + " = ?", new String[] {objectId});
    }

    // ---- the worker ----

    private static void work(Context context) {
        while (true) {
            synchronized (sLock) {
                if (!sKicked || isPausedByUser(context)) {
                    sWorker = null;
                    return;
                }
                sKicked = false;
            }
            Row next;
            while (!isPausedByUser(context) && (next = nextWaiting(context)) != null) {
                if (!fetch(context, next)) {
                    break;
                }
            }
        }
    }

    private static Row nextWaiting(Context context) {
        Uri table = mediaTableUri(context);
        if (table == null) {
            return null;
        }
        return firstRow(context, table, "direction = ? AND status = ?",
                new String[] {String.valueOf(DIRECTION_DOWNLOAD), String.valueOf(STATUS_WAITING)});
    }

    /** Fetches one waiting track; false when the storage is gone and the worker should stop. */
    private static boolean fetch(Context context, Row r) {
        Uri table = mediaTableUri(context);
        File dir = downloadDir(context);
        if (table == null || dir == null) {
            return false;
        }
        String name = r.objectId.replace('/', '_');
        String ext = r.fileFormat == null ? "" : r.fileFormat.toLowerCase();
        if (!ext.isEmpty() && !name.toLowerCase().endsWith("." + ext)) {
            name = name + "." + ext;
        }
        File target = new File(dir, name);

        ContentValues v = new ContentValues();
        v.put("status", STATUS_IN_PROGRESS);
        v.put("local_copy_path", target.getPath());
        if (update(context, table, v, "object_id = ? AND status = ?",
                new String[] {r.objectId, String.valueOf(STATUS_WAITING)}) == 0) {
            // the row changed meanwhile; if it did not, the table cannot be written and the worker stops
            Row again = findRow(context, table, r.objectId);
            return again == null || again.status != STATUS_WAITING || again.direction != DIRECTION_DOWNLOAD;
        }
        setDownloadRecord(context, r.objectId, DBDownload.STATUS_RUNNING, 0);
        sCurrentObjectId = r.objectId;
        sCancelCurrent = false;
        sCurrentPercent = 0;
        r.status = STATUS_IN_PROGRESS;
        r.localCopyPath = target.getPath();
        sendStatus(context, ACTION_DOWNLOAD_STATUS, r, 0);

        boolean ok = false;
        try {
            ok = download(context, contentUrl(context, r, ext), target, r);
        } catch (IOException e) {
            L.w(TAG, "download failed: " + r.objectId + ": " + e.getMessage());
        } finally {
            sCurrentObjectId = null;
        }
        if (sCancelCurrent) {
            // whoever cancelled has set the row already
            target.delete();
            return true;
        }
        v = new ContentValues();
        v.put("status", ok ? STATUS_DONE : STATUS_FAILED);
        if (!ok) {
            v.putNull("local_copy_path");
        }
        boolean applied = update(context, table, v, "object_id = ? AND status = ?",
                new String[] {r.objectId, String.valueOf(STATUS_IN_PROGRESS)}) > 0;
        if (!applied || !ok) {
            target.delete();
        }
        if (!applied) {
            return true;
        }
        setDownloadRecord(context, r.objectId, ok ? DBDownload.STATUS_SUCCESS : DBDownload.STATUS_FAILED,
                ok ? target.length() : 0);
        Row now = findRow(context, table, r.objectId);
        if (now != null) {
            sendStatus(context, ACTION_DOWNLOAD_STATUS, now, ok ? 100 : 0);
        }
        sendCount(context, DIRECTION_DOWNLOAD);
        return true;
    }

    private static String contentUrl(Context context, Row r, String ext) {
        long pcId = GlobalPreferencesManager.getLong(context, "cloud_pc_device_id", -1);
        int port = 10000;
        try {
            port = new CcdiClient(context).getProxyAgentPort();
        } catch (AcerCloudException e) {
            L.w(TAG, "proxy agent port unknown, using " + port);
        }
        return CloudMediaManager.getContentUrl(String.format("%016x", pcId), port,
                Base64.encodeToString(r.objectId.getBytes(), Base64.NO_WRAP), ext);
    }

    private static boolean download(Context context, String url, File target, Row r) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                L.w(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
                return false;
            }
            long total = r.fileSize > 0 ? r.fileSize : conn.getContentLengthLong();
            long done = 0;
            int sentPercent = 0;
            long sentAt = 0;
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (sCancelCurrent) {
                        return false;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                    sCurrentPercent = percent;
                    long now = SystemClock.elapsedRealtime();
                    if (percent >= sentPercent + 5 && now - sentAt >= 200) {
                        sentPercent = percent;
                        sentAt = now;
                        sendStatus(context, ACTION_DOWNLOAD_STATUS, r, percent);
                    }
                }
            }
            return !sCancelCurrent;
        } finally {
            conn.disconnect();
        }
    }
}
