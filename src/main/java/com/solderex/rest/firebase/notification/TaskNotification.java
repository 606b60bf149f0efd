/*
 * Parses a task reminder payload into final fields and serves both new-task and close-old-task
 * pushes. Together, taskId and the reminder date and time form the key that showNotificationFor
 * uses to drop a repeated reminder. The body is the task name.
 */
package com.solderex.rest.firebase.notification;

import com.solderex.util.BundleHelper;

import java.util.Map;

public class TaskNotification extends BaseNotification {
    public static final String TYPE = "TaskNotification";

    public final long taskId;
    public final String taskName;
    public final String taskDescription;
    public final String taskDate;
    public final String taskTime;
    public final String taskRemindDate;
    public final String taskRemindTime;
    public final long parentTaskId;
    public final long projectId;
    public final String projectName;
    public final String projectColor;

    public TaskNotification(Map<String, String> dataMap) {
        taskId = BundleHelper.parseLong(dataMap.get("taskId"));
        taskName = dataMap.get("taskName");
        taskDescription = dataMap.get("taskDescription");
        taskDate = dataMap.get("taskDate");
        taskTime = dataMap.get("taskTime");
        // The payload keys taskNotificationDate and taskNotificationTime fill the fields
        // taskRemindDate and taskRemindTime.
        taskRemindDate = dataMap.get("taskNotificationDate");
        taskRemindTime = dataMap.get("taskNotificationTime");
        parentTaskId = BundleHelper.parseLong(dataMap.get("parentTaskId"));
        projectId = BundleHelper.parseLong(dataMap.get("projectId"));
        projectName = dataMap.get("projectName");
        projectColor = dataMap.get("projectColor");

        message = taskName;
    }

    @Override
    protected String getType() {
        return TYPE;
    }
}
