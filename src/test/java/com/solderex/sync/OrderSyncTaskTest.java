package com.solderex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.solderex.AppTest;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.helpers.MarketOrder;

import org.junit.Test;

import stubserver.ServerState;

public class OrderSyncTaskTest extends AppTest {
    @Test
    public void anOrderTheServerHasCountsAsSentAndARefusedOneStaysForLater() throws Exception {
        ServerState state = server.state();
        long uid = state.userByToken(signIn("Ann", "ann@example.com")).id;
        JsonObject begin = new JsonObject();
        begin.addProperty("productId", 3);
        long paid = ((Number) ((java.util.Map<?, ?>) state.orderBegin(uid, begin)).get("id")).longValue();
        JsonObject complete = new JsonObject();
        complete.addProperty("orderId", paid);
        complete.addProperty("googleOrderId", "token-1");
        state.orderComplete(uid, complete);

        MarketOrder already = order(paid);
        MarketOrder unknown = order(999);
        final int[] confirmed = {0};
        new OrderSyncTask(app, new Runnable() {
            @Override
            public void run() {
                confirmed[0]++;
            }
        }).execute();

        waitFor(() -> DatabaseManager.getInstance().findById(MarketOrder.class, already.id).sent);
        assertFalse(DatabaseManager.getInstance().findById(MarketOrder.class, unknown.id).sent);
        assertEquals(1, DatabaseManager.getInstance().getUnsentOrders().size());
        assertTrue(DatabaseManager.getInstance().hasUnsentOrders());
        // Neither was confirmed now, so the completion callback did not run; nothing was paid twice.
        assertEquals(0, confirmed[0]);
        assertEquals(ServerState.START_CREDITS + 100, state.user(uid).credits);
    }

    private static MarketOrder order(long orderId) {
        MarketOrder order = new MarketOrder();
        order.orderId = orderId;
        order.token = "token-" + orderId;
        DatabaseManager.getInstance().save(order, MarketOrder.class);
        return order;
    }
}
