/*
 * Stand-in for the maker's base library class ImageDownloader: fetches a thumbnail by its URL
 * (http from the cloud-PC proxy or a home-network server, or a local file / content URI), scales
 * it to the set size, caches it in memory and in ThumbsDBManager, and hands it to the caller's
 * ImageDLCallback (which posts 3003).
 */
package com.galdador.cloudbaselib.component.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.utility.Sys;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    /** URL kinds (the callers' "source"): home-network server, cloud PC, the device. */
    public static final int SOURCE_DLNA = 1;
    public static final int SOURCE_CLOUD = 2;
    public static final int SOURCE_LOCAL = 3;

    /** Crop types: fit inside the size, or fill it and cut the overflow. */
    public static final int CROP_FIT = 1;
    public static final int CROP_CENTER = 2;

    private static final LruCache<String, byte[]> sMemoryCache = new LruCache<String, byte[]>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };

    private final Context mContext;
    private final boolean mUseDb;
    private final ThumbsDBManager mThumbsDb;
    private final ThreadPoolExecutor mExecutor;
    private CcdiClient mCcdiClient;
    private int mCropType = CROP_CENTER;
    private int mWidth;
    private int mHeight;

    public ImageDownloader(Context context, boolean useDb, int appType) {
        this(context, useDb, appType, 1, 0);
    }

    /** workers: download threads; the last argument is accepted for the callers and not used. */
    public ImageDownloader(Context context, boolean useDb, int appType, int workers, int reserved) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mUseDb = useDb;
        mThumbsDb = new ThumbsDBManager(mContext, appType);
        int n = Math.max(1, workers);
        mExecutor = new ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public void setCcdiClient(CcdiClient client) {
        mCcdiClient = client;
    }

    public void setThumbCropType(int cropType) {
        mCropType = cropType;
    }

    public void setThumbResolutionSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Queues one thumbnail; the hash and the long argument are accepted for the callers and not used. */
    public void download(final String url, String hash, long reserved, final ImageDLCallback callback,
            final int source) {
        if (url == null || url.isEmpty() || callback == null || mExecutor.isShutdown()) {
            return;
        }
        final String dataName = dataName();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!callback.isValid()) {
                    return;
                }
                byte[] data = load(url, source, dataName);
                Bitmap bm = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                callback.onDownloaded(bm);
            }
        });
    }

    /** Drops the requests not started yet. */
    public void finish() {
        mExecutor.getQueue().clear();
    }

    @Override
    public void finalize() {
        mExecutor.shutdownNow();
    }

    /** Fetches and stores one cloud collection thumbnail now (on the caller's thread). */
    public void prefetchCloudColThumb(String url, String thumbRef) {
        load(url, SOURCE_CLOUD, dataName());
    }

    public int delDupCloudThumb() {
        return mThumbsDb.deleteDuplicateCloudThumbs();
    }

    private String dataName() {
        return String.format(Locale.US, "%dx%d_%d", mWidth, mHeight, mCropType);
    }

    /** The key the thumbnail is stored under (the one PlayerArtManager looks up). */
    private static String dbKey(String url, int source) {
        return source == SOURCE_DLNA ? url : Sys.md5(Sys.parseCloudKeyFromUrl(url));
    }

    private byte[] load(String url, int source, String dataName) {
        int type = source == SOURCE_DLNA || source == SOURCE_CLOUD ? source : ThumbsDBManager.TYPE_LOCAL;
        String key = dbKey(url, type);
        String cacheKey = type + "|" + key + "|" + dataName;
        byte[] data = sMemoryCache.get(cacheKey);
        if (data != null) {
            return data;
        }
        if (mUseDb) {
            ThumbsDBManager.ThumbItem item = mThumbsDb.getThumbnail(type, key, dataName);
            if (item != null) {
                sMemoryCache.put(cacheKey, item.getData());
                return item.getData();
            }
        }
        try {
            byte[] raw = fetch(url, type);
            data = raw == null ? null : scale(raw);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot load " + url + ": " + e);
            return null;
        }
        if (data != null) {
            sMemoryCache.put(cacheKey, data);
            if (mUseDb) {
                mThumbsDb.putThumbnail(type, key, dataName, data);
            }
        }
        return data;
    }

    private byte[] fetch(String url, int type) throws IOException {
        InputStream in;
        HttpURLConnection conn = null;
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            if (type == SOURCE_CLOUD && mCcdiClient != null) {
                try {
                    url = CloudMediaManager.replaceProxyAgentPort(url, mCcdiClient.getProxyAgentPort());
                } catch (AcerCloudException e) {
                    Log.w(TAG, "proxy port unknown: " + e.getMessage());
                }
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return null;
            }
            in = conn.getInputStream();
        } else if (lower.contains("://")) {
            in = mContext.getContentResolver().openInputStream(Uri.parse(url));
        } else {
            in = new FileInputStream(url);
        }
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Decodes, fits or crops to the set size and encodes again. */
    private byte[] scale(byte[] raw) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int w = mWidth > 0 ? mWidth : opts.outWidth;
        int h = mHeight > 0 ? mHeight : opts.outHeight;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (opts.outWidth / (opts.inSampleSize * 2) >= w && opts.outHeight / (opts.inSampleSize * 2) >= h) {
            opts.inSampleSize *= 2;
        }
        Bitmap src = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
        if (src == null) {
            return null;
        }
        float sx = (float) w / src.getWidth();
        float sy = (float) h / src.getHeight();
        Bitmap dst;
        if (mCropType == CROP_CENTER) {
            float s = Math.max(sx, sy);
            int cw = Math.round(w / s);
            int ch = Math.round(h / s);
            int left = (src.getWidth() - cw) / 2;
            int top = (src.getHeight() - ch) / 2;
            dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            new Canvas(dst).drawBitmap(src, new Rect(left, top, left + cw, top + ch), new Rect(0, 0, w, h),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        } else {
            float s = Math.min(sx, sy);
            dst = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * s)),
                    Math.max(1, Math.round(src.getHeight() * s)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dst.compress(src.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        if (dst != src) {
            dst.recycle();
        }
        src.recycle();
        return out.toByteArray();
    }
}
