/*
 * Builds the list of audio items for one playlist and delivers it as a Handler message, as a
 * stored result, or by handing the request to DataManager, depending on the playlist id.
 * startParseTask creates a ParseThread. Its constructor reads the stored cloud device id, the
 * Android id and the sign-in state. It then runs parsePlaylistContent on the calling thread or on
 * its own thread. Positive ids are read from DBManager and converted item by item; an id of -1
 * yields an empty list message; other ids are queried or fetched.
 */
package com.galdador.c5music.function.component;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.cache.data.PlayList;

import java.util.ArrayList;

public class PlayListContentParser {
	private static final String TAG = "PlayListContentParser";
    public static final int PLAYLIST_LOCAL_CONTENT = 0;
    public static final int PLAYLIST_CLOUD_CONTENT = 1;
    public static final int PLAYLIST_ORIGINAL_CONTENT = 2;
    public static final int PLAYLIST_FROM_DB = 3;

	/**
	 * Outer fields, not per task: every ParseThread constructor overwrites both, so the most
	 * recently created task decides the ids used by any still-running parse.
	 */
	private String mLocalDeviceId;
	private String mCloudDeviceId;
    /**
     * Volatile because a worker thread writes it while callers read it through getCurrentResult;
     * each write swaps in a whole new list rather than changing the old one.
     */
    private volatile ArrayList<PlayerAudioInfo> mCurrentResult;

	/**
	 * With runOnSameThread the parse runs synchronously on the caller and bypasses the null-id
	 * check in run(); otherwise a new thread is started and this returns at once.
	 */
	public void startParseTask(Context context, Handler handler,
			long dbId, DataManager dataManager, DBManager dbManager, boolean runOnSameThread) {
		ParseThread parseThread = new ParseThread(context, handler, dbId, dataManager, dbManager, runOnSameThread);
		if (runOnSameThread) {
			parseThread.parsePlaylistContent();
		}
		else {
			parseThread.start();
		}
	}

    /**
     * Null until a parse has stored a result. Later parses replace it with a new list instance.
     */
    public ArrayList<PlayerAudioInfo> getCurrentResult() {
    	return mCurrentResult;
    }

	private class ParseThread extends Thread {
		private Context mContext;
		private Handler mHandler;
		/**
		 * Positive values are database playlist ids, -1 means no playlist, and other values take
		 * the special branch in parsePlaylistContent.
		 */
		private long mDbId = -1;
		private long mCloudPCId = -1;
		private DataManager mDataManager;
		private DBManager mDBManager;
		private boolean mRunOnSameThread;
		private boolean mHasAccount = false;
    	
		public ParseThread(Context context, Handler handler, long dbId, DataManager dataManager, DBManager dbManager, boolean runOnSameThread) {
			mContext = context;
			mHandler = handler;
			mDbId = dbId;
			mDataManager = dataManager;
			mDBManager = dbManager;
			mCloudPCId = GlobalPreferencesManager.getLong(mContext,
                    "cloud_pc_device_id", -1);
			// Zero-padded 16-digit hex, e.g. 255 becomes "00000000000000ff" and the default -1
			// becomes "ffffffffffffffff", so this string is never null.
			mCloudDeviceId = String.format("%016x", mCloudPCId);
			mLocalDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			mRunOnSameThread = runOnSameThread;
			// Snapshot used only by the same-thread special-id branch; the other branches re-check
			// sign-in when they run.
			mHasAccount = Sys.isSignedInAcerCloud(mContext);
		}

		@Override
		public void run() {
			if (mCloudDeviceId == null || mLocalDeviceId == null) {
				return;
			}
			parsePlaylistContent();
		}

        private void addCurrentResultList(ArrayList<PlayerAudioInfo> item) {
        	// Copies the list so the caller may clear or reuse its own list without touching the
        	// stored result.
        	mCurrentResult = new ArrayList<PlayerAudioInfo>(item);
        }

