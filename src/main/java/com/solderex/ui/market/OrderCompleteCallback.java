/*
 * Handles the server's reply to completing an order. Success closes the dialog and confirms with a
 * Snackbar. Stickers then reload the whole product list, while every other product only refreshes
 * the balance. Failure just closes the dialog and shows no message. Both paths clear the
 * activity's pendingCall.
 */
package com.solderex.ui.market;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.entities.market.ProductType;
import com.solderex.rest.utils.SuccessfulCallback;

class OrderCompleteCallback extends SuccessfulCallback<Void> {
    final OrderCompleteTask orderCompleteTask;

    OrderCompleteCallback(OrderCompleteTask orderCompleteTask) {
        this.orderCompleteTask = orderCompleteTask;
    }

    @Override
    protected void onSuccess(Void response) {
        orderCompleteTask.orderCallback.activity.pendingCall = null;

        orderCompleteTask.orderCallback.dialog.dismissDialog();
        Snackbar.make(orderCompleteTask.orderCallback.activity.cardsList, R.string.order_placed, Snackbar.LENGTH_SHORT).show();

        // Stickers reload the product list, other products only refresh the balance
        if (orderCompleteTask.orderCallback.info.productType.id == ProductType.WHIPCARDS.id)
            orderCompleteTask.orderCallback.activity.loadProducts();
        else
            orderCompleteTask.orderCallback.activity.refreshBalance();
    }

    @Override
    protected void onFailed(int errorCode, String errorBody) {
        orderCompleteTask.orderCallback.activity.pendingCall = null;
        orderCompleteTask.orderCallback.dialog.dismissDialog();
    }
}
