/*
 * Checks OrderSyncTask, which sends locally stored MarketOrder rows to the stub server and marks
 * them sent. An order the server already completed is marked sent without running the callback or
 * crediting again. An order the server has not begun stays unsent until a later run, which
 * confirms it and runs the callback once.
 */
package com.solderex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.solderex.AppTest;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.helpers.MarketOrder;

import org.junit.Test;

import java.util.Map;

import stubserver.ServerState;

public class OrderSyncTaskTest extends AppTest {
    /**
     * A one-element array so the anonymous Runnable can count how often it ran.
     */
    private final int[] confirmed = {0};

    @Test
    public void anOrderTheServerHasCountsAsSentAndARefusedOneIsRetried() throws Exception {
        ServerState state = server.state();
        long uid = state.userByToken(signIn("Ann", "ann@example.com")).id;
        long paid = begin(state, uid);
        JsonObject complete = new JsonObject();
        complete.addProperty("orderId", paid);
        complete.addProperty("googleOrderId", "token-" + paid);
        // Completed directly on the server, which credits 100, so the task later finds this order
        // already done.
        state.orderComplete(uid, complete);

        // The server already completed the first order and does not know the second yet.
        MarketOrder already = order(paid);
        // paid + 1 is the id the server gives the next order it begins.
        MarketOrder unknown = order(paid + 1);
        sync();
        waitFor(() -> stored(already).sent);
        assertFalse(stored(unknown).sent);
        assertEquals(0, confirmed[0]);
        // Only the direct completion's 100 credits; the sync did not pay for the already completed
        // order again.
        assertEquals(ServerState.START_CREDITS + 100, state.user(uid).credits);

        // Once the server has it, the next run confirms the order that was left unsent.
        assertEquals(paid + 1, begin(state, uid));
        sync();
        waitFor(() -> confirmed[0] == 1);
        assertTrue(stored(unknown).sent);
        assertEquals("token-" + (paid + 1), state.orders.get(paid + 1).googleOrderId);
        // Two orders of 100 credits each, with no double credit.
        assertEquals(ServerState.START_CREDITS + 200, state.user(uid).credits);
    }

    private void sync() {
        new OrderSyncTask(app, new Runnable() {
            @Override
            public void run() {
                confirmed[0]++;
            }
        }).execute();
    }

    /** Begins an order for 100 credits paid with real money; returns its id. */
    private static long begin(ServerState state, long uid) {
        JsonObject body = new JsonObject();
        body.addProperty("productId", 3);
        // The orderBegin reply is a map whose "id" is some Number, so it is widened with
        // longValue.
        return ((Number) ((Map<?, ?>) state.orderBegin(uid, body)).get("id")).longValue();
    }

    private static MarketOrder order(long orderId) {
        MarketOrder order = new MarketOrder();
        order.orderId = orderId;
        order.token = "token-" + orderId;
        DatabaseManager.getHelper().save(order, MarketOrder.class);
        return order;
    }

    private static MarketOrder stored(MarketOrder order) {
        // Reads the row again by its local id to see the sent flag the task wrote.
        return DatabaseManager.getHelper().findById(MarketOrder.class, order.id);
    }
}
