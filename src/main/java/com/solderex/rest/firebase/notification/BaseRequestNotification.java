/*
 * Shared base for guarantorship, request and whip notifications. The constructor copies every
 * common key of the push payload into typed fields, parsing ids and counts through BundleHelper,
 * and subclasses then choose the body, sender name and avatar id from these fields.
 */
package com.solderex.rest.firebase.notification;

import com.solderex.util.BundleHelper;

import java.util.Map;

public abstract class BaseRequestNotification extends BaseNotification {
    public long taskId;
    public String taskName;
    public int taskRemindLimit;
    public String taskRemindBegin;
    public String taskRemindEnd;
    public String taskDateBegin;
    public long executorId;
    public String executorName;
    public long guarantorId;
    public String guarantorName;
    public long requestId;
    public long guarantorshipId;
    public long whipCardId;
    public String whipCardMessage;
    public long whipId;
    /**
     * Left null here; the request-create and whip subclasses store the payload's message in it
     * before replacing message with the task name.
     */
    public String originalMessage;

    public BaseRequestNotification(Map<String, String> dataMap) {
        guarantorshipId = BundleHelper.parseLong(dataMap.get("guarantorshipId"));
        whipId = BundleHelper.parseLong(dataMap.get("whipId"));
        // A provisional body that each subclass shown here overwrites with taskName.
        message = dataMap.get("message");
        executorId = BundleHelper.parseLong(dataMap.get("executorId"));
        executorName = dataMap.get("executorName");
        guarantorId = BundleHelper.parseLong(dataMap.get("guarantorId"));
        guarantorName = dataMap.get("guarantorName");
        taskId = BundleHelper.parseLong(dataMap.get("taskId"));
        taskName = dataMap.get("taskName");
        taskRemindLimit = BundleHelper.parseInt(dataMap.get("taskRemindLimit"));
        taskRemindBegin = dataMap.get("taskRemindBegin");
        taskRemindEnd = dataMap.get("taskRemindEnd");
        taskDateBegin = dataMap.get("taskDateBegin");
        requestId = BundleHelper.parseLong(dataMap.get("requestId"));
        whipCardId = BundleHelper.parseLong(dataMap.get("whipCardId"));
        whipCardMessage = dataMap.get("whipCardMessage");
        experienceReceived = BundleHelper.parseInt(dataMap.get("experienceReceived"));
    }

}
