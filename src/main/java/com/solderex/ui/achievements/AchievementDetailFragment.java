/*
 * Shows a single achievement passed in the "param_entity" argument: fills the title and
 * description text, dims the badge when the achievement is locked, and starts an asynchronous
 * request whose BitmapCallback receives the badge image view.
 */
package com.solderex.ui.achievements;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderex.R;
import com.solderex.base.BaseFragment;
import com.solderex.entities.gamefication.Achievement;
import com.solderex.rest.APIHelper;
import com.solderex.rest.utils.BitmapCallback;

public class AchievementDetailFragment extends BaseFragment {

	@Override
	protected View createContentView() {
		Achievement achievement = (Achievement) getArguments().getSerializable("param_entity");
		View v = LayoutInflater.from(getContext()).inflate(2131492901, null);
		((TextView) v.findViewById(R.id.title)).setText(achievement.name);
		((TextView) v.findViewById(R.id.description)).setText(achievement.description);
		ImageView image = v.findViewById(R.id.image);
		// Locked achievements draw at 20% opacity and open ones at full opacity, the same rule the
		// list adapter applies.
		image.setAlpha(achievement.isOpen ? 1f : 0.2f);
		APIHelper.create(getContext())
			.achievementImage(achievement.id)
			.enqueue(new BitmapCallback("badge_" + achievement.id + ".png", image, 2131230907));
		return v;
	}
}
