/*
 * Stand-in for the maker's SDK class com.galdador.aop.httpclient.LocalPlayToManager: runs a command
 * line of an app on the cloud PC. The one app here is "LocalPlayMedia" (LocalPlayMedia.exe), a player
 * on the cloud PC with no sound: it loads a track of the cloud-PC folder by object id (file name),
 * plays, pauses, stops and seeks on the cloud PC's own clock, and keeps a volume (0..100).
 * Answers are JSON: {"ErrorCode":0,...}; times are whole seconds.
 */
package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.accounts.SignInActivity;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.CloudPc;

import org.json.JSONException;
import org.json.JSONObject;

import standin.MediaFolder;

public class LocalPlayToManager {
    private static final int OK = 0;
    private static final int ERROR_NO_MEDIA = 1;
    private static final int ERROR_NOT_FOUND = 2;
    private static final int ERROR_BAD_COMMAND = 3;

    // The player on the cloud PC: one per process, as the cloud PC is one machine.
    private static final Object sLock = new Object();
    private static String sObjectId;
    private static long sDurationMs;
    private static long sPositionMs;
    private static long sPlayingSince = -1; // System.nanoTime() when play began, -1 when not playing
    private static int sVolume = 50;

    private final Context mContext;

    public LocalPlayToManager(Context context) {
        mContext = context;
    }

    public CcdiClient.HttpBaseResponse execute(long pcId, String appKey, String minimumVersion, String command,
            String executable) throws AcerCloudException {
        if (SignInActivity.userId(mContext) == 0) {
            throw new AcerCloudException("not logged in");
        }
        if (!CloudPc.is(pcId) || !"LocalPlayMedia".equals(appKey) || !"LocalPlayMedia.exe".equals(executable)) {
            return new CcdiClient.HttpBaseResponse(404, "");
        }
        try {
            return new CcdiClient.HttpBaseResponse(200, run(command == null ? "" : command.trim()).toString());
        } catch (JSONException e) {
            throw new AcerCloudException(e.getMessage());
        }
    }

    private static JSONObject run(String command) throws JSONException {
        JSONObject answer = new JSONObject();
        String name = option(command, "--command");
        synchronized (sLock) {
            int error = OK;
            if ("load".equals(name)) {
                // the object id runs to the end: a file name may hold spaces
                int at = command.indexOf("--objectId ");
                MediaFolder.Track track = at < 0 ? null : CloudPc.track(command.substring(at + 11).trim());
                if (track == null) {
                    error = ERROR_NOT_FOUND;
                } else {
                    sObjectId = track.file.getName();
                    sDurationMs = track.duration;
                    sPositionMs = 0;
                    sPlayingSince = -1;
                }
            } else if (sObjectId == null && !"setStreamVolume".equals(name) && !"stop".equals(name)) {
                error = "play".equals(name) || "pause".equals(name) || "seek".equals(name)
                        || "getStreamDuration".equals(name) || "getStreamPosition".equals(name)
                        ? ERROR_NO_MEDIA : ERROR_BAD_COMMAND;
            } else if ("play".equals(name)) {
                if (sPlayingSince < 0) {
                    if (sDurationMs > 0 && sPositionMs >= sDurationMs) {
                        sPositionMs = 0;
                    }
                    sPlayingSince = System.nanoTime();
                }
            } else if ("pause".equals(name)) {
                sPositionMs = positionMs();
                sPlayingSince = -1;
            } else if ("stop".equals(name)) {
                sPositionMs = 0;
                sPlayingSince = -1;
            } else if ("seek".equals(name)) {
                Integer seconds = number(option(command, "--position"));
                if (seconds == null) {
                    error = ERROR_BAD_COMMAND;
                } else {
                    sPositionMs = Math.max(0, seconds * 1000L);
                    if (sDurationMs > 0) {
                        sPositionMs = Math.min(sDurationMs, sPositionMs);
                    }
                    if (sPlayingSince >= 0) {
                        sPlayingSince = System.nanoTime();
                    }
                }
            } else if ("getStreamDuration".equals(name)) {
                answer.put("Duration", (sDurationMs + 999) / 1000);
            } else if ("getStreamPosition".equals(name)) {
                // whole seconds played; the end of the track reads as its length
                long position = positionMs();
                answer.put("Position", sDurationMs > 0 && position >= sDurationMs
                        ? (sDurationMs + 999) / 1000 : position / 1000);
            } else if ("setStreamVolume".equals(name)) {
                Integer volume = number(option(command, "--volume"));
                if (volume == null) {
                    error = ERROR_BAD_COMMAND;
                } else {
                    sVolume = Math.max(0, Math.min(100, volume));
                }
            } else {
                error = ERROR_BAD_COMMAND;
            }
            answer.put("ErrorCode", error);
        }
        return answer;
    }

    // The position on the cloud PC's clock; playing stops at the end of the track (when its length
    // is known: the tag index may not give it).
    private static long positionMs() {
        if (sPlayingSince < 0) {
            return sPositionMs;
        }
        long position = sPositionMs + (System.nanoTime() - sPlayingSince) / 1000000L;
        if (sDurationMs > 0 && position >= sDurationMs) {
            sPositionMs = sDurationMs;
            sPlayingSince = -1;
            return sDurationMs;
        }
        return position;
    }

    private static String option(String command, String option) {
        String[] words = command.split("\\s+");
        for (int i = 0; i + 1 < words.length; i++) {
            if (words[i].equals(option)) {
                return words[i + 1];
            }
        }
        return null;
    }

    private static Integer number(String s) {
        try {
            return s == null ? null : Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
