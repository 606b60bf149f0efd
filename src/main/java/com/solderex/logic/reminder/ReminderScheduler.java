package com.solderex.logic.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solderex.database.DatabaseManager;
import com.solderex.entities.Task;

import java.util.Date;
import java.util.List;

/**
 * Keeps one alarm set for the next reminder slot of the unfinished tasks. Each call replaces the
 * previous alarm, and ReminderReceiver schedules the following slot when this one fires.
 */
public class ReminderScheduler {

    public void scheduleReminder(Context context) {
        List<Task> tasks = DatabaseManager.getHelper().getTasksToNotify();
        // The receiver gets the ids, since once the slot has passed the query returns the next one.
        long[] taskIds = new long[tasks.size()];
        for (int i = 0; i < taskIds.length; i++) {
            taskIds[i] = tasks.get(i).id;
        }

        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra("param_task_ids", taskIds);
        // The same request code and intent reuse one PendingIntent. FLAG_UPDATE_CURRENT swaps in
        // the new ids, and the new alarm replaces the old one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // All tasks of a slot share its date and time, so the first one gives the alarm time. With
        // no slot left, an alarm set earlier is dropped.
        Date reminderDate = tasks.isEmpty() ? null : tasks.get(0).getReminderDate();
        if (reminderDate == null) {
            alarmManager.cancel(pendingIntent);
            return;
        }
        // RTC_WAKEUP fires at the wall-clock time even while the device sleeps.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, reminderDate.getTime(), pendingIntent);
    }
}
