/*
 * Handles payload type NewGuarantorNotification, showing the task name as the body and taking the
 * sender name and avatar from the guarantor fields.
 */
package com.solderex.rest.firebase.notification;

import java.util.Map;

public class GuarantorshipNewExecutorNotification extends BaseRequestNotification {
    public static final String TYPE = "NewGuarantorNotification";

    public GuarantorshipNewExecutorNotification(Map<String, String> dataMap) {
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
