/*
 * Payment-success data for PayCallback; it defines no typed fields.
 */
package com.tortetro.anysdklib.params;

public class PaySuccessParam extends ParameterMap<PaySuccessParam> {
}
