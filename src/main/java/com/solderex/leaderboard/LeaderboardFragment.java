/*
 * Lists the leaders for one period through BaseListFragment, using a request built from a JSON
 * filter stored in the arguments. newInstance turns two dates into that filter, and createRequest
 * sends it with the values 1 and 100. onResponse takes the user's own place ("me") from the
 * response and hands it to the adapter, which highlights the matching row. Each row shows the
 * name, the experience, an optional title, and either a place number or a badge. It also shows an
 * avatar whose border depends on premium status and which opens the profile on tap.
 */
package com.solderex.leaderboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solderex.R;
import com.solderex.adapters.BaseEntityAdapter;
import com.solderex.base.BaseListFragment;
import com.solderex.rest.APIHelper;
import com.solderex.rest.leaderboard.LeaderboardResponse;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.ListResponse;
import com.solderex.ui.profile.ProfileFragment;
import com.solderex.util.BundleHelper;
import com.solderex.util.DateHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;

public class LeaderboardFragment extends BaseListFragment<LeaderboardResponse.Leader> {

    /**
     * Each date goes through DateHelper.formatDate, and both are wrapped in a JSON object with
     * dateBegin and dateEnd keys. The string is stored as built and sent unchanged by
     * createRequest.
     */
    public static LeaderboardFragment newInstance(Date periodBegin, Date periodEnd) {
        LeaderboardFragment fragment = new LeaderboardFragment();

        Bundle args = BundleHelper.bundleOf(
                "param_leaderboard_filter", String.format("{\"dateBegin\": \"%s\", \"dateEnd\": \"%s\"}",
                        DateHelper.formatDate(periodBegin), DateHelper.formatDate(periodEnd))
        );
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void initViews(View view) {
        // Hidden and disabled, so this list never asks for another page.
        view.findViewById(R.id.load_more_button).setVisibility(View.GONE);
        view.findViewById(R.id.load_more_button).setEnabled(false);
    }

    @Override
    protected void showEmptyState() {
        // emptyText comes from the base class; here it only gets the leaderboard-specific message.
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.leaderboard_empty);
    }

    @Override
    protected void onLoadComplete() { }

    @Override
    protected int getErrorTextResId() {
        return R.string.error_message_failed_hint;
    }

    @Override
    protected void onResponse(ListResponse<LeaderboardResponse.Leader> response) {
        // The cast requires the list response to be a LeaderboardResponse. Its me value, e.g. 7,
        // is later compared with each row's place.
        int currentPlace = ((LeaderboardResponse) response).me;
        ((LeaderboardAdapter) adapter).setCurrentPlace(currentPlace);
    }

    @Override
    protected retrofit2.Call createRequest() {
        // Reads the filter written by newInstance, so the fragment has to be created through that
        // method.
        String filter = getArguments().getString("param_leaderboard_filter");
        return APIHelper.create(getContext())
                .leaderboard(filter, 1, 100);
    }

    @Override
    protected BaseEntityAdapter createAdapter() {
        return new LeaderboardAdapter(this);
    }

