// Stand-in for the maker's media library interface IDlnaService: the DLNA control point (media
// servers: browse, preview, search; renderers: play-to commands).
package com.galdador.cloudmediacorelib.service;

import com.galdador.cloudmediacorelib.service.IDlnaServiceCallback;

interface IDlnaService {
    void registerCallback(IDlnaServiceCallback cb);
    void unregisterCallback(IDlnaServiceCallback cb);
    void searchDevice(boolean inSearch);
    void forceAcerMediaServerBeSearched(String descriptionUrl, String uuid);

    // Each returns a token (or -1 for an unknown server); the table is cleared and 20001 follows.
    int browseContainer(String dmsUuid, String containerId, int tableId);
    int browsePreview(String dmsUuid, in String[] containerIds, String mediaType);
    int searchContent(String dmsUuid, String contentType, String keyword);
    // writes up to count more rows of that browse into its table, then 20000 (21001 for a search)
    void fetchNextPage(int token, int count);
    void stopBrowse(int token);
    // stops every search with a token up to this one
    void stopSearchContent(int token);
    void updateAlbumArt(String dmsUuid, String containerId);

    void attachDMRAsync(String dmsUuid, String dmrUuid);
    void detachDMRAsync(String dmrUuid);
    void openAsync(int instanceId, int cmd, String url, String title, String album, String artist,
            String genre, String thumbUrl, String protocolInfo, String dmrUuid);
    void playAsync(int cmd, String dmrUuid);
    void pauseAsync(int cmd, String dmrUuid);
    void stopAsync(int cmd, String dmrUuid);
    void avSeekToAsync(int seconds, String dmrUuid);
    void avPositionAsync(String dmrUuid);
    int avDuration(String dmrUuid);
    void setAVVolumeAsync(int volume, String dmrUuid);
    int getAVMaxVolume(String dmrUuid);
    int getAVMinVolume(String dmrUuid);
    int getAVCurrentVolume(String dmrUuid);
}
