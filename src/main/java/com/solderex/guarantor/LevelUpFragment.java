/*
 * Shows a level-up dialog with a popping image and a line giving the experience earned. The static
 * show method builds and displays it only for a positive amount, which it stores under
 * "param_experience" for initViews to read back.
 */
package com.solderex.guarantor;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.solderex.R;
import com.solderex.ui.market.BaseMarketDialogFragment;
import com.solderex.util.BundleHelper;

public class LevelUpFragment extends BaseMarketDialogFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_notification_level_up;
    }

    @Override
    protected void initViews(View view) {
        View imageView = view.findViewById(R.id.notification_image);
        imageView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.scale_up_pop));

        TextView titleView = (TextView) view.findViewById(R.id.notification_text);
        titleView.setText(getString(R.string.notification_experience_earned,
                String.valueOf(getArguments().getInt("param_experience"))));
    }

    public static void show(FragmentManager fragmentManager, Integer earnedExperience) {
        // Null, zero or negative values skip the dialog entirely, e.g. show(fm, 0) does nothing.
        if (earnedExperience != null && earnedExperience > 0) {
            LevelUpFragment notificationFragment = new LevelUpFragment();
            notificationFragment.setArguments(BundleHelper.bundleOf(
                    "param_experience", earnedExperience));
            // Tagged with the class name, so the dialog can be found again by that tag.
            notificationFragment.show(fragmentManager, LevelUpFragment.class.getName());
        }
    }
}
