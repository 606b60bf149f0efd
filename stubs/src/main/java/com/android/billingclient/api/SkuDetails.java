/*
 * Stand-in for com.android.billingclient.api.SkuDetails (Play Billing Library 1.x). The stand-in
 * store knows no prices, so none are handed out.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Formatted price with currency.
     */
    public String getPrice() {
        return price;
    }
}
