/*
 * Dialog action for confirming an order. It puts the dialog back into its expanded state and sends
 * the complete-order request for the id that the begin-order reply returned. The call is stored as
 * pendingCall so onDestroy can cancel it, and OrderCompleteCallback handles the reply.
 */
package com.solderex.ui.market;

import com.solderex.rest.APIHelper;
import com.solderex.rest.market.ParamOrder;
import com.solderex.rest.market.ResponseOrderId;

class OrderCompleteTask implements Runnable {
    final OrderCallback orderCallback;
    final ResponseOrderId orderId;

    OrderCompleteTask(OrderCallback orderCallback, ResponseOrderId orderId) {
        this.orderCallback = orderCallback;
        this.orderId = orderId;
    }

    @Override
    public void run() {
        orderCallback.dialog.setExpanded(true);

        orderCallback.activity.pendingCall =
                APIHelper.create(orderCallback.activity).orderComplete(new ParamOrder(orderId.id));
        orderCallback.activity.pendingCall
                .enqueue(new OrderCompleteCallback(this));
    }
}
