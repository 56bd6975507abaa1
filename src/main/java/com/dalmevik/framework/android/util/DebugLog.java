package com.dalmevik.framework.android.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log for warnings and errors.
 */
public class DebugLog {

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
