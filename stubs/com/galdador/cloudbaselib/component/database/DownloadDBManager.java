/*
 * Stand-in for the maker's base library class DownloadDBManager: the download table
 * (DownloadDefines.DBDownload) through the app's DMProvider.
 */
package com.galdador.cloudbaselib.component.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.galdador.cloudbaselib.utility.DownloadDefines.DBDownload;

import java.io.File;

public class DownloadDBManager {
    private final ContentResolver mResolver;

    public DownloadDBManager(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * Drops the records of saves from home-network servers; run while no download is going on,
     * so an unfinished one is dead and its partial file is removed too.
     */
    public int deleteUnnecessaryDownloads() {
        String[] args = { String.valueOf(DBDownload.TYPE_HOME) };
        Cursor c = mResolver.query(DBDownload.CONTENT_URI, new String[] { DBDownload.DEST_PATH, DBDownload.STATUS },
                DBDownload.TYPE + " = ?", args, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String path = c.getString(0);
                    if (path != null && c.getInt(1) != DBDownload.STATUS_SUCCESS) {
                        new File(path).delete();
                    }
                }
            } finally {
                c.close();
            }
        }
        return mResolver.delete(DBDownload.CONTENT_URI, DBDownload.TYPE + " = ?", args);
    }
}
