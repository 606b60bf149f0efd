/*
 * When the guarantor requests dialog closes with confirmation, reloads the request count for the
 * tapped row's task.
 */
package com.solderex.ui.tasks;

class ConfirmCallback implements GuarantorRequestsDialog.DismissListener {
    final TaskClickListener clickListener;

    ConfirmCallback(TaskClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onFinished(boolean confirmed) {
        if (confirmed) {
            clickListener.viewHolder.loadRequestCount(clickListener.task);
        }
    }
}
