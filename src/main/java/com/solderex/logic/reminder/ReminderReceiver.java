package com.solderex.logic.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solderex.database.DatabaseManager;
import com.solderex.entities.Task;
import com.solderex.rest.firebase.SolderexFirebaseMessagingService;
import com.solderex.rest.firebase.notification.BaseNotification;
import com.solderex.rest.firebase.notification.TaskNotification;

import java.util.HashMap;
import java.util.Map;

/**
 * Fired by the alarm that ReminderScheduler sets: shows a task notification for every task of the
 * slot, then schedules the next slot.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // These ids were fixed when ReminderScheduler set the alarm.
        for (long taskId : intent.getLongArrayExtra("param_task_ids")) {
            // A task deleted or re-keyed by a sync since the alarm was set is skipped.
            Task task = DatabaseManager.getHelper().findById(Task.class, taskId);
            if (task == null) {
                continue;
            }

            // The same keys a pushed task reminder carries; showNotificationFor stores a
            // HandledTask for the task and slot, so each reminder is shown once.
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("type", TaskNotification.TYPE);
            dataMap.put("taskId", String.valueOf(task.id));
            dataMap.put("taskName", task.name);
            dataMap.put("taskDate", task.dateBegin);
            dataMap.put("taskTime", task.timeBegin);
            dataMap.put("taskNotificationDate", task.notificationDate);
            dataMap.put("taskNotificationTime", task.notificationTime);
            dataMap.put("projectName", task.projectName);
            dataMap.put("projectColor", task.projectIcon);
            SolderexFirebaseMessagingService.showNotificationFor(BaseNotification.from(context, dataMap), dataMap, context);
        }

        // Runs even when every task was skipped. Each alarm fires once, so without this call the
        // chain of reminders would stop.
        new ReminderScheduler().scheduleReminder(context);
    }
}
