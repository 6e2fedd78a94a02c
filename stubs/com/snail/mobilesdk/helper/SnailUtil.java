// Stand-in for the mobile SDK's helper: it keeps the language the SDK is to show.
package com.snail.mobilesdk.helper;

import android.util.Log;

public final class SnailUtil {
    private static String selectedLanguage;

    private SnailUtil() {
    }

    public static void setSelectedLanguage(String language) {
        selectedLanguage = language;
        Log.i("MobileSDK", "selected language " + selectedLanguage);
    }
}
