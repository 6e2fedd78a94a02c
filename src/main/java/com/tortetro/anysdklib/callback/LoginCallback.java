/*
 * Gets a login's outcome: user data on success, with failure and cancel reported by separate
 * calls.
 */
package com.tortetro.anysdklib.callback;

import com.tortetro.anysdklib.params.FailedOrCancelParam;
import com.tortetro.anysdklib.params.LoginSuccessParam;

public interface LoginCallback {
    void onLoginSuccess(LoginSuccessParam param);

    void onLoginFail(FailedOrCancelParam param);

    void onLoginCancel(FailedOrCancelParam param);
}
