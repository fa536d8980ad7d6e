/*
 * Forwards info and error messages, with an optional Throwable, unchanged to android.util.Log
 * under the caller's tag, adding no filtering or formatting.
 */
package com.mobile.bizo.common;

/**
 * The library's logging, forwarded to android.util.Log.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
