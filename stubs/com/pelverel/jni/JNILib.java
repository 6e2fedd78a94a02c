// Stand-in for the game engine's native library (libapp.so), which is not here: it logs what the
// game would get.
package com.pelverel.jni;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public final class JNILib {
    private static final String TAG = "JNILib";

    private JNILib() {
    }

    public static void initVoice(Activity activity) {
        Log.i(TAG, "initVoice " + activity.getClass().getSimpleName());
    }

    // The receiving end of AndroidJavaBridge.
    public static void onJavaEvent(String type, Object[] args) {
        Log.i(TAG, type + " " + Arrays.toString(args));
    }
}
