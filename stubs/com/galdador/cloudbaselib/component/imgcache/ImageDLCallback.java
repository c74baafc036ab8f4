/*
 * Stand-in for the maker's base library class ImageDLCallback: hands a downloaded thumbnail to its
 * row and posts message 3003 (arg1 = position, obj = row) unless the request is stale (its token
 * is no longer the current one).
 */
package com.galdador.cloudbaselib.component.imgcache;

import android.graphics.Bitmap;
import android.os.Handler;

public class ImageDLCallback {
    public static final int MSG_THUMB_DOWNLOADED = 3003;

    private static volatile long sToken;

    private final ImageDLItem mItem;
    private final int mPos;
    private final long mToken;
    private final Handler mHandler;
    private boolean mIgnoreToken;

    public ImageDLCallback(ImageDLItem item, int pos, long token, Handler handler) {
        mItem = item;
        mPos = pos;
        mToken = token;
        mHandler = handler;
    }

    public static void setToken(long token) {
        sToken = token;
    }

    public void setIgnoreToken(boolean ignore) {
        mIgnoreToken = ignore;
    }

    public ImageDLItem getItem() {
        return mItem;
    }

    public boolean isValid() {
        return mIgnoreToken || mToken == sToken;
    }

    void onDownloaded(Bitmap bitmap) {
        if (bitmap == null || mItem == null || !isValid()) {
            return;
        }
        mItem.bitmap = bitmap;
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_THUMB_DOWNLOADED, mPos, 0, mItem));
        }
    }
}
