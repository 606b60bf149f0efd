/*
 * Seeds the stub server and the local database with tasks and projects in each SyncChanges state,
 * opens the main screen and waits until its sync has run, then checks both sides. Local creates
 * end up on the server under server ids, updates are pushed, and deletes are gone on both sides.
 * An update to a task the server lacks is the only change left, still marked UPDATE. An unchanged
 * local task the server lacks is removed.
 */
package com.solderex.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solderex.AppTest;
import com.solderex.database.DatabaseHelper;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.IdEntity;
import com.solderex.entities.Project;
import com.solderex.entities.Task;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.ui.tasks.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import stubserver.ServerState;

public class SyncTest extends AppTest {
    /**
     * Sets the id and change flag on any IdEntity and returns the same object, so the typed
     * helpers can go on setting fields.
     */
    private static <T extends IdEntity> T mark(T entity, long id, SyncChanges changes) {
        entity.id = id;
        entity.syncChanges = changes;
        return entity;
    }

    private static Task task(long id, String name, SyncChanges changes) {
        Task task = mark(new Task(), id, changes);
        task.name = name;
        return task;
    }

    private static Project project(long id, String name, SyncChanges changes) {
        Project project = mark(new Project(), id, changes);
        project.name = name;
        return project;
    }

    /**
     * The server's create replies are maps, and the id key differs: "taskId" for tasks,
     * "projectId" for projects.
     */
    private static long id(Object reply, String key) {
        return (Long) ((Map<?, ?>) reply).get(key);
    }

    @Test
    public void mainScreenPushesLocalChangesAndRekeysCreatedOnes() throws Exception {
        ServerState state = server.state();
        long me = state.userByToken(signIn("Ann", "ann@example.com")).id;
        // Gson parses leniently, so the unquoted key and single quotes are accepted.
        JsonObject named = new Gson().fromJson("{name: 'Server name'}", JsonObject.class);
        // Two server tasks and two server projects: one of each to rename and one to delete.
        long edited = id(state.createTask(me, named), "taskId"), deleted = id(state.createTask(me, named), "taskId");
        long editedProject = id(state.createProject(me, named), "projectId"), deletedProject = id(state.createProject(me, named), "projectId");
        DatabaseHelper db = DatabaseManager.getHelper();
        // A negative id stands for a row made offline that the server has not yet numbered.
        db.save(task(-1, "Made offline", SyncChanges.CREATE), Task.class);
        db.save(task(edited, "Renamed offline", SyncChanges.UPDATE), Task.class);
        db.save(task(deleted, "Server name", SyncChanges.DELETE), Task.class);
        // Ids 900 and 901 exist only locally: one has an update to push, the other no change.
        db.save(task(900, "Gone from the server", SyncChanges.UPDATE), Task.class);
        db.save(task(901, "Stale copy", SyncChanges.NONE), Task.class);
        db.save(project(-1, "Home", SyncChanges.CREATE), Project.class);
        db.save(project(editedProject, "Work", SyncChanges.UPDATE), Project.class);
        db.save(project(deletedProject, "Server name", SyncChanges.DELETE), Project.class);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Done when only one task is still changed, no project is changed and task 901 has been
        // removed.
        waitFor(() -> db.getChanged(Task.class).size() == 1 && db.getChanged(Project.class).isEmpty()
                && db.findById(Task.class, 901L) == null);

        // The edited task plus the one made offline; the deleted one is gone.
        assertEquals(2, state.tasksOf(me).size());
        assertEquals("Renamed offline", state.task(me, edited).name);
        // The created task is second in the server's list, after the edited one.
        ServerState.Task created = state.tasksOf(me).get(1);
        assertEquals("Made offline", created.name);
        assertEquals("Made offline", db.findById(Task.class, created.id).name);
        // The offline row now lives under the server's id, and the -1 row is gone.
        assertNull(db.findById(Task.class, -1L));
        assertNull(db.findById(Task.class, deleted));
        assertEquals(SyncChanges.UPDATE, db.getChanged(Task.class).get(0).syncChanges);
        // The one change left is task 900, whose update the server could not take.
        assertEquals(900L, (long) db.getChanged(Task.class).get(0).id);

        assertEquals(2, state.projects.size());
        assertEquals("Work", state.projects.get(editedProject).name);
        // Two server projects remain, so the one that is not the edited project is the one created
        // from "Home".
        ServerState.Project home = state.projects.values().stream().filter(p -> p.id != editedProject).findFirst().get();
        assertEquals("Home", home.name);
        assertEquals("Home", db.findById(Project.class, home.id).name);
        assertNull(db.findById(Project.class, -1L));
        assertNull(db.findById(Project.class, deletedProject));
    }
}
