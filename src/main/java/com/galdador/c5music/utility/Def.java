/*
 * Collects the constants the app shares across screens, services and broadcasts: sentinel playlist
 * ids and time windows for the recent lists, thumbnail sizes, SharedPreferences keys, Intent extra
 * and action strings, and integer codes for adapters, handler messages, menus, errors and player
 * states. Nothing is computed beyond arithmetic on DateUtils durations. A sender and a receiver of
 * an Intent, or a writer and a reader of a preference, agree only because both name the same
 * constant. Changing a string value therefore orphans data already saved under the old key.
 */
package com.galdador.c5music.utility;

import android.text.format.DateUtils;

import com.galdador.c5music.R;

public final class Def {

    /**
     * These two ids sit at the bottom of the long range, one apart, so they never equal each
     * other, INVALID_PLAYLIST_DB_ID (-1) or any non-negative id.
     */
    public static final long RECENTLY_PLAYED_PLAYLIST_ID = Long.MIN_VALUE + 2;
    public static final long RECENTLY_ADDED_PLAYLIST_ID = Long.MIN_VALUE + 1;
    /**
     * DAY_IN_MILLIS is a long, so the product stays in long arithmetic: 86,400,000 × 30 =
     * 2,592,000,000 ms, which would overflow an int.
     */
    public static final long RECENTLY_MILLIS_PERIOD = DateUtils.DAY_IN_MILLIS * 30;
    /**
     * 3,600,000 × 6 = 21,600,000 ms between syncs of the recently added list.
     */
    public static final long RECENTLY_ADDED_MILLIS_SYNC_PERIOD = DateUtils.HOUR_IN_MILLIS * 6;
    /**
     * 1,000 × 5 = 5,000 ms.
     */
    public static final long REFRESH_RECENTLY_DELAY = DateUtils.SECOND_IN_MILLIS * 5; // 5 s

    /**
     * Each width and height pair below holds the same value, so every thumbnail is square. Editing
     * one side alone changes its aspect ratio.
     */
    public static final float THUMB_WIDTH_PHONE = 292.67f;
    public static final float THUMB_HEIGHT_PHONE = 292.67f;
    public static final float THUMB_ALBUM_INFO = 108.0f;
    public static final float THUMB_RESOLUTION_SIZE = 62.0f;

    /**
     * The tablet sizes step down from large (168) through mid (126) and search (58) to small (56).
     */
    public static final float THUMB_LARGE_WIDTH_TABLET = 168.0f;
    public static final float THUMB_LARGE_HEIGHT_TABLET = 168.0f;
    public static final float THUMB_MID_WIDTH_TABLET = 126.0f;
    public static final float THUMB_MID_HEIGHT_TABLET = 126.0f;
    public static final float THUMB_SMALL_WIDTH_TABLET = 56.0f;
    /**
     * The misspelled name is what callers reference, so renaming it means renaming every use.
     */
    public static final float THUMB_SAMLL_HEIGHT_TABLET = 56.0f;
    public static final float THUMB_SEARCH_WIDTH_TABLET = 58.0f;
    public static final float THUMB_SEARCH_HEIGHT_TABLET = 58.0f;

    /**
     * Preference keys carry the package prefix so they stay distinct from keys written by other
     * code into the same preferences file.
     */
    public static final String PREFERENCE_MUSIC_SIGNED_IN = "com.galdador.c5music.PREFERENCE_MUSIC_SIGNED_IN";

