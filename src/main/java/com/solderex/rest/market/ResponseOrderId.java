/*
 * Response body holding an order id as a primitive long.
 */
package com.solderex.rest.market;

public class ResponseOrderId {
    public long id;
}
