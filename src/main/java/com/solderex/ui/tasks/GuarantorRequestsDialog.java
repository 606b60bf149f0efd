/*
 * Shows a paged list of guarantor requests for the task passed in the arguments, and tells a
 * listener on dismiss whether any request was acted on. createContentView reads the task, builds
 * the recycler view and adapter, and loads the recycler view's current page. Each onIndexSelected
 * call shows the adapter footer, enqueues an API request for that page, and on success sets the
 * pagination and appends the returned requests. The adapter callbacks set dataChanged, which
 * onDismiss passes to the DismissListener after cancelling any page request still running.
 */
package com.solderex.ui.tasks;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.base.BaseFragment;
import com.solderex.callbacks.OnIndexSelectedListener;
import com.solderex.entities.Request;
import com.solderex.entities.Task;
import com.solderex.rest.APIHelper;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.ListResponse;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.surety.SuretyRequestAdapter;
import com.solderex.ui.views.PortionRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;

public class GuarantorRequestsDialog extends BaseFragment implements OnIndexSelectedListener {

    /**
     * The page request still running, kept so onDismiss can cancel it; it is set back to null only
     * when a page loads successfully.
     */
    private Call currentCall;
    private PortionRecyclerView recyclerView;
    protected SuretyRequestAdapter adapter;
    private DismissListener dismissListener;
    private Task task;
    /**
     * Becomes true once any request in the list is accepted, cancelled or declined, and stays true
     * for the life of the dialog.
     */
    private boolean dataChanged = false;

    @Override
    public void onIndexSelected(int index) {
        adapter.setFooterVisible(true);

        currentCall = APIHelper.create(getContext())
                .guarantorMyTaskGuarantorRequests(task.id, index);
        currentCall.enqueue(new SuccessfulCallback<ListResponse<Request>>(recyclerView) {
            @Override
            protected void onSuccess(ListResponse<Request> data) {
                currentCall = null;
                adapter.setFooterVisible(false);
                // Pagination comes from the server response, so the recycler view holds the total,
                // current page and page size for its next load.
                recyclerView.setPagination(data.total, data.page, data.pageSize);
                // Items are appended, not replaced, so successive pages build up a single list.
                adapter.addItems(new ArrayList<>(Arrays.asList(data.data)));
            }

            @Override
            protected void onConnectionFailed() {
                adapter.setFooterVisible(false);
            }

            @Override
            protected void onFailed(int returnCode, String errorMessage) {
                adapter.setFooterVisible(false);
                Snackbar.make(recyclerView, ApiError.getErrorMessage(errorMessage), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The pending page load is cancelled so no request outlives the dialog.
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }

        if (dismissListener != null) {
            // Called on every dismissal; false means the user closed the list without acting on
            // any request.
            dismissListener.onFinished(dataChanged);
        }

        super.onDismiss(dialog);
    }

    @Override
    protected View createContentView() {
        // The caller must put a Task in the arguments under "param_entity", as TaskEditorPanel
        // does; its id is used for every page request.
        task = (Task) getArguments().getSerializable("param_entity");

        View view = LayoutInflater.from(getContext()).inflate(R.layout.surety_request_list_view, null);

        recyclerView = (PortionRecyclerView) view.findViewById(R.id.request_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Hands this dialog, as an OnIndexSelectedListener, to the recycler view as its loader.
        recyclerView.setLoader(this);

        adapter = new SuretyRequestAdapter(getContext(), getRequestAction(), getRequestRole()) {
            @Override
            protected void onAccepted() {
                // Accepting a request closes the dialog at once, while cancelling or declining
                // closes it only when no requests remain.
                dataChanged = true;
                GuarantorRequestsDialog.this.dismiss();
            }

            @Override
            protected void onCancelled() {
                dataChanged = true;
                // Close once no requests are left
                if (adapter.getItemCount() == 0) {
                    GuarantorRequestsDialog.this.dismiss();
                }
            }

            @Override
            protected void onDeclined() {
                dataChanged = true;
                if (adapter.getItemCount() == 0) {
                    GuarantorRequestsDialog.this.dismiss();
                }
            }
        };

        recyclerView.setAdapter(adapter);
        // The first page is requested straight away so the list fills as soon as the dialog
        // appears.
        onIndexSelected(recyclerView.getPage());

        return view;
    }

    /**
     * Protected so a subclass can show the requests under another role.
     */
    protected SuretyRequestAdapter.RequestRole getRequestRole() {
        return SuretyRequestAdapter.RequestRole.GUARANTOR;
    }

    /**
     * Protected so a subclass can pass the adapter a different action.
     */
    protected SuretyRequestAdapter.RequestAction getRequestAction() {
        return SuretyRequestAdapter.RequestAction.DYNAMIC;
    }

    public interface DismissListener {
        void onFinished(boolean dataChanged);
    }

}
