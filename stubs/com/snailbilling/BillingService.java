// Stand-in for the Snail billing and sign-in SDK, which is not here. It keeps and logs what it is
// told and answers each call through the callback's action: sign-in answers "not signed in" (0)
// unless the caller set an answer first, orders get a new number, and payment answers unpaid (0)
// unless a test's own call says otherwise.
package com.snailbilling;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.snailbilling.data.AccountManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class BillingService {
    private static final String TAG = "BillingService";
    private static final int SUCCESS = 1;
    private static final int NOT_DONE = 0;
    private static final Set<String> orders = new HashSet<String>();
    private static String[] signInAnswer;
    private static boolean paid;
    private static String gameId;
    private static String serverId;

    private BillingService() {
    }

    /** The sign-in page's answer, [type, ...], for the next login; null signs nobody in. */
    public static void setSignInAnswer(String... values) {
        signInAnswer = values;
    }

    /** Only a test's own call sets a payment as paid. */
    public static void setPaymentAnswer(boolean isPaid) {
        paid = isPaid;
    }

    public static void setSandBox(boolean sandBox) {
        Log.i(TAG, "sandbox " + sandBox);
    }

    public static void setTestOnlinePayment(boolean test) {
        Log.i(TAG, "test online payment " + test);
    }

    public static void setVersion(BillingVersion version) {
        Log.i(TAG, "version " + version);
    }

    public static void setGameId(String id) {
        gameId = id;
        Log.i(TAG, "game id " + gameId);
    }

    public static void setOverseasMigrationHome(boolean home) {
        Log.i(TAG, "overseas migration home " + home);
    }

    public static void setLanguage(BillingLanguage language) {
        Log.i(TAG, "language " + language);
    }

    public static void login(Activity activity, Bundle extras, BillingCallback callback) {
        Log.i(TAG, "login");
        if (signInAnswer == null) {
            callback.answer(NOT_DONE, "action.login");
        } else {
            callback.answer(SUCCESS, "action.login", signInAnswer);
        }
    }

    public static void loginChange(Activity activity, Bundle extras, BillingCallback callback) {
        Log.i(TAG, "login change");
        login(activity, extras, callback);
    }

    public static void loginSuccess(Activity activity) {
        Log.i(TAG, "login success");
    }

    public static void createOrderAbroad(Activity activity, String payType, String productId,
            String price, String roleName, String serverName, String extra, String notifyUrl,
            BillingCallback callback) {
        String orderNumber = gameId + "-" + System.currentTimeMillis() + "-" + (orders.size() + 1);
        orders.add(orderNumber);
        Log.i(TAG, "order " + orderNumber + " for " + productId + " at " + price);
        callback.answer(SUCCESS, "action.create.order", orderNumber);
    }

    public static void paymentAbroad(Activity activity, String orderNumber, BillingCallback callback) {
        if (!orders.contains(orderNumber)) {
            throw new IllegalArgumentException("unknown order " + orderNumber);
        }
        Log.i(TAG, "payment " + orderNumber + (paid ? " paid" : " unpaid"));
        callback.answer(paid ? SUCCESS : NOT_DONE, "action.payment", orderNumber);
    }

    public static void setServerId(String id) {
        serverId = id;
        Log.i(TAG, "server " + serverId);
    }

    public static void setAccountId(Activity activity, String accountId) {
        AccountManager.setCurrentAccount(accountId);
        Log.i(TAG, "account " + accountId);
    }

    public static void sendLoginForm(Activity activity, Bundle extras) {
        Log.i(TAG, "login form server=" + serverId + " account=" + AccountManager.getCurrentAccount()
                + " channelId=" + extras.getString("channelId"));
    }

    public static void userCenterFloatViewShow(Activity activity, Bundle extras, BillingCallback callback) {
        Log.i(TAG, "user centre float view "
                + Arrays.toString(extras.getIntArray("extra.key.is.float.button.visible")));
    }
}
