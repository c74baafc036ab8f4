/*
 * Stand-in for the maker's base library class com.galdador.cloudbaselib.utility.Sys: the app's
 * shared utilities (strings, hashes, dialogs, busy indicators, storage, sign-in state from
 * AccountManager, starting the sync and clean-up services). Cloud checks are plain stand-ins.
 */
package com.galdador.cloudbaselib.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.c5music.R;
import com.galdador.cloudbaselib.component.database.CloudMediaManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshAttacher;

public final class Sys {
    private static final String TAG = "Sys";

    public static final String ACCOUNT_TYPE = "com.galdador.accounts.ACERCLOUD";

    private static final String PREF_SIGN_IN_LATER = "com.galdador.cloudbaselib.PREF_SIGN_IN_LATER";
    private static final String PREF_THUMB_DB_PATH = "com.galdador.cloudbaselib.PREF_CURRENT_THUMB_DB_PATH";
    private static final String PREF_DOWNLOAD_LOCATION = "com.galdador.cloudbaselib.PREF_DOWNLOAD_STORAGE_LOCATION";
    public static final String PREF_DOWNLOAD_PAUSED_BY_USER = "com.galdador.cloudbaselib.PREF_DOWNLOAD_PAUSED_BY_USER";
    private static final String PREF_UPDATE_VERSION = "com.galdador.cloudbaselib.PREF_UPDATE_VERSION_FROM_2_1_TO_2_2";
    private static final String PREF_LAST_SIGNED_IN = "com.galdador.cloudbaselib.PREF_LAST_SIGNED_IN";
    private static final String PREF_FIRST_LAUNCH_DONE = "com.galdador.cloudbaselib.PREF_FIRST_LAUNCH_DONE";
    private static final String ACTION_UPDATE_VERSION =
            "com.galdador.c5music.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_MUSIC";

    private Sys() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    // ---- strings and numbers

    public static String preventNullString(String value, String def) {
        return value == null ? def : value;
    }

