/*
 * Shows a request notification read from "param_entity": the sender's avatar and name, the task
 * name, the title, an optional message, and for four types a reminder date range. The concrete
 * notification type decides which action buttons the dialog wires up. For the two request types,
 * accept and decline both go through respondToRequest, which swaps the buttons for a progress view
 * and sends the matching call. On success it clears the notification and closes the dialog, and on
 * failure it shows an error and restores the buttons so the user can try again. A whip reminder
 * instead clears the notification, switches the main activity's tab and closes.
 */
package com.solderex.guarantor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderex.R;
import com.solderex.rest.APIHelper;
import com.solderex.rest.firebase.notification.BaseRequestNotification;
import com.solderex.rest.firebase.notification.GuarantorshipNewExecutorNotification;
import com.solderex.rest.firebase.notification.GuarantorshipNewGuarantorNotification;
import com.solderex.rest.firebase.notification.RequestNewExecutorNotification;
import com.solderex.rest.firebase.notification.RequestNewGuarantorNotification;
import com.solderex.rest.firebase.notification.WhipRemindNotification;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.market.BaseMarketDialogFragment;
import com.solderex.ui.profile.ProfileFragment;
import com.solderex.ui.tasks.MainActivity;
import com.solderex.util.BundleHelper;
import com.solderex.util.DisplayFormats;
import com.solderex.util.StringUtils;

import java.net.HttpURLConnection;

public class GuarantorshipRequestFragment extends BaseMarketDialogFragment {


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_guarantorship_notification;
    }

    @Override
    protected void initViews(final View view) {
        // NotificationDispatcher sends here every BaseRequestNotification that no earlier branch
        // matched.
        final BaseRequestNotification notification =(BaseRequestNotification) getArguments()
                .getSerializable("param_entity");

        ImageView userAvatar = (ImageView) view.findViewById(R.id.notification_user_avatar);
        // The avatar loads asynchronously; BitmapCallback fills the view when the photo arrives.
        APIHelper.create(getContext())
                .userPhoto(notification.photoId)
                .enqueue(new BitmapCallback(notification.photoId, userAvatar));
        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileFragment profileFragment = new ProfileFragment();
                // The same photoId that loads the avatar is passed as the profile id.
                profileFragment.setArguments(BundleHelper.bundleOf(
                        "param_profile_id", Long.valueOf(notification.photoId)));
                // Shown through the activity's fragment manager, not this dialog's child manager.
                profileFragment.show(getActivity().getSupportFragmentManager(),
                        ProfileFragment.class.getName());
            }
        });

        TextView userNameView = (TextView) view.findViewById(R.id.user_display_name);
        userNameView.setText(notification.userName);

        TextView taskNameView = (TextView) view.findViewById(R.id.notification_text);
        taskNameView.setText(notification.taskName);

        TextView titleView = (TextView) view.findViewById(R.id.notification_subtext);
        titleView.setText(notification.title);

        // A blank message leaves the message view as the layout defines it.
        if (StringUtils.isNotBlank(notification.originalMessage)) {
            TextView messageView = (TextView) view.findViewById(R.id.notification_message);
            messageView.setText(notification.originalMessage);
        }

        TextView taskReminderView = (TextView) view.findViewById(R.id.task_reminder);
        // Only these four types get a formatted reminder range. Every other type hides the row
        // with GONE, so it takes no space.
        if (notification instanceof RequestNewExecutorNotification
                || notification instanceof RequestNewGuarantorNotification
                || notification instanceof GuarantorshipNewGuarantorNotification
                || notification instanceof GuarantorshipNewExecutorNotification) {
            taskReminderView.setText(DisplayFormats.formatDateRange(getContext(),
                    notification.taskRemindBegin,
                    notification.taskRemindEnd,
                    notification.taskRemindLimit));
        } else {
            taskReminderView.setVisibility(View.GONE);
        }

        // Request types relabel accept and make decline visible. Both pass the request id and the
        // root view to respondToRequest, which looks the buttons up again from that view.
        if (notification instanceof RequestNewExecutorNotification
                || notification instanceof RequestNewGuarantorNotification) {
            TextView acceptView = (TextView) view.findViewById(R.id.action_accept);
            acceptView.setText(R.string.notification_do);
            acceptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respondToRequest(true, notification.requestId, view);
                }
            });

            View declineView = view.findViewById(R.id.action_decline);
            // Only this branch makes decline visible, so other types keep the layout's own
            // visibility for it.
            declineView.setVisibility(View.VISIBLE);
            declineView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    respondToRequest(false, notification.requestId, view);
                }
            });
        }
        else if (notification instanceof WhipRemindNotification) {
            // Whip reminders reuse the accept button with the notification_not_done label and make
            // no server call.
            TextView acceptView = (TextView) view.findViewById(R.id.action_accept);
            acceptView.setText(R.string.notification_not_done);
            acceptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host activity is cast to MainActivity to switch its tab, and the dialog
                    // closes afterwards. Types that match neither branch get no click handlers.
                    clearNotification();
                    ((MainActivity) getActivity()).selectTab();
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Sends an accept or decline for requestId and drives the button, progress and error views
     * through the three callback outcomes.
     */
    private void respondToRequest(final boolean accept, long requestId, final View view) {
        final View acceptButton = view.findViewById(R.id.action_accept);
        final View declineButton = view.findViewById(R.id.action_decline);
        final View progressView = view.findViewById(R.id.progress_bar);

        final TextView errorView = (TextView) view.findViewById(R.id.error_hint);
        // Hides any error left from an earlier attempt before the new one starts.
        errorView.setVisibility(View.GONE);

        progressView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the buttons' space, so the layout does not shift while the progress view
        // shows.
        acceptButton.setVisibility(View.INVISIBLE);
        declineButton.setVisibility(View.INVISIBLE);

        // accept selects guarantorAccept and false selects guarantorDecline, both for the same
        // request id.
        retrofit2.Call<Void> apiCall = accept
                ? APIHelper.create(getContext()).guarantorAccept(requestId)
                : APIHelper.create(getContext()).guarantorDecline(requestId);
        apiCall.enqueue(new SuccessfulCallback<Void>() {
            @Override
            protected void onSuccess(Void response) {
                // The notification is cleared before the dialog is dismissed, and only on success.
                clearNotification();
                dismissAllowingStateLoss();
            }

            @Override
            protected void onConnectionFailed() {
                // A connection failure shows the generic load hint and returns the dialog to its
                // clickable state.
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(R.string.error_message_load_hint);

                progressView.setVisibility(View.GONE);
                acceptButton.setVisibility(View.VISIBLE);
                declineButton.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onFailed(int errorCode, String message) {
                // A conflict means the request is no longer in a state that can be answered
                if (errorCode == HttpURLConnection.HTTP_CONFLICT) {
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(R.string.failed_task_state);
                } else {
                    // Any other code shows the text that ApiError derives from the server message.
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(ApiError.getErrorMessage(message));
                }

                // The buttons come back after every failure, so the same request can be sent
                // again.
                progressView.setVisibility(View.GONE);
                acceptButton.setVisibility(View.VISIBLE);
                declineButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
