/*
 * Stand-in for the maker's SDK class com.galdador.aop.util.GlobalPreferencesManager: preferences
 * shared by every part of the app (the cloud PC id and state, the user id), kept in one
 * SharedPreferences file.
 */
package com.galdador.aop.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class GlobalPreferencesManager {
    private static final String FILE = "global_preferences";

    private GlobalPreferencesManager() {
    }

    private static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void remove(Context context, String... keys) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
