/*
 * Role parameters plus an order number, kept under the same "ORDER_NUMBER" key name that
 * CreateOrderCallbackParam uses.
 */
package com.tortetro.anysdklib.params;

public class PayParam extends RoleParam<PayParam> {
    private static final String ORDER_NUMBER = "ORDER_NUMBER";

    public PayParam orderNumber(String orderNumber) {
        param(ORDER_NUMBER, orderNumber);
        return this;
    }

    public String orderNumber() {
        return param(ORDER_NUMBER);
    }
}
