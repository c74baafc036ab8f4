/*
 * Mutable holder for the arguments of a media query: URI, projection, selection, selection
 * arguments, sort order, genre, source and cloud device id. clear() returns every field to its
 * initial value so one instance can be reused, and dump() logs them.
 */
package com.galdador.c5music.function.component;

import android.net.Uri;
import android.util.Log;

public class QueryParameter {

    public int source = 0;
    public Uri mediaUri = null;
    public long cloudDeviceId = -1;
    public String[] projection = null;
    public String selection = null;
    public String[] selectionArgs = null;
    public int sortOrder = -1;
    public String order = null;
    public String genre = null;

    public void clear() {
        source = 0;
        mediaUri = null;
        cloudDeviceId = -1;
        projection = null;
        selection = null;
        selectionArgs = null;
        sortOrder = -1;
        order = null;

        genre = null;
    }

    /**
     * Logs at info level. selectionArgs and order are not printed, and projection gets one line
     * per entry when it is not null.
     */
    public void dump(String tag) {
        Log.i(tag, "QueryParameter, source: " + source +
                ", deviceId: " + cloudDeviceId +
                ", mediaUri: " + mediaUri +
                ", selection: " + selection +
                ", sort: " + sortOrder +
                ", genre: " + genre);
        if (projection != null) {
            for (String item : projection) {
                Log.i(tag, "QueryParameter projection: " + item);
            }
        }
    }
}
