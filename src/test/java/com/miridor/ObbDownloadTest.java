/*
 * Tests the OBB download screen, including resume. open starts ObbDownloadActivity on a folder
 * with registered disk figures. confirm checks the latest dialog's title and presses its positive
 * button. The test seeds a partial file, serves the rest from a test server, and expects the
 * finished file and a relaunch of MainActivity.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.idle;
import static com.evsavia.survival.TestSupport.read;
import static com.evsavia.survival.TestSupport.server;
import static com.evsavia.survival.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.miridor.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest {
    private static final String DATA = "main expansion file stub of com.evsavia.survival\n";

    static Activity open(File folder) {
        // Gives the shadowed StatFs fixed figures for this folder, so the screen's space check
        // reads these numbers rather than the shadow's defaults.
        ShadowStatFs.registerStats(folder, 100000, 100000, 100000);
        return Robolectric.buildActivity(ObbDownloadActivity.class, new Intent()).setup().get();
    }

    static AlertDialog confirm(String title) throws Exception {
        // Runs queued main-thread work so the dialog exists before it is read, and again after the
        // click so whatever the click posts has run before the caller continues.
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        return dialog;
    }

    @Test
    public void downloadResumesWithRangeThenRelaunches() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        GameServer server = server(data);
        try {
            Activity probe = Robolectric.buildActivity(Activity.class).get();
            File folder = Boot333.obbDirectory(probe);
            File output = new File(folder, Boot333.obbName(probe));
            // The part already here was written before: only the rest is asked for.
            write(new File(output.getPath() + ".part"), "MAIN");
            Activity screen = open(folder);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The server file is written only after this check, so the size shown in the prompt
            // cannot come from it.
            assertTrue(shadowOf(dialog).getMessage().toString().contains("(1 MB)"));
            write(new File(data, "obb/" + output.getName()), DATA);
            confirm("Tải dữ liệu game");
            for (int i = 0; i < 100 && !output.isFile(); i++) {
                idle(100);
            }
            idle(100);
            // The server copy starts with lowercase "main" and the seed with "MAIN". With 4 bytes
            // already present, only bytes from index 4 onward should be fetched. The result is
            // therefore MAIN plus DATA from index 4, and a full re-download would fail this check.
            assertEquals("MAIN" + DATA.substring(4), read(output));
            Intent relaunch = shadowOf(screen).getNextStartedActivity();
            assertEquals("com.pelverel.templateapplication.MainActivity",
                    relaunch.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
