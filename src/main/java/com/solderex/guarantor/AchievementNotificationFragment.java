/*
 * Shows a dialog for a newly earned achievement. initViews reads the NewAchievementNotification
 * that NotificationDispatcher stores under "param_entity", puts its title and message into the two
 * text views, and starts an asynchronous image request by photoId whose BitmapCallback fills the
 * badge view.
 */
package com.solderex.guarantor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderex.R;
import com.solderex.rest.APIHelper;
import com.solderex.rest.firebase.notification.NewAchievementNotification;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.ui.market.BaseMarketDialogFragment;

public class AchievementNotificationFragment extends BaseMarketDialogFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_achievement_notification;
    }

    @Override
    protected void initViews(View view) {
        // The cast throws ClassCastException if the arguments hold any other notification type
        // under this key.
        final NewAchievementNotification notification =(NewAchievementNotification) getArguments()
                .getSerializable("param_entity");

        TextView achievementText = (TextView) view.findViewById(R.id.notification_text);
        achievementText.setText(notification.title);

        TextView achievementSubtext = (TextView) view.findViewById(R.id.notification_message);
        achievementSubtext.setText(notification.message);

        ImageView badgeView = (ImageView) view.findViewById(R.id.notification_image);
        // The image name handed to the callback is built from the id, e.g. photoId 12 gives
        // "badge_12.png", and a drawable resource is passed as its third argument.
        APIHelper.create(getContext())
                .achievementImage(notification.photoId)
                .enqueue(new BitmapCallback("badge_"+notification.photoId+".png", badgeView, R.drawable.ic_arrow_drop_up_black_24dp));
    }
}
