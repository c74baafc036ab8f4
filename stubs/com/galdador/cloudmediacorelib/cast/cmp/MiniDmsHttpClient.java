/*
 * Stand-in for the maker's media library class MiniDmsHttpClient: a small HTTP server on loopback
 * (127.0.0.1, a free port) that serves the device's files it is given to play-to renderers.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.net.Uri;
import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import standin.MediaFolder;

public class MiniDmsHttpClient {

    private static final String TAG = "MiniDmsHttpClient";

    public static class ResponseInfo {
        public int statusCode;
        public String url;
    }

    // One server per process; the files it may serve, by the number in their URL.
    private static ServerSocket sServer;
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
                sServer = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                Log.e(TAG, "cannot open the server: " + e);
                return -1;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    accept(sServer);
                }
            }, TAG);
            t.setDaemon(true);
            t.start();
        }
        return sServer.getLocalPort();
    }

    private static void accept(ServerSocket server) {
        while (true) {
            final Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(s);
                }
            }, TAG + "-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private static void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String request = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // request headers are not needed
            }
            OutputStream out = s.getOutputStream();
            String[] parts = request == null ? new String[0] : request.split(" ");
            File file = null;
            if (parts.length >= 2 && parts[1].startsWith("/content/")) {
                String n = parts[1].substring("/content/".length());
                int dot = n.indexOf('.');
                try {
                    synchronized (MiniDmsHttpClient.class) {
                        file = sFiles.get(Integer.parseInt(dot < 0 ? n : n.substring(0, dot)));
                    }
                } catch (NumberFormatException e) {
                    file = null;
                }
            }
            boolean head = parts.length > 0 && parts[0].equals("HEAD");
            if (parts.length < 2 || !(head || parts[0].equals("GET"))) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            } else if (file == null || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
            } else {
                MediaFolder.Track track = track(file);
                String type = URLConnection.guessContentTypeFromName(file.getName());
                if (type == null) {
                    type = track != null ? track.mimeType() : "application/octet-stream";
                }
                long duration = track != null ? track.duration : 0;
                StringBuilder h = new StringBuilder("HTTP/1.1 200 OK\r\n");
                h.append("Content-Type: ").append(type).append("\r\n");
                h.append("Content-Length: ").append(file.length()).append("\r\n");
                if (duration > 0) {
                    // the renderers learn the track's length from this header (seconds)
                    h.append("X-Content-Duration: ").append(String.format(Locale.US, "%.3f", duration / 1000.0)).append("\r\n");
                }
                h.append("Connection: close\r\n\r\n");
                out.write(h.toString().getBytes("ISO-8859-1"));
                if (!head) {
                    try (InputStream f = new FileInputStream(file)) {
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = f.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "request failed: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The file's entry in the tag index beside it, or null. */
    private static MediaFolder.Track track(File file) {
        for (MediaFolder.Track t : MediaFolder.read(file.getParentFile())) {
            if (t.file.getName().equals(file.getName())) {
                return t;
            }
        }
        return null;
    }
}