    @Override
    protected Class<LeaderboardResponse.Leader> getItemClass() {
        return LeaderboardResponse.Leader.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public String getTitle() {
        return null;
    }


    @Override
    public void onPageSelected(int pageIndex) {
        // Only page index 1 is passed on to the base class; other indices are ignored.
        if (pageIndex == 1) {
            super.onPageSelected(pageIndex);
        }
    }

    /**
     * Binds Leader rows. currentPlace is set after each response, and every bind reads it to pick
     * the row background.
     */
    static class LeaderboardAdapter extends BaseEntityAdapter<LeaderboardResponse.Leader, LeaderboardAdapter.LeaderboardViewHolder> {

        private Fragment fragment;
        /**
         * 0 until setCurrentPlace is called.
         */
        private int currentPlace;

        public LeaderboardAdapter(Fragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public LeaderboardViewHolder onCreateItemViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(fragment.getContext())
                    .inflate(R.layout.section_leaderboard, parent, false);
            return new LeaderboardViewHolder(view);
        }

        public void setCurrentPlace(int currentPlace) {
            this.currentPlace = currentPlace;
        }

        /**
         * Maps "1" and "2" to their own drawables and any other place to leader_third; the icon is
         * visible only for rows where isLeader is true.
         */
        private int getPlaceBadge(String place) {
            if ("1".equals(place)) {
                return R.drawable.leader_first;
            }
            if ("2".equals(place)) {
                return R.drawable.leader_second;
            }
            return R.drawable.leader_third;
        }

        @Override
        public void onBindViewHolder(LeaderboardViewHolder holder, LeaderboardResponse.Leader leader) {
            // The highlight compares currentPlace, turned into text, with leader.place, e.g.
            // currentPlace 7 matches a place of "7" and gets colorLeaderboardMe.
            final boolean leadersPlace = leader.isLeader();
            // Highlight the row of the current user
            holder.itemView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(fragment.getContext(),
                    String.valueOf(currentPlace).equals(leader.place) ?
                            R.color.colorLeaderboardMe : R.color.colorWhite));

            holder.nameView.setText(leader.personName);
            // Experience 250 gives "250 xp".
            holder.experienceView.setText(String.format("%s xp", leader.experience));

            holder.placeView.setText(String.valueOf(leader.place));
            // Leaders show the badge and hide the number, and other rows the reverse. Both use
            // INVISIBLE, so each view keeps its space.
            holder.placeView.setVisibility(leadersPlace ? View.INVISIBLE : View.VISIBLE);
            holder.placeIconView.setImageResource(getPlaceBadge(leader.place));
            holder.placeIconView.setVisibility(leadersPlace ? View.VISIBLE : View.INVISIBLE);

            // Only a null title is hidden with GONE; an empty string still shows an empty view.
            if (leader.title == null) {
                holder.titleView.setVisibility(View.GONE);
            } else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(leader.title);
            }

            // Premium rows get a gold border and all others silver.
            int borderColor = leader.isPremium() ? R.color.colorWhipGold : R.color.colorWhipSilver;
            holder.avatarView.setBorderColor(androidx.core.content.ContextCompat.getColor(fragment.getContext(), borderColor));
            // Each bind starts a new photo request for this row's person.
            long photoId=leader.personId;
            APIHelper.create(fragment.getContext())
                    .userPhoto(photoId)
                    .enqueue(new BitmapCallback(photoId, holder.avatarView));
            // A new listener is made on every bind and captures this row's leader, so a recycled
            // holder opens the person most recently bound to it.
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileFragment profileFragment = new ProfileFragment();
                    profileFragment.setArguments(BundleHelper.bundleOf(
                            "param_profile_id", leader.personId));
                    // Uses the list fragment's own fragment manager.
                    profileFragment.show(fragment.getFragmentManager(),
                            ProfileFragment.class.getName());
                }
            });
        }

        /**
         * Looks the row's child views up once per inflated row, so binding does not search the
         * view tree again.
         */
        static class LeaderboardViewHolder extends RecyclerView.ViewHolder {

            CircleImageView avatarView;
            TextView experienceView;
            TextView placeView;
            ImageView placeIconView;
            TextView titleView;
            TextView nameView;

            LeaderboardViewHolder(View itemView) {
                super(itemView);

                avatarView = (CircleImageView) itemView.findViewById(R.id.user_avatar);
                nameView = (TextView) itemView.findViewById(R.id.user_name);
                titleView = (TextView) itemView.findViewById(R.id.user_title);
                experienceView = (TextView) itemView.findViewById(R.id.user_experience);
                placeView = (TextView) itemView.findViewById(R.id.leader_place);
                placeIconView = (ImageView) itemView.findViewById(R.id.leader_place_icon);
            }
        }
    }
}
