/*
 * Tests publishing a task from its edit screen through PublicTaskDialog. With two public tasks
 * already, the publish switch leads to the premium screen and the task stays private. Once one of
 * those tasks is completed, publishing goes through with a start time chosen in a time picker. The
 * dialog then lists other users as possible guarantors and filters them by name. dialogView waits
 * for the dialog fragment and its view before returning the view.
 */
package com.solderex.ui.tasks.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.solderex.AppTest;
import com.solderex.R;
import com.solderex.entities.Task;
import com.solderex.ui.market.PremiumFeaturesFragment;
import com.solderex.ui.tasks.EditTaskActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.ServerState;

public class PublicTaskDialogTest extends AppTest {
    @Test
    public void publishesWithItsWhipWindowThenListsAndFiltersGuarantors() throws Exception {
        ServerState s = server.state();
        long ann = s.userByToken(signIn("Ann", "ann@example.com")).id;
        s.addUser("Bob", "bob@example.com", "secret1");
        s.addUser("Carl", "carl@example.com", "secret1");
        // Three tasks for Ann: the first two are made public to reach the limit, and the third is
        // the one to publish.
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            JsonObject body = new JsonObject();
            body.addProperty("name", "Task " + i);
            ids[i] = (Long) ((Map<?, ?>) s.createTask(ann, body)).get("taskId");
        }
        s.setPublic(ann, ids[0], new JsonObject());
        s.setPublic(ann, ids[1], new JsonObject());
        // A local Task with the server's id opens the edit screen for the third task.
        Task task = new Task();
        task.id = ids[2];
        task.name = "Task 2";
        EditTaskActivity activity = openTask(task);
        Switch publicSwitch = activity.findViewById(R.id.switch_public);

        // Two public tasks already: the limit opens the premium screen instead.
        publicSwitch.setChecked(true);
        dialogView(activity).findViewById(R.id.buttonPublish).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PremiumFeaturesFragment.class.getName()) != null);
        waitFor(() -> texts(activity.findViewById(R.id.dialogContainer)).contains(activity.getString(R.string.upgrade_max_public_tasks_msg)));
        // When publishing is refused, the switch is turned back off.
        assertFalse(publicSwitch.isChecked());
        assertFalse(s.tasks.get(ids[2]).isPublic);

        // Completing one public task frees a place under the limit.
        s.complete(ann, ids[0]);
        publicSwitch.setChecked(true);
        final View dialog = dialogView(activity);
        dialog.findViewById(R.id.editStartTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 10:30 becomes remindTimeBegin. The limit of 1 and the 20:00 end time checked below are
        // not chosen in this test.
        picker.updateTime(10, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.findViewById(R.id.buttonPublish).performClick();
        // Carl's name appearing shows that the guarantor list has loaded after publishing.
        waitFor(() -> texts(dialog).contains("Carl"));
        ServerState.Task published = s.tasks.get(ids[2]);
        assertTrue(published.isPublic);
        assertEquals(Integer.valueOf(1), published.remindLimit);
        assertTrue(published.remindTimeBegin.startsWith("10:30"));
        assertTrue(published.remindTimeEnd.startsWith("20:00"));
        assertTrue(texts(dialog).contains("Bob"));

        dialog.findViewById(R.id.buttonFilter).performClick();
        ((EditText) dialog.findViewById(R.id.editName)).setText("bo");
        dialog.findViewById(R.id.buttonApply).performClick();
        waitFor(() -> !texts(dialog).contains("Carl") && texts(dialog).contains("Bob"));
    }

    private View dialogView(EditTaskActivity activity) throws Exception {
        String tag = PublicTaskDialog.class.getName();
        // The view is waited for as well, because the fragment can be added before its view
        // exists.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }
}
