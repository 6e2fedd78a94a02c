/*
 * Answers every path on the fixed test port with a hot-library announcement, except /lib.gz, which
 * returns the gzipped body. The announced hash is 64 zero digits. After a login, the test expects
 * a logged rejection, no library or partial file under dll/, and a stored version still at 0.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.PORT;
import static com.evsavia.survival.TestSupport.awaitLog;
import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HotLibraryMismatchTest {

    @Test
    public void aLibraryThatDoesNotMatchItsAnnouncementIsRejected() throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            // The body is 2048 zero bytes before compression, so the unpacked size equals the
            // announced "size":2048.
            gzip.write(new byte[2048]);
        }
        String meta = "{\"available\":true,\"version\":9,\"size\":2048,\"url\":\"/lib.gz\",\"sha256\":\""
                + "0".repeat(64) + "\"}";
        // Binding the shared PORT on loopback means no GameServer may run during this test.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/lib.gz")
                    ? packed.toByteArray() : meta.getBytes(StandardCharsets.UTF_8);
            // Giving the exact length sends a fixed-length body, and close() ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Activity game = launch();
            login(game, "acc", "sid");
            awaitLog("MiriDorHot", "hot library check failed");
            // The first MiriDorHot entry must carry the throwable whose message states the
            // rejection, beginning with the sizes 2048/2048.
            String reason = ShadowLog.getLogsForTag("MiriDorHot").get(0).throwable.getMessage();
            assertTrue(reason, reason.startsWith("hot library rejected: size 2048/2048"));
            File dll = new File(game.getExternalFilesDir(null), "dll");
            assertFalse(new File(dll, "libapp.so").exists());
            assertFalse(new File(dll, ".libapp.part").exists());
            assertEquals(0, game.getSharedPreferences("miridor_hot", Context.MODE_PRIVATE).getInt("version", 0));
        } finally {
            server.stop(0);
        }
    }
}
