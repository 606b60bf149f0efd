/*
 * Saves seven tasks with begin days relative to today and checks which ones getTasks returns, and
 * in what order, for the TODAY, DAYS_7 and ALL periods.
 */
package com.solderex.database;

import static org.junit.Assert.assertEquals;

import com.solderex.AppTest;
import com.solderex.entities.Task;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.ui.tasks.TaskListFragment.FilterPeriod;
import com.solderex.util.DateHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TaskPeriodFilterTest extends AppTest {
    /**
     * Gives each task a distinct id, which also becomes its creation second.
     */
    private long nextId = 1;

    @Test
    public void periodsSelectByBeginDayAndHideDeletedRows() {
        save("yesterday", -1, SyncChanges.NONE, null);
        save("today", 0, SyncChanges.NONE, null);
        save("today, done", 0, SyncChanges.NONE, "2020-01-01 10:00:00");
        save("today, deleted", 0, SyncChanges.DELETE, null);
        save("in 7 days", 7, SyncChanges.UPDATE, null);
        save("in 8 days", 8, SyncChanges.NONE, null);
        save("undated", null, SyncChanges.CREATE, null);

        // Yesterday, in 8 days, undated and the DELETE row all drop out of TODAY. The completed
        // row stays but is listed last.
        assertEquals("[today, today, done]", names(FilterPeriod.TODAY));
        // DAYS_7 reaches the seventh day ahead but not the eighth, and not yesterday.
        assertEquals("[in 7 days, today, today, done]", names(FilterPeriod.DAYS_7));
        // Open tasks come first, newest first; completed ones after them.
        assertEquals("[undated, in 8 days, in 7 days, today, yesterday, today, done]", names(FilterPeriod.ALL));
    }

    private void save(String name, Integer days, SyncChanges changes, String completed) {
        Task task = new Task();
        task.id = nextId++;
        task.name = name;
        task.syncChanges = changes;
        task.dateCompleted = completed;
        // Later rows are created later.
        task.dateCreated = "2024-01-01 10:00:0" + task.id;
        if (days != null) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, days);
            task.dateBegin = DateHelper.formatDate(day.getTime());
        }
        DatabaseManager.getHelper().save(task, Task.class);
    }

    private static String names(FilterPeriod period) {
        List<String> names = new ArrayList<>();
        for (Task task : DatabaseManager.getHelper().getTasks(period)) {
            names.add(task.name);
        }
        return names.toString();
    }
}
