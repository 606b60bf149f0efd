/*
 * Shows market products in five sections and sells them either for in-app currency through a
 * server order or for real money through Google Play billing. onConnected, a BaseActivity hook,
 * rebuilds the billing client and loads products. showProducts sorts products into sections by
 * type and collects the real-money SKUs. SKU details are queried once both the SKU list is filled
 * and billing setup has finished, whichever happens second. A real-money purchase first begins a
 * server order whose id is saved in prefs, and onPurchasesUpdated later ties the purchase token to
 * that id. pendingCall holds the latest server request so onDestroy can cancel it.
 */
package com.solderex.ui.market;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.base.BaseActivity;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.helpers.MarketOrder;
import com.solderex.entities.market.MarketCard;
import com.solderex.entities.market.MarketSticker;
import com.solderex.entities.market.ProductInfo;
import com.solderex.entities.market.ProductType;
import com.solderex.adapters.MarketCardAdapter;
import com.solderex.adapters.StickerAdapter;
import com.solderex.decorations.SpacingItemDecoration;
import com.solderex.rest.APIHelper;
import com.solderex.rest.guarantor.BalanceResponse;
import com.solderex.rest.market.ParamProduct;
import com.solderex.rest.market.ResponseOrderId;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.ListResponse;
import com.solderex.rest.utils.Prefs;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.sync.OrderSyncTask;
import com.solderex.util.BundleHelper;
import com.solderex.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MarketActivity extends BaseActivity implements PurchasesUpdatedListener {
    /**
     * cardsList and creditsList are package-visible because OrderCompleteCallback and
     * OrderCallback anchor their Snackbars to them.
     */
    RecyclerView cardsList;
    RecyclerView creditsList;
    /**
     * Written by loadProducts, refreshBalance, startOrder, OrderCompleteTask and the order
     * callbacks, each of which clears it when its reply arrives. Only one reference is held, so
     * starting a request replaces the reference to any earlier one.
     */
    retrofit2.Call pendingCall;

    private TextView premiumButton;
    private RecyclerView premiumList;
    private RecyclerView stickersList;
    /**
     * Kept as a field because applySkuDetails looks up gold cards by SKU in it.
     */
    private MarketCardAdapter goldAdapter;
    private TextView goldHeader;
    private RecyclerView goldList;
    private TextView cardsHeader;

    private TextView creditsHeader;
    private TextView stickersHeader;
    /**
     * Kept as a field because applySkuDetails looks up premium stickers by SKU in it.
     */
    private StickerAdapter premiumAdapter;

    private BillingClient billingClient;
    /**
     * onConnected clears this and showProducts appends to it. Both querySkuDetails requests read
     * it.
     */
    private List<String> skuList = new ArrayList<>();
    /**
     * True only after the current client's setup returned OK. onConnected resets it so that
     * showProducts does not query a client that is still connecting.
     */
    private boolean billingReady;

    /**
     * These three balance views exist only after onCreateOptionsMenu has run, and they stay null
     * until then.
     */
    private TextView goldBalanceView;
    private TextView creditsBalanceView;
    private TextView cardsBalanceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);

        getSupportActionBar().setTitle(R.string.market_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        premiumButton = (TextView) findViewById(R.id.premium_button);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MarketActivity.this, PremiumFeaturesActivity.class));
            }
        });

        cardsHeader = (TextView) findViewById(R.id.cards_header);
        stickersHeader = (TextView) findViewById(R.id.stickers_header);
        creditsHeader = (TextView) findViewById(R.id.credits_header);
        goldHeader = (TextView) findViewById(R.id.gold_header);

        cardsList = (RecyclerView) findViewById(R.id.cards_list);
        cardsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        MarketCardAdapter adapter = new MarketCardAdapter();
        // Cards skip the real-currency check that the other sections make, and always start a
        // server order.
        adapter.setOnCardClickListener(new MarketCardAdapter.OnCardClickListener() {
            @Override
            public void onCardClick(MarketCard card) {
                startOrder(card.product);
            }
        });
        cardsList.setAdapter(adapter);

        cardsList.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.halfMargin)));

        premiumList = (RecyclerView) findViewById(R.id.premium_list);
        // Premium stickers use a three-column grid with the large sticker layout. The plain
        // stickers below use two columns.
        premiumList.setLayoutManager(new GridLayoutManager(this, 3));
        premiumAdapter = new StickerAdapter(this, R.layout.item_large_sticker);
        premiumAdapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onStickerClick(MarketSticker sticker) {
                final ProductInfo product = sticker.product;
                // Real-currency products go to Play billing using the skuType that applySkuDetails
                // stored. All others start a server order behind a confirmation dialog.
                if (product.currency.isReal)
                    launchBillingFlow(product.product.sku, product.product.skuType, product.product.id);
                else
                    startOrder(product);
            }
        });
        premiumList.setAdapter(premiumAdapter);

        stickersList = (RecyclerView) findViewById(R.id.stickers_list);
        stickersList.setLayoutManager(new GridLayoutManager(this, 2));
        StickerAdapter stickerAdapter = new StickerAdapter(this);
        stickerAdapter.setOnStickerClickListener(new StickerAdapter.OnStickerClickListener() {
            @Override
            public void onStickerClick(MarketSticker sticker) {
                final ProductInfo product = sticker.product;
                if (product.currency.isReal)
                    launchBillingFlow(product.product.sku, product.product.skuType, product.product.id);
                else
                    startOrder(product);
            }
        });
        stickersList.setAdapter(stickerAdapter);

        creditsList = (RecyclerView) findViewById(R.id.credits_list);
        creditsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        creditsList.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.halfMargin)));

        // After the default binding, each credits card gets a white-tinted gold icon beside its
        // price and the credit image.
        MarketCardAdapter creditsAdapter = new MarketCardAdapter() {
            @Override
            public void onBindViewHolder(CardViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // mutate() gives this drawable its own state, so the white tint does not spread to
                // other users of ic_gold.
                Drawable marketIcon = ContextCompat.getDrawable(MarketActivity.this, R.drawable.ic_gold).mutate();
                marketIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                holder.priceText.setCompoundDrawablesWithIntrinsicBounds(marketIcon, null, null, null);

                holder.imageView.setImageResource(R.drawable.ic_credit);
            }
        };
        creditsList.setAdapter(creditsAdapter);

        creditsAdapter.setOnCardClickListener(new MarketCardAdapter.OnCardClickListener() {
            @Override
            public void onCardClick(MarketCard card) {
                final ProductInfo product = card.product;
                if (product.currency.isReal)
                    launchBillingFlow(product.product.sku, product.product.skuType, product.product.id);
                else
                    startOrder(product);
            }
        });

        goldList = (RecyclerView) findViewById(R.id.gold_list);
        goldList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        goldAdapter = new MarketCardAdapter() {
            @Override
            public void onBindViewHolder(CardViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // Clears any price icon, because gold prices are shown without a currency icon.
                holder.priceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.imageView.setImageResource(R.drawable.ic_gold);
            }
        };
        goldAdapter.setOnCardClickListener(new MarketCardAdapter.OnCardClickListener() {
            @Override
            public void onCardClick(MarketCard card) {
                final ProductInfo product = card.product;
                if (product.currency.isReal)
                    launchBillingFlow(product.product.sku, product.product.skuType, product.product.id);
                else
                    startOrder(product);
            }
        });
        goldList.setAdapter(goldAdapter);
        goldList.addItemDecoration(new SpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.halfMargin)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The balances sit in a custom action view that is always shown in the app bar.
        final MenuItem balanceItem = menu.add(R.string.market_title)
                .setActionView(R.layout.view_market_balance);

        balanceItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The balance views are looked up here, so refreshBalance can only fill them once the menu
        // exists.
        cardsBalanceView = (TextView) balanceItem.getActionView().findViewById(R.id.market_cards_balance);
        creditsBalanceView = (TextView) balanceItem.getActionView().findViewById(R.id.market_credits_balance);
        goldBalanceView = (TextView) balanceItem.getActionView().findViewById(R.id.market_gold_balance);

        // A stored value of -1 is skipped, which leaves the view with its layout text. Otherwise
        // the balance cached by an earlier refreshBalance is shown at once.
        int balance = Prefs.getMarketBalanceCredits(this);
        if (balance != -1)
            creditsBalanceView.setText(String.valueOf(balance));

        balance = Prefs.getMarketBalanceCards(this);
        if (balance != -1)
            cardsBalanceView.setText(String.valueOf(balance));

        balance = Prefs.getMarketBalanceGold(this);
        if (balance != -1)
            goldBalanceView.setText(String.valueOf(balance));

        return true;
    }

    /**
     * Starts a server order first and opens the Play purchase screen only from its onSuccess. No
     * billing flow opens unless the server has issued an order id.
     */
    private void launchBillingFlow(final String sku, final String skuType, final Long productId) {
        APIHelper.create(this)
                .orderBegin(new ParamProduct(productId))
                .enqueue(new SuccessfulCallback<ResponseOrderId>() {
                    @Override
                    protected void onSuccess(ResponseOrderId response) {
                        // Only one order id is kept under this key. onPurchasesUpdated reads it
                        // when the purchase comes back and then removes it.
                        Prefs.save(MarketActivity.this, "order_id", response.id);

                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                        builder.setSku(sku);
                        builder.setType(skuType);

                        BillingFlowParams flowParams = builder.build();
                        billingClient.launchBillingFlow(MarketActivity.this, flowParams);
                    }
                });
    }

    /**
     * The dialog is shown before the request is sent. OrderCallback then fills it in or closes it
     * depending on the reply.
     */
    private void startOrder(final ProductInfo product) {
        final MarketInfoDialogFragment dialog = new MarketInfoDialogFragment();
        dialog.show(getSupportFragmentManager(), null);
        dialog.setExpanded(true);

        pendingCall = APIHelper.create(this).orderBegin(new ParamProduct(product.product.id));
        pendingCall.enqueue(new OrderCallback(this, dialog, product));
    }

    private void showProducts(List<ProductInfo> products) {
        // The adapters are read back from their lists. The local goldAdapter shadows the field but
        // is the same object, assigned in onCreate.
        MarketCardAdapter cardsAdapter = (MarketCardAdapter) cardsList.getAdapter();
        MarketCardAdapter creditsAdapter = (MarketCardAdapter) creditsList.getAdapter();
        MarketCardAdapter goldAdapter = (MarketCardAdapter) goldList.getAdapter();
        StickerAdapter stickerAdapter = (StickerAdapter) stickersList.getAdapter();

        final List<MarketSticker> premiums = new ArrayList<>();
        final List<MarketCard> cards = new ArrayList<>();
        final List<MarketCard> gold = new ArrayList<>();
        final List<MarketCard> credits = new ArrayList<>();
        final List<MarketSticker> stickers = new ArrayList<>();
        final List<String> skus = new ArrayList<>();

        // Each product lands in at most one section, chosen by its type id. A type outside the
        // five listed is dropped. For example, a real-currency GOLD product adds its SKU to skus
        // and a yellow card to gold.
        for (ProductInfo info : products) {
            if (info.currency.isReal)
                skus.add(info.product.sku);

            if (BundleHelper.isEqual(info.productType.id, ProductType.CARDS.id))
                cards.add(new MarketCard(info.product.id, info.product.description, info.product.price, R.color.bg_card_green, info));
            else if (BundleHelper.isEqual(info.productType.id, ProductType.CREDITS.id))
                credits.add(new MarketCard(info.product.id, info.product.description, info.product.price, R.color.bg_card_purple, info));
            else if (BundleHelper.isEqual(info.productType.id, ProductType.GOLD.id))
                gold.add(new MarketCard(info.product.id, info.product.description, info.product.price, R.color.bg_card_yellow, info));
            else if (BundleHelper.isEqual(info.productType.id, ProductType.WHIPCARDS.id))
                stickers.add(new MarketSticker(info.product.id, info.product.name, info.product.price, info));
            else if (BundleHelper.isEqual(info.productType.id, ProductType.PREMIUM.id))
                premiums.add(new MarketSticker(info.product.id, info.product.name, info.product.price, info));
        }

        // An empty section hides its header and list. For premium, the button is hidden instead of
        // a header.
        if (premiums.isEmpty()) {
            premiumButton.setVisibility(View.GONE);
            premiumList.setVisibility(View.GONE);
        } else
            premiumAdapter.setStickers(premiums);

        if (cards.isEmpty()) {
            cardsHeader.setVisibility(View.GONE);
            cardsList.setVisibility(View.GONE);
        } else
            cardsAdapter.setCards(cards);

        if (credits.isEmpty()) {
            creditsHeader.setVisibility(View.GONE);
            creditsList.setVisibility(View.GONE);
        } else
            creditsAdapter.setCards(credits);

        if (gold.isEmpty()) {
            goldHeader.setVisibility(View.GONE);
            goldList.setVisibility(View.GONE);
        } else
            goldAdapter.setCards(gold);

        if (stickers.isEmpty()) {
            stickersHeader.setVisibility(View.GONE);
            stickersList.setVisibility(View.GONE);
        } else
            stickerAdapter.setStickers(stickers);

        // The SKUs are appended rather than replacing the list. onConnected clears the list before
        // each fresh load.
        skuList.addAll(skus);
        // If billing is not ready yet, the setup callback in onConnected runs the query once it
        // succeeds.
        if (billingReady)
            querySkuDetails();
    }

    /**
     * Copies the store-formatted price and the type of the query that found each SKU onto matching
     * items. Only the premium stickers and the gold cards are searched. A SKU can match in both,
     * and each match is updated.
     */
    private void applySkuDetails(List<SkuDetails> list, String skuType) {
        for (SkuDetails details : list) {
            MarketSticker sticker = premiumAdapter.findStickerBySku(details.getSku());
            if (sticker != null) {
                sticker.product.product.marketPrice = details.getPrice();
                sticker.product.product.skuType = skuType;
            }

            MarketCard card = goldAdapter.findCardBySku(details.getSku());
            if (card != null) {
                card.product.product.marketPrice = details.getPrice();
                card.product.product.skuType = skuType;
            }
        }

        // Both adapters are refreshed after every response, even when nothing matched, so prices
        // appear once either query answers.
        premiumAdapter.notifyDataSetChanged();
        goldAdapter.notifyDataSetChanged();
    }

    private void showError(int messageId) {
        // Returns without doing anything while the activity is finishing. Otherwise it swaps the
        // loading container for the message and drops the reference to the request.
        if (!isFinishing()) {
            findViewById(R.id.loading_container).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.error)).setText(messageId);
            pendingCall = null;
        }
    }

    @Override
    protected void onNoConnection() {
        super.onNoConnection();
        showError(R.string.no_connection_message);
    }

    @Override
    protected void onDestroy() {
        // Cancels the outstanding request and closes the billing connection, so no replies arrive
        // for this destroyed activity.
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }

        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onConnected() {
        super.onConnected();

        // Resets the state tied to the old client, so SKUs from a previous load are not queried on
        // the new one.
        skuList.clear();
        billingReady = false;

        if (billingClient != null)
            billingClient.endConnection();

        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Any code other than OK leaves billingReady false, so neither SKU details nor
                // owned purchases are queried.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    Logger.log("onBillingSetupFinished");

                    billingReady = true;
                    // The query runs here only if products already arrived. Otherwise showProducts
                    // triggers it.
                    if (!skuList.isEmpty())
                        querySkuDetails();
                    // Owned non-premium purchases returned by Play are consumed, so they can be
                    // bought again.
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.log("onBillingServiceDisconnected");
            }
        });

        // Products load in parallel with billing setup, and either can finish first.
        loadProducts();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Logger.log("--- billing: onPurchasesUpdated");

        // A purchase cancelled by the user shows no message
        if (!isFinishing())
            if (responseCode == BillingClient.BillingResponse.OK)
                Snackbar.make(premiumList, R.string.order_placed, Snackbar.LENGTH_LONG).show();
            else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                Snackbar.make(premiumList, R.string.item_already_owned, Snackbar.LENGTH_LONG).show();
            } else if (responseCode != BillingClient.BillingResponse.USER_CANCELED)
                Snackbar.make(premiumList, R.string.order_error, Snackbar.LENGTH_LONG).show();


        if (purchases != null) {
            for (final Purchase purchase : purchases) {
                // -1 is the default when no server order was begun. The purchase is then skipped:
                // it is not saved, consumed or synced.
                final Long orderId = Prefs.get(this, "order_id", -1L);

                Logger.log("--- billing: order_id=" + orderId + ", token: " + purchase.getPurchaseToken());

                if (orderId != -1) {
                    MarketOrder order = new MarketOrder();
                    order.orderId = orderId;
                    order.token = purchase.getPurchaseToken();

                    // The local record keeps the server order id and the Play token for
                    // OrderSyncTask to use.
                    consumePurchase(purchase);
                    DatabaseManager.getHelper().save(order, MarketOrder.class);

                    // Matching on the SKU text mirrors consumePurchase, which leaves "premium"
                    // purchases unconsumed.
                    if (purchase.getSku().contains("premium"))
                        Prefs.savePremium(this, true);

                    BundleHelper.executeTask(new OrderSyncTask(this, new Runnable() {
                        @Override
                        public void run() {
                            // Only gold purchases trigger a balance refresh after the sync. The
                            // isFinishing check stops the refresh if the activity has closed by
                            // the time the task finishes.
                            if (purchase.getSku().contains("gold"))
                                if (!isFinishing())
                                    refreshBalance();
                        }
                    }));

                    // Once removed, the id is no longer stored, so a further purchase in the same
                    // list reads the -1 default and is skipped.
                    Prefs.remove(this, "order_id");
                }
            }
        }
    }

    /**
     * Saves the server balance to prefs, where onCreateOptionsMenu reads it later. The views are
     * updated only if the menu has already created them.
     */
    final void refreshBalance() {
        pendingCall = APIHelper.create(this).balance();
        pendingCall.enqueue(new SuccessfulCallback<BalanceResponse>() {
            @Override
            protected void onSuccess(BalanceResponse response) {
                pendingCall = null;

                Prefs.saveMarketBalance(MarketActivity.this, response);

                // One null check covers all three views, because onCreateOptionsMenu assigns them
                // together.
                if (cardsBalanceView != null) {
                    cardsBalanceView.setText(String.valueOf(response.cards));
                    creditsBalanceView.setText(String.valueOf(response.credits));
                    goldBalanceView.setText(String.valueOf(response.gold));
                }
            }

            @Override
            protected void onFailed(int errorCode) {
                pendingCall = null;
            }
        });
    }

    private void queryPurchases() {
        // This query runs synchronously and covers in-app items only, so subscriptions are never
        // consumed here.
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        if (result.getResponseCode() == BillingClient.BillingResponse.OK && result.getPurchasesList() != null)
            for (Purchase purchase : result.getPurchasesList())
                consumePurchase(purchase);
    }

    /**
     * Called both for fresh purchases and for ones found by queryPurchases. Apart from a log line,
     * the result of the consume is ignored.
     */
    private void consumePurchase(final Purchase purchase) {
        // Premium purchases are not consumed
        if (!purchase.getSku().contains("premium")) {
            Logger.log("--- consuming: " + purchase.getSku());

            billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(int responseCode, String purchaseToken) {
                    Logger.log("--- consumed");
                }
            });
        }
    }

    /**
     * The SKU list does not record each SKU's type, so the same list is queried as subscriptions
     * and as in-app products. Each reply tags its matches with the type it was queried under.
     */
    private void querySkuDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("subs");

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                applySkuDetails(skuDetailsList, "subs");
            }
        });

        params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("inapp");

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                applySkuDetails(skuDetailsList, "inapp");
            }
        });
    }

    final void loadProducts() {
        // The progress view is hidden again only on success. On failure, showError hides the
        // loading container instead.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        pendingCall = APIHelper.create(this).marketProducts(0, 50);
        pendingCall.enqueue(new SuccessfulCallback<ListResponse<ProductInfo>>(premiumList) {
            @Override
            protected void onSuccess(ListResponse<ProductInfo> response) {
                if (!isFinishing()) {
                    findViewById(R.id.progress).setVisibility(View.GONE);
                    // Products are shown before the balance refresh starts. That refresh then
                    // replaces pendingCall with the balance request.
                    showProducts(Arrays.asList(response.data));
                    refreshBalance();
                }
            }

            @Override
            protected void onConnectionFailed() {
                showError(R.string.no_connection_message);
            }

            @Override
            protected void onFailed(int errorCode, String errorBody) {
                showError(ApiError.getErrorMessage(errorBody));
            }
        });
    }

    /**
     * Gives the fixed dialog icon for card, credit and gold products and returns 0 for any other
     * type. OrderCallback uses it for every non-sticker product.
     */
    int iconForType(ProductType type) {
        if (type.id == ProductType.CARDS.id)
            return R.drawable.ic_fluency;
        else if (type.id == ProductType.CREDITS.id)
            return R.drawable.ic_credit;
        else if (type.id == ProductType.GOLD.id)
            return R.drawable.ic_gold;

        return 0;
    }
}
