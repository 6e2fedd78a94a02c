/*
 * Picks a display refresh rate for one game activity and applies it both as the window's preferred
 * display mode and as the frame rate of its SurfaceView. attach() records the activity, opens the
 * cutout area, rewrites the [system] keys of system_set.ini and hooks the resume and destroy
 * callbacks. interval() turns the frame intervals the game requests into a stored level and a
 * high/low flag. Both paths end in schedule(), which posts APPLY on the main looper, so the mode
 * change only ever runs in applyOnMainThread() on the UI thread. The volatile activity and high
 * fields are shared between the game's calling thread and the main thread, and the stored level is
 * always capped by what the display supports.
 */
package com.miridor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Chooses the display refresh rate for the game activity.
 *
 *  - Writes the device's maximum rate and the chosen level into
 *    system_set.ini when the activity is attached.
 *  - A requested interval of 1 / (level + 1) selects that level; other
 *    short intervals switch to the chosen high rate, and 1 / 30 switches
 *    back to the default mode.
 */
public final class HighRefresh {
    private static final String TAG = "MiriDorRefresh";

    /** Selectable panel rates. */
    private static final int[] LEVELS = {30, 45, 60, 90, 120, 144};
    /**
     * A request within 0.002 of this value (about 0.0333) turns the high flag off.
     */
    private static final float OFF_INTERVAL = 1f / 30f;

    /** Delay before the rate is applied again after the activity resumes. */
    private static final long RESUME_DELAY_MS = 500L;

    /**
     * The presence of KEY_LEVEL in this file marks that a level was chosen, which decides whether
     * writeSettings writes hight_fps.
     */
    private static final String PREFS = "miridor_refresh";
    private static final String KEY_LEVEL = "level";

    /**
     * Raw values for layoutInDisplayCutoutMode: API 28–29 gets CUTOUT_SHORT_EDGES, API 30 and up
     * gets CUTOUT_ALWAYS.
     */
    private static final int CUTOUT_SHORT_EDGES = 1;
    private static final int CUTOUT_ALWAYS = 3;

    /**
     * Every mode change is posted here, so window attributes are only touched on the UI thread,
     * whichever thread calls interval().
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set by attach and cleared when that activity is destroyed; readers copy it into a local
     * first because it can become null between checks.
     */
    private static volatile Activity activity;
    /**
     * When true, applyOnMainThread targets modeFor(chosen level); when false, it resets
     * preferredDisplayModeId to 0 and the surface frame rate to 0.
     */
    private static volatile boolean high;

    /**
     * A single shared instance, so schedule can remove a pending run before posting a new one;
     * exceptions are logged instead of escaping on the main thread.
     */
    private static final Runnable APPLY = new Runnable() {
        @Override
        public void run() {
            try {
                applyOnMainThread();
            } catch (Throwable t) {
                Log.w(TAG, "cannot set the refresh rate", t);
            }
        }
    };

    private HighRefresh() {
    }

    /**
     * Takes the frame interval the game asks for and returns the interval
     * that should actually be used.
     */
    public static float interval(float requested) {
        // Example: 1/91 ≈ 0.010989 rounds to 91, which gives level 90; the level is stored, high
        // becomes true and pacing() is returned. 1/30 rounds to 30, matches no level + 1 and is
        // above HIGH_INTERVAL, so it hits the OFF branch and comes back unchanged.
        Activity a = activity;
        // A request of 1 / (level + 1) names the level directly.
        int explicit = requested > 0f ? explicitLevel(requested) : 0;
        Log.i(TAG, "interval " + requested + " explicit=" + explicit);

        // An explicit level needs an activity to reach the preferences; without one the request
        // falls through to the generic checks. Choosing 1/31 stores 30 and clears high.
        if (explicit > 0 && a != null) {
            prefs(a).edit().putInt(KEY_LEVEL, explicit).apply();
            high = explicit > LEVELS[0];
            schedule(0L);
            return pacing();
        }
        // Any interval at or faster than 60 fps counts as high. pacing() is 0 when the display
        // mode already runs at the level, and 1/level otherwise, so the game paces itself.
        if (requested > 0f && requested < HIGH_INTERVAL) {
            high = true;
            schedule(0L);
            return pacing();
        }
        // Other intervals, such as 1/45, leave high unchanged and are returned as given.
        if (Math.abs(requested - OFF_INTERVAL) < 0.002f) {
            high = false;
            schedule(0L);
        }
        return requested;
    }

