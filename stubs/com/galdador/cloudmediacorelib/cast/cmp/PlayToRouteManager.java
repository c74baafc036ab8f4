/*
 * Stand-in for the maker's media library class PlayToRouteManager: keeps the play-to routes (this
 * device, the cast receiver stand-in, a presentation display, the DLNA renderers, the cloud PC) in
 * the MediaRouter, selects them, and sends media to the cast receiver stand-in.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Display;

import com.galdador.cloudbaselib.utility.Sys;
import com.galdador.cloudmediacorelib.cache.DBManager;
import com.galdador.cloudmediacorelib.cache.data.DlnaDevice;
import com.google.android.gms.cast.ApplicationMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.MediaFolder;

public class PlayToRouteManager {

    private static final String TAG = "PlayToRouteManager";

    // the route types the player service switches on
    public static final int ROUTE_TYPE_NONE = -2;
    public static final int ROUTE_TYPE_LOCAL = -1;
    public static final int ROUTE_TYPE_CHROMECAST = 0;
    public static final int ROUTE_TYPE_MIRACAST = 1;
    public static final int ROUTE_TYPE_DMR = 2;
    public static final int ROUTE_TYPE_CLOUD_PC = 3;

    private static final String EXTRA_ROUTE_TYPE = "com.galdador.cloudmediacorelib.extra.ROUTE_TYPE";
    private static final String LOCAL_ROUTE_ID = "local";
    private static final String CAST_ROUTE_ID = "cast";
    private static final int CAST_VOLUME_MAX = 100;

    /** What the selected remote player reports: position and duration in ms, cast player state, volume 0..1. */
    public static class StatusHolder {
        public long streamPosition;
        public long streamDuration;
        public int playerState;
        public double volume;
    }

    private final Context mContext;
    private final Handler mHandler;
    private MediaRouter mRouter;
    private final Map<String, MediaRouter.RouteInfo> mRoutes = new LinkedHashMap<>();
    private CustomMediaRouteListener mListener;
    private DisplayManager mDisplayManager;

    private final CastReceiver mReceiver;
    private boolean mSessionStarted;
    private String mPendingUrl;
    private int mPendingPosition;

    public PlayToRouteManager(Context context, Handler handler) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mHandler = handler;
        mReceiver = new CastReceiver(new CastReceiver.OnErrorListener() {
            @Override
            public void onLoadFailed(String url) {
                // a cast receiver that cannot play the media: fall back to this device
                runOnHandler(new Runnable() {
                    @Override
                    public void run() {
                        if (getSelectRouteType() == ROUTE_TYPE_CHROMECAST) {
                            selectDefaultRoute();
                        }
                    }
                });
            }
        });
    }

    public static void sendPausePlaybackBroadcast(Context context) {
        // app type 0: the music player has the second display
        Intent intent = new Intent("com.galdador.cloudmediacore.ACTION_PAUSE_PLAYBACK");
        intent.putExtra("com.galdador.cloudmediacore.EXTRA_APP_TYPE", 0);
        context.sendBroadcast(intent);
    }

    public static int getRouteType(MediaRouter.RouteInfo route) {
        return route == null ? ROUTE_TYPE_NONE : route.getExtras().getInt(EXTRA_ROUTE_TYPE, ROUTE_TYPE_NONE);
    }

    /** The route of this device (selected by default). */
    public static MediaRouter.RouteInfo newLocalRoute(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = am == null ? 0 : am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = am == null ? 0 : am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return new MediaRouter.RouteInfo(LOCAL_ROUTE_ID, "This device", null, type(ROUTE_TYPE_LOCAL), true, null, volume, max);
    }

    public void onCreate() {
        mRouter = MediaRouter.getInstance(mContext);
        mRouter.addCallback(mRouterCallback);
        MediaRouter.RouteInfo local = newLocalRoute(mContext);
        mRoutes.put(local.getId(), local);
        mRouter.addRoute(local);
        mDisplayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        if (mDisplayManager != null) {
            mDisplayManager.registerDisplayListener(mDisplayListener, mHandler);
        }
        AccountManager.get(mContext).addOnAccountsUpdatedListener(mAccountsListener, mHandler, false);
        refreshRoutes();
    }

    public void onDestroy() {
        if (mDisplayManager != null) {
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
        AccountManager.get(mContext).removeOnAccountsUpdatedListener(mAccountsListener);
        mRouter.removeCallback(mRouterCallback);
        mReceiver.stop();
        mSessionStarted = false;
        List<MediaRouter.RouteInfo> routes = new ArrayList<>(mRoutes.values());
        for (int i = routes.size() - 1; i >= 0; i--) {
            mRouter.removeRoute(routes.get(i));
        }
        mRoutes.clear();
    }

    public void setAppMediaRouteListener(CustomMediaRouteListener listener) {
        mListener = listener;
    }

    /** -1: no client is interested; otherwise look for routes again. */
    public void changeCallbackMode(int mode) {
        if (mode >= 0) {
            refreshRoutes();
        }
    }

    /** The DLNA stack saw a renderer come or go. */
    public void refreshDmr() {
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                refreshRoutes();
            }
        });
    }

    public String getSelectedRouteId() {
        MediaRouter.RouteInfo route = mRouter == null ? null : mRouter.getSelectedRoute();
        return route == null ? "" : route.getId();
    }

    public int getSelectRouteType() {
        return getRouteType(mRouter == null ? null : mRouter.getSelectedRoute());
    }

    public void setRouteById(String id) {
        MediaRouter.RouteInfo route = mRoutes.get(id);
        if (route == null) {
            Log.w(TAG, "no route " + id);
            return;
        }
        mRouter.selectRoute(route);
    }

    public void selectDefaultRoute() {
        if (mRouter != null && mRouter.getDefaultRoute() != null) {
            mRouter.selectRoute(mRouter.getDefaultRoute());
        }
    }

    public List<PacrelableRouteInfo> getPacrelableRoutes() {
        List<PacrelableRouteInfo> list = new ArrayList<>();
        for (MediaRouter.RouteInfo route : mRoutes.values()) {
            list.add(new PacrelableRouteInfo(route));
        }
        return list;
    }

    // ---- the cast receiver ----

    /** Plays url on the cast receiver from position (ms); kept until the session starts when it has not yet. */
    public void setMedia(String title, String url, String artUrl, int position, String contentType) {
        Log.i(TAG, "setMedia " + contentType + " \"" + title + "\" " + url + ", art " + artUrl);
        if (mSessionStarted) {
            mPendingUrl = null;
            mReceiver.load(url, position);
        } else {
            mPendingUrl = url;
            mPendingPosition = position;
        }
    }

    /** Drops media not yet sent to the receiver. */
    public void clearMedia() {
        mPendingUrl = null;
    }

    public void pause() {
        mReceiver.pause();
    }

    public void resume() {
        mReceiver.play();
    }

    public void seekTo(int position) {
        mReceiver.seek(position);
    }

    public void onSetVolume(double volume) {
        mReceiver.setVolume(volume);
        MediaRouter.RouteInfo cast = mRoutes.get(CAST_ROUTE_ID);
        if (cast != null) {
            cast.requestSetVolume((int) Math.round(mReceiver.getVolume() * CAST_VOLUME_MAX));
        }
    }

    public StatusHolder getCurrentStatus() {
        StatusHolder holder = new StatusHolder();
        mReceiver.status(holder);
        return holder;
    }

    private void startSession() {
        mSessionStarted = true;
        if (mPendingUrl != null) {
            mReceiver.load(mPendingUrl, mPendingPosition);
            mPendingUrl = null;
        }
        if (mListener != null) {
            mListener.onSessionStarted(new ApplicationMetadata("Music receiver"));
        }
    }

    private void endSession() {
        mSessionStarted = false;
        mPendingUrl = null;
        mReceiver.stop();
    }

    // ---- routes ----

    private void refreshRoutes() {
        if (mRouter == null) {
            return;
        }
        Map<String, MediaRouter.RouteInfo> found = new LinkedHashMap<>();
        MediaRouter.RouteInfo cast = mRoutes.get(CAST_ROUTE_ID);
        found.put(CAST_ROUTE_ID, cast != null ? cast : new MediaRouter.RouteInfo(CAST_ROUTE_ID, "Cast receiver",
                "Cast receiver", type(ROUTE_TYPE_CHROMECAST), false, null,
                (int) Math.round(mReceiver.getVolume() * CAST_VOLUME_MAX), CAST_VOLUME_MAX));
        Display display = presentationDisplay();
        if (display != null) {
            String id = "display:" + display.getDisplayId();
            found.put(id, new MediaRouter.RouteInfo(id, display.getName(), "Second display",
                    type(ROUTE_TYPE_MIRACAST), false, display, 0, 0));
        }
        for (MediaRouter.RouteInfo dmr : dmrRoutes()) {
            found.put(dmr.getId(), dmr);
        }
        MediaRouter.RouteInfo cloudPc = cloudPcRoute();
        if (cloudPc != null) {
            found.put(cloudPc.getId(), cloudPc);
        }

        for (MediaRouter.RouteInfo route : new ArrayList<>(mRoutes.values())) {
            if (!route.isDefault() && !found.containsKey(route.getId())) {
                mRoutes.remove(route.getId());
                mRouter.removeRoute(route);
            }
        }
        for (MediaRouter.RouteInfo route : found.values()) {
            if (!mRoutes.containsKey(route.getId())) {
                mRoutes.put(route.getId(), route);
                mRouter.addRoute(route);
                if (getRouteType(route) == ROUTE_TYPE_MIRACAST) {
                    // a new presentation display takes the media, as the system router does
                    mRouter.selectRoute(route);
                }
            }
        }
    }

    private Display presentationDisplay() {
        if (mDisplayManager == null) {
            return null;
        }
        Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays == null || displays.length == 0 ? null : displays[0];
    }

    /** The DLNA renderers the DLNA stack has found (kept in DBManager); the description is the renderer's uuid. */
    private List<MediaRouter.RouteInfo> dmrRoutes() {
        List<MediaRouter.RouteInfo> routes = new ArrayList<>();
        for (DlnaDevice d : new DBManager(mContext).getDevices(DlnaDevice.TYPE_RENDERER)) {
            routes.add(new MediaRouter.RouteInfo("dmr:" + d.getUuid(), d.getDeviceName(), d.getUuid(),
                    type(ROUTE_TYPE_DMR), false, null, 0, 0));
        }
        return routes;
    }

    /** The signed-in user's cloud PC, when the cloud PC setting names a folder. */
    private MediaRouter.RouteInfo cloudPcRoute() {
        File dir = MediaFolder.dir(MediaFolder.CLOUD_PC);
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        if (!Sys.isSignedInAcerCloud(mContext)) {
            return null;
        }
        long clusterId = dir.getAbsolutePath().hashCode() & 0x7fffffffL;
        return new MediaRouter.RouteInfo("cloudpc:" + clusterId, "Cloud PC", String.valueOf(clusterId),
                type(ROUTE_TYPE_CLOUD_PC), false, null, 0, 0);
    }

    private static Bundle type(int routeType) {
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_ROUTE_TYPE, routeType);
        return extras;
    }

    private void runOnHandler(Runnable r) {
        if (Looper.myLooper() == mHandler.getLooper()) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }

    // signing in or out brings or takes the cloud PC route
    private final OnAccountsUpdateListener mAccountsListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            refreshRoutes();
        }
    };

    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            refreshRoutes();
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            refreshRoutes();
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    };

    private final MediaRouter.Callback mRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            if (mListener != null) {
                mListener.onRouteAdded(route);
            }
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            if (mListener != null) {
                mListener.onRouteRemoved(route);
            }
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (mListener != null) {
                mListener.onRouteSelected(route);
            }
            if (getRouteType(route) == ROUTE_TYPE_CHROMECAST) {
                // the receiver application starts a moment after the route is chosen
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // No Cast connection is made here: the session counts as started on this
                        // later turn of the handler, with no device involved. With the Google Cast
                        // SDK, the receiver application is launched on the device, and that launch
                        // can fail.
                        if (getSelectRouteType() == ROUTE_TYPE_CHROMECAST && !mSessionStarted) {
                            startSession();
                        }
                    }
                });
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (mListener != null) {
                mListener.onRouteUnselected(route);
            }
            if (getRouteType(route) == ROUTE_TYPE_CHROMECAST) {
                endSession();
            }
        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            if (mListener != null) {
                mListener.onRouteVolumeChanged(route);
            }
        }
    };
}
