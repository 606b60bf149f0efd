/*
 * Parses the payload into a ProgressResponse and titles the notification with a localized label, a
 * colon and the new current title. Because getMessage returns null, the posted notification has no
 * body text even if from fills message from the payload.
 */
package com.solderex.rest.firebase.notification;

import android.content.Context;

import com.solderex.R;
import com.solderex.rest.guarantor.ProgressResponse;

import java.util.Map;

public class NewTitleNotification extends BaseNotification {
    public static final String TYPE = "NewTitle";

    public ProgressResponse progress;

    public NewTitleNotification(Map<String, String> dataMap, final Context context) {
        progress = ProgressResponse.from(dataMap);
        title = String.format("%s: %s", context.getString(R.string.title_notification_new_title), progress.currentTitle);
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    public String getMessage() {
        return null;
    }
}
