/*
 * Starts music playback from UI selections by rebuilding a public static play queue
 * (sPlayerIdList) and a content-provider mode, then opening either the tablet player fragment or
 * the phone MusicPlayer activity. The list-based play methods reject empty input and run
 * checkNetworkIoac for source-2 items. They then rebuild the queue, mostly through
 * initPlayerIdList, clamp the start index with getValidIndexInIdList and hand off to openPlayer.
 * openPlayer proceeds only if checkDrawOverOtherAppPermission passes. DLNA playback skips the id
 * queue: it selects the now-playing-database mode and asks MusicPlayerService to write that
 * database. cleanUp resets the static state.
 */
package com.galdador.c5music.function.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.activity.MusicPlayer;
import com.galdador.c5music.fragment.tablet.TMusicPlayerFrag;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.utility.Sys;

import java.util.ArrayList;

public class MusicPlayerManager {

	private static final String TAG = "MusicPlayerManager";
	private MainActivity mFragActivity;
	/**
	 * Kept so a repeated play request can dismiss the still-showing dialog before a new one is
	 * built.
	 */
	private AlertDialog mRequestPermissionDialog = null;
	/**
	 * Computed once in the constructor; it picks the tablet fragment path or the phone activity
	 * path in every play method.
	 */
	private boolean mIsTablet = false;

	/**
	 * Stored in sContentProvider: ID_LIST by the item, collection, content and search methods,
	 * AUDIO_LIST when the first collection entry has category 0, NOW_PLAYING_DB by playDlnaMusic,
	 * NONE by cleanUp.
	 */
	public final static int CONTENT_PROVIDER_TYPE_NONE = 0;
	public final static int CONTENT_PROVIDER_TYPE_ID_LIST = 1;
	public final static int CONTENT_PROVIDER_TYPE_AUDIO_LIST = 2;
	public final static int CONTENT_PROVIDER_TYPE_NOW_PLAYING_DB = 3;

	/**
	 * Set true only by playDlnaMusic; every other play method resets it to false.
	 */
	public static boolean sHomeShareMode = false;
	public static int sContentProvider = CONTENT_PROVIDER_TYPE_NONE;
	/**
	 * The current queue. Each play call frees it and replaces it, and cleanUp nulls it; several
	 * methods dereference it without a null check.
	 */
	public static FragItemObj.MusicSelectedList sPlayerIdList = null;

	public MusicPlayerManager(MainActivity activity) {
		mFragActivity = activity;
		mIsTablet = Sys.isTablet(mFragActivity);
	}
	