    /**
     * Returns the level whose value plus one equals the rounded reciprocal
     * of the request, so 1 / 61 -> 60 and 1 / 91 -> 90; 0 if none matches.
     */
    private static int explicitLevel(float requested) {
        // Rounding absorbs float error: 1/61 = 0.016393… gives 1/x = 61.0, which maps to level 60.
        // The caller only passes positive values.
        int rounded = Math.round(1f / requested);
        for (int level : LEVELS) {
            if (rounded == level + 1) {
                return level;
            }
        }
        return 0;
    }

    /** Remembers the game activity and applies the settings to it. */
    public static void attach(final Activity a) {
        // A null argument keeps whatever activity was attached before.
        if (a == null) {
            return;
        }
        activity = a;
        // Cutout and settings come first; a failure writing the settings is only logged, so the
        // callbacks and the first apply still happen.
        allowCutout(a);
        try {
            writeSettings(a);
        } catch (Throwable t) {
            Log.w(TAG, "cannot write the level settings", t);
        }
        // Each attach registers another listener. Each one compares against the current field, and
        // schedule replaces any pending APPLY, so repeated registrations still produce one apply.
        a.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity resumed) {
                if (resumed == activity) {
                    schedule(RESUME_DELAY_MS);
                }
            }

            public void onActivityCreated(Activity x, Bundle b) {
            }

            public void onActivityStarted(Activity x) {
            }

            public void onActivityPaused(Activity x) {
            }

            public void onActivityStopped(Activity x) {
            }

