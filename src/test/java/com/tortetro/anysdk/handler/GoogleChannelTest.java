/*
 * Exercises the AnySDKSub channel from its welcome dialog to exit. The channel helper starts it as
 * its loader does and waits out the welcome. Init, login and account switches, order creation and
 * pay, login info and exit are each checked through BillingService, JNILib and survival_oversea
 * log lines. setSignInAnswer chooses what the next sign-in returns, and the NxPlatform callbacks
 * carry the results back to the game.
 */
package com.tortetro.anysdk.handler;

import static com.evsavia.survival.TestSupport.awaitLog;
import static com.evsavia.survival.TestSupport.idle;
import static com.evsavia.survival.TestSupport.launch;
import static com.evsavia.survival.TestSupport.logged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.snailbilling.BillingService;
import com.tortetro.anysdklib.params.CreateOrderParam;
import com.tortetro.anysdklib.params.EnterUserCenterParam;
import com.tortetro.anysdklib.params.ExitGameParam;
import com.tortetro.anysdklib.params.InitParam;
import com.tortetro.anysdklib.params.LoginParam;
import com.tortetro.anysdklib.params.PayParam;
import com.tortetro.anysdklib.params.SubmitLoginInfoParam;
import com.tortetro.anysdklib.params.SwitchAccountParam;
import com.tortetro.anysdklib.util.AnySDKUtil;
import com.tortetro.anysdksub.AnySDKSub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleChannelTest {

    /** The channel as its loader starts it: its welcome shows for three seconds. */
    private static AnySDKSub channel(Activity game) throws Exception {
        AnySDKSub channel = new AnySDKSub();
        channel.setActivity(game);
        channel.onCreate(null);
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        // Up to 40 polls of 100 ms give four seconds against the three-second welcome.
        for (int i = 0; i < 40 && welcome.isShowing(); i++) {
            idle(100);
        }
        assertFalse(welcome.isShowing());
        return channel;
    }

    @Test
    public void channelRunsFromInitToExit() throws Exception {
        Activity game = launch();
        AnySDKSub channel = channel(game);
        NxPlatform platform = NxPlatform.getInstance();
        // configure(true, "1073") brings the sandbox and test payment lines and supplies the game
        // id that also prefixes the order number below.
        AnySDKUtil.configure(true, "1073");
        channel.init(new InitParam().param("language", 2).param("overseas_migration_home", true),
                new NxPlatformInitCallback(platform));
        awaitLog("BillingService", "language THAI");
        awaitLog("BillingService", "sandbox true");
        awaitLog("BillingService", "test online payment true");
        awaitLog("BillingService", "game id 1073");
        awaitLog("BillingService", "version GOOGLE");
        awaitLog("BillingService", "overseas migration home true");

        NxPlatformLoginCallback login = new NxPlatformLoginCallback(platform);
        // The answer's fields come back in the login line: user id 77 and token gtok appear first
        // and again inside the third field.
        BillingService.setSignInAnswer("type.google", "Ann", "77", "gtok");
        channel.login(new LoginParam(), login);
        awaitLog("JNILib", "onLoginSuccess [77, gtok, #google_gmidgtok,77,1,v3, 1]");
        NxCollect.getInstance().CollectGameRegistered(game);
        awaitLog("NxAppsFlyer", "registration 77");
        BillingService.setSignInAnswer("type.common", "u1", "ptok");
        channel.switchAccount(new SwitchAccountParam());
        awaitLog("JNILib", "onLoginSuccess [u1, ptok, LoginByPass, 0]");
        // This answer has an empty user id field, so the login line starts with the fixed prefix
        // checked below and still ends with the g9 value.
        BillingService.setSignInAnswer("type.facebook", "Bo", "", "ftok", "g9");
        channel.switchAccount(new SwitchAccountParam());
        awaitLog("JNILib", "onLoginSuccess [FUCKFBNONEUID");
        assertTrue(logged("JNILib", "$g9,2,v2.0, 1]"));

        channel.createOrder(new CreateOrderParam().param("product_id", "gem60").param("product_price", "0.99"),
                new NxPlatformCreateOrderCallback(platform));
        // awaitLog returns the matching line, and the order number is the text between the opening
        // bracket and the first comma, starting with 1073-.
        String order = awaitLog("JNILib", "onPaymentCreateOrderNo [1073-");
        String number = order.substring(order.indexOf('[') + 1, order.indexOf(','));
        // Paying a freshly created order logs it as unpaid and sends no success. An unknown number
        // such as forged ends in onPayFailed.
        channel.pay(new PayParam().orderNumber(number), new NxPlatformPayCallback(platform));
        awaitLog("BillingService", "payment " + number + " unpaid");
        assertFalse(logged("survival_oversea", "onPaySuccess"));
        channel.pay(new PayParam().orderNumber("forged"), new NxPlatformPayCallback(platform));
        awaitLog("survival_oversea", "onPayFailed");

        channel.submitLoginInfo(new SubmitLoginInfoParam().serverId("s2").accountId("a3"));
        // The login info line is followed by the user centre float view line.
        awaitLog("BillingService", "login form server=s2 account=a3 channelId=400101");
        awaitLog("BillingService", "user centre float view [1, 0, 0, 0]");
        channel.enterUserCenter(new EnterUserCenterParam());

        // Exit asks first: the game is finishing after the dialog's positive button is pressed and
        // the main looper has run.
        channel.exitGame(new ExitGameParam());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(game.isFinishing());
    }

    @Test
    public void languageCodesMapToBillingLanguages() throws Exception {
        AnySDKSub channel = channel(launch());
        // The index is the language code; 0 and 7 both map to ENGLISH.
        String[] names = {"ENGLISH", "KOREAN", "THAI", "INDONESIAN", "CHINESE_TRADITIONAL",
                "CHINESE_SIMPLIFIED", "JAPANESE", "ENGLISH"};
        for (int code = 0; code < names.length; code++) {
            // The log is cleared each round so awaitLog cannot match a line from an earlier init.
            org.robolectric.shadows.ShadowLog.clear();
            channel.init(new InitParam().param("language", code), new NxPlatformInitCallback(NxPlatform.getInstance()));
            awaitLog("BillingService", "language " + names[code]);
        }
        org.robolectric.shadows.ShadowLog.clear();
        // Without a language param, init falls back to ENGLISH. With no configure call in this
        // test, no sandbox line appears.
        channel.init(new InitParam(), new NxPlatformInitCallback(NxPlatform.getInstance()));
        awaitLog("BillingService", "language ENGLISH");
        assertFalse(logged("BillingService", "sandbox"));
    }
}
