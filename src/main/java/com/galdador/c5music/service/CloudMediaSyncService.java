/*
 * Keeps a per-device media table, reached through a content provider, in step with the local
 * MediaStore audio library and with cloud metadata fetched through CcdiClient, then broadcasts a
 * completion result code. Each start intent carries an action code. The service binds the SDK
 * client first if needed, then hands the action to a worker thread: a debounced full sync, a count
 * check that may lead to a sync, or a collection-table sync followed by thumbnail prefetch.
 * Workers share mThreads, remove themselves when done and post a delayed stop message, so the
 * service stops itself once no tracked thread is alive. A sync request that arrives while a sync
 * runs sets mIsSyncJobRemain, and the running SyncThread then makes another pass instead of a
 * second thread starting. An accounts-changed receiver interrupts every worker once the user is no
 * longer signed in.
 */
package com.galdador.c5music.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Base64;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CcdiClient.OnSDKInitListener;
import com.galdador.c5music.provider.CloudMediaProvider;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.BaseCloudMediaItem;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.MusicCloudMediaItem;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.PhotoCloudMediaItem;
import com.galdador.cloudbaselib.component.database.CloudMediaManager.VideoCloudMediaItem;
import com.galdador.cloudbaselib.component.database.ThumbsDBManager;
import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDownloader;
import com.galdador.cloudbaselib.utility.Graphic;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudbaselib.utility.ThreadPool;

