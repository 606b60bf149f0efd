/*
 * Shows a new-title dialog using the achievement layout. The current title name from the
 * notification's progress fills the text view, and the title image is requested by currentTitleId.
 * The message view of that layout is not set here.
 */
package com.solderex.guarantor;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderex.R;
import com.solderex.rest.APIHelper;
import com.solderex.rest.firebase.notification.NewTitleNotification;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.ui.market.BaseMarketDialogFragment;

public class TitleNotificationFragment extends BaseMarketDialogFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_achievement_notification;
    }

    @Override
    protected void initViews(View view) {
        final NewTitleNotification notification =(NewTitleNotification) getArguments()
                .getSerializable("param_entity");

        TextView titleText = (TextView) view.findViewById(R.id.notification_text);
        titleText.setText(notification.progress.currentTitle);

        ImageView badgeView = (ImageView) view.findViewById(R.id.notification_image);
        // The callback name is built from the id, e.g. id 4 gives "title_4.png", separate from the
        // "badge_" names used for achievements.
        APIHelper.create(getContext())
                .titleImage(notification.progress.currentTitleId)
                .enqueue(new BitmapCallback("title_"+notification.progress.currentTitleId+".png", badgeView, R.drawable.ic_arrow_drop_up_black_24dp));
    }
}
