/*
 * Runs MainActivity through three starts and checks what each one prepares. The first clears stale
 * external files, records generation 333, selects english, copies the stub OBB and starts voice.
 * The second removes an old OBB, installs a verified hot library, drops an unverified one and adds
 * frame-rate settings. The third has a different packaged version in version.ini and deletes the
 * hot library.
 */
package com.pelverel.libapplicationkit;

import static com.evsavia.survival.TestSupport.awaitLog;
import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.read;
import static com.evsavia.survival.TestSupport.sha256;
import static com.evsavia.survival.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.pelverel.templateapplication.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startPreparesTheGameAndItsLibraries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File writable = app.getExternalFilesDir(null);
        write(new File(writable, "stale.txt"), "old generation");

        MainActivity activity = launch();

        assertFalse(new File(writable, "stale.txt").exists());
        assertEquals("333", app.getSharedPreferences("miridor", Context.MODE_PRIVATE)
                .getString("generation", null));
        assertEquals("english", ChannelUtils.getSelectLanguage(activity));
        File obb = new File(com.miridor.Boot333.obbDirectory(app), DownLoadObb.getObbName(activity));
        assertEquals(49, obb.length());
        awaitLog("GCloudVoice", "init com.evsavia.survival");
        // Message 1 on the activity's handler is what leads to the initVoice call checked next.
        activity.mHandler.sendEmptyMessage(1);
        awaitLog("JNILib", "initVoice MainActivity");

        // The next start: a game data update finished, a verified hot library waits in dll/.
        File legacy = new File(com.miridor.Boot333.obbDirectory(app), "main.47.com.evsavia.survival.obb");
        write(legacy, "old data");
        write(new File(writable, "version.ini"), "[app]\nversion=3.3.3\n[main]\ngameVer=0.1.0\n");
        write(new File(writable, "system_set.ini"), "[system]\nmic_state=0\n");
        File hot = new File(writable, "dll/libapp.so");
        write(hot, "engine build 2");
        // The stored sha matches the file contents and code 102 is the version code BootDataTest
        // asserts, so this library passes. libfmod.so has no such record and is removed.
        app.getSharedPreferences("miridor_hot", Context.MODE_PRIVATE).edit().putInt("code", 102)
                .putString("sha", sha256("engine build 2".getBytes())).commit();
        write(new File(writable, "dll/libfmod.so"), "unverified");

        launch();

        assertFalse(legacy.exists());
        assertFalse(new File(writable, "dll/libfmod.so").exists());
        // The verified copy ends up in the private libs directory from getDir, outside the
        // external files folder.
        assertEquals("engine build 2", read(new File(app.getDir("libs", 0), "libapp.so")));
        // The copied text is not a real library, so the load attempt fails and logs this line.
        awaitLog("LibraryManager", "cannot load libapp.so");
        String settings = read(new File(writable, "system_set.ini"));
        assertTrue(settings, settings.contains("fps_max=60") && settings.contains("fps_level=30"));

        // A new packaged version drops the old library copies.
        write(new File(writable, "version.ini"), "[app]\nversion=3.3.2\n");
        launch();
        assertFalse(hot.exists());
    }
}
