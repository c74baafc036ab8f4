package com.galdador.c5music.service;

import com.galdador.c5music.service.IMusicPlayerServiceCallback;

interface IMusicPlayerService {
    void open(int track, boolean resetProgress);
    void play();
    void pause();
    void stop();
    void seekTo(int pos);
    long position();
    long duration();
    void next(boolean manually);
    void prev();
    boolean isPlaying();
    void setShuffleMode(int shufflemode);
    int getShuffleMode();
    void setRepeatMode(int repeatmode);
    int getRepeatMode();
    int getCurTrackPosition();
    int getBufferPercentage();
    int getTotalTrackNumber();
    void setVolume(int volume);
    int getVolume();
    void setRequiredData(int adapter, int source, in long[] idArray, long playlistDbId,
            boolean hideOnlineContent, int totalTrack);
    String getSelectedRouteId();
    void setSelectedRouteId(String id);
    int getPlayingState();
    int getDeviceType();
    void changeMediaCallbackMode(int mode);
    void updateRouteInfo();
    void registerCallback(IMusicPlayerServiceCallback cb);
    void unRegisterCallback(IMusicPlayerServiceCallback cb);
    String getCurrentAudioInfoArtistName();
    String getCurrentAudioInfoSongTitle();
    String getCurrentAudioInfoThumbUrl();
    int getCurrentAudioInfoSource();
    String getCurrentAudioInfoThumbHash();
    boolean isOpened();
}
