/*
 * Buys in MarketActivity with credits and through the store billing client, as a signed-in user
 * who starts with 100 credits and 3 cards. Credit purchases pass a confirm dialog and debit the
 * stub-server user, and a purchase beyond the balance is refused with no change. A store purchase
 * does nothing until the test sets one on BillingClient. Once set, the gold balance and a
 * completed server order appear, and the local database keeps no unsent order.
 */
package com.solderex.ui.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.database.DatabaseManager;
import com.solderex.rest.utils.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerState;

public class MarketTest extends AppTest {
    @Test
    public void buysWithCreditsAndWithRealMoney() throws Exception {
        ServerState.User me = server.state().userByToken(signIn("Ann", "ann@example.com"));
        MarketActivity activity = Robolectric.buildActivity(MarketActivity.class).setup().get();
        RecyclerView cards = activity.findViewById(R.id.cards_list), gold = activity.findViewById(R.id.gold_list);
        TextView goldBalance = activity.findViewById(R.id.market_gold_balance);
        // Waits for two card offers, one gold offer and the 100-credit balance to arrive from the
        // server.
        waitFor(() -> cards.getChildCount() == 2 && gold.getChildCount() == 1 && "100".equals(
                ((TextView) activity.findViewById(R.id.market_credits_balance)).getText().toString()));
        String screen = texts(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("5 request cards") && screen.contains("500 credits")
                && screen.contains("10 gold") && screen.contains("Funny whips") && screen.contains("Premium, 7 days"));

        // 5 cards for 50 credits: order, confirm, paid and delivered.
        cards.getChildAt(0).performClick();
        Dialog dialog = waitForDialog("Buy 5 cards for 50 credits?");
        dialog.findViewById(R.id.button_ok).performClick();
        waitFor(() -> !dialog.isShowing() && texts(activity.getWindow().getDecorView()).contains("Order placed"));
        waitFor(() -> "8".equals(((TextView) activity.findViewById(R.id.market_cards_balance)).getText().toString()));
        assertEquals(50, me.credits);
        // 100 − 50 = 50 credits left, and 3 + 5 = 8 cards.
        assertEquals(8, me.cards);

        // 15 cards cost 120 credits, 50 are left.
        cards.getChildAt(1).performClick();
        // 120 credits are needed but 50 remain, so the buy is refused and the card count stays 8.
        Dialog refused = waitForDialog("Not enough credits to buy 15 cards");
        refused.findViewById(R.id.button_ok).performClick();
        waitFor(() -> !refused.isShowing());
        assertEquals(8, me.cards);

        // The store flow is cancelled unless a purchase is set: nothing is stored or paid.
        gold.getChildAt(0).performClick();
        // An order id in Prefs shows the store flow was started; −1 is the absent default.
        waitFor(() -> Prefs.get(activity, "order_id", -1L) != -1L);
        waitFor(() -> true);
        // A cancelled store flow leaves no order waiting in the local database.
        assertFalse(DatabaseManager.getHelper().hasUnsentOrders());
        assertEquals(0, me.gold);

        // Makes the next purchase flow return product "gold_10" with this purchase token.
        BillingClient.setNextPurchaseForTest("gold_10", "purchase-token");
        gold.getChildAt(0).performClick();
        waitFor(() -> "10".equals(goldBalance.getText().toString()));
        assertEquals(10, me.gold);
        // The server order is completed and carries the store purchase token as its order id.
        assertTrue(server.state().orders.values().stream().anyMatch(o -> o.completed && "purchase-token".equals(o.googleOrderId)));
        assertFalse(DatabaseManager.getHelper().hasUnsentOrders());
    }

    /**
     * Polls for a showing latest dialog whose views contain the text, then returns that dialog.
     */
    private Dialog waitForDialog(String text) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }
}
