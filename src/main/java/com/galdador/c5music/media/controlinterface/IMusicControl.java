package com.galdador.c5music.media.controlinterface;

import com.galdador.c5music.function.component.FragItemObj;

/**
 * Positions and durations are read as long, but seekTo takes an int of milliseconds, so a seek
 * reaches at most 2,147,483,647 ms, about 24.8 days.
 */
public interface IMusicControl {
	/**
	 * 
	 * Start playing media.
	 * 
	 */
	public void start();

	/**
	 * 
	 * Start playing media by position.
	 * @param position Selective media in list at index of position
	 * 
	 */
	public void startPlayback(int position, boolean isAutoPlay);

	/**
	 * 
	 * Stop playing media.
	 * 
	 */
	public void stop();
	
	/**
	 * 
	 * Pause playing media.
	 * 
	 */
	public void pause();

	/**
	 * 
	 * Jump playback to next media.
	 * @param isComplete media is playing completed.
	 * 
	 */
	public void next(boolean isComplete);

	/**
	 * 
	 * Rewind playback to previous media.
	 * 
	 */
	public void prev(boolean isPositionCheck);

	/**
	 * 
	 * Get current playing media's position.
	 * @return current playing position
	 * 
	 */
	public long getCurrentPosition();

	/**
	 * 
	 * Get current playing media's duration.
	 * @return current playing duration.
	 * 
	 */
	public long getDuration();
	
	/**
	 * 
	 * Get current service is connected.
	 * @return true : connected.
	 *         false : disconnected.
	 * 
	 */
	public boolean isServiceConnect();

	/**
	 * 
	 * Seek playback by position of current playing media.
	 * @param milliSecond position.
	 * 
	 */
	public void seekTo(int milliSecond);

	public int getPlayingState();

	public int getShuffleMode();

	public void setShuffleMode(int mode);

	public int getRepeatMode();

	public void setRepeatMode(int mode);
	
	public int getBufferPercentage();
	
	public void setMusicStreamVolume(int volume);

	public int getMusicStreamVolume();

	public FragItemObj.PlayerAudioInfo getCurrentAudioInfo();

	/**
	 * Returns an int, unlike the long value from getCurrentPosition, so the two cannot be swapped
	 * for each other.
	 */
	public int getCurrentTrackPosition();

}
