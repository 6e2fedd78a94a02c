/*
 * Relays the result of order creation. On success it logs and passes the order number and the
 * extra string to the game through the bridge method "onPaymentCreateOrderNo". On failure it only
 * logs, so the game receives no call.
 */
package com.tortetro.anysdk.handler;

import android.util.Log;

import com.tortetro.anysdklib.callback.CreateOrderCallback;
import com.tortetro.anysdklib.params.CreateOrderCallbackParam;
import com.tortetro.anysdklib.params.FailedOrCancelParam;
import com.pelverel.libapplicationkit.AndroidJavaBridge;

/**
 * anysdk生成订单回调
 *
 */
class NxPlatformCreateOrderCallback implements CreateOrderCallback {
    final NxPlatform platform;
    NxPlatformCreateOrderCallback(NxPlatform platform) {
        this.platform = platform;
    }

    @Override
    public void onCreateOrder(CreateOrderCallbackParam param) {
        Log.i(NxPlatform.TAG,"onCreateOrder: success");
        AndroidJavaBridge.getInstance().invoke("onPaymentCreateOrderNo", param.orderNumber(), param.extra());
    }

    @Override
    public void onCreateOrderFailed(FailedOrCancelParam param) {
        Log.i(NxPlatform.TAG,"onCreateOrderFailed");
    }
}
