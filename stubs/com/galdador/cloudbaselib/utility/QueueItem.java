/*
 * Stand-in for the maker's base library class com.galdador.cloudbaselib.utility.QueueItem: one
 * row of the download/upload queue.
 */
package com.galdador.cloudbaselib.utility;

import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;

import java.io.File;

public class QueueItem extends ImageDLItem {
    public String title;
    public String albumId;
    public String albumName;
    public String albumArtist;
    public long duration;
    public long fileSize;
    public long downloadedSize;
    public String thumbHash;

    /** The bytes already in the local copy, and the progress on the 0..10 scale of the row icons. */
    public void parseDownloadSize() {
        downloadedSize = 0;
        if (localCopyPath != null) {
            File f = new File(localCopyPath);
            if (f.isFile()) {
                downloadedSize = f.length();
            }
        }
        percentage = fileSize > 0 ? (int) Math.min(10, downloadedSize * 10 / fileSize) : 0;
    }
}