		private void parsePlaylistContent() {
			if (mDbId > 0) {
				boolean hasAccount = Sys.isSignedInAcerCloud(mContext);
				ArrayList<PlayerAudioInfo> musicInfoList = new ArrayList<PlayerAudioInfo>();
				
				PlayList playlist = mDBManager.getPlaylist(mDbId);
				if (null != playlist) {
					ArrayList<DlnaAudio> dlnaAudioList = playlist.GetSongs();
					int size = dlnaAudioList.size();
					for (int i=0; i<size; ++i) {
						PlayerAudioInfo musicInfo = new PlayerAudioInfo();
						DlnaAudio dlnaAudio = dlnaAudioList.get(i);
						// Skipped items keep later items at their original index i in posInList,
						// so positions can have gaps.
						if (dlnaAudio == null) {
                            L.w(TAG, "Skip the invalid item, it should be a playlist error. index = " + i);
                            continue;
                        }
                        if (musicInfo.parseFromDlnaAudio(dlnaAudio, mCloudDeviceId, mLocalDeviceId, hasAccount)) {
                            musicInfo.posInList = i;
                            musicInfo.playlistDbId = mDbId;
                            musicInfo.subtitle = MusicUtils.createSubtitle(5,
                                                    musicInfo.albumName, musicInfo.artistName, musicInfo.durationText, null, null);
                            musicInfoList.add(musicInfo);
                        }
                    }
                    // Pin status is loaded only when signed in and a cloud PC id has been stored,
                    // meaning the preference is not -1.
                    if (hasAccount) {
                    	boolean hasBinded = GlobalPreferencesManager.getLong(mContext, "cloud_pc_device_id", -1) != -1;
                    	if (hasBinded) {
	                        PinHandler pinHandler = new PinHandler(mContext);
	                        pinHandler.loadContentPinStatus(false, true, musicInfoList, 5, null);
	                        // When cloud content is hidden, the list is rebuilt in place, keeping
	                        // only items with source 2 and status 8, or source 4.
	                        if (MusicUtils.sHideCloudContent) {
	                        	ArrayList<PlayerAudioInfo> tempList = new ArrayList<PlayerAudioInfo>();
	                        	int tempSize = musicInfoList.size();
	                        	for (int i=0; i<tempSize; ++i) {
	                        		PlayerAudioInfo info = musicInfoList.get(i);
	                        		if ((info.source == 2 && info.status == 8) || info.source == 4) {
	                        			tempList.add(info);
	                        		}
	                        	}
	                        	musicInfoList.clear();
	                        	musicInfoList.addAll(tempList);
	                        }
                        }
                    }
                }
				else {
					L.e(TAG, "playlist is null, dbId: " + mDbId);
				}
				// Runs even when the playlist was not found, storing an empty list.
				addCurrentResultList(musicInfoList);
				if (mHandler != null) {
					// The holder may carry a null playlist together with an empty item list.
					ParseResultHolder holder = new ParseResultHolder(playlist, musicInfoList);
					mHandler.sendMessage(mHandler.obtainMessage(1006, 0, 5, holder));
				}
			}
			else if (mDbId != -1) {
				// Only the two ids below are queried; any other value is logged and returns
				// without storing a result or sending a message.
				if (mRunOnSameThread) {
					ArrayList<PlayerAudioInfo> list;
					if (mDbId == -9223372036854775807L) {
						list = MusicUtils.queryRecentlyContent(mContext, mHasAccount ? mCloudDeviceId : mLocalDeviceId, mDbId);
					}
					else if (mDbId == -9223372036854775806L){
						list = MusicUtils.queryRecentlyContent(mContext, mHasAccount ? mCloudDeviceId : mLocalDeviceId, mDbId);
					}
					else {
						L.w(TAG, "invalid dbId: " + mDbId);
						return;
					}
					addCurrentResultList(list);
					// Safe to clear because addCurrentResultList stored a copy.
					list.clear();
				}
				else {
					// In thread mode this class stores nothing for these ids; DataManager is given
					// the cloud id when signed in, else the Android id.
					if (Sys.isSignedInAcerCloud(mContext)) {
						mDataManager.startFetchPlaylistContentData(mDbId, mCloudDeviceId);
					}
					else {
						mDataManager.startFetchPlaylistContentData(mDbId, mLocalDeviceId);
					}
				}
			}
			else {
				if (mHandler != null) {
					ArrayList<PlayerAudioInfo> musicInfoList = new ArrayList<PlayerAudioInfo>();
					// Unlike the positive-id branch, the message object here is a bare list, not a
					// ParseResultHolder, so receivers of message 1006 must handle both types.
					mHandler.sendMessage(mHandler.obtainMessage(1006, 0, 5, musicInfoList));
				}
			}
		}
	}
	
	public static class ParseResultHolder{
		public ArrayList<PlayerAudioInfo> items;
		public PlayList playlist;
		public ParseResultHolder(PlayList playlist, ArrayList<PlayerAudioInfo> items) {
			this.items = items;
			this.playlist = playlist;
		}
	}
}