import igware.cloud.media_metadata.pb.MediaMetadata.MCAMetadataQueryObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CloudMediaSyncService extends Service {
	private static final String TAG = "CloudMediaSyncService";
	/**
	 * Action codes read from the start intent extra; ACTION_SYNC_PICSTREAM_DB (2) has no branch in
	 * either dispatch below, so it reaches the final else and stopService.
	 */
	public static final int ACTION_INVALID = -1;
	public static final int ACTION_SYNC_CLOUDMEDIA = 0;
	public static final int ACTION_ROBUST_CLOUD_MEDIA_DB = 1;
	public static final int ACTION_SYNC_PICSTREAM_DB = 2;
	public static final int ACTION_SYNC_COLLECTION_DB = 3;

	/**
	 * Extra key under which every completion broadcast carries one of the SYNC_RESULT_* codes.
	 */
	public static final String EXTRA_SYNC_COMPLETE_RESULT = 
			"com.galdador.mvplib.extra.EXTRA_SYNC_COMPLETE_RESULT";

	/**
	 * A pass starts at SUCCESS_NO_CHANGE and moves to SUCCESS_HAS_CHANGE on its first insert,
	 * update or delete; the FAIL codes mark early exits.
	 */
	public static final int SYNC_RESULT_SUCCESS_HAS_CHANGE = 1;
	public static final int SYNC_RESULT_SUCCESS_NO_CHANGE = 2;
	public static final int SYNC_RESULT_FAIL_INVALID_PSN = 3;
	public static final int SYNC_RESULT_FAIL_INVALID_ACCOUNT = 5;
	public static final int SYNC_RESULT_FAIL_CANT_GET_CCD_RAW_DATA = 6;
	/**
	 * Debounce window in milliseconds: sync requests that come less than 3 seconds apart collapse
	 * into one SyncThread start.
	 */
	private static final int AGGREGATE_SYNC_EVENT_TIME = 3000;
	/**
	 * Count used when the metadata query returned null, so it can't be mistaken for a real count
	 * of zero.
	 */
	private static final int INVALID_CCD_RAW_QUERY_RESPONSE = -1;

	/**
	 * Message posted by finishing workers so that stopService runs on the handler's thread rather
	 * than on the worker.
	 */
	private static final int MESSAGE_STOP_SERVICE = 0;

	private int mAction;
	/**
	 * App type as read by the switches below: 0 builds music items, 1 video items, 2 photo items.
	 * The field holds 2 until onCreate reads the real value.
	 */
	private int mAppType = 2;

	/**
	 * Every worker is added here when started and removed when it ends; stopService will not stop
	 * the service while any listed thread is alive, and onDestroy destroys them all.
	 */
	private ArrayList<Thread> mThreads = new ArrayList<Thread>();

	private AggregateSyncThread mAggregateSyncThread;

	private SyncThread mSyncThread;
	private DataRobustThread mDataRobustThread;
	private AccountChangeReceiver mAccountChangeReceiver;
	private SyncCollectionThread mSyncCollectionThread;
	/**
	 * Guards mSyncThread and mIsSyncJobRemain together, so that a request either starts a new
	 * SyncThread or flags a rerun for the live one, never both.
	 */
	private Object mSyncThreadLocker = new Object();
	/**
	 * Guards mFetchThumbThread and that thread's request queue; the queue is read and written only
	 * under this lock.
	 */
	private Object mFetchThumbLocker = new Object();
	private ImageDownloader mImageDownloader;
	private FetchThumbThread mFetchThumbThread;

	private CcdiClient mCcdiClient;
	/**
	 * Set when a sync request finds SyncThread alive; SyncThread reads and clears it under
	 * mSyncThreadLocker to decide on another pass.
	 */
	private AtomicBoolean mIsSyncJobRemain;
	/**
	 * Notified and then set to null by the init callback, so anything waiting on it wakes once the
	 * SDK is ready.
	 */
	private Object mCcdiInitMutex;

	/**
	 * Runs after initSDK completes and dispatches the action that onStartCommand stored. Unlike
	 * the already-bound path, ACTION_SYNC_CLOUDMEDIA here starts the debounce for every app type,
	 * photo included.
	 */
	private OnSDKInitListener mOnSDKInitListener = new OnSDKInitListener() {
		@Override
		public void onResult(int result) {	
			Log.v(TAG, "ccdiClient is init, result:" + result);

			// For ACTION_INVALID the if-chain below still runs and reaches the final else, so
			// stopService is called twice; the second call has the same guard.
			if(mAction == ACTION_INVALID){
				stopService();
			}

			if(mAction == ACTION_SYNC_CLOUDMEDIA){
				aggregateSyncEvent();
			} else if(mAction == ACTION_ROBUST_CLOUD_MEDIA_DB){
				// Robust and collection requests are dropped while SyncThread is alive, because
				// that pass already rewrites the table.
				if(!isSyncThreadAlive()) {
					startDataRobustThread();
				}
			} else if(mAction == ACTION_SYNC_COLLECTION_DB){
				if(!isSyncThreadAlive()) {
					startSyncCollectionThread();
				}
			} else {
				stopService();
			}

			synchronized(mCcdiInitMutex){
				mCcdiInitMutex.notify();
				mCcdiInitMutex = null;
			}
		}
	};

	/**
	 * Created when the service is constructed, so it is bound to that thread's Looper. Workers
	 * post MESSAGE_STOP_SERVICE here so the check in stopService runs off the worker threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_STOP_SERVICE:
				stopService();
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service; returning null means clients can't bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any onStartCommand, because initSDK may call back into mOnSDKInitListener,
		// which uses both of these.
		mCcdiInitMutex = new Object();
		mIsSyncJobRemain = new AtomicBoolean(false);
		mCcdiClient = new CcdiClient(this);
		// Only photo apps (type 2) get an ImageDownloader. downloadColThumb returns early for
		// every other type, so FetchThumbThread never runs with a null downloader.
		mAppType = Sys.getAcerCloudAppType(this.getApplicationInfo());
		registerReceiver();
		if(mAppType == 2){
			mImageDownloader = new ImageDownloader(CloudMediaSyncService.this, true, mAppType);
			// Thumbnail size is a dp value scaled by screen density: at density 2.0 a tablet gets
			// 360x360 px (180*2) and a phone 296x296 px (148*2).
			float density = Graphic.getDensity(this);
			mImageDownloader.setThumbCropType(1);
			if(Sys.isTablet(this)){
				mImageDownloader.setThumbResolutionSize((int)(180.0f*density), (int)(180.0f*density));
			} else {
				mImageDownloader.setThumbResolutionSize((int)(148.0f*density), (int)(148.0f*density));
			}
		}
	}

	@Override
	public void onDestroy() {
		L.e(TAG, "Service onDestroy()");

		try {
			// The SDK client is released before the worker threads are destroyed; mThreads is
			// nulled afterwards, so nothing may add threads after this point.
			mCcdiClient.deInitSDK();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
		ThreadPool.destroyThread(mThreads);
		mThreads = null;

		unRegisterReceiver();
		if(mImageDownloader != null){
			mImageDownloader.finalize();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service after its process is killed and deliver
		// a null intent; that case only tries to stop.
		if(intent == null){
			L.e(TAG, "intent is null, do nothing.");
			stopService();
		} else {
			mAction = intent.getIntExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", ACTION_INVALID);
			// If the SDK client is not bound yet, dispatch waits for the init callback; if initSDK
			// throws, nothing is dispatched for this start.
			if(!mCcdiClient.isBound()){
				try {
					mCcdiClient.initSDK(mOnSDKInitListener, false);
				} catch (AcerCloudIllegalArgumentException e) {
					e.printStackTrace();
				} catch (AcerCloudIllegalStateException e) {
					e.printStackTrace();
				}
			} else{
				if(mAction == ACTION_INVALID){
					stopService();
				} else if(mAction == ACTION_SYNC_CLOUDMEDIA){
					// When already bound, a photo app (type 2) stops instead of syncing media.
					if(mAppType != 2){
						aggregateSyncEvent();
					} else {
						stopService();
					}
				} else if(mAction == ACTION_ROBUST_CLOUD_MEDIA_DB){
					if(!isSyncThreadAlive()) {
						startDataRobustThread();
					}
				} else if(mAction == ACTION_SYNC_COLLECTION_DB){
					if(!isSyncThreadAlive()) {
						startSyncCollectionThread();
					}
				} else {
					stopService();
				}
			}
		}

		return START_STICKY;
	}

	private boolean isSyncThreadAlive() {
		// Only SyncThread is checked; the other workers have their own liveness checks.
		return (mSyncThread != null && mSyncThread.isAlive());
	}

	private void aggregateSyncEvent(){
		// Each new request cancels the pending timer and starts a fresh one. For example, requests
		// at 0 s, 1 s and 2 s lead to a single sync at 5 s.
		if(mAggregateSyncThread != null && mAggregateSyncThread.isAlive()){
			mAggregateSyncThread.interrupt();
			mAggregateSyncThread = null;
		}
		// The delay runs on its own thread, so a later request can interrupt it and wait anew.
		mAggregateSyncThread = new AggregateSyncThread();
		mAggregateSyncThread.start();
	}

	/**
	 * Used by the debounce timer and by DataRobustThread when no cloud device is set. Under the
	 * lock it either starts a thread or sets the rerun flag, which the running SyncThread checks
	 * after each pass.
	 */
	private void startSyncThread(){
		L.i(TAG, "startSyncThread(), triggered by ACTION_SYNC_CLOUDMEDIA");
		synchronized(mSyncThreadLocker){
			if(!isSyncThreadAlive()){
				mSyncThread = new SyncThread();
				mSyncThread.start();
				ThreadPool.addThread(mThreads, mSyncThread);
			}else{
				mIsSyncJobRemain.set(true);
			}
		}
	}

	/**
	 * Passes metadata the caller already fetched, so the first pass skips its own query. If a sync
	 * is already running, this request and its list are dropped and no rerun flag is set.
	 */
	private void startSyncThread(List<MCAMetadataQueryObject> metaDataList,
			boolean refreshByApp){
		L.i(TAG, "startSyncThread(), triggered by DataRobustThread");
		synchronized(mSyncThreadLocker){
			if(!isSyncThreadAlive()){
				mSyncThread = new SyncThread(metaDataList, refreshByApp);
				mSyncThread.start();
				ThreadPool.addThread(mThreads, mSyncThread);
			}    
		}
	}

	private boolean isDataRobustThreadAlive() {
		return (mDataRobustThread != null && mDataRobustThread.isAlive()) ;
	}

	private void startDataRobustThread(){
		// Music apps (type 0) skip the count check and start a sync at once, without the debounce;
		// other types run at most one DataRobustThread at a time.
		if(mAppType == 0){
			startSyncThread();
		} else {
			if(!isDataRobustThreadAlive()) {
				mDataRobustThread = new DataRobustThread();
				mDataRobustThread.start();
				ThreadPool.addThread(mThreads, mDataRobustThread);
			}
		}
	}

	private void startSyncCollectionThread(){
		if(mSyncCollectionThread == null || 
				!mSyncCollectionThread.isAlive()){
			mSyncCollectionThread = new SyncCollectionThread();
			mSyncCollectionThread.start();
			ThreadPool.addThread(mThreads, mSyncCollectionThread);
		}
	}

	private void stopService(){
		// Workers remove themselves from mThreads before posting the stop message 50 ms later, so
		// the last worker to finish is the one that ends the service.
		if(!ThreadPool.isThreadAlive(mThreads)){
			stopSelf();
		}
	}

	class AggregateSyncThread extends Thread{
		@Override
		public void run() {
			try {
				// An interrupt during the sleep ends the thread. The interrupted() check covers an
				// interrupt that lands after the sleep returns but before the sync starts.
				Thread.sleep(AGGREGATE_SYNC_EVENT_TIME);
			} catch (InterruptedException e) {
				return;
			}
			if(!interrupted()){
				startSyncThread();
			}
		}
	}

	/**
	 * Drains a queue of thumbnail requests that downloadColThumb may extend while the thread runs.
	 * When the queue is empty it marks itself terminated inside the lock, so a later caller starts
	 * a new thread instead of adding to one that is about to exit.
	 */
	private class FetchThumbThread extends Thread{
		private boolean mIsTerimated;
		private ArrayList<FetchThumbRequest> mFetchThumbReqList;
		/**
		 * Caches the last device id and its 16-digit hex form, so the id is formatted again only
		 * when it changes; id 255 becomes 00000000000000ff.
		 */
		private long mCloudPcId;
		private String mCloudPcIdHex;

		public FetchThumbThread(ArrayList<FetchThumbRequest> requestList){
			mFetchThumbReqList = new ArrayList<FetchThumbRequest>();
			mIsTerimated = false;
			mCloudPcId = -1;
			addRequests(requestList);
		}

		@Override
		public void interrupt() {
			// Setting the flag before super.interrupt() makes the loop exit at its next dequeue,
			// even while a prefetch is running.
			mIsTerimated = true;
			super.interrupt();
		}

		public boolean isThrminated(){
			return mIsTerimated;
		}

		public void addRequests(ArrayList<FetchThumbRequest> requestList){
			if(requestList != null && requestList.size() > 0){
				mFetchThumbReqList.addAll(requestList);
			}
		}

		@Override
		public void run() {
			super.run();
			L.i(TAG, "FetchThumbThread start");
			while(true){
				FetchThumbRequest request;
				synchronized (mFetchThumbLocker) {
					// Taking and removing the head under mFetchThumbLocker keeps it atomic with
					// addRequests and with the termination check in downloadColThumb.
					if(mFetchThumbReqList.size() > 0 && !mIsTerimated){
						request = mFetchThumbReqList.remove(0);
					}else{
						mIsTerimated = true;
						break;
					}
				}
				// Requests with a null collection id or thumb ref, or an unset device id (-1), are
				// skipped without a download.
				if(request != null &&
						request.collectionId != null &&
						request.thumbRef != null &&
						request.cloudPcId != -1){
					if(mCloudPcId != request.cloudPcId){
						mCloudPcId = request.cloudPcId;
						mCloudPcIdHex = String.format("%016x", mCloudPcId);
					}
					int port;
					try {
						// The proxy port is looked up for every request; if the lookup fails, only
						// that request is dropped and the loop goes on.
						port = mCcdiClient.getProxyAgentPort();
					} catch (AcerCloudException e) {
						L.e(TAG, "getProxyAgentPort error: " + e.getMessage());
						e.printStackTrace();
						continue;
					}
					// The thumbnail URL combines the hex device id, the proxy port, the thumb ref
					// Base64-encoded on a single line (NO_WRAP) and the collection id, with jpg as
					// the format.
					String thumbUrl = CloudMediaManager.getThumbUrl(mCloudPcIdHex, port, 
							Base64.encodeToString(request.thumbRef.getBytes(), Base64.NO_WRAP),
							request.collectionId, "jpg");
					mImageDownloader.prefetchCloudColThumb(thumbUrl, request.thumbRef);
				}
			}
			// Once the queue is empty, duplicate cloud thumbnails are pruned before the thread
			// removes itself and asks the service to stop.
			int delDupCount = mImageDownloader.delDupCloudThumb();
			ThreadPool.removeThread(mThreads, this);
			mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);
			L.i(TAG, "FetchThumbThread end, delete dup count: " + delDupCount);
		}		
	}

	/**
	 * Holds one thumbnail job; cloudPcId starts at -1, which the fetch loop treats as unset.
	 */
	private class FetchThumbRequest{
		public long cloudPcId;
		public String collectionId;
		public String thumbRef;

		public FetchThumbRequest(){
			this.cloudPcId = -1;
		}
	}

	/**
	 * Each pass merges local MediaStore audio into the media table, then merges cloud metadata,
	 * then deletes rows seen in neither source and broadcasts a result. Items use localTraverseBit
	 * (seen locally) and traverseBit (seen in the cloud) to carry state between these phases. The
	 * thread loops while mIsSyncJobRemain is set.
	 */
	private class SyncThread extends Thread {
		/**
		 * Own interrupt flag, checked between steps; isInterrupted is overridden to return it
		 * rather than the thread's interrupt status.
		 */
		private boolean mIsInterrupted = false;
		private long mCloudId;
		private Uri mPsnUri;
		private ContentResolver mResolver;
		private List<MCAMetadataQueryObject> mCCDMetaDataList;
		private ThumbsDBManager mThumbManager;
		private PinManager mPinManager;

		public SyncThread(){
			mResolver = getContentResolver();
			mThumbManager = new ThumbsDBManager(CloudMediaSyncService.this, mAppType);
			mPinManager = new PinManager(CloudMediaSyncService.this);
		}

		public SyncThread(List<MCAMetadataQueryObject> metaDataList,
				boolean refreshByApp){
			mResolver = getContentResolver();
			this.setMetaDataList(metaDataList);
			mThumbManager = new ThumbsDBManager(CloudMediaSyncService.this, mAppType);
			mPinManager = new PinManager(CloudMediaSyncService.this);
		}

		/**
		 * Returns a copy taken under the list's monitor, or null, which run treats as "query the
		 * metadata now".
		 */
		private List<MCAMetadataQueryObject> getMetaDataList(){
			List<MCAMetadataQueryObject> ret = new ArrayList<MCAMetadataQueryObject>();
			if(mCCDMetaDataList == null){
				return null;
			}
			synchronized (mCCDMetaDataList) {
				ret.addAll(mCCDMetaDataList);
			}
			return ret;
		}

		/**
		 * Null drops the list; a non-null list replaces the contents of the existing list instead
		 * of swapping in the caller's object.
		 */
		private void setMetaDataList(List<MCAMetadataQueryObject> metadataList) {
			if(metadataList == null){
				if(mCCDMetaDataList != null){
					synchronized (mCCDMetaDataList) {
						mCCDMetaDataList = null;
					}
				}
			}else{
				if(mCCDMetaDataList == null){
					mCCDMetaDataList = new ArrayList<MCAMetadataQueryObject>();
				}
				synchronized (mCCDMetaDataList) {
					mCCDMetaDataList.clear();
					mCCDMetaDataList.addAll(metadataList);
				}
			}
		}

		@Override
		public void interrupt() {
			mIsInterrupted = true;
			super.interrupt();
		}

		public boolean isInterrupted() {
			return mIsInterrupted;
		}

		@Override
		public void run() {
			long timeA;
			L.i(TAG, "SyncThread begin!");
			while(true) {
			// Reset on every pass, so each broadcast reports only that pass's changes.
			int syncResult = SYNC_RESULT_SUCCESS_NO_CHANGE;
			timeA = System.currentTimeMillis();
			List<MCAMetadataQueryObject> metaDataList = null;
			Cursor cursor = null;
			try {

				// A missing device id comes back as the Long.MAX_VALUE default and a stored -1 is
				// mapped to the same value. With no device, the pass does only the local merge and
				// then leaves the loop at the check below.
				mCloudId = Sys.getCloudPCInfoInGlobalSP(CloudMediaSyncService.this, "cloud_pc_device_id",
						Long.MAX_VALUE);
				if(mCloudId == -1){
					mCloudId = Long.MAX_VALUE;
				}

				mPsnUri = CloudMediaManager.getMediaTableUri(CloudMediaSyncService.this, mCloudId);

				cursor = queryMediaStoreForLocal();

				HashMap<Long, String> genreMap = getGenreMap();
				HashMap<Long, String> albumArtMap = getLocalAlbumArt();

				// mediaObjectIdList: objectId, BaseCloudMediaItem	
				HashMap<String, BaseCloudMediaItem> mediaObjectIdList = new HashMap<String, BaseCloudMediaItem>();
				// hashCodeCloudMediaList: hashcode, BaseCloudMediaItem	
				HashMap<String, BaseCloudMediaItem> hashCodeCloudMediaList = new HashMap<String, BaseCloudMediaItem>();
				// Loads every existing row into a map keyed by object id; that map records what
				// each phase has seen and drives all the later deletions.
				queryCloudMediaList(mediaObjectIdList, hashCodeCloudMediaList);
				ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();

				if (cursor != null && cursor.moveToFirst()) {
					do {
						// Each local track is parsed into an item with the cloud device id, album
						// art and genre maps. New object ids are inserted in batches of 300; for
						// example, 650 new tracks give two bulk inserts inside the loop and a
						// final one of 50 after it.
						MusicCloudMediaItem item = new MusicCloudMediaItem();
						item.parseLocalFromCursor(cursor, mCloudId, 
								albumArtMap, genreMap);

						if(!mediaObjectIdList.containsKey(item.objectId)){
							// Adding the new item to the map lets the cloud phase find it and
							// update it instead of inserting a duplicate row.
							mediaObjectIdList.put(item.objectId, item);
							item.localTraverseBit = true;
							ContentValues values;
							values = item.getInsertContentValues();
							valuesList.add(values);

							if(valuesList.size() >= 300){
								ContentValues[] list = valuesList.toArray(new ContentValues[valuesList.size()]);
								getContentResolver().bulkInsert(mPsnUri, list);
								valuesList.clear();
								syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
							}
						}else{
							MusicCloudMediaItem dbItem = (MusicCloudMediaItem) mediaObjectIdList.get(item.objectId);
							// Rows flagged deleted are neither updated nor marked as seen locally.
							// Other rows get their local ids and paths refreshed with direction 1
							// and status 8 when needUpdate says they differ.
							if(!dbItem.deleted){
								if(dbItem.needUpdate(item)){
									dbItem.localId = item.localId;
									dbItem.localOriginalPath = item.localOriginalPath;
									dbItem.localCopyPath = item.localCopyPath;
									dbItem.direction = 1;
									dbItem.status = 8;

									ContentValues values = dbItem.getLocalInfoUpdateValues();
									mResolver.update(mPsnUri, values,
											"object_id = ?",
											new String[] { String.valueOf(dbItem.objectId) });
									syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
								}
								dbItem.localTraverseBit = true;
							}
						}
					} while (cursor.moveToNext());

					if(mIsInterrupted) break;

					L.i(TAG, "valuesList.size() = " + valuesList.size());
					if (valuesList.size() > 0 ) {		
						ContentValues[] list = valuesList.toArray(new ContentValues[valuesList.size()]);
						L.i(TAG, "list = " + list);
						getContentResolver().bulkInsert(mPsnUri, list);
						syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
					}

					// Deletes local-source rows (source 1) whose track no longer appears in
					// MediaStore, together with their cached art. The IN clause gets one
					// placeholder per object id, so ids are passed as arguments and never spliced
					// into the SQL.
					if (mediaObjectIdList.size() > 0) {
						StringBuilder selectionBuilder = new StringBuilder("");
						ArrayList<String> selectionArgs = new ArrayList<String>();
						ArrayList<BaseCloudMediaItem> tempValues = new ArrayList<BaseCloudMediaItem>();
						tempValues.addAll(mediaObjectIdList.values());
						Iterator<BaseCloudMediaItem> iterator = tempValues.iterator();
						while (iterator.hasNext()) {
							if(mIsInterrupted) break;
							BaseCloudMediaItem item = iterator.next();
							if (!item.localTraverseBit && item instanceof MusicCloudMediaItem && ((MusicCloudMediaItem)item).source == 1) {
								L.e(TAG, "the item will be remove from CloudMediaTable, item.localTraverseBit = " + item.localTraverseBit + ", item.objectId = " + item.objectId);
								selectionBuilder.append("?");
								selectionArgs.add(String.valueOf(item.objectId));
								selectionBuilder.append(", ");

								String url = ((MusicCloudMediaItem)item).localArtPath;
								if (url != null) {
									mThumbManager.deleteCloudthumbnail(Sys.md5(Sys.parseCloudKeyFromUrl(url)));
								}

								// Removing the entry from the map as well keeps the cloud phase
								// from treating the deleted row as existing.
								mediaObjectIdList.remove(item.objectId);
							}
						}

						if(mIsInterrupted) break;

						// For two ids the builder holds "?, ?, ". The last ", " sits at length-2,
						// and delete(pos, length-1) removes only its comma, which gives " in (?, ?
						// )".
						if(selectionBuilder.length() > 0){
							int pos = selectionBuilder.lastIndexOf(", ");
							if(pos == selectionBuilder.length()-2){
								selectionBuilder.delete(pos, selectionBuilder.length()-1);
							}
							selectionBuilder.insert(0, " in (");
							selectionBuilder.append(")");

							CloudMediaSyncService.this.getContentResolver().delete(mPsnUri, "object_id" + selectionBuilder.toString(),
									selectionArgs.toArray(new String[selectionArgs.size()]));
							syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
						}
					}else{
						L.i(TAG, "no item need to be removed.");
					}
				}

				// With no cloud device, nothing below can run; the finally block still broadcasts
				// the local-merge result.
				if(mCloudId == Long.MAX_VALUE) {
					break;
				}

				if(mIsInterrupted) break;

				int contentType = getContentTypeByAppType(mAppType);
				// Runs only when the constructor got no list, or when an earlier pass cleared it.
				// A failed query leaves the list null, and the pass ends at the next check.
				if(getMetaDataList() == null){
					L.i(TAG, "SyncThread() mMetaDataList is empty. Query metadata again!");
					try {
						setMetaDataList(mCcdiClient.getRawMetaData(mCloudId, "", "", contentType));
					} catch (AcerCloudException e) {
						L.e(TAG,"getRawMetaData failed, Error is: " + e.getMessage());
						e.printStackTrace();
						setMetaDataList(null);
					}
				}

				if(mIsInterrupted) break;
				if(getMetaDataList() == null){
					L.e(TAG,"getRawMetaData failed, skip this job.");
					break;
				}

				metaDataList = getMetaDataList();
				HashMap<String, String> albumIdList = null;
				// Music only: a second query (content type 2) maps collection ids to album object
				// ids for appendAlbumId.
				if(mAppType == 0){
					albumIdList = getAlbumIdList();
				}
				int metaDataListSize = 0;
				int cloudMediaObjectIdListSize = 0;

				if(metaDataList != null){
					metaDataListSize = metaDataList.size();
				}

				if(mediaObjectIdList != null){
					cloudMediaObjectIdListSize = mediaObjectIdList.size();
				}

				L.i(TAG, "SyncThread() mMetaDataList.size() = " + metaDataListSize +
						", cloudMediaObjectIdList.size() = " + cloudMediaObjectIdListSize);
				valuesList = new ArrayList<ContentValues>();

				if(metaDataList == null){
					L.e(TAG, "SyncThread() error. can't get data from CCD metaDB. skip the data sync process. cloudMediaList.size() = " + 
							mediaObjectIdList.size());
					syncResult = SYNC_RESULT_FAIL_CANT_GET_CCD_RAW_DATA;
					break;
				}

				if(mIsInterrupted) break;

				// Cloud merge: each metadata object with an object id either updates its matching
				// row or is queued for insertion.
				for(MCAMetadataQueryObject obj : metaDataList){
					if(mIsInterrupted) break;
					BaseCloudMediaItem item = null;
					String objectId = obj.getCdo().getObjectId();
					if(objectId != null){
						if(mediaObjectIdList.containsKey(objectId)){
							L.i("CloudMediaSyncService", "found "+objectId+" already exists in db");
							item = mediaObjectIdList.get(objectId);
							// A row with direction 2 that has a local original path is always
							// refreshed from metadata. It becomes direction 1 with status 8 when a
							// local copy path exists, and direction 0 with status 33 otherwise.
							if (item.direction == 2
									&& item.localOriginalPath != null && !item.localOriginalPath.isEmpty())
							{
								item.cloneFromMetadata(obj, mCloudId);
								if(albumIdList != null){
									((MusicCloudMediaItem) item).appendAlbumId(albumIdList);
								}
								ContentValues values = item.getUpdateContentValues();
								if (item.localCopyPath != null && !item.localCopyPath.isEmpty()) {
									values.put("direction", 1);
									values.put("status", 8);
								}
								else {
									values.put("direction", 0);
									values.put("status", 33);
								}
								L.i(TAG, "Update data for DIRECTION_UPLOAD item, objectId = " + objectId);
								mResolver.update(mPsnUri, values,
										"object_id = ?", new String[] { objectId });
								syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
							} 
							else
							{
								if (item instanceof MusicCloudMediaItem) L.i(TAG, "source: " + ((MusicCloudMediaItem) item).source);
								// Other rows are written only when needUpdate reports a
								// difference; local-source music rows switch to direction 1 with
								// status 8, and every such update sets source to 2.
								if(item.needUpdate(obj)){
									item.cloneFromMetadata(obj, mCloudId);
									if(albumIdList != null){
										((MusicCloudMediaItem) item).appendAlbumId(albumIdList);
									}
									ContentValues values = item.getUpdateContentValues();
									if(item instanceof MusicCloudMediaItem && ((MusicCloudMediaItem) item).source == 1){
										item.direction = 1;
										item.status = 8;
										values.put("direction", item.direction);
										values.put("status", item.status);
									}
									values.put("source", 2);

									mResolver.update(mPsnUri, values,
											"object_id = ?", new String[] { objectId });
									syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
								} else if(!item.localTraverseBit && item instanceof MusicCloudMediaItem &&
										((MusicCloudMediaItem) item).localId > 0 ) {
									ContentValues values = new ContentValues();
									((MusicCloudMediaItem) item).localId = 0;
									item.status = 33;
									item.localCopyPath = null;
									item.localOriginalPath = null;
									values.putNull("local_id");
									values.put("status", item.status);
									values.putNull("local_copy_path");
									values.putNull("local_original_path");
									mResolver.update(mPsnUri, values,
											"object_id = ?",
											new String[] { objectId });
									syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
								}
							}
							// Marks the row as present in the cloud so the cleanup below keeps it.
							item.traverseBit = true;
						}else{
							// The item type follows the app type; new cloud rows get source 2 and
							// are bulk-inserted in batches of 300, like the local phase.
							switch(mAppType){
							case 0:
								item = new MusicCloudMediaItem();
								break;
							case 1:
								item = new VideoCloudMediaItem();
								break;
							case 2:
								item = new PhotoCloudMediaItem();
								break;
							}
							item.cloneFromMetadata(obj, mCloudId);
							if(albumIdList != null){
								((MusicCloudMediaItem) item).appendAlbumId(albumIdList);
							}
							ContentValues values = item.getInsertContentValues();
							values.put("source", 2);
							valuesList.add(values);
							if(valuesList.size() >= 300){
								ContentValues[] list = valuesList.toArray(new ContentValues[valuesList.size()]);
								mResolver.bulkInsert(mPsnUri, list);
								valuesList.clear();
								syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
							}
						}
					}
				}

				if(mIsInterrupted) break;

				L.i(TAG, "valuesList.size() = " + valuesList.size());
				if (valuesList.size() > 0) {
					ContentValues[] list = valuesList.toArray(new ContentValues[valuesList.size()]);
					L.i(TAG, "list = " + list);
					mResolver.bulkInsert(mPsnUri, list);
					syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
				}

				// Final cleanup over all rows: direction 2 rows are skipped. Rows seen locally but
				// not in the cloud are kept as local items. Rows seen in neither are unpinned,
				// lose their cached thumbnail and are deleted in one IN-clause delete.
				if (mediaObjectIdList.size() > 0) {
					StringBuilder selection = new StringBuilder("");
					ArrayList<String> selectionArgs = new ArrayList<String>();
					Iterator<BaseCloudMediaItem> iterator = mediaObjectIdList.values().iterator();
					while (iterator.hasNext()) {
						BaseCloudMediaItem item = iterator.next();
						if(mIsInterrupted) break;
						if (item.direction == 2) continue;
						if (!item.traverseBit && item.localTraverseBit) {
							// removed from the cloud library but still present locally: keep it as a local item
							MusicCloudMediaItem musicItem = (MusicCloudMediaItem) item;
							if (musicItem.source == 2) {
								L.i(TAG, "the item has been removed from PCS library, but still exists in local library. title: " + musicItem.title);
								musicItem.source = 1;
								musicItem.mediaSource = 1;
								musicItem.direction = 0;
								musicItem.status = 33;
								ContentValues values = musicItem.getLocalInfoUpdateValues();
								values.put("source", musicItem.source);
								values.put("media_source", musicItem.mediaSource);
								mResolver.update(mPsnUri, values,
										"object_id = ?", new String[] { String.valueOf(musicItem.objectId) });
								syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
							}
							continue;
						}
						if (!item.traverseBit) {
							L.e(TAG, "the item will be remove from CloudMediaTable, item.traverseBit = " + item.traverseBit + ", item.objectId = " + item.objectId);
							mPinManager.addItemUnpinRequest(item.id);
							selection.append("?");
							selectionArgs.add(String.valueOf(item.objectId));
							selection.append(", ");
							// For music, the thumbnail cache key is the md5 of the cloud key
							// parsed from a URL: a cloud-source row rebuilds that URL from its
							// album id with port 0, a local row uses localArtPath. Other types key
							// by object id.
							if (mAppType == 0) {
								MusicCloudMediaItem musicItem = (MusicCloudMediaItem) item;
								String url;
								if (musicItem.source == 2) {
									url = CloudMediaManager.getThumbUrl(String.format("%016x", mCloudId), 0,
											Base64.encodeToString(musicItem.albumId.getBytes(), Base64.NO_WRAP),
											item.collectionId, "jpg");
								} else {
									url = musicItem.localArtPath;
								}
								if (url != null) {
									mThumbManager.deleteCloudthumbnail(Sys.md5(Sys.parseCloudKeyFromUrl(url)));
								}
							} else if (item.objectId != null) {
								mThumbManager.deleteCloudthumbnail(item.objectId);
							}
						}
					}

					if(mIsInterrupted) break;

					if(selection.length() > 0){
						int pos = selection.lastIndexOf(", ");
						if(pos == selection.length()-2){
							selection.delete(pos, selection.length()-1);
						}
						selection.insert(0, " in (");
						selection.append(")");

						mResolver.delete(mPsnUri, "object_id" + selection.toString(),
								selectionArgs.toArray(new String[selectionArgs.size()]));
						syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
					}
				}else{
					L.i(TAG, "no item need to be removed.");
				}

				if(mIsInterrupted) break;
			} catch (SQLException e) {
				e.printStackTrace();
				mIsInterrupted = true;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} finally {
				L.i(TAG, "SyncThread end! total time = " + (System.currentTimeMillis() - timeA) +
						" mIsInterrupted = " + mIsInterrupted);

				// Runs after every break too. Pinned download files are recovered only when this
				// pass had non-empty cloud metadata; the first flag is true when the download
				// location begins with the external storage path.
				if(!mIsInterrupted){
					if(metaDataList != null && metaDataList.size() > 0){
						String externalMountedPoint = Sys.getExternalStorageDirectory(getApplicationContext());
						if(externalMountedPoint != null){
							L.i(TAG, "externalMountedPoint: " + externalMountedPoint + ", will traverse pin files in SD card");
							String extPath=Sys.getExternalStorageDirectory(CloudMediaSyncService.this);
							String savedLocation=Sys.getDownloadStorageLocation(CloudMediaSyncService.this);
							boolean isPinnedInExtSD = false;
							if(savedLocation.indexOf(extPath) == 0){
								isPinnedInExtSD = true;
							}

							if(isPinnedInExtSD){
								Sys.recoverDownloadFilesFromExternalStorage(CloudMediaSyncService.this, externalMountedPoint, true, true);
							}else{
								Sys.recoverDownloadFilesFromExternalStorage(CloudMediaSyncService.this, externalMountedPoint, false, true);
							}
						}
					}
					broadcastMediaSyncCompleteIntent(mAppType, syncResult);
				}

				if(cursor != null){
					cursor.close();
				}
				// Clearing the list makes a rerun pass query fresh metadata instead of reusing the
				// list handed in by DataRobustThread.
				if(getMetaDataList() != null){
					setMetaDataList(null);
				}
			}
			
			// Consuming the flag here starts another pass on this same thread, so requests made
			// during a pass never run in parallel.
			synchronized(mSyncThreadLocker){
				if(!mIsSyncJobRemain.get()){
					L.i(TAG, "Leave SyncThread");
					break;
				} else {
					mIsSyncJobRemain.set(false);
				}
			}
			
			} // end of while (true)
			// A break inside the try skips the check above: a request made during the pass or
			// after that check starts a new pass here.
			synchronized(mSyncThreadLocker){
				// The account receiver may already have nulled mSyncThread; only the thread still
				// registered clears it, and it restarts only if this run was not interrupted.
				if(mSyncThread == this){
					mSyncThread = null;
					if(mIsSyncJobRemain.getAndSet(false) && !mIsInterrupted){
						startSyncThread();
					}
				}
			}
			ThreadPool.removeThread(mThreads, this);
			mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);
		}

		private Cursor queryMediaStoreForLocal()
		{
			// Reads external audio rows whose _data is set, flagged as music and not as podcasts;
			// the column order here is what parseLocalFromCursor receives.
			final String[] projection = {
					"_id",
					"date_added", "date_modified",
					"_data", "_display_name", "_size", "mime_type", "title",
					"duration",
					"album",
					"album_id",
					"artist",
					"track",
					"year",
					"composer"
			};
			final String where = "_data IS NOT NULL AND _data <> '" + "" +"'" +
					" AND is_music <> 0 " + " AND is_podcast = 0";

			Cursor cursor = CloudMediaSyncService.this.getContentResolver().
					query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, null, null);

			return cursor;
		}

		/**
		 * Maps album id to album art path for every MediaStore album; a null resolver or cursor
		 * gives an empty map.
		 */
		protected HashMap<Long, String> getLocalAlbumArt()
		{
			HashMap<Long, String> albumArtMap = new HashMap<Long, String>();
			long id = 0;
			String albumArt = null;
			ContentResolver cres = CloudMediaSyncService.this.getContentResolver();
			if (cres != null) {
				Cursor cursor = cres.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
						new String[]{"_id", "album_art"},
						null, null, null);

				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							do {
								id = cursor.getLong(0);
								albumArt = cursor.getString(1);
								albumArtMap.put(id, albumArt);
							} while (cursor.moveToNext());
						}
					} finally {
						cursor.close();
					}
				}
			}
			return albumArtMap;
		}

		/**
		 * For photo apps (type 2), rows whose date_filter is 0 get dateTime / 100000000 (for
		 * example, 1234567890123 becomes 12345), and the full insert values are written back to
		 * that row.
		 */
		private void updateDateFilter()
		{
			Cursor cursor = mResolver.query(mPsnUri, new String[] { "*" },
					null, null, "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8");
			if (cursor == null) 
				L.i(TAG, "cursor is null");
			else {
				try {
					if (cursor.moveToFirst()) {
						do {
							BaseCloudMediaItem item = null;
							switch (mAppType) {
							case 0:
								item = new MusicCloudMediaItem();
								break;
							case 1:
								item = new VideoCloudMediaItem();
								break;
							case 2:
								item = new PhotoCloudMediaItem();
								break;
							}
							if (item.parseFromCursor(cursor)) {
								if (mAppType == 2) {
									if (((PhotoCloudMediaItem)item).date_filter == 0) {
										((PhotoCloudMediaItem)item).date_filter = item.dateTime / 100000000;
										Log.d("debug", "update item.date_filter =" + ((PhotoCloudMediaItem)item).date_filter);
										ContentValues values = item.getInsertContentValues();
										String selection = "object_id = ?" ;
										Log.d("debug", "update selection =" + selection);
										Log.d("debug", "update mPsnUri =" + mPsnUri);
										int hr = mResolver.update(mPsnUri, values, selection,
												new String[] { String.valueOf(item.objectId) });
										Log.d("debug", "update hr =" + hr);
									}
								}
							}
						} while (cursor.moveToNext());
					}else {
						L.e("debug", "cursor.moveToFirst() is failure");
					}
				} finally {
					cursor.close();
				}
			}
		}

		/**
		 * First moves last-played times from the recently played table (media source 2) into
		 * last_play_time with one batch, clearing those records only after applyBatch returns
		 * without an exception. It then loads every media row into the maps.
		 */
		private void queryCloudMediaList(HashMap<String, BaseCloudMediaItem> objectIdHash,
				HashMap<String, BaseCloudMediaItem> hashCodeHash)
		{
			L.i(TAG, "PsnUri = " + mPsnUri);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			Cursor dbCursor = mResolver.query(CloudMediaProvider.RecentlyPlayed.CONTENT_URI,
					new String[] { "_object_id", "_played_time" },
					"_media_source = 2", null,
					"e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8");
			if(dbCursor != null)
			{
				try{
					// The cursor starts before the first row, so moveToNext here reaches the first
					// record, as moveToFirst would.
					if (dbCursor.moveToNext()) {
						do{
							String obj_id = dbCursor.getString(0);
							long playedTime = dbCursor.getLong(1);
							L.e(TAG, "found played record from played db: ["+obj_id+", "+playedTime+"]");
							ContentValues values = new ContentValues();
							values.put("last_play_time", playedTime);
							ops.add(ContentProviderOperation.newUpdate(mPsnUri)
									.withSelection("object_id=?", new String[] { String.valueOf(obj_id) })
									.withValues(values)
									.build());
						}while (dbCursor.moveToNext());
					}
				}finally{
					if ((dbCursor != null) && !dbCursor.isClosed()) {
						dbCursor.close();
					}
				}
			}

			if ((dbCursor != null) && !dbCursor.isClosed()) {
				dbCursor.close();
			}

			if(ops.size() > 0)
			{
				try {
					ContentProviderResult[] cpr = mResolver.applyBatch(CloudMediaManager.getCloudMediaProviderAuthority(getApplicationContext()), ops);
					if(cpr != null)
					{
						for(ContentProviderResult result : cpr)
							L.e(TAG, "result: " + result.toString());
					}
					// update done, then clear the recently played records
					mResolver.delete(CloudMediaProvider.RecentlyPlayed.CONTENT_URI, null, null);				
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}

			Cursor cursor = mResolver.query(mPsnUri, new String[] { "*" },
					null, null, "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8");
			if (cursor == null) 
				L.i(TAG, "cursor is null");
			else {
				try{
					if(cursor.moveToFirst()){
						do{
							BaseCloudMediaItem item = null;
							switch(mAppType){
							case 0:
								item = new MusicCloudMediaItem();
								break;
							case 1:
								item = new VideoCloudMediaItem();
								break;
							case 2:
								item = new PhotoCloudMediaItem();
								break;
							}
							if(item.parseFromCursor(cursor)){
								// Rows that fail to parse are left out of the object-id map, so
								// later phases treat them as absent.
								objectIdHash.put(item.objectId, item);
							}
							// uploaded items that finished transferring, keyed by hash code
							if(item.direction == 2
									&& item.status == 8){
								hashCodeHash.put(item.hashCode, item);
							}
						}while (cursor.moveToNext());
					}else{
						L.e(TAG, "cursor.moveToFirst() is failure");
					}
				} finally{
					cursor.close();
				}
			}
		}

		private HashMap<Long, String> getGenreMap()
		{
			// Maps audio id to genre name with one member query per genre; a track listed under
			// several genres keeps the name of the last genre read.
			HashMap<Long, String> genreMap = new HashMap<Long, String>();
			long id = 0;
			String name = null;
			ContentResolver cres = CloudMediaSyncService.this.getContentResolver();

			// retrieve the list of genres
			String[] genreColumns = new String[] {
					BaseColumns._ID,
					Audio.GenresColumns.NAME
			};
			Cursor cursor = cres.query(Audio.Genres.EXTERNAL_CONTENT_URI, genreColumns, null, null, null);

			if (cursor == null) return genreMap;
			try {
				if (cursor.moveToFirst()) {
					do {
						// initialize each genre's cursor
						int idx = cursor.getColumnIndexOrThrow(BaseColumns._ID);
						int nidx = cursor.getColumnIndexOrThrow(Audio.GenresColumns.NAME);
						String cid = cursor.getString(idx);

						Uri membersUri = null;
						if (cid != null)
							membersUri = Uri.parse(Audio.Genres.EXTERNAL_CONTENT_URI+"/"+cid+"/members");

						// retrieve local genre members.
						if (membersUri != null) {
							Cursor genreMembers = cres.query(membersUri, new String[]{BaseColumns._ID}, null, null, null);
							if (genreMembers != null) {
								try {
									if (genreMembers.moveToFirst()) {
										do {
											// store in the map
											int mid = genreMembers.getColumnIndexOrThrow(BaseColumns._ID);
											id = genreMembers.getLong(mid);
											// The name comes from the outer genre cursor, so every
											// member of that genre gets the same name.
											name = cursor.getString(nidx);
											genreMap.put(id, name);
										} while (genreMembers.moveToNext());
									}
								} finally {
									genreMembers.close();
								}
							}
						}

					} while (cursor.moveToNext());
				}

			} finally {
				cursor.close();
			}
			return genreMap;
		}

		public HashMap<String, String> getAlbumIdList(){
			// Queries content type 2 and maps each collection id to an album object id; a failed
			// query gives an empty map, and a repeated collection id keeps the last value.
			HashMap<String, String> result = new HashMap<String, String>();
			List<MCAMetadataQueryObject> albumDataList;
			try {
				albumDataList = mCcdiClient.getRawMetaData(	mCloudId,
						"", "",	2);
			} catch (AcerCloudException e) {
				L.e(TAG,"getRawMetaData error: " + e.getMessage());
				e.printStackTrace();
				albumDataList = null;
			}
			if(albumDataList != null){
				for(MCAMetadataQueryObject obj : albumDataList){
					String collectionId = obj.getCollectionId();
					String albumObjectId = obj.getCdo().getObjectId();
					result.put(collectionId, albumObjectId);
				}
			}
			return result;
		}
	}

	/**
	 * Acts only on an accounts-changed broadcast when the user is no longer signed in. It
	 * interrupts each live worker and nulls its reference; SyncThread is handled under its lock so
	 * that its own exit code sees the field already cleared.
	 */
	private class AccountChangeReceiver extends BroadcastReceiver{
		public IntentFilter getIntentFilter() {
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");

			return intentFilter;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (context != null && intent != null && "android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(intent.getAction()) && !Sys.isSignedInAcerCloud(context)) {
				L.w(TAG, "receive logout account, stop threads");

				if(mSyncCollectionThread != null &&
						mSyncCollectionThread.isAlive()){
					mSyncCollectionThread.interrupt();
					mSyncCollectionThread = null;
				}

				if(mDataRobustThread != null &&
						mDataRobustThread.isAlive()){
					mDataRobustThread.interrupt();
					mDataRobustThread = null;
				}

				synchronized(mSyncThreadLocker){
					if(mSyncThread != null &&
							mSyncThread.isAlive()){
						mSyncThread.interrupt();
						mSyncThread = null;
					}
				}

				synchronized (mFetchThumbLocker) {
					// The terminated flag is used instead of isAlive, so a thread that has drained
					// its queue and is exiting is left alone.
					if(mFetchThumbThread != null &&
							!mFetchThumbThread.isThrminated()){
						mFetchThumbThread.interrupt();
						mFetchThumbThread = null;
					}
				}
			}
		}
	}

	/**
	 * Compares the number of cloud metadata objects with the number of table rows whose direction
	 * is not 2. A mismatch hands the fetched list to SyncThread; a match recovers pinned files and
	 * syncs the collection table. Either way it ends with a broadcast, directly or through
	 * SyncThread.
	 */
	private class DataRobustThread extends Thread {
		private boolean mIsInterrupted = false;
		private ContentResolver mResolver;
		private List<MCAMetadataQueryObject> mMetaDataList;

		public DataRobustThread(){
			mResolver = getContentResolver();
		}

		@Override
		public void interrupt() {
			mIsInterrupted = true;
			super.interrupt();
		}

		public boolean isInterrupted() {
			return mIsInterrupted;
		}

		@Override
		public void run() {
			L.i(TAG, "DataRobustThread begin!");
			boolean needSync = false;
			Uri psnUri;
			int contentType = 0;
			int ccdMetaDbCnt = INVALID_CCD_RAW_QUERY_RESPONSE;
			int cloudMediaDbCnt = 0;
			long timeA = System.currentTimeMillis();
			long ccdIdLong = -1;
			try {
				ccdIdLong = Sys.getCloudPCInfoInGlobalSP(CloudMediaSyncService.this, "cloud_pc_device_id",
						Long.MAX_VALUE);
				if(ccdIdLong == -1){
					ccdIdLong = Long.MAX_VALUE;
				}
				// With no cloud device, a plain sync is started; needSync suppresses this thread's
				// own broadcast in the finally block.
				if(ccdIdLong == Long.MAX_VALUE) {
					needSync = true;
					startSyncThread();
					return;
				}
				psnUri = CloudMediaManager.getMediaTableUri(CloudMediaSyncService.this, ccdIdLong);
				contentType = getContentTypeByAppType(mAppType);
				if(mIsInterrupted) return;

				mMetaDataList = mCcdiClient.getRawMetaData(ccdIdLong, "", "", contentType);

				if(mIsInterrupted) return;
				ccdMetaDbCnt = getCCDMetadataDbCount(mMetaDataList);
				cloudMediaDbCnt = getCloudMediaDbCount(psnUri, true, false);

				if(!mIsInterrupted){
					L.i(TAG, "DataRobustThread() contentType = " + contentType + ", " + 
							"ccdMetaDbCnt = " + ccdMetaDbCnt + ", " + 
							"cloudMediaDbCnt = " + cloudMediaDbCnt);
					// For example, 120 cloud objects against 118 rows start a sync with the
					// fetched list. A null metadata list counts as -1 and never starts a sync from
					// here.
					if(ccdMetaDbCnt != INVALID_CCD_RAW_QUERY_RESPONSE &&
							ccdMetaDbCnt != cloudMediaDbCnt) {
						needSync = true;
						L.i(TAG, "ccdMetaDbCnt != cloudMediaDbCnt, start to sync cloud content.");
						startSyncThread(mMetaDataList, true);
						return;
					}else{
						// The counts match, so only pinned downloads are recovered, using the same
						// external-storage check as SyncThread.
						if(cloudMediaDbCnt > 0){
							String externalMountedPoint = Sys.getExternalStorageDirectory(getApplicationContext());
							if(externalMountedPoint != null){
								L.i(TAG, "externalMountedPoint: " + externalMountedPoint + ", will traverse pin files in SD card");
								String extPath=Sys.getExternalStorageDirectory(CloudMediaSyncService.this);
								String savedLocation=Sys.getDownloadStorageLocation(CloudMediaSyncService.this);
								boolean isPinnedInExtSD = false;
								if(savedLocation.indexOf(extPath) == 0){
									isPinnedInExtSD = true;
								}

								if(isPinnedInExtSD){
									Sys.recoverDownloadFilesFromExternalStorage(CloudMediaSyncService.this, externalMountedPoint, true, true);
								}else{
									Sys.recoverDownloadFilesFromExternalStorage(CloudMediaSyncService.this, externalMountedPoint, false, true);
								}
							}
						}
					}
				}
			} catch (SQLException e) {
				// Both failures set the interrupt flag, so the finally block skips the collection
				// sync and the broadcast.
				e.printStackTrace();
				mIsInterrupted = true;
				return;
			} catch (AcerCloudException e) {
				e.printStackTrace();
				mIsInterrupted = true;
				return;
			} finally {
				L.i(TAG, "DataRobustThread end! needSync = " + needSync + ". Total time = " + (System.currentTimeMillis() - timeA) +
						" mIsInterrupted = " + mIsInterrupted);
				// Runs on every exit, early returns included. The collection sync and broadcast
				// happen only when no sync was handed off and nothing failed or interrupted the
				// thread; thumbnails are fetched only when the collection table changed.
				if(!needSync && !mIsInterrupted){
					int syncResult = SYNC_RESULT_SUCCESS_NO_CHANGE;		
					HashMap<String, String> thumbRefHashMap = new HashMap<String, String>();
					if(CloudMediaManager.syncCollectionTable(CloudMediaSyncService.this, 
							ccdIdLong,
							mAppType,
							null,
							thumbRefHashMap,
							mCcdiClient) == SYNC_RESULT_SUCCESS_HAS_CHANGE){
						syncResult = SYNC_RESULT_SUCCESS_HAS_CHANGE;
						downloadColThumb(ccdIdLong, thumbRefHashMap);
					}
					broadcastMediaSyncCompleteIntent(mAppType, syncResult);
				}
				ThreadPool.removeThread(mThreads, this);
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);
			}
		}

		private int getCCDMetadataDbCount(
				List<MCAMetadataQueryObject> metaDataList) {
			// A null list maps to -1, so "query failed" stays separate from "zero objects".
			return metaDataList == null ? INVALID_CCD_RAW_QUERY_RESPONSE : metaDataList.size();
		}

		private int getCloudMediaDbCount(Uri psnUri, boolean includeDeleteditem, 
				boolean includeUploaditem) {
			// includeDeleteditem only decides whether a fixed sort-order string is passed;
			// includeUploaditem false filters out direction 2 rows. A null cursor counts as zero.
			String sortOrder = null;
			if(includeDeleteditem){
				sortOrder = "e95faf08d135cc64b2358bea4b7570221e3b2425bd0d1d213752f4c08d307f46b8";
			}
			Cursor cursor =	mResolver.query(
					psnUri, 
					new String[] { "*" }, 
					includeUploaditem ? null : "direction <> 2",
					null, sortOrder);

			L.i(TAG, "getCloudMediaDbCount() psnUri = " + psnUri);
			try {
				if(cursor == null){
					L.e(TAG, "getCloudMediaDbCount() cursor is null");
					return 0;
				}
				return cursor.getCount();
			} finally{
				if(cursor != null){
					cursor.close();
				}
			}
		}

	}

	/**
	 * Photo apps only. Each thumb ref becomes a request with its collection id; the batch goes to
	 * the live fetch thread, or to a new thread if there is none or the current one has marked
	 * itself terminated. Null keys, an empty map or device id -1 start nothing.
	 */
	private void downloadColThumb(long cloudPCId, HashMap<String, String> colThumbRefMap){
		if(mAppType == 2){
			if(colThumbRefMap != null &&
					colThumbRefMap.size() > 0 &&
					cloudPCId != -1){
				ArrayList<FetchThumbRequest> requestList = new ArrayList<FetchThumbRequest>();
				for (String thumbRef: colThumbRefMap.keySet()) {
					if(thumbRef == null) continue;
					FetchThumbRequest request = new FetchThumbRequest();
					request.cloudPcId = cloudPCId;
					request.collectionId = colThumbRefMap.get(thumbRef);
					request.thumbRef = thumbRef;
					requestList.add(request);
				}
				synchronized (mFetchThumbLocker) {
					if(mFetchThumbThread == null || mFetchThumbThread.isThrminated()){
						mFetchThumbThread = new FetchThumbThread(requestList);
						mFetchThumbThread.start();
						ThreadPool.addThread(mThreads, mFetchThumbThread);
						L.i(TAG, "start fetch col thumb by starting thread: " + requestList.size());
					}else{
						mFetchThumbThread.addRequests(requestList);
						L.i(TAG, "start fetch col thumb by adding request: " + requestList.size());
					}
				}
			}
		}
	}

	/**
	 * Checks that the user is signed in, reads the device id (defaulting to -1 here), syncs the
	 * collection table, queues thumbnail downloads and broadcasts the collection-complete action
	 * with the result.
	 */
	private class SyncCollectionThread extends Thread{
		private boolean mIsInterrupted = false;

		@Override
		public void interrupt() {
			mIsInterrupted = true;
			super.interrupt();
		}

		@Override
		public void run() {
			super.run();
			Intent intent;
			int syncResult = SYNC_RESULT_SUCCESS_NO_CHANGE;
			try {
				// A failed sign-in check still reaches the finally block and broadcasts
				// SUCCESS_NO_CHANGE; a missing device id broadcasts FAIL_INVALID_PSN.
				if(!ensureAcerCloudRobustness()){
					return;
				}
				long ccdId = Sys.getCloudPCInfoInGlobalSP(CloudMediaSyncService.this, "cloud_pc_device_id", -1);
				if(ccdId == -1){
					L.e(TAG, "Cloud PC's id is invalid, skip sync process.");
					syncResult = SYNC_RESULT_FAIL_INVALID_PSN;
					return;
				}
				if(mIsInterrupted) return;
				HashMap<String, String> thumbRefHashMap = new HashMap<String, String>();
				syncResult = CloudMediaManager.syncCollectionTable(CloudMediaSyncService.this, 
						ccdId, 
						mAppType,
						null,
						thumbRefHashMap,
						mCcdiClient);

				// Runs whatever syncCollectionTable returned; downloadColThumb itself ignores an
				// empty map and non-photo app types.
				downloadColThumb(ccdId, thumbRefHashMap);

			} catch (SQLException e) {
				e.printStackTrace();
				mIsInterrupted = true;
			} finally{
				if(mIsInterrupted){
					L.w(TAG, "SyncCollectionThread end for being interruped");
				}else{
					intent = new Intent("com.galdador.c5photo.action.ACTION_COLLECTION_SYNC_COMPLETE");
					L.i(TAG, "broadcastMediaSyncCompleteIntent() appType = " + mAppType + ", syncResult = " + syncResult);
					intent.putExtra(EXTRA_SYNC_COMPLETE_RESULT, syncResult);
					sendBroadcast(intent);
				}
				ThreadPool.removeThread(mThreads, this);
				mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SERVICE, 50);
			}
		}
	}

	private int getContentTypeByAppType(int appType) {
		// Maps app type 0 to content type 1, 1 to 4 and 2 to 3; any other value also gives 3.
		int ret = 3;
		switch(appType){
		case 0:
			ret = 1;
			break;
		case 1:
			ret = 4;
			break;
		case 2:
			ret = 3;
			break;
		}
		return ret;
	}

	private boolean ensureAcerCloudRobustness() {
		boolean ret = false;
		// When Sys.isMVP is false, the install check must pass before the sign-in check; when it
		// is true, only sign-in is required. Each failure is logged and returns false.
		if(!Sys.isMVP(mAppType)){
			if (!Sys.isAcerCloudInstalled(this)){
				L.e(TAG, "AcerCloud is not installed, skip syncing action");
			}else if (!Sys.isSignedInAcerCloud(this)){
				L.e(TAG, "there is no signed-in AcerCloud ID, skip syncing action");
			}else{
				ret = true;			
			}
		}else {
			if (!Sys.isSignedInAcerCloud(this)){
				L.e(TAG, "there is no signed-in AcerCloud ID, skip syncing action");
			}else{
				ret = true;			
			}
		}
		return ret;
	}

	private void broadcastMediaSyncCompleteIntent(int appType, int syncResult) {
		// The action string comes from the app type, so listeners of each app receive only their
		// own completion broadcasts.
		Intent intent = new Intent(getIntentActionByContentType(appType));
		L.i(TAG, "broadcastMediaSyncCompleteIntent() appType = " + appType + ", syncResult = " + syncResult);
		intent.putExtra(EXTRA_SYNC_COMPLETE_RESULT, syncResult);
		sendBroadcast(intent);
	}

	/**
	 * Public so other components can build the matching IntentFilter; any app type outside 0 to 2
	 * gives null.
	 */
	public static String getIntentActionByContentType(int appType) {
		String intentAction = null;
		if(appType == 0){
			intentAction = "com.galdador.c5music.action.ACTION_MEDIA_SYNC_COMPLETE";
		}else if(appType == 1){
			intentAction = "com.galdador.c5video.action.ACTION_MEDIA_SYNC_COMPLETE";
		}else if(appType == 2){
			intentAction = "com.galdador.c5photo.action.ACTION_MEDIA_SYNC_COMPLETE";
		}
		return intentAction;
	}

	private void registerReceiver() {
		// Registers at most once; onDestroy unregisters through unRegisterReceiver and clears the
		// field.
		if(mAccountChangeReceiver == null){
			mAccountChangeReceiver = new AccountChangeReceiver();
			registerReceiver(mAccountChangeReceiver, mAccountChangeReceiver.getIntentFilter());
		}
	}

	private void unRegisterReceiver() {
		if(mAccountChangeReceiver != null){
			unregisterReceiver(mAccountChangeReceiver);
			mAccountChangeReceiver = null;
		}
	}
}
