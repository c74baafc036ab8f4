package com.galdador.c5music.activity;

import android.app.Activity;
import android.app.AlertDialog;

import com.galdador.c5music.R;

/**
 * Dialogs shared by the music activities.
 */
public final class MusicFragActivity {

    private MusicFragActivity() {
    }

    /**
     * Tells the user that the storage permission was denied, so the music on the device and the
     * cloud data cannot be used. Nothing is shown for a finishing activity.
     */
    public static void showStoragePermissionDeniedDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.storage_permission_denied)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
