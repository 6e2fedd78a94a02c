package com.miridor;

import static com.evsavia.survival.TestSupport.idle;
import static com.evsavia.survival.TestSupport.server;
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

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadFailureTest {
    private static final String DATA = "main expansion file stub of com.evsavia.survival\n";

    private Activity open(File folder) {
        ShadowStatFs.registerStats(folder, 100000, 100000, 100000);
        return Robolectric.buildActivity(ObbDownloadActivity.class, new Intent()).setup().get();
    }

    private AlertDialog confirm(String title) throws Exception {
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        return dialog;
    }

    @Test
    public void missingServerDataEndsInTheRetryDialog() throws Exception {
        GameServer server = server();
        try {
            Activity probe = Robolectric.buildActivity(Activity.class).get();
            open(Boot333.obbDirectory(probe));
            AlertDialog first = confirm("Tải dữ liệu game");
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestDialog() == first; i++) {
                idle(100);
            }
            AlertDialog failure = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(shadowOf(failure).getMessage().toString().contains("HTTP 404"));
            confirm("Tải dữ liệu thất bại");
            assertEquals("Tải dữ liệu game",
                    shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        } finally {
            server.stop();
        }
    }
}
