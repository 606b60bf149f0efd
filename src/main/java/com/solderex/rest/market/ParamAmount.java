/*
 * Request body with one integer amount, fixed at construction.
 */
package com.solderex.rest.market;

public class ParamAmount {
    public int amount;

    public ParamAmount(int amount) {
        this.amount = amount;
    }
}