    // Player Info Preferences Key
    public static final String PREF_CURRENT_SONG_OBJECT_ID = "com.galdador.c5music.preferences.PREF_CURRENT_SONG_OBJECT_ID";
    /**
     * Together these keys let the current track, its position and its art be stored and restored
     * later. Each key must be read back with the same type it was written with.
     */
    public static final String PREF_CURRENT_SONG_INDEX = "com.galdador.c5music.preferences.PREF_CURRENT_SONG_INDEX";
    public static final String PREF_CURRENT_SONG_URL = "com.galdador.c5music.preferences.PREF_CURRENT_SONG_URL";
    public static final String PREF_CURRENT_SONG_TITLE = "com.galdador.c5music.preferences.PREF_CURRENT_SONG_TITLE";
    public static final String PREF_CURRENT_SONG_COLLECTION_ID = "com.galdador.c5music.preferences.PREF_CURRENT_SONG_COLLECTION_ID";
    public static final String PREF_CURRENT_SONG_DURATION = "com.galdador.c5music.preferences.PREF_CURRENT_SONG_DURATION";
    public static final String PREF_CURRENT_SONG_SOURCE = "com.galdador.c5music.preferences.PREF_CURRENT_SONG_SOURCE";
    public static final String PREF_CURRENT_ARTIST = "com.galdador.c5music.preferences.PREF_CURRENT_ARTIST";
    public static final String PREF_CURRENT_PROGRESS = "com.galdador.c5music.preferences.PREF_CURRENT_PROGRESS";
    public static final String PREF_CURRENT_ALBUM_ART = "com.galdador.c5music.preferences.PREF_CURRENT_ALBUM_ART";
    /**
     * Holds the time of the last local sync, which can be compared against
     * RECENTLY_ADDED_MILLIS_SYNC_PERIOD.
     */
    public static final String PREF_LAST_LOCAL_SYNC_TIME = "com.galdador.c5music.preferences.PREF_LAST_LOCAL_SYNC_TIME";


    /**
     * Unlike the other preference keys this one is a bare string, so any reader must use exactly
     * "listview_mode".
     */
    public static final String PREF_LISTVIEW_MODE = "listview_mode";

    // // intent extras ///////////////////////
    public static final String EXTRA_ADAPTER = "com.galdador.c5music.extra.EXTRA_ADAPTER";
    /**
     * The extra keys are only names for values put into and read from Intent or Bundle extras. A
     * key mismatch leaves the reader with the type's default value or null.
     */
    public static final String EXTRA_GENRE = "com.galdador.c5music.extra.GENRE";
    public static final String EXTRA_COLLECTION_ID = "com.galdador.c5music.extra.EXTRA_COLLECTION_ID";
    public static final String EXTRA_ALBUM_NAME = "com.galdador.c5music.extra.EXTRA_ALBUM_NAME";
    public static final String EXTRA_PLAYLIST_DBID = "com.galdador.c5music.extra.EXTRA_PLAYLIST_DBID";
    /**
     * The value stored under this key is expected to be a collection of ids, so the reader must
     * use the matching array or list getter.
     */
    public static final String EXTRA_MEDIA_DB_TBL_IDS = "com.galdador.c5music.extra.EXTRA_MEDIA_DB_TBL_IDS";

    public static final String EXTRA_AUDIO_ITEM_ID = "com.galdador.c5music.extra.AUDIO_ITEM_ID";

    public static final String EXTRA_ARTIST_NAME = "com.galdador.c5music.extra.EXTRA_ARTIST_NAME";
    public static final String EXTRA_QUERY_KEY_LIST = "com.galdador.c5music.extra.EXTRA_QUERY_KEY_LIST";
    public static final String EXTRA_SONG_ID_LIST = "com.galdador.c5music.extra.EXTRA_SONG_ID_LIST";

    // DLNA device ids
    public static final String EXTRA_DMS_UUID = "com.galdador.c5music.extra.EXTRA_DMS_UUID";
    /**
     * Both UUID keys identify devices on the local network. The renderer key goes with the "play
     * to" extras and actions further down.
     */
    public static final String EXTRA_DMR_UUID = "com.galdador.c5music.extra.EXTRA_DMR_UUID";
    public static final String EXTRA_OBJECT_ID = "com.galdador.c5music.extra.EXTRA_OBJECT_ID";
    /**
     * The key strings do not follow a single pattern: some repeat the EXTRA_ prefix after
     * ".extra." and some do not, so copy the exact string.
     */
    public static final String EXTRA_SEARCH_MY_LIB = "com.galdador.c5music.extra.SEARCH_MY_LIB";
    public static final String EXTRA_IS_DLNA_CONTAINER = "com.galdador.c5music.extra.IS_DLNA_CONTAINER";
    public static final String EXTRA_URL = "com.galdador.c5music.extra.EXTRA_URL";

