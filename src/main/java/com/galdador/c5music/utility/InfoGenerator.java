/*
 * Builds DetailDialogInfo objects for a detail dialog from DlnaAudio records read through
 * DBManager.getAudio. One getDetailInfo overload fills per-song fields from a single ID. The other
 * sums an ID array into group totals. Both format durations with TimeFormatter.makeShortTimeString
 * and sizes with Sys.getSizeString, and return null when the DBManager or the getAudio result is
 * null.
 */
package com.galdador.c5music.utility;

import android.content.Context;

import com.galdador.c5music.R;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.ui.DetailDialogBuilder.DetailDialogInfo;

public class InfoGenerator {
	/**
	 * Maps div 1, 2 and 3 to 4, 5 and 6; any other value returns -1, so callers must check for it.
	 */
	public static int getMappedSortType(int div){
		int sort = -1;
		switch(div){
		case 1:
			sort = 4;
			break;
		case 2:
			sort = 5;
			break;
		case 3:
			sort = 6;
			break;
		}
		return sort;
	}
	
	public static DetailDialogInfo getDetailInfo(long dbID, DBManager dbMgr, Context ctx){
		// Delegates with src 0 as the source passed to getAudio.
		return getDetailInfo(dbID, dbMgr, 0, ctx);
	}
	
	public static DetailDialogInfo getDetailInfo(long dbID, DBManager dbMgr, int src, Context ctx){
		DetailDialogInfo ddInfo = new DetailDialogInfo();
		long[] audioID = {dbID};
		if (null == dbMgr) {
			return null;
		}
		DlnaAudio [] audios = dbMgr.getAudio(audioID, src);
		if(null == audios){
			return null;
		}
		// Each record overwrites the same fields, so with several results the last one wins; with
		// an empty array only the title resources below are set and type is not assigned.
		for(int i = 0; i < audios.length; i++){
			DlnaAudio audio = audios[i];
			ddInfo.filename = audio.getTitle();
			ddInfo.album = audio.getAlbum();
			ddInfo.artist = audio.getArtist();
			ddInfo.albumArtist = audio.getAlbumArtist();
			ddInfo.genre = audio.getGenre();
			ddInfo.title = audio.getTitle();
			ddInfo.composer = audio.getComposer();
			ddInfo.year = audio.getYear();
			ddInfo.disc = audio.getDiscNumber();
			ddInfo.track = audio.getTrackNo();
			Long duration = audio.getDuration();
			// values below one second are treated as seconds and converted to ms
			if(duration < 1000) {
				// For example 215 becomes 215000, which makeShortTimeString shows as 03:35.
				duration *= 1000;
			}
			ddInfo.duration = TimeFormatter.makeShortTimeString(duration);
			Long filesize = audio.getFileSize();
			if(filesize > 0) {
				ddInfo.fileSize = Sys.getSizeString(ctx, audio.getFileSize());
			}
			else {
				// A zero or negative size stores the marker string instead of a formatted size.
				ddInfo.fileSize = "unknownFlag";
			}
			ddInfo.type = 2;
		}
		
		// title resources for the shown fields
		ddInfo.albumArtistRes = R.string.dialog_detail_album_artist;
		ddInfo.artistTitleRes = R.string.dialog_detail_artist;
		ddInfo.songTitleRes = R.string.dialog_detail_song_title;
		ddInfo.trackTitleRes = R.string.dialog_detail_track_number;
		ddInfo.genreTitleRes = R.string.dialog_detail_genre_name;
		ddInfo.albumTitleRes = R.string.dialog_detail_album_name;
		ddInfo.fileSizeTitleRes = R.string.dialog_detail_file_size;
		ddInfo.yearRes = R.string.dialog_detail_year;
		ddInfo.composerRes = R.string.dialog_detail_composer;
		ddInfo.discNumberRes = R.string.dialog_detail_disc;	
		return ddInfo;
	}
	
	public static DetailDialogInfo getDetailInfo(long[] dbIDs, DBManager mDBMgr,
			String dialogTitle, int type, Context ctx) {
		DetailDialogInfo ddInfo = new DetailDialogInfo();
		long duration = 0;
		long fileSize = 0;
		String year = null;
	
		if (null == mDBMgr) {
			return null;
		}
	
		DlnaAudio [] audios;	
		int audioLen;
		String artist = null;
		
		// Source 1 is fixed here, unlike the single-ID overload which takes src.
		audios = mDBMgr.getAudio(dbIDs, 1);
		
		if(null == audios){
			return null;
		}
		
		audioLen = audios.length;
		ddInfo.folderCount = (int) mDBMgr.getContainerCount(1) + 1;
		ddInfo.itemCount = audioLen;
		ddInfo.type = type;
		ddInfo.filename = dialogTitle;
		ddInfo.year = null;
		for(int i = 0; i < audioLen; i++){
			DlnaAudio audio_item = audios[i];
			year = audio_item.getYear();
			// keep the latest year
			if(year != null){
				if(ddInfo.year == null){
					ddInfo.year = year;
				}
				else if(year.compareTo(ddInfo.year) >  0){
					ddInfo.year = year;
				}
			}
			fileSize += audio_item.getFileSize();
			// Artist comes from the first item with a non-null artist.
			if(artist == null){
				artist = audio_item.getArtist();
			}
			// Same seconds-to-ms rule as the single overload; e.g. 180 and 240000 sum to 420000
			// ms, shown as 07:00.
			duration += audio_item.getDuration() < 1000 ? audio_item.getDuration()*1000 : audio_item.getDuration();		
		}
		ddInfo.duration = TimeFormatter.makeShortTimeString(duration);	
		ddInfo.artist = artist;
		if(fileSize > 0){
			ddInfo.fileSize = Sys.getSizeString(ctx, fileSize);
		}
		else	{
			ddInfo.fileSize = "unknownFlag";
		}
		
		ddInfo.albumTitleRes = R.string.dialog_detail_album_name;
		ddInfo.artistTitleRes = R.string.dialog_detail_album_artist;
		ddInfo.itemCountTitleRes = R.string.dialog_detail_song_number;
		ddInfo.totalSizeTitleRes = R.string.dialog_detail_total_size;
		ddInfo.yearRes = R.string.dialog_detail_year;		

		return ddInfo;
	}
}
