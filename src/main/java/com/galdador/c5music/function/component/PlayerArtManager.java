package com.galdador.c5music.function.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager.ThumbItem;
import com.galdador.cloudbaselib.component.imgcache.ImageDLCallback;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <pre>
 * @desc    ArtManager for MusicPlayer.Doing all non-UI task.
 * </pre>
 */
public class PlayerArtManager {
    
    private static final String TAG = "PlayerArtManager@MusicPlayer";

    private Context mContext = null;
    private ImageDownloader mImageDownloader = null;
    private BaseListItem mImageDLItem = null;

    private Handler mOuterHandler = null;
    private CcdiClient mCcdiClient = null;
    /**
     * Both maps are keyed by getKey. A cached bitmap is recycled once its count falls to exactly
     * zero through decreaseReferenceCount.
     */
    private HashMap<String, Bitmap> mImageMap = new HashMap<String, Bitmap>();
    private HashMap<String, Integer> mReferenceCountMap = new HashMap<String, Integer>();
    
    public PlayerArtManager(Context context, Handler outerHandler, CcdiClient cc) {
        mContext = context;
        mOuterHandler = outerHandler;
        mCcdiClient = cc;
        createImageDownloader();
    }

    /**
     * Download the art image.
     */
    private void downloadAlbumArt() {
        // Only one download item is tracked. Each new request replaces mImageDLItem, so
        // forceRecycleBitmap reaches only the latest one's bitmap. The result goes through the
        // callback to mOuterHandler, not back to the caller.
        ImageDLCallback imageDLCallback = new ImageDLCallback(mImageDLItem, 0, 0, mOuterHandler);

        imageDLCallback.setIgnoreToken(true);
        int src = MusicUtils.transferSource(mImageDLItem.source);

        mImageDownloader.download(mImageDLItem.thumbUrl, mImageDLItem.thumbHash, 0, imageDLCallback, src);
    }

    /**
     * An entry function for retrieving album art.
     * 
     * @param   source   Source of the item.
     * @param   thumbUrl The following String is used when download the bitmap
     * @return  null or the bitmap; a download is started when it is not cached.
     */
    public Bitmap retrieveAlbumArt(int source, String objectId, String thumbUrl, String thumbHash, boolean skipFromDB) {
        // Every non-null, unrecycled return has added one reference, either through getBitmap on a
        // cache hit or increaseReferenceCount after a DB load. Callers balance each one with
        // decreaseReferenceCount. A null return means a download may have been started.
        Bitmap bm = null;

        if (TextUtils.isEmpty(thumbUrl)) {
            L.w(TAG, "thumbUrl is empty.");
            return null;
        }

        //Load from the Image Map at first.
        bm = getBitmap(source, thumbUrl);

        //If not exists, then load from DB.
        if (null == bm) {
            if (!skipFromDB) {
                bm = loadFromDB(mContext, source, objectId, thumbUrl);
            }

            //If the bitmap is still null, it has to be downloaded.
            if (null != bm) {
                pushBitmap(source, thumbUrl, bm);
                increaseReferenceCount(getKey(source, thumbUrl));
            } 
            else {
                L.i(TAG, "need to download art");
                // Null after release(), so uncached art is then only logged.
                if(null != mImageDownloader) {
                    mImageDLItem = new BaseListItem();
                    mImageDLItem.objectId = objectId;
                    mImageDLItem.thumbUrl = thumbUrl;
                    mImageDLItem.source = source;
                    mImageDLItem.thumbHash = thumbHash;
                    downloadAlbumArt();
                } 
                else {
                    L.w(TAG, "mImageDownloader is null!");
                }
            }
        }

        return bm;
    }

    /**
     * Push the bitmap to image map.
     * 
     * @param   source    Source of the item.
     * @param   thumbUrl  Thumbnail Url, used to build the key.
     * @param   bm        the target bitmap.
     */
    public void pushBitmap(int source, String thumbUrl, Bitmap bm) {

        if (null == mImageMap) {
            mImageMap = new HashMap<String, Bitmap>();
        }

        // Null or recycled bitmaps are never cached.
        if (null != bm && !bm.isRecycled()) {
            String key = getKey(source, thumbUrl);
            mImageMap.put(key, bm);
        }
    }

