/*
 * Collects crash and exit reports, periodic environment scans and heartbeats for a game client,
 * and removes a shader cache after native crashes in the shader loader. attach() runs once from
 * the first Activity: it installs a chaining uncaught-exception handler, checks the shader cache,
 * counts started Activities to track foreground state, and sends pending process exits on a daemon
 * thread. After onLogin() stores the bearer token, tick() from the game thread saves a memory
 * snapshot every 15 s and starts a background report once the beat or scan interval has passed.
 * Reports go through sendExits() and post(), and progress markers live in one private
 * SharedPreferences file, so a report that fails is retried later.
 */
package com.miridor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Клиентская защита. Делает три вещи:
 *
 *  1) ОТЧЁТЫ О ПАДЕНИЯХ — ApplicationExitInfo (Android 11+) и Java-краши,
 *     плюс последний снапшот памяти до падения; шлются при следующем запуске.
 *  2) СКАН ОКРУЖЕНИЯ — периодически (каждые ~5 мин и при логине): отладчик,
 *     подозрительные библиотеки в maps, пакеты читов, su/Magisk, эмуляторы,
 *     клонеры, порты frida; вместе с хартбитом уходит на сервер.
 *  3) УДАЛЕНИЕ КЭША ШЕЙДЕРОВ после нативного краша в загрузчике шейдеров (SBO).
 */
public final class Guard333 {

    static final String TAG = "MiriDorGuard";
    private static final String PREFS = "miridor_guard";
    /**
     * 300000 ms is five minutes, the least time between scans included in a guard report.
     */
    private static final long SCAN_MS = 300_000L;
    /**
     * Upper bound on the number of exit records requested from ActivityManager per report.
     */
    private static final int MAX_EXITS = 8;
    /**
     * At most this many trace attachments per crash report, which keeps the request body bounded.
     */
    private static final int MAX_TRACES = 4;
    private static final long TICK_MS = 15_000L;

    /**
     * Application context, set once in attach(); while it is null, tick, saveState, spawn and
     * ensureHandler do nothing.
     */
    private static volatile Context ctx;
    /**
     * Bearer token and account from the last onLogin(); a null token stops periodic reports and
     * the KeepAlive333 start.
     */
    private static volatile String token, accountId;
    /**
     * The handler this class installed, compared by identity in ensureHandler() to detect
     * replacement.
     */
    private static volatile Thread.UncaughtExceptionHandler ourHandler;

    private Guard333() {}

