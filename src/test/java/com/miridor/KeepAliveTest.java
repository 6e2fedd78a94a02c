/*
 * Checks the keep-alive service across a logged-in session. Pausing the game activity starts
 * KeepAlive333, the service shows a foreground notification, and resuming the activity stops it
 * again.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelverel.templateapplication.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    @Test
    public void keepAliveRunsWhileInTheBackgroundDuringASession() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        login(controller.get(), "acc", "sid5");
        shadowOf(app).clearNextStartedActivities();
        controller.pause();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KeepAlive333.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the test builds it from the
        // intent the pause sent. It delivers one start command before it looks for the foreground
        // notification.
        KeepAlive333 keepAlive = Robolectric.buildService(KeepAlive333.class, service).create()
                .startCommand(0, 1).get();
        assertNotNull(shadowOf(keepAlive).getLastForegroundNotification());
        controller.resume();
        assertEquals(KeepAlive333.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
