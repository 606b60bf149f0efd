/*
 * Holds the credits, cards and gold counts that Prefs.saveMarketBalance stores.
 */
package com.solderex.rest.guarantor;

public class BalanceResponse {
    public int credits;
    public int cards;
    public int gold;
}
