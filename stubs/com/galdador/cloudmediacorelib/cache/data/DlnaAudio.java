/*
 * Stand-in for the maker's media library class DlnaAudio: one song row of the DLNA cache or of a
 * playlist (duration in seconds).
 */
package com.galdador.cloudmediacorelib.cache.data;

public class DlnaAudio {
    private long mDbId = -1;
    private String mGuid, mDescription, mParentContainerId, mTitle, mAlbum, mArtist, mAlbumArtist;
    private String mGenre, mComposer, mYear, mDiscNumber, mTrackNo, mLocation, mUrl, mDateTaken;
    private String mDeviceUuid, mProtocolName, mAlbumUrl, mSourceDMSId, mFormat;
    private int mSource;
    private long mDuration, mFileSize;

    public long getDbId() { return mDbId; }
    public void setDbId(long id) { mDbId = id; }
    public String getGUID() { return mGuid; }
    public void setGUID(String v) { mGuid = v; }
    public String getDescription() { return mDescription; }
    public void setDescription(String v) { mDescription = v; }
    public String getParentContainerId() { return mParentContainerId; }
    public void setParentContainerId(String v) { mParentContainerId = v; }
    public int getSource() { return mSource; }
    public void setSource(int v) { mSource = v; }
    public String getTitle() { return mTitle; }
    public void setTitle(String v) { mTitle = v; }
    public String getAlbum() { return mAlbum; }
    public void setAlbum(String v) { mAlbum = v; }
    public String getArtist() { return mArtist; }
    public void setArtist(String v) { mArtist = v; }
    public String getAlbumArtist() { return mAlbumArtist; }
    public void setAlbumArtist(String v) { mAlbumArtist = v; }
    public String getGenre() { return mGenre; }
    public void setGenre(String v) { mGenre = v; }
    public String getComposer() { return mComposer; }
    public void setComposer(String v) { mComposer = v; }
    public String getYear() { return mYear; }
    public void setYear(String v) { mYear = v; }
    public String getDiscNumber() { return mDiscNumber; }
    public void setDiscNumber(String v) { mDiscNumber = v; }
    public String getTrackNo() { return mTrackNo; }
    public void setTrackNo(String v) { mTrackNo = v; }
    public String getLocation() { return mLocation; }
    public void setLocation(String v) { mLocation = v; }
    /** Seconds. */
    public long getDuration() { return mDuration; }
    public void setDuration(long seconds) { mDuration = seconds; }
    public String getUrl() { return mUrl; }
    public void setUrl(String v) { mUrl = v; }
    public String getDateTaken() { return mDateTaken; }
    public void setDateTaken(String v) { mDateTaken = v; }
    public String getDeviceUuid() { return mDeviceUuid; }
    public void setDeviceUuid(String v) { mDeviceUuid = v; }
    public long getFileSize() { return mFileSize; }
    public void setFileSize(long v) { mFileSize = v; }
    public String getProtocolName() { return mProtocolName; }
    public void setProtocolName(String v) { mProtocolName = v; }
    public String getAlbumUrl() { return mAlbumUrl; }
    public void setAlbumUrl(String v) { mAlbumUrl = v; }
    public String getSourceDMSId() { return mSourceDMSId; }
    public void setSourceDMSId(String v) { mSourceDMSId = v; }
    /** The MIME type of the file. */
    public String getFormat() { return mFormat; }
    public void setFormat(String v) { mFormat = v; }
}
