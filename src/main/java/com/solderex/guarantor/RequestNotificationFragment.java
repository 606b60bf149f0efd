/*
 * Shows a read-only request dialog built from the BaseRequestNotification under "param_entity":
 * the sender's avatar and name, the task name and the title, with no action buttons. The avatar
 * loads asynchronously through BitmapCallback. Tapping it opens ProfileFragment on the activity's
 * fragment manager, using the notification's photoId as the profile id.
 */
package com.solderex.guarantor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderex.R;
import com.solderex.rest.APIHelper;
import com.solderex.rest.firebase.notification.BaseRequestNotification;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.ui.market.BaseMarketDialogFragment;
import com.solderex.ui.profile.ProfileFragment;
import com.solderex.util.BundleHelper;

public class RequestNotificationFragment extends BaseMarketDialogFragment {


    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_request_notification;
    }

    @Override
    protected void initViews(View view) {
        // NotificationDispatcher uses this fragment for
        // GuarantorshipCompleteGuarantorNotification; any entity that is not a
        // BaseRequestNotification makes the cast throw.
        final BaseRequestNotification notification =(BaseRequestNotification) getArguments()
                .getSerializable("param_entity");

        ImageView userAvatar = (ImageView) view.findViewById(R.id.notification_user_avatar);
        APIHelper.create(getContext())
                .userPhoto(notification.photoId)
                .enqueue(new BitmapCallback(notification.photoId, userAvatar));
        userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileFragment profileFragment = new ProfileFragment();
                // The id that loaded the avatar is reused as "param_profile_id".
                profileFragment.setArguments(BundleHelper.bundleOf(
                        "param_profile_id", Long.valueOf(notification.photoId)));
                // getActivity() is called at click time, so this works only while the dialog is
                // attached.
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
    }
}
