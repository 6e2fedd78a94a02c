/*
 * Thin static wrappers that pass tag, message and throwable straight to android.util.Log.
 */
package com.tortetro.anysdklib.util;

import android.util.Log;

public final class LogTool {
    private LogTool() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
