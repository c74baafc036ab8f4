/*
 * Orders PlayList objects by Name with case-sensitive String comparison; if either is null they
 * compare as equal.
 */
package com.galdador.c5music.utility;

import com.galdador.cloudmediacorelib.cache.data.PlayList;

import java.util.Comparator;

public class PlaylistComparator implements Comparator<Object> {

	@Override
	public int compare(Object first, Object second) {

		PlayList play1 = (PlayList)first;
		PlayList play2 = (PlayList)second;

		if (play1 == null || play2 == null) return 0;
		String key1,key2;
		key1 = play1.Name;
		key2 = play2.Name;

		return key1.compareTo(key2);
	}
}
