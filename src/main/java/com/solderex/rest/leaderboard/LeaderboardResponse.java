/*
 * A paged leaderboard list plus the integer me; each Leader is keyed by its personId.
 */
package com.solderex.rest.leaderboard;

import com.solderex.entities.Entity;
import com.solderex.rest.utils.ListResponse;

public class LeaderboardResponse extends ListResponse<LeaderboardResponse.Leader> {
    public Integer me;

    /**
     * place and experience arrive as text. Premium means only that datePremium is non-null.
     */
    public static class Leader extends Entity {
        public String datePremium;
        public String place;
        public Long personId;
        public String personName;
        public String experience;
        public String title;

        @Override
        public Long getId() {
            return personId;
        }

        /**
         * Compares text exactly: place "1", "2" or "3" is a leader, while "01" or "4" is not.
         */
        public boolean isLeader() {
            return "1".equals(place) || "2".equals(place) || "3".equals(place);
        }

        public boolean isPremium() {
            return datePremium != null;
        }
    }
}
