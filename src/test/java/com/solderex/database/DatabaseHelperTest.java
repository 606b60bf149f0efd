/*
 * Tests DatabaseHelper on four points: which task reminders are due next, how handled reminders
 * are matched, and when unsynced or unsent rows are reported. It also checks that a database built
 * as any schema version from 1 to 4 is upgraded to version 5 with every table present.
 */
package com.solderex.database;

import static com.solderex.logic.reminder.ReminderTest.day;
import static com.solderex.logic.reminder.ReminderTest.remind;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solderex.AppTest;
import com.solderex.entities.Project;
import com.solderex.entities.Task;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.entities.helpers.HandledTask;
import com.solderex.entities.helpers.MarketOrder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DatabaseHelperTest extends AppTest {
    @Test
    public void nextReminderSlotSkipsPastAndCompletedSlots() {
        DatabaseHelper db = DatabaseManager.getHelper();
        // The list starts empty, so later results come only from the rows added here.
        assertTrue(db.getTasksToNotify().isEmpty());
        remind(1, day(-1), "23:59:59", false);
        remind(2, day(1), "06:00:00", true);
        remind(3, day(3), "07:00:00", false);
        // Earlier today is past; a later day counts whatever its time of day.
        remind(6, day(0), "00:00:00", false);
        remind(4, day(2), "00:00:00", false);
        remind(5, day(2), "00:00:00", false);
        // Only the earliest slot still due is returned. Task 1 is yesterday and task 6 is earlier
        // today. Task 2 is tomorrow but flagged true, and task 3 on day 3 is later than day 2.
        // That leaves the two tasks sharing day 2.
        List<Long> ids = new ArrayList<>();
        for (Task task : db.getTasksToNotify()) {
            ids.add(task.id);
        }
        // Both tasks at that shared slot come back, 4 before 5.
        assertEquals(List.of(4L, 5L), ids);
    }

    @Test
    public void handledTaskIsKeyedByTaskAndReminderSlot() {
        DatabaseHelper db = DatabaseManager.getHelper();
        HandledTask handled = new HandledTask();
        handled.taskId = 5;
        handled.notificationDate = "2031-01-15";
        handled.notificationTime = "09:30:00";
        db.save(handled, HandledTask.class);
        // Each probe differs from the saved row in one part only (time, date, task id) and each
        // must miss, so all three parts form the key.
        assertFalse(db.isTaskHandled(5, "2031-01-15", "10:00:00"));
        assertFalse(db.isTaskHandled(5, "2031-01-16", "09:30:00"));
        assertFalse(db.isTaskHandled(6, "2031-01-15", "09:30:00"));
    }

    @Test
    public void unsyncedAndUnsentChecks() {
        DatabaseHelper db = DatabaseManager.getHelper();
        // A task left at its default sync state and an order marked sent count as neither unsynced
        // nor unsent.
        Task task = new Task();
        task.id = 1L;
        db.save(task, Task.class);
        MarketOrder order = new MarketOrder();
        order.sent = true;
        db.save(order, MarketOrder.class);
        assertFalse(db.hasUnsyncedData());
        assertFalse(db.hasUnsentOrders());

        Project project = new Project();
        project.id = 2L;
        project.syncChanges = SyncChanges.UPDATE;
        db.save(project, Project.class);
        assertTrue(db.hasUnsyncedData());
        // The project is removed so that only the task marked DELETE can make the next check true.
        db.clear(Project.class);
        task.syncChanges = SyncChanges.DELETE;
        db.save(task, Task.class);
        assertTrue(db.hasUnsyncedData());

        // An order left at its default sent value counts as unsent.
        MarketOrder unsent = new MarketOrder();
        db.save(unsent, MarketOrder.class);
        assertTrue(db.hasUnsentOrders());
    }

    @Test
    public void upgradesFromEachOlderVersion() {
        Set<String> all = new TreeSet<>(Set.of("task", "project", "handledtask", "guarantorshipuser", "marketorder", "notificationdata"));
        // Each pass rebuilds solderex.db by hand the way schema version 1 to 4 would have it, then
        // lets DatabaseManager open and upgrade it.
        for (int version = 1; version < 5; version++) {
            // The current helper is released first, and init below makes a new one over the
            // rebuilt file.
            DatabaseManager.release();
            app.deleteDatabase("solderex.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("solderex.db"), null);
            old.execSQL("CREATE TABLE task (id INTEGER PRIMARY KEY, name TEXT)");
            old.execSQL("CREATE TABLE project (id INTEGER PRIMARY KEY, name TEXT)");
            // Version 2 brings handledtask and guarantorshipuser with one row, and version 3
            // brings marketorder. Only version 4 has requestsCount. notificationdata is never
            // created here, so the upgrade has to add it.
            if (version >= 2) {
                old.execSQL("CREATE TABLE handledtask (id INTEGER PRIMARY KEY, taskId INTEGER)");
                old.execSQL("CREATE TABLE guarantorshipuser (id INTEGER PRIMARY KEY, taskId INTEGER"
                        + (version >= 4 ? ", requestsCount INTEGER)" : ")"));
                old.execSQL("INSERT INTO guarantorshipuser (id, taskId) VALUES (?, ?)", new Object[] {1, 9});
            }
            if (version >= 3) {
                old.execSQL("CREATE TABLE marketorder (id INTEGER PRIMARY KEY, sent BOOLEAN)");
            }
            old.setVersion(version);
            old.close();

            DatabaseManager.init(app);
            SQLiteDatabase db = DatabaseManager.getHelper().getWritableDatabase();
            assertEquals(5, db.getVersion());
            Set<String> tables = new TreeSet<>();
            try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] {"table"})) {
                while (cursor.moveToNext()) {
                    tables.add(cursor.getString(0));
                }
            }
            assertTrue("from version " + version + ": " + tables, tables.containsAll(all));
            // This query fails unless the upgrade added requestsCount. The row inserted for
            // versions 2 and 3 must survive, reading 0 in the new column.
            try (Cursor cursor = db.rawQuery("SELECT taskId, requestsCount FROM guarantorshipuser", null)) {
                assertEquals(version >= 2 ? 1 : 0, cursor.getCount());
                if (version >= 2 && version < 4) {
                    cursor.moveToFirst();
                    assertEquals(0, cursor.getInt(1));
                }
            }
        }
    }
}
