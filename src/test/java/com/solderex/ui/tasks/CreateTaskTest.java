/*
 * Covers the inline create form on the task list. Blank names are rejected with the validation
 * error, and Back first hides the form. A name with a picked begin date is created on the server,
 * and the follow-up publish prompt opens the publish dialog. With the server stopped, the task is
 * instead stored locally with a CREATE mark. The prompt helper scans all fragments because that
 * dialog is matched by type rather than by tag.
 */
package com.solderex.ui.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.solderex.R;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.Task;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.guarantor.DialogNotificationFragment;
import com.solderex.ui.tasks.publish.PublicTaskDialog;
import com.solderex.util.DateHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;

public class CreateTaskTest extends TasksAppTest {
    @Test
    public void createFormChecksTheNameCreatesOnTheServerAndKeepsItLocallyWhenThatFails() throws Exception {
        signIn();
        MainActivity activity = start();
        View add = activity.findViewById(R.id.empty_add_button);
        waitFor(() -> add.isShown());
        add.performClick();
        View form = activity.findViewById(R.id.create_container);
        EditText name = activity.findViewById(R.id.name_edit);
        assertEquals(View.VISIBLE, form.getVisibility());

        // Three spaces count as blank, so the form stays open with the error set on the name
        // field.
        name.setText("   ");
        activity.findViewById(R.id.create_button).performClick();
        assertEquals(activity.getString(R.string.validation_name), name.getError().toString());
        assertEquals(View.VISIBLE, form.getVisibility());
        // Back closes the form, not the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, form.getVisibility());
        assertFalse(activity.isFinishing());

        add.performClick();
        // A begin date picked in the form's panel goes with the name.
        form.findViewById(R.id.begin_date_view).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the picker unchanged keeps today's date, which becomes dateBegin in the
        // server's date format.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !picker.isShowing());
        name.setText("Buy milk");
        activity.findViewById(R.id.create_button).performClick();
        assertEquals(View.GONE, form.getVisibility());
        waitFor(() -> row(activity, "Buy milk") != null);
        assertEquals("Buy milk", server.state().tasksOf(me).get(0).name);
        assertEquals(DateHelper.formatDate(new Date()), server.state().tasksOf(me).get(0).dateBegin);
        // The "make it public?" prompt opens the publish dialog for the new task.
        waitFor(() -> prompt(activity) != null);
        prompt(activity).getDialog().findViewById(R.id.action_button_yes).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PublicTaskDialog.class.getName()) != null);
        ((PublicTaskDialog) activity.getSupportFragmentManager().findFragmentByTag(PublicTaskDialog.class.getName())).dismiss();

        // With the server gone the task is kept locally, to be created by the next sync.
        server.stop();
        assertTrue(add.isShown());
        add.performClick();
        name.setText("Call mum");
        activity.findViewById(R.id.create_button).performClick();
        waitFor(() -> row(activity, "Call mum") != null);
        // getChanged returns only tasks that carry a sync mark. Buy milk was created on the server
        // and is not among them, which leaves one entry.
        List<Task> tasks = DatabaseManager.getHelper().getChanged(Task.class);
        assertEquals(1, tasks.size());
        assertEquals("Call mum", tasks.get(0).name);
        assertEquals(SyncChanges.CREATE, tasks.get(0).syncChanges);
        assertNotNull(tasks.get(0).dateCreated);
        assertNotNull(row(activity, "Buy milk"));
        // The server still holds only the first task.
        assertEquals(1, server.state().tasksOf(me).size());
        // With the form closed, Back now finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static DialogNotificationFragment prompt(MainActivity activity) {
        // Returns null while no such fragment exists, which lets waitFor poll it.
        return (DialogNotificationFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogNotificationFragment).findFirst().orElse(null);
    }
}
