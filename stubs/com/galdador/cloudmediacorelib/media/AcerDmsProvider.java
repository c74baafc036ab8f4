/*
 * Stand-in for the maker's media library class AcerDmsProvider: the maker's media-server app on the
 * device. That app is not installed here, so it reports so and has nothing to start, stop or ask.
 */
package com.galdador.cloudmediacorelib.media;

import android.content.Context;

public final class AcerDmsProvider {

    private AcerDmsProvider() {
    }

    public static boolean isAcerMediaServerInstalled(Context context) {
        return false;
    }

    /** Would ask the media server whether it takes part in DLNA; without it there is no answer. */
    public static void checkAcerMediaServer(Context context) {
    }

    public static void startAcerMediaServer(Context context) {
    }

    public static void stopAcerMediaServer(Context context) {
    }

    /** The media server's DLNA uuid; null as none is installed. */
    public static String getAcerMediaServerUuid(Context context) {
        return null;
    }

    public static void queryAcerMediaServerContentUrl(Context context, String id) {
    }
}
