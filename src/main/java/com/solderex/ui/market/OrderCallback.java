/*
 * Handles the server's reply to beginning a currency order and turns the dialog opened by
 * startOrder into a confirmation or a no-balance notice. On success it shows the product name, the
 * formatted price and the currency, then loads the icon. It also sets an OrderCompleteTask,
 * carrying the returned order id, as the dialog's action, so confirming completes the order. A
 * no-balance error gets a DismissTask as the action instead. Any other error closes the dialog and
 * shows the server's message. Both paths clear the activity's pendingCall first.
 */
package com.solderex.ui.market;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.entities.market.ProductInfo;
import com.solderex.entities.market.ProductType;
import com.solderex.rest.APIHelper;
import com.solderex.rest.market.ResponseOrderId;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.util.BundleHelper;
import com.solderex.util.DisplayFormats;

class OrderCallback extends SuccessfulCallback<ResponseOrderId> {
    final MarketActivity activity;
    final MarketInfoDialogFragment dialog;
    final ProductInfo info;

    OrderCallback(MarketActivity activity, MarketInfoDialogFragment dialog, ProductInfo info) {
        this.activity = activity;
        this.dialog = dialog;
        this.info = info;
    }

    @Override
    protected void onSuccess(ResponseOrderId response) {
        activity.pendingCall = null;

        dialog.setExpanded(false);
        // A link is set only for sticker products with a non-empty description, which then serves
        // as the link. Every other case passes null.
        dialog.setLink(info.productType.id == ProductType.WHIPCARDS.id && BundleHelper.isNotEmpty(info.product.description) ? info.product.description : null);
        dialog.setTitle(activity.getString(R.string.order_info_message,
                info.product.name,
                DisplayFormats.formatNumber(info.product.price) + " " + info.currency.name));

        loadProductImage();
        dialog.setOnActionListener(new OrderCompleteTask(this, response));
    }

    /**
     * Sticker images are fetched by product id into the dialog's icon view through a
     * BitmapCallback. Every other type gets the activity's fixed icon, which is 0 for types that
     * iconForType does not map.
     */
    private void loadProductImage() {
        ProductType type = info.productType;

        if (type.id == ProductType.WHIPCARDS.id)
            APIHelper.create(activity).productImage(info.product.id)
                    .enqueue(new BitmapCallback("sticker_" + info.product.id + ".png", dialog.getIconView(), R.drawable.ic_sticker));
        else
            dialog.setIconResId(activity.iconForType(type));
    }

    @Override
    protected void onFailed(int errorCode, String errorBody) {
        activity.pendingCall = null;

        // Only the no-balance error keeps the dialog open, with the same link and icon but a
        // shortage message in place of the order summary.
        if (ApiError.MARKET_NO_BALANCE.is(errorBody)) {
            dialog.setExpanded(false);
            dialog.setLink(info.productType.id == ProductType.WHIPCARDS.id && BundleHelper.isNotEmpty(info.product.description) ? info.product.description : null);
            dialog.setTitle(activity.getString(R.string.not_enough_balance_message, info.currency.name, info.product.name));
            dialog.setOnActionListener(new DismissTask(this));

            loadProductImage();
        } else {
            dialog.dismissDialog();
            Snackbar.make(activity.creditsList, ApiError.getErrorMessage(errorBody), Snackbar.LENGTH_LONG).show();
        }
    }
}
