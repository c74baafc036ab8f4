/*
 * Stand-in helper (no class of the maker's SDK): the proxy agent's HTTP server (standin.FileServer)
 * on 127.0.0.1 (port 10000, or a free port when that is taken), started once per process. It
 * serves the cloud PC's files at  /cloudpc/<pcHex>/content/<b64ObjectId>.<ext>  and a small
 * generated picture per album at  /cloudpc/<pcHex>/thumb/<b64AlbumId>/<collectionId>.<ext>.
 */
package com.galdador.aop.serviceclient;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import standin.FileServer;
import standin.MediaFolder;

final class ProxyAgent {
    static final int DEFAULT_PORT = 10000;
    private static FileServer sServer;

    private ProxyAgent() {
    }

    static synchronized int port() throws IOException {
        if (sServer == null) {
            sServer = FileServer.start(DEFAULT_PORT, "cloudpc-proxy", new FileServer.Mapping() {
                @Override
                public FileServer.Resource resolve(String[] parts) {
                    return resource(parts);
                }
            });
        }
        return sServer.port();
    }

    private static FileServer.Resource resource(String[] parts) {
        long pcId = CloudPc.clusterId();
        if (parts.length < 5 || !parts[1].equals("cloudpc") || pcId == -1
                || !parts[2].equals(String.format("%016x", pcId))) {
            return null;
        }
        if (parts[3].equals("content") && parts.length == 5) {
            MediaFolder.Track track = CloudPc.track(base64(withoutExtension(parts[4])));
            return track == null ? null : FileServer.Resource.of(track);
        }
        if (parts[3].equals("thumb") && parts.length == 6) {
            String album = base64(parts[4]);
            return album == null || !CloudPc.albums().containsKey(album) ? null
                    : FileServer.Resource.of(picture(album), "image/png");
        }
        return null;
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
}
