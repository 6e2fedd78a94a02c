/*
 * Role fields plus an account id, stored under "ACCOUNT_ID" and read back as a String, or null
 * when unset.
 */
package com.tortetro.anysdklib.params;

public class SubmitLoginInfoParam extends RoleParam<SubmitLoginInfoParam> {
    private static final String ACCOUNT_ID = "ACCOUNT_ID";

    public SubmitLoginInfoParam accountId(String accountId) {
        param(ACCOUNT_ID, accountId);
        return this;
    }

    public String accountId() {
        return param(ACCOUNT_ID);
    }
}
