/*
 * Collects Comparator classes for sorting list data. They cover list items by title, by display
 * name or by object id, playlists with two reserved ids first, and tracks by album, track number
 * and title. Two more handle DLNA audio entries by title, or by album, track number and title.
 * Several casts take Object arguments, so passing another type throws ClassCastException. Null
 * items and null keys are handled differently in each class, as noted at each.
 */
package com.galdador.c5music.utility;

import com.galdador.aop.debug.L;
import com.galdador.c5music.function.component.FragItemObj;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;

import java.util.Comparator;

public class CustomComparator {
	
	/**
	 * Orders by title ignoring case. A null item or null title sorts before a non-null one, and
	 * two nulls are equal.
	 */
	public static class TitleComparator implements Comparator<Object> {
        public int compare(Object object1, Object object2) {
        	int result = -1;
            FragItemObj.BaseListItem item1 = (FragItemObj.BaseListItem)object1;
            FragItemObj.BaseListItem item2 = (FragItemObj.BaseListItem)object2;
        	if( item1 == null || item2 == null ){
        		if(item1 == null && item2 != null){
        			result = -1;
        		}else if(item1 != null && item2 == null){
        			result = 1;
        		}else{
        			result = 0;
        		}
        	}else{
        		if(item1.title != null && item2.title != null){
        			result = item1.title.compareToIgnoreCase(item2.title);
        		}else if(item1.title == null && item2.title != null){
        			result = -1;
        		}else if(item1.title != null && item2.title == null){
        			result = 1;
        		}else{
        			result = 0;
        		}
        	}
        	return result;
        }
    }
	
	/**
	 * Compares as equal when either item is null. Otherwise the reserved ids go first, and the
	 * rest is ordered by title as in TitleComparator.
	 */
	public static class PlaylistComparator implements Comparator<Object> {
        public int compare(Object object1, Object object2) {
        	int result = -1;
            FragItemObj.BaseListItem item1 = (FragItemObj.BaseListItem)object1;
            FragItemObj.BaseListItem item2 = (FragItemObj.BaseListItem)object2;
            if(item1 == null || item2 == null ){
        		result = 0;
        	}else{
        		// special playlist ids sort ahead of titled playlists
        		if(-9223372036854775807L == item1.id || -9223372036854775806L == item1.id 
        				|| -9223372036854775807L == item2.id || -9223372036854775806L == item2.id){
        			// The two reserved ids are just above Long.MIN_VALUE, so a plain numeric
        			// comparison puts them before any ordinary id. For example, the first reserved
        			// id against 42 gives -1. Two equal reserved ids fall through to the title
        			// comparison.
        			if(item1.id < item2.id){
        				return -1;
        			}else if(item1.id > item2.id){
        				return 1;
        			}
        		}
        		if(item1.title != null && item2.title != null){
            		result = item1.title.compareToIgnoreCase(item2.title);
            	}else if(item1.title == null && item2.title != null){
            		result = -1;
            	}else if(item1.title != null && item2.title == null){
            		result = 1;
            	}else{
            		result = 0;
            	}
        	}
        	return result;
        }
    }
	
	/**
	 * Orders by display name ignoring case. If either item or either name is null, the two count
	 * as equal.
	 */
	public static class DisplayNameComparator implements Comparator<FragItemObj.BaseListItem> {
        public int compare(FragItemObj.BaseListItem object1, FragItemObj.BaseListItem object2) {
        	int result = 0;
            if(object1 == null || object2 == null || 
            		(object1.displayName == null || object2.displayName == null)){
        		result = 0;
        	}else{
        		result = object1.displayName.compareToIgnoreCase(object2.displayName);
        	}
        	return result;
        }
    }
	
