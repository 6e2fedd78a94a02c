// Stand-in for the Snail billing SDK, which is not here: how an action's answer comes back.
package com.snailbilling;

public interface BillingCallbackResult {
    void onResult(int actionCode, String action, String[] values);
}
