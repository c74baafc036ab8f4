/*
 * Stand-in for the maker's base library class UploadManager: uploads device songs to the cloud
 * PC, here the folder named by the setting c5music.cloudpc.music. The queue is the rows of the
 * cloud media table with direction 2 (status 4 waiting, 2 moving, 8 done, 16 failed; the row
 * counts as a cloud row, source 2, while it uploads). One worker thread copies each file into the
 * folder under its own name, adds its tags to the folder's tags.tsv, broadcasts
 * ACTION_UPLOAD_STATUS as it goes, and starts the cloud library sync when the queue is done.
 */
package com.galdador.cloudbaselib.component.uploader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.cloudbaselib.component.downloader.DownloadManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import standin.MediaFolder;

public class UploadManager {
    private static final String TAG = "UploadManager";

    /** An upload row changed; the extras are DownloadManager's EXTRA_*. */
    public static final String ACTION_UPLOAD_STATUS = "com.galdador.cloudbaselib.action.UPLOAD_STATUS";

    private static final String[] PROJECTION = {
        "_id", "object_id", "title", "artist", "album_name", "album_artist", "genre", "composer", "year",
        "track_number", "duration_sec", "local_original_path", "local_copy_path", "status", "direction",
        "source", "collection_id_ref", "file_format", "file_size"
    };
    private static final String PREFS = "cloudbaselib_upload";
    private static final String KEY_PAUSED = "paused_by_user";

    private static final Object sLock = new Object();
    private static final LinkedList<String> sPaths = new LinkedList<String>();
    private static Thread sWorker;
    private static boolean sKicked;
    private static boolean sUploadedSome;
    private static volatile String sCurrent;
    private static volatile boolean sCancelCurrent;

    private final Context mContext;

