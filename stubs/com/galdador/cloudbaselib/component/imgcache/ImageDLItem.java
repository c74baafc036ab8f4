/*
 * Stand-in for the maker's base library class ImageDLItem: a list row that can carry a downloaded
 * thumbnail (the app's list items extend it).
 */
package com.galdador.cloudbaselib.component.imgcache;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.List;

public class ImageDLItem {
    public long id;
    public String objectId;
    public String thumbUrl;
    public String url;
    public String mimeType;
    public String collectionId;
    public String localCopyPath;
    public String localOriginalPath;
    public long localId;
    public int status;
    public int source;
    public int direction;
    /** Transfer progress, 0..10. */
    public int percentage;
    public boolean checked;
    public Bitmap bitmap;
    public ImageView imageThumbnail;

    public void changeCheckStatus() {
        checked = !checked;
    }

    /** Lets go of the thumbnail (the view keeps drawing its own reference). */
    public void clearBitmap() {
        bitmap = null;
    }

    /** Drops the thumbnails of the rows more than one screen away from the visible ones. */
    public static void clearOutBoundBitmap(int firstVisible, int visibleCount, List<? extends ImageDLItem> list) {
        if (list == null) {
            return;
        }
        int from = firstVisible - visibleCount;
        int to = firstVisible + 2 * visibleCount;
        for (int i = 0; i < list.size(); i++) {
            ImageDLItem item = list.get(i);
            if (item != null && (i < from || i >= to)) {
                item.clearBitmap();
            }
        }
    }

    public static void clearAllBitmap(List<? extends ImageDLItem> list) {
        if (list == null) {
            return;
        }
        for (ImageDLItem item : list) {
            if (item != null) {
                item.clearBitmap();
            }
        }
    }
}
