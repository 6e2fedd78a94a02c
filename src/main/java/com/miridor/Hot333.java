/*
 * Keeps a replacement libapp.so in a dll directory under Boot333.writableDirectory and deletes
 * anything there that it cannot match by hash. prepare() resets the stored metadata when the app
 * version code changes, then removes every file in dll and in the private libs directory that is
 * not libapp.so with the stored SHA-256. check() runs update() once per process on a low-priority
 * daemon thread. update() asks the server for metadata, handles revocation, and streams the
 * gunzipped body into a .part file while hashing it. Only when size and hash match does it rename
 * the file into place and record code, sha and version in the miridor_hot preferences, which are
 * the state both paths share.
 */
package com.miridor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Fetches the hot library, a replacement libapp.so, on a background
 * thread. A verified file is stored in the dll directory and is meant
 * to be used at the next start.
 *
 * The download is gzip compressed and is decompressed on the device.
 * Its size and SHA-256 are checked against the values announced by the
 * server; a file that does not match is rejected.
 */
public final class Hot333 {
    static final String TAG = "MiriDorHot";

    /**
     * Keys: "code" is the app versionCode the cache belongs to, "sha" is the 64-char lowercase
     * hash of the kept library, and "version" is the server's library version.
     */
    private static final String PREFS = "miridor_hot";
    private static final String LIB = "libapp.so";
    /**
     * Set before the thread starts and never reset, so a failed check is not retried in the same
     * process.
     */
    private static volatile boolean checked;

    private Hot333() {
    }

    /** Removes unverified files from the hot library directories. */
    public static void prepare(Activity context) {
        // All failures are caught and logged, so startup continues.
        try {
            Context c = context.getApplicationContext();

            SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int version = versionCode(c);

            File dll = new File(Boot333.writableDirectory(c), "dll");
            File library = new File(dll, LIB);
            // getDir creates the private "libs" directory if it is missing.
            File legacy = new File(c.getDir("libs", Context.MODE_PRIVATE), LIB);
            String sha256 = prefs.getString("sha", "");
            if (prefs.getInt("code", 0) != version) {
                // A cache created by another release is not trusted.
                prefs.edit().clear().putInt("code", version).commit();
                sha256 = "";
            }

            // Only the configured library may be kept, and only while its
            // SHA-256 matches the stored value.
            File[] entries = dll.listFiles();
            if (entries != null) {
                for (File file : entries) {
                    // sha256() returns "" on a read error and the stored value must be 64 chars,
                    // so an empty stored hash deletes every file. The leftover .libapp.part from
                    // an interrupted download is always removed here.
                    boolean keep = file.getName().equals(LIB)
                            && sha256.length() == 64
                            && sha256.equals(sha256(file));
                    if (!keep && file.delete()) {
                        Log.w(TAG, "removed unverified " + file.getName());
                    }
                }
            }

            // In the private library directory a verified libapp.so is
            // kept only while no copy exists in dll; a libapp.so is
            // removed quietly when the dll copy exists, and every other
            // file is removed.
            File[] privateFiles = legacy.getParentFile() == null
                    ? null : legacy.getParentFile().listFiles();
            if (privateFiles != null) {
                for (File file : privateFiles) {
                    boolean keep = file.getName().equals(LIB)
                            && sha256.length() == 64
                            && !library.isFile()
                            && sha256.equals(sha256(file));
                    if (keep) {
                        continue;
                    }
                    if (file.getName().equals(LIB) && library.isFile()) {
                        // The result of delete is ignored in this branch, so nothing is logged.
                        file.delete();
                    } else if (file.delete()) {
                        Log.w(TAG, "removed private library " + file.getName());
                    }
                }
            }
            // With no copy left, sha and version are dropped, so the next update reports have=0
            // and can download again.
            if (!library.isFile() && !legacy.isFile() && sha256.length() > 0) {
                prefs.edit().remove("sha").remove("version").commit();
            }
        } catch (Throwable t) {
            Log.w(TAG, "prepare failed", t);
        }
    }

