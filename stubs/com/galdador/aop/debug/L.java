/*
 * Stand-in for the maker's SDK logging class com.galdador.aop.debug.L: writes to android.util.Log.
 * The three-argument forms take a String.format pattern.
 */
package com.galdador.aop.debug;

import android.util.Log;

import java.util.IllegalFormatException;

public final class L {
    private L() {
    }

    public static void v(String tag) {
        Log.v(tag, "");
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String fmt, Object... args) {
        Log.v(tag, format(fmt, args));
    }

    public static void d(String tag) {
        Log.d(tag, "");
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void i(String tag) {
        Log.i(tag, "");
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void w(String tag) {
        Log.w(tag, "");
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void e(String tag) {
        Log.e(tag, "");
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    /** Trace of an unexpected state: logged as an error. */
    public static void t(String tag) {
        Log.e(tag, "");
    }

    public static void t(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void t(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    // A bad pattern must not break the caller: the pattern is logged as it is.
    private static String format(String fmt, Object... args) {
        if (fmt == null || args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            return fmt;
        }
    }
}
