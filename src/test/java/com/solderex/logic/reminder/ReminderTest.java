/*
 * Checks that scheduling sets one alarm at the earliest pending reminder time, and that firing it
 * posts one notification for each uncompleted task still due in that slot, with none posted again.
 * Tasks are written with remind, and ReminderScheduler then runs against the app. The Robolectric
 * shadows of AlarmManager and NotificationManager fire the alarm and read what was posted. The
 * main looper is idled after each firing so that work queued on the main thread runs before the
 * notifications are counted.
 */
package com.solderex.logic.reminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.solderex.AppTest;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.Task;
import com.solderex.util.DateHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

public class ReminderTest extends AppTest {
    /** The date the given number of days from today. */
    public static String day(int offset) {
        // Calendar.add carries over month and year ends, so an offset of 1 on a month's last day
        // gives the first of the next month.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        // Formatted with DateHelper.formatDate so the result has the same form as the
        // notificationDate the tasks store.
        return DateHelper.formatDate(calendar.getTime());
    }

    /**
     * Each task gets the name "Task <id>" so posted notification texts can be matched to ids. It
     * is saved through the app's database helper, where the scheduler reads it, and is returned so
     * a test can delete it later.
     */
    public static Task remind(long id, String date, String time, boolean completed) {
        Task task = new Task();
        task.id = id;
        task.name = "Task " + id;
        task.notificationDate = date;
        task.notificationTime = time;
        task.setCompleted(completed);
        DatabaseManager.getHelper().save(task, Task.class);
        return task;
    }

    private static Set<String> shown(ShadowNotificationManager notifications) {
        // A TreeSet makes the comparison ignore posting order but also merges equal texts, which
        // is why the notification count is asserted separately.
        Set<String> texts = new TreeSet<>();
        for (Notification notification : notifications.getAllNotifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return texts;
    }

    @Test
    public void showsEachTaskOfTheNextSlotOnce() throws Exception {
        String tomorrow = day(1);
        // Tasks 1 and 2 share the slot tomorrow at 23:59:59, task 3 is in it but completed, task 4
        // is a day later, and task 5 is in it but deleted before the alarm fires.
        remind(1, tomorrow, "23:59:59", false);
        remind(2, tomorrow, "23:59:59", false);
        remind(3, tomorrow, "23:59:59", true);
        remind(4, day(2), "23:59:59", false);
        Task deletedLater = remind(5, tomorrow, "23:59:59", false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        new ReminderScheduler().scheduleReminder(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set for tomorrow 23:59:59 in epoch millis, the earliest slot, not task 4's
        // later day.
        assertEquals(DateHelper.parseDateTime(tomorrow + " 23:59:59").getTime(), alarm.triggerAtTime);
        // Deleting after scheduling but before firing shows that the fired alarm reads the tasks
        // again rather than using those seen when it was set.
        DatabaseManager.getHelper().delete(deletedLater, Task.class);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Only tasks 1 and 2 appear: task 3 is completed, task 4 is in another slot and task 5 was
        // deleted.
        assertEquals(new TreeSet<>(Set.of("Task 1", "Task 2")), shown(notifications));
        assertEquals(2, notifications.size());

        // The receiver set the alarm again; the slot's reminders are not shown twice.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Firing the alarm set by the receiver still leaves 2, so the same slot does not post
        // again.
        assertEquals(2, notifications.size());
    }
}
