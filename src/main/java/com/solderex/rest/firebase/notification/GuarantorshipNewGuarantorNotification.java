/*
 * Handles payload type NewExecutorNotification, showing the task name as the body and taking the
 * sender name and avatar from the executor fields.
 */
package com.solderex.rest.firebase.notification;

import java.util.Map;

public class GuarantorshipNewGuarantorNotification extends BaseRequestNotification {
    public static final String TYPE = "NewExecutorNotification";

    public GuarantorshipNewGuarantorNotification(Map<String, String> dataMap) {
        super(dataMap);

        message = taskName;
        userName = executorName;
        photoId = executorId;
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
