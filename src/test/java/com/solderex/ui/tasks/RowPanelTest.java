/*
 * Exercises the expandable panel of a task row against the stub server. It covers setting the
 * begin and reminder dates through pickers, sharing, opening the publish dialog, the offline
 * warning, and an edit the server cannot receive. Each step compares the server's own task record
 * with the local database copy. The open helper expands the row and taps one action. The pick
 * helper resets the alert-dialog record, opens an action and presses one button of the dialog that
 * appears.
 */
package com.solderex.ui.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.solderex.R;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.Task;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.ui.tasks.publish.PublicTaskDialog;
import com.solderex.util.DateHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import stubserver.ServerState;

public class RowPanelTest extends TasksAppTest {
    @Test
    public void panelSetsDatesSharesWarnsOfflineAndKeepsFailedEditsLocally() throws Exception {
        signIn();
        long id = addTask("Plan trip", null);
        // This is the server's record itself, read directly later to see what the app sent.
        ServerState.Task task = server.state().tasks.get(id);
        MainActivity activity = start();
        String today = DateHelper.formatDate(new Date());

        // The positive button keeps the picker's initial date, which the next wait expects to be
        // today.
        pick(activity, R.id.begin_date_view, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> today.equals(task.dateBegin));
        pick(activity, R.id.notification_date_view, DialogInterface.BUTTON_POSITIVE);
        // A reminder date is sent together with a time; the time is only checked for being
        // present.
        waitFor(() -> today.equals(task.notificationDate) && task.notificationTime != null);
        // The reminder icon and the local copy update after the server call, so both are polled.
        waitFor(() -> row(activity, "Plan trip").findViewById(R.id.idReminderIcon).getVisibility() == View.VISIBLE
                && today.equals(DatabaseManager.getHelper().findById(Task.class, id).notificationDate));
        assertEquals(today, DatabaseManager.getHelper().findById(Task.class, id).dateBegin);

        open(activity, R.id.share_view);
        // Sharing goes through a chooser intent that wraps the actual send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is a fixed prefix followed by the task name.
        assertEquals("Help me get this done: Plan trip",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        open(activity, R.id.make_public_view);
        // The publish dialog is found by its class-name tag and dismissed so the panel can be used
        // again.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PublicTaskDialog.class.getName()) != null);
        ((PublicTaskDialog) activity.getSupportFragmentManager().findFragmentByTag(PublicTaskDialog.class.getName())).dismiss();

        // Publishing needs the server, so offline the panel only says so.
        setOffline();
        open(activity, R.id.make_public_view);
        String offline = activity.getString(R.string.warning_message_no_internet);
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(offline));

        // An edit the server does not take is kept locally for the next sync.
        server.stop();
        // As the checks below show, the neutral button clears the begin date. With the server
        // stopped, only the local copy changes.
        pick(activity, R.id.begin_date_view, DialogInterface.BUTTON_NEUTRAL);
        // UPDATE marks the local row as changed and waiting for the next sync. The server keeps
        // today's date because it never received the change.
        waitFor(() -> DatabaseManager.getHelper().findById(Task.class, id).syncChanges == SyncChanges.UPDATE);
        assertNull(DatabaseManager.getHelper().findById(Task.class, id).dateBegin);
        assertEquals(today, task.dateBegin);
    }

    /** Opens the row's panel and taps one of its actions. */
    private static void open(MainActivity activity, int action) {
        View row = row(activity, "Plan trip");
        row.performClick();
        // Clicking the row must expand its Expander section before an action inside it can be
        // tapped.
        assertEquals(View.VISIBLE, row.findViewById(R.id.Expander).getVisibility());
        row.findViewById(action).performClick();
    }

    private void pick(MainActivity activity, int action, int button) throws Exception {
        // The reset makes the wait below match only a dialog opened by this call, not one left
        // over from an earlier pick.
        ShadowAlertDialog.reset();
        // The row can be rebound after an earlier edit, so the helper waits for it before
        // clicking.
        waitFor(() -> row(activity, "Plan trip") != null);
        open(activity, action);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }
}
