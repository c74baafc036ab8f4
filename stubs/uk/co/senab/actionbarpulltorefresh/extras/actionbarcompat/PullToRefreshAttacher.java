/*
 * Stand-in for the third-party ActionBar-PullToRefresh class for AppCompat activities:
 * the same attacher, one per activity.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.app.Activity;

import java.util.WeakHashMap;

public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

    private static final WeakHashMap<Activity, PullToRefreshAttacher> sAttachers =
            new WeakHashMap<Activity, PullToRefreshAttacher>();

    protected PullToRefreshAttacher(Activity activity) {
        super(activity);
    }

    public static PullToRefreshAttacher get(Activity activity) {
        synchronized (sAttachers) {
            PullToRefreshAttacher attacher = sAttachers.get(activity);
            if (attacher == null) {
                attacher = new PullToRefreshAttacher(activity);
                sAttachers.put(activity, attacher);
            }
            return attacher;
        }
    }
}
