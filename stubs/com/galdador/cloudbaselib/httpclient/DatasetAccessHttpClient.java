/*
 * Stand-in for the maker's base library class DatasetAccessHttpClient: deletes a media file of
 * the cloud PC. The cloud PC is the folder named by the setting c5music.cloudpc.music (objectId =
 * file name); the file goes, and so does its line in the folder's tags.tsv.
 */
package com.galdador.cloudbaselib.httpclient;

import com.galdador.aop.serviceclient.CcdiClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import standin.MediaFolder;

public class DatasetAccessHttpClient {
    /** The local HTTP info, user and dataset only address the real service; the folder needs none. */
    public DatasetAccessHttpClient(CcdiClient.LocalHttpInfo info, String userId, String dataset) {
    }

    /** True when the cloud PC no longer holds the file (deviceId = the cloud PC's storage id). */
    public boolean deleteMediaFile(String objectId, String deviceId, String mediaType) {
        File dir = MediaFolder.dir(MediaFolder.CLOUD_PC);
        if (dir == null || !dir.isDirectory() || objectId == null || objectId.isEmpty()
                || objectId.contains("/") || objectId.equals(MediaFolder.INDEX)) {
            return false;
        }
        long storageId = dir.getAbsolutePath().hashCode() & 0x7fffffffL;
        if (!String.valueOf(storageId).equals(deviceId)) {
            return false;
        }
        synchronized (MediaFolder.class) {
            File file = new File(dir, objectId);
            if (file.exists() && !file.delete()) {
                return false;
            }
            removeIndexLine(new File(dir, MediaFolder.INDEX), objectId);
        }
        return true;
    }

    private static void removeIndexLine(File index, String fileName) {
        if (!index.isFile()) {
            return;
        }
        List<String> kept = new ArrayList<String>();
        boolean removed = false;
        int fileColumn = 0;
        try (BufferedReader r = new BufferedReader(new FileReader(index))) {
            String line = r.readLine();
            if (line == null) {
                return;
            }
            kept.add(line);
            String[] header = line.split("\t");
            for (int i = 0; i < header.length; i++) {
                if (header[i].trim().equals("file")) {
                    fileColumn = i;
                }
            }
            while ((line = r.readLine()) != null) {
                String[] cells = line.split("\t", -1);
                if (cells.length > fileColumn && cells[fileColumn].equals(fileName)) {
                    removed = true;
                } else {
                    kept.add(line);
                }
            }
        } catch (IOException e) {
            return;
        }
        if (!removed) {
            return;
        }
        try (Writer w = new FileWriter(index)) {
            for (String line : kept) {
                w.write(line);
                w.write('\n');
            }
        } catch (IOException e) {
            // the file is gone; a stale index line only names a missing file
        }
    }
}