    // sort type
    public static final String EXTRA_SORTING = "com.galdador.c5music.extra.SORTING";
    public static final String EXTRA_SELECTION = "com.galdador.c5music.extra.SELECTION";
    public static final String EXTRA_CLOUD_DEVICE_ID = "com.galdador.c5music.extra.CLOUD_DEVICE_ID";
    public static final String EXTRA_PROVIDER_TYPE = "com.galdador.c5music.extra.EXTRA_PROVIDER_TYPE";
    public static final String EXTRA_LISTVIEW_ADAPTER = "com.galdador.c5music.extra.LISTVIEW_ADAPTER";
    public static final String EXTRA_PLAYBAR_VISIBILITY = "com.galdador.c5music.extra.PLAYBAR_VISIBILITY";
    public static final String EXTRA_MEDIA_SOURCE = "com.galdador.c5music.extra.MEDIA_SOURCE";

    // sort by track
    public static final String EXTRA_SORT_BY_TRACK = "com.galdador.c5music.extra.SORT_BY_TRACK";

    /**
     * These extras carry a snapshot of playback for display: title, art, total time, progress,
     * pause state, index and volume.
     */
    public static final String EXTRA_CURRENT_SONG_TITLE = "com.galdador.c5music.extra.EXTRA_CURRENT_SONG_TITLE";
    public static final String EXTRA_CURRENT_THUMB_URL = "com.galdador.c5music.extra.EXTRA_CURRENT_THUMB_URL";
    public static final String EXTRA_CURRENT_THUMB_HASH = "com.galdador.c5music.extra.EXTRA_CURRENT_THUMB_HASH";
    public static final String EXTRA_TOTAL_TIME = "com.galdador.c5music.extra.EXTRA_TOTAL_TIME";
    public static final String EXTRA_CURRENT_PLAYING_PROGRESS = "com.galdador.c5music.extra.EXTRA_CURRENT_PLAYING_PROGRESS";
    public static final String EXTRA_PAUSE_STATE = "com.galdador.c5music.extra.PAUSE_STATE";
    public static final String EXTRA_PLAYER_ART_SOURCE = "com.galdador.c5music.extra.EXTRA_PLAYER_ART_SOURCE";
    public static final String EXTRA_PLAYER_ART_URL = "com.galdador.c5music.extra.EXTRA_PLAYER_ART_URL";
    public static final String EXTRA_PLAYER_CURRENT_INDEX = "com.galdador.c5music.extra.PLAYER_CURRENT_INDEX";
    public static final String EXTRA_PLAYER_CURRENT_ID = "com.galdador.c5music.extra.EXTRA_PLAYER_CURRENT_ID";
    public static final String EXTRA_CURRENT_VOLUME = "com.galdador.c5music.extra.EXTRA_CURRENT_VOLUME";
    public static final String EXTRA_NOW_PLAYING_SERVICE_COMMAND_NAME = "com.galdador.c5music.extra.EXTRA_NOW_PLAYING_SERVICE_COMMAND_NAME";
    public static final String EXTRA_CURRENT_ID_IN_PLAYLIST = "com.galdador.c5music.extra.CURRENT_ID_IN_PLAYLIST";
    public static final String EXTRA_AUDIO_PATH = "com.galdador.c5music.extra.AUDIO_PATH";

    public static final String EXTRA_GENRE_ID = "com.galdador.c5music.extra.GENRE_ID";
    /**
     * Its value is one of the PLAYER_STATE_* codes defined below.
     */
    public static final String EXTRA_PLAYER_STATE = "com.galdador.c5music.extra.EXTRA_PLAYER_STATE";

    public static final String EXTRA_TOTAL_TRACKS = "com.galdador.c5music.extra.EXTRA_TOTAL_TRACKS";

    /**
     * Milliseconds per second, e.g. 90 s × MS_UNIT = 90,000 ms.
     */
    public static final long MS_UNIT = 1000L;

    /**
     * Action strings name broadcasts or intents. Receivers filter on the exact text.
     */
    public static final String ACTION_PSN_CHANGED = "com.galdador.c5music.action.ACTION_PSN_CHANGED";
    public static final String EXTRA_PLAY_TO_MODE = "com.galdador.c5music.extra.EXTRA_PLAY_TO_MODE";

