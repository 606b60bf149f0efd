/*
 * Handles payload type ExecutorRequestCreateNotification. It keeps the payload's message in
 * originalMessage, shows the task name instead, and takes the sender name and avatar from the
 * guarantor.
 */
package com.solderex.rest.firebase.notification;

import java.util.Map;

public class RequestNewExecutorNotification extends BaseRequestNotification {
    public static final String TYPE = "ExecutorRequestCreateNotification";

    public RequestNewExecutorNotification(Map<String, String> dataMap) {
        super(dataMap);

        originalMessage = dataMap.get("message");
        message = taskName;
        userName = guarantorName;
        photoId = guarantorId;
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