	/**
	 * Orders tracks by album name (case-sensitive), then track number, then title ignoring case.
	 * When either album name is null, the album step is logged and skipped.
	 */
	public static class ContentListComparator implements Comparator<Object> {
		private static final String TAG = "CustomComparator.ContentListComparator";
		public int compare(Object object1, Object object2) {
			FragItemObj.PlayerAudioInfo item1 = (FragItemObj.PlayerAudioInfo)object1;
            FragItemObj.PlayerAudioInfo item2 = (FragItemObj.PlayerAudioInfo)object2;
			
        	int result = 0;
        	if(item1 == null || item2 == null ){
        		result = 0;
        	}else {
        		if(item1.albumName != null && item2.albumName != null) {
					if(!item1.albumName.equals(item2.albumName)){
	        			result = item1.albumName.compareTo(item2.albumName);
	        			return result;
	        		}
				} else {
					L.i(TAG, "item1.albumName: "+item1.albumName+", item2.albumName: "+item2.albumName);
				}
        		
        		
						
        		if(item1.trackNumber != item2.trackNumber){
        			// The track difference gives the sign. Track 3 against track 7 yields -4, so
        			// track 3 comes first.
        			result = item1.trackNumber - item2.trackNumber;
        		}else{
        			// When either title is null the result stays 0, so the two tracks count as
        			// equal.
        			if(item1.title != null && item2.title != null){
                		result = item1.title.compareToIgnoreCase(item2.title);
                	}
        		}
        	}
        	return result;
        }
    }
	
	/**
	 * Orders DLNA entries by title ignoring case. A null entry or title makes the pair compare
	 * equal.
	 */
	public static class DlnaAudioTitleComparator implements Comparator<Object> {
        public int compare(Object object1, Object object2) {
        	DlnaAudio item1 = (DlnaAudio)object1;
            DlnaAudio item2 = (DlnaAudio)object2;
        	int result = 0;
        	
        	if(item1 == null || item2 == null || item1.getTitle() == null || item2.getTitle() == null){
        		result = 0;
        	}else {
        		result = item1.getTitle().compareToIgnoreCase(item2.getTitle());
        	}
        	return result;
        }
    }
	
	/**
	 * Orders DLNA entries by album name (case-sensitive). Within the same album it orders by
	 * numeric track number, then by title ignoring case.
	 */
	public static class DlnaAudioComparator implements Comparator<Object> {
        public int compare(Object object1, Object object2) {
        	DlnaAudio item1 = (DlnaAudio)object1;
            DlnaAudio item2 = (DlnaAudio)object2;
        	int result = 0;
        	
        	if(item1 == null || item2 == null ){
        		result = 0;
        	}else {
        		
        		if(!item1.getAlbum().equals(item2.getAlbum())){
        			result = item1.getAlbum().compareTo(item2.getAlbum());
            	}else{
            		// A track number that is null or empty keeps Integer.MAX_VALUE, so it sorts
            		// after numbered tracks. For example, 5 against an empty track gives 5 -
            		// MAX_VALUE, which is negative.
            		int itemValue1=Integer.MAX_VALUE;
            		int itemValue2=Integer.MAX_VALUE;
            		// When both track numbers are null the result stays 0, and titles are not
            		// compared.
            		if(item1.getTrackNo() !=null || item2.getTrackNo() != null){
            			if (item1.getTrackNo() != null && !item1.getTrackNo().equals("")) {
            				itemValue1 = Sys.strToIntDef(item1.getTrackNo(), Integer.MAX_VALUE);
            			}
            			if (item2.getTrackNo() != null && !item2.getTrackNo().equals("")) {
            				itemValue2 = Sys.strToIntDef(item2.getTrackNo(), Integer.MAX_VALUE);
            			}
                			
	            		if( itemValue1 != itemValue2) {
	            			result = itemValue1 - itemValue2;
	            		} else {
	            			if(item1.getTitle() != null && item2.getTitle() != null) {
		                		result = item1.getTitle().compareToIgnoreCase(item2.getTitle());
	            			}
	            		}
            		}
            	}
        	}
        	return result;
        }
    }
	
	/**
	 * Orders by object id ignoring case. A null item or id makes the pair compare equal.
	 */
	public static class ObjectIdComparator implements Comparator<FragItemObj.BaseListItem> {
        public int compare(FragItemObj.BaseListItem object1, FragItemObj.BaseListItem object2) {
        	int result = 0;
        	if(object1 == null || object2 == null || object1.objectId == null || object2.objectId == null ){
        		result = 0;
        	}else{
        		result = object1.objectId.compareToIgnoreCase(object2.objectId);
        	}
        	return result;
        }
    }
}
