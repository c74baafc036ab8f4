/*
 * Runs media queries through a MediaProvider built from a CcdiClient and ContentResolver, and
 * deletes MediaStore audio rows. getMediaContent maps param.source 2 to cloud and 1 to local, logs
 * any other value and queries with a null source, then copies the result into the caller's list.
 * releasQueryDataRes nulls the provider, so getMediaContent must not fill a list after it. The
 * static delete helpers need no instance.
 */
package com.galdador.c5music.utility;

import android.content.ContentResolver;
import android.provider.MediaStore;

import com.galdador.aop.debug.L;
import com.galdador.aop.provider.MediaProvider;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.c5music.function.component.QueryParameter;

import java.util.ArrayList;
import java.util.HashMap;

public class QueryData {
	private static final String TAG = "QueryData";
	private MediaProvider mMediaProvider = null;
	
	public QueryData(CcdiClient ccdi, ContentResolver cr) {
		mMediaProvider = new MediaProvider(ccdi, cr);	
	}
	
	public void getMediaContent(ArrayList<HashMap<String, String>> mList, QueryParameter param){
		ArrayList<HashMap<String, String>> tmpList = new ArrayList<HashMap<String, String>>();
		MediaProvider.MediaSource source = null;
		if(param.source == 2){
			source = MediaProvider.MediaSource.CLOUD;
		} else if(param.source == 1){
			source = MediaProvider.MediaSource.LOCAL;
		} else {
			L.e(TAG, "unexpected source: " + param.source);
		}
		
		// The emptiness check and fill run under this instance's lock, so concurrent calls sharing
		// one list fill it once; a null or non-empty list is left untouched.
		synchronized (this) {
			// only fill a list that is still empty
			if (mList != null && mList.size() == 0) {
				tmpList = mMediaProvider.query(source, param.mediaUri, param.cloudDeviceId, param.projection,
						param.selection, param.selectionArgs, param.sortOrder);
				mList.clear();
				mList.addAll(tmpList);
			}
		}
	}
	
	public void releasQueryDataRes(){
		mMediaProvider = null;
	}

	public static void deleteMusicFromMediaStore(ContentResolver cr, String path) {
		String where = "_data = ?";
		String[] args = { path };
		cr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, args);
	}

	public static void deleteGenreFromMediaStore(ContentResolver cr, String genreID){
		String where = "_id" + " = ?";
		String[] args = { genreID };
		cr.delete(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, where, args);
	}
}
