/*
 * Stand-in for the maker's DLNA service (the control point behind IDlnaService). The home network
 * it sees holds one media server, whose content is the folder the setting c5music.dlna.music names
 * (served over HTTP on 127.0.0.1), and one renderer that plays with a clock. Browse, preview and
 * search results are written into DBManager's tables and answered through IDlnaServiceCallback.
 */
package com.galdador.cloudmediacorelib.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.cache.data.DlnaContainer;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.MediaFolder;

public class DlnaService extends Service {
    private static final String TAG = "DlnaService";

    static final int DEV_FOUND = 10000;
    static final int BROWSE_STARTED = 20001, BROWSE_PAGE = 20000, SEARCH_PAGE = 21001, ALBUM_ART = 22001;
    static final int DMR_ATTACHED = 30000, DMR_SEEKED = 30004, DMR_POSITION = 30006, DMR_ENDED = 30024;
    static final int ERR_NO_DEVICE = 40001, ERR_OPEN = 40002, ERR_NO_MEDIA = 40003, ERR_NO_PICTURE = 40007;

    private final CopyOnWriteArrayList<IDlnaServiceCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final Map<Integer, Session> mSessions = new HashMap<>();
    private HandlerThread mThread;
    private Handler mWorker;
    private DBManager mDb;
    private DlnaHttpServer mHttp;
    private DlnaDevice mServer;
    private DlnaDevice mRenderer;
    private DlnaRenderer mPlayer;
    private int mLastToken;

