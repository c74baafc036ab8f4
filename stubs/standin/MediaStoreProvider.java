/*
 * Stand-in for Android's media provider (authority "media"), audio part only: the songs of the
 * device folder that standin.MediaFolder names (c5music.device.music), with their tags.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Serves, for any volume name (the app uses "external"):
 * audio/media and audio/media/#; audio/albums and audio/albums/#; audio/artists and
 * audio/artists/#; audio/genres and audio/genres/#; audio/genres/#/members (the genre's songs,
 * with all audio/media columns plus audio_id and genre_id).
 * The rows live in an in-memory SQLite database, refilled from the folder whenever its files or
 * tag index have changed, so selections, projections (including expressions) and sort orders
 * are SQL. Deleting songs deletes their files.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int MEDIA = 1, MEDIA_ID = 2, ALBUMS = 3, ALBUM_ID = 4, ARTISTS = 5,
            ARTIST_ID = 6, GENRES = 7, GENRE_ID = 8, GENRE_MEMBERS = 9;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", MEDIA);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums/#", ALBUM_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#", ARTIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#", GENRE_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
    }

    private SQLiteDatabase mDb;
    private String mSignature;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, mime_type TEXT, title TEXT, duration INTEGER, album TEXT,"
                + " album_id INTEGER, artist TEXT, artist_id INTEGER, track INTEGER, year INTEGER,"
                + " composer TEXT, date_added INTEGER, date_modified INTEGER, is_music INTEGER,"
                + " is_podcast INTEGER)");
        mDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT,"
                + " album_art TEXT, numsongs INTEGER)");
        mDb.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT,"
                + " number_of_albums INTEGER, number_of_tracks INTEGER)");
        mDb.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        mDb.execSQL("CREATE TABLE genre_map (audio_id INTEGER, genre_id INTEGER)");
        mDb.execSQL("CREATE VIEW genre_members AS SELECT audio.*, audio._id AS audio_id,"
                + " genre_map.genre_id AS genre_id FROM audio JOIN genre_map ON audio._id = genre_map.audio_id");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case GENRE_MEMBERS:
                return MediaStore.Audio.Media.CONTENT_TYPE;
            case MEDIA_ID:
                return MediaStore.Audio.Media.ENTRY_CONTENT_TYPE;
            case ALBUMS:
                return MediaStore.Audio.Albums.CONTENT_TYPE;
            case ALBUM_ID:
                return MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE;
            case ARTISTS:
                return MediaStore.Audio.Artists.CONTENT_TYPE;
            case ARTIST_ID:
                return MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE;
            case GENRES:
                return MediaStore.Audio.Genres.CONTENT_TYPE;
            case GENRE_ID:
                return MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = MATCHER.match(uri);
        String table;
        String idColumn = "_id";
        int idSegment = 3;
        switch (match) {
            case MEDIA:
            case MEDIA_ID:
                table = "audio";
                break;
            case ALBUMS:
            case ALBUM_ID:
                table = "albums";
                break;
            case ARTISTS:
            case ARTIST_ID:
                table = "artists";
                break;
            case GENRES:
            case GENRE_ID:
                table = "genres";
                break;
            case GENRE_MEMBERS:
                table = "genre_members";
                idColumn = "genre_id";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        boolean byId = match == MEDIA_ID || match == ALBUM_ID || match == ARTIST_ID
                || match == GENRE_ID || match == GENRE_MEMBERS;
        if (byId) {
            selection = withId(idColumn, selection);
            selectionArgs = withArg(uri.getPathSegments().get(idSegment), selectionArgs);
        }
        Cursor c;
        synchronized (this) {
            refresh();
            c = mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
            c.getCount();
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != MEDIA && match != MEDIA_ID) {
            return 0;
        }
        if (match == MEDIA_ID) {
            selection = withId("_id", selection);
            selectionArgs = withArg(uri.getLastPathSegment(), selectionArgs);
        }
        int count = 0;
        synchronized (this) {
            refresh();
            Cursor c = mDb.query("audio", new String[] {"_data"}, selection, selectionArgs, null, null, null);
            try {
                while (c.moveToNext()) {
                    File file = new File(c.getString(0));
                    if (file.delete() || !file.exists()) {
                        count++;
                    }
                }
            } finally {
                c.close();
            }
            // The files are gone, so this refill drops their rows and tells the observers.
            refresh();
        }
        return count;
    }

    /**
     * Adds nothing and returns null in this stub, unlike Android's media provider, which inserts
     * the row and returns its content URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Changes nothing and reports 0 rows in this stub, unlike Android's media provider, which
     * updates the matching rows and returns their count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private static String withId(String column, String selection) {
        return TextUtils.isEmpty(selection) ? column + "=?" : column + "=? AND (" + selection + ")";
    }

    private static String[] withArg(String arg, String[] args) {
        String[] all = new String[args == null ? 1 : args.length + 1];
        all[0] = arg;
        if (args != null) {
            System.arraycopy(args, 0, all, 1, args.length);
        }
        return all;
    }

    /** Refills the tables when the folder changed since the last fill; tells observers then. */
    private void refresh() {
        List<MediaFolder.Track> tracks = MediaFolder.read(MediaFolder.DEVICE);
        StringBuilder sig = new StringBuilder();
        File dir = MediaFolder.dir(MediaFolder.DEVICE);
        if (dir != null) {
            sig.append(new File(dir, MediaFolder.INDEX).lastModified());
        }
        for (MediaFolder.Track t : tracks) {
            sig.append('\n').append(t.file.getAbsolutePath()).append('|')
                    .append(t.file.lastModified()).append('|').append(t.file.length());
        }
        String signature = sig.toString();
        if (signature.equals(mSignature)) {
            return;
        }
        boolean changed = mSignature != null;
        fill(tracks);
        mSignature = signature;
        if (changed) {
            notifyChanged();
        }
    }

    private void fill(List<MediaFolder.Track> tracks) {
        Set<Long> audioIds = new HashSet<Long>();
        Map<String, Long> albumIds = new HashMap<String, Long>();
        Map<String, Long> artistIds = new HashMap<String, Long>();
        Map<String, Long> genreIds = new LinkedHashMap<String, Long>();
        Set<Long> usedAlbumIds = new HashSet<Long>();
        Set<Long> usedArtistIds = new HashSet<Long>();
        Set<Long> usedGenreIds = new HashSet<Long>();
        Map<Long, ContentValues> albums = new LinkedHashMap<Long, ContentValues>();
        Map<Long, ContentValues> artists = new LinkedHashMap<Long, ContentValues>();
        Map<Long, Set<Long>> artistAlbums = new HashMap<Long, Set<Long>>();
        List<ContentValues> genreMap = new ArrayList<ContentValues>();

        mDb.beginTransaction();
        try {
            mDb.delete("audio", null, null);
            mDb.delete("albums", null, null);
            mDb.delete("artists", null, null);
            mDb.delete("genres", null, null);
            mDb.delete("genre_map", null, null);
            for (MediaFolder.Track t : tracks) {
                String path = t.file.getAbsolutePath();
                // As Android does: an untagged artist is <unknown>, an untagged album the folder's name.
                String artist = TextUtils.isEmpty(t.artist) ? MediaStore.UNKNOWN_STRING : t.artist;
                String album = TextUtils.isEmpty(t.album) ? t.file.getParentFile().getName() : t.album;
                long id = stableId(path, audioIds);
                long albumId = idFor(album, albumIds, usedAlbumIds);
                long artistId = idFor(artist, artistIds, usedArtistIds);
                long modified = t.file.lastModified() / 1000;

                ContentValues v = new ContentValues();
                v.put("_id", id);
                v.put("_data", path);
                v.put("_display_name", t.file.getName());
                v.put("_size", t.file.length());
                v.put("mime_type", t.mimeType());
                v.put("title", t.title);
                v.put("duration", t.duration);
                v.put("album", album);
                v.put("album_id", albumId);
                v.put("artist", artist);
                v.put("artist_id", artistId);
                v.put("track", t.track);
                v.put("year", parseYear(t.year));
                v.put("composer", t.composer);
                // Here date_added is the file's modification time in seconds, whereas Android
                // records when the file entered its media index.
                v.put("date_added", modified);
                v.put("date_modified", modified);
                v.put("is_music", 1);
                v.put("is_podcast", 0);
                mDb.insert("audio", null, v);

                ContentValues a = albums.get(albumId);
                if (a == null) {
                    a = new ContentValues();
                    a.put("_id", albumId);
                    a.put("album", album);
                    a.put("artist", TextUtils.isEmpty(t.albumArtist) ? artist : t.albumArtist);
                    a.putNull("album_art");
                    a.put("numsongs", 0);
                    albums.put(albumId, a);
                }
                a.put("numsongs", a.getAsInteger("numsongs") + 1);

                ContentValues r = artists.get(artistId);
                if (r == null) {
                    r = new ContentValues();
                    r.put("_id", artistId);
                    r.put("artist", artist);
                    r.put("number_of_tracks", 0);
                    artists.put(artistId, r);
                    artistAlbums.put(artistId, new HashSet<Long>());
                }
                r.put("number_of_tracks", r.getAsInteger("number_of_tracks") + 1);
                artistAlbums.get(artistId).add(albumId);

                if (!TextUtils.isEmpty(t.genre)) {
                    ContentValues m = new ContentValues();
                    m.put("audio_id", id);
                    m.put("genre_id", idFor(t.genre, genreIds, usedGenreIds));
                    genreMap.add(m);
                }
            }
            for (ContentValues a : albums.values()) {
                mDb.insert("albums", null, a);
            }
            for (Map.Entry<Long, ContentValues> e : artists.entrySet()) {
                e.getValue().put("number_of_albums", artistAlbums.get(e.getKey()).size());
                mDb.insert("artists", null, e.getValue());
            }
            for (Map.Entry<String, Long> e : genreIds.entrySet()) {
                ContentValues g = new ContentValues();
                g.put("_id", e.getValue());
                g.put("name", e.getKey());
                mDb.insert("genres", null, g);
            }
            for (ContentValues m : genreMap) {
                mDb.insert("genre_map", null, m);
            }
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    private void notifyChanged() {
        getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    }

    private static long idFor(String name, Map<String, Long> ids, Set<Long> used) {
        Long id = ids.get(name);
        if (id == null) {
            id = stableId(name, used);
            ids.put(name, id);
        }
        return id;
    }

    /** A positive id from the key's checksum, the same on every fill; the next free one on a clash. */
    private static long stableId(String key, Set<Long> used) {
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        long id = crc.getValue() & 0x7fffffffL;
        if (id == 0) {
            id = 1;
        }
        while (!used.add(id)) {
            id = id == 0x7fffffffL ? 1 : id + 1;
        }
        return id;
    }

    private static int parseYear(String year) {
        try {
            return year == null ? 0 : Integer.parseInt(year.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
