/*
 * Stand-in for the maker's SDK class com.galdador.aop.provider.MediaProvider: songs as
 * ArrayList<HashMap<String,String>>, from this device's MediaStore (LOCAL) or from the cloud PC's
 * library through CcdiClient (CLOUD). Keys are the MediaStore audio column names asked for, plus
 * "abs_path" (the file's path), "name" (the genre, for a genre query) and DATASET (the source's name).
 * A CLOUD song's "_id" is its object id and "_data" its content URL at the proxy agent.
 */
package com.galdador.aop.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import igware.cloud.media_metadata.pb.MediaMetadata.MCAMetadataQueryObject;

/**
 * Gathers songs as lists of string maps from one of two sources, then stamps every row with the
 * source's name under DATASET. For LOCAL it queries the ContentResolver with a projection stripped
 * of the keys MediaStore lacks, asking for DATA in their place when abs_path is wanted and copying
 * it across afterwards; a genre query walks each matching genre's members and adds that genre's
 * name to their rows. For CLOUD it loads the CcdiClient's track metadata into a temporary
 * in-memory SQLite table, so the caller's selection runs as SQL there; projection columns outside
 * that table are dropped. An SDK failure, or an SQL failure, yields no cloud rows. readRows copies
 * each cursor row into a map, with blobs as null, and closes the cursor.
 */
public class MediaProvider {
    public enum MediaSource {
        LOCAL, CLOUD
    }

    public static final String DATASET = "dataset";

    private static final String ABS_PATH = "abs_path";
    private static final String GENRE_NAME = "name";
    private static final String[] CLOUD_COLUMNS = {"_id", "_data", ABS_PATH, "_display_name", "_size", "mime_type",
            "title", "album", "album_id", "artist", "album_artist", GENRE_NAME, "composer", "year", "track",
            "duration", "date_modified"};

    private final CcdiClient mCcdiClient;
    private final ContentResolver mResolver;

    public MediaProvider(CcdiClient ccdiClient, ContentResolver resolver) {
        mCcdiClient = ccdiClient;
        mResolver = resolver;
    }

    /**
     * The songs of uri (Media or Genres) that match the selection. The sort order is the source's
     * own; sortOrder is not used here.
     */
    public ArrayList<HashMap<String, String>> query(MediaSource source, Uri uri, long cloudDeviceId,
            String[] projection, String selection, String[] selectionArgs, int sortOrder) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        if (source == MediaSource.LOCAL) {
            queryLocal(rows, uri, projection, selection, selectionArgs);
        } else if (source == MediaSource.CLOUD) {
            queryCloud(rows, cloudDeviceId, projection, selection, selectionArgs);
        }
        for (HashMap<String, String> row : rows) {
            row.put(DATASET, source.name());
        }
        return rows;
    }

    private void queryLocal(List<HashMap<String, String>> rows, Uri uri, String[] projection, String selection,
            String[] selectionArgs) {
        boolean wantsPath = projection == null || Arrays.asList(projection).contains(ABS_PATH);
        String[] columns = null;
        if (projection != null) {
            Set<String> set = new LinkedHashSet<>(Arrays.asList(projection));
            set.remove(ABS_PATH);
            set.remove(GENRE_NAME);
            set.remove(DATASET);
            if (wantsPath) {
                set.add(MediaStore.Audio.Media.DATA);
            }
            columns = set.toArray(new String[0]);
        }
        if (MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.equals(uri)) {
            // the genres that match, then the songs of each
            Cursor genres = mResolver.query(uri, new String[] {MediaStore.Audio.Genres._ID,
                    MediaStore.Audio.Genres.NAME}, selection, selectionArgs, null);
            if (genres == null) {
                return;
            }
            try {
                while (genres.moveToNext()) {
                    Uri members = Uri.parse(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI + "/" + genres.getString(0)
                            + "/members");
                    int first = rows.size();
                    readRows(rows, mResolver.query(members, columns, null, null, null));
                    for (int i = first; i < rows.size(); i++) {
                        rows.get(i).put(GENRE_NAME, genres.getString(1));
                    }
                }
            } finally {
                genres.close();
            }
        } else {
            readRows(rows, mResolver.query(uri, columns, selection, selectionArgs, null));
        }
        if (wantsPath) {
            for (HashMap<String, String> row : rows) {
                row.put(ABS_PATH, row.get(MediaStore.Audio.Media.DATA));
            }
        }
    }

    // The cloud PC's songs go into an in-memory table, so that the caller's SQL selection applies.
    private void queryCloud(List<HashMap<String, String>> rows, long pcId, String[] projection, String selection,
            String[] selectionArgs) {
        List<MCAMetadataQueryObject> tracks;
        int port;
        try {
            tracks = mCcdiClient.getRawMetaData(pcId, "", "", 1);
            port = mCcdiClient.getProxyAgentPort();
        } catch (AcerCloudException e) {
            return;
        }
        String[] columns = CLOUD_COLUMNS;
        if (projection != null) {
            Set<String> set = new LinkedHashSet<>(Arrays.asList(projection));
            set.retainAll(Arrays.asList(CLOUD_COLUMNS));
            columns = set.toArray(new String[0]);
        }
        if (columns.length == 0) {
            return;
        }
        String pcHex = String.format("%016x", pcId);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            StringBuilder create = new StringBuilder("CREATE TABLE audio (");
            for (int i = 0; i < CLOUD_COLUMNS.length; i++) {
                create.append(i == 0 ? "" : ", ").append(CLOUD_COLUMNS[i]).append(" TEXT");
            }
            db.execSQL(create.append(")").toString());
            for (MCAMetadataQueryObject t : tracks) {
                String objectId = t.getCdo().getObjectId();
                String format = t.getCdo().getFileFormat();
                ContentValues v = new ContentValues();
                v.put("_id", objectId);
                v.put("_data", "http://127.0.0.1:" + port + "/cloudpc/" + Uri.encode(pcHex) + "/content/"
                        + Uri.encode(Base64.encodeToString(objectId.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                        + "." + format));
                v.put(ABS_PATH, t.getCdo().getAbsolutePath());
                v.put("_display_name", objectId);
                v.put("_size", String.valueOf(t.getCdo().getFileSize()));
                v.put("mime_type", format.equals("mp3") ? "audio/mpeg" : format.equals("m4a") ? "audio/mp4"
                        : "audio/" + format);
                v.put("title", t.getMusicTrack().getTitle());
                v.put("album", t.getMusicTrack().getAlbumName());
                v.put("album_id", t.getCollectionId());
                v.put("artist", t.getMusicTrack().getArtist());
                v.put("album_artist", t.getMusicTrack().getAlbumArtist());
                v.put(GENRE_NAME, t.getMusicTrack().getGenre());
                v.put("composer", t.getMusicTrack().getComposer());
                v.put("year", t.getMusicTrack().getYear());
                v.put("track", String.valueOf(t.getMusicTrack().getTrackNumber()));
                v.put("duration", String.valueOf(t.getMusicTrack().getDurationSec() * 1000L));
                v.put("date_modified", String.valueOf(t.getCdo().getDateTime() / 1000));
                db.insert("audio", null, v);
            }
            readRows(rows, db.query("audio", columns, selection, selectionArgs, null, null, null));
        } catch (SQLException e) {
            rows.clear();
        } finally {
            db.close();
        }
    }

    private static void readRows(List<HashMap<String, String>> rows, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            String[] names = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < names.length; i++) {
                    row.put(names[i], cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
    }
}
