/*
 * Stand-in for the maker's base library class FragComponent: switches fragments into a container
 * (support FragmentManager, back stack when asked) and tracks the fragment on top.
 */
package com.galdador.cloudbaselib.component.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

public final class FragComponent {
    private static final String TAG = "FragComponent";

    /** setFragment modes. */
    public static final int MODE_ADD = 1;
    public static final int MODE_REPLACE = 2;

    private static Fragment sTopFragment;

    private FragComponent() {
    }

    public static Fragment getTopFragment() {
        return sTopFragment;
    }

    public static void setTopFragment(Fragment fragment) {
        sTopFragment = fragment;
    }

    public static void setFragment(int containerId, Fragment fragment, int mode, FragmentActivity activity) {
        setFragment(containerId, fragment, mode, activity, null);
    }

    /** Puts the fragment into the container (added, or replacing what is there) and makes it the top one. */
    public static void setFragment(int containerId, Fragment fragment, int mode, FragmentActivity activity,
            String tag) {
        if (fragment == null || activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (mode == MODE_ADD) {
            if (!fragment.isAdded()) {
                ft.add(containerId, fragment, tag);
            }
        } else {
            ft.replace(containerId, fragment, tag);
        }
        ft.commitAllowingStateLoss();
        sTopFragment = fragment;
    }

    /** Replaces the container's fragment, keeping the previous one on the back stack when asked. */
    public static void switchFragment(int containerId, FragmentManager fm, Fragment fragment,
            boolean addToBackStack) {
        if (fm == null || fragment == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerId, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
        sTopFragment = fragment;
    }

    /** Drops the fragments left on the back stack. */
    public static void cleanObsoleteFragment(FragmentManager fm, Activity activity) {
        if (fm == null || fm.getBackStackEntryCount() == 0) {
            return;
        }
        try {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            Log.w(TAG, "back stack popped later: " + e.getMessage());
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
