/*
 * Checks the sync report sent after login. The built APK is installed and the server is given a
 * check list. The first POST to /api/client/sync carries the session as a Bearer token, and its
 * JSON body follows on the lines after the request line. A second report, with why set to check,
 * is expected after it.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.installFromBuiltApk;
import static com.evsavia.survival.TestSupport.awaitRequest;
import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.login;
import static com.evsavia.survival.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.miridor.server.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class SyncReportTest {
    @Test
    public void syncReportIsPostedWithTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installFromBuiltApk(app);
        GameServer server = server();
        server.check = new String[] {"res\\ini\\extra.ini", "other\\x"};
        try {
            login(launch(), "acc", "sid3");
            String first = awaitRequest(server, "/api/client/sync");
            assertTrue(first.startsWith("POST /api/client/sync Bearer sid3\n"));
            // The body starts right after the first newline, which ends the line holding the
            // method, the path and the token.
            JSONObject report = new JSONObject(first.substring(first.indexOf('\n') + 1));
            assertEquals("login", report.getString("why"));
            assertEquals("com.evsavia.survival", report.getString("pkg"));
            assertNotNull(report.getJSONObject("entries").getString("AndroidManifest.xml"));
            // No new_res.package is written in this test, so the resource section reports
            // no-package instead of per-file marks.
            assertEquals("no-package", report.getString("resError"));
            String second = awaitRequest(server, "/api/client/sync");
            assertTrue(second.contains("\"why\":\"check\""));
        } finally {
            server.stop();
        }
    }
}
