/*
 * Response body whose bought flag reports the coin purchase outcome.
 */
package com.solderex.rest.guarantor;

public class BuyCoinsResponse {
    public boolean bought;
}
