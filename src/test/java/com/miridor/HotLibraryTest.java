/*
 * Checks the hot native library path from end to end. A temporary server data folder serves a
 * 4096-byte native/libapp.so under nativeVersion 5, and a login starts the download. The test then
 * compares the stored copy and the SHA-256 and version kept in the miridor_hot preferences. Last,
 * it checks the cleanup that Hot333.prepare does at a later start.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.awaitLog;
import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.login;
import static com.evsavia.survival.TestSupport.server;
import static com.evsavia.survival.TestSupport.sha256;
import static com.evsavia.survival.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.miridor.server.GameServer;
import com.pelverel.templateapplication.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HotLibraryTest {
    @Test
    public void hotLibraryIsDownloadedVerifiedAndStored() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        byte[] library = new byte[4096];
        // Every byte is 7, so the byte comparison below fails if the stored copy is cut short or
        // padded.
        Arrays.fill(library, (byte) 7);
        write(new File(data, "native/libapp.so"), library);
        GameServer server = server(data);
        server.nativeVersion = 5;
        try {
            MainActivity game = launch();
            login(game, "acc", "sid");
            File stored = new File(game.getExternalFilesDir(null), "dll/libapp.so");
            // The download runs after login without blocking it, so the test waits for this line
            // before it reads the file or the preferences.
            awaitLog("MiriDorHot", "hot library 5 ready");
            assertTrue(Arrays.equals(library, Files.readAllBytes(stored.toPath())));
            SharedPreferences prefs = game.getSharedPreferences("miridor_hot", Context.MODE_PRIVATE);
            assertEquals(sha256(library), prefs.getString("sha", ""));
            assertEquals(5, prefs.getInt("version", 0));
            // At the next start the verified file stays and anything else goes.
            write(new File(stored.getParentFile(), "libother.so"), "x");
            Hot333.prepare(game);
            assertTrue(stored.isFile());
            assertFalse(new File(stored.getParentFile(), "libother.so").exists());
        } finally {
            server.stop();
        }
    }
}
