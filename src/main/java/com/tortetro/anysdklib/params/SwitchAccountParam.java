/*
 * Account-switch request data, held only as raw map entries.
 */
package com.tortetro.anysdklib.params;

public class SwitchAccountParam extends ParameterMap<SwitchAccountParam> {
}
