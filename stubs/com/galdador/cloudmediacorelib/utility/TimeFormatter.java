/*
 * Stand-in for the maker's media library class TimeFormatter: the player clock text. The app's
 * own utility.TimeFormatter.makeShortTimeString already gives "mm:ss" / "hh:mm:ss", so it serves.
 */
package com.galdador.cloudmediacorelib.utility;

public class TimeFormatter {

    public static String makeTimeString(long ms) {
        return com.galdador.c5music.utility.TimeFormatter.makeShortTimeString(ms);
    }
}
