/*
 * Stores a Java crash record in shl_java_crash.json and launches the game. The record must be
 * posted to /api/client/crash and the file then removed. After a login with sid "sid4", a guard
 * request carrying "scan" must follow, authorized with that sid.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.awaitRequest;
import static com.evsavia.survival.TestSupport.idle;
import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.login;
import static com.evsavia.survival.TestSupport.server;
import static com.evsavia.survival.TestSupport.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.miridor.server.GameServer;
import com.pelverel.templateapplication.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    @Test
    public void guardReportsTheCrashAtStartThenScansAfterLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File crash = new File(app.getFilesDir(), "shl_java_crash.json");
        write(crash, "{\"at\":1,\"stack\":\"java.lang.IllegalStateException\"}");
        GameServer server = server();
        try {
            MainActivity game = launch();
            String report = awaitRequest(server, "/api/client/crash");
            assertTrue(report.contains("IllegalStateException"));
            // The 200 ms pause lets main-looper work run, since the file need not be gone yet when
            // the request arrives.
            idle(200);
            assertFalse(crash.exists());
            login(game, "acc", "sid4");
            String guard = awaitRequest(server, "/api/client/guard");
            // The server records each request as method, path, then the bearer sid.
            assertTrue(guard.startsWith("POST /api/client/guard Bearer sid4"));
            assertTrue(guard.contains("\"scan\""));
        } finally {
            server.stop();
        }
    }
}