    /**
     * The show and dismiss actions form a pair. EXTRA_WAKE_UP_TIMEOUT below holds the timeout to
     * pass with them.
     */
    public static final String ACTION_SHOW_WAKE_UP_DIALOG = "com.galdador.c5music.action.SHOW_WAKE_UP_DIALOG";
    public static final String ACTION_DISMISS_WAKE_UP_DIALOG = "com.galdador.c5music.action.DISMISS_WAKE_UP_DIALOG";

    /**
     * These keys carry a seek command. The delta-time and repeat-count extras give how far, and
     * how many times, to move.
     */
    public static final String EXTRA_CMD_FAST_FORWARD = "com.galdador.c5music.EXTRA_CMD_FAST_FORWARD";
    public static final String EXTRA_CMD_DELTA_TIME = "com.galdador.c5music.EXTRA_CMD_DELTA_TIME";
    public static final String EXTRA_CMD_REWIND = "com.galdador.c5music.EXTRA_CMD_REWIND";
    public static final String EXTRA_CMD_REPEAT_COUNT = "com.galdador.c5music.EXTRA_CMD_REPEAT_COUNT";
    public static final String EXTRA_WAKE_UP_TIMEOUT = "com.galdador.c5music.EXTRA_WAKE_UP_TIMEOUT";

    /**
     * The two buffering actions bracket the period in which the player is buffering.
     */
    public static final String ACTION_NOW_PLAYING_CURSOR_IS_CHANGED = "com.galdador.c5music.action.ACTION_NOW_PLAYING_CURSOR_IS_CHANGED";
    public static final String ACTION_CHANGE_CURRENT_TRACK_INDEX = "com.galdador.c5music.action.ACTION_CHANGE_CURRENT_TRACK_INDEX";
    public static final String ACTION_MEDIA_PLAYER_BUFFERING_START = "com.galdador.c5music.action.ACTION_MEDIA_PLAYER_BUFFERING_START";
    public static final String ACTION_MEDIA_PLAYER_BUFFERING_END = "com.galdador.c5music.action.ACTION_MEDIA_PLAYER_BUFFERING_END";
    public static final String ACTION_MEDIA_BUTTON_COMMAND = "com.galdador.c5music.action.MEDIA_BUTTON_COMMAND";
    public static final String ACTION_DOWNLOAD_PLAYER_ART = "com.galdador.c5music.action.ACTION_DOWNLOAD_PLAYER_ART";

    // Some Type Define
    public static final int ADAPTER_NONE = -1000;
    /**
     * Top-level list adapters are numbered 0 to 5, with ADAPTER_NONE kept well clear of that
     * range.
     */
    public static final int ADAPTER_PLAYLIST = 0;
    public static final int ADAPTER_ALBUMLIST = 1;
    public static final int ADAPTER_ARTISTLIST = 2;
    public static final int ADAPTER_GENRELIST = 3;
    public static final int ADAPTER_SONGLIST = 4;
    public static final int ADAPTER_PLAYLISTCONTENT = 5;

    /**
     * sub item adapter
     */
    public static final int ADAPTER_ALBUMITEM_LIST = 0x06;
    /**
     * Each sub-item code is its parent list code plus ADAPTER_LEVEL_DELTA: album 1 + 5 = 6, artist
     * 2 + 5 = 7, genre 3 + 5 = 8, and playlist 0 + 5 = ADAPTER_PLAYLISTCONTENT 5.
     */
    public static final int ADAPTER_ARTISTITEM_LIST = 0x07;
    public static final int ADAPTER_GENREITEM_LIST = 0x08;

    /**
     * Renumbering either side of those pairs, or changing this delta, breaks that arithmetic.
     */
    public static final int ADAPTER_LEVEL_DELTA = 5;
    /**
     * These two follow the sub-item codes at 0x09 and 0x0A, so they do not collide with the codes
     * above.
     */
    public static final int ADAPTER_PLAYING_LIST = 0x09;
    public static final int ADAPTER_TRANSMISSION = 0x0A;

