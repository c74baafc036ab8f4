/*
 * Turns a selection of list items, DLNA content items or stored audio ids into DlnaAudio records,
 * then saves them as a new playlist or adds them to an existing one; it also creates and renames
 * empty playlists. The start* methods run this work on background threads. Each thread picks a
 * conversion route from the adapter value and the constructor used, calls addToNewPlaylist or
 * addToPlaylist (or newPlaylist/renamePlaylist), and posts the resulting text to the caller's
 * Handler as message 1010. The Context, DataManager and DBManager given to the constructor are
 * shared by these methods and both thread classes. When a cloud sign-in is reported, the text goes
 * to PlayList.SaveToXML instead and nothing is posted.
 */
package com.galdador.c5music.function.component;

import android.content.Context;
import android.os.Handler;
import android.provider.MediaStore;

import com.galdador.aop.provider.MediaProvider.MediaSource;
import com.galdador.c5music.R;
import com.galdador.c5music.activity.MainActivity;
import com.galdador.c5music.function.component.FragItemObj.BaseListItem;
import com.galdador.c5music.function.component.FragItemObj.DlnaContentItem;
import com.galdador.c5music.function.component.FragItemObj.PlayerAudioInfo;
import com.galdador.c5music.utility.CustomComparator.DlnaAudioComparator;
import com.galdador.c5music.utility.MusicUtils;
import com.galdador.cloudbaselib.component.ga.AnalyticsUtil;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaAudio;
import com.galdador.cloudmediacorelib.cache.data.PlayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps no per-operation state; the three references set by the constructor are read by the
 * playlist methods and, through the outer instance, by both inner thread classes.
 */
public class PlaylistHandler {
    /**
     * Used for string resources and passed to PlayList and Sys calls; it is not null-checked, so
     * it must be set before any method runs.
     */
    private Context mContext = null;
    /**
     * Read only by getAllSelectedAudioSongs, to expand selected collections into song rows.
     */
    private DataManager mDataManager = null;
    /**
     * Source of stored playlists for rename, add and listing; AddToPlaylistThread declares its own
     * field of the same name, which hides this one inside that class only.
     */
    private DBManager mDBManager = null;

    public PlaylistHandler(Context context, DataManager dataMgr, DBManager dbMgr) {
        mContext = context;
        mDataManager = dataMgr;
        mDBManager = dbMgr;
    }

    /**
     * Loads the playlist by id, stamps it modified, then tries SetName. The old name is read
     * before SetName so the message can show both names. On success with a cloud sign-in the text
     * goes to SaveToXML and null is returned; without one, the text is returned for the caller to
     * post. A failed SetName returns the generic error text.
     */
    public String renamePlaylist(long id, String playlistName) {
        PlayList tempItem = mDBManager.getPlaylist(id);
        tempItem.UpdateLastModify();
        String oldName = tempItem.Name;
        String toast = null;
        if (tempItem.SetName(playlistName)) {
            if (Sys.isSignedInAcerCloud(mContext)) {
                String str = mContext.getString(R.string.rename_playlist_toast, oldName, playlistName);
                tempItem.SaveToXML(mContext, 1010, str);
            } else {
                toast = mContext.getString(R.string.rename_playlist_toast, oldName, playlistName);
            }
        } else {
            toast = mContext.getString(R.string.error);
        }
        return toast;
    }

    /**
     * Creates an empty playlist under a freshly generated UID and stamps it modified before the
     * first save. The analytics event is sent only when SaveToDB succeeds, and the return value
     * follows the same null-when-signed-in rule as renamePlaylist.
     */
    public String newPlaylist(long id, String name) {
        String toast = null;
        PlayList newList = new PlayList(mContext, Sys.GenUID());
        newList.Name = name;
        newList.UpdateLastModify();
        if (newList.SaveToDB()) {
            AnalyticsUtil.getInstance().sendEvent("create_playlist", null, 0L);
            if (Sys.isSignedInAcerCloud(mContext))
                newList.SaveToXML(mContext, 1010, mContext.getString(R.string.add_new_pl_toast));
            else
                toast = mContext.getString(R.string.add_new_pl_toast);
        } else {
            toast = mContext.getString(R.string.error);
        }
        return toast;
    }

