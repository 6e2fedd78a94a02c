/*
 * Create-order inputs, held only as raw map entries with no typed accessors.
 */
package com.tortetro.anysdklib.params;

public class CreateOrderParam extends ParameterMap<CreateOrderParam> {
}
