/*
 * Holds a failure's or cancel's throwable and message. Neither has a typed getter, so readers must
 * use the generic param(key) with the literal key strings.
 */
package com.tortetro.anysdklib.params;

public class FailedOrCancelParam extends ParameterMap<FailedOrCancelParam> {
    private static final String EXCEPTION = "EXCEPTION";
    private static final String MSG = "MSG";

    public FailedOrCancelParam exception(Throwable exception) {
        param(EXCEPTION, exception);
        return this;
    }

    public FailedOrCancelParam msg(String msg) {
        param(MSG, msg);
        return this;
    }
}
