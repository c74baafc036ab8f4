/*
 * Stand-in for the maker's media library class PlayList: a playlist and its songs, kept in
 * DBManager's database. SaveToXML/DeleteFromXML save it to the cloud stand-in (an XML file under
 * playlists/ in the cloud-PC folder) and end with the SAVE_PLAYLIST_COMPLETE broadcast.
 */
package com.galdador.cloudmediacorelib.cache.data;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.galdador.cloudbaselib.component.downloader.PinManager;
import com.galdador.cloudbaselib.component.imgcache.ImageDLItem;
import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.MediaFolder;

public class PlayList {
    private static final String TAG = "PlayList";

    public String Name;
    public long SavedDBId = -1;
    public long LastModify;
    public int albumArtSource;
    public String albumArtUrl;
    public String deviceId;

    private final Context mContext;
    private final String mGuid;
    private ArrayList<DlnaAudio> mSongs = new ArrayList<>();
    // the song order as stored, to tell unsaved moves
    private ArrayList<DlnaAudio> mSavedOrder = new ArrayList<>();

    public PlayList(Context context, String uid) {
        mContext = context;
        mGuid = uid;
    }

    /** A playlist read from the database. */
    public PlayList(Context context, String uid, long dbId, String name, long lastModify, ArrayList<DlnaAudio> songs) {
        this(context, uid);
        SavedDBId = dbId;
        Name = name;
        LastModify = lastModify;
        mSongs = songs;
        mSavedOrder = new ArrayList<>(songs);
        updateArt();
    }

    private DBManager db() {
        return new DBManager(mContext);
    }

    public ArrayList<DlnaAudio> GetSongs() {
        return mSongs;
    }

    /** The songs a new playlist is saved with. */
    public void SetSongs(ArrayList<DlnaAudio> songs) {
        mSongs = new ArrayList<>(songs);
        updateArt();
    }

    public void UpdateLastModify() {
        LastModify = System.currentTimeMillis();
    }

    public boolean SaveToDB() {
        if (SavedDBId >= 0) {
            db().setPlaylistInfo(SavedDBId, Name, LastModify);
            return true;
        }
        long id = db().insertPlaylist(mGuid, Name, LastModify);
        if (id < 0) {
            return false;
        }
        SavedDBId = id;
        boolean ok = db().addPlaylistSongs(id, mSongs, 0);
        mSavedOrder = new ArrayList<>(mSongs);
        return ok;
    }

