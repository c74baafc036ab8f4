/*
 * Holds integer codes for playback source, renderer state and renderer action, plus a check of
 * whether a provider id supports playlists.
 */
package com.galdador.c5music.media;

public class MediaDmcUtils {
	
	public static final int AV_PLAYBACK_FROM_PLAYLIST = 0;  
	public static final int AV_PLAYBACK_NEXT = 1;  
	public static final int AV_PLAYBACK_PREV = 2; 
	
	/**
	 * The groups reuse the values 0 to 2, so an int reads correctly only alongside the group it
	 * came from.
	 */
	public static final int AV_DMC_STATE_PLAY = 1;
	public static final int AV_DMC_STATE_PAUSE = 2;
	public static final int AV_DMC_STATE_STOP = 3; 
	public static final int AV_DMC_STATE_ENABLE = 0;
	
	public static final int AV_DMC_ACTION_NONE = 0;
	public static final int AV_DMC_ACTION_PLAY = 1;
	
	public static final int AV_POPSITION_UPDATE_WAIT_CB = -100;

	// Only renderers from manufacturer ids 3 and 4 support playlists.
	public static boolean isDmrSupportPlaylist(int provider) {
		return (provider == 3 || provider == 4);
	}

}
