/*
 * Logout request data with no typed fields of its own.
 */
package com.tortetro.anysdklib.params;

public class LogoutParam extends ParameterMap<LogoutParam> {
}
