/*
 * Passed to init; its only event is a channel-account logout.
 */
package com.tortetro.anysdklib.callback;

import com.tortetro.anysdklib.params.InitCallbackParam;

public interface InitCallback {
    void onChannelAccountLogout(InitCallbackParam param);
}