	/**
	 * Only the first checked type-0 entry decides whether the network check runs. With isSelectAll
	 * false the queue is cut down to the checked entries, and playback starts at position 0.
	 */
	public void playMultiSelectItems(FragItemObj.MusicSelectedList viewIdList, ArrayList<FragItemObj.PlayerAudioInfo> arrayList, boolean isSelectAll) {
		if (arrayList == null || arrayList.size() == 0) {
			L.w(TAG, "list is empty!");
			return;
		}
		boolean isLocalFile = true;
		
		FragItemObj.PlayerAudioInfo audio = null;
		for (FragItemObj.PlayerAudioInfo info : arrayList) {
			if (info != null && info.type == 0 && info.checked) {
				audio = info;
				break;
			}
		}
	
		if (audio == null) {
			return;
		}
		
		// Source 2 with a status other than 8 must pass checkNetworkIoac; every other item plays
		// without that check.
		boolean checkGa = audio.source == 2 && !(audio.status == 8);
		if (checkGa) {
			isLocalFile = mFragActivity.checkNetworkIoac(1, -1, null);
		} 
		
		if (!isLocalFile) {
			L.w(TAG, "Network Ioac not ready.");
			return;
		}
		
		sContentProvider = CONTENT_PROVIDER_TYPE_ID_LIST;
		sHomeShareMode = false;
		// The queue is first built from the whole list, so with isSelectAll true every entry stays
		// queued.
		initPlayerIdList(viewIdList, arrayList);

		if (!isSelectAll) {
			sPlayerIdList.idList.clear();
			for (FragItemObj.PlayerAudioInfo info : arrayList) {
				if (info != null && info.type == 0 && info.checked) {
					// Adapter 5 is the playlist mode set by initPlayerIdList, whose entries are
					// identified by idInPlaylistDB rather than id.
					if (sPlayerIdList.adapter == 5) {
						sPlayerIdList.idList.add(info.idInPlaylistDB);	
					} else {
						sPlayerIdList.idList.add(info.id);	
					}
				}
			}
		}

		if (sPlayerIdList.idList.size() == 0) {
			L.w(TAG, "idList is empty.");
			return;
		}

		L.v(TAG, "viewIdList id size: " + viewIdList.idList.size() + ", playerIdList id size: " + sPlayerIdList.idList.size());
		// getValidIndexInIdList returns -1 only for a null or empty queue; otherwise 0 comes back
		// unchanged.
		int playingPosition = getValidIndexInIdList(0);
		if (playingPosition == -1) {
			L.w(TAG, "playingPosition is -1.");
			return;
		}

		if (isLocalFile) {
			openPlayer(playingPosition, sPlayerIdList.idList.size());
		}
	}
	
