/*
 * Sets up a past native-crash exit whose trace names CShaderSboManager::Load, a cached sbo.config
 * and a stored "generation", then launches the game. Start-up must delete the cache, count it in
 * "miridor_guard" and post a crash report. Guard333.tick must then store a positive "st_at".
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.awaitRequest;
import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.server;
import static com.evsavia.survival.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;

import com.miridor.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GuardShaderCacheTest {

    @Test
    public void nativeCrashInTheShaderLoaderHealsTheCacheAndIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is stored before launch runs.
        app.getSharedPreferences("miridor", Context.MODE_PRIVATE).edit()
                .putString("generation", "333").commit();
        File cache = new File(app.getExternalFilesDir(null), "res/pro/eff/sbo.config");
        write(cache, "cache");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The exit record carries this package's process name, so a query for this app's past
        // exits returns it.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.getPackageName()).setTimestamp(1000)
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                .setTraceInputStream(new ByteArrayInputStream(
                        "#00 CShaderSboManager::Load".getBytes(StandardCharsets.ISO_8859_1)))
                .build());
        GameServer server = server();
        try {
            launch();
            // Checked right after launch without waiting, so the healing must finish during
            // start-up; the report is awaited separately.
            assertFalse(cache.exists());
            SharedPreferences prefs = app.getSharedPreferences("miridor_guard", Context.MODE_PRIVATE);
            assertEquals(1, prefs.getInt("sbo_healed_files", 0));
            String report = awaitRequest(server, "/api/client/crash");
            // Reason 5 is ApplicationExitInfo.REASON_CRASH_NATIVE, and the report must also carry
            // the healed-file count of 1.
            assertTrue(report, report.contains("\"reason\":5") && report.contains("\"traceGz\":true")
                    && report.contains("\"sboHealedFiles\":1"));

            Guard333.tick();
            assertTrue(prefs.getLong("st_at", 0) > 0);
        } finally {
            server.stop();
        }
    }
}
