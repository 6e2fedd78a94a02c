/*
 * Runs voice chat from static state: `attach` must run first, then `onLogin` supplies the token
 * that lets polling do anything. `attach` keeps the application context, reads the status endpoint
 * from manifest metadata, initializes the voice engine, hooks the activity lifecycle to pause and
 * resume audio, and starts a daemon thread. Every four seconds that thread runs `tick`,
 * `Sync333.tick` and `Guard333.tick`. `tick` reads the mic and speaker modes from system_set.ini
 * and asks the endpoint for the current match only when a mode is non-zero. It then enters, leaves
 * or just re-applies modes to the voice room.
 */
package com.miridor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.miridor.voice.MiridorVoice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Voice chat for logged-in accounts: finds the running match through the status API,
 * enters an authenticated voice room for that match, and sets the mic/speaker modes
 * from the [system] section of system_set.ini.
 */
public final class Voice333 {
    static final String TAG = "SHLegacyVoice333";

    private static final long POLL_MS = 4000;

    /**
     * Written by the caller of onLogin and read on the polling thread, hence volatile.
     */
    private static volatile String token;
    private static volatile String accountId = "";
    private static volatile Context context;
    /**
     * Most recently resumed activity, used as the host for the permission request.
     */
    private static volatile Activity foreground;
    private static volatile String statusApi;
    /**
     * Match id of the room currently entered; null whenever no room is entered.
     */
    private static volatile String activeMatch;
    /**
     * Once set it stays set, so the mic permission is requested at most once per process.
     */
    private static volatile boolean permissionAsked;
    private static Thread poller;

    private Voice333() {
    }

    static boolean inMatch() {
        return activeMatch != null;
    }

