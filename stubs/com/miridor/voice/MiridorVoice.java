// Stand-in for the voice engine and its server, which are not here: it keeps and logs the room
// state it is told.
package com.miridor.voice;

import android.content.Context;
import android.util.Log;

public final class MiridorVoice {
    private static final String TAG = "MiridorVoice";
    private static String account;
    private static int mic;
    private static int speaker;
    private static boolean inRoom;

    private MiridorVoice() {
    }

    public static void init(Context context, String appKey) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void resume() {
        Log.i(TAG, "resume");
    }

    public static void pause() {
        Log.i(TAG, "pause");
    }

    public static void storeLogin(Context context, String token, String accountId) {
        account = accountId;
        Log.i(TAG, "login " + account);
    }

    public static void setModes(int micMode, int speakerMode) {
        if (micMode != mic || speakerMode != speaker) {
            mic = micMode;
            speaker = speakerMode;
            Log.i(TAG, "modes mic=" + mic + " speaker=" + speaker);
        }
    }

    public static void enterAuthenticated() {
        inRoom = true;
        Log.i(TAG, "entered room as " + account + " mic=" + mic + " speaker=" + speaker);
    }

    public static void exitRoom() {
        if (inRoom) {
            inRoom = false;
            Log.i(TAG, "left room");
        }
    }
}
