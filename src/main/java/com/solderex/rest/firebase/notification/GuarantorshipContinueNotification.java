/*
 * Handles payload type ContinueGuarantorshipNotification, showing the task name as the body and
 * taking the sender name and avatar from the guarantor.
 */
package com.solderex.rest.firebase.notification;

import java.util.Map;

public class GuarantorshipContinueNotification extends BaseRequestNotification {
    public static final String TYPE = "ContinueGuarantorshipNotification";

    public GuarantorshipContinueNotification(Map<String, String> dataMap) {
        super(dataMap);

        message = taskName;
        userName = guarantorName;
        photoId = guarantorId;
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
