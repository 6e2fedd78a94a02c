/*
 * Init callback that only logs when the channel account logs out; nothing is passed on to the
 * platform or the game.
 */
package com.tortetro.anysdk.handler;

import android.util.Log;

import com.tortetro.anysdklib.callback.InitCallback;
import com.tortetro.anysdklib.params.InitCallbackParam;

/**
 * anysdk初始化回调
 *
 */
class NxPlatformInitCallback implements InitCallback {
    final NxPlatform platform;

    NxPlatformInitCallback(NxPlatform platform) {
        this.platform = platform;
    }

    @Override
    public void onChannelAccountLogout(InitCallbackParam param) {
        Log.i(NxPlatform.TAG, "onChannelAccountLogout");
    }
}
