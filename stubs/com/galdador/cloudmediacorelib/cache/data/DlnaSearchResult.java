/*
 * Stand-in for the maker's media library class DlnaSearchResult: one row of the DLNA search
 * results (duration in seconds).
 */
package com.galdador.cloudmediacorelib.cache.data;

public class DlnaSearchResult {
    public enum GroupId { MUSIC, PHOTO, VIDEO }

    private final DlnaAudio mAudio;
    private final GroupId mGroup;

    public DlnaSearchResult(DlnaAudio audio, GroupId group) {
        mAudio = audio;
        mGroup = group;
    }

    /** The group's ordinal, as a string. */
    public String getGroupId() { return String.valueOf(mGroup.ordinal()); }
    public long getDbId() { return mAudio.getDbId(); }
    public String getItemName() { return mAudio.getTitle(); }
    public String getMusicAlbum() { return mAudio.getAlbum(); }
    public String getArtist() { return mAudio.getArtist(); }
    public String getUrl() { return mAudio.getUrl(); }
    public long getMusicDuration() { return mAudio.getDuration(); }
    public String getAlbumUrl() { return mAudio.getAlbumUrl(); }
    public String getFormat() { return mAudio.getFormat(); }
    public String getTrackNo() { return mAudio.getTrackNo(); }
    public long getFileSize() { return mAudio.getFileSize(); }
}
