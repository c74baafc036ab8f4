/*
 * Stand-in for the maker's media library class DLNASearchParam: the media server the screens
 * browse and search (null when they show the library).
 */
package com.galdador.cloudmediacorelib.utility;

public class DLNASearchParam {
    public static String DEVICE_ID;
    public static String DEVICE_NAME;
    /** True for the maker's own media server (searched with content type "4"). */
    public static boolean MS_DEVICE;
}
