/*
 * Stand-in for the maker's background service com.galdador.android_services.CcdiService, which the
 * app starts to sync playlists (extra bundle_process_type 2). The app keeps its playlists itself and
 * the stand-in cloud has no playlist store, so the service logs the request and stops.
 */
package com.galdador.android_services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CcdiService extends Service {
    private static final String TAG = "CcdiService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int type = intent == null ? -1 : intent.getIntExtra("bundle_process_type", -1);
        Log.i(TAG, "process type " + type + ": nothing to sync");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
