/*
 * Fluent typed setters and getters for a login's user id, token and login string, each stored
 * under its own constant key in the parameter map. A getter returns null when its setter was never
 * called, and calling a setter again replaces the earlier value.
 */
package com.tortetro.anysdklib.params;

public class LoginSuccessParam extends ParameterMap<LoginSuccessParam> {
    private static final String USER_ID = "USER_ID";
    private static final String TOKEN = "TOKEN";
    private static final String LOGIN_STRING = "LOGIN_STRING";

    public LoginSuccessParam userId(String userId) {
        param(USER_ID, userId);
        return this;
    }

    public String userId() {
        return param(USER_ID);
    }

    public LoginSuccessParam token(String token) {
        param(TOKEN, token);
        return this;
    }

    public String token() {
        return param(TOKEN);
    }

    public LoginSuccessParam loginString(String loginString) {
        param(LOGIN_STRING, loginString);
        return this;
    }

    public String loginString() {
        return param(LOGIN_STRING);
    }
}
