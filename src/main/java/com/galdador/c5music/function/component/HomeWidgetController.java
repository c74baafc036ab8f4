/*
 * Pushes now-playing state to every instance of the music home-screen widget. Both public methods
 * build a fresh RemoteViews for each widget id. Each one is filled through updateInfo, or
 * clearInfo when there is no song, and gets album art, a tap target that opens the playback
 * viewer, and next, toggle-pause and previous PendingIntents aimed at MusicPlayerService. The
 * result is then handed to AppWidgetManager. updateHomeWidgetUsingPreferences rebuilds the state
 * from saved preferences, while updateHomeWidget takes it from the caller.
 */
package com.galdador.c5music.function.component;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.galdador.c5music.R;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.service.MusicPlayerService;
import com.galdador.c5music.service.NowPlayingProviderService;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.c5music.widget.MusicWidgetProvider;
import com.galdador.cloudbaselib.component.database.PreferencesManager;
import com.galdador.cloudbaselib.utility.Sys;

public class HomeWidgetController {
	
	private static final String TAG = "HomeWidgetController@MusicPlayer";
	
	/**
	 * Widget provider component whose instance ids are looked up on every update.
	 */
	private ComponentName mHomeWidget = null;
	private Context mContext = null;
	private AppWidgetManager mWidgetManager = null;
	
