/*
 * Channel adapter that implements AnySDKSubBase on top of BillingService. onInit configures
 * BillingService (sandbox in debug mode, version, game id, overseas flag and language) and
 * registers the shared login action. onLogin and onSwitchAccount start a login whose result
 * arrives through that action, which builds a LoginSuccessParam that depends on the login type.
 * Orders and payments each get a fresh BillingCallback per call, and only result code 1 is
 * forwarded as success. onSubmitLoginInfo passes the server and account ids to BillingService and
 * then shows the user-center float view, whose buttons depend on which string resources exist.
 */
package com.tortetro.anysdksub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.snailbilling.BillingCallback;
import com.snailbilling.BillingCallbackResult;
import com.snailbilling.BillingLanguage;
import com.snailbilling.BillingService;
import com.snailbilling.BillingVersion;
import com.snailbilling.data.AccountManager;
import com.tortetro.anysdklib.callback.CreateOrderCallback;
import com.tortetro.anysdklib.callback.InitCallback;
import com.tortetro.anysdklib.callback.LoginCallback;
import com.tortetro.anysdklib.callback.LogoutCallback;
import com.tortetro.anysdklib.callback.PayCallback;
import com.tortetro.anysdklib.params.CreateOrderCallbackParam;
import com.tortetro.anysdklib.params.CreateOrderParam;
import com.tortetro.anysdklib.params.CreateRoleParam;
import com.tortetro.anysdklib.params.EnterUserCenterParam;
import com.tortetro.anysdklib.params.ExitGameParam;
import com.tortetro.anysdklib.params.FailedOrCancelParam;
import com.tortetro.anysdklib.params.InitParam;
import com.tortetro.anysdklib.params.LoginParam;
import com.tortetro.anysdklib.params.LoginSuccessParam;
import com.tortetro.anysdklib.params.LogoutParam;
import com.tortetro.anysdklib.params.PayParam;
import com.tortetro.anysdklib.params.PaySuccessParam;
import com.tortetro.anysdklib.params.RoleLevelUpParam;
import com.tortetro.anysdklib.params.SubmitLoginInfoParam;
import com.tortetro.anysdklib.params.SwitchAccountParam;
import com.tortetro.anysdklib.sub.AnySDKSubBase;
import com.tortetro.anysdklib.util.AnySDKUtil;
import com.tortetro.anysdklib.util.LogTool;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AnySDKSub extends AnySDKSubBase {
    private static final String TAG = "AnySDKSub_american";

    /**
     * Set by onLogin and read by the login action. Until onLogin has run, login results are
     * dropped.
     */
    private LoginCallback mLoginCallback;

    /**
     * A single callback object shared by login and account switching, so both flows reach the same
     * "action.login" handler registered in addAction.
     */
    private BillingCallback billingCallback = new BillingCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        showWelDialog();
    }

    @Override
    protected void onInit(InitParam param, InitCallback callback){
        Log.i(TAG, "onInit");

        boolean isDebug = AnySDKUtil.isDebugMode();
        Log.i(TAG, "onInit isDebug=" + isDebug);
        String gameId = AnySDKUtil.getGameId(String.class);

        // Both values may be absent. A missing language falls back to 0, which setLanguage maps to
        // English, and a missing overseas flag falls back to false.
        Integer language = param.param("language");
        Boolean isOverSea = param.param("overseas_migration_home");
        if(language == null) language = 0;//default language should be english.
        Log.i(TAG, "onInit: language =" + language);
        if(isOverSea == null) isOverSea = false;

        // Sandbox and test online payment are switched on only in debug mode; other builds leave
        // BillingService's own settings unchanged.
        if (isDebug) {
            BillingService.setSandBox(true);
            BillingService.setTestOnlinePayment(true);
        }

        BillingService.setVersion(BillingVersion.GOOGLE);
        BillingService.setGameId(gameId);

        // This can only switch the setting on; a false value leaves it as it was.
        if(isOverSea != false)
            BillingService.setOverseasMigrationHome(true);

        this.setLanguage(language);

        // Registers the login handler during init, before any login can deliver a result through
        // billingCallback.
        addAction();

    }
    /**
     * Result code 1 means success. values[0] names the login type, and the meaning of the
     * remaining slots depends on that type. Any other code, or a null mLoginCallback, ends the
     * handler without any callback.
     */
    private void addAction() {
        billingCallback.addAction("action.login",
                new BillingCallbackResult() {

                    @Override
                    public void onResult(int actionCode, String action,
                                         String[] values) {
                        Log.i(TAG, "login action=" + action + " , resultCode="
                                + actionCode);
                        if(mLoginCallback == null) return;
                        if ("action.login".equals(action)
                                && actionCode == 1) {
                            String type = values[0];
                            String userId;
                            String token;
                            String loginString;
                            // Account-style types carry the user id in values[1] and the token in
                            // values[2]. Only this branch sets loginType to "LoginByPass", which
                            // NxPlatformLoginCallback maps to mode 0.
                            if (type.equals("type.common")
                                    || type.equals("type.random")
                                    || type.equals("type.random.old")
                                    || type.equals("type.mobile")) {
                                userId = values[1];
                                token = values[2];
                                Log.i(TAG, "snail login userName=" + userId);

                                loginString = "LoginByPass";
                                mLoginCallback.onLoginSuccess(new LoginSuccessParam()
                                        .userId(userId).token(token).param("userName",userId)
                                                .param("loginType","LoginByPass")
                                                .loginString(loginString)
                                );

                            } else if (type.equals("type.facebook")) {
                                // Facebook results carry four values after the type: name,
                                // Facebook uid, token and gmid.
                                String name = values[1];
                                String fbUid = values[2];
                                String fbToken = values[3];
                                String gmid = values[4];

                                Log.i(TAG, "fb login userName=" + name + " ,userId="
                                        + fbUid);
                                userId = fbUid;
                                // An empty uid is replaced by a fixed prefix plus a random UUID
                                // with its dashes removed. This guarantees a user id, but it
                                // differs on every such login.
                                if (TextUtils.isEmpty(userId)) {
                                    userId = "FUCKFBNONEUID"
                                            + UUID.randomUUID().toString()
                                            .replaceAll("-", "");
                                }

                                // For example, token "t", uid "u" and gmid "g" produce
                                // "#facebook_gmidt,u$g,2,v2.0".
                                loginString = "#facebook_gmid" + fbToken + ","
                                        + userId + "$" + gmid + "," + 2 + ",v2.0";
                                token = fbToken;
                                mLoginCallback.onLoginSuccess(new LoginSuccessParam()
                                        .userId(userId).token(token).param("userName",name)
                                        .loginString(loginString));
                            } else if (type.equals("type.google")) {
                                String name = values[1];
                                String googleUid = values[2];
                                String googleToken = values[3];
                                Log.i(TAG, "google login userName=" + name + " ,userId="
                                        + googleUid);
                                int authGooglePlus = 1;
                                userId = googleUid;

                                // For example, token "t" and uid "u" produce
                                // "#google_gmidt,u,1,v3".
                                loginString = "#google_gmid" + googleToken
                                        + "," + userId + "," + authGooglePlus
                                        + ",v3";
                                token = googleToken;
                                mLoginCallback.onLoginSuccess(new LoginSuccessParam()
                                        .userId(userId).token(token).param("userName",name)
                                        .loginString(loginString));
                            }
                            // Runs for every success code, including a login type that no branch
                            // matched; in that case BillingService is told of the login but the
                            // game callback is never called.
                            BillingService.loginSuccess(activity);
                        }
                    }
                });
    }

    /**
     * Maps the codes 1 to 6 to fixed billing languages, and 0 or any other value to English.
     * onInit has already replaced null with 0, since switching on a null Integer would throw a
     * NullPointerException.
     */
    private void setLanguage(Integer language) {
        switch (language) {
                case 1:
                    BillingService.setLanguage(BillingLanguage.KOREAN);
                    break;
                case 2:
                    BillingService.setLanguage(BillingLanguage.THAI);
                    break;
                case 3:
                    BillingService.setLanguage(BillingLanguage.INDONESIAN);
                    break;
                case 4:
                    BillingService.setLanguage(BillingLanguage.CHINESE_TRADITIONAL);
                    break;
                case 5:
                    BillingService.setLanguage(BillingLanguage.CHINESE_SIMPLIFIED);
                    break;
                case 6:
                    BillingService.setLanguage(BillingLanguage.JAPANESE);
                    break;
                case 0:
                default:
                    BillingService.setLanguage(BillingLanguage.ENGLISH);
                    break;
            }
    }

    @Override
    protected void onLogin(LoginParam param, LoginCallback callback) {
        Log.i(TAG, "onLogin");

        // Stored before the login starts, so the shared handler has a target when the result
        // arrives.
        this.mLoginCallback = callback;
        BillingService.login(activity, null,
                billingCallback);
    }


    @Override
    protected void onCreateOrder(CreateOrderParam param, final CreateOrderCallback callback) {
        Log.i(TAG, "onCreateOrder");
        // Both values are read as strings from the param map, and the price is passed on without
        // parsing.
        String productId = param.param("product_id");
        String productPrice = param.param("product_price");
        Log.i(TAG,"productId="+productId+" , productPrice="+productPrice);
        Log.i(TAG, "handlePay: current account is " + AccountManager.getCurrentAccount());

        // A new callback object is created for each order, so separate orders never share a result
        // handler.
        BillingCallback orderCallback = new BillingCallback();
        orderCallback.addAction("action.create.order", new BillingCallbackResult() {
            @Override
            public void onResult(int actionCode, String action, String[] values) {
                Log.i(TAG, "onResult: resultCode=" + actionCode + "action=" + action);
                // Only a success carrying at least one value reaches the game. Failure codes reach
                // neither onCreateOrder nor onCreateOrderFailed.
                if (actionCode == 1 && "action.create.order".equals(action)) {
                    if (values == null || values.length == 0) {
                        Log.i(TAG, "args is null or empty.");
                        return;
                    }
                    String orderNumber = values[0];
                    Log.i(TAG, "order number = " + orderNumber);
                    CreateOrderCallbackParam createOrderCallbackParam = new CreateOrderCallbackParam();
                    createOrderCallbackParam.orderNumber(orderNumber);
                    callback.onCreateOrder(createOrderCallbackParam);
                }
            }
        });

        BillingService.createOrderAbroad(activity, String.valueOf(100),
                productId, productPrice, null, null, null, null, orderCallback);
    }

    @Override
    protected void onPay(PayParam param, final PayCallback callback) {
        Log.i(TAG, "onPay");
        try{
            // The try block covers only setup and the call to paymentAbroad; exceptions thrown
            // later inside the result handler are not caught here.
            String orderNumber = param.orderNumber();

            BillingCallback payCallback = new BillingCallback();
            payCallback.addAction("action.payment", new BillingCallbackResult() {
                @Override
                public void onResult(int actionCode, String action, String[] values) {
                    LogTool.i(TAG, "onResult: resultCode=" + actionCode + "action=" + action);
                    // Only code 1 calls back. Any other result code is logged, and neither
                    // onPayFailed nor onPayCancel is called from this handler.
                    if (actionCode == 1 && "action.payment".equals(action)) {
                        callback.onPaySuccess(new PaySuccessParam());
                    }
                }
            });

            BillingService.paymentAbroad(activity, orderNumber, payCallback);
        }catch (Exception exp){
            LogTool.e(TAG,exp.getMessage(),exp);
            // Exceptions thrown while starting the payment are reported as a failure carrying both
            // the exception and its message.
            callback.onPayFailed(new FailedOrCancelParam().exception(exp).msg(exp.getMessage()));
        }
    }

    @Override
    protected void onSubmitLoginInfo(SubmitLoginInfoParam param) {
        String serverId = param.serverId();
        String accountId = param.accountId();
        Log.i(TAG, "onSubmitLoginInfo serverId="+serverId+",accountId="+accountId);

        BillingService.setServerId(serverId);
        BillingService.setAccountId(activity, accountId);

        Bundle extras = new Bundle();
        extras.putString("channelId", "400101");
        BillingService.sendLoginForm(activity, extras);
        // The float view is shown after every login-info submission, as well as from
        // onEnterUserCenter.
        this.showUserCenterFloatView();
    }

    @Override
    protected void onSwitchAccount(SwitchAccountParam param) {
        Log.i(TAG, "onSwitchAccount");

        // Unlike onLogin, this does not replace mLoginCallback. Results go to the callback stored
        // by the most recent onLogin, or are dropped if there was none.
        BillingService.loginChange(activity, null,
                billingCallback);
    }


    @Override
    protected void onExitGame(ExitGameParam param) {
        Log.i(TAG, "onExitGame");
        // OK finishes the activity; Cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Exit Game")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        // This overrides the builder's setCancelable(false), so the back key can also dismiss the
        // dialog.
        alert.setCancelable(true);

        alert.show();
    }


    @Override
    protected void onCreateRole(CreateRoleParam param) {

    }

    @Override
    protected void onLogout(LogoutParam param, LogoutCallback callback) {

    }

    @Override
    protected void onRoleLevelUp(RoleLevelUpParam param) {

    }

    @Override
    protected void onEnterUserCenter(EnterUserCenterParam param) {
        Log.i(TAG, "onEnterUserCenter");

        this.showUserCenterFloatView();
    }


    /**
     * Builds one visibility flag per float-menu button and passes the array to BillingService
     * under the key "extra.key.is.float.button.visible".
     */
    private void showUserCenterFloatView(){
        Log.i(TAG,"showUserCenterFloatView");
        // Menu entries from index 4 on are counted by their defined url strings
        int currentMenuIndex = 4;
        while (isStringDefined("snailbilling_float_url" + currentMenuIndex)) {
            currentMenuIndex++;
        }
        // The array always has at least 4 slots. Index 0 is always visible, indices 1 to 3 only if
        // their "snailbilling_float_url" string exists, and every later index up to the first
        // missing one is visible. For example, with url1, url3, url4 and url5 defined, the loop
        // stops at 6 and the flags are [1,1,0,1,1,1].
        int[] flags = new int[currentMenuIndex];
        flags[0] = 1;
        for (int i = 1; i < flags.length; i++) {
            if (i <= 3) {
                if (isStringDefined("snailbilling_float_url" + i)) {
                    flags[i] = 1;
                }
            } else {
                flags[i] = 1;
            }
        }
        Bundle extra = new Bundle();
        extra.putIntArray("extra.key.is.float.button.visible", flags);
        BillingService.userCenterFloatViewShow(activity, extra, null);
    }


    private boolean isStringDefined(String s) {
        // getIdentifier returns 0 when the app package has no resource of that name and type, so 0
        // means undefined.
        int id = activity.getResources().getIdentifier(s, "string", activity.getPackageName());
        return id != 0;
    }

    /**
     * The same three-second welcome dialog as in NxPlatform, but with the landscape layout. The
     * timer thread dismisses it and then cancels its own timer.
     */
    private void showWelDialog() {
        Log.i(TAG,"showWelDialog: ");
        final Dialog channelWelDialog = new Dialog(activity, R.style.Channel_CustomDialog);
        channelWelDialog.setContentView(R.layout.channel_welcome_landscape);
        channelWelDialog.show();

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                channelWelDialog.dismiss();
                timer.cancel();
            }
        }, 3000);
    }

}
