/*
 * Stand-in for the maker's media library class DBMusicPlaylist: the playlist table of DBManager's
 * database. A playlist and each of its songs are one row each (_is_playlist 'true' / 'false');
 * songs point at their playlist by _playlist_id and keep their place in _order.
 */
package com.galdador.cloudmediacorelib.cache;

import android.net.Uri;

public final class DBMusicPlaylist {
    public static final String TABLE = "music_playlist";
    // No provider answers this uri: the app queries it only for playlist ids it never passes.
    public static final Uri CONTENT_URI = Uri.parse("content://com.galdador.cloudmediacorelib.cache/" + TABLE);

    /** The columns in table order, so a cursor over all columns is read by ordinal. */
    public enum ColumnName {
        COL_ID("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
        COL_GUID("_guid", "TEXT"),
        COL_TITLE("_title", "TEXT"),
        COL_ALBUM_NAME("_album", "TEXT"),
        COL_ARTIST("_artist", "TEXT"),
        COL_DURATION("_duration", "INTEGER"),
        COL_SOURCE("_source", "INTEGER"),
        COL_URL("_url", "TEXT"),
        COL_DEVICE_ID("_divice_id", "TEXT"),
        COL_FILESIZE("_filesize", "INTEGER"),
        COL_LOCATION("_location", "TEXT"),
        COL_ALBUMURL("_album_url", "TEXT"),
        COL_GENRE("_genre", "TEXT"),
        COL_PLAYLIST_ID("_playlist_id", "INTEGER"),
        COL_IS_PLAYLIST("_is_playlist", "TEXT"),
        COL_ORDER("_order", "INTEGER"),
        COL_ALBUM_ARTIST("_album_artist", "TEXT"),
        COL_YEAR("_year", "TEXT"),
        COL_COMPOSER("_composer", "TEXT"),
        COL_DISC("_disc", "TEXT"),
        COL_TRACK("_track", "TEXT"),
        COL_DESCRIPTION("_description", "TEXT"),
        COL_PROTOCOL("_protocol", "TEXT"),
        COL_FORMAT("_format", "TEXT"),
        COL_SOURCE_DMS_ID("_source_dms_id", "TEXT"),
        COL_LAST_MODIFY("_last_modify", "INTEGER");

        public final String column;
        final String type;

        ColumnName(String column, String type) {
            this.column = column;
            this.type = type;
        }
    }

    private DBMusicPlaylist() {
    }

    static String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE " + TABLE + " (");
        for (ColumnName c : ColumnName.values()) {
            sb.append(c.ordinal() == 0 ? "" : ", ").append(c.column).append(' ').append(c.type);
        }
        return sb.append(')').toString();
    }
}
