/*
 * Stand-in helper (no class of the maker's SDK): the signed-in user's cloud PC, whose music is the
 * folder the setting c5music.cloudpc.music names (read through standin.MediaFolder).
 * Its storage cluster id is derived from the folder's absolute path; a track's object id is its
 * file's name; an album's collection id is "album:" + its name and its object id the name.
 */
package com.galdador.aop.serviceclient;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.MediaFolder;

public final class CloudPc {
    private CloudPc() {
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