    // one browse, preview or search: the rows it found and how many are in its table
    private static class Session {
        int table;
        boolean search;
        String uuid;
        List<Object> rows;
        int written;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDb = new DBManager(this);
        mDb.clearDevices();
        mThread = new HandlerThread(TAG);
        mThread.start();
        mWorker = new Handler(mThread.getLooper());
        File dir = MediaFolder.dir(MediaFolder.DLNA);
        if (dir != null && dir.isDirectory()) {
            mHttp = new DlnaHttpServer(dir);
            try {
                mHttp.start();
                String path = dir.getAbsolutePath();
                // Both devices are made here rather than found. Their uuids are name-based UUIDs
                // of the folder path, so the same path gives the same uuids each time the service
                // starts. A UPnP control point instead learns devices and their uuids from SSDP
                // announcements on the network.
                mServer = new DlnaDevice("uuid:" + UUID.nameUUIDFromBytes(("dms:" + path).getBytes()),
                        dir.getName(), DlnaDevice.TYPE_SERVER, 0);
                mRenderer = new DlnaDevice("uuid:" + UUID.nameUUIDFromBytes(("dmr:" + path).getBytes()),
                        dir.getName() + " renderer", DlnaDevice.TYPE_RENDERER, 0);
            } catch (IOException e) {
                Log.w(TAG, "media server cannot listen: " + e);
                mHttp = null;
            }
        }
        mPlayer = new DlnaRenderer(mWorker, new DlnaRenderer.Listener() {
            @Override
            public void onEnd() {
                dmr(DMR_ENDED, mRenderer.getUuid(), 0);
            }
        });
        mWorker.post(new Runnable() {
            @Override
            public void run() {
                announce();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mHttp != null) {
            mHttp.stop();
        }
        mThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // ---- callbacks --------------------------------------------------------------------------

    private interface Call {
        void to(IDlnaServiceCallback cb) throws RemoteException;
    }

    private void each(Call call) {
        for (IDlnaServiceCallback cb : mCallbacks) {
            try {
                call.to(cb);
            } catch (RemoteException e) {
                Log.w(TAG, "listener gone: " + e);
                mCallbacks.remove(cb);
            } catch (RuntimeException e) {
                Log.w(TAG, "listener failed", e);
            }
        }
    }

    private void dms(final int command, final int total, final int table, final String uuid, final int err) {
        each(new Call() {
            @Override
            public void to(IDlnaServiceCallback cb) throws RemoteException {
                cb.dmsActionPerformed(command, total, table, uuid, err);
            }
        });
    }

    private void dmr(final int command, final String uuid, final int err) {
        each(new Call() {
            @Override
            public void to(IDlnaServiceCallback cb) throws RemoteException {
                cb.dmrActionPerformed(command, uuid, err);
            }
        });
    }

    /** The devices of the network are (re)found: stored and reported. */
    private void announce() {
        mDb.clearDevices();
        for (final DlnaDevice d : devices()) {
            mDb.putDevice(d);
            each(new Call() {
                @Override
                public void to(IDlnaServiceCallback cb) throws RemoteException {
                    cb.devNotifyReceived(DEV_FOUND, d.getType(), 0);
                }
            });
        }
    }

    private List<DlnaDevice> devices() {
        List<DlnaDevice> list = new ArrayList<>();
        if (mServer != null) {
            list.add(mServer);
            list.add(mRenderer);
        }
        return list;
    }

    private void post(Runnable r) {
        mWorker.post(r);
    }

    private synchronized int newToken() {
        // millisecond-based, as the search screen compares tokens with the time it stopped a search
        mLastToken = Math.max(mLastToken + 1, (int) (System.currentTimeMillis() % Integer.MAX_VALUE));
        return mLastToken;
    }

    // ---- the media server's content ---------------------------------------------------------

    private static final String[] ROOT_TITLES = {"Genre", "Artist", "Album"};
    private static final String[] UNKNOWN = {"Unknown genre", "Unknown artist", "Unknown album"};

    // container ids: "0" root; "5" genres, "6" artists, "7" albums; below them the values, Uri-encoded:
    // "7/<album>", "6/<artist>", "6/<artist>/<album>", "5/<genre>", "5/<genre>/<album>"
    private static String key(MediaFolder.Track t, int kind, int level) {
        String v = level == (kind == 7 ? 0 : 1) ? t.album : kind == 6 ? t.artist : t.genre;
        return v == null ? "" : v;
    }

    private static int unknownIndex(int kind, int level) {
        return level == (kind == 7 ? 0 : 1) ? 2 : kind == 6 ? 1 : 0;
    }

    /** The children of a container (DlnaContainer or Track), or null when it does not exist. */
    private List<Object> children(String id, List<MediaFolder.Track> tracks) {
        List<Object> out = new ArrayList<>();
        if ("0".equals(id)) {
            for (int kind = 5; kind <= 7; kind++) {
                out.add(new DlnaContainer(0, String.valueOf(kind), ROOT_TITLES[kind - 5], null,
                        groups(tracks, kind, 0).size()));
            }
            return out;
        }
        String[] p = id == null ? new String[0] : id.split("/", -1);
        int kind = p.length == 0 ? 0 : "5".equals(p[0]) ? 5 : "6".equals(p[0]) ? 6 : "7".equals(p[0]) ? 7 : 0;
        int leaf = kind == 7 ? 1 : 2;
        int depth = p.length - 1;
        if (kind == 0 || depth > leaf) {
            return null;
        }
        List<MediaFolder.Track> match = new ArrayList<>();
        for (MediaFolder.Track t : tracks) {
            boolean ok = true;
            for (int level = 0; level < depth && ok; level++) {
                ok = key(t, kind, level).equals(Uri.decode(p[level + 1]));
            }
            if (ok) {
                match.add(t);
            }
        }
        if (depth > 0 && match.isEmpty()) {
            return null;
        }
        if (depth == leaf) {
            Collections.sort(match, new Comparator<MediaFolder.Track>() {
                @Override
                public int compare(MediaFolder.Track a, MediaFolder.Track b) {
                    return a.track != b.track ? a.track - b.track : a.title.compareToIgnoreCase(b.title);
                }
            });
            out.addAll(match);
            return out;
        }
        for (Map.Entry<String, List<MediaFolder.Track>> g : groups(match, kind, depth).entrySet()) {
            String k = g.getKey();
            long count = depth + 1 == leaf ? g.getValue().size() : groups(g.getValue(), kind, depth + 1).size();
            out.add(new DlnaContainer(0, id + "/" + Uri.encode(k),
                    k.isEmpty() ? UNKNOWN[unknownIndex(kind, depth)] : k, null, count));
        }
        return out;
    }

    private static Map<String, List<MediaFolder.Track>> groups(List<MediaFolder.Track> tracks, int kind, int level) {
        List<MediaFolder.Track> sorted = new ArrayList<>(tracks);
        final int k = kind, l = level;
        Collections.sort(sorted, new Comparator<MediaFolder.Track>() {
            @Override
            public int compare(MediaFolder.Track a, MediaFolder.Track b) {
                return key(a, k, l).compareToIgnoreCase(key(b, k, l));
            }
        });
        Map<String, List<MediaFolder.Track>> map = new LinkedHashMap<>();
        for (MediaFolder.Track t : sorted) {
            String v = key(t, kind, level);
            if (!map.containsKey(v)) {
                map.put(v, new ArrayList<MediaFolder.Track>());
            }
            map.get(v).add(t);
        }
        return map;
    }

    /** Every song under the containers, in container order, each once. */
    private List<Object> songsUnder(String[] ids, List<MediaFolder.Track> tracks) {
        List<Object> out = new ArrayList<>();
        List<String> todo = new ArrayList<>();
        Collections.addAll(todo, ids);
        while (!todo.isEmpty()) {
            List<Object> kids = children(todo.remove(0), tracks);
            if (kids == null) {
                continue;
            }
            List<String> sub = new ArrayList<>();
            for (Object o : kids) {
                if (o instanceof DlnaContainer) {
                    sub.add(((DlnaContainer) o).getContainerId());
                } else if (!out.contains(o)) {
                    out.add(o);
                }
            }
            todo.addAll(0, sub);
        }
        return out;
    }

    private DlnaAudio audio(MediaFolder.Track t) {
        DlnaAudio a = new DlnaAudio();
        a.setGUID("item/" + t.file.getName());
        a.setTitle(t.title);
        a.setAlbum(t.album);
        a.setArtist(t.artist);
        a.setAlbumArtist(t.albumArtist);
        a.setGenre(t.genre);
        a.setComposer(t.composer);
        a.setYear(t.year);
        a.setTrackNo(t.track > 0 ? String.valueOf(t.track) : null);
        a.setDuration(t.duration / 1000);
        a.setUrl(mHttp.urlOf(t));
        a.setFileSize(t.file.length());
        a.setFormat(t.mimeType());
        a.setProtocolName("http-get:*:" + t.mimeType() + ":*");
        a.setDeviceUuid(mServer.getUuid());
        a.setDateTaken("");
        return a;
    }

    private boolean knows(String dmsUuid) {
        return mServer != null && mServer.getUuid().equals(dmsUuid);
    }

    /** Starts a session: clears its table, then reports 20001 with the token. */
    private int start(final String dmsUuid, final int table, final boolean search, final RowsFinder finder) {
        if (!knows(dmsUuid)) {
            return -1;
        }
        final int token = newToken();
        post(new Runnable() {
            @Override
            public void run() {
                Session s = new Session();
                s.table = table;
                s.search = search;
                s.uuid = dmsUuid;
                s.rows = finder.rows(MediaFolder.read(MediaFolder.DLNA));
                mDb.clearContentTable(table);
                mSessions.put(token, s);
                dms(BROWSE_STARTED, token, table, dmsUuid, 0);
            }
        });
        return token;
    }

    private interface RowsFinder {
        List<Object> rows(List<MediaFolder.Track> tracks);
    }

    private void writePage(int token, int count) {
        Session s = mSessions.get(token);
        if (s == null) {
            return;
        }
        if (s.rows == null) {
            mSessions.remove(token);
            dms(s.search ? SEARCH_PAGE : BROWSE_PAGE, -1, s.table, s.uuid, ERR_NO_MEDIA);
            return;
        }
        int end = Math.min(s.rows.size(), s.written + Math.max(1, count));
        List<DlnaContainer> containers = new ArrayList<>();
        List<DlnaAudio> songs = new ArrayList<>();
        for (Object o : s.rows.subList(s.written, end)) {
            if (o instanceof DlnaContainer) {
                containers.add((DlnaContainer) o);
            } else {
                songs.add(audio((MediaFolder.Track) o));
            }
        }
        mDb.addContainers(s.table, DBManager.MEDIA_TYPE_AUDIO, containers);
        mDb.addAudio(s.table, songs);
        s.written = end;
        if (end >= s.rows.size()) {
            mSessions.remove(token);
        }
        dms(s.search ? SEARCH_PAGE : BROWSE_PAGE, s.rows.size(), s.table, s.uuid, 0);
    }

    // ---- the binder -------------------------------------------------------------------------

    private final IDlnaService.Stub mBinder = new IDlnaService.Stub() {
        @Override
        public void registerCallback(final IDlnaServiceCallback cb) {
            if (cb == null) {
                return;
            }
            mCallbacks.addIfAbsent(cb);
            // a new listener hears of the devices already found
            post(new Runnable() {
                @Override
                public void run() {
                    for (DlnaDevice d : mDb.getDevices(DlnaDevice.TYPE_SERVER)) {
                        notifyDevice(cb, d);
                    }
                    for (DlnaDevice d : mDb.getDevices(DlnaDevice.TYPE_RENDERER)) {
                        notifyDevice(cb, d);
                    }
                }
            });
        }

        private void notifyDevice(IDlnaServiceCallback cb, DlnaDevice d) {
            try {
                cb.devNotifyReceived(DEV_FOUND, d.getType(), 0);
            } catch (RemoteException e) {
                mCallbacks.remove(cb);
            }
        }

        @Override
        public void unregisterCallback(IDlnaServiceCallback cb) {
            Iterator<IDlnaServiceCallback> it = mCallbacks.iterator();
            while (it.hasNext()) {
                IDlnaServiceCallback c = it.next();
                if (cb != null && c.asBinder() == cb.asBinder()) {
                    mCallbacks.remove(c);
                }
            }
        }

        @Override
        public void searchDevice(boolean inSearch) {
            post(new Runnable() {
                @Override
                public void run() {
                    announce();
                }
            });
        }

        @Override
        public void forceAcerMediaServerBeSearched(String descriptionUrl, String uuid) {
            // only the server of this network can be found; another one is not reachable here
            if (knows(uuid)) {
                searchDevice(true);
            } else {
                Log.i(TAG, "no media server " + uuid + " at " + descriptionUrl);
            }
        }

        @Override
        public int browseContainer(String dmsUuid, final String containerId, int tableId) {
            return start(dmsUuid, tableId, false, new RowsFinder() {
                @Override
                public List<Object> rows(List<MediaFolder.Track> tracks) {
                    return children(containerId, tracks);
                }
            });
        }

        @Override
        public int browsePreview(String dmsUuid, final String[] containerIds, String mediaType) {
            return start(dmsUuid, DBManager.TABLE_PREVIEW, false, new RowsFinder() {
                @Override
                public List<Object> rows(List<MediaFolder.Track> tracks) {
                    return songsUnder(containerIds == null ? new String[0] : containerIds, tracks);
                }
            });
        }

        @Override
        public int searchContent(String dmsUuid, String contentType, final String keyword) {
            return start(dmsUuid, DBManager.TABLE_SEARCH, true, new RowsFinder() {
                @Override
                public List<Object> rows(List<MediaFolder.Track> tracks) {
                    List<Object> found = new ArrayList<>();
                    for (MediaFolder.Track t : tracks) {
                        if (keyword != null && !keyword.isEmpty() && t.title.contains(keyword)) {
                            found.add(t);
                        }
                    }
                    return found;
                }
            });
        }

        @Override
        public void fetchNextPage(final int token, final int count) {
            post(new Runnable() {
                @Override
                public void run() {
                    writePage(token, count);
                }
            });
        }

        @Override
        public void stopBrowse(final int token) {
            post(new Runnable() {
                @Override
                public void run() {
                    mSessions.remove(token);
                }
            });
        }

        @Override
        public void stopSearchContent(final int token) {
            synchronized (DlnaService.this) {
                mLastToken = Math.max(mLastToken, token);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    Iterator<Map.Entry<Integer, Session>> it = mSessions.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Integer, Session> e = it.next();
                        if (e.getValue().search && e.getKey() <= token) {
                            it.remove();
                        }
                    }
                }
            });
        }