	/**
	 * Unchecked entries are pruned from working containers: category 0 items from tempArrayList,
	 * category 1 by objectId from queryKeys, others by title. Checked entries add their pinned and
	 * song counts.
	 */
	public void playMultiSelectCollections(FragItemObj.MusicSelectedList viewIdList, ArrayList<? extends FragItemObj.BaseListItem> arrayList, boolean isSelectAll) {
		if (arrayList == null || arrayList.size() == 0) {
			L.w(TAG, "list is empty!");
			return;
		}
		
		FragItemObj.MusicSelectedList tempViewIdList = new FragItemObj.MusicSelectedList(viewIdList);
		ArrayList<FragItemObj.BaseListItem> tempArrayList = new ArrayList<FragItemObj.BaseListItem>();
		tempArrayList.addAll(arrayList);
		
		int pinnedCount = 0;
		int songCount = 0;
		boolean isLocalFile = true;
		
		// The last checked item's source wins. With nothing checked it stays 2 and pinnedCount
		// stays 0, so the network check runs.
		int source = 2;
		for (FragItemObj.BaseListItem item : arrayList) {
			if (item != null) { 
				if (item.checked) {
					source = item.source;
					pinnedCount += item.pinnedCount;
					songCount += item.songCount;
				} else {
					if (item.category == 0) {
						tempArrayList.remove(item);
					} else if (1 == item.category) {
						tempViewIdList.queryKeys.remove(item.objectId);
					} else {
						tempViewIdList.queryKeys.remove(item.title);
					}
				}
			}
		}
		
		// The check is skipped if any checked collection has pinned songs or the source is not 2.
		boolean checkGa = source == 2 && pinnedCount == 0;
		if (checkGa) {
			isLocalFile = mFragActivity.checkNetworkIoac(1, -1, null);
		}
		
		if (!isLocalFile) {
			L.w(TAG, "Network Ioac not ready.");
			return;
		}
		
		int currentPlayIndex = 0;
		sContentProvider = CONTENT_PROVIDER_TYPE_ID_LIST;
		
		// The mode is taken from the first entry of the unpruned list, checked or not.
		FragItemObj.BaseListItem audio = arrayList.get(currentPlayIndex);
		if (audio.category == 0) {
			sContentProvider = CONTENT_PROVIDER_TYPE_AUDIO_LIST;
		}
		
		sHomeShareMode = false;
		
		// The working containers are cleared only after the queue has been built from them.
		initPlayerIdList(tempViewIdList, tempArrayList);
		tempViewIdList.idList.clear();
		tempViewIdList.queryKeys.clear();
		tempArrayList.clear();
		if (sPlayerIdList.queryKeys.size() == 0 && sPlayerIdList.idList.size() == 0) {
			L.w(TAG, "sPlayerIdList.queryKeys is empty.");
			return;
		}
		
		// songCount is the sum over checked items; for example two checked playlists holding 0
		// songs each give 0, which shows the empty-playlist toast.
		if (songCount <= 0) {
			Toast.makeText(mFragActivity, R.string.empty_playlist, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (isLocalFile) {
			// Starts at 0 and passes the summed songCount, not the queue size, as the total track
			// count.
			openPlayer(0, songCount);
		}
	}
	
	/**
	 * Nothing happens unless the overlay permission check passes. On a tablet with a container
	 * adapter, the total count is set and playMusic runs with no position. Other tablet cases go
	 * through startTabletPlayerByContent, and phones start an activity from
	 * getStartPhonePlayerIntent.
	 */
	private void openPlayer(int playingPosition, int songCount) {
		if (checkDrawOverOtherAppPermission()) {
			if (mIsTablet) {
				if (MusicUtils.isContainerType(sPlayerIdList.adapter)) {
					mFragActivity.getMusicPlayerFrag().musicPlayerBase.setTotalTrackCount(songCount);
					mFragActivity.getMusicPlayerFrag().playMusic();
				} else {
					startTabletPlayerByContent(playingPosition);	
				}
			} else {
				Intent intent = getStartPhonePlayerIntent(playingPosition, songCount);
				if (intent == null) {
					L.w(TAG, "something is wrong. intent is null.");
				} else {
					mFragActivity.startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Tablet only; it plays from the existing queue without resetting the list.
	 */
	public void playNowPlayingContents(int playingPosition) {
		if (mIsTablet) {
			startTabletPlayerByContent(playingPosition, false);
		} else {
			L.e(TAG, "phone should not come here!");
		}
	}
	
	/**
	 * index addresses arrayList, and get throws if it is out of range. For adapters 6 and 7 the
	 * queue position is found by searching for the selected id. If that id is absent, the
	 * arrayList index is kept.
	 */
	public void playContents(int adapter, int index, FragItemObj.MusicSelectedList viewIdList, ArrayList<? extends FragItemObj.PlayerAudioInfo> arrayList) {
		if (arrayList == null || arrayList.size() == 0) {
			L.w(TAG, "arrayList is empty.");
			return;
		}
		
		FragItemObj.PlayerAudioInfo selectedItem = arrayList.get(index);
		boolean isLocalFile = true;
		
		boolean checkGa = selectedItem.source == 2 && !(selectedItem.status == 8);
		if (checkGa) {
			isLocalFile = mFragActivity.checkNetworkIoac(1, index, null);
		} 

		if (isLocalFile == false) {
			L.w(TAG, "Network Ioac not ready.");
			return;
		}
		sContentProvider = CONTENT_PROVIDER_TYPE_ID_LIST;
		sHomeShareMode = false;

		initPlayerIdList(viewIdList, arrayList);

		if (sPlayerIdList.idList.size() == 0) {
			L.w(TAG, "idList is empty.");
			return;
		}
		
		int playingPosition = index;
		if (adapter == 6 || adapter == 7) {
			int size = sPlayerIdList.idList.size();
			for (int i = 0; i < size; i++) {
				if (sPlayerIdList.idList.get(i).longValue() == selectedItem.id) {
					playingPosition = i;
					break;
				}
			}
		}

		// Clamps to the last queue entry, e.g. index 7 with 5 ids becomes 4.
		playingPosition = getValidIndexInIdList(playingPosition);
		if (playingPosition == -1) {
			L.w(TAG, "playingPosition is -1.");
			return;
		}

		if (isLocalFile) {
			openPlayer(playingPosition, sPlayerIdList.idList.size());	
		}
	}

	/**
	 * Uses no id queue and skips the overlay permission check. The service write request is sent
	 * after the player starts on both paths.
	 */
	public void playDlnaMusic(String dmsUuid, int tableId, int position) {
		sContentProvider = CONTENT_PROVIDER_TYPE_NOW_PLAYING_DB;
		sHomeShareMode = true;
		
		int source = 4;
		// For tablet view
		if (mIsTablet) {
			TMusicPlayerFrag tPlayerFrag = mFragActivity.getMusicPlayerFrag();
			// Only a non-null uuid replaces the fragment's dmsUuid; null keeps the previous value.
			if (dmsUuid != null) {
				tPlayerFrag.musicPlayerBase.dmsUuid = dmsUuid;
			}			
			tPlayerFrag.playMusic(position, false);
		} else {
			// For phone view
			Intent intent = new Intent();
			intent.setClass(mFragActivity, MusicPlayer.class);
			Bundle bundle = new Bundle(); 
			// The phone path sends source 4 directly instead of a value from sPlayerIdList.
			bundle.putInt("com.galdador.c5music.extra.MEDIA_SOURCE", source);
			bundle.putInt("com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", position);
			bundle.putString("com.galdador.c5music.extra.EXTRA_DMS_UUID", dmsUuid);
			intent.putExtras(bundle);
			mFragActivity.startActivity(intent);
		}
		startMusicPlayerServiceWriteDLNA(dmsUuid, tableId, position);
	}
	
	/**
	 * The queue is adapter 4 over every id in list, with its source taken from list.get(0), so
	 * list must be non-empty. indexOf returns -1 when the selected result is absent from list.
	 */
	public void playSearchResults(int index, ArrayList<FragItemObj.PlayerAudioInfo> list) {
		sContentProvider = CONTENT_PROVIDER_TYPE_ID_LIST;
		sHomeShareMode = false;
		int playingPosition = list.indexOf(SearchCore.sAllResultList.get(index));
		
		MusicUtils.freeMusicSelectedList(sPlayerIdList);
		
		sPlayerIdList = new FragItemObj.MusicSelectedList();
		sPlayerIdList.adapter = 4;
		sPlayerIdList.source = list.get(0).source;
		
		for (FragItemObj.PlayerAudioInfo info : list) {
			sPlayerIdList.idList.add(info.id);
		}

		boolean isLocalFile = true;
		FragItemObj.PlayerAudioInfo selectedItem = SearchCore.sAllResultList.get(index);
		// If the network check fails, playback simply doesn't start; the queue has already been
		// replaced.
		boolean checkGa = (selectedItem.source == 2 && !(selectedItem.status == 8));
		if (checkGa) {
			isLocalFile = mFragActivity.checkNetworkIoac(1, index, null);
		} 		
		if (isLocalFile) {
			openPlayer(playingPosition, sPlayerIdList.idList.size());	
		}
	}
	
	/**
	 * Container adapters carry only source, adapter and total tracks; others also carry the
	 * current id and index. Returns null when the queue is empty.
	 */
	private Intent getStartPhonePlayerIntent(int playingPosition, int songCount) {
		Intent intent = new Intent();
		intent.setClass(mFragActivity, MusicPlayer.class);
		
		Bundle bundle = new Bundle();
		bundle.putInt("com.galdador.c5music.extra.MEDIA_SOURCE", sPlayerIdList.source);
		bundle.putInt("com.galdador.c5music.extra.EXTRA_ADAPTER", sPlayerIdList.adapter);
		bundle.putInt("com.galdador.c5music.extra.EXTRA_TOTAL_TRACKS", songCount);
		
		if (!MusicUtils.isContainerType(sPlayerIdList.adapter)) {
			int index = getValidIndexInIdList(playingPosition);
			if (index == -1) {
				L.w(TAG, "playingPosition = -1!");
				return null;
			}
			bundle.putLong("com.galdador.c5music.extra.EXTRA_PLAYER_CURRENT_ID", sPlayerIdList.idList.get(index));
			bundle.putInt("com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", index);	
		}
		intent.putExtras(bundle);
		return intent;
	}
	
	/**
	 * Defaults to resetting the list, as openPlayer needs.
	 */
	private void startTabletPlayerByContent(int playingPosition) {
		startTabletPlayerByContent(playingPosition, true);
	}
	
	/**
	 * Re-clamps only in ID_LIST mode with a non-zero adapter. When the list is reset, the total
	 * track count is set to the queue size before playMusic.
	 */
	private void startTabletPlayerByContent(int playingPosition, boolean isResetList) {
		if (checkDrawOverOtherAppPermission()) {
			TMusicPlayerFrag tPlayerFrag = mFragActivity.getMusicPlayerFrag();
			
			if (CONTENT_PROVIDER_TYPE_ID_LIST == sContentProvider && sPlayerIdList.adapter != 0) {
				playingPosition = getValidIndexInIdList(playingPosition);
				if (playingPosition == -1) {
					L.w(TAG, "playingPosition = -1!");
					return;
				}
			}
			if (isResetList) {
				tPlayerFrag.musicPlayerBase.setTotalTrackCount(sPlayerIdList.idList.size());
			}
			tPlayerFrag.playMusic(playingPosition, isResetList);
		}
	}
	
	/**
	 * The lists are cleared before the reference is dropped, so any other holder of the same
	 * MusicSelectedList sees them emptied.
	 */
	public static void cleanUp() {
		sContentProvider = CONTENT_PROVIDER_TYPE_NONE;
		if (sPlayerIdList != null) {
			if (sPlayerIdList.queryKeys != null) {
				sPlayerIdList.queryKeys.clear();	
			}
			if (sPlayerIdList.idList != null) {
				sPlayerIdList.idList.clear();				
			}
			sPlayerIdList = null;
		}
	}
	
	/**
	 * Returns -1 for a null or empty queue and clamps positions at or past the end to the last
	 * index, e.g. 5 with size 3 gives 2. Negative positions are returned unchanged.
	 */
	private int getValidIndexInIdList(int playingPosition) {
		if (sPlayerIdList == null) {
			L.w(TAG, "sPlayerIdList is null!");
			return -1;
		}
		
		int size = sPlayerIdList.idList.size();
		if (size == 0) {
			L.w(TAG, "sPlayerIdList.idList.size(): " + size);
			return -1;
		}
		
		if (playingPosition >= size) {
			L.w(TAG, "playingPosition: " + playingPosition + ", sPlayerIdList.idList.size(): " + size);
			playingPosition = size - 1;
		}
		return playingPosition;
	}
	
	/**
	 * Maps adapter 1→6, 2→7 and 3→8 and leaves other values alone; sPlayerIdList must be non-null.
	 * Adapters 6 and 7 make playContents search for the selected id.
	 */
	public static void convertPlayerIdListAdapter() {
		switch (sPlayerIdList.adapter) {
			case 1:
				sPlayerIdList.adapter = 6;
				break;

			case 2:
				sPlayerIdList.adapter = 7;
				break;

			case 3:
				sPlayerIdList.adapter = 8;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Adapter and source come from the first element. Category 0 queues every item's id. A
	 * non-container category with an empty view id list becomes playlist mode (adapter 5, source
	 * 0) and casts each item to PlayerAudioInfo. Otherwise the queue is built from viewIdList.
	 */
	private void initPlayerIdList(FragItemObj.MusicSelectedList viewIdList, ArrayList<? extends FragItemObj.BaseListItem> arrayList) {
		FragItemObj.BaseListItem audio = arrayList.get(0);
		int adapter = audio.category;
		int source = audio.source;

		MusicUtils.freeMusicSelectedList(sPlayerIdList);
		if (adapter == 0) {
			sPlayerIdList = new FragItemObj.MusicSelectedList();
			sPlayerIdList.adapter = adapter;
			sPlayerIdList.source = source;
			for (FragItemObj.BaseListItem info : arrayList) {
				sPlayerIdList.idList.add(info.id);
			}
		} else {
			if (!MusicUtils.isContainerType(adapter) && viewIdList.idList.size() <= 0) {
				// Items of a playlist are identified by their ids in the playlist database
				sPlayerIdList = new FragItemObj.MusicSelectedList();
				sPlayerIdList.adapter = 5;
				sPlayerIdList.source = 0;
				sPlayerIdList.playlistDbId = ((FragItemObj.PlayerAudioInfo) arrayList.get(0)).playlistDbId;
				for (FragItemObj.BaseListItem info : arrayList) {
					sPlayerIdList.idList.add(((FragItemObj.PlayerAudioInfo) info).idInPlaylistDB);
				}
			} else {
				sPlayerIdList = new FragItemObj.MusicSelectedList(viewIdList);
			}
		}
	}
	
	/**
	 * tableId arrives as an int from playDlnaMusic and is widened to long in the extra.
	 */
	private void startMusicPlayerServiceWriteDLNA(String dmsUuid, long tableId, int position) {
		Intent intent = new Intent(mFragActivity, MusicPlayerService.class);
		intent.setAction("com.galdador.c5music.service.ACTION_WRITE_NOW_PLAYING_DB");
		intent.putExtra("com.galdador.c5music.extra.EXTRA_DMS_UUID", dmsUuid);
		intent.putExtra("com.galdador.c5music.extra.EXTRA_MEDIA_DB_TBL_IDS", tableId);
		intent.putExtra("com.galdador.c5music.extra.PLAYER_CURRENT_INDEX", position);
		mFragActivity.startService(intent);
	}

	// Asks for the draw-over-other-apps permission when playing on route type 1 without it
	private boolean checkDrawOverOtherAppPermission() {
		// A null activity counts as no permission, which blocks playback.
		boolean hasPermission = true;
		if (mFragActivity != null) {
			// Checked only for route type 1 and on API levels above 22, where
			// Settings.canDrawOverlays exists.
			if ((mFragActivity.getSelectedRoute().getRouteType() == 1) 
					&& (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)) {
				if (!Settings.canDrawOverlays(mFragActivity)) {
					// Dismiss last dialog if user keep call player
					if (mRequestPermissionDialog != null && mRequestPermissionDialog.isShowing()) {
						mRequestPermissionDialog.dismiss();
					}
					String appName = mFragActivity.getString(R.string.app_name);
					// The dialog is built on a themed wrapper, so its look follows the given
					// AppCompat light style.
					Context contextThemeWrapper = new ContextThemeWrapper(mFragActivity, R.style.Theme_AppCompat_Light); 
					mRequestPermissionDialog = new AlertDialog.Builder(contextThemeWrapper).create();
					mRequestPermissionDialog.setMessage(mFragActivity.getString(R.string.request_draw_over_other_app_permission, appName));
					mRequestPermissionDialog.setButton(AlertDialog.BUTTON_POSITIVE, mFragActivity.getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Opens the system overlay settings for this package; playback
									// doesn't resume afterwards, so the user has to start it
									// again.
									Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+ mFragActivity.getPackageName()));
									mFragActivity.startActivity(intent);
									dialog.dismiss();
								}
							});
					mRequestPermissionDialog.setButton(AlertDialog.BUTTON_NEGATIVE, mFragActivity.getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					mRequestPermissionDialog.show();

					// Returning false makes openPlayer and startTabletPlayerByContent do nothing.
					hasPermission = false;
				}
			}
		} else {
			hasPermission = false;
		}
		return hasPermission;
	}
}
