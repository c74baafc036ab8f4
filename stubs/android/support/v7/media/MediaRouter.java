/*
 * Stand-in for the support library's android.support.v7.media.MediaRouter (not in the support 28
 * jars here): holds the routes PlayToRouteManager adds, selects one, and tells its callbacks.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public final class MediaRouter {

    private static final WeakHashMap<Context, MediaRouter> sRouters = new WeakHashMap<>();

    private final List<RouteInfo> mRoutes = new ArrayList<>();
    private final List<Callback> mCallbacks = new ArrayList<>();
    private RouteInfo mDefaultRoute;
    private RouteInfo mSelectedRoute;

    private MediaRouter() {
    }

    /** One router per application, like the real one; call it on one thread. */
    public static MediaRouter getInstance(Context context) {
        // The support library's getInstance throws IllegalStateException when called off the main
        // thread; this stub does no thread check.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (sRouters) {
            MediaRouter router = sRouters.get(app);
            if (router == null) {
                router = new MediaRouter();
                sRouters.put(app, router);
            }
            return router;
        }
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(mRoutes);
    }

    public RouteInfo getDefaultRoute() {
        return mDefaultRoute;
    }

    public RouteInfo getSelectedRoute() {
        return mSelectedRoute;
    }

    /**
     * This stub takes no MediaRouteSelector; the support library's addCallback needs one and
     * reports only the routes that match it.
     */
    public void addCallback(Callback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /** Adds a route (in place of a route provider); the first default route added becomes selected. */
    public void addRoute(RouteInfo route) {
        if (mRoutes.contains(route)) {
            return;
        }
        route.mRouter = this;
        mRoutes.add(route);
        if (route.mDefault && mDefaultRoute == null) {
            mDefaultRoute = route;
        }
        for (Callback cb : callbacks()) {
            cb.onRouteAdded(this, route);
        }
        if (mSelectedRoute == null && route == mDefaultRoute) {
            selectRoute(route);
        }
    }

    /** Removes a route; when it was selected, the default route is selected instead. */
    public void removeRoute(RouteInfo route) {
        if (!mRoutes.contains(route)) {
            return;
        }
        if (route == mSelectedRoute) {
            if (mDefaultRoute != null && mDefaultRoute != route) {
                selectRoute(mDefaultRoute);
            } else {
                mSelectedRoute = null;
            }
        }
        if (route == mDefaultRoute) {
            mDefaultRoute = null;
        }
        mRoutes.remove(route);
        for (Callback cb : callbacks()) {
            cb.onRouteRemoved(this, route);
        }
        route.mRouter = null;
    }

    public void selectRoute(RouteInfo route) {
        if (route == null || route == mSelectedRoute || !mRoutes.contains(route)) {
            return;
        }
        RouteInfo old = mSelectedRoute;
        mSelectedRoute = route;
        if (old != null) {
            for (Callback cb : callbacks()) {
                cb.onRouteUnselected(this, old);
            }
        }
        for (Callback cb : callbacks()) {
            cb.onRouteSelected(this, route);
        }
    }

    private List<Callback> callbacks() {
        return new ArrayList<>(mCallbacks);
    }

    public static class RouteInfo {
        private final String mId;
        private final String mName;
        private final String mDescription;
        private final Bundle mExtras;
        private final boolean mDefault;
        private final Display mPresentationDisplay;
        private final int mVolumeMax;
        private int mVolume;
        MediaRouter mRouter;

        /** extras carry what the route's provider says about it; display only for a presentation route. */
        public RouteInfo(String id, String name, String description, Bundle extras, boolean isDefault,
                Display presentationDisplay, int volume, int volumeMax) {
            mId = id;
            mName = name;
            mDescription = description;
            mExtras = extras != null ? extras : new Bundle();
            mDefault = isDefault;
            mPresentationDisplay = presentationDisplay;
            mVolume = volume;
            mVolumeMax = volumeMax;
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public boolean isDefault() {
            return mDefault;
        }

        public boolean isSelected() {
            return mRouter != null && mRouter.mSelectedRoute == this;
        }

        public Display getPresentationDisplay() {
            return mPresentationDisplay;
        }

        public int getVolume() {
            return mVolume;
        }

        public int getVolumeMax() {
            return mVolumeMax;
        }

        public void select() {
            if (mRouter != null) {
                mRouter.selectRoute(this);
            }
        }

        /** Sets the volume the route reports and tells the router's callbacks. */
        public void requestSetVolume(int volume) {
            // This stub stores the clamped volume and reports it at once. The support library's
            // requestSetVolume only passes the request to the route's provider, and getVolume
            // changes when the provider reports back.
            int v = Math.max(0, Math.min(mVolumeMax, volume));
            if (v == mVolume) {
                return;
            }
            mVolume = v;
            if (mRouter != null) {
                for (Callback cb : mRouter.callbacks()) {
                    cb.onRouteVolumeChanged(mRouter, this);
                }
            }
        }

        @Override
        public String toString() {
            return "RouteInfo{" + mId + ", " + mName + "}";
        }
    }

    public static abstract class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteVolumeChanged(MediaRouter router, RouteInfo route) {
        }
    }
}
