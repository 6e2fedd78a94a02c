/*
 * Each public call passes its arguments unchanged to the protected hook of the same name, which
 * every channel subclass must implement. A loader can therefore drive any channel through one
 * fixed surface. Nothing here checks activity or the arguments: hooks that use activity need
 * setActivity first, and null params or callbacks reach them as given.
 */
package com.tortetro.anysdklib.sub;

import android.app.Activity;
import android.os.Bundle;

import com.tortetro.anysdklib.callback.CreateOrderCallback;
import com.tortetro.anysdklib.callback.InitCallback;
import com.tortetro.anysdklib.callback.LoginCallback;
import com.tortetro.anysdklib.callback.LogoutCallback;
import com.tortetro.anysdklib.callback.PayCallback;
import com.tortetro.anysdklib.params.CreateOrderParam;
import com.tortetro.anysdklib.params.CreateRoleParam;
import com.tortetro.anysdklib.params.EnterUserCenterParam;
import com.tortetro.anysdklib.params.ExitGameParam;
import com.tortetro.anysdklib.params.InitParam;
import com.tortetro.anysdklib.params.LoginParam;
import com.tortetro.anysdklib.params.LogoutParam;
import com.tortetro.anysdklib.params.PayParam;
import com.tortetro.anysdklib.params.RoleLevelUpParam;
import com.tortetro.anysdklib.params.SubmitLoginInfoParam;
import com.tortetro.anysdklib.params.SwitchAccountParam;

/**
 * A channel plug-in: the program that loads it sets the game activity, calls onCreate with it,
 * then drives the channel through the public calls below.
 */
public abstract class AnySDKSubBase {
    /**
     * Holds whatever setActivity last stored and stays null until then.
     */
    protected Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Empty here, so subclasses that need no setup on creation can leave it alone.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void init(InitParam param, InitCallback callback) {
        onInit(param, callback);
    }

    public void login(LoginParam param, LoginCallback callback) {
        onLogin(param, callback);
    }

    public void logout(LogoutParam param, LogoutCallback callback) {
        onLogout(param, callback);
    }

    /**
     * Unlike login, this takes no callback and returns nothing, so the caller learns no outcome
     * through this path.
     */
    public void switchAccount(SwitchAccountParam param) {
        onSwitchAccount(param);
    }

    /**
     * createOrder reports through CreateOrderCallback, whose success value carries an order number
     * of the kind a PayParam also holds.
     */
    public void createOrder(CreateOrderParam param, CreateOrderCallback callback) {
        onCreateOrder(param, callback);
    }

    public void pay(PayParam param, PayCallback callback) {
        onPay(param, callback);
    }

    /**
     * This call and the four after it also take no callback, so no result of the role, user-center
     * or exit calls comes back through them.
     */
    public void submitLoginInfo(SubmitLoginInfoParam param) {
        onSubmitLoginInfo(param);
    }

    public void createRole(CreateRoleParam param) {
        onCreateRole(param);
    }

    public void roleLevelUp(RoleLevelUpParam param) {
        onRoleLevelUp(param);
    }

    public void enterUserCenter(EnterUserCenterParam param) {
        onEnterUserCenter(param);
    }

    public void exitGame(ExitGameParam param) {
        onExitGame(param);
    }

    protected abstract void onInit(InitParam param, InitCallback callback);

    protected abstract void onLogin(LoginParam param, LoginCallback callback);

    protected abstract void onLogout(LogoutParam param, LogoutCallback callback);

    protected abstract void onSwitchAccount(SwitchAccountParam param);

    protected abstract void onCreateOrder(CreateOrderParam param, CreateOrderCallback callback);

    protected abstract void onPay(PayParam param, PayCallback callback);

    protected abstract void onSubmitLoginInfo(SubmitLoginInfoParam param);

    protected abstract void onCreateRole(CreateRoleParam param);

    protected abstract void onRoleLevelUp(RoleLevelUpParam param);

    protected abstract void onEnterUserCenter(EnterUserCenterParam param);

    protected abstract void onExitGame(ExitGameParam param);
}
