/*
 * Handles payload type GuarantorRequestCreateNotification. It keeps the payload's message in
 * originalMessage, shows the task name instead, and takes the sender name and avatar from the
 * executor.
 */
package com.solderex.rest.firebase.notification;

import java.util.Map;

public class RequestNewGuarantorNotification extends BaseRequestNotification {
    public static final String TYPE = "GuarantorRequestCreateNotification";

    public RequestNewGuarantorNotification(Map<String, String> dataMap) {
        super(dataMap);

        originalMessage = dataMap.get("message");
        message = taskName;
        userName = executorName;
        photoId = executorId;
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
