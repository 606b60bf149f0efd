/*
 * Opens the guarantor requests dialog for the tapped task, passing the task under "param_entity".
 * It attaches a ConfirmCallback so that a confirmed close refreshes that row's badge.
 */
package com.solderex.ui.tasks;

import android.view.View;

import com.solderex.entities.Task;
import com.solderex.util.BundleHelper;

class TaskClickListener implements View.OnClickListener {
    final TaskListAdapter.TaskViewHolder viewHolder;
    final Task task;

    TaskClickListener(TaskListAdapter.TaskViewHolder viewHolder, Task task) {
        this.viewHolder = viewHolder;
        this.task = task;
    }

    @Override
    public void onClick(View view) {
        final GuarantorRequestsDialog dlg = new GuarantorRequestsDialog();
        dlg.setArguments(BundleHelper.bundleOf("param_entity", task));
        dlg.show(viewHolder.getFragmentManager(), GuarantorRequestsDialog.class.getName());
        dlg.setDismissListener(new ConfirmCallback(this));
    }
}
