/*
 * Builds a whip reminder from push data: the message, user name and photo id are copied from the
 * task and executor fields the parent constructor sets.
 */
package com.solderex.rest.firebase.notification;

import java.util.Map;

public class WhipRemindNotification extends BaseRequestNotification {
    public WhipRemindNotification(Map<String, String> data) {
        super(data);
        this.message = taskName;
        this.userName = executorName;
        this.photoId = executorId;
    }

    @Override
    protected String getType() {
        return "WhipRemindNotification";
    }
}
