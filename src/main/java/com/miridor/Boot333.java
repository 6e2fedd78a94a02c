/*
 * Sets up the game at startup and writes its boot expansion file. prepare attaches the helper
 * modules, then clears the writable resource directories once per GENERATION value stored in
 * private preferences. After that it deletes the legacy main.47 OBB once the downloaded resources
 * report a new enough gameVer. ensureResources copies the bundled stub asset to
 * main.102.<package>.obb, with the expected size read from assets/version.ini. Errors are logged,
 * and ensureResources also shows them in a toast and returns false, so neither method throws.
 */
package com.miridor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class Boot333 {
    private static final String OBB_REVISION = "102";
    private static final String LEGACY_OBB_REVISION = "47";
    /**
     * Compared part by part with gameVer: for example 0.2.0 and 0.1.0 both qualify, while 0.0.9
     * does not.
     */
    private static final int[] RESOURCES_COMPLETE_VERSION = { 0, 1, 0 };
    private static final String STUB_ASSET = "shl_stub.obb";
    private static final String PREFS = "miridor";
    private static final String KEY_GENERATION = "generation";
    /**
     * Changing this value causes exactly one wipe on the next prepare, because the stored value no
     * longer matches.
     */
    private static final String GENERATION = "333";
    private static final String TAG = "MiriDorBoot";

    private Boot333() {}

    public static void prepare(Activity activity) {
        // These calls sit outside the try, so any exception they throw is not caught here.
        Hot333.prepare(activity);
        Voice333.attach(activity);
        Sync333.attach(activity);
        Guard333.attach(activity);
        Lang333.prefetch(activity);
        HighRefresh.attach(activity);
        try {
            SharedPreferences preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
            // A missing key gives null, which differs from GENERATION, so a first run also wipes.
            if (!GENERATION.equals(preferences.getString(KEY_GENERATION, null))) {
                wipeWritableDirectory(activity);
                // The key is saved only after the wipe, so a process killed mid-wipe repeats the
                // wipe on the next start.
                preferences.edit().putString(KEY_GENERATION, GENERATION).commit();
                Log.i(TAG, "resource cache reset for generation " + GENERATION);
            }
            removeLegacyObbIfResourcesComplete(activity);
        } catch (Throwable error) {
            Log.e(TAG, "prepare failed", error);
        }
    }

    public static boolean ensureResources(Activity activity) {
        try {
            // A missing or non-positive obbSize throws here, which leads to the toast and a false
            // return.
            long expected = stubSize(activity);
            File obb = new File(obbDirectory(activity), obbName(activity));
            // Only the length is compared, so an existing file of the right size is accepted
            // without checking its content.
            if (obb.isFile() && obb.length() == expected) {
                return true;
            }

            File parent = obb.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new Exception("cannot create " + parent);
            }

            // Copying to a .part file and renaming it means the final name never holds a partly
            // written file.
            File temporary = new File(obb.getPath() + ".part");
            InputStream input = activity.getAssets().open(STUB_ASSET);
            OutputStream output = null;
            try {
                output = new FileOutputStream(temporary);
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                // If the FileOutputStream constructor fails, output is still null, so this close
                // throws a NullPointerException that is ignored and the original exception
                // continues.
                try { output.close(); } catch (Exception ignored) {}
                try { input.close(); } catch (Exception ignored) {}
            }
            if (temporary.length() != expected) {
                throw new Exception("stub size mismatch");
            }
            // A leftover file of the wrong size is removed first so that the rename can take its
            // name.
            if (obb.exists() && !obb.delete()) {
                throw new Exception("cannot replace " + obb);
            }
            if (!temporary.renameTo(obb)) {
                throw new Exception("cannot write " + obb);
            }
            Log.i(TAG, "wrote boot stub " + obb + " (" + expected + " bytes)");
            return true;
        } catch (Throwable error) {
            Log.e(TAG, "ensureResources failed", error);
            Toast.makeText(activity, "Không ghi được dữ liệu khởi động: " + error.getMessage(),
                    Toast.LENGTH_LONG).show();
            return false;
        }
    }

    static String obbName(Context context) {
        return "main." + OBB_REVISION + "." + context.getPackageName() + ".obb";
    }

    public static File obbDirectory(Context context) {
        // getObbDir is used only when it resolves to the same path as Android/obb/<package> under
        // external storage; otherwise that path is built directly.
        File internal = context.getObbDir();
        File external = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + context.getPackageName());
        if (internal != null && internal.getAbsolutePath().equals(external.getAbsolutePath())) {
            return internal;
        }
        return external;
    }

    static File writableDirectory(Context context) {
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            return external;
        }
        // Used when external storage is unavailable, so wipeWritableDirectory may visit this
        // folder twice; the second pass finds it empty.
        return new File(context.getFilesDir(), "snailfiles");
    }

    private static long stubSize(Context context) throws Exception {
        // readAppInt returns -1 on a missing key, file or number.
        long size = readAppInt(context, "obbSize");
        if (size <= 0) {
            throw new Exception("assets/version.ini [app] obbSize missing");
        }
        return size;
    }

    private static long readAppInt(Context context, String wantedKey) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open("version.ini"), "UTF-8"));
            String line;
            boolean inApp = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[")) {
                    // Each section header resets the flag, so keys are read only inside [app].
                    inApp = line.equalsIgnoreCase("[app]");
                    continue;
                }
                // This is a prefix match: the line obbSize = 123456 splits at index 8, and the
                // text after it trims to 123456.
                if (!inApp || !line.startsWith(wantedKey)) {
                    continue;
                }
                int separator = line.indexOf('=');
                if (separator > 0) {
                    return Long.parseLong(line.substring(separator + 1).trim());
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception ignored) {}
            }
        }
        return -1;
    }

    private static void wipeWritableDirectory(Context context) {
        File[] roots = new File[] {
                writableDirectory(context),
                new File(context.getFilesDir(), "snailfiles")
        };
        for (File root : roots) {
            // Only the children are deleted; each root directory itself stays in place.
            File[] children = root.listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    private static void deleteRecursively(File target) {
        // listFiles returns null for plain files, so recursion stops there and each directory is
        // emptied before it is deleted.
        File[] children = target.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!target.delete() && target.exists()) {
            Log.w(TAG, "could not delete " + target);
        }
    }

    // Xóa obb main.47 cũ khi gameVer trong version.ini đã đạt RESOURCES_COMPLETE_VERSION.
    private static void removeLegacyObbIfResourcesComplete(Context context) {
        File legacy = new File(obbDirectory(context),
                "main." + LEGACY_OBB_REVISION + "." + context.getPackageName() + ".obb");
        if (!legacy.isFile()) {
            return;
        }

        // Reads the version.ini in the writable directory, not the one in assets.
        int[] gameVersion = readGameVersion(new File(writableDirectory(context), "version.ini"));
        if (gameVersion == null) {
            return;
        }
        // Lexicographic comparison: the first differing part decides, and equal parts move on. For
        // 0.1.0 the loop ends without returning, so the file is deleted.
        for (int index = 0; index < 3; index++) {
            if (gameVersion[index] == RESOURCES_COMPLETE_VERSION[index]) {
                continue;
            }
            if (gameVersion[index] < RESOURCES_COMPLETE_VERSION[index]) {
                return;
            }
            break;
        }
        if (legacy.delete()) {
            Log.i(TAG, "removed legacy expansion file " + legacy.getName());
        }
    }

    private static int[] readGameVersion(File file) {
        if (!file.isFile()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), "UTF-8"));
            String line;
            boolean inMain = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[")) {
                    inMain = line.equalsIgnoreCase("[main]");
                    continue;
                }
                if (!inMain || !line.startsWith("gameVer")) {
                    continue;
                }
                int separator = line.indexOf('=');
                // Unlike readAppInt, a gameVer line without '=' ends the search with null.
                if (separator < 0) {
                    return null;
                }
                String[] parts = line.substring(separator + 1).trim().split("\\.");
                int[] version = new int[3];
                // Missing parts stay 0, so gameVer=1 gives {1,0,0}. A non-numeric part throws, and
                // the catch turns that into null.
                for (int index = 0; index < 3 && index < parts.length; index++) {
                    version[index] = Integer.parseInt(parts[index].trim());
                }
                return version;
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    // Nút hệ thống (Xác nhận/Hủy/Cài đặt) + câu yêu cầu quyền.
    public static String permissionText(String group, String key) {
        // Only the permission group is handled. Keys ending in _SETTING get the text that points
        // to system settings, and any other key gets the generic request text.
        if (!"permission".equals(group) || key == null) return null;
        if ("confirm".equals(key)) return "Xác nhận";
        if ("cancel".equals(key)) return "Hủy";
        if ("setting".equals(key)) return "Cài đặt";
        if (key.endsWith("_SETTING")) return "Vui lòng cấp quyền trong Cài đặt hệ thống để game hoạt động đúng.";
        return "Game cần quyền này để hoạt động đúng. Vui lòng cấp quyền.";
    }
}
