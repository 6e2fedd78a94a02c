/*
 * Gets a channel order's outcome: details on success, error data on failure.
 */
package com.tortetro.anysdklib.callback;

import com.tortetro.anysdklib.params.CreateOrderCallbackParam;
import com.tortetro.anysdklib.params.FailedOrCancelParam;

public interface CreateOrderCallback {
    void onCreateOrder(CreateOrderCallbackParam param);

    void onCreateOrderFailed(FailedOrCancelParam param);
}
