/*
 * User-center request data, set only through the generic param calls.
 */
package com.tortetro.anysdklib.params;

public class EnterUserCenterParam extends ParameterMap<EnterUserCenterParam> {
}
