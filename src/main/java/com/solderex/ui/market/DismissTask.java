/*
 * Dialog action set when an order fails for lack of balance; running it only closes the order
 * dialog.
 */
package com.solderex.ui.market;

class DismissTask implements Runnable {
    final OrderCallback orderCallback;

    DismissTask(OrderCallback orderCallback) {
        this.orderCallback = orderCallback;
    }

    @Override
    public void run() {
        orderCallback.dialog.dismissDialog();
    }
}