    /**
     * Get the bitmap from the hasmMap, if not exists return null.
     * 
     * @param   source    Source of the item.
     * @param   thumbUrl  Thumbnail Url, used to build the key.
     * @return  null or Bitmap.
     */
    public Bitmap getBitmap(int source, String thumbUrl) {
        Bitmap bm = null;

        if (null == mImageMap) {
            return null;
        }

        String key = getKey(source, thumbUrl);
        bm = mImageMap.get(key);
        // A recycled entry is still returned but is not counted.
        if (null != bm && !bm.isRecycled()) {
            //When get bitmap, plus the reference count.
            increaseReferenceCount(key);
        }

        return bm;
    }

    /**
     * For source 2 the key is the cloud key parsed from the URL, so different URLs with the same
     * cloud key share one cache slot and one count.
     */
    private static String getKey(int source, String thumbUrl) {
        String key = thumbUrl;
        if (2 == source) {
            key = Sys.parseCloudKeyFromUrl(thumbUrl);
        }
        return key;
    }

    /**
     * Call this function to clear the reference counts and
     * recycle all cached bitmaps.
     */
    public void clearResources() {

        // Counts are dropped before recycling. A later increase or push recreates the maps.
        if (mReferenceCountMap != null) {
            mReferenceCountMap.clear();
            mReferenceCountMap = null;
        }

        // Recycle all art bitmaps
        forceRecycleBitmap();
    }

    /**
     * Call this function to release the image downloader.
     */
    public void release() {

        // After this, retrieveAlbumArt can no longer start downloads, but cached and DB art still
        // load.
        if (null != mImageDownloader) {
            mImageDownloader.finalize();
            mImageDownloader = null;
        }
    }

    /**
     * To increase the reference count.
     * 
     * @param key   Key of the item.
     */
    private void increaseReferenceCount(String key) {
        int count = 1;

        if (null == mReferenceCountMap) {
            mReferenceCountMap = new HashMap<String, Integer>();
        }
        if (mReferenceCountMap.containsKey(key)) {
            count += mReferenceCountMap.get(key);
        }
        mReferenceCountMap.put(key, count);
    }

    /**
     * To decrease the reference count.
     * 
     * @param   source    Source of the item.
     * @param   thumbUrl  Thumbnail Url, used to build the key.
     */
    public void decreaseReferenceCount(int source, String thumbUrl) {

        if (null != mReferenceCountMap) {
            String key = getKey(source, thumbUrl);
            // Unknown keys are ignored, and there is no floor at zero. Only an exact zero leads to
            // recycling.
            if (mReferenceCountMap.containsKey(key)) {
                int count = mReferenceCountMap.get(key);
                count--;
                mReferenceCountMap.put(key, count);
            }
        }

        // Runs on every call, even when the key was unknown.
        recycleUnusedBitmap();
    }

    /**
     * Private helper function for create instances.
     */
    private void createImageDownloader() {
        // loadFromDB builds its dataName from this same size and crop type 2, so keep the two in
        // step.
        mImageDownloader = new ImageDownloader(mContext, true,
                0);
        mImageDownloader.setCcdiClient(mCcdiClient);
        mImageDownloader.setThumbCropType(2);

        // Tablets use 126 × density and other devices 292.67 × density, truncated. Density 2.0
        // gives 252 or 585 pixels.
        if (Sys.isTablet(mContext)) {
            mImageDownloader.setThumbResolutionSize(
                    (int) (126 * Graphic.getDensity(mContext)),
                    (int) (126 * Graphic.getDensity(mContext)));
        } 
        else {
            mImageDownloader.setThumbResolutionSize(
                    (int) (292.67F * Graphic.getDensity(mContext)),
                    (int) (292.67F * Graphic.getDensity(mContext)));
        }
    }

    
    /**
     * Recycle all cached bitmaps and the downloaded one.
     */
    private void forceRecycleBitmap() {
        // Leaves the cache map null, and pushBitmap recreates it.
        if (null != mImageMap) {
            for (Bitmap bm : mImageMap.values()) {
                if (null != bm && !bm.isRecycled()) {
                    bm.recycle();
                }
            }
            mImageMap.clear();
            mImageMap = null;
        }
        if (null != mImageDLItem) {
            if (null != mImageDLItem.bitmap && !mImageDLItem.bitmap.isRecycled()) {
                mImageDLItem.bitmap.recycle();
                mImageDLItem.bitmap = null;
            }
        }
    }

