/*
 * Covers how the language is chosen and kept. The first run takes the language the test server
 * offers, and a saved choice overrides the automatic pick. Country and locale codes map to
 * language names, and ChannelUtils answers the channel checks and passes a language code to the
 * mobile SDK.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.awaitLog;
import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.miridor.server.GameServer;
import com.pelverel.libapplicationkit.ChannelUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void firstRunTakesTheServersLanguageAndKeepsIt() throws Exception {
        GameServer server = server();
        // The server answer is the only place "thailand" comes from in this test, so reading it
        // back shows that the first launch asked the server.
        server.language = "thailand";
        try {
            Activity game = launch();
            assertEquals("thailand", ChannelUtils.getSelectLanguage(game));
            // A saved choice wins over any lookup.
            ChannelUtils.setSelectLanguage(game, "indonesian");
            ChannelUtils.AutoSelectLanguage(game);
            assertEquals("indonesian", ChannelUtils.getSelectLanguage(game));
        } finally {
            server.stop();
        }
    }

    @Test
    public void countryThenLocaleThenEnglish() {
        // The leading space in " vn" and the upper-case "US" both resolve, while the three-letter
        // "USA" gives null.
        assertEquals("vietnamese", Lang333.byCountry(" vn"));
        assertEquals("english", Lang333.byCountry("US"));
        assertNull(Lang333.byCountry("USA"));
        assertEquals("indonesian", Lang333.byLocale("in"));
        assertNull(Lang333.byLocale(""));
    }

    @Test
    public void channelChecksAndSdkLanguage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertTrue(ChannelUtils.isAmerican(activity));
        assertTrue(ChannelUtils.isOverSea(activity));
        assertFalse(ChannelUtils.isTaiWan(activity));
        assertFalse(ChannelUtils.isJapan(activity));
        ChannelUtils.setSelectLanguage(activity, "thailand");
        ChannelUtils.setMobileSDKRequestPermissionLanguage(activity);
        // With thailand selected, the permission request language is logged as th, yet the plain
        // SDK language call right after logs en.
        awaitLog("MobileSDK", "selected language th");
        ChannelUtils.setMobileSDKLanguage(activity);
        awaitLog("MobileSDK", "selected language en");
    }
}