    //********get selected song item list from different source start********//
    public ArrayList<DlnaAudio> getAllSelectedAudioSongs(ArrayList<BaseListItem> selectedItemList, int adapter,
            long currentDmsId) {
        // Expands selected collection entries into individual songs. With a cloud sign-in, keys
        // are collected and handed to DataManager in one call. Without one, each entry is queried
        // separately for adapter 1, 2 or 3, and the rows are sorted. Any other adapter value, or
        // an empty selection, gives no rows in the per-entry path.
        ArrayList<DlnaAudio> newList = new ArrayList<DlnaAudio>();
        if (Sys.isSignedInAcerCloud(mContext)) {
            BaseListItem tempItem;
            ArrayList<String> filterList = new ArrayList<String>();
            Iterator<BaseListItem> it = selectedItemList.iterator();
            while (it.hasNext()) {
                tempItem = it.next();
                // Entries with source 1, or that report an upload item, are left out of the filter
                // and add no songs in this path.
                if (tempItem.source == 1 || tempItem.hasUploadItem())
                    continue;
                // Adapter 1 filters by object id; every other adapter filters by title. The
                // adapter value is passed along with the filter.
                if (adapter == 1) {
                    filterList.add(tempItem.objectId);
                } else {
                    filterList.add(tempItem.title);
                }
            }
            // newList is passed in to be filled, and this path does not sort it afterward.
            mDataManager.getDlnaAudioByCollectionId(newList, filterList, adapter);
        } else {
            BaseListItem tempItem;
            DlnaAudio listItem;
            switch (adapter) {
                case 1: {
                    // Columns requested for each song; values are later read from each row map by
                    // these column keys, and "abs_path" supplies the location.
                    List<String> properties = new ArrayList<String>();
                    properties.add(MediaStore.Audio.Media._ID);
                    properties.add(MediaStore.Audio.Media.ALBUM);
                    properties.add(MediaStore.Audio.Media.ARTIST);
                    properties.add(MediaStore.Audio.Media.TITLE);
                    properties.add(MediaStore.Audio.Media.DATA);
                    properties.add(MediaStore.Audio.Media.DURATION);
                    properties.add(MediaStore.Audio.Media.ALBUM_ID);
                    properties.add(MediaStore.Audio.Media.COMPOSER);
                    properties.add(MediaStore.Audio.Media.YEAR);
                    properties.add(MediaStore.Audio.Media.TRACK);
                    properties.add(MediaStore.Audio.Media.SIZE);
                    properties.add("abs_path");

                    Iterator<BaseListItem> it = selectedItemList.iterator();
                    while (it.hasNext()) {
                        ArrayList<HashMap<String, String>> hashMap;
                        tempItem = it.next();
                        // Source 2 is queried as MediaSource.CLOUD and any other source as LOCAL;
                        // currentDmsId is passed through unchanged.
                        hashMap = mDataManager.getSongHashMap(tempItem, properties.toArray(new String[0]),
                                (tempItem.source == 2) ? MediaSource.CLOUD : MediaSource.LOCAL,
                                adapter, currentDmsId);

                        Iterator<HashMap<String, String>> hmIt = hashMap.iterator();
                        while (hmIt.hasNext()) {
                            HashMap<String, String> hm = hmIt.next();
                            listItem = new DlnaAudio();
                            addCommonAttributeToDlnaAudio(listItem, tempItem, hm, currentDmsId);
                            // Under adapter 1 the album comes from the selected entry's title
                            // rather than the row; artist comes from the row and genre from the
                            // "name" key.
                            listItem.setAlbum(tempItem.title);
                            listItem.setArtist(hm.get(MediaStore.Audio.Media.ARTIST));
                            listItem.setGenre(hm.get("name"));
                            // Duration is read as text, null becomes "0", and the value is
                            // integer-divided by 1000. For example, "215999" becomes 215 and a
                            // missing value becomes 0. A non-numeric string throws
                            // NumberFormatException, which AddToPlaylistThread turns into the
                            // error message.
                            listItem
                                    .setDuration(Long.parseLong(Sys.preventNullString(
                                            hm.get(MediaStore.Audio.Media.DURATION), "0")) /
                                            1000);
                            newList.add(listItem);
                        }
                    }
                }
                    break;
                case 2: {
                    // Same columns as adapter 1 in a different order, given directly as an array.
                    String[] projection = new String[] {
                            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.YEAR,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.SIZE,
                            MediaStore.Audio.Media.TRACK, "abs_path"
                    };

                    Iterator<BaseListItem> it = selectedItemList.iterator();
                    while (it.hasNext()) {
                        ArrayList<HashMap<String, String>> hashMap;
                        tempItem = it.next();
                        hashMap = mDataManager.getSongHashMap(tempItem, projection,
                                (tempItem.source == 2) ? MediaSource.CLOUD : MediaSource.LOCAL,
                                adapter, currentDmsId);

                        Iterator<HashMap<String, String>> hmIt = hashMap.iterator();
                        while (hmIt.hasNext()) {
                            HashMap<String, String> hm = hmIt.next();
                            listItem = new DlnaAudio();
                            addCommonAttributeToDlnaAudio(listItem, tempItem, hm, currentDmsId);
                            listItem.setAlbum(hm.get(MediaStore.Audio.Media.ALBUM));
                            // Under adapter 2 the artist is the entry's title, while the album
                            // comes from the row.
                            listItem.setArtist(tempItem.title);
                            listItem.setGenre(hm.get("name"));
                            listItem
                                    .setDuration(Long.parseLong(Sys.preventNullString(
                                            hm.get(MediaStore.Audio.Media.DURATION), "0")) /
                                            1000);
                            newList.add(listItem);
                        }
                    }
                }
                    break;
                case 3: {
                    // Same columns again, used for adapter 3.
                    String[] projection_genre = new String[] {
                            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.COMPOSER, MediaStore.Audio.Media.YEAR,
                            MediaStore.Audio.Media.SIZE,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.TRACK, "abs_path"
                    };

                    Iterator<BaseListItem> it = selectedItemList.iterator();
                    while (it.hasNext()) {
                        ArrayList<HashMap<String, String>> hashMap;
                        tempItem = it.next();
                        hashMap = mDataManager.getSongHashMap(tempItem, projection_genre,
                                (tempItem.source == 2) ? MediaSource.CLOUD : MediaSource.LOCAL,
                                adapter, currentDmsId);

                        Iterator<HashMap<String, String>> hmIt = hashMap.iterator();
                        while (hmIt.hasNext()) {
                            HashMap<String, String> hm = hmIt.next();
                            listItem = new DlnaAudio();
                            addCommonAttributeToDlnaAudio(listItem, tempItem, hm, currentDmsId);
                            listItem.setAlbum(hm.get(MediaStore.Audio.Media.ALBUM));
                            listItem.setArtist(hm.get(MediaStore.Audio.Media.ARTIST));
                            // Under adapter 3 the genre is the entry's title, while album and
                            // artist come from the row.
                            listItem.setGenre(tempItem.title);
                            listItem
                                    .setDuration(Long.parseLong(Sys.preventNullString(
                                            hm.get(MediaStore.Audio.Media.DURATION), "0")) /
                                            1000);
                            newList.add(listItem);
                        }
                    }
                }
                    break;
                // Unknown adapter values add nothing, so an empty list is sorted and returned.
                default:
                    break;
            }
            // Sorting happens only in this path, in whatever order DlnaAudioComparator defines.
            DlnaAudioComparator itemcmp = new DlnaAudioComparator();
            Collections.sort(newList, itemcmp);
        }
        return newList;
    }

