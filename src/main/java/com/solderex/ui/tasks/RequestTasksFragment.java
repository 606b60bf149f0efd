package com.solderex.ui.tasks;

import com.solderex.entities.Request;
import com.solderex.ui.surety.SuretyRequestAdapter;

/**
 * Shows one request to another user's public task, given under "param_request", with the same
 * accept, decline and cancel actions as GuarantorRequestsDialog; the dismiss listener gets true
 * once the request was acted on.
 */
public class RequestTasksFragment extends GuarantorRequestsDialog {

    @Override
    public void onIndexSelected(int index) {
        // There is only the one request, so no page is requested and no pagination is set.
        adapter.addItem((Request) getArguments().getSerializable("param_request"));
    }

    @Override
    protected SuretyRequestAdapter.RequestRole getRequestRole() {
        // The other side of the request is the task's executor.
        return SuretyRequestAdapter.RequestRole.EXECUTOR;
    }

    @Override
    protected SuretyRequestAdapter.RequestAction getRequestAction() {
        return SuretyRequestAdapter.RequestAction.DYNAMIC_PUBLIC;
    }
}
