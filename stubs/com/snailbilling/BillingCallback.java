// Stand-in for the Snail billing SDK, which is not here: the answers of one caller, by action.
package com.snailbilling;

import java.util.HashMap;
import java.util.Map;

public class BillingCallback {
    private final Map<String, BillingCallbackResult> actions = new HashMap<String, BillingCallbackResult>();

    public void addAction(String action, BillingCallbackResult result) {
        actions.put(action, result);
    }

    void answer(int code, String action, String... values) {
        BillingCallbackResult result = actions.get(action);
        if (result != null) {
            result.onResult(code, action, values);
        }
    }
}
