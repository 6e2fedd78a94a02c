/*
 * Exit request data with no typed accessors of its own.
 */
package com.tortetro.anysdklib.params;

public class ExitGameParam extends ParameterMap<ExitGameParam> {
}
