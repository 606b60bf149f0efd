/*
 * Shows a dialog with a whip progress bar and a line giving the experience just earned. The static
 * show method stores "param_experience" and "param_whips" in the arguments and displays the dialog
 * only for a positive earned amount. initViews later reads the same keys back to fill the bar and
 * both texts.
 */
package com.solderex.guarantor;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.solderex.R;
import com.solderex.ui.market.BaseMarketDialogFragment;
import com.solderex.util.AppConfig;
import com.solderex.util.BundleHelper;

/**
 * Dialog showing progress towards AppConfig.requiredWhipsCount whips and the experience just earned.
 */
public class ExperienceProgressFragment extends BaseMarketDialogFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_notification_experience;
    }

    @Override
    protected void initViews(View view) {
        // Written by show; a missing key gives 0 from Bundle.getInt.
        int currentWhipsCount = getArguments().getInt("param_whips");
        // Used as the bar maximum; with 5 whips of 7 the bar shows 5/7.
        int requiredWhipsCount = AppConfig.requiredWhipsCount;

        View imageView = view.findViewById(R.id.notification_image);
        // The image plays the scale_up_pop animation each time the views are built.
        imageView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.scale_up_pop));

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.level_progress);
        // The maximum is set before the progress because ProgressBar clamps progress to its
        // current maximum, e.g. 9 whips against a maximum of 7 shows a full bar.
        progressBar.setMax(requiredWhipsCount);
        progressBar.setProgress(currentWhipsCount);

        TextView experienceSubtitle = (TextView) view.findViewById(R.id.notification_text);
        // Both counts go into the format as strings, e.g. "5" and "7".
        experienceSubtitle.setText(getString(R.string.notification_experience_subtitle,
                String.valueOf(currentWhipsCount), String.valueOf(requiredWhipsCount)));

        TextView gainedExperienceText = (TextView) view.findViewById(R.id.notification_message);
        gainedExperienceText.setText(getString(R.string.notification_experience_earned,
                String.valueOf(getArguments().getInt("param_experience"))));
    }

    public static void show(FragmentManager fragmentManager, Integer earnedExperience, Integer currentWhips) {
        // Null, zero or negative experience shows nothing, e.g. show(fm, 0, 3) returns without
        // creating a fragment.
        if (earnedExperience != null && earnedExperience > 0) {
            ExperienceProgressFragment notificationFragment = new ExperienceProgressFragment();
            Bundle args = BundleHelper.bundleOf(
                    "param_experience", earnedExperience);
            // putInt unboxes currentWhips, so it must be non-null whenever the experience is
            // positive.
            args.putInt("param_whips", currentWhips);
            notificationFragment.setArguments(args);
            notificationFragment.show(fragmentManager,
                    ExperienceProgressFragment.class.getName());
        }
    }
}
