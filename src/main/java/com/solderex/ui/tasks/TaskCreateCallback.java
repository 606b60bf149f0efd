/*
 * Handles the server's answer to a task-creation request started by TaskListFragment. On success
 * it stores the returned id and reloads the list. While the fragment is still added, it then shows
 * a notification dialog whose confirm button leads to publishing the task. On failure the task is
 * stamped with the current time, marked for creation on the next sync, saved to the local
 * database, and the list is reloaded.
 */
package com.solderex.ui.tasks;

import com.solderex.guarantor.DialogNotificationFragment;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.Task;
import com.solderex.entities.enums.SyncChanges;
import com.solderex.rest.tasks.ResponseTaskId;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.util.BundleHelper;
import com.solderex.util.DateHelper;

import java.util.Calendar;

class TaskCreateCallback extends SuccessfulCallback<ResponseTaskId> {
    final Task task;
    final TaskListFragment fragment;

    TaskCreateCallback(TaskListFragment fragment, Task task) {
        this.fragment = fragment;
        this.task = task;
    }

    @Override
    protected void onSuccess(ResponseTaskId data) {
        // The id is written to the task even when the fragment is gone, and the publish flow later
        // reads this same object, so it carries the server id.
        task.id = data.taskId;
        // Clearing createCall here means onDestroyView finds no request left to cancel.
        fragment.createCall = null;
        if (!fragment.isAdded())
            return;
        fragment.onPageSelected(1);

        DialogNotificationFragment dialog = new DialogNotificationFragment();
        dialog.setArguments(BundleHelper.bundleOf("param_task_id", task.id));
        dialog.setConfirmListener(new MakePublicClickListener(this));
        dialog.show(fragment.getFragmentManager(), null);
    }

    @Override
    protected void onFailed(int code) {
        // Keep the task locally so it is created on the next sync.
        fragment.createCall = null;
        task.dateCreated = DateHelper.formatDateTimeIso(Calendar.getInstance().getTime());
        task.syncChanges = SyncChanges.CREATE;
        DatabaseManager.getHelper().save(task, Task.class);
        fragment.onPageSelected(1);
    }
}
