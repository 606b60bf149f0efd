/*
 * Checks that the energy bar on the main screen shows the server's energy against its maximum. It
 * also checks that tapping the bar opens a dialog with the time left until energy is full. The
 * user's energy is set to 7 with the restore period starting now, so the time in the dialog is
 * fixed.
 */
package com.solderex.ui.tasks.energy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ProgressBar;

import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.ui.tasks.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;

import stubserver.ServerState;

public class EnergyRestoreTest extends AppTest {
    @Test
    public void theEnergyBarOpensTheTimeLeftToFullEnergy() throws Exception {
        ServerState.User me = server.state().userByToken(signIn("Ann", "ann@example.com"));
        me.energy = 7;
        me.energyFrom = LocalDateTime.now();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProgressBar bar = activity.findViewById(R.id.progress_energy);
        // Progress and maximum come from the server, so the test waits until both are loaded.
        waitFor(() -> bar.getMax() == ServerState.TOTAL_ENERGY && bar.getProgress() == 7);

        bar.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 3 points at 30 minutes each: 1 h 30 min.
        String shown = texts(dialog.getWindow().getDecorView());
        // Passing the text as the assertion message prints the whole dialog text if the check
        // fails.
        assertTrue(shown, shown.contains("01:30"));
        // The full-energy text must not appear while energy is below the maximum.
        assertFalse(shown.contains(activity.getString(R.string.energy_full)));
    }
}
