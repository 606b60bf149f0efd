package com.solderex.ui.profile;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.solderex.R;
import com.solderex.base.BaseActivity;
import com.solderex.base.BaseListFragment;
import com.solderex.adapters.BaseEntityAdapter;
import com.solderex.callbacks.Titled;
import com.solderex.entities.PersonEvent;
import com.solderex.entities.User;
import com.solderex.rest.APIHelper;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.util.BundleHelper;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Event list for one person when a profile id is passed in the arguments, otherwise all events.
 */
public class ProfileEventsFragment extends BaseListFragment<PersonEvent> implements Titled {
	@Override
	protected void onViewCreated(View view) {
		emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.new_record, 0, 0);

		view.findViewById(R.id.layout_add_entity).setVisibility(View.GONE);
		view.findViewById(R.id.layout_add_entity).setEnabled(false);
		view.findViewById(R.id.empty_add_button).setVisibility(View.GONE);
		g(true);
	}

	@Override
	public void a(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_profile_events, menu);
		MenuItem profileItem = menu.findItem(R.id.action_profile);
		View profileView = LayoutInflater.from(n()).inflate(R.layout.item_menu_avatar, null);
		CircleImageView avatarImage = (CircleImageView) profileView.findViewById(R.id.profile_avatar_image);
		avatarImage.setImageResource(R.drawable.ava_me);
		// -1 is the default when no profile id is given; then the avatar item is hidden and the
		// add menu is not inflated.
		final Long profileId = l().getLong("param_profile_id", -1);
		if (profileId != -1) {
			inflater.inflate(R.menu.menu_add, menu);
			User profileUser = (User) l().getSerializable("param_entity");
			// Only premium users get the premium border; others keep the layout default.
			if (profileUser != null && profileUser.isPremium()) {
				avatarImage.setBorderColor(androidx.core.a.a_2.a(n(), R.color.avatarPremium));
			}
			APIHelper.create(n()).userPhoto(profileId).a(new BitmapCallback(profileId, avatarImage));
			profileItem.setActionView(profileView);
			profileView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ProfileFragment profileFragment = new ProfileFragment();
					profileFragment.m(BundleHelper.bundleOf("param_profile_id", profileId));
					profileFragment.a(g().g(), ProfileFragment.class.getName());
				}
			});
		} else {
			profileItem.setVisible(false);
		}
	}

	private void showSnackbar(int messageId) {
		// Callbacks can arrive after the fragment is detached; the check avoids showing a Snackbar
		// without a view.
		if (J()) {
			Snackbar.a(ProfileEventsFragment.this.H(), messageId, Snackbar.LENGTH_SHORT).j();
		}
	}

	@Override
	public boolean b(MenuItem item) {
		if (item.getItemId() == R.id.action_clear) {
			final Long profileId = l().getLong("param_profile_id", -1);
			if (profileId != -1) {
				APIHelper.create(n()).readAllEventsForPerson(profileId).a(new SuccessfulCallback<Void>() {
					@Override
					protected void onConnectionFailed() {
						showSnackbar(R.string.error_connection_failed);
					}

					@Override
					protected void onFailed(int statusCode, String error) {
						showSnackbar(ApiError.getErrorMessage(error));
					}

					@Override
					protected void onSuccess(Void aVoid) {
						showSnackbar(R.string.msg_notes_cleared);
						// Reloads from page 1 so read markers reflect the cleared state, only
						// while the fragment is attached.
						if (J()) {
							ProfileEventsFragment.this.loadPage(1);
						}
					}
				});
			}
			return true;
		}
		return super.b(item);
	}

	@Override
	public String getTitle() {
		// Falls back to the generic events title when no name was passed.
		return l().getString("param_profile_NAME", b(R.string.page_title_events));
	}

	@Override
	protected int getTitleRes() {
		return R.string.title_person_events;
	}

	@Override
	protected BaseEntityAdapter createAdapter() {
		return new PersonEventAdapter((BaseActivity) g());
	}

	@Override
	protected void onPostRefresh() {

	}

	@Override
	protected j.b_2 requestPage() {
		// Arguments may be absent; the request then falls back to all events. Both requests ask
		// for 20 items per page.
		if (l() != null) {
			Long profileId = l().getLong("param_profile_id", -1);
			if (profileId != -1) {
				return APIHelper.create(n()).personEventsForPerson(profileId, pagination.getPage(), 20);
			}
		}
		return APIHelper.create(n()).personEvents(pagination.getPage(), 20);
	}

	@Override
	protected Class<PersonEvent> getItemClass() {
		return PersonEvent.class;
	}
}
