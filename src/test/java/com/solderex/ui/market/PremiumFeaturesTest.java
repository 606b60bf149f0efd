/*
 * Opens PremiumFeaturesActivity as a signed-in user and checks the feature summary. It also checks
 * that the get-premium button finishes the screen and opens MarketActivity.
 */
package com.solderex.ui.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.solderex.AppTest;
import com.solderex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PremiumFeaturesTest extends AppTest {
    @Test
    public void listsTheFeaturesAndLeadsToTheMarket() throws Exception {
        signIn("Ann", "ann@example.com");
        PremiumFeaturesActivity activity = Robolectric.buildActivity(PremiumFeaturesActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.btn_get_premium) != null);
        String summary = ((TextView) activity.findViewById(R.id.txt_feature_summary)).getText().toString();
        // The summary must start with the Sync line and hold six lines. split drops trailing empty
        // strings, so a final newline adds no line.
        assertTrue(summary, summary.startsWith("- Sync\n") && summary.split("\n").length == 6);

        activity.findViewById(R.id.btn_get_premium).performClick();
        // The button closes this screen as it opens the market.
        assertTrue(activity.isFinishing());
        assertEquals(MarketActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
