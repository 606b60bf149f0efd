package com.solderex.ui.surety;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.adapters.BaseEntityAdapter;
import com.solderex.entities.Request;
import com.solderex.rest.APIHelper;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.profile.ProfileFragment;
import com.solderex.util.BundleHelper;
import com.solderex.util.DateHelper;
import com.solderex.util.StringUtils;

import java.util.Date;

public class SuretyRequestAdapter extends BaseEntityAdapter<Request, SuretyRequestAdapter.RequestViewHolder> {

    public enum RequestAction {
        ACCEPT, CANCEL, DYNAMIC, DYNAMIC_PUBLIC
    }

    public enum RequestRole {
        GUARANTOR, EXECUTOR, INITIATOR
    }

    static class GuarantorActionCallback extends SuccessfulCallback<Void> {
        private BaseEntityAdapter adapter;
        private Request request;
        private RequestViewHolder holder;

        GuarantorActionCallback(BaseEntityAdapter adapter, Request request, RequestViewHolder holder) {
            super(holder.itemView);
            this.adapter = adapter;
            this.request = request;
            this.holder = holder;
        }

        @Override
        protected void onSuccess(Void response) {
            adapter.removeItem(request);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onFailed(int code, String errorBody) {
            Snackbar.make(holder.itemView, ApiError.getErrorMessage(errorBody), Snackbar.LENGTH_SHORT).show();
        }
    }

    public static class RequestViewHolder extends RecyclerView.ViewHolder {

        private ImageView photo;
        private TextView taskName;
        private TextView message;
        private View declineButton;
        private View cancelButton;
        private View acceptButton;

        public RequestViewHolder(View itemView) {
            super(itemView);

            photo = (ImageView) itemView.findViewById(R.id.imageUserPhoto);
            taskName = (TextView) itemView.findViewById(R.id.textRequestTask);
            message = (TextView) itemView.findViewById(R.id.textMessage);
            declineButton = itemView.findViewById(R.id.btnDecline);
            acceptButton = itemView.findViewById(R.id.btnAccept);
            cancelButton = itemView.findViewById(R.id.btnCancel);
        }
    }

    private Context context;
    private SuretyRequestAdapter.RequestAction action;
    private SuretyRequestAdapter.RequestRole role;

    public SuretyRequestAdapter(Context context, SuretyRequestAdapter.RequestAction action, RequestRole role) {
        this.context = context;
        this.action = action;
        this.role = role;
    }

    @Override
    public RequestViewHolder onCreateItemViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_request, parent, false);
        return new RequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RequestViewHolder holder, final Request request) {
        Long userId;
        boolean hideActionButtons;

        if (action == SuretyRequestAdapter.RequestAction.DYNAMIC) {
            userId = request.executorId;
            hideActionButtons = !BundleHelper.isEqual(userId, request.initiatorId);
        } else if (action == SuretyRequestAdapter.RequestAction.DYNAMIC_PUBLIC) {
            userId = request.guarantorId;
            hideActionButtons = !BundleHelper.isEqual(userId, request.initiatorId);
        } else {
            hideActionButtons = action == SuretyRequestAdapter.RequestAction.ACCEPT;
        }

        holder.taskName.setText(request.task.name);

        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotBlank(request.message)) {
            sb.append(request.message);
            sb.append("\n");
        }

        Date dateCreate = DateHelper.parseDateTime(request.dateCreate);
        if (dateCreate != null) {
            sb.append(DateHelper.formatDateTime(context, dateCreate));
        }

        holder.message.setText(sb.toString());

        if (role == RequestRole.GUARANTOR) {
            userId = request.guarantorId;
        } else {
            userId = request.executorId;
        }
        APIHelper.create(context).userPhoto(userId).enqueue(new BitmapCallback(userId, holder.photo));

        final Long finalUserId = userId;
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProfileFragment fragment = new ProfileFragment();
                fragment.setArguments(BundleHelper.bundleOf("param_profile_id", finalUserId));
                fragment.show(((FragmentActivity) context).getSupportFragmentManager(), ProfileFragment.class.getName());
            }
        });

        holder.cancelButton.setVisibility(hideActionButtons ? View.GONE : View.VISIBLE);
        holder.acceptButton.setVisibility(hideActionButtons ? View.VISIBLE : View.GONE);
        holder.declineButton.setVisibility(hideActionButtons ? View.VISIBLE : View.GONE);

        if (hideActionButtons) {
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    APIHelper.create(context).guarantorAccept(request.id).enqueue(new GuarantorActionCallback(SuretyRequestAdapter.this, request, holder) {
                        @Override
                        protected void onSuccess(Void response) {
                            super.onSuccess(response);
                            SuretyRequestAdapter.this.onAccepted();
                        }
                    });
                }
            });
            holder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    APIHelper.create(context).guarantorDecline(request.id).enqueue(new GuarantorActionCallback(SuretyRequestAdapter.this, request, holder) {
                        @Override
                        protected void onSuccess(Void response) {
                            super.onSuccess(response);
                            SuretyRequestAdapter.this.onDeclined();
                        }
                    });
                }
            });
        } else {
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    APIHelper.create(context).guarantorCancel(request.id).enqueue(new GuarantorActionCallback(SuretyRequestAdapter.this, request, holder) {
                        @Override
                        protected void onSuccess(Void response) {
                            super.onSuccess(response);
                            SuretyRequestAdapter.this.onCancelled();
                        }
                    });
                }
            });
        }
    }

    // Meant to be overridden by subclasses.
    protected void onAccepted() {
    }

    // Meant to be overridden by subclasses.
    protected void onDeclined() {
    }

    // Meant to be overridden by subclasses.
    protected void onCancelled() {
    }
}
