/*
 * Stand-in helper (no class of the maker's SDK): the signed-in user's cloud PC, whose music is the
 * folder the setting c5music.cloudpc.music names (read through standin.MediaFolder).
 * Its storage cluster id is derived from the folder's absolute path; a track's object id is its
 * file's name; an album's collection id is "album:" + its name and its object id the name.
 * Its power state is what the cloud service publishes: the global preference
 * cloud_pc_device_connection_state (1 unreachable, 2 online, 3 asleep) and the state-changed broadcast.
 */
package com.galdador.aop.serviceclient;

import android.content.Context;
import android.content.Intent;

import com.galdador.aop.util.GlobalPreferencesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.MediaFolder;

public final class CloudPc {
    public static final int STATE_UNREACHABLE = 1;
    public static final int STATE_ONLINE = 2;
    public static final int STATE_ASLEEP = 3;
    private static final String KEY_STATE = "cloud_pc_device_connection_state";

    private CloudPc() {
    }

    public static int state(Context context) {
        return GlobalPreferencesManager.getInt(context, KEY_STATE, STATE_ONLINE);
    }

    /** The cloud PC becomes unreachable, online or asleep: its state is stored and broadcast. */
    public static void setState(Context context, int state) {
        GlobalPreferencesManager.putInt(context, KEY_STATE, state);
        context.sendBroadcast(new Intent("com.galdador.ccd.action.ACTION_CLOUDPC_CONNECTION_STATE_CHANGED")
                .putExtra("com.galdador.ccd.extra.EXTRA_CLOUDPC_CONNECTION_STATE", state));
    }

    /** The cloud service finds the user's cloud PC: it stores the PC's id and tells the apps. */
    public static void announce(Context context) {
        GlobalPreferencesManager.putLong(context, "cloud_pc_device_id", clusterId());
        context.sendBroadcast(new Intent("com.galdador.ccd.action.ACTION_PSN_CREATED"));
    }

    public static void setAwake(Context context, boolean awake) {
        setState(context, awake ? STATE_ONLINE : STATE_ASLEEP);
    }

    /** The cloud-PC folder, or null when the setting names no folder. */
    public static File folder() {
        File dir = MediaFolder.dir(MediaFolder.CLOUD_PC);
        return dir != null && dir.isDirectory() ? dir : null;
    }

    /** The cloud PC's storage cluster id, or -1 when there is no cloud PC. */
    public static long clusterId() {
        File dir = folder();
        return dir == null ? -1 : dir.getAbsolutePath().hashCode() & 0x7fffffffL;
    }

    /** True when a cloud PC exists and has this id. */
    public static boolean is(long pcId) {
        long id = clusterId();
        return id != -1 && id == pcId;
    }

    public static List<MediaFolder.Track> tracks() {
        File dir = folder();
        return dir == null ? new ArrayList<MediaFolder.Track>() : MediaFolder.read(dir);
    }

    /** The track whose object id (file name) this is, or null. */
    public static MediaFolder.Track track(String objectId) {
        if (objectId == null) {
            return null;
        }
        for (MediaFolder.Track t : tracks()) {
            if (t.file.getName().equals(objectId)) {
                return t;
            }
        }
        return null;
    }

    public static String collectionId(String albumName) {
        return albumName == null || albumName.isEmpty() ? null : "album:" + albumName;
    }

    /** The albums by name, in the order of their first track, each with that first track. */
    public static Map<String, MediaFolder.Track> albums() {
        Map<String, MediaFolder.Track> albums = new LinkedHashMap<>();
        for (MediaFolder.Track t : tracks()) {
            if (t.album != null && !t.album.isEmpty() && !albums.containsKey(t.album)) {
                albums.put(t.album, t);
            }
        }
        return albums;
    }
}