    /**
     * Handler message codes share the Message.what space. Distinct values keep one handler's
     * switch from confusing two messages.
     */
    public static final int HANDLER_CALLBACK_COMMON = 10001;
    public static final int HANDLER_CALLBACK_REFRESH_CONTAINER = 10002;
    /**
     * This value lies far outside both the 10001 range above and the hex MSG_ codes below.
     */
    public static final int MSG_REFRESH_ADAPTER = 600001;

    // player
    public static final String MUSIC_BMP = "MusicBmp";
    /**
     * These short keys carry no package prefix, unlike the EXTRA_ keys.
     */
    public static final String MUSIC_DURATION = "MusicDuration";
    public static final String MUSIC_NAME = "MusicName";
    public static final String MUSIC_ID = "MusicId";
    public static final String MUSIC_THUMBNAIL = "MusicThumbnail";
    public static final String MUSIC_URL = "MusicUrl";

    // album
    public static final String ALBUM_ID = "AlbumId";
    /**
     * The album keys match the album fields one to one. The hash key pairs with ALBUM_THUMBNAIL.
     */
    public static final String ALBUM_NAME = "AlbumName";
    public static final String ALBUM_ARTIST = "AlbumArtist";
    public static final String ALBUM_DURATION = "AlbumDuration";
    public static final String ALBUM_THUMBNAIL = "AlbumThumbnail";
    public static final String ALBUM_MUSIC_COUNTS = "AlbumMusicCounts";
    /**
     * The hash key sits beside ALBUM_THUMBNAIL so a thumbnail and its hash travel together.
     */
    public static final String ALBUM_THUMBNAIL_HASH = "AlbumThumbnailHash";
    public static final String ALBUM_SOURCE = "AlbumSource";

    // genre
    public static final String GENRE_NAME = "GenreName";

    // playlist
    public static final String PLAYLIST_NAME = "PlaylistName";

    // media data
    public static final String MEDIADATA_NAME = "media_name";
    /**
     * The media-data keys are lower_snake_case, a different style from the CamelCase keys above.
     * Readers must match the exact text.
     */
    public static final String MEDIADATA_DBID = "media_dbid";
    public static final String MEDIADATA_ICONURL = "media_iconurl";
    public static final String MEDIADATA_THUMBNAILURL = "media_thumbnail_url";
    public static final String MEDIADATA_CONTAINERID = "media_containerid";

    // thumbnail
    public static final String THUMB_CALLBACK = "ThumbnailCallBack";

    // view tag
    public static final int TAG_LAYOUT_ID = R.id.multiselect_bar_shadow;
    /**
     * TAG_LAYOUT_ID and this key reuse existing resource ids because View.setTag(int, Object)
     * rejects keys that are not resource ids. Two different tags must not share one id, or one
     * would overwrite the other on the same view.
     */
    public static final int TAG_ITEM_HOLDER = R.id.btn_cancel;

    // Message
    public static final int MSG_CCD_INITIATION_FINISH = 0x3E9;
    /**
     * The MSG_ codes run upward in hex from 0x3E9. Adding a code means picking an unused value in
     * or past this run.
     */
    public static final int MSG_FETCH_PLAYERAUDIO_COMPLETE = 0x3EA;

    public static final int MSG_PARSE_PLAYLIST_XML_START = 0x3EB;
    public static final int MSG_PARSE_PLAYLIST_XML_COMPLETE = 0x3EC;
    public static final int MSG_DELETE_COMPLETE = 0x3ED;
    public static final int MSG_UPDATE_LIST_CONTENT = 0x3EE;
    public static final int MSG_RECENTLY_RENEW_BY_CHANGED = 0x3EF;
    /**
     * The values 0x3F0, 0x3F3 and 0x3F5 are skipped in this run.
     */
    public static final int MSG_CREATE_LIST_DUMMY = 0x3F1;
    public static final int MSG_ADD_PLAYLIST_COMPLETE = 0x3F2;
    public static final int MSG_QUERY_ACER_MEDIA_SERVER_CONTENT_URL = 0x3F4;
    public static final int MSG_START_DLNA_SEARCH = 0x3F6;
    public static final int MSG_REPLACE_THUMBNAIL_PORT_DONE = 0x3F7;
    public static final int MSG_UPDATE_PIN_ITEM = 0x3F8;
    public static final int MSG_PRELOAD_CREATE_LIST_DUMMY = 0x3F9;
    public static final int MSG_PRELOAD_UPDATE_LIST_CONTENT = 0x3FA;
    public static final int MSG_UPDATE_NOW_PLAYING_PROGRESS = 0x3FB;
    public static final int MSG_REFRESH_PLAYLIST = 0x3FC;
    public static final int MSG_READY_TO_SET_MEDIA = 0x3FD;
    public static final int MSG_UPDATE_PRESENTATION_DISPLAY = 0x3FE;
    public static final int MSG_RETRIEVE_LOCAL_ALBUM_ART = 0x3FF;
    public static final int MSG_UPDATE_ALBUM_ART = 0x400;

