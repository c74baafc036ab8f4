/*
 * Stand-in for the maker's media library class DLNAContextMenuAct: saves songs of a DLNA media
 * server to the device. Each file is downloaded over HTTP into the device's music folder (the
 * folder c5music.device.music names, else the public Music folder), its tags go into that folder's
 * index, and message 5003 (obj = the saved path) goes to the handler.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.MediaFolder;

public class DLNAContextMenuAct {
    private static final String TAG = "DLNAContextMenuAct";

    private final Context mContext;
    private Handler mHandler;
    private volatile int mGeneration;

    public DLNAContextMenuAct(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** Saves the preview-table songs with these database ids; false when none can be saved. */
    public boolean startDLNASaveFrom(long[] ids, int option, DBManager dbManager) {
        DlnaAudio[] songs = dbManager == null ? null : dbManager.getAudio(ids, DBManager.TABLE_PREVIEW);
        if (songs == null) {
            return false;
        }
        List<DlnaAudio> list = new ArrayList<>();
        long total = 0;
        for (DlnaAudio a : songs) {
            if (a.getUrl() != null) {
                list.add(a);
                total += a.getFileSize();
            }
        }
        return start(list, total);
    }

    /** Saves the songs at these URLs under these titles; false when none can be saved. */
    public boolean startDLNASaveFrom(String[] urls, String[] names, String[] formats, long totalSize, int option) {
        List<DlnaAudio> list = new ArrayList<>();
        for (int i = 0; urls != null && i < urls.length; i++) {
            if (urls[i] != null) {
                DlnaAudio a = new DlnaAudio();
                a.setUrl(urls[i]);
                a.setTitle(names != null && i < names.length ? names[i] : null);
                a.setFormat(formats != null && i < formats.length ? formats[i] : null);
                list.add(a);
            }
        }
        return start(list, totalSize);
    }

    /** Stops the saves under way; a file half saved is dropped. */
    public void cancle() {
        mGeneration++;
    }

    @Override
    public void finalize() {
        cancle();
        mHandler = null;
    }

    private boolean start(final List<DlnaAudio> songs, long totalSize) {
        final File dir = saveDir();
        if (songs.isEmpty() || !(dir.isDirectory() || dir.mkdirs()) || dir.getUsableSpace() < totalSize) {
            return false;
        }
        final int generation = mGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (DlnaAudio a : songs) {
                    if (generation != mGeneration) {
                        return;
                    }
                    File f = save(a, dir, generation);
                    Handler h = mHandler;
                    if (f != null && h != null) {
                        h.sendMessage(h.obtainMessage(5003, f.getAbsolutePath()));
                    }
                }
            }
        }, TAG).start();
        return true;
    }

    private static File saveDir() {
        File dir = MediaFolder.dir(MediaFolder.DEVICE);
        return dir != null ? dir : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    private File save(DlnaAudio a, File dir, int generation) {
        File part = null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(a.getUrl()).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            File file;
            synchronized (DLNAContextMenuAct.class) {
                file = freeName(dir, a);
                part = new File(dir, "." + file.getName() + ".part");
            }
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (generation != mGeneration) {
                        throw new IOException("cancelled");
                    }
                    out.write(buf, 0, n);
                }
            }
            synchronized (DLNAContextMenuAct.class) {
                if (!part.renameTo(file)) {
                    throw new IOException("cannot rename " + part);
                }
                if (dir.equals(MediaFolder.dir(MediaFolder.DEVICE))) {
                    addToIndex(dir, file, a);
                }
            }
            MediaScannerConnection.scanFile(mContext, new String[] {file.getAbsolutePath()},
                    new String[] {a.getFormat()}, null);
            Log.i(TAG, "saved " + a.getUrl() + " as " + file);
            return file;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot save " + a.getUrl() + ": " + e);
            if (part != null) {
                part.delete();
            }
            return null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    // "<title>.<ext>", or "<title> (2).<ext>" and so on when that is taken
    private static File freeName(File dir, DlnaAudio a) {
        String title = a.getTitle() == null || a.getTitle().trim().isEmpty() ? "track" : a.getTitle().trim();
        String base = title.replaceAll("[\\\\/:*?\"<>|\\t\\n\\r]", "_");
        if (base.startsWith(".")) {
            base = "_" + base.substring(1);
        }
        String ext = extension(a);
        File f = new File(dir, base + ext);
        for (int i = 2; f.exists(); i++) {
            f = new File(dir, base + " (" + i + ")" + ext);
        }
        return f;
    }

    private static String extension(DlnaAudio a) {
        String last = Uri.parse(a.getUrl()).getLastPathSegment();
        int dot = last == null ? -1 : last.lastIndexOf('.');
        if (dot > 0 && dot < last.length() - 1) {
            return last.substring(dot).toLowerCase();
        }
        String mime = a.getFormat();
        if (mime == null || !mime.contains("/")) {
            return "";
        }
        String sub = mime.substring(mime.indexOf('/') + 1).toLowerCase();
        return sub.equals("mpeg") ? ".mp3" : sub.equals("mp4") ? ".m4a" : sub.equals("x-wav") ? ".wav" : "." + sub;
    }

    // the device folder's tag index stands in for the tags inside the file
    private static void addToIndex(File dir, File file, DlnaAudio a) throws IOException {
        MediaFolder.append(dir, file.getName(), a.getTitle(), a.getArtist(), a.getAlbum(), a.getAlbumArtist(),
                a.getGenre(), a.getComposer(), a.getYear(), a.getTrackNo(),
                a.getDuration() > 0 ? String.valueOf(a.getDuration() * 1000) : null);
    }
}
