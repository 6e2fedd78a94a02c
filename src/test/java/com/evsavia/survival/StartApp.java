/*
 * Makes no assertions: it passes only if launching and three seconds of main-looper work throw
 * nothing, with "vietnamese" set on the server's language field first.
 */
package com.evsavia.survival;

import com.miridor.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app's start here: the game-server stand-in, then MainActivity, with the app's log shown. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        GameServer server = TestSupport.server();
        server.language = "vietnamese";
        try {
            TestSupport.launch();
            TestSupport.idle(3000);
        } finally {
            // Done in finally so the fixed port is free for later tests.
            server.stop();
        }
    }
}
