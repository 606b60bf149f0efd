/*
 * Exercises the completion checkbox on task rows. Completing and reopening make a round trip to
 * the stub server, a server refusal rolls the checkbox back, and completing a public task offline
 * is blocked with a warning. The check helper looks the checkbox up afresh on each call because
 * rows get rebuilt.
 */
package com.solderex.ui.tasks;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.solderex.R;

import org.junit.Test;

import stubserver.ServerState;

public class CompleteTaskTest extends TasksAppTest {
    @Test
    public void rowCompletesAndReopensRollsBackOnFailureAndWarnsForPublicTasks() throws Exception {
        signIn();
        ServerState.Task report = server.state().tasks.get(addTask("Write report", null));
        ServerState.Task published = server.state().tasks.get(addTask("Run daily", null));
        // Set on the stub server's task before the screen starts, so the app loads it as public.
        published.isPublic = true;
        MainActivity activity = start();
        waitFor(() -> row(activity, "Write report") != null && row(activity, "Run daily") != null);

        check(activity, "Write report").performClick();
        waitFor(() -> report.dateCompleted != null);
        assertTrue(check(activity, "Write report").isChecked());
        check(activity, "Write report").performClick();
        waitFor(() -> report.dateCompleted == null);
        assertFalse(check(activity, "Write report").isChecked());

        // Completed meanwhile on the server: the server refuses, the row is rolled back.
        report.dateCompleted = "2020-01-01 10:00:00";
        check(activity, "Write report").performClick();
        // The tick shows at once, before the server answers.
        assertTrue(check(activity, "Write report").isChecked());
        // The adapter only logs a message that the row's replaced view can no longer show.
        waitFor(() -> row(activity, "Write report") != null && !check(activity, "Write report").isChecked());

        // Earlier snackbars are waited out so that the warning found next comes from this click.
        waitForNoSnackbar(activity.getWindow().getDecorView());
        // A public task may not be completed offline.
        setOffline();
        check(activity, "Run daily").performClick();
        String warning = activity.getString(R.string.public_task_warning);
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(warning));
        assertFalse(check(activity, "Run daily").isChecked());
        // Nothing was sent to the server.
        assertNull(published.dateCompleted);
    }

    private static CheckBox check(MainActivity activity, String name) {
        // The row is looked up on every call because it can be replaced after each change.
        return row(activity, name).findViewById(R.id.idTaskDone);
    }
}
