/*
 * Stand-in for the maker's media library class StreamVolMgr: static AudioManager wrappers for
 * stream volume and ringer mode.
 */
package com.galdador.cloudmediacorelib.utility;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class StreamVolMgr {

    private static final String TAG = "StreamVolMgr";

    private static AudioManager am(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static int getStreamMaxVolume(Context context, int streamType) {
        return am(context).getStreamMaxVolume(streamType);
    }

    public static int getStreamVolume(Context context, int streamType) {
        return am(context).getStreamVolume(streamType);
    }

    public static void setStreamVolume(Context context, int streamType, int index, int flags) {
        try {
            am(context).setStreamVolume(streamType, index, flags);
        } catch (SecurityException e) {
            Log.w(TAG, "setStreamVolume refused: " + e.getMessage());
        }
    }

    public static boolean isNormalRingerMode(Context context) {
        return am(context).getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    public static void setRingerMode(Context context, int ringerMode) {
        // Leaving Do Not Disturb needs a permission the app may not hold.
        try {
            am(context).setRingerMode(ringerMode);
        } catch (SecurityException e) {
            Log.w(TAG, "setRingerMode refused: " + e.getMessage());
        }
    }
}