    /** Starts the check at most once per process. */
    static void check(final Context context) {
        if (context == null || checked) {
            return;
        }
        checked = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    update(context);
                } catch (Throwable t) {
                    Log.w(TAG, "hot library check failed", t);
                }
            }
        }, "SHLHot");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private static void update(Context c) throws Exception {
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int version = versionCode(c);
        String abi = abi(c);
        // 0 when nothing is stored, which makes any server version ≥ 1 newer.
        int haveVersion = prefs.getInt("version", 0);

        // The metadata endpoint is on the host of the configured login URL.
        URL base = new URL(metaString(c, "miridor.loginUrl", "https://game-login.example/login"));
        // Example query: versionCode 57 on arm64 gives
        // "/api/client/native?code=57&abi=arm64-v8a&have=0". A port of -1 (none in the URL) means
        // the protocol's default port.
        String meta = get(new URL(base.getProtocol(), base.getHost(), base.getPort(),
                "/api/client/native?code=" + version + "&abi=" + abi
                        + "&have=" + haveVersion));
        JSONObject response = new JSONObject(meta);
        File dll = new File(Boot333.writableDirectory(c), "dll");

        // Revocation deletes both copies without checking their hash and clears the record, so
        // prepare finds nothing at the next start.
        if (response.optBoolean("revoke", false)) {
            new File(dll, LIB).delete();
            new File(c.getDir("libs", Context.MODE_PRIVATE), LIB).delete();
            prefs.edit().remove("sha").remove("version").commit();
            Log.i(TAG, "hot library revoked");
            return;
        }
        if (!response.optBoolean("available", false)) {
            return;
        }

        // getInt, getString and getLong throw when a field is missing, which ends the update as a
        // logged failure.
        int serverVersion = response.getInt("version");
        String serverSha = response.getString("sha256").toLowerCase(Locale.ROOT);
        long expected = response.getLong("size");

        // Skipped when the version is not newer, the hash is not 64 chars, or the size is under
        // 1024 bytes.
        if (serverVersion <= haveVersion || serverSha.length() != 64 || expected < 1024) {
            return;
        }

        if (!dll.isDirectory() && !dll.mkdirs()) {
            throw new Exception("cannot create " + dll);
        }
        // This name is never LIB, so prepare deletes a leftover copy at the next start.
        File part = new File(dll, ".libapp.part");

        // The download uses the configured host; only the path comes
        // from the response.
        URL file = new URL(base.getProtocol(), base.getHost(), base.getPort(),
                response.getString("url"));
        HttpURLConnection connection = (HttpURLConnection) file.openConnection();
        // 10 s to connect and 30 s for each read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream input;
        OutputStream output;
        long written = 0;
        try {
            if (connection.getResponseCode() != 200) {
                throw new Exception("download status " + connection.getResponseCode());
            }
            // Decompressed here; the announced size bounds the output.
            input = new GZIPInputStream(connection.getInputStream(), 65536);
            // Opening the stream truncates any earlier partial file.
            output = new FileOutputStream(part);
            byte[] buffer = new byte[65536];
            int read;
            try {
                // written counts decompressed bytes and is checked before writing, so at most
                // expected bytes reach the disk.
                while ((read = input.read(buffer)) > 0) {
                    written += read;
                    if (written > expected) {
                        throw new Exception("larger than announced");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            } finally {
                try {
                    output.close();
                } catch (Throwable ignored) {
                }
                try {
                    input.close();
                } catch (Throwable ignored) {
                }
            }
        } finally {
            connection.disconnect();
        }

        // hex() emits lowercase and serverSha was lowercased, so equal digests compare equal as
        // strings.
        String actual = hex(digest.digest());
        if (written != expected || !actual.equals(serverSha)) {
            part.delete();
            throw new Exception("hot library rejected: size " + written + "/" + expected
                    + ", sha " + actual);
        }

        File target = new File(dll, LIB);
        // If the rename fails after this delete, no library remains; prepare then finds no file
        // and clears the stored sha.
        target.delete();
        if (!part.renameTo(target)) {
            part.delete();
            throw new Exception("rename failed");
        }
        // commit is synchronous, and storing the current code keeps prepare from clearing this
        // record at the next start.
        prefs.edit().putInt("code", version).putString("sha", serverSha)
                .putInt("version", serverVersion).commit();
        Log.i(TAG, "hot library " + serverVersion + " ready for the next start");
    }

    /**
     * Reading stops once the buffer holds 16384 bytes or more, so at most 16384 + 2047 bytes are
     * kept; a longer body is cut off and fails JSON parsing.
     */
    private static String get(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new Exception("status " + connection.getResponseCode());
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            int read;
            while (buffer.size() < 16384 && (read = input.read(chunk)) > 0) {
                buffer.write(chunk, 0, read);
            }
            input.close();
            return new String(buffer.toByteArray(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns lowercase hex, or "" on any error; "" never equals a valid 64-char stored hash.
     */
    static String sha256(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            InputStream input = new FileInputStream(file);
            try {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                input.close();
            }
            return hex(digest.digest());
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Masking with 0xff keeps negative bytes positive, so -1 becomes "ff"; a 32-byte digest gives
     * 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }

    static String abi(Context c) {
        // Any library path containing "arm64" reports arm64-v8a; every other path, x86 included,
        // reports armeabi-v7a.
        String path = String.valueOf(c.getApplicationInfo().nativeLibraryDir);
        return path.contains("arm64") ? "arm64-v8a" : "armeabi-v7a";
    }

    private static int versionCode(Context c) {
        try {
            // Uses the int versionCode field and returns 0 if the lookup fails.
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    private static String metaString(Context c, String key, String fallback) {
        try {
            // Reads manifest meta-data; a missing key, an empty value or a lookup error all give
            // the fallback.
            Bundle meta = c.getPackageManager()
                    .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            String value = meta == null ? null : meta.getString(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

}
