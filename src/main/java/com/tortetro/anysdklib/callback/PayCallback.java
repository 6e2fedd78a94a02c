/*
 * Gets a payment's outcome through three separate calls: success, failure or cancel.
 */
package com.tortetro.anysdklib.callback;

import com.tortetro.anysdklib.params.FailedOrCancelParam;
import com.tortetro.anysdklib.params.PaySuccessParam;

public interface PayCallback {
    void onPaySuccess(PaySuccessParam param);

    void onPayFailed(FailedOrCancelParam param);

    void onPayCancel(FailedOrCancelParam param);
}
