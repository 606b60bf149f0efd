/*
 * Builds the achievements screen. When online it starts three independent API requests: the
 * achievement list, the task statistics and the title progress. Each callback fills its own
 * section and hides its own spinner, and they may finish in any order. The progress callback then
 * chains two more image requests for the current and next title badges. When offline no request is
 * made and the content container is simply made visible.
 */
package com.solderex.ui.achievements;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solderex.R;
import com.solderex.base.BackHandlingFragment;
import com.solderex.util.BundleHelper;
import com.solderex.entities.gamefication.Achievement;
import com.solderex.rest.APIHelper;
import com.solderex.rest.achievement.AchievementResponse;
import com.solderex.rest.achievement.StatsResponse;
import com.solderex.rest.guarantor.ProgressResponse;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.ListResponse;
import com.solderex.rest.utils.SuccessfulCallback;

import java.util.ArrayList;
import java.util.List;

public class AchievementsFragment extends BackHandlingFragment {

	@Override
	protected int getLayoutResId() {
		return 2131492951;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		final RecyclerView recyclerView = view.findViewById(R.id.recycler_achievements);
		// Five badges per row.
		recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
		if (BundleHelper.isOnline(getContext())) {
			// The grid has no adapter until this response arrives, and a failure leaves it empty
			// with only the spinner hidden.
			APIHelper.create(getContext())
				.achievements(0, 50)
				.enqueue(new SuccessfulCallback<ListResponse<AchievementResponse>>() {
					@Override
					protected void onSuccess(ListResponse<AchievementResponse> body) {
						// The response can arrive after the fragment is detached, so every
						// callback checks isAdded() before touching the view.
						if (AchievementsFragment.this.isAdded()) {
							view.findViewById(R.id.progress_achievements).setVisibility(View.GONE);
							List<Achievement> list = new ArrayList<>();
							// Each response pairs an achievement with the user's record of it. A
							// non-null userAchievement marks it as earned, which the adapter and
							// detail view turn into full opacity. The Achievement objects from the
							// response are changed in place.
							for (AchievementResponse response : body.data) {
								Achievement achievement = response.achievement;
								achievement.isOpen = response.userAchievement != null;
								list.add(achievement);
							}
							// A new adapter replaces any earlier one each time this response
							// arrives.
							recyclerView.setAdapter(new AchievementsAdapter(AchievementsFragment.this.getContext(), list));
						}
					}

					@Override
					protected void onFailed(int errorCode) {
						if (AchievementsFragment.this.isAdded()) {
							view.findViewById(R.id.progress_achievements).setVisibility(View.GONE);
						}
					}
				});
			APIHelper.create(getContext())
				.stats()
				.enqueue(new SuccessfulCallback<StatsResponse>() {
					@Override
					protected void onSuccess(StatsResponse body) {
						if (AchievementsFragment.this.isAdded()) {
							view.findViewById(R.id.progress_stats).setVisibility(View.GONE);
							((TextView) view.findViewById(R.id.stats_tasks)).setText(AchievementsFragment.this.getString(2131755142, body.totalTasks));
							((TextView) view.findViewById(R.id.stats_completed)).setText(AchievementsFragment.this.getString(2131755140, body.completedTasks));
							((TextView) view.findViewById(R.id.stats_whips)).setText(AchievementsFragment.this.getString(2131755143, body.totalWhips));
							((TextView) view.findViewById(R.id.stats_guarantors)).setText(AchievementsFragment.this.getString(2131755141, body.deletedGuarantorships));
						}
					}

					@Override
					protected void onFailed(int errorCode) {
						if (AchievementsFragment.this.isAdded()) {
							view.findViewById(2131296425).setVisibility(View.GONE);
						}
					}
				});
			APIHelper.create(getContext())
				.gameficicationProgress()
				.enqueue(new SuccessfulCallback<ProgressResponse>() {
					@Override
					protected void onSuccess(ProgressResponse body) {
						if (AchievementsFragment.this.isAdded()) {
							view.findViewById(R.id.progress_titles).setVisibility(View.GONE);
							((TextView) view.findViewById(R.id.level)).setText(body.currentTitle);
							((TextView) view.findViewById(R.id.current_experience)).setText(AchievementsFragment.this.getString(2131755137, body.experience));
							((TextView) view.findViewById(R.id.next_level_experience)).setText(AchievementsFragment.this.getString(2131755135, body.nextTitleExperience));
							// These badge requests can only start here because the title ids come
							// from this response, e.g. currentTitleId 3 loads into image_level
							// under the name "title_3.png".
							APIHelper.create(AchievementsFragment.this.getContext()).titleImage(body.currentTitleId).enqueue(new BitmapCallback("title_" + body.currentTitleId + ".png", (ImageView) view.findViewById(R.id.image_level), 2131230907));
							APIHelper.create(AchievementsFragment.this.getContext()).titleImage(body.nextTitleId).enqueue(new BitmapCallback("title_" + body.nextTitleId + ".png", (ImageView) view.findViewById(R.id.image_next_level), 2131230907));
						}
					}

					@Override
					protected void onFailed(int errorCode) {
						if (AchievementsFragment.this.isAdded()) {
							view.findViewById(R.id.progress_progress).setVisibility(View.GONE);
						}
					}
				});
		}
		else {
			// Offline, only this container is revealed and none of its sections receive data.
			view.findViewById(R.id.content_achievements).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String getTitle() {
		return getString(2131755259);
	}
}