    /**
     * Copies the fields shared by all three adapter branches from one row map into a new
     * DlnaAudio; the caller then sets album, artist, genre and duration. Each call gives the item
     * a fresh UID as its description, so two rows for the same track still get different
     * descriptions.
     */
    private void addCommonAttributeToDlnaAudio(DlnaAudio listItem, BaseListItem tempItem, HashMap<String, String> hm,
            long currentDmsId) {
        listItem.setGUID(hm.get(MediaStore.Audio.Media._ID));
        listItem.setDescription(Sys.GenUID());
        listItem.setSource(tempItem.source);
        listItem.setParentContainerId("0");
        listItem.setTitle(hm.get(MediaStore.Audio.Media.TITLE));
        listItem.setUrl(hm.get(MediaStore.Audio.Media.DATA));
        listItem.setDateTaken("");
        // SIZE is parsed without a default, unlike duration, so the row must carry a numeric size
        // or Long.parseLong throws.
        listItem.setFileSize(Long.parseLong(hm.get(MediaStore.Audio.Media.SIZE)));
        listItem.setProtocolName("");
        listItem.setLocation(hm.get("abs_path"));
        listItem.setTrackNo(hm.get(MediaStore.Audio.Media.TRACK));
        listItem.setComposer(hm.get(MediaStore.Audio.Media.COMPOSER));
        listItem.setYear(hm.get(MediaStore.Audio.Media.YEAR));
        // Album art is looked up in MusicUtils.sAlbumArts by album id; with no id or no map entry
        // the album URL stays null.
        String id = hm.get(MediaStore.Audio.Media.ALBUM_ID);
        String thumbUrl = null;
        if (id != null)
            thumbUrl = MusicUtils.sAlbumArts.get(id);

        listItem.setAlbumUrl(thumbUrl);
        // Source 1 items get the local device id. All others get currentDmsId as 16 lowercase hex
        // digits, so 255 becomes "00000000000000ff".
        if (tempItem.source == 1)
            listItem.setDeviceUuid(MainActivity.sLocalDeviceId);
        else
            listItem.setDeviceUuid(String.format("%016x", currentDmsId));
    }

