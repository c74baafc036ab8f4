/*
 * Stand-in for the HTTP side of the DLNA media server the DLNA service stand-in announces: serves
 * the files of its folder on 127.0.0.1 (a free port) at /dlna/<file name>, with byte ranges and the
 * track's length in X-Content-Duration (seconds).
 */
package com.galdador.cloudmediacorelib.service;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import standin.MediaFolder;

class DlnaHttpServer {
    private static final String TAG = "DlnaHttpServer";
    static final String PATH = "/dlna/";

    private final File mDir;
    private ServerSocket mSocket;

    DlnaHttpServer(File dir) {
        mDir = dir;
    }

    /** Starts listening; returns the port. */
    int start() throws IOException {
        mSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, TAG);
        t.setDaemon(true);
        t.start();
        return mSocket.getLocalPort();
    }

    void stop() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    String urlOf(MediaFolder.Track track) {
        return "http://127.0.0.1:" + mSocket.getLocalPort() + PATH + Uri.encode(track.file.getName());
    }

    private void accept() {
        while (!mSocket.isClosed()) {
            try {
                final Socket s = mSocket.accept();
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(s);
                    }
                }, TAG + "-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!mSocket.isClosed()) {
                    Log.w(TAG, "accept: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String range = null;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase(Locale.US).startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = socket.getOutputStream();
            String[] parts = request == null ? new String[0] : request.split(" ");
            boolean head = parts.length > 0 && parts[0].equals("HEAD");
            MediaFolder.Track track = parts.length > 1 && (head || parts[0].equals("GET")) ? find(parts[1]) : null;
            if (track == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            send(out, track, range, head);
        } catch (IOException e) {
            Log.i(TAG, "connection ended: " + e);
        }
    }

    private MediaFolder.Track find(String path) {
        if (!path.startsWith(PATH)) {
            return null;
        }
        String name = Uri.decode(path.substring(PATH.length()));
        List<MediaFolder.Track> tracks = MediaFolder.read(mDir);
        for (MediaFolder.Track t : tracks) {
            if (t.file.getName().equals(name)) {
                return t;
            }
        }
        return null;
    }

    private static void send(OutputStream out, MediaFolder.Track track, String range, boolean head)
            throws IOException {
        long length = track.file.length();
        long from = 0;
        long to = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            try {
                if (!r[0].isEmpty()) {
                    from = Long.parseLong(r[0].trim());
                    if (r.length > 1 && !r[1].trim().isEmpty()) {
                        to = Math.min(to, Long.parseLong(r[1].trim()));
                    }
                } else if (r.length > 1) {
                    from = Math.max(0, length - Long.parseLong(r[1].trim()));
                }
                partial = true;
            } catch (NumberFormatException e) {
                partial = false;
            }
        }
        StringBuilder h = new StringBuilder();
        if (partial && from > to) {
            h.append("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */").append(length)
                    .append("\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
            out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        h.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        h.append("Content-Type: ").append(track.mimeType()).append("\r\n");
        h.append("Content-Length: ").append(to - from + 1).append("\r\n");
        h.append("Accept-Ranges: bytes\r\n");
        if (partial) {
            h.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(length).append("\r\n");
        }
        if (track.duration > 0) {
            h.append("X-Content-Duration: ").append(String.format(Locale.US, "%.3f", track.duration / 1000.0)).append("\r\n");
        }
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (head) {
            out.flush();
            return;
        }
        try (RandomAccessFile f = new RandomAccessFile(track.file, "r")) {
            f.seek(from);
            byte[] buf = new byte[16384];
            long left = to - from + 1;
            while (left > 0) {
                int n = f.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
        out.flush();
    }
}
