/*
 * Stand-in for the maker's base library class PinManager: pins cloud-PC tracks for offline use.
 * A pin puts the track's row of the cloud media table in the download queue (status 4, direction
 * 1) and records it in the app's PinDbProvider (DBItem, naming its record in the download table of
 * DMProvider); pinned collections (album id, artist or genre name) are kept in DBAlbum. Unpinning
 * deletes the copy and the records. DownloadManager does the fetching.
 */
package com.galdador.cloudbaselib.component.downloader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.c5music.provider.PinDbProvider;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.DownloadDefines.DBDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PinManager {
    private static final String FAKE_OBJECT_ID = "fakeItem_objectId";
    private static final int BATCH = 200;

    private final Context mContext;

    public PinManager(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    /** The download queue's size; also broadcast for the action bar's queue count. */
    public int getQueueSize() {
        return DownloadManager.sendCount(mContext, DownloadManager.DIRECTION_DOWNLOAD);
    }

    /** Items handed in are not kept (the lists follow the status broadcasts), so nothing to drop. */
    public void clearDownloadingItem() {
    }

    // ---- status of single tracks ----

    public void checkItemPinStatus(ImageDLItem item) {
        checkItemPinStatus(Collections.singletonList(item));
    }

    /** Fills status, direction, local copy and progress of each item from its row (by row id). */
    public void checkItemPinStatus(List<? extends ImageDLItem> items) {
        Map<String, List<ImageDLItem>> byKey = new HashMap<String, List<ImageDLItem>>();
        for (ImageDLItem item : items) {
            if (item != null && item.id > 0) {
                addTo(byKey, String.valueOf(item.id), item);
            }
        }
        fill("_id", byKey, false);
    }

    public void checkItemPinStatusByObjectId(ImageDLItem item) {
        checkItemPinStatusByObjectId(Collections.singletonList(item));
    }

    /** As checkItemPinStatus, matched by object id; also sets each item's row id. */
    public void checkItemPinStatusByObjectId(List<? extends ImageDLItem> items) {
        Map<String, List<ImageDLItem>> byKey = new HashMap<String, List<ImageDLItem>>();
        for (ImageDLItem item : items) {
            if (item != null && item.objectId != null) {
                addTo(byKey, item.objectId, item);
            }
        }
        fill("object_id", byKey, true);
    }

    public void addItemPinRequest(ImageDLItem item) {
        addItemPinRequest(Collections.singletonList(item));
    }

    /** Queues each cloud track that is neither on the device nor queued; the items show the result. */
    public void addItemPinRequest(List<? extends ImageDLItem> items) {
        Uri table = DownloadManager.mediaTableUri(mContext);
        if (table == null) {
            return;
        }
        for (ImageDLItem item : items) {
            if (item == null || item.objectId == null || FAKE_OBJECT_ID.equals(item.objectId)) {
                continue;
            }
            DownloadManager.Row r = pinRow(table, item.objectId);
            if (r != null) {
                apply(r, item, false);
            }
        }
        DownloadManager.sendCount(mContext, DownloadManager.DIRECTION_DOWNLOAD);
        DownloadManager.startQueue(mContext);
    }

    public void addItemUnpinRequest(ImageDLItem item) {
        addItemUnpinRequest(Collections.singletonList(item));
    }

    /** Unpins each track: its download stops, the copy is deleted and the row goes back to 33. */
    public void addItemUnpinRequest(List<? extends ImageDLItem> items) {
        Uri table = DownloadManager.mediaTableUri(mContext);
        if (table == null) {
            return;
        }
        for (ImageDLItem item : items) {
            if (item == null || item.objectId == null || FAKE_OBJECT_ID.equals(item.objectId)) {
                continue;
            }
            DownloadManager.unpin(mContext, item.objectId);
            DownloadManager.Row r = DownloadManager.findRow(mContext, table, item.objectId);
            if (r != null) {
                apply(r, item, false);
            }
        }
        DownloadManager.sendCount(mContext, DownloadManager.DIRECTION_DOWNLOAD);
    }

    /** Unpins the track of this row id. */
    public void addItemUnpinRequest(long id) {
        Uri table = DownloadManager.mediaTableUri(mContext);
        if (table == null) {
            return;
        }
        Cursor c = DownloadManager.query(mContext, table, "_id = ?", new String[] {String.valueOf(id)});
        if (c == null) {
            return;
        }
        String objectId = null;
        try {
            if (c.moveToFirst()) {
                objectId = c.getString(c.getColumnIndexOrThrow("object_id"));
            }
        } finally {
            c.close();
        }
        if (objectId != null) {
            DownloadManager.unpin(mContext, objectId);
            DownloadManager.sendCount(mContext, DownloadManager.DIRECTION_DOWNLOAD);
        }
    }

    // ---- collections (album id, artist name or genre name) ----

    public Boolean[] getAlbumPinStatusById(ArrayList<String> keys) {
        Set<String> pinned = pinnedKeys();
        Boolean[] result = new Boolean[keys.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = keys.get(i) != null && pinned.contains(keys.get(i));
        }
        return result;
    }

    public boolean getAlbumPinStatusById(String key) {
        return key != null && pinnedKeys().contains(key);
    }

    public void addAlbumPinRequestById(String key) {
        if (key == null || getAlbumPinStatusById(key)) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put(PinDbProvider.DBPinAlbum.OBJECT_ID, key);
        mContext.getContentResolver().insert(PinDbProvider.DBPinAlbum.URI, v);
    }

    public void addAlbumUnpinRequestById(String key) {
        removeAlbumKey(key);
    }

    /** Forgets the pins of these collections (by album id, and by name for artists and genres). */
    public void addAlbumUnpinRequest(List<? extends ImageDLItem> items) {
        for (ImageDLItem item : items) {
            if (item == null) {
                continue;
            }
            removeAlbumKey(item.objectId);
            if (item instanceof FragItemObj.BaseListItem) {
                removeAlbumKey(((FragItemObj.BaseListItem) item).title);
            }
        }
    }

    /** mode 1 album (collection id), 2 artist, 3 genre: the collection is pinned and all its cloud tracks queued. */
    public void pinCollection(String key, int mode) {
        pinCollection(single(key), mode);
    }

    public void pinCollection(ArrayList<String> keys, int mode) {
        Uri table = DownloadManager.mediaTableUri(mContext);
        String column = collectionColumn(mode);
        if (table == null || column == null) {
            return;
        }
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            addAlbumPinRequestById(key);
            for (String objectId : objectIds(table, column + " = ? AND source = 2 AND direction <> 2 AND status IN (16, 33)", key)) {
                pinRow(table, objectId);
            }
        }
        DownloadManager.sendCount(mContext, DownloadManager.DIRECTION_DOWNLOAD);
        DownloadManager.startQueue(mContext);
    }

    public void unpinCollection(String key, int mode) {
        unpinCollection(single(key), mode);
    }

    public void unpinCollection(ArrayList<String> keys, int mode) {
        Uri table = DownloadManager.mediaTableUri(mContext);
        String column = collectionColumn(mode);
        if (table == null || column == null) {
            return;
        }
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            removeAlbumKey(key);
            for (String objectId : objectIds(table, column + " = ? AND direction = 1", key)) {
                DownloadManager.unpin(mContext, objectId);
            }
        }
        DownloadManager.sendCount(mContext, DownloadManager.DIRECTION_DOWNLOAD);
    }

    /**
     * After the storage came back: partial copies are deleted and their tracks wait again; pinned
     * tracks whose copy is gone are unpinned.
     */
    public void removeUnseccessfulData() {
        Uri table = DownloadManager.mediaTableUri(mContext);
        if (table == null) {
            return;
        }
        DownloadManager.requeueUnfinished(mContext);
        for (DownloadManager.Row r : DownloadManager.rows(mContext, table, "direction = 1 AND status = 8", null)) {
            if (DownloadManager.isOwnCopy(mContext, r.localCopyPath) && !new File(r.localCopyPath).exists()) {
                DownloadManager.unpin(mContext, r.objectId);
            }
        }
        DownloadManager.startQueue(mContext);
    }

    // ---- helpers ----

    void removeAlbumKey(String key) {
        if (key != null) {
            mContext.getContentResolver().delete(PinDbProvider.DBPinAlbum.URI,
                    PinDbProvider.DBPinAlbum.OBJECT_ID + " = ?", new String[] {key});
        }
    }

    /** Queues one track unless it is on the device, queued or not a cloud track; returns its row. */
    private DownloadManager.Row pinRow(Uri table, String objectId) {
        DownloadManager.Row r = DownloadManager.findRow(mContext, table, objectId);
        if (r == null || r.source != 2 || r.direction == DownloadManager.DIRECTION_UPLOAD) {
            return r;
        }
        boolean onDevice = r.status == DownloadManager.STATUS_DONE
                && (r.localCopyPath == null || new File(r.localCopyPath).exists());
        boolean queued = r.direction == DownloadManager.DIRECTION_DOWNLOAD
                && (r.status == DownloadManager.STATUS_WAITING || r.status == DownloadManager.STATUS_IN_PROGRESS);
        if (onDevice || queued) {
            return r;
        }
        ContentValues v = new ContentValues();
        v.put("status", DownloadManager.STATUS_WAITING);
        v.put("direction", DownloadManager.DIRECTION_DOWNLOAD);
        v.put("download_order", System.currentTimeMillis());
        v.putNull("local_copy_path");
        DownloadManager.update(mContext, table, v, "object_id = ?", new String[] {objectId});
        r.status = DownloadManager.STATUS_WAITING;
        r.direction = DownloadManager.DIRECTION_DOWNLOAD;
        r.localCopyPath = null;
        recordPin(r);
        DownloadManager.sendStatus(mContext, DownloadManager.ACTION_DOWNLOAD_STATUS, r, 0);
        return r;
    }

    /** A DBItem for the track, naming its new record in the download table (DMProvider). */
    private void recordPin(DownloadManager.Row r) {
        DownloadManager.forgetPin(mContext, r.objectId);
        long pcId = GlobalPreferencesManager.getLong(mContext, "cloud_pc_device_id", -1);
        String ext = r.fileFormat == null ? "" : r.fileFormat.toLowerCase();
        String url = CloudMediaManager.getContentUrl(String.format("%016x", pcId), 10000,
                Base64.encodeToString(r.objectId.getBytes(), Base64.NO_WRAP), ext);
        ContentResolver cr = mContext.getContentResolver();
        ContentValues d = new ContentValues();
        d.put(DBDownload.URL, url);
        d.put(DBDownload.TITLE, r.objectId);
        d.put(DBDownload.MIME_TYPE, "audio/" + ext);
        d.put(DBDownload.TOTAL_SIZE, r.fileSize);
        d.put(DBDownload.STATUS, DBDownload.STATUS_PENDING);
        d.put(DBDownload.TYPE, DBDownload.TYPE_CLOUD);
        d.put(DBDownload.APP_TYPE, 0);
        d.put(DBDownload.TIME, System.currentTimeMillis());
        Uri record = cr.insert(DBDownload.CONTENT_URI, d);
        ContentValues v = new ContentValues();
        v.put(PinDbProvider.DBPinItem.OBJECT_ID, r.objectId);
        v.put(PinDbProvider.DBPinItem.DOWNLOAD_ID, record == null ? -1 : Long.parseLong(record.getLastPathSegment()));
        v.put(PinDbProvider.DBPinItem.ITEM_NAME, r.objectId);
        v.put(PinDbProvider.DBPinItem.SRC_URL, url);
        v.put(PinDbProvider.DBPinItem.APP_TYPE, 0);
        cr.insert(PinDbProvider.DBPinItem.URI, v);
    }

    private void fill(String column, Map<String, List<ImageDLItem>> byKey, boolean setId) {
        Uri table = DownloadManager.mediaTableUri(mContext);
        if (table == null || byKey.isEmpty()) {
            return;
        }
        ArrayList<String> keys = new ArrayList<String>(byKey.keySet());
        for (int start = 0; start < keys.size(); start += BATCH) {
            List<String> part = keys.subList(start, Math.min(keys.size(), start + BATCH));
            StringBuilder sel = new StringBuilder(column).append(" IN (");
            for (int i = 0; i < part.size(); i++) {
                sel.append(i == 0 ? "?" : ",?");
            }
            sel.append(")");
            Cursor c = DownloadManager.query(mContext, table, sel.toString(), part.toArray(new String[0]));
            if (c == null) {
                continue;
            }
            try {
                while (c.moveToNext()) {
                    DownloadManager.Row r = DownloadManager.Row.from(c);
                    List<ImageDLItem> matched = byKey.get(setId ? r.objectId : String.valueOf(r.id));
                    if (matched != null) {
                        for (ImageDLItem item : matched) {
                            apply(r, item, setId);
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    private static void apply(DownloadManager.Row r, ImageDLItem item, boolean setId) {
        if (setId) {
            item.id = r.id;
        }
        item.status = r.status;
        item.direction = r.direction;
        item.localCopyPath = r.localCopyPath;
        item.percentage = percentOf(r);
    }

    static int percentOf(DownloadManager.Row r) {
        if (r.status == DownloadManager.STATUS_DONE) {
            return 100;
        }
        if (r.status != DownloadManager.STATUS_IN_PROGRESS) {
            return 0;
        }
        int current = DownloadManager.currentPercent(r.objectId);
        if (current >= 0) {
            return current;
        }
        if (r.localCopyPath == null || r.fileSize <= 0) {
            return 0;
        }
        return (int) Math.min(99, new File(r.localCopyPath).length() * 100 / r.fileSize);
    }

    private Set<String> pinnedKeys() {
        Set<String> keys = new HashSet<String>();
        Cursor c = mContext.getContentResolver().query(PinDbProvider.DBPinAlbum.URI,
                new String[] {PinDbProvider.DBPinAlbum.OBJECT_ID}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    keys.add(c.getString(0));
                }
            } finally {
                c.close();
            }
        }
        return keys;
    }

    private ArrayList<String> objectIds(Uri table, String selection, String key) {
        ArrayList<String> ids = new ArrayList<String>();
        for (DownloadManager.Row r : DownloadManager.rows(mContext, table, selection, new String[] {key})) {
            if (r.objectId != null) {
                ids.add(r.objectId);
            }
        }
        return ids;
    }

    private static String collectionColumn(int mode) {
        switch (mode) {
        case 1:
            return "collection_id_ref";
        case 2:
            return "artist";
        case 3:
            return "genre";
        default:
            return null;
        }
    }

    private static ArrayList<String> single(String key) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(key);
        return list;
    }

    private static void addTo(Map<String, List<ImageDLItem>> map, String key, ImageDLItem item) {
        List<ImageDLItem> list = map.get(key);
        if (list == null) {
            list = new ArrayList<ImageDLItem>();
            map.put(key, list);
        }
        list.add(item);
    }
}
