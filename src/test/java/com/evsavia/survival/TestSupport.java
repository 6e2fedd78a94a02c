/*
 * Helpers the tests share. Every GameServer listens on the fixed PORT, so each test must stop its
 * server before another test starts one. The waiting helpers poll for at most 20 seconds, running
 * the main looper between polls so that work posted to it gets done while the test waits.
 */
package com.evsavia.survival;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.miridor.LoginActivity;
import com.miridor.LoginBridge;
import com.tortetro.anysdk.handler.NxPlatform;

import com.miridor.server.GameServer;
import com.pelverel.templateapplication.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

/** What the tests share: the game-server stand-in, the app's start, files and the app's log. */
public final class TestSupport {
    /**
     * server() and HotLibraryMismatchTest's own HttpServer both bind this port, so only one of
     * them may be open at a time.
     */
    public static final int PORT = 18333;

    private TestSupport() {
    }

    public static MainActivity launch() {
        // setup() runs create through resume and makes the activity visible, so the returned game
        // is fully started.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Signs in through the login page's bridge, as the page does. */
    public static void login(Activity game, String account, String sid) {
        NxPlatform.getInstance().platformLogin(game);
        // The intent that platformLogin started is replayed into a real LoginActivity. The
        // WebView's "Android" bridge is then called directly with the account and sid, so no page
        // script has to run.
        ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        ((LoginBridge) shadowOf(webView(page.get())).getJavascriptInterface("Android"))
                .onLoginSuccess(account, sid, "Player", "token");
        page.pause().stop().destroy();
    }

    /** Points the package at the APK the build made, as an installed app's is. */
    public static void installFromBuiltApk(Application app) {
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The path is relative to the working directory, so this only works when the tests run
        // from the folder holding target/resources.ap_.
        info.sourceDir = new File("target/resources.ap_").getAbsolutePath();
        info.nativeLibraryDir = app.getDir("native", 0).getPath();
    }

    public static WebView webView(Activity page) {
        ViewGroup content = page.findViewById(android.R.id.content);
        // Expects the content view's first child to be a ViewGroup whose first child is the
        // WebView. Any other layout throws ClassCastException or NullPointerException.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    public static GameServer server() throws Exception {
        return server(Files.createTempDirectory("server").toFile());
    }

    public static GameServer server(File dataDir) throws Exception {
        return new GameServer(PORT, dataDir);
    }

    public static void write(File file, String text) throws Exception {
        write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            // & 0xff turns the signed byte into 0 to 255 so that %02x prints two digits: byte -1
            // gives "ff" and byte 10 gives "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The first log line of the tag holding part, waited for while the main looper runs. */
    public static String awaitLog(String tag, String part) throws Exception {
        // Each pass rescans the tag's whole log from the start, so a line logged before this call
        // also matches.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.contains(part)) {
                    return item.msg;
                }
            }
            idle(100);
        }
        throw new AssertionError("no " + tag + " log with " + part + " in " + ShadowLog.getLogsForTag(tag));
    }

    public static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** The next request the server got for path, waited for. */
    public static String awaitRequest(GameServer server, String path) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // A request matches when the path follows a space, as in "POST /api/client/guard ...".
            // Requests that don't match are taken off the queue and are lost to later waits.
            String request = server.requests.poll(100, TimeUnit.MILLISECONDS);
            if (request != null && request.contains(" " + path)) {
                return request;
            }
            // No extra sleep is needed here, because poll has already waited up to 100 ms.
            idle(0);
        }
        throw new AssertionError("no request for " + path);
    }

    /** Runs what the main looper has due, after a real pause for the app's threads. */
    public static void idle(long millis) throws Exception {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
