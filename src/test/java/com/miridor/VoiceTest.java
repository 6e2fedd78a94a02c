/*
 * Follows the voice room through a match. system_set.ini sets the starting mic and speaker states.
 * The test server's matchId decides when the room is entered and left. The mic mode follows the
 * RECORD_AUDIO permission, and the count helper tallies MiridorVoice log lines that hold a given
 * text.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.awaitLog;
import static com.evsavia.survival.TestSupport.idle;
import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.login;
import static com.evsavia.survival.TestSupport.server;
import static com.evsavia.survival.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.miridor.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Test
    public void voiceEntersTheMatchRoomAndLeavesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        write(new File(app.getExternalFilesDir(null), "system_set.ini"),
                "[system]\nmic_state=1\nspeaker_state=2\n");
        // A first start empties the external files folder and then records generation 333, as
        // MainActivityStartTest shows. Setting the generation beforehand keeps the settings file
        // written above.
        app.getSharedPreferences("miridor", Context.MODE_PRIVATE).edit()
                .putString("generation", "333").commit();
        GameServer server = server();
        server.matchId = "m1";
        try {
            login(launch(), "acc", "sid6");
            awaitLog("MiridorVoice", "entered room as acc mic=1 speaker=2");
            // The ini asks for mic 1, but the mode starts at mic 0 while the record permission is
            // missing.
            awaitLog("MiridorVoice", "modes mic=0 speaker=2");
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            // After the grant, exactly two mic=1 mode lines are expected. The loop waits up to ten
            // seconds for the second one, and the assertion then rejects any third line seen by
            // then.
            for (int i = 0; i < 100 && count("modes mic=1 speaker=2") < 2; i++) {
                idle(100);
            }
            assertEquals(2, count("modes mic=1 speaker=2"));
            server.matchId = null;
            awaitLog("MiridorVoice", "left room");
        } finally {
            server.stop();
        }
    }

    private static int count(String part) {
        int count = 0;
        for (org.robolectric.shadows.ShadowLog.LogItem item
                : org.robolectric.shadows.ShadowLog.getLogsForTag("MiridorVoice")) {
            count += item.msg.contains(part) ? 1 : 0;
        }
        return count;
    }
}
