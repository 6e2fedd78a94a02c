/*
 * Login request data; its fields go in through the generic param calls.
 */
package com.tortetro.anysdklib.params;

public class LoginParam extends ParameterMap<LoginParam> {
}