    /**
     * Defined separately from the MSG_ run, as a small plain integer.
     */
    public static final int KEY_LOCAL_ALBUM_ART = 11;

    // Query Flag
    public static final int QUERY_COUNT = 30;

    // playbar type
    public static final int CONTENT_TYPE_LOCAL = 1;
    /**
     * The content types are distinct powers of two, so they can be combined as bit flags, e.g.
     * LOCAL | CLOUD = 3, and tested with &.
     */
    public static final int CONTENT_TYPE_CLOUD = 2;
    public static final int CONTENT_TYPE_PINED = 4;

    /**
     * Index 0 in the server list.
     */
    public static final int SERVER_LIST_MY_LAB_POS = 0;

    // SubmitLog
    public static final String START_SUBMIT_LOG_ACTION = "com.galdador.c5music.SUBMITLOG";

    // Error
    public static final long MSG_ERR_NO_ACERCLOUD_ACCOUNT = -100;
    /**
     * The first three error codes are long and negative, -100 to -102. The last is an int, so
     * comparisons must respect the declared types.
     */
    public static final long MSG_ERR_INIT_MCA_FAIL = -101;
    public static final long MSG_ERR_FAIL_ENUM_MEDIA_SERVER = -102;
    /**
     * This value is far below the other error codes, so it cannot clash with them.
     */
    public static final int MSG_ERR_MCA_ALREADY_INIT = -14402;

    /**
     * The separator has a space on each side. Splitting on "," alone would leave those spaces on
     * the pieces.
     */
    public static final String SEPARATION_SIGN = " , ";

    // playlist flag
    public final static int FLAG_NEW_PLAYLIST = -1; // Create New Playlist
    /**
     * FLAG_NEW_PLAYLIST (-1) has the same value as INVALID_PLAYLIST_DB_ID below, so a -1 alone
     * cannot show which meaning was intended.
     */
    public final static int FLAG_RENAME_PLAYLIST = 2000; // Rename
    public final static int FLAG_ADD_PLAYLIST = 2001; // show dialog of
                                                      // AddPlaylist
    public static final int INVALID_PLAYLIST_DB_ID = -1;

    public static final String APPLICATION_ID = "YOUR_APPLICATION_ID";

    // camera roll
    public static final String INTENT_PHOTO_SOURCE = "intent_photo_source";
    /**
     * Unlike the package-prefixed EXTRA_ keys, these intent keys are plain lower_snake_case
     * strings.
     */
    public static final String INTENT_CAMERAROLL_DIR = "intent_cameraroll_dir";
    public static final String INTENT_CAMERAROLL_PATH = "intent_cameraroll_path";
    public static final String INTENT_CAMERAROLL_FILELIST = "intent_cameraroll_filelist";
    public static final String INTENT_PHOTO_URL_LIST = "intent_photo_url_list";

    // album
    public static final String INTENT_ALBUM_NAME = "intent_album_name";
    public static final String INTENT_ALBUM_SOURCE = "intent_album_source";
    public static final String INTENT_CLOUD_ID = "intent_cloud_id";

    /**
     * Name used for the default collection.
     */
    public static final String DEFAULT_COLLECTION_NAME = "Others";

