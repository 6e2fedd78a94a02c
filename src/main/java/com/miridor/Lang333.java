/*
 * Picks the game's first-launch language from a fixed set of four names. prefetch starts a daemon
 * thread that asks the login server's locale endpoint and stores the answer in fetched.
 * firstLanguage then waits up to WAIT_MS for that thread and falls back to the network or SIM
 * country, then the device locale, then english. It records the chosen value and its source in the
 * miridor preferences. Calling prefetch early lets the request overlap startup; if prefetch never
 * ran, firstLanguage goes straight to the country check.
 */
package com.miridor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

// Chooses the language for the first launch. Lookups follow this order:
// server API, then network/SIM country, then device locale, then English.
public final class Lang333 {
    static final String TAG = "MiriDorLang";
    private static final String PREFS = "TorteTroLanguage";
    private static final String KEY = "selectLanguage";
    /**
     * Upper bound on how long firstLanguage blocks its caller waiting for the lookup; a result
     * that arrives later is stored but never read.
     */
    private static final long WAIT_MS = 2500L;

    /**
     * Written by the lookup thread and read by firstLanguage; null means there is no usable server
     * answer yet.
     */
    private static volatile String fetched;
    /**
     * Becomes non-null once prefetch starts a lookup, which keeps a second prefetch from starting
     * another thread; it is never reset.
     */
    private static volatile Thread lookup;

    private Lang333() {
    }

    public static void prefetch(final Activity activity) {
        try {
            if (activity == null || lookup != null) {
                return;
            }
            // No thread is started in this case, so firstLanguage finds lookup null and does not
            // wait.
            if (activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY)) {
                return; // A saved choice always wins.
            }
            // The application context is captured so the thread does not keep the activity alive.
            final Context ctx = activity.getApplicationContext();
            lookup = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fetched = ask(ctx);
                    } catch (Throwable t) {
                        Log.w(TAG, "locale lookup failed", t);
                    }
                }
            }, "SHLLocale");
            // Daemon, so a pending request never keeps the JVM from exiting.
            lookup.setDaemon(true);
            lookup.start();
        } catch (Throwable t) {
            Log.w(TAG, "prefetch failed", t);
        }
    }

    public static String firstLanguage(Activity activity) {
        String source = "ip";
        String language = null;
        try {
            Thread t = lookup;
            if (t != null) {
                // join returns when the thread ends or after WAIT_MS, whichever comes first; a
                // thread that has already finished returns at once.
                t.join(WAIT_MS);
            }
            language = fetched;
            if (language == null) {
                source = "sim";
                // Example: SIM country "vn" becomes "VN" in byCountry and yields vietnamese, and
                // any other valid code such as "US" yields english. This step therefore gives null
                // only when no country is known.
                language = byCountry(simCountry(activity));
            }
            if (language == null) {
                source = "locale";
                // Reached only when no country is known. Java may report Indonesian as the legacy
                // code "in", which is why byLocale accepts it alongside "id".
                language = byLocale(Locale.getDefault().getLanguage());
            }
        } catch (Throwable t) {
            Log.w(TAG, "first language failed", t);
        }
        // Also reached when an exception cut the steps above short, so the method always returns a
        // non-null name.
        if (language == null) {
            source = "default";
            language = "english";
        }
        try {
            // Writes the result and the step that produced it (ip, sim, locale or default)
            // asynchronously to a separate preferences file; it never writes the selectLanguage
            // key that prefetch checks.
            activity.getSharedPreferences("miridor", Context.MODE_PRIVATE)
                    .edit()
                    .putString("first_language", language)
                    .putString("first_language_source", source)
                    .apply();
        } catch (Throwable ignored) {
        }
        Log.i(TAG, "first language " + language + " (" + source + ")");
        return language;
    }

    static String byCountry(String code) {
        if (code == null) {
            return null;
        }
        // Trims and upper-cases the code, so " th " is matched as TH.
        code = code.trim().toUpperCase(Locale.ROOT);
        if (code.length() != 2) {
            return null;
        }
        if (code.equals("VN")) {
            return "vietnamese";
        }
        if (code.equals("TH")) {
            return "thailand";
        }
        if (code.equals("ID")) {
            return "indonesian";
        }
        // Any valid country outside the three mapped ones gives english, not null.
        return "english";
    }

    static String byLocale(String code) {
        if (code == null || code.length() == 0) {
            return null;
        }
        code = code.toLowerCase(Locale.ROOT);
        if (code.equals("vi")) {
            return "vietnamese";
        }
        if (code.equals("th")) {
            return "thailand";
        }
        if (code.equals("in") || code.equals("id")) {
            return "indonesian";
        }
        return "english";
    }

    private static String simCountry(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return null;
            }
            // The network country is preferred. The SIM country is used when the network one is
            // null or not two letters, for example empty when no network is registered.
            String code = tm.getNetworkCountryIso();
            if (code == null || code.length() != 2) {
                code = tm.getSimCountryIso();
            }
            if (code != null && code.length() == 2) {
                return code;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String ask(Context ctx) throws Exception {
        String login = metaString(ctx, "miridor.loginUrl", "https://login-server.example/login");
        URL u = new URL(login);
        // Keeps only the scheme, host and port of the configured login URL (a port of -1 keeps the
        // scheme's default) and replaces its path and query with the locale endpoint and the
        // version code.
        URL api = new URL(u.getProtocol(), u.getHost(), u.getPort(),
                "/api/client/locale?clientCode=" + versionCode(ctx));
        HttpURLConnection c = (HttpURLConnection) api.openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(2000);
        try {
            // Any status other than 200 gives null, so firstLanguage falls through to the country
            // check.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int count;
            // The size is checked before each read, so the body is capped at 8191 + 2048 bytes; a
            // read returning 0 or -1 ends the loop.
            while (out.size() < 8192 && (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            // Malformed JSON throws, and the thread catches and logs it, leaving fetched null; a
            // missing language field becomes an empty string.
            String r = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8))
                    .optString("language", "");
            // Only the four known names are accepted; any other value returns null so the
            // fallbacks run.
            if (r.equals("vietnamese") || r.equals("thailand") || r.equals("indonesian")) {
                return r;
            }
            if (r.equals("english")) {
                return r;
            }
            return null;
        } finally {
            c.disconnect();
        }
    }

    private static int versionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            // On failure the request is still sent, with clientCode=0.
            return 0;
        }
    }

    /**
     * Reads a string from the manifest's application meta-data and returns fallback when the value
     * is absent, empty or unreadable.
     */
    private static String metaString(Context ctx, String key, String fallback) {
        try {
            Bundle meta = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String v = meta == null ? null : meta.getString(key);
            if (v != null && v.length() > 0) {
                return v;
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }
}