        @Override
        public void updateAlbumArt(final String dmsUuid, String containerId) {
            // the stand-in server has no pictures
            post(new Runnable() {
                @Override
                public void run() {
                    dms(ALBUM_ART, 0, DBManager.TABLE_BROWSE, dmsUuid, ERR_NO_PICTURE);
                }
            });
        }

        // ---- the renderer -------------------------------------------------------------------

        private boolean isRenderer(String dmrUuid) {
            return mRenderer != null && mRenderer.getUuid().equals(dmrUuid);
        }

        @Override
        public void attachDMRAsync(String dmsUuid, final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    dmr(DMR_ATTACHED, dmrUuid, isRenderer(dmrUuid) ? 0 : ERR_NO_DEVICE);
                }
            });
        }

        @Override
        public void detachDMRAsync(final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isRenderer(dmrUuid)) {
                        mPlayer.stop();
                    }
                }
            });
        }

        @Override
        public void openAsync(int instanceId, final int cmd, final String url, String title, String album,
                String artist, String genre, String thumbUrl, String protocolInfo, final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    dmr(cmd, dmrUuid, !isRenderer(dmrUuid) ? ERR_NO_DEVICE : mPlayer.open(url) ? 0 : ERR_OPEN);
                }
            });
        }

        @Override
        public void playAsync(final int cmd, final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    dmr(cmd, dmrUuid, !isRenderer(dmrUuid) ? ERR_NO_DEVICE : mPlayer.play() ? 0 : ERR_NO_MEDIA);
                }
            });
        }

        @Override
        public void pauseAsync(final int cmd, final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isRenderer(dmrUuid)) {
                        mPlayer.pause();
                    }
                    dmr(cmd, dmrUuid, isRenderer(dmrUuid) ? 0 : ERR_NO_DEVICE);
                }
            });
        }

        @Override
        public void stopAsync(final int cmd, final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isRenderer(dmrUuid)) {
                        mPlayer.stop();
                    }
                    dmr(cmd, dmrUuid, isRenderer(dmrUuid) ? 0 : ERR_NO_DEVICE);
                }
            });
        }

        @Override
        public void avSeekToAsync(final int seconds, final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isRenderer(dmrUuid)) {
                        mPlayer.seek(seconds * 1000L);
                    }
                    dmr(DMR_SEEKED, dmrUuid, isRenderer(dmrUuid) ? 0 : ERR_NO_DEVICE);
                }
            });
        }

        @Override
        public void avPositionAsync(final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isRenderer(dmrUuid)) {
                        dmr(DMR_POSITION, dmrUuid, (int) (mPlayer.position() / 1000));
                    }
                }
            });
        }

        @Override
        public int avDuration(String dmrUuid) {
            return isRenderer(dmrUuid) ? (int) (mPlayer.duration() / 1000) : 0;
        }

        @Override
        public void setAVVolumeAsync(final int volume, final String dmrUuid) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isRenderer(dmrUuid)) {
                        mPlayer.setVolume(volume);
                    }
                }
            });
        }

        @Override
        public int getAVMaxVolume(String dmrUuid) {
            return isRenderer(dmrUuid) ? 100 : 0;
        }

        @Override
        public int getAVMinVolume(String dmrUuid) {
            return 0;
        }

        @Override
        public int getAVCurrentVolume(String dmrUuid) {
            return isRenderer(dmrUuid) ? mPlayer.volume() : 0;
        }
    };
}
