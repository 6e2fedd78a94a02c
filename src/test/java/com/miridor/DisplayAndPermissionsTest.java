/*
 * Checks three helpers with no server: HighRefresh's display-mode choice from the frame interval,
 * Album333's permission requests and result checks, and Boot333's permission texts. Each test uses
 * a bare Activity.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDisplayManager.ModeBuilder.modeBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class DisplayAndPermissionsTest {

    @Test
    public void refreshRateFollowsTheGamesInterval() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both modes have the same size and differ only in refresh rate: id 1 runs at 60 Hz and id
        // 2 at 120 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                modeBuilder(1).setWidth(1080).setHeight(1920).setRefreshRate(60f).build(),
                modeBuilder(2).setWidth(1080).setHeight(1920).setRefreshRate(120f).build());
        HighRefresh.attach(activity);

        // An interval of 1/61 s, about 61 frames per second, is expected to store level 60 and
        // pick mode 1.
        HighRefresh.interval(1 / 61f);
        idle(0);
        assertEquals(60, activity.getSharedPreferences("miridor_refresh", Context.MODE_PRIVATE)
                .getInt("level", 0));
        assertEquals(1, activity.getWindow().getAttributes().preferredDisplayModeId);
        // At 1/30 s, 30 frames per second, the preferred mode goes back to 0, meaning no
        // preference.
        HighRefresh.interval(1 / 30f);
        idle(0);
        assertEquals(0, activity.getWindow().getAttributes().preferredDisplayModeId);
        // At 1/100 s the 60 Hz mode 1 is chosen again, not the 120 Hz mode.
        HighRefresh.interval(1 / 100f);
        idle(0);
        assertEquals(1, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void albumAndCameraAskForTheirPermissions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // While nothing is granted, the ensure calls return false and start a request;
        // ensureCamera turns true once CAMERA is granted.
        assertFalse(Album333.ensureAlbum(activity));
        assertArrayEquals(new String[] {"android.permission.READ_MEDIA_IMAGES"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(Album333.ensureCamera(activity));
        assertEquals(Album333.REQUEST_CAMERA, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A result counts only for its own request code, and an empty result array counts as
        // refused.
        assertTrue(Album333.grantedAlbum(Album333.REQUEST_ALBUM, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertFalse(Album333.grantedAlbum(Album333.REQUEST_ALBUM, new int[0]));
        assertFalse(Album333.grantedCamera(Album333.REQUEST_ALBUM, new int[] {PackageManager.PERMISSION_GRANTED}));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        assertTrue(Album333.ensureCamera(activity));
    }

    @Test
    public void permissionTexts() {
        // Texts are looked up by section and key; an unknown section gives null.
        assertEquals("Hủy", Boot333.permissionText("permission", "cancel"));
        assertTrue(Boot333.permissionText("permission", "CAMERA_SETTING").contains("Cài đặt"));
        assertTrue(Boot333.permissionText("permission", "CAMERA").startsWith("Game cần quyền"));
        assertNull(Boot333.permissionText("other", "confirm"));
    }
}