    /**
     * Builds the list for the DLNA content path. A non-empty checked list takes priority, and each
     * item is copied field by field. Only when that list is null or empty are the preview ids
     * fetched through dbManager.getAudio(ids, 1), with the returned objects changed in place. If
     * both inputs are absent, or getAudio returns null, the result is empty.
     */
    private ArrayList<DlnaAudio> getAllSelectedAudioItems(
                        ArrayList<DlnaContentItem> mCheckedItemList, long[] previewItemIds, DBManager dbManager, String mCurDeviceId) {
        DlnaAudio listItem;
        ArrayList<DlnaAudio> list = new ArrayList<DlnaAudio>();
        if (mCheckedItemList != null && mCheckedItemList.size() > 0) {
            for (DlnaContentItem item: mCheckedItemList) {
                listItem = new DlnaAudio();
                // The GUID is the md5 of the URL, or "" when there is no URL, so items with the
                // same URL share a GUID.
                listItem.setGUID((item.url != null) ? Sys.md5(item.url) : "");
                listItem.setDescription(Sys.GenUID());
                listItem.setSource(item.source);
                listItem.setParentContainerId("0");
                listItem.setTitle(item.title);
                listItem.setUrl(item.url);
                listItem.setDateTaken("");
                listItem.setFileSize(item.size);
                listItem.setProtocolName("");
                // Checked items always get the local device id, plus mCurDeviceId as the source
                // DMS id.
                listItem.setDeviceUuid(MainActivity.sLocalDeviceId);
                listItem.setSourceDMSId(mCurDeviceId);
                listItem.setFormat(item.format);
                // Duration is integer-divided by 1000, so 180500 becomes 180.
                listItem.setDuration(item.duration / 1000);
                listItem.setAlbum(item.albumName);
                listItem.setAlbumUrl(item.thumbUrl);
                listItem.setArtist(item.artistName);
                listItem.setAlbumArtist(item.albumArtistName);
                listItem.setTrackNo(String.valueOf(item.trackNumber));
                listItem.setComposer(item.composer);
                listItem.setYear(item.year);
                listItem.setDiscNumber(item.discNumber);

                list.add(listItem);
            }
        } else if (previewItemIds != null) {
            DlnaAudio[] itemList = dbManager.getAudio(previewItemIds, 1);
            if (itemList != null) {
                for (DlnaAudio item: itemList) {
                    String url = item.getUrl();
                    item.setGUID((url != null) ? Sys.md5(url) : "");
                    item.setDescription(Sys.GenUID());
                    // Rows loaded by id get source 4 and the same GUID, description and device
                    // tagging as checked items; their other fields keep what getAudio returned.
                    item.setSource(4);
                    item.setDeviceUuid(MainActivity.sLocalDeviceId);
                    item.setSourceDMSId(mCurDeviceId);
                    item.setParentContainerId("0");

                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Converts already-loaded list entries one to one, with no further lookup. An entry is skipped
     * when it is null, has source 1, has direction 2, or is a PlayerAudioInfo whose type is not 0.
     * An empty or fully skipped selection gives an empty list, which the caller still saves.
     * Output keeps the input order.
     */
    public ArrayList<DlnaAudio> getAllSelectedAudioItems(ArrayList<BaseListItem> selectedItemList, int adapter,
            long currentDmsId) {
        DlnaAudio listItem;
        ArrayList<DlnaAudio> newList = new ArrayList<DlnaAudio>();

        Iterator<BaseListItem> iter = selectedItemList.iterator();
        BaseListItem tempItem;
        while (iter.hasNext()) {
            tempItem = iter.next();
            // The null check comes first so the later field reads cannot throw on a null entry.
            if (tempItem == null || tempItem.source == 1
                || tempItem.direction == 2
                ||(tempItem instanceof PlayerAudioInfo) && ((PlayerAudioInfo)tempItem).type!=0)
                continue;

            listItem = new DlnaAudio();
            // Here the GUID is the entry's objectId, not an md5 of the URL as in the other
            // builders.
            listItem.setGUID(tempItem.objectId);
            listItem.setDescription(Sys.GenUID());
            listItem.setSource(tempItem.source);
            listItem.setParentContainerId("0");
            listItem.setTitle(tempItem.title);
            listItem.setYear(tempItem.year);
            listItem.setComposer(tempItem.composer);
            listItem.setDiscNumber(tempItem.discNumber);
            listItem.setUrl(tempItem.url);
            listItem.setDateTaken("");
            listItem.setFileSize(tempItem.size);
            listItem.setProtocolName("");
            listItem.setLocation(tempItem.absolutePath);
            listItem.setAlbumUrl(tempItem.thumbUrl);
            listItem.setTrackNo(String.valueOf(tempItem.trackNumber));
            // Source 4 gets the local device id; any other source that reaches here gets
            // currentDmsId formatted as 16 hex digits.
            if (tempItem.source == 1 || tempItem.source == 4)
                listItem.setDeviceUuid(MainActivity.sLocalDeviceId);
            else
                listItem.setDeviceUuid(String.format("%016x", currentDmsId));
            listItem.setAlbum(tempItem.albumName);
            listItem.setArtist(tempItem.artistName);
            listItem.setGenre(tempItem.genreName);
            listItem.setAlbumArtist(tempItem.albumArtistName);
            // Duration is integer-divided by 1000, as in the other builders.
            listItem.setDuration(tempItem.duration / 1000);

            newList.add(listItem);
        }

        return newList;
    }

    /**
     * Loads the given ids through dbManager.getAudio(ids, 1) and retags each returned object in
     * place with source 4, an md5-of-URL GUID (or ""), a fresh description and the local device
     * id. Unlike the private builder, it sets no source DMS id or parent container id. A null
     * result gives an empty list.
     */
    public ArrayList<DlnaAudio> getAllSelDlnaAudioItems(long[] previewItemIds,
            DBManager dbManager) {
        ArrayList<DlnaAudio> newList = new ArrayList<DlnaAudio>();
        DlnaAudio[] selectedSongArray = dbManager.getAudio(previewItemIds, 1);
        if (selectedSongArray != null) {
            for (int i = 0; i < selectedSongArray.length; i++) {
                DlnaAudio temp = selectedSongArray[i];
                String url = temp.getUrl();
                temp.setSource(4);
                temp.setGUID((url != null) ? Sys.md5(url) : "");
                temp.setDescription(Sys.GenUID());
                temp.setDeviceUuid(MainActivity.sLocalDeviceId);
                newList.add(temp);
            }
        }

        return newList;
    }

    //********get selected song item list from different source end********//

    //********operate playlist start********//
    //create new playlist
    public String addToNewPlaylist(String playlistName, ArrayList<DlnaAudio> newList, long currentDmsId) {
        // Saves the given songs as a new playlist under a fresh UID. The success text is plural
        // when more than one song was added; 0 or 1 songs use the singular string. For example, 3
        // songs give the plural form with count 3 and the playlist name. A failed SaveToDB returns
        // the error text.
        PlayList playList = new PlayList(mContext, Sys.GenUID());
        playList.Name = playlistName;
        playList.UpdateLastModify();
        // SetSongs runs before SaveToDB so the songs are written together with the playlist.
        playList.SetSongs(newList);
        String toast = null;
        if (playList.SaveToDB()) {
            int size = newList.size();
            AnalyticsUtil.getInstance().sendEvent("add_song_to_new_playlist", null, size);
            if (size > 1)
                toast = mContext.getString(R.string.select_playlist_add_success_toast_plural,
                        size, playList.Name);
            else
                toast = mContext.getString(R.string.select_playlist_add_success_toast,
                        size, playList.Name);
            if (Sys.isSignedInAcerCloud(mContext)) {
                playList.SaveToXML(mContext, 1010, toast);
                // Clearing the text after SaveToXML means the calling thread posts nothing in this
                // case.
                toast = null;
            }
        } else {
            toast = mContext.getString(R.string.error);
        }
        return toast;
    }

    // add songs to existing playlist
    public String addToPlaylist(ArrayList<DlnaAudio> newList, int position) {
        // position indexes the list getPlaylists returns. That list is rebuilt from DBManager on
        // every call, so the index must match its order at call time. An index outside the list
        // throws, and AddToPlaylistThread reports that as the error text.
        ArrayList<PlayList> playlists = getPlaylists();
        PlayList playList = playlists.get(position);
        // The modified time is stamped before AddSongsToDB, so it changes even when adding fails.
        playList.UpdateLastModify();
        String toast = null;
        if (playList.AddSongsToDB(newList)) {
            int size = newList.size();
            AnalyticsUtil.getInstance().sendEvent("add_song_to_existing_playlist", null, size);
            if (size > 1)
                toast = mContext.getString(R.string.select_playlist_add_success_toast_plural,
                        newList.size(), playList.Name);
            else
                toast = mContext.getString(R.string.select_playlist_add_success_toast,
                        newList.size(), playList.Name);
            if (Sys.isSignedInAcerCloud(mContext)) {
                playList.SaveToXML(mContext, 1010, toast);
                toast = null;
            }
                
        } else {
            toast = mContext.getString(R.string.error);
        }
        return toast;
    }

    /**
     * Builds a new list on every call from DBManager's ids, loading each playlist separately and
     * leaving out ids that load as null. A null id list gives an empty result, and the order
     * follows the ids.
     */
    public ArrayList<PlayList> getPlaylists() {
        ArrayList<PlayList> mPlaylistList = new ArrayList<PlayList>();
        ArrayList<Long> dbList = mDBManager.getPlaylists();
        if (dbList != null) {
            int dbListSize = dbList.size();
            for (int i = 0; i < dbListSize; i++) {
                PlayList dbitem = mDBManager.getPlaylist(dbList.get(i));
                if (dbitem != null)
                    mPlaylistList.add(dbitem);
            }
        }
        return mPlaylistList;
    }

    /**
     * Starts a thread that creates (SelectType 1) or renames (SelectType 2) a playlist and posts
     * any resulting text to handler; other values do nothing.
     */
    public void startHandlePlaylistOperation(long id, String name, Handler handler, int SelectType) {
        new HandlePlaylistOperationThread(id, name, handler, SelectType).start();
    }

    // add item to playlist thread
    public void startAddToPlaylistByImageDLItem(Handler handler, int position, String listName,
            ArrayList<ImageDLItem> selectedItemList, int adapter, long currentDmsId) {
        // Each ImageDLItem is cast to BaseListItem on the calling thread, so an element of another
        // type throws ClassCastException here, before any thread starts.
        ArrayList<BaseListItem> list = new ArrayList<BaseListItem>();
        for (ImageDLItem imageDlItem :selectedItemList) {
            list.add((BaseListItem) imageDlItem);
        }

        new AddToPlaylistThread(handler, position, listName, list, adapter, currentDmsId).start();
    }

    public void startAddToPlaylistByImageDLItem(Handler handler, int position, String listName,
            ArrayList<ImageDLItem> selectedItemList, int adapter, long currentDmsId,
            long[] previewItemIds, DBManager dbManager) {
        // Same conversion as above, but the thread also receives the preview ids and dbManager.
        ArrayList<BaseListItem> list = new ArrayList<BaseListItem>();
        for (ImageDLItem imageDlItem :selectedItemList) {
            list.add((BaseListItem) imageDlItem);
        }

        new AddToPlaylistThread(handler, position, listName, list, adapter, currentDmsId,
                previewItemIds, dbManager).start();
    }

    /**
     * Position -1 creates a new playlist named listName; any other value adds to that index of
     * getPlaylists.
     */
    public void startAddToPlaylist(Handler handler, int position, String listName,
            ArrayList<BaseListItem> selectedItemList, int adapter, long currentDmsId) {
        new AddToPlaylistThread(handler, position, listName, selectedItemList, adapter,
                currentDmsId).start();
    }

    /**
     * A null dbManager keeps the thread on the library path, and a non-null one switches it to the
     * preview-id path.
     */
    public void startAddToPlaylist(Handler handler, int position, String listName,
            ArrayList<BaseListItem> selectedItemList, int adapter, long currentDmsId,
            long[] previewItemIds, DBManager dbManager) {
        new AddToPlaylistThread(handler, position, listName, selectedItemList, adapter,
                currentDmsId, previewItemIds, dbManager).start();
    }

    /**
     * Always uses the DLNA content path: the checked DLNA items, or the preview ids when that list
     * is empty.
     */
    public void startAddToPlaylist(Handler handler, int position, String listName,
            ArrayList<DlnaContentItem> selectedDlnaItemList, int adapter,
            long[] previewItemIds, DBManager dbManager, String currDeviceId) {
        new AddToPlaylistThread(handler, position, listName, selectedDlnaItemList, adapter,
                previewItemIds, dbManager, currDeviceId).start();
    }

    /**
     * Runs one add operation off the calling thread. The constructor chosen fixes which inputs are
     * set and whether mIsMyLib is true. run then picks one of four builders from that flag and
     * MusicUtils.isContainerType(mAdapter), saves the result, and posts at most one message 1010
     * with the text.
     */
    private class AddToPlaylistThread extends Thread {
        private int mPos;
        private String mListName;
        private int mAdapter;
        /**
         * Device id passed to the library builders; the third constructor leaves it at 0.
         */
        private long mCloudPCId;
        private Handler mHandler;
        private ArrayList<BaseListItem> mSelectedItemList;
        /**
         * Hides the outer DBManager inside this class and is used only by the builders;
         * addToPlaylist and getPlaylists still read the outer one.
         */
        private DBManager mDBManager;
        private long[] mPreviewItemIds;
        private ArrayList<DlnaContentItem> mSelectedDlnaItemList;
        private String mCurrDeviceId;
        /**
         * True selects the BaseListItem builders; false selects the builders working from DLNA
         * items or preview ids.
         */
        private boolean mIsMyLib = true;

        public AddToPlaylistThread(Handler handler, int position, String listName,
                ArrayList<BaseListItem> selectedItemList, int adapter, long currentDmsId) {
            mPos = position;
            mListName = listName;
            mAdapter = adapter;
            mCloudPCId = currentDmsId;
            mSelectedItemList = selectedItemList;
            mHandler = handler;
        }
        public AddToPlaylistThread(Handler handler, int position, String listName,
                ArrayList<BaseListItem> selectedItemList, int adapter, long currentDmsId,
                long[] previewItemIds, DBManager dbManager) {
            mPos = position;
            mListName = listName;
            mAdapter = adapter;
            mCloudPCId = currentDmsId;
            mSelectedItemList = selectedItemList;
            mHandler = handler;
            mPreviewItemIds = previewItemIds;
            mDBManager = dbManager;
            // With a null dbManager this constructor behaves like the first one, except that it
            // also stores the preview ids.
            mIsMyLib = (mDBManager == null);
        }

        public AddToPlaylistThread(Handler handler, int position, String listName,
                ArrayList<DlnaContentItem> selectedDlnaItemList, int adapter,
                long[] previewItemIds, DBManager dbManager, String currDeviceId) {
            mPos = position;
            mListName = listName;
            mAdapter = adapter;
            mSelectedDlnaItemList = selectedDlnaItemList;
            mHandler = handler;
            mPreviewItemIds = previewItemIds;
            mDBManager = dbManager;
            mCurrDeviceId = currDeviceId;
            // The third constructor has no BaseListItem list, so it forces the non-library
            // builders.
            mIsMyLib = false;
        }

        @Override
        public void run() {
            String toast = null;
            boolean exceptionFlag = false;
            try {
                ArrayList<DlnaAudio> newList = null;

                // For adapters that isContainerType accepts, the library path expands each entry
                // into its songs and the other path loads the preview ids. For other adapters each
                // selected item becomes one song.
                if (MusicUtils.isContainerType(mAdapter)) {
                    if (mIsMyLib)
                        newList = getAllSelectedAudioSongs(mSelectedItemList, mAdapter, mCloudPCId);
                    else {
                        // The selection list is not read here; only the preview ids are loaded.
                        newList = getAllSelDlnaAudioItems(mPreviewItemIds, mDBManager);
                        // The ids are dropped after loading; run executes once per thread, so they
                        // are not read again.
                        mPreviewItemIds = null;
                    }
                } else {
                    if (mIsMyLib)
                        newList = getAllSelectedAudioItems(mSelectedItemList, mAdapter,
                            mCloudPCId);
                    else
                        newList = getAllSelectedAudioItems(mSelectedDlnaItemList, mPreviewItemIds, mDBManager, mCurrDeviceId);
                }
                // An empty list still reaches the save step.
                if (newList != null) {
                    // mPos -1 creates a playlist named mListName; any other value is an index into
                    // getPlaylists.
                    if (mPos == -1) {
                        toast = addToNewPlaylist(mListName, newList,
                                mCloudPCId);
                    } else {
                        toast = addToPlaylist(newList, mPos);
                    }
                }
            } catch (Exception e) {
                // Any exception from building or saving replaces the text with the error string.
                // The return skips the normal post, and the finally block sends the error instead,
                // so one message goes out on failure.
                exceptionFlag = true;
                toast = mContext.getString(R.string.error);
                return;
            } finally {
                // On the normal path exceptionFlag stays false and the finally block sends
                // nothing.
                if (exceptionFlag)
                    mHandler.sendMessage(mHandler.obtainMessage(1010,
                            toast));
            }
            // A null text, as when a cloud sign-in sent it through SaveToXML, means no message is
            // sent.
            if (toast != null)
                mHandler.sendMessage(mHandler.obtainMessage(1010,
                        toast));
        }
    }

    /**
     * Runs a create or rename on a background thread and reports through the same message 1010 and
     * the same exception handling as AddToPlaylistThread.
     */
    private class HandlePlaylistOperationThread extends Thread {
        private long mId;
        private String mPlaylistName;
        private Handler mHandler;
        private int mSelectType;

        public HandlePlaylistOperationThread(long Id, String playlistName, Handler handler,
                int selectType) {
            mId = Id;
            mPlaylistName = playlistName;
            mHandler = handler;
            mSelectType = selectType;
        }

        @Override
        public void run() {
            String toast = null;
            boolean exceptionFlag = false;
            try {
                // 1 creates a playlist and 2 renames playlist mId; other types leave the text
                // null, so nothing is posted.
                switch (mSelectType) {
                    case 1:
                        toast = newPlaylist(mId, mPlaylistName);
                        break;
                    case 2:
                        toast = renamePlaylist(mId, mPlaylistName);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // As in AddToPlaylistThread, the finally block posts the error text and the return
                // skips the second post.
                exceptionFlag = true;
                toast = mContext.getString(R.string.error);
                return;
            } finally {
                if (exceptionFlag)
                    mHandler.sendMessage(mHandler.obtainMessage(1010,
                            toast));
            }
            if (toast != null)
                mHandler.sendMessage(mHandler.obtainMessage(1010,
                        toast));
        }
    }
    //********operate playlist end********//
}
