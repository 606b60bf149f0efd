/*
 * Backs the achievements grid. Each cell shows one badge, requested from the API when the cell is
 * bound and dimmed when locked. A tap opens AchievementDetailFragment as a dialog with that
 * achievement as its argument.
 */
package com.solderex.ui.achievements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.solderex.R;
import com.solderex.util.BundleHelper;
import com.solderex.entities.gamefication.Achievement;
import com.solderex.rest.APIHelper;
import com.solderex.rest.utils.BitmapCallback;

import java.util.ArrayList;
import java.util.List;

class AchievementsAdapter extends RecyclerView.Adapter<AchievementsAdapter.BadgeViewHolder> {
	private final Context context;
	private  List<Achievement> items = new ArrayList<>();

	public AchievementsAdapter(Context context, List<Achievement> items) {
		this.context = context;
		// The entries are copied into the adapter's own list, so later changes to the caller's
		// list do not alter what is shown.
		this.items.addAll(items);
	}

	@Override
	public BadgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new BadgeViewHolder(LayoutInflater.from(context).inflate(2131492960, null));
	}

	@Override
	public void onBindViewHolder(BadgeViewHolder holder, int position) {
		final Achievement achievement = items.get(position);
		// A new image request starts on every bind, and the name passed to BitmapCallback is built
		// from the id, e.g. id 7 gives "badge_7.png".
		APIHelper.create(context)
			.achievementImage(achievement.id)
			.enqueue(new BitmapCallback("badge_" + achievement.id + ".png", holder.badgeImage, 2131230907));
		holder.badgeImage.setAlpha(achievement.isOpen ? 1f : 0.2f);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AchievementDetailFragment dialog = new AchievementDetailFragment();
				// AchievementDetailFragment reads this exact key, so both sides must change
				// together.
				dialog.setArguments(BundleHelper.bundleOf("param_entity", achievement));
				// The context given to the constructor must be a FragmentActivity, otherwise this
				// cast throws on click.
				dialog.show(((FragmentActivity) context).getSupportFragmentManager(), AchievementDetailFragment.class.getName());
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	class BadgeViewHolder extends RecyclerView.ViewHolder {
		public ImageView badgeImage;

		public BadgeViewHolder(View itemView) {
			super(itemView);

			badgeImage = itemView.findViewById(R.id.image);
		}
	}
}