            public void onActivitySaveInstanceState(Activity x, Bundle b) {
            }

            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    // After this, pacing and applyOnMainThread do nothing until the next attach.
                    activity = null;
                }
            }
        });
        // The first apply runs on the next pass of the main loop.
        schedule(0L);
    }

    /** Lets the window draw into the display cutout area. */
    private static void allowCutout(Activity a) {
        // layoutInDisplayCutoutMode exists only from API 28.
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        try {
            Window window = a.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode =
                    Build.VERSION.SDK_INT >= 30 ? CUTOUT_ALWAYS : CUTOUT_SHORT_EDGES;
            window.setAttributes(params);
        } catch (Throwable t) {
            Log.w(TAG, "cannot use the cutout area", t);
        }
    }

    /**
     * Writes the device's maximum rate and the level to use into the
     * [system] section of system_set.ini, if that file exists.
     */
    private static void writeSettings(Activity a) throws Exception {
        // Only an existing file is edited; this method never creates it.
        File file = new File(Boot333.writableDirectory(a), "system_set.ini");
        if (!file.isFile()) {
            return;
        }
        String text;
        byte[] data = new byte[(int) file.length()];
        int off = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n <= 0) {
                    break;
                }
                off += n;
            }
        }
        text = new String(data, StandardCharsets.UTF_8);
        // Inserted lines follow the file's own line-ending style.
        String newline = text.contains("\r\n") ? "\r\n" : "\n";
        boolean gameChoseHighFps = text.contains("hight_fps=true");

        float max = deviceMaxHz(a);
        int allowed = highestAllowed(max);
        SharedPreferences prefs = prefs(a);
        // Without a stored choice, use the highest allowed level only if
        // the file already enables high fps; otherwise the lowest level.
        boolean chosenByUser = prefs.contains(KEY_LEVEL);
        // Example: device max 90.0 gives allowed 90. A stored 144 is capped to 90; with no stored
        // level, a file containing hight_fps=true gives 90, and otherwise 30.
        int level = chosenByUser ? Math.min(prefs.getInt(KEY_LEVEL, allowed), allowed)
                : gameChoseHighFps ? allowed : LEVELS[0];

        // For example, 59.94 is written as 60.
        text = setKey(text, "fps_max", String.valueOf(Math.round(max)), newline);
        text = setKey(text, "fps_level", String.valueOf(level), newline);
        // hight_fps is only written once a level has been stored.
        if (chosenByUser) {
            text = setKey(text, "hight_fps", level > LEVELS[0] ? "true" : "false", newline);
        }
        // The file is rewritten in place, replacing its previous contents.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        Log.i(TAG, "settings fps_max=" + Math.round(max) + " fps_level=" + level);
    }

    /**
     * Sets key=value inside the [system] section only, and returns the text unchanged when there
     * is no such section.
     */
    private static String setKey(String text, String key, String value, String newline) {
        int section = text.indexOf("[system]");
        if (section < 0) {
            return text;
        }
        // The section ends at the next line that starts with '[' (or at the end of the text).
        int end = text.indexOf("\n[", section);
        if (end < 0) {
            end = text.length();
        }
        // A match must start a line, so a key that only appears as part of another key's name or
        // value is not taken.
        int k = text.indexOf("\n" + key + "=", section);
        if (k >= 0 && k < end) {
            // Example: "[system]\nfps_max=60\n" with value 90 gives k=8, lineStart=9 and
            // lineEnd=19, which yields "[system]\nfps_max=90\n".
            int lineStart = k + 1;
            int lineEnd = text.indexOf('\n', lineStart);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            // A trailing '\r' is kept so CRLF lines stay CRLF.
            String eol = lineEnd > 0 && text.charAt(lineEnd - 1) == '\r' ? "\r" : "";
            return text.substring(0, lineStart) + key + "=" + value + eol + text.substring(lineEnd);
        }
        // A missing key is inserted right after the [system] header line; if the header is the
        // last line with no newline, the key is appended on a new line.
        int insertAt = text.indexOf('\n', section);
        if (insertAt < 0) {
            return text + newline + key + "=" + value + newline;
        }
        insertAt++;
        return text.substring(0, insertAt) + key + "=" + value + newline + text.substring(insertAt);
    }

    /**
     * Removing first collapses bursts of calls into one run; a later call with delay 0 replaces a
     * pending 500 ms resume run.
     */
    private static void schedule(long delayMs) {
        MAIN.removeCallbacks(APPLY);
        MAIN.postDelayed(APPLY, delayMs);
    }

    /**
     * Below API 23 only the current rate is known; from API 23 the maximum over all supported
     * modes is used.
     */
    private static float deviceMaxHz(Activity a) {
        Display display = a.getWindowManager().getDefaultDisplay();
        float max = display.getRefreshRate();
        if (Build.VERSION.SDK_INT >= 23) {
            for (Display.Mode mode : display.getSupportedModes()) {
                max = Math.max(max, mode.getRefreshRate());
            }
        }
        return max;
    }

    /**
     * Example: a max of 59.94 admits 30, 45 and 60 (60 ≤ 60.94) but not 90, so the result is 60.
     */
    private static int highestAllowed(float max) {
        int level = LEVELS[0];
        for (int candidate : LEVELS) {
            if (allowed(candidate, max)) {
                level = candidate;
            }
        }
        return level;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * This is the stored level capped to what the display allows; with nothing stored, it is the
     * highest allowed level.
     */
    private static int chosenLevel(Activity a) {
        int allowedLevel = highestAllowed(deviceMaxHz(a));
        return Math.min(prefs(a).getInt(KEY_LEVEL, allowedLevel), allowedLevel);
    }

    /**
     * The frame interval to use for the chosen level, or 0 when the display
     * mode already matches it (below API 23: when the level is 60 or more).
     */
    private static float pacing() {
        // Example: level 45 when the lowest mode at or above 44 Hz is 60 Hz: |60 − 45| > 1, so it
        // returns 1/45 ≈ 0.0222 and the game paces at 45 on a 60 Hz panel.
        Activity a = activity;
        if (a == null) {
            return 0f;
        }
        int level = chosenLevel(a);
        if (Build.VERSION.SDK_INT >= 23) {
            Display display = a.getWindowManager().getDefaultDisplay();
            if (Math.abs(modeFor(display, level).getRefreshRate() - level) <= 1f) {
                return 0f;
            }
        } else if (level >= 60) {
            return 0f;
        }
        return 1f / level;
    }

    private static Display.Mode modeFor(Display display, int level) {
        Display.Mode current = display.getMode();
        Display.Mode sameResolution = null;
        Display.Mode anyResolution = null;
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getRefreshRate() < level - 1f) {
                continue;
            }
            boolean same = mode.getPhysicalWidth() == current.getPhysicalWidth()
                    && mode.getPhysicalHeight() == current.getPhysicalHeight();
            if (same && (sameResolution == null
                    || mode.getRefreshRate() < sameResolution.getRefreshRate())) {
                sameResolution = mode;
            }
            if (!same && (anyResolution == null
                    || mode.getRefreshRate() < anyResolution.getRefreshRate())) {
                anyResolution = mode;
            }
        }
        if (sameResolution != null) {
            return sameResolution;
        }
        if (anyResolution != null) {
            return anyResolution;
        }
        return current;
    }

    private static void applyOnMainThread() {
        Activity a = activity;
        // Display.Mode does not exist below API 23, so nothing is applied there; pacing() covers
        // those devices instead.
        if (a == null || Build.VERSION.SDK_INT < 23) {
            return;
        }
        Display display = a.getWindowManager().getDefaultDisplay();
        Display.Mode target = high ? modeFor(display, chosenLevel(a)) : null;
        Window window = a.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Mode id 0 means the window states no preference.
        int wanted = target == null ? 0 : target.getModeId();
        // setAttributes is skipped when the id is already right, so a resume with no change does
        // not update the window.
        if (params.preferredDisplayModeId != wanted) {
            params.preferredDisplayModeId = wanted;
            window.setAttributes(params);
        }
        // Surface.setFrameRate exists from API 30. It goes to the first SurfaceView found in the
        // decor tree, and a rate of 0 clears that surface's preference.
        if (Build.VERSION.SDK_INT >= 30) {
            SurfaceView surface = findSurface(window.getDecorView());
            Surface raw = surface == null ? null : surface.getHolder().getSurface();
            if (raw != null && raw.isValid()) {
                raw.setFrameRate(target == null ? 0f : target.getRefreshRate(),
                        Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
            }
        }
        // All supported modes are logged to show what the target was chosen from.
        StringBuilder modes = new StringBuilder();
        for (Display.Mode mode : display.getSupportedModes()) {
            modes.append(mode.getPhysicalWidth()).append('x').append(mode.getPhysicalHeight())
                    .append('@').append(mode.getRefreshRate()).append(' ');
        }
        Log.i(TAG, "high=" + high + " target=" + (target == null ? "default" : target.getRefreshRate() + "Hz")
                + " modes=" + modes);
    }

    /**
     * Depth-first search; the first SurfaceView found wins.
     */
    private static SurfaceView findSurface(View v) {
        if (v instanceof SurfaceView) {
            return (SurfaceView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView surface = findSurface(group.getChildAt(i));
                if (surface != null) {
                    return surface;
                }
            }
        }
        return null;
    }

    /** Small tolerance for rates such as 59.97 in a 60 Hz request. */
    private static boolean allowed(int level, float max) {
        // Example: level 60 with max 59.94 passes (60 ≤ 60.94), and so does 90 with max 89.5.
        return level <= max + 1f;
    }

    /**
     * 0.0175 is about 1/57.1, so 1/60 (0.01667) counts as high and 1/45 (0.0222) does not.
     */
    private static final float HIGH_INTERVAL = 0.0175f;
}
