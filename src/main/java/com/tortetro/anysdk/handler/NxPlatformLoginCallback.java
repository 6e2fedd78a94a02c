/*
 * Turns login results into calls on the game bridge. Success records the user id as the platform
 * account and passes the id, token, login string and a numeric mode to "onLoginSuccess". Failure
 * and cancellation both go to "onLoginFail", differing only in the message text.
 */
package com.tortetro.anysdk.handler;

import android.util.Log;

import com.tortetro.anysdklib.callback.LoginCallback;
import com.tortetro.anysdklib.params.FailedOrCancelParam;
import com.tortetro.anysdklib.params.LoginSuccessParam;
import com.pelverel.libapplicationkit.AndroidJavaBridge;

/**
 * anysdk登陆回调
 *
 */
class NxPlatformLoginCallback implements LoginCallback {
    final NxPlatform platform;

    NxPlatformLoginCallback(NxPlatform platform) {
        this.platform = platform;
    }

    @Override
    public void onLoginSuccess(LoginSuccessParam param) {
        String userId = param.userId();
        String token = param.token();
        String loginString = param.loginString();
        String loginType = param.param("loginType");

        // Mode 0 marks the "LoginByPass" type; every other type, including a missing one, gives 1.
        // AnySDKSub sets that type only for its account-style logins, so Facebook and Google
        // logins arrive with mode 1.
        int loginMode = loginType != null && "LoginByPass".equals(loginType) ? 0 : 1;
        Log.i(NxPlatform.TAG, "onLoginSuccess userId=" + userId);
        // The account is stored before the bridge call, so it is already set when the game reacts
        // to the success.
        platform.setAccount(userId);
        AndroidJavaBridge.getInstance().invoke("onLoginSuccess", userId, token, loginString, loginMode);
    }

    @Override
    public void onLoginFail(FailedOrCancelParam param) {
        AndroidJavaBridge.getInstance().invoke("onLoginFail", "login fail");
    }

    @Override
    public void onLoginCancel(FailedOrCancelParam param) {
        AndroidJavaBridge.getInstance().invoke("onLoginFail", "login cancel");
    }
}
