package com.galdador.c5music.service;

import com.galdador.cloudmediacorelib.cast.cmp.PacrelableRouteInfo;

interface IMusicPlayerServiceCallback {
    void onRouteAdded(in PacrelableRouteInfo route);
    void onRouteChanged(in PacrelableRouteInfo route);
    void onRouteRemoved(in PacrelableRouteInfo route);
    void onRouteSelected(in PacrelableRouteInfo route);
    void onRouteUnselected(in PacrelableRouteInfo route);
    void onGetRouteListFromService(in List<PacrelableRouteInfo> routeInfos);
    void onVolumeChange(int volume);
}
