/*
 * With the server's revokeNative flag set, a library stored at dll/libapp.so must be deleted once
 * a login runs the hot library check and "hot library revoked" is logged.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.awaitLog;
import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.login;
import static com.evsavia.survival.TestSupport.server;
import static com.evsavia.survival.TestSupport.write;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.miridor.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HotLibraryRevokeTest {

    @Test
    public void revokeDeletesTheLibrary() throws Exception {
        GameServer server = server();
        server.revokeNative = true;
        try {
            Activity game = launch();
            File stored = new File(game.getExternalFilesDir(null), "dll/libapp.so");
            // Written after launch and before login, so only the check that login starts can
            // remove it.
            write(stored, "engine build 3");
            login(game, "acc", "sid");
            awaitLog("MiriDorHot", "hot library revoked");
            assertFalse(stored.exists());
        } finally {
            server.stop();
        }
    }
}
