/*
 * Tests the task edit screen against the stub server in three scenarios. The first is a full
 * online edit followed by a delete. The second keeps offline edits as local sync marks and later
 * retries a pending create. The third covers a public task that shows its request count and its
 * guarantor, and asks for confirmation before going private. Tasks are seeded on the server and in
 * the local database under matching ids, then opened through openTask.
 */
package com.solderex.ui.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.database.DatabaseHelper;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.Project;
import com.solderex.entities.Task;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.util.AppConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.ServerState;

public class EditTaskTest extends AppTest {
    private void save(EditTaskActivity activity) throws Exception {
        // Saving runs in the background, and the screen finishing is the sign that the save path
        // has ended.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor(activity::isFinishing);
    }

    private void waitForText(EditTaskActivity activity, int text) throws Exception {
        // Polls, because messages such as snackbars appear only after background work.
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(activity.getString(text)));
    }

    /** Dialog buttons report through the main looper. */
    private static void press(View button) {
        button.performClick();
        // Without idling, the picker callbacks would run only after the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickOk(Dialog dialog) {
        press(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static Task task(long id, String name, boolean isPublic) {
        // Only id, name and the public flag are set. Callers set the sync mark when they need one.
        Task task = new Task();
        task.id = id;
        task.name = name;
        task.isPublic = isPublic;
        return task;
    }

    private static JsonObject json(String text) {
        return new Gson().fromJson(text, JsonObject.class);
    }

    @Test
    public void editsCompletesAndDeletesOnTheServer() throws Exception {
        DatabaseHelper db = DatabaseManager.getHelper();
        long me = server.state().userByToken(signIn("Ann", "ann@example.com")).id;
        Project home = new Project();
        // The local project reuses the server id, so choosing it in the picker maps back to Home.
        home.id = (Long) ((Map<?, ?>) server.state().createProject(me, json("{name: 'Home'}"))).get("projectId");
        home.name = "Home";
        db.save(home, Project.class);
        long id = (Long) ((Map<?, ?>) server.state().createTask(me, json("{name: 'Buy milk'}"))).get("taskId");
        db.save(task(id, "Buy milk", false), Task.class);

        EditTaskActivity activity = openTask(db.findById(Task.class, id));
        TextView name = activity.findViewById(R.id.edit_title);
        // A single space fails the required check, so the save is refused and the screen stays
        // open.
        name.setText(" ");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(activity.getString(R.string.warning_required), name.getError().toString());
        assertFalse(activity.isFinishing());

        // The surrounding spaces are trimmed before sending, as the saved name shows.
        name.setText(" Buy oat milk ");
        ((TextView) activity.findViewById(R.id.edit_description)).setText("Two litres");
        ((Switch) activity.findViewById(R.id.switch_begin)).setChecked(true);
        activity.findViewById(R.id.text_begin_date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 0 is January and the server stores 2031-01-15.
        datePicker.updateDate(2031, 0, 15);
        press(datePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        activity.findViewById(R.id.text_begin_time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(9, 30);
        press(timePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        ((Switch) activity.findViewById(R.id.switch_notify)).setChecked(true);
        activity.findViewById(R.id.text_project).performClick();
        // The project list dialog is built on the main looper, so the looper is idled before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((Switch) activity.findViewById(R.id.switch_completed)).setChecked(true);
        // Marking the task completed disables the public switch, and waiting for that confirms the
        // change took effect before saving.
        waitFor(() -> !activity.findViewById(R.id.switch_public).isEnabled());
        save(activity);

        ServerState.Task saved = server.state().task(me, id);
        assertEquals("Buy oat milk", saved.name);
        assertEquals("Two litres", saved.description);
        assertEquals("2031-01-15", saved.dateBegin);
        assertEquals("09:30:00", saved.timeBegin);
        assertEquals("2031-01-15 09:30:00", saved.notificationDate + " " + saved.notificationTime);
        assertEquals("Home", saved.projectName);
        assertNotNull(saved.dateCompleted);
        assertEquals("Buy oat milk", db.findById(Task.class, id).name);
        // NONE means the server took the update and no sync is pending.
        assertEquals(SyncChanges.NONE, db.findById(Task.class, id).syncChanges);

        EditTaskActivity delete = openTask(db.findById(Task.class, id));
        shadowOf(delete).clickMenuItem(R.id.menu_delete);
        clickOk(ShadowDialog.getLatestDialog());
        waitFor(delete::isFinishing);
        assertTrue(server.state().tasksOf(me).isEmpty());
        assertNull(db.findById(Task.class, id));
    }

    @Test
    public void offlineKeepsChangesAsLocalMarksAndRetriesTheCreate() throws Exception {
        DatabaseHelper db = DatabaseManager.getHelper();
        long me = server.state().userByToken(signIn("Ann", "ann@example.com")).id;
        // Port 1 refuses connections and the active network is cleared, so the app both sees no
        // connection and cannot reach a server.
        AppConfig.apiUrl = "http://127.0.0.1:1/";
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        EditTaskActivity create = openTask(null);
        Switch publicSwitch = create.findViewById(R.id.switch_public);
        publicSwitch.setChecked(true);
        // The switch refuses to turn on without a connection and shows a snackbar instead.
        assertFalse(publicSwitch.isChecked());
        waitForText(create, R.string.snack_required_connection);
        waitForNoSnackbar(create.getWindow().getDecorView());
        ((TextView) create.findViewById(R.id.edit_title)).setText("Call Bob");
        save(create);
        // A task created offline is stored under id -1 with a CREATE mark.
        assertEquals("Call Bob", db.findById(Task.class, -1L).name);
        assertEquals(SyncChanges.CREATE, db.findById(Task.class, -1L).syncChanges);

        EditTaskActivity dropCreated = openTask(db.findById(Task.class, -1L));
        assertEquals(dropCreated.getString(R.string.title_task_edit), dropCreated.getTitle().toString());
        shadowOf(dropCreated).clickMenuItem(R.id.menu_delete);
        clickOk(ShadowDialog.getLatestDialog());
        // A task that was never sent is removed locally at once, so the screen finishes without
        // any waiting.
        assertTrue(dropCreated.isFinishing());
        assertNull(db.findById(Task.class, -1L));

        db.save(task(7, "Old name", false), Task.class);
        EditTaskActivity edit = openTask(db.findById(Task.class, 7L));
        ((TextView) edit.findViewById(R.id.edit_title)).setText("New name");
        save(edit);
        assertEquals("New name", db.findById(Task.class, 7L).name);
        // A task the server already knows, edited offline, gets UPDATE.
        assertEquals(SyncChanges.UPDATE, db.findById(Task.class, 7L).syncChanges);

        EditTaskActivity delete = openTask(db.findById(Task.class, 7L));
        shadowOf(delete).clickMenuItem(R.id.menu_delete);
        clickOk(ShadowDialog.getLatestDialog());
        waitFor(delete::isFinishing);
        // Deleting such a task offline keeps its row, marked DELETE for the next sync.
        assertEquals(SyncChanges.DELETE, db.findById(Task.class, 7L).syncChanges);

        db.save(task(8, "Run daily", true), Task.class);
        EditTaskActivity publicTask = openTask(db.findById(Task.class, 8L));
        // For a public task, the whips info area reports that there is no connection.
        assertEquals(publicTask.getString(R.string.guarantor_no_connection), ((TextView) publicTask.findViewById(R.id.text_whips_info)).getText().toString());
        shadowOf(publicTask).clickMenuItem(R.id.menu_delete);
        clickOk(ShadowDialog.getLatestDialog());
        // A public task cannot be deleted offline: a warning shows, the screen stays open and the
        // mark stays NONE.
        waitForText(publicTask, R.string.warning_task_delete);
        assertFalse(publicTask.isFinishing());
        assertEquals(SyncChanges.NONE, db.findById(Task.class, 8L).syncChanges);

        Task pending = task(-1, "Call Ann", false);
        pending.syncChanges = SyncChanges.CREATE;
        db.save(pending, Task.class);
        // With the server URL restored, saving the pending task sends its create. The local row
        // stays under -1, but its mark becomes NONE.
        AppConfig.apiUrl = server.url();
        save(openTask(pending));
        assertEquals("Call Ann", server.state().tasksOf(me).get(0).name);
        assertEquals(SyncChanges.NONE, db.findById(Task.class, -1L).syncChanges);
    }

    @Test
    public void publicTaskShowsRequestsThenGuarantorAndCanBeMadePrivate() throws Exception {
        DatabaseHelper db = DatabaseManager.getHelper();
        ServerState state = server.state();
        long me = state.userByToken(signIn("Ann", "ann@example.com")).id;
        long bob = state.userByToken(state.addUser("Bob", "bob@example.com", "secret1")).id;
        long id = (Long) ((Map<?, ?>) state.createTask(me, json("{name: 'Run daily'}"))).get("taskId");
        state.setPublic(me, id, json("{}"));
        // Bob offers to guarantee Ann's public task, which leaves one pending request.
        state.request(bob, json("{taskId: " + id + "}"), true);
        db.save(task(id, "Run daily", true), Task.class);

        EditTaskActivity activity = openTask(db.findById(Task.class, id));
        TextView requests = activity.findViewById(R.id.text_requests_count);
        waitFor(() -> requests.getVisibility() == View.VISIBLE);
        // help_task_requests is formatted with the count 1.
        assertEquals(activity.getString(R.string.help_task_requests, 1), requests.getText().toString());

        state.accept(me, state.requests.values().iterator().next().id);
        // A fresh screen is opened so that the accepted guarantorship is loaded anew.
        activity = openTask(db.findById(Task.class, id));
        View card = activity.findViewById(R.id.guarantor_card);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("Bob", ((TextView) card.findViewById(R.id.text_name)).getText().toString());

        Switch publicSwitch = activity.findViewById(R.id.switch_public);
        publicSwitch.setChecked(false);
        // Turning the switch off first shows a confirmation, and the switch stays on until OK is
        // pressed.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.title_task_private_warning),
                ((TextView) warning.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(publicSwitch.isChecked());
        clickOk(warning);
        waitFor(() -> !publicSwitch.isChecked());
        // After OK, the task on the server is private.
        assertFalse(state.task(me, id).isPublic);
    }
}
