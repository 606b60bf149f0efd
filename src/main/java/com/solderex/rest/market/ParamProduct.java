/*
 * Request body with one product id, set at construction.
 */
package com.solderex.rest.market;

public class ParamProduct {
    public long productId;

    public ParamProduct(long productId) {
        this.productId = productId;
    }
}