    /**
     * These keys follow the same bare intent_ style as the camera roll keys above.
     */
    public static final String INTENT_SEL_CONTAINER_ID = "intent_sel_container_id";
    public static final String INTENT_MUSIC_DLNA_SORT_TYPE = "intent_music_dlna_sort_type";
    public static final String INTENT_KILL_SERVICE = "intent_kill_service";

    // player state
    public static final int PLAYER_STATE_NONE = 0;
    /**
     * The player states are consecutive codes, 0 to 5, with 0 meaning no state.
     */
    public static final int PLAYER_STATE_PLAYING = 1;
    public static final int PLAYER_STATE_PAUSE = 2;
    public static final int PLAYER_STATE_PREPARING = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int PLAYER_STATE_STOPPED = 5;

    /**
     * Cloud state define
     */
    public static final String KEY_IS_SIGN_IN = "com.galdador.c5music.KEY_IS_SIGN_IN";
    /**
     * KEY_IS_SIGN_IN lacks the ".preferences." segment that the two PREF_ keys include.
     */
    public static final String PREF_HAS_ACCOUNT = "com.galdador.c5music.preferences.PREF_HAS_ACCOUNT";
    public static final String PREF_IS_HOME_SHARED_MODE = "com.galdador.c5music.preferences.PREF_IS_HOME_SHARED_MODE";

    // Fragment back status
    public static final int BACK_STATUS_CONTAINER_ID = 0;
    /**
     * These are the two positions used for fragment back status: 0 for the container id and 1 for
     * its name.
     */
    public static final int BACK_STATUS_CONTAINER_NAME = 1;

    // Menu
    public static final int MENU_ITEM_OFFLINE = 0;
    /**
     * The menu item ids run 0 to 32 and must stay distinct so a menu selection handler can tell
     * them apart.
     */
    public static final int MENU_ITEM_SIGN_IN = 1;
    public static final int MENU_ITEM_ADD_PLAYLIST = 2;
    public static final int MENU_ITEM_ADD_TO_PLAYLIST = 3;
    public static final int MENU_ITEM_SHOW_CLOUD = 4;
    public static final int MENU_ITEM_HIDE_CLOUD = 5;
    public static final int MENU_ITEM_SETTINGS = 6;
    public static final int MENU_ITEM_REFRESH = 7;
    public static final int MENU_ITEM_SHARE = 8;
    public static final int MENU_ITEM_REMOVE_FROM_PLAYLIST = 9;
    public static final int MENU_ITEM_CONFIRM_DELETE = 10;
    public static final int MENU_ITEM_CANCEL_DELETE = 11;
    public static final int MENU_ITEM_SEARCH = 12;
    public static final int MENU_ITEM_SLIDESHOW = 13;
    public static final int MENU_ITEM_DETAILS = 14;
    public static final int MENU_ITEM_DELETE = 15;
    public static final int MENU_ITEM_CONFIRM_PIN = 16;
    public static final int MENU_ITEM_RENAME_PLAYLIST = 17;
    public static final int MENU_ITEM_SAVE_FROM = 18;
    public static final int MENU_ITEM_SELECT_ITEM = 19;
    public static final int MENU_ITEM_ADD_FILE = 20;
    public static final int MENU_ITEM_REMOVE_CACHE = 21;
    /**
     * The value 22 is skipped in the menu sequence.
     */
    public static final int MENU_ITEM_FAKE_OVERFLOW_BUTTON = 23;
    public static final int MENU_ITEM_DOWNLOAD_QUEUE = 24;
    public static final int MENU_ITEM_UPLOAD_QUEUE = 25;
    public static final int MENU_ITEM_TRANSMISSION_PAUSE = 26;
    public static final int MENU_ITEM_TRANSMISSION_RESUME = 27;
    public static final int MENU_ITEM_TRANSMISSION_STOP = 28;
    public static final int MENU_ITEM_PLAYLIST_REORDER = 29;
    public static final int MENU_ITEM_PLAY_TO = 30;
    public static final int MENU_ITEM_PROGRESS = 31;
    public static final int MENU_ITEM_NOW_PLAYING = 32;

    /**
     * With a private constructor and a final class, Def cannot be instantiated or subclassed, so
     * its members are reached only statically.
     */
    private Def() {}
}