    public UploadManager(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    /** Uploads every device song that is not in the cloud yet. */
    public void startUploadService(int type, long cloudPCId, boolean showToast, boolean startNow) {
        queueRows("source = 1 AND local_id > 0 AND direction <> 2", null);
    }

    /** Uploads the device songs of these rows of the cloud media table. */
    public void startUploadService(int type, long cloudPCId, long[] ids, boolean showToast, boolean startNow) {
        if (ids == null || ids.length == 0) {
            return;
        }
        StringBuilder sel = new StringBuilder("source = 1 AND direction <> 2 AND _id IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            sel.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        queueRows(sel.append(")").toString(), args);
    }

    /** Uploads these files of the device (which need not be in the library yet). */
    public void startUploadService(int type, long cloudPCId, String[] paths, boolean showToast, boolean startNow) {
        if (paths == null) {
            return;
        }
        synchronized (sLock) {
            for (String path : paths) {
                if (path != null && !sPaths.contains(path)) {
                    sPaths.add(path);
                }
            }
        }
        startQueue(mContext);
    }

    /** Clears the pause; failed and stale uploads wait again and the worker starts. */
    public void resumeAllUpload() {
        prefs(mContext).edit().putBoolean(KEY_PAUSED, false).apply();
        Uri table = DownloadManager.mediaTableUri(mContext);
        if (table != null) {
            for (String[] row : objectIdsAndStatus(table, "direction = 2 AND status IN (2, 16)", null)) {
                if (!row[0].equals(sCurrent)) {
                    setStatus(table, row[0], Integer.parseInt(row[1]), DownloadManager.STATUS_WAITING, null);
                }
            }
        }
        getQueueSize();
        startQueue(mContext);
    }

    public void pauseAllUpload() {
        prefs(mContext).edit().putBoolean(KEY_PAUSED, true).apply();
        String current = sCurrent;
        Uri table = DownloadManager.mediaTableUri(mContext);
        if (current != null) {
            sCancelCurrent = true;
            if (table != null) {
                setStatus(table, current, DownloadManager.STATUS_IN_PROGRESS, DownloadManager.STATUS_WAITING, null);
            }
        }
        getQueueSize();
    }

    /** Drops the whole queue: unfinished uploads become plain device songs again. */
    public void stopAllUpload() {
        synchronized (sLock) {
            sPaths.clear();
        }
        if (sCurrent != null) {
            sCancelCurrent = true;
        }
        Uri table = DownloadManager.mediaTableUri(mContext);
        if (table == null) {
            return;
        }
        for (String[] row : objectIdsAndStatus(table, "direction = 2 AND status IN (2, 4, 16)", null)) {
            cancelRow(table, row[0]);
        }
        getQueueSize();
    }

    /** The upload queue's size; also broadcast for the action bar's queue count. */
    public int getQueueSize() {
        return DownloadManager.sendCount(mContext, DownloadManager.DIRECTION_UPLOAD);
    }

    /** Items handed in are not kept (the lists follow the status broadcasts), so nothing to drop. */
    public void clearUploadingItem() {
    }

    /** Takes a song out of the upload queue; it becomes a plain device song again. */
    public void cancelUploadItem(ImageDLItem item) {
        Uri table = DownloadManager.mediaTableUri(mContext);
        if (item == null || item.objectId == null || table == null) {
            return;
        }
        if (cancelRow(table, item.objectId)) {
            item.source = 1;
            item.direction = DownloadManager.DIRECTION_NONE;
            item.status = DownloadManager.STATUS_DEFAULT;
            item.percentage = 0;
        }
        getQueueSize();
    }

    // ---- queue ----

    private void queueRows(String selection, String[] args) {
        Uri table = DownloadManager.mediaTableUri(mContext);
        if (table == null) {
            L.w(TAG, "no cloud PC, nothing uploaded");
            return;
        }
        long order = System.currentTimeMillis();
        for (String[] row : objectIdsAndStatus(table, selection + " AND local_original_path IS NOT NULL", args)) {
            ContentValues v = new ContentValues();
            v.put("source", 2);
            v.put("direction", DownloadManager.DIRECTION_UPLOAD);
            v.put("status", DownloadManager.STATUS_WAITING);
            v.put("download_order", order++);
            update(table, v, "object_id = ?", new String[] {row[0]});
            broadcast(table, row[0], 0);
        }
        getQueueSize();
        startQueue(mContext);
    }

    /** {object id, status} of the rows of a selection, read before the caller changes any of them. */
    private ArrayList<String[]> objectIdsAndStatus(Uri table, String selection, String[] args) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        Cursor c = query(table, selection, args);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String objectId = c.getString(c.getColumnIndexOrThrow("object_id"));
                    if (objectId != null) {
                        rows.add(new String[] {objectId, c.getString(c.getColumnIndexOrThrow("status"))});
                    }
                }
            } finally {
                c.close();
            }
        }
        return rows;
    }

    private boolean cancelRow(Uri table, String objectId) {
        if (objectId == null) {
            return false;
        }
        if (objectId.equals(sCurrent)) {
            sCancelCurrent = true;
        }
        ContentValues v = new ContentValues();
        v.put("source", 1);
        v.put("direction", DownloadManager.DIRECTION_NONE);
        v.put("status", DownloadManager.STATUS_DEFAULT);
        boolean changed = update(table, v, "object_id = ? AND direction = 2 AND status IN (2, 4, 16)",
                new String[] {objectId}) > 0;
        if (changed) {
            broadcast(table, objectId, 0);
        }
        return changed;
    }

    private static void startQueue(Context context) {
        final Context app = context;
        if (prefs(app).getBoolean(KEY_PAUSED, false)) {
            return;
        }
        synchronized (sLock) {
            sKicked = true;
            if (sWorker != null) {
                return;
            }
            sWorker = new Thread("Upload") {
                @Override
                public void run() {
                    new UploadManager(app).work();
                }
            };
            sWorker.start();
        }
    }

    private void work() {
        while (true) {
            boolean done;
            boolean sync = false;
            synchronized (sLock) {
                done = !sKicked || prefs(mContext).getBoolean(KEY_PAUSED, false);
                if (done) {
                    sWorker = null;
                    sync = sUploadedSome;
                    sUploadedSome = false;
                }
                sKicked = false;
            }
            if (done) {
                if (sync) {
                    Sys.startCloudMediaDbSync(mContext);
                }
                return;
            }
            while (!prefs(mContext).getBoolean(KEY_PAUSED, false)) {
                String path;
                synchronized (sLock) {
                    path = sPaths.poll();
                }
                if (path != null) {
                    sCancelCurrent = false;
                    uploadFile(new File(path), null);
                    continue;
                }
                if (!uploadNextRow()) {
                    break;
                }
            }
        }
    }

    /** Uploads the first waiting row; false when none waits. */
    private boolean uploadNextRow() {
        Uri table = DownloadManager.mediaTableUri(mContext);
        if (table == null) {
            return false;
        }
        Cursor c = query(table, "direction = 2 AND status = 4", null);
        if (c == null) {
            return false;
        }
        String objectId;
        String path;
        String[] tags;
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            objectId = c.getString(c.getColumnIndexOrThrow("object_id"));
            path = c.getString(c.getColumnIndexOrThrow("local_original_path"));
            long durationSec = c.getLong(c.getColumnIndexOrThrow("duration_sec"));
            tags = new String[] {
                null, c.getString(c.getColumnIndexOrThrow("title")), c.getString(c.getColumnIndexOrThrow("artist")),
                c.getString(c.getColumnIndexOrThrow("album_name")), c.getString(c.getColumnIndexOrThrow("album_artist")),
                c.getString(c.getColumnIndexOrThrow("genre")), c.getString(c.getColumnIndexOrThrow("composer")),
                c.getString(c.getColumnIndexOrThrow("year")), c.getString(c.getColumnIndexOrThrow("track_number")),
                durationSec > 0 ? String.valueOf(durationSec * 1000) : null
            };
        } finally {
            c.close();
        }
        if (setStatus(table, objectId, DownloadManager.STATUS_WAITING, DownloadManager.STATUS_IN_PROGRESS, null) == 0) {
            // the row changed meanwhile; if it did not, the table cannot be written and the worker stops
            Cursor again = query(table, "object_id = ? AND direction = 2 AND status = 4", new String[] {objectId});
            boolean stuck = again != null && again.getCount() > 0;
            if (again != null) {
                again.close();
            }
            return !stuck;
        }
        sCurrent = objectId;
        sCancelCurrent = false;
        boolean ok;
        try {
            ok = path != null && uploadFile(new File(path), tags);
        } finally {
            sCurrent = null;
        }
        if (!sCancelCurrent) {
            // a finished upload keeps its device file as the copy, so after the sync it counts as on the device
            setStatus(table, objectId, DownloadManager.STATUS_IN_PROGRESS,
                    ok ? DownloadManager.STATUS_DONE : DownloadManager.STATUS_FAILED, ok ? path : null);
            getQueueSize();
        }
        return true;
    }

    /** Copies a device file into the cloud-PC folder with its tags line; false on failure or cancel. */
    private boolean uploadFile(File src, String[] tags) {
        File dir = MediaFolder.dir(MediaFolder.CLOUD_PC);
        long pcId = GlobalPreferencesManager.getLong(mContext, "cloud_pc_device_id", -1);
        if (dir == null || !dir.isDirectory() || (dir.getAbsolutePath().hashCode() & 0x7fffffffL) != pcId) {
            L.w(TAG, "the cloud PC is not there, upload failed: " + src);
            return false;
        }
        if (!src.isFile()) {
            L.w(TAG, "no such file: " + src);
            return false;
        }
        String name = src.getName();
        File target = new File(dir, name);
        if (target.exists() && target.length() == src.length()) {
            sUploadedSome = true;
            return true;
        }
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        for (int n = 1; target.exists(); n++) {
            target = new File(dir, base + " (" + n + ")" + ext);
        }
        File part = new File(dir, "." + target.getName() + ".part");
        try {
            copy(src, part);
        } catch (IOException e) {
            L.w(TAG, "upload failed: " + src + ": " + e.getMessage());
            part.delete();
            return false;
        }
        if (sCancelCurrent || !part.renameTo(target)) {
            part.delete();
            return false;
        }
        if (tags != null) {
            tags[0] = target.getName();
            try {
                MediaFolder.append(dir, tags);
            } catch (IOException e) {
                L.w(TAG, "could not write " + new File(dir, MediaFolder.INDEX) + ": " + e.getMessage());
            }
        }
        sUploadedSome = true;
        return true;
    }

    private void copy(File src, File dst) throws IOException {
        long total = src.length();
        long done = 0;
        int sentPercent = 0;
        long sentAt = 0;
        byte[] buf = new byte[64 * 1024];
        Uri table = DownloadManager.mediaTableUri(mContext);
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                if (sCancelCurrent) {
                    return;
                }
                out.write(buf, 0, n);
                done += n;
                int percent = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                long now = SystemClock.elapsedRealtime();
                if (sCurrent != null && table != null && percent >= sentPercent + 5 && now - sentAt >= 200) {
                    sentPercent = percent;
                    sentAt = now;
                    broadcast(table, sCurrent, percent);
                }
            }
        }
    }

    // ---- rows ----

    private Cursor query(Uri table, String selection, String[] args) {
        try {
            return mContext.getContentResolver().query(table, PROJECTION, selection, args, "download_order, _id");
        } catch (RuntimeException e) {
            L.e(TAG, "query failed: " + e.getMessage());
            return null;
        }
    }

    private int update(Uri table, ContentValues v, String selection, String[] args) {
        try {
            return mContext.getContentResolver().update(table, v, selection, args);
        } catch (RuntimeException e) {
            L.e(TAG, "update failed: " + e.getMessage());
            return 0;
        }
    }

    /** Moves an upload row from status `from` to `to` (with its copy path when done) and tells the lists. */
    private int setStatus(Uri table, String objectId, int from, int to, String localCopyPath) {
        ContentValues v = new ContentValues();
        v.put("status", to);
        if (localCopyPath != null) {
            v.put("local_copy_path", localCopyPath);
        }
        int n = update(table, v, "object_id = ? AND direction = 2 AND status = ?",
                new String[] {objectId, String.valueOf(from)});
        if (n > 0) {
            broadcast(table, objectId, to == DownloadManager.STATUS_DONE ? 100 : 0);
        }
        return n;
    }

    private void broadcast(Uri table, String objectId, int percent) {
        Cursor c = query(table, "object_id = ?", new String[] {objectId});
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                DownloadManager.sendStatus(mContext, ACTION_UPLOAD_STATUS, DownloadManager.Row.from(c), percent);
            }
        } finally {
            c.close();
        }
    }

    private static android.content.SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