    public boolean SetName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        Name = name;
        if (SavedDBId >= 0) {
            db().setPlaylistInfo(SavedDBId, Name, LastModify);
        }
        return true;
    }

    public boolean AddSongsToDB(ArrayList<DlnaAudio> songs) {
        if (SavedDBId < 0 || !db().addPlaylistSongs(SavedDBId, songs, mSongs.size())) {
            return false;
        }
        mSongs.addAll(songs);
        mSavedOrder.addAll(songs);
        db().setPlaylistInfo(SavedDBId, Name, LastModify);
        updateArt();
        return true;
    }

    public boolean DeleteSongsFromDB(ArrayList<DlnaAudio> songs) {
        if (SavedDBId < 0) {
            return false;
        }
        boolean ok = db().deletePlaylistSongs(SavedDBId, songs);
        mSongs.removeAll(songs);
        mSavedOrder.removeAll(songs);
        // the remaining songs keep places 0..n-1
        db().setPlaylistOrder(mSavedOrder);
        db().setPlaylistInfo(SavedDBId, Name, LastModify);
        updateArt();
        return ok;
    }

    public boolean DeleteFromDB() {
        boolean ok = SavedDBId >= 0 && db().deletePlaylist(SavedDBId);
        SavedDBId = -1;
        return ok;
    }

    /** Moves a song within the list; kept unsaved until applyUnsavedReorderAction. */
    public void MoveSongsInList(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= mSongs.size() || to >= mSongs.size()) {
            return;
        }
        mSongs.add(to, mSongs.remove(from));
    }

    public boolean IsOrderChanged() {
        return !mSongs.equals(mSavedOrder);
    }

    /** Stores the moved order; returns how many songs changed place. */
    public int applyUnsavedReorderAction() {
        if (SavedDBId < 0 || !IsOrderChanged()) {
            return 0;
        }
        int changed = db().setPlaylistOrder(mSongs);
        mSavedOrder = new ArrayList<>(mSongs);
        updateArt();
        return changed;
    }

    public void release() {
        mSongs = new ArrayList<>();
        mSavedOrder = new ArrayList<>();
    }

    /** The songs the playlist shows for this account state (as the content list filters them). */
    public int getSongCount(String localDeviceId, String cloudDeviceId, boolean hasAccount) {
        return shownSongs(localDeviceId, cloudDeviceId, hasAccount).size();
    }

    /** As above; with hideOnline, cloud songs count only when they are kept on the device. */
    public int getSongCount(String localDeviceId, String cloudDeviceId, long cloudPCId, boolean hasAccount,
            boolean hideOnline) {
        List<DlnaAudio> shown = shownSongs(localDeviceId, cloudDeviceId, hasAccount);
        if (!hideOnline || !hasAccount || cloudPCId == -1) {
            return shown.size();
        }
        int count = 0;
        ArrayList<ImageDLItem> cloudItems = new ArrayList<>();
        for (DlnaAudio a : shown) {
            if (isCloud(a, cloudDeviceId)) {
                ImageDLItem item = new ImageDLItem();
                item.objectId = a.getGUID();
                cloudItems.add(item);
            } else if (a.getSource() == 4) {
                count++;
            }
        }
        new PinManager(mContext).checkItemPinStatusByObjectId(cloudItems);
        for (ImageDLItem item : cloudItems) {
            if (item.status == 8) {
                count++;
            }
        }
        return count;
    }

    private List<DlnaAudio> shownSongs(String localDeviceId, String cloudDeviceId, boolean hasAccount) {
        List<DlnaAudio> shown = new ArrayList<>();
        for (DlnaAudio a : mSongs) {
            String dev = a.getDeviceUuid();
            if (a.getGUID() == null || dev == null
                    || !(dev.equalsIgnoreCase(cloudDeviceId) || dev.equalsIgnoreCase(localDeviceId))) {
                continue;
            }
            int source = isCloud(a, cloudDeviceId) ? 2 : a.getSource();
            if (hasAccount ? source == 1 : source == 2) {
                continue;
            }
            shown.add(a);
        }
        return shown;
    }

    private static boolean isCloud(DlnaAudio a, String cloudDeviceId) {
        return cloudDeviceId != null && cloudDeviceId.equalsIgnoreCase(a.getDeviceUuid()) || a.getSource() == 2;
    }

    // the playlist's art: that of its first song with art
    private void updateArt() {
        albumArtUrl = null;
        albumArtSource = 0;
        deviceId = null;
        for (DlnaAudio a : mSongs) {
            if (a.getAlbumUrl() != null && !a.getAlbumUrl().isEmpty()) {
                albumArtUrl = a.getAlbumUrl();
                albumArtSource = a.getSource();
                deviceId = a.getDeviceUuid();
                return;
            }
        }
        if (!mSongs.isEmpty()) {
            albumArtSource = mSongs.get(0).getSource();
            deviceId = mSongs.get(0).getDeviceUuid();
        }
    }

    // ---- the cloud copy ---------------------------------------------------------------------

    public void SaveToXML(Context context, int handleMsg, String returnStr) {
        File file = cloudFile(context);
        boolean ok = false;
        if (file != null && (file.getParentFile().isDirectory() || file.getParentFile().mkdirs())) {
            try (OutputStream out = new FileOutputStream(file)) {
                writeXml(out);
                ok = true;
            } catch (IOException e) {
                Log.w(TAG, "cannot save " + file + ": " + e);
            }
        }
        broadcastComplete(context, ok, handleMsg, returnStr);
    }

    public void DeleteFromXML(Context context, int handleMsg, String returnStr) {
        File file = cloudFile(context);
        boolean ok = file != null && (!file.exists() || file.delete());
        broadcastComplete(context, ok, handleMsg, returnStr);
    }

    // the file on the signed-in user's cloud PC, or null when there is none
    private File cloudFile(Context context) {
        File dir = MediaFolder.dir(MediaFolder.CLOUD_PC);
        if (dir == null || !dir.isDirectory() || !Sys.isSignedInAcerCloud(context)) {
            return null;
        }
        return new File(new File(dir, "playlists"), mGuid + ".xml");
    }

    private void writeXml(OutputStream out) throws IOException {
        XmlSerializer x = Xml.newSerializer();
        x.setOutput(out, "UTF-8");
        x.startDocument("UTF-8", true);
        x.startTag(null, "playlist");
        attr(x, "guid", mGuid);
        attr(x, "name", Name);
        attr(x, "lastModify", String.valueOf(LastModify));
        for (DlnaAudio a : mSongs) {
            x.startTag(null, "song");
            attr(x, "guid", a.getGUID());
            attr(x, "title", a.getTitle());
            attr(x, "album", a.getAlbum());
            attr(x, "artist", a.getArtist());
            attr(x, "genre", a.getGenre());
            attr(x, "duration", String.valueOf(a.getDuration()));
            attr(x, "source", String.valueOf(a.getSource()));
            attr(x, "deviceId", a.getDeviceUuid());
            attr(x, "url", a.getUrl());
            x.endTag(null, "song");
        }
        x.endTag(null, "playlist");
        x.endDocument();
    }

    private static void attr(XmlSerializer x, String name, String value) throws IOException {
        if (value != null) {
            x.attribute(null, name, value);
        }
    }

    private static void broadcastComplete(Context context, boolean ok, int handleMsg, String returnStr) {
        Intent i = new Intent("com.galdador.ccd.action.SAVE_PLAYLIST_COMPLETE");
        i.setPackage(context.getPackageName());
        i.putExtra("com.galdador.ccd.extra.SAVE_PLAYLIST_COMPLETE", ok);
        i.putExtra("com.galdador.ccd.extra.HANDLE_MSG", handleMsg);
        i.putExtra("com.galdador.ccd.extra.RETURN_STRING", returnStr);
        context.sendBroadcast(i);
    }
}
