/*
 * Identifies an order by its numeric id, optionally with the store's order id. The one-argument
 * constructor leaves googleOrderId null.
 */
package com.solderex.rest.market;

public class ParamOrder {
    public long orderId;
    public String googleOrderId;

    public ParamOrder(long orderId) {
        this.orderId = orderId;
    }

    public ParamOrder(long orderId, String orderIdGoogle) {
        this.orderId = orderId;
        this.googleOrderId = orderIdGoogle;
    }
}
