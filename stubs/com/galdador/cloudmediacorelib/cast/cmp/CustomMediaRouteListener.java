/*
 * Stand-in for the maker's media library interface CustomMediaRouteListener: the route and cast
 * session events PlayToRouteManager passes on to the player service.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

public interface CustomMediaRouteListener {

    void onRouteAdded(MediaRouter.RouteInfo route);

    void onRouteRemoved(MediaRouter.RouteInfo route);

    void onRouteChanged(MediaRouter.RouteInfo route);

    void onRouteSelected(MediaRouter.RouteInfo route);

    void onRouteUnselected(MediaRouter.RouteInfo route);

    void onRouteVolumeChanged(MediaRouter.RouteInfo route);

    void onRoutePresentationDisplayChanged(MediaRouter.RouteInfo route);

    void onSessionStarted(ApplicationMetadata metaData);
}
