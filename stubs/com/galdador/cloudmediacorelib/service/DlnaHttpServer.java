/*
 * Stand-in for the HTTP side of the DLNA media server the DLNA service stand-in announces: serves
 * the files of its folder through standin.FileServer on 127.0.0.1 (a free port) at /dlna/<file name>,
 * with byte ranges and the track's length in X-Content-Duration (seconds).
 */
package com.galdador.cloudmediacorelib.service;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import standin.FileServer;
import standin.MediaFolder;

class DlnaHttpServer {
    private static final String TAG = "DlnaHttpServer";
    static final String PATH = "/dlna/";

    private final File mDir;
    private FileServer mServer;

    DlnaHttpServer(File dir) {
        mDir = dir;
    }

    /** Starts listening; returns the port. */
    int start() throws IOException {
        mServer = FileServer.start(0, TAG, new FileServer.Mapping() {
            @Override
            public FileServer.Resource resolve(String[] parts) {
                if (parts.length != 3 || !parts[1].equals("dlna")) {
                    return null;
                }
                for (MediaFolder.Track t : MediaFolder.read(mDir)) {
                    if (t.file.getName().equals(parts[2])) {
                        return FileServer.Resource.of(t);
                    }
                }
                return null;
            }
        });
        return mServer.port();
    }

    void stop() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    String urlOf(MediaFolder.Track track) {
        return "http://127.0.0.1:" + mServer.port() + PATH + Uri.encode(track.file.getName());
    }
}
