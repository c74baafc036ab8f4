/*
 * Stand-in helper (no class of the maker's SDK): the proxy agent's HTTP server, on 127.0.0.1 (port
 * 10000, or a free port when that is taken), started once per process. It serves the cloud PC's
 * files at  /cloudpc/<pcHex>/content/<b64ObjectId>.<ext>  (GET/HEAD, with byte ranges) and a small
 * generated picture per album at  /cloudpc/<pcHex>/thumb/<b64AlbumId>/<collectionId>.<ext>.
 */
package com.galdador.aop.serviceclient;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import standin.MediaFolder;

final class ProxyAgent {
    static final int DEFAULT_PORT = 10000;
    private static final int MAX_HEADER = 16 * 1024;
    private static ServerSocket sServer;

    private ProxyAgent() {
    }

    static synchronized int port() throws IOException {
        if (sServer == null) {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            ServerSocket server = new ServerSocket();
            try {
                server.bind(new InetSocketAddress(loopback, DEFAULT_PORT));
            } catch (IOException taken) {
                server.close();
                server = new ServerSocket();
                server.bind(new InetSocketAddress(loopback, 0));
            }
            sServer = server;
            start(server);
        }
        return sServer.getLocalPort();
    }

    private static void start(final ServerSocket server) {
        ThreadFactory daemons = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "cloudpc-proxy");
                t.setDaemon(true);
                return t;
            }
        };
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 4, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(32), daemons);
        Thread acceptor = daemons.newThread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    final Socket socket;
                    try {
                        socket = server.accept();
                    } catch (IOException e) {
                        continue;
                    }
                    try {
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (RejectedExecutionException busy) {
                        closeQuietly(socket);
                    }
                }
            }
        });
        acceptor.start();
    }

    private static void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            String head = readHead(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (head == null) {
                return;
            }
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            if (request.length < 2) {
                status(out, 400, "Bad Request");
                return;
            }
            String method = request[0];
            if (!method.equals("GET") && !method.equals("HEAD")) {
                status(out, 405, "Method Not Allowed");
                return;
            }
            String range = null;
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = lines[i].substring(colon + 1).trim();
                }
            }
            String path = request[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            String[] parts = path.split("/");
            long pcId = CloudPc.clusterId();
            if (parts.length < 5 || !parts[1].equals("cloudpc") || pcId == -1
                    || !decode(parts[2]).equals(String.format("%016x", pcId))) {
                status(out, 404, "Not Found");
            } else if (parts[3].equals("content") && parts.length == 5) {
                MediaFolder.Track track = CloudPc.track(base64(withoutExtension(decode(parts[4]))));
                if (track == null || !track.file.isFile()) {
                    status(out, 404, "Not Found");
                } else {
                    sendFile(out, track.file, track.mimeType(), range, method.equals("HEAD"));
                }
            } else if (parts[3].equals("thumb") && parts.length == 6) {
                String album = base64(decode(parts[4]));
                if (album == null || !CloudPc.albums().containsKey(album)) {
                    status(out, 404, "Not Found");
                } else {
                    byte[] png = picture(album);
                    header(out, 200, "OK", "image/png", png.length, null);
                    if (!method.equals("HEAD")) {
                        out.write(png);
                    }
                }
            } else {
                status(out, 404, "Not Found");
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            closeQuietly(socket);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        while (head.size() < MAX_HEADER) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            head.write(b);
            last4 = (last4 << 8) | b;
            if (last4 == 0x0d0a0d0a) {
                return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static void sendFile(OutputStream out, File file, String type, String range, boolean headOnly)
            throws IOException {
        long length = file.length();
        long from = 0, to = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    from = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else if (dash > 0) {
                    from = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        to = Math.min(to, Long.parseLong(spec.substring(dash + 1)));
                    }
                }
                partial = true;
            } catch (NumberFormatException e) {
                partial = false;
            }
            if (partial && (from >= length || from > to)) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
        }
        long count = to - from + 1;
        if (partial) {
            header(out, 206, "Partial Content", type, count, "bytes " + from + "-" + to + "/" + length);
        } else {
            header(out, 200, "OK", type, length, null);
        }
        if (headOnly || count <= 0) {
            return;
        }
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.seek(from);
            byte[] buf = new byte[64 * 1024];
            while (count > 0) {
                int n = f.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private static void header(OutputStream out, int code, String reason, String type, long length,
            String contentRange) throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        h.append("Content-Type: ").append(type).append("\r\n");
        h.append("Content-Length: ").append(length).append("\r\n");
        h.append("Accept-Ranges: bytes\r\n");
        if (contentRange != null) {
            h.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void status(OutputStream out, int code, String reason) throws IOException {
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String withoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private static String base64(String s) {
        try {
            return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // Percent-decoding of one path segment ('+' stays '+').
    private static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: kept as it is
                }
            }
            byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            bytes.write(b, 0, b.length);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A 64x64 PNG in two tones of a colour taken from the album's name. */
    static byte[] picture(String album) {
        int size = 64;
        int hash = album.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        byte[] raw = new byte[size * (1 + size * 3)];
        int p = 0;
        for (int y = 0; y < size; y++) {
            raw[p++] = 0;
            for (int x = 0; x < size; x++) {
                boolean band = ((x + y) / 8) % 2 == 0;
                raw[p++] = (byte) (band ? r : r / 2);
                raw[p++] = (byte) (band ? g : g / 2);
                raw[p++] = (byte) (band ? b : b / 2);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        int n = data.length;
        png.write(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
        png.write(t, 0, 4);
        png.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        png.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c}, 0, 4);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
