/*
 * Stand-in for the maker's SDK message types igware.cloud.media_metadata.pb.MediaMetadata: one media
 * object of the cloud PC's library as CcdiClient.getRawMetaData reports it, a track (content type 1)
 * or an album (content type 2).
 * Track: objectId = the file's name in the cloud-PC folder, collectionId = its album's collection.
 * Album: objectId = the album's name, collectionId = "album:" + that name.
 */
package igware.cloud.media_metadata.pb;

public final class MediaMetadata {
    private MediaMetadata() {
    }

    public static final class MCAMetadataQueryObject {
        private final ContentDirectoryObject mCdo;
        private final String mCollectionId;
        private final MusicTrack mMusicTrack;

        public MCAMetadataQueryObject(ContentDirectoryObject cdo, String collectionId, MusicTrack musicTrack) {
            mCdo = cdo;
            mCollectionId = collectionId;
            mMusicTrack = musicTrack;
        }

        public ContentDirectoryObject getCdo() {
            return mCdo;
        }

        public String getCollectionId() {
            return mCollectionId;
        }

        /** The track's tags; null for an album. */
        public MusicTrack getMusicTrack() {
            return mMusicTrack;
        }
    }

    /** The stored object: its id and, for a track, its file on the cloud PC (an album has none). */
    public static final class ContentDirectoryObject {
        private final String mObjectId;
        private final String mAbsolutePath;
        private final String mFileFormat;
        private final long mFileSize;
        private final long mDateTime;

        public ContentDirectoryObject(String objectId, String absolutePath, String fileFormat, long fileSize,
                long dateTime) {
            mObjectId = objectId;
            mAbsolutePath = absolutePath;
            mFileFormat = fileFormat;
            mFileSize = fileSize;
            mDateTime = dateTime;
        }

        public String getObjectId() {
            return mObjectId;
        }

        public String getAbsolutePath() {
            return mAbsolutePath;
        }

        /** The file's extension in lower case, such as "mp3". */
        public String getFileFormat() {
            return mFileFormat;
        }

        public long getFileSize() {
            return mFileSize;
        }

        /** The file's last change, in ms since 1970. */
        public long getDateTime() {
            return mDateTime;
        }
    }

    public static final class MusicTrack {
        private final String mTitle, mArtist, mAlbumName, mAlbumArtist, mGenre, mComposer, mYear;
        private final int mTrackNumber;
        private final int mDurationSec;

        public MusicTrack(String title, String artist, String albumName, String albumArtist, String genre,
                String composer, String year, int trackNumber, int durationSec) {
            mTitle = title;
            mArtist = artist;
            mAlbumName = albumName;
            mAlbumArtist = albumArtist;
            mGenre = genre;
            mComposer = composer;
            mYear = year;
            mTrackNumber = trackNumber;
            mDurationSec = durationSec;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getArtist() {
            return mArtist;
        }

        public String getAlbumName() {
            return mAlbumName;
        }

        public String getAlbumArtist() {
            return mAlbumArtist;
        }

        public String getGenre() {
            return mGenre;
        }

        public String getComposer() {
            return mComposer;
        }

        public String getYear() {
            return mYear;
        }

        public int getTrackNumber() {
            return mTrackNumber;
        }

        public int getDurationSec() {
            return mDurationSec;
        }
    }
}