    /**
     * Recycle the bitmap only when no reference exists.
     */
    private void recycleUnusedBitmap() {

        // Keys are collected and removed after the loop, because removing from keySet while
        // iterating it throws ConcurrentModificationException.
        ArrayList<String> removePool = new ArrayList<String>();

        if (null != mReferenceCountMap) {
            //Traversing the reference table.
            for (String key : mReferenceCountMap.keySet()) {
                //If find a Thumb with zero reference count., then recycle it.
                if (0 == mReferenceCountMap.get(key)) {
                    Bitmap bm = mImageMap.get(key);
                    // A zero-count key whose bitmap is absent or already recycled stays in the
                    // count table.
                    if (null != bm && !bm.isRecycled()) {
                        bm.recycle();
                        L.v(TAG, "recyle bitmap");
                        mImageMap.remove(key);
                        removePool.add(key);
                    }
                }
            }
            //Recycle has been completed, remove the key from pool.
            for (String key : removePool) {
                mReferenceCountMap.remove(key);
            }
        }    
    }

    /**
     * Load the bitmap data from database.
     * 
     * @param   thumbUrl    Thumbnail Url
     * @return  null or the bitmap.
     */
    public static Bitmap loadFromDB(Context context, int source, String objectId, String thumbUrl) {
        Bitmap bm = null;
        ThumbItem item = null;

        //Transfer to correct cloud type.
        int cloudType = MusicUtils.transferSource(source);

        String book = null;
        if(cloudType == 2) {
            book = objectId;
        }
        else {
            book = thumbUrl;
        }

        //Create instance.
        ThumbsDBManager thumbDBMgr = new ThumbsDBManager(context, 0);

        String dataName;

        // For example, a phone at density 2.0 gives "585x585_2".
        if (Sys.isTablet(context)) {
            dataName = String.format("%dx%d_%d", 
                    (int) (126 * Graphic.getDensity(context)), (int) (126 * Graphic.getDensity(context)),
                    2);
        } 
        else {
            dataName = String.format("%dx%d_%d",
                    (int) (292.67F * Graphic.getDensity(context)), (int) (292.67F * Graphic.getDensity(context)),
                    2);
        }

        // For every type except 1, book is replaced by the md5 of the cloud key, so only type 1
        // looks up by the raw thumbUrl.
        if (cloudType != 1) {
            //Use the md5 of the cloud key as the id.
            book = Sys.md5(Sys.parseCloudKeyFromUrl(thumbUrl));
        }

        switch (cloudType) {
            case 1:
                item = thumbDBMgr.getDlnaThumbnails(book, dataName);
                break;
            case 2:
                item = thumbDBMgr.getCloudThumbnail(book, dataName);
                break;
            case 3:
                item = thumbDBMgr.getCRSThumbnail(book, dataName);
                break;
            // An unknown type leaves item null, so null is returned.
            default:
                L.w(TAG, "invalid source: " + cloudType);
                break;
        }

        //Create bitmap.
        if (null != item) {
            Options opts = new Options();
            // Purgeable decoding lets the system reclaim pixel memory under pressure and decode
            // again from the retained data.
            opts.inPurgeable = true;
            bm = BitmapFactory.decodeByteArray(item.getData(), 0, item.getData().length, opts);
        } 

        return bm;
        
    }
    
}