    /**
     * Однократная инициализация: Java-хендлер, проверка кэша шейдеров,
     * колбэки жизненного цикла и фоновая отправка накопленных выходов процесса.
     */
    public static void attach(final Activity activity) {
        // A non-null ctx means attach() already ran, so later calls with other Activities are
        // ignored.
        if (activity == null || ctx != null) return;
        ctx = activity.getApplicationContext();
        installHandler();
        // Runs synchronously before any game code can load the shader cache, and a failure only
        // logs so startup continues.
        try { healShaderCache(ctx); } catch (Throwable e) { Log.w(TAG, "shader cache check failed", e); }
        // Счётчик запущенных Activity: переходы в фон и на передний план.
        activity.getApplication().registerActivityLifecycleCallbacks(
            new Application.ActivityLifecycleCallbacks() {
                // Number of started but not yet stopped Activities; only the 0 to 1 and 1 to 0
                // transitions change foreground state.
                private int started;
                public void onActivityCreated(Activity a, Bundle s) {}
                // Post-increment compares the old value, so only the first started Activity
                // reports a move to the foreground.
                public void onActivityStarted(Activity a) { if (started++ == 0) onForeground(true); }
                public void onActivityResumed(Activity a) { KeepAlive333.stop(ctx); }
                public void onActivityPaused(Activity a) {
                    // Уход в фон при активной сессии: запускаем KeepAlive333.
                    if (token != null && started <= 1 && !a.isFinishing()) KeepAlive333.start(ctx);
                }
                // The started > 0 guard keeps the counter from going negative if a stop arrives
                // without a matching start.
                public void onActivityStopped(Activity a) { if (started > 0 && --started == 0) onForeground(false); }
                public void onActivitySaveInstanceState(Activity a, Bundle o) {}
                public void onActivityDestroyed(Activity a) {}
            });
        // Разбор накопленных ApplicationExitInfo — вне UI-потока, до логина.
        final Context cctx = ctx;
        // The boot report runs with a null token, so post() sends it without an Authorization
        // header.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try { sendExits(cctx, null); } catch (Throwable e) { Log.w(TAG, "exit report failed", e); }
            }
        }, "SHLGuardBoot");
        // A daemon thread does not keep the process alive if the app exits while the request is
        // pending.
        t.setDaemon(true);
        t.start();
    }

    /** Логин: запоминаем токен и аккаунт, сразу запускаем отчёт со сканом. */
    static void onLogin(String bearer, String account) {
        token = bearer;
        accountId = account;
        try {
            // The stored account becomes accountHint in crash reports, and login_at is the cutoff
            // for counting recent native crashes in healShaderCache().
            prefs(ctx).edit().putString("account", account == null ? "" : account)
                    .putLong("login_at", System.currentTimeMillis()).apply();
        } catch (Throwable ignore) {}
        // Restores the handler in case something replaced it between attach() and login.
        ensureHandler();
        Hot333.check(ctx);
        // Zeroing both timestamps makes the next tick qualify for a full report once uptime
        // exceeds the intervals, covering the case where spawn below is skipped because a report
        // is already running.
        lastScanAt = 0;
        lastBeatAt = 0;
        spawn("login");
    }

    /** Вызывается из колбэков жизненного цикла на started/stopped. */
    public static void onForeground(boolean fg) {
        // The snapshot is saved right away so the stored foreground flag matches the state at the
        // moment of a crash.
        foreground = fg;
        try { saveState(); } catch (Throwable ignore) {}
    }

    /**
     * SystemClock.elapsedRealtime() values; the first two are set by the report thread and the
     * last by tick().
     */
    private static volatile long lastScanAt, lastBeatAt, lastTickAt;
    /**
     * True while a report thread runs, so spawn() never starts a second one.
     */
    private static volatile boolean busy;
    /**
     * Counter sent as "beat", incremented on each report thread before posting.
     */
    private static volatile int beat;
    /**
     * Heartbeat interval: with a token, tick() starts a report at least every 60 s even when no
     * scan is due.
     */
    private static final long BEAT_MS = 60_000L;

    /**
     * Тик с игрового потока: раз в TICK_MS снапшот состояния в prefs
     * (переживёт нативный краш) и проверка хендлера; при наличии токена —
     * периодический отчёт (SCAN_MS/BEAT_MS).
     */
    static void tick() {
        // elapsedRealtime is monotonic and keeps counting in deep sleep, so wall-clock changes
        // cannot skip or repeat ticks.
        long now = SystemClock.elapsedRealtime();
        // lastTickAt starts at 0, so the first tick saves at once; after that at most once per 15
        // s however often tick() is called.
        if (now - lastTickAt >= TICK_MS) {
            lastTickAt = now;
            try { saveState(); } catch (Throwable ignore) {}
            ensureHandler();
        }
        if (token == null) return;
        // Example: with lastBeatAt 60 s ago and lastScanAt 2 min ago, only the beat interval has
        // passed, so a report starts and spawn leaves out the scan.
        if ((now - lastScanAt >= SCAN_MS) || (now - lastBeatAt >= BEAT_MS)) spawn("tick");
    }

    /**
     * Вернуть наш UEH на место, если его затёрли через
     * setDefaultUncaughtExceptionHandler.
     */
    private static void ensureHandler() {
        try {
            if (ctx == null) return;
            Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
            // A default handler set by other code replaces ours; installing again wraps that new
            // handler as prev, so both still run.
            if (cur != ourHandler) installHandler();
        } catch (Throwable ignore) {}
    }

    /** Ставит наш Java-хендлер (стек пишется в файл), цепочкой отдаёт предыдущему. */
    private static void installHandler() {
        // Captured before replacing, so a crash still reaches the earlier handler, usually the one
        // that ends the process.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        ourHandler = new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    pw.println("thread: " + t.getName());
                    e.printStackTrace(pw);
                    pw.flush();
                    String s = sw.toString();
                    // Example: a 100000-character stack is cut to its first 65536 characters,
                    // which keeps the crash file small.
                    if (s.length() > 65536) s = s.substring(0, 65536);
                    JSONObject o = new JSONObject();
                    o.put("at", System.currentTimeMillis());
                    o.put("stack", s);
                    // Not append mode, so only the most recent Java crash is kept until
                    // sendExits() sends it and deletes it.
                    FileOutputStream fos = new FileOutputStream(javaCrashFile(ctx));
                    fos.write(o.toString().getBytes(StandardCharsets.UTF_8));
                    fos.close();
                } catch (Throwable ignore) {}
                // Chaining runs even when writing the file failed, so the normal crash handling is
                // never skipped.
                if (prev != null) prev.uncaughtException(t, e);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(ourHandler);
    }

    // ---- краши загрузчика шейдеров (SBO) по трассировкам нативных крашей ----
    // Символы шейдер-слоя, по которым узнаём краш в трассе.
    private static final String[] SBO_MARKS =
            {"CShaderSboManager", "EnableSboManager", "StageSboLoading"};
    // Файлы кэша SBO, удаляемые после такого краша.
    private static final String[] SBO_FILES =
            {"res/pro/eff/sbo_linux.package", "res/pro/eff/sbo.config"};

    /**
     * Reads up to four recent exit records not yet examined; a marker symbol in a native-crash
     * trace, or on API 30 two or more native crashes since login, causes the shader cache files to
     * be deleted. The newest examined timestamp is stored so each exit is judged once.
     */
    private static void healShaderCache(Context ctx) throws Exception {
        // ApplicationExitInfo exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) return;
        SharedPreferences p = prefs(ctx);
        long baseline = p.getLong("sbo_checked", 0);
        long loginAt = p.getLong("login_at", 0);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        long newest = baseline;
        int recentNative = 0, markers = 0;
        // At most four records; older crashes do not trigger deletion.
        for (ApplicationExitInfo ei : am.getHistoricalProcessExitReasons(ctx.getPackageName(), 0, 4)) {
            // Example: with sbo_checked 1500, a record stamped 1500 or earlier was already
            // examined and is skipped.
            if (ei.getTimestamp() <= baseline) continue;
            // Exits of other processes of the package are ignored and do not move the baseline
            // forward.
            if (!ctx.getPackageName().equals(ei.getProcessName())) continue;
            newest = Math.max(newest, ei.getTimestamp());
            if (ei.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) continue;
            // Нативные краши после последнего логина — на случай, когда трасс нет.
            if (ei.getTimestamp() > loginAt) recentNative++;
            // Traces are read only on API 31+, and one marker is enough, so later records only
            // count toward recentNative.
            if (Build.VERSION.SDK_INT < 31 || markers > 0) continue;
            try {
                InputStream in = ei.getTraceInputStream();
                if (in == null) continue;
                // ISO-8859-1 maps each byte to one char, so the ASCII markers match however the
                // rest of the trace is encoded.
                String trace = new String(readAtMost(in, TRACE_RAW_MAX),
                        StandardCharsets.ISO_8859_1); // побайтово — чужой UTF-8 не роняет
                for (String m : SBO_MARKS) {
                    if (trace.contains(m)) { markers++; break; }
                }
            } catch (Throwable ignore) {}
        }
        // Example on API 30: two native crashes stamped after login_at and no readable trace give
        // recentNative 2, so the cache is removed.
        boolean sbo = markers > 0
                || (Build.VERSION.SDK_INT == 30 && recentNative >= 2); // R без трассировок
        // The baseline advances even when nothing is deleted, so the same crashes never cause a
        // second deletion.
        SharedPreferences.Editor ed = p.edit().putLong("sbo_checked", newest);
        if (sbo) {
            int healed = 0;
            // Both candidate roots are tried; a missing file is skipped and only successful
            // deletes are counted.
            for (File dir : new File[] {Boot333.writableDirectory(ctx), new File(ctx.getFilesDir(), "snailfiles")}) {
                for (String rel : SBO_FILES) {
                    File f = new File(dir, rel);
                    if (f.isFile() && f.delete()) healed++;
                }
            }
            ed.putLong("sbo_healed_at", System.currentTimeMillis()).putInt("sbo_healed_files", healed);
            Log.i(TAG, "shader cache removed after a native crash in the shader loader (" + healed + " files)");
        }
        // commit() writes before returning, so the new baseline is on disk before the game runs
        // and might crash again.
        ed.commit(); // синхронно
    }

    // ---- отчёты о выходах процесса и Java-крашах ------------------------------
    private static File javaCrashFile(Context c) {
        // Written by the uncaught-exception handler and read and deleted by sendExits().
        return new File(c.getFilesDir(), "shl_java_crash.json");
    }

    /**
     * Starts true because attach() is called from a running Activity; later values come from
     * onForeground().
     */
    private static volatile boolean foreground = true;

    /** Снапшот памяти и состояния в prefs; уходит в отчёт при следующем запуске.
     *  Дёшево (ActivityManager+Runtime), в тике игры. */
    private static void saveState() {
        // Copied once so a single snapshot uses one context even if the field changes.
        Context c = ctx;
        if (c == null) return;
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        Runtime rt = Runtime.getRuntime();
        // Sizes are stored in whole MB by integer division; example: availMem of 3221225472 bytes
        // is stored as 3072. apply() writes asynchronously, so the game thread does not wait for
        // disk.
        prefs(c).edit()
                .putLong("st_at", System.currentTimeMillis())
                .putLong("st_avail", mi.availMem / (1024 * 1024))
                .putBoolean("st_low", mi.lowMemory)
                .putLong("st_threshold", mi.threshold / (1024 * 1024))
                .putLong("st_native", Debug.getNativeHeapAllocatedSize() / (1024 * 1024))
                .putLong("st_java", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024))
                .putBoolean("st_fg", foreground)
                .putBoolean("st_voice", Voice333.inMatch())
                .apply();
    }

    /**
     * Builds the lastState object of the crash report from the snapshot keys; a value never saved
     * shows as -1, or false and true for the flags.
     */
    private static JSONObject lastState(SharedPreferences p) throws Exception {
        JSONObject s = new JSONObject();
        s.put("at", p.getLong("st_at", 0));
        s.put("availMb", p.getLong("st_avail", -1));
        s.put("lowMemory", p.getBoolean("st_low", false));
        s.put("thresholdMb", p.getLong("st_threshold", -1));
        s.put("nativeMb", p.getLong("st_native", -1));
        s.put("javaMb", p.getLong("st_java", -1));
        s.put("foreground", p.getBoolean("st_fg", true));
        s.put("voice", p.getBoolean("st_voice", false));
        // Отметка об удалении кэша шейдеров, если оно было.
        long healedAt = p.getLong("sbo_healed_at", 0);
        // A zero timestamp means the cache was never removed, and the fields are left out.
        if (healedAt > 0) {
            s.put("sboHealedAt", healedAt);
            s.put("sboHealedFiles", p.getInt("sbo_healed_files", 0));
        }
        return s;
    }

    /**
     * Synchronized because the boot thread and report threads can both call it; the second caller
     * then reads the exit_seen value the first one committed and does not resend the same exits.
     */
    private static synchronized void sendExits(Context c, String tok) throws Exception {
        SharedPreferences p = prefs(c);
        // Timestamp of the newest exit already reported; 0 on first run, so every listed exit is
        // new.
        long seen = p.getLong("exit_seen", 0);
        JSONArray exits = new JSONArray();
        long newest = seen;
        if (Build.VERSION.SDK_INT >= 30) {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> list = am.getHistoricalProcessExitReasons(
                    c.getPackageName(), 0, MAX_EXITS);
            int traces = 0;
            for (ApplicationExitInfo ei : list) {
                // Only exits newer than the last report are sent, and newest tracks the largest
                // timestamp for the commit below.
                if (ei.getTimestamp() <= seen) continue;
                newest = Math.max(newest, ei.getTimestamp());
                JSONObject e = new JSONObject();
                e.put("at", ei.getTimestamp());
                e.put("reason", ei.getReason());
                e.put("status", ei.getStatus());
                e.put("importance", ei.getImportance());
                e.put("pssKb", ei.getPss());
                e.put("rssKb", ei.getRss());
                e.put("description", String.valueOf(ei.getDescription()));
                e.put("process", String.valueOf(ei.getProcessName()));
                // Трассировку берём на нативный краш, ANR и Java-краш;
                // на Android 11 берём её только для ANR.
                int reason = ei.getReason();
                // Traces go only with native crashes, ANRs and Java crashes, on API 30 only with
                // ANRs, and at most MAX_TRACES per report; other exit reasons are sent without
                // one.
                if ((reason == ApplicationExitInfo.REASON_CRASH_NATIVE || reason == ApplicationExitInfo.REASON_ANR
                        || reason == ApplicationExitInfo.REASON_CRASH) && traces < MAX_TRACES
                        && (Build.VERSION.SDK_INT >= 31 || reason == ApplicationExitInfo.REASON_ANR)) {
                    try {
                        InputStream in = ei.getTraceInputStream();
                        if (in != null) {
                            byte[] raw = readAtMost(in, TRACE_RAW_MAX);
                            // Raw trace up to 512 KiB is gzipped and then Base64-encoded without
                            // line breaks so it fits in a JSON string.
                            e.put("trace", Base64.encodeToString(
                                    gzip(raw), Base64.NO_WRAP));
                            e.put("traceGz", true);
                            // Uncompressed size, so a truncated trace can be recognized when it
                            // equals TRACE_RAW_MAX.
                            e.put("traceBytes", raw.length);
                            traces++;
                        }
                    } catch (Throwable ignore) {}
                }
                exits.put(e);
            }
        }
        File jf = javaCrashFile(c);
        JSONObject crash = null;
        // The read cap leaves room over the 65536-character stack limit for the JSON wrapper; a
        // file that does not parse is treated as absent but stays on disk.
        if (jf.isFile()) {
            try { crash = new JSONObject(new String(readAtMost(new FileInputStream(jf), 65536 + 4096),
                    StandardCharsets.UTF_8)); } catch (Throwable ignore) {}
        }
        // Nothing new to report, so no request and no preference write.
        if (exits.length() == 0 && crash == null) return;
        JSONObject body = device(c);
        body.put("exits", exits);
        if (crash != null) body.put("java", crash);
        body.put("lastState", lastState(p));
        body.put("accountHint", p.getString("account", ""));
        // post() throws on any non-200 status, which skips the commit and the delete below, so the
        // same exits and crash file are sent again next time.
        post(c, "/api/client/crash", tok, body);
        // Written only after a 200 response; commit() makes it durable before the crash file is
        // deleted.
        p.edit().putLong("exit_seen", newest).commit(); // синхронно: после успеха не повторяем
        if (jf.isFile()) jf.delete();
    }

    /**
     * Starts one background report: pending crash exits first, then a guard beat that adds a scan
     * when due; does nothing without context or token or while a report is running.
     */
    private static void spawn(final String why) {
        final Context c = ctx;
        final String tok = token;
        // Context and token are copied first so a concurrent login cannot mix values within one
        // report.
        if (c == null || tok == null || busy) return;
        // Check and set are not atomic, but spawn is called from the game thread and from onLogin.
        busy = true;
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try { sendExits(c, tok); } catch (Throwable ignore) {}
                try {
                    long now = SystemClock.elapsedRealtime();
                    JSONObject body = new JSONObject();
                    body.put("why", why);
                    // Pre-increment, so the first beat sent is 1.
                    body.put("beat", ++beat);
                    body.put("clock", clock());
                    body.put("foreground", foreground);
                    // A login report always includes a scan, and then lastScanAt restarts the
                    // five-minute interval.
                    if ((now - lastScanAt) >= SCAN_MS || "login".equals(why)) {
                        body.put("scan", scan(c));
                        lastScanAt = now;
                    }
                    post(c, "/api/client/guard", tok, body);
                    // Set only after a successful post; a failed post leaves it unchanged, so the
                    // next tick retries.
                    lastBeatAt = now;
                } catch (Throwable e) {
                    Log.w(TAG, "guard report failed", e);
                } finally {
                    // Cleared in finally so an exception cannot block all later reports.
                    busy = false;
                }
            }
        }, "SHLGuard");
        t.setDaemon(true);
        t.start();
    }

    // ---- скан окружения (каждые ~5 мин + по login) ---------------------------
    private static JSONObject clock() throws Exception {
        // Four clocks side by side, so the receiver can compare how far each has moved between
        // beats.
        JSONObject c = new JSONObject();
        c.put("elapsed", SystemClock.elapsedRealtime());
        c.put("uptime", SystemClock.uptimeMillis());
        // Converted from nanoseconds to milliseconds to match the other three.
        c.put("nano", System.nanoTime() / 1000000L);
        c.put("wall", System.currentTimeMillis());
        return c;
    }

    /**
     * Collects the environment signals into one JSON object; each check catches its own errors or
     * returns a default, so one failure does not drop the rest.
     */
    static JSONObject scan(Context c) throws Exception {
        JSONObject o = new JSONObject();
        o.put("tracerPid", tracerPid());
        o.put("debuggerConnected", Debug.isDebuggerConnected());
        o.put("maps", mapMarks());
        JSONArray pkgs = new JSONArray();
        PackageManager pm = c.getPackageManager();
        for (String pn : CHEAT_PACKAGES) {
            // getPackageInfo throws when the package is not installed, so only found names are
            // added.
            try { pm.getPackageInfo(pn, 0); pkgs.put(pn); } catch (Throwable ignore) {}
        }
        o.put("packages", pkgs);
        JSONArray su = new JSONArray();
        // Each listed path that exists is reported by its full path.
        for (String p : SU_PATHS) if (new File(p).exists()) su.put(p);
        // Следы Magisk в списке монтирований процесса.
        if (fileContains("/proc/self/mounts", "magisk")) su.put("mounts:magisk");
        o.put("su", su);
        // Build.TAGS can be null, so String.valueOf turns it into the string "null".
        o.put("tags", String.valueOf(Build.TAGS));
        o.put("emulator", emulator());
        o.put("virtual", virtual(c));
        // A loopback connection that succeeds on either port counts as open; each attempt waits at
        // most 150 ms.
        o.put("fridaPort", portOpen(27042) || portOpen(27043));
        return o;
    }

    /** Маркеры приложений-клонеров (dual-space) в /proc/self/maps. Кроме того,
     *  проверяются каталог данных (вне каталога нашего пакета) и cmdline. */
    private static final String[] VIRTUAL_HOSTS = {
        "com.lbe.parallel", "io.va.exposed", "com.excelliance.dualaid",
        "com.parallel.space", "com.dual.space", "com.ludashi.dualspace",
        "multiple.accounts", "com.polestar.multiaccount", "virtualapp",
        "com.vmos", "com.f1player",
    };

    /**
     * Returns labels for three checks: a files directory outside the expected data roots or
     * without the package name, a process name that does not start with the package name, and up
     * to five host markers found in the mapped files.
     */
    private static JSONArray virtual(Context c) {
        JSONArray a = new JSONArray();
        String pn = c.getPackageName();
        try {
            String fd = c.getFilesDir().getAbsolutePath();
            // Example: /data/user/0/<package>/files starts with /data/user/ and contains
            // "/<package>/", so nothing is added.
            boolean own = (fd.startsWith("/data/user/") || fd.startsWith("/data/data/")
                    || fd.startsWith("/mnt/expand/"))
                    && fd.contains("/" + pn + "/");
            if (!own) a.put("data-dir:" + (fd.length() > 80 ? fd.substring(0, 80) : fd));
        } catch (Throwable ignore) {}
        // /proc/self/cmdline должен начинаться с имени нашего пакета.
        try {
            // cmdline holds NUL-separated arguments; the first 256 bytes are enough for the
            // process name.
            byte[] raw = readAtMost(new FileInputStream("/proc/self/cmdline"), 256);
            int e = 0;
            while (e < raw.length && raw[e] != 0) e++;
            String cmd = new String(raw, 0, e, StandardCharsets.UTF_8);
            // An empty cmdline is not reported; a match on the prefix also accepts process names
            // like "<package>:service".
            if (cmd.length() > 0 && !cmd.startsWith(pn)) {
                a.put("cmdline:" + (cmd.length() > 80 ? cmd.substring(0, 80) : cmd));
            }
        } catch (Throwable ignore) {}
        try {
            BufferedReader r = new BufferedReader(new FileReader("/proc/self/maps"));
            try {
                String line;
                HashSet<String> seen = new HashSet<String>();
                // Reading stops once five distinct hosts were found.
                while ((line = r.readLine()) != null && seen.size() < 5) {
                    String low = line.toLowerCase(Locale.ROOT);
                    for (String host : VIRTUAL_HOSTS) {
                        // seen.add returns false for a host already reported, so each appears
                        // once.
                        if (low.contains(host) && seen.add(host)) a.put("maps:" + host);
                    }
                }
            } finally { r.close(); }
        } catch (Throwable ignore) {}
        return a;
    }

    private static boolean portOpen(int port) {
        Socket s = new Socket();
        try {
            // Connect timeout of 150 ms; a refused or timed-out connection returns false.
            s.connect(new InetSocketAddress("127.0.0.1", port), 150);
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            // Closed in every case, including after a successful connect.
            try { s.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * Lowercase substrings searched for in mapped file names by mapMarks().
     */
    private static final String[] MAP_MARKS = {
        "frida", "gum-js", "gadget", "linjector", "xposed", "lspd", "lsposed",
        "edxp", "riru", "substrate", "sandhook", "whale", "epic", "pine",
        "libgg", "gameguardian", "speedhack", "libspeed", "cheat", "memhack",
        "il2cppdumper", "dobby", "zygisk", "libvirtual", "virtualapp",
    };

    /** Есть ли в файле строка, содержащая needle (без учёта регистра строки). */
    private static boolean fileContains(String path, String needle) {
        // The needle must be lowercase, since only the line is lowercased; an unreadable file
        // returns false.
        try {
            BufferedReader r = new BufferedReader(new FileReader(path));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.toLowerCase(Locale.ROOT).contains(needle)) return true;
                }
            } finally { r.close(); }
        } catch (Throwable ignore) {}
        return false;
    }

    /**
     * Reads the TracerPid field of the process status; by Linux convention 0 means no tracer, and
     * -1 here means the file or field could not be read.
     */
    private static int tracerPid() {
        try {
            BufferedReader r = new BufferedReader(new FileReader("/proc/self/status"));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    // Example: "TracerPid:\t1234" gives substring "\t1234", trimmed to 1234.
                    if (line.startsWith("TracerPid:")) return Integer.parseInt(line.substring(10).trim());
                }
            } finally { r.close(); }
        } catch (Throwable ignore) {}
        return -1;
    }

    /** Уникальные имена файлов из /proc/self/maps, где светится инструмент. */
    private static JSONArray mapMarks() {
        // Each mapped file name containing a marker is added once; at most 20 names are collected.
        JSONArray a = new JSONArray();
        HashSet<String> seen = new HashSet<String>();
        try {
            BufferedReader r = new BufferedReader(new FileReader("/proc/self/maps"));
            try {
                String line;
                while ((line = r.readLine()) != null && seen.size() < 20) {
                    // Example: a line ending in "/data/local/tmp/libfrida-agent.so" gives the name
                    // "libfrida-agent.so", which matches "frida".
                    int sl = line.lastIndexOf('/');
                    String name = sl >= 0 ? line.substring(sl + 1)
                            : line.substring(line.lastIndexOf(' ') + 1);
                    name = name.trim();
                    if (name.length() == 0 || seen.contains(name)) continue;
                    String low = name.toLowerCase(Locale.ROOT);
                    // Names starting with libapp or libshl are skipped even when they contain a
                    // marker.
                    if (low.startsWith("libapp") || low.startsWith("libshl")) continue;
                    for (String m : MAP_MARKS) {
                        if (low.contains(m)) {
                            seen.add(name);
                            // Long names are cut to 80 characters to bound the report size.
                            a.put(name.length() > 80 ? name.substring(0, 80) : name);
                            break;
                        }
                    }
                }
            } finally { r.close(); }
        } catch (Throwable ignore) {}
        return a;
    }

    /**
     * Returns labels for matching build properties and for files that exist; an empty array means
     * no sign was found.
     */
    private static JSONArray emulator() {
        JSONArray a = new JSONArray();
        String fp = String.valueOf(Build.FINGERPRINT).toLowerCase(Locale.ROOT);
        String hw = String.valueOf(Build.HARDWARE).toLowerCase(Locale.ROOT);
        String model = String.valueOf(Build.MODEL).toLowerCase(Locale.ROOT);
        // Build fields may be null, hence String.valueOf before lowercasing.
        if (fp.contains("generic") || fp.contains("emulator")) a.put("fingerprint");
        if (hw.contains("goldfish") || hw.contains("ranchu")
                || hw.contains("vbox") || hw.contains("ttvm")) a.put("hardware");
        if (model.contains("sdk") || model.contains("emulator")) a.put("model");
        if (new File("/system/bin/ldinit").exists()
                || new File("/system/lib/libldutils.so").exists()) a.put("ldplayer");
        if (new File("/system/bin/nox-prop").exists()) a.put("nox");
        if (new File("/boot/bstmods").exists()
                || new File("/system/bin/bstshutdown").exists()) a.put("bluestacks");
        if (new File("/system/bin/microvirtd").exists()) a.put("memu");
        return a;
    }

    /**
     * Package names checked by scan(); one that is installed and visible to this app appears in
     * the "packages" array.
     */
    static final String[] CHEAT_PACKAGES = {
        "com.gameguardian", "catch_.me_.if_.you_.can_",
        "com.cih.game_cih", "com.cih.gamecih2", "org.sbtools.gamehack",
        "com.saitesoft.gamecheater", "cn.mm.gk", "cn.maocai.gamekiller",
        "idv.aqua.bulldog", "com.chelpus.lackypatch", "com.dimonvideo.luckypatcher",
        "com.forpda.lp", "com.android.vending.billing.InAppBillingService.LUCK",
        "ru.aaaaaaac.installer", "com.xmodgame", "com.x0.strai.frep",
        "com.zhangkongapp.joke.bamenshenqi", "de.robv.android.xposed.installer",
        "org.lsposed.manager", "org.meowcat.edxposed.manager",
        "com.solohsu.android.edxp.manager", "io.va.exposed", "io.va.exposed64",
        "com.lbe.parallel.intl", "com.excelliance.dualaid", "com.parallel.space.lite",
        "com.topjohnwu.magisk", "io.github.vvb2060.magisk", "me.weishu.kernelsu",
        "eu.chainfire.supersu", "com.kingroot.kinguser", "re.frida.server",
        "com.sollyu.xposed.hook.model", "com.speedhack.gamespeed",
        "com.huluxia.gametools",
    };

    // ---- устройство / хелперы -----------------------------------------------
    private static JSONObject device(Context c) throws Exception {
        // Device and package fields used as the base of a crash report body.
        JSONObject o = new JSONObject();
        o.put("pkg", c.getPackageName());
        try {
            PackageManager pm = c.getPackageManager();
            // A lookup failure only drops versionCode; the rest of the object is still built.
            o.put("versionCode", pm.getPackageInfo(c.getPackageName(), 0).versionCode);
        } catch (Throwable ignore) {}
        o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        o.put("sdk", Build.VERSION.SDK_INT);
        o.put("release", String.valueOf(Build.VERSION.RELEASE));
        // The first supported ABI is the preferred one; an empty array gives "".
        o.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        o.put("hardware", String.valueOf(Build.HARDWARE));
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Integer division by 1048576 gives whole MB.
        o.put("totalMb", mi.totalMem / (1024 * 1024));
        o.put("availMb", mi.availMem / (1024 * 1024));
        o.put("largeHeapMb", am.getLargeMemoryClass());
        o.put("lowRam", am.isLowRamDevice());
        return o;
    }

    /**
     * All keys of this class share this one private file.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Предел сырой трассы, читаемой до gzip. */
    private static final int TRACE_RAW_MAX = 512 * 1024;

    /**
     * Compresses the whole array; the output buffer starts at a quarter of the input, at least
     * 1024 bytes.
     */
    private static byte[] gzip(byte[] raw) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream(Math.max(1024, raw.length / 4));
        GZIPOutputStream z = new GZIPOutputStream(b);
        z.write(raw);
        // Skipping close() would leave the gzip stream without its trailer and not readable.
        z.close(); // закрытие дописывает хвост gzip
        return b.toByteArray();
    }

    /**
     * Reads until end of stream or max bytes and always closes the stream, even on error.
     */
    private static byte[] readAtMost(InputStream in, int max) throws Exception {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            // Each read asks only for what remains; example: with max 256 one read of up to 256
            // bytes is made. The loop ends when read returns 0 or -1.
            while (b.size() < max && (r = in.read(buf, 0, Math.min(buf.length, max - b.size()))) > 0) {
                b.write(buf, 0, r);
            }
            return b.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Posts a JSON body to the given path on the host of the configured login URL and throws on
     * any status other than 200, so callers can skip their progress updates.
     */
    private static void post(Context c, String path, String tok, JSONObject body) throws Exception {
        String login = metaString(c, "miridor.loginUrl", "https://game-server.example/login");
        URL base = new URL(login);
        // Only protocol, host and port are taken from the login URL and its path is replaced; a
        // port of -1 means the protocol default.
        HttpURLConnection conn = (HttpURLConnection) new URL(
                base.getProtocol(), base.getHost(), base.getPort(), path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // No token, as in the boot crash report, means no Authorization header.
        if (tok != null) conn.setRequestProperty("Authorization", "Bearer " + tok);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // A fixed length sends the exact byte count instead of chunked encoding.
        conn.setFixedLengthStreamingMode(bytes.length);
        int code;
        try {
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.close();
            // Reading the code waits for the server's response, within the 15 s read timeout.
            code = conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
        // Thrown after disconnect, so the connection is released in both cases.
        if (code != 200) throw new IllegalStateException(path + " status " + code);
    }

    /**
     * Reads a string from the application metadata; a missing bundle, missing key, empty value or
     * failed lookup returns def.
     */
    private static String metaString(Context c, String key, String def) {
        try {
            Bundle md = c.getPackageManager().getApplicationInfo(
                    c.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String v = md == null ? null : md.getString(key);
            return v != null && v.length() > 0 ? v : def;
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Paths checked for existence by scan(); each found path is reported as is.
     */
    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
        "/su/bin/su", "/debug_ramdisk/su", "/data/adb/magisk", "/data/adb/ksu",
    };
}
