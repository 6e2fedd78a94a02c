/*
 * Opens the login screen and relays its outcome to the game. A successful WebView login records
 * the session token, sets the NxPlatform account, notifies Voice333, Sync333 and Guard333, then
 * posts onLoginSuccess. Every message to the game goes through runOnGameThread and invokeBridge,
 * which reach ApplicationActivity and AndroidJavaBridge only by reflection.
 */
package com.miridor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortetro.anysdk.handler.NxPlatform;

import java.lang.reflect.Method;

// Custom login: opens the login WebView and hands the result to the game
// through AndroidJavaBridge.
public final class Login333 {
    static final String TAG = "MiriDorLogin";
    // Bridge delivery runs on the game's GL thread when it is available.
    private static final String APP_ACTIVITY_CLS = "com.pelverel.libapplicationkit.ApplicationActivity";

    // Session token received from the last successful WebView login.
    private static volatile String sessionToken;

    private Login333() {
    }

    /**
     * Null until the first successful login in this process.
     */
    static String sessionToken() {
        return sessionToken;
    }

    public static void start(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        } catch (Throwable t) {
            Log.e(TAG, "cannot open login", t);
            // If the screen cannot open, the game receives onLoginFail with this reason instead.
            reportFailure("login unavailable");
        }
    }

    public static void exitGame(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Runs on the calling JavaScript-bridge thread: the helpers are notified synchronously there,
     * and only the bridge call moves to the game thread.
     */
    static void deliverSuccess(String accountID, String sid, String displayName) {
        sessionToken = sid;
        NxPlatform.getInstance().setAccount(accountID);
        Voice333.onLogin(sid, accountID);
        Sync333.onLogin(sid);
        Guard333.onLogin(sid, accountID);
        // Example: account 42, sid abc and name Hero give the third argument #miridor_abc,42$Hero;
        // the trailing 1 is passed as a boxed Integer.
        final Object[] args = new Object[]{
            accountID,
            sid,
            // Login token: marker prefix + sid + "," + accountID + "$" + displayName.
            "#miridor_" + sid + "," + accountID + "$" + displayName,
            1,
        };
        runOnGameThread(new Runnable() {
            @Override public void run() { invokeBridge("onLoginSuccess", args); }
        });
    }

    static void reportFailure(final String reason) {
        final Object[] args = new Object[]{reason};
        runOnGameThread(new Runnable() {
            @Override public void run() { invokeBridge("onLoginFail", args); }
        });
    }

    // Forwards an arbitrary bridge call to the game thread.
    static void notifyGame(final String type, final Object[] args) {
        runOnGameThread(new Runnable() {
            @Override public void run() { invokeBridge(type, args); }
        });
    }

    private static void runOnGameThread(final Runnable r) {
        try {
            Class<?> app = Class.forName(APP_ACTIVITY_CLS);
            // getContext is called statically; a null or non-Context result falls through to a
            // direct call.
            Object ctx = app.getMethod("getContext").invoke(null);
            if (ctx instanceof Context) {
                app.getMethod("runOnGLThread", Runnable.class).invoke(ctx, r);
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "runOnGLThread unavailable, calling directly", t);
        }
        // This fallback runs on the caller's thread, so delivery still happens, just not on the GL
        // thread.
        r.run();
    }

    private static void invokeBridge(String type, Object[] args) {
        try {
            Class<?> cls = Class.forName("com.pelverel.libapplicationkit.AndroidJavaBridge");
            Object bridge = cls.getMethod("getInstance").invoke(null);
            // The target method is looked up with a String and an Object[] parameter, so args
            // arrives as one array and is not spread out.
            Method invoke = cls.getMethod("invoke", String.class, Object[].class);
            invoke.invoke(bridge, type, args);
            Log.i(TAG, "bridge " + type + " delivered");
        } catch (Throwable t) {
            // Failures are only logged; callers get no signal that delivery failed.
            Log.e(TAG, "bridge " + type + " failed", t);
        }
    }
}
