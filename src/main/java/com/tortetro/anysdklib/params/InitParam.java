/*
 * Init inputs, held only as raw map entries.
 */
package com.tortetro.anysdklib.params;

public class InitParam extends ParameterMap<InitParam> {
}
