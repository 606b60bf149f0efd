package com.solderex.entities.gamefication;

import com.solderex.entities.IdEntity;

/**
 * The user's record of an achievement; its presence alone marks the achievement as unlocked.
 */
public class UserAchievement extends IdEntity {
}
