package com.solderex.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.solderex.R;
import com.solderex.entities.User;
import com.solderex.rest.APIHelper;
import com.solderex.rest.utils.ApiError;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.util.DateHelper;
import com.solderex.util.DisplayFormats;
import com.solderex.util.StringUtils;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Read-only profile of another user, whose id comes under "param_profile_id".
 */
public class ProfileFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no id given, -1 is sent to both requests below.
        final long profileId = getArguments().getLong("param_profile_id", -1);

        final CircleImageView avatarImage = (CircleImageView) view.findViewById(R.id.profile_avatar_image);
        final TextView nameText = (TextView) view.findViewById(R.id.profile_name_text);
        final TextView nickText = (TextView) view.findViewById(R.id.profile_nick_text);
        final TextView descriptionText = (TextView) view.findViewById(R.id.profile_description_text);
        final TextView lastActivityText = (TextView) view.findViewById(R.id.profile_lastActivity_text);
        final TextView errorText = (TextView) view.findViewById(R.id.profile_error_text);
        final View loadingView = view.findViewById(R.id.profile_loading);
        final View eventsButton = view.findViewById(R.id.profile_events_button);

        // The photo request runs apart from the user request, so the avatar can load even when the
        // user data fails.
        APIHelper.create(getContext()).userPhoto(profileId).enqueue(new BitmapCallback(profileId, avatarImage));

        // Every outcome of the request below hides this again.
        loadingView.setVisibility(View.VISIBLE);
        APIHelper.create(getContext()).userGet(profileId).enqueue(new SuccessfulCallback<User>(view) {
            @Override
            protected void onSuccess(final User user) {
                // The spinner is hidden before the attach check, so it is cleared even when the
                // rest is skipped.
                loadingView.setVisibility(View.GONE);
                // The answer may come after the dialog closed; the colours below need a context.
                if (!isAdded()) {
                    return;
                }
                nameText.setText(user.name);
                // A blank nick shows a placeholder instead of an empty line.
                nickText.setText(StringUtils.isBlank(user.nick) ? getString(R.string.guarantor_unspecified) : user.nick);
                descriptionText.setText(user.description);
                // The server's date-time string is parsed and then shown as a relative time.
                lastActivityText.setText(DisplayFormats.formatTimeAgo(getContext(), DateHelper.parseDateTime(user.lastActivity)));
                // The border colour is set for both cases here, unlike in PersonEventsFragment.
                avatarImage.setBorderColor(ContextCompat.getColor(getContext(), user.isPremium() ? R.color.avatarPremium : R.color.avatarNonPremium));
                // The events between this user and me, in a feed of their own.
                eventsButton.setVisibility(View.VISIBLE);
                eventsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // These keys are the ones PersonEventsFragment reads: the id for requests,
                        // the user for the premium border, and the name for the title.
                        startActivity(new Intent(getContext(), PersonEventsActivity.class).putExtra("param_profile_id", profileId)
                                .putExtra("param_entity", user).putExtra("param_profile_NAME", user.name));
                    }
                });
            }

            @Override
            protected void onConnectionFailed() {
                // On failure the events button stays as the layout has it; only success makes it
                // visible.
                loadingView.setVisibility(View.GONE);
                errorText.setText(R.string.error_no_connection);
            }

            @Override
            protected void onFailed(int statusCode, String error) {
                loadingView.setVisibility(View.GONE);
                errorText.setText(ApiError.getErrorMessage(error));
            }
        });
    }
}
