/*
 * Logout-event data for InitCallback, with no typed accessors.
 */
package com.tortetro.anysdklib.params;

public class InitCallbackParam extends ParameterMap<InitCallbackParam> {
}