	public HomeWidgetController(Context context) {
		mContext = context;
		mHomeWidget = new ComponentName(mContext, MusicWidgetProvider.class);
		mWidgetManager = AppWidgetManager.getInstance(mContext);
	}
	
	
	/**
	 * Used when no live playback state is passed in: the song and progress come from preferences.
	 * Art comes from bmp, then from PlayerArtManager's stored copy, and if both are missing a
	 * download request is sent. Playing state is passed as 0, so the widget shows the play icon
	 * and hides the spinner.
	 */
	public void updateHomeWidgetUsingPreferences(Bitmap bmp) {
		PlayerAudioInfo info = MusicUtils.getPlayerAudioInfoFromPreferece(mContext);
		long currentProgress = MusicUtils.getPlayProgressFromPreference(mContext);
		int source = PreferencesManager.getInt(mContext, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_SOURCE", 0);
		String thumbUrl = PreferencesManager.getString(mContext, "com.galdador.c5music.preferences.PREF_CURRENT_ALBUM_ART", "");
		String objectId = PreferencesManager.getString(mContext, "com.galdador.c5music.preferences.PREF_CURRENT_SONG_OBJECT_ID", "");
		
		// The stored-art lookup runs only when a saved song exists.
		if ((bmp == null) && (info != null)) {
			bmp = PlayerArtManager.loadFromDB(mContext, source, objectId, thumbUrl);
		}
		
		// With no art yet, this pass leaves the thumbnail at its layout default, not reset to
		// transparent as in updateHomeWidget, and asks NowPlayingProviderService for the art by
		// source, URL and object id.
		if (bmp == null) {
			Intent intent = new Intent(mContext, NowPlayingProviderService.class);
			intent.setAction("com.galdador.c5music.action.ACTION_DOWNLOAD_PLAYER_ART");
			intent.putExtra("com.galdador.c5music.extra.EXTRA_PLAYER_ART_SOURCE", source);
			intent.putExtra("com.galdador.c5music.extra.EXTRA_PLAYER_ART_URL", thumbUrl);
			intent.putExtra("com.galdador.c5music.extra.EXTRA_OBJECT_ID", objectId);
			mContext.startService(intent);
		}
		
		
		// Tablets always open the tablet viewer, and phones do too when no song is saved.
		Intent intent = new Intent("com.galdador.c5music.MUSIC_PLAYBACK_VIEWER_TABLET").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// As in updateHomeWidget: a phone with a saved song opens the phone viewer.
		if (!Sys.isTablet(mContext) && info != null) {
			intent = new Intent("com.galdador.c5music.MUSIC_PLAYBACK_VIEWER").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		// A single PendingIntent with request code 0 and flags 0 is shared by every widget
		// instance.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

		int[] appWidgetId = mWidgetManager.getAppWidgetIds(mHomeWidget);
		// Each RemoteViews is built fresh from the layout, so every part of the widget has to be
		// set again on each call, not only the parts that changed.
		for (int widgetId : appWidgetId) {
			RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.home_widget);
			updateInfo(remoteViews, info, 0, currentProgress);
			setControlButton(remoteViews);
			if (bmp != null && !bmp.isRecycled()) {
				remoteViews.setImageViewBitmap(R.id.id_AlbumThumb, bmp);
			}
			remoteViews.setOnClickPendingIntent(R.id.album_art_frame, pendingIntent);
			mWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}
	
	
	/**
	 * The caller supplies the song, state, progress and art; a null or recycled bitmap sets the
	 * thumbnail to transparent, so art from an earlier song is not left showing.
	 */
	public void updateHomeWidget(PlayerAudioInfo info, int playingState, long currentProgress, Bitmap bmp) {
		boolean isTablet = Sys.isTablet(mContext);

		Intent intent = new Intent("com.galdador.c5music.MUSIC_PLAYBACK_VIEWER_TABLET").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (!isTablet && info != null) {
			intent = new Intent("com.galdador.c5music.MUSIC_PLAYBACK_VIEWER").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}

		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		
		int[] appWidgetId = mWidgetManager.getAppWidgetIds(mHomeWidget);
		for (int widgetId : appWidgetId) {
			RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.home_widget);
			updateInfo(remoteViews, info, playingState, currentProgress);
			if (bmp != null && !bmp.isRecycled()) {
				remoteViews.setImageViewBitmap(R.id.id_AlbumThumb, bmp);
			} else {
				remoteViews.setImageViewResource(R.id.id_AlbumThumb, android.R.color.transparent);
			}
			remoteViews.setOnClickPendingIntent(R.id.album_art_frame, pendingIntent);
			setControlButton(remoteViews);
			mWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}
	
	
	/**
	 * Play/pause icon: states 0, 5 and 2 show play and any other state shows pause; the spinner
	 * shows only for states outside 0, 5, 2 and 1, e.g. state 1 gives the pause icon with no
	 * spinner.
	 */
	private void updateInfo(RemoteViews remoteViews, PlayerAudioInfo info, int playingState, long currentProgress){
		if (info == null) {
			clearInfo(remoteViews, playingState);
			return;
		}
		
		remoteViews.setTextViewText(R.id.audioTitle, info.title);
		remoteViews.setTextViewText(R.id.artistName, info.artistName);
		
		remoteViews.setImageViewResource(R.id.btn_pause,(playingState != 0 
										&& playingState != 5 
										&& playingState != 2 ) ? R.drawable.sel_controller_pause : R.drawable.sel_controller_play);
		
		remoteViews.setViewVisibility(R.id.loading_progress,(playingState != 0
				                                         && playingState != 5
				                                         && playingState != 2 
				                                         && playingState != 1) ? View.VISIBLE : View.GONE);
		
		// duration sets the bar's maximum and currentProgress its position, both cast to int.
		remoteViews.setProgressBar(R.id.progress_bar, (int) info.duration, (int) currentProgress, false);
	}
	
	/**
	 * With no song, both labels show the localized unknown text, the spinner is hidden and the bar
	 * is emptied, while the play/pause icon still follows playingState by the same rule as
	 * updateInfo.
	 */
	private void clearInfo(RemoteViews remoteViews, int playingState) {
		remoteViews.setTextViewText(R.id.audioTitle, mContext.getText(R.string.dialog_detail_unknown));
		remoteViews.setTextViewText(R.id.artistName, mContext.getText(R.string.dialog_detail_unknown));
		remoteViews.setImageViewResource(R.id.btn_pause,(playingState != 0 
				&& playingState != 5 
				&& playingState != 2 ) ? R.drawable.sel_controller_pause : R.drawable.sel_controller_play);
		remoteViews.setViewVisibility(R.id.loading_progress, View.GONE);
		remoteViews.setProgressBar(R.id.progress_bar, 0, 0, false);
	}
	

	
	/**
	 * All three service PendingIntents use request code 0; they stay distinct because their intent
	 * actions differ, and PendingIntent matching compares the action.
	 */
	private void setControlButton(RemoteViews remoteViews) {
		Intent intent = new Intent(mContext, MusicPlayerService.class);
		intent.setAction("com.galdador.android.clearfi.musicservicecommand.next");
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, 0);
		remoteViews.setOnClickPendingIntent(R.id.btn_next, pendingIntent);
		
		Intent intentPause = new Intent(mContext, MusicPlayerService.class);
		intentPause.setAction("com.galdador.android.clearfi.musicservicecommand.togglepause");
		pendingIntent = PendingIntent.getService(mContext, 0, intentPause, 0);
		remoteViews.setOnClickPendingIntent(R.id.btn_pause, pendingIntent);
		
		Intent intentPrev = new Intent(mContext, MusicPlayerService.class);
		intentPrev.setAction("com.galdador.android.clearfi.musicservicecommand.previous");
		pendingIntent = PendingIntent.getService(mContext, 0, intentPrev, 0);
		remoteViews.setOnClickPendingIntent(R.id.btn_prev, pendingIntent);
	}
}
