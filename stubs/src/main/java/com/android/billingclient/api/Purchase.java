/*
 * Stand-in for com.android.billingclient.api.Purchase (Play Billing Library 1.x). Purchases are
 * only made by BillingClient.setNextPurchaseForTest.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Carries only a sku and token, unlike the library's Purchase, which is built from purchase JSON
 * and a signature.
 */
public class Purchase {
    private final String sku;
    private final String purchaseToken;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Answer of BillingClient.queryPurchases.
     */
    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
