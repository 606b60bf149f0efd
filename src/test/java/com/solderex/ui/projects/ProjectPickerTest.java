/*
 * Drives the task list's project picker end to end against the stub server. A task and a
 * server-side project are created first, and three local projects are stored with different sync
 * marks. The picker is then opened from the task's row, and choosing the first entry must move the
 * task to that project on the server and show the project name on the row. The save helper writes
 * projects straight into the app database, so the picker sees them without a sync.
 */
package com.solderex.ui.projects;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.solderex.R;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.Project;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.ui.tasks.MainActivity;
import com.solderex.ui.tasks.TasksAppTest;

import org.junit.Test;

import java.util.Map;

import stubserver.ServerState;

public class ProjectPickerTest extends TasksAppTest {
    @Test
    public void pickerListsTheLocalProjectsAndMovesTheTaskToTheChosenOne() throws Exception {
        signIn();
        ServerState.Task task = server.state().tasks.get(addTask("Pack bags", null));
        JsonObject json = new JsonObject();
        json.addProperty("name", "Travel");
        // createProject returns a map whose projectId is the server id, and the local copy saved
        // next reuses it so that the chosen project points at a real server project.
        long travel = (Long) ((Map<?, ?>) server.state().createProject(me, json)).get("projectId");
        save(travel, "Travel", SyncChanges.NONE);
        // Garden has id -1 with a CREATE mark, a local project not yet on the server, and it is
        // still offered. Old is marked DELETE, so it must be left out of the list.
        save(-1L, "Garden", SyncChanges.CREATE);
        save(99L, "Old", SyncChanges.DELETE);
        MainActivity activity = start();
        waitFor(() -> row(activity, "Pack bags") != null);

        View row = row(activity, "Pack bags");
        row.performClick();
        // The first click opens the row, and the project view inside it then opens the picker,
        // which is found by its class-name fragment tag.
        row.findViewById(R.id.project_view).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ProjectPickerDialog.class.getName()) != null);
        ProjectPickerDialog picker = (ProjectPickerDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(ProjectPickerDialog.class.getName());
        ListView items = ((AlertDialog) picker.getDialog()).getListView();
        // Projects marked for delete are not offered.
        assertEquals(2, items.getCount());
        assertEquals("Travel Garden", items.getItemAtPosition(0) + " " + items.getItemAtPosition(1));

        // Position 0 is Travel, so the task's projectId on the server must become the travel id.
        items.performItemClick(null, 0, 0);
        waitFor(() -> Long.valueOf(travel).equals(task.projectId));
        waitFor(() -> texts(row(activity, "Pack bags")).contains("Travel"));
    }

    private static void save(long id, String name, SyncChanges changes) {
        Project project = new Project();
        project.id = id;
        project.name = name;
        // Every saved project gets the same colour, so only the id, name and sync mark differ
        // between cases.
        project.icon = "#4CAF50";
        project.syncChanges = changes;
        DatabaseManager.getHelper().save(project, Project.class);
    }
}
