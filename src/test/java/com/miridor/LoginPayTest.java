/*
 * Drives the web login and top-up pages that NxPlatform opens. A helper turns
 * platformSwitchAccount into a running LoginActivity. Each test reads the loaded URL and the
 * JavaScript bridge of the page's WebView. It then checks what reaches the game through JNILib log
 * lines: login success or cancel, pay success or cancel, and also the welcome dialog and exit.
 */
package com.miridor;

import static com.evsavia.survival.TestSupport.awaitLog;
import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.login;
import static com.evsavia.survival.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.tortetro.anysdk.handler.NxPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginPayTest {
    /**
     * The login page address on the local test server; the redirect case expects the same address
     * with a google query appended.
     */
    private static final String LOGIN = "http://localhost:18333/login";

    /**
     * The platform call only starts the page by intent, so the helper builds and sets up
     * LoginActivity from that intent to get a live page with a WebView.
     */
    private static ActivityController<LoginActivity> loginPage(Activity game) {
        NxPlatform.getInstance().platformSwitchAccount(game);
        return Robolectric.buildActivity(LoginActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
    }

    @Test
    public void loginReachesTheGameOnItsThread() throws Exception {
        Activity game = launch();
        login(game, "acc7", "sid7");
        awaitLog("JNILib", "onLoginSuccess [acc7, sid7, #miridor_sid7,acc7$Player, 1]");
        assertEquals("sid7", Login333.sessionToken());
    }

    @Test
    public void loginPageBranches() throws Exception {
        Activity game = launch();
        ActivityController<LoginActivity> page = loginPage(game);
        assertEquals(LOGIN, shadowOf(webView(page.get())).getLastLoadedUrl());
        LoginBridge bridge = (LoginBridge) shadowOf(webView(page.get())).getJavascriptInterface("Android");
        // An empty second argument leaves the bridge incomplete, so the later destroy still counts
        // as a cancel.
        bridge.onLoginSuccess("acc", "", "Player", "t");
        assertFalse(bridge.isCompleted());

        // A 24-character code of letters, digits, underscore and dash is passed on as
        // ?google=code. The five-character "short" reloads the bare login address instead.
        String code = "abcdefghijklmnopqrst_-12";
        page.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("miridor-login://google?code=" + code)));
        assertEquals(LOGIN + "?google=" + code, shadowOf(webView(page.get())).getLastLoadedUrl());
        page.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("miridor-login://google?code=short")));
        assertEquals(LOGIN, shadowOf(webView(page.get())).getLastLoadedUrl());

        page.pause().stop().destroy();
        awaitLog("JNILib", "onLoginFail [login cancel]");
    }

    @Test
    public void topUpReportsPaidOrCancelled() throws Exception {
        Activity game = launch();
        // The third argument "P1,rest" yields product P1, the text before the first comma, as the
        // loaded URL and bridge.product() both show.
        NxPlatform.getInstance().platformCreateOrderNo(game, "pid", "0.99", "P1,rest");
        ActivityController<PayActivity> page = Robolectric.buildActivity(PayActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        assertEquals("http://localhost:18333/nap?product=P1",
                shadowOf(webView(page.get())).getLastLoadedUrl());
        PayActivity.Bridge bridge = (PayActivity.Bridge) shadowOf(webView(page.get()))
                .getJavascriptInterface("ShlPay");
        // No login happened in this test, so the token is empty and the success line below starts
        // with an empty field.
        assertEquals("", bridge.token());
        assertEquals("P1", bridge.product());
        bridge.paid();
        page.pause().stop().destroy();
        awaitLog("JNILib", "onPaySuccess [, P1]");

        NxPlatform.getInstance().platformCallPay(game, "x", "P2", 0, 1f, null, null, null, null,
                null, null, null, null, null);
        Robolectric.buildActivity(PayActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().pause().stop().destroy();
        awaitLog("JNILib", "onPayCancel [pay cancel]");
    }

    @Test
    public void welcomeShowsForThreeSecondsAndExitFinishes() throws Exception {
        Activity game = launch();
        NxPlatform.getInstance().platformInit(game, null);
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        // Polls up to 40 times at 100 ms, four seconds in all, which leaves one second of slack
        // over the three-second welcome.
        for (int i = 0; i < 40 && welcome.isShowing(); i++) {
            com.evsavia.survival.TestSupport.idle(100);
        }
        assertFalse(welcome.isShowing());
        NxPlatform.getInstance().callExitGame(game);
        assertTrue(game.isFinishing());
    }
}
