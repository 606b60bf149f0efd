/*
 * Handles a WhipNotification payload. getMessage returns taskName directly, so from's message
 * fallback never changes the shown body, and the sender name and avatar come from the guarantor.
 */
package com.solderex.rest.firebase.notification;

import java.util.Map;

public class WhipNotification extends BaseRequestNotification {
    public static final String TYPE = "WhipNotification";

    public WhipNotification(Map<String, String> dataMap) {
        super(dataMap);

        originalMessage = dataMap.get("message");
        message = taskName;
        userName = guarantorName;
        photoId = guarantorId;
    }

    @Override
    public String getMessage() {
        return taskName;
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
