/*
 * Stand-in for the maker's media library class DlnaContainer: one container (album, artist, genre)
 * row of the DLNA cache.
 */
package com.galdador.cloudmediacorelib.cache.data;

public class DlnaContainer {
    private final long mDbId;
    private final String mContainerId, mTitle, mAlbumUrl;
    private final long mChildCount;

    public DlnaContainer(long dbId, String containerId, String title, String albumUrl, long childCount) {
        mDbId = dbId;
        mContainerId = containerId;
        mTitle = title;
        mAlbumUrl = albumUrl;
        mChildCount = childCount;
    }

    public long getDbId() { return mDbId; }
    public String getContainerId() { return mContainerId; }
    public String getTitle() { return mTitle; }
    public String getAlbumUrl() { return mAlbumUrl; }
    public long getChildCount() { return mChildCount; }
}