    /**
     * A non-null context means setup already ran, so repeat calls only refresh `foreground` and
     * never register a second callback set or start a second poller.
     */
    public static synchronized void attach(final Activity activity) {
        if (activity == null) return;
        foreground = activity;
        if (context != null) return;
        context = activity.getApplicationContext();
        statusApi = metadata("miridor.voiceStatusApi", "https://voice-status.example/api/voice/status");
        MiridorVoice.init(context, "");
        activity.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityResumed(final Activity resumed) {
                        foreground = resumed;
                        // Audio pauses and resumes with each activity, so it stops while the app
                        // is in the background.
                        MiridorVoice.resume();
                    }

                    @Override
                    public void onActivityPaused(final Activity paused) {
                        MiridorVoice.pause();
                    }

                    @Override
                    public void onActivityDestroyed(final Activity destroyed) {
                        // Only clears `foreground` if no other activity was resumed since, so a
                        // newer activity is not lost.
                        if (foreground == destroyed) foreground = null;
                    }

                    @Override
                    public void onActivityCreated(final Activity created, final Bundle state) {
                    }

                    @Override
                    public void onActivityStarted(final Activity started) {
                    }

                    @Override
                    public void onActivityStopped(final Activity stopped) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(final Activity saved, final Bundle state) {
                    }
                });
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Each tick has its own try block so one failure neither skips the others nor
                    // ends the loop.
                    try {
                        tick();
                    } catch (final Throwable t) {
                        Log.w(TAG, "voice tick failed", t);
                    }
                    try {
                        Sync333.tick();
                    } catch (final Throwable ignored) {
                    }
                    try {
                        Guard333.tick();
                    } catch (final Throwable ignored) {
                    }
                    try {
                        Thread.sleep(POLL_MS);
                    } catch (final InterruptedException e) {
                        return;
                    }
                }
            }
        }, "SHLVoice333");
        poller.setDaemon(true);
        poller.start();
    }

    public static void onLogin(final String bearer, final String account) {
        token = bearer;
        accountId = account == null ? "" : account;
        // Before attach only the fields are set; tick passes them to storeLogin when it enters a
        // room.
        if (context != null) MiridorVoice.storeLogin(context, bearer, accountId);
    }

    private static void tick() throws Exception {
        if (context == null || token == null || token.length() == 0) return;
        final int[] modes = readModes();
        // With both modes 0 voice is off: no network call is made, and the match is treated as
        // absent, which leaves any room.
        final String match = modes[0] != 0 || modes[1] != 0 ? activeMatchId() : null;
        if (match == null) {
            if (activeMatch != null) {
                MiridorVoice.exitRoom();
                activeMatch = null;
                Log.i(TAG, "voice left");
            }
            return;
        }
        // Microphone permission is only pursued when the mic mode is non-zero.
        if (modes[0] != 0) ensureMicPermission();
        // The room is entered only when the match id changes, so a steady match keeps the same
        // room across ticks.
        if (!match.equals(activeMatch)) {
            MiridorVoice.storeLogin(context, token, accountId);
            MiridorVoice.setModes(modes[0], modes[1]);
            MiridorVoice.enterAuthenticated();
            activeMatch = match;
            Log.i(TAG, "voice joined match " + match);
        }
        // Keep the mic closed until the microphone permission is granted.
        MiridorVoice.setModes(micAllowed() ? modes[0] : 0, modes[1]);
    }

    /** Reads the mic and speaker modes (0..2) from the [system] section of system_set.ini. */
    static int[] readModes() {
        // Both modes default to 0 and stay so when the file is missing, unreadable or lacks the
        // keys.
        final int[] modes = {0, 0};
        final File ini = new File(Boot333.writableDirectory(context), "system_set.ini");
        if (!ini.isFile()) return modes;
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(ini), StandardCharsets.UTF_8));
            String section = "";
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines before any section header have section "" and are ignored.
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1);
                    continue;
                }
                if (!"system".equals(section)) continue;
                // For example "mic_state = 2" splits into key "mic_state" and value "2"; a later
                // duplicate key overrides an earlier one.
                final int at = line.indexOf('=');
                if (at < 0) continue;
                final String key = line.substring(0, at).trim();
                final String value = line.substring(at + 1).trim();
                if ("mic_state".equals(key)) modes[0] = mode(value);
                if ("speaker_state".equals(key)) modes[1] = mode(value);
            }
            reader.close();
        } catch (final Exception e) {
            Log.w(TAG, "cannot read system_set.ini", e);
        }
        return modes;
    }

    private static int mode(final String value) {
        try {
            final int parsed = Integer.parseInt(value);
            // Values outside 0..2, such as 3, or non-numbers such as "on", fall back to 0.
            if (parsed >= 0 && parsed <= 2) return parsed;
        } catch (final NumberFormatException ignored) {
        }
        return 0;
    }

    private static String activeMatchId() {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(statusApi).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // Any non-200 answer counts as no match, which makes tick leave the room.
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return null;
            }
            final InputStream input = connection.getInputStream();
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8));
            final StringBuilder body = new StringBuilder();
            try {
                for (String line; (line = reader.readLine()) != null; ) body.append(line);
            } finally {
                reader.close();
                connection.disconnect();
            }
            final JSONObject status = new JSONObject(body.toString());
            // For {"active":true,"matchId":"m1"} this returns "m1"; a false or missing "active"
            // returns null.
            return status.optBoolean("active") ? status.optString("matchId", null) : null;
        } catch (final Exception e) {
            Log.w(TAG, "voice status failed", e);
            // A network or JSON failure returns the current match, so a brief outage keeps the
            // room instead of leaving it.
            return activeMatch;
        }
    }

    private static boolean micAllowed() {
        // Below API 23 runtime permissions do not exist; the grant comes at install.
        return Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private static void ensureMicPermission() {
        if (micAllowed() || permissionAsked) return;
        final Activity activity = foreground;
        // Without a foreground activity the request is not made, and `permissionAsked` stays false
        // so a later tick can try again.
        if (activity == null) return;
        permissionAsked = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.requestPermissions(
                            new String[]{Manifest.permission.RECORD_AUDIO}, 3333);
                } catch (final Throwable t) {
                    Log.w(TAG, "cannot ask the mic permission", t);
                }
            }
        });
    }

    private static String metadata(final String key, final String fallback) {
        try {
            final Bundle meta = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            final String value = meta == null ? null : meta.getString(key);
            return value == null ? fallback : value;
        } catch (final Exception e) {
            return fallback;
        }
    }
}
