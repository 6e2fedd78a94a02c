/*
 * Gathers a report about the running app's own package and posts it as JSON to a sync endpoint on
 * a background thread. attach stores the application context, and onLogin stores the bearer token
 * and sends at once. tick sends again once more than ten minutes have passed since the last
 * successful post. collect builds the report from PackageManager data, SHA-256 hashes of chosen
 * APK entries, the APK signing block certificate, native libraries on disk and MD5 digests of
 * named members of a resource package file. A server reply can replace checkList, which later
 * collect calls read, so the volatile fields are shared between the caller's thread and the
 * worker.
 */
package com.miridor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Sync333 {
    static final String TAG = "MiriDorSync";
    /**
     * Default names looked up in the resource package directory, matched case-insensitively; post
     * always puts these first when it rebuilds checkList from a reply.
     */
    private static final String[] RES_MARKS = new String[]{"res\\shl\\mark.txt", "res\\ini\\shl_m.ini", "res\\share\\shl_m.xml", "res\\gui\\shl_m.txt", "res\\text\\shl_m.txt"};
    /**
     * Ten minutes in milliseconds; tick only sends when the last successful post is older than
     * this.
     */
    private static final long REPEAT_MS = 600000L;
    /**
     * 4 MiB cap on both the stored and the unpacked size of a resource member before it is read
     * into memory; bigger members are reported as "large".
     */
    private static final long MAX_RES_MEMBER = 4194304L;
    /**
     * Upper bound on checkList length after a server reply, counting the defaults.
     */
    private static final int MAX_CHECK = 64;
    /**
     * post replaces this with a new array rather than changing it in place, so send can detect a
     * change by comparing references.
     */
    private static volatile String[] checkList = RES_MARKS;
    private static volatile Context context;
    private static volatile String token;
    /**
     * Updated only after a successful post; starts at 0.
     */
    private static volatile long lastSentAt;
    /**
     * Set by send before it starts a worker and cleared in the worker's finally block, so
     * overlapping sends are skipped.
     */
    private static volatile boolean sending;

    private Sync333() {
    }

    /**
     * Keeps the first non-null activity's application context only, so later calls cannot replace
     * it; until this runs, send does nothing.
     */
    public static void attach(Activity activity) {
        if (activity != null && context == null) {
            context = activity.getApplicationContext();
        }
    }

    /**
     * Sends with reason "login" at once, whatever lastSentAt holds.
     */
    static void onLogin(String fdkey) {
        token = fdkey;
        send("login");
    }

    /**
     * Because lastSentAt moves only on success, a failing sync is tried again on each later tick
     * once a token exists.
     */
    static void tick() {
        if (token != null && System.currentTimeMillis() - lastSentAt > REPEAT_MS) {
            send("tick");
        }
    }

    private static void send(String why) {
        // Capture locally so the worker uses one consistent context and token.
        final Context ctx = context;
        final String fdkey = token;
        // Returns quietly when the context or token is missing, the token is empty, or a worker is
        // already running; a login arriving during a running worker is dropped.
        if (ctx == null || fdkey == null || fdkey.length() == 0 || sending) {
            return;
        }
        sending = true;
        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    // Up to five attempts; after a failure the wait is 5 s shifted left by the
                    // attempt number: 5, 10, 20, 40 and 80 seconds, so even the last failure
                    // sleeps before the loop ends.
                    for (int attempt = 0; attempt < 5; attempt++) {
                        try {
                            // A fresh report is collected on each attempt, so a retry reflects the
                            // current state.
                            JSONObject payload = collect(ctx);
                            payload.put("why", why);
                            // Keeps the array reference from before post, because post may replace
                            // checkList with names from the reply.
                            String[] before = checkList;
                            post(ctx, fdkey, payload);
                            lastSentAt = System.currentTimeMillis();
                            // After a login sync that changed checkList, a second report marked
                            // "check" carries digests for the newly requested names.
                            if ("login".equals(why) && checkList != before) {
                                JSONObject more = collect(ctx);
                                more.put("why", "check");
                                post(ctx, fdkey, more);
                            }
                            return;
                        } catch (Throwable failure) {
                            // Any failure counts, including a non-200 status; if only the "check"
                            // post fails, the next attempt sends the login report again too.
                            Log.w(TAG, "sync failed", failure);
                            try {
                                Thread.sleep(5000L << attempt);
                            } catch (InterruptedException interrupted) {
                                // An interrupt ends the retries; the finally block still clears
                                // sending.
                                return;
                            }
                        }
                    }
                } finally {
                    sending = false;
                }
            }
        }, "SHLSync");
        // Daemon, so a pending retry does not keep the runtime alive.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Exceptions from package lookups or from opening the APK reach the worker's retry loop, while
     * asset and blockCert, and resources for errors while reading, record failures as values
     * inside the report.
     */
    static JSONObject collect(Context context) throws Exception {
        JSONObject out = new JSONObject();
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        ApplicationInfo app = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
        out.put("pkg", pkg);
        out.put("debuggable", (app.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // String.valueOf turns a null installer into the text "null" rather than JSON null.
        out.put("installer", String.valueOf(installer(pm, pkg)));
        out.put("pmCert", packageCerts(pm, pkg));
        PackageInfo version = pm.getPackageInfo(pkg, 0);
        out.put("versionCode", version.versionCode);
        out.put("versionName", String.valueOf(version.versionName));
        // Three outcomes: JSON null without a meta-data bundle, the text "null" when the key is
        // absent, otherwise the value.
        out.put("markMeta", app.metaData == null ? JSONObject.NULL : String.valueOf(app.metaData.getString("miridor.mark")));
        // getIdentifier returns 0 when no such string resource exists in this package, which maps
        // to JSON null.
        int lid = context.getResources().getIdentifier("shl_mark", "string", pkg);
        out.put("markString", lid == 0 ? JSONObject.NULL : context.getString(lid));
        out.put("markAsset", asset(context, "shl/m.bin"));
        // Sent as a fixed string; it is not computed from the APK.
        out.put("markDex", "821139bac9a86956824f3c8c4be3b4ac");
        File apk = new File(app.sourceDir);
        out.put("blockCert", blockCert(apk));
        String abi = null;
        JSONObject entries = new JSONObject();
        ZipFile zip = new ZipFile(apk);
        try {
            Enumeration<? extends ZipEntry> walk = zip.entries();
            while (walk.hasMoreElements()) {
                String name = walk.nextElement().getName();
                // For "lib/arm64-v8a/libapp.so", substring(4, length - 10) drops "lib/" and
                // "/libapp.so", leaving "arm64-v8a"; if several ABIs hold libapp.so, the last in
                // zip order wins.
                if (name.startsWith("lib/") && name.endsWith("/libapp.so")) {
                    abi = name.substring(4, name.length() - 10);
                }
            }
            // The two library paths are null when no ABI was found and are skipped below, so they
            // get no key at all.
            String[] checked = new String[]{"AndroidManifest.xml", "resources.arsc", "classes.dex", "classes2.dex", "classes3.dex", "assets/shl/m.bin", abi == null ? null : "lib/" + abi + "/libapp.so", abi == null ? null : "lib/" + abi + "/libshlmark.so"};
            for (String key : checked) {
                if (key != null) {
                    ZipEntry entry = zip.getEntry(key);
                    // Missing entries are stored as JSON null; sha256 closes the entry stream.
                    entries.put(key, entry == null ? JSONObject.NULL : sha256(zip.getInputStream(entry)));
                }
            }
            // Stores the trimmed UTF-8 text of libshlmark.so, not a hash; JSON null when no ABI or
            // no such entry exists.
            out.put("markLibZip", abi == null || zip.getEntry("lib/" + abi + "/libshlmark.so") == null ? JSONObject.NULL : new String(readAll(zip.getInputStream(zip.getEntry("lib/" + abi + "/libshlmark.so"))), StandardCharsets.UTF_8).trim());
            JSONArray dex = new JSONArray();
            Enumeration<? extends ZipEntry> dexWalk = zip.entries();
            while (dexWalk.hasMoreElements()) {
                String name = dexWalk.nextElement().getName();
                // matches needs the whole name, so classes.dex and classes2.dex qualify but names
                // inside directories do not.
                if (name.matches("classes\\d*\\.dex")) {
                    dex.put(name);
                }
            }
            out.put("dexList", dex);
        } finally {
            zip.close();
        }
        out.put("abi", abi == null ? JSONObject.NULL : abi);
        out.put("entries", entries);
        File nativeDir = new File(app.nativeLibraryDir);
        File libapp = new File(nativeDir, "libapp.so");
        // Hash of the file in nativeLibraryDir, which can differ from the APK entry; JSON null
        // when no such file exists there.
        out.put("libappDisk", libapp.isFile() ? sha256(new FileInputStream(libapp)) : JSONObject.NULL);
        File libmark = new File(nativeDir, "libshlmark.so");
        out.put("markLibDisk", libmark.isFile() ? new String(readAll(new FileInputStream(libmark)), StandardCharsets.UTF_8).trim() : JSONObject.NULL);
        resources(context, out);
        return out;
    }

    /**
     * Uses the first package file found in the writable directory, its snailfiles subfolder, then
     * filesDir/snailfiles. Each checkList name gets "missing", "large", "corrupt" or the hex MD5
     * of its unpacked bytes; problems with the package as a whole go into resError, leaving res
     * partly filled.
     */
    private static void resources(Context context, JSONObject out) throws Exception {
        File writable = Boot333.writableDirectory(context);
        File direct = new File(writable, "new_res.package");
        File nested = new File(writable, "snailfiles/new_res.package");
        File legacy = new File(context.getFilesDir(), "snailfiles/new_res.package");
        File source = direct.isFile() ? direct : (nested.isFile() ? nested : (legacy.isFile() ? legacy : null));
        JSONObject members = new JSONObject();
        // Added before any check so "res" is present even on an early return.
        out.put("res", members);
        if (source == null) {
            out.put("resError", "no-package");
            return;
        }
        out.put("resSize", source.length());
        RandomAccessFile file = new RandomAccessFile(source, "r");
        try {
            // Fixed 19-byte header: a 4-byte text tag, the record count at offset 10 and the
            // directory size, header included, at offset 14.
            byte[] header = new byte[19];
            file.readFully(header);
            ByteBuffer item = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (!"PCK0".equals(new String(header, 0, 4, StandardCharsets.US_ASCII))) {
                out.put("resError", "not-pck0");
                return;
            }
            int count = item.getInt(10);
            long directorySize = item.getInt(14) & 4294967295L;
            // Read unsigned; the size must cover the header, fit in the file and stay at most 64
            // MiB so the int cast below cannot overflow.
            if (directorySize < 19L || directorySize > file.length() || directorySize > 67108864L) {
                out.put("resError", "directory");
                return;
            }
            // The directory follows the header, so the file pointer is already in place after the
            // header read.
            byte[] directory = new byte[(int) (directorySize - 19L)];
            file.readFully(directory);
            ByteBuffer reader = ByteBuffer.wrap(directory).order(ByteOrder.LITTLE_ENDIAN);
            // Keys are lowercase names mapped to null until found, so containsKey separates wanted
            // names from others; a later duplicate record overwrites an earlier one.
            HashMap<String, long[]> wanted = new HashMap<String, long[]>();
            for (String mark : checkList) {
                wanted.put(mark.toLowerCase(Locale.ROOT), null);
            }
            // Each record: size, offset, original size, stored size, then a zero-terminated name at +27.
            for (int i = 0; i < count; i++) {
                // A short trailing record ends the scan without an error; resCount still reports
                // the header's count.
                if (reader.remaining() < 27) {
                    break;
                }
                int start = reader.position();
                // Unsigned 16-bit length; it must exceed the 27-byte fixed part and stay inside
                // the directory, or the whole scan stops with "record".
                int size = reader.getShort(start) & 65535;
                if (size < 28 || start + size > directory.length) {
                    out.put("resError", "record");
                    return;
                }
                // An absolute file position later passed to seek; both sizes are read as unsigned
                // 32-bit values.
                long offset = reader.getLong(start + 2);
                long original = reader.getInt(start + 10) & 4294967295L;
                long compressed = reader.getInt(start + 14) & 4294967295L;
                int nameStart = start + 27;
                int nameEnd = nameStart;
                // The name ends at the first zero byte or at the record end, whichever comes
                // first.
                while (nameEnd < start + size && directory[nameEnd] != 0) {
                    nameEnd++;
                }
                // ISO-8859-1 maps each byte to one char, so the name keeps its exact bytes.
                String name = new String(directory, nameStart, nameEnd - nameStart, StandardCharsets.ISO_8859_1);
                String lower = name.toLowerCase(Locale.ROOT);
                if (wanted.containsKey(lower)) {
                    wanted.put(lower, new long[]{offset, original, compressed});
                }
                // Moves by the declared record length, so any bytes after the name are skipped.
                reader.position(start + size);
            }
            out.put("resCount", count);
            for (String mark : checkList) {
                // Looked up by lowercase name, but the result is stored under the checkList
                // spelling.
                long[] meta = wanted.get(mark.toLowerCase(Locale.ROOT));
                if (meta == null) {
                    members.put(mark, "missing");
                } else {
                    // Equal sizes mean the member is stored as is and hashed as read; for stored
                    // 1000 and original 3000, 1000 bytes are read from the offset and inflated
                    // into a 3000-byte buffer.
                    if (meta[2] <= MAX_RES_MEMBER && meta[1] <= MAX_RES_MEMBER) {
                        byte[] data = new byte[(int) meta[2]];
                        file.seek(meta[0]);
                        file.readFully(data);
                        if (meta[1] != meta[2]) {
                            Inflater inflater = new Inflater();
                            inflater.setInput(data);
                            byte[] plain = new byte[(int) meta[1]];
                            int total = 0;
                            try {
                                // Stops when the buffer is full or the stream ends; zero output
                                // while needing input or a dictionary leaves total short, and
                                // other zero outputs are retried.
                                while (total < plain.length && !inflater.finished()) {
                                    int inflated = inflater.inflate(plain, total, plain.length - total);
                                    if (inflated == 0) {
                                        if (inflater.needsInput() || inflater.needsDictionary()) {
                                            break;
                                        }
                                        continue;
                                    }
                                    total += inflated;
                                }
                            } finally {
                                inflater.end();
                            }
                            // Output shorter than the declared size marks the member corrupt and
                            // moves to the next name.
                            if (total != plain.length) {
                                members.put(mark, "corrupt");
                                continue;
                            }
                            data = plain;
                        }
                        // MD5 here, unlike the SHA-256 used for APK entries.
                        members.put(mark, hex(MessageDigest.getInstance("MD5").digest(data)));
                    } else {
                        members.put(mark, "large");
                    }
                }
            }
        } catch (Throwable reading) {
            // Covers inflate format errors and reads past the file end; digests already stored in
            // res remain.
            out.put("resError", "read: " + reading.getClass().getSimpleName());
        } finally {
            file.close();
        }
    }

    /**
     * Any Throwable gives null, which collect reports as the text "null".
     */
    private static String installer(PackageManager pm, String pkg) {
        try {
            return pm.getInstallerPackageName(pkg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * From API 28, several signers yield the current content signers and one signer yields its
     * certificate history; older versions use the signatures field. Each entry is a SHA-256 hex
     * string, and the array is empty when no signature data exists.
     */
    private static JSONArray packageCerts(PackageManager pm, String pkg) throws Exception {
        JSONArray out = new JSONArray();
        Signature[] sigs;
        if (Build.VERSION.SDK_INT >= 28) {
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            sigs = info.signingInfo == null ? null : (info.signingInfo.hasMultipleSigners() ? info.signingInfo.getApkContentsSigners() : info.signingInfo.getSigningCertificateHistory());
        } else {
            sigs = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
        }
        if (sigs != null) {
            for (Signature sig : sigs) {
                out.put(hex(digest(sig.toByteArray())));
            }
        }
        return out;
    }

    /**
     * Any failure, including a missing asset, gives JSON null instead of an exception.
     */
    private static Object asset(Context context, String name) {
        try {
            return new String(readAll(context.getAssets().open(name)), StandardCharsets.UTF_8).trim();
        } catch (Throwable ignored) {
            return JSONObject.NULL;
        }
    }

    /**
     * Returns the SHA-256 hex of the first certificate of the first v2 signer, JSON null when the
     * end record, signing block or v2 pair is absent, and "error" on any exception.
     */
    static Object blockCert(File apk) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(apk, "r");
            long size = file.length();
            // Covers the 22-byte end record plus the largest zip comment, or the whole file when
            // it is smaller.
            byte[] tail = new byte[(int) Math.min(size, 65557L)];
            file.seek(size - tail.length);
            file.readFully(tail);
            ByteBuffer data = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            // Search backwards for the zip end-of-central-directory signature.
            int eocd = -1;
            // Starts 22 bytes before the end, the end record's minimum size, and scans back, so
            // the record nearest the end is found.
            for (int i = tail.length - 22; i >= 0; i--) {
                if (data.getInt(i) == 101010256) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                return JSONObject.NULL;
            }
            // Central directory offset, read unsigned; the signing block ends right before it.
            long directory = data.getInt(eocd + 16) & 4294967295L;
            byte[] footer = new byte[24];
            // The 24 bytes before the central directory hold the block size, then 16 bytes of
            // magic text at bytes 8 to 23.
            file.seek(directory - 24L);
            file.readFully(footer);
            ByteBuffer meta = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN);
            if (!"APK Sig Block 42".equals(new String(footer, 8, 16, StandardCharsets.US_ASCII))) {
                return JSONObject.NULL;
            }
            long blockSize = meta.getLong(0);
            // Seeking to directory minus blockSize lands just past the block's leading 8-byte
            // size, and blockSize minus 24 bytes stops before the footer, leaving only the
            // ID-value pairs.
            byte[] block = new byte[(int) (blockSize - 24L)];
            file.seek(directory - blockSize);
            file.readFully(block);
            ByteBuffer parser = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
            // Each pair has an 8-byte length covering the 4-byte ID and the value, so 12 bytes is
            // the least a header needs.
            while (parser.remaining() >= 12) {
                long length = parser.getLong();
                int id = parser.getInt();
                int value = (int) (length - 4L);
                // APK signature scheme v2 block: hash the first certificate of the first signer.
                if (id == 1896449818) {
                    // Walks length-prefixed levels: signer list, first signer, its signed data;
                    // then skips the digests and takes the first entry of the certificate list.
                    ByteBuffer signed = prefixed(prefixed(prefixed(slice(parser, value))));
                    prefixed(signed);
                    ByteBuffer cert = prefixed(prefixed(signed));
                    byte[] certBytes = new byte[cert.remaining()];
                    cert.get(certBytes);
                    return hex(digest(certBytes));
                }
                // Other pairs are skipped by their value length.
                parser.position(parser.position() + value);
            }
            return JSONObject.NULL;
        } catch (Throwable failure) {
            return "error";
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Gives a little-endian view of the next length bytes and moves source past them, so chained
     * calls walk nested fields; slice() resets byte order, hence the order call, and a length past
     * the end throws.
     */
    private static ByteBuffer slice(ByteBuffer source, int length) {
        ByteBuffer out = source.slice().order(ByteOrder.LITTLE_ENDIAN);
        out.limit(length);
        source.position(source.position() + length);
        return out;
    }

    /**
     * Reads a 4-byte little-endian length and returns that many following bytes.
     */
    private static ByteBuffer prefixed(ByteBuffer source) {
        return slice(source, source.getInt());
    }

    /**
     * Posts to /api/client/sync on the scheme, host and port of the configured URL, dropping its
     * path. Transport errors and non-200 statuses throw so send retries; a reply that fails to
     * parse does not fail the post.
     */
    private static void post(Context context, String fdkey, JSONObject body) throws Exception {
        String configured = metaString(context, "miridor.loginUrl", "https://game-login.example/login");
        URL base = new URL(configured);
        // A URL without a port gives -1, which keeps the protocol's default port.
        URL target = new URL(base.getProtocol(), base.getHost(), base.getPort(), "/api/client/sync");
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Authorization", "Bearer " + fdkey);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        conn.setFixedLengthStreamingMode(bytes.length);
        int status;
        try {
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            status = conn.getResponseCode();
        } catch (Exception failure) {
            conn.disconnect();
            throw failure;
        }
        if (status != 200) {
            conn.disconnect();
            throw new IllegalStateException("sync status " + status);
        }
        // Extend the resource check list with entries sent back by the server.
        try {
            String reply = new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8);
            JSONArray dynamic = new JSONObject(reply).optJSONArray("check");
            if (dynamic != null && dynamic.length() > 0) {
                // Starts from RES_MARKS, not the current list, so earlier extra names are dropped
                // unless sent again; for a reply check of res\a.txt, res\a.txt and other, the list
                // becomes the five defaults plus res\a.txt. No array or an empty one leaves
                // checkList unchanged.
                ArrayList<String> next = new ArrayList<String>();
                for (String mark : RES_MARKS) {
                    next.add(mark);
                }
                for (int i = 0; i < dynamic.length() && next.size() < MAX_CHECK; i++) {
                    String entry = dynamic.optString(i, "");
                    // Keeps only new names beginning with res\ of at most 200 chars, stopping once
                    // the list holds MAX_CHECK names.
                    if (entry.startsWith("res\\") && entry.length() <= 200 && !next.contains(entry)) {
                        next.add(entry);
                    }
                }
                checkList = next.toArray(new String[0]);
            }
        } catch (Throwable ignored) {
        }
        conn.disconnect();
    }

    /**
     * Returns fallback when the bundle is missing, the key is absent or empty, or the lookup
     * throws.
     */
    private static String metaString(Context context, String name, String fallback) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = app.metaData == null ? null : app.metaData.getString(name);
            return value == null || value.length() <= 0 ? fallback : value;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static byte[] digest(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * Streams input in 64 KiB chunks, closes it even on failure and returns the digest as
     * lowercase hex.
     */
    private static String sha256(InputStream input) throws Exception {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            while (true) {
                int count = input.read(buffer);
                if (count <= 0) {
                    return hex(digest.digest());
                }
                digest.update(buffer, 0, count);
            }
        } finally {
            input.close();
        }
    }

    /**
     * Buffers the whole stream in memory with no size limit and always closes it.
     */
    private static byte[] readAll(InputStream input) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int count = input.read(buffer);
                if (count <= 0) {
                    return out.toByteArray();
                }
                out.write(buffer, 0, count);
            }
        } finally {
            input.close();
        }
    }

    /**
     * Two lowercase hex digits per byte; 255 & item turns byte -1 into 255, printed as "ff".
     */
    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte item : data) {
            out.append(String.format("%02x", 255 & item));
        }
        return out.toString();
    }
}
