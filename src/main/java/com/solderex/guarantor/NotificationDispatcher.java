/*
 * Turns one incoming notification into the matching dialog on the given activity. The constructor
 * keeps both the notification and the activity. show walks an instanceof chain in a fixed order
 * and creates the fragment for the first match. It then stores the notification under
 * "param_entity" and the id under "param_notification_id", and shows the dialog without a tag. A
 * notification that matches no branch produces nothing.
 */
package com.solderex.guarantor;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.solderex.rest.firebase.notification.BaseNotification;
import com.solderex.rest.firebase.notification.BaseRequestNotification;
import com.solderex.rest.firebase.notification.GuarantorshipCompleteGuarantorNotification;
import com.solderex.rest.firebase.notification.NewAchievementNotification;
import com.solderex.rest.firebase.notification.NewTitleNotification;
import com.solderex.rest.firebase.notification.NoWhipCardNotification;
import com.solderex.rest.firebase.notification.TaskNotification;
import com.solderex.rest.firebase.notification.WhipNotification;
import com.solderex.ui.market.BaseMarketDialogFragment;
import com.solderex.ui.tasks.publish.EmptyTasksFragment;
import com.solderex.util.BundleHelper;

public class NotificationDispatcher {

    private final BaseNotification notification;
    private final FragmentActivity activity;

    public NotificationDispatcher(BaseNotification notification, FragmentActivity activity) {
        this.notification = notification;
        this.activity = activity;
    }

    /**
     * notificationId only travels into the fragment arguments; the dispatcher does nothing else
     * with it.
     */
    public void show(int notificationId) {
        BaseMarketDialogFragment notificationFragment = null;
        // The more specific types are checked before the generic BaseRequestNotification
        if (notification instanceof TaskNotification) {
            notificationFragment = new TaskNotificationFragment();
        } else if (notification instanceof WhipNotification) {
            notificationFragment = new GuarantorWhipFragment();
        } else if (notification instanceof NewAchievementNotification) {
            notificationFragment = new AchievementNotificationFragment();
        } else if (notification instanceof NewTitleNotification) {
            notificationFragment = new TitleNotificationFragment();
        } else if (notification instanceof GuarantorshipCompleteGuarantorNotification) {
            // Guarantorship-complete notifications get the request view without action buttons,
            // and this branch must stay above the BaseRequestNotification catch-all.
            notificationFragment = new RequestNotificationFragment();
        } else if (notification instanceof NoWhipCardNotification) {
            // EmptyTasksFragment is set up with setPromoShown(true) before the shared arguments are applied
            // below.
            notificationFragment = new EmptyTasksFragment();
            ((EmptyTasksFragment) notificationFragment)
                    .setPromoShown(true);
        } else if (notification instanceof BaseRequestNotification) {
            // Catch-all for the remaining request types, which GuarantorshipRequestFragment
            // answers with accept/decline or whip-reminder buttons.
            notificationFragment = new GuarantorshipRequestFragment();
        }

        // Null means no branch matched, and the notification is dropped without any dialog.
        if (notificationFragment != null) {
            Bundle args = BundleHelper.bundleOf(
                    "param_entity", notification);
            args.putInt("param_notification_id", notificationId);
            notificationFragment.setArguments(args);

            // With a null tag, several dispatched dialogs can be open at once, but none can be
            // looked up by tag.
            notificationFragment.show(activity.getSupportFragmentManager(), null);
        }
    }
}
