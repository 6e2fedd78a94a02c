package com.miridor;

import static com.evsavia.survival.TestSupport.idle;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloadAddressTest {
    @Test
    public void withoutTheSettingTheDataIsAskedOverHttps() throws Exception {
        // Nothing leaves this machine: in this JVM each web address fails at once, naming itself.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                throw new IOException("FATAL: " + url);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("miridor.obbBaseUrl");
        ObbDownloadTest.open(Boot333.obbDirectory(Robolectric.buildActivity(Activity.class).get()));
        AlertDialog first = ObbDownloadTest.confirm("Tải dữ liệu game");
        // Waits at most 100 times 100 ms for a dialog other than the confirm prompt to become the
        // latest.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestDialog() == first; i++) {
            idle(100);
        }
        String failure = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        assertTrue(failure, failure.startsWith("https://"));
    }
}
