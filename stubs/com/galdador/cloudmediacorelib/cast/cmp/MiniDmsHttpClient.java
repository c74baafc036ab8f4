/*
 * Stand-in for the maker's media library class MiniDmsHttpClient: a small HTTP server on loopback
 * (standin.FileServer on 127.0.0.1, a free port) that serves the device's files it is given to
 * play-to renderers, at /content/<number>.<ext>.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.net.Uri;
import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import standin.FileServer;

public class MiniDmsHttpClient {

    private static final String TAG = "MiniDmsHttpClient";

    public static class ResponseInfo {
        public int statusCode;
        public String url;
    }

    // One server per process; the files it may serve, by the number in their URL.
    private static FileServer sServer;
    private static final Map<String, Integer> sIds = new HashMap<>();
    private static final Map<Integer, File> sFiles = new HashMap<>();

    public MiniDmsHttpClient(CcdiClient ccdiClient) {
    }

    /** Offers a file (a path or file: URI) to the renderers. pcId and uniqueId are not needed here. */
    public void addContent(String path, long pcId, String uniqueId) {
        File file = toFile(path);
        if (file == null || !file.isFile()) {
            Log.w(TAG, "not a file: " + path);
            return;
        }
        synchronized (MiniDmsHttpClient.class) {
            if (!sIds.containsKey(path)) {
                int id = sFiles.size() + 1;
                sIds.put(path, id);
                sFiles.put(id, file);
            }
        }
    }

    /** 200 with the file's URL on this server when it was added, otherwise 404 and no URL. */
    public ResponseInfo getContentInfo(String path) {
        ResponseInfo info = new ResponseInfo();
        info.statusCode = 404;
        Integer id;
        File file;
        synchronized (MiniDmsHttpClient.class) {
            id = sIds.get(path);
            file = id == null ? null : sFiles.get(id);
        }
        if (file == null || !file.isFile()) {
            return info;
        }
        int port = port();
        if (port > 0) {
            info.statusCode = 200;
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            info.url = "http://127.0.0.1:" + port + "/content/" + id + (dot < 0 ? "" : name.substring(dot));
        } else {
            info.statusCode = 503;
        }
        return info;
    }

    private static File toFile(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (path.startsWith("file:")) {
            return new File(Uri.parse(path).getPath());
        }
        return path.contains("://") ? null : new File(path);
    }

    private static synchronized int port() {
        if (sServer == null) {
            try {
                sServer = FileServer.start(0, TAG, new FileServer.Mapping() {
                    @Override
                    public FileServer.Resource resolve(String[] parts) {
                        return resource(parts);
                    }
                });
            } catch (IOException e) {
                Log.e(TAG, "cannot open the server: " + e);
                return -1;
            }
        }
        return sServer.port();
    }

    private static FileServer.Resource resource(String[] parts) {
        if (parts.length != 3 || !parts[1].equals("content")) {
            return null;
        }
        int dot = parts[2].indexOf('.');
        File file;
        try {
            synchronized (MiniDmsHttpClient.class) {
                file = sFiles.get(Integer.parseInt(dot < 0 ? parts[2] : parts[2].substring(0, dot)));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return file == null || !file.isFile() ? null : FileServer.Resource.of(file);
    }
}
