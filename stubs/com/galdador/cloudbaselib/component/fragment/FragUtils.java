/*
 * Stand-in for the maker's base library interface FragUtils: what the app's library fragments
 * implement so the activity can route storage events and their handler to them.
 */
package com.galdador.cloudbaselib.component.fragment;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

public interface FragUtils {
    void sdcardStatusChanged(String action);

    /** Registers the fragment's handler with the activity; returns the cloud PC id. */
    Long attachFragInfo(FragmentActivity activity, Handler handler);

    Long detachFragInfo(FragmentActivity activity, Handler handler);
}
