/*
 * Stand-in for Google Play services' com.google.android.gms.cast.ApplicationMetadata (no registry
 * here): names the receiver application a cast session started with.
 */
package com.google.android.gms.cast;

public final class ApplicationMetadata {

    private final String mName;

    public ApplicationMetadata(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
