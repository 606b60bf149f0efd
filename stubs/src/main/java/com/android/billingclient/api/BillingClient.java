/*
 * Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library 1.x),
 * which the build cannot fetch. No billing service is reached: the connection always sets up,
 * the store knows no prices and every purchase flow is cancelled, unless a test has queued one
 * purchase with setNextPurchaseForTest. Callbacks run on the main looper, as in the library.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

public class BillingClient {

    /**
     * The response codes the app reads, with the library's values.
     */
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static Purchase nextPurchase;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library's builder keeps it to bind the billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test hook: the next purchase flow, on any client, ends with this purchase instead of being
     * cancelled. Used once.
     */
    public static synchronized void setNextPurchaseForTest(String sku, String purchaseToken) {
        nextPurchase = new Purchase(sku, purchaseToken);
    }

    private static synchronized Purchase takeNextPurchase() {
        Purchase purchase = nextPurchase;
        nextPurchase = null;
        return purchase;
    }

    /**
     * Reports a successful setup; there is no service to bind.
     */
    public void startConnection(final BillingClientStateListener listener) {
        // This stub never calls onBillingServiceDisconnected; the library calls it when the
        // service connection drops.
        ended = false;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    /**
     * After this call no callbacks of this client run any more.
     */
    public void endConnection() {
        ended = true;
    }

    /**
     * The flow "opens" (OK is returned); the listener then gets USER_CANCELED without purchases,
     * or OK with the purchase a test queued.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase purchase = takeNextPurchase();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (purchase != null)
                    listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
                else
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    /**
     * No store prices are known: answers OK with an empty list.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
            }
        });
    }

    /**
     * Nothing is owned: answers OK with an empty list.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>());
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(BillingResponse.OK, purchaseToken);
            }
        });
    }

    private void post(final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!ended)
                    callback.run();
            }
        });
    }
}
