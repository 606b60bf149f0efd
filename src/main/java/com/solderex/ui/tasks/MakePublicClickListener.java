/*
 * Opens the publishing dialog for a task the server has just created and routes the dialog's
 * result to a PublicTaskCallback tied to this listener.
 */
package com.solderex.ui.tasks;

import android.view.View;

import com.solderex.ui.tasks.publish.PublicTaskDialog;
import com.solderex.util.BundleHelper;

class MakePublicClickListener implements View.OnClickListener {
    final TaskCreateCallback callback;

    MakePublicClickListener(TaskCreateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        PublicTaskDialog dialog = new PublicTaskDialog();
        // The task reaches the dialog through the same TaskCreateCallback that built this
        // listener, so it is the object whose id the server just set.
        dialog.setArguments(BundleHelper.bundleOf("param_entity", callback.task));
        dialog.setPublicTaskListener(new PublicTaskCallback(this));
        dialog.show(callback.fragment.getFragmentManager(), PublicTaskDialog.class.getName());
    }
}
