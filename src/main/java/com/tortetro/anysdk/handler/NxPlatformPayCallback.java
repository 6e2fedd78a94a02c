/*
 * Payment callback that only logs each outcome. Success, failure and cancellation keep no state,
 * and nothing is forwarded to the game from here.
 */
package com.tortetro.anysdk.handler;

import android.util.Log;

import com.tortetro.anysdklib.callback.PayCallback;
import com.tortetro.anysdklib.params.FailedOrCancelParam;
import com.tortetro.anysdklib.params.PaySuccessParam;

/**
 * anysdk站内购买回调
 *
 */
class NxPlatformPayCallback implements PayCallback {
    final NxPlatform platform;

    NxPlatformPayCallback(NxPlatform platform) {
        this.platform = platform;
    }

    @Override
    public void onPaySuccess(PaySuccessParam param) {
        Log.i(NxPlatform.TAG, "onPaySuccess");
    }

    @Override
    public void onPayFailed(FailedOrCancelParam param) {
        Log.i(NxPlatform.TAG, "onPayFailed");
    }

    @Override
    public void onPayCancel(FailedOrCancelParam param) {
        Log.i(NxPlatform.TAG, "onPayCancel");
    }
}
