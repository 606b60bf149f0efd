/*
 * Receives the result of the publishing dialog: a non-null result marks the created task public
 * and reloads the task list through the fragment's page-1 refresh path.
 */
package com.solderex.ui.tasks;

import com.solderex.entities.PublicTask;
import com.solderex.ui.tasks.publish.PublicTaskDialog;

class PublicTaskCallback implements PublicTaskDialog.PublicTaskListener {
    final MakePublicClickListener clickListener;

    PublicTaskCallback(MakePublicClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onChanged(PublicTask publicTask) {
        // A null result leaves the task and the list untouched.
        if (publicTask != null) {
            clickListener.callback.task.isPublic = true;
            clickListener.callback.fragment.onPageSelected(1);
        }
    }
}
