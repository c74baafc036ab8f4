/*
 * Stand-in for the maker's base library class com.galdador.cloudbaselib.utility.DownloadDefines:
 * the download table kept by the app's DMProvider.
 */
package com.galdador.cloudbaselib.utility;

import android.net.Uri;

public final class DownloadDefines {
    public static final String AUTHORITY = "com.galdador.c5music.DMProvider";

    private DownloadDefines() {
    }

    public static final class DBDownload {
        public static final String TABLE_NAME = "DBDownload";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String ID = "_id";
        public static final String URL = "_url";
        public static final String DEST_PATH = "_dest_path";
        public static final String TITLE = "_title";
        public static final String MIME_TYPE = "_mime_type";
        public static final String TOTAL_SIZE = "_total_size";
        public static final String DOWNLOADED_SIZE = "_downloaded_size";
        public static final String STATUS = "_status";
        /** TYPE_HOME: saved from a home-network (DLNA) server; TYPE_CLOUD: pinned from the cloud PC. */
        public static final String TYPE = "_type";
        public static final String APP_TYPE = "_app_type";
        public static final String TIME = "_time";

        public static final int TYPE_HOME = 1;
        public static final int TYPE_CLOUD = 2;

        public static final int STATUS_PENDING = 2;
        public static final int STATUS_RUNNING = 4;
        public static final int STATUS_SUCCESS = 8;
        public static final int STATUS_PAUSED = 16;
        public static final int STATUS_FAILED = 32;

        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + ID + " INTEGER PRIMARY KEY, "
                + URL + " TEXT, "
                + DEST_PATH + " TEXT, "
                + TITLE + " TEXT, "
                + MIME_TYPE + " TEXT, "
                + TOTAL_SIZE + " INTEGER DEFAULT 0, "
                + DOWNLOADED_SIZE + " INTEGER DEFAULT 0, "
                + STATUS + " INTEGER DEFAULT " + STATUS_PENDING + ", "
                + TYPE + " INTEGER DEFAULT " + TYPE_HOME + ", "
                + APP_TYPE + " INTEGER DEFAULT 0, "
                + TIME + " INTEGER"
                + ")";

        private DBDownload() {
        }
    }
}