    public static int strToIntDef(String value, int def) {
        if (value == null) {
            return def;
        }
        String s = value.trim();
        int slash = s.indexOf('/'); // track numbers such as "3/12"
        if (slash >= 0) {
            s = s.substring(0, slash).trim();
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String GenUID() {
        return UUID.randomUUID().toString();
    }

    public static String md5(String value) {
        return value == null ? "" : md5(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The part of a URL that names the resource whatever the host and port: its path and query. */
    public static String parseCloudKeyFromUrl(String url) {
        if (url == null) {
            return "";
        }
        int scheme = url.indexOf("://");
        if (scheme < 0 || !url.regionMatches(true, 0, "http", 0, 4)) {
            return url;
        }
        int path = url.indexOf('/', scheme + 3);
        return path < 0 ? "/" : url.substring(path);
    }

    /** Escapes a keyword for "LIKE '%...%' ESCAPE '\'" inside a quoted SQL literal. */
    public static String replaceSqlSpecialChar(String keyword) {
        if (keyword == null) {
            return "";
        }
        return keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
    }

    public static String getSizeString(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    public static String getLocalIpAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null || wifi.getConnectionInfo() == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return "127.0.0.1";
        }
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    // ---- screen

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    // ---- dialogs and busy indicators

    /** The progress dialog the callers show and dismiss as their work goes: built here, not shown. */
    public static Dialog showProgressDialog(Context context, int titleRes, int msgRes, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(titleRes);
        dialog.setMessage(context.getString(msgRes));
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static void showQuestionDialog(Activity activity, int titleRes, int msgRes, int positiveRes,
            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(positiveRes, listener);
        if (listener != null) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    /** Shows and animates (or stops and hides) a busy or now-playing indicator. */
    public static void showProgressbar(ImageView view, boolean show) {
        if (view == null) {
            return;
        }
        Drawable d = view.getDrawable();
        if (show) {
            view.setVisibility(View.VISIBLE);
            if (d instanceof Animatable) {
                ((Animatable) d).start();
            } else if (view.getAnimation() == null) {
                Animation pulse = new AlphaAnimation(1.0f, 0.3f);
                pulse.setDuration(600);
                pulse.setRepeatMode(Animation.REVERSE);
                pulse.setRepeatCount(Animation.INFINITE);
                view.startAnimation(pulse);
            }
        } else {
            if (d instanceof Animatable) {
                ((Animatable) d).stop();
            }
            view.clearAnimation();
            view.setVisibility(View.GONE);
        }
    }

    public static void showProgressbar(ImageView view, int visibility) {
        showProgressbar(view, visibility == View.VISIBLE);
    }

    /** The indicator inside a menu item's action view; an item that holds only it shows and hides with it. */
    public static void showProgressbar(MenuItem item, int viewId, boolean show) {
        if (item == null) {
            return;
        }
        View actionView = MenuItemCompat.getActionView(item);
        View indicator = actionView == null ? null : actionView.findViewById(viewId);
        boolean onlyIndicator = actionView == null || indicator == actionView
                || (actionView instanceof ViewGroup && ((ViewGroup) actionView).getChildCount() == 1);
        if (onlyIndicator) {
            item.setVisible(show);
        }
        if (indicator instanceof ImageView) {
            showProgressbar((ImageView) indicator, show);
        } else if (indicator != null) {
            indicator.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** The cloud badge of a row or tile. */
    public static int getCloudImgRes(boolean isCollection, boolean isGrid, int ioacState) {
        return R.drawable.sel_source_cloud;
    }

    /** The transfer badge: download or upload (direction 2). */
    public static int getProgressResource(int percentage, boolean isGrid, int direction) {
        return direction == 2 ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download;
    }

    public static PullToRefreshAttacher getPullToRefreshAttacher(Activity activity, int actionBarHeight) {
        return PullToRefreshAttacher.get(activity);
    }

    // ---- services

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || className == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service != null && className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sync action 0 (after the service's short aggregation wait). */
    public static void startCloudMediaDbSync(Context context) {
        startCloudMediaSync(context, 0);
    }

    /** Sync action 1, which for the music app starts the sync thread at once. */
    public static void startCloudMediaDbSyncDirectly(Context context) {
        startCloudMediaSync(context, 1);
    }

    private static void startCloudMediaSync(Context context, int action) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(),
                context.getPackageName() + ".service.CloudMediaSyncService"));
        intent.putExtra("com.galdador.ccd.extra.EXTRA_SYNC_ACTION", action);
        context.startService(intent);
    }

    /**
     * Starts the clean-up service by action: routine 1 (cloud data) only when the account went
     * away since the last start, then routine 2 (leftover home-network downloads).
     */
    public static void startCleanUpService(Context context, String action, String packageName) {
        boolean signedIn = isSignedInAcerCloud(context);
        boolean wasSignedIn = prefs(context).getBoolean(PREF_LAST_SIGNED_IN, false);
        prefs(context).edit().putBoolean(PREF_LAST_SIGNED_IN, signedIn).apply();
        if (wasSignedIn && !signedIn) {
            context.startService(new Intent(action).setPackage(packageName)
                    .putExtra("com.galdador.cloudbaselib.extra.CLEANUP_ACTION", 1));
        }
        context.startService(new Intent(action).setPackage(packageName)
                .putExtra("com.galdador.cloudbaselib.extra.CLEANUP_ACTION", 2));
    }

    /** Rows of the current media table in the download (1) or upload (2) queue. */
    public static int getTransmissionCount(Context context, int direction) {
        long pcId = getCloudPCInfoInGlobalSP(context, "cloud_pc_device_id", Long.MAX_VALUE);
        Uri uri = CloudMediaManager.getMediaTableUri(context, pcId == -1 ? Long.MAX_VALUE : pcId);
        if (uri == null) {
            return 0;
        }
        Cursor c = context.getContentResolver().query(uri, new String[] { "count(_id)" },
                "direction = ? AND status IN (16, 4, 2)", new String[] { String.valueOf(direction) }, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    // ---- sign-in (accounts of the cloud type in AccountManager)

    private static Account[] accounts(Context context) {
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
    }

    public static boolean isSignedInAcerCloud(Context context) {
        return accounts(context).length > 0;
    }

    public static String getAcerCloudId(Context context) {
        Account[] accounts = accounts(context);
        return accounts.length > 0 ? accounts[0].name : null;
    }

    public static void removeCurrentAccount(Activity activity) {
        AccountManager am = AccountManager.get(activity);
        for (Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
            am.removeAccountExplicitly(account);
        }
    }

    public static boolean isSignInLater(Context context) {
        return prefs(context).getBoolean(PREF_SIGN_IN_LATER, false);
    }

    public static void setSignInLater(Context context, boolean later) {
        prefs(context).edit().putBoolean(PREF_SIGN_IN_LATER, later).apply();
    }

    public static long getCloudPCInfoInGlobalSP(Context context, String key, long def) {
        return GlobalPreferencesManager.getLong(context, key, def);
    }

    public static int getCloudPCInfoInGlobalSP(Context context, String key, int def) {
        return GlobalPreferencesManager.getInt(context, key, def);
    }

    // ---- cloud stand-ins

    public static int getAcerCloudAppType(ApplicationInfo info) {
        return 0; // music
    }

    public static boolean isMVP(int appType) {
        return appType >= 0 && appType <= 2;
    }

    public static boolean isAcerCloudInstalled(Context context) {
        return true;
    }

    public static boolean isNoSyncMode(Context context) {
        return false;
    }

    public static boolean isNoSyncMode(Context context, CcdiClient client) {
        return false;
    }

    /** True (after telling the user) when the library cannot sync now. */
    public static boolean checkNoSyncModeAndShowDialog(Context context, boolean showDialog) {
        return isNoSyncMode(context);
    }

    public static void checkLoginState(Activity activity, CcdiClient client) {
    }

    public static void checkPortalAvailable(Activity activity) {
    }

    public static void reportFirstAppStart(Context context, CcdiClient client) {
    }

    /** Records the first launch; nothing else is needed by the callers. */
    public static void checkForFirstLaunch(long cloudPcId, Activity activity, View.OnClickListener signInListener) {
        prefs(activity).edit().putBoolean(PREF_FIRST_LAUNCH_DONE, true).apply();
    }

    // ---- version reminder

    public static void editUpdateVersionSharedPreferenceAndSendBroadcast(Context context) {
        prefs(context).edit().putBoolean(PREF_UPDATE_VERSION, true).apply();
        context.sendBroadcast(new Intent(ACTION_UPDATE_VERSION).setPackage(context.getPackageName()));
    }

    public static boolean checkNeedRegisterNewVersionReminderReceiver(Context context, SharedPreferences pref) {
        return (pref != null ? pref : prefs(context)).getBoolean(PREF_UPDATE_VERSION, false);
    }

    public static void triggerDbUpdate(Context context, SharedPreferences pref) {
        (pref != null ? pref : prefs(context)).edit().remove(PREF_UPDATE_VERSION).apply();
        context.sendBroadcast(new Intent(ACTION_UPDATE_VERSION).setPackage(context.getPackageName()));
    }

    // ---- storage

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The mount point of a removable storage card, or null when there is none. */
    public static String getExternalStorageDirectory(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; dirs != null && i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int android = path.indexOf("/Android/");
            return android > 0 ? path.substring(0, android) : path;
        }
        return null;
    }

    public static String getExternalThumbDBLocationPath(Context context, String mountPath) {
        if (mountPath == null) {
            return null;
        }
        return includeTrailingPathDelimitor(mountPath) + "Android/data/" + context.getPackageName() + "/cache/thumbs/";
    }

    public static String getCurrentThumbDBPath(Context context, String def) {
        return prefs(context).getString(PREF_THUMB_DB_PATH, def);
    }

    public static void setCurrentThumbDBPath(Context context, String path) {
        if (path == null) {
            prefs(context).edit().remove(PREF_THUMB_DB_PATH).commit();
        } else {
            prefs(context).edit().putString(PREF_THUMB_DB_PATH, path).commit();
        }
    }

    /** Where pinned (downloaded) songs are stored; ends with a delimiter. */
    public static String getDownloadStorageLocation(Context context) {
        String path = prefs(context).getString(PREF_DOWNLOAD_LOCATION, null);
        if (path == null) {
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (dir == null) {
                dir = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
            }
            path = dir.getAbsolutePath();
        }
        return includeTrailingPathDelimitor(path);
    }

    public static void setDownloadStorageLocation(Context context, String path) {
        if (path == null) {
            prefs(context).edit().remove(PREF_DOWNLOAD_LOCATION).apply();
        } else {
            prefs(context).edit().putString(PREF_DOWNLOAD_LOCATION, path).apply();
        }
    }

    public static boolean isDownloadPausedByUser(Context context) {
        return prefs(context).getBoolean(PREF_DOWNLOAD_PAUSED_BY_USER, false);
    }

    /** Free bytes on the volume that holds the path (or its nearest existing parent). */
    public static long getSDFreeSpace(String path) {
        File f = path == null ? null : new File(path);
        while (f != null && !f.exists()) {
            f = f.getParentFile();
        }
        if (f == null) {
            return 0;
        }
        try {
            return new StatFs(f.getAbsolutePath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return f.getUsableSpace();
        }
    }

    /**
     * Brings the current media table in line with the pinned files: a pinned cloud song whose
     * copy is gone from storage goes back to "not on the device".
     */
    public static void recoverDownloadFilesFromExternalStorage(Context context, String mountPoint,
            boolean pinnedOnExternal, boolean syncDb) {
        long pcId = getCloudPCInfoInGlobalSP(context, "cloud_pc_device_id", Long.MAX_VALUE);
        if (pcId == -1 || pcId == Long.MAX_VALUE) {
            return;
        }
        Uri uri = CloudMediaManager.getMediaTableUri(context, pcId);
        if (uri == null) {
            return;
        }
        Cursor c = context.getContentResolver().query(uri, new String[] { "_id", "local_copy_path" },
                "source = 2 AND direction = 1 AND status = 8 AND local_copy_path IS NOT NULL", null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                if (!new File(c.getString(1)).exists()) {
                    ContentValues values = new ContentValues();
                    values.put("direction", 0);
                    values.put("status", 33);
                    values.putNull("local_copy_path");
                    context.getContentResolver().update(uri, values, "_id = ?",
                            new String[] { String.valueOf(c.getLong(0)) });
                }
            }
        } finally {
            c.close();
        }
    }

    public static String includeTrailingPathDelimitor(String path) {
        if (path == null) {
            return null;
        }
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public static void deleteTree(String path) {
        if (path != null) {
            deleteTree(new File(path));
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (f.exists() && !f.delete()) {
            Log.w(TAG, "cannot delete " + f);
        }
    }

    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    // ---- database

    public static void dbEndTransactionWithProtection(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        try {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "endTransaction failed", e);
        }
    }
}
