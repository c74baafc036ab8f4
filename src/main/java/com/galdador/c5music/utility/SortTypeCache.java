/*
 * Holds app-wide static item lists split by media kind (album, artist, genre, song) and by origin
 * (sort, local, cloud, DLNA), plus a playlist list. Four arrays hold the same list objects by
 * kind, 1 album, 2 artist, 3 genre, 4 song, with slot 0 null, so the clear methods loop over an
 * array to reach the named fields. Deletions only touch local lists. The fields are public and
 * mutable; replacing one after class initialisation would detach it from its array slot, and the
 * clear methods would keep working on the old list.
 */
package com.galdador.c5music.utility;

import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;

import java.util.ArrayList;
import java.util.List;

public class SortTypeCache {
	@SuppressWarnings("unused")
	private static final String TAG = SortTypeCache.class.getName();

	public static List<BaseListItem> sAlbumSortListItems = new ArrayList<BaseListItem>();
	public static List<BaseListItem> sAlbumCloudListItems = new ArrayList<BaseListItem>();
	public static List<BaseListItem> sAlbumLocalListItems = new ArrayList<BaseListItem>();
	public static List<BaseListItem> sAlbumDlnaAlbumListItems  = new ArrayList<BaseListItem>();

	public static List<BaseListItem> sArtistSortListItems = new ArrayList<BaseListItem>();
	public static List<BaseListItem> sArtistCloudListItems = new ArrayList<BaseListItem>();
	public static List<BaseListItem> sArtistLocalListItems = new ArrayList<BaseListItem>();
	public static List<BaseListItem> sArtistDlnaListItems  = new ArrayList<BaseListItem>();

	public static List<PlayerAudioInfo> sSongSortListItems = new ArrayList<PlayerAudioInfo>();
	public static List<PlayerAudioInfo> sSongCloudListItems = new ArrayList<PlayerAudioInfo>();
	public static List<PlayerAudioInfo> sSongLocalListItems = new ArrayList<PlayerAudioInfo>();

	public static List<BaseListItem> sGenreSortListItems = new ArrayList<BaseListItem>();
	public static List<BaseListItem> sGenreLocalListItems = new ArrayList<BaseListItem>();
	public static List<BaseListItem> sGenreCloudListItems = new ArrayList<BaseListItem>();
	public static List<BaseListItem> sGenreDlnaListItems = new ArrayList<BaseListItem>();

	//Fragment oriented lists, indexed by sort type (1 album, 2 artist, 3 genre, 4 song)
	@SuppressWarnings("unchecked")
	public static List<? extends BaseListItem>[] sSortListItemArray = new  List[5];
	@SuppressWarnings("unchecked")
	public static List<? extends BaseListItem>[] sLocalListItemArray = new  List[5];
	@SuppressWarnings("unchecked")
	public static List<? extends BaseListItem>[] sCloudListItemArray = new  List[5];
	/**
	 * No DLNA song list exists, so slot 4 of this array stays null.
	 */
	@SuppressWarnings("unchecked")
	public static List<? extends BaseListItem>[] sDlnaListItemArray = new  List[5];

	static {
		sSortListItemArray[0] = null;
		sSortListItemArray[1] = sAlbumSortListItems;
		sSortListItemArray[2] = sArtistSortListItems;
		sSortListItemArray[3] = sGenreSortListItems;
		sSortListItemArray[4] = sSongSortListItems;

		sLocalListItemArray[0] = null;
		sLocalListItemArray[1] = sAlbumLocalListItems;
		sLocalListItemArray[2] = sArtistLocalListItems;
		sLocalListItemArray[3] = sGenreLocalListItems;
		sLocalListItemArray[4] = sSongLocalListItems;

		sCloudListItemArray[0] = null;
		sCloudListItemArray[1] = sAlbumCloudListItems;
		sCloudListItemArray[2] = sArtistCloudListItems;
		sCloudListItemArray[3] = sGenreCloudListItems;
		sCloudListItemArray[4] = sSongCloudListItems;

		sDlnaListItemArray[0] = null;
		sDlnaListItemArray[1] = sAlbumDlnaAlbumListItems;
		sDlnaListItemArray[2] = sArtistDlnaListItems;
		sDlnaListItemArray[3] = sGenreDlnaListItems;
	}

	/**
	 * Removes only from the local song list, not the sort or cloud copies.
	 */
	public static void deleteSongItemFromSongListBySongId(String objectId){
		deleteItemById(objectId, sSongLocalListItems);
		return;
	}

	public static void deleteAlbumItemFromAlbumListByAlbumId(String objectId){
		deleteItemById(objectId, sAlbumLocalListItems);
		return;
	}

	/**
	 * div 8 targets local genres and 7 local artists; any other div does nothing.
	 */
	public static void deleteItemFromListByTitle(String title, int div){
		switch(div){
		case 8 :
			deleteItemByTitle(title, sGenreLocalListItems);
			break;
		case 7 :
			deleteItemByTitle(title, sArtistLocalListItems);
			break;
		}
		return;
	}

	/**
	 * Scans from the end and removes only the first match found there, i.e. the last occurrence;
	 * null entries are skipped, but an item with a null objectId throws NullPointerException.
	 * Removing by index works on the wildcard list type because no element is added.
	 */
	private static void deleteItemById(String objectId, 
			List<? extends BaseListItem> items){
		if(items != null){
			int cnt = items.size();
			BaseListItem item;
			for(int i=cnt-1;i>=0;i--){
				item = items.get(i);
				if((item != null) && (item.objectId.equals(objectId))){
					items.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Same backward single removal as deleteItemById, matched on title; items need a non-null
	 * title.
	 */
	private static void deleteItemByTitle(String title, 
			List<? extends BaseListItem> items){
		if(items != null){
			int cnt = items.size();
			BaseListItem item;
			for(int i=cnt-1;i>=0;i--){
				item = items.get(i);
				if((item != null) && (item.title.equals(title))){
					items.remove(i);
					break;
				}
			}
		}
	}

	public static ArrayList<BaseListItem> sPlaylistListItems = new ArrayList<BaseListItem>();

	/**
	 * Clears the DLNA lists by name rather than through sDlnaListItemArray, reaching the same
	 * three lists.
	 */
	public static void clearDlnaCache(){
		if(sAlbumDlnaAlbumListItems != null){
			sAlbumDlnaAlbumListItems.clear();
		}
		if(sArtistDlnaListItems != null){
			sArtistDlnaListItems.clear();
		}
		if(sGenreDlnaListItems != null){
			sGenreDlnaListItems.clear();
		}
	}
	
	public static void clearCachedLocalData() {
		for (int i = 0; i < sLocalListItemArray.length; i++) {
			if (sLocalListItemArray[i] != null) {
				sLocalListItemArray[i].clear();
			}
		}
	}
	
	public static void clearCachedCloudData() {
		for (int i = 0; i < sCloudListItemArray.length; i++) {
			if (sCloudListItemArray[i] != null) {
				sCloudListItemArray[i].clear();
			}
		}
	}

	public static void clearCachedSortData() {
		for (int i = 0; i < sSortListItemArray.length; i++) {
			if (sSortListItemArray[i] != null) {
				sSortListItemArray[i].clear();
			}
		}
	}

	/**
	 * Empties every cached list; the playlist list is cleared only here. The lists stay allocated,
	 * so later readers see empty lists, not null.
	 */
	public static void ReleaseSortTypeCache() {
		clearDlnaCache();
		clearCachedLocalData();
		clearCachedCloudData();
		clearCachedSortData();
		
		if (sPlaylistListItems != null) {
			sPlaylistListItems.clear();
		}
	}
}
