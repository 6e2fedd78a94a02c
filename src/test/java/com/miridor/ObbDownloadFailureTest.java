/*
 * Checks the download error path against a test server that holds no OBB file. After the confirm,
 * the next dialog's message names HTTP 404. Confirming that dialog brings back the first download
 * prompt, so the user can retry.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.idle;
import static com.evsavia.survival.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.miridor.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class ObbDownloadFailureTest {
    @Test
    public void missingServerDataEndsInTheRetryDialog() throws Exception {
        GameServer server = server();
        try {
            Activity probe = Robolectric.buildActivity(Activity.class).get();
            ObbDownloadTest.open(Boot333.obbDirectory(probe));
            AlertDialog first = ObbDownloadTest.confirm("Tải dữ liệu game");
            // The confirm click only starts the request, so this waits up to ten seconds (100
            // polls of 100 ms) for the failure dialog to replace the prompt.
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestDialog() == first; i++) {
                idle(100);
            }
            AlertDialog failure = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(shadowOf(failure).getMessage().toString().contains("HTTP 404"));
            // The failure dialog's positive button is the retry, as the title check below shows by
            // finding the download prompt again.
            ObbDownloadTest.confirm("Tải dữ liệu thất bại");
            assertEquals("Tải dữ liệu game",
                    shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        } finally {
            server.stop();
        }
    }
}
