/*
 * Handles payload type CompleteGuarantorshipForGuarantorNotification, showing the task name as the
 * body and taking the sender name and avatar from the executor.
 */
package com.solderex.rest.firebase.notification;

import java.util.Map;

public class GuarantorshipCompleteGuarantorNotification extends BaseRequestNotification {
    public static final String TYPE = "CompleteGuarantorshipForGuarantorNotification";

    public GuarantorshipCompleteGuarantorNotification(Map<String, String> dataMap) {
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
