/*
 * Builds a new-achievement notification that reads its avatar id from the id key and its body from
 * the description key. It sets its own localized title, so from only adds the message fallback.
 */
package com.solderex.rest.firebase.notification;

import android.content.Context;

import com.solderex.R;
import com.solderex.util.BundleHelper;

import java.util.Map;

public class NewAchievementNotification extends BaseNotification {
    public static final String TYPE = "NewAchievement";

    public NewAchievementNotification(Map<String, String> dataMap, final Context context) {
        photoId = BundleHelper.parseLong(dataMap.get("id"));
        title = context.getString(R.string.title_notification_new_achievement);
        message = dataMap.get("description");
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
