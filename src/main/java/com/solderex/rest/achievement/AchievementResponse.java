/*
 * Pairs an achievement with the user's record of it, and takes its identity from the achievement's
 * id.
 */
package com.solderex.rest.achievement;

import com.solderex.entities.Entity;
import com.solderex.entities.gamefication.Achievement;
import com.solderex.entities.gamefication.UserAchievement;

public class AchievementResponse extends Entity {
    public Achievement achievement;
    public UserAchievement userAchievement;

    /**
     * Throws NullPointerException if achievement has not been set.
     */
    @Override
    public Long getId() {
        return achievement.id;
    }
}
