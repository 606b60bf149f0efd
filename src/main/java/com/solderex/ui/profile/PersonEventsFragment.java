/*
 * Lists person events page by page, 20 per request. With a param_profile_id argument the list
 * shows that one person's events; without it, the list shows the general event feed. With a
 * profile id, the options menu shows that person's avatar, which opens ProfileFragment, and a
 * premium border when the param_entity user is premium. With a profile id, the clear action also
 * marks all of the person's events read and reloads from page 1. Rows are rendered by
 * PersonEventAdapter.
 */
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

public class PersonEventsFragment extends BaseListFragment<PersonEvent> implements Titled {
	@Override
	protected void initViews(View view) {
		// The empty-list text shows the new_record drawable above it.
		emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.new_record, 0, 0);

		// This list offers no add action, so the add layout is hidden and disabled and the
		// empty-state add button is hidden.
		view.findViewById(R.id.layout_add_entity).setVisibility(View.GONE);
		view.findViewById(R.id.layout_add_entity).setEnabled(false);
		view.findViewById(R.id.empty_add_button).setVisibility(View.GONE);
		// Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_profile_events, menu);
		MenuItem profileItem = menu.findItem(R.id.action_profile);
		View profileView = LayoutInflater.from(getContext()).inflate(R.layout.item_menu_avatar, null);
		CircleImageView avatarImage = (CircleImageView) profileView.findViewById(R.id.profile_avatar_image);
		avatarImage.setImageResource(R.drawable.ava_me);
		// A value of -1 means no profile argument was given.
		final Long profileId = getArguments().getLong("param_profile_id", -1);
		if (profileId != -1) {
			// menu_add is inflated only when a profile is shown.
			inflater.inflate(R.menu.menu_add, menu);
			User profileUser = (User) getArguments().getSerializable("param_entity");
			if (profileUser != null && profileUser.isPremium()) {
				avatarImage.setBorderColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.avatarPremium));
			}
			// The photo loads asynchronously into avatarImage while the ava_me drawable is shown.
			APIHelper.create(getContext()).userPhoto(profileId).enqueue(new BitmapCallback(profileId, avatarImage));
			// With a custom action view, taps reach profileView's listener rather than
			// onOptionsItemSelected.
			profileItem.setActionView(profileView);
			profileView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ProfileFragment profileFragment = new ProfileFragment();
					profileFragment.setArguments(BundleHelper.bundleOf("param_profile_id", profileId));
					profileFragment.show(getActivity().getSupportFragmentManager(), ProfileFragment.class.getName());
				}
			});
		} else {
			// Without a profile the avatar item is hidden.
			profileItem.setVisible(false);
		}
	}

	private void showSnackbar(int messageId) {
		// Request callbacks can arrive after the fragment is detached, when getView would be null.
		if (isAdded()) {
			Snackbar.make(getView(), messageId, Snackbar.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_clear) {
			// The same -1 rule applies here: without a profile the item is consumed but no request
			// is sent.
			final Long profileId = getArguments().getLong("param_profile_id", -1);
			if (profileId != -1) {
				APIHelper.create(getContext()).readAllEventsForPerson(profileId).enqueue(new SuccessfulCallback<Void>() {
					@Override
					protected void onConnectionFailed() {
						showSnackbar(R.string.error_connection_failed);
					}

					@Override
					protected void onFailed(int statusCode, String error) {
						// Here getErrorMessage yields a string resource id, because showSnackbar
						// takes an int.
						showSnackbar(ApiError.getErrorMessage(error));
					}

					@Override
					protected void onSuccess(Void aVoid) {
						showSnackbar(R.string.msg_notes_cleared);
						if (isAdded()) {
							// Reloading from page 1 refetches the list so the now-read events show
							// as read, but only while the fragment is still attached.
							PersonEventsFragment.this.refresh(1);
						}
					}
				});
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getTitle() {
		// The title comes from the param_profile_NAME argument and falls back to the generic
		// events title.
		return getArguments().getString("param_profile_NAME", getString(R.string.page_title_events));
	}

	@Override
	protected int getTitleResId() {
		return R.string.title_person_events;
	}

	@Override
	protected BaseEntityAdapter createAdapter() {
		// The cast requires the host activity to be a BaseActivity.
		return new PersonEventAdapter((BaseActivity) getActivity());
	}

	@Override
	protected void onLoadComplete() {

	}

	@Override
	protected retrofit2.Call createRequest() {
		// Unlike the menu code, this path tolerates missing arguments and then loads the general
		// feed.
		if (getArguments() != null) {
			Long profileId = getArguments().getLong("param_profile_id", -1);
			if (profileId != -1) {
				// The page number comes from the shared pagination state, and the page size is
				// fixed at 20.
				return APIHelper.create(getContext()).personEventsForPerson(profileId, pagination.getPage(), 20);
			}
		}
		return APIHelper.create(getContext()).personEvents(pagination.getPage(), 20);
	}

	@Override
	protected Class<PersonEvent> getItemClass() {
		return PersonEvent.class;
	}
}
