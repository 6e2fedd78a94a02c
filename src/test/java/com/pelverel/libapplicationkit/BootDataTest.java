/*
 * Checks the OBB copy made at start. The DownLoadObb helpers report OBB support, version 102, the
 * expected file name and the external files path. downLoadObb copies a 49-byte stub into the
 * Boot333 OBB folder. When something blocks that path, the launch shows a toast and hands over to
 * ObbDownloadActivity.
 */
package com.pelverel.libapplicationkit;

import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.miridor.Boot333;
import com.miridor.ObbDownloadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BootDataTest {

    @Test
    public void stubObbIsCopiedAndTheHelpersAgreeWithBoot() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertTrue(DownLoadObb.isSupportObb(activity));
        assertEquals(102, DownLoadObb.getVersionCode(activity));
        assertEquals("main.102.com.evsavia.survival.obb", DownLoadObb.getObbName(activity));
        // The resource path is the external files directory with a trailing slash added.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/",
                DownLoadObb.getResourcePath(activity));

        assertTrue(DownLoadObb.downLoadObb(activity));
        File obb = new File(Boot333.obbDirectory(activity), DownLoadObb.getObbName(activity));
        assertEquals(49, obb.length());
        assertTrue(Helpers.doesFileExist(activity, obb.getName(), 49, false));
    }

    @Test
    public void failedCopyShowsTheToastAndHandsOverToTheDownloader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Something that cannot be replaced stands where the OBB goes.
        write(new File(new File(Boot333.obbDirectory(app), "main.102.com.evsavia.survival.obb"), "x"), "x");

        Activity game = launch();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Không ghi được dữ liệu khởi động"));
        assertEquals(ObbDownloadActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // With the directory still in place, a direct call fails too and returns false.
        assertFalse(DownLoadObb.downLoadObb(game));
    }
}
