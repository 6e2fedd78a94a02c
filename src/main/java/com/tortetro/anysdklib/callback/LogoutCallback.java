/*
 * Declares no methods, so logout reports nothing through it.
 */
package com.tortetro.anysdklib.callback;

public interface LogoutCallback {
}
