/*
 * Sends each locally stored unsent market order to the server's order-complete endpoint. An order
 * is marked sent when the server accepts it or reports it already exists. The requests are only
 * enqueued, so doInBackground returns at once and the results arrive later through the callbacks.
 */
package com.solderex.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.solderex.database.DatabaseManager;
import com.solderex.entities.helpers.MarketOrder;
import com.solderex.rest.APIHelper;
import com.solderex.rest.market.ParamOrder;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.util.Logger;

import retrofit2.Call;

import java.util.List;

public class OrderSyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Runnable completionCallback;

    public OrderSyncTask(Context context, Runnable completionCallback) {
        this.context = context;
        this.completionCallback = completionCallback;
    }

    @Override
    protected Void doInBackground(Void... values) {

        List<MarketOrder> orders = DatabaseManager.getHelper().getUnsentOrders();

        Logger.log("--- Order to sync: " + orders.size());

        for (final MarketOrder order : orders) {

            ParamOrder orderParam = new ParamOrder(order.orderId, order.token);
            Call call = APIHelper.create(context).orderComplete(orderParam);
            // completionCallback runs once for every successful order, not once for the whole
            // batch, and is skipped when null.
            SuccessfulCallback callback = new SuccessfulCallback<Void>() {
                @Override
                protected void onSuccess(Void result) {

                    Logger.log("--- Order synced: " + order.toString());
                    // Setting sent and saving the row keeps this order out of the next
                    // getUnsentOrders result.
                    order.sent = true;
                    DatabaseManager.getHelper().update(order, MarketOrder.class);

                    if (completionCallback != null)
                        completionCallback.run();
                }

                // Failures without an error message are only logged, so the order stays unsent and
                // a later run retries it.
                @Override
                protected void onFailed(int statusCode) {
                    Logger.log("--- Failed to sync order: " + order.toString());
                }

                @Override
                protected void onFailed(int statusCode, String errorMessage) {
                    // the server already has this order, so it counts as sent
                    if (ApiError.ORDER_COMPLETE_ALREADY_EXIST.is(errorMessage)) {
                        order.sent = true;
                        DatabaseManager.getHelper().update(order, MarketOrder.class);
                    }
                }
            };

            call.enqueue(callback);
        }

        return null;
    }
}
