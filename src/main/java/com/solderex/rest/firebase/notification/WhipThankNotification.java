/*
 * Builds a thank-you notification from push data. The parent's task and executor fields fill the
 * message, user name and photo. The "thanksMessage" entry is kept as originalMessage. getMessage
 * returns the task name directly, so later changes to message do not alter it.
 */
package com.solderex.rest.firebase.notification;

import java.util.Map;

public class WhipThankNotification extends BaseRequestNotification {
    public WhipThankNotification(Map<String, String> data) {
        super(data);
        this.originalMessage = data.get("thanksMessage");
        this.message = taskName;
        this.userName = executorName;
        this.photoId = executorId;
    }

    @Override
    protected String getType() {
        return "ThanksForWhipNotification";
    }

    @Override
    public String getMessage() {
        return taskName;
    }
}
