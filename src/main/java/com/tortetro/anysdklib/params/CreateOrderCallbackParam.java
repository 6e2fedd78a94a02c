/*
 * Role parameters plus an order number, stored in the shared map under "ORDER_NUMBER" and read
 * back as a String.
 */
package com.tortetro.anysdklib.params;

public class CreateOrderCallbackParam extends RoleParam<CreateOrderCallbackParam> {
    private static final String ORDER_NUMBER = "ORDER_NUMBER";

    public CreateOrderCallbackParam orderNumber(String orderNumber) {
        param(ORDER_NUMBER, orderNumber);
        return this;
    }

    public String orderNumber() {
        return param(ORDER_NUMBER);
    }
}
