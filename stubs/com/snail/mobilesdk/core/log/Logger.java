// Stand-in for the mobile SDK's logger.
package com.snail.mobilesdk.core.log;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String msg) {
        Log.d("MobileSDK", msg);
    }
}
